/*
 * Loads the modules and packages available to one role from the server, shows one tab per package,
 * and sends the chosen modules back to the server. fetchpackagemodule fills the three static lists
 * modules, packages and packagemodules in the background. Its onPostExecute then builds the pager,
 * whose pages are FeatureSelectFragment instances that read those same static lists by tab
 * position. The Complete label runs updatemodules, which turns the is_selected flags of the shared
 * module rows into an id list and closes this screen on success. The Edit menu entry opens a
 * dialog that renames the role through EditRole, and each failing task offers a retry that starts
 * a new task of the same kind.
 */
package com.renroza.salesdiary.adminconsole;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.device.ModulesDB;
import com.renroza.salesdiary.registrationwizard.ResRoleDB;
import com.google.android.material.tabs.TabLayout;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeatureSelect extends BaseFragment{
    /**
     * Set to the activity in onCreateView; the tasks and dialogs all use it, so none of them can
     * run before the view is created.
     */
    Context context = null;
    
    private ViewPager viewPager;
    private TabLayout tabLayout;
    Bundle bundle;
    /**
     * role_id comes from the "roleid" argument and is the role that every server call on this
     * screen works on.
     */
    int role_id,profileid;
    List<SpinnerObject> profilesList = new ArrayList<>();
    LinearLayout progressLayout;
    TextView complete;
    private Dialog roleDialog;
    /**
     * Static so that FeatureSelectFragment can read it without a reference to this fragment. Each
     * successful fetch replaces all three lists with new ones. Rows hold id, name, display,
     * description and is_selected, plus parent_module_id, is_feature and role_id when the server
     * sends them.
     */
    public static List<OEDataRow> modules = new ArrayList<>();
    /**
     * Each row holds a package id and name; the index of a row in this list is its tab position.
     */
    public static List<OEDataRow> packages = new ArrayList<>();
    /**
     * Link rows pairing a package_id with a module_id; module_id is stored from getString, so it
     * goes in as the string form of the id.
     */
    public static List<OEDataRow> packagemodules = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        View v = inflater.inflate(R.layout.feature_select,container,false);
        viewPager = (ViewPager)v. findViewById(R.id.viewpager);
        complete = (TextView)v.findViewById(R.id.feature_select_complete);
        progressLayout = (LinearLayout)v.findViewById(R.id.feature_select_loading);

        // The arguments must carry "roleid". The fetch can start before tabLayout is looked up
        // because onPostExecute runs later on the main thread, after this method returns.
        bundle = getArguments();
        role_id = bundle.getInt("roleid");
        new fetchpackagemodule(role_id).execute();

        tabLayout = (TabLayout)v. findViewById(R.id.tabs);

        // Asks for confirmation first. Only the confirm button starts updatemodules, and this
        // dialog is dismissed before the task shows its own progress dialog.
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Complete")
                        .setContentText("Have you selected the required modules?")
                        .setConfirmText("Yes, Complete!")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                new updatemodules().execute();
                            }
                        })
                        .setCancelText("No")
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                            }
                        })
                        .show();
            }
        });

        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        return v;
    }

    /**
     * Adds an Edit entry to the menu fragment; tapping it opens the role rename dialog and then
     * closes the menu.
     */
    private void SetAdditionalMenuButton() {
        initMenuFragment();

        AddMenuButton("Edit", R.drawable.ic_edit_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                roleeditpopup();
                closeMenuFragment();
            }
        });
    }

    /**
     * Adds one page per package, titled with the package name and kept in the order of packages,
     * so page i matches packages.get(i). The fragments added here only give the adapter its count,
     * because the pages themselves are built in getItem.
     */
    private void setupViewPager(ViewPager viewPager, List<OEDataRow> packages) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < packages.size(); i++) {
            FeatureSelectFragment frag = new FeatureSelectFragment();
            adapter.addFrag(frag, packages.get(i).getString("name"));
        }
        viewPager.setAdapter(adapter);

    }

    /**
     * Keeps parallel lists of fragments and titles, filled together by addFrag, so index i in each
     * list belongs to the same package.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Builds a new FeatureSelectFragment that carries the position, which that fragment uses
         * as an index into FeatureSelect.packages.
         */
        @Override
        public Fragment getItem(int position) {
            return FeatureSelectFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page whenever the adapter
            // reports a data change.
            return POSITION_NONE;
        }
    }

    /**
     * Fetches the role's modules with fetch_module_package and fills the static lists, showing the
     * loading layout while it runs.
     */
    class fetchpackagemodule extends AsyncTask<String,String,String> {

        int role_id;

        public fetchpackagemodule(int role_id) {
            this.role_id = role_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject call_kw = new JSONObject();
                call_kw.put("role_id", role_id);
                // get() blocks until the sync response arrives, which is why this runs in
                // doInBackground. Any thrown error goes to the catch, and its message becomes the
                // task's result.
                OdooResult result = new ModulesDB(context).callMethod("fetch_module_package", call_kw, new OdooSyncResponse()).get().result;

                // The lists are replaced only when the answer has success, so a failed fetch keeps
                // any earlier data.
                if(result.has("success")) {
                    modules = new ArrayList<>();
                    packages = new ArrayList<>();
                    packagemodules = new ArrayList<>();

                    JSONArray res = result.getJSONArray("success");
                    for (int i = 0; i < res.length(); i++) {
                        OEDataRow modulesdata = new OEDataRow();

                        modulesdata.put("id",res.getJSONObject(i).getInt("id"));
                        modulesdata.put("name",res.getJSONObject(i).getString("name"));
                        modulesdata.put("display",res.getJSONObject(i).getString("display"));
                        modulesdata.put("description",res.getJSONObject(i).getString("description"));
                        // A field is skipped when it is absent or when its string form is "null",
                        // which is how a JSON null reads back through getString.
                        if(res.getJSONObject(i).has("parent_module_id") && !res.getJSONObject(i).getString("parent_module_id").equalsIgnoreCase("null")){
                            modulesdata.put("parent_module_id",res.getJSONObject(i).getInt("parent_module_id"));
                        }
                        if(res.getJSONObject(i).has("is_feature") && !res.getJSONObject(i).getString("is_feature").equalsIgnoreCase("null")){
                            modulesdata.put("is_feature",res.getJSONObject(i).getBoolean("is_feature"));
                        }
                        // A module already linked to the role arrives with role_id set and starts
                        // selected; every other module starts unselected.
                        if(res.getJSONObject(i).has("role_id") && !res.getJSONObject(i).getString("role_id").equalsIgnoreCase("null")){
                            modulesdata.put("role_id",res.getJSONObject(i).getInt("role_id"));
                            modulesdata.put("is_selected",true);
                        }
                        else{
                            modulesdata.put("is_selected",false);
                        }
                        modules.add(modulesdata);

                        // A module with a package gets one link row. A module without one is still
                        // added to modules but appears in no tab.
                        OEDataRow modulepackage = new OEDataRow();
                        if(res.getJSONObject(i).has("package_id") && !res.getJSONObject(i).getString("package_id").equalsIgnoreCase("null")) {
                            modulepackage.put("package_id", res.getJSONObject(i).getInt("package_id"));
                            modulepackage.put("module_id", res.getJSONObject(i).getString("id"));
                            packagemodules.add(modulepackage);
                        }

                        // Only the last package in the list is compared, since the test requires j
                        // to be the final index. For package ids arriving as 3, 3, 5 the list ends
                        // as 3 then 5. When a package is added, the loop runs once more over the
                        // new last entry, which matches, so nothing else is added.
                        if(packages.size()>0){
                            for(int j=0;j<packages.size();j++){
                                if(res.getJSONObject(i).has("package_id") && !res.getJSONObject(i).getString("package_id").equalsIgnoreCase("null") && packages.get(j).getInt("id") != res.getJSONObject(i).getInt("package_id") && j == packages.size()-1){
                                    OEDataRow packageRow = new OEDataRow();
                                    packageRow.put("id",res.getJSONObject(i).getInt("package_id"));
                                    packageRow.put("name",res.getJSONObject(i).getString("package_name"));
                                    packages.add(packageRow);
                                }
                            }
                        }
                        else{
                            OEDataRow packageRow = new OEDataRow();
                            if(res.getJSONObject(i).has("package_id") && !res.getJSONObject(i).getString("package_id").equalsIgnoreCase("null")){
                                packageRow.put("id",res.getJSONObject(i).getInt("package_id"));
                                packageRow.put("name",res.getJSONObject(i).getString("package_name"));
                                packages.add(packageRow);
                            }
                        }
                    }
                    // Reports success even for an empty array, which gives a pager with no tabs.
                    return "success";
                }
                else{
                    return "failed";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressLayout.setVisibility(View.GONE);
            // Any result other than "success", including an exception message, hides the loader
            // and offers a retry, and the pager stays unset.
            if("success".equalsIgnoreCase(s)){
                // The tabs take their labels from getPageTitle, so the adapter has to be set
                // before setupWithViewPager.
                setupViewPager(viewPager,packages);
                tabLayout.setupWithViewPager(viewPager);
            }
            else{
                showRetryAlert("Failed to load modules : "+s, new Runnable() {
                    @Override
                    public void run() {
                        new fetchpackagemodule(role_id).execute();
                    }
                });
            }
        }
    }

    /**
     * Reuses the role creation layout in edit mode: the profile section is hidden, and the name
     * field starts with the role's stored name from ResRoleDB. Any exception from that lookup is
     * passed up to the menu click listener.
     */
    private void roleeditpopup() throws Exception {
        roleDialog = new Dialog(context);
        roleDialog.setContentView(R.layout.custom_role_create);

        TextView heading = (TextView)roleDialog.findViewById(R.id.custom_role_create_heading);
        final EditText customName = (EditText) roleDialog.findViewById(R.id.custom_role_create_name);
        Spinner spinner = (Spinner) roleDialog.findViewById(R.id.custom_role_create_spn_member);
        LinearLayout profile_layout = (LinearLayout)roleDialog.findViewById(R.id.custom_role_profile_layout);
        profile_layout.setVisibility(View.GONE);

        heading.setText("ROLE EDIT");
        customName.setText(new ResRoleDB(context).select(role_id).getString("name"));

        Button okButton = (Button) roleDialog.findViewById(R.id.custom_role_create_okButton);
        Button cancelButton = (Button) roleDialog.findViewById(R.id.custom_role_create_cancelButton);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact empty string is rejected; a name made of spaces passes and closes
                // the dialog.
                if(customName.getText().toString().equalsIgnoreCase("")){
                    new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Oops...")
                            .setContentText("Please enter a name for your role!")
                            .show();
                }
                else{
                    roleDialog.dismiss();
                    new EditRole(customName.getText().toString()).execute();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roleDialog.dismiss();
            }
        });

        roleDialog.show();
    }

    /**
     * Renames role_id through edit_role while a cancelable progress dialog is shown.
     */
    class EditRole extends AsyncTask<String,String,String>{
        String name;
        ProgressDialog pd;

        public EditRole(String name) {
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getContext());
            pd.setTitle("Please Wait");
            pd.setMessage("Updating Role . . .");
            pd.setCancelable(true);
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try{
                JSONObject call_kw = new JSONObject();
                call_kw.put("roleid", role_id);
                call_kw.put("name", name);
                OdooSyncResponse rolecallresult = new ResRoleDB(context).callMethod("edit_role", call_kw, new OdooSyncResponse());
                // A null response or result is reported as no internet connection. A result
                // without success returns its error text if it has one, otherwise "failed".
                if (rolecallresult != null && rolecallresult.get() != null && rolecallresult.get().result != null) {
                    OdooResult result = rolecallresult.get().result;
                    if(rolecallresult.get().result != null && result.has("success")){
                        return "success";
                    }
                    else{
                        if(result.has("error")){
                            return result.getString("error");
                        }
                        return "failed";
                    }
                }
                return "No internet connection !!";
            } catch (Exception e) {
                e.printStackTrace();
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.cancel();
            // The retry sends the same name again without reopening the dialog.
            if("success".equalsIgnoreCase(result)) {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Updated")
                        .setContentText("Successfully updated role")
                        .show();
            }
            else{
                showRetryAlert("Failed to update role : "+result, new Runnable() {
                    @Override
                    public void run() {
                        new EditRole(name).execute();
                    }
                });
            }
        }
    }

    /**
     * Sends the ids of the selected modules for role_id through update_modules, behind a
     * cancelable progress dialog.
     */
    class updatemodules extends AsyncTask<String,String,String>{
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getContext());
            pd.setTitle("Please Wait");
            pd.setMessage("Updating Modules . . .");
            pd.setCancelable(true);
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try{
                JSONObject call_kw = new JSONObject();
                call_kw.put("role_id",role_id);

                // Builds a parenthesised id list. For example, selected ids 4 and 9 give "(4,9,"
                // and the trim below turns that into "(4,9)". With nothing selected, "(" becomes
                // "()".
                String moduleids = "(";
                for(int i=0;i<modules.size();i++){
                    if(!modules.get(i).getBoolean("is_selected")) {
                        // An unselected module clears the flag on every module whose
                        // parent_module_id is its id, before any id is appended.
                        for(int j=0;j<modules.size();j++){
                            if(modules.get(j).hasField("parent_module_id") && modules.get(j).get("parent_module_id") != null && modules.get(j).getInt("parent_module_id").equals(modules.get(i).getInt("id"))){
                                modules.get(j).put("is_selected", "false");
                            }
                        }
                    }
                }
                // Only rows still flagged as selected after the clearing pass above are sent.
                for(int i=0;i<modules.size();i++){
                    if(modules.get(i).getBoolean("is_selected")) {
                        moduleids = moduleids.concat(modules.get(i).getInt("id") + ",");
                    }
                }
                moduleids = (moduleids.endsWith(",") ? moduleids.substring(0,moduleids.length() - 1) : moduleids)+")";
                call_kw.put("moduleids",moduleids);

                OdooSyncResponse rolecallresult = new ResRoleDB(context).callMethod("update_modules", call_kw, new OdooSyncResponse());
                // Unlike EditRole, a missing response and a result with neither success nor error
                // both end as "failed".
                if (rolecallresult != null && rolecallresult.get() != null && rolecallresult.get().result != null) {
                    OdooResult result = rolecallresult.get().result;
                    if(result != null && result.has("success")){
                        return "success";
                    }
                    else{
                        if(result.has("error")){
                            return result.getString("error");
                        }
                    }
                }
                return "failed";
            } catch (Exception e) {
                e.printStackTrace();
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.cancel();
            // On success the screen is closed first, then the confirmation is shown on the stored
            // context.
            if("success".equalsIgnoreCase(result)){
                scope.main().onBackPressed();
                new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Success")
                        .setContentText("Features selected successfully")
                        .show();
            }
            else{
                showRetryAlert("Failed to update module data : "+result, new Runnable() {
                    @Override
                    public void run() {
                        new updatemodules().execute();
                    }
                });
            }
        }
    }

    /**
     * Warns that a task failed, with Cancel and "Try again!". The retry must start a new task,
     * since an AsyncTask instance can execute only once.
     */
    private void showRetryAlert(String message, final Runnable retry) {
        new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Oops...")
                .setContentText(message)
                .setCancelText("Cancel!")
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                    }
                })
                .setConfirmText("Try again!")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        retry.run();
                    }
                })
                .show();
    }

    /**
     * This screen has no drawer menus and no database helper, so both hooks return null.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public Object databaseHelper(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Feature Select";
    }
}

/*
 * Shows a grid of packages as a registration wizard step and records which ones the user picks.
 * Packages are read from the local DevicePackageDB table. If that table is empty, FetchPackages
 * fetches them from the server's device.package model in the background and fills the same list.
 * The picks live in the static selectedpackages list: PackageSelectAdapter reads it to shade
 * tiles, and SetupType reads it to build its request. The first package is preselected when
 * nothing has been picked yet. Next moves on only with a non-empty selection and passes the
 * incoming arguments bundle unchanged to SetupType.
 */
package com.renroza.salesdiary.registrationwizard;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.strongloop.StrongloopWrapper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageSelect extends BaseFragment {

    /**
     * Static so the adapter and SetupType can read it directly, and so picks survive when this
     * fragment's view is recreated.
     */
    public static List<OEDataRow> selectedpackages = new ArrayList<>();
    GridView packageGridView;

    View rootView = null;
    Context context = null;
    PackageSelectAdapter packageSelectAdapter;
    Bundle bundle = new Bundle();
    TextView next;
    /**
     * Backing rows for the grid; the adapter is built over this same list, so rows FetchPackages
     * appends are the ones shown.
     */
    List<OEDataRow> packagesList = new ArrayList<>();
    OdooResult result = null;
    public static List<OEDataRow> rolelist = new ArrayList<>();
    public static List<OEDataRow> subpackages = new ArrayList<>();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(false);
        scope.main().getSupportActionBar().hide();
        context = getActivity();
        scope = new AppScope(this);
        // The arguments carry the url, token, database and company_id that FetchPackages sends,
        // and the same bundle is forwarded to SetupType.
        bundle = getArguments();
        rootView = inflater.inflate(R.layout.package_select, container, false);
        packageGridView = rootView.findViewById(R.id.package_select_gridview);
        next = rootView.findViewById(R.id.package_select_next);

        try {
            // The local table is tried first; the server is asked only when it returns no rows.
            packagesList = new DevicePackageDB(context).select();
            if (packagesList.size() > 0) {
                // The first package is preselected only when the static selection is empty, so
                // earlier picks are kept when the view is rebuilt.
                if (selectedpackages.size() == 0)
                    selectedpackages.add(packagesList.get(0));
                packageSelectAdapter = new PackageSelectAdapter(context, packagesList);
                packageGridView.setAdapter(packageSelectAdapter);
            } else {
                // Runs off the main thread; the grid has no adapter until onPostExecute sets one.
                new FetchPackages().execute();
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        packageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The "base" package is always included and cannot be toggled
                if (!packagesList.get(position).getString("name").equalsIgnoreCase("base")){
                    // Toggles by id: tapping a package with id 4 adds it, and tapping it again
                    // finds it at its index and removes it.
                    int index = CheckAlreadySelected(packagesList.get(position));
                    if(index >= 0){
                        selectedpackages.remove(index);
                    }else {
                        selectedpackages.add(packagesList.get(position));
                    }
                    // Redraws so the adapter recomputes each tile's background from the changed
                    // selection.
                    packageSelectAdapter.notifyDataSetChanged();
                }

            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // SetupType reads the selection from the static list, not from the bundle
                // forwarded here.
                if (selectedpackages.size() > 0) {
                    scope.main().startChildFragment(new SetupType(), bundle,true);
                } else {
                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(context, 3);
                    sweetAlertDialog.setTitleText("Oops...")
                            .setContentText("Please select at least one package")
                            .show();
                }
            }
        });
        return rootView;
    }

    /**
     * Scans selectedpackages and returns the index of the first row whose id equals
     * selectedItem's, or -1. Matching by id lets a freshly loaded row match a row picked earlier.
     */
    private int CheckAlreadySelected(OEDataRow selectedItem) {
        List<OEDataRow> selectedItems = new ArrayList<>();
        for (int i=0;i<selectedpackages.size();i++){
            if (selectedpackages.get(i).getInt("id").equals(selectedItem.getInt("id"))){
                return i;
            }
        }
        return -1;
    }

    @Override
    protected String setFragmentTitle() {
        return "Package Select";
    }

    @Override
    public Object databaseHelper(Context context) {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Calls fetch_child_packages on the device.package model and turns each element of the
     * result's "success" array into a row with id, name, description and price.
     */
    class FetchPackages extends AsyncTask<String, String, String> {

        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(context);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                JSONObject jsonObject = new JSONObject();
                // The request's user_id key is filled from the company_id argument.
                jsonObject.put("user_id", bundle.getString("company_id"));
                OdooSyncResponse response = new OdooSyncResponse();
                StrongloopWrapper strongloopMethod = new StrongloopWrapper(context);
                strongloopMethod.setCompanyUrl(bundle.getString("url"));
                strongloopMethod.setAccess_token(bundle.getString("token"));
                strongloopMethod.setCompanyKey(bundle.getString("database"));
                response = strongloopMethod.callCustomMethod("device.package", "fetch_child_packages", jsonObject
                        , null, null, null, response);

                // A missing "success" key or a missing field raises JSONException, and its message
                // becomes the text of the failure alert.
                result = response.get().result;
                JSONArray array = result.getJSONArray("success");
                for (int i = 0; i < array.length(); i++) {
                    OEDataRow row = new OEDataRow();
                    row.put("id", array.getJSONObject(i).getInt("id"));
                    row.put("name", array.getJSONObject(i).getString("name"));
                    row.put("description", array.getJSONObject(i).getString("description"));
                    row.put("price", array.getJSONObject(i).getString("price"));

                    // Rows are appended to packagesList; this task is only started when the local
                    // table returned no rows.
                    packagesList.add(row);
                }

                return "success";

            } catch (JSONException e) {
                e.printStackTrace();
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pd.dismiss();
            // Any return value other than "success" is an error message to show.
            if (s.equalsIgnoreCase("success")) {
                packageSelectAdapter = new PackageSelectAdapter(context, packagesList);
                // When the server returns no packages, the grid gets no adapter and nothing is
                // preselected.
                if (packagesList.size() > 0) {
                    if (selectedpackages.size() == 0)
                        selectedpackages.add(packagesList.get(0));
                    packageGridView.setAdapter(packageSelectAdapter);
                }
            } else {
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(context, 3);
                sweetAlertDialog.setTitleText("Failed");
                sweetAlertDialog.setContentText(s + "");
                sweetAlertDialog.setConfirmText("Ok");
                sweetAlertDialog.setCancelable(false);
                sweetAlertDialog.show();
            }
        }
    }
}

/*
 * Shows the current calendar month's focus targets for one product, one entry per beat plan, with
 * overall totals in a progress bar and a tappable list. onCreateView works out the month's first
 * and last day and resolves the product, an optional reporting unit, and a salesman and/or team
 * taken from the arguments or from the logged-in user. It then builds the adapter and calls
 * RefreshPage. RefreshPage calls LoadBeatPlanWithTarget, which rebuilds beattargetdata and the
 * three totals that the progress bar reads. Tapping a row opens a popup that updates or creates
 * the local target row. PerformPageSync then runs BeatProductTargetDB.PerformSyncData for the
 * month range in the background and refreshes the page.
 */
package com.renroza.salesdiary.beatproduct;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

public class BeatProductTarget extends BaseFragment{
    View view;
    Bundle bundle;
    Context mContext;
    LinearLayout beat_target_progress_holder;
    ListView listView;
    TextView totalBeats;
    /**
     * startdate and enddate are the first and last day of the current month in
     * OEDate.androidDayFormat. They bound every target query and are written into newly created
     * target rows.
     */
    String startdate,enddate,period_day;
    BeatProductTargetAdapter beatProductTargetAdapter;
    /**
     * Beat plan rows with focus_target and focus_achieved added. Each load replaces this list with
     * a new one, so the adapter only sees new data through setData.
     */
    List<OEDataRow> beattargetdata = new ArrayList<OEDataRow>();
    OEDataRow productrow;
    /**
     * Unit whose factor_inv converts stored target and achieved amounts for display. It stays null
     * when the reporting-unit feature is off or the product has no report_uom_id.
     */
    OEDataRow reportUomRow = null;
    /**
     * Sums over all listed beats, recomputed from zero on every load and drawn by RefreshPage.
     */
    float total_target = 0;
    int total_beats = 0;
    Double total_achieved = 0.0;
    /**
     * Zero means not given; onCreateView may then fill these from the logged-in user.
     */
    private int salesman_id = 0;
    private int team_id = 0;
    private OEDataRow teamrow;
    private OEDataRow userrow;

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView productname,startDate;
        try{
            bundle = getArguments();
            view = inflater.inflate(R.layout.beatproducttarget_layout, container, false);
            productname=(TextView)view.findViewById(R.id.product_title);
            totalBeats = (TextView)view.findViewById(R.id.total_beat_plans);
            startDate=(TextView)view.findViewById(R.id.beatproduct_title_month);
            listView = (ListView)view.findViewById(R.id.beats_list);
            beat_target_progress_holder = view.findViewById(R.id.beat_target_progress_holder);
            mContext = getActivity();
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(OEDate.androidDayFormat);
            // Moving to day 1 gives the month start; the next two adds give the month end.
            calendar.set(Calendar.DATE,1);

            startdate = simpleDateFormat.format(calendar.getTime());
            // Adding a month and then subtracting a day yields the last day of the current month,
            // e.g. 1 March → 1 April → 31 March. Calendar handles February and leap years the same
            // way.
            calendar.add(Calendar.MONTH,1);
            calendar.add(Calendar.DATE,-1);
            enddate = simpleDateFormat.format(calendar.getTime());
            // A missing or non-positive product_id shows a dialog that goes back, and returns
            // early. The adapter, title and click listener are then never set up.
            if(bundle != null && bundle.containsKey("product_id") && bundle.getInt("product_id")>0){
                productrow = new ProductsDB(getActivity()).select(bundle.getInt("product_id"));
                if (ModulesConfig.IsInstalled("feature_display_report_uom",mContext)) {
                    if(productrow.getM2ORecord("report_uom_id").getValue()!= null){
                        reportUomRow = productrow.getM2ORecord("report_uom_id").browse();
                    }else {
                        // With no reporting unit, reportUomRow stays null and amounts are later
                        // shown as stored.
                        Toast.makeText(mContext,"Reporting Uom Not Specified Contact Admin",Toast.LENGTH_SHORT).show();
                    }
                }
            }else{
                BaseFragment.ShowCancellableAlertDialog(getActivity(), "Oops!!", "Failed to identify selected product. Contact support team.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        scope.main().onBackPressed();
                    }
                });
                return view;
            }

            if (bundle != null && bundle.containsKey("salesman_id") && bundle.getInt("salesman_id") > 0) {
                salesman_id = bundle.getInt("salesman_id");
            }
            SalesTeamDB salesTeamDB = new SalesTeamDB(getActivity());

            if(bundle != null && bundle.containsKey("team_id") && bundle.getInt("team_id") > 0){
                team_id = bundle.getInt("team_id");
            }
            // The fallback applies only when neither a team nor a salesman was passed in.
            if(team_id == 0 && salesman_id == 0){
                // Fall back to the logged-in user
                salesman_id = OEUser.current(getActivity()).getUserId();
                // A team lead also gets their default team, so the list can switch to team beat
                // plans in LoadBeatPlanWithTarget.
                boolean checkLead = salesTeamDB.CheckisTeamLead(salesman_id);
                if(checkLead){
                    team_id = OEUser.current(getActivity()).getDefaultTeam();
                }
            }
            if(team_id != 0){
                teamrow = salesTeamDB.select(team_id);
            }
            if(salesman_id != 0){
                userrow = new ResUsersDB(mContext).select(salesman_id);
            }
            // Title precedence: team name, then salesman name, then the fragment's own title.
            if(teamrow == null){
                if(userrow == null){
                    scope.main().setTitle(getTitle());
                }else{
                    scope.main().setTitle(userrow.getString("name") + " Focus");
                }
            }else{
                scope.main().setTitle(teamrow.getString("name") + " Focus");
            }


            productname.setText(productrow.getString("name")+"-"+productrow.get("default_code"));
            startDate.setText(OEDate.convertToDisplayDate(startdate, OEDate.androidDayFormat,OEDate.androidDisplayDayFormat)+" - "+OEDate.convertToDisplayDate(enddate, OEDate.androidDayFormat,OEDate.androidDisplayDayFormat));
            setHasOptionsMenu(true);
            SetAdditionalMenuButton();

            period_day = OEDate.getDay();
            // The adapter starts with the current empty list; RefreshPage hands it the loaded list
            // through setData.
            beatProductTargetAdapter = new BeatProductTargetAdapter(getActivity(),beattargetdata,productrow);
            listView.setAdapter(beatProductTargetAdapter);
            RefreshPage();

            // The position indexes beattargetdata, which is the same list the adapter received in
            // the last RefreshPage.
            listView.setOnItemClickListener(new DrawerItem.DrawerItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try{
                        ShowFocusProductPopup(getActivity(),beattargetdata.get(position));
                    }catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(getActivity(),"Failed to Show Focus Product Popup",Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Adds a menu entry that starts the background sync for the month and then closes the menu.
     */
    public void SetAdditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync Beat Schedules", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    PerformPageSync();
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


   /**
    * Fills beattargetdata with one row per beat plan. Team plans are used when the team module is
    * installed and team_id is positive; otherwise the salesman's active plans are used. Each plan
    * gets the first matching active target row for this product and month. When the reporting unit
    * applies, amounts are divided by its factor_inv, e.g. a stored target of 240 with factor_inv
    * 12 gives focus_target 20. total_beats counts only beats whose matched row has a target field,
    * not every listed beat.
    */
   private void LoadBeatPlanWithTarget() throws Exception {
       // A fresh list is used instead of clearing the old one, so the adapter keeps showing the
       // old rows until setData.
       beattargetdata = new ArrayList<OEDataRow>();
       List<OEDataRow> beatPlans;
       if(ModulesConfig.IsInstalled("module_manage_team", getActivity()) && team_id > 0){
           beatPlans = new BeatPlanDB(getActivity()).getTeamBeatPlans();
       }else{
           beatPlans = new BeatPlanDB(getActivity()).selectRaw("beat_plan_active='true' and salesman_id = "+salesman_id);
       }

        BeatProductTargetDB beatProductTargetDB = new BeatProductTargetDB(getActivity());
        // Resetting the totals keeps repeated refreshes from adding onto earlier sums.
        total_target = 0;
        total_achieved = 0.0;
        total_beats = 0;
        for(OEDataRow row : beatPlans){
            // The target's whole period must fall inside the month: the start must be on or after
            // startdate and the end on or before enddate. Both are compared as strings, and only
            // rows with active='true' count.
            List<OEDataRow> data = beatProductTargetDB.selectRaw("product_id = "+bundle.getInt("product_id")+" and beat_id="+row.getInt("id")+" and strftime('%Y-%m-%d',start_date) >= '"+startdate+"' and strftime('%Y-%m-%d',end_date) <= '"+enddate+"' and active='true'");
            if(data.size() > 0){
                // Conversion applies only when the feature is installed and a reporting unit was
                // resolved. Otherwise the raw stored numbers are used.
                if (ModulesConfig.IsInstalled("feature_display_report_uom",mContext) && reportUomRow!=null) {
                    if(data.get(0).hasField("target")){
                        row.put("focus_target",data.get(0).getDouble("target")/reportUomRow.getDouble("factor_inv"));
                        total_target += data.get(0).getDouble("target")/reportUomRow.getDouble("factor_inv");
                        total_beats += 1;
                    }else{
                        row.put("focus_target",0);
                    }

                    if(data.get(0).hasField("achieved")){
                        row.put("focus_achieved",data.get(0).getDouble("achieved")/reportUomRow.getDouble("factor_inv"));
                        total_achieved += data.get(0).getDouble("achieved")/reportUomRow.getDouble("factor_inv");
                    }else{
                        row.put("focus_achieved",0);
                    }
                } else {
                    if(data.get(0).hasField("target")){
                        row.put("focus_target",data.get(0).getDouble("target"));
                        total_target += data.get(0).getDouble("target");
                        total_beats += 1;
                    }else{
                        row.put("focus_target",0);
                    }

                    if(data.get(0).hasField("achieved")){
                        row.put("focus_achieved",data.get(0).getDouble("achieved"));
                        total_achieved += data.get(0).getDouble("achieved");
                    }else{
                        row.put("focus_achieved",0);
                    }
                }
            }else{
                row.put("focus_target",0);
                row.put("focus_achieved",0);
            }
            beattargetdata.add(row);
        }


    }


        /**
         * The first callable syncs the month's target data. The second reloads the page from the
         * local tables, so newly synced or edited rows appear.
         */
        private void PerformPageSync() {
        BaseFragment.PerformAsyncTask(getActivity(), "Syncing Schedules . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                BeatProductTargetDB.PerformSyncData(getActivity(),startdate,enddate);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                RefreshPage();
                return null;
            }
        });
    }

    @Override
    protected String setFragmentTitle() {
        return "Beat Product Target";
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
     * Builds a popup for one beat that edits this product's target for the month. The field is
     * prefilled from the first matching row, divided by the reporting unit's factor_inv and
     * rounded to 2 places when that applies, or otherwise shown as the raw stored string. OK
     * updates that row or creates a new one, then syncs and refreshes.
     */
    public void ShowFocusProductPopup(final Context context, final OEDataRow beatrow) throws Exception {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = null;
        TextView customerName;
        if (inflater != null) {
            layout = inflater.inflate(R.layout.beat_product_target_picker, null);
        }
        final PopupWindow popUp = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        customerName = layout.findViewById(R.id.productname);
        customerName.setText(beatrow.getString("name"));
        final EditText productTargettext = (EditText) layout.findViewById(R.id.target_txt);
        LinearLayout uom_lyt = layout.findViewById(R.id.uom_lyt);
        BeatProductTargetDB beatProductTargetDB = new BeatProductTargetDB(mContext);
        // Uses the same month and active filters as LoadBeatPlanWithTarget, narrowed to this beat
        // and product. Only the first result is edited.
        final List<OEDataRow> producttargets = beatProductTargetDB.selectRaw("strftime('%Y-%m-%d',start_date) >= '"+startdate+"' and strftime('%Y-%m-%d',end_date) <= '"+enddate+"' and beat_id="+beatrow.getInt("id")+" and product_id="+productrow.getInt("id")+" and active='true'");

        if (ModulesConfig.IsInstalled("feature_display_report_uom",mContext) && reportUomRow!=null) {
            if(producttargets.size() > 0){
                productTargettext.setText(String.valueOf(MathHelper.round(producttargets.get(0).getDouble("target")/reportUomRow.getDouble("factor_inv"),2)));
            }else{
                productTargettext.setText("");
            }
        }
        else
        {
            if(producttargets.size() > 0){
                productTargettext.setText(producttargets.get(0).getString("target"));
            }else{
                productTargettext.setText("");
            }
        }

        Spinner uom_spinner = (Spinner) layout.findViewById(R.id.spinners_productUom);
        final ProductUomDB productUomDB = new ProductUomDB(context);
        // The unit picker exists only with feature_focus_product_qty. Without it the picker is
        // hidden and no quantity conversion happens on save.
        if(ModulesConfig.IsInstalled("feature_focus_product_qty",mContext)) {
            List<SpinnerObject> uom_list = productUomDB.SelectSpinnerData("id", "name", null, null, null);
            uom_spinner.setAdapter(new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, uom_list));
            // The loop stops at the reporting UoM; otherwise the last Unit(s) entry decides the
            // selection.
            for (SpinnerObject uom : uom_list) {
                if (ModulesConfig.IsInstalled("feature_display_report_uom",mContext) && reportUomRow != null && reportUomRow.getInt("id") == uom.getId()) {
                    uom_spinner.setSelection(uom_list.indexOf(uom));
                    break;
                }
                else if(uom.getValue().equalsIgnoreCase("Unit(s)")) {
                    uom_spinner.setSelection(uom_list.indexOf(uom));
                }
            }
            uom_lyt.setVisibility(View.VISIBLE);
        } else {

            uom_lyt.setVisibility(View.GONE);

        }


        Button numok = (Button) layout.findViewById(R.id.okNumButton);
        numok.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try{
                    // An empty field only shows a toast; the popup stays open.
                    if(!productTargettext.getText().toString().equalsIgnoreCase("")){
                        // Non-numeric text makes parseDouble throw. The catch below shows the
                        // message and leaves the popup open.
                        double target = Double.parseDouble(productTargettext.getText().toString());
                        // Negative input becomes 0. An existing row can be updated to 0, but the
                        // create path below rejects 0.
                        if (target < 0)
                            target = 0;
                        if(producttargets.size() > 0){
                            OEValues values = new OEValues();
                            // In quantity mode the entered number is multiplied by the selected
                            // unit's factor_inv, read as an int. For example, 5 entered with
                            // factor_inv 12 stores 60.
                            if(ModulesConfig.IsInstalled("feature_focus_product_qty",mContext)) {
                                values.put("type","quantity");
                                target = target * productUomDB.select((int) ((SpinnerObject) uom_spinner.getSelectedItem()).getId()).getInt("factor_inv");
                            } else{
                                values.put("type","value");
                                // Value mode reverses the display conversion: a shown 20 with
                                // factor_inv 12 is stored as 240.
                                if (ModulesConfig.IsInstalled("feature_display_report_uom",mContext) && reportUomRow!=null) {
                                    target = target * reportUomRow.getDouble("factor_inv");
                                }
                            }
                            OEDataRow row = producttargets.get(0);
                            values.put("target",target);
                            beatProductTargetDB.update(values,row.getInt("id"));
                            Toast.makeText(getActivity(),"Target Updated!",Toast.LENGTH_SHORT).show();
                        }else{
                            OEValues values = new OEValues();
                            if(target > 0){
                                if(ModulesConfig.IsInstalled("feature_focus_product_qty",mContext)) {
                                    values.put("type","quantity");
                                    target = target * productUomDB.select((int) ((SpinnerObject) uom_spinner.getSelectedItem()).getId()).getInt("factor_inv");
                                } else{
                                    values.put("type","value");
                                }
                                values.put("product_id",productrow.getInt("id"));
                                values.put("beat_id",beatrow.getInt("id"));
                                values.put("start_date",startdate);
                                values.put("end_date",enddate);
                                // Using active true and the month bounds as dates lets the new row
                                // match the query in LoadBeatPlanWithTarget.
                                values.put("active",true);
                                values.put("target",target);
                                try {
                                    // The beat plan's salesman is copied when set. A failure
                                    // reading it is only logged, and the row is created without a
                                    // salesman.
                                    if(beatrow.getM2ORecord("salesman_id").getValue() != null){
                                        values.put("salesman_id",beatrow.getM2ORecord("salesman_id").getID());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                beatProductTargetDB.create(values);
                                Toast.makeText(getActivity(),"Target Set!",Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(mContext,"Kindly enter a valid target", Toast.LENGTH_LONG).show();
                            }
                        }
                        // Runs after both the update and create paths, and also after the
                        // zero-target toast on create. In all three cases a sync starts and the
                        // popup closes.
                        PerformPageSync();
                        // Clears the dimming that was applied to the main frame before the popup
                        // was shown.
                        scope.main().mainframe.getForeground().setAlpha(0);
                        popUp.dismiss();

                    }else
                    Toast.makeText(mContext,"Kindly enter a target", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext,"Error : "+e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        Button numcancel = (Button) layout.findViewById(R.id.cancelNumButton);
        numcancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                scope.main().mainframe.getForeground().setAlpha(0);
                popUp.dismiss();
            }
        });
        // The dismiss listener clears the dimming too, so it is removed however the popup is
        // closed, not only through the two buttons.
        popUp.setOnDismissListener(
                new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        AppScope scope = new AppScope(mContext);
                        scope.main().mainframe.getForeground().setAlpha(0);
                    }
                }
        );
        // Focusable lets the EditText receive keyboard input inside the popup.
        popUp.setFocusable(true);
        // Alpha 220 of 255 dims the screen behind the popup while it is open.
        scope.main().mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout's message queue, so showAtLocation runs after the
        // current UI pass rather than inside it.
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popUp.showAtLocation(scope.main().mDrawerLayout,Gravity.CENTER_VERTICAL,0,0);
            }
        });
    }

    /**
     * The order matters. Loading first sets the totals and the list, the old progress bar is
     * removed so bars don't pile up across refreshes, and the adapter gets the new list last. The
     * float totals are rounded to ints for ShowProgressBar.
     */
    private void RefreshPage() throws Exception {
        LoadBeatPlanWithTarget();
        beat_target_progress_holder.removeAllViews();
        ShowProgressBar(Math.round(total_target),Math.round(total_achieved.floatValue()),beat_target_progress_holder,"",1,1);
        totalBeats.setText(""+total_beats);
        beatProductTargetAdapter.setData(beattargetdata);
    }

}

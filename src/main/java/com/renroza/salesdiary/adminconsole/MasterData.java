/*
 * Lets an admin browse nine kinds of master records on one screen, then create a new record or
 * rename an existing one on the server. A grid of category labels leads to a list of local rows
 * for the chosen kind, and a popup handles each save. The grid position is kept in masterIndex,
 * and both the list-loading switch and the popup's save switch read it, so label order, case
 * numbers, local table and remote method name must stay aligned. Each save hands two callables to
 * PerformAsyncTask: the first builds a JSON payload and calls a create method that sets the shared
 * message field, and the second reads message to show an error or reload dataRows into the list
 * adapter. Back presses are taken over so that leaving a category rebuilds the fragment with its
 * grid.
 */
package com.renroza.salesdiary.adminconsole;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.expensetracker.ExpenseCategoryDB;
import com.renroza.salesdiary.hrleaves.HrActionReasonDB;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.popmerchandise.PopMerchandiseDB;
import com.renroza.salesdiary.productcomplaint.ProductComplaintTypeDB;
import com.renroza.salesdiary.products.ProductBrandDB;
import com.renroza.salesdiary.retailer.RetailerTypeDB;
import com.renroza.salesdiary.util.OnBackButtonPressedListener;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its UI state in fields that are shared by the grid, list, button, popup and back
 * listeners, so every listener sees the category the user last picked and the rows loaded for it.
 */
public class MasterData extends BaseFragment {
    boolean masterData=false;
    /**
     * Shows the nine category labels. It is hidden once a label is picked, and is only shown again
     * when the back handler starts a fresh MasterData instance.
     */
    GridView masterGridView;
    /**
     * Lists the rows of the picked category. Its adapter is replaced on every grid pick and
     * updated in place by refreshpage after a successful save.
     */
    ListView masterList;
    /**
     * -1 means no category is open and the grid is in view; 0 to 8 is the grid position last
     * tapped. That position picks the table read into dataRows, the remote create method used by
     * the popup, and, through the back handler's test for 0 or more, whether back closes the
     * category or leaves the fragment.
     */
    int masterIndex=-1;
    /**
     * Opens the popup in create mode. It is made visible only after a category has been picked, so
     * masterIndex already holds 0 to 8 whenever it can be pressed.
     */
    Button addButton;
    /**
     * Root of the fragment layout returned from onCreateView. The popup builds its own local view
     * under the same name, which hides this field inside MasterDataCreatePopup.
     */
    View mView;
    /**
     * Carries a save's outcome from the background callable to the UI callable. The click handler
     * sets it to null first; a create method then sets it to "success", to "failed" when no usable
     * response arrived, to the server's error text, or to an exception message, which may itself
     * be null. A response with neither a success nor an error key leaves it null.
     */
    String message;
    /**
     * Created on each grid pick and reused by refreshpage. refreshpage dereferences it, so it must
     * be set before any save completes; the popup can only be reached after a pick, which
     * guarantees this.
     */
    MasterDataListAdapter masterDataListAdapter;
    /**
     * Rows currently shown in masterList, and the list that item clicks index into. It is always
     * replaced by a new ArrayList rather than changed in place, and it stays null until the first
     * successful load.
     */
    List<OEDataRow> dataRows;
    /**
     * Builds the grid of category labels and wires four listeners: a grid tap loads that
     * category's rows, the add button and list taps open the popup, and the back press closes an
     * open category. No rows are read until a label is tapped.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Titles the screen with the fragment title; a grid tap later overwrites it with the
        // chosen category label.
        scope.main().setTitle(getTitle());
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself; attaching it here as well would add it twice.
        mView=inflater.inflate(R.layout.master_data_list,container,false);
        masterList=(ListView)mView.findViewById(R.id.master_list);
        masterGridView=(GridView) mView.findViewById(R.id.master_data_gridview);
        addButton=(Button)mView.findViewById(R.id.master_data_add);
        // The index of each label in this list is the category number used by both switch
        // statements, so inserting, removing or reordering a label means changing the matching
        // case in onItemClick and in the popup's save switch.
        final ArrayList master=new ArrayList();
        // Index 0. Each following add takes the next index, ending with Merchandise at 8, which is
        // the last case in both switches.
        master.add("Beat Plan Type");
        master.add("Product Category");
        master.add("Product Compaint Types");
        master.add("Product Brand");
        master.add("Beat Activity Type");
        master.add("Retailer Type");
        master.add("HR Action Reason");
        master.add("Expense Categories");
        master.add("Merchandise");

        // The grid adapter gets the same list object the click listener reads labels from, so the
        // tapped position and the label used as title always refer to the same entry.
        masterGridView.setAdapter(new AdminConsoleAdapter(getContext(),master));
        // One tap does four things: remember the category, retitle the screen, load its rows, and
        // swap the grid for the list and add button. For example, tapping "Retailer Type" gives
        // position 5, sets masterIndex to 5, titles the screen "Retailer Type" and lists
        // RetailerTypeDB rows.
        masterGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored before anything else so that the popup's save switch and the back handler
                // see the new category even if loading the rows below fails.
                masterIndex=position;
                // The list is raw, so the label has to be cast before it can serve as a title.
                scope.main().setTitle((CharSequence) master.get(position));
                // Every case follows the same steps: read rows from one local table, copy them
                // into a fresh list, and on any exception print the trace and keep the previous
                // dataRows, which is null on the first pick. The adapter is built afterwards in
                // every case.
                switch (position){
                    case 0:
                        try {
                            // select() with no arguments reads every row of the beat plan type
                            // table; the popup's case 0 reloads with the same call after a save.
                            List<OEDataRow> oeDataRow = new BeatPlanTypeDB(getActivity()).select();
                            dataRows=new ArrayList<>();
                            for (OEDataRow row : oeDataRow){
                                dataRows.add(row);
                            }

                        } catch (Exception e) {
                            // The failure is only logged. The screen still moves on to the list
                            // view, showing whatever dataRows held before.
                            e.printStackTrace();
                        }
                        break;

                    case 1:
                        try {
                            // Category 1 reads all product category rows. Its save path calls
                            // createproductcateg and reloads from this same table.
                            List<OEDataRow> oeDataRow = new ProductCatagoryDB(getActivity()).select();
                            dataRows=new ArrayList<>();
                            for (OEDataRow row : oeDataRow){
                                dataRows.add(row);
                            }

                        } catch (Exception e) {
                            // As in case 0, a failed read keeps the old dataRows and the list is
                            // still shown.
                            e.printStackTrace();
                        }
                        break;

                    case 2:
                        try {
                            // Category 2 reads all product complaint type rows. Its save path
                            // calls createproductcomplaint.
                            List<OEDataRow> oeDataRow = new ProductComplaintTypeDB(getActivity()).select();
                            dataRows=new ArrayList<>();
                            for (OEDataRow row : oeDataRow){
                                dataRows.add(row);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 3:
                        try {
                            // Category 3 reads all product brand rows. Its save path calls
                            // createproductbrand.
                            List<OEDataRow> oeDataRow = new ProductBrandDB(getActivity()).select();

                            dataRows=new ArrayList<>();
                            for (OEDataRow row : oeDataRow){
                                dataRows.add(row);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 4:
                        try {
                            // Unlike the other categories, only beat activity types whose
                            // action_type equals "No Order" are listed. The reload after a save
                            // uses the same filter, so a saved row that does not have that action
                            // type will not appear in the list.
                            List<OEDataRow> oeDataRow = new BeatActivityTypeDB(getActivity()).select("action_type = ?", new String[]{"No Order"});
                            dataRows=new ArrayList<>();
                            for (OEDataRow row : oeDataRow){
                                dataRows.add(row);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 5:
                        try {
                            // Category 5 reads all retailer type rows. Its save path calls
                            // createretailertype.
                            List<OEDataRow> oeDataRow = new RetailerTypeDB(getActivity()).select();

                            dataRows=new ArrayList<>();
                            for (OEDataRow row : oeDataRow){
                                dataRows.add(row);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 6:
                        try {
                            // Category 6 reads all HR action reason rows. Its save path calls
                            // createhractionreason.
                            List<OEDataRow> oeDataRow = new HrActionReasonDB(getActivity()).select();

                            dataRows=new ArrayList<>();
                            for (OEDataRow row : oeDataRow){
                                dataRows.add(row);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 7:
                        try {
                            // Category 7 reads all expense category rows. Its save path calls
                            // createexpensecateg.
                            List<OEDataRow> oeDataRow = new ExpenseCategoryDB(getActivity()).select();

                            dataRows=new ArrayList<>();
                            for (OEDataRow row : oeDataRow){
                                dataRows.add(row);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 8:
                        try {
                            // Category 8 reads all merchandise rows. Its save path is the only one
                            // that sends extra fields, through createmerchandise.
                            List<OEDataRow> oeDataRow = new PopMerchandiseDB(getActivity()).select();

                            dataRows=new ArrayList<>();
                            for (OEDataRow row : oeDataRow){
                                dataRows.add(row);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                // After the switch the grid is hidden and the add button is shown, whether or not
                // the read succeeded. Only the back handler brings the grid back, and it does so
                // by starting a new fragment instance.
                masterGridView.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                // A new adapter is made on every pick, so rows from the previous category never
                // mix with the new ones. refreshpage later updates this same adapter instead of
                // building another.
                masterDataListAdapter=new MasterDataListAdapter(getActivity(),dataRows);
                masterList.setAdapter(masterDataListAdapter);
            }
        });

        // A null row puts the popup in create mode, so the save sends id 0.
        addButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                MasterDataCreatePopup(getActivity(),null);
            }
        });

        // The tapped position indexes straight into dataRows. This holds because the adapter was
        // built from dataRows and refreshpage passes it each new dataRows list, so both always
        // hold the same rows in the same order.
        masterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passing the row puts the popup in edit mode: its name fills the text box and its
                // id goes into the payload.
                MasterDataCreatePopup(getActivity(),dataRows.get(position));
            }
        });

        // Replaces the activity's back behaviour for as long as this handler is installed. There
        // are three outcomes, and every one of them consumes the press.
        scope.main().setOnBackPressed(new OnBackButtonPressedListener() {
            @Override
            public boolean onBackPressed() {
                // A value of 0 or more means a category list is open. For example, with
                // masterIndex at 3, back resets it to -1 and starts a new MasterData, which starts
                // with masterIndex at -1 and shows its grid again.
                if(masterIndex>=0){
                    masterIndex=-1;
                    scope.main().startMainFragment(new MasterData(), false);
                }
                else if (scope.main().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    // The handler is cleared before popping, so it no longer intercepts presses
                    // once this screen is left through the back stack.
                    scope.main().setOnBackPressed(null);
                    scope.main().getSupportFragmentManager().popBackStack();
                }
                else {
                    // With no category open and an empty back stack, back goes to the home
                    // fragment instead of closing the activity.
                    scope.main().startHomeFragment();
                }
                // Returning true in all three branches tells the caller the press was handled.
                return true;
            }

        });
        return mView;
    }

    /**
     * Opens a centred popup with a name box and Create/Update and Cancel buttons, and dims the
     * main frame behind it. currentrow picks the mode: null means create, a row means edit. The
     * save button sends the typed name to the server method for the category in masterIndex, then
     * closes the popup at once, without waiting for the server's answer. Any exception while
     * building the popup is caught and shown as a short toast.
     */
    public void MasterDataCreatePopup(final Context context, final OEDataRow currentrow) {
        try {
            // The inflater comes from the context passed in. Callers always pass getActivity(),
            // which is also the context used for the dim, the dialogs and the async task.
            LayoutInflater layoutInflaterAndroid = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the layout's root size attributes are not applied; the
            // popup's size comes from the two WRAP_CONTENT values below.
            final View mView = layoutInflaterAndroid.inflate(R.layout.create_edit_master_popup, null);
            // Both dimensions wrap the content, so the popup is exactly as large as the inflated
            // form.
            final PopupWindow popupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView heading =(TextView) mView.findViewById(R.id.txv_heading);
            final EditText name = (EditText) mView.findViewById(R.id.create_master);
            Button create = (Button) mView.findViewById(R.id.team_create_create);

            // A non-null row means edit mode: the heading and button text change, and the current
            // name is put in the box so the user edits it instead of retyping it.
            if (currentrow != null ) {
                heading.setText("Update Master Data");
                // Only the name is shown. The row's id is read again when Update is pressed, not
                // here.
                name.setText(currentrow.getString("name"));
                create.setText("Update");
            } else {
                heading.setText("Create Master Data");
                create.setText("Create");
            }
            // Save flow: clear message, choose the branch for masterIndex and for edit or create,
            // start the async task, then undim and dismiss the popup. An exception thrown anywhere
            // in these steps shows the "Enter valid Name" toast, and the popup is then left open.
            create.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    try {
                        // Cleared before each save so that an outcome left over from a previous
                        // save cannot be read by this one. If the create method sets nothing, the
                        // UI callable therefore sees null.
                        message = null;
                        // Uses the category picked in the grid, not anything stored in the popup,
                        // so the numbers here must match the label order built in onCreateView.
                        switch(masterIndex){
                            case 0:
                                if (currentrow != null) {
                                    // The first callable runs the server call and its result is
                                    // passed only through message. The second callable reads
                                    // message, so it depends on running after the first has
                                    // finished.
                                    PerformAsyncTask(getActivity(), "Fetching...", new Callable<String>() {
                                        @Override
                                        public String call() {
                                            try {
                                                JSONObject result = new JSONObject();
                                                result.put("name", name.getText().toString());
                                                // Edit mode sends the row's own id. For example,
                                                // renaming row 12 to "Weekly" sends
                                                // {"name":"Weekly","id":12}.
                                                result.put("id", currentrow.getInt("id"));
                                                // The returned string is discarded; the UI step
                                                // reads the same value from the message field
                                                // instead.
                                                createbeattype(result);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                // A JSONException puts its text in message. The UI
                                                // callable then shows that text in an error dialog,
                                                // or the connectivity dialog if the text is null.
                                                message = e.getMessage();
                                            }
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            // "failed" is tested first because it is set only when
                                            // no usable response came back, and a null message is
                                            // handled the same way. Any other text except "success"
                                            // is shown as an error. Only "success" reloads.
                                            if (message == null || message.contains("failed"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Failed")
                                                        .setContentText("Please Check Your Internet Connectivity")
                                                        .show();
                                            else if (!message.equals("success"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Error")
                                                        .setContentText(message)
                                                        .show();
                                            else {
                                                // Runs only on success. The table is read again
                                                // after the create method's server pull, so the list
                                                // reflects what the server now holds instead of the
                                                // text that was typed.
                                                List<OEDataRow> oeDataRow = new BeatPlanTypeDB(getActivity()).select();
                                                dataRows=new ArrayList<>();
                                                for (OEDataRow row : oeDataRow){
                                                    dataRows.add(row);
                                                }
                                                // Hands the new list to the existing adapter. This
                                                // relies on masterDataListAdapter having been
                                                // created by the earlier grid pick.
                                                refreshpage();
                                            }
                                            return null;
                                        }
                                    });
                                } else {
                                    // Create mode for beat plan types. It matches the edit branch
                                    // except for the id it sends.
                                    PerformAsyncTask(getActivity(), "Fetching...", new Callable<String>() {
                                        @Override
                                        public String call() {
                                            try {
                                                JSONObject result = new JSONObject();
                                                result.put("name", name.getText().toString());
                                                // An id of 0 is what separates create from update in
                                                // the payload. For example, typing "Monthly" sends
                                                // {"name":"Monthly","id":0} to
                                                // create_beat_plan_type.
                                                result.put("id", 0);
                                                // Same outcome handling as the edit branch: success,
                                                // failed or error text ends up in message for the UI
                                                // callable.
                                                createbeattype(result);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                message = e.getMessage();
                                            }
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            if (message == null || message.contains("failed"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Failed")
                                                        .setContentText("Please Check Your Internet Connectivity")
                                                        .show();
                                            else if (!message.equals("success"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Error")
                                                        .setContentText(message)
                                                        .show();
                                            else {
                                                // After a successful create, the full beat plan type
                                                // table is read again, so the new row appears in the
                                                // list.
                                                List<OEDataRow> oeDataRow = new BeatPlanTypeDB(getActivity()).select();
                                                dataRows=new ArrayList<>();
                                                for (OEDataRow row : oeDataRow){
                                                    dataRows.add(row);
                                                }
                                                refreshpage();

                                            }
                                            return null;
                                        }
                                    });

                                }
                                break;

                            case 1:
                                // Product category edit and create share one payload shape, name
                                // plus id; only the id differs.
                                if (currentrow != null) {
                                    PerformAsyncTask(getActivity(), "Fetching...", new Callable<String>() {
                                        @Override
                                        public String call() {
                                            try {
                                                JSONObject result = new JSONObject();
                                                result.put("name", name.getText().toString());
                                                // The row's id comes from the list item that was
                                                // tapped, so it always belongs to the product
                                                // category table loaded for masterIndex 1.
                                                result.put("id", currentrow.getInt("id"));
                                                createproductcateg(result);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                message = e.getMessage();
                                            }
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            if (message == null || message.contains("failed"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Failed")
                                                        .setContentText("Please Check Your Internet Connectivity")
                                                        .show();
                                            else if (!message.equals("success"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Error")
                                                        .setContentText(message)
                                                        .show();
                                            else {
                                                // On success the full product category table is
                                                // reloaded and pushed to the adapter; on any other
                                                // outcome the list is left unchanged.
                                                List<OEDataRow> oeDataRow = new ProductCatagoryDB(getActivity()).select();
                                                dataRows=new ArrayList<>();
                                                for (OEDataRow row : oeDataRow){
                                                    dataRows.add(row);
                                                }
                                                refreshpage();
                                            }
                                            return null;
                                        }
                                    });
                                } else {
                                    PerformAsyncTask(getActivity(), "Fetching...", new Callable<String>() {
                                        @Override
                                        public String call() {
                                            try {
                                                JSONObject result = new JSONObject();
                                                result.put("name", name.getText().toString());
                                                // Create mode for product categories: id 0, with the
                                                // typed name as the only other field.
                                                result.put("id", 0);
                                                // createproductcateg calls create_product_categ and,
                                                // on success, pulls the table from the server before
                                                // reporting success.
                                                createproductcateg(result);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                message = e.getMessage();
                                            }
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            if (message == null || message.contains("failed"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Failed")
                                                        .setContentText("Please Check Your Internet Connectivity")
                                                        .show();
                                            else if (!message.equals("success"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Error")
                                                        .setContentText(message)
                                                        .show();
                                            else {
                                                // The reload repeats the plain select(), so the
                                                // order the new row takes in the list comes from the
                                                // table.
                                                List<OEDataRow> oeDataRow = new ProductCatagoryDB(getActivity()).select();
                                                dataRows=new ArrayList<>();
                                                for (OEDataRow row : oeDataRow){
                                                    dataRows.add(row);
                                                }
                                                refreshpage();

                                            }
                                            return null;
                                        }
                                    });

                                }
                                break;

                            case 2:
                                // Product complaint types are saved through createproductcomplaint
                                // with the same name and id payload.
                                if (currentrow != null) {
                                    PerformAsyncTask(getActivity(), "Fetching...", new Callable<String>() {
                                        @Override
                                        public String call() {
                                            try {
                                                JSONObject result = new JSONObject();
                                                result.put("name", name.getText().toString());
                                                // Edit mode sends the row's id, so the server
                                                // receives which complaint type to rename.
                                                result.put("id", currentrow.getInt("id"));
                                                createproductcomplaint(result);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                message = e.getMessage();
                                            }
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            if (message == null || message.contains("failed"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Failed")
                                                        .setContentText("Please Check Your Internet Connectivity")
                                                        .show();
                                            else if (!message.equals("success"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Error")
                                                        .setContentText(message)
                                                        .show();
                                            else {
                                                // On success the complaint type table is read in
                                                // full again and handed to refreshpage.
                                                List<OEDataRow> oeDataRow = new ProductComplaintTypeDB(getActivity()).select();
                                                dataRows=new ArrayList<>();
                                                for (OEDataRow row : oeDataRow){
                                                    dataRows.add(row);
                                                }
                                                refreshpage();
                                            }
                                            return null;
                                        }
                                    });
                                } else {
                                    PerformAsyncTask(getActivity(), "Fetching...", new Callable<String>() {
                                        @Override
                                        public String call() {
                                            try {
                                                JSONObject result = new JSONObject();
                                                result.put("name", name.getText().toString());
                                                // Create mode for complaint types: id 0.
                                                result.put("id", 0);
                                                createproductcomplaint(result);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                message = e.getMessage();
                                            }
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            if (message == null || message.contains("failed"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Failed")
                                                        .setContentText("Please Check Your Internet Connectivity")
                                                        .show();
                                            else if (!message.equals("success"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Error")
                                                        .setContentText(message)
                                                        .show();
                                            else {
                                                // Same reload as the edit branch, after a create.
                                                List<OEDataRow> oeDataRow = new ProductComplaintTypeDB(getActivity()).select();
                                                dataRows=new ArrayList<>();
                                                for (OEDataRow row : oeDataRow){
                                                    dataRows.add(row);
                                                }
                                                refreshpage();

                                            }
                                            return null;
                                        }
                                    });

                                }
                                break;

                            case 3:
                                // Product brands are saved through createproductbrand with the
                                // same name and id payload.
                                if (currentrow != null) {
                                    PerformAsyncTask(getActivity(), "Fetching...", new Callable<String>() {
                                        @Override
                                        public String call() {
                                            try {
                                                JSONObject result = new JSONObject();
                                                result.put("name", name.getText().toString());
                                                // Edit mode sends the tapped brand row's id.
                                                result.put("id", currentrow.getInt("id"));
                                                createproductbrand(result);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                message = e.getMessage();
                                            }
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            if (message == null || message.contains("failed"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Failed")
                                                        .setContentText("Please Check Your Internet Connectivity")
                                                        .show();
                                            else if (!message.equals("success"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Error")
                                                        .setContentText(message)
                                                        .show();
                                            else {
                                                // On success the brand table is reloaded and the
                                                // adapter receives the new list.
                                                List<OEDataRow> oeDataRow = new ProductBrandDB(getActivity()).select();
                                                dataRows=new ArrayList<>();
                                                for (OEDataRow row : oeDataRow){
                                                    dataRows.add(row);
                                                }
                                                refreshpage();

                                            }
                                            return null;
                                        }
                                    });
                                } else {
                                    PerformAsyncTask(getActivity(), "Fetching...", new Callable<String>() {
                                        @Override
                                        public String call() {
                                            try {
                                                JSONObject result = new JSONObject();
                                                result.put("name", name.getText().toString());
                                                // Create mode for brands: id 0.
                                                result.put("id", 0);
                                                createproductbrand(result);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                message = e.getMessage();
                                            }
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            if (message == null || message.contains("failed"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Failed")
                                                        .setContentText("Please Check Your Internet Connectivity")
                                                        .show();
                                            else if (!message.equals("success"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Error")
                                                        .setContentText(message)
                                                        .show();
                                            else {
                                                // After a successful brand create, the full brand
                                                // table is read again.
                                                List<OEDataRow> oeDataRow = new ProductBrandDB(getActivity()).select();
                                                dataRows=new ArrayList<>();
                                                for (OEDataRow row : oeDataRow){
                                                    dataRows.add(row);
                                                }
                                                refreshpage();

                                            }
                                            return null;
                                        }
                                    });


                                }
                                break;

                            case 4:
                                // Beat activity types are saved with name and id only; the
                                // action_type used to filter the list is not sent.
                                if (currentrow != null) {
                                    PerformAsyncTask(getActivity(), "Fetching...", new Callable<String>() {
                                        @Override
                                        public String call() {
                                            try {
                                                JSONObject result = new JSONObject();
                                                result.put("name", name.getText().toString());
                                                result.put("id", currentrow.getInt("id"));
                                                // createbeatactivitytype calls
                                                // create_beat_activity_type.
                                                createbeatactivitytype(result);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                message = e.getMessage();
                                            }
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            if (message == null || message.contains("failed"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Failed")
                                                        .setContentText("Please Check Your Internet Connectivity")
                                                        .show();
                                            else if (!message.equals("success"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Error")
                                                        .setContentText(message)
                                                        .show();
                                            else {
                                                // The reload keeps the "No Order" filter, so the
                                                // list stays limited to the same rows it showed
                                                // after the grid pick.
                                                List<OEDataRow> oeDataRow = new BeatActivityTypeDB(getActivity()).select("action_type = ?", new String[]{"No Order"});
                                                dataRows=new ArrayList<>();
                                                for (OEDataRow row : oeDataRow){
                                                    dataRows.add(row);
                                                }
                                                refreshpage();
                                            }
                                            return null;
                                        }
                                    });
                                } else {
                                    PerformAsyncTask(getActivity(), "Fetching...", new Callable<String>() {
                                        @Override
                                        public String call() {
                                            try {
                                                JSONObject result = new JSONObject();
                                                result.put("name", name.getText().toString());
                                                // Create mode for beat activity types: id 0.
                                                result.put("id", 0);
                                                createbeatactivitytype(result);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                message = e.getMessage();
                                            }
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            if (message == null || message.contains("failed"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Failed")
                                                        .setContentText("Please Check Your Internet Connectivity")
                                                        .show();
                                            else if (!message.equals("success"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Error")
                                                        .setContentText(message)
                                                        .show();
                                            else {
                                                // Same filtered reload after a create.
                                                List<OEDataRow> oeDataRow = new BeatActivityTypeDB(getActivity()).select("action_type = ?", new String[]{"No Order"});
                                                dataRows=new ArrayList<>();
                                                for (OEDataRow row : oeDataRow){
                                                    dataRows.add(row);
                                                }
                                                refreshpage();

                                            }
                                            return null;
                                        }
                                    });


                                }
                                break;

                            case 5:
                                // Retailer types are saved through createretailertype with the
                                // name and id payload.
                                if (currentrow != null) {
                                    PerformAsyncTask(getActivity(), "Fetching...", new Callable<String>() {
                                        @Override
                                        public String call() {
                                            try {
                                                JSONObject result = new JSONObject();
                                                result.put("name", name.getText().toString());
                                                // Edit mode sends the tapped retailer type row's id.
                                                result.put("id", currentrow.getInt("id"));
                                                createretailertype(result);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                message = e.getMessage();
                                            }
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            if (message == null || message.contains("failed"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Failed")
                                                        .setContentText("Please Check Your Internet Connectivity")
                                                        .show();
                                            else if (!message.equals("success"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Error")
                                                        .setContentText(message)
                                                        .show();
                                            else {
                                                // On success the full retailer type table is
                                                // reloaded into dataRows.
                                                List<OEDataRow> oeDataRow = new RetailerTypeDB(getActivity()).select();

                                                dataRows=new ArrayList<>();
                                                for (OEDataRow row : oeDataRow){
                                                    dataRows.add(row);
                                                }
                                                refreshpage();
                                            }


                                            return null;
                                        }
                                    });
                                } else {
                                    PerformAsyncTask(getActivity(), "Fetching...", new Callable<String>() {
                                        @Override
                                        public String call() {
                                            try {
                                                JSONObject result = new JSONObject();
                                                result.put("name", name.getText().toString());
                                                // Create mode for retailer types: id 0.
                                                result.put("id", 0);
                                                createretailertype(result);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                message = e.getMessage();
                                            }
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            if (message == null || message.contains("failed"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Failed")
                                                        .setContentText("Please Check Your Internet Connectivity")
                                                        .show();
                                            else if (!message.equals("success"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Error")
                                                        .setContentText(message)
                                                        .show();
                                            else {
                                                // Reload after a successful retailer type create.
                                                List<OEDataRow> oeDataRow = new RetailerTypeDB(getActivity()).select();
                                                dataRows=new ArrayList<>();
                                                for (OEDataRow row : oeDataRow){
                                                    dataRows.add(row);
                                                }
                                                refreshpage();

                                            }
                                            return null;
                                        }
                                    });

                                }
                                break;
                            case 6:
                                // HR action reasons are saved through createhractionreason with
                                // the name and id payload.
                                if (currentrow != null) {
                                    PerformAsyncTask(getActivity(), "Fetching...", new Callable<String>() {
                                        @Override
                                        public String call() {
                                            try {
                                                JSONObject result = new JSONObject();
                                                result.put("name", name.getText().toString());
                                                // Edit mode sends the tapped reason row's id.
                                                result.put("id", currentrow.getInt("id"));
                                                createhractionreason(result);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                message = e.getMessage();
                                            }
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            if (message == null || message.contains("failed"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Failed")
                                                        .setContentText("Please Check Your Internet Connectivity")
                                                        .show();
                                            else if (!message.equals("success"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Error")
                                                        .setContentText(message)
                                                        .show();
                                            else {
                                                // On success the full HR action reason table is
                                                // reloaded.
                                                List<OEDataRow> oeDataRow = new HrActionReasonDB(getActivity()).select();
                                                dataRows=new ArrayList<>();
                                                for (OEDataRow row : oeDataRow){
                                                    dataRows.add(row);
                                                }
                                                refreshpage();

                                            }
                                            return null;
                                        }
                                    });
                                } else {
                                    PerformAsyncTask(getActivity(), "Fetching...", new Callable<String>() {
                                        @Override
                                        public String call() {
                                            try {
                                                JSONObject result = new JSONObject();
                                                result.put("name", name.getText().toString());
                                                // Create mode for HR action reasons: id 0.
                                                result.put("id", 0);
                                                createhractionreason(result);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                message = e.getMessage();
                                            }
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            if (message == null || message.contains("failed"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Failed")
                                                        .setContentText("Please Check Your Internet Connectivity")
                                                        .show();
                                            else if (!message.equals("success"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Error")
                                                        .setContentText(message)
                                                        .show();
                                            else {
                                                // Reload after a successful HR action reason create.
                                                List<OEDataRow> oeDataRow = new HrActionReasonDB(getActivity()).select();
                                                dataRows=new ArrayList<>();
                                                for (OEDataRow row : oeDataRow){
                                                    dataRows.add(row);
                                                }
                                                refreshpage();

                                            }
                                            return null;
                                        }
                                    });

                                }
                                break;

                            case 7:
                                // Expense categories are saved through createexpensecateg with the
                                // name and id payload.
                                if (currentrow != null) {
                                    PerformAsyncTask(getActivity(), "Fetching...", new Callable<String>() {
                                        @Override
                                        public String call() {
                                            try {
                                                JSONObject result = new JSONObject();
                                                result.put("name", name.getText().toString());
                                                // Edit mode sends the tapped expense category row's
                                                // id.
                                                result.put("id", currentrow.getInt("id"));
                                                createexpensecateg(result);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                message = e.getMessage();
                                            }
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            if (message == null || message.contains("failed"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Failed")
                                                        .setContentText("Please Check Your Internet Connectivity")
                                                        .show();
                                            else if (!message.equals("success"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Error")
                                                        .setContentText(message)
                                                        .show();
                                            else {
                                                // On success the full expense category table is
                                                // reloaded.
                                                List<OEDataRow> oeDataRow = new ExpenseCategoryDB(getActivity()).select();
                                                dataRows=new ArrayList<>();
                                                for (OEDataRow row : oeDataRow){
                                                    dataRows.add(row);
                                                }
                                                refreshpage();
                                            }
                                            return null;
                                        }
                                    });
                                } else {
                                    PerformAsyncTask(getActivity(), "Fetching...", new Callable<String>() {
                                        @Override
                                        public String call() {
                                            try {
                                                JSONObject result = new JSONObject();
                                                result.put("name", name.getText().toString());
                                                // Create mode for expense categories: id 0.
                                                result.put("id", 0);
                                                createexpensecateg(result);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                message = e.getMessage();
                                            }
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            if (message == null || message.contains("failed"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Failed")
                                                        .setContentText("Please Check Your Internet Connectivity")
                                                        .show();
                                            else if (!message.equals("success"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Error")
                                                        .setContentText(message)
                                                        .show();
                                            else {
                                                // Reload after a successful expense category create.
                                                List<OEDataRow> oeDataRow = new ExpenseCategoryDB(getActivity()).select();
                                                dataRows=new ArrayList<>();
                                                for (OEDataRow row : oeDataRow){
                                                    dataRows.add(row);
                                                }
                                                refreshpage();

                                            }
                                            return null;
                                        }
                                    });

                                }
                                break;

                            case 8:
                                // Merchandise is the only category whose payload has more than
                                // name and id: the typed text also goes in merchandise_code, and
                                // active is set.
                                if (currentrow != null) {
                                    PerformAsyncTask(getActivity(), "Fetching...", new Callable<String>() {
                                        @Override
                                        public String call() {
                                            try {
                                                JSONObject result = new JSONObject();
                                                result.put("name", name.getText().toString());
                                                // The code field gets the same text as the name. For
                                                // example, typing "Shelf Strip" sends both name and
                                                // merchandise_code as "Shelf Strip".
                                                result.put("merchandise_code", name.getText().toString());
                                                result.put("id", currentrow.getInt("id"));
                                                // active is put as the string "true", not a JSON
                                                // boolean, in both merchandise branches.
                                                result.put("active", "true");
                                                createmerchandise(result);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                message = e.getMessage();
                                            }
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            if (message == null || message.contains("failed"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Failed")
                                                        .setContentText("Please Check Your Internet Connectivity")
                                                        .show();
                                            else if (!message.equals("success"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Error")
                                                        .setContentText(message)
                                                        .show();
                                            else {
                                                // On success the full merchandise table is reloaded.
                                                List<OEDataRow> oeDataRow = new PopMerchandiseDB(getActivity()).select();
                                                dataRows=new ArrayList<>();
                                                for (OEDataRow row : oeDataRow){
                                                    dataRows.add(row);
                                                }
                                                refreshpage();
                                            }
                                            return null;
                                        }
                                    });
                                } else {
                                    PerformAsyncTask(getActivity(), "Fetching...", new Callable<String>() {
                                        @Override
                                        public String call() {
                                            try {
                                                JSONObject result = new JSONObject();
                                                result.put("name", name.getText().toString());
                                                result.put("merchandise_code", name.getText().toString());
                                                result.put("active", "true");
                                                // Create mode for merchandise: id 0, plus the same
                                                // code and active fields as the edit branch.
                                                result.put("id", 0);
                                                createmerchandise(result);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                message = e.getMessage();
                                            }
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            if (message == null || message.contains("failed"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Failed")
                                                        .setContentText("Please Check Your Internet Connectivity")
                                                        .show();
                                            else if (!message.equals("success"))
                                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Error")
                                                        .setContentText(message)
                                                        .show();
                                            else {
                                                // Reload after a successful merchandise create.
                                                List<OEDataRow> oeDataRow = new PopMerchandiseDB(getActivity()).select();
                                                dataRows=new ArrayList<>();
                                                for (OEDataRow row : oeDataRow){
                                                    dataRows.add(row);
                                                }
                                                refreshpage();

                                            }
                                            return null;
                                        }
                                    });

                                }
                                break;
                        }
                        // Runs right after the task is started, so the dim is cleared and the
                        // popup closed while the server call may still be running; the result
                        // appears later as a dialog or a refreshed list.
                        AppScope appScope = new AppScope(getActivity());
                        appScope.main().mainframe.getForeground().setAlpha(0);
                        // Dismissing also fires the dismiss listener, which sets the alpha to 0
                        // again.
                        popupWindow.dismiss();
                    } catch (Exception e) {
                        // Any exception between clearing message and dismissing lands here. The
                        // popup stays open so the user can try again.
                        Toast.makeText(getActivity(), "Enter valid Name", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Cancel sends nothing; it only clears the dim and closes the popup.
            Button cancel = (Button) mView.findViewById(R.id.team_create_cancel);
            cancel.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    AppScope appScope = new AppScope(getActivity());
                    appScope.main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });
            // A focusable popup can take keyboard input, which the name box needs.
            popupWindow.setFocusable(true);
            // Clears the dim however the popup closes, including ways that bypass both buttons, so
            // the screen is not left darkened.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    AppScope appScope = new AppScope(getActivity());
                    appScope.main().mainframe.getForeground().setAlpha(0);
                }
            });
            AppScope appScope = new AppScope(getActivity());
            // The dim is the main frame's foreground drawable at alpha 220 out of 255. Every way
            // of closing resets it to 0.
            appScope.main().mainframe.getForeground().setAlpha(220);
            // Posting puts the show call in the drawer layout's message queue, so it runs after
            // the current click handling returns, when the layout can serve as the parent window
            // for the popup.
            scope.main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Vertical centring only; with zero offsets and no horizontal gravity, the
                    // wrap-sized popup is placed at the left edge.
                    popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
        } catch (Exception e) {
            // Catches failures while building or wiring the popup. The toast is the only sign that
            // the popup did not open.
            Toast.makeText(getActivity(),"Error Changing Team Lead,contact admin...",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends args to the server method create_beat_plan_type through the beat plan type table and
     * turns the reply into a status string. The status is written to message as well as returned.
     * A result holding success triggers a pull from the server first and then sets "success"; a
     * result holding error gives the error text; a missing response or result gives "failed". A
     * result with neither key leaves message as it was, which the click handler has set to null.
     */
    public String createbeattype(JSONObject args ){
        try{
            BeatPlanTypeDB beatPlanTypeDB = new BeatPlanTypeDB(getActivity());
            // A fresh response object is passed in, and the call's return value replaces it.
            // Everything below checks that return value, not the original object.
            OdooSyncResponse odooSyncResponse=new OdooSyncResponse();
            odooSyncResponse = beatPlanTypeDB.callMethod("create_beat_plan_type", args, odooSyncResponse);
            // Each link in the chain is checked for null, so a missing response, a missing inner
            // value and a missing result all lead to the else branch and "failed".
            if (odooSyncResponse != null && odooSyncResponse.get() != null && odooSyncResponse.get().result != null) {
                OdooResult  result = odooSyncResponse.get().result;
                // success is checked before error, so a result that holds both keys counts as
                // success.
                if (result != null && result.has("success")) {
                    // The pull finishes before message becomes "success", so the UI callable's
                    // reload only starts after it, and reads the table as it was left by the pull.
                    new BeatPlanTypeDB(getActivity()).getOEInstance().PullFromServer();
                    message="success";
                }else if (result.has("error")){
                    message = result.getString("error");
                }
            }else message="failed";

        }catch (Exception e){
            // Exceptions are turned into message text, so they reach the user as a dialog instead
            // of stopping the background callable. A null exception message makes the UI show the
            // connectivity dialog.
            message = e.getMessage();
            e.printStackTrace();
        }
        // The value returned is always the current message, including one that was left untouched.
        return message;
    }

    /**
     * Same flow as createbeattype, for product categories: calls create_product_categ, pulls the
     * product category table on success, and reports through message.
     */
    public String createproductcateg(JSONObject args ){
        try{
            ProductCatagoryDB productCategoryDB = new ProductCatagoryDB(getActivity());
            OdooSyncResponse odooSyncResponse=new OdooSyncResponse();
            // The returned response replaces the empty one passed in.
            odooSyncResponse = productCategoryDB.callMethod("create_product_categ", args, odooSyncResponse);
            if (odooSyncResponse != null && odooSyncResponse.get() != null && odooSyncResponse.get().result != null) {
                OdooResult  result = odooSyncResponse.get().result;
                if (result != null && result.has("success")) {
                    // The pull runs before "success" is set, so the product category reload in the
                    // UI step comes after it.
                    new ProductCatagoryDB(getActivity()).getOEInstance().PullFromServer();
                    message="success";
                }else if (result.has("error")){
                    // Server error text is passed on unchanged and shown as the dialog content.
                    message = result.getString("error");
                }
            }else message="failed";

        }catch (Exception e){
            message = e.getMessage();
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Same flow for product complaint types: calls create_product_complaint_type and pulls that
     * table on success.
     */
    public String createproductcomplaint(JSONObject args ){
        try{
            ProductComplaintTypeDB complaintTypeDB = new ProductComplaintTypeDB(getActivity());
            OdooSyncResponse odooSyncResponse=new OdooSyncResponse();
            // The payload arrives from the popup as name and id, with id 0 for a new record.
            odooSyncResponse = complaintTypeDB.callMethod("create_product_complaint_type", args, odooSyncResponse);
            if (odooSyncResponse != null && odooSyncResponse.get() != null && odooSyncResponse.get().result != null) {
                OdooResult  result = odooSyncResponse.get().result;
                if (result != null && result.has("success")) {
                    // Pulled before "success" is set, so the complaint type list is reloaded after
                    // the pull.
                    new ProductComplaintTypeDB(getActivity()).getOEInstance().PullFromServer();
                    message="success";
                }else if (result.has("error")){
                    message = result.getString("error");
                }
            }else message="failed";

        }catch (Exception e){
            // Exception text becomes the message the UI shows.
            message = e.getMessage();
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Same flow for product brands: calls create_product_brand and pulls the brand table on
     * success.
     */
    public String createproductbrand(JSONObject args ){
        try{
            ProductBrandDB brandDB = new ProductBrandDB(getActivity());
            OdooSyncResponse odooSyncResponse=new OdooSyncResponse();
            // The returned response replaces the empty one passed in.
            odooSyncResponse = brandDB.callMethod("create_product_brand", args, odooSyncResponse);
            if (odooSyncResponse != null && odooSyncResponse.get() != null && odooSyncResponse.get().result != null) {
                OdooResult  result = odooSyncResponse.get().result;
                if (result != null && result.has("success")) {
                    // Pulled before "success" is set, ahead of the brand list reload.
                    new ProductBrandDB(getActivity()).getOEInstance().PullFromServer();
                    message="success";
                }else if (result.has("error")){
                    // Server error text becomes the dialog content.
                    message = result.getString("error");
                }
            }else message="failed";

        }catch (Exception e){
            message = e.getMessage();
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Same flow for beat activity types: calls create_beat_activity_type and pulls that table on
     * success.
     */
    public String createbeatactivitytype(JSONObject args ){
        try{
            BeatActivityTypeDB activityTypeDB = new BeatActivityTypeDB(getActivity());
            OdooSyncResponse odooSyncResponse=new OdooSyncResponse();
            // The payload holds only name and id; the action type is not sent.
            odooSyncResponse = activityTypeDB.callMethod("create_beat_activity_type", args, odooSyncResponse);
            if (odooSyncResponse != null && odooSyncResponse.get() != null && odooSyncResponse.get().result != null) {
                OdooResult  result = odooSyncResponse.get().result;
                if (result != null && result.has("success")) {
                    // Pulled before "success" is set, ahead of the filtered "No Order" reload.
                    new BeatActivityTypeDB(getActivity()).getOEInstance().PullFromServer();
                    message="success";
                }else if (result.has("error")){
                    message = result.getString("error");
                }
            }else message="failed";

        }catch (Exception e){
            // Exception text becomes the message the UI shows.
            message = e.getMessage();
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Same flow for retailer types: calls create_retailer_type and pulls that table on success.
     */
    public String createretailertype(JSONObject args ){
        try{
            RetailerTypeDB retailerTypeDB = new RetailerTypeDB(getActivity());
            OdooSyncResponse odooSyncResponse=new OdooSyncResponse();
            // The returned response replaces the empty one passed in.
            odooSyncResponse = retailerTypeDB.callMethod("create_retailer_type", args, odooSyncResponse);
            if (odooSyncResponse != null && odooSyncResponse.get() != null && odooSyncResponse.get().result != null) {
                OdooResult  result = odooSyncResponse.get().result;
                if (result != null && result.has("success")) {
                    // Pulled before "success" is set, ahead of the retailer type reload.
                    new RetailerTypeDB(getActivity()).getOEInstance().PullFromServer();
                    message="success";
                }else if (result.has("error")){
                    // Server error text becomes the dialog content.
                    message = result.getString("error");
                }
            }else message="failed";

        }catch (Exception e){
            message = e.getMessage();
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Same flow for HR action reasons: calls create_hr_action_reason and pulls that table on
     * success.
     */
    public String createhractionreason(JSONObject args ){
        try{
            HrActionReasonDB actionReasonDB = new HrActionReasonDB(getActivity());
            OdooSyncResponse odooSyncResponse=new OdooSyncResponse();
            // The payload arrives as name and id from the popup.
            odooSyncResponse = actionReasonDB.callMethod("create_hr_action_reason", args, odooSyncResponse);
            if (odooSyncResponse != null && odooSyncResponse.get() != null && odooSyncResponse.get().result != null) {
                OdooResult  result = odooSyncResponse.get().result;
                if (result != null && result.has("success")) {
                    // Pulled before "success" is set, ahead of the reason list reload.
                    new HrActionReasonDB(getActivity()).getOEInstance().PullFromServer();
                    message="success";
                }else if (result.has("error")){
                    message = result.getString("error");
                }
            }else message="failed";

        }catch (Exception e){
            // Exception text becomes the message the UI shows.
            message = e.getMessage();
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Same flow for expense categories: calls create_expense_categ and pulls that table on
     * success.
     */
    public String createexpensecateg(JSONObject args ){
        try{
            ExpenseCategoryDB expenseCategoryDB = new ExpenseCategoryDB(getActivity());
            OdooSyncResponse odooSyncResponse=new OdooSyncResponse();
            // The returned response replaces the empty one passed in.
            odooSyncResponse = expenseCategoryDB.callMethod("create_expense_categ", args, odooSyncResponse);
            if (odooSyncResponse != null && odooSyncResponse.get() != null && odooSyncResponse.get().result != null) {
                OdooResult  result = odooSyncResponse.get().result;
                if (result != null && result.has("success")) {
                    // Pulled before "success" is set, ahead of the expense category reload.
                    new ExpenseCategoryDB(getActivity()).getOEInstance().PullFromServer();
                    message="success";
                }else if (result.has("error")){
                    // Server error text becomes the dialog content.
                    message = result.getString("error");
                }
            }else message="failed";

        }catch (Exception e){
            message = e.getMessage();
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Same flow for merchandise: calls create_merchandise with the payload that also carries
     * merchandise_code and active, and pulls the merchandise table on success.
     */
    public String createmerchandise(JSONObject args ){
        try{
            PopMerchandiseDB popMerchandiseDB = new PopMerchandiseDB(getActivity());
            OdooSyncResponse odooSyncResponse=new OdooSyncResponse();
            // Called with the same four-key payload in both modes, with id 0 when creating.
            odooSyncResponse = popMerchandiseDB.callMethod("create_merchandise", args, odooSyncResponse);
            if (odooSyncResponse != null && odooSyncResponse.get() != null && odooSyncResponse.get().result != null) {
                OdooResult  result = odooSyncResponse.get().result;
                if (result != null && result.has("success")) {
                    // Pulled before "success" is set, ahead of the merchandise reload.
                    new PopMerchandiseDB(getActivity()).getOEInstance().PullFromServer();
                    message="success";
                }else if (result.has("error")){
                    message = result.getString("error");
                }
            }else message="failed";

        }catch (Exception e){
            // Exception text becomes the message the UI shows.
            message = e.getMessage();
            e.printStackTrace();
        }
        return message;
    }
    /**
     * Gives the current dataRows to the adapter made at the last grid pick. It is called only from
     * the UI callables after a successful save, once dataRows has been replaced with freshly read
     * rows.
     */
    public void refreshpage(){
        masterDataListAdapter.setData(dataRows);
    }
    /**
     * Returns null: this screen reads tables through the per-category DB classes it creates
     * itself, not through a helper supplied here.
     */
    @Override
    public Object databaseHelper(Context context) {
        return null;
    }

    /**
     * Returns null, so this fragment adds no drawer entries of its own.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Fixed title for the grid view; picking a category replaces the shown title with its label
     * until the fragment is rebuilt.
     */
    @Override
    protected String setFragmentTitle() {
        return "Master Data";
    }
}

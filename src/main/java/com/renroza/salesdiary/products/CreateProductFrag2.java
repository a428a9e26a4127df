/*
 * Second page of a product-creation flow: it fills three spinners (category, brand, group) from
 * local database tables and copies each chosen id into static fields of CreateProductMain. Each
 * spinner has an "add new" link that opens a full-screen popup. Submitting a non-empty name sends
 * a create call to the server; on success a second task pulls that table from the server, reloads
 * the matching list in place, refreshes its adapter and selects the last entry. The value lists
 * are shared by the loaders and the adapters, and the result field carries each server reply from
 * one callable to the next for all three popups.
 */
package com.renroza.salesdiary.products;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class CreateProductFrag2 extends Fragment{
    public Spinner categSpinner;
    public Spinner brandSpinner;
    public Spinner groupSpinner;
    /**
     * Backing lists for the three adapters below; the set*Values methods clear and refill these
     * same list objects, so an adapter shows the new rows after notifyDataSetChanged without being
     * rebuilt.
     */
    public ArrayList<SpinnerObject> categoryValues = new ArrayList<>();
    public ArrayList<SpinnerObject> brandValues = new ArrayList<>();
    public ArrayList<SpinnerObject> groupValues = new ArrayList<>();
    public ArrayAdapter<SpinnerObject> categadapter;
    public ArrayAdapter<SpinnerObject> brandadapter;
    public ArrayAdapter<SpinnerObject> groupadapter;
    /**
     * Server reply from the latest create call. The first callable of a create task fills it and
     * the second callable reads it. All three popups share it, and it is reset to null before each
     * call.
     */
    public OdooResult result;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment hands the view back to its host instead of
        // adding it to container.
        View view = inflater.inflate(R.layout.new_product_secondlayout,container,false);
        categSpinner = view.findViewById(R.id.newproduct_categs_spinner);
        // All spinner setup sits in one try: if a table load throws, the spinners after it get no
        // adapter or listener, and the view is still returned with the stack trace printed.
        try{
            // The list is filled before the adapter is built, and the adapter wraps categoryValues
            // itself; later reloads depend on that shared list.
            setCategoryValues();
            categadapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_custom_layout, categoryValues);
            categSpinner.setAdapter(categadapter);

            // Brand spinner follows the same pattern: load brandValues, then wrap that list in its
            // adapter.
            brandSpinner = view.findViewById(R.id.newproduct_brand_spinner);
            setBrandValues();
            brandadapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_custom_layout, brandValues);
            brandSpinner.setAdapter(brandadapter);

            // Group spinner is filled from the beat plan type table through setGroupValues.
            groupSpinner = view.findViewById(R.id.newproduct_group_spinner);
            setGroupValues();
            groupadapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_custom_layout, groupValues);
            groupSpinner.setAdapter(groupadapter);

            // Each add-new link opens a popup that can create a record on the server and then
            // refresh the matching spinner.
            TextView add_new_category = view.findViewById(R.id.txt_addnew_categ);
            TextView add_new_brand = view.findViewById(R.id.txt_addnew_brand);
            TextView add_new_group = view.findViewById(R.id.txt_addnew_group);

            add_new_category.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNewCategPopup();

                }
            });

            add_new_brand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNewBrandPopup();
                }
            });

            add_new_group.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNewGroupPopup();
                }
            });
            // Copies the chosen category's id into the static CreateProductMain.category_id; the
            // Integer cast matches the ids built with getInt in setCategoryValues. A spinner also
            // reports its first selection once its adapter has rows, so the field gets the first
            // category's id without a user choice.
            categSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    CreateProductMain.category_id = (Integer) ((SpinnerObject) categSpinner.getSelectedItem()).getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Same as the category listener, writing CreateProductMain.brand_id.
            brandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    CreateProductMain.brand_id = (Integer) ((SpinnerObject) brandSpinner.getSelectedItem()).getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Same again for groups, writing CreateProductMain.group_id.
            groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    CreateProductMain.group_id = (Integer) ((SpinnerObject) groupSpinner.getSelectedItem()).getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Reloads categoryValues from every row of the local product-category table, one SpinnerObject
     * per row with its id and name. Clearing and refilling keeps the same list object, so adapters
     * that wrap it stay valid. For example, 3 stored rows give 3 entries in the order select
     * returns them; an empty table gives an empty list.
     */
    public void setCategoryValues() throws Exception {
        ArrayList<OEDataRow> categSqliteEntry = new ArrayList<>(new ProductCatagoryDB(MainActivity.mContext).select());
        categoryValues.clear();
        for(OEDataRow row : categSqliteEntry){
            categoryValues.add(new SpinnerObject(row.getInt("id"),row.getString("name")));
        }
    }

    /**
     * Same reload for brandValues, from the product brand table.
     */
    public void setBrandValues() throws Exception {
        ArrayList<OEDataRow> brandSqliteEntry = new ArrayList<>(new ProductBrandDB(MainActivity.mContext).select());
        brandValues.clear();
        for (OEDataRow row : brandSqliteEntry){
            brandValues.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
        }
    }

    /**
     * Same reload for groupValues, from the BeatPlanTypeDB table.
     */
    public void setGroupValues() throws Exception {
        ArrayList<OEDataRow> groupSqliteEntry = new ArrayList<>(new BeatPlanTypeDB(MainActivity.mContext).select());
        groupValues.clear();
        for (OEDataRow row : groupSqliteEntry){
            groupValues.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
        }
    }

    /**
     * Opens a full-screen popup with a name field and a parent-category spinner. Add checks that
     * the name is not empty, calls create_product_categ on the server, and on a success reply
     * pulls categories again, reselects the category spinner and closes the popup.
     */
    public void showNewCategPopup(){
        LayoutInflater inflater =
                (LayoutInflater)MainActivity.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // No parent view is given because the inflated layout goes into a PopupWindow, not into
        // this fragment's view tree.
        View popup = inflater.inflate(R.layout.product_category_create_popup, null, false);

        // MATCH_PARENT in both directions makes the popup cover the screen; the final true makes
        // it focusable so the name field can take keyboard input.
        final PopupWindow categPopupWindow = new PopupWindow(popup,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        Button btn_categ_cancel = (Button) popup.findViewById(R.id.btn_categ_cancel);
        Button btn_categ_add = (Button) popup.findViewById(R.id.btn_categ_add);
        Spinner parent_categ_spinner = (Spinner) popup.findViewById(R.id.spn_categories);
        final EditText categnametv = (EditText) popup.findViewById(R.id.name);
        final LinearLayout error_layout = (LinearLayout) popup.findViewById(R.id.error_layout);

        // The parent spinner wraps the same categoryValues list as the main category spinner, so
        // it offers the categories loaded so far.
        ArrayAdapter<SpinnerObject> parentCategAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_custom_layout, categoryValues);
        parent_categ_spinner.setAdapter(parentCategAdapter);

        // Cancel only closes the popup; nothing is sent to the server.
        btn_categ_cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                categPopupWindow.dismiss();
            }
        });

        // Shows the error row while the name is empty and hides it once text is typed. INVISIBLE
        // keeps the row's space, so the popup layout does not jump.
        categnametv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(categnametv.length() > 0) {
                    error_layout.setVisibility(View.INVISIBLE);
                }
                else{
                    error_layout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btn_categ_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name only shows the error row; no task starts.
                if(categnametv.length() == 0){
                    error_layout.setVisibility(View.VISIBLE);
                }
                else{
                    // Two callables go to PerformAsyncTask: the first builds the payload, makes
                    // the server call and stores the reply in result; the second reads result and
                    // chooses a dialog or the refresh step.
                    BaseFragment.PerformAsyncTask(getContext(), "Creating new category", new Callable<String>() {
                        @Override
                        public String call() {
                            // Clearing result first means any exception in the block below leaves
                            // it null, which the second callable reports as a connection failure.
                            result = null;
                            try {
                                JSONObject data = new JSONObject();
                                data.put("name",categnametv.getText().toString());
                                data.put("id",0);
                                // parent_id is sent only when the parent spinner has a selection;
                                // with no categories loaded, the key is left out.
                                if (parent_categ_spinner.getSelectedItem() != null) {
                                    data.put("parent_id", ((SpinnerObject) parent_categ_spinner.getSelectedItem()).getId());
                                }
                                ProductCatagoryDB productCatagoryDB = new ProductCatagoryDB(getContext());
                                OdooSyncResponse response2 = new OdooSyncResponse();
                                // callMethod takes the server method name, the JSON payload and a
                                // fresh response object; the result of response.get() is what the
                                // second callable inspects.
                                OdooSyncResponse response = productCatagoryDB.callMethod("create_product_categ",data,response2);
                                result = response.get().result;
                            } catch (Exception e) {
                                // On any failure in building or sending the request, a short
                                // "Failed" toast is shown and result stays null.
                                Toast.makeText(MainActivity.mContext, "Failed", Toast.LENGTH_LONG).show();
                            }
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() {
                            // Reply keys are checked in this order: error, then exists (name
                            // already used), then success. A reply with none of these keys shows
                            // nothing and leaves the popup open.
                            if (result != null) {
                                if (result.has("error")) {
                                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                            .setTitleText("Error!")
                                            .setContentText("Failed to create Product Category")
                                            .show();
                                } else if (result.has("exists")) {
                                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                            .setTitleText("Category Already Exists...")
                                            .setContentText("Kindly, try a different name.")
                                            .show();
                                } else if (result != null) {
                                    if (result.has("success"))
                                        try {
                                            // Pulls the category table from the server, then
                                            // reloads categoryValues, notifies categadapter,
                                            // selects the last entry and closes the popup. For
                                            // example, with 4 categories after the pull, position
                                            // 3 is selected; the true argument animates the
                                            // change.
                                            BaseFragment.PerformAsyncTask(getActivity(), "Syncing Product Category....", new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    ProductCatagoryDB productCatagoryDB = new ProductCatagoryDB(getActivity());
                                                    productCatagoryDB.getOEInstance().PullFromServer();
                                                    return null;
                                                }
                                            }, new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {

                                                    setCategoryValues();
                                                    categadapter.notifyDataSetChanged();
                                                    categSpinner.setSelection(categoryValues.size() - 1, true);
                                                    categPopupWindow.dismiss();
                                                    return null;
                                                }
                                            });
                                        } catch (Exception e) {
                                            // An exception thrown while starting the sync task
                                            // shows an invalid-response dialog, and the popup
                                            // stays open.
                                            e.printStackTrace();
                                            new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                    .setTitleText("Invalid Response..")
                                                    .setContentText("Kindly, contact support.")
                                                    .show();
                                        }

                                }
                            } else {
                                // A null result means the call threw or returned nothing, so a
                                // connection dialog is shown and the popup stays open for a retry.
                                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText("Could not connect to server...")
                                        .setContentText("Kindly, check Internet connection.")
                                        .show();
                            }

                            return null;
                        }
                    });
                }
            }
        });
        categPopupWindow.setFocusable(true);

        // Show the popup window vertically centered
        categPopupWindow.showAtLocation(popup, Gravity.CENTER_VERTICAL,0,0);
    }

    /**
     * Same flow as the category popup, but for brands. Only the name and id are sent, through
     * create_product_brand, and a success reply pulls the brand table and reloads brandValues.
     */
    public void showNewBrandPopup(){
        LayoutInflater inflater =
                (LayoutInflater)MainActivity.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popup = inflater.inflate(R.layout.product_brand_create_popup, null, false);

        final PopupWindow brandPopupWindow = new PopupWindow(popup,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        Button btn_categ_cancel = (Button) popup.findViewById(R.id.btn_categ_cancel);
        Button btn_categ_add = (Button) popup.findViewById(R.id.btn_categ_add);
        final EditText brandnametv = popup.findViewById(R.id.prodbrand_tv_name);
        final LinearLayout error_layout = (LinearLayout) popup.findViewById(R.id.error_layout);

        btn_categ_cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                brandPopupWindow.dismiss();
            }
        });

        brandnametv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(brandnametv.length() > 0) {
                    error_layout.setVisibility(View.INVISIBLE);
                }
                else{
                    error_layout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btn_categ_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name only shows the error row and sends nothing.
                if(brandnametv.length() == 0){
                    error_layout.setVisibility(View.VISIBLE);
                }
                else{
                    BaseFragment.PerformAsyncTask(getContext(), "Creating product brand", new Callable<String>() {
                        @Override
                        public String call() {
                            // Reset so a failed call leaves result null and the second callable
                            // shows the connection dialog.
                            result = null;
                            try {
                                JSONObject data = new JSONObject();
                                data.put("name",brandnametv.getText().toString());
                                data.put("id",0);
                                ProductBrandDB productBrandDB = new ProductBrandDB(getContext());
                                OdooSyncResponse response2 = new OdooSyncResponse();
                                OdooSyncResponse response = productBrandDB.callMethod("create_product_brand",data,response2);
                                result = response.get().result;
                            } catch (Exception e) {
                                Toast.makeText(MainActivity.mContext, "Failed", Toast.LENGTH_LONG).show();
                            }
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() {
                            // Same key order as for categories: error, then exists, then success.
                            // A reply with none of them does nothing.
                            if (result != null) {
                                if (result.has("error")) {
                                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                            .setTitleText("Error!")
                                            .setContentText("Failed to create Product Brand")
                                            .show();
                                } else if (result.has("exists")) {
                                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                            .setTitleText("Brand Already Exists...")
                                            .setContentText("Kindly, try a different name.")
                                            .show();
                                } else if (result != null) {
                                    if (result.has("success"))
                                        BaseFragment.PerformAsyncTask(getActivity(), "Syncing Product Brand...", new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                ProductBrandDB productBrandDB = new ProductBrandDB(getActivity());
                                                productBrandDB.getOEInstance().PullFromServer();
                                                return null;
                                            }
                                        }, new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                setBrandValues();
                                                brandadapter.notifyDataSetChanged();
                                                brandSpinner.setSelection(brandValues.size() - 1, true);
                                                brandPopupWindow.dismiss();
                                                return null;
                                            }
                                        });
                                }
                            } else {
                                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText("Could not connect to server...")
                                        .setContentText("Kindly, check Internet connection.")
                                        .show();
                            }

                            return null;
                        }
                    });
                }
            }
        });
        brandPopupWindow.setFocusable(true);

        // Show the popup window vertically centered
        brandPopupWindow.showAtLocation(popup, Gravity.CENTER_VERTICAL,0,0);
    }

    /**
     * Same flow for groups. They are stored in the BeatPlanTypeDB table and created through
     * create_beat_plan_type. Here the payload is built before the task starts, and the first
     * callable has no catch of its own, declaring throws Exception instead.
     */
    public void showNewGroupPopup(){
        LayoutInflater inflater =
                (LayoutInflater) MainActivity.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popup = inflater.inflate(R.layout.product_group_create_popup, null, false);

        final PopupWindow groupPopupWindow = new PopupWindow(popup,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        Button btn_categ_cancel = (Button) popup.findViewById(R.id.btn_categ_cancel);
        Button btn_categ_add = (Button) popup.findViewById(R.id.btn_categ_add);
        final EditText groupnametv = popup.findViewById(R.id.prodbrand_tv_name);
        final LinearLayout error_layout = (LinearLayout) popup.findViewById(R.id.error_layout);

        btn_categ_cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                groupPopupWindow.dismiss();
            }
        });

        groupnametv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (groupnametv.length() > 0) {
                    error_layout.setVisibility(View.INVISIBLE);
                } else {
                    error_layout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btn_categ_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name shows the error row and stops here.
                if (groupnametv.length() == 0) {
                    error_layout.setVisibility(View.VISIBLE);
                } else {
                    try {
                        // Built outside the callable and declared final so the callable can read
                        // it; a failing put lands in the catch at the end of this block.
                        final JSONObject data = new JSONObject();
                        data.put("name", groupnametv.getText().toString());
                        data.put("id",0);
                        BaseFragment.PerformAsyncTask(getContext(), "Creating product group", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // Reset before the call so a reply from an earlier popup is never
                                // read as this one's.
                                result = null;
                                BeatPlanTypeDB db = new BeatPlanTypeDB(getContext());
                                OdooSyncResponse response2  = new OdooSyncResponse();
                                OdooSyncResponse response = db.callMethod("create_beat_plan_type",data,response2);
                                result = response.get().result;
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() {
                                // Same order of checks: error, then exists, then success; any
                                // other reply leaves the popup open.
                                if (result != null) {
                                    if (result.has("error")) {
                                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                .setTitleText("Error!")
                                                .setContentText("Failed to create Beat Plan Type")
                                                .show();
                                    } else if (result.has("exists")) {
                                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                .setTitleText("Group Already Exists...")
                                                .setContentText("Kindly, try a different name.")
                                                .show();
                                    } else if (result != null) {
                                        if (result.has("success"))
                                            BaseFragment.PerformAsyncTask(getActivity(), "Syncing Beat Plan Type....", new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    BeatPlanTypeDB beatPlanTypeDB = new BeatPlanTypeDB(getActivity());
                                                    beatPlanTypeDB.getOEInstance().PullFromServer();
                                                    return null;
                                                }
                                            }, new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    setGroupValues();
                                                    groupadapter.notifyDataSetChanged();
                                                    groupSpinner.setSelection(groupValues.size() - 1, true);
                                                    groupPopupWindow.dismiss();
                                                    return null;
                                                }
                                            });
                                    }
                                } else {
                                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                            .setTitleText("Could not connect to server...")
                                            .setContentText("Kindly, check Internet connection.")
                                            .show();
                                }

                                return null;
                            }
                        });
                    } catch (Exception e) {
                        // Covers errors from building the payload or starting the task, not errors
                        // thrown later inside the callables.
                        Toast.makeText(MainActivity.mContext, "Failed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        groupPopupWindow.setFocusable(true);

// Show the popup window vertically centered
        groupPopupWindow.showAtLocation(popup, Gravity.CENTER_VERTICAL,0,0);
    }

}

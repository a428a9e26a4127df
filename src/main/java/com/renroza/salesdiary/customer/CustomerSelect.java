/*
 * Shows the locally stored customers for a lead, filters them by name as the user types, and
 * assigns the tapped one to the lead given by "lead_id" in the arguments. Assignment updates the
 * lead locally, pushes pending lead changes to the server, pulls that single lead back and then
 * leaves the screen. "Show more" asks the server for the full customer list and replaces the local
 * one; the create link opens a popup whose name is passed on to CustomerStage1. customersRow holds
 * the full list and searchList the list on screen; row taps index searchList, so the two must stay
 * in step with the adapter.
 */
package com.renroza.salesdiary.customer;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.leads.LeadsDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerSelect extends BaseFragment {
    Bundle bundle;
    View mView;
    EditText searchtext;
    LinearLayout customer_create;
    /**
     * Full list from the local database, later replaced by server rows from getCustomerData.
     */
    List<OEDataRow> customersRow;
    /**
     * Rows currently shown; equal to customersRow itself when no filter is active.
     */
    List<OEDataRow> searchList;
    CustomerListAdapter customerListAdapter;
    ListView listView;
    TextView show_more;

    @Override
    protected String setFragmentTitle() {
        return "Customer Select";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.customer_select, container, false);
        searchtext = mView.findViewById(R.id.customer_select_searchtext);
        customer_create=mView.findViewById(R.id.customer_select_create);
        listView=mView.findViewById(R.id.customer_select_listview);
        show_more=mView.findViewById(R.id.customer_select_showMore);
        customersRow=new ArrayList<>();
        try {
            CustomerDB customerDB = new CustomerDB(mContext);
            // If reading the database fails, the screen starts with an empty list.
            customersRow = customerDB.select();
        } catch (Exception e) {
            e.printStackTrace();
        }
        customerListAdapter=new CustomerListAdapter(mContext,customersRow);
        listView.setAdapter(customerListAdapter);
        searchList=customersRow;

        searchtext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering starts at the third character: "ab" shows all rows, "abc" keeps only
                // names containing "abc". The match is case-sensitive.
                if (s.toString().length() > 2) {
                    try {
                        searchList = new ArrayList<>();
                        for (int i = 0; i < customersRow.size(); i++) {
                            if (customersRow.get(i).getString("name").contains(s)) {
                                searchList.add(customersRow.get(i));
                            }
                        }
                        customerListAdapter.setData(searchList);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (s.toString().length() <= 2) {
                    try {
                        searchList = new ArrayList<>();
                        searchList = customersRow;
                        customerListAdapter.setData(searchList);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                PerformBackGroundTask(mContext, "Creating Customer", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        LeadsDB leadsDB=new LeadsDB(mContext);
                        // position refers to the filtered list on screen, which is why searchList
                        // is used here rather than customersRow.
                        OEDataRow row=searchList.get(position);

                        OEValues values=new OEValues();
                        values.put("partner_id",row.getInt("id"));
                        values.put("partner_name",row.getString("name"));
                        // The lead is changed locally first; the server push below sends it along
                        // with any other pending lead rows.
                        leadsDB.update(values,bundle.getInt("lead_id"));

                        OEHelper openERP = leadsDB.getOEInstance();
                        if (openERP != null) {

                            try {
                                // For every record in the sync reply whose old_id is negative, the
                                // lead's dependent data is moved from old_id to new_id.
                                openERP.PushToServer(leadsDB.SelectForUpload(), new BaseSyncHandleCallBack() {
                                    @Override
                                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                                        JSONArray records = result.getSyncRecordsJSONArray();
                                        for (int i = 0; i < records.length(); i++) {
                                            JSONObject jObj = records.getJSONObject(i);
                                            if (jObj.getInt("old_id") < 0)
                                                LeadsDB.UpdateLeadDependencies(mContext, jObj.getInt("old_id"), jObj.getInt("new_id"));
                                        }
                                        return true;
                                    }
                                });
                                // Pulls back only this lead, limited to the current user, so the
                                // local copy matches the server after the push.
                                ODomain oDomain = new ODomain();
                                oDomain.add("user_id", "=", OEUser.current(mContext).getUserId());
                                oDomain.add("id", "=", bundle.getInt("lead_id"));

                                openERP.PullFromServer(oDomain);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // Pops the back stack and then goes back once more, leaving two levels.
                        scope.main().getSupportFragmentManager().popBackStack();
                        scope.main().onBackPressed();
                        Toast.makeText(mContext, "Customer assigned to Lead", Toast.LENGTH_LONG).show();
                        return null;
                    }
                });
            }
        });

        show_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new getCustomerData().execute();
            }
        });

        customer_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCustomerSelectPopup(mContext,searchtext.getText().toString());
            }
        });
        return mView;
    }

    private void showCustomerSelectPopup(final Context context, String text) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = inflater.inflate(R.layout.customer_select_popup, null);

        final PopupWindow popupWindow = new PopupWindow(popUpView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        final EditText customer_name = popUpView.findViewById(R.id.customer_spopup_searchtext);
        TextView cancel_btn = popUpView.findViewById(R.id.customer_spopup_cancel);
        TextView save_btn = popUpView.findViewById(R.id.customer_spopup_save);

        // The popup starts with whatever was typed in the search box.
        if(text!=null){
            customer_name.setText(text);
        }

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is added to the same arguments, so CustomerStage1 also receives
                // lead_id.
                bundle.putString("name",customer_name.getText().toString());
                // This screen is removed first, so going back from CustomerStage1 skips the select
                // list.
                scope.main().getSupportFragmentManager().popBackStack();
                new AppScope(mContext).main().startChildFragment(new CustomerStage1(),bundle, false);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);

        // Alpha 220 of 255 darkens the screen behind the popup; the dismiss listener sets it back
        // to 0.
        scope.main().mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout so it runs after the current layout pass.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {

                popupWindow.showAtLocation(
                        scope.main().mDrawerLayout, //Location to display pop up window
                        Gravity.CENTER_VERTICAL, //Position of the popup within the layout
                        0, //X offset
                        0 //Y offset
                );
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });

    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    /**
     * Fetches the company's customers through the server method getCustomers and swaps them in as
     * the new full list.
     */
    public class getCustomerData extends AsyncTask<Void, Void, String> {

        JSONArray array = new JSONArray();
        List<OEDataRow> fetchedRows;

        @Override
        protected String doInBackground(Void... voids) {
            JSONObject jsonObject = new JSONObject();
            try {
                // The request carries only the current user's company id.
                jsonObject.put("cid", OEUser.current(mContext).getCID());

                CustomerDB customerDB=new CustomerDB(mContext);
                OdooSyncResponse response = customerDB.callMethod("getCustomers", jsonObject, new OdooSyncResponse());

                // A reply with "error" returns "Error", which onPostExecute treats like any
                // failure.
                if (response.get().result.has("error")) {
                    return "Error";
                }
                JSONArray jsonArray=response.get().result.getJSONArray("success");
                customerDB.getModelColumns();
                fetchedRows = new ArrayList<>();
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject jObj=jsonArray.getJSONObject(i);
                    OEDataRow object = new OEDataRow();
                    if (jObj.has("id")) {
                        object.put("id", jObj.getInt("id"));
                    }
                    if (jObj.has("name")) {
                        object.put("name", jObj.getString("name"));
                    }
                    // Phone is stored only when present, non-empty and not the text "null";
                    // otherwise the row has no phone key.
                    if (jObj.has("phone") && jObj.get("phone") != null && !jObj.getString("phone").equalsIgnoreCase("") && !jObj.getString("phone").equalsIgnoreCase("null")) {
                        object.put("phone", jObj.getString("phone"));
                    }

                    fetchedRows.add(object);
                }

                return "success";
            } catch (Exception ex) {
                ex.printStackTrace();
                return "failed";
            }
        }

        @Override
        protected void onPostExecute(String msg) {
            if (msg.equalsIgnoreCase("success")) {
                // Clearing first empties the list searchList points to, which may be customersRow
                // itself, before both are pointed at the fetched rows.
                searchList.clear();
                customersRow = fetchedRows;
                searchList=customersRow;
                customerListAdapter.setData(searchList);
                // Hidden after one success, so the full list is fetched only once per view.
                show_more.setVisibility(View.GONE);
            } else {
                Toast.makeText(mContext,"Error fetching customers!!", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(msg);
        }
    }

}

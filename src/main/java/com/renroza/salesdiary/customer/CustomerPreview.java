/*
 * Shows one customer on a preview screen, either built from the values passed in the fragment
 * arguments (a new customer waiting for confirmation) or read from the local customer table when
 * the arguments carry an "id". onCreate picks the mode and loads the stored row, and onCreateView
 * fills the labels and chooses whether the confirm actions or the contacts link are visible.
 * Confirming runs createCustomer through PerformAsyncTask. That work builds values from the
 * arguments, finds or creates zone and area rows, stores the customer, links it to a lead, and
 * then pushes and pulls both models. The customer_saved and customer_id fields carry results from
 * the background work back to the UI code.
 */
package com.renroza.salesdiary.customer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.contact.ContactsList;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerPreview extends BaseFragment {

    /**
     * customer_row is set only in onCreate, and only when the arguments have an "id". The other
     * three rows are lookups that supply display names for the labels.
     */
    OEDataRow customer_row, userrow, customer_type_row, distributor_row;
    TextView name, phone, gst, salesman, distributor, address, type;
    LinearLayout confirm, back, cancel,
            action_layout, contact_layout;
    CircularImageView circularImageView;

    View mView;
    Bundle bundle;

    /**
     * Starts at 0 and is set from the stored row in onCreate, then overwritten with the server
     * "new_id" after a push. The contacts link opens only when this is positive, so a record that
     * is still local (negative or zero id) shows the "Not Synced" alert instead.
     */
    int customer_id = 0;
    /**
     * True unless the arguments contain an "id". It selects the branch that onCreateView takes.
     */
    Boolean customer_create = true;
    /**
     * Written by the background callable in createCustomer and read by the result callable to
     * choose the toast text.
     */
    boolean customer_saved = false;

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Customer Preview";
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required, because a null bundle would fail at containsKey.
        bundle = getArguments();

        if (bundle.containsKey("id")) {
            customer_create = false;
            try {
                // If the select throws, or returns null so that getInt fails, the catch leaves
                // customer_row null. onCreateView then takes its middle branch and hides both the
                // action and contact layouts.
                customer_row = new CustomerDB(mContext).select(bundle.getInt("id"));
                customer_id = customer_row.getInt("id");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            customer_create = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.customer_preview, container, false);

        name = (TextView) mView.findViewById(R.id.customer_prvw_name);
        phone = (TextView) mView.findViewById(R.id.customer_prvw_phone);
        gst = (TextView) mView.findViewById(R.id.customer_prvw_gst);
        type = (TextView) mView.findViewById(R.id.customer_prvw_type);

        salesman = (TextView) mView.findViewById(R.id.customer_prvw_salesman);
        distributor = (TextView) mView.findViewById(R.id.customer_prvw_dist);
        address = (TextView) mView.findViewById(R.id.customer_prvw_address);
        circularImageView = (CircularImageView) mView.findViewById(R.id.customer_prvw_image);
        back = (LinearLayout) mView.findViewById(R.id.customer_prvw_back);
        confirm = (LinearLayout) mView.findViewById(R.id.customer_prvw_confirm);
        cancel = (LinearLayout) mView.findViewById(R.id.customer_prvw_cancel);
        action_layout = (LinearLayout) mView.findViewById(R.id.customer_prvw_action_layout);
        contact_layout = (LinearLayout) mView.findViewById(R.id.customer_prvw_contact_layout);


        // There are three display modes: a new customer from the arguments, a requested id whose
        // row could not be loaded, and a stored customer.
        if (customer_create) {
            action_layout.setVisibility(View.VISIBLE);
            contact_layout.setVisibility(View.GONE);
            // Bundle.getString returns null for a missing key, which leaves the label empty.
            name.setText(bundle.getString("name"));
            phone.setText(bundle.getString("phone"));
            gst.setText(bundle.getString("gst_id"));

            // Each lookup has its own try, so if one lookup fails only that label stays empty and
            // the rest of the screen is still filled.
            try {
                // A missing "user_id" reads as 0 from the bundle, and the lookup is then made with
                // id 0.
                userrow = new ResUsersDB(mContext).select(bundle.getInt("user_id"));
                salesman.setText(userrow.getString("user_name"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                distributor_row = new DistributorDB(mContext).select(bundle.getInt("supplier_id"));
                distributor.setText(distributor_row.getString("name"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                customer_type_row = new CustomerTypeDB(mContext).select(bundle.getInt("customer_type"));
                type.setText(customer_type_row.getString("name"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Missing parts are joined as the text "null". For example, street "A St", no street2,
            // city "B", state "C" and zip "1" give "A St, null, B, C 1".
            address.setText(bundle.getString("street") + ", " + bundle.getString("street2") +
                    ", " + bundle.getString("city") + ", " + bundle.getString("state") + " "
                    + bundle.getString("zip"));
            // Only the presence of the key is checked. The string is read as Base64 and decoded
            // into a bitmap for the round image.
            if (bundle.containsKey("image")) {
                byte[] encodeByte = Base64.decode(bundle.getString("image"), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                circularImageView.setImageBitmap(bitmap);
            }
        } else if (customer_row == null) {
            action_layout.setVisibility(View.GONE);
            contact_layout.setVisibility(View.GONE);
        } else {
            action_layout.setVisibility(View.GONE);
            contact_layout.setVisibility(View.VISIBLE);

            name.setText(customer_row.getString("name"));
            phone.setText(customer_row.getString("phone"));
            gst.setText(customer_row.getString("gst_id"));

            try {
                // user_id is a many-to-one field, and the ID of its record is used to look up the
                // salesman's name.
                userrow = new ResUsersDB(mContext).select(customer_row.getM2ORecord("user_id").getID());
                salesman.setText(userrow.getString("user_name"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                distributor_row = new DistributorDB(mContext).select(customer_row.getM2ORecord("supplier_id").getID());
                distributor.setText(distributor_row.getString("name"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            address.setText(customer_row.getString("street") + ", " + customer_row.getString("street2") +
                    ", " + customer_row.getString("city") + ", " + customer_row.getString("state") + " "
                    + customer_row.getString("zip"));
            // The image is decoded only when the stored string is non-empty, so a customer with no
            // picture keeps the view's default image.
            if (customer_row.getString("image") != null && !customer_row.getString("image").isEmpty()) {
                byte[] encodeByte = Base64.decode(customer_row.getString("image"), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                circularImageView.setImageBitmap(bitmap);
            }

        }

        confirm.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View mView) throws Exception {
                createCustomer();

            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back delegates to the activity's back handling, which leaves this preview.
                scope.main().onBackPressed();
            }
        });

        contact_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A positive id is a synced record, so its contacts can be listed with this
                // customer as the parent.
                if (customer_id > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("parent_id", customer_id);
                    bundle.putString("type", "customer");
                    scope.main().startChildFragment(new ContactsList(), bundle, true);
                } else {
                    ShowAlertDialog(getActivity(), "Not Synced",
                            "Kindly sync the customer before adding contacts . . . ");
                }
            }
        });
        return mView;
    }

    /**
     * Saves the customer described by the arguments and then syncs it. The first callable does all
     * storage and network work and never throws, because every error is caught and printed. The
     * second callable only reports the outcome.
     */
    private void createCustomer() {
        PerformAsyncTask(mContext, "Creating Customer...", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Cleared at the start so that a repeated confirm reports only the outcome of its
                // own run.
                customer_saved = false;
                try {
                    OEValues values = new OEValues();
                    values.put("name", bundle.getString("name"));
                    values.put("phone", bundle.getString("phone"));
                    values.put("gst_id", bundle.getString("gst_id"));
                    values.put("street", bundle.getString("street"));
                    values.put("street2", bundle.getString("street2"));
                    values.put("city", bundle.getString("city"));
                    // The state name is stored as the customer's state_id, the row of that name.
                    List<OEDataRow> states = new ResCountryStateDB(mContext).select("name = ?", new String[]{"" + bundle.getString("state")});
                    // Only the first row with a matching name is used. If no row matches, state_id
                    // is left out of the values.
                    if (states.size() > 0)
                        values.put("state_id", states.get(0).getInt("id"));
                    values.put("zip", bundle.getString("zip"));
                    if (bundle.containsKey("customer_type"))
                        values.put("customer_type", bundle.getInt("customer_type"));
                    // The bundle returns 0 for a missing "user_id" or "supplier_id", and also 0.0
                    // for a missing latitude or longitude below, so those defaults are stored as
                    // they are.
                    values.put("user_id", bundle.getInt("user_id"));
                    values.put("supplier_id", bundle.getInt("supplier_id"));
                    values.put("company_id", OEUser.current(mContext).getCompanyId());
                    values.put("lead_customer", true);
                    values.put("is_company", true);
                    values.put("partner_latitude", bundle.getDouble("latitude"));
                    values.put("partner_longitude", bundle.getDouble("longitude"));
                    if (bundle.containsKey("image")) {
                        values.put("image", bundle.getString("image"));
                    }

                    // Map area and zones
                    int area_id = 0;
                    int zone_id = 0;
                    ResAreaDB mAreaModel = new ResAreaDB(mContext);
                    ResZoneDB mZoneModel = new ResZoneDB(mContext);
                    String area = bundle.getString("area");
                    String zone = bundle.getString("zone");

                    // Zone and area must be present in the arguments. A missing key throws here,
                    // before the customer is created, and the outer catch leaves customer_saved
                    // false.
                    if (!zone.equalsIgnoreCase("")) {
                        // A zone is matched by exact name. When there is no match, a new zone row
                        // is created with an id from getNewId and the state and country from the
                        // arguments.
                        List<OEDataRow> mZoneRows = mZoneModel.select("name = ?", new String[]{zone});

                        if (mZoneRows.size() > 0) {
                            zone_id = mZoneRows.get(0).getInt("id");
                        } else {
                            OEValues zvalues = new OEValues();
                            zvalues.put("id", mZoneModel.getNewId());
                            zvalues.put("name", zone);
                            zvalues.put("active", "true");
                            zvalues.put("state", bundle.getString("state"));
                            zvalues.put("country", bundle.getString("country"));

                            // create returns a long, which is cast to int to serve as the zone id.
                            zone_id = (int) mZoneModel.create(zvalues);
                        }
                        // An area is searched for only inside the resolved zone. An area name that
                        // exists only under another zone therefore gets a new row under this zone.
                        if (!area.equalsIgnoreCase("") && zone_id != 0) {
                            List<OEDataRow> mAreaRows = mAreaModel.select("name = ? and zone_id = ? ",
                                    new String[]{area, zone_id + ""});
                            if (mAreaRows.size() > 0) {
                                area_id = mAreaRows.get(0).getInt("id");
                            } else {
                                OEValues avalues = new OEValues();
                                avalues.put("id", mAreaModel.getNewId());
                                avalues.put("name", area);
                                avalues.put("locality", bundle.getString("city"));
                                avalues.put("postalcode", bundle.getString("zip"));
                                avalues.put("zone_id", zone_id);
                                avalues.put("active", "true");

                                area_id = (int) mAreaModel.create(avalues);
                            }
                        }
                    }

                    // Both ids must be set for either to be stored. For example, a zone resolved
                    // to 4 with a blank area leaves area_id at 0, so neither zone_id nor area_id
                    // goes into the customer values.
                    if (zone_id != 0 && area_id != 0) {
                        values.put("zone_id", zone_id);
                        values.put("area_id", area_id);
                    }


                    CustomerDB mCustomerModel = new CustomerDB(mContext);
                    int mCustomerID = (int) mCustomerModel.create(values);
                    // This is set right after the local insert. A later failure in the lead update
                    // or in sync is caught by the outer catch but still reports "Customer
                    // Created".
                    customer_saved = true;

                    LeadsDB mLeadModel = new LeadsDB(mContext);
                    OEValues lead_values = new OEValues();
                    lead_values.put("partner_id", mCustomerID);
                    lead_values.put("partner_name", bundle.getString("name"));
                    // The new customer becomes the partner of the lead whose id is in the
                    // arguments. A missing "lead_id" reads as 0.
                    mLeadModel.update(lead_values, bundle.getInt("lead_id"));

                    //PERFORM SYNC
                    ResZoneDB.PerformSyncData(mContext);
                    ResAreaDB.PerformSyncData(mContext);
                    OEHelper client = mCustomerModel.getOEInstance();
                    if (client != null) {
                        // SelectForUpload may return more than one record. customer_id ends up as
                        // the "new_id" of the last record in the result. For each record with a
                        // negative "old_id", meaning one created locally, references to it are
                        // rewritten to the new server id.
                        client.PushToServer(mCustomerModel.SelectForUpload(), new BaseSyncHandleCallBack() {
                            @Override
                            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                                JSONArray array = result.getSyncRecordsJSONArray();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jObject = array.getJSONObject(i);
                                    customer_id = jObject.getInt("new_id");
                                    if (jObject.getInt("old_id") < 0) {
                                        CustomerDB.UpdateCustomerDependencies(mContext,
                                                jObject.getInt("old_id"), jObject.getInt("new_id"));
                                    }
                                }
                                return true;
                            }
                        });

                        // The pull is limited to the current user and the id just received. If no
                        // push result came back, customer_id keeps its earlier value, which is 0
                        // in create mode.
                        ODomain mdomain = new ODomain();
                        mdomain.add("user_id", "=", OEUser.current(mContext).getUserId());
                        mdomain.add("id", "=", customer_id);
                        client.PullFromServer(mdomain);
                    }
                    client = mLeadModel.getOEInstance();
                    if (client != null) {
                        // Lead sync errors are caught here, so they are only printed and do not
                        // reach the outer catch.
                        try {
                            client.PushToServer(mLeadModel.SelectForUpload(), new BaseSyncHandleCallBack() {
                                @Override
                                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                                    JSONArray array = result.getSyncRecordsJSONArray();
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject jObject = array.getJSONObject(i);
                                        // As with customers, only lead records created locally (a
                                        // negative old id) have their references rewritten to the
                                        // server id.
                                        if (jObject.getInt("old_id") < 0) {
                                            LeadsDB.UpdateLeadDependencies(mContext,
                                                    jObject.getInt("old_id"), jObject.getInt("new_id"));
                                        }
                                    }
                                    return true;
                                }
                            });

                            ODomain mdomain = new ODomain();
                            mdomain.add("user_id", "=", OEUser.current(mContext).getUserId());
                            mdomain.add("id", "=", bundle.getInt("lead_id"));
                            // Pulls back the lead named in the arguments, so the local copy
                            // reflects the server's version after the push.
                            client.PullFromServer(mdomain);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The return value is not used. The outcome is passed on through customer_saved.
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The toast reports whether the customer was stored locally by the first callable,
                // which never throws.
                if (customer_saved)
                    Toast.makeText(mContext, "Customer Created", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(mContext, "Customer could not be created", Toast.LENGTH_LONG).show();
                return null;
            }
        });
    }
}

/*
 * Lists change requests stored in the local outlet_change_request table and lets a user inspect,
 * approve or reject them. selectRequest joins each request to the table of its partner type to get
 * a display name, and the base tab fragment renders each row through CreateListItemView. Tapping a
 * card opens showApprovalPopup. That method reads the change-request config to decide whether
 * approval controls appear, renders the old and new values according to request_type, and sends
 * the chosen state to the server through updateChangeRequestV2. After the server call it runs a
 * sync and broadcasts SYNC_FINISH with status change_request_updated, which raiseSyncFinish turns
 * into a page refresh.
 */
package com.renroza.salesdiary.requests;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.firebase.SalesdiaryFirebaseMessagingService;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisAddFragment;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tab fragment that lists change requests and hosts the approval popup. Clicks are handled on each
 * card rather than through the list's own item handler. The static showApprovalPopup takes its
 * Context as a parameter, so it can be called without an instance of this fragment.
 */
public class ChangeRequestList extends BaseTabLayoutFragment {
    /**
     * Fragment arguments, captured in onCreateView. The back handler reads
     * called_from_notification from it, and selectRequest reads the optional user_id filter from
     * it. The add-button listener declares its own local Bundle with the same name, which hides
     * this field inside that listener.
     */
    Bundle bundle;

    @Override
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false, so the inflated tab layout is returned without being added to the
        // container here.
        return inflater.inflate(R.layout.influencer_tablayout, container, false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            bundle = getArguments();
            // Set before super.onCreateView, which builds mView. Everything below looks up views
            // in mView, so it has to come after that call.
            ShowAlldataInSeperateTab(true);
            mView = super.onCreateView(inflater, container, savedInstanceState);
            setHasOptionsMenu(true);
            // The shared layout's add button is relabelled to raise a request about the current
            // user, and the top button card is hidden.
            Button addNewButton = mView.findViewById(R.id.addNew);
            mView.findViewById(R.id.button_layout_cardview_top).setVisibility(View.GONE);
            addNewButton.setText("User Request");
            addNewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Bundle bundle = new Bundle();
                        // For a user request the subject is the logged-in user, so that user's id
                        // is passed under the retailer_id key, the key the category picker
                        // receives for other partner types too.
                        bundle.putInt("retailer_id", OEUser.current(mContext).getUserId());
                        OEDataRow userDetail = new ResUsersDB(mContext).select(OEUser.current(mContext).getUserId());
                        // Only the first ApplicationDB row is consulted. If there are no rows, or
                        // the row has no cr_config field, the click does nothing at all and shows
                        // no message.
                        List<OEDataRow> changerequestconfig = new ApplicationDB(mContext).select();
                        if (changerequestconfig.size() > 0) {
                            OEDataRow appdetail = changerequestconfig.get(0);
                            if (appdetail.hasField("cr_config")) {
                                // cr_config may hold the per-type arrays directly or wrap them in
                                // a "config" object. For example, {"config":{"user":[...]}} and
                                // {"user":[...]} both end up with config_data as that user array.
                                JSONObject administrator = new JSONObject(appdetail.getString("cr_config"));
                                if (administrator.has("config"))
                                    administrator = administrator.getJSONObject("config");
                                JSONArray config_data = new JSONArray();
                                if (administrator.has("user")) {
                                    config_data = administrator.getJSONArray("user");
                                }
                                // A missing or empty "user" array means no request categories are
                                // configured for users, so the picker is not opened and a toast
                                // explains why.
                                if (config_data.length() > 0) {
                                    OutletChangeRequestDB.RequestCategoryPicker(mContext, "user", bundle, userDetail, config_data);
                                } else {
                                    Toast.makeText(mContext, "Change Requests not configured. Kindly configure and try again.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any JSON parse error in cr_config, or any failure in the lookups above,
                        // lands here as a single generic toast.
                        Toast.makeText(mContext, "Failed to Raise Request", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The base class may already have found the list view. It is looked up here only when
            // that field is still null.
            if (mSearcListView == null)
                mSearcListView = mView.findViewById(R.id.search_Listview);
            mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // The position indexes mFilteredDataList, the list after search or filter,
                        // so the row matches what is on screen. An index error is only printed.
                        onListViewItemClicked(mFilteredDataList.get(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Back handling has three cases. An open search panel is closed first. A screen opened
            // from a notification goes to the home fragment. Otherwise normal back navigation
            // runs. In the last two cases the custom handler is cleared before navigating, so the
            // onBackPressed call is not routed back into this callback.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (IsSearchVisible() != View.GONE) {
                        hideOffScreenSearchLayout();
                    } else if (bundle != null && bundle.containsKey("called_from_notification") && bundle.getBoolean("called_from_notification") == true) {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().startHomeFragment();
                    } else {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().onBackPressed();
                    }
                }
            }, requireActivity());

            // Adds the side menu buttons once mView exists. Any exception during setup is turned
            // into the alert below instead of crashing the fragment.
            SetAditionalMenuButton();
        } catch (Exception ex) {
            ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }
        return mView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void LoadData() throws Exception {
        // Called by the base fragment to fill the list. It replaces the whole data list with a
        // fresh query result.
        setDataList(selectRequest());
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        MenuItem item = menu.findItem(R.id.menu_base_tab_fragment_search);
        View view = item.getActionView();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Search is limited to the partner_name column. That column exists only as the
                // alias computed in selectRequest, so the alias and this column name must stay in
                // step.
                showOffscreenSearchLayout("Search by Partner name", Collections.singletonList("partner_name"));
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Adds two side-menu buttons. Sync pulls change requests from the server in a background task
     * and then reloads the page. Filter opens the base class search view. closeMenuFragment runs
     * after the sync task is started, even if starting it threw.
     */
    public void SetAditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    PerformAsyncTask(getActivity(), "Syncing Requests . . . ", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // The second argument false is passed straight to the sync routine.
                            // RefreshPage is given as the follow-up step, so the list is rebuilt
                            // from the table after the sync has written to it.
                            OutletChangeRequestDB.performSyncData(mContext, false);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            RefreshPage();
                            return null;
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    BaseFragment.aLog.error(ex);
                }
                closeMenuFragment();
            }
        });
        AddMenuButton("Filter", R.drawable.ic_if_filter_1608702, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // Shows the base filter view first and then closes the side menu.
                    showSearchView();
                    closeMenuFragment();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }


    /**
     * Row taps are not handled here; each card's own click listener in CreateListItemView opens
     * the approval popup instead.
     */
    @Override
    public void onListViewItemClicked(OEDataRow Rowval) throws Exception {

    }

    /**
     * Builds and shows a popup for a single request Row. It decides whether the approve and reject
     * controls are visible, fills the old and new value views according to request_type, loads any
     * attached image and map, and wires the buttons to the server update. config_data may be null;
     * in that case the per-type config array is loaded from ApplicationDB. Any setup failure
     * before the popup is shown ends in a toast carrying the exception message.
     */
    public static void showApprovalPopup(Context mContext, OEDataRow Row, JSONArray config_data) {
        try {
            // The config array is chosen by the row's partner_type and defaults to "retailer". For
            // example, a row with partner_type "supplier" reads config["supplier"].
            String crType = "retailer";
            if (Row.hasField("partner_type")) {
                crType = Row.getString("partner_type");
            }
            // Same config lookup as the add button: the first ApplicationDB row, with an optional
            // "config" wrapper. Read or parse errors are only printed. An empty administrator
            // object then yields an empty array, so no approval rights are granted.
            if (config_data == null) {
                JSONObject administrator = new JSONObject();
                try {
                    List<OEDataRow> changerequestconfig = new ApplicationDB(mContext).select();
                    if (changerequestconfig.size() > 0) {
                        OEDataRow appdetail = changerequestconfig.get(0);
                        if (appdetail.hasField("cr_config")) {
                            administrator = new JSONObject(appdetail.getString("cr_config"));
                            if (administrator.has("config"))
                                administrator = administrator.getJSONObject("config");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (administrator.has(crType)) {
                    config_data = administrator.getJSONArray(crType);
                } else {
                    config_data = new JSONArray();
                }
            }
            //allow_approve
            boolean configValue = false;
            JSONObject config = new JSONObject();
            // Every entry whose "type" matches request_type, ignoring case, is applied, so if two
            // entries match, the later one wins. An entry without a "type" key throws and ends in
            // the outer config-error toast. For example, [{"type":"closure","allow_approve":true}]
            // with request_type "CLOSURE" gives configValue true and config set to that entry.
            if (config_data != null && config_data.length() > 0) {
                for (int i = 0; i < config_data.length(); i++) {
                    if (config_data.getJSONObject(i).getString("type").equalsIgnoreCase(Row.getString("request_type"))) {
                        // Requests of type "others" never enable approval from config, and config
                        // is left unchanged for them, so self_approve below cannot apply to them
                        // either.
                        if (!Row.getString("request_type").equalsIgnoreCase("others")) {
                            config = config_data.getJSONObject(i);
                            if (config.has("allow_approve"))
                                configValue = config.getBoolean("allow_approve");
                        } else {
                            configValue = false;
                        }
                    }
                }
            }
            // Even when config allows approval, the request's creator must also appear in
            // ResUsersDB.getMembersList. If create_uid is absent, this check is skipped and
            // configValue stays as the config set it.
            if (configValue && Row.hasField("create_uid")) {
                int uid = Row.getM2ORecord("create_uid").getID();
                if ((new ResUsersDB(mContext).getMembersList()).contains(uid)) {
                    configValue = true;
                } else {
                    configValue = false;
                }
            }
            PopupWindow popupWindow;
            Button btnApprove;
            Button btnReject;
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the root's size comes from the PopupWindow: full
            // width and content height.
            View popupView = layoutInflater.inflate(R.layout.outlet_request_approval, null);
            popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            btnApprove = (Button) popupView.findViewById(R.id.btnApprove);
            btnReject = (Button) popupView.findViewById(R.id.btnReject);
            TextView message = (TextView) popupView.findViewById(R.id.message);
            TextView txvTarget = (TextView) popupView.findViewById(R.id.txvTarget);
            LinearLayout stage1_lyt = (LinearLayout) popupView.findViewById(R.id.stage1_lyt);
            LinearLayout newValueLayout = (LinearLayout) popupView.findViewById(R.id.newValueLayout);
            LinearLayout oldValueLayout = (LinearLayout) popupView.findViewById(R.id.oldValueLayout);
            LinearLayout locationApprovalLayout = (LinearLayout) popupView.findViewById(R.id.locationApprovalLayout);
            TextView deviationText = (TextView) popupView.findViewById(R.id.deviationText);
            LinearLayout imageLayout = (LinearLayout) popupView.findViewById(R.id.imageLayout);
            ImageView crImage = (ImageView) popupView.findViewById(R.id.crImage);
            TextView oldAddress = (TextView) popupView.findViewById(R.id.oldAddress);
            TextView newAddress = (TextView) popupView.findViewById(R.id.newAddress);
            LinearLayout oldLocationLayout = (LinearLayout) popupView.findViewById(R.id.oldLocationLayout);
            LinearLayout newLocationLayout = (LinearLayout) popupView.findViewById(R.id.newLocationLayout);
            LinearLayout genericLayout = (LinearLayout) popupView.findViewById(R.id.genericLayout);
            TextView newValue = (TextView) popupView.findViewById(R.id.newValue);
            TextView oldValue = (TextView) popupView.findViewById(R.id.oldValue);
            ImageView mapImage = (ImageView) popupView.findViewById(R.id.change_request_mapimage);
            TextView requestComment = (TextView) popupView.findViewById(R.id.requestComment);
            TextView retailerName = (TextView) popupView.findViewById(R.id.retailer_name);
            EditText tvComment = (EditText) popupView.findViewById(R.id.tvComment);
            EditText edtApproverComment = (EditText) popupView.findViewById(R.id.edtApproverComment);
            LinearLayout approverCommentLyt = (LinearLayout) popupView.findViewById(R.id.approverCommentLyt);
            boolean createdByMe = false;
            // A team lead can approve their own change_beat request when the self-beat feature
            // module is installed. In that case createdByMe stays false. For every other case,
            // createdByMe is true only when create_uid equals the current user.
            if (ModulesConfig.IsInstalled("feature_approve_self_beat_change_request", mContext) && (new SalesTeamDB(mContext)).CheckisTeamLead(OEUser.current(mContext).getUserId()) && Row.hasField("request_type") && Row.getString("request_type").equalsIgnoreCase("change_beat")) {
                createdByMe = false;
            } else {
                if (Row.getM2ORecord("create_uid").getID() == OEUser.current(mContext).getUserId()) {
                    createdByMe = true;
                }
            }
            // Approval controls appear only when all four hold: config allows approval, the
            // approve module is installed, the request is not the viewer's own, and it is still in
            // draft.
            if (configValue && ModulesConfig.IsInstalled("feature_approve_outlet_change_request", mContext) && !createdByMe && Row.getString("status").equalsIgnoreCase("draft")) {
                stage1_lyt.setVisibility(View.VISIBLE);
                tvComment.setVisibility(View.VISIBLE);
                txvTarget.setVisibility(View.VISIBLE);
                approverCommentLyt.setVisibility(View.VISIBLE);
            } else {
                stage1_lyt.setVisibility(View.GONE);
                tvComment.setVisibility(View.GONE);
                txvTarget.setVisibility(View.GONE);
                approverCommentLyt.setVisibility(View.GONE);
            }
            // A self_approve flag in the matched config can show the controls even for the
            // viewer's own draft, and unlike the check above it does not need the approve module.
            // The string "null" is excluded because a JSON null reads back as that text, and
            // getBoolean would then throw.
            if (configValue && Row.getString("status").equalsIgnoreCase("draft") && config.has("self_approve") && !config.getString("self_approve").equalsIgnoreCase("null")) {
                if (config.getBoolean("self_approve")) {
                    stage1_lyt.setVisibility(View.VISIBLE);
                    tvComment.setVisibility(View.VISIBLE);
                    txvTarget.setVisibility(View.VISIBLE);
                    approverCommentLyt.setVisibility(View.VISIBLE);
                }
            }
            // Once a request has left draft, any approver comment is shown read-only. The field is
            // both disabled and made non-clickable so it cannot be edited.
            if (!Row.getString("status").equalsIgnoreCase("draft")) {
                if (Row.hasField("approver_comments") && !Row.getString("approver_comments").equalsIgnoreCase("")) {
                    approverCommentLyt.setVisibility(View.VISIBLE);
                    edtApproverComment.setText(Row.getString("approver_comments"));
                    edtApproverComment.setClickable(false);
                    edtApproverComment.setEnabled(false);
                }
            }

            PerformAsyncTask(mContext, "Fetching Images", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    //get the shelf image analysis record from server
                    ODomain filter = new ODomain();
                    // The server pull is filtered to shelf-analysis records whose rel_id is this
                    // request's id, so only the image for this request is fetched into the local
                    // table.
                    filter.add("rel_id", "=", Row.getInt("id"));
                    ShelfAnalysisDB shelfAnalysisDB = new ShelfAnalysisDB(mContext);
                    shelfAnalysisDB.getOEInstance().PullFromServer(filter);

                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // The follow-up reads the local table after the pull. Only the first matching
                    // record is used. With no records, the whole image area is hidden.
                    List<OEDataRow> shelfImageData = new ShelfAnalysisDB(mContext).selectRaw("rel_id = " + Row.getInt("id"));
                    if (shelfImageData.size() > 0) {
                        imageLayout.setVisibility(View.VISIBLE);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // These are pixel margins, not dp. The params are used only by the lazy
                        // loader in the synced case below.
                        params.setMargins(6, 0, 6, 6);
                        params.gravity = Gravity.CENTER;

                        OEDataRow imgRw = shelfImageData.get(0); //only single image is applicable/need for any request type;
                        // There are three cases. Base64 data already stored locally is decoded and
                        // shown at once. A synced record without data is fetched lazily. Anything
                        // else, such as an unsynced record with no data, gets the shelf
                        // placeholder icon.
                        if (imgRw.hasField("datas") && imgRw.getString("datas") != null && !imgRw.getString("datas").equals("")) {
                            String ImageString1 = imgRw.getString("datas");
                            Bitmap btm_image = Base64Helper.getBitmapImage(mContext, ImageString1);
                            crImage.setImageBitmap(btm_image);
                            crImage.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View v) throws Exception {
                                    // The full-screen view reuses the bitmap that was already
                                    // decoded.
                                    FileHelper.showFullImage(mContext, btm_image);
                                }
                            });
                        } else if (imgRw.hasField("sync_status") && imgRw.getInt("sync_status") == OEDatabase.SYNC_STATUS.SYNCED.ordinal()) {
                            // The lazy loader receives the record and the "datas" field name to
                            // fill crImage.
                            new ShelfAnalysisAddFragment.LazyLoad(mContext, crImage, params, imgRw, "datas")
                                    .execute();

                            crImage.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View v) throws Exception {
                                    // Re-reads the record when clicked rather than reusing imgRw,
                                    // so it uses whatever datas value the local row holds at click
                                    // time instead of the empty value seen when the popup opened.
                                    List<OEDataRow> shelfImageData = new ShelfAnalysisDB(mContext).selectRaw("rel_id = " + Row.getInt("id"));
                                    OEDataRow rw = shelfImageData.get(0);
                                    String imageString = rw.getString("datas");
                                    Bitmap btm_image_new = Base64Helper.getBitmapImage(mContext, imageString);
                                    FileHelper.showFullImage(mContext, btm_image_new);
                                }
                            });

                        } else {
                            crImage.setBackgroundResource(R.drawable.ic_shelf);
                        }

                    } else {
                        imageLayout.setVisibility(View.GONE);
                    }

                    return null;
                }
            });
            // Default layout: generic old/new value rows shown and the location block hidden.
            // Individual cases below switch these or hide single rows.
            locationApprovalLayout.setVisibility(View.GONE);
            genericLayout.setVisibility(View.VISIBLE);

            String message1 = "";
            try {
                // The type is lowercased with Locale.ROOT, so the case labels match regardless of
                // the device locale; for example, "CLOSURE" becomes "closure" even under a Turkish
                // locale. Unknown types fall to default.
                switch (Row.getString("request_type").toLowerCase(Locale.ROOT)) {
                    case "allowed_actions":
                        message1 = "Are you sure you want to update the Actions?";

                        String oldActionString = Row.getString("val1");//JSON is provided from backend
                        // Flattens a JSON object into display lines by deleting braces and quotes
                        // and turning commas into newlines. For example, {"a":"1","b":"2"} becomes
                        // a:1 then b:2 on the next line. Commas or braces inside values are
                        // altered too, and nesting is lost.
                        oldActionString = oldActionString.replace("{", "");
                        oldActionString = oldActionString.replace("}", "");
                        oldActionString = oldActionString.replace(",", "\n");
                        oldActionString = oldActionString.replace("\"", "");

                        // An empty object "{}" flattens to an empty string and is shown as Not
                        // Available. The new value has no such fallback.
                        if (oldActionString.equalsIgnoreCase("")) {
                            oldValue.setText("Not Available");
                        } else {
                            oldValue.setText(oldActionString);
                        }

                        String newValueString = Row.getString("val2");//JSON is provided from backend
                        newValueString = newValueString.replace("{", "");
                        newValueString = newValueString.replace("}", "");
                        newValueString = newValueString.replace(",", "\n");
                        newValueString = newValueString.replace("\"", "");
                        newValue.setText(newValueString);
                        break;
                    case "program_type":
                        message1 = "Are you sure you want to update the Program type?";
                        // val1 and val2 must both be JSON objects. Non-JSON text throws, and the
                        // catch at the end of the switch turns that into a toast. Each side shows
                        // its "value" key or a placeholder.
                        JSONObject programOldJson = new JSONObject(Row.getString("val1"));
                        JSONObject programNewJson = new JSONObject(Row.getString("val2"));
                        if (programOldJson.has("value")) {
                            oldValue.setText(programOldJson.getString("value"));
                        } else {
                            oldValue.setText("No Program Type.");
                        }
                        if (programNewJson.has("value")) {
                            newValue.setText(programNewJson.getString("value"));
                        } else {
                            newValue.setText("No Program Type.");
                        }
                        break;
                    case "closure":
                        message1 = "Are you sure you want to close this entity?";
                        // Closure has no values to compare, so only the confirmation message and
                        // comment are shown.
                        newValueLayout.setVisibility(View.GONE);
                        oldValueLayout.setVisibility(View.GONE);
                        break;
                    case "preorder":
                        String validationOld = Row.getString("val1");//JSON is provided from backend
                        validationOld = validationOld.replace("{", "");
                        validationOld = validationOld.replace("}", "");
                        validationOld = validationOld.replace(",", "\n");
                        validationOld = validationOld.replace("\"", "");
                        if (validationOld.equalsIgnoreCase("")) {
                            oldValue.setText("Not Available");
                        } else {
                            oldValue.setText(validationOld);
                        }
                        //Converting string to replace {,,,} opration
                        String validationString = Row.getString("val2");//JSON is provided from backend
                        validationString = validationString.replace("{", "");
                        validationString = validationString.replace("}", "");
                        validationString = validationString.replace(",", "\n");
                        validationString = validationString.replace("\"", "");

                        newValue.setText(validationString);
                        // The wording is chosen by a plain substring test on the raw val2 text. A
                        // "true" anywhere, including inside a key or another value, selects
                        // Enable.
                        if (Row.getString("val2").contains("true"))
                            message1 = "Are you sure you want to Enable Purchase order?";
                        else
                            message1 = "Are you sure you want to Disable Purchase order?";
                        break;
                    case "einvoice":
                        String einvocoeOld = Row.getString("val1");//JSON is provided from backend
                        einvocoeOld = einvocoeOld.replace("{", "");
                        einvocoeOld = einvocoeOld.replace("}", "");
                        einvocoeOld = einvocoeOld.replace(",", "\n");
                        einvocoeOld = einvocoeOld.replace("\"", "");
                        if (einvocoeOld.equalsIgnoreCase("")) {
                            oldValue.setText("Not Available");
                        } else {
                            oldValue.setText(einvocoeOld);
                        }
                        //Converting string to replace {,,,} opration
                        String einvoiceString = Row.getString("val2");//JSON is provided from backend
                        einvoiceString = einvoiceString.replace("{", "");
                        einvoiceString = einvoiceString.replace("}", "");
                        einvoiceString = einvoiceString.replace(",", "\n");
                        einvoiceString = einvoiceString.replace("\"", "");

                        newValue.setText(einvoiceString);
                        // Same substring test as preorder: any "true" in the raw val2 text selects
                        // the Enable E-Invoice wording.
                        if (Row.getString("val2").contains("true"))
                            message1 = "Are you sure you want to Enable E-Invoice?";
                        else
                            message1 = "Are you sure you want to Disable E-Invoice?";
                        break;
                    case "classification":
                        message1 = "Are you sure you want to update the classification?";
                        JSONObject oldClassification = new JSONObject();
                        String oldClassificationVal = "";
                        if (Row.hasField("val1")) {
                            oldClassification = new JSONObject(Row.getString("val1"));
                            // class_type is read only when outlet_type exists, and it is
                            // upper-cased. For example,
                            // {"outlet_type":{"value":"Shop"},"class_type":"a"} gives "Outlet Type
                            // : Shop" and then "Class Type : A" on the next line.
                            if (oldClassification.has("outlet_type")) {
                                JSONObject outletType = oldClassification.getJSONObject("outlet_type");
                                if (outletType.has("value")) {
                                    oldClassificationVal += "Outlet Type : " + outletType.getString("value");
                                }
                                if (oldClassification.has("class_type")) {
                                    oldClassificationVal += "\nClass Type : " + oldClassification.getString("class_type").toUpperCase();
                                }
                            }
                        }
                        oldValue.setText(oldClassificationVal);
                        JSONObject newClassification = new JSONObject();
                        String newClassificationVal = "";
                        // The new side is built in the same way. A missing val2 leaves newValue
                        // blank, and a val2 without outlet_type shows an empty string.
                        if (Row.hasField("val2")) {
                            newClassification = new JSONObject(Row.getString("val2"));
                            if (newClassification.has("outlet_type")) {
                                JSONObject outletType = newClassification.getJSONObject("outlet_type");
                                if (outletType.has("value")) {
                                    newClassificationVal += "Outlet Type : " + outletType.getString("value");
                                }
                                if (newClassification.has("class_type")) {
                                    newClassificationVal += "\nClass Type : " + newClassification.getString("class_type").toUpperCase();
                                }
                            }
                        }
                        newValue.setText(newClassificationVal);
                        break;
                    case "remove":
                        // Removal also has no values to show. The approve handler treats this type
                        // specially and pops the back stack after success.
                        message1 = "Are you sure you want to remove retailer from this beat?";
                        newValueLayout.setVisibility(View.GONE);
                        oldValueLayout.setVisibility(View.GONE);
                        break;
                    case "location_without_address":
                        // Location requests swap the generic rows for the location block. The
                        // static map is skipped entirely when no map key is configured.
                        message1 = "Are you sure you want to update retailer location with out address?";
                        genericLayout.setVisibility(View.GONE);
                        locationApprovalLayout.setVisibility(View.VISIBLE);
                        if (MainActivity.MAP_KEY.equalsIgnoreCase("")) {
                            mapImage.setVisibility(View.GONE);
                        } else {
                            LoadMapImage(mContext, Row, mapImage, deviationText);
                        }
                        if (Row.hasField("val1")) {
                            try {
                                final JSONObject oldAddressObj = new JSONObject(Row.getString("val1"));
                                // An old location counts as set only when both coordinates are
                                // present and non-zero, so 0,0 is treated as not set. The new
                                // location below is checked only for presence.
                                if (oldAddressObj.has("latitude") && oldAddressObj.has("longitude") && oldAddressObj.getDouble("latitude") != 0 && oldAddressObj.getDouble("longitude") != 0) {
                                    oldLocationLayout.setOnClickListener(new SingleClickListener() {
                                        @Override
                                        public void onClicked(View v) throws Exception {
                                            // Opens a geo: URI with the coordinates as both the
                                            // centre and the query, adding a "(New)" label. The
                                            // coordinates are read with getString, so they keep
                                            // the JSON number text.
                                            Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + oldAddressObj.getString("latitude") + "," + oldAddressObj.getString("longitude") + "?q=" + oldAddressObj.getString("latitude") + "," + oldAddressObj.getString("longitude") + "(New)"));
                                            mContext.startActivity(navigation);
                                        }
                                    });
                                    oldAddress.setText("View in Map");
                                } else {
                                    oldAddress.setText("Location Not Set");
                                    oldLocationLayout.setOnClickListener(new SingleClickListener() {
                                        @Override
                                        public void onClicked(View v) throws Exception {
                                            Toast.makeText(mContext, "Old Location Not Available!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                // A val1 that is not JSON falls back to the flattened text shown
                                // in place of the address.
                                ex.printStackTrace();
                                String oldAddressVal = Row.getString("val1");//JSON is provided from backend
                                oldAddressVal = oldAddressVal.replace("{", "");
                                oldAddressVal = oldAddressVal.replace("}", "");
                                oldAddressVal = oldAddressVal.replace(",", "\n");
                                oldAddressVal = oldAddressVal.replace("\"", "");
                                oldAddress.setText(oldAddressVal);
                            }
                        } else {
                            oldAddress.setText("Not Available");
                        }
                        if (Row.hasField("val2")) {
                            try {
                                JSONObject newAddressObj = new JSONObject(Row.getString("val2"));
                                // The tap-to-open listener needs both coordinates, but "View in
                                // Map" is shown for any val2 that parses as JSON.
                                if (newAddressObj.has("latitude") && newAddressObj.has("longitude")) {
                                    newLocationLayout.setOnClickListener(new SingleClickListener() {
                                        @Override
                                        public void onClicked(View v) throws Exception {
                                            Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + newAddressObj.getString("latitude") + "," + newAddressObj.getString("longitude") + "?q=" + newAddressObj.getString("latitude") + "," + newAddressObj.getString("longitude") + "(New)"));
                                            mContext.startActivity(navigation);
                                        }
                                    });
                                }
                                newAddress.setText("View in Map");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                String newAddressVal = Row.getString("val2");//JSON is provided from backend
                                newAddressVal = newAddressVal.replace("{", "");
                                newAddressVal = newAddressVal.replace("}", "");
                                newAddressVal = newAddressVal.replace(",", "\n");
                                newAddressVal = newAddressVal.replace("\"", "");
                                newAddress.setText(newAddressVal);
                            }
                        } else {
                            newAddress.setText("Not Available");
                        }
                        break;
                    case "vertical_mapping":
                    case "remove_vertical_mapping":
                        // Both values must be JSON arrays of mapping objects, so a non-array value
                        // throws into the switch's catch. The two request types share rendering
                        // and differ only in their message.
                        JSONArray change_vertical_old_value = new JSONArray(Row.getString("val1"));
                        JSONArray change_vertical_new_value = new JSONArray(Row.getString("val2"));
                        if (Row.getString("request_type").equalsIgnoreCase("vertical_mapping"))
                            message1 = "Are you sure you want to Update the vertical mapping?";
                        else
                            message1 = "Are you sure you want to remove the vertical mapping?";
                        String oldVerticalValue = "";
                        // Each mapping becomes lines for supplier, BG and potential. Names are
                        // looked up locally, and the raw id is used when no row is found. For
                        // example, [{"supplier_id":5,"potential":"High"}] with no local supplier 5
                        // gives "Supplier : 5" and "Potential : High".
                        for (int i = 0; i < change_vertical_old_value.length(); i++) {
                            JSONObject obj = change_vertical_old_value.getJSONObject(i);
                            if (obj.has("supplier_id")) {
                                OEDataRow det = new DistributorDB(mContext).select(obj.getInt("supplier_id"));
                                if (det != null) {
                                    oldVerticalValue += "\nSupplier : " + det.getString("name") + "\t";
                                } else {
                                    oldVerticalValue += "\nSupplier : " + obj.getInt("supplier_id") + "\t";
                                }
                            }
                            if (obj.has("bg_id")) {
                                OEDataRow det = new BeatPlanTypeDB(mContext).select(obj.getInt("bg_id"));
                                if (det != null) {
                                    oldVerticalValue += "\nBG : " + det.getString("name") + "\t";
                                } else {
                                    oldVerticalValue += "\nBG : " + obj.getInt("bg_id") + "\t";
                                }
                            }
                            if (obj.has("potential")) {
                                oldVerticalValue += "\nPotential : " + obj.getString("potential");
                            }
                            oldVerticalValue += "\n";
                        }
                        oldValue.setText(oldVerticalValue);
                        String newVerticalValue = "";
                        // The new-value array is rendered with the same per-entry rules as the old
                        // one.
                        for (int i = 0; i < change_vertical_new_value.length(); i++) {
                            JSONObject obj = change_vertical_new_value.getJSONObject(i);
                            if (obj.has("supplier_id")) {
                                OEDataRow det = new DistributorDB(mContext).select(obj.getInt("supplier_id"));
                                if (det != null) {
                                    newVerticalValue += "\nSupplier : " + det.getString("name") + "\t";
                                } else {
                                    newVerticalValue += "\nSupplier : " + obj.getInt("supplier_id") + "\t";
                                }
                            }
                            if (obj.has("bg_id")) {
                                OEDataRow det = new BeatPlanTypeDB(mContext).select(obj.getInt("bg_id"));
                                if (det != null) {
                                    newVerticalValue += "\nBG : " + det.getString("name") + "\t";
                                } else {
                                    newVerticalValue += "\nBG : " + obj.getInt("bg_id") + "\t";
                                }
                            }
                            if (obj.has("potential")) {
                                newVerticalValue += "\nPotential : " + obj.getString("potential");
                            }
                            newVerticalValue += "\n";
                        }
                        newValue.setText(newVerticalValue);
                        break;
                    case "add_vertical_mapping":
                        // Adding a mapping has no prior state, so only val2 is parsed and the old
                        // row is hidden.
                        JSONArray change_vertical_add_value = new JSONArray(Row.getString("val2"));
                        oldValueLayout.setVisibility(View.GONE);
                        message1 = "Are you sure you want to Add new vertical mapping?";
                        String newAddVerticalValue = "";
                        for (int i = 0; i < change_vertical_add_value.length(); i++) {
                            JSONObject obj = change_vertical_add_value.getJSONObject(i);
                            if (obj.has("supplier_id")) {
                                OEDataRow det = new DistributorDB(mContext).select(obj.getInt("supplier_id"));
                                if (det != null) {
                                    newAddVerticalValue += "\nSupplier : " + det.getString("name") + "\t";
                                } else {
                                    newAddVerticalValue += "\nSupplier : " + obj.getInt("supplier_id") + "\t";
                                }
                            }
                            if (obj.has("bg_id")) {
                                OEDataRow det = new BeatPlanTypeDB(mContext).select(obj.getInt("bg_id"));
                                if (det != null) {
                                    newAddVerticalValue += "\nBG : " + det.getString("name") + "\t";
                                } else {
                                    newAddVerticalValue += "\nBG : " + obj.getInt("bg_id") + "\t";
                                }
                            }
                            if (obj.has("potential")) {
                                newAddVerticalValue += "\nPotential : " + obj.getString("potential");
                            }
                            newAddVerticalValue += "\n";
                        }
                        newValue.setText(newAddVerticalValue);

                        break;
                    case "extend_outlet_vertical":

                        String extendOldValue = Row.getString("val1");//JSON is provided from backend
                        // val1 is shown as its raw text without flattening, unlike most other
                        // types.
                        oldValue.setText(extendOldValue);

                        JSONObject extendNewValue = new JSONObject(Row.getString("val2"));

                        String extendNewValueText = "";
                        if (extendNewValue.has("partner_name")) {
                            extendNewValueText += "Partner Name : " + extendNewValue.getString("partner_name") + "\n";
                        }
                        // The beat id is shown as-is unless a local beat row with a name is found.
                        // Lookup errors are only printed and keep the id text.
                        if (extendNewValue.has("beat_id")) {
                            String beatName = extendNewValue.getString("beat_id");
                            try {
                                OEDataRow det = new BeatPlanDB(mContext).select(extendNewValue.getInt("beat_id"));
                                if (det != null && det.hasField("name")) {
                                    beatName = det.getString("name");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            extendNewValueText += "Beat : " + beatName + "\n";
                        }
                        // Without a "vm" key the whole text is replaced by "No Value Set.", which
                        // discards any partner and beat lines built above.
                        if (extendNewValue.has("vm")) {
                            // getString returns a nested array's JSON text as well as a plain
                            // string, so vm may be stored either way before it is parsed as an
                            // array.
                            JSONArray extend_vertical_value = new JSONArray(extendNewValue.getString("vm"));
                            String message2 = "";
                            for (int i = 0; i < extend_vertical_value.length(); i++) {
                                JSONObject obj = extend_vertical_value.getJSONObject(i);
                                if (obj.has("supplier_id")) {
                                    OEDataRow det = new DistributorDB(mContext).select(obj.getInt("supplier_id"));
                                    if (det != null) {
                                        message2 += "\nSupplier : " + det.getString("name") + "\t";
                                    } else {
                                        message2 += "\nSupplier : " + obj.getInt("supplier_id") + "\t";
                                    }
                                }
                                if (obj.has("bg_id")) {
                                    OEDataRow det = new BeatPlanTypeDB(mContext).select(obj.getInt("bg_id"));
                                    if (det != null) {
                                        message2 += "\nBG : " + det.getString("name") + "\t";
                                    } else {
                                        message2 += "\nBG : " + obj.getInt("bg_id") + "\t";
                                    }
                                }
                                // Only this type adds a salesman line to each vertical entry.
                                if (obj.has("salesman")) {
                                    message2 += "\nSalesman : " + obj.getString("salesman");
                                }
                                if (obj.has("potential")) {
                                    message2 += "\nPotential : " + obj.getString("potential");
                                }
                                message2 += "\n";
                            }
                            extendNewValueText += "\nVerticals : \n" + message2;
                        } else {
                            extendNewValueText = "No Value Set.";
                        }

                        newValue.setText(extendNewValueText);
                        // The message is set after the values, so it applies even when vm is
                        // missing.
                        message1 = "A conflict in the vertical exists. Do you want to resolve the conflict and approve the request?";
                        break;

                    case "location_with_address":
                        message1 = "Are you sure you want to update retailer location with address?";
                        genericLayout.setVisibility(View.GONE);
                        locationApprovalLayout.setVisibility(View.VISIBLE);
                        if (MainActivity.MAP_KEY.equalsIgnoreCase("")) {
                            mapImage.setVisibility(View.GONE);
                        } else {
                            LoadMapImage(mContext, Row, mapImage, deviationText);
                        }
                        if (Row.hasField("val1")) {
                            try {
                                final JSONObject oldAddressObj = new JSONObject(Row.getString("val1"));
                                String oldAddressText = "";
                                // Same rule as location_without_address: a zero coordinate marks
                                // the old location as not set. Here that note becomes the first
                                // line of the address text.
                                if (oldAddressObj.has("latitude") && oldAddressObj.has("longitude") && oldAddressObj.getDouble("latitude") != 0 && oldAddressObj.getDouble("longitude") != 0) {
                                    oldLocationLayout.setOnClickListener(new SingleClickListener() {
                                        @Override
                                        public void onClicked(View v) throws Exception {
                                            Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + oldAddressObj.getString("latitude") + "," + oldAddressObj.getString("longitude") + "?q=" + oldAddressObj.getString("latitude") + "," + oldAddressObj.getString("longitude") + "(New)"));
                                            mContext.startActivity(navigation);
                                        }
                                    });
                                } else {
                                    oldAddressText += "Location Not Set\n";
                                    oldLocationLayout.setOnClickListener(new SingleClickListener() {
                                        @Override
                                        public void onClicked(View v) throws Exception {
                                            Toast.makeText(mContext, "Old Location Not Available!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                // Address parts are joined with single spaces in a fixed order:
                                // street1, street2, area, zone, city, zip, state. For example,
                                // {"street1":"A","city":"B"} gives "A B". Without street1, the
                                // text starts with a space.
                                if (oldAddressObj.has("street1")) {
                                    oldAddressText += oldAddressObj.getString("street1");
                                }
                                if (oldAddressObj.has("street2")) {
                                    oldAddressText += " " + oldAddressObj.getString("street2");
                                }
                                if (oldAddressObj.has("area")) {
                                    oldAddressText += " " + oldAddressObj.getString("area");
                                }
                                if (oldAddressObj.has("zone")) {
                                    oldAddressText += " " + oldAddressObj.getString("zone");
                                }
                                if (oldAddressObj.has("city")) {
                                    oldAddressText += " " + oldAddressObj.getString("city");
                                }
                                if (oldAddressObj.has("zip")) {
                                    oldAddressText += " " + oldAddressObj.getString("zip");
                                }
                                if (oldAddressObj.has("state")) {
                                    oldAddressText += " " + oldAddressObj.getString("state");
                                }
                                oldAddress.setText(oldAddressText);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                String oldAddressVal = Row.getString("val1");//JSON is provided from backend
                                oldAddressVal = oldAddressVal.replace("{", "");
                                oldAddressVal = oldAddressVal.replace("}", "");
                                oldAddressVal = oldAddressVal.replace(",", "\n");
                                oldAddressVal = oldAddressVal.replace("\"", "");
                                oldAddress.setText(oldAddressVal);
                            }
                        } else {
                            oldAddress.setText("Not Available");
                        }
                        if (Row.hasField("val2")) {
                            try {
                                // The new address is built with the same part order. The map
                                // listener is attached only when both coordinates exist, and there
                                // is no non-zero check here.
                                JSONObject newAddressObj = new JSONObject(Row.getString("val2"));
                                String newAddressText = "";
                                if (newAddressObj.has("latitude") && newAddressObj.has("longitude")) {
                                    newLocationLayout.setOnClickListener(new SingleClickListener() {
                                        @Override
                                        public void onClicked(View v) throws Exception {
                                            Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + newAddressObj.getString("latitude") + "," + newAddressObj.getString("longitude") + "?q=" + newAddressObj.getString("latitude") + "," + newAddressObj.getString("longitude") + "(New)"));
                                            mContext.startActivity(navigation);
                                        }
                                    });
                                }
                                if (newAddressObj.has("street1")) {
                                    newAddressText += newAddressObj.getString("street1");
                                }
                                if (newAddressObj.has("street2")) {
                                    newAddressText += " " + newAddressObj.getString("street2");
                                }
                                if (newAddressObj.has("area")) {
                                    newAddressText += " " + newAddressObj.getString("area");
                                }
                                if (newAddressObj.has("zone")) {
                                    newAddressText += " " + newAddressObj.getString("zone");
                                }
                                if (newAddressObj.has("city")) {
                                    newAddressText += " " + newAddressObj.getString("city");
                                }
                                if (newAddressObj.has("zip")) {
                                    newAddressText += " " + newAddressObj.getString("zip");
                                }
                                if (newAddressObj.has("state")) {
                                    newAddressText += " " + newAddressObj.getString("state");
                                }
                                newAddress.setText(newAddressText);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                String newAddressVal = Row.getString("val2");//JSON is provided from backend
                                newAddressVal = newAddressVal.replace("{", "");
                                newAddressVal = newAddressVal.replace("}", "");
                                newAddressVal = newAddressVal.replace(",", "\n");
                                newAddressVal = newAddressVal.replace("\"", "");
                                newAddress.setText(newAddressVal);
                            }
                        } else {
                            newAddress.setText("Not Available");
                        }
                        break;

                    case "add_additional_address":
                        // Both the generic and location blocks are shown. The old address and both
                        // location rows are hidden, so only the map image, the deviation text and
                        // the generic new value remain visible.
                        genericLayout.setVisibility(View.VISIBLE);
                        locationApprovalLayout.setVisibility(View.VISIBLE);
                        if (MainActivity.MAP_KEY.equalsIgnoreCase("")) {
                            mapImage.setVisibility(View.GONE);
                        } else {
                            LoadMapImage(mContext, Row, mapImage, deviationText);
                        }
                        oldAddress.setVisibility(View.GONE);
                        oldLocationLayout.setVisibility(View.GONE);
                        newLocationLayout.setVisibility(View.GONE);
                        if (Row.hasField("val2")) {
                            try {
                                // The listener and newAddress text below are set on views hidden
                                // just above. The visible new-address text comes from the
                                // flattened val2 further down.
                                JSONObject newAddressObj = new JSONObject(Row.getString("val2"));
                                String newAddressText = "";
                                if (newAddressObj.has("latitude") && newAddressObj.has("longitude")) {
                                    newLocationLayout.setOnClickListener(new SingleClickListener() {
                                        @Override
                                        public void onClicked(View v) throws Exception {
                                            Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + newAddressObj.getString("latitude") + "," + newAddressObj.getString("longitude") + "?q=" + newAddressObj.getString("latitude") + "," + newAddressObj.getString("longitude") + "(New)"));
                                            mContext.startActivity(navigation);
                                        }
                                    });
                                }
                                if (newAddressObj.has("street1")) {
                                    newAddressText += newAddressObj.getString("street1");
                                }
                                if (newAddressObj.has("street2")) {
                                    newAddressText += " " + newAddressObj.getString("street2");
                                }
                                if (newAddressObj.has("area")) {
                                    newAddressText += " " + newAddressObj.getString("area");
                                }
                                if (newAddressObj.has("zone")) {
                                    newAddressText += " " + newAddressObj.getString("zone");
                                }
                                if (newAddressObj.has("city")) {
                                    newAddressText += " " + newAddressObj.getString("city");
                                }
                                if (newAddressObj.has("zip")) {
                                    newAddressText += " " + newAddressObj.getString("zip");
                                }
                                if (newAddressObj.has("state")) {
                                    newAddressText += " " + newAddressObj.getString("state");
                                }
                                newAddress.setText(newAddressText);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                String newAddressVal = Row.getString("val2");//JSON is provided from backend
                                newAddressVal = newAddressVal.replace("{", "");
                                newAddressVal = newAddressVal.replace("}", "");
                                newAddressVal = newAddressVal.replace(",", "\n");
                                newAddressVal = newAddressVal.replace("\"", "");
                                newAddress.setText(newAddressVal);
                            }
                        } else {
                            newAddress.setText("Not Available");
                        }
                        oldValueLayout.setVisibility(View.GONE);

                        //Converting string to replace {,,,} opration
                        String newAddVal = Row.getString("val2");//JSON is provided from backend
                        // Flattened like the other types, and underscores also become spaces, so a
                        // key such as street_1 displays as "street 1".
                        newAddVal = newAddVal.replace("{", "");
                        newAddVal = newAddVal.replace("}", "");
                        newAddVal = newAddVal.replace(",", "\n");
                        newAddVal = newAddVal.replace("\"", "");
                        newAddVal = newAddVal.replace("_", " ");

                        newValue.setText(newAddVal);
                        message1 = "Are you sure you want to add a new address?";
                        break;

                    case "update_payment_mode":
                        message1 = "Are you sure you want to update these values?";
                        // Each of payment mode, credit limit and credit days is listed only if
                        // present. A missing val2 or val1 leaves that row's text unchanged.
                        if (Row.hasField("val2")) {
                            JSONObject newvalobj = new JSONObject(Row.getString("val2"));
                            String paymmentValues = "";
                            if (newvalobj.has("payment_mode"))
                                paymmentValues += "Payment Mode : " + newvalobj.getString("payment_mode") + "\n";
                            if (newvalobj.has("credit_limit")) {
                                paymmentValues += "Credit Limit : " + newvalobj.getString("credit_limit") + "\n";
                            }
                            if (newvalobj.has("cl_days")) {
                                paymmentValues += "Credit Days : " + newvalobj.getString("cl_days");
                            }
                            newValue.setText(paymmentValues);
                        }
                        if (Row.hasField("val1")) {
                            JSONObject oldvalobj = new JSONObject(Row.getString("val1"));
                            String paymmentOldValue = "";
                            if (oldvalobj.has("payment_mode"))
                                paymmentOldValue += "Payment Mode : " + oldvalobj.getString("payment_mode") + "\n";
                            if (oldvalobj.has("credit_limit")) {
                                paymmentOldValue += "Credit Limit : " + oldvalobj.getString("credit_limit") + "\n";
                            }
                            if (oldvalobj.has("cl_days")) {
                                paymmentOldValue += "Credit Days : " + oldvalobj.getString("cl_days");
                            }
                            oldValue.setText(paymmentOldValue);
                        }
                        break;
                    case "update_cl_days":
                        message1 = "Are you sure you want to update these values?";
                        if (Row.hasField("val2")) {
                            // Only cl_days is shown, for example "Credit Days : 30". A val2
                            // without cl_days shows an empty string.
                            JSONObject newvalobj = new JSONObject(Row.getString("val2"));
                            String creditDaysValue = "";
                            if (newvalobj.has("cl_days")) {
                                creditDaysValue += "Credit Days : " + newvalobj.getString("cl_days");
                            }
                            newValue.setText(creditDaysValue);
                        }
                        if (Row.hasField("val1")) {
                            JSONObject oldvalobj = new JSONObject(Row.getString("val1"));
                            String oldCreditDaysValue = "";
                            if (oldvalobj.has("cl_days")) {
                                oldCreditDaysValue += "Credit Days : " + oldvalobj.getString("cl_days");
                            }
                            oldValue.setText(oldCreditDaysValue);
                        }
                        break;
                    case "cash_to_credit":
                        message1 = "Are you sure you want to convert cash to credit outlet?";
                        genericLayout.setVisibility(View.VISIBLE);
                        locationApprovalLayout.setVisibility(View.GONE);
                        // val2 is a plain value here, not JSON, and is shown as the requested
                        // credit limit.
                        newValue.setText("Credit Limit : " + Row.getString("val2"));
                        oldValueLayout.setVisibility(View.GONE);
                        break;
                    case "credit_to_cash":
                        message1 = "Are you sure you want to convert credit to cash outlet?";
                        newValueLayout.setVisibility(View.GONE);
                        oldValueLayout.setVisibility(View.GONE);
                        break;
                    case "credit_limit":
                        message1 = "Are you sure you want to update credit limit for outlet?";
                        // Both values are plain text, not JSON, and each is shown with its own
                        // label.
                        oldValue.setText("Old Credit Limit : " + Row.getString("val1"));
                        newValue.setText("New Credit Limit : " + Row.getString("val2"));
                        break;
                    case "new_pricelist":
                        // Pricelist creation and editing are informational: the message states
                        // that a request was raised and no values are shown.
                        message1 = "New Pricelist request has been raised.";
                        newValueLayout.setVisibility(View.GONE);
                        oldValueLayout.setVisibility(View.GONE);
                        break;
                    case "edit_pricelist":
                        message1 = "Edit Pricelist request has been raised.";
                        newValueLayout.setVisibility(View.GONE);
                        oldValueLayout.setVisibility(View.GONE);
                        break;
                    case "tax_exemption":
                        message1 = "Are you sure you want update tax exemption for this outlet?";
                        JSONObject chainnewvalobj = Row.getJSON("val2");
                        // Only the strings "true" and "false", in any case, map to Yes or No. A
                        // missing or other value leaves newValue as laid out.
                        if (chainnewvalobj != null && chainnewvalobj.has("enable")) {
                            if (chainnewvalobj.getString("enable").equalsIgnoreCase("true")) {
                                newValue.setText("Yes");
                            } else if (chainnewvalobj.getString("enable").equalsIgnoreCase("false")) {
                                newValue.setText("No");
                            }
                        }
                        oldValueLayout.setVisibility(View.GONE);
                        break;
                    case "change_beat":
                        message1 = "Are you sure you want to Change the beat of the entity?";
                        // change_beat, reassign_lead, update_chain and pricelist share one
                        // pattern: both values are JSON objects, each shows its "value" key, and a
                        // type-specific placeholder is used when that key is absent.
                        JSONObject oldBeatObj = new JSONObject(Row.getString("val1"));
                        JSONObject newBeatObj = new JSONObject(Row.getString("val2"));
                        if (oldBeatObj.has("value")) {
                            oldValue.setText(oldBeatObj.getString("value"));
                        } else {
                            oldValue.setText("No Beat.");
                        }
                        if (newBeatObj.has("value")) {
                            newValue.setText(newBeatObj.getString("value"));
                        } else {
                            newValue.setText("No Beat.");
                        }
                        break;
                    case "reassign_lead":
                        message1 = "Are you sure you want to Re-assign this lead?";
                        JSONObject oldUserObj = new JSONObject(Row.getString("val1"));
                        JSONObject newUserObj = new JSONObject(Row.getString("val2"));
                        if (oldUserObj.has("value")) {
                            oldValue.setText(oldUserObj.getString("value"));
                        } else {
                            oldValue.setText("No User details.");
                        }
                        if (newUserObj.has("value")) {
                            newValue.setText(newUserObj.getString("value"));
                        } else {
                            newValue.setText("No User details.");
                        }
                        break;
                    case "update_chain":
                        message1 = "Are you sure you want to update the Parent Outlet?";
                        JSONObject oldObj = new JSONObject(Row.getString("val1"));
                        JSONObject newObj = new JSONObject(Row.getString("val2"));
                        if (oldObj.has("value")) {
                            oldValue.setText(oldObj.getString("value"));
                        } else {
                            oldValue.setText("No Parent Outlet.");
                        }
                        if (newObj.has("value")) {
                            newValue.setText(newObj.getString("value"));
                        } else {
                            newValue.setText("No Parent Outlet.");
                        }
                        break;
                    case "asset_transfer":
                        // The entity word in the message comes from the configurable retailer
                        // label.
                        message1 = "Do you want to transfer this asset from one " + LabelConfigModel.Retailer + " to another?";
                        JSONObject assetOldObj = new JSONObject(Row.getString("val1"));
                        if (assetOldObj.has("value")) {
                            // The new side lists the asset name and the new partner, each only
                            // when present.
                            oldValue.setText("Existing Partner Name : " + assetOldObj.getString("value") + "\n");
                        } else {
                            oldValue.setText("");
                        }
                        JSONObject assetNewObj = new JSONObject(Row.getString("val2"));
                        String newAssetStr = "";
                        if (assetNewObj.has("asset_name")) {
                            newAssetStr += "Asset Name : " + assetNewObj.getString("asset_name") + "\n";
                        }
                        if (assetNewObj.has("partner_name")) {
                            newAssetStr += "New Partner Name : " + assetNewObj.getString("partner_name") + "\n";
                        }
                        newValue.setText(newAssetStr);
                        break;
                    case "pricelist":
                        message1 = "Are you sure you want to update the pricelist of the entity?";
                        JSONObject oldPricelistObj = new JSONObject(Row.getString("val1"));
                        JSONObject newPricelistObj = new JSONObject(Row.getString("val2"));
                        if (oldPricelistObj.has("value")) {
                            oldValue.setText(oldPricelistObj.getString("value"));
                        } else {
                            oldValue.setText("No Pricelist.");
                        }
                        if (newPricelistObj.has("value")) {
                            newValue.setText(newPricelistObj.getString("value"));
                        } else {
                            newValue.setText("No Pricelist.");
                        }
                        break;
                    case "contact_details":
                        message1 = "Are you sure you want to update the Contact Details of the entity?";
                        // Contact details are flattened like other JSON values, with Not Available
                        // when the old side is empty.
                        String oldContactString = Row.getString("val1");//JSON is provided from backend
                        oldContactString = oldContactString.replace("{", "");
                        oldContactString = oldContactString.replace("}", "");
                        oldContactString = oldContactString.replace(",", "\n");
                        oldContactString = oldContactString.replace("\"", "");
                        if (oldContactString.equalsIgnoreCase("")) {
                            oldValue.setText("Not Available");
                        } else {
                            oldValue.setText(oldContactString);
                        }
                        String newContactString = Row.getString("val2");//JSON is provided from backend
                        newContactString = newContactString.replace("{", "");
                        newContactString = newContactString.replace("}", "");
                        newContactString = newContactString.replace(",", "\n");
                        newContactString = newContactString.replace("\"", "");
                        newValue.setText(newContactString);
                        break;
                    case "tax_details":
                        message1 = "Are you sure you want to update the Tax Details of the entity?";
                        // Tax details use the same flatten-and-fallback rendering as contact
                        // details.
                        String oldTaxString = Row.getString("val1");//JSON is provided from backend
                        oldTaxString = oldTaxString.replace("{", "");
                        oldTaxString = oldTaxString.replace("}", "");
                        oldTaxString = oldTaxString.replace(",", "\n");
                        oldTaxString = oldTaxString.replace("\"", "");
                        if (oldTaxString.equalsIgnoreCase("")) {
                            oldValue.setText("Not Available");
                        } else {
                            oldValue.setText(oldTaxString);
                        }
                        String newTaxString = Row.getString("val2");//JSON is provided from backend
                        newTaxString = newTaxString.replace("{", "");
                        newTaxString = newTaxString.replace("}", "");
                        newTaxString = newTaxString.replace(",", "\n");
                        newTaxString = newTaxString.replace("\"", "");
                        newValue.setText(newTaxString);
                        break;
                    case "others":
                        message1 = "Are you sure you want to change these values?";
                        // Only the new values are shown for "others", and the old row is hidden.
                        String othersNewString = Row.getString("val2");//JSON is provided from backend
                        othersNewString = othersNewString.replace("{", "");
                        othersNewString = othersNewString.replace("}", "");
                        othersNewString = othersNewString.replace(",", "\n");
                        othersNewString = othersNewString.replace("\"", "");
                        newValue.setText(othersNewString);
                        oldValueLayout.setVisibility(View.GONE);
                        break;
                    default:
                        // Any unlisted type, including "suspend", which the approve handler treats
                        // specially, gets this generic edit-access message and keeps the default
                        // layout.
                        message1 = "Are you sure you want to allow access to edit this outlet?";

                }

                // The requester's comment is shown only when it is present and not empty.
                if (Row.hasField("comments") && !Row.getString("comments").equalsIgnoreCase("")) {
                    requestComment.setVisibility(View.VISIBLE);
                    requestComment.setText("Comment : " + Row.getString("comments"));
                } else {
                    requestComment.setVisibility(View.GONE);
                }
                message.setText(message1);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(mContext, "Something went wrong in approving this Request. Kindly contact support team.", Toast.LENGTH_SHORT).show();
            }

            retailerName.setText(Row.getString("partner_name"));
            // A focusable popup can take keyboard input in its comment fields, and the back key
            // dismisses it.
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Undoes the screen dimming applied just before the popup is shown, however
                    // the popup is dismissed.
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                }
            });
            EditText finalTvComment = tvComment;
            EditText finalEdtApproverComment = edtApproverComment;
            // Reject closes the popup and clears the dimming right away. It broadcasts
            // request_finished before the server call, and raiseSyncFinish does not refresh on
            // that status. The one-element status array lets the background step record its
            // outcome for the follow-up step. Its initial connectivity message remains if an
            // exception skips the assignments.
            btnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        popupWindow.dismiss();
                        new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                        Intent sync = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                        sync.setPackage(mContext.getPackageName());
                        sync.putExtra("status", "request_finished");
                        mContext.sendBroadcast(sync);
                        String[] status = {"Check Your Internet Connectivity"};
                        PerformAsyncTask(mContext, "Updating Requests", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                try {
                                    OutletChangeRequestDB changeRequest = new OutletChangeRequestDB(mContext);
                                    JSONObject params = new JSONObject();
                                    params.put("id", Row.getInt("id"));
                                    params.put("state", "rejected");
                                    params.put("comments", finalTvComment.getText().toString());
                                    params.put("approver_comments", finalEdtApproverComment.getText().toString());
                                    OdooSyncResponse response = new OdooSyncResponse();
                                    // Sends the id, the target state and both comment fields. The
                                    // response object passed in is filled by the call and read
                                    // back here.
                                    changeRequest.callMethod("updateChangeRequestV2", params, response);
                                    if (response.get() == null || response.get().result == null) {
                                        status[0] = "No Response from server";
                                    }
                                    OdooSyncResponse result1 = response;
                                    OdooResult result = result1.get() != null ? result1.get().result : null;

                                    // Reject counts as successful only when results equals
                                    // "success"; approve uses a different key and value. A result
                                    // with neither key leaves the earlier status message in place.
                                    if (result != null && result.has("results") && result.get("results").equals("success")) {
                                        status[0] = "";
                                    } else if (result != null && result.has("error")) {
                                        if (result.getJSONObject("error").has("message") && !result.getJSONObject("error").getString("message").equalsIgnoreCase("")) {
                                            status[0] = result.getJSONObject("error").getString("message");
                                        } else {
                                            status[0] = "Error while Updating Outlet Request";
                                        }
                                    }
                                    // The change-request table is resynced after any response that
                                    // did not throw, even a failed one, so the list reflects the
                                    // server.
                                    OutletChangeRequestDB.performSyncData(mContext, false);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // Any non-empty status is shown as an error. The
                                // change_request_updated broadcast is sent either way, so the list
                                // is refreshed after every attempt.
                                if (!status[0].equalsIgnoreCase("")) {
                                    ShowCustomAlertDialogInfo(mContext, "Error", status[0], "OK");
                                }
                                Intent sync = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                sync.setPackage(mContext.getPackageName());
                                sync.putExtra("status", "change_request_updated");
                                mContext.sendBroadcast(sync);

                                return null;
                            }
                        });


                    } catch (Exception ex) {
                        Toast.makeText(mContext, "Request Failed!", Toast.LENGTH_SHORT).show();
                        ex.printStackTrace();
                    }
                }
            });
            // Approve mirrors reject, but through a SingleClickListener, and it uses the state
            // "approved".
            btnApprove.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    try {
                        popupWindow.dismiss();
                        new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                        String[] status = {"Check Your Internet Connectivity"};
                        PerformAsyncTask(mContext, "Updating Requests", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                try {
                                    OutletChangeRequestDB changeRequest = new OutletChangeRequestDB(mContext);
                                    JSONObject params = new JSONObject();
                                    params.put("id", Row.getInt("id"));
                                    params.put("state", "approved");
                                    params.put("comments", tvComment.getText().toString());
                                    params.put("approver_comments", edtApproverComment.getText().toString());
                                    OdooSyncResponse updateChangeRequest = changeRequest.callMethod("updateChangeRequestV2", params, new OdooSyncResponse());
                                    if (updateChangeRequest != null && updateChangeRequest.get() != null && updateChangeRequest.get().result != null) {
                                        OdooResult result = updateChangeRequest.get().result;

                                        // Approve succeeds only when success equals "Update
                                        // Success". An error message from the server is used when
                                        // it is not empty.
                                        if (result != null && result.has("success") && result.get("success").equals("Update Success")) {
                                            status[0] = "";
                                        } else if (result != null && result.has("error")) {
                                            if (result.getJSONObject("error").has("message") && !result.getJSONObject("error").getString("message").equalsIgnoreCase("")) {
                                                status[0] = result.getJSONObject("error").getString("message");
                                            } else {
                                                status[0] = "Error while Updating Outlet Request";
                                            }
                                        }

                                        // After a response, a non-retailer request resyncs the
                                        // whole change-request table. A retailer request, or one
                                        // without partner_type, resyncs only that retailer by
                                        // outlet_id.
                                        if (Row.hasField("partner_type") && !Row.getString("partner_type").equalsIgnoreCase("retailer")) {
                                            OutletChangeRequestDB.performSyncData(mContext, false);
                                        } else {
                                            RetailerService.PerformSingleRetailerSync(mContext, Row.getInt("outlet_id"), true);
                                        }

                                    } else {
                                        // Used when the call returns no response or no result. No
                                        // sync is run in that case.
                                        status[0] = "No Response from server";
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                if (!status[0].equalsIgnoreCase("")) {
                                    ShowCustomAlertDialogInfo(mContext, "Error", status[0], "OK");
                                } else {
                                    // After a successful remove or suspend, the handler clears the
                                    // custom back handler and then pops the fragment back stack.
                                    // Other successful types broadcast change_request_updated
                                    // instead. Errors show a dialog and send no broadcast.
                                    if (Row.getString("request_type").equalsIgnoreCase("remove")) {
                                        new AppScope(mContext).main().setOnBackPressed(null, null);
                                        new AppScope(mContext).main().getSupportFragmentManager().popBackStack();
                                    } else if (Row.getString("request_type").equalsIgnoreCase("suspend")) {
                                        new AppScope(mContext).main().setOnBackPressed(null, null);
                                        new AppScope(mContext).main().getSupportFragmentManager().popBackStack();
                                    } else {
                                        Intent sync = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                        sync.setPackage(mContext.getPackageName());
                                        sync.putExtra("status", "change_request_updated");
                                        mContext.sendBroadcast(sync);
                                    }
                                }

                                return null;
                            }
                        });


                    } catch (Exception ex) {
                        Toast.makeText(mContext, "Request Failed!", Toast.LENGTH_SHORT).show();
                        ex.printStackTrace();
                    }
                }
            });
            // Dims the main frame by setting its foreground alpha to 220 out of 255. The dismiss
            // listener resets it to 0.
            new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
            // Showing the popup is posted to the drawer layout's queue, so it runs after the
            // current work, when that layout can anchor the window.
            new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
            return;
        } catch (Exception ex) {
            // Catches failures in config reading, view lookup or button wiring, and shows the
            // exception message.
            Toast.makeText(mContext, "Request config error :- " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds the child views of one list row. CreateListItemView stores it as the row view's tag.
     */
    class ViewHolder {
        public TextView partnerName;
        public TextView requestedOn;
        public TextView status;
        public TextView listitem_details;
        public CardView request_card;
        public TextView username;
    }

    /**
     * Loads every change request with a partner display name, newest req_date first. The CASE
     * expression picks the name from the table matching partner_type. Retailer, supplier,
     * influencer and project rows join on outlet_id, user rows on user_id and lead rows on
     * lead_id. Any other type falls back to the retailer name. An empty cursor gives an empty
     * list.
     */
    private List<OEDataRow> selectRequest() throws Exception {
        Cursor cr_cursor = null;
        List<OEDataRow> list = new ArrayList<OEDataRow>();
        String query = "select ocr.*, case " +
                " when ocr.partner_type = 'retailer' then rr.name " +
                " when ocr.partner_type = 'supplier' then rd.name " +
                " when ocr.partner_type = 'influencer' then ri.name " +
                " when ocr.partner_type = 'project' then rp.name " +
                " when ocr.partner_type = 'user' then ru.user_name " +
                " when ocr.partner_type = 'leads' then cl.name " +
                " else rr.name end partner_name " +
                " from outlet_change_request ocr " +
                " left JOIN res_retailer rr on rr.id = ocr.outlet_id " +
                " left JOIN res_distributor rd on rd.id = ocr.outlet_id " +
                " left JOIN res_influencers ri on ri.id = ocr.outlet_id " +
                " left JOIN res_projects rp on rp.id = ocr.outlet_id " +
                " left JOIN res_users ru on ru.id = ocr.user_id " +
                " left JOIN crm_lead cl on cl.id = ocr.lead_id ";
        // When the fragment was opened with a user_id argument, the list is narrowed to requests
        // created by that user.
        if (bundle != null && bundle.containsKey("user_id"))
            query += " where ocr.create_uid = " + bundle.getInt("user_id");
        query += " order by req_date desc";
        cr_cursor = db(getActivity()).RawQuery(query);
        // The column list is the model columns plus the default columns plus the computed
        // partner_name alias. It drives which cursor values are copied into each row.
        List<OEColumn> defaultCols = new OutletChangeRequestDB(getActivity()).getModelColumns();
        defaultCols.addAll(new OutletChangeRequestDB(getActivity()).getDefaultCols());
        defaultCols.add(new OEColumn("partner_name", "Partner Name", BaseFields.varchar(256)));
        if (cr_cursor.moveToFirst()) {
            do {
                OEDataRow row = new OEDataRow();
                for (OEColumn col : defaultCols) {
                    row.put(col.getName(),
                            db(getActivity()).createRowData(col, cr_cursor));
                }
                // A row is added only when hasField reports partner_name.
                if (row.hasField("partner_name")) {
                    list.add(row);
                }
            } while (cr_cursor.moveToNext());
        }
        // The cursor is closed after the loop.
        cr_cursor.close();
        return list;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Tells the base fragment to use the change-request model as its data source.
        return new OutletChangeRequestDB(getActivity());
    }

    /**
     * Builds a static map image showing the old location as a black "O" marker and the new one as
     * a red "N" marker, and fetches it in the background. A coordinate pair counts only when both
     * values are non-zero. When both pairs exist, the distance between them is shown rounded to 2
     * decimals with a metres label. Non-JSON values throw and are only printed, which leaves the
     * map as it was.
     */
    private static void LoadMapImage(Context mContext, OEDataRow Row, ImageView mapImage, TextView deviationText) {
        try {
            deviationText.setVisibility(View.GONE);
            final String mapURL = "https://maps.googleapis.com/maps/api/staticmap?size=400x150&scale=2&maptype=roadmap&key=" + MainActivity.MAP_KEY;
            double nLatitude = 0;
            double nLongitude = 0;
            double oLatitude = 0;
            double oLongitude = 0;
            if (Row.hasField("val2")) {
                JSONObject valObject = new JSONObject(Row.getString("val2"));
                if (valObject.has("latitude")) {
                    nLatitude = valObject.getDouble("latitude");
                }
                if (valObject.has("longitude")) {
                    nLongitude = valObject.getDouble("longitude");
                }
            }
            String mapqueryparam = "";
            // For example, a new location of 1.5,2.5 adds
            // "&markers=color:red%7Clabel:N%7C1.5,2.5", where %7C is the URL-encoded "|"
            // separator.
            if (nLatitude != 0d && nLongitude != 0d) {
                mapqueryparam += "&markers=color:red%7Clabel:N%7C" + nLatitude + "," + nLongitude;
            }
            if (Row.hasField("val1")) {
                JSONObject valObject = new JSONObject(Row.getString("val1"));
                if (valObject.has("latitude")) {
                    oLatitude = valObject.getDouble("latitude");
                }
                if (valObject.has("longitude")) {
                    oLongitude = valObject.getDouble("longitude");
                }
            }
            String oldmapqueryparam = "";
            if (oLatitude != 0d && oLongitude != 0d) {
                oldmapqueryparam += "&markers=color:black%7Clabel:O%7C" + oLatitude + "," + oLongitude;
            }
            if (!mapqueryparam.equalsIgnoreCase("") && !oldmapqueryparam.equalsIgnoreCase("")) {
                deviationText.setVisibility(View.VISIBLE);
                // distance_between takes the new pair first and then the old pair. The text says
                // Mtrs, so the result is presented as metres.
                deviationText.setText("Deviation from Old location : " + MathHelper.round(LocationTracker.distance_between(nLatitude, nLongitude, oLatitude, oLongitude), 2) + " Mtrs");
            }
            // The old marker parameters come before the new ones. With neither pair set, the URL
            // has no markers.
            final String finalMapURL = mapURL + oldmapqueryparam + mapqueryparam;
            Bitmap[] tempImage = {null};
            PerformBackGroundTask(mContext, "Fetching map image", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // A download error or data that cannot be decoded gives null, and the map view
                    // keeps its current image.
                    tempImage[0] = SalesdiaryFirebaseMessagingService.getBitmapfromUrl(finalMapURL);
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // The image is replaced only when the download produced a bitmap.
                    if (tempImage[0] != null) {
                        mapImage.setImageBitmap(null);
                        mapImage.setImageBitmap(tempImage[0]);
                    }
                    return null;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String setFragmentTitle() {
        return "Change Request";
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        super.raiseSyncFinish(context, intent);
        if (Objects.requireNonNull(intent.getExtras()).containsKey("status")
                && intent.getExtras().getString("status").equals("change_request_updated")) {
            try {
                RefreshPage();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    @Override
    public View CreateListItemView(View convertView, final OEDataRow row) {
        try {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.change_request_list_item, null);
            ViewHolder holder = new ViewHolder();
            holder.username = convertView.findViewById(R.id.username);
            holder.partnerName = convertView.findViewById(R.id.partnerName);
            holder.requestedOn = convertView.findViewById(R.id.requestedOn);
            holder.status = convertView.findViewById(R.id.status);
            holder.listitem_details = convertView.findViewById(R.id.listitem_details);
            holder.request_card = convertView.findViewById(R.id.request_card);
            convertView.setTag(holder);

            String crPartnerName = row.getString("partner_name");
            if (row.getString("request_type").equalsIgnoreCase("extend_outlet_vertical")) {
                try {
                    JSONObject valobj = row.getJSON("val2");
                    crPartnerName = valobj.getString("partner_name");
                } catch (Exception eex) {
                    eex.printStackTrace();
                }
            }

            holder.partnerName.setText(crPartnerName);
            holder.listitem_details.setText(row.getString("request_label"));
            if (row.getString("status").equalsIgnoreCase("draft"))
                holder.status.setText("NEW");
            else
                holder.status.setText(row.getString("status").toUpperCase());
            // req_date is passed to OEDate.getDisplayDay for display formatting.
            holder.requestedOn.setText(OEDate.getDisplayDay(row.getString("req_date")));
            if (row.hasField("create_uid")) {
                OEDataRow userDet = new ResUsersDB(mContext).select(row.getM2ORecord("create_uid").getID());
                if (userDet != null) {
                    holder.username.setText(userDet.getString("user_name"));
                } else {
                    holder.username.setText("User ID : " + row.getM2ORecord("create_uid").getID());
                }
            }
            holder.request_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // config_data is null here, so each tap rereads the change-request config from
                    // ApplicationDB.
                    showApprovalPopup(mContext, row, null);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failure building the row shows an alert but still returns the view, so the list
            // keeps a row in that position.
            ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }
        return convertView;
    }
}

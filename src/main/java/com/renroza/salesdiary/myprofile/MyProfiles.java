/*
 * Shows the signed-in user's profile screen, built mostly from local database rows. onCreateView
 * binds the views, sets a back action that returns home and adds a developer menu, then posts
 * LoadData. LoadData fills the map, the company card, the user details, territories, business
 * groups, team, role and address, then refreshes the user row from the server to show the avatar.
 * The password and phone popups dim the main frame's foreground while open and clear the dim when
 * they close. A successful password change, like removing the account, deletes local data and
 * stops the application.
 */
package com.renroza.salesdiary.myprofile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.auth.SalesDiaryAccountManager;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.device.DeviceDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.homedashboard.ScheduleFragment;
import com.renroza.salesdiary.homepage.ServerStatusCheck;
import com.renroza.salesdiary.login.Login;
import com.renroza.salesdiary.main.App;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.registrationwizard.ResRoleDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.strongloop.StrongloopWrapper;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.helpers.ServerWrapper;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.sync.OArguments;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * Most work runs in two-step tasks through BaseFragment.PerformAsyncTask, a background callable
 * followed by a UI callable. Fields written in the first step, such as externaldbfound,
 * internetConnected and responsemsg, carry the outcome to the second step.
 */
public class MyProfiles extends BaseFragment {

    CircularImageView circularImageView;
    /**
     * Gates the avatar click handler. The image picker opens only while this is true, and nothing
     * in this class changes it from its initial false.
     */
    boolean editMode = false;
    /**
     * The restore task's background step sets this and its UI step reads it. It is reset to false
     * at the start of each run, so an earlier success does not hide a later miss.
     */
    boolean externaldbfound = false;
    EditText new_password, old_password, re_enter_password;
    LinearLayout change_password_layout, change_phone_layout, export_db_layout;
    TextView userName, userEmpCode, userCreateDate, userMobile, userEmail, userState, userAddress, userBirthday,
            txvUPIPayment, txvGST, txvVersionName, companyEmailID, companyName, companyGSTID, companyKey, companyPhoneNumber,
            companyWebsite;
    Button btn_logout;
    View mView;
    /**
     * Holds the latest cropped avatar. Each successful crop result replaces it, and
     * onActivityResult compresses it when it is present.
     */
    Bitmap btm_image;
    Bitmap company_supplier_logo;
    OEUser userdata;
    SupportMapFragment mapFragment;
    GoogleMap gMap;
    LinearLayout territory_lyt, business_group_lyt, company_details_lyt;
    /**
     * userRow is the signed-in user's local row, reloaded after the server refresh. partner_data
     * is the user's partner record used for the address. companyrow is the supplier row linked to
     * the first company record.
     */
    OEDataRow userRow, partner_data, companyrow;
    RecyclerView territories, beatGroups;
    TextView salesTeam, managerName, managerMobile, managerEmail, txt_role,txv_sales_area_code;
    LinearLayout mapLayout;
    ImageView companyLogo;
    CardView companydetailsCard;
    LinearLayout emp_code_lyt;

    public static final int SELECT_FILE = 2, PIC_CROP = 7;

    /**
     * The background step of userUpdate writes this and its UI step reads it. It holds "success",
     * "failed" or an exception message.
     */
    String responsemsg = "";
    /**
     * The background step of the remove-account task stores whether the sync, plus the device
     * logout when that is required, succeeded. The UI step then either stops the app or warns
     * about connectivity.
     */
    Boolean internetConnected;

    /**
     * Binds every view first, then shows the version and sets the menu and back handling. Data
     * loading is posted to run after this method has returned the view. Any exception while
     * binding backs out of the screen and shows an alert, but the method still returns mView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        try {
            mView = inflater.inflate(R.layout.my_profile, container, false);
            circularImageView = mView.findViewById(R.id.imgUserProfilePic);
            mapLayout = (LinearLayout) mView.findViewById(R.id.mapLayout);
            change_phone_layout = (LinearLayout) mView.findViewById(R.id.change_phone_layout);
            export_db_layout = (LinearLayout) mView.findViewById(R.id.export_db_layout);
            change_password_layout = (LinearLayout) mView.findViewById(R.id.change_password_layout);
            btn_logout = (Button) mView.findViewById(R.id.btn_logout);
            companyLogo = (ImageView) mView.findViewById(R.id.companyLogo);

            userName = (TextView) mView.findViewById(R.id.userName);
            userEmpCode = (TextView) mView.findViewById(R.id.userEmpCode);
            userCreateDate = (TextView) mView.findViewById(R.id.userCreateDate);
            salesTeam = (TextView) mView.findViewById(R.id.salesTeam);
            companyName = (TextView) mView.findViewById(R.id.companyName);
            companyKey = (TextView) mView.findViewById(R.id.companyKey);
            companyPhoneNumber = (TextView) mView.findViewById(R.id.companyPhoneNumber);
            companyEmailID = (TextView) mView.findViewById(R.id.companyEmailID);
            companyWebsite = (TextView) mView.findViewById(R.id.companyWebsite);
            companyGSTID = (TextView) mView.findViewById(R.id.companyGSTID);
            txvVersionName = (TextView) mView.findViewById(R.id.txvVersionName);
            userMobile = (TextView) mView.findViewById(R.id.userMobile);
            userEmail = (TextView) mView.findViewById(R.id.userEmail);
            userState = (TextView) mView.findViewById(R.id.userState);
            userAddress = (TextView) mView.findViewById(R.id.userAddress);
            userBirthday = (TextView) mView.findViewById(R.id.userBirthday);

            managerName = (TextView) mView.findViewById(R.id.managerName);
            managerMobile = (TextView) mView.findViewById(R.id.managerMobile);
            managerEmail = (TextView) mView.findViewById(R.id.managerEmail);
            territories = (RecyclerView) mView.findViewById(R.id.territories);
            beatGroups = (RecyclerView) mView.findViewById(R.id.beatGroups);
            txt_role = (TextView) mView.findViewById(R.id.txt_role);
            territory_lyt = (LinearLayout) mView.findViewById(R.id.territory_lyt);
            business_group_lyt = (LinearLayout) mView.findViewById(R.id.business_group_lyt);
            company_details_lyt = (LinearLayout) mView.findViewById(R.id.company_details_lyt);
            emp_code_lyt = (LinearLayout) mView.findViewById(R.id.emp_code_lyt);
            // The version name comes from the package manager. If getPackageInfo throws, control
            // goes to the outer catch like any other binding error.
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            String version = pInfo.versionName;
            txvVersionName.setText("Version: " + version);


            // Floating actions left by the previous screen are cleared before this screen adds
            // anything of its own.
            scope.main().clearallfloatingaction();
            // The options menu starts disabled. SetAdditionalMenuButton turns it on again only for
            // devices flagged as developer devices.
            setHasOptionsMenu(false);
            SetAdditionalMenuButton();
            // Back always opens the home fragment instead of popping the fragment stack. The
            // callback is registered with the hosting activity as its lifecycle owner.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    scope.main().startHomeFragment();
                }
            }, requireActivity());
            // LoadData runs on the main thread after the current layout pass, since it sets views
            // directly. Its exceptions are only printed, unlike binding errors, which also leave
            // the screen.
            mView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        LoadData();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            scope.main().onBackPressed();
            BaseFragment.ShowAlertDialog(getActivity(), "Oops !!", "Failed to load Profile . . . contact Salesdiary Support!!");
        }

        return mView;
    }

    /**
     * Fills the screen in a fixed order: map, company card, the click handlers for password,
     * export, phone and logout, then the user sections, which all need userRow. When no local user
     * row exists, only an alert is shown, and its button backs out of the screen. This must run on
     * the main thread because it updates views and starts async tasks.
     */
    private void LoadData() throws Exception {
        mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);

        // The current account's user id selects the local user row. A null result leads to the
        // "User data not found" branch at the end.
        userdata = OEUser.current(mContext);
        userRow = db(getActivity()).select(userdata.getUserId());

        // The map section appears only when all three attendance fields exist. The proximity value
        // is checked for presence but is not drawn.
        if (userRow != null && userRow.hasField("attendace_lat") && userRow.hasField("attendace_long") && userRow.hasField("attendace_proximity")) {
            mapLayout.setVisibility(View.VISIBLE);

            // The map loads asynchronously. The callback centres the camera on the attendance
            // point at zoom 13 with a 90 degree bearing and a 30 degree tilt, and adds one marker.
            // A failure to read the coordinates is caught, which leaves the map without a marker.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    gMap = googleMap;
                    try {
                        LatLng attendanceLocation = new LatLng(userRow.getDouble("attendace_lat"), userRow.getDouble("attendace_long"));

                        CameraPosition position = new CameraPosition.Builder().target(attendanceLocation).zoom(13).bearing(90).tilt(30).build();
                        MarkerOptions marker = new MarkerOptions().position(attendanceLocation);
                        gMap.addMarker(marker);
                        gMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            mapLayout.setVisibility(View.GONE);
        }
        // The company card uses the first row of the company table and the supplier row that its
        // partner_id points to. An empty company table makes get(0) throw. That error is caught,
        // and the card keeps the visibility set in the layout.
        try {
            ResCompanyDB mResCompanyDB = new ResCompanyDB(mContext);
            OEDataRow company = mResCompanyDB.select().get(0);
            SupplierDB mResPartnerDB = new SupplierDB(mContext);

            companyrow = mResPartnerDB.select(company.getM2ORecord("partner_id").getID());
            if (companyrow != null) {
                company_details_lyt.setVisibility(View.VISIBLE);
                // Each company field falls back to placeholder text when the row lacks it. Both
                // display_name and name fall back to "Name not set".
                if (companyrow.hasField("display_name")) {
                    companyName.setText(companyrow.getString("display_name"));
                } else {
                    companyName.setText("Name not set");
                }
                if (companyrow.hasField("name")) {
                    companyKey.setText(companyrow.getString("name"));
                } else {
                    companyKey.setText("Name not set");
                }
                if (companyrow.hasField("mobile")) {
                    companyPhoneNumber.setText(companyrow.getString("mobile"));
                } else {
                    companyPhoneNumber.setText("Mobile number not set");
                }
                if (companyrow.hasField("email")) {
                    companyEmailID.setText(companyrow.getString("email"));
                } else {
                    companyEmailID.setText("Email not set");
                }
                if (companyrow.hasField("website")) {
                    companyWebsite.setText(companyrow.getString("website"));
                } else {
                    companyWebsite.setText("Website not set");
                }
                if (companyrow.hasField("gst_id")) {
                    companyGSTID.setText(companyrow.getString("gst_id"));
                } else {
                    companyGSTID.setText("GST Not Set");
                }

                // The logo loads only when image_path is present and not empty. Otherwise
                // companyLogo keeps whatever the layout gives it.
                if (companyrow.hasField("image_path")) {
                    if (!companyrow.getString("image_path").equalsIgnoreCase("")) {
                        SupplierDB.DisplayImage(mContext,companyLogo,companyrow);
                    }
                }


            } else {
                company_details_lyt.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The module flag only decides visibility. The click listener is attached in both cases,
        // and a view set to GONE receives no taps.
        if (ModulesConfig.IsInstalled("feature_disable_password_change", mContext)) {
            change_password_layout.setVisibility(View.GONE);
        } else {
            change_password_layout.setVisibility(View.VISIBLE);
        }
        change_password_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowChangePasswordPopup(getActivity());
            }
        });

        // Export asks for confirmation first. Yes starts the upload task with the activity and
        // true, and No only dismisses the dialog.
        export_db_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                BaseFragment.ShowCustomAlertDialog(getActivity(), "Export DB", "Upload data to support team?", false, "Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ServerStatusCheck.UploadtoFtpServer upload = new ServerStatusCheck.UploadtoFtpServer(getActivity(), true);
                        upload.execute();
                    }
                }, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

            }
        });
        if (ModulesConfig.IsInstalled("feature_disable_phone_number_edit", mContext)) {
            change_phone_layout.setVisibility(View.GONE);
        } else {
            change_phone_layout.setVisibility(View.VISIBLE);
        }
        // The current user is fetched before the popup opens so that its username can go into the
        // error log if opening the popup throws.
        change_phone_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OEUser user = OEUser.current(getActivity());
                try {
                    ShowChangePhonePopup(getActivity());

                } catch (Exception e) {
                    MainActivity.aLog.error("Myprofile Sync error :" + user.getUsername(), e);
                }
            }
        });
        // Logout goes through deleteAccount, which asks for confirmation before anything is synced
        // or deleted.
        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    deleteAccount();
                } catch (Exception e) {
                    MainActivity.aLog.error("Error Could Not Switch Account", e);
                }
            }
        });

        // Name, email and avatar start disabled. The avatar's click listener below also checks
        // editMode before doing anything.
        userName.setEnabled(false);
        userEmail.setEnabled(false);
        circularImageView.setEnabled(false);

        if (userRow != null) {

            if (userRow.hasField("user_name"))
                userName.setText(userRow.getString("user_name"));
            // create_date is converted from the stored day format to the display day format before
            // it is shown.
            if (userRow.hasField("create_date"))
                userCreateDate.setText(OEDate.convertToDisplayDate(userRow.getString("create_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
            if (userRow.hasField("mobilenumber")) {
                userMobile.setText(userRow.getString("mobilenumber"));
            } else {
                userMobile.setText("Phone Not Set");
            }

            if (userRow.hasField("user_email")) {
                userEmail.setText(userRow.getString("user_email"));
            } else {
                userEmail.setText("");
            }
            // The employee-code row shows sales_area_code. Without that field the text is cleared
            // and the whole row is hidden.
            if (userRow.hasField("sales_area_code")) {
                userEmpCode.setText(userRow.getString("sales_area_code"));
            } else {
                userEmpCode.setText("");
                emp_code_lyt.setVisibility(View.GONE);
            }

            // A state id of 0 or less counts as no state. Otherwise the name comes from the
            // country-state table, and the text is blank if that id has no row.
            if (userRow.hasField("state_id") && userRow.getInt("state_id") > 0) {
                ResCountryStateDB mResCountryStateDB = new ResCountryStateDB(mContext);
                OEDataRow state = mResCountryStateDB.select(userRow.getInt("state_id"));
                if (state != null) {
                    userState.setText(state.getString("name"));
                } else {
                    userState.setText("");
                }
            } else {
                userState.setText("");
            }

            List<Integer> territoriesList = OEUser.current(mContext).getTerritoriesList();
            List<OEDataRow> territoriesListInfo = new ArrayList<>();
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

            // Territories appear only when the user has at least one territory and the territory
            // module is installed. Otherwise the section is hidden.
            if (territoriesList.size() > 0 && ModulesConfig.IsInstalled("module_user_territory", mContext)) {
                ResTerritoryDB mResTerritoryDB = new ResTerritoryDB(mContext);
                // The filter comes from List.toString with the brackets removed. For example, [3,
                // 7, 12] becomes "3, 7, 12", giving the query " id in (3, 7, 12)".
                String filter = territoriesList.toString();
                filter = filter.replace("[", "").replace("]", "");
                territoriesListInfo = mResTerritoryDB.selectRaw(" id in (" + filter + ")");
                territory_lyt.setVisibility(View.VISIBLE);
                UserTerritoryListAdapter userTerritoryListAdapter = new UserTerritoryListAdapter(territoriesListInfo, getActivity());
                territories.setAdapter(userTerritoryListAdapter);
                territories.setNestedScrollingEnabled(false);
                territories.setLayoutManager(linearLayoutManager);
            } else {
                territory_lyt.setVisibility(View.GONE);
            }

            List<Integer> businessGroupList = OEUser.current(mContext).getBusinessGroupList();
            // An empty business-group list hides the section and skips the query. That also avoids
            // an empty "in ()" clause.
            if (businessGroupList.size() > 0) {
                business_group_lyt.setVisibility(View.VISIBLE);
                StringBuilder businessGroupId = new StringBuilder();

                // Builds a comma-separated id list. The first id starts a fresh builder and later
                // ids are appended after a comma, so [4, 9] gives "4,9".
                for (int i = 0; i < businessGroupList.size(); i++) {
                    if (i == 0) {
                        businessGroupId = new StringBuilder(String.valueOf(businessGroupList.get(i)));
                    } else {
                        businessGroupId.append(",").append(businessGroupList.get(i));
                    }
                }

                List<OEDataRow> rows = new ArrayList<>();

                // For each business group (a beat_plan_type row), counts the distinct retailers
                // linked through retailer_supplier_rel and the distinct beat plans that contain
                // those retailers. The left joins keep groups with no retailers, which get counts
                // of 0. Rows are grouped by name, so two groups with the same name merge into one
                // row.
                String query = "select bpt.name, count(distinct rsl.customer_id),count(distinct bpr.beat_plan_id) from beat_plan_type bpt left join retailer_supplier_rel rsl on rsl.bg_id = bpt.id left join beat_plan_retailer bpr on bpr.retailer_id = rsl.customer_id left join beat_plan bp on bp.id = bpr.beat_plan_id where bpt.id in (" + businessGroupId + ")  group by bpt.name ";
                BeatPlanTypeDB typeDB = new BeatPlanTypeDB(getActivity());
                Cursor cursor = typeDB.RawQuery(query);

                // Columns are read by position: 0 is the name, 1 the retailer count and 2 the beat
                // count. They are stored under the keys name, retailer_count and beat_count. An
                // empty result gives the adapter an empty list.
                if (cursor.moveToFirst()) {
                    do {
                        OEDataRow row = new OEDataRow();
                        row.put("name", cursor.getString(0));
                        row.put("retailer_count", cursor.getInt(1));
                        row.put("beat_count", cursor.getInt(2));
                        rows.add(row);
                    } while (cursor.moveToNext());
                }
                cursor.close();

                UserGroupListAdapter adapter = new UserGroupListAdapter(rows, getActivity());
                beatGroups.setAdapter(adapter);
                beatGroups.setNestedScrollingEnabled(false);
                adapter.notifyDataSetChanged();
                LinearLayoutManager llm = new LinearLayoutManager(getActivity());
                beatGroups.setLayoutManager(llm);
            } else {
                business_group_lyt.setVisibility(View.GONE);
            }


            circularImageView.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    // The picker opens only in edit mode. Taps otherwise do nothing.
                    if (editMode) {
                        CameraHelper.selectImage(getActivity());
                    }
                }
            });
            // The listener is registered on the main activity, so results from the picker, the
            // camera and the crop screen come back here. Only RESULT_OK results are handled. A
            // picked or captured image is sent on to cropping, and a finished crop becomes the
            // avatar.
            scope.main().setResponseListener(new ResponseListener() {
                @Override
                public void ResultResponse(final int requestCode, int resultCode, Intent outputData) {
                    if (resultCode == Activity.RESULT_OK) {

                        // 9162: picked from gallery, 1: camera capture, 69: crop done, 404: crop failed
                        if (requestCode == Crop.REQUEST_PICK) {
                            Uri imageUri = outputData.getData();
                            CameraHelper.beginCrop(getActivity(), imageUri, 0);

                        } else if (requestCode == 1) {
                            // The camera must have written its output to the local file temp.jpg.
                            // If that file is missing, a toast is shown and cropping is skipped.
                            File outfile = FileHelper.getLocalFile(mContext, "temp.jpg");
                            if (outfile.exists()) {
                                CameraHelper.beginCrop(getActivity(), Uri.fromFile(outfile), 0);

                            } else {
                                Toast.makeText(getActivity(), "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                            }

                        } else if (requestCode == UCrop.REQUEST_CROP) {
                            // handleCrop turns the crop result into a bitmap using the size
                            // argument 360. The view is cleared, then shows the new bitmap, which
                            // is also kept in btm_image.
                            Bitmap cropped = CameraHelper.handleCrop(outputData, 360);
                            circularImageView.setImageBitmap(null);
                            btm_image = cropped;

                            circularImageView.setImageBitmap(btm_image);

                        } else if (requestCode == 404) {
                            Toast.makeText(getActivity(), "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();

                        }
                    }
                }
            });


            //sales-team
            if (userRow.hasField("sale_team_id")) {
                // The team label starts from the user's sale_team_id row. When the team module is
                // installed and the current user leads a team, the parent team of that row is used
                // instead.
                SalesTeamDB mSalesTeamDB = new SalesTeamDB(getActivity());
                OEDataRow salesTeamRow = mSalesTeamDB.select(userRow.getInt("sale_team_id"));
                if (ModulesConfig.IsInstalled("module_manage_team", getActivity())) {
                    SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
                    boolean is_manager = salesTeamDB.CheckisTeamLead(OEUser.current(getActivity()).getUserId());
                    if (is_manager) {
                        salesTeamRow = mSalesTeamDB.select(salesTeamRow.getM2ORecord("parent_id").getID());
                    }
                }

                // A missing team row, or one with no name, leaves the label blank. A user row
                // without sale_team_id shows "Team Not Set".
                if (salesTeamRow != null && salesTeamRow.hasField("name")) {

                    // Appends " Team" unless the name already contains "team" in any letter case.
                    // For example, "North" becomes "North Team" while "North team" is shown as is.
                    if (salesTeamRow.getString("name").toLowerCase(Locale.ROOT).contains("team")) {
                        salesTeam.setText(salesTeamRow.getString("name"));
                    } else {
                        salesTeam.setText(salesTeamRow.getString("name") + " Team");
                    }


                    // Manager details come from the team's user_id record when its id is positive.
                    // The local userRow declared inside this block shadows the field, so the field
                    // still refers to the signed-in user.
                    if (salesTeamRow != null && salesTeamRow.hasField("user_id") && salesTeamRow.getM2ORecord("user_id").getID() > 0) {
                        OEDataRow userRow = salesTeamRow.getM2ORecord("user_id").browse();
                        if (userRow != null) {
                            managerName.setText(userRow.getString("user_name"));
                            managerMobile.setText(userRow.getString("mobilenumber"));
                            managerEmail.setText(userRow.getString("user_email"));
                        }
                    }


                } else {
                    salesTeam.setText("");
                }
            } else {
                salesTeam.setText("Team Not Set");
            }

            //user Role
            if (userRow.hasField("role_id")) {
                ResRoleDB resRoleDB = new ResRoleDB(getActivity());
                OEDataRow row = resRoleDB.select(userRow.getM2ORecord("role_id").getID());
                if (row != null && row.hasField("name")) {
                    txt_role.setText(row.getString("name"));
                } else {
                    txt_role.setText("N/A");
                }
            } else {
                txt_role.setText("Not Set");
            }
            try {

                // The address joins street, street2 and the area name, adding " , " only when text
                // already exists. For example, "12 Main St" and "Block B" give "12 Main St , Block
                // B". Any exception while reading the partner is printed and leaves the address
                // text unchanged.
                partner_data = userRow.getM2ORecord("partner_id").browse();
                if (partner_data != null) {
                    String address_data = "";
                    if (partner_data.hasField("street")) {
                        address_data += partner_data.getString("street");
                    }
                    if (partner_data.hasField("street2")) {
                        if (address_data.equals("")) {
                            address_data += partner_data.getString("street2");
                        } else {
                            address_data += " , " + partner_data.getString("street2");
                        }
                    }



                    // The area record is browsed twice, once to check for a name and once to read
                    // it. If the area has no name, the part added is empty.
                    if (partner_data.hasField("area_id")) {

                        String area_name = "";
                        if (partner_data.getM2ORecord("area_id").browse().hasField("name")) {
                            area_name = partner_data.getM2ORecord("area_id").browse().getString("name");
                        }

                        if (address_data.equals("")) {
                            address_data += area_name;
                        } else {
                            address_data += " , " + area_name;
                        }
                    }
                    userAddress.setText(address_data);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            // The avatar loads in two steps. First, the background step lazily loads this user's
            // id from the server, printing any error instead of raising it. Then the UI step
            // reloads the local row and decodes user_datas. Values of 100 characters or fewer
            // count as no image and show the default drawable.
            BaseFragment.PerformAsyncTask(getActivity(), "Loading image . . .", true, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    ODomain domain = new ODomain();
                    domain.add("id", "=", userRow.getInt("id"));

                    OEHelper mHelper = db(mContext).getOEInstance();
                    try {

                        mHelper.LazyLoadFromServer(domain, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {

                    userRow = db(mContext).select(OEUser.current(mContext).getUserId());
                    if (userRow.getString("user_datas") != null && userRow.getString("user_datas").length() > 100) {
                        circularImageView.setImageBitmap(Base64Helper.getBitmapImage(getActivity(), userRow.getString("user_datas")));
                    } else {
                        circularImageView.setImageResource(R.drawable.ic_default_image_profile_no_gender);
                    }

                    return null;
                }

            });


        } else {
            // With no user row, nothing else is filled in. Confirming the alert dismisses it and
            // backs out of the screen.
            BaseFragment.ShowAlertDialog(getActivity(), "Oops !!", "User data not found . . .", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                    scope.main().onBackPressed();
                }
            });

        }
    }

    /**
     * Calls logout_user on the res.user model with the username, a "MANUFACTURER - MODEL" device
     * label and the app version. It returns true only when the response result has a success key.
     * A missing server instance, any exception or any other reply gives false. The call runs on
     * the calling thread, so deleteAccount uses it from its background step.
     */
    private Boolean LogoutDevice() {
        try {

            final AppScope scope = new AppScope(mContext);

            // A fresh AppScope supplies the server instance, which is cast to StrongloopWrapper.
            // If it is null, the method skips straight to returning false.
            StrongloopWrapper wrapper = (StrongloopWrapper) scope.getServerInstance();
            if (wrapper != null) {
                final JSONObject args = new JSONObject();
                args.put("username", OEUser.current(mContext).getUsername());
                args.put("model_name", Build.MANUFACTURER + " - " + Build.MODEL);


                PackageInfo pInfo = null;

                pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);


                String version = pInfo.versionName;
                args.put("version", version);

                OdooSyncResponse response = new OdooSyncResponse();
                // The call fills the response object passed in. response.get() then holds the
                // reply that is checked below.
                wrapper.callCustomMethod("res.user", "logout_user", args, null, null, null, response);

                if (response.get() != null) {
                    if (response.get().result != null) {
                        OdooResult result = response.get().result;
                        if (result != null && result.has("success")) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true when the fixed host name resolves, and false when resolution throws, for
     * example with no network. This performs a DNS lookup, which Android does not allow on the
     * main thread.
     */
    public boolean PingServer() {
        boolean reachable = false;
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByName("server.example");
            if (inetAddress.equals("")) {
                reachable = false;
            } else {
                reachable = true;
            }
        } catch (Exception e) {
            return false;
        }
        return reachable;
    }

    /**
     * Only devices whose first device row has developer_device true get the options menu with a
     * Restore External DB entry. An empty device table makes get(0) throw. The error is printed
     * and the menu stays off.
     */
    private void SetAdditionalMenuButton() {
        try {
            DeviceDB dbDevice = new DeviceDB(getActivity());
            OEDataRow row = dbDevice.select().get(0);
            Boolean devfeature = row.getBoolean("developer_device");
            if (devfeature) {
                setHasOptionsMenu(true);
                initMenuFragment();
                AddMenuButton("Restore External DB", R.drawable.ic_icon_db, new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {

                        // Runs in the background. It looks for DERP.db in the app's external
                        // salesdiary folder and, if found, replaces the internal database of the
                        // same name with a byte copy. The UI step only reports the case where no
                        // external file was found. It does not confirm success.
                        BaseFragment.PerformAsyncTask(getActivity(), "Loading DB . . .", new Callable<String>() {
                            @Override
                            public String call() {
                                File folder = new File(getActivity().getExternalFilesDir("salesdiary").toString());
                                File[] listOfFiles = folder.listFiles();

                                // fileExternal starts as the folder itself and is replaced only
                                // when a match is found. Its path is used only when
                                // externaldbfound is true.
                                File fileExternal = folder;
                                externaldbfound = false;

                                for (File file : listOfFiles)
                                    if (file.getName().equals("DERP.db")) {
                                        externaldbfound = true;
                                        fileExternal = file;
                                        break;
                                    }

                                String externalDB = fileExternal.getAbsolutePath();

                                String internalDB = mContext.getDatabasePath("DERP.db").getPath();

                                try {

                                    File file = new File(internalDB);

                                    // The current database files are deleted only when a
                                    // replacement exists, so a missing external file leaves the
                                    // data untouched. Removing the -shm and -wal files as well
                                    // keeps SQLite from pairing leftover write-ahead log data with
                                    // the copied database.
                                    if (externaldbfound && file.exists()) {
                                        file.delete();
                                        File shmfile = new File(internalDB + "-shm");
                                        File walfile = new File(internalDB + "-wal");
                                        if (shmfile.exists()) {
                                            shmfile.delete();
                                        }
                                        if (walfile.exists()) {
                                            walfile.delete();
                                        }

                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (externaldbfound) {
                                    // The copy uses a 1024-byte buffer until read returns -1. The
                                    // try-with-resources block closes both streams even when the
                                    // copy fails partway, and a failure is only logged.
                                    try (InputStream in = new FileInputStream(externalDB);
                                         OutputStream out = new FileOutputStream(internalDB)) {

                                        byte[] buffer = new byte[1024];

                                        int read;

                                        while ((read = in.read(buffer)) != -1) {
                                            out.write(buffer, 0, read);
                                        }
                                    } catch (Exception e) {
                                        aLog.error(e.getMessage());
                                    }
                                }
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() {
                                if (!externaldbfound) {
                                    Toast.makeText(getActivity(), "External DB not Found", Toast.LENGTH_LONG).show();
                                }
                                return null;
                            }
                        });
                        // The menu closes as soon as the task is started, not when the restore
                        // finishes.
                        closeMenuFragment();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens a focusable popup centred on the drawer layout. The main frame's foreground is dimmed
     * to alpha 220 and reset to 0 on a confirmed change or on cancel. The mContext parameter
     * shadows the field, so the popup is inflated with the caller's context.
     */
    public void ShowChangePasswordPopup(Context mContext) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") final View changePasswordView = inflater.inflate(
                R.layout.change_password_dialog, null);

        final PopupWindow changePassword = new PopupWindow(changePasswordView,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        old_password = (EditText) changePasswordView.findViewById(R.id.oldPassword);
        new_password = (EditText) changePasswordView.findViewById(R.id.newPassword);
        re_enter_password = (EditText) changePasswordView.findViewById(R.id.reEnterNewPassword);
        Button b = (Button) changePasswordView.findViewById(R.id.changePasswordButton);
        b.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // Checks run in this order: the old password must equal the stored account
                    // password, the two new entries must match, the new password must have at
                    // least 6 characters, and it must contain no spaces. For example, "abc12"
                    // fails the length check and "abc 123" fails the space check. Any exception
                    // shows a generic error toast.
                    if (old_password.getText().toString().equals(OEUser.current(getActivity()).getPassword())) {
                        if (new_password.getText().toString().equals(re_enter_password.getText().toString())) {
                            if (new_password.getText().toString().length() < 6) {
                                ShowAlertDialog(getActivity(), "Invalid Password", "Kindly enter atleast 6 character long password.");
                            } else if (new_password.getText().toString().contains(" ")) {
                                ShowAlertDialog(getActivity(), "Invalid Password", "Password cannot contain spaces");
                            } else {
                                // Only after the re-login warning is confirmed does the request
                                // start. The popup then closes and the dim is removed.
                                ShowCancellableAlertDialog(getActivity(), "Warning", "Password Change requires a re-login, all un-synced data will be lost. Sure you want to proceed?", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {


                                        RequestPasswordChange request = new RequestPasswordChange(getActivity(), new_password.getText().toString());
                                        request.execute();
                                        changePassword.dismiss();
                                        new AppScope(getActivity()).main().mainframe.getForeground()
                                                .setAlpha(0);
                                    }
                                });

                            }

                        } else {
                            ShowAlertDialog(getActivity(), "Wrong Password", "Please enter same password");
                        }
                    } else {
                        ShowAlertDialog(getActivity(), "Wrong Old Password", "Please enter your valid old password");

                    }
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), "Some Error Occured", Toast.LENGTH_LONG).show();
                }
            }
        });
        Button c = (Button) changePasswordView.findViewById(R.id.cancelNumButton);
        c.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                changePassword.dismiss();
            }
        });

        changePassword.setFocusable(true);
        new AppScope(getActivity()).main().mainframe.getForeground()
                .setAlpha(220);
        // Showing the popup is posted to the drawer layout's queue, so it runs after the current
        // call returns. The popup is anchored to that layout with vertical centring and no offset.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                changePassword.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

    }


    /**
     * Sends the new password through ResUsersDB.ChangePassword off the main thread, behind a
     * cancelable progress dialog. doInBackground returns either "success" or a failure message.
     * onPostExecute handles both cases and, on success, ends the session.
     */
    class RequestPasswordChange extends AsyncTask<Void, Void, String> {

        String Error = "";
        OArguments args = new OArguments();
        ServerWrapper mOpenERP = null;
        ProgressDialog pd;
        Context mContext;
        private final String new_password;

        public RequestPasswordChange(Context context, String new_password) {
            mContext = context;
            this.new_password = new_password;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(mContext);
            pd.setTitle("password Change");
            pd.setMessage("Requesting for user password change. . . ");
            pd.setCancelable(true);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            if (mOpenERP == null) {
                App app = (App) mContext.getApplicationContext();
                mOpenERP = app.getOEInstance();
            }

            try {

                ResUsersDB resUsersDB = new ResUsersDB(mContext);
                JSONObject passWordData = new JSONObject();

                passWordData.put("new_password", new_password);

                // Any exception, including a JSON error while building the payload, becomes a
                // message that starts with "Password Change Failed : ".
                resUsersDB.ChangePassword(passWordData, true, null);

                return "success";

            } catch (Exception e) {
                e.printStackTrace();
                return "Password Change Failed : " + e.getMessage();
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pd != null)
                pd.dismiss();
            // The result is compared with "success" ignoring case. Any other string is shown as is
            // in a long toast.
            if (result.equalsIgnoreCase("success")) {
                Toast.makeText(mContext, "Profile password Successfully", Toast.LENGTH_LONG).show();

                // Location use is stopped first. A non-zero track id means a track is still open:
                // it is closed in the local track table before the tracker singleton is cleared,
                // and errors there are logged without stopping the wipe.
                if (MainActivity.getLocationTracker() != null) {
                    MainActivity.getLocationTracker().stopUsingLocation();
                    if (MainActivity.getLocationTracker().get_Track_Id() != 0) {

                        try {
                            SalesOfficerTrackDB trackdata = new SalesOfficerTrackDB(mContext);
                            trackdata.CloseTrack(LocationTracker.getInstance().get_Track_Id());
                            LocationTracker.NullifyGPSTracker();
                        } catch (Exception e) {
                            aLog.error(e);
                        }
                    }
                }

                // All local data is deleted and the application stopped, so the user has to log in
                // again.
                ServerStatusCheck.DeleteAllData(mContext, true);
                new AppScope(mContext).main().StopApplication();
            } else {
                Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Uses the same popup and dimming pattern as the password popup. The mContext parameter
     * shadows the field and is used for inflation and for the toasts.
     */
    public void ShowChangePhonePopup(Context mContext) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") final View changePhoneView = inflater.inflate(
                R.layout.change_phone_popup, null);

        final PopupWindow changePhone = new PopupWindow(changePhoneView,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        EditText newphone = (EditText) changePhoneView.findViewById(R.id.newphone);
        Button phonebtn = (Button) changePhoneView.findViewById(R.id.btn_phone_change);
        phonebtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // An entry is accepted only at exactly 10 characters and only if it differs
                    // from the stored mobilenumber. Then Login.logcheck starts with the user id,
                    // the new number and the company key. The popup also closes when the number
                    // equals the current one, after a toast. Entries of any other length keep it
                    // open.
                    if (!newphone.getText().toString().equalsIgnoreCase("") && newphone.getText().toString().length() == 10) {
                        if (!newphone.getText().toString().equalsIgnoreCase(userRow.getString("mobilenumber"))) {
                            new Login.logcheck(OEUser.current(getActivity()).getUserId(), newphone.getText().toString(), OEUser.current(getActivity()).getCompanyKey(), getActivity()).execute();
                        } else {
                            Toast.makeText(mContext, "Please Enter a Different Mobile Number", Toast.LENGTH_SHORT).show();
                        }
                        new AppScope(getActivity()).main().mainframe.getForeground()
                                .setAlpha(0);
                        changePhone.dismiss();

                    } else
                        Toast.makeText(mContext, "Please Enter a valid Mobile Number", Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), "Some Error Occured", Toast.LENGTH_LONG).show();
                }
            }
        });
        Button c = (Button) changePhoneView.findViewById(R.id.cancelNumButton);
        c.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                changePhone.dismiss();
            }
        });

        changePhone.setFocusable(true);
        new AppScope(getActivity()).main().mainframe.getForeground()
                .setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                changePhone.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

    }

    /**
     * Confirmation comes first. In the background step, performSync must succeed and, for
     * single-device accounts, LogoutDevice must also succeed. Only then are all outlets checked
     * out and all data deleted. The UI step stops the app on success and otherwise shows a
     * connectivity warning, leaving local data in place.
     */
    private void deleteAccount() {

        BaseFragment.ShowCustomAlertDialog(getActivity(), "Confirm", "Are you sure want to remove account, all unsynced data will be lost?", false, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                BaseFragment.PerformAsyncTask(getActivity(), "Removing Current User", false, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        internetConnected = ScheduleFragment.performSync(mContext);
                        // For a single-device account, internetConnected is overwritten with the
                        // logout result. A failed logout therefore blocks the wipe just as a
                        // failed sync does.
                        if (internetConnected && OEUser.current(mContext).isSingleDevice()) {
                            internetConnected = LogoutDevice();
                        }

                        if (internetConnected) {
                            new AppScope(mContext).main().checkoutAllOutlets("Check out on Remove User");
                            ServerStatusCheck.DeleteAllData(getActivity(), true);
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        if (internetConnected) {
                            scope.main().StopApplication();
                        } else {
                            ShowAlertDialog(getActivity(), "Warning!!!", "Please Check Your Connectivity");

                        }
                        return null;
                    }
                });
            }
        }, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

    }


    /**
     * On RESULT_OK, when a cropped avatar is present, it is compressed to JPEG at quality 80 into
     * an in-memory stream. Other result codes leave it alone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (btm_image != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                btm_image.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }

        }
    }


    /**
     * In the background, pushes all partner rows selected for upload, then pulls the partner with
     * the given id from the server. Pushing first sends local edits before the fresh copy is
     * fetched.
     */
    private void SyncPartnerData(final int partner_id) {

        BaseFragment.PerformAsyncTask(getActivity(), "Syncing partner data . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                ResPartnerDB db = new ResPartnerDB(getActivity());

                db.getOEInstance().PushToServer(db.SelectForUpload());

                ODomain domain = new ODomain();
                domain.add("id", "=", partner_id);
                db.getOEInstance().PullFromServer(domain);
                return null;
            }
        });

    }

    /**
     * Gives the base fragment a ResUsersDB built on the supplied context as this screen's data
     * helper.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        ResUsersDB db = new ResUsersDB(context);

        return db;
    }

    /**
     * Calls user_update with the user id, name, email and, when present, user_datas. The
     * background step sets responsemsg from the result field. A server error stores the message
     * and throws a LogHandledExecption with a support message. On success, the UI step writes the
     * values to the local user row and the account. On failure, it offers a Retry that calls this
     * method again with the same values.
     */
    public void userUpdate(final OEValues updatedvals) {
        BaseFragment.PerformAsyncTask(getActivity(), "Updating Profile,Please Wait...", new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    JSONObject object = new JSONObject();
                    object.put("user_id", OEUser.current(getActivity()).getUserId());
                    object.put("user_name", updatedvals.getString("user_name"));
                    object.put("user_email", updatedvals.getString("user_email"));

                    if (updatedvals.contains("user_datas")) {
                        object.put("user_datas", updatedvals.getString("user_datas"));
                    }

                    OdooResult result = new ResUsersDB(getActivity()).callMethod("user_update", object, new OdooSyncResponse()).get().result;
                    if (result.getString("result").equalsIgnoreCase("success")) {
                        responsemsg = "success";
                    } else {
                        responsemsg = "failed";
                    }
                } catch (Exception e) {
                    responsemsg = e.getMessage();
                    throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
                }

                if (responsemsg.equalsIgnoreCase("success")) {
                    return "success";
                } else {
                    return "failed";
                }

            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (responsemsg.equalsIgnoreCase("success")) {
                    // The local row is updated only after the server reports success, so a failed
                    // call leaves local and server values unchanged.
                    new ResUsersDB(getActivity()).update(updatedvals, userdata.getUserId());
                    OEUser user = OEUser.current(getActivity());
                    if (updatedvals.contains("user_datas") && updatedvals.get("user_datas") != null) {
                        // The drawer header image is found by id in the main activity's drawer
                        // list, so the new avatar shows there without a reload. It is also stored
                        // as the account avatar.
                        CircularImageView ImageView = (CircularImageView) scope.main().mDrawerListView.findViewById(R.id.profilepic_circularimage);
                        ImageView.setImageBitmap(Base64Helper.getBitmapImage(getActivity(), updatedvals.getString("user_datas")));

                        user.setAvatar(updatedvals.getString("user_datas"));
                    }

                    // The name is always copied to the account, then SalesDiaryAccountManager
                    // saves the updated account details.
                    user.setName(updatedvals.getString("user_name"));
                    SalesDiaryAccountManager.updateAccountDetails(getActivity(), user);
                } else {
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Oops...")
                            .setContentText("Failed to update user")
                            .setConfirmText("Retry")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                    userUpdate(updatedvals);
                                }
                            })
                            .show();
                }
                return null;
            }
        });

    }

    /**
     * Walks the view tree depth-first and applies the semibold font from the app's assets to each
     * TextView or EditText leaf. Group views only recurse. An error on any view is printed and
     * leaves that view's typeface unchanged.
     */
    public void SetTypeFace(Context context, View v) {
        try {
            Typeface myTypeface = Typeface.createFromAsset(context
                    .getAssets(), "fonts/opensans_semibold.ttf");
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {

                    View child = vg.getChildAt(i);

                    SetTypeFace(context, child);
                }

            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(myTypeface);

            } else if (v instanceof EditText) {
                ((EditText) v).setTypeface(myTypeface);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // This screen adds no drawer entries.
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Profile";
    }


}

/*
 * Shows one meeting from MeetsDB and drives its lifecycle: budget approval, start, attendance, end
 * and cancel, plus attendees, prospects, sponsors, guests, photos, expenses, gifts, invite QR
 * codes and the shareable report. LoadData is the hub. It reads the meet row and the meet type's
 * rules from the app settings, sets the flag and list fields, decides every view's visibility and
 * re-attaches every click handler. Most actions write to local tables, then hand PerformAsyncTask
 * an upload step and a step that calls LoadData to redraw. meetID must be set and LoadData must
 * have run before any handler reads meetRow.
 */
package com.renroza.salesdiary.meets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.Toast;
import com.renroza.salesdiary.addressbook.AddressBookPopup;
import com.renroza.salesdiary.base.BaseListCallBack;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.expensetracker.AddNewExpense;
import com.renroza.salesdiary.expensetracker.ExpenseCategoryPicker;
import com.renroza.salesdiary.expensetracker.ExpenseUserMappingDB;
import com.renroza.salesdiary.expensetracker.SaleExpenseDB;
import com.renroza.salesdiary.leads.CrmStageDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.print.MeetDetailsPrintWebView;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;
import android.text.InputType;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import androidx.fragment.app.FragmentManager;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.influencer.ParentChildRelDB;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import java.util.Map;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.lead.LeadCreateStage1;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.renroza.salesdiary.expensetracker.ExpenseDayListAdapter;
import com.renroza.salesdiary.expensetracker.SaleExpenseService;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.ScreenshotHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import android.graphics.Color;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.expensetracker.ExpenseGalleryDB;
import com.renroza.salesdiary.expensetracker.ExpenseMasterDB;
import java.util.Iterator;
import in.renroza.base.utils.DrawerItem;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/*
 * This file shows one section of the MeetsDetails fragment. This section covers
 * sharing meet invites and QR codes, verifying attendees, and listing and adding
 * meet expenses and gifts. It uses these members declared elsewhere in the class:
 *
 *   private void LoadData() throws Exception
 *   public static JSONObject updateMeetVariance(Context context, int i) throws Exception
 *   private OEDataRow createNewExpense()
 *   private boolean submitExpenses(Context context, String s)
 */
public class MeetsDetails extends BaseFragment {

    /**
     * Fragment arguments, read in onCreateView. The back handler treats null as a screen opened
     * without arguments. The add-expense handler also writes userid, mode, policy_id and
     * allowed_expenses_config into this same Bundle before passing it to the category picker, so
     * those keys persist between opens of the picker.
     */
    Bundle bundle;
    View mView;


    /**
     * Photo quota from the meet type's max_images. pendingImages is the maximum minus the photos
     * already stored in MeetGalleryDB for this meet: 5 allowed with 3 stored gives 2, and the
     * indicator reads (Allowed Images : 2/5). Both stay 0 when the type sets no positive limit,
     * and LoadData treats that as no quota.
     */
    int maxImages = 0, pendingImages = 0;

    /**
     * Views looked up once in onCreateView from the meet_details layout. LoadData fills them and
     * shows or hides them on every run, so they must be bound before the first LoadData call.
     */
    TextView plannedDate,name;
    TextView description;
    EditText minutesOfMeeting;
    TextView meetingTypeTV;
    TextView prospectCount;
    GridView billsGridView;
    ImageView expandExpenses;

    Button addGifts;
    Button addAttendees;
    Button addBudget;
    Button addExpenses;
    Button addProspects;
    Button submitExpenses;

    TextView address;
    TextView attendeeCount;
    TextView cancelMeeting;
    TextView endMeet;
    TextView expAttendees;
    TextView hostCount;
    TextView maxImagesIndicator;
    TextView meetingEndTime;
    TextView meetingStartTime;
    TextView productCategoryTV;
    TextView startMeet;
    TextView textPendingApproval;
    TextView totalBudget;
    TextView totalExpense;
    TextView totalVariance;
    TextView totalVariancePerAttendee;
    TextView userName;

    LinearLayout momLayout;
    RecyclerView expenseItemsRV;
    /**
     * Shown only to a team lead who is not the meet's owner while the meet is pending. Both are
     * hidden again in the follow-up step after an approve or reject upload.
     */
    TextView approveMeet,rejectMeet;
    LinearLayout budgetingLayout;
    LinearLayout expenseLayout;
    LinearLayout expenses;
    LinearLayout giftLayout;
    LinearLayout gifts;
    LinearLayout imagesLayout;
    LinearLayout layoutPendingApproval;
    LinearLayout mappedAttendees;
    LinearLayout mappedBudgets;
    LinearLayout mappedHosts;
    LinearLayout mappedProspects;
    LinearLayout meetActionLayout;
    LinearLayout meetExpeseHeader;
    LinearLayout meetGiftHeader;
    LinearLayout meetingEndTimeLayout;
    LinearLayout meetingStartTimeLayout;
    LinearLayout nextActionLayout;
    EditText nextActionPlan;
    LinearLayout productCategorySelectLayout;
    /**
     * Visible only for a completed meet with a positive id. Tapping it may first check that every
     * prospect is closed, then opens the printable meet details view.
     */
    LinearLayout share;

    /**
     * Copied from the meet type's config, or set to an empty string when the key is absent. Only a
     * non-empty value is forwarded to the expense category picker.
     */
    String allowed_expenses_config;
    /**
     * Base64 PNG of the invite link's QR code. The background step of generateAndShareMeetInvite
     * sets it, and the follow-up step passes it to the share popup.
     */
    String qrCodeInvite;
    /**
     * Reset to empty each time the cancel popup opens and set by its spinner. The value is sent to
     * the server and stored as cancel_reason in the meet's config_json.
     */
    private String selectedCancelReason;

    /**
     * Rows parsed from the meet's expense_json and drawn in the inline expenses card.
     * showExpensePickerPopup repoints this field at its adapter's list so that its confirm step
     * reads the edited rows.
     */
    private List<OEDataRow> meetExpenses = new ArrayList<>();
    /**
     * Gift rows from config_json.gift_json, each holding a type and a quantity. While the gift
     * popup is open this points at the popup adapter's list, and that list is serialised back on
     * confirm.
     */
    private List<OEDataRow> meetGifts = new ArrayList<>();
    /**
     * Expense lines that have been added but not yet saved. They are passed to the category
     * picker, listed after the saved expenses, validated by submitExpenses and filed by
     * createExpenseLines. After a successful submit the follow-up step replaces this with a new
     * empty list; if some lines failed to save, createExpenseLines replaces it with those lines.
     */
    List<OEDataRow> addExpenseLines = new ArrayList<>();
    /**
     * Budget lines parsed from config_json.budget. Each LoadData clears and refills it. It is
     * summed into appr_bud on approval and passed to showBudgetPopup, which edits these rows in
     * place.
     */
    List<OEDataRow> budgetsArray = new ArrayList<>();
    /**
     * Data for the gallery grid. When capture is allowed, index 0 is an empty row that acts as the
     * add-photo tile. Stored MeetGalleryDB rows follow it, and freshly cropped images are appended
     * carrying only local_path.
     */
    List<OEDataRow> imagePaths = new ArrayList<>();
    /**
     * Expected order value typed for each attendee, keyed by attendee id. Because it is a field,
     * it survives a redraw and refills the input. When the meet ends with capture_order_value on,
     * each value is written into that attendee's config_json as exp_order.
     */
    HashMap<Integer, String> orderValUpdate = new HashMap<>();
    /**
     * Per-type variance list read from the meet's config_json var_by_type, which
     * updateMeetVariance writes.
     */
    JSONArray varianceArray = new JSONArray();

    /**
     * Host type, either retailer or project, taken from the meet type's location_config.
     * selectedHost is the partner id of the meet's single sponsor. createNewAttendees links
     * influencer attendees to this host only when selectedHost is above 0.
     */
    String selectedHostType = "";
    int selectedHost = 0;
    /**
     * Id of the day's expense master row, which submitExpenses finds or creates.
     * createExpenseLines files every new line under it, so submitExpenses must set it before the
     * lines are created.
     */
    long expense_master_id = 0L;

    /**
     * The meet type's rules, set again from meet_config on every LoadData. attendance_mandatory,
     * image_mandatory and expense_mandatory gate the End action. capture_order_value shows the
     * order value field on attendee rows.
     */
    boolean attendanceStrict = false;
    boolean imageUploadStrict = false;
    boolean expenseMadatory = false;
    /**
     * Starts true and is only ever set to false, which happens once a started meet's photo quota
     * is used up. After that no add tile is inserted for the rest of the fragment's life.
     */
    boolean allowImageCapture = true;
    boolean inputOrderValue = false;
    /**
     * Set true by LoadData when the meet type has verified_attendance, and never set back to
     * false. It switches attendee rows to the verification layout, ends meets by marking unmarked
     * attendees absent, and adds Share Invite to the menu.
     */
    boolean verifedAttendence = false;

    /**
     * Mirrors the feature_verified_leads_in_meet module flag. When it is true, prospects get a
     * Mark Lost action, and sharing a completed meet requires each prospect to be lost or
     * converted into a won or lost lead.
     */
    boolean strictVerifiedLeads = false;

    /**
     * Current meet record, replaced by each LoadData. Several handlers also patch it in memory
     * (status, expense_json, config_json) alongside the database update, so reads made before the
     * next reload see the new values.
     */
    OEDataRow meetRow;

    /**
     * Local id of the meet, taken from the id argument. It stays 0 when the argument is missing,
     * and the image saving and gallery sync, which test meetID > 0, then do nothing.
     */
    int meetID = 0;

    /**
     * Created by LoadData only when imagePaths is non-empty. The crop result handler pushes newly
     * captured images into it.
     */
    private MeetGalleryAdapter galleryAdapter;

    /**
     * Binds every view, reads the meet id, runs LoadData, then builds the menu and the back
     * handler. The menu is built after LoadData because Share Invite depends on verifedAttendence,
     * which LoadData sets. A LoadData failure is only logged, so the view is still returned,
     * possibly partly filled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.meet_details, container, false);
        scope.main().setTitle(getTitle());
        plannedDate = mView.findViewById(R.id.plannedDate);
        name = mView.findViewById(R.id.name);
        meetingTypeTV = mView.findViewById(R.id.meetingTypeTV);
        productCategoryTV = mView.findViewById(R.id.productCategoryTV);
        productCategorySelectLayout = mView.findViewById(R.id.productCategorySelectLayout);
        mappedAttendees = mView.findViewById(R.id.mappedAttendees);
        mappedProspects = mView.findViewById(R.id.mappedProspects);
        mappedHosts = mView.findViewById(R.id.mappedHosts);
        attendeeCount = mView.findViewById(R.id.attendeeCount);
        prospectCount = mView.findViewById(R.id.prospectCount);
        hostCount = mView.findViewById(R.id.hostCount);
        description = mView.findViewById(R.id.description);
        billsGridView = mView.findViewById(R.id.billsGridView);
        imagesLayout = mView.findViewById(R.id.imagesLayout);
        addAttendees = mView.findViewById(R.id.addAttendees);
        addProspects = mView.findViewById(R.id.addProspects);
        addExpenses = mView.findViewById(R.id.addExpenses);
        expenseItemsRV = mView.findViewById(R.id.expenseItemsRV);
        submitExpenses = mView.findViewById(R.id.submitExpenses);
        expandExpenses = mView.findViewById(R.id.expandExpenses);
        addGifts = mView.findViewById(R.id.addGifts);
        expenses = mView.findViewById(R.id.expenses);
        gifts = mView.findViewById(R.id.gifts);
        expAttendees = mView.findViewById(R.id.expAttendees);
        expenseLayout = mView.findViewById(R.id.expenseLayout);
        giftLayout = mView.findViewById(R.id.giftLayout);
        totalExpense = mView.findViewById(R.id.totalExpense);
        meetActionLayout = mView.findViewById(R.id.meetActionLayout);
        meetingStartTimeLayout = mView.findViewById(R.id.meetingStartTimeLayout);
        meetingStartTime = mView.findViewById(R.id.meetingStartTime);
        meetingEndTimeLayout = mView.findViewById(R.id.meetingEndTimeLayout);
        meetingEndTime = mView.findViewById(R.id.meetingEndTime);
        maxImagesIndicator = mView.findViewById(R.id.maxImagesIndicator);
        rejectMeet = mView.findViewById(R.id.rejectMeet);
        approveMeet = mView.findViewById(R.id.approveMeet);
        budgetingLayout = mView.findViewById(R.id.budgetingLayout);
        mappedBudgets = mView.findViewById(R.id.mappedBudgets);
        totalBudget = mView.findViewById(R.id.totalBudget);
        addBudget = mView.findViewById(R.id.addBudget);
        layoutPendingApproval = mView.findViewById(R.id.layoutPendingApproval);
        textPendingApproval = mView.findViewById(R.id.textPendingApproval);
        totalVariance = mView.findViewById(R.id.totalVariance);
        totalVariancePerAttendee = mView.findViewById(R.id.totalVariancePerAttendee);
        userName = mView.findViewById(R.id.userName);
        address = mView.findViewById(R.id.address);
        share = mView.findViewById(R.id.share);
        startMeet = mView.findViewById(R.id.startMeet);
        cancelMeeting = mView.findViewById(R.id.cancelMeeting);
        endMeet = mView.findViewById(R.id.endMeet);
        momLayout = mView.findViewById(R.id.momLayout);
        minutesOfMeeting = mView.findViewById(R.id.minutesOfMeeting);
        meetExpeseHeader = mView.findViewById(R.id.meetExpeseHeader);
        meetGiftHeader = mView.findViewById(R.id.meetGiftHeader);
        nextActionLayout = mView.findViewById(R.id.nextActionLayout);
        nextActionPlan = mView.findViewById(R.id.nextActionPlan);

        // Arguments may be absent or lack an id key; meetID then keeps its default of 0.
        bundle = getArguments();
        if(bundle != null && bundle.containsKey("id")){
            meetID = bundle.getInt("id");
        }
        try {
            LoadData();
        }catch (Exception e){
            e.printStackTrace();
        }

        setHasOptionsMenu(true);
        SetAditionalMenuButton();
        // The back callback removes itself before navigating so that it cannot fire twice. Without
        // arguments it starts the home fragment; otherwise it defers to the activity's normal back
        // handling.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if(bundle == null) {
                    scope.main().setOnBackPressed(null, null);
                    scope.main().startHomeFragment();
                }else{
                    scope.main().setOnBackPressed(null, null);
                    scope.main().onBackPressed();
                }
            }
        },requireActivity());
        return mView;

    }

    /**
     * Supplies MeetsDB as the helper BaseFragment asks for, tied to the given context.
     */
    @Override
    public Object databaseHelper(Context mContext) throws Exception {
        return new MeetsDB(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Rebuilds the menu entries. Share Invite appears only for meet types with verified
     * attendance, so this must run after LoadData. Sync passes an upload-and-pull of this one meet
     * through MeetsDB.PerformSingleMeetSync to PerformAsyncTask, with LoadData as the follow-up.
     * Each button closes the menu after starting its work.
     */
    public void SetAditionalMenuButton(){

        initMenuFragment();

        if(verifedAttendence) {
            AddMenuButton("Share Invite", R.drawable.ic_share_white, new SingleClickListener() {
                @Override
                public void onClicked(final View view) {
                    try {
                        generateAndShareMeetInvite(mContext,meetID);
                    } catch (Exception e) {
                        aLog.error(e);
                    }

                    closeMenuFragment();
                }
            });
        }
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(final View view) {
                PerformAsyncTask(getActivity(), "Syncing Meets . . .", new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        new MeetsDB(mContext);
                        MeetsDB.PerformSingleMeetSync(mContext,meetID);

                        return null;

                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        LoadData();
                        return null;
                    }
                });

                closeMenuFragment();
            }
        });

    }

    /**
     * Redraws the screen when a broadcast sync result carries a status of meet_created,
     * meet_started or meet_updated; other statuses are ignored. The Intent must carry extras,
     * because requireNonNull throws when the Bundle is null.
     */
    @Override
    public void raiseSyncFinish(Context mContext, Intent data) {
        if(Objects.requireNonNull(data.getExtras()).containsKey("status")){
            if(
                    data.getExtras().getString("status").equals("meet_created") ||
                            data.getExtras().getString("status").equals("meet_started") ||
                            data.getExtras().getString("status").equals("meet_updated") ){
                try {
                    LoadData();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Saves each captured photo that has no id yet to MeetGalleryDB under this meet, with a
     * generated name and its local path. For every row saved it starts an upload of this meet's
     * gallery through MeetsDB.performMeetGallerySyncData, followed by a redraw. Rows loaded from
     * MeetGalleryDB carry an id and are not stored again.
     */
    private void syncImages(Context mContext, List<OEDataRow> imagePaths) throws Exception {
        // The first entry is skipped; only images without a server id are stored and synced
        if(imagePaths.size() > 1){
            for (int i=1; i<imagePaths.size(); i++){
                OEDataRow file = imagePaths.get(i);
                if(!file.hasField("id")){
                    OEValues values = new OEValues();
                    // The name joins the current date string and the list index, so the image at
                    // index 2 is named Meet_Image followed by the date and _2.
                    values.put("name","Meet_Image" + OEDate.getDate() + "_" + i);
                    values.put("local_path",file.getString("local_path"));
                    if(meetID > 0){
                        values.put("meeting_id",meetID);
                        new MeetGalleryDB(mContext).create(values);
                        // One upload-and-redraw task is started for each newly stored image, not
                        // one for the whole batch.
                        PerformAsyncTask(mContext, "Syncing Images..", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                List<Object> obj = new ArrayList<>();
                                if(meetID > 0){
                                    obj.add(meetID);
                                    MeetsDB.performMeetGallerySyncData(mContext,obj);
                                }
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {

                                LoadData();
                                return null;
                            }
                        });
                    }
                }
            }
        }

    }

    /**
     * Rebuilds the whole screen from the local database: variance figures, approval banner, dates,
     * category, organiser, budgets, expenses, gifts, attendee cards, photos and every action's
     * visibility. It reattaches all click handlers, which capture the lists read in this pass, so
     * it must run again after any change; most actions end by calling it. It throws when
     * ApplicationDB has no rows, because it reads get(0).
     */
    private void LoadData() throws Exception {
        meetRow = new MeetsDB(mContext).select(meetID);
        // The module flag is read again on every load, so a change takes effect at the next
        // redraw.
        strictVerifiedLeads = ModulesConfig.IsInstalled("feature_verified_leads_in_meet",mContext);
        if (meetRow.hasField("config_json")) {
            JSONObject config = meetRow.getJSON("config_json");
            // var_by_type, t_var, t_bud and t_exp are written by updateMeetVariance, which runs
            // when the meet ends and after expenses are submitted.
            if (config.has("var_by_type")) {
                varianceArray = config.getJSONArray("var_by_type");
            }
            if (config.has("t_var")) {
                double t_var = config.getDouble("t_var");
                // t_var is the percentage by which total expense exceeds total budget;
                // MathHelper.roundConfig formats it. With a budget of 1000 and expenses of 800,
                // t_var is -20: under budget, drawn pink. Zero or above is drawn green.
                totalVariance.setText("Variance : " + MathHelper.roundConfig(t_var + "") + "%");
                if (t_var < 0) {
                    totalVariance.setTextColor(mContext.getColor(R.color.pinkProgress));
                } else {
                    totalVariance.setTextColor(mContext.getColor(R.color.greenProgress));
                }
            }
            if (config.has("t_bud") && config.has("t_exp")) {
                // Compares the budget per expected attendee with the spend per attendee marked
                // present. Example: t_bud 1000 over 10 expected gives 100 per head, and t_exp 1200
                // over 8 present gives 150. Then (150 - 100) * 100 / 100 = 50, so the text shows
                // Per Attendee : 50% in green.
                List<OEDataRow> attendees = new MeetAttendeesDB(mContext).selectRaw("attendance = 'true' and role = 'attendee' and meeting_id = " + meetID);
                double t_bud = config.getDouble("t_bud");
                double t_exp = config.getDouble("t_exp");
                double budgetPerHead = t_bud / meetRow.getDouble("exp_attendees");
                double varPerHead = t_exp / attendees.size();
                double per_var = ((varPerHead - budgetPerHead) * 100) / (budgetPerHead);

                totalVariancePerAttendee.setText("Per Attendee : " + MathHelper.roundConfig(per_var + "") + "%");
                if (per_var < 0) {
                    totalVariancePerAttendee.setTextColor(mContext.getColor(R.color.pinkProgress));
                } else {
                    totalVariancePerAttendee.setTextColor(mContext.getColor(R.color.greenProgress));
                }
            }
        }

        JSONObject selectedMeetObj = new JSONObject();
        // App-wide settings row. Its config_json meet_config lists rules per meet type, and the
        // entry whose type matches this meet's type, ignoring case, becomes selectedMeetObj. If
        // several entries match, the last one wins. If none match, the empty object leaves every
        // rule at its default.
        OEDataRow rs_option = new ApplicationDB(mContext).select().get(0);
        if (rs_option.hasField("config_json")) {
            JSONObject config = new JSONObject(rs_option.getString("config_json"));
            if (config.has("meet_config")) {
                JSONArray meetArray = config.getJSONArray("meet_config");
                for (int i = 0; i < meetArray.length(); i++) {
                    JSONObject o = meetArray.getJSONObject(i);
                    if (o.has("type") && o.getString("type").equalsIgnoreCase(meetRow.getString("type"))) {
                        selectedMeetObj = o;
                    }
                }
            }
        }
       if(selectedMeetObj.has("verified_attendance") && selectedMeetObj.getBoolean("verified_attendance")){ verifedAttendence = true;}
        // The gallery list is rebuilt from scratch on each load. The add-photo placeholder and the
        // stored images are appended near the end of this method, after the quota is known.
        imagePaths = new ArrayList<>();

        // Pending and rejected meets show the approval banner. For a rejected meet the banner
        // shows the reject_reason stored in config_json, or a fixed prompt to update the budget
        // when that reason is missing or empty.
        if (meetRow.hasField("status") && meetRow.getString("status").equalsIgnoreCase("pending")) {
            layoutPendingApproval.setVisibility(View.VISIBLE);


        } else if (meetRow.hasField("status") && meetRow.getString("status").equalsIgnoreCase("rejected")) {
            layoutPendingApproval.setVisibility(View.VISIBLE);

            String rejectReason = "";
            if (meetRow.hasField("config_json")) {
                JSONObject config = meetRow.getJSON("config_json");
                if (config != null && config.has("reject_reason")) {
                    rejectReason = config.getString("reject_reason");
                }
            }
            if (rejectReason.equalsIgnoreCase("")) {
                rejectReason = "Meet is Rejected. Kindly update budget and try again or contact Manager.";
            }
            textPendingApproval.setText(rejectReason);
        } else {
            layoutPendingApproval.setVisibility(View.GONE);
        }


        // A date-only planned_date of 10 characters (yyyy-MM-dd) gets a midnight time appended so
        // that it has the date-time form read below. The change is made on meetRow in memory only.
        if (meetRow.hasField("planned_date") && meetRow.getString("planned_date").length() == 10) {
            meetRow.put("planned_date", meetRow.getString("planned_date") + " 00:00:00");
        }


        try {
            plannedDate.setText(OEDate.getDisplayDateTime(meetRow.getLocalDateTime("planned_date")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Start and end rows appear only once those timestamps exist; startMeeting and endMeeting
        // write them. A parse failure is logged and leaves that row showing without text.
        if (meetRow.hasField("start_time")) {
            try {
                meetingStartTimeLayout.setVisibility(View.VISIBLE);
                meetingStartTime.setText(OEDate.getDisplayDateTime(meetRow.getLocalDateTime("start_time")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            meetingStartTimeLayout.setVisibility(View.GONE);
        }

        if (meetRow.hasField("end_time")) {
            try {
                meetingEndTimeLayout.setVisibility(View.VISIBLE);
                meetingEndTime.setText(OEDate.getDisplayDateTime(meetRow.getLocalDateTime("end_time")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            meetingEndTimeLayout.setVisibility(View.GONE);
        }

        name.setText(meetRow.getString("name"));

        meetingTypeTV.setText(meetRow.getString("type"));

        // The product category comes from the product_category field when present, otherwise from
        // config_json.prod_categ. The row is hidden when neither is set, or when the config id
        // matches no local category.
        if (meetRow.hasField("product_category")) {
            OEDataRow pc = new ProductCatagoryDB(mContext).select(meetRow.getInt("product_category"));
            if (pc != null) {
                productCategoryTV.setText(pc.getString("name"));
            }
            productCategorySelectLayout.setVisibility(View.VISIBLE);
        } else if (meetRow.hasField("config_json")) {
            JSONObject configObj = meetRow.getJSON("config_json");
            if (configObj != null && configObj.has("prod_categ")) {
                productCategorySelectLayout.setVisibility(View.VISIBLE);
                OEDataRow pc = new ProductCatagoryDB(mContext).select(configObj.getInt("prod_categ"));
                if (pc != null) {
                    productCategoryTV.setText(pc.getString("name"));
                } else {
                    productCategorySelectLayout.setVisibility(View.GONE);
                }
            } else {
                productCategorySelectLayout.setVisibility(View.GONE);
            }
        } else {
            productCategorySelectLayout.setVisibility(View.GONE);
        }

        // The expected attendee count is shown only when it is positive. The same exp_attendees
        // value divides budget amounts into per-attendee shares in the budget card and the budget
        // popup.
        if (meetRow.hasField("exp_attendees") && meetRow.getInt("exp_attendees") > 0) {
            expAttendees.setVisibility(View.VISIBLE);
            expAttendees.setText("Expected : " + meetRow.getString("exp_attendees"));
        } else {
            expAttendees.setVisibility(View.GONE);
        }

        // expense_json holds the inline expense list written by showExpensePickerPopup. Each entry
        // is copied into a row for the expenses card and its amount is added to totalExp. The
        // total text set from totalExp is replaced later in this method, when refreshExpenses runs
        // again and sums the SaleExpenseDB lines instead.
        if (meetRow.hasField("expense_json")) {
            JSONArray expenseArray = meetRow.getJSONArray("expense_json");
            double totalExp = 0;
            if (expenseArray != null && expenseArray.length() > 0) {
                meetExpenses = new ArrayList<>();
                for (int i = 0; i < expenseArray.length(); i++) {
                    JSONObject obj = expenseArray.getJSONObject(i);
                    OEDataRow row = new OEDataRow();
                    if (obj.has("type")) {
                        row.put("type", obj.getString("type"));
                    }
                    if (obj.has("amount")) {
                        row.put("amount", obj.getString("amount"));
                    }
                    totalExp += obj.getDouble("amount");
                    if (obj.has("companyShare")) {
                        row.put("companyShare", obj.getString("companyShare"));
                    }
                    if (obj.has("reimbursible")) {
                        row.put("reimbursible", obj.getBoolean("reimbursible"));
                    }
                    meetExpenses.add(row);
                }
            }
            if (meetExpenses.size() > 0) {
                refreshExpenses(meetExpenses, expenses);
                meetExpeseHeader.setVisibility(View.VISIBLE);
            } else {
                refreshExpenses(meetExpenses, expenses);
                meetExpeseHeader.setVisibility(View.GONE);
            }
            if (totalExp > 0) {
                totalExpense.setText(MainActivity.currency_symbol + " " + totalExp);
            } else {
                totalExpense.setText(MainActivity.currency_symbol + " 0");
            }
        }

        // Gift entries come from config_json.gift_json as a type and a quantity. When that array
        // is absent or empty, meetGifts keeps whatever it held before this load.
        if (meetRow.hasField("config_json")) {
            JSONObject configObj = meetRow.getJSON("config_json");

            if (configObj.has("gift_json")) {
                JSONArray giftArray = configObj.getJSONArray("gift_json");
                if (giftArray != null && giftArray.length() > 0) {
                    meetGifts = new ArrayList<>();
                    for (int i = 0; i < giftArray.length(); i++) {
                        JSONObject obj = giftArray.getJSONObject(i);
                        OEDataRow row = new OEDataRow();
                        if (obj.has("type")) {
                            row.put("type", obj.getString("type"));
                        }
                        if (obj.has("qty")) {
                            row.put("qty", obj.getString("qty"));
                        }
                        meetGifts.add(row);
                    }
                }
            }
            if (meetGifts.size() > 0) {
                refreshGifts(meetGifts, gifts);
                meetGiftHeader.setVisibility(View.VISIBLE);
            } else {
                refreshGifts(meetGifts, gifts);
                meetGiftHeader.setVisibility(View.GONE);
            }
        }

        // The attendee and prospect lists are captured once here. The click handlers set up below
        // keep these lists, so they reflect this load until LoadData runs again.
        final List<OEDataRow> attendees = new MeetAttendeesDB(mContext).selectRaw("role = 'attendee' and meeting_id = " + meetID);
        final List<OEDataRow> prospects = new MeetAttendeesDB(mContext).selectRaw("role = 'prospect' and meeting_id = " + meetID);

        if (meetRow.hasField("description")) {
            description.setText(meetRow.getString("description"));
        } else {
            description.setText("No Description Available.");
        }

        // The address is read from config_json.address. A missing config, an empty config string
        // or a config without an address shows Not Available.
        if (meetRow.hasField("config_json") && !meetRow.getString("config_json").equalsIgnoreCase("")) {
            JSONObject obj = new JSONObject(meetRow.getString("config_json"));
            if (obj.has("address")) {
                address.setText(obj.getString("address"));
            } else {
                address.setText("Not Available");
            }
        } else {
            address.setText("Not Available");
        }

        // Organiser name: the local user record for user_id, otherwise config_json.created_by,
        // otherwise NA. When config_json exists but has no created_by, the label keeps its earlier
        // text.
        if (meetRow.hasField("user_id")) {
            OEDataRow user = new ResUsersDB(mContext).select(meetRow.getM2ORecord("user_id").getID());
            if (user != null) {
                userName.setText(user.getString("user_name"));
            } else if (meetRow.hasField("config_json")) {
                JSONObject configObj = meetRow.getJSON("config_json");
                if (configObj != null) {
                    if (configObj.has("created_by")) {
                        userName.setText(configObj.getString("created_by"));
                    }
                } else {
                    userName.setText("NA");
                }
            } else {
                userName.setText("NA");
            }
        } else {
            userName.setText("NA");
        }
        if (meetRow.hasField("summary")) {
            minutesOfMeeting.setText(meetRow.getString("summary"));
        }
        if (meetRow.hasField("next_action_plan")) {
            nextActionPlan.setText(meetRow.getString("next_action_plan"));
        }

        // Filter for the attendee address book, taken from the meet type and defaulting to all.
        // finalSelectedMeetObj lets the anonymous handlers below read the same rules object.
        final String finalAttendeeType = selectedMeetObj != null && selectedMeetObj.has("attendee_type") ? selectedMeetObj.getString("attendee_type") : "all";
        final JSONObject finalSelectedMeetObj = selectedMeetObj;

        // The expense section is shown in both cases; only the filter forwarded to the category
        // picker differs.
        if(selectedMeetObj.has("allowed_expenses_config")){  allowed_expenses_config = selectedMeetObj.getString("allowed_expenses_config");
            expenseLayout.setVisibility(View.VISIBLE);
        } else {  allowed_expenses_config = "";
            expenseLayout.setVisibility(View.VISIBLE);
        }
        // The gift section appears only for meet types that define allowed_gifts. That
        // comma-separated list also fills the gift type choices in the picker.
        if(selectedMeetObj.has("allowed_gifts")){  giftLayout.setVisibility(View.VISIBLE);} else {  giftLayout.setVisibility(View.GONE); }

        // pendingImages feeds the started-meet branch near the end of this method. At 0 no add
        // tile is inserted and allowImageCapture turns false; with no positive max_images, a tile
        // is always inserted.
        if(selectedMeetObj.has("max_images") && selectedMeetObj.getInt("max_images")>0){
            List<OEDataRow> images = new MeetGalleryDB(mContext).selectRaw("meeting_id = " + meetID);
            maxImages = selectedMeetObj.getInt("max_images");
            pendingImages = maxImages - images.size();
            maxImagesIndicator.setText("(Allowed Images : "+pendingImages+"/"+maxImages+")");
            maxImagesIndicator.setVisibility(View.VISIBLE);
        } else {
            maxImagesIndicator.setVisibility(View.GONE);
        }
        if(selectedMeetObj.has("attendance_mandatory") && selectedMeetObj.getBoolean("attendance_mandatory")){ attendanceStrict=true; } else { attendanceStrict=false; }
        if(selectedMeetObj.has("image_mandatory") && selectedMeetObj.getBoolean("image_mandatory")){ imageUploadStrict=true; } else { imageUploadStrict=false; }
        if(selectedMeetObj.has("expense_mandatory") && selectedMeetObj.getBoolean("expense_mandatory")){ expenseMadatory=true; } else { expenseMadatory=false; }
        if(selectedMeetObj.has("capture_order_value") && selectedMeetObj.getBoolean("capture_order_value")){ inputOrderValue = true; }else{inputOrderValue=false;}
        // Visibility of the editing buttons by status. A cancelled meet hides them. Any other
        // status except completed shows them only to the meet's owner. A completed meet shows them
        // to the owner only within limit_days of the end time, and only if the type sets
        // allow_add_attendees. INVISIBLE keeps their space in the layout.
        if (meetRow.hasField("status") && meetRow.getString("status").equalsIgnoreCase("cancelled")) {
            meetActionLayout.setVisibility(View.INVISIBLE);
            addAttendees.setVisibility(View.INVISIBLE);
            addProspects.setVisibility(View.INVISIBLE);
            addExpenses.setVisibility(View.INVISIBLE);
            addGifts.setVisibility(View.INVISIBLE);
        } else if (meetRow.hasField("status") && !meetRow.getString("status").equalsIgnoreCase("completed")) {
            if (meetRow.getM2ORecord("user_id").getID() == OEUser.current(mContext).getUserId()) {
                addAttendees.setVisibility(View.VISIBLE);
                addProspects.setVisibility(View.VISIBLE);
                addExpenses.setVisibility(View.VISIBLE);
                addGifts.setVisibility(View.VISIBLE);
            } else {
                addAttendees.setVisibility(View.INVISIBLE);
                addProspects.setVisibility(View.INVISIBLE);
                addExpenses.setVisibility(View.INVISIBLE);
                addGifts.setVisibility(View.INVISIBLE);
            }
        } else if (meetRow.hasField("status") && meetRow.getString("status").equalsIgnoreCase("completed")) {
            int limitdays = 1;
            if (selectedMeetObj.has("limit_days")) {
                limitdays = selectedMeetObj.getInt("limit_days");
            }
            // limit_days defaults to 1 and is compared inclusively with dateDiff. With a limit of
            // 2, a dateDiff of 2 still allows additions and 3 does not.
            int dateDiff = OEDate.getIntervalFromDays(meetRow.getLocalDate("end_time"));
            if (dateDiff <= limitdays) {
                if (selectedMeetObj.has("allow_add_attendees") && selectedMeetObj.getBoolean("allow_add_attendees")) {
                    if (meetRow.getM2ORecord("user_id").getID() == OEUser.current(mContext).getUserId()) {
                        addAttendees.setVisibility(View.VISIBLE);
                        addProspects.setVisibility(View.VISIBLE);
                        addExpenses.setVisibility(View.VISIBLE);
                        addGifts.setVisibility(View.VISIBLE);
                    } else {
                        addAttendees.setVisibility(View.INVISIBLE);
                        addProspects.setVisibility(View.INVISIBLE);
                        addExpenses.setVisibility(View.INVISIBLE);
                        addGifts.setVisibility(View.INVISIBLE);
                    }
                } else {
                    addAttendees.setVisibility(View.INVISIBLE);
                    addProspects.setVisibility(View.INVISIBLE);
                    addExpenses.setVisibility(View.INVISIBLE);
                    addGifts.setVisibility(View.INVISIBLE);
                }
            } else {
                addAttendees.setVisibility(View.INVISIBLE);
                addProspects.setVisibility(View.INVISIBLE);
                addExpenses.setVisibility(View.INVISIBLE);
                addGifts.setVisibility(View.INVISIBLE);
            }
        } else {
            addAttendees.setVisibility(View.INVISIBLE);
            addProspects.setVisibility(View.INVISIBLE);
            addExpenses.setVisibility(View.INVISIBLE);
            addGifts.setVisibility(View.INVISIBLE);
        }

        // The cards are first drawn without attendance controls. The status block further down
        // draws the attendee card again with marking enabled for a started meet. Only the attendee
        // card passes true for showAddMembers, so only attendees get the guest controls.
        refreshAttendeeCard(attendees, mappedAttendees, attendeeCount, " attendee(s)", false, true);
        refreshAttendeeCard(prospects, mappedProspects, prospectCount, " prospect(s)", false, false);
        final List<OEDataRow> hosts = new MeetAttendeesDB(mContext).selectRaw("role = 'host' and meeting_id = " + meetID);
        refreshAttendeeCard(hosts, mappedHosts, hostCount, " sponsor(s)", false, false);

        // Unless the meet is held at a venue, the meet's single sponsor becomes the host that
        // influencer attendees are linked to. With zero or several sponsors, selectedHost keeps
        // whatever value it already had.
        if (finalSelectedMeetObj.has("location_config") && !finalSelectedMeetObj.getString("location_config").equalsIgnoreCase("venue")) {
            if (finalSelectedMeetObj.getString("location_config").equalsIgnoreCase("retailer")) {
                selectedHostType = "retailer";
                if (hosts.size() == 1 && hosts.get(0).hasField("partner_id")) {
                    selectedHost = hosts.get(0).getInt("partner_id");
                }
            } else if (finalSelectedMeetObj.getString("location_config").equalsIgnoreCase("project")) {
                selectedHostType = "project";
                if (hosts.size() == 1 && hosts.get(0).hasField("partner_id")) {
                    selectedHost = hosts.get(0).getInt("partner_id");
                }
            }
        }
        addAttendees.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens the address book for attendees, filtered by finalAttendeeType and
                    // given the current attendees. The returned rows go to createNewAttendees,
                    // which stores only the rows flagged new.
                    AddressBookPopup.getInstance(mContext).show("attendee", finalAttendeeType, true, true, true, "update", attendees, new BaseListCallBack() {
                        @Override
                        public void onCreateCallBack(List<OEDataRow> items, Bundle b) {
                            try {
                                createNewAttendees(items,meetID);
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        addProspects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens a form for a prospect who is not in the address book; the form creates
                    // the prospect record itself.
                    showAddURLeadPopup(mContext, meetID);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });

        // Drawn again here so the total reflects the SaleExpenseDB lines. After this, Add Expenses
        // depends only on whether the current user owns the meet, overriding the status rules
        // above. GONE removes it from the layout.
        refreshExpenses(meetExpenses, expenses);
        if (OEUser.current(mContext).getUserId() == meetRow.getM2ORecord("user_id").getID()) {
            addExpenses.setVisibility(View.VISIBLE);
        } else {
            addExpenses.setVisibility(View.GONE);
        }

        addExpenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The planned date seeds the picker. policy_id comes from the first expense
                    // policy mapping of the current user. With no mapping, lines.get(0) throws;
                    // the inner catch logs it and the picker is not shown.
                    String startDate = meetRow.getLocalDate("planned_date");
                    final ExpenseCategoryPicker picker = ExpenseCategoryPicker.getInstance(mContext, startDate, 0, "");
                    // When the picker's cart closes, the expense list is redrawn so that anything
                    // now in addExpenseLines is listed and the Submit button appears.
                    picker.setCartDismissAction(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            refreshExpenses(meetExpenses, expenses);
                            return null;
                        }
                    });
                    try {
                        bundle.putInt("userid", OEUser.current(mContext).getUserId());
                        List<OEDataRow> lines = new ExpenseUserMappingDB(mContext).selectRaw("user_id = " + OEUser.current(mContext).getUserId());
                        String policyId = lines.get(0).getM2ORecord("exp_policy_id").getValue();
                        
                                if (!allowed_expenses_config.equalsIgnoreCase("")) {
                                    bundle.putString("allowed_expenses_config", allowed_expenses_config);
                                }
                        bundle.putString("mode","meet");
                        bundle.putString("policy_id", policyId);
                        picker.show(mContext, bundle, addExpenseLines, 0, "", startDate);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        addGifts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    List<SpinnerObject> gifts = new ArrayList<>();

                    // Gift types come from the comma-split allowed_gifts string, each tagged with
                    // its position as id. For Pen,Bag the types are Pen with id 0 and Bag with id
                    // 1.
                    if (finalSelectedMeetObj.has("allowed_gifts") && finalSelectedMeetObj.getString("allowed_gifts").length() > 0) {
                        String[] arr = finalSelectedMeetObj.getString("allowed_gifts").split(",");
                        if (arr.length > 0) {
                            for (int i = 0; i < arr.length; i++) {
                                gifts.add(new SpinnerObject(i, arr[i]));
                            }
                        }
                    }
                    showGiftPickerPopup(mContext, meetRow, meetGifts, gifts);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // Minutes and next action plan are saved to MeetsDB whenever their field gains or loses
        // focus, so typed text is kept without an explicit save. endMeeting saves both again from
        // the fields.
        minutesOfMeeting.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                try {
                    OEValues vals = new OEValues();
                    vals.put("summary", minutesOfMeeting.getText().toString());
                    new MeetsDB(mContext).update(vals, meetID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        nextActionPlan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                try {

                    OEValues vals = new OEValues();
                    vals.put("next_action_plan", nextActionPlan.getText().toString());
                    new MeetsDB(mContext).update(vals, meetID);
                } catch (Exception e) { e.printStackTrace(); } }
        });
        // Status controls. Scheduled or approved: the owner sees Start and Cancel. Started:
        // minutes, next action and End are shown, and attendees are drawn again with marking on.
        // Completed: minutes and next action are shown read-only. Pending or rejected: the owner
        // can edit the budget, and a team lead who is not the owner can approve or reject a
        // pending meet. Add Budget starts hidden for every status.
        if (meetRow.hasField("status")) {
            addBudget.setVisibility(View.GONE);
            if (meetRow.getString("status").equalsIgnoreCase("scheduled") || meetRow.getString("status").equalsIgnoreCase("approved")) {
                momLayout.setVisibility(View.GONE);
                nextActionLayout.setVisibility(View.GONE);
                endMeet.setVisibility(View.GONE);
                if (meetRow.getM2ORecord("user_id").getID() == OEUser.current(mContext).getUserId() ) {
                    startMeet.setVisibility(View.VISIBLE);
                    cancelMeeting.setVisibility(View.VISIBLE);
                } else {
                    startMeet.setVisibility(View.GONE);
                    cancelMeeting.setVisibility(View.GONE);
                }
            } else if (meetRow.getString("status").equalsIgnoreCase("started")) {
                momLayout.setVisibility(View.VISIBLE);
                nextActionLayout.setVisibility(View.VISIBLE);
                minutesOfMeeting.setEnabled(true);
                nextActionLayout.setEnabled(true);
                endMeet.setVisibility(View.VISIBLE);
                startMeet.setVisibility(View.GONE);
                cancelMeeting.setVisibility(View.GONE);
                refreshAttendeeCard(attendees, mappedAttendees, attendeeCount, " attendee(s)", true, true);
            } else if (meetRow.getString("status").equalsIgnoreCase("completed")) {
                momLayout.setVisibility(View.VISIBLE);
                nextActionLayout.setVisibility(View.VISIBLE);
                endMeet.setVisibility(View.GONE);
                startMeet.setVisibility(View.GONE);
                cancelMeeting.setVisibility(View.GONE);
                minutesOfMeeting.setEnabled(false);
                nextActionPlan.setEnabled(false);
                refreshAttendeeCard(attendees, mappedAttendees, attendeeCount, " attendee(s)", false, true);

            } else  if (meetRow.getString("status").equalsIgnoreCase("pending") || meetRow.getString("status").equalsIgnoreCase("rejected")){
                momLayout.setVisibility(View.GONE);
                nextActionLayout.setVisibility(View.GONE);
                endMeet.setVisibility(View.GONE);
                startMeet.setVisibility(View.GONE);
                cancelMeeting.setVisibility(View.GONE);

                // The budget popup is given budgetsArray, so it starts from the stored lines;
                // saving sends the meet back to pending.
                if (meetRow.getM2ORecord("user_id").getID() == OEUser.current(mContext).getUserId() ) {
                    rejectMeet.setVisibility(View.GONE);
                    approveMeet.setVisibility(View.GONE);
                    addBudget.setVisibility(View.VISIBLE);
                    addBudget.setText("Update Budget");
                    addBudget.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {showBudgetPopup(mContext,budgetsArray,"");} catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                } else {
                    // A team lead sees approve and reject only while the meet is pending; a
                    // rejected meet shows neither.
                    if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                        if (meetRow.getString("status").equalsIgnoreCase("rejected")){
                            rejectMeet.setVisibility(View.GONE);
                            approveMeet.setVisibility(View.GONE);
                        }else {
                            rejectMeet.setVisibility(View.VISIBLE);
                            approveMeet.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        rejectMeet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rejectMeeting(mContext, meetID);
            }
        });
        // Approving sets the status to approved, records the approver as appr_by and the sum of
        // the budget lines as appr_bud in config_json, then uploads and redraws. Budget lines of
        // 600 and 400 give appr_bud 1000; with no budget lines, appr_bud is not written.
        approveMeet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vi) {
                BaseFragment.ShowAlertDialog(mContext, "Approve Meet?", "Are you sure you want to approve this meet?",
                        "Yes", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                OEValues vals = new OEValues();
                                vals.put("status", "approved");
                                try {
                                    // meetRow is updated in memory as well, so code reading it
                                    // before the reload already sees approved.
                                    meetRow.put("status", "approved");
                                    JSONObject configJson = new JSONObject();
                                    if (meetRow.hasField("config_json")) {
                                        configJson = meetRow.getJSON("config_json");
                                    }
                                    configJson.put("appr_by", OEUser.current(mContext).getUserId());
                                    if (budgetsArray.size() > 0) {
                                        double budgetValues = 0;
                                        for (OEDataRow map : budgetsArray) {
                                            budgetValues += map.getDouble("amount");
                                        }
                                        configJson.put("appr_bud", budgetValues);
                                    }
                                    vals.put("config_json", configJson);
                                    new MeetsDB(mContext).update(vals, meetID);
                                    sweetAlertDialog.dismiss();

                                    PerformAsyncTask(mContext, "Updating Meet..", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            MeetsDB.PerformUpload(mContext);
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            rejectMeet.setVisibility(View.GONE);
                                            approveMeet.setVisibility(View.GONE);
                                            LoadData();
                                            return null;
                                        }
                                    });
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }, "No", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        });
            }
        });
        // Budget card: each entry of config_json.budget is copied into budgetsArray and drawn as a
        // read-only row. Rows with per_attendee set show a share: an amount of 1200 with
        // exp_attendees 40 shows 30. The heading shows the sum of all amounts.
        if (meetRow.hasField("config_json")) {
            JSONObject config = meetRow.getJSON("config_json");
            if (config.has("budget")) {
                JSONArray budgetArray = config.getJSONArray("budget");
                if (budgetArray.length() > 0) {
                    budgetingLayout.setVisibility(View.VISIBLE);
                    mappedBudgets.removeAllViews();
                    totalBudget.setText("Budget : 0.0");
                    if (budgetArray.length() > 0) {
                        mappedBudgets.setVisibility(View.VISIBLE);
                        budgetsArray.clear();
                        double budgetVal = 0.0;
                        for (int i = 0; i < budgetArray.length(); i++) {
                            JSONObject map = budgetArray.getJSONObject(i);
                            if (map.has("amount")) {
                                budgetVal += map.getDouble("amount");
                            }
                            OEDataRow budgetItem = new OEDataRow();
                            budgetItem.put("type", map.getString("type"));
                            budgetItem.put("amount", map.getString("amount"));
                            if (map.has("name")) {
                                budgetItem.put("name", map.getString("name"));
                            }
                            if (map.has("per_attendee")) {
                                budgetItem.put("per_attendee", map.getBoolean("per_attendee"));
                            }
                            if (map.has("max_limit")) {
                                budgetItem.put("max_limit", map.getDouble("max_limit"));
                            }
                            if (map.has("amt_from_config")) {
                                budgetItem.put("amt_from_config", map.getBoolean("amt_from_config"));
                            }
                            budgetsArray.add(budgetItem);

                            // Each row is inflated from meet_budget_list_item, the same layout the
                            // budget popup uses. Here the amount field is disabled so the card
                            // stays read-only.
                            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
                            LinearLayout budgetlay = (LinearLayout) inflater.inflate(R.layout.meet_budget_list_item, null);
                            TextView budgetType = (TextView) budgetlay.findViewById(R.id.budgetType);
                            TextView perAttendee = (TextView) budgetlay.findViewById(R.id.perAttendee);

                            EditText amount = (EditText) budgetlay.findViewById(R.id.amount);
                            disableEditText(amount);
                            amount.setText(map.getString("amount"));
                            budgetType.setText(OEDataRow.capitalizeEveryWord(map.getString("name")));
                            if (map.has("per_attendee") && map.getBoolean("per_attendee")) {
                                if (map.has("amount")) {
                                    perAttendee.setText("" + MathHelper.roundConfig(map.getDouble("amount") / meetRow.getInt("exp_attendees") + ""));
                                } else {
                                    perAttendee.setText("NA");
                                }
                            } else {
                                perAttendee.setText("NA");
                            }
                            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            // Margins are in pixels, not dp, because setMargins takes raw values.
                            lparams.setMargins(12, 8, 12, 8);
                            budgetlay.setLayoutParams(lparams);

                            mappedBudgets.addView(budgetlay);
                        }
                        totalBudget.setText("Budget : " + budgetVal);
                    }
                } else {
                    budgetingLayout.setVisibility(View.GONE);
                }
            }
        }

        startMeet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startMeeting();
                } catch (Exception e) {
                    Toast.makeText(mContext, "Error starting the meet.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

        cancelMeeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    cancelMeetingPopup(mContext,meetID,finalSelectedMeetObj);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // Ending is refused while image_mandatory holds and the meet has no stored photo, or while
        // expense_mandatory holds and the meet has no expense that is not cancelled. Unmarked
        // attendees then trigger a prompt. By default the owner may end anyway. With
        // attendance_mandatory the prompt only informs. With verified attendance, the unmarked
        // attendees are marked absent and the meet ends.
        endMeet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if(imageUploadStrict && new MeetGalleryDB(mContext).selectRaw("meeting_id = " + meetID).size()==0){
                        BaseFragment.ShowAlertDialog(mContext, "Image Mandatory", "Kindly upload images to the meet before finishing the meet.");
                        return;
                    }
                    if( expenseMadatory && new SaleExpenseDB(mContext).selectRaw("state != 'cancelled' and resource_id = "+meetRow.getInt("id")+" and resource_type = 'Meet' order by expense_date desc").size()==0){
                        BaseFragment.ShowAlertDialog(mContext, "Expense Mandatory", "Kindly add expenses to the meet before finishing the meet.");
                        return;
                    }
                    // Both a database NULL and the text null count as unmarked attendance.
                    final List<OEDataRow> res = new MeetAttendeesDB(mContext).selectRaw("meeting_id = " + meetID + " and role = 'attendee' and (attendance is null or attendance is 'null')");
                    if (res.size() > 0) {
                        String message = "Attendance not marked for " + res.size() + " attendee(s). Are you sure you want to end meeting without marking attendance?";
                        String okBtn = "Yes";
                        if(attendanceStrict){
                            message = "Attendance not marked for " + res.size() + " attendee(s). Cannot complete Meet. Kindly mark attendance for all attendees before ending the meeting.";
                            okBtn = "OK";
                        }
                        // The verified-attendance message replaces the strict one when both rules
                        // are on.
                        if(verifedAttendence){
                            message = "Attendance not marked for " + res.size() + " attendee(s). Attendance will be marked absent for these attendees. \n\nAre you sure you want to proceed? ";
                            okBtn = "OK";
                        }
                        BaseFragment.ShowAlertDialog(mContext, "Attendance Not Marked!",
                                message,
                                okBtn, new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        try {
                                            // attendanceStrict is cleared here so that a verified
                                            // meet can end after marking absences. LoadData sets
                                            // it again from the config on the next load.
                                            if(verifedAttendence){ attendanceStrict=false;     if(res.size()>0){markAbsent(mContext,res);}}
                                            if(!attendanceStrict){  endMeeting();   LoadData();}
                                        } catch (Exception e) {
                                            throw new RuntimeException(e);
                                        }
                                        sweetAlertDialog.dismiss();
                                    }
                                }, "No", new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                    }
                                });
                    } else {
                        endMeeting();
                        LoadData();
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, "Error ending the meet.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

        // Tapping tile 0 while capture is allowed and the meet is not completed starts picking or
        // capturing a photo; any other tap opens the full image. The response listener handles a
        // chain: a picked image or the captured temp.jpg goes to cropping, and the crop result is
        // stored, appended to imagePaths and saved through syncImages.
        billsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                if((allowImageCapture && position==0) && !meetRow.getString("status").equalsIgnoreCase("completed")){
                    ((MainActivity) mContext).setResponseListener(new ResponseListener() {
                        @Override
                        public void ResultResponse(int requestCode, int resultCode, Intent data) throws IOException {
                            if (resultCode == Activity.RESULT_OK) {
                                // A gallery pick arrives as Crop.REQUEST_PICK; request code 1
                                // reads the captured temp.jpg. Both are sent to
                                // CameraHelper.beginCrop before any image is stored.
                                if (requestCode == Crop.REQUEST_PICK) {
                                    Uri imageUri = data.getData();
                                    CameraHelper.beginCrop(mContext, imageUri, 2);
                                } else if (requestCode == 1) {
                                    File temp = FileHelper.getLocalFile(mContext, "temp.jpg");
                                    if (temp.exists()) {
                                        CameraHelper.beginCrop(mContext, Uri.fromFile(temp), 2);
                                    } else {
                                        Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                                    }
                                } else if (requestCode == UCrop.REQUEST_CROP) {
                                    Bitmap resultImage = CameraHelper.handleCrop(data, 360);
                                    if (resultImage != null) {
                                        // The cropped bitmap is stored under a name built from the
                                        // current time in milliseconds (pc_ followed by the millis
                                        // and .jpg), so successive captures get distinct files.
                                        String path = "pc_" + (new Date().getTime()) + ".jpg";
                                        FileHelper.StoreImage(mContext, resultImage, path);
                                        OEDataRow local = new OEDataRow();
                                        local.put("local_path", path);

                                        imagePaths.add(local);
                                        galleryAdapter.setData(imagePaths);
                                        galleryAdapter.notifyDataSetChanged();
                                        // Four columns: the grid height is recomputed so the new
                                        // tile is visible without the grid scrolling.
                                        setGridViewHeightBasedOnChildren(billsGridView, 4);

                                        try {
                                            syncImages(mContext,imagePaths);
                                        } catch (Exception e) { throw new RuntimeException(e); }
                                    } else {
                                        Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                                    }
                                } else if (requestCode == 404) {
                                    Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(mContext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    CameraHelper.selectImage(mContext,true,false);
                } else {
                    // When no add tile was inserted, grid positions map straight onto stored
                    // images. This covers completed meets and meets whose quota is used up.
                    AddNewExpense.showFullImagePopup(mContext,imagePaths.get(position).getString("local_path"));
                }
            }
        });
        // Only a started meet gets the add tile at index 0, and only while the quota has room or
        // no quota is set.
        if (meetRow.hasField("status") && meetRow.getString("status").equalsIgnoreCase("started")) {
            if(maxImages>0) {
              if(pendingImages>0) {
                  imagePaths.add(new OEDataRow());
              } else { allowImageCapture=false; }
            } else {
                imagePaths.add(new OEDataRow());
            }
        }
        try {
            List<OEDataRow> images = new MeetGalleryDB(mContext).selectRaw("meeting_id = " + meetID);
            for (OEDataRow row : images) { imagePaths.add(row); }
        } catch (Exception e) { e.printStackTrace(); }

        String type = "new";
        // Photos are shown for started and completed meets. The adapter receives completed as its
        // type for a finished meet and new otherwise, together with allowImageCapture.
        if (meetRow.hasField("status") && (meetRow.getString("status").equalsIgnoreCase("started") || meetRow.getString("status").equalsIgnoreCase("completed"))) {
            imagesLayout.setVisibility(View.VISIBLE);
            if(meetRow.getString("status").equalsIgnoreCase("completed")){
                type="completed";
            }
        }
        // An empty list hides the photo section and leaves the grid's adapter as it was.
        if (imagePaths.size() > 0) {
            galleryAdapter = new MeetGalleryAdapter(mContext, imagePaths, true, type, allowImageCapture);
            billsGridView.setAdapter(galleryAdapter);
            setGridViewHeightBasedOnChildren(billsGridView, 4);
        } else {
            imagesLayout.setVisibility(View.GONE);
        }
        if (meetRow.hasField("status") && meetRow.getString("status").equalsIgnoreCase("completed") && meetID > 0) {
            share.setVisibility(View.VISIBLE);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // canShare starts true, so with strictVerifiedLeads off the report opens
                    // straight away.
                    boolean canShare = true;
                    String reason = "";

                        // each prospect must be marked lost, or converted into leads whose stage is won or lost
                        if(strictVerifiedLeads) {
                            try {
                                List<OEDataRow> prospects = new MeetAttendeesDB(mContext).selectRaw("role = 'prospect' and meeting_id = " + meetID);
                                // This default reason also covers a prospect without config_json,
                                // which stops the loop without setting a reason of its own. With
                                // at least one prospect, canShare starts false and each prospect
                                // examined can set it again.
                                reason = "Few prospect are not marked as lost or converted. Please update the prospect before you share the expense report.";
                                if (prospects.size() > 0) {
                                    canShare = false;
                                }
                                prospectLoop:
                                for (OEDataRow row : prospects) {
                                    if (row.hasField("config_json")) {
                                        JSONObject conf = row.getJSON("config_json");
                                        // A prospect passes when marked_lost or converted is
                                        // present. For a converted prospect, every lead created
                                        // from it is checked: a lead without a stage stops the
                                        // whole check, and a stage whose type is neither won nor
                                        // lost fails it. A converted flag of false, or converted
                                        // with no leads found, counts as a pass.
                                        if (conf != null && (conf.has("marked_lost") || conf.has("converted"))) {
                                            if (conf.has("converted") && conf.getBoolean("converted")) {
                                                List<OEDataRow> leads = new LeadsDB(mContext).selectRaw("prospect_id = " + row.getInt("id"));
                                                if (leads.size() > 0) {
                                                    for (OEDataRow rw : leads) {
                                                        if (!rw.hasField("stage_id")) {
                                                            canShare = false;
                                                            reason = "Lead " + rw.getString("name") + " Stage is not available. Please update the lead before you share the expense report.";
                                                            break prospectLoop;
                                                        }
                                                        reason = "Lead " + rw.getString("name") + " is not marked as lost or won. Please update the lead before you share the expense report.";
                                                        OEDataRow stage = new CrmStageDB(mContext).select(rw.getM2ORecord("stage_id").getID());
                                                        if (stage != null && stage.hasField("type")) {
                                                            if (stage.getString("type").equalsIgnoreCase("won") || stage.getString("type").equalsIgnoreCase("lost")) {
                                                                canShare = true;
                                                                reason = "";
                                                            } else {
                                                                canShare = false;
                                                                // This break leaves only the leads loop; the check
                                                                // just after it then ends the prospect loop as well.
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    if (!canShare) {
                                                        break;
                                                    }
                                                    // continue skips the canShare = true below, so the
                                                    // result from the leads is kept.
                                                    continue;
                                                }
                                            }
                                            canShare = true;
                                        } else {
                                            canShare = false;
                                            reason = "Prospect " + conf.getString("name") + " is not marked as lost or converted. Please update the prospect before you share the expense report.";
                                            break;
                                        }
                                    } else {
                                        canShare = false;
                                        break;
                                    }
                                }
                                if (!canShare) {
                                    BaseFragment.ShowAlertDialog(mContext, "Can not share details.", reason);
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }

                    if(canShare){
                        String terms = "";
                        if(finalSelectedMeetObj.has("terms")){
                            try { terms = finalSelectedMeetObj.getString("terms");} catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        // The print view receives the meet row, the number of attendees captured
                        // at load, the sponsor rows and the meet type's terms text.
                        MeetDetailsPrintWebView meetDetailsPrintWebView = new MeetDetailsPrintWebView(mContext, meetRow, attendees.size(), hosts, terms);
                        new AppScope(mContext).main().startChildFragment(meetDetailsPrintWebView, null, true);
                    }
                }
            });
        } else {
            share.setVisibility(View.GONE);
        }

    }

    /**
     * Writes attendance false to each given attendee, one update per row. The End flow uses it for
     * unmarked attendees of a verified-attendance meet.
     */
    private void markAbsent(Context mContext,List<OEDataRow> attendees) throws Exception {
        for(OEDataRow attendee:attendees)
        {
            OEValues attendance = new OEValues();
            attendance.put("attendance",false);
            new MeetAttendeesDB(mContext).update(attendance, attendee.getInt("id"));
        }
    }

    /**
     * Reject popup over a dimmed main frame. Confirming needs a non-blank comment. It then sets
     * the status to rejected, stores reject_reason and rej_by in the meet's config_json, uploads
     * and redraws. A blank comment only shows a toast and leaves the popup open.
     */
    private void rejectMeeting(final Context mContext, final int meetID){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dynamicRejectView = inflater.inflate(R.layout.reject_meet_popup, null);
        final PopupWindow rejectMeetPopup = new PopupWindow(dynamicRejectView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        final Button reject=dynamicRejectView.findViewById(R.id.reject);
        final ImageView closePopUp = dynamicRejectView.findViewById(R.id.closePopUp);
        final EditText rejectComments=dynamicRejectView.findViewById(R.id.rejectComments);

        reject.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                ShowAlertDialog(mContext, "Are you sure?", "Do you want to reject the meet?", "Yes",
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            try {
                                if(rejectComments.getText().toString().trim().length() > 0)
                                {
                                    OEValues reason = new OEValues();
                                    reason.put("status", "rejected");
                                    meetRow.put("status", "rejected");
                                    JSONObject rejectJson=new JSONObject();

                                    if(meetRow.hasField("config_json")){
                                        rejectJson=meetRow.getJSON("config_json");
                                    }
                                    // The untrimmed text is stored; trimming only decides whether
                                    // it counts as empty. Three spaces are refused, while a
                                    // comment with spaces around its words is stored with those
                                    // spaces.
                                    rejectJson.put("reject_reason", rejectComments.getText().toString());
                                    rejectJson.put("rej_by", OEUser.current(mContext).getUserId());
                                    reason.put("config_json", rejectJson);
                                    new MeetsDB(mContext).update(reason, meetID);
                                    Toast.makeText(mContext, "Meet is rejected.", Toast.LENGTH_SHORT).show();
                                    rejectMeetPopup.dismiss();
                                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);

                                    PerformAsyncTask(mContext, "Updating Meet..", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            MeetsDB.PerformUpload(mContext);
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            rejectMeet.setVisibility(View.GONE);
                                            approveMeet.setVisibility(View.GONE);
                                            LoadData();
                                            return null;
                                        }
                                    });
                                }
                                else
                                {
                                    Toast.makeText(mContext, "Comments are mandatory.", Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    "No", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    });
            }
        });

        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                rejectMeetPopup.dismiss();
            }
        });

        rejectMeetPopup.setFocusable(true);

        // Alpha 220 dims the main frame behind the popup. Every close path, including the dismiss
        // listener, sets it back to 0.
        scope.main().mainframe.getForeground().setAlpha(220);

        // Showing is posted to the drawer layout's message queue, so showAtLocation runs on a
        // later pass of the UI thread, once the current handler has returned.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                rejectMeetPopup.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        rejectMeetPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Form for a prospect not in the address book: lead type, partner sub-type, name, email and
     * mobile. Lead types come from the app settings' lead_create list, or a fixed five when that
     * key is missing. Choosing a type loads its partner types. On confirmation the prospect is
     * stored as an attendee with role prospect and attendance true, its details kept in
     * config_json, then uploaded and redrawn.
     */
    private void showAddURLeadPopup(final Context mContext, final int meetID) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dynamicView = inflater.inflate(R.layout.meet_add_lead_popup, null);
        final PopupWindow pw = new PopupWindow(dynamicView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ModifiedSearchableSpinner entityTypeSpinner = (ModifiedSearchableSpinner) dynamicView.findViewById(R.id.entityTypeSpinner);
        ModifiedSearchableSpinner leadTypeSpinner = (ModifiedSearchableSpinner) dynamicView.findViewById(R.id.leadTypeSpinner);
        final EditText name = (EditText) dynamicView.findViewById(R.id.name);
        final EditText email = (EditText) dynamicView.findViewById(R.id.email);
        email.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        final EditText mobile = (EditText) dynamicView.findViewById(R.id.mobile);
        // One-element arrays let the anonymous listeners below record the chosen type and id,
        // since Java lambdas and inner classes can only capture effectively final locals.
        final int selectedEntityID[] = new int[1];
        final String selectedEntity[] = new String[1];
        final List<SpinnerObject> leadTypes = new ArrayList<>();
        // Index 0 is a placeholder, so a selection counts only at a position above 0.
        leadTypes.add(new SpinnerObject("0", "Select a " + "Type."));
        try {
            OEDataRow appConf = new ApplicationDB(mContext).select().get(0);
            if (appConf.hasField("config_json")) {
                JSONObject jsonObject = new JSONObject(appConf.getString("config_json"));
                if(jsonObject.has("lead_create")){
                    // lead_create is read as a string and parsed again into an array. Types other
                    // than the five known ones are skipped, and the retailer entry shows the
                    // configurable label from LabelConfigModel.
                    JSONArray jsonArray = new JSONArray(jsonObject.getString("lead_create"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);

                        if (object.has("type")) {
                            if (object.getString("type").equalsIgnoreCase("influencer")) {
                                leadTypes.add(new SpinnerObject("Influencer", "Influencer"));
                            } else if (object.getString("type").equalsIgnoreCase("project")) {
                                leadTypes.add(new SpinnerObject("Project", "Project"));
                            } else if (object.getString("type").equalsIgnoreCase("retailer")) {
                                leadTypes.add(new SpinnerObject("Retailer", LabelConfigModel.Retailer));
                            } else if (object.getString("type").equalsIgnoreCase("supplier")) {
                                leadTypes.add(new SpinnerObject("Supplier", "Supplier"));
                            } else if (object.getString("type").equalsIgnoreCase("others")) {
                                leadTypes.add(new SpinnerObject("Others", "Others"));
                            }
                        }
                    }
                }
                else{
                    leadTypes.add(new SpinnerObject("Influencer", "Influencer"));
                    leadTypes.add(new SpinnerObject("Project", "Project"));
                    leadTypes.add(new SpinnerObject("Supplier", "Supplier"));
                    leadTypes.add(new SpinnerObject("Others", "Others"));
                    leadTypes.add(new SpinnerObject("Retailer", LabelConfigModel.Retailer));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, leadTypes);
        leadTypeSpinner.setAdapter(adapter);
        leadTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    // The selected spinner id, lowercased, is the lead type key; Retailer becomes
                    // retailer. It is used both to query PartnerTypeDB and as lead_type in the
                    // saved prospect.
                    selectedEntity[0] = leadTypes.get(position).getId().toString().toLowerCase();
                    List<SpinnerObject>  entitiesCategory = new ArrayList<>();
                    try {

                        List<OEDataRow> partnerTypes = new PartnerTypeDB(mContext).getPartnerTypes(selectedEntity[0]);

                        if (partnerTypes.size() > 0) {
                            entitiesCategory.add(new SpinnerObject(0, "Select a " + "Type."));
                            for (OEDataRow partnerType : partnerTypes) {
                                entitiesCategory.add(new SpinnerObject(partnerType.getInt("id"), partnerType.getString("name")));

                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if(entitiesCategory.size() > 0){
                        ArrayAdapter<SpinnerObject>  adapterCategory = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, entitiesCategory);
                        entityTypeSpinner.setAdapter(adapterCategory);
                    }
                    // The sub-type listener is attached again on every lead type change. Its
                    // placeholder at position 0 resets selectedEntityID to 0.
                    entityTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            if(i > 0){
                                selectedEntityID[0] = (int)entitiesCategory.get(i).getId();
                            }
                            else{
                                selectedEntityID[0] = 0;
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        LinearLayout cancel = (LinearLayout) dynamicView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                pw.dismiss();
            }
        });

        LinearLayout confirm = (LinearLayout) dynamicView.findViewById(R.id.confirm);
        confirm.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // Validation order: lead type, entity type, name, then mobile. Email is optional.
                // Each failure shows a toast and keeps the popup open.
                if (selectedEntity[0] != null && !selectedEntity[0].equalsIgnoreCase("")) {
                    if(selectedEntityID[0] == 0){
                        Toast.makeText(mContext, "Select a valid Entity Type..", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(name.getText().toString().equalsIgnoreCase("")){
                        Toast.makeText(mContext, "Select a Name..", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(mobile.getText().toString().equalsIgnoreCase("")){
                        Toast.makeText(mContext, "Select a valid Mobile number..", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ShowAlertDialog(mContext, "Add Prospect?", "Are you sure you want to add this prospect?", "Yes",
                        new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            OEValues attendee = new OEValues();
                            try {
                                attendee.put("role", "prospect");
                                attendee.put("meeting_id", meetID);
                                // The prospect has no linked entity. refreshAttendeeCard therefore
                                // reads its name, email and mobile from these config_json keys,
                                // and Convert to Lead reads lead_type and entity_id from them.
                                JSONObject config_json = new JSONObject();
                                config_json.put("name",name.getText().toString());
                                config_json.put("email",email.getText().toString());
                                config_json.put("mobile",mobile.getText().toString());
                                config_json.put("lead_type",selectedEntity[0]);
                                config_json.put("entity_id",selectedEntityID[0]);
                                attendee.put("config_json", config_json);
                                // Prospects added this way are marked present immediately.
                                attendee.put("attendance", true);
                                new MeetAttendeesDB(mContext).create(attendee);

                                sweetAlertDialog.dismiss();

                                PerformAsyncTask(mContext, "Syncing meet attendees...", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        MeetsDB.PerformUpload(mContext);
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        LoadData();
                                        return null;
                                    }
                                });
                                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                                pw.dismiss();
                            }catch (Exception e)
                            {
                                throw new RuntimeException(e);
                            }
                        }
                    },
                    "No", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                            pw.dismiss();
                        }
                    });
                } else {
                    Toast.makeText(mContext, "Select a valid " + "Lead Type..", Toast.LENGTH_SHORT).show();
                }

            }
        });

        pw.setFocusable(true);


        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                pw.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

    }

    /**
     * After confirmation, stores each picked row flagged new as an attendee of this meet. The
     * partner type comes from type or partner_type, and user is mapped to users. Users are linked
     * through user_id and other types through partner_id, preferring the row's id. Contact details
     * go into config_json under fixed keys. Choosing No only redraws.
     */
    private void createNewAttendees(final List<OEDataRow> attendees, final int meetID) {

        ShowAlertDialog(mContext, "Add attendees?", "Are you sure you want to add these new Attendees?", "Yes",
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        try {
                            for(OEDataRow attendee:attendees)
                            {
                                if (attendee.hasField("new") && attendee.getBoolean("new")) {
                                    OEValues vals = new OEValues();
                                    if(attendee.hasField("type")){
                                        vals.put("partner_type",attendee.getString("type"));
                                    }
                                    else if(attendee.hasField("partner_type")){
                                        vals.put("partner_type",attendee.getString("partner_type"));
                                    }

                                    String partner_type = vals.getString("partner_type");
                                    if (partner_type.equalsIgnoreCase("user")) {
                                        partner_type = "users";
                                    }

                                    // Users are stored in user_id and every other type in
                                    // partner_id. refreshAttendeeCard looks them up by the same
                                    // split.
                                    if (partner_type.equalsIgnoreCase("users")) {
                                        if(attendee.hasField("id")){
                                            vals.put("user_id", attendee.getInt("id"));
                                        }
                                        else if(attendee.hasField("partner_id")){
                                            vals.put("user_id", attendee.getInt("partner_id"));
                                        }
                                    } else {
                                        if(attendee.hasField("id")){
                                            vals.put("partner_id", attendee.getInt("id"));
                                        }
                                        else if(attendee.hasField("partner_id")){
                                            vals.put("partner_id", attendee.getInt("partner_id"));
                                        }
                                    }

                                    vals.put("meeting_id", meetID);
                                    vals.put("role", "attendee");

                                    // Attendees added to a completed meet are marked present, so
                                    // they count among the present attendees that
                                    // updateMeetVariance divides expenses by.
                                    if(meetRow.hasField("status") && meetRow.getString("status").equalsIgnoreCase("completed"))
                                    {
                                        vals.put("attendance", true);
                                    }
                                    JSONObject configJson = new JSONObject();
                                    if (attendee.hasField("partner_id")) {
                                        configJson.put("partner_id", attendee.getInt("partner_id"));
                                    }

                                    if (attendee.hasField("partner_type")) {
                                        configJson.put("partner_type", attendee.getString("partner_type"));
                                    }

                                    // Address-book rows name their fields differently by source:
                                    // email or user_email, name or user_name, mobile or
                                    // mobilenumber. They are stored under one key each.
                                    if(attendee.hasField("email")){
                                        configJson.put("email", attendee.getString("email"));
                                    }
                                    else if(attendee.hasField("user_email")){
                                        configJson.put("email", attendee.getString("user_email"));
                                    }

                                    if(attendee.hasField("code")) {
                                        configJson.put("code", attendee.getString("code"));
                                    }

                                    if(attendee.hasField("name")){
                                        configJson.put("name", attendee.getString("name"));
                                    }
                                    else if(attendee.hasField("user_name")){
                                        configJson.put("name", attendee.getString("user_name"));
                                    }

                                    if(attendee.hasField("mobile")){
                                        configJson.put("mobile", attendee.getString("mobile"));
                                    }
                                    else if(attendee.hasField("mobilenumber")){
                                        configJson.put("mobile", attendee.getString("mobilenumber"));
                                    }

                                    // Any recorded status other than scheduled, such as approved,
                                    // started or completed, marks the attendee as adhoc_attendee.
                                    if (meetRow.hasField("status") && !meetRow.getString("status").equalsIgnoreCase("scheduled"))
                                    {
                                        configJson.put("adhoc_attendee", true);
                                    }
                                    vals.put("config_json", configJson);
                                    new MeetAttendeesDB(mContext).create(vals);
                                    // Influencer attendees are linked as children of the meet's
                                    // single retailer or project host when the influencer-mapping
                                    // feature is on and a host is known. An existing parent-child
                                    // pair for the same ids is not created twice.
                                    if(vals.contains("partner_type")){
                                        if(vals.getString("partner_type").equalsIgnoreCase("influencer")){
                                            if((selectedHostType.equalsIgnoreCase("retailer") || selectedHostType.equalsIgnoreCase("project")) && ModulesConfig.IsInstalled("feature_map_meeting_influencers_to_entity", mContext) && selectedHost > 0){
                                                OEValues values = new OEValues();
                                                int id = 0;
                                                if (attendee.hasField("id")) {
                                                    id = attendee.getInt("id");
                                                } else if (attendee.hasField("partner_id")) {
                                                    id = attendee.getInt("partner_id");
                                                }
                                                values.put("child_id", id);
                                                values.put("parent_id", selectedHost);
                                                values.put("partner_type", "influencer");
                                                List<OEDataRow> checkRel = new ParentChildRelDB(mContext).selectRaw("parent_id = "+selectedHost+" and child_id = "+id);
                                                if(checkRel.size() == 0){
                                                    new ParentChildRelDB(mContext).create(values);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            sweetAlertDialog.dismiss();

                            PerformAsyncTask(mContext, "Syncing meet attendees...", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    MeetsDB.PerformUpload(mContext);
                                    // Parent-child links are uploaded only while the mapping
                                    // feature is on, the same condition under which they are
                                    // created.
                                    if(ModulesConfig.IsInstalled("feature_map_meeting_influencers_to_entity", mContext)){
                                        new ParentChildRelDB(mContext).PerformUpload();
                                    }
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    LoadData();
                                    return null;
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                "No", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        try {
                            LoadData();
                            sweetAlertDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Completes the meet. It computes the variance from the current budget and expenses, then
     * writes end time, status, minutes, next action plan and the new config in one update. When
     * enabled, it copies typed order values into attendee configs. It saves new photos, then
     * uploads and replaces the back stack with the meets list. The variance result is the whole
     * config_json, so other keys in it are kept.
     */
    private void endMeeting() throws Exception {

        final JSONObject configJson = updateMeetVariance(mContext, meetID);
        OEValues meetEnd = new OEValues();
        meetEnd.put("end_time", OEDate.getDate());
        meetEnd.put("status", "completed");
        meetEnd.put("summary", minutesOfMeeting.getText().toString());
        meetEnd.put("next_action_plan", nextActionPlan.getText().toString());
        meetEnd.put("config_json", configJson);
        new MeetsDB(mContext).update(meetEnd, meetID);

        if (inputOrderValue) {
            // Each typed value is stored as exp_order. An attendee without config_json gets a new
            // one holding only that key, and ids with no local row are skipped.
            for (Map.Entry<Integer, String> i:orderValUpdate.entrySet())
            {
                int attendeeId=i.getKey();
                OEValues configJsonValues=new OEValues();
                OEDataRow updatedAttendee=new MeetAttendeesDB(mContext).select(attendeeId);

                if(updatedAttendee!= null) {
                    if(updatedAttendee.hasField("config_json")) {
                        JSONObject attendeeJSON = updatedAttendee.getJSON("config_json");
                        attendeeJSON.put("exp_order",i.getValue());
                        configJsonValues.put("config_json",attendeeJSON);
                    }
                    else {
                        JSONObject newAttendeJSON = new JSONObject();
                        newAttendeJSON.put("exp_order",i.getValue());
                        configJsonValues.put("config_json",newAttendeJSON);
                    }
                    new MeetAttendeesDB(mContext).update(configJsonValues, attendeeId);
                }
            }


        }
        // Photos captured but not yet stored are saved before the final upload; rows that already
        // have an id are skipped.
        syncImages(mContext, imagePaths);

        PerformAsyncTask(mContext, "Syncing meets...", new Callable<String>() {
            @Override
            public String call() throws Exception {
                MeetsDB.PerformUpload(mContext);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Popping the whole back stack inclusively before opening MeetsList means Back
                // from the list does not return to the ended meet.
                new AppScope(mContext).main().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                new AppScope(mContext).main().startChildFragment(new MeetsList(), null, false);
                return null;
            }
        });
    }

    /**
     * Compares the meeting's budget with its recorded expenses, per expense type
     * and in total, and returns the meeting config with the variance figures added.
     */
    public static JSONObject updateMeetVariance(Context context, int meetId) throws Exception {
        // Without config_json the result is an empty object. Without a budget key the stored
        // config is returned unchanged. Either way, callers that save the result keep a consistent
        // config.
        JSONObject config = new JSONObject();
        JSONArray varianceByType = new JSONArray();
        // expenseTypes keeps first-seen order: budget types first, then expense types that have no
        // budget line.
        List<String> expenseTypes = new ArrayList<>();
        OEDataRow meet = new MeetsDB(context).select(meetId);
        HashMap<String, Double> budgetByType = new HashMap<>();
        HashMap<String, Double> expenseByType = new HashMap<>();
        if (meet.hasField("config_json")) {
            config = meet.getJSON("config_json");
            if (config.has("budget")) {
                try {
                    JSONArray budget = config.getJSONArray("budget");
                    double totalBudget = 0.0d;
                    for (int i = 0; i < budget.length(); i++) {
                        JSONObject budgetItem = budget.getJSONObject(i);
                        // Budget entries missing type or amount are skipped, and repeated types
                        // are summed: two food lines of 300 and 200 give a food budget of 500.
                        if (budgetItem.has("type") && budgetItem.has("amount")) {
                            String type = budgetItem.getString("type");
                            double amount = budgetItem.getDouble("amount");
                            if (!expenseTypes.contains(type)) {
                                expenseTypes.add(type);
                            }
                            if (budgetByType.containsKey(type)) {
                                budgetByType.put(type, Double.valueOf(budgetByType.get(type).doubleValue() + amount));
                            } else {
                                budgetByType.put(type, Double.valueOf(amount));
                            }
                            totalBudget += amount;
                        }
                    }
                    // Cancelled expenses are excluded. refreshExpenses and the mandatory-expense
                    // check on End use the same filter.
                    List<OEDataRow> expenses = new SaleExpenseDB(context).selectRaw("state != 'cancelled' and resource_id = " + meet.getInt("id").intValue() + " and resource_type = 'Meet' order by expense_date desc");
                    double totalExpense = 0.0d;
                    for (OEDataRow expense : expenses) {
                        if (expense.hasField("exp_type") && expense.hasField("amount")) {
                            String type = expense.getString("exp_type");
                            double amount = expense.getDouble("amount");
                            if (!expenseTypes.contains(type)) {
                                expenseTypes.add(type);
                            }
                            if (expenseByType.containsKey(type)) {
                                expenseByType.put(type, Double.valueOf(expenseByType.get(type).doubleValue() + amount));
                            } else {
                                expenseByType.put(type, Double.valueOf(amount));
                            }
                            totalExpense += amount;
                        }
                    }
                    // Expense per type is divided by the attendees marked present, while budget
                    // per type is divided by the expected attendees.
                    List<OEDataRow> presentAttendees = new MeetAttendeesDB(context).selectRaw("attendance = 'true' and role = 'attendee' and meeting_id = " + meetId);
                    for (String type : expenseTypes) {
                        JSONObject typeVariance = new JSONObject();
                        double typeBudget = 0.0d;
                        double budgetPerAttendee = 0.0d;
                        if (budgetByType.containsKey(type)) {
                            typeBudget = budgetByType.get(type).doubleValue();
                            int expectedAttendees = meet.getInt("exp_attendees").intValue();
                            // With zero expected attendees, budgetPerAttendee stays 0 and the
                            // variance for that type stays 0.
                            if (expectedAttendees > 0) {
                                budgetPerAttendee = typeBudget / expectedAttendees;
                            }
                        }
                        double typeExpense = 0.0d;
                        double expensePerAttendee = 0.0d;
                        // With nobody marked present, typeExpense and expensePerAttendee both stay
                        // 0 for every type, whatever was spent; totalExpense is still summed.
                        if (expenseByType.containsKey(type) && presentAttendees.size() > 0) {
                            typeExpense = expenseByType.get(type).doubleValue();
                            expensePerAttendee = typeExpense / ((double) presentAttendees.size());
                        }
                        double variance = 0.0d;
                        typeVariance.put("type", type);
                        typeVariance.put("bud_per_att", budgetPerAttendee);
                        typeVariance.put("t_bud", typeBudget);
                        typeVariance.put("exp_per_att", expensePerAttendee);
                        typeVariance.put("t_exp", typeExpense);
                        // Example: a food budget of 500 for 10 expected attendees is 50 per head,
                        // and food expense of 600 over 8 present is 75; (75 - 50) * 100 / 50 = 50.
                        // A type with expense but no budget line gets variance 0.
                        if (typeBudget > 0.0d && typeExpense > 0.0d && budgetPerAttendee > 0.0d) {
                            variance = ((expensePerAttendee - budgetPerAttendee) * 100.0d) / budgetPerAttendee;
                        }
                        typeVariance.put("variance", variance);
                        varianceByType.put(typeVariance);
                    }
                    config.put("var_by_type", varianceByType);
                    // Total variance ignores attendee counts. A budget of 1000 and expenses of
                    // 1250 give (1250 - 1000) * 100 / 1000 = 25. With no budget it is 0.
                    config.put("t_var", totalBudget > 0.0d ? ((totalExpense - totalBudget) * 100.0d) / totalBudget : 0.0d);
                    config.put("t_bud", totalBudget);
                    config.put("t_exp", totalExpense);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return config;
    }

    /**
     * Stamps start_time and sets the status to started locally, then uploads and redraws. The
     * redraw shows the started layout: minutes, End, attendance marking and the photo tile.
     */
    private void startMeeting() throws Exception {
        OEValues oEValues = new OEValues();
        oEValues.put("start_time", OEDate.getDate());
        oEValues.put("status", "started");
        new MeetsDB(mContext).update(oEValues, meetID);
        BaseFragment.PerformAsyncTask(mContext, "Syncing meets...", new Callable<String>() {
            @Override
            public String call() throws Exception {
                MeetsDB.PerformUpload(mContext);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                LoadData();
                return null;
            }
        });
    }

    /**
     * Redraws one card (attendees, prospects or sponsors) from scratch, one attendee_list_item per
     * row. appendHeader doubles as the card kind: only " attendee(s)" enables the order value
     * field. canMarkAttendance shows present/absent or the verification controls, and
     * showAddMembers shows the guests area. Reads meetRow and the flag fields, so LoadData must
     * have set them first.
     */
    private void refreshAttendeeCard(List<OEDataRow> attendeeOERows, LinearLayout membersSublayout, TextView countView, String appendHeader, boolean canMarkAttendance, boolean showAddMembers) throws Exception {
        if (attendeeOERows.size() > 0) {
            membersSublayout.setVisibility(View.VISIBLE);
        } else {
            membersSublayout.setVisibility(View.GONE);
        }
        membersSublayout.removeAllViews();
        // The count uses every row given: three prospects shows 3 prospect(s).
        countView.setText(attendeeOERows.size() + appendHeader);
        for (final OEDataRow row : attendeeOERows) {
            RelativeLayout attendeeLayout = (RelativeLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.attendee_list_item, null);
            TextView partnerName = (TextView) attendeeLayout.findViewById(R.id.partnerName);
            TextView partnerContact = (TextView) attendeeLayout.findViewById(R.id.partnerContact);
            TextView partnerEmail = (TextView) attendeeLayout.findViewById(R.id.partnerEmail);
            RadioGroup checkedGroup = (RadioGroup) attendeeLayout.findViewById(R.id.attendanceGroup);
            final RadioButton present = (RadioButton) attendeeLayout.findViewById(R.id.present);
            final RadioButton absent = (RadioButton) attendeeLayout.findViewById(R.id.absent);
            ImageView attendance = (ImageView) attendeeLayout.findViewById(R.id.attendance);
            LinearLayout attendanceLayout = (LinearLayout) attendeeLayout.findViewById(R.id.attendanceLayout);
            ImageView newIndicator = (ImageView) attendeeLayout.findViewById(R.id.newIndicator);
            LinearLayout membersDetailsLayout = (LinearLayout) attendeeLayout.findViewById(R.id.membersDetailsLayout);
            TextView addMembers = (TextView) attendeeLayout.findViewById(R.id.addMembers);
            TextView attendeeMembers = (TextView) attendeeLayout.findViewById(R.id.additionalMembersCount);
            LinearLayout orderValLayou = (LinearLayout) attendeeLayout.findViewById(R.id.expectedOrderValueLayout);
            final EditText orderVal = (EditText) attendeeLayout.findViewById(R.id.orderValue);
            final TextView convertToLead = (TextView) attendeeLayout.findViewById(R.id.convertToLead);
            final TextView markLost = (TextView) attendeeLayout.findViewById(R.id.markLost);
            LinearLayout verifiedAttendanceLayout = (LinearLayout) attendeeLayout.findViewById(R.id.verifiedAttendanceLayout);
            final TextView verifyAttendance = (TextView) attendeeLayout.findViewById(R.id.verifyAttendance);

            OEDataRow partnerRow = null;

            // The linked entity is looked up by partner_type. Users are found by user_id and leads
            // by lead_id; every other type by partner_id. An unknown type leaves partnerRow null,
            // and the row's own config_json supplies the details.
            if (row.hasField("partner_type")) {
                if (row.getString("partner_type").equalsIgnoreCase("influencer")) {
                    partnerRow = new InfluencersDB(mContext).select(row.getInt("partner_id").intValue());
                } else if (row.getString("partner_type").equalsIgnoreCase("project")) {
                    partnerRow = new ProjectsDB(mContext).select(row.getInt("partner_id").intValue());
                } else if (row.getString("partner_type").equalsIgnoreCase("retailer")) {
                    partnerRow = new RetailerDB(mContext).select(row.getInt("partner_id").intValue());
                } else if (row.getString("partner_type").equalsIgnoreCase("supplier")) {
                    partnerRow = new DistributorDB(mContext).select(row.getInt("partner_id").intValue());
                } else if (row.getString("partner_type").equalsIgnoreCase("contacts")) {
                    partnerRow = new ContactDB(mContext).select(row.getInt("partner_id").intValue());
                } else if (row.getString("partner_type").equalsIgnoreCase("users")) {
                    partnerRow = new ResUsersDB(mContext).select(row.getInt("user_id").intValue());
                } else if (row.getString("partner_type").equalsIgnoreCase("leads")) {
                    partnerRow = new LeadsDB(mContext).select(row.getInt("lead_id").intValue());
                }
            }

            // Attendees added locally carry their entity type directly and are flagged as new
            if (partnerRow == null && row.hasField("type")) {
                if (row.getString("type").equalsIgnoreCase("influencer")) {
                    partnerRow = new InfluencersDB(mContext).select(row.getInt("id").intValue());
                } else if (row.getString("type").equalsIgnoreCase("project")) {
                    partnerRow = new ProjectsDB(mContext).select(row.getInt("id").intValue());
                } else if (row.getString("type").equalsIgnoreCase("retailer")) {
                    partnerRow = new RetailerDB(mContext).select(row.getInt("id").intValue());
                } else if (row.getString("type").equalsIgnoreCase("supplier")) {
                    partnerRow = new DistributorDB(mContext).select(row.getInt("id").intValue());
                } else if (row.getString("type").equalsIgnoreCase("contacts")) {
                    partnerRow = new ContactDB(mContext).select(row.getInt("id").intValue());
                } else if (row.getString("type").equalsIgnoreCase("users")) {
                    partnerRow = new ResUsersDB(mContext).select(row.getInt("user_id").intValue());
                } else if (row.getString("type").equalsIgnoreCase("leads")) {
                    partnerRow = new LeadsDB(mContext).select(row.getInt("lead_id").intValue());
                }
                // The new flag set on the looked-up entity turns on the new indicator further
                // down.
                if (partnerRow != null) {
                    partnerRow.put("new", true);
                }
            }

            // The order value input appears only on the attendee card with capture_order_value on.
            // Text is kept in orderValUpdate under the attendee id. Clearing the field keeps the
            // earlier value, because empty text is ignored.
            if (appendHeader.equalsIgnoreCase(" attendee(s)") && inputOrderValue) {
                orderValLayou.setVisibility(View.VISIBLE);
                if (orderValUpdate.containsKey(row.getInt("id"))) {
                    orderVal.setText(orderValUpdate.get(row.getInt("id")));
                }
                orderVal.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (!s.toString().equalsIgnoreCase("")) {
                            try {
                                orderValUpdate.put(row.getInt("id"), s.toString());
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });

            } else {
                orderValLayou.setVisibility(View.GONE);
            }

            // For a completed meet, a saved exp_order replaces the input with read-only text;
            // without one the field is hidden. This overrides the choice made just above.
            if (meetRow.getString("status").equalsIgnoreCase("completed")) {
                if (row.hasField("config_json")) {
                    JSONObject json = row.getJSON("config_json");
                    if (json != null && json.has("exp_order")) {
                        orderValLayou.setVisibility(View.VISIBLE);
                        orderVal.setText(json.getString("exp_order"));
                        disableEditText(orderVal);
                    } else {
                        orderValLayou.setVisibility(View.GONE);
                    }
                } else {
                    orderValLayou.setVisibility(View.GONE);
                }
            }

            if (showAddMembers) {
                membersDetailsLayout.setVisibility(View.VISIBLE);
            } else {
                membersDetailsLayout.setVisibility(View.GONE);
            }

            // The add-guests link follows the Add Attendees button's visibility, so it appears
            // only where attendees may still be added. LoadData sets that button before it draws
            // the cards.
            if (showAddMembers && meetRow.hasField("status") && !meetRow.getString("status").equalsIgnoreCase("cancelled") && addAttendees.getVisibility() == View.VISIBLE) {
                addMembers.setVisibility(View.VISIBLE);
            } else {
                addMembers.setVisibility(View.GONE);
            }

            // The saved state is checked before the change listener is attached, so restoring it
            // does not write anything back.
            if (row.hasField("attendance")) {
                Boolean bool = Boolean.valueOf(row.getBoolean("attendance"));
                if (bool.booleanValue()) {
                    present.setChecked(true);
                } else {
                    absent.setChecked(true);
                }
            }

            // Each change updates the row in memory and in MeetAttendeesDB straight away, without
            // an upload here.
            checkedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    OEValues attendanceValues = new OEValues();
                    if (group.getCheckedRadioButtonId() == R.id.present) {
                        attendanceValues.put("attendance", true);
                        row.put("attendance", true);
                        present.setChecked(true);
                        absent.setChecked(false);
                    } else if (group.getCheckedRadioButtonId() == R.id.absent) {
                        attendanceValues.put("attendance", false);
                        row.put("attendance", false);
                        present.setChecked(false);
                        absent.setChecked(true);
                    }
                    try {
                        new MeetAttendeesDB(mContext).update(attendanceValues, row.getInt("id").intValue());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });

            // With verified attendance, an icon shows the recorded state and the verify link is
            // hidden once an answer is recorded. Otherwise only the icon image is chosen here; its
            // visibility is decided at the end of the loop.
            if (row.hasField("attendance")) {
                if (verifedAttendence) {
                    if (row.getBoolean("attendance")) {
                        attendance.setVisibility(View.VISIBLE);
                        attendance.setImageResource(R.drawable.ic_attendance_present);
                        verifyAttendance.setText("View Attendance Details");
                        verifyAttendance.setVisibility(View.GONE);
                        verifyAttendance.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                        verifyAttendance.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                Toast.makeText(mContext, "Show Survey details popup", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        attendance.setVisibility(View.VISIBLE);
                        attendance.setImageResource(R.drawable.ic_attendance_absent);
                        verifyAttendance.setVisibility(View.GONE);
                    }
                } else if (row.getBoolean("attendance")) {
                    attendance.setImageResource(R.drawable.ic_attendance_present);
                } else {
                    attendance.setImageResource(R.drawable.ic_attendance_absent);
                }
            }

            // Once a verification has been sent, the link reads Verification Sent and a tap
            // resends with isForce true. The unconditional listener set further down replaces this
            // one with a call that passes isForce false.
            if (row.hasField("config_json")) {
                JSONObject attendeeConfig = row.getJSON("config_json");
                if (attendeeConfig != null && attendeeConfig.has("att_verify_sent") && attendeeConfig.getBoolean("att_verify_sent")) {
                    verifyAttendance.setText("Verification Sent");
                    verifyAttendance.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    final OEDataRow finalPartnerRow2 = partnerRow;
                    verifyAttendance.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            triggerAttendeeVerification(mContext, row, true, verifyAttendance, finalPartnerRow2);
                        }
                    });
                }

            }

            attendeeMembers.setVisibility(View.GONE);

            // Guests come from config_json.members; entries without a name are skipped. The same
            // list feeds both the editable and the read-only guests popup.
            final List<OEDataRow> membersRows = new ArrayList<OEDataRow>();

            if (row.hasField("config_json")) {
                JSONObject json = row.getJSON("config_json");
                if (json != null && json.has("members")) {
                    JSONArray array = json.getJSONArray("members");
                    if (array.length() > 0) {
                        // Three stored guests show the text and 3 Additional Guest(s).
                        attendeeMembers.setText(" and " + array.length() + " Additional Guest(s)");
                        attendeeMembers.setVisibility(View.VISIBLE);
                    } else {
                        attendeeMembers.setVisibility(View.GONE);
                    }
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject memberProps = array.getJSONObject(i);
                        if (memberProps.has("name")) {
                            OEDataRow memberRow = new OEDataRow();
                            memberRow.put("name", memberProps.getString("name"));
                            if (memberProps.has("email")) {
                                memberRow.put("email", memberProps.getString("email"));
                            }
                            if (memberProps.has("phoneNumber")) {
                                memberRow.put("phoneNumber", memberProps.getString("phoneNumber"));
                            }
                            membersRows.add(memberRow);
                        }
                    }
                }
            }

            // The add link opens the guests popup in edit mode; tapping the guest count opens it
            // read-only.
            addMembers.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        showAddMembersPopup(mContext, row, membersRows, true);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });

            attendeeMembers.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        showAddMembersPopup(mContext, row, membersRows, false);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });

            attendeeMembers.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        showAddMembersPopup(mContext, row, membersRows, false);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });

            // Rows with no linked entity, such as prospects entered by hand, take name, contact
            // and email from their own config_json and get the prospect actions. Only rows that
            // have config_json are filled.
            if (partnerRow == null) {
                if (row.hasField("config_json")) {

                    if (row.hasField("new")) {
                        newIndicator.setVisibility(View.VISIBLE);
                    } else {
                        newIndicator.setVisibility(View.GONE);
                    }

                    final JSONObject finalConfigJson = row.getJSON("config_json");
                    if (finalConfigJson.has("name")) {
                        partnerName.setText(finalConfigJson.getString("name"));
                    }
                    if (finalConfigJson.has("mobile")) {
                        partnerContact.setText(finalConfigJson.getString("mobile"));
                    } else if (finalConfigJson.has("phone")) {
                        partnerContact.setText(finalConfigJson.getString("phone"));
                    }
                    if (finalConfigJson.has("email")) {
                        partnerEmail.setText(finalConfigJson.getString("email"));
                    }

                    Boolean isLead = Boolean.valueOf(false);
                    Boolean markedLost = Boolean.valueOf(false);

                    if (finalConfigJson.has("converted")) {
                        isLead = Boolean.valueOf(finalConfigJson.getBoolean("converted"));
                    }

                    if (finalConfigJson.has("marked_lost") && finalConfigJson.getBoolean("marked_lost")) {
                        markedLost = Boolean.valueOf(true);
                    }

                    // Convert to Lead shows for every prospect not yet converted. Mark Lost also
                    // needs strictVerifiedLeads and that the prospect is not already lost.
                    if (!isLead.booleanValue() && row.hasField("role") && row.getString("role").equalsIgnoreCase("prospect")) {
                        convertToLead.setVisibility(View.VISIBLE);
                    } else {
                        convertToLead.setVisibility(View.GONE);
                    }

                    if (strictVerifiedLeads && !isLead.booleanValue() && !markedLost.booleanValue() && row.hasField("role") && row.getString("role").equalsIgnoreCase("prospect")) {
                        markLost.setVisibility(View.VISIBLE);
                    } else {
                        markLost.setVisibility(View.GONE);
                    }

                    // Marking lost writes marked_lost into the attendee's config_json and redraws.
                    // No upload is started here.
                    markLost.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                BaseFragment.ShowAlertDialog(mContext, "Mark Lost?", "Are you sure you want to mark this Prospect Lost?", "Yes", new SweetAlertDialog.OnSweetClickListener() {
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        try {
                                            sweetAlertDialog.dismiss();
                                            JSONObject json = row.getJSON("config_json");
                                            json.put("marked_lost", true);
                                            OEValues values = new OEValues();
                                            values.put("config_json", json);
                                            new MeetAttendeesDB(mContext).update(values, row.getInt("id").intValue());
                                            LoadData();
                                        } catch (JSONException e) {
                                            throw new RuntimeException(e);
                                        } catch (Exception e2) {
                                            throw new RuntimeException(e2);
                                        }
                                    }
                                }, "No", new SweetAlertDialog.OnSweetClickListener() {
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                    }
                                });
                            }
                    });

                    // Opens the first lead-creation screen prefilled from the prospect's config,
                    // plus meeting_id and attendee_id so the lead can be tied back to this
                    // prospect. email is read with getString and must be present, while mobile,
                    // phone, entity_id and lead_type are optional.
                    convertToLead.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Bundle b = new Bundle();
                            try {
                                b.putString("name", finalConfigJson.getString("name"));
                                b.putString("email", finalConfigJson.getString("email"));
                                if (finalConfigJson.has("mobile")) {
                                    b.putString("mobile", finalConfigJson.getString("mobile"));
                                }
                                if (finalConfigJson.has("phone")) {
                                    b.putString("phone", finalConfigJson.getString("phone"));
                                }
                                if (finalConfigJson.has("entity_id")) {
                                    b.putInt("entity_id", finalConfigJson.getInt("entity_id"));
                                }
                                if (finalConfigJson.has("lead_type")) {
                                    b.putString("lead_type", finalConfigJson.getString("lead_type"));
                                }

                                b.putInt("meeting_id", meetID);
                                b.putInt("attendee_id", row.getInt("id"));
                                new AppScope(getActivity()).main().startDetailFragment(new LeadCreateStage1(), b);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });

                }
            } else if (partnerRow.hasField("name")) {
                partnerName.setText(partnerRow.getString("name"));
            } else if (partnerRow.hasField("user_name")) {
                partnerName.setText(partnerRow.getString("user_name"));
            }

            if (partnerRow != null) {
                if (partnerRow.hasField("new")) {
                    newIndicator.setVisibility(View.VISIBLE);
                } else {
                    newIndicator.setVisibility(View.GONE);
                }

                // The contact prefers mobile over phone. The email falls back to user_email, then
                // email_from, covering the field names used by user and lead records.
                if (partnerRow.hasField("mobile")) {
                    partnerContact.setText(partnerRow.getString("mobile"));
                } else if (partnerRow.hasField("phone")) {
                    partnerContact.setText(partnerRow.getString("phone"));
                }
                if (partnerRow.hasField("email")) {
                    partnerEmail.setText(partnerRow.getString("email"));
                } else if (partnerRow.hasField("user_email")) {
                    partnerEmail.setText(partnerRow.getString("user_email"));
                } else if (partnerRow.hasField("email_from")) {
                    partnerEmail.setText(partnerRow.getString("email_from"));
                }
            }

            // The verify link always ends up with this handler, which sends with isForce false.
            final OEDataRow finalPartnerRow3 = partnerRow;
            verifyAttendance.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    triggerAttendeeVerification(mContext, row, false, verifyAttendance, finalPartnerRow3);
                }
            });

            // Attendance controls appear only on attendee rows. A started meet shows radio buttons
            // or the verify layout, and a completed meet shows the icon or the verify layout.
            // Prospects and sponsors never show them.
            if (row.hasField("role") && row.getString("role").equalsIgnoreCase("attendee")) {
                if (canMarkAttendance) {
                    if (verifedAttendence) {
                        verifiedAttendanceLayout.setVisibility(View.VISIBLE);
                    } else {
                        attendanceLayout.setVisibility(View.VISIBLE);
                    }
                } else if (meetRow.getString("status").equalsIgnoreCase("completed")) {
                    if (verifedAttendence) {
                        verifiedAttendanceLayout.setVisibility(View.VISIBLE);
                    } else {
                        attendance.setVisibility(View.VISIBLE);
                    }
                } else {
                    attendance.setVisibility(View.GONE);
                    verifiedAttendanceLayout.setVisibility(View.GONE);
                }
            } else {
                verifiedAttendanceLayout.setVisibility(View.GONE);
                attendanceLayout.setVisibility(View.GONE);
                attendance.setVisibility(View.GONE);
            }

            membersSublayout.addView(attendeeLayout);
        }
    }

    /**
     * Asks the server's partner_meets generateMeetingURL for this meet's invite link, sending the
     * meet id, company key and company id. It turns the link into a Base64 QR code and, on
     * success, opens the share popup. The follow-up always shows a toast with either the success
     * text or the error text.
     */
    private void generateAndShareMeetInvite(final Context mContext, int meetID) {
        // success, successFinal and successHolder name the same one-element array, so the flag set
        // in the background step is the one the follow-up step reads.
        boolean[] success = new boolean[]{false};
        boolean[] successFinal = success;

        boolean[] successHolder = success;

        final int finalMeetID = meetID;
        // This starts as the success text and is replaced when the server gives no result or
        // answers with a msg other than "success". The second callable shows whatever it holds.
        String[] errorMsg = new String[]{"Invite fetched successfully.."};
        String[] finalErrorMsg = errorMsg;
        PerformAsyncTask(mContext, "Fetching Invite.", new Callable<String>() {
            @Override
            public String call() throws Exception {
                JSONObject params = new JSONObject();
                params.put("meet_id", finalMeetID);
                params.put("ckey", OEUser.current(mContext).getCompanyKey());
                MeetAttendeesDB meetAttendeesDB = new MeetAttendeesDB(mContext);
                params.put("cid", meetAttendeesDB.getCID());
                OdooSyncResponse syncResponse = new OdooSyncResponse();
                OdooResult result = null;
                result = new AppScope(mContext).getServerInstance()
                        .callCustomMethod("partner_meets", "generateMeetingURL", params, null, null, null, syncResponse
                        ).get().result;

                if (result != null && result.length() > 0) {
                    // Success requires results.msg to equal success, ignoring case. The URL is
                    // then read from results.data.url.
                    if (result.has("results") && result.getJSONObject("results").has("msg") && result.getJSONObject("results").getString("msg").equalsIgnoreCase("success")) {
                        successFinal[0] = true;
                        String meetingURL = result.getJSONObject("results").getJSONObject("data").getString("url");
                        qrCodeInvite = MeetsDetails.GenerateBase64QRCode(meetingURL);
                    } else {
                        finalErrorMsg[0] = "Error connecting to server. Kindly check with better internet connection or contact support number.";
                    }
                } else {
                    finalErrorMsg[0] = "Error connecting to server. Kindly check with better internet connection or contact support number.";
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                Toast.makeText(mContext, finalErrorMsg[0], Toast.LENGTH_SHORT).show();
                if (successHolder[0]) {
                    showMeetInviteSharePopup(mContext, qrCodeInvite);
                }
                return null;
            }
        });
    }

    /**
     * Full-screen popup showing the meet name, its date and the QR image, with a Share button. The
     * meet name must contain a dash: for Dealer Meet - Evening, the title is Dealer Meet and the
     * date line shows Evening. The share content is a screenshot of shareLayout.
     */
    private void showMeetInviteSharePopup(final Context mContext, String qrCodeInvite) throws IOException {
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.meet_invite_popup, null);
        PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        TextView meetingName = popupView.findViewById(R.id.meetingName);
        TextView meetingDate = popupView.findViewById(R.id.meetingDate);
        ImageView meetingQR = popupView.findViewById(R.id.meetingQR);

        Button shareImage = popupView.findViewById(R.id.shareImage);
        Bitmap[] shareableBitmap = new Bitmap[]{null};

        RelativeLayout shareLayout = popupView.findViewById(R.id.shareLayout);
        String meetTitle = meetRow.getString("name");
        String[] meetTitles = meetTitle.split("-");
        meetingName.setText(meetTitles[0].trim());
        meetingDate.setText(meetTitles[1].trim());
        meetingQR.setImageBitmap(Base64Helper.getBitmapImage(mContext, qrCodeInvite));
        // The screenshot is taken in a posted runnable because shareLayout has no width or height
        // until it has been laid out.
        shareLayout.post(new Runnable() {
            @Override
            public void run() {
                shareableBitmap[0] = ScreenshotHelper.getBitmapFromScrollView(shareLayout, shareLayout.getHeight(), shareLayout.getWidth());
            }
        });

        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri imageUri = FileHelper.getImageUri(mContext, shareableBitmap[0]);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // The screenshot is saved through FileHelper and shared as a PNG stream
                    // through the system chooser.
                    shareIntent.setType("image/png");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    startActivity(Intent.createChooser(shareIntent, "Share"));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        popupWindow.setFocusable(true);
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Encodes the text as a 300 by 300 pixel QR code using UTF-8 and a quiet-zone margin of 4. It
     * compresses the bitmap to PNG and returns it Base64 encoded with Android's DEFAULT flag,
     * which inserts line breaks. Returns an empty string when ZXing cannot encode the text.
     */
    public static String GenerateBase64QRCode(String ivite_code) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            Hashtable<EncodeHintType, Object> hintMap = new Hashtable<EncodeHintType, Object>();
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hintMap.put(EncodeHintType.MARGIN, 4);
            BitMatrix bitMatrix = multiFormatWriter.encode(ivite_code, BarcodeFormat.QR_CODE, 300, 300, hintMap);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] b = baos.toByteArray();
            return Base64.encodeToString(b, Base64.DEFAULT);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * After confirmation, asks the server's res_users sendMeetingInvitation to send the attendee a
     * verification link. The request carries the meet id, name and planned date, the entity's
     * phone, attendee id, company key and company id. On a success reply it records
     * att_verify_sent and its time in the attendee's config_json and uploads attendees. isForce
     * only changes the dialog wording.
     */
    private void triggerAttendeeVerification(final Context mContext, final OEDataRow row, boolean isForce, final TextView verifyAttendance, OEDataRow partnerRow) {
        String message = "Are you sure you want to send attendance verfication to this user and verify his presence?";
        String title = "Verfiy Attendance";
        if (isForce) {
            title = "Resend Verfication?";
            message = "Are you sure you want to send the attendance verfication again to this user and verify his presence?";
        }
        ShowAlertDialog(mContext, title, message, "Yes", new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                boolean[] success = new boolean[]{false};
                boolean[] successFinal = success;

                boolean[] successHolder = success;

                String[] errorMsg = new String[]{"Verfication link sent to linked phone number."};
                String[] finalErrorMsg = errorMsg;
                PerformAsyncTask(mContext, "Sending verification survey.", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        JSONObject params = new JSONObject();
                        // meetRow is read when the background step runs, so it reflects the latest
                        // LoadData.
                        params.put("meet_id", meetRow.getInt("id"));
                        params.put("name", meetRow.getString("name"));
                        params.put("planned_date", meetRow.getString("planned_date"));
                        // Mobile is preferred over phone. With no linked entity or neither field
                        // present, att_phone is left out of the request.
                        if (partnerRow != null && partnerRow.hasField("mobile"))
                            params.put("att_phone", partnerRow.getString("mobile"));
                        else if (partnerRow != null && partnerRow.hasField("phone"))
                            params.put("att_phone", partnerRow.getString("phone"));
                        params.put("attendee_id", row.getInt("id"));
                        params.put("ckey", OEUser.current(mContext).getCompanyKey());
                        MeetAttendeesDB meetAttendeesDB = new MeetAttendeesDB(mContext);
                        params.put("cid", meetAttendeesDB.getCID());
                        OdooSyncResponse syncResponse = new OdooSyncResponse();
                        OdooResult result = null;
                        result = new AppScope(mContext).getServerInstance()
                                .callCustomMethod("res_users", "sendMeetingInvitation", params, null, null, null, syncResponse
                                ).get().result;
                        if (result != null && result.length() > 0) {
                            if (result.has("results") && result.getJSONObject("results").has("msg") && result.getJSONObject("results").getString("msg").equalsIgnoreCase("success")) {
                                OEValues values = new OEValues();
                                JSONObject variance = new JSONObject();
                                if (row.hasField("config_json")) {
                                    variance = row.getJSON("config_json");
                                }
                                // Other keys in the attendee's config_json are kept; only the two
                                // verification keys are added or overwritten.
                                variance.put("att_verify_sent", true);
                                variance.put("att_verify_sent_time", OEDate.getDate());
                                values.put("config_json", variance);
                                //Saving verification status in attendee table.
                                new MeetAttendeesDB(mContext).update(values, row.getInt("id"));
                                new MeetAttendeesDB(mContext).PerformUpload();
                                successFinal[0] = true;
                            } else {
                                finalErrorMsg[0] = "Error connecting to server. Kindly check with better internet connection or contact support number.";
                            }
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        sweetAlertDialog.dismiss();
                        Toast.makeText(mContext, finalErrorMsg[0], Toast.LENGTH_SHORT).show();
                        // On success the link is relabelled, and its handler is rebound with
                        // isForce true, so the next tap asks to resend.
                        if (successHolder[0]) {
                            verifyAttendance.setText("Verification Sent");
                            verifyAttendance.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                            verifyAttendance.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    triggerAttendeeVerification(mContext, row, true, verifyAttendance, partnerRow);
                                }
                            });
                        }
                        return null;
                    }
                });
            }
        }, "No", new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });

    }

    /**
     * Redraws both expense areas. The first is the list of this meet's SaleExpenseDB lines plus
     * unsaved addExpenseLines, with a total of the saved lines. The second is the card of
     * meetExpenses rows from expense_json. Submit is shown while unsaved lines exist. The
     * meetExpenses and expenses parameters drive only the second card.
     */
    private void refreshExpenses(final List<OEDataRow> meetExpenses, LinearLayout expenses) throws Exception {
        List<OEDataRow> existingExpenses = new SaleExpenseDB(mContext).selectRaw("state != 'cancelled' and resource_id = " + meetRow.getInt("id") + " and resource_type = 'Meet' order by expense_date desc");
        // Saved lines of 250 and 150 give 400, shown after the currency symbol. Pending lines are
        // added to the list after this sum, so they are not counted.
        double totalExpenseAmount = 0;
        for (OEDataRow existingExpense : existingExpenses) {
            if (existingExpense.hasField("amount")) {
                totalExpenseAmount += existingExpense.getDouble("amount");
            }
        }
        totalExpense.setText(MainActivity.currency_symbol + " " + totalExpenseAmount);
        //Unsubmitted expense lines are listed with the saved ones.
        for (OEDataRow addExpenseLine : addExpenseLines) {
            existingExpenses.add(addExpenseLine);
        }

        // The toggle listener is attached again on each refresh; it only flips the list between
        // visible and gone.
        expandExpenses.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (expenseItemsRV.getVisibility() == View.VISIBLE) {
                    expenseItemsRV.setVisibility(View.GONE);
                } else {
                    expenseItemsRV.setVisibility(View.VISIBLE);
                }
            }});
        // An empty list leaves the earlier adapter in place.
        if (existingExpenses.size() > 0) {
            ExpenseDayListAdapter expenseDayListAdapter = new ExpenseDayListAdapter(mContext, expenseItemsRV, existingExpenses, totalExpense, "", true, OEDate.getLocalDay());
            expenseItemsRV.setAdapter(expenseDayListAdapter);
            expenseItemsRV.setVisibility(View.VISIBLE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            expenseItemsRV.setLayoutManager(layoutManager);
        }

        if (addExpenseLines.size() > 0) {
            submitExpenses.setVisibility(View.VISIBLE);
            submitExpenses.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Validation and filing run directly in the tap handler. Only the expense
                    // upload, the variance recalculation and the meet upload go through
                    // PerformAsyncTask.
                    boolean expenseSubmitted = submitExpenses(mContext, meetRow.getLocalDate("planned_date"));
                    if (expenseSubmitted) {
                        PerformAsyncTask(mContext, "Syncing Expense", new Callable<String>() {
                            @Override
                            public String call() throws Exception {

                                try {
                                    SaleExpenseService.performUpload(mContext);
                                    // The variance is recalculated after the expense upload, so
                                    // the new lines count. It is saved as the meet's config_json
                                    // and uploaded.
                                    JSONObject variance = updateMeetVariance(mContext, meetID);
                                    OEValues values = new OEValues();
                                    values.put("config_json", variance);
                                    //Saving variance in meet Table.
                                    MeetsDB meetsDB = new MeetsDB(mContext);
                                    meetsDB.update(values, meetID);
                                    MeetsDB.PerformUpload(mContext);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // The pending list is replaced with a new empty list before the
                                // redraw, so the submitted lines are not listed twice.
                                addExpenseLines = new ArrayList<>();
                                submitExpenses.setVisibility(View.GONE);
                                //On Success update the lines..
                                refreshExpenses(meetExpenses, MeetsDetails.this.expenses);
                                //Reload Fragment..
                                LoadData();
                                return null;
                            }
                        });
                    }
                }
            });
        }
        else {
            submitExpenses.setVisibility(View.GONE);
        }
        if (meetExpenses.size() > 0) {
            expenses.setVisibility(View.VISIBLE);
        } else {
            expenses.setVisibility(View.GONE);
        }
        // Rows are drawn from the meetExpenses parameter. A missing companyShare shows NA.
        expenses.removeAllViews();
        for (OEDataRow expense : meetExpenses) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout rowLyt = (LinearLayout) layoutInflater.inflate(R.layout.meet_expense_list_item, null);
            TextView expenseType = rowLyt.findViewById(R.id.expenseType);
            TextView amount = rowLyt.findViewById(R.id.amount);
            TextView companyShare = rowLyt.findViewById(R.id.companyShare);
            expenseType.setText(expense.getString("type"));
            amount.setText(expense.getString("amount"));
            if (expense.hasField("companyShare")){
                companyShare.setText(expense.getString("companyShare"));
            }
            else {
                companyShare.setText("NA");
            }
            expenses.addView(rowLyt);
        }
    }

    /**
     * Draws gift rows with the expense row layout, hiding the company share column and using the
     * amount column for the quantity. The whole container is hidden when there are no gifts.
     */
    private void refreshGifts(List<OEDataRow> meetGifts, LinearLayout gifts) throws Exception {
        if (meetGifts.size() > 0) {
            gifts.setVisibility(View.VISIBLE);
        } else {
            gifts.setVisibility(View.GONE);
        }
        gifts.removeAllViews();
        for (OEDataRow gift : meetGifts) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout rowLyt = (LinearLayout) layoutInflater.inflate(R.layout.meet_expense_list_item, null);
            TextView expenseType = rowLyt.findViewById(R.id.expenseType);
            TextView amount = rowLyt.findViewById(R.id.amount);
            TextView companyShare = rowLyt.findViewById(R.id.companyShare);
            companyShare.setVisibility(View.GONE);
            expenseType.setText(gift.getString("type"));
            amount.setText(gift.getString("qty"));

            gifts.addView(rowLyt);
        }
    }

    /**
     * Sizes the grid to show every row without scrolling, measuring the first tile and assuming
     * all tiles share its height. Up to one row's worth of items uses a single tile height; 9
     * items in 4 columns need 3 rows. Position 0 is measured, so callers only pass a grid whose
     * adapter has at least one item.
     */
    public void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int items = listAdapter.getCount();

        View listItem = listAdapter.getView(0, null, gridView);
        // measure(0, 0) passes UNSPECIFIED measure specs, so the tile reports its natural height.
        listItem.measure(0, 0);
        int rows;

        int itemHeight = listItem.getMeasuredHeight();

        if (items > columns) {
            float x = 1;

            // Integer division of items - 1, plus one row: 7 items in 3 columns give 6 / 3 = 2,
            // which makes 3 rows, and 6 items make 2.
            x = (items - 1) / columns;
            rows = (int) (x + 1);
            // The height is a whole number of tile heights, with no allowance for vertical spacing
            // between rows.
            totalHeight = itemHeight * rows;
        } else {
            totalHeight = itemHeight;
        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight;
        gridView.setLayoutParams(params);
    }

    /**
     * Popup for editing the inline expense list through MeetExpensePopupAdapter, starting with one
     * blank row when empty. Tapping OK closes the popup at once and leaves the confirmation dialog
     * to decide. Confirming keeps only rows with an amount above zero, writes them as expense_json
     * on the meet, then uploads and redraws.
     */
    public void showExpensePickerPopup(final Context context, OEDataRow meetRow, List<OEDataRow> selected, List<SpinnerObject> itemSpinnerObjects) throws Exception {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.meet_expense_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        TextView prodTitle = popupView.findViewById(R.id.productname);
        prodTitle.setText("Expenses");

        TextView addMore = popupView.findViewById(R.id.add_more_txv);
        TextView salesTarget = popupView.findViewById(R.id.current_stock);
        salesTarget.setVisibility(View.GONE);
        CheckBox discardChk = popupView.findViewById(R.id.discard_chk);
        LinearLayout mismatchLyt = popupView.findViewById(R.id.mismatch_lyt);
        discardChk.setChecked(true);
        LinearLayout pricecheckLyt = popupView.findViewById(R.id.pricecheck_lyt);
        pricecheckLyt.setVisibility(View.GONE);
        mismatchLyt.setVisibility(View.GONE);
        discardChk.setVisibility(View.GONE);

        List<OEDataRow> expenses = new ArrayList<>();
        if (selected.size() > 0) {
            expenses = selected;
        }

        RecyclerView expenseListView = popupView.findViewById(R.id.expense_list);
        final MeetExpensePopupAdapter meetExpensePopupAdapter = new MeetExpensePopupAdapter(expenses, context, itemSpinnerObjects);
        expenseListView.setAdapter(meetExpensePopupAdapter);
        expenseListView.setHasFixedSize(true); // to improve performance if changes in content do not change the child layout size in the RecyclerView
        expenseListView.setNestedScrollingEnabled(false); //To disable Nestedscrolling.
        meetExpensePopupAdapter.notifyDataSetChanged();
        expenseListView.setLayoutManager(new LinearLayoutManager(context));

        // meetExpenses is repointed at the adapter's list, so the confirm step reads the rows as
        // edited in the popup.
        meetExpenses = meetExpensePopupAdapter.getExpenses();
        if (meetExpenses.size() == 0) {
            OEDataRow expense = createNewExpense();
            meetExpenses.add(meetExpenses.size(), expense);
            meetExpensePopupAdapter.setData(meetExpenses);
        }

        addMore.setOnClickListener(new SingleClickListener() {
            public void onClicked(View view) {
                meetExpenses = meetExpensePopupAdapter.getExpenses();
                if (meetExpenses.size() > 0) {
                    OEDataRow expense = createNewExpense();
                    meetExpenses.add(meetExpenses.size(), expense);
                    meetExpensePopupAdapter.setData(meetExpenses);
                } else {
                    OEDataRow expense = createNewExpense();
                    meetExpenses.add(meetExpenses.size(), expense);
                    meetExpensePopupAdapter.setData(meetExpenses);
                }
            }
        });
        Button okButton = (Button) popupView.findViewById(R.id.okNumButton);
        okButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    ShowAlertDialog(mContext, "Confirm Add expeses?", "Are you sure you want to confirm these expenses?",
                            "YES", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    try {
                                        JSONArray expenseJSON = new JSONArray();
                                        for (OEDataRow expense : meetExpenses) {
                                            // Only amounts above zero are saved, so blank rows
                                            // from createNewExpense are dropped. A reimbursible
                                            // row must also carry companyShare; both are copied.
                                            if (expense.hasField("amount") && expense.getDouble("amount") > 0) {
                                                JSONObject expenseObject = new JSONObject();
                                                expenseObject.put("type", expense.getString("type"));
                                                expenseObject.put("amount", expense.getDouble("amount"));
                                                if (expense.hasField("reimbursible")) {
                                                    expenseObject.put("reimbursible", expense.getBoolean("reimbursible"));
                                                    expenseObject.put("companyShare", expense.getDouble("companyShare"));
                                                }
                                                expenseJSON.put(expenseObject);
                                            }
                                        }
                                        // expense_json is written to meetRow in memory and to
                                        // MeetsDB, so the redraw and later reads agree.
                                        meetRow.put("expense_json", expenseJSON);
                                        OEValues values = new OEValues();
                                        values.put("expense_json", expenseJSON);
                                        MeetsDB mdb = new MeetsDB(mContext);
                                        mdb.update(values, meetID);
                                        sweetAlertDialog.dismiss();
                                        PerformAsyncTask(mContext, "Updating Meet..", new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                MeetsDB.PerformUpload(mContext);
                                                return null;
                                            }
                                        }, new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                LoadData();
                                                return null;
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, "NO", new SweetAlertDialog.OnSweetClickListener() {
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                }
                            }
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Enter valid quantity", Toast.LENGTH_LONG).show();
                }
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        Button cancelButton = (Button) popupView.findViewById(R.id.cancelNumButton);
        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        popupWindow.setFocusable(true);
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Popup for editing gifts through MeetGiftPopupAdapter, offering the given gift types and
     * starting with one blank row when empty. Confirming keeps rows with a quantity above zero as
     * config_json.gift_json, keeping the config's other keys, on meetRow and in MeetsDB, then
     * uploads and redraws. Tapping OK closes the popup before the answer.
     */
    public void showGiftPickerPopup(Context context, OEDataRow meetRow, List<OEDataRow> giftList, List<SpinnerObject> giftTypes) throws Exception {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the custom layout/view
        View mcustomView = inflater.inflate(R.layout.meet_gift_popup, null);

        final int mHeight = RelativeLayout.LayoutParams.MATCH_PARENT;
        final int mWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;

        // Initialize a new instance of popup window
        final PopupWindow popupWindow = new PopupWindow(mcustomView, mHeight, mWidth);


        TextView fg_headerTxv = mcustomView.findViewById(R.id.productname);
        fg_headerTxv.setText("Gifts");

        TextView addTxt = mcustomView.findViewById(R.id.add_more_txv);

        TextView stockTv = mcustomView.findViewById(R.id.current_stock);
        stockTv.setVisibility(View.GONE);


        CheckBox disc_check = mcustomView.findViewById(R.id.discard_chk);
        disc_check.setChecked(true);

        LinearLayout mismatch_lyt = mcustomView.findViewById(R.id.mismatch_lyt);
        LinearLayout pricecheck_lyt = mcustomView.findViewById(R.id.pricecheck_lyt);
        pricecheck_lyt.setVisibility(View.GONE);
        mismatch_lyt.setVisibility(View.GONE);
        disc_check.setVisibility(View.GONE);

        List<OEDataRow> giftItems = new ArrayList<>();
        if (giftList.size() > 0) {
            giftItems = giftList;
        }
        RecyclerView giftRV = mcustomView.findViewById(R.id.gift_list);
        MeetGiftPopupAdapter prodAdapter = new MeetGiftPopupAdapter(giftItems, context, giftTypes);
        giftRV.setAdapter(prodAdapter);
        giftRV.setHasFixedSize(true);
        giftRV.setNestedScrollingEnabled(false);
        prodAdapter.notifyDataSetChanged();
        giftRV.setLayoutManager(new LinearLayoutManager(context));

        // meetGifts is repointed at the adapter's list so the confirm step reads the rows as
        // edited.
        meetGifts = prodAdapter.getGifts();

        if (meetGifts.size() == 0) {
            OEDataRow data = createNewGift();
            meetGifts.add(meetGifts.size(), data);

            prodAdapter.setData(meetGifts);
        }

        addTxt.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                meetGifts = prodAdapter.getGifts();

                if (meetExpenses.size() > 0) {
                    OEDataRow data = createNewGift();
                    meetGifts.add(meetGifts.size(), data);

                    prodAdapter.setData(meetGifts);
                } else {
                    OEDataRow data = createNewGift();
                    meetGifts.add(meetGifts.size(), data);

                    prodAdapter.setData(meetGifts);
                }

            }
        });
        Button okButton = mcustomView.findViewById(R.id.okNumButton);
        okButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {

                    ShowAlertDialog(mContext, "Confirm Add Gifts?", "Are you sure you want to confirm these Gifts?", "YES", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            try {
                                JSONArray gift_jsonArray = new JSONArray();
                                for (OEDataRow expenses : meetGifts) {
                                    // Only quantities above zero are saved, so the blank rows from
                                    // createNewGift are dropped.
                                    if (expenses.hasField("qty") && expenses.getDouble("qty") > 0) {

                                        JSONObject giftobj = new JSONObject();
                                        giftobj.put("type", expenses.getString("type"));
                                        giftobj.put("qty", expenses.getDouble("qty"));
                                        gift_jsonArray.put(giftobj);
                                    }
                                }
                                JSONObject config_json = new JSONObject();
                                if (meetRow.hasField("config_json")) {
                                    config_json = meetRow.getJSON("config_json");
                                }
                                config_json.put("gift_json", gift_jsonArray);
                                meetRow.put("config_json", config_json);

                                OEValues vals = new OEValues();
                                vals.put("config_json", config_json);
                                new MeetsDB(mContext).update(vals, meetID);
                                sweetAlertDialog.dismiss();
                                PerformAsyncTask(mContext, "Updating Meet..", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        MeetsDB.PerformUpload(mContext);
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        LoadData();
                                        return null;
                                    }
                                });

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, "NO", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();

                    Toast.makeText(context, "Enter valid quantity", Toast.LENGTH_LONG).show();
                }

                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        Button can_Button = mcustomView.findViewById(R.id.cancelNumButton);
        can_Button.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);

        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        // Show the popup window vertically centred over the drawer layout
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

    }

    /**
     * Lists an attendee's extra guests. With allow_edit false, OK and Add are hidden so the list
     * is read-only. Confirming keeps guests with a non-empty name, with phoneNumber and email when
     * present, as config_json.members on the attendee, then uploads through MeetsDB and redraws.
     */
    public void showAddMembersPopup(Context context, OEDataRow locRow, List<OEDataRow> membersList, boolean allow_edit) throws Exception {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the custom layout/view
        View mcustomView = inflater.inflate(R.layout.meet_expense_popup, null);

        final int mHeight = RelativeLayout.LayoutParams.MATCH_PARENT;
        final int mWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;

        // Initialize a new instance of popup window
        final PopupWindow popupWindow = new PopupWindow(mcustomView, mHeight, mWidth);


        TextView fg_headerTxv = mcustomView.findViewById(R.id.productname);
        fg_headerTxv.setText("Members");

        TextView addTxt = mcustomView.findViewById(R.id.add_more_txv);

        TextView stockTv = mcustomView.findViewById(R.id.current_stock);
        stockTv.setVisibility(View.GONE);


        CheckBox disc_check = mcustomView.findViewById(R.id.discard_chk);
        disc_check.setChecked(true);

        LinearLayout mismatch_lyt = mcustomView.findViewById(R.id.mismatch_lyt);
        LinearLayout pricecheck_lyt = mcustomView.findViewById(R.id.pricecheck_lyt);
        pricecheck_lyt.setVisibility(View.GONE);
        mismatch_lyt.setVisibility(View.GONE);
        disc_check.setVisibility(View.GONE);

        // The caller's list is used when it has entries; otherwise a fresh list starts with one
        // blank guest.
        List<OEDataRow> expList = new ArrayList<>();
        if (membersList.size() > 0) {
            expList = membersList;
        }
        RecyclerView expRV = mcustomView.findViewById(R.id.expense_list);
        MeetAttendeesMembersPopupAdapter prodAdapter = new MeetAttendeesMembersPopupAdapter(expList, context, allow_edit);
        expRV.setAdapter(prodAdapter);
        expRV.setHasFixedSize(true);
        expRV.setNestedScrollingEnabled(false);
        prodAdapter.notifyDataSetChanged();
        expRV.setLayoutManager(new LinearLayoutManager(context));

        List<OEDataRow> existingMembers = prodAdapter.getMembers();

        if (existingMembers.size() == 0) {
            OEDataRow data = createNewMember();
            existingMembers.add(existingMembers.size(), data);

            prodAdapter.setData(existingMembers);
        }

        addTxt.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                OEDataRow data = createNewMember();
                existingMembers.add(existingMembers.size(), data);

                prodAdapter.setData(existingMembers);
            }
        });
        Button okButton = mcustomView.findViewById(R.id.okNumButton);
        okButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {

                    ShowAlertDialog(mContext, "Confirm Add Member?", "Are you sure you want to confirm these Members?", "YES", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            try {
                                JSONArray exp_jsonArray = new JSONArray();
                                for (OEDataRow expenses : existingMembers) {
                                    // A guest with an empty name is dropped, so blank rows added
                                    // with Add are not saved.
                                    if (expenses.hasField("name") && !expenses.getString("name").equalsIgnoreCase("")) {
                                        JSONObject expobj = new JSONObject();

                                        expobj.put("name", expenses.getString("name"));
                                        if (expenses.hasField("phoneNumber"))
                                            expobj.put("phoneNumber", expenses.getString("phoneNumber"));
                                        if (expenses.hasField("email"))
                                            expobj.put("email", expenses.getString("email"));
                                        exp_jsonArray.put(expobj);
                                    }
                                }
                                JSONObject config_json = new JSONObject();
                                if (locRow.hasField("config_json")) {
                                    config_json = locRow.getJSON("config_json");
                                }
                                // Keeps the attendee's other config keys and replaces only
                                // members.
                                config_json.put("members", exp_jsonArray);

                                OEValues vals = new OEValues();
                                vals.put("config_json", config_json);
                                new MeetAttendeesDB(mContext).update(vals, locRow.getInt("id"));
                                PerformAsyncTask(mContext, "Updating Meet..", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        MeetsDB.PerformUpload(mContext);
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        LoadData();
                                        return null;
                                    }
                                });
                                sweetAlertDialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, "NO", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();

                    Toast.makeText(context, "Enter valid Name", Toast.LENGTH_LONG).show();
                }

                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        Button can_Button = mcustomView.findViewById(R.id.cancelNumButton);
        can_Button.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        // In read-only mode only the Cancel button remains to close the popup.
        if (!allow_edit) {
            okButton.setVisibility(View.GONE);
            addTxt.setVisibility(View.GONE);
        }
        popupWindow.setFocusable(true);

        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        // Show the popup window vertically centred over the drawer layout
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

    }

    /**
     * Blank row for the inline expense popup: empty type, zero amount and share, not reimbursible.
     * The confirm step drops it unless an amount above zero is entered.
     */
    private OEDataRow createNewExpense() {
        OEDataRow oeDataRowOrder = new OEDataRow();
        try {
            oeDataRowOrder.put("type", "");
            oeDataRowOrder.put("amount", 0);
            oeDataRowOrder.put("companyShare", 0);
            oeDataRowOrder.put("reimbursible", false);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return oeDataRowOrder;
    }

    /**
     * Blank gift row with an empty type and zero quantity; it is dropped on confirm unless a
     * quantity above zero is entered.
     */
    private OEDataRow createNewGift() {
        OEDataRow oeDataRowOrder = new OEDataRow();
        try {
            oeDataRowOrder.put("type", "");
            oeDataRowOrder.put("qty", 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return oeDataRowOrder;
    }

    /**
     * Blank guest row with empty name, email and phone; it is dropped on confirm unless a name is
     * entered.
     */
    private OEDataRow createNewMember() {
        OEDataRow meetMembers = new OEDataRow();
        try {
            meetMembers.put("name", "");
            meetMembers.put("email", "");
            meetMembers.put("phoneNumber", "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return meetMembers;
    }

    /**
     * Offers the meet type's comma-separated cancel_reasons in a spinner; without that key the
     * spinner is empty and the reason stays empty. Submitting calls the server's partner_meet
     * cancel_meet with the meet id and the config including cancel_reason. Only a reply containing
     * Meet Cancelled marks the meet cancelled locally; otherwise a toast reports the failure.
     */
    private void cancelMeetingPopup(final Context mContext, final int meetID, JSONObject s_config) throws Exception {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Cleared on every open so that a reason from an earlier cancel attempt is not sent.
        selectedCancelReason = "";
        // Inflate the custom layout/view
        View mcustomView = inflater.inflate(R.layout.meeting_status_update,
                null);

        // Initialize a new instance of popup window
        final PopupWindow popupWindow = new PopupWindow(mcustomView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);


        Button submitBtn = mcustomView.findViewById(R.id.submit);

        TextView fg_headerTxv = mcustomView.findViewById(R.id.headingText);
        fg_headerTxv.setText("Cancel Meeting?");


        ModifiedSearchableSpinner meetStatusSpinner = mcustomView.findViewById(R.id.statusSpinner);
        final List<SpinnerObject> status = new ArrayList<>();
        if (s_config.has("cancel_reasons")) {
            String cancel_reasons = s_config.getString("cancel_reasons");
            String[] n_statusArray = cancel_reasons.split(",");
            if (n_statusArray.length > 0) {
                for (int i = 0; i < n_statusArray.length; i++) {
                    status.add(new SpinnerObject(i, n_statusArray[i]));
                }
            } else {
                status.add(new SpinnerObject(0, "Cancelled"));
            }
        }

        ArrayAdapter<SpinnerObject> statusAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, status);
        meetStatusSpinner.setAdapter(statusAdapter);

        meetStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectedCancelReason = status.get(pos).getValue();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowAlertDialog(mContext, "Cancel Meeting?", "Are you sure you want to cancel this meeting?", "Yes", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        try {
                            final JSONObject argObject = new JSONObject();
                            argObject.put("meet_id", meetID);

                            // The config sent is the meet's whole config_json with cancel_reason
                            // added. It is stored locally only after a successful reply.
                            JSONObject config_json = new JSONObject();
                            if (meetRow.hasField("config_json")) {
                                config_json = meetRow.getJSON("config_json");

                                config_json.put("cancel_reason", selectedCancelReason);
                                argObject.put("config", config_json);

                            } else {
                                config_json.put("cancel_reason", selectedCancelReason);
                                argObject.put("config", config_json);
                            }
                            final JSONObject finalConfigJSON = config_json;
                            final boolean[] is_successful = {true};
                            PerformAsyncTask(mContext, "Cancelling the Meet!", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    OdooSyncResponse onsResp = new OdooSyncResponse();

                                    if (new AppScope(mContext).getServerInstance().callCustomMethod("partner_meet", "cancel_meet", argObject, null, null, null, onsResp).get().result.toString().contains("Meet Cancelled")) {
                                        OEValues vals = new OEValues();
                                        vals.put("status", "cancelled");
                                        vals.put("config_json", finalConfigJSON);
                                        new MeetsDB(mContext).update(vals, meetID);
                                        is_successful[0] = true;

                                    } else {
                                        is_successful[0] = false;
                                    }
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    if (is_successful[0]) {
                                        LoadData();
                                    } else {
                                        Toast.makeText(mContext, "Failed to cancel the meet. Try again or contact support team.", Toast.LENGTH_SHORT).show();
                                    }
                                    return null;
                                }
                            });

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        sweetAlertDialog.dismiss();
                    }
                }, "No", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                });
                // The popup closes as soon as the confirmation dialog opens; choosing No does not
                // reopen it.
                popupWindow.dismiss();
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        // Show the popup window vertically centred over the drawer layout
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Checks each pending line in order and stops at the first problem, which is shown in an
     * alert. The checks are: zero amount; amount over max_claim_amount except for stay and per-km
     * travel; stay lines without dates, ending before they start, or above max times days; missing
     * bills; missing strict GST data. If all pass, it finds or creates the user's expense master
     * for mDate, files the lines and returns true. Any exception returns false.
     */
    private boolean submitExpenses(Context context, String mDate) {
        try {
            if (addExpenseLines.size() > 0) {
                String condition = "";
                for (OEDataRow addExpenseLine : addExpenseLines) {
                    // The amount is compared as a boxed Double with 0.0, so only an exact zero is
                    // refused.
                    if (addExpenseLine.getDouble("amount").equals(0.0)) {
                        condition = addExpenseLine.getString("name") + " Amount cannot be empty.";
                        break;


                    } else if (addExpenseLine.getString("exp_type").equalsIgnoreCase("travel") && addExpenseLine.hasField("perkm") && addExpenseLine.getDouble("perkm") > 0) {

                    } else if (addExpenseLine.getString("exp_type").equalsIgnoreCase("stay")) {

                    } else if (addExpenseLine.hasField("max_claim_amount") && (addExpenseLine.getDouble("max_claim_amount") > 0) && (addExpenseLine.getDouble("amount") > addExpenseLine.getDouble("max_claim_amount"))) {
                        condition = addExpenseLine.getString("name") + " Amount cannot be more than Maximum claim amount (" + MainActivity.currency_symbol + addExpenseLine.getDouble("max_claim_amount") + ").";
                        break;
                    }

                    if (addExpenseLine.getString("exp_type").equalsIgnoreCase("stay")) {
                        if (!addExpenseLine.hasField("expense_date")) {
                            condition = addExpenseLine.getString("name") + " - Start Date cant be empty.";
                            break;
                        }
                        long start_date_stay = OEDate.convertToDate(addExpenseLine.getString("expense_date")).getTime();
                        if (!addExpenseLine.hasField("end_date")) {
                            condition = addExpenseLine.getString("name") + " - End Date cant be empty.";
                            break;
                        }
                        long end_date_stay = OEDate.convertToDate(addExpenseLine.getString("end_date")).getTime();
                        if (start_date_stay > 0 && end_date_stay > 0) {
                            if (start_date_stay > end_date_stay) {
                                condition = addExpenseLine.getString("name") + " - End date cant be before state date.";
                                break;
                            }
                        }
                        if (addExpenseLine.hasField("max_claim_amount") && (addExpenseLine.getDouble("max_claim_amount") > 0)) {
                            // Stay limit example: if getDiffernceDays gives 3 days and
                            // max_claim_amount is 2000, up to 6000 is allowed, and 6500 is refused
                            // with 6000.0 shown as the limit.
                            double days = OEDate.getDiffernceDays(addExpenseLine.getString("expense_date"), addExpenseLine.getString("end_date"));
                            if (addExpenseLine.getDouble("amount") > (addExpenseLine.getDouble("max_claim_amount") * days)) {
                                condition = addExpenseLine.getString("name") + " Amount cannot be more than Maximum claim amount (" + MainActivity.currency_symbol + (addExpenseLine.getDouble("max_claim_amount") * days) + ").";
                                break;
                            }
                        }
                    }

                    // bill_mandatory needs at least one image in image_paths; a missing key and an
                    // empty list are refused alike.
                    if (addExpenseLine.hasField("bill_mandatory") && addExpenseLine.getBoolean("bill_mandatory")) {
                        if (!addExpenseLine.hasField("image_paths")) {
                            condition = "Kindly Upload Bills for " + addExpenseLine.getString("name") + ".";
                            break;
                        } else {
                            ArrayList<OEDataRow> images = (ArrayList<OEDataRow>) addExpenseLine.get("image_paths");
                            if (images.size() == 0) {
                                condition = "Kindly Upload Bills for " + addExpenseLine.getString("name") + ".";
                                break;
                            }
                        }
                    }

                    if (addExpenseLine.hasField("has_gst") && addExpenseLine.getBoolean("has_gst")) {
                        if (addExpenseLine.hasField("tax_type") && addExpenseLine.getString("tax_type").equalsIgnoreCase("strict_tax")) {
                            // Strict tax needs the invoice tax id, invoice date and invoice
                            // number, each present and non-empty.
                            if (!addExpenseLine.hasField("inv_tax_id") || addExpenseLine.getString("inv_tax_id").equalsIgnoreCase("") || !addExpenseLine.hasField("inv_date") || addExpenseLine.getString("inv_date").equalsIgnoreCase("") || !addExpenseLine.hasField("inv_no") || addExpenseLine.getString("inv_no").equalsIgnoreCase("")) {
                                condition = addExpenseLine.getString("name") + " GST Details cannot be empty.";
                                break;
                            }
                        }
                    }
                }
                if (condition.equalsIgnoreCase("")) {
                    // Reuse the user's expense master for this date, or create one
                    ExpenseMasterDB expenseMasterDB = new ExpenseMasterDB(context);
                    // The master is matched on the date part of mDate (its first ten characters)
                    // against the day of expense_date, for the current user. A new master takes
                    // its beat, travel type and class from the schedule dated today, with class a
                    // when none is found.
                    List<OEDataRow> rows = expenseMasterDB.selectRaw("strftime('%Y-%m-%d',expense_date) ='" + mDate.substring(0, 10) + "' and user_id = " + OEUser.current(context).getUserId());
                    if (rows.size() == 0) {
                        List<OEDataRow> scheduleRows = new BeatScheduleDB(context).selectRaw("schedule_date = '" + OEDate.getLocalDay() + "'");
                        int schedule_id = scheduleRows.size() > 0 ? scheduleRows.get(0).getInt("id") : 0;
                        int beat_id = 0;
                        if (schedule_id > 0) {
                            beat_id = new BeatScheduleDB(context).select(schedule_id).getM2ORecord("beat_plan_id").getID();
                        }
                        int travelId = 0;
                        String class_type = "A";
                        if (beat_id > 0) {
                            OEDataRow beatrow = new BeatPlanDB(context).select(beat_id);
                            if (beatrow.hasField("travel_type_id")) {
                                travelId = beatrow.getM2ORecord("travel_type_id").getID();
                            }
                            if (beatrow.hasField("class_type")) {
                                class_type = beatrow.getString("class_type").toUpperCase();
                            }
                        }
                        OEValues values = new OEValues();
                        values.put("name", OEUser.current(context).getName() + "'s Expense for " + OEDate.getDisplayDay(mDate));
                        values.put("user_id", OEUser.current(context).getUserId());
                        values.put("schedule_id", schedule_id);
                        values.put("beat_id", beat_id);
                        values.put("travel_type_id", travelId);
                        values.put("class_type", class_type.toLowerCase());
                        values.put("total_claim", 0);
                        values.put("total_approved", 0);
                        values.put("expense_date", mDate.substring(0, 10));
                        values.put("state", "new");
                        values.put("code", "code");
                        // The new master starts with zero claimed and approved totals.
                        // createExpenseLines then adds the claimed amounts.
                        expense_master_id = new ExpenseMasterDB(context).create(values);
                    } else {
                        expense_master_id = rows.get(0).getInt("id");
                    }
                    if (condition.equalsIgnoreCase("")) {
                        createExpenseLines(addExpenseLines);
                        return true;
                    } else {
                        ShowAlertDialog(context, "Can not raise Expense!!", condition);
                        return false;
                    }
                } else {
                    ShowAlertDialog(context, "Can not raise Expense!!", condition);
                    return false;
                }
            } else {
                Toast.makeText(context, "No new expenses to raise. Kindly add atleast one expense to submit.", Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Saves each line that has no id yet as a sale expense under expense_master_id, together with
     * its bill images. It then adds the claimed amounts to the master's total_claim. meetRow and
     * meetID must already be set. Lines that could not be stored are kept as the pending lines and
     * an exception is thrown.
     */
    private void createExpenseLines(List<OEDataRow> expense_list) {
        double totalClaim = 0;
        List<OEDataRow> failedLines = new ArrayList<>();
        for (OEDataRow expense : expense_list) {
            // Lines that already have an id are skipped and add nothing to the claim.
            if (!expense.hasField("id")) {
                long expense_id = 0;
                try {
                    HashMap<String, Object> map = expense.getmap();
                    OEValues values = new OEValues();
                    if (map.containsKey("name")) {
                        values.put("name", map.get("name"));
                    }
                    values.put("submitted_date", OEDate.getDate());
                    // Every line is filed under the master chosen by submitExpenses. A line
                    // without expense_date takes the meet's planned date.
                    values.put("master_id", expense_master_id);
                    if (map.containsKey("expense_date")) {
                        values.put("expense_date", map.get("expense_date"));
                    } else {
                        values.put("expense_date", meetRow.getLocalDate("planned_date"));
                    }
                    if (map.containsKey("company_tax_id")) {
                        values.put("company_tax_id", map.get("company_tax_id"));
                    }
                    if (map.containsKey("destJsonArray")) {
                        values.put("travel_path_locations", map.get("destJsonArray"));
                    }
                    if (map.containsKey("end_date")) {
                        values.put("end_date", map.get("end_date"));
                    }
                    if (map.containsKey("amount")) {
                        values.put("amount", map.get("amount"));
                    }
                    if (map.containsKey("salesman_id")) {
                        values.put("salesman_id", map.get("salesman_id"));
                    }
                    values.put("team_id", OEUser.current(mContext).getDefaultTeam());
                    if (map.containsKey("expense_line_id")) {
                        values.put("expense_line_id", map.get("expense_line_id"));
                    }
                    if (map.containsKey("expense_policy_id")) {
                        values.put("expense_policy_id", map.get("expense_policy_id"));
                    }
                    if (map.containsKey("travel_type")) {
                        values.put("travel_type", map.get("travel_type"));
                    }
                    if (map.containsKey("stay_type")) {
                        values.put("stay_type", map.get("stay_type"));
                    }
                    if (map.containsKey("allowance_type")) {
                        values.put("allowance_type", map.get("allowance_type"));
                    }
                    if (map.containsKey("exp_type")) {
                        values.put("exp_type", map.get("exp_type"));
                    }
                    if (map.containsKey("state_name")) {
                        values.put("state_name", map.get("state_name"));
                    }
                    if (map.containsKey("city")) {
                        values.put("city", map.get("city"));
                    }
                    if (map.containsKey("zip")) {
                        values.put("zip", map.get("zip"));
                    }
                    if (map.containsKey("end_state_name")) {
                        values.put("end_state_name", map.get("end_state_name"));
                    }
                    if (map.containsKey("end_city")) {
                        values.put("end_city", map.get("end_city"));
                    }
                    if (map.containsKey("end_zip")) {
                        values.put("end_zip", map.get("end_zip"));
                    }
                    if (map.containsKey("lat")) {
                        values.put("lat", map.get("lat"));
                    }
                    if (map.containsKey("long")) {
                        values.put("long", map.get("long"));
                    }
                    if (map.containsKey("area")) {
                        values.put("area", map.get("area"));
                    }
                    if (map.containsKey("zone")) {
                        values.put("zone", map.get("zone"));
                    }
                    if (map.containsKey("end_lat")) {
                        values.put("end_lat", map.get("end_lat"));
                    }
                    if (map.containsKey("end_long")) {
                        values.put("end_long", map.get("end_long"));
                    }
                    if (map.containsKey("end_area")) {
                        values.put("end_area", map.get("end_area"));
                    }
                    if (map.containsKey("end_zone")) {
                        values.put("end_zone", map.get("end_zone"));
                    }
                    values.put("state", "new");
                    values.put("app1_state", "pending");
                    values.put("app2_state", "pending");
                    if (map.containsKey("note")) {
                        values.put("note", map.get("note"));
                    }
                    if (map.containsKey("distance")) {
                        values.put("distance", map.get("distance"));
                    }
                    if (map.containsKey("app1_id")) {
                        values.put("app1_id", map.get("app1_id"));
                    }
                    if (map.containsKey("app2_id")) {
                        values.put("app2_id", map.get("app2_id"));
                    }
                    if (map.containsKey("inv_tax_id")) {
                        values.put("inv_tax_id", map.get("inv_tax_id"));
                    }
                    if (map.containsKey("has_gst")) {
                        values.put("has_gst", map.get("has_gst"));
                    }
                    if (map.containsKey("inv_no")) {
                        values.put("inv_no", map.get("inv_no"));
                    }
                    if (map.containsKey("inv_date")) {
                        values.put("inv_date", map.get("inv_date"));
                    }
                    // A companyShare value marks the line reimbursible in its config_json,
                    // together with the share.
                    if (map.containsKey("companyShare")) {
                        JSONObject mobConfig = new JSONObject();
                        mobConfig.put("reimbursible", true);
                        mobConfig.put("companyShare", map.get("companyShare"));
                        values.put("config_json", mobConfig);
                    }
                    // resource_id, resource_type Meet and the meet name tie the line to this meet.
                    // The expense list, the mandatory-expense check and the variance all query by
                    // resource_id and resource_type.
                    values.put("resource_id", meetID);
                    values.put("resource_type", "Meet");
                    values.put("resource_name", meetRow.getString("name"));
                    List<OEDataRow> images = new ArrayList<>();
                    if (expense.hasField("image_paths")) {
                        Iterator iterator = ((ArrayList) expense.get("image_paths")).iterator();
                        while (iterator.hasNext()) {
                            images.add((OEDataRow) iterator.next());
                        }
                    }

                    // bill_uploaded records whether the line carried any image, whether or not the
                    // images already had ids.
                    if (images.size() > 0) {
                        values.put("bill_uploaded", true);
                    } else {
                        values.put("bill_uploaded", false);
                    }
                    expense_id = new SaleExpenseDB(mContext).create(values);
                    // The amount is added once the line is stored.
                    totalClaim = totalClaim + expense.getDouble("amount");
                    // Bill images without an id are stored in ExpenseGalleryDB under the new
                    // expense id. Names use the index, so the second image ends in _1.
                    if (images.size() > 0) {
                        for (int i = 0; i < images.size(); i++) {
                            OEDataRow image = images.get(i);
                            if (!image.hasField("id")) {
                                OEValues image_values = new OEValues();
                                image_values.put("name", "Expense_image_" + OEDate.getDate() + "_" + i);
                                image_values.put("local_path", image.getString("local_path"));
                                image_values.put("expense_id", expense_id);
                                new ExpenseGalleryDB(mContext).create(image_values);
                            }

                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Only a line that was not stored stays pending.
                    if (expense_id == 0) failedLines.add(expense);
                }
            }
        }
        // The claim is added to the master's stored total_claim rather than replacing it: an
        // existing 500 plus new lines of 300 gives 800.
        OEValues values = new OEValues();
        try {
            OEDataRow master_row = new ExpenseMasterDB(mContext).select(Integer.parseInt("" + expense_master_id));
            if (master_row.hasField("total_claim")) {
                totalClaim = totalClaim + master_row.getDouble("total_claim");
                values.put("total_claim", totalClaim);
            } else {
                values.put("total_claim", totalClaim);
            }
            new ExpenseMasterDB(mContext).update(values, expense_master_id);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (failedLines.size() > 0) {
            addExpenseLines = failedLines;
            throw new RuntimeException("Failed to save " + failedLines.size() + " expense line(s).");
        }
    }

    /**
     * Makes a field display-only: not focusable, disabled, no cursor, no key listener and a
     * transparent background, so it reads like plain text.
     */
    private void disableEditText(EditText editText) {
        editText.setFocusable(false);
        editText.setEnabled(false);
        editText.setCursorVisible(false);
        editText.setKeyListener(null);
        editText.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Budget editor over prodList, which is edited in place. An empty list gets one zero line per
     * comma-separated entry of budgetTypes. Typing updates the line's amount and the total.
     * Confirming keeps lines with an amount above zero as config_json.budget, sets the status to
     * pending for approval, then uploads and redraws. Tapping OK closes the popup before the
     * answer.
     */
    public void showBudgetPopup(final Context context, final List<OEDataRow> prodList, String budgetTypes) throws Exception {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.meet_budget_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView totalBudget = (TextView) popupView.findViewById(R.id.totalBudget);
        TextView totalAttendees = (TextView) popupView.findViewById(R.id.totalAttendees);
        final LinearLayout budgetItems = (LinearLayout) popupView.findViewById(R.id.budgetItems);

        totalBudget.setText("Total Budget : 0");
        totalAttendees.setText("Expected Attendees : " + meetRow.getString("exp_attendees"));
        if (prodList.size() == 0) {
            String[] split = budgetTypes.split(",");
            for (String budgetType : split) {
                OEDataRow product = new OEDataRow();
                product.put("type", budgetType);
                product.put("amount", 0);
                prodList.add(product);
            }
        } else if (prodList.size() > 0) {
            double budAmount = 0;
            for (OEDataRow row : prodList) {
                if (row.hasField("amount"))
                    budAmount += row.getDouble("amount");
            }
            totalBudget.setText("Total Budget : " + budAmount);
        }

        for (final OEDataRow budget : prodList) {
            final LinearLayout prodEntryView = (LinearLayout) ((LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.meet_budget_list_item, null);
            TextView prodName = (TextView) prodEntryView.findViewById(R.id.budgetType);
            TextView prod_details = (TextView) prodEntryView.findViewById(R.id.perAttendee);
            final EditText amtEditText = (EditText) prodEntryView.findViewById(R.id.amount);

            amtEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (!s.toString().equalsIgnoreCase("")) {
                        if (budget.hasField("max_limit") && budget.getDouble("max_limit") > 0) {
                            double amt = Double.parseDouble(s.toString());
                            if (amt > budget.getDouble("max_limit")) {
                                ShowAlertDialog(mContext, "Exceeded Limit", "The Maximum allowed budget for this expense is " + budget.getDouble("max_limit"));
                                // Over-limit example: with max_limit 500, typing 750 shows an
                                // alert, stores 0 and resets the field. Setting the text runs this
                                // watcher again with 0, which recalculates the total.
                                budget.put("amount", "0");
                                amtEditText.setText("0");
                            } else {
                                budget.put("amount", s.toString());
                            }
                        } else
                            budget.put("amount", s.toString());
                    } else {
                        budget.put("amount", "0");
                    }

                    if (prodList.size() > 0) {
                        double budAmount = 0;
                        for (OEDataRow row : prodList) {
                            if (row.hasField("amount"))
                                budAmount += row.getDouble("amount");
                        }
                        totalBudget.setText("Total Budget : " + budAmount);
                    }

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
            // The watcher is attached before the initial text is set, so each line's stored amount
            // is written back into the row and the total is recalculated as the rows are drawn.
            amtEditText.setText(budget.getString("amount"));
            if (budget.hasField("amt_from_config") && budget.getBoolean("amt_from_config"))
                disableEditText(amtEditText);
            // Lines with a max_limit show it under the name, so the cap is visible before typing.
            String tokenText = OEDataRow.capitalizeEveryWord(budget.getString("name"));
            if (budget.hasField("max_limit")) {
                tokenText += "\n( Max : " + budget.getString("max_limit") + " )";
            }
            prodName.setText(tokenText);
            // A per-attendee line shows its amount divided by the expected attendees: 1200 over 40
            // shows 30.
            if (budget.hasField("per_attendee") && budget.getBoolean("per_attendee")) {
                if (budget.hasField("amount"))
                    prod_details.setText("" + MathHelper.roundConfig("" + budget.getDouble("amount") / meetRow.getInt("exp_attendees")));
                else
                    prod_details.setText("NA");
            } else
                prod_details.setText("NA");

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(12, 8, 12, 8);
            prodEntryView.setLayoutParams(lp);
            budgetItems.addView(prodEntryView);
        }

        Button okNumButton = (Button) popupView.findViewById(R.id.okNumButton);
        okNumButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    ShowAlertDialog(mContext, "Confirm Add Budget?", "Are you sure you want to confirm these expenses?",
                            "YES", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    try {
                                        JSONArray jsonArray = new JSONArray();
                                        for (OEDataRow row : prodList) {
                                            // Lines with zero amount are dropped, so a budget type
                                            // left at 0 disappears from the saved budget.
                                            if (row.hasField("amount") && row.getDouble("amount") > 0) {
                                                JSONObject prodBean = new JSONObject();
                                                prodBean.put("type", row.getString("type"));
                                                prodBean.put("amount", row.getDouble("amount"));
                                                if (row.hasField("name"))
                                                    prodBean.put("name", row.getString("name"));
                                                if (row.hasField("amt_from_config"))
                                                    prodBean.put("amt_from_config", row.getBoolean("amt_from_config"));
                                                if (row.hasField("per_attendee"))
                                                    prodBean.put("per_attendee", row.getBoolean("per_attendee"));
                                                if (row.hasField("max_limit"))
                                                    prodBean.put("max_limit", row.getDouble("max_limit"));
                                                jsonArray.put(prodBean);
                                            }
                                        }
                                        final OEValues values = new OEValues();
                                        JSONObject config = new JSONObject();
                                        if (meetRow.hasField("config_json")) {
                                            config = meetRow.getJSON("config_json");
                                        }
                                        config.put("budget", jsonArray);
                                        values.put("config_json", config);
                                        // Any budget change sends the meet back to pending, which
                                        // shows the approval banner and, for a team lead, the
                                        // approve and reject buttons.
                                        values.put("status", "pending");
                                        meetRow.put("status", "pending");
                                        MeetsDB meetsDB = new MeetsDB(mContext);
                                        meetsDB.update(values, meetID);

                                        sDialog.dismiss();
                                        PerformAsyncTask(mContext, "Updating Meet..", new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                MeetsDB.PerformUpload(mContext);
                                                return null;
                                            }
                                        }, new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                LoadData();
                                                return null;
                                            }
                                        });
                                        updateBudgetCard();
                                        sDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, "NO", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            }
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Enter valid quantity", Toast.LENGTH_LONG).show();
                }
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        Button cancelNumButton = (Button) popupView.findViewById(R.id.cancelNumButton);
        cancelNumButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);

        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    private void updateBudgetCard() {

    }

    /**
     * Returns no drawer items.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Fixed title string for the screen.
     */
    @Override
    public String setFragmentTitle() {
        return "Meeting Details";
    }
}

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

/**
 * Fragment showing one meet, chosen by the int argument "id". It builds its own back-press
 * handling and extra menu buttons, and reloads through LoadData after syncs.
 */
public class MeetsDetails extends BaseFragment {

    Bundle bundle;
    View mView;


    int maxImages = 0, pendingImages = 0;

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
    LinearLayout share;

    String allowed_expenses_config;
    String qrCodeInvite;
    private String selectedCancelReason;

    private List<OEDataRow> meetExpenses = new ArrayList<>();
    private List<OEDataRow> meetGifts = new ArrayList<>();
    List<OEDataRow> addExpenseLines = new ArrayList<>();
    List<OEDataRow> budgetsArray = new ArrayList<>();
    List<OEDataRow> imagePaths = new ArrayList<>();
    HashMap<Integer, String> orderValUpdate = new HashMap<>();
    JSONArray varianceArray = new JSONArray();

    String selectedHostType = "";
    int selectedHost = 0;
    long expense_master_id = 0L;

    boolean attendanceStrict = false;
    boolean imageUploadStrict = false;
    boolean expenseMadatory = false;
    boolean allowImageCapture = true;
    boolean inputOrderValue = false;
    boolean verifedAttendence = false;

    boolean strictVerifiedLeads = false;

    OEDataRow meetRow;

    /**
     * Stays 0 when no "id" argument is passed; image storing and syncing below only run when this
     * is above 0.
     */
    int meetID = 0;

    private MeetGalleryAdapter galleryAdapter;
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

        bundle = getArguments();
        // Without an "id" key, meetID stays 0 and the screen is loaded without a meet id.
        if(bundle != null && bundle.containsKey("id")){
            meetID = bundle.getInt("id");
        }
        // A LoadData failure is only printed, so the inflated view is still returned, possibly
        // half filled.
        try {
            LoadData();
        }catch (Exception e){
            e.printStackTrace();
        }

        setHasOptionsMenu(true);
        // Built after LoadData. verifedAttendence is read only here, once, so the Share Invite
        // button is not added or removed later if the flag changes.
        SetAditionalMenuButton();
        // With no arguments there is no screen to return to, so back goes to the home fragment;
        // otherwise it does a normal back. Both branches pass null to clear this handler before
        // navigating.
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

    @Override
    public Object databaseHelper(Context mContext) throws Exception {
        // A new MeetsDB is made on every call.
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
                // The first callable syncs just this meet; the second calls LoadData so the screen
                // shows the synced data.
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

    @Override
    public void raiseSyncFinish(Context mContext, Intent data) {
        // requireNonNull throws if the intent carries no extras.
        if(Objects.requireNonNull(data.getExtras()).containsKey("status")){
            // Only these three statuses reload the screen; any other status is ignored.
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
     * For each entry after the first that has no "id" field, stores a gallery row for this meet
     * and starts its own gallery sync. Two new images start two syncs, each syncing the whole
     * gallery of the meet and calling LoadData. A list of zero or one entries does nothing.
     */
    private void syncImages(Context mContext, List<OEDataRow> imagePaths) throws Exception {
        // The first entry is skipped; only images without a server id are stored and synced
        if(imagePaths.size() > 1){
            for (int i=1; i<imagePaths.size(); i++){
                OEDataRow file = imagePaths.get(i);
                if(!file.hasField("id")){
                    OEValues values = new OEValues();
                    // The list index keeps names apart for images stored at the same date. For
                    // example, the entry at index 2 gets a name ending in "_2".
                    values.put("name","Meet_Image" + OEDate.getDate() + "_" + i);
                    values.put("local_path",file.getString("local_path"));
                    // With no meet id the image is neither stored nor synced, and nothing reports
                    // it.
                    if(meetID > 0){
                        values.put("meeting_id",meetID);
                        new MeetGalleryDB(mContext).create(values);
                        // The row is created before the task starts, so the sync can find it.
                        PerformAsyncTask(mContext, "Syncing Images..", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                List<Object> obj = new ArrayList<>();
                                // meetID is read when the task runs, not when it is queued.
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
}

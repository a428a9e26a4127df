package com.renroza.salesdiary.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.base.widgets.TouchImageView;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.products.ProductBrandDB;
import com.renroza.salesdiary.profiling.ProfilingService;
import com.renroza.salesdiary.profiling.ResultDB;
import com.renroza.salesdiary.profiling.SurveyQuestionList;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * Shows one task line of a task and lets the user complete, reject, skip or survey it. Each action
 * records a task activity, may log a beat activity for the retailer, then uploads and navigates
 * back.
 */
public class TaskDetails extends BaseFragment {

    TextView userName, taskType, startDate, instructions, outletName, endDate, statusValue, detailName, description, brandName;
    private ImageView billImage;
    LinearLayout brandLyt;
    LinearLayout addPhotoButton, confirm, discard, layoutSkip, startSurvey, buttonLayout, startDateLayout, activitiesList;
    private LinearLayout activitiesParentLayout, outletLayout;
    static String local_file_path = "";
    TextView txvStartSurvey;
    Bundle bundle;
    OEDataRow taskRow, taskLineRow;
    boolean backCalled = false;
    private String reject_local_file_path = "";
    private String selectedReasonName = "";
    private Integer selectedReasonID;
    /**
     * Used when the arguments carry no freqConfig. The values handled are "single",
     * "repeat_till_complete" and "recurring".
     */
    String freqConfig = "repeat_till_complete";
    /**
     * allowActivity comes from the arguments and can only be cleared later, in loadData.
     */
    boolean allowActivity = false;
    /**
     * These three defaults apply unless config_json on the task row overrides them.
     */
    boolean imageMandatory = true;
    boolean disableImage = false;
    boolean commentMandatory = true;
    List<OEDataRow> beatActivityType = new ArrayList<>();
    boolean unscheduled_visit;
    int visitID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path is static and shared by every instance, so it is cleared on each create;
        // otherwise an image captured for an earlier task would pass the image check in confirm.
        local_file_path = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.task_details, container, false);
        userName = layout.findViewById(R.id.userName);
        taskType = layout.findViewById(R.id.taskType);
        endDate = layout.findViewById(R.id.requestedDate);
        startDate = layout.findViewById(R.id.startDate);
        detailName = layout.findViewById(R.id.detailName);
        statusValue = layout.findViewById(R.id.statusValue);
        addPhotoButton = layout.findViewById(R.id.addPhotoButton);
        billImage = layout.findViewById(R.id.billImage);
        activitiesParentLayout = layout.findViewById(R.id.activitiesParentLayout);
        outletLayout = layout.findViewById(R.id.outletLayout);
        confirm = layout.findViewById(R.id.confirm);
        discard = layout.findViewById(R.id.discard);
        layoutSkip = layout.findViewById(R.id.layoutSkip);
        startSurvey = layout.findViewById(R.id.startSurvey);
        instructions = layout.findViewById(R.id.instructions);
        description = layout.findViewById(R.id.description);
        outletName = layout.findViewById(R.id.outletName);
        buttonLayout = layout.findViewById(R.id.buttonLayout);
        startDateLayout = layout.findViewById(R.id.startDateLayout);
        activitiesList = layout.findViewById(R.id.activitiesList);
        txvStartSurvey = layout.findViewById(R.id.txvStartSurvey);
        brandLyt = layout.findViewById(R.id.brandLyt);
        brandName = layout.findViewById(R.id.brandName);
        try {
            bundle = getArguments();
            if (bundle.containsKey("freqConfig")) {
                this.freqConfig = bundle.getString("freqConfig");
            }
            if (bundle != null && bundle.containsKey("unscheduled_visit") && bundle.getBoolean("unscheduled_visit")) {
                unscheduled_visit = true;
            } else {
                unscheduled_visit = false;
            }
            if (bundle != null && bundle.containsKey("visit_id")) {
                visitID = bundle.getInt("visit_id");
            } else {
                visitID = 0;
            }
            // Skip is offered only for repeat-till-complete tasks. It records an activity with
            // status "Skip" and reason 0 but leaves the task line status unchanged.
            if (this.freqConfig.equalsIgnoreCase("repeat_till_complete")) {
                layoutSkip.setVisibility(View.VISIBLE);
                layoutSkip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ShowAlertDialog(mContext, "Skip Task?", "Are you sure you want to skip the task for today?", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                createTaskActivity("Skip", 0, taskLineRow.getInt("id"), "", "");
                                sDialog.dismiss();
                            }
                        });
                    }
                });
            } else {
                layoutSkip.setVisibility(View.GONE);
            }
            // Both rows must load; if either is null, only the error toast is shown and the header
            // stays empty.
            if (bundle != null && bundle.containsKey("task_id")) {
                if (bundle.containsKey("task_id")) {
                    taskRow = new TasksDB(mContext).select(bundle.getInt("task_id"));
                    taskLineRow = new TaskLinesDB(mContext).select(bundle.getInt("task_line_id"));
                    if (bundle.containsKey("allowActivity")) {
                        allowActivity = bundle.getBoolean("allowActivity");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // config_json is read only after loadData has run, so loadData always sees the default
        // disableImage of false; the photo button is hidden again below when the task disables
        // images.
        if (taskRow != null && taskLineRow != null) {
            loadData(taskRow);
            if (taskRow.hasField("config_json")) {
                try {
                    // Missing keys keep their defaults. A JSON error is only logged, and any flags
                    // read before it stay set.
                    JSONObject opj = new JSONObject(taskRow.getString("config_json"));
                    if (opj.has("mandatory_image")) {
                        imageMandatory = opj.getBoolean("mandatory_image");
                    }
                    if (opj.has("disable_image")) {
                        disableImage = opj.getBoolean("disable_image");
                        if (disableImage) {
                            addPhotoButton.setVisibility(View.GONE);
                        }
                    }
                    if (opj.has("mandatory_comments")) {
                        commentMandatory = opj.getBoolean("mandatory_comments");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(mContext, "Something went wrong... Contact Support Team...", Toast.LENGTH_SHORT).show();
        }
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadDocument();
            }
        });
        try {
            fetchAllActivities(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Single and repeat-till-complete tasks complete here with the main image. Every
                // other frequency, such as recurring, completes through the popup with comments
                // and its own photo.
                if (freqConfig.equalsIgnoreCase("single") || freqConfig.equalsIgnoreCase("repeat_till_complete")) {
                    // An empty path means no cropped image has been stored yet. The check is
                    // skipped when config_json disables images or makes them optional.
                    if (!disableImage && imageMandatory && local_file_path.equalsIgnoreCase("")) {
                        ShowAlertDialog(mContext, "Cannot complete Task!", "Cannot complete the task without image. Kindly upload image and try again.");
                    } else {
                        ShowAlertDialog(mContext, "Complete Task!", "Are you sure you want to complete this task?", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // The task line is updated before the activity is created, because
                                // createTaskActivity starts the upload and leaves the screen.
                                updateTaskLine("completed", local_file_path, "");
                                createTaskActivity("completed", 0, taskLineRow.getInt("id"), "", "");
                                sDialog.dismiss();
                            }
                        });
                    }
                } else {
                    showTaskRejectPopup("completed");
                }
            }
        });
        discard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTaskRejectPopup("rejected");
            }
        });
        return layout;
    }

    private void fetchAllActivities(Context mContext) throws Exception {
        List<OEDataRow> taskActivity = new TaskActivityDB(mContext).selectRaw("task_line_id = " + taskLineRow.getInt("id"));
        if (taskActivity.size() > 0) {
            // Downloads run in the background while the rows below are inflated at once, without
            // waiting for them.
            DownloadTaskActivitiesImages(taskActivity);
            activitiesParentLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < taskActivity.size(); i++) {
                final LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout listItem = (LinearLayout) vi.inflate(R.layout.task_activity_list_item, null);
                TextView activityDate = listItem.findViewById(R.id.activityDate);
                TextView statusValue = listItem.findViewById(R.id.statusValue);
                TextView commentsValue = listItem.findViewById(R.id.commentsValue);
                ImageView activityImage = listItem.findViewById(R.id.activityImage);
                LinearLayout parentCard = listItem.findViewById(R.id.parentCard);
                if (taskActivity.get(i).getInt("id") < 0) {
                    parentCard.setBackgroundColor((mContext.getResources().getColor(R.color.light_green_background)));
                } else {
                    parentCard.setBackgroundColor((mContext.getResources().getColor(R.color.calendar_bg)));
                }
                if (taskActivity.get(i).hasField("task_activity_local_path") || taskActivity.get(i).hasField("task_activity_store_fname")) {
                    String task_activity_local_path = taskActivity.get(i).getString("task_activity_local_path");
                    // Activity image paths are relative to the app's external "salesdiary" files
                    // directory.
                    File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + task_activity_local_path);
                    activityImage.setImageURI(Uri.parse(file.toString()));
                } else {
                    activityImage.setVisibility(View.GONE);
                }
                // The time part is appended because getDisplayDay is given a date-time; a bare
                // date value becomes "<date> 00:00:00".
                activityDate.setText(OEDate.getDisplayDay(taskActivity.get(i).getString("date") + " 00:00:00"));
                statusValue.setText(taskActivity.get(i).getString("status"));
                if (taskActivity.get(i).hasField("comments")) {
                    commentsValue.setText(taskActivity.get(i).getString("comments"));
                } else {
                    commentsValue.setVisibility(View.GONE);
                }
                activitiesList.addView(listItem);
            }
        } else {
            activitiesParentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the header from the task and task line and decides which actions are visible. The
     * steps run in order, and each later rule overrides the earlier visibility.
     */
    private void loadData(OEDataRow taskRow) {
        try {
            if (taskRow.hasField("type_id")) {
                OEDataRow taskType_row = new TaskTypeDB(mContext).select(taskRow.getM2ORecord("type_id").getID());
                taskType.setVisibility(View.VISIBLE);
                taskType.setText(taskType_row.getString("name"));
            } else {
                taskType.setVisibility(View.GONE);
            }
            if (taskRow.hasField("brand_id")) {
                OEDataRow taskType_row = new ProductBrandDB(mContext).select(taskRow.getM2ORecord("brand_id").getID());
                brandLyt.setVisibility(View.VISIBLE);
                brandName.setText(taskType_row.getString("name"));
            } else {
                brandLyt.setVisibility(View.GONE);
            }
            if (taskLineRow.hasField("start_date")) {
                startDate.setText(OEDate.getDisplayDay(taskLineRow.getString("start_date") + " 00:00:00"));
                // A negative day count between the start date and today blocks actions and shows
                // the start date in pink.
                int dCount = OEDate.getCountOfDays(taskLineRow.getString("start_date"), OEDate.getLocalDay());
                if (dCount < 0) {
                    allowActivity = false;
                    startDate.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                }
            } else if (taskRow.hasField("start_date")) {
                startDate.setText(OEDate.getDisplayDay(taskRow.getString("start_date") + " 00:00:00"));
                int dCount = OEDate.getCountOfDays(taskRow.getString("start_date"), OEDate.getLocalDay());
                if (dCount < 0) {
                    allowActivity = false;
                    startDate.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                }
            } else {
                startDateLayout.setVisibility(View.GONE);
            }
            if (taskLineRow.hasField("end_date")) {
                endDate.setText(OEDate.getDisplayDay(taskLineRow.getString("end_date") + " 00:00:00"));
            } else {
                endDate.setText(OEDate.getDisplayDay(taskRow.getString("end_date") + " 00:00:00"));
            }
            detailName.setText(taskRow.getString("name"));
            // Published lines are shown as PENDING instead, in yellow.
            statusValue.setText(taskLineRow.getString("status").toUpperCase());
            if (taskRow.hasField("instructions")) {
                instructions.setText(taskRow.getString("instructions"));
            } else {
                instructions.setText("No Additional Instructions available.");
            }
            if (taskRow.hasField("description")) {
                description.setText(taskRow.getString("description"));
            } else {
                description.setText("No Description available.");
            }
            if (taskLineRow.getString("status").equalsIgnoreCase("published")) {
                statusValue.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                statusValue.setText("PENDING");
            } else if (taskLineRow.getString("status").equalsIgnoreCase("completed")) {
                statusValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            } else if (taskLineRow.getString("status").equalsIgnoreCase("rejected")) {
                statusValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            }
            // Any activity already logged today for this line blocks further actions, giving at
            // most one action per line per local day. This list is also reused below to find the
            // survey result.
            List<OEDataRow> taskActivity = new TaskActivityDB(mContext).selectRaw("strftime('%Y-%m-%d',date) ='" + OEDate.getLocalDay() + "' and task_line_id = " + taskLineRow.getInt("id"));
            if (taskActivity.size() > 0) {
                allowActivity = false;
            }
            if (disableImage) {
                addPhotoButton.setVisibility(View.GONE);
            } else {
                // A path captured earlier in this session is put into the in-memory row only, not
                // saved, so DisplayImage can show it.
                if (!local_file_path.equalsIgnoreCase("")) {
                    taskLineRow.put("task_local_path", local_file_path);
                    TaskLinesDB.DisplayImage(mContext, billImage, taskLineRow);
                    billImage.setVisibility(View.VISIBLE);
                    addPhotoButton.setVisibility(View.GONE);
                } else {
                    billImage.setVisibility(View.GONE);
                    addPhotoButton.setVisibility(View.VISIBLE);
                }
            }
            // This runs after allowActivity has been cleared by a future start date or by today's
            // activity. It decides the action buttons and overrides any earlier visibility of the
            // photo button.
            if (allowActivity && taskLineRow.getString("status").equalsIgnoreCase("published")) {
                buttonLayout.setVisibility(View.VISIBLE);
                addPhotoButton.setVisibility(View.VISIBLE);
            } else {
                buttonLayout.setVisibility(View.GONE);
                addPhotoButton.setVisibility(View.GONE);
            }
            // For questionnaire tasks the survey replaces the plain confirm button. The result is
            // found from result_mid in the bundle, or else from today's first activity; caching
            // its mid in the bundle lets createTaskActivity link the new activity to that result.
            if (taskRow.hasField("questionnaire_id")) {
                confirm.setVisibility(View.GONE);
                startSurvey.setVisibility(View.VISIBLE);
                OEDataRow result_row = null;
                if (bundle.containsKey("result_mid")) {
                    result_row = new ResultDB(mContext).select(bundle.getString("result_mid"));
                } else {
                    if (taskActivity.size() > 0) {
                        List<OEDataRow> result = new ResultDB(mContext).selectRaw("task_activity_id = " + taskActivity.get(0).getInt("id"));
                        if (result.size() > 0) {
                            bundle.putString("result_mid", result.get(0).getString("mid"));
                            result_row = result.get(0);
                        }
                    }
                }
                // A draft result allows discard and skip but not confirm. A completed or approved
                // result allows confirm only. With no result, confirm stays hidden from the step
                // above.
                if (result_row != null && result_row.hasField("status") && result_row.getString("status").equalsIgnoreCase("draft")) {
                    txvStartSurvey.setText("View Survey");
                    confirm.setVisibility(View.GONE);
                    discard.setVisibility(View.VISIBLE);
                    layoutSkip.setVisibility(View.VISIBLE);
                } else if (result_row != null && (result_row.getString("status").equalsIgnoreCase("completed") || result_row.getString("status").equalsIgnoreCase("approved"))) {
                    txvStartSurvey.setText("View Survey");
                    confirm.setVisibility(View.VISIBLE);
                    discard.setVisibility(View.GONE);
                    layoutSkip.setVisibility(View.GONE);
                }
                // A completed line keeps only the survey view, and drops it too when no result
                // exists.
                if (taskLineRow.getString("status").equalsIgnoreCase("completed")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    confirm.setVisibility(View.GONE);
                    discard.setVisibility(View.GONE);
                    layoutSkip.setVisibility(View.GONE);
                    addPhotoButton.setVisibility(View.GONE);
                    if (result_row == null) {
                        startSurvey.setVisibility(View.GONE);
                    }
                }
                startSurvey.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        // The argument bundle itself is extended and passed on, so retailer_id and
                        // result_mid reach the survey, and a result_mid set there is seen when
                        // this screen reloads.
                        bundle.putInt("questionnaire_id", taskRow.getM2ORecord("questionnaire_id").getID());
                        bundle.putInt("task_id", taskRow.getInt("id"));
                        bundle.putInt("retailer_id", bundle.getInt("retailer_id"));
                        bundle.putString("type", "task");
                        scope.main().startChildFragment(new SurveyQuestionList(), bundle, true);
                    }
                });
            } else {
                confirm.setVisibility(View.VISIBLE);
                startSurvey.setVisibility(View.GONE);
            }
            // Recurring tasks take their photo in the popup, so the main photo button is always
            // hidden for them.
            if (freqConfig.equalsIgnoreCase("recurring")) {
                addPhotoButton.setVisibility(View.GONE);
            }
            TaskLinesDB.DisplayImage(mContext, billImage, taskLineRow);
            if (taskLineRow.hasField("partner_id")) {
                OEDataRow coverage_row = new RetailerDB(mContext).select(taskLineRow.getM2ORecord("partner_id").getID());
                if (coverage_row != null) {
                    outletLayout.setVisibility(View.VISIBLE);
                    outletName.setText(coverage_row.getString("name"));
                } else {
                    outletLayout.setVisibility(View.GONE);
                    outletName.setText("NA");
                }
            } else {
                outletLayout.setVisibility(View.GONE);
            }
            // The full-screen viewer is wired only when the line already has a stored local image.
            if (taskLineRow.hasField("task_local_path")) {
                billImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFullImagePopup(mContext, taskLineRow.getString("task_local_path"));
                    }
                });
            }
            if (taskLineRow.hasField("user_id")) {
                OEDataRow user_row = new ResUsersDB(mContext).select(taskLineRow.getM2ORecord("user_id").getID());
                userName.setText(user_row.getString("user_name").toUpperCase());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each activity that has a stored file name but no local path, the image is downloaded in
     * the background as png. Its local path is saved, and then copied into the in-memory row once
     * the download is done.
     */
    private void DownloadTaskActivitiesImages(List<OEDataRow> taskActivity) throws Exception {
        for (final OEDataRow taskLineRow : taskActivity) {
            if (!taskLineRow.hasField("task_activity_local_path") && taskLineRow.hasField("task_activity_store_fname")) {
                final TaskActivityDB taskActivityDB = new TaskActivityDB(mContext);
                PerformBackGroundTask(mContext, "Fetching Task Activity Image", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        String localPath = FileHelper.downloadFile(mContext, taskActivityDB, taskLineRow.getString("task_activity_store_fname"), "png");
                        OEValues values = new OEValues();
                        values.put("task_activity_local_path", localPath);
                        // Written as SYNCED, unlike the UN_SYNCED writes made for user actions.
                        taskActivityDB.update(values, taskLineRow.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        OEDataRow row = taskActivityDB.select(taskLineRow.getInt("id"));
                        taskLineRow.put("task_activity_local_path", row.getString("task_activity_local_path"));
                        return null;
                    }
                });
            }
        }
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Task lines are this fragment's database helper.
        return new TaskLinesDB(mContext);
    }

    /**
     * Serves both rejection and, for frequencies other than single and repeat-till-complete,
     * completion. "completed" hides the reason picker and relabels the button.
     */
    private void showTaskRejectPopup(final String status) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rejectTaskView = inflater.inflate(R.layout.reject_task_popup, null);
        final PopupWindow mrejectTaskPopUp = new PopupWindow(rejectTaskView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ModifiedSearchableSpinner rejection_type_spinner = rejectTaskView.findViewById(R.id.rejection_type_spinner);
        ImageView closePopUp = rejectTaskView.findViewById(R.id.closePopUp);
        Button closeTask = rejectTaskView.findViewById(R.id.closeTask);
        final EditText etRemarks = rejectTaskView.findViewById(R.id.rejectComments);
        TextView rejectReasonTv = rejectTaskView.findViewById(R.id.rejectReasonTv);
        TextView remarksTv = rejectTaskView.findViewById(R.id.remarksTv);
        ImageView selfie_iv = rejectTaskView.findViewById(R.id.selfie_image);
        LinearLayout take_photo_lyt = rejectTaskView.findViewById(R.id.take_photo_lyt);
        LinearLayout spinnerParentLayout = rejectTaskView.findViewById(R.id.spinnerParentLayout);
        if (status.equalsIgnoreCase("completed")) {
            rejection_type_spinner.setVisibility(View.GONE);
            rejectReasonTv.setVisibility(View.GONE);
            spinnerParentLayout.setVisibility(View.GONE);
            remarksTv.setVisibility(View.VISIBLE);
            remarksTv.setText("Complete Comments");
            closeTask.setText("Mark complete");
            closeTask.setBackground(mContext.getResources().getDrawable(R.drawable.green_rounded));
        }
        List<SpinnerObject> spinnerObjectList = new ArrayList<>();
        try {
            // Reasons are the beat activity types of action_type 'Task Reject Reason'. The first
            // one is preselected, so selectedReasonID is set whenever the list is not empty.
            beatActivityType = new BeatActivityTypeDB(mContext).selectRaw("action_type IN ('Task Reject Reason')");
            for (OEDataRow row : beatActivityType) {
                if (row.hasField("id") && row.hasField("name")) {
                    spinnerObjectList.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These frequencies use the main task image, so the popup photo is hidden.
        if (freqConfig.equalsIgnoreCase("single") || freqConfig.equalsIgnoreCase("repeat_till_complete")) {
            take_photo_lyt.setVisibility(View.GONE);
        }
        if (spinnerObjectList.size() > 0) {
            ArrayAdapter adapter = new ArrayAdapter(mContext, R.layout.spinner_item_newui, spinnerObjectList);
            rejection_type_spinner.setAdapter(adapter);
            selectedReasonName = beatActivityType.get(0).getString("name");
            selectedReasonID = beatActivityType.get(0).getInt("id");
        } else {
            rejection_type_spinner.setVisibility(View.GONE);
        }
        rejection_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedReasonName = beatActivityType.get(i).getString("name");
                selectedReasonID = beatActivityType.get(i).getInt("id");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        take_photo_lyt.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                FileHelper.selfieCaptureIntent(mContext);
            }
        });
        // This replaces the single result listener on the main activity, so the last listener
        // registered wins. While the popup is open, camera and crop results land here and set
        // reject_local_file_path, not local_file_path.
        new AppScope(mContext).main().setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int requestCode, int resultCode, Intent data) throws IOException {
                if (resultCode == Activity.RESULT_OK) {
                    // image picked from the gallery
                    if (requestCode == Crop.REQUEST_PICK) {
                        Uri selected = data.getData();
                        CameraHelper.beginCrop(mContext, selected, 2);
                    // image captured with the camera
                    } else if (requestCode == 1) {
                        File file = FileHelper.getLocalFile(mContext, "temp.jpg");
                        if (file.exists()) {
                            CameraHelper.beginCrop(mContext, Uri.fromFile(file), 2);
                        } else {
                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    // cropped image returned
                    } else if (requestCode == UCrop.REQUEST_CROP) {
                        Bitmap bmp = CameraHelper.handleCrop(data, 360);
                        if (bmp != null) {
                            selfie_iv.setVisibility(View.VISIBLE);
                            take_photo_lyt.setVisibility(View.GONE);
                            selfie_iv.setImageBitmap(bmp);
                            // The file name is "pc_" plus the current epoch milliseconds, for
                            // example "pc_1234567.jpg", so each capture gets its own name.
                            String fileName = "pc_" + new java.util.Date().getTime() + ".jpg";
                            FileHelper.StoreImage(mContext, bmp, fileName);
                            reject_local_file_path = fileName;
                        } else {
                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    // cropping failed
                    } else if (requestCode == 404) {
                        Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();

                    }
                } else {
                    Toast.makeText(mContext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                }
            }
        });
        closeTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String alertTitle = "Mark Rejected?";
                String alertMessage = "Are you sure you want to mark this task rejected?";
                if (status.equalsIgnoreCase("completed")) {
                    alertTitle = "Mark Complete?";
                    alertMessage = "Are you sure you want to mark this task complete?";
                }
                ShowAlertDialog(mContext, alertTitle, alertMessage, new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // For these frequencies the confirm button completes the task directly, so
                        // here the status is always "rejected". It updates the task line as well
                        // as recording an activity, and needs a reason id above 0.
                        if (freqConfig.equalsIgnoreCase("single") || freqConfig.equalsIgnoreCase("repeat_till_complete")) {
                            if (selectedReasonID != null && selectedReasonID > 0) {
                                updateTaskLine("rejected", local_file_path, etRemarks.getText().toString());
                                createTaskActivity("rejected", selectedReasonID, taskLineRow.getInt("id"), "", etRemarks.getText().toString());
                                sDialog.dismiss();
                                mrejectTaskPopUp.dismiss();
                            } else {
                                Toast.makeText(mContext, "Select a valid reason!!", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Other frequencies never change the task line here; they only record
                            // an activity with the popup photo and comments. Completing needs no
                            // reason, but rejecting does.
                            if (status.equalsIgnoreCase("completed")) {
                                createTaskActivity(status, 0, taskLineRow.getInt("id"), reject_local_file_path, etRemarks.getText().toString());
                                sDialog.dismiss();
                                mrejectTaskPopUp.dismiss();
                            } else if (selectedReasonID != null && selectedReasonID > 0) {
                                createTaskActivity(status, selectedReasonID, taskLineRow.getInt("id"), reject_local_file_path, etRemarks.getText().toString());
                                sDialog.dismiss();
                                mrejectTaskPopUp.dismiss();
                            } else {
                                Toast.makeText(mContext, "Select a valid reason!!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });

        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                // Clears the background dim set when the popup opened.
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                mrejectTaskPopUp.dismiss();
            }
        });
        // Focusable so that back presses and outside touches go to the popup.
        mrejectTaskPopUp.setFocusable(true);
        //dim the background behind the popup window
        scope.main().mainframe.getForeground().setAlpha(220);
        // Shown in a posted runnable so that the drawer layout is attached before showAtLocation
        // uses it.
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                mrejectTaskPopUp.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        mrejectTaskPopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //Make Background normal on dismiss
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Full-screen zoomable view of an image stored under the app's external "salesdiary" files
     * directory.
     */
    private void showFullImagePopup(final Context mContext, String path) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.notification_detail, null);
        final PopupWindow fullImagePopup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        TouchImageView zoomImage = popupView.findViewById(R.id.notification_img);
        File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + path);
        zoomImage.setImageURI(Uri.parse(file.toString()));

        fullImagePopup.setFocusable(true);
        fullImagePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //Make Background normal on dismiss
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        //dim the background behind the popup window
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                fullImagePopup.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    @Override
    public List<DrawerItem> drawerMenus(Context mContext) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Task Details";
    }


    /**
     * Starts image capture and registers the result listener. Gallery and camera results go to
     * cropping, and a successful crop is stored and becomes the task image.
     */
    private void uploadDocument() {
        FileHelper.imageCaptureIntent(mContext);
        new AppScope(mContext).main().setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int requestCode, int resultCode, Intent data) throws IOException {
                if (resultCode == Activity.RESULT_OK) {
                    // image picked from the gallery
                    if (requestCode == Crop.REQUEST_PICK) {
                        Uri selected = data.getData();
                        CameraHelper.beginCrop(mContext, selected, 2);
                        addPhotoButton.setVisibility(View.GONE);
                    // image captured with the camera
                    } else if (requestCode == 1) {
                        File file = FileHelper.getLocalFile(mContext, "temp.jpg");
                        if (file.exists()) {
                            CameraHelper.beginCrop(mContext, Uri.fromFile(file), 1);
                            addPhotoButton.setVisibility(View.GONE);
                        } else {
                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    // cropped image returned
                    } else if (requestCode == UCrop.REQUEST_CROP) {
                        Bitmap bmp = CameraHelper.handleCrop(data, 360);
                        if (bmp != null) {
                            String fileName = "pc_" + new java.util.Date().getTime() + ".jpg";
                            FileHelper.StoreImage(mContext, bmp, fileName);
                            // Sets the static path that the confirm check reads.
                            local_file_path = fileName;
                            billImage.setImageBitmap(bmp);
                            billImage.setVisibility(View.VISIBLE);
                            addPhotoButton.setVisibility(View.GONE);
                        } else {
                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    // cropping failed
                    } else if (requestCode == 404) {
                        Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Inserts the activity with the local date-time, links any survey result to it, and logs a
     * beat activity for the retailer. It then uploads pending data and navigates back.
     */
    private void createTaskActivity(String status, int reason, int taskLineID, String pathName, String comments) {
        try {
            OEValues values = new OEValues();
            values.put("status", status);
            values.put("date", OEDate.getLocalDateTime());
            values.put("reason_id", reason);
            values.put("task_line_id", taskLineID);
            values.put("task_activity_local_path", pathName);
            values.put("comments", comments);
            long createdID = new TaskActivityDB(mContext).create(values);
            // The survey result is tied to the new activity and the task, and marked UN_SYNCED so
            // that it uploads.
            if (bundle.containsKey("result_mid")) {
                OEValues resultValues = new OEValues();
                resultValues.put("task_activity_id", createdID);
                resultValues.put("task_id", taskRow.getInt("id"));
                new ResultDB(mContext).updateWithMID(resultValues, bundle.getString("result_mid"), OEDatabase.SYNC_STATUS.UN_SYNCED);
            }
            try {
                // With a reason, the title reads, for example, "Shelf check rejected - Closed".
                // Without a task name it stays "Task Incomplete".
                String title = "Task Incomplete";
                if (taskRow.hasField("name")) {
                    title = taskRow.getString("name") + " " + status;
                    if (reason > 0) {
                        title = title + " - " + selectedReasonName;
                    }
                }
                // A beat activity is logged only when the screen was opened with a retailer_id.
                if (bundle.containsKey("retailer_id")) {
                    new BeatOrdersDB(mContext).CreateBeatActivity(title, bundle.getInt("retailer_id"), 0, 0, "Task", unscheduled_visit, visitID);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The upload order is beat orders, task activities, task lines, then profiling.
                PerformAsyncTask(mContext, "Completing the Task", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        BeatOrdersService.PerformUpload(mContext);
                        TasksDB.uploadTaskActivityLines(mContext);
                        TasksDB.uploadTaskLines(mContext);
                        ProfilingService.PerformUpload(mContext);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // Navigates back at most once per fragment instance, even if more than one
                        // upload finishes.
                        if (!backCalled) {
                            // The custom back handler is cleared first so that onBackPressed pops
                            // this screen.
                            scope.main().setOnBackPressed(null, null);
                            scope.main().onBackPressed();
                            backCalled = true;
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes status, time, reason, image path, comments and the current user to the task line as
     * UN_SYNCED, and logs a beat activity. The upload itself is started by the createTaskActivity
     * call that follows at each call site.
     */
    private void updateTaskLine(String status, String pathName, String comments) {
        try {
            OEValues values = new OEValues();
            values.put("status", status);
            values.put("date", OEDate.getLocalDateTime());
            // This is null unless the popup has loaded at least one reason.
            values.put("reason_id", selectedReasonID);
            values.put("task_local_path", pathName);
            values.put("comments", comments);
            values.put("user_id", OEUser.current(mContext).getUserId());
            new TaskLinesDB(mContext).update(values, taskLineRow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
            try {
                String title = "Task " + status;
                if (taskRow.hasField("name")) {
                    title = taskRow.getString("name") + " " + status;
                }
                // The reason is appended whenever one was set in the popup, whatever the status.
                if (!selectedReasonName.equalsIgnoreCase("")) {
                    title = title + " - " + selectedReasonName;
                }
                if (bundle.containsKey("retailer_id")) {
                    new BeatOrdersDB(mContext).CreateBeatActivity(title, bundle.getInt("retailer_id"), 0, 0, "Task", unscheduled_visit, visitID);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

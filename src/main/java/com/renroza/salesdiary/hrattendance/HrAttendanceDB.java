/*
 * Stores attendance rows in the local hr_attendance table and runs the start-of-day flow that
 * fills it. showBeatMarkAttendancePopup first applies gates: earlier van sales must be finished,
 * no earlier check-in may be left without a check-out, and pending assessments must be done. It
 * then asks CheckMarkAttendance whether a check-in exists for today, uploading and re-syncing
 * first, and only when none exists opens showMarkAttendancePopup. That popup either files a leave
 * request or collects the attendance values: agenda, optional selfie, driver and late reason. On
 * the attendance path it hands the values to markAttendance, directly or through the van asset
 * popup. markAttendance chains through Phase2, Phase3 and Phase4, which create the beat activity
 * and the attendance row in a background task and broadcast SYNC_FINISH. Popup state, the selfie,
 * the pending values and the sync flags live in static fields, and a static guard stops a second
 * popup from opening while one is shown.
 */
package com.renroza.salesdiary.hrattendance;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.RetailerAudit.RetailerAuditService;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleService;
import com.renroza.salesdiary.daily_goal.DailyGoalDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.homedashboard.ScheduleFragment;
import com.renroza.salesdiary.homepage.ServerStatusCheck;
import com.renroza.salesdiary.hrleaves.HrActionReasonDB;
import com.renroza.salesdiary.hrleaves.HrLeaveDB;
import com.renroza.salesdiary.hrleaves.HrLeavePlanPopUp;
import com.renroza.salesdiary.hrleaves.HrLeaveTypeDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.orders.EODSummary;
import com.renroza.salesdiary.payment.CustomerSupplierBalanceDB;
import com.renroza.salesdiary.profiling.AssessmentList;
import com.renroza.salesdiary.profiling.CriteriaDB;
import com.renroza.salesdiary.profiling.PartnerAnswerDB;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.renroza.salesdiary.vansale.VanStockDB;
import com.renroza.salesdiary.visits.VisitsDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * Model class bound to table hr_attendance and server model hr.attendances. Apart from the column
 * list, SetCarryOver and the table metadata overrides, all behaviour lives in static helpers that
 * create their own database instances from the Context passed in.
 */
public class HrAttendanceDB extends OEDatabase {
    /**
     * Selfie bitmap accepted in the current popup. It is null until a cropped photo passes face
     * detection, or is simply cropped when detection is off. When the user switches back to
     * Present, this field decides whether the Mark Attendance button or the take-photo prompt is
     * shown.
     */
    private static Bitmap attachedimage = null;
    /**
     * File name the accepted selfie was written under, in the form "pc_<epoch millis>.jpg". It is
     * copied into the attendance values as local_path and cleared back to an empty string when the
     * popup opens or a submission is handed off.
     */
    private static String local_file_path ;
    /**
     * Guard against stacking popups. It is set only after showAtLocation succeeds and cleared only
     * in the popup's dismiss listener, so a popup that throws before being shown leaves it false.
     */
    private static boolean mark_attendance_popup_shown = false;
    /**
     * Result flag written by the background half of the retailer-download task and read by its
     * completion half. It is static so both anonymous callables see the same value.
     */
    static boolean response_status;
    /**
     * Cached before any AddBeatsAutomatically call so that each generated schedule uses the same
     * must-visit setting for the whole batch.
     */
    private static boolean feature_show_must_visit;
    /**
     * Outcome text of SetCarryOver. An empty string means success; the background step writes a
     * failure message and the completion step shows it.
     */
    private static String save_status;
    public static final BaseLogger aLog = BaseLogger.getLogger("HrAttendanceDB");
    public HrAttendanceDB(Context context) throws Exception {
        super(context);
    }

    /**
     * Values for the attendance being submitted. They are built fresh on each Present click and
     * set to null again after being passed on; the receivers keep their own reference, so clearing
     * the field does not affect them.
     */
    private static OEValues attendancevals ;
    /**
     * Builds and shows the mark-attendance popup for the current user. It does nothing when a
     * popup is already open, when today already has a check-in, or when a validated leave starts
     * today. It shows an alert instead when the user has no employee record.
     */
    public static void showMarkAttendancePopup(final Context mcontext) throws Exception {
        // Single-element array so the anonymous submit handler can flag that the van asset popup
        // took over. The dismiss listener then leaves the dimmed foreground in place for that
        // popup.
        final boolean[] vanAssetShown = {false};
        if (mark_attendance_popup_shown)
            return;
        // Clears selfie and value state left by an earlier popup, so a photo taken earlier is
        // never attached to a new submission.
        attachedimage = null;
        local_file_path = "";
        attendancevals = null;
        final  boolean  selfieAttendance = ModulesConfig.IsInstalled("feature_selfie_attendance", mcontext);
        HrEmployeeDB hrEmployeeDB = new HrEmployeeDB(mcontext);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;

        Bitmap noImageBitmap = BitmapFactory.decodeResource(
                mcontext.getApplicationContext().getResources(),
                R.drawable.noimage, options);
        // Runs before the popup is built. With the quota feature on, the Mark Leave handler later
        // refuses to continue while HrLeavePlanPopUp.leave_data is still null.
        if (ModulesConfig.IsInstalled("feature_leave_quota", mcontext)) {
            HrLeavePlanPopUp.fetch_leaves_count(mcontext);
        }
        Paint myRectPaint = new Paint();
        myRectPaint.setStrokeWidth(5);
        myRectPaint.setColor(Color.RED);
        myRectPaint.setStyle(Paint.Style.STROKE);

        Bitmap tempBitmap = Bitmap.createBitmap(noImageBitmap.getWidth(), noImageBitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas tempCanvas = new Canvas(tempBitmap);
        tempCanvas.drawBitmap(noImageBitmap, 0, 0, null);

        // Looks up the employee row by the logged-in user id. Only the first match is used, and an
        // empty result drops to the alert at the end of the method.
        final List<OEDataRow> employee = hrEmployeeDB.select("user_id = ?", new String[]{"" + OEUser.current(mcontext).getUserId()});
        if (employee.size() > 0) {
            final int employee_id = employee.get(0).getInt("id");
            final Spinner spnActivity;
            List<OEDataRow> beat_type;
            // Validated leaves whose date_from lies inside today's server-time window. Both bounds
            // come from OEDate for the local day, and the comparison is textual on 'YYYY-MM-DD
            // HH:MM:SS' strings, so the stored dates must use that same layout.
            final List<OEDataRow> leave_details = new HrLeaveDB(mcontext).select(" employee_id = ? AND state = 'validate' AND strftime('%Y-%m-%d %H:%M:%S',date_from)  >= ? AND strftime('%Y-%m-%d %H:%M:%S',date_from)  <= ?", new String[]{"" + employee_id, "" + OEDate.getTodayServerStartDate(OEDate.getLocalDay()), "" + OEDate.getTodayServerEndDate(OEDate.getLocalDay())});

            // Today's check-ins for this employee, found with the same textual window as the leave
            // query above. The popup opens only when both lists are empty.
            List<OEDataRow> rows = new HrAttendanceDB(mcontext).select(" employee_id = ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= ? ", new String[]{"" + employee_id, "" + OEDate.getTodayServerStartDate(OEDate.getLocalDay()), "" + OEDate.getTodayServerEndDate(OEDate.getLocalDay())});
            if (rows.size() == 0 && leave_details.size() == 0) {
                // Application settings rows. The first row's attendance_time feeds the late-reason
                // check below.
                final List<OEDataRow> app_rows = new ApplicationDB(mcontext).select();

                LayoutInflater layoutInflater = (LayoutInflater) mcontext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


                final View popupView = layoutInflater.inflate(R.layout.mark_attendance_leave_popup, null);

                spnActivity = popupView.findViewById(R.id.spn_so_activity);
                final Button okNumButton = popupView.findViewById(R.id.okNumButton);
                final TextView cancelButton = popupView.findViewById(R.id.cancelButton);
                final ImageView selfieImg =  popupView.findViewById(R.id.selfie_image);
                final TextView takePhoto = popupView.findViewById(R.id.take_photo);
                final LinearLayout comment_lyt = popupView.findViewById(R.id.comments_lyt);
                final LinearLayout reason_lyt = popupView.findViewById(R.id.reason_lyt);
                final  LinearLayout proximityReason = popupView.findViewById(R.id.proximityReason);
                final RadioGroup overwrite_type = popupView.findViewById(R.id.overwrite_type);
                final RadioButton rb_present = popupView.findViewById(R.id.rb_present);
                final RadioButton rb_leave = popupView.findViewById(R.id.rb_leave);
                final EditText tvComment = popupView.findViewById(R.id.tvComment);
                final  LinearLayout take_photo_lyt = popupView.findViewById(R.id.take_photo_lyt);
                final LinearLayout driver_details_lyt = popupView.findViewById(R.id.driver_details_lyt);
                final ModifiedSearchableSpinner tvDriverName = popupView.findViewById(R.id.tvDriverName);
                final TextView tvDriverNameTV = popupView.findViewById(R.id.tvDriverNameTV);
                final TextView txvDriverName = popupView.findViewById(R.id.txvDriverName);
                final TextView txvAgenda = popupView.findViewById(R.id.txvAgenda);
                final  LinearLayout late_attendance_reason_lyt = popupView.findViewById(R.id.late_attendance_reason_lyt);
                final ModifiedSearchableSpinner spn_late_reason = popupView.findViewById(R.id.spn_late_reason);

                // Driver JSON objects appended in the same order as the driver spinner entries. At
                // submit, the spinner's selected position is used as an index into this array.
                final JSONArray globalDrivers = new JSONArray();
                txvDriverName.setText(LabelConfigModel.DriverName);
                comment_lyt.setVisibility(View.GONE);
                driver_details_lyt.setVisibility(View.GONE);
                // Late-reason choices. Position 0 is a placeholder with id 0, and the submit
                // handler refuses an id of 0, so a reason must be picked whenever this layout is
                // visible.
                final  List<SpinnerObject> spnLateReasonObjects = new ArrayList<>();
                // Shows the late-reason picker only when the feature is on, attendance_time is
                // set, and OEDate.compareTime returns true for it against the current local time.
                // substring(11,16) cuts the HH:mm part out of a 'yyyy-MM-dd HH:mm:ss' string, so
                // "… 09:42:10" yields "09:42".
                if (ModulesConfig.IsInstalled("feature_attendance_late_reason",mcontext) && app_rows.size() > 0 && app_rows.get(0).hasField("attendance_time") && OEDate.compareTime(app_rows.get(0).getString("attendance_time"),OEDate.convertToLocalDateTime(OEDate.getDate()).substring(11,16))) {
                    late_attendance_reason_lyt.setVisibility(View.VISIBLE);
                    // Reasons are the beat activity types whose action_type is 'Late Attendance
                    // Reason'. Each one is listed after the placeholder with its row id.
                    List<OEDataRow> LateRetailers =  new BeatActivityTypeDB(mcontext).selectRaw("action_type = 'Late Attendance Reason'");
                    spnLateReasonObjects.add(new SpinnerObject(0,"Select Reason"));
                    for(OEDataRow row : LateRetailers){
                        spnLateReasonObjects.add(new SpinnerObject(row.getInt("id"),row.getString("name")));
                    }
                    ArrayAdapter<SpinnerObject> adp = new ArrayAdapter<>(mcontext, R.layout.spinner_item, spnLateReasonObjects);
                    spn_late_reason.setAdapter(adp);
                } else {
                    late_attendance_reason_lyt.setVisibility(View.GONE);
                }
                // Builds the driver list from every supplier's config_json "drivers" array and
                // skips entries that lack id or name. A config_json that is not valid JSON makes
                // the JSONObject constructor throw, which leaves this method before the popup is
                // shown.
                if (ModulesConfig.IsInstalled("feature_enter_driver_details_from_supplier", mcontext)) {
                    driver_details_lyt.setVisibility(View.VISIBLE);
                    tvDriverName.setVisibility(View.VISIBLE);
                    final List<OEDataRow> customers = new SupplierDB(mcontext).select();
                    List<SpinnerObject> spinnerObjectList = new ArrayList<>();
                    for (OEDataRow row : customers) {
                        if (row.hasField("config_json")) {
                            JSONObject jsonObject = new JSONObject(row.getString("config_json"));
                            if (jsonObject.has("drivers")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("drivers");
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject json = jsonArray.getJSONObject(j);
                                    if (json.has("id") && json.has("name")) {
                                        spinnerObjectList.add(new SpinnerObject(json.getInt("id"), json.getString("name")));
                                        globalDrivers.put(json);
                                    }
                                }
                            }
                        }
                    }
                    ArrayAdapter<SpinnerObject> adp = new ArrayAdapter<>(mcontext, R.layout.spinner_item, spinnerObjectList);
                    tvDriverName.setAdapter(adp);
                } else if (ModulesConfig.IsInstalled("feature_enter_driver_details", mcontext)) {
                    driver_details_lyt.setVisibility(View.VISIBLE);
                    tvDriverNameTV.setVisibility(View.VISIBLE);
                } else {
                    driver_details_lyt.setVisibility(View.GONE);
                }
                rb_present.setChecked(true);
                // Team leads get 'Manager Attendance' types, plus plain 'Attendance' unless
                // feature_hide_manager_sales is on. Everyone else gets only 'Attendance'. The
                // Present branch of the radio listener repeats this exact choice.
                if (ModulesConfig.IsInstalled("module_manage_team", mcontext) && new SalesTeamDB(mcontext).CheckisTeamLead(OEUser.current(mcontext).getUserId())) {
                    if (ModulesConfig.IsInstalled("feature_hide_manager_sales", mcontext)) {
                        beat_type = new BeatActivityTypeDB(mcontext).selectRaw("action_type IN ('Manager Attendance')");
                    } else {
                        beat_type = new BeatActivityTypeDB(mcontext).selectRaw("action_type IN ('Attendance','Manager Attendance')");
                    }
                } else {
                    beat_type = new BeatActivityTypeDB(mcontext).select("action_type = ?", new String[]{"Attendance"});
                }

                // ArrayAdapter reports an item's position as its id, so
                // spnActivity.getSelectedItemId() is used later as an index into this list. Its
                // order must stay the same as the adapter's.
                List<SpinnerObject> beatTypeObjects = new ArrayList<>();
                for (OEDataRow row : beat_type) {
                    beatTypeObjects.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                }
                ArrayAdapter<SpinnerObject> adp1 = new ArrayAdapter<>(mcontext, R.layout.spinner_item, beatTypeObjects);
                spnActivity.setAdapter(adp1);

                final PopupWindow popupWindow = new PopupWindow(
                        popupView,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                // The Present/Leave choice is offered only when the leave module is installed.
                // Otherwise the popup can only mark attendance.
                if (!ModulesConfig.IsInstalled("module_hr_leave", mcontext)) {
                    overwrite_type.setVisibility(View.GONE);
                } else {
                    overwrite_type.setVisibility(View.VISIBLE);
                }
                // With selfie attendance the submit button stays hidden until a photo is accepted.
                // The take-photo row is the only way forward.
                if (selfieAttendance){
                    okNumButton.setVisibility(View.GONE);
                    take_photo_lyt.setVisibility(View.VISIBLE);
                    if (ModulesConfig.IsInstalled("feature_enter_driver_details", mcontext) || ModulesConfig.IsInstalled("feature_enter_driver_details_from_supplier", mcontext)) {
                        driver_details_lyt.setVisibility(View.VISIBLE);
                    } else {
                        driver_details_lyt.setVisibility(View.GONE);
                    }
                    selfieImg.setVisibility(View.GONE);
                    final AppScope appHandler=new AppScope(mcontext);
                    final MainActivity main=appHandler.main();
                    takePhoto.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                FileHelper.selfieCaptureIntent(mcontext);
                            }
                            });
                        // Registers this as the MainActivity response listener. Results arriving
                        // through it drive a chain: a picked image goes to cropping, camera result
                        // 1 reads temp.jpg and goes to cropping, UCrop.REQUEST_CROP yields the
                        // final bitmap, and request code 404 reports a crop failure.
                        main.setResponseListener(new ResponseListener() {
                        @Override
                        public void ResultResponse(int requestcode, int resultcode, Intent data) throws IOException {
                            if (resultcode == Activity.RESULT_OK) {
                                if (requestcode == Crop.REQUEST_PICK) {
                                    Uri uri = data.getData();
                                    CameraHelper.beginCrop(mcontext, uri, 2);
                                } else if (requestcode == 1) {
                                    File f = FileHelper.getLocalFile(mcontext, "temp.jpg");
                                    if (f.exists()) {
                                        Uri uri = Uri.fromFile(f);
                                        CameraHelper.beginCrop(mcontext, uri, 2);
                                    } else {
                                        Toast.makeText(mcontext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                                    }
                                } else if (requestcode == UCrop.REQUEST_CROP) {
                                    // The cropped result is decoded through
                                    // CameraHelper.handleCrop with 360 as its size argument. A
                                    // null bitmap is treated as a capture failure.
                                    Bitmap bitmap = CameraHelper.handleCrop(data, 360);
                                    if (bitmap != null) {
                                        // Android's FaceDetector takes the bitmap size up front
                                        // and finds at most 4 faces here. Its findFaces requires
                                        // an RGB_565 bitmap with an even width, which handleCrop's
                                        // output has to satisfy.
                                        FaceDetector faceDetector = new
                                                FaceDetector(bitmap.getWidth(), bitmap.getHeight(), 4);
                                        FaceDetector.Face[] face = new FaceDetector.Face[4];
                                        int total = faceDetector.findFaces(bitmap, face);
                                        // With face detection on, the photo is tried upright and
                                        // then rotated 90, 180 and 270 degrees, and the first
                                        // orientation with a face becomes the stored image. For
                                        // example, a sideways selfie with 0 faces upright and 1 at
                                        // 90 degrees is saved rotated by 90.
                                        if (ModulesConfig.IsInstalled("feature_face_detector", mcontext)) {
                                            Bitmap updated_bitmap = bitmap;
                                            int total90 = 0;
                                            int total180 = 0;
                                            int total270 = 0;
                                            if (total == 0) {
                                                updated_bitmap = RotateBitmap(bitmap, 90);
                                                faceDetector = new
                                                        FaceDetector(updated_bitmap.getWidth(), updated_bitmap.getHeight(), 4);
                                                total90 = faceDetector.findFaces(updated_bitmap, face);

                                                if (total90 == 0) {
                                                    updated_bitmap = RotateBitmap(bitmap, 180);
                                                    faceDetector = new
                                                            FaceDetector(updated_bitmap.getWidth(), updated_bitmap.getHeight(), 4);
                                                    total180 = faceDetector.findFaces(updated_bitmap, face);
                                                    if (total180 == 0) {
                                                        updated_bitmap = RotateBitmap(bitmap, 270);
                                                        faceDetector = new
                                                                FaceDetector(updated_bitmap.getWidth(), updated_bitmap.getHeight(), 4);
                                                            total270 = faceDetector.findFaces(updated_bitmap, face);
                                                        // No face in any orientation: a warning is shown and
                                                        // nothing is attached, so the take-photo row stays
                                                        // visible for another attempt.
                                                        if (total270 == 0) {
                                                            BaseFragment.ShowAlertDialog(mcontext, "Warning . . . ", "Unable to recognize face");
                                                            updated_bitmap = null;
                                                        }
                                                    }
                                                }
                                            }

                                            // Any orientation with at least one face accepts the
                                            // photo. It is shown, kept in attachedimage, written
                                            // to storage under a timestamped name and the submit
                                            // button is revealed.
                                            if (total > 0 || total90 > 0 || total180 > 0 || total270 > 0) {
                                                selfieImg.setVisibility(View.VISIBLE);
                                                selfieImg.setImageBitmap(updated_bitmap);
                                                take_photo_lyt.setVisibility(View.GONE);
                                                attachedimage = updated_bitmap;
                                                local_file_path = "pc_" + new java.util.Date().getTime() + ".jpg";
                                                FileHelper.StoreImage(mcontext, updated_bitmap, local_file_path);
                                                okNumButton.setText("Mark Attendance");
                                                okNumButton.setVisibility(View.VISIBLE);
                                                cancelButton.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            selfieImg.setVisibility(View.VISIBLE);
                                            take_photo_lyt.setVisibility(View.GONE);
                                            selfieImg.setImageBitmap(bitmap);
                                            attachedimage = bitmap;
                                            local_file_path = "pc_" + new java.util.Date().getTime() + ".jpg";
                                            FileHelper.StoreImage(mcontext, bitmap, local_file_path);
                                            okNumButton.setText("Mark Attendance");
                                            okNumButton.setVisibility(View.VISIBLE);
                                            cancelButton.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        Toast.makeText(mcontext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                                    }
                                } else if (requestcode == 404) {
                                        Toast.makeText(mcontext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                                    }
                                }else {
                                        Toast.makeText(mcontext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }else{
                    // Without selfies, the submit button is usable straight away.
                    take_photo_lyt.setVisibility(View.GONE);
                    selfieImg.setVisibility(View.GONE);
                    okNumButton.setVisibility(View.VISIBLE);
                    }

                    // When the user is outside the configured attendance radius, every input and
                    // the submit button are hidden and only the proximity-reason layout is shown.
                    // proximityCheck records the matching title and reason in attendanceTitle and
                    // attendanceReason.
                    if (ModulesConfig.IsInstalled("feature_proximity_attendance", mcontext)) {
                        boolean check = proximityCheck(mcontext);
                        if (!check) {
                            driver_details_lyt.setVisibility(View.GONE);
                            okNumButton.setVisibility(View.GONE);
                            comment_lyt.setVisibility(View.GONE);
                            selfieImg.setVisibility(View.GONE);
                            take_photo_lyt.setVisibility(View.GONE);
                            reason_lyt.setVisibility(View.GONE);
                            proximityReason.setVisibility(View.VISIBLE);

                        }
                    }

                    // Rebuilds the activity spinner whenever Present or Leave is chosen. Present
                    // reloads the attendance activity types and re-runs the proximity check; Leave
                    // switches the labels and button to leave entry.
                    overwrite_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                        List<SpinnerObject> spinnerObjects = new ArrayList<>();
                        try {
                            if (rb_present.getId() == checkedId) {
                                txvAgenda.setText("Agenda");
                                if (ModulesConfig.IsInstalled("feature_enter_driver_details", mcontext) || ModulesConfig.IsInstalled("feature_enter_driver_details_from_supplier", mcontext)) {
                                    driver_details_lyt.setVisibility(View.VISIBLE);
                                } else {
                                    driver_details_lyt.setVisibility(View.GONE);
                                }
                                okNumButton.setText("Mark Attendance");
                                comment_lyt.setVisibility(View.GONE);
                                 // Back on Present with selfies enabled, an already accepted photo
                                 // is shown with the button. Without one, the take-photo prompt
                                 // returns and the button stays hidden.
                                 if (selfieAttendance){
                                    if (attachedimage != null) {
                                        selfieImg.setVisibility(View.VISIBLE);
                                        okNumButton.setVisibility(View.VISIBLE);
                                    }else {
                                        okNumButton.setVisibility(View.GONE);
                                        take_photo_lyt.setVisibility(View.VISIBLE);
                                    }
                                 }else {
                                     okNumButton.setVisibility(View.VISIBLE);
                                 }

                                List<OEDataRow> beat_type;
                                if (ModulesConfig.IsInstalled("module_manage_team", mcontext) && new SalesTeamDB(mcontext).CheckisTeamLead(OEUser.current(mcontext).getUserId())) {
                                    if (ModulesConfig.IsInstalled("feature_hide_manager_sales", mcontext)) {
                                        beat_type = new BeatActivityTypeDB(mcontext).selectRaw("action_type IN ('Manager Attendance')");
                                    } else {
                                        beat_type = new BeatActivityTypeDB(mcontext).selectRaw("action_type IN ('Attendance','Manager Attendance')");
                                    }
                                } else {
                                    beat_type = new BeatActivityTypeDB(mcontext).select("action_type = ?", new String[]{"Attendance"});

                                }
                                for (OEDataRow row : beat_type) {
                                    spinnerObjects.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                                }
                                if (ModulesConfig.IsInstalled("feature_proximity_attendance", mcontext)) {
                                    boolean check = proximityCheck(mcontext);
                                    if (!check) {
                                        driver_details_lyt.setVisibility(View.GONE);
                                        okNumButton.setVisibility(View.GONE);
                                        comment_lyt.setVisibility(View.GONE);
                                        selfieImg.setVisibility(View.GONE);
                                        take_photo_lyt.setVisibility(View.GONE);
                                        reason_lyt.setVisibility(View.GONE);
                                        proximityReason.setVisibility(View.VISIBLE);

                                    }
                                }
                            } else if (rb_leave.getId() == checkedId) {
                                txvAgenda.setText("Reason");
                                driver_details_lyt.setVisibility(View.GONE);
                                okNumButton.setVisibility(View.VISIBLE);
                                reason_lyt.setVisibility(View.VISIBLE);
                                comment_lyt.setVisibility(View.VISIBLE);
                                proximityReason.setVisibility(View.GONE);
                                okNumButton.setText("Mark Leave");
                                selfieImg.setVisibility(View.GONE);
                                take_photo_lyt.setVisibility(View.GONE);
                                // Lists active leave types and appends max_limit in parentheses
                                // when it is positive. For example, a type with max_limit 12
                                // appears as "Name (12)".
                                List<OEDataRow> leaveType = new HrLeaveTypeDB(mcontext).selectRaw("active = 'true'");
                                if (leaveType != null) {
                                    for (OEDataRow row : leaveType) {
                                        if (row.getInt("max_limit") > 0) {
                                            spinnerObjects.add(new SpinnerObject(row.getInt("id"), row.getString("name") + " (" + row.getInt("max_limit") + ")"));
                                        } else {
                                            spinnerObjects.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                                        }
                                    }
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ArrayAdapter<SpinnerObject> adp1 = new ArrayAdapter<>(mcontext, R.layout.spinner_item_newui, spinnerObjects);
                        spnActivity.setAdapter(adp1);
                    }

                });
                // Submit handler. The checked radio button decides between filing a leave request
                // and building attendance values.
                okNumButton.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        if (rb_leave.isChecked()) {
                            try {

                                HrLeaveDB hrLeaveDB = new HrLeaveDB(mcontext);
                                int leave_id = (int) ((SpinnerObject) spnActivity.getSelectedItem()).getId();
                                boolean leave_access = false;
                                // Re-reads the employee record at submit time. Without one, a
                                // warning is shown and no leave is filed.
                                List<OEDataRow> employee = new HrEmployeeDB(mcontext).select("user_id = ? ", new String[]{"" + OEUser.current(mcontext).getUserId()});
                                if (employee.size() > 0) {
                                    leave_access = true;
                                } else {
                                    leave_access = false;
                                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(mcontext, SweetAlertDialog.WARNING_TYPE);
                                    sweetAlertDialog.setTitleText("Warning!");
                                    sweetAlertDialog.setContentText("Employee Record Not Exists, Please Contact IT admin");
                                    sweetAlertDialog.setConfirmText("OK");
                                    sweetAlertDialog.setCancelable(false);
                                    sweetAlertDialog.show();
                                }
                                if (leave_access) {
                                    // && binds tighter than ||, so this passes when the quota
                                    // feature is off, or when it is on and leave_data has been
                                    // loaded. It blocks only when the quota feature is on and
                                    // leave_data is still null.
                                    if (ModulesConfig.IsInstalled("feature_leave_quota", mcontext) && HrLeavePlanPopUp.leave_data != null || !ModulesConfig.IsInstalled("feature_leave_quota", mcontext)) {
                                        // leave_count starts at 0 and is only overwritten when an
                                        // entry's holiday_status_id matches the chosen type. Both
                                        // fields arrive as
                                        // strings. A non-numeric value throws from parseInt into
                                        // the catch below, which only logs it.
                                        HrLeavePlanPopUp.leave_count = 0;
                                        if (HrLeavePlanPopUp.leave_data != null && HrLeavePlanPopUp.leave_data.length() != 0) {
                                            for (int j = 0; j < HrLeavePlanPopUp.leave_data.length(); j++) {
                                                if (leave_id == Integer.parseInt(HrLeavePlanPopUp.leave_data.getJSONObject(j).getString("holiday_status_id"))) {
                                                    HrLeavePlanPopUp.leave_count = Integer.parseInt(HrLeavePlanPopUp.leave_data.getJSONObject(j).getString("leave_count"));
                                                }
                                            }
                                        }
                                        // With quota enforcement, the request proceeds only while
                                        // the used count is below the type's max_limit. For
                                        // example, 2 used of 3 passes and 3 of 3 is refused with
                                        // the quota warning; a max_limit of 0 refuses every
                                        // request, because 0 < 0 is false.
                                        OEDataRow leave = new HrLeaveTypeDB(mcontext).select(leave_id);
                                        if (!ModulesConfig.IsInstalled("feature_leave_quota", mcontext) || HrLeavePlanPopUp.leave_count < leave.getInt("max_limit")) {
                                            // A label containing "weekly off" (case-insensitive)
                                            // is sent to RequestWeeklyOff for today at 15:00:00.
                                            // In that case no hr leave row is created here.
                                            if (((SpinnerObject) spnActivity.getSelectedItem()).getValue().toLowerCase().contains("weekly off")) {
                                                HrLeavePlanPopUp.RequestWeeklyOff(popupWindow, mcontext, OEUser.current(mcontext).getUserId(), OEDate.getDisplayDay(OEDate.getDate()) + " 15:00:00");
                                                leave_access = false;
                                            } else {
                                                leave_access = true;
                                            }
                                        } else {
                                            leave_access = false;
                                            if (ModulesConfig.IsInstalled("feature_leave_quota", mcontext)) {
                                                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(mcontext, SweetAlertDialog.WARNING_TYPE);
                                                sweetAlertDialog.setTitleText("Warning!");
                                                sweetAlertDialog.setContentText("Leave Quota Over For " + spnActivity.getSelectedItem() + ", Please Contact HR");
                                                sweetAlertDialog.setConfirmText("OK");
                                                sweetAlertDialog.setCancelable(false);
                                                sweetAlertDialog.show();
                                            }
                                        }
                                        if (leave_access) {
                                            // The comment text becomes the leave's name, so an
                                            // empty comment stops the request with an alert.
                                            if (tvComment.getText().toString().equalsIgnoreCase("")) {
                                                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(mcontext, SweetAlertDialog.WARNING_TYPE);
                                                sweetAlertDialog.setTitleText("Leave Request Failed");
                                                sweetAlertDialog.setContentText("Leave Request Failed, Please Give Comment");
                                                sweetAlertDialog.setConfirmText("OK");
                                                sweetAlertDialog.setCancelable(false);
                                                sweetAlertDialog.show();
                                            } else {
                                                // Builds a one-day leave for the local day from
                                                // 03:00:00 to 15:00:00 in state confirm. It uses
                                                // number_of_days -1, number_of_days_temp 1 and type
                                                // remove.
                                                OEValues values = new OEValues();
                                                List<OEDataRow> employee1 = new HrEmployeeDB(mcontext).select("user_id = ? ", new String[]{"" + OEUser.current(mcontext).getUserId()});
                                                int employee_id = employee1.get(0).getInt("id");
                                                values.put("employee_id", employee_id);
                                                values.put("name", tvComment.getText().toString());
                                                values.put("holiday_status_id", leave_id);
                                                values.put("date_from", OEDate.getLocalDay() + " 03:00:00");
                                                values.put("date_to", OEDate.getLocalDay() + " 15:00:00");
                                                values.put("state", "confirm");
                                                values.put("number_of_days", -1);
                                                values.put("number_of_days_temp", 1);
                                                values.put("type", "remove");
                                                values.put("holiday_type", "employee");
                                                values.put("override", false);
                                                // Refuses a second leave for today if any
                                                // non-cancelled leave already starts in today's
                                                // window. This check is wider than the popup's
                                                // opening gate, which only counted validated leaves.
                                                List<OEDataRow> leave_details = hrLeaveDB.select(" employee_id = ? AND state != 'cancel' AND strftime('%Y-%m-%d %H:%M:%S',date_from) " +
                                                        " >= ? AND strftime('%Y-%m-%d %H:%M:%S',date_from)  <= ?", new String[]{"" + employee_id, "" + OEDate.getTodayServerStartDate(OEDate.getLocalDay()), "" + OEDate.getTodayServerEndDate(OEDate.getLocalDay())});
                                                if (leave_details.size() < 1) {
                                                    // The new leave is created locally first and then
                                                    // pushed through the leave sync.
                                                    hrLeaveDB.create(values);
                                                    HrLeavePlanPopUp.PerformLeaveSync(mcontext);
                                                } else {
                                                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(mcontext, SweetAlertDialog.WARNING_TYPE);
                                                    sweetAlertDialog.setTitleText("Warning!");
                                                    sweetAlertDialog.setContentText("Leave Request Already exists for given  day");
                                                    sweetAlertDialog.setConfirmText("OK");
                                                    sweetAlertDialog.setCancelable(false);
                                                    sweetAlertDialog.show();
                                                }
                                                // The popup closes once a comment was given, whether
                                                // the leave was created or refused as a duplicate.
                                                popupWindow.dismiss();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                aLog.error(e);
                            }
                        } else {
                            // Attendance path. Each early return below leaves the popup open so
                            // the user can correct the input.
                            attendancevals = new OEValues();
                            // With supplier drivers, the spinner's selected position is also used
                            // to pick the matching JSON from globalDrivers, which was filled in
                            // the same order.
                            if (ModulesConfig.IsInstalled("feature_enter_driver_details_from_supplier", mcontext)) {
                                if (tvDriverName.getSelectedItem().toString().equalsIgnoreCase("")) {
                                    Toast.makeText(mcontext, "Kindly Enter Driver Name", Toast.LENGTH_SHORT).show();
                                    return;
                                } else {
                                    attendancevals.put("driver_name", tvDriverName.getSelectedItem().toString());
                                    JSONObject json = globalDrivers.getJSONObject(tvDriverName.getSelectedItemPosition());
                                    attendancevals.put("driver_json", json);
                                }
                            } else if (ModulesConfig.IsInstalled("feature_enter_driver_details", mcontext)) {
                                if (tvDriverNameTV.getText().toString().equalsIgnoreCase("")) {
                                    Toast.makeText(mcontext, "Kindly Enter Driver Name", Toast.LENGTH_SHORT).show();
                                    return;
                                } else {
                                    attendancevals.put("driver_name", tvDriverNameTV.getText().toString());
                                }
                            }
                            // Strict location mode needs a best fix whose accuracy is within
                            // LocationTracker._AccuracyThreshold and which is at most 30 minutes
                            // old. For example, a 45-minute-old fix is refused and triggers a
                            // settings check and a fresh location update.
                            if (ModulesConfig.IsInstalled("feature_attendance_location_strict", mcontext)) {
                                Location location = LocationTracker.getInstance().getBestLocation();
                                if (location != null) {
                                    if (location.getAccuracy() > LocationTracker._AccuracyThreshold || age_minutes(location) > 30) {
                                        Toast.makeText(mcontext, "Cannot mark attendance as your current location is not available !!", Toast.LENGTH_SHORT).show();
                                        LocationTracker.getInstance().checkLocationSettings();
                                        LocationTracker.getInstance().doLocationUpdate();
                                        return;
                                    }
                                } else {
                                    Toast.makeText(mcontext, "Cannot mark attendance as your current location is not available !!", Toast.LENGTH_SHORT).show();
                                    LocationTracker.getInstance().checkLocationSettings();
                                    LocationTracker.getInstance().doLocationUpdate();
                                    return;
                                }
                            }

                            // Selfie path. The activity id comes from beatTypeObjects at the
                            // spinner's selected position.
                            if (selfieAttendance) {
                                attendancevals.put("local_path", local_file_path);
                                final int activity_id = Integer.valueOf(beatTypeObjects.get((int) spnActivity.getSelectedItemId()).getId().toString());
                                attendancevals.put("action_id", activity_id);
                                // check_in is stored as a UTC timestamp, while day keeps the local
                                // date. The "today" queries compare check_in against server-time
                                // bounds for that reason.
                                attendancevals.put("check_in", OEDate.getUTCDate());
                                attendancevals.put("day", OEDate.getLocalDay());
                                attendancevals.put("employee_id", employee_id);
                                JSONObject jsonConfig = new JSONObject();
                                // When the late-reason layout is visible, placeholder id 0 aborts
                                // with an alert. Any other choice stores the reason's display text
                                // in config_json.
                                if (late_attendance_reason_lyt.getVisibility() == View.VISIBLE && spnLateReasonObjects.size() > 0) {
                                    int late_reason_id = (int) spnLateReasonObjects.get((int) spn_late_reason.getSelectedItemId()).getId();
                                    if(late_reason_id == 0){
                                        BaseFragment.ShowAlertDialog(mcontext, "Error", "Kindly select reason for late attendance to mark attendance");
                                        return;
                                    }else {
                                        jsonConfig.put("late_reason", spnLateReasonObjects.get((int) spn_late_reason.getSelectedItemId()).getValue());
                                    }
                                }
                                // config_json always carries the agenda label of the chosen
                                // activity, plus late_reason when one was required.
                                jsonConfig.put("agenda",beatTypeObjects.get((int) spnActivity.getSelectedItemId()).getValue());
                                attendancevals.put("config_json", jsonConfig);
                                // action_desc points at the HrActionReason row named 'Beat' when
                                // one exists; otherwise the field is left unset.
                                List<OEDataRow> actionDescription =  new HrActionReasonDB(mcontext).selectRaw("name = 'Beat'");
                                if (actionDescription.size() >0) {
                                    attendancevals.put("action_desc", actionDescription.get(0).getInt("id"));
                                }
                                // With van assets, the values go to the opening van asset popup
                                // instead of markAttendance. vanAssetShown stops onDismiss from
                                // clearing the dimmed foreground that the next popup still needs.
                                if (ModulesConfig.IsInstalled("feature_van_asset",mcontext)) {
                                    VanSaleDB.vanAssetPopup(mcontext, attendancevals ,"opening" ,new JSONObject(), new OEDataRow());
                                    vanAssetShown[0] = true;
                                } else {
                                    markAttendance(mcontext, attendancevals, new JSONObject());
                                }
                                attachedimage = null;
                                local_file_path = "";
                                attendancevals = null;
                                popupWindow.dismiss();
                            } else {
                                // Without selfies, a failed lookup (for example an empty activity
                                // list) yields id 0. That shows a toast, and the popup is
                                // dismissed in either case.
                                int activity_id=0;
                                try {
                                    activity_id = Integer.valueOf(beatTypeObjects.get((int) spnActivity.getSelectedItemId()).getId().toString());
                                } catch (Exception e) {
                                    activity_id =0;
                                    e.printStackTrace();
                                }
                                if (activity_id != 0) {
                                    attendancevals.put("check_in", OEDate.getUTCDate());
                                    attendancevals.put("day", OEDate.getLocalDay());
                                    JSONObject jsonConfig = new JSONObject();
                                    if (late_attendance_reason_lyt.getVisibility() == View.VISIBLE && spnLateReasonObjects.size() > 0) {
                                        int late_reason_id = (int) spnLateReasonObjects.get((int) spn_late_reason.getSelectedItemId()).getId();
                                        if(late_reason_id == 0){
                                            BaseFragment.ShowAlertDialog(mcontext, "Error", "Kindly select reason for late attendance to mark attendance");
                                            return;
                                        }else {
                                            jsonConfig.put("late_reason", spnLateReasonObjects.get((int) spn_late_reason.getSelectedItemId()).getValue());
                                        }
                                    }
                                    jsonConfig.put("agenda",beatTypeObjects.get((int) spnActivity.getSelectedItemId()).getValue());
                                    attendancevals.put("config_json", jsonConfig);
                                    attendancevals.put("employee_id", employee_id);
                                    attendancevals.put("action_id", activity_id);
                                    List<OEDataRow> actionDescription = new HrActionReasonDB(mcontext).selectRaw("name = 'Beat'");
                                    if (actionDescription.size() > 0) {
                                        attendancevals.put("action_desc", actionDescription.get(0).getInt("id"));
                                    }
                                    if (ModulesConfig.IsInstalled("feature_van_asset", mcontext)) {
                                        VanSaleDB.vanAssetPopup(mcontext, attendancevals, "opening", new JSONObject(), new OEDataRow());
                                        vanAssetShown[0] = true;
                                    } else {
                                        markAttendance(mcontext, attendancevals, new JSONObject());
                                    }
                                    attachedimage = null;
                                    local_file_path = "";
                                    attendancevals = null;
                                } else
                                    Toast.makeText(mcontext, "Kindly select an activity !!", Toast.LENGTH_SHORT).show();
                                popupWindow.dismiss();
                            }
                        }

                    }
                });
                cancelButton.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) {
                        popupWindow.dismiss();
                    }
                });
                // Restores the main frame's foreground alpha unless the van asset popup is taking
                // over, and always releases the popup guard.
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {

                        if (!vanAssetShown[0])
                            new AppScope(mcontext).main().mainframe.getForeground().setAlpha(0);
                        mark_attendance_popup_shown = false;
                    }
                });
                // Focusable so the popup receives input and back presses. Alpha 220 on the main
                // frame's foreground dims the screen behind it.
                popupWindow.setFocusable(true);
                new AppScope(mcontext).main().mainframe.getForeground().setAlpha(220);
                popupWindow.showAtLocation(
                        new AppScope(mcontext).main().mDrawerLayout,
                        Gravity.CENTER,
                        0,
                        0);
                mark_attendance_popup_shown = true;

            }
        } else
            BaseFragment.ShowAlertDialog(mcontext, "Oops!", "Employee data missing! Kindly perform master sync or contact admin !");

    }

    /**
     * Age of a fix in whole minutes, truncated by integer division. For example, 125,000 ms gives
     * 2.
     */
    public static long age_minutes(Location location) {
        return age_ms_api_17(location) / 60000;
    }

    /**
     * Uses the elapsed-realtime clock, which keeps counting and is not affected by changes to the
     * wall clock. For example, 90,000,000,000 ns elapsed gives 90,000 ms.
     */
    private static long age_ms_api_17(Location location) {
        return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000;
    }

    /**
     * Returns true only when the user's record has all three attendace_* fields, GPS is on, a best
     * location exists and it lies within attendace_proximity metres. Each failure records its own
     * title and reason text; for example, 180 m from the point with a proximity of 200 passes.
     */
    public static boolean proximityCheck(Context mContext) throws Exception {
        int user_id = OEUser.current(mContext).getUserId();
        OEDataRow user_info = new ResUsersDB(mContext).select(user_id);
        if (user_info.hasField("attendace_lat") && user_info.hasField("attendace_long") && user_info.hasField("attendace_proximity")) {
            if (!MainActivity.getLocationTracker().isGpsEnabled()) {
                MainActivity.getLocationTracker().checkLocationSettings();
                attendanceTitle = "GPS Disabled.";
                attendanceReason = "Kindly turn on GPS and try again.";
                return false;
            }
            Location location = MainActivity.getLocationTracker().getBestLocation();
            if (location == null) {
                attendanceTitle = "Location not available.";
                attendanceReason = "Kindly wait for your location and try again.";
                return false;
            }
            // Argument order is (current lat, current lon, configured lat, configured lon). The
            // result is in metres and compared against the integer radius.
            double distance = distanceBetween(location.getLatitude(), location.getLongitude(), user_info.getDouble("attendace_lat"), user_info.getDouble("attendace_long"));
            if (distance <= user_info.getInt("attendace_proximity")) {
                return true;
            } else {
                attendanceTitle = "Far from location.";
                attendanceReason = "Can not mark attendance as you are far from Warehouse/Factory.";
                return false;
            }
        } else {
            attendanceTitle = "Location not set.";
            attendanceReason = "Kindly ask Manager to set your attendance location.";
            return false;
        }
    }


    /**
     * Finds the nearest partner the user should be at today and attaches an "error" entry.
     * Candidates come from today's draft visits (retailer, supplier and project), retailers on
     * today's active beat schedules when beat creation is on, and, for promoters, their own active
     * retailers.
     */
    public static OEDataRow checkUserInRetailerLocation(Context mContext) throws Exception {
        // The result always carries an "error" key. It starts empty and is overwritten at the end
        // according to the distance check.
        OEDataRow nearByretailer = new OEDataRow();
        nearByretailer.put("error","");
        List<OEDataRow> retailers_within_100m = new ArrayList<>();
        boolean beat_create = ModulesConfig.IsInstalled("feature_beatschedule_create", mContext);
        boolean visit_exists = false;
        boolean distributor_visit_exists = false;
        boolean project_visit_exists = false;

        StringBuilder project_visit_ids = new StringBuilder();
        StringBuilder retailer_visit_ids = new StringBuilder();
        StringBuilder distributor_visit_ids = new StringBuilder();

        if (ModulesConfig.IsInstalled("module_visits", mContext)) {
            // Visit ids are joined into a comma list: the first id starts the builder and later
            // ones are appended after a comma, so ids 5, 9 and 12 give "5,9,12".
            List<OEDataRow> visits_today = new VisitsDB(mContext).selectRaw("partner_type = 'retailer' and strftime('%Y-%m-%d',planned_time) = '" + OEDate.getLocalDay() + "' and state = 'draft' and user_id = " + OEUser.current(mContext).getUserId());
            if (visits_today.size() > 0) {
                visit_exists = true;
                for (OEDataRow visit : visits_today) {
                    if (retailer_visit_ids.toString().equalsIgnoreCase(""))
                        retailer_visit_ids = new StringBuilder(visit.getString("id"));
                    else {
                        retailer_visit_ids.append(",");
                        retailer_visit_ids.append(visit.getString("id"));
                    }
                }
            }

            List<OEDataRow> visits_today_dis = new VisitsDB(mContext).selectRaw("partner_type = 'supplier' and strftime('%Y-%m-%d',planned_time) = '" + OEDate.getLocalDay() + "' and state = 'draft' and user_id = " + OEUser.current(mContext).getUserId());
            if (visits_today_dis.size() > 0) {
                distributor_visit_exists = true;
                for (OEDataRow visit : visits_today_dis) {
                    if (distributor_visit_ids.toString().equalsIgnoreCase(""))
                        distributor_visit_ids = new StringBuilder(visit.getString("id"));
                    else {
                        distributor_visit_ids.append(",");
                        distributor_visit_ids.append(visit.getString("id"));
                    }
                }
            }

            List<OEDataRow> visits_today_project = new VisitsDB(mContext).selectRaw("partner_type = 'project' and strftime('%Y-%m-%d',planned_time) = '" + OEDate.getLocalDay() + "' and state = 'draft' and user_id = " + OEUser.current(mContext).getUserId());
            if (visits_today_project.size() > 0) {
                project_visit_exists = true;
                for (OEDataRow visit : visits_today_project) {
                    if (project_visit_ids.toString().equalsIgnoreCase(""))
                        project_visit_ids = new StringBuilder(visit.getString("id"));
                    else {
                        project_visit_ids.append(",");
                        project_visit_ids.append(visit.getString("id"));
                    }
                }
            }
        }

        // Each source query interpolates its id list into an IN clause. The sources are later
        // combined with UNION, which also removes duplicate partner rows.
        String retailer_query = "select rr.id,rr.name,rr.partner_latitude,rr.partner_longitude from res_retailer rr\n" +
                " left join partner_visits pv on pv.partner_id = rr.id " +
                " where pv.id in ("+retailer_visit_ids+")";

        String distributor_query = "select rr.id,rr.name,rr.partner_latitude,rr.partner_longitude from res_distributor rr " +
                " left join partner_visits pv on pv.partner_id = rr.id " +
                " where pv.id in ("+distributor_visit_ids+")";

        String project_query = "select rr.id,rr.name,rr.partner_latitude,rr.partner_longitude from res_projects rr " +
                " left join partner_visits pv on pv.partner_id = rr.id " +
                " where pv.id in ("+project_visit_ids+")";

        boolean beat_exists = false;
        StringBuilder beat_schedule_ids = new StringBuilder();

        if (beat_create) {
            // Today's active beat schedules for this salesman. Their ids select retailers through
            // the schedule's plan and its plan-retailer rows.
            List<OEDataRow> beat_todays = new BeatScheduleDB(mContext).selectRaw("strftime('%Y-%m-%d',schedule_date) = '" + OEDate.getLocalDay() + "'  and schedule_active='true' and salesman_id = " + OEUser.current(mContext).getUserId());
            if (beat_todays.size() > 0) {
                beat_exists = true;
                for (OEDataRow visit : beat_todays) {
                    if (beat_schedule_ids.toString().equalsIgnoreCase(""))
                        beat_schedule_ids = new StringBuilder(visit.getString("id"));
                    else {
                        beat_schedule_ids.append(",");
                        beat_schedule_ids.append(visit.getString("id"));
                    }
                }
            }
        }

        String beats_query =
                "select rr.id,rr.name,rr.partner_latitude,rr.partner_longitude from res_retailer rr " +
                " left join beat_plan_retailer bpr on bpr.retailer_id = rr.id " +
                " left join beat_schedule bs on bs.beat_plan_id = bpr.beat_plan_id " +
                " where bs.id in ("+beat_schedule_ids+")";

        boolean promoter_role_exists = false;
        StringBuilder retailer_ids = new StringBuilder();

        // Promoters are checked against every active retailer assigned to them, regardless of any
        // visit or beat.
        if (ModulesConfig.IsInstalled("role_promoter", mContext)) {
            List<OEDataRow> retailers = new RetailerDB(mContext).selectRaw("active='true' and user_id = " + OEUser.current(mContext).getUserId());
            if (retailers.size() > 0) {
                promoter_role_exists = true;
                for (OEDataRow visit : retailers) {
                    if (retailer_ids.toString().equalsIgnoreCase(""))
                        retailer_ids = new StringBuilder(visit.getString("id"));
                    else {
                        retailer_ids.append(",");
                        retailer_ids.append(visit.getString("id"));
                    }
                }
            }
        }

        String promoter_role_query =
                "select rr.id,rr.name,rr.partner_latitude,rr.partner_longitude from res_retailer rr " +
                        " where rr.id in ("+retailer_ids+")";

        String error_message = "Kindly visit the Partner to mark attendance";

        // The combined query runs only when at least one source produced ids. A failure is printed
        // and reported as a toast, and the method then continues with no candidates.
        if (visit_exists || distributor_visit_exists || project_visit_exists || beat_exists || promoter_role_exists) {
            try {
                String query = retailer_query +
                        " union " + project_query +
                        " union " + distributor_query +
                        " union " + beats_query +
                        " union " + promoter_role_query;
                Cursor cursor = new RetailerDB(mContext).RawQuery(query);

                if (cursor.moveToFirst()) {
                    do {
                        OEDataRow retailer = new OEDataRow();
                        retailer.put("id", cursor.getInt(0));
                        retailer.put("name", cursor.getString(1));
                        retailer.put("partner_latitude", cursor.getDouble(2));
                        retailer.put("partner_longitude", cursor.getDouble(3));
                        // Distance stays -1 when the partner has no coordinates (both 0). Such
                        // partners are neither measured nor collected. getDistanceTo takes
                        // longitude first.
                        int distance = -1;
                        if (retailer.hasField("partner_latitude")) {
                            if (retailer.hasField("partner_latitude") && (retailer.getDouble("partner_latitude") != 0 || retailer.getDouble("partner_longitude") != 0))
                                distance = Objects.requireNonNull(MainActivity.getLocationTracker()).getDistanceTo(retailer.getDouble("partner_longitude"), retailer.getDouble("partner_latitude"));
                        }
                        // Any single partner within LocationTracker._CheckinDistance clears the
                        // error for the whole call, even if it is not the nearest one returned.
                        if (distance >= 0 && distance <= LocationTracker._CheckinDistance) {
                            error_message = "";
                        }
                        retailer.put("distance", distance);
                        // Collects every partner with coordinates at any distance. The list is
                        // then sorted so the nearest is returned along with its distance.
                        if (distance >= 0)
                            retailers_within_100m.add(retailer);

                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mContext, "Failed to fetch retailers to check the distance", Toast.LENGTH_SHORT).show();
            }
        }

        if (retailers_within_100m.size() > 0) {
            Collections.sort(retailers_within_100m, new Comparator<OEDataRow>() {
                @Override
                public int compare(final OEDataRow object1, final OEDataRow object2) {
                    return object1.getInt("distance").compareTo(object2.getInt("distance"));
                }
            });
            nearByretailer = retailers_within_100m.get(0);
        }

        // A partner in range leaves the error empty. Otherwise, when beat creation is on and there
        // is no beat or visit of any kind, the message asks for a beat to be scheduled; every
        // other case asks the user to visit a partner.
        if (error_message.equalsIgnoreCase(""))
            nearByretailer.put("error", "");
        else {
            if (beat_create && !beat_exists && !visit_exists && !distributor_visit_exists && !project_visit_exists) {
                nearByretailer.put("error", "Kindly Schedule Beat to mark attendance");
            } else
            nearByretailer.put("error", "Kindly visit the Partner to mark attendance");
        }

        return nearByretailer;
    }
    /**
     * Title and reason written by proximityCheck on each failure and left unchanged on success.
     */
    static  String attendanceTitle = "";
    static  String attendanceReason = "";

    public static void markAttendance(final Context mcontext, final OEValues attendancevals, final JSONObject config_json) {
        try {
            // Checkout runs first so outlet visits left open from before are closed before the new
            // day's records are created.
            new AppScope(mcontext).main().checkoutAllOutlets("Checked out on Attendance Mark");
            LocationTracker.getInstance().CheckTrack();
            if (ModulesConfig.IsInstalled("module_daily_meeting", mcontext)) {
                try {
                    int user_id = OEUser.current(mcontext).getUserId();
                    List<OEDataRow> goals = new DailyGoalDB(mcontext).selectRaw("user_id = " + user_id + " and strftime('%Y-%m-%d',date) ='" + OEDate.getLocalDay() + "'");
                    OEDataRow user_data = new ResUsersDB(mcontext).select(OEUser.current(mcontext).getUserId());
                    if (user_data.hasField("goal_tmpl_id")) {
                        int goal_tmpl_id = new ResUsersDB(mcontext).select(user_id).getM2ORecord("goal_tmpl_id").getID();
                        // Creates today's daily goal only when none exists and creation is not
                        // disabled. It then links each of today's active beat schedules to the new
                        // goal id through an un-synced update.
                        if (goals.size() == 0 && !ModulesConfig.IsInstalled("feature_disable_daily_goal_create", mcontext)) {
                            OEValues goal_values = new OEValues();
                            goal_values.put("name", OEUser.current(mcontext).getName() + "_Goal_" + OEDate.getLocalDay());
                            goal_values.put("date", OEDate.getLocalDay());
                            goal_values.put("user_id", user_id);
                            goal_values.put("goal_tmpl_id", goal_tmpl_id);
                            goal_values.put("last_updated_by", user_id);
                            goal_values.put("last_updated_time", OEDate.getLocalDay());
                            goal_values.put("status", "not_started");
                            long goal_id = new DailyGoalDB(mcontext).create(goal_values);
                            List<OEDataRow> beat_schedule = new BeatScheduleDB(mcontext).selectRaw("strftime('%Y-%m-%d',schedule_date) = '" + OEDate.getLocalDay() + "'  and schedule_active='true' and salesman_id = " + OEUser.current(mcontext).getUserId());
                            if (beat_schedule.size() > 0) {
                                OEValues vals = new OEValues();
                                vals.put("goal_id", goal_id);
                                for (OEDataRow schedule : beat_schedule) {
                                    new BeatScheduleDB(mcontext).update(vals, schedule.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A driver name entered in the popup is saved under the shared-preferences key
            // logged_in_user.
            if (attendancevals.contains("driver_name")) {
                SharedPreferences sharedPreferences = mcontext.getSharedPreferences("com.renroza.salesdiary", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("logged_in_user", attendancevals.getString("driver_name"));
                editor.apply();
                editor.commit();
            }
            if (ModulesConfig.IsInstalled("role_vansales", mcontext)) {
                VanSaleDB vanSaleDB = new VanSaleDB(mcontext);
                List<OEDataRow> vansales = vanSaleDB.selectRaw("user_id =" + OEUser.current(mcontext).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "'");
                // Van sales users with no active van sale today get one started for the local day.
                // Today's active beat schedules are then linked to it with a direct SQL update.
                if (vansales.size() == 0) {
                    long van_sale_id = vanSaleDB.StartVansale(OEDate.getLocalDay());
                    vanSaleDB.ExecuteQuery("UPDATE beat_schedule SET vansale_id=" + van_sale_id + " WHERE  salesman_id =" + OEUser.current(mcontext).getUserId() + " and schedule_active='true' and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "'");
                }
            }

            // With automatic beats, Phase2 runs from the callback once generation finishes.
            // Otherwise it runs immediately.
            if (ModulesConfig.IsInstalled("feature_assign_beats_automatically", mcontext)) {
                ScheduleBeatsAutomatically(mcontext, new Callable() {
                    @Override
                    public Object call() throws Exception {
                        Log.d("VansaleAttendanceSync", "AutoBeatScheduled : " + OEDate.getLocalDateTime());
                        AttendnaceMarkOnlinePhase2(mcontext, attendancevals, config_json);
                        return null;
                    }
                });
            } else {
                AttendnaceMarkOnlinePhase2(mcontext, attendancevals, config_json);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sent every time markAttendance returns, including after a caught exception. The
        // asynchronous paths send their own SYNC_FINISH later, so receivers can get this status
        // more than once.
        Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        i.setPackage(mcontext.getPackageName());
        i.putExtra("status", "Attendance Marked");
        mcontext.sendBroadcast(i);
    }

    /**
     * Optional partner-location gate. With the feature on, the result of
     * checkUserInRetailerLocation decides between continuing to Phase3 and showing its error text
     * as an alert.
     */
    private static void AttendnaceMarkOnlinePhase2(Context mcontext, OEValues attendancevals, JSONObject config_json) throws Exception {
        if (ModulesConfig.IsInstalled("feature_mark_attendance_in_partner_location", mcontext)){
            OEDataRow nearByretailer = checkUserInRetailerLocation(mcontext);
        if (!nearByretailer.hasField("error")) {
                AttendnaceMarkOnlinePhase3(mcontext, attendancevals, config_json);
        } else {
                BaseFragment.ShowAlertDialog(mcontext, "Attendance Error", nearByretailer.getString("error"));
            }
        } else {
            AttendnaceMarkOnlinePhase3(mcontext, attendancevals, config_json);
        }
    }

    /**
     * Routes by role. Van sales users either start the van sale online, or set the carry-over and
     * go on to Phase4; everyone else may first close past beats with automatic EOD.
     */
    private static void AttendnaceMarkOnlinePhase3(Context mcontext, OEValues attendancevals, JSONObject config_json) throws Exception {
        if (ModulesConfig.IsInstalled("role_vansales",mcontext)) {
            Log.d("VansaleAttendanceSync","Started : "+OEDate.getLocalDateTime());
            if (ModulesConfig.IsInstalled("feature_schedule_vansale_automatically",mcontext)) {
                // The online start skips Phase4 here, so no local attendance row is created on
                // this path by this class.
                if (ModulesConfig.IsInstalled("feature_start_vansale_online",mcontext))
                    VanSaleDB.startVansaleOnline(mcontext,attendancevals,config_json);
                else {
                    // Carry-over is applied only when exactly one active van sale is scheduled
                    // today. With zero or several, it is skipped.
                    if (ModulesConfig.IsInstalled("feature_set_carryover_automatically",mcontext)){
                        final List<OEDataRow> schedulesArr = new VanSaleDB(mcontext).selectRaw("strftime('%Y-%m-%d',schedule_date) = '" + OEDate.getLocalDay() + "'  and active='true' and user_id = " + OEUser.current(mcontext).getUserId());
                        if (schedulesArr.size()==1)
                            new HrAttendanceDB(mcontext).SetCarryOver(schedulesArr.get(0));
                    }
                    AttendnaceMarkOnlinePhase4(mcontext,attendancevals);
                }
                Log.d("VansaleAttendanceSync","Ended : "+OEDate.getLocalDateTime());
            }
            else {
                AttendnaceMarkOnlinePhase4(mcontext, attendancevals);
            }
        }else {
            if (ModulesConfig.IsInstalled("feature_mark_eod_automatically",mcontext)){
                // Closes past unfinished beats before today's attendance is written.
                markEodAutomatically(mcontext);
            }
            AttendnaceMarkOnlinePhase4(mcontext,attendancevals);
        }
    }

    /**
     * Final step. A background task creates the beat activity, stores its id in activity_id,
     * inserts the attendance row and runs the follow-up syncs; the completion callable broadcasts
     * SYNC_FINISH. With online van sale start, it only broadcasts.
     */
    private static void AttendnaceMarkOnlinePhase4(Context mcontext,OEValues attendancevals) {
        if (!ModulesConfig.IsInstalled("feature_start_vansale_online",mcontext)) {
            BaseFragment.PerformAsyncTask(mcontext, "Starting your day . . .",
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // The activity is created first because the attendance row references
                            // it through the activity_id many-to-one column.
                            int activity_id = new BeatOrdersDB(mcontext).CreateManagerBeatActivity("", 0, 0, 0, attendancevals.getInt("action_id"), false, 0);

                            attendancevals.put("activity_id", activity_id);

                            new HrAttendanceDB(mcontext).create(attendancevals);

                            // Tracking sync and, where enabled, retailer audit sync follow the
                            // insert, so they run after today's attendance exists locally.
                            SalesOfficerTrackService.performSync(mcontext);

                            if (ModulesConfig.IsInstalled("feature_retail_audit", mcontext)) {
                                RetailerAuditService.SyncAudits(mcontext, 0, 0);
                            }

                            if (ModulesConfig.IsInstalled("feature_weekly_order_indicator", mcontext) || ModulesConfig.IsInstalled("feature_daily_indicator", mcontext) ||
                                    ModulesConfig.IsInstalled("feature_visit_indicator", mcontext) || ModulesConfig.IsInstalled("feature_visit_indicator_v2", mcontext)) {
                                // Collects the plan ids of beats whose schedule_date equals
                                // today's local day string and passes them to the weekly indicator
                                // sync.
                                List<OEDataRow> beat_todays = new BeatScheduleDB(mcontext).selectRaw("schedule_date = '" + OEDate.getLocalDay() + "'");
                                List<Object> beat_ids_today = new ArrayList<>();
                                for (OEDataRow beat : beat_todays) {
                                    if (beat.hasField("beat_plan_id"))
                                        beat_ids_today.add(beat.getM2ORecord("beat_plan_id").getID());
                                }
                                BeatScheduleDB.SyncWeeklyIndicator(mcontext, beat_ids_today);
                            }

                            Log.d("SalesOfficerTrackSync", "Mark Attendance Sync Ended : " + OEDate.getLocalDateTime());
                            return null;
                        }
                    },
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            final Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            i.setPackage(mcontext.getPackageName());
                            i.putExtra("status", "Attendance Marked");
                            mcontext.sendBroadcast(i);
                            return null;
                        }
                    });
        }else {
            final Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
            i.setPackage(mcontext.getPackageName());
            i.putExtra("status", "Attendance Marked");
            mcontext.sendBroadcast(i);
        }
    }

    /**
     * Flags past active beats of this salesman that lack EOD. If a 'Mark EOD' activity exists on
     * the beat's date, only the flag is set. Otherwise an EOD activity is created from the span
     * between the first and last counted activity on that schedule.
     */
    private static void markEodAutomatically(Context mcontext) throws Exception {
        BeatScheduleDB beatScheduleDB = new BeatScheduleDB(mcontext);
        List<OEDataRow> beats = beatScheduleDB.selectRaw(" schedule_active='true' and eod != 'true' and strftime('%Y-%m-%d',schedule_date) < '"+OEDate.getLocalDay()+"' and schedule_active = 'true' and salesman_id ="+ OEUser.current(mcontext).getUserId());
        for (OEDataRow beat : beats){
            List<OEDataRow> orders = new BeatOrdersDB(mcontext).selectRaw(
                    "salesman_id = "+OEUser.current(mcontext).getUserId()+" and strftime('%Y-%m-%d',device_time)  = '"+beat.getLocalDate("schedule_date")+"' and type_id in ( select id from beat_activity_type where action_type ='Mark EOD' )", " ORDER BY device_time asc");
            if (orders != null && orders.size() >0 && orders.get(0).hasField("device_time")){
                OEValues values = new OEValues();
                values.put("eod", true);
                beatScheduleDB.update(values, beat.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
            } else {
                // Counts only activities whose type is not Share, CRUD, Mark EOD or Retailer
                // Suspend, ordered by device_time. A beat with none of these is left without EOD.
                List<OEDataRow> allOrders = new BeatOrdersDB(mcontext).selectRaw(
                        "salesman_id = "+ OEUser.current(mcontext).getUserId()+" and beat_schedule_id ="+beat.getInt("id")+" and type_id not in ( select id from beat_activity_type where action_type in ('Share','CRUD','Mark EOD','Retailer Suspend') )", " ORDER BY device_time asc");
                if (allOrders.size()>0){
                    // The first time is read through getLocalDateTime and the last is converted
                    // explicitly. Both must end up in OEDate.androidFormat for the parse below.
                    String first_Activity = allOrders.get(0).getLocalDateTime("device_time");
                    String last_Activity = allOrders.get(allOrders.size()-1).getString("device_time");
                    last_Activity =   OEDate.convertToLocalDateTime(last_Activity);
                    SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidFormat);
                    long diff = sdf.parse(last_Activity).getTime() - sdf.parse(first_Activity).getTime(); //result in millis
                    // Duration text. 45 minutes gives "45 Mins"; 150 minutes gives hour 2 and
                    // minute 30, so "2 Hour 30 Mins"; 3000 minutes gives hour 50 and days 2, so "2
                    // Days"; 90 days gives "3Months". Exactly 60 minutes stays "60 Mins".
                    int minute = (int) (diff / 60000);
                    int hour= 0;
                    int days = 0;
                    String duration = "";
                    if (minute > 60){
                        hour = minute / 60;
                        if (hour > 24){
                            days = hour / 24;
                            if (days > 60)
                                duration  = days / 30+"Months";
                            else
                                duration = days+" Days";
                        } else {
                            minute = minute - (hour * 60);
                            duration = hour + " Hour "+minute +" Mins";
                        }
                    } else {
                        duration = minute+" Mins";
                    }
                    OEValues values = new OEValues();
                    values.put("eod", true);
                    beatScheduleDB.update(values, beat.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                    // The EOD activity is timestamped at the last activity. Its description reads
                    // "HH:mm - HH:mm (duration)", cut from positions 11 to 15 of each local
                    // date-time.
                    new BeatOrdersDB(mcontext).CreateBeatActivity("Mark EOD", 0, beat.getM2ORecord("beat_plan_id").getID(), beat.getInt("id"), "Mark EOD", 0, last_Activity,null,first_Activity.substring(11,16)+" - "+last_Activity.substring(11,16)+" ("+duration+")", false, 0);
                }
            }
        }
    }

    /**
     * Selects the plans to schedule today and generates their schedules in a background task, then
     * syncs. phase2 runs afterwards; when phase2 is null, a SYNC_FINISH broadcast is sent instead.
     */
    private static void ScheduleBeatsAutomatically(final Context mcontext, Callable phase2) {
        feature_show_must_visit = ModulesConfig.IsInstalled("feature_show_must_visit", mcontext);

        List<OEDataRow> beat_plans = new ArrayList<>();
        final List<OEDataRow> schedulebeatPlans = new ArrayList<>();
        try {
            beat_plans = new BeatPlanDB(mcontext).selectRaw("schedule_type is not 'null' and beat_plan_active = 'true' and salesman_id = " + OEUser.current(mcontext).getUserId());
            Log.d("Beat Plans",""+beat_plans.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (beat_plans.size() > 0) {
            for (OEDataRow beat_plan : beat_plans) {
                // Daily plans always qualify. Recurring plans qualify when schedule_config
                // contains today's Calendar.DAY_OF_WEEK digit (Sunday 1 to Saturday 7), so on a
                // Wednesday (4) the config "2,4,6" matches.
                if (beat_plan.hasField("schedule_type") && beat_plan.getString("schedule_type").equalsIgnoreCase("daily")) {
                    schedulebeatPlans.add(beat_plan);
                } else if (beat_plan.hasField("schedule_type") && beat_plan.getString("schedule_type").equalsIgnoreCase("Recurring")) {
                    Date today = new Date();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(today);
                    if (beat_plan.hasField("schedule_config") && beat_plan.getString("schedule_config").contains("" + calendar.get(Calendar.DAY_OF_WEEK))) {
                        schedulebeatPlans.add(beat_plan);
                    }
                }
            }
            try{
                // Picks one sequential plan by rotation. The config of the most recently scheduled
                // sequential plan (column 3) sets the lower bound, unless it equals the highest
                // config, in which case the bound wraps to > 0. With configs 1, 2 and 3: last 2
                // gives 3, last 3 gives 1, and no history gives 1.
                String last_beat_query = " select bs.beat_plan_id, bs.schedule_date, bp.schedule_type, bp.schedule_config from beat_schedule bs " +
                        " left JOIN (select * from beat_plan) bp on bs.beat_plan_id = bp.id " +
                        "where bp.schedule_type = 'sequential' order by bs.schedule_date DESC limit 1";
                Cursor cursor = new BeatPlanDB(mcontext).RawQuery(last_beat_query);
                String schedule_config = "schedule_config > 0";
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String query = " select schedule_config from beat_plan where schedule_type is 'sequential' order by schedule_config desc limit 1";
                    Cursor cursor1 = new BeatPlanDB(mcontext).RawQuery(query);
                    if (cursor1.moveToFirst() && cursor1.getInt(0) != cursor.getInt(3)) {
                        schedule_config = "schedule_config > " + cursor.getInt(3);
                    }
                    cursor1.close();
                }
                cursor.close();
                List<OEDataRow> sequence_beat_plans = new BeatPlanDB(mcontext).selectRaw("schedule_type is 'sequential' and "+schedule_config,"order by schedule_config ASC",1);
                if (sequence_beat_plans.size() == 1) {
                        schedulebeatPlans.add(sequence_beat_plans.get(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reset before the task so the completion half reads only this run's result.
            syncStatus = false;
            BaseFragment.PerformAsyncTask(mcontext, "Generating today's Beats . . .",
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            List<Object> beat_ids = new ArrayList<Object>();
                            for(OEDataRow row : schedulebeatPlans)
                                beat_ids.add(row.getInt("id"));

                            Trace myTrace = FirebasePerformance.getInstance().newTrace("ScheduleBeatAuto");
                            myTrace.putAttribute("ckey", OEUser.current(mcontext).getCompanyKey());
                            myTrace.start();

                            // Generates each selected schedule locally, then syncs today's
                            // schedules and downloads their dependents. The outcome of the
                            // download decides syncStatus.
                            for (OEDataRow beat_plan : schedulebeatPlans) {
                                        AddBeatsAutomatically(beat_plan, mcontext);
                            }
                            BeatScheduleService.performSync(mcontext,OEDate.getLocalDay());
                            syncStatus = BeatScheduleService.downloadTodaysScheduleDependents(mcontext,beat_ids);

                            myTrace.putAttribute("success", String.valueOf(syncStatus));
                            myTrace.stop();

                            return null;
                        }
                    },
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // On failure, the Resync button re-runs this method with a null
                            // phase2, so a retry ends with the broadcast. The current phase2 is
                            // still called right after the dialog is shown.
                            if (!syncStatus) {
                                BaseFragment.ShowCustomAlertDialog(mcontext, "Sync Failed", "Check your Internet Connectivity", "Resync",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    ScheduleBeatsAutomatically(mcontext, null);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, "Close", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                            }
                            if (phase2 == null) {
                                final Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                i.setPackage(mcontext.getPackageName());
                                i.putExtra("status", "Attendance Marked");
                                mcontext.sendBroadcast(i);
                            } else
                                phase2.call();
                            return null;
                        }
                    });
        }
        else {
            // No eligible plans: phase2 runs at once. Any exception it throws is rethrown
            // unchecked.
            if (phase2 == null) {
                final Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                i.setPackage(mcontext.getPackageName());
                i.putExtra("status", "Attendance Marked");
                mcontext.sendBroadcast(i);
            } else {
                try {
                    phase2.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Written by the background half of ScheduleBeatsAutomatically and read by its completion
     * half.
     */
    static boolean syncStatus = true;
    /**
     * Creates today's beat schedule for one plan, or reactivates an inactive one. All exceptions
     * are printed and swallowed, so one failing plan does not stop the others.
     */
    private static void AddBeatsAutomatically(OEDataRow beat_plan, Context mcontext)
    {
        try {
            String today = OEDate.getLocalDay();
            int beatPlanId = beat_plan.getInt("id");
            int user_id = OEUser.current(mcontext).getUserId();
            OEDataRow plan = new BeatPlanDB(mcontext).select(beatPlanId);
            OEValues values = new OEValues();
            values.put("schedule_target", "0");
            values.put("salesman_id", user_id);
            values.put("beat_plan_id", beatPlanId);
            values.put("schedule_date", today);
            values.put("schedule_active", true);
            values.put("reason", "none");
            // team_id comes from the user's sale_team_id; schedule_target defaults to "0" unless
            // the plan has beat_target.
            values.put("team_id", new ResUsersDB(mcontext).select(user_id).getInt("sale_team_id"));
            values.put("visited_count",0);
            values.put("productive_calls",0);
            values.put("beat_revenue",0);
            if (plan.hasField("beat_target"))
                values.put("schedule_target", plan.getDouble("beat_target"));
            values.put("achieved",0);
            Double sa = 0D;
            Double ta = 0D;
            Double da = 0D;
            if (plan.hasField("sa"))
                sa = plan.getDouble("sa");
            values.put("sa", sa);
            if (plan.hasField("ta"))
                ta = plan.getDouble("ta");
            values.put("ta", ta);
            if (plan.hasField("da"))
                da = plan.getDouble("da");
            values.put("da", da);
            // total_allowance is the sum of the three plan amounts. Any missing field counts as 0,
            // so 100, 0 and 50 give 150.
            values.put("total_allowance", sa + da + ta);

            try {
                // Links the schedule to today's active van sale when one exists. A lookup failure
                // leaves vansale_id unset.
                List<OEDataRow> vansales = new VanSaleDB(mcontext).selectRaw("user_id =" + user_id + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + today + "'");
                if (vansales.size() > 0)
                    values.put("vansale_id", vansales.get(0).getString("id"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            OEDataRow beat_plan_data = new BeatPlanDB(mcontext).select(beat_plan.getInt("id"));

            // With must-visit on, retailer_count is the number of ids returned by
            // beatMustVisitCount, and those ids are stored under config_json.planned_retailers.
            // Otherwise the plan's retailer_count, or 0, is copied.
            if (feature_show_must_visit)
            {
                List<Integer> visit_beat_scheduled = ScheduleFragment.beatMustVisitCount(mcontext, beat_plan.getInt("id"));
                values.put("retailer_count", visit_beat_scheduled.size());
                if (visit_beat_scheduled.size() > 0)
                {
                    JSONArray configJSON = new JSONArray(visit_beat_scheduled);
                    JSONObject jObj = new JSONObject();
                    jObj.put("planned_retailers", configJSON);
                    values.put("config_json", jObj);
                }
            }
            else {
                if (beat_plan_data.hasField("retailer_count"))
                    values.put("retailer_count", beat_plan_data.getString("retailer_count"));
                else
                    values.put("retailer_count", 0);
            }

            // total_outlets always comes from the plan's retailer_count, whatever the must-visit
            // setting.
            if (beat_plan_data.hasField("retailer_count"))
                values.put("total_outlets", beat_plan_data.getString("retailer_count"));
            else
                values.put("total_outlets", 0);

            List<OEDataRow> dailyGoals = new DailyGoalDB(mcontext).selectRaw("user_id = " + user_id + " and strftime('%Y-%m-%d',date) ='" + today.substring(0, 10) + "'");
            if (dailyGoals.size() > 0)
                values.put("goal_id", dailyGoals.get(0).getInt("id"));
            BeatScheduleDB beatScheduleDB = new BeatScheduleDB(mcontext);
            // A new schedule is created only when this user and plan have none today, with
            // period_id added when positive. An existing single inactive one is updated with these
            // values, which reactivate it; other cases are only logged.
            if (beatScheduleDB.countRaw(" count(id) ", " salesman_id = " + user_id + " and beat_plan_id = " + beatPlanId + "  and  strftime('%Y-%m-%d',schedule_date) = '" + today + "'") == 0) {
                BeatScheduleDB beatDB = new BeatScheduleDB(mcontext);
                int period_id = JcPeriodDB.getPeriodId(mcontext);
                if (period_id > 0)
                    values.put("period_id",period_id);
                beatDB.create(values);
            } else {
                List<OEDataRow> todays_beats = beatScheduleDB.select(" salesman_id = ? and beat_plan_id = ? and schedule_active = 'false'  and  strftime('%Y-%m-%d',schedule_date) = ? ",
                        new String[]{"" + user_id, "" + beatPlanId, today});
                if (todays_beats.size() == 1) {
                    beatScheduleDB.update(values, todays_beats.get(0).getInt("id"));
                } else  Log.d("beat already present",beat_plan.getString("name"));
            }

        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads this distributor's active territory products, ordered by priority descending then
     * sequence. In a background task it seeds van stock for the van sale and moves a draft van
     * sale to started; afterwards it navigates back and reports any failure.
     */
    private void SetCarryOver(final OEDataRow vansale_row) throws Exception {
        final ArrayList<OEDataRow> itemlist = new ArrayList<OEDataRow>();
        final String query = "select tp.*,p.name,p.default_code, p.active as product_active, uom.name as uom_name, uom.factor_inv  from territory_product tp "
                + " LEFT OUTER JOIN product_product p on tp.product_id = p.id "
                + "  LEFT OUTER JOIN product_uom as uom on uom.id = p.uom_id  "
                + "  WHERE tp.active='true' and p.active='true' and tp.distributor_id="
                + OEUser.current(mContext).getPartnerId()
                + " order by tp.priority DESC,tp.sequence";
        TerritoryProductDB terriproductDb = new TerritoryProductDB(mContext);
        Cursor cursor = terriproductDb.RawQuery(query);
        // The model's columns plus the extra ones added here mirror the aliases the query selects.
        // Each row is filled by reading every listed column from the cursor.
        List<OEColumn> columns = terriproductDb.getModelColumns();
        columns.addAll(terriproductDb.getDefaultCols());
        columns.add(new OEColumn("name", "Name", BaseFields
                .varchar(50)));
        columns.add(new OEColumn("product_active", "Product Active", BaseFields.bool()));
        columns.add(new OEColumn("default_code", "default_code", BaseFields.varchar(10)));
        columns.add(new OEColumn("uom_name", "UoM name", BaseFields.varchar(15)));
        columns.add(new OEColumn("factor_inv", "new stock", BaseFields
                .numeric()));
        if (cursor.moveToFirst()) {
            do {
                OEDataRow row = new OEDataRow();
                for (OEColumn col : columns) {
                    row.put(col.getName(), terriproductDb.createRowData(col, cursor));
                }
                itemlist.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();

        save_status = "";
        final String title = "Setting " + LabelConfigModel.VansaleCarryOver + ". . .";
        BaseFragment.PerformAsyncTask(mContext,
                title,
                new Callable<String>() {
                    @Override
                    public String call() {
                        try {
                            VanSaleDB vanSaleDb = new VanSaleDB(mContext);
                            VanStockDB vantockDb = new VanStockDB(mContext);
                            List<OEDataRow> vanstocklist = vantockDb.selectRaw("vansale_id=" + vansale_row.getInt("id"));

                            // Stock rows are seeded only when the van sale has none, so a repeated
                            // call does not duplicate them. Each product's loadin is its
                            // total_quantity, or 0 when that is absent.
                            if (vanstocklist.size()==0)
                            {
                                String stockdate = OEDate.getLocalDay();
                                for (OEDataRow item : itemlist) {
                                    OEValues values = new OEValues();
                                    values.put("stock_date", stockdate);
                                    values.put("vansale_id", vansale_row.getInt("id"));
                                    values.put("product_id", item.getM2ORecord("product_id").getID());
                                    values.put("loadin", item.hasField("total_quantity") ? item.getInt("total_quantity") : 0);
                                    vantockDb.create(values);
                                }
                            }
                            // Only a draft van sale is moved to started, with start_date set to
                            // now. Van sales in other states keep their state.
                            if ( vansale_row.getString("state").equalsIgnoreCase("draft")) {
                                OEValues val_Start = new OEValues();
                                val_Start.put("state", "started");
                                val_Start.put("start_date", OEDate.getDate());
                                vanSaleDb.update(val_Start, vansale_row.getInt("id"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            save_status = "Failed to set " + LabelConfigModel.VansaleCarryOver + " !!";
                        }
                        return null;
                    }
                },
                new Callable<String>() {
                    @Override
                    public String call() {
                        final AppScope appHandler = new AppScope(mContext);
                        MainActivity main = appHandler.main();
                        // Runs after the background step whether it succeeded or failed.
                        // save_status stays empty on success.
                        main.onBackPressed();
                        if (!save_status.equalsIgnoreCase("")) {
                            BaseFragment.ShowAlertDialog(mContext, "Oops!", save_status);
                        }
                        return null;
                    }
                }
        );
    }

    /**
     * Returns a new bitmap rotated by angle degrees around the origin with filtering. A 90 or 270
     * degree turn swaps width and height, for example 480x640 becomes 640x480.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Calls DoIfMarked when today has a check-in. With update_db, a missing check-in first
     * triggers an upload and a two-day sync before re-checking; without it, DoIfNotMarked is
     * called directly. A user with no employee row throws at get(0) and ends in the failure toast.
     */
    public static void CheckMarkAttendance(boolean update_db,final Context context, final Callable<String> DoIfMarked, final Callable<String> DoIfNotMarked) throws Exception {
        try{
            final int employee_id = new HrEmployeeDB(context).select("user_id = ? ", new String[]{"" + OEUser.current(context).getUserId()}).get(0).getInt("id");

            List<OEDataRow> rows = new HrAttendanceDB(context).select(" employee_id = ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= ? ", new String[]{"" + employee_id, "" + OEDate.getTodayServerStartDate(OEDate.getLocalDay()), "" + OEDate.getTodayServerEndDate(OEDate.getLocalDay())});

            if (rows.size()==0)
            {
                if (update_db) {
                    BaseFragment.PerformAsyncTask(context, "Checking Attendance . . .",
                            new Callable<String>() {
                                @Override
                                public String call() {
                                    try {
                                        // Pending local attendance is uploaded before the last two
                                        // days are pulled, so a check-in made earlier or elsewhere
                                        // is present for the re-check. If either step throws, the
                                        // error is logged and no broadcast is sent.
                                        HrAttendanceService.UploadAttendance(context);
                                        HrAttendanceService.PerformSyncForDays(context, 2);
                                    } catch (Exception e) {
                                        aLog.error(e);
                                        return null;
                                    }
                                    final Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    i.putExtra("status", "Attendnace Sync Complete");
                                    context.sendBroadcast(i);
                                    return null;
                                }
                            },
                            new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // Re-queries after the sync; the fresh result alone decides
                                    // which callback runs.
                                    List<OEDataRow> rows = new HrAttendanceDB(context).select(" employee_id = ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= ? ", new String[]{"" + employee_id, "" + OEDate.getTodayServerStartDate(OEDate.getLocalDay()), "" + OEDate.getTodayServerEndDate(OEDate.getLocalDay())});
                                    if (rows.size()==0){
                                        if (DoIfNotMarked!=null)
                                            DoIfNotMarked.call();
                                    }
                                    else {
                                        if (DoIfMarked!=null)
                                            DoIfMarked.call();
                                    }
                                    return null;
                                }
                            });
                }
                else  {
                    if (DoIfNotMarked!=null)
                        DoIfNotMarked.call();
                }
            }
            else if (DoIfMarked!=null)
                DoIfMarked.call();

        }catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context,"Failed to update attendance, contact support team !!",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the name of the first applicable assessment the user has not completed in its
     * period, or "complete". Candidates are active, non-retailer assessments still open today that
     * are either global or mapped to one of the user's territories.
     */
    public static String isAssessmentCompletedCheck(Context context) throws Exception {

        List<?> territories = new ResTerritoryDB(context).getMyTerritoryIDs();

        // The territory list's toString has its brackets stripped to form the IN list. For
        // example, [3, 7] becomes "3, 7".
        List<OEDataRow> rows = new QuestionnaireDB(context).selectRaw(
                " survey_at_retailer = 'false' and  active = 'true' AND type = 'assessment' and strftime('%Y-%m-%d',end_date) >= '"+OEDate.getDay()+"' and (global_survey = 'true' or id in (select questionnaire_id from questionnaire_mapping where territory_id in ("+territories.toString().replace("[","").replace("]","")+")))");

        OEUser user = OEUser.current(context);
        List<OEDataRow> rejected = new ArrayList<>();
        // Criteria can exclude an assessment. Role requires a criteria row matching the user's
        // role_id. New User with value true keeps only accounts younger than new_days (default 1),
        // and with value false keeps only older ones; for example, with new_days 7, a 10-day-old
        // account is excluded from a true criterion.
        for (OEDataRow qus : rows)
        {
            List<OEDataRow> criterias = new CriteriaDB(context).selectRaw("questionnaire_id = "+qus.getInt("id"));
            if (criterias.size() > 0) {
                OEDataRow user_data = new ResUsersDB(context).select(user.getUserId());
                for (OEDataRow criteria : criterias)
                {
                    if (criteria.hasField("type")) {
                        if (criteria.getString("type").equals("Role")) {
                            List<OEDataRow> roles = user_data == null ? new ArrayList<OEDataRow>() : new CriteriaDB(context).selectRaw("questionnaire_id = " + qus.getInt("id") + " and type = 'Role' and value = " + user_data.getM2ORecord("role_id").getID());
                            if (roles.size() == 0) {
                                rejected.add(qus);
                                break;
                            }
                        } else if (criteria.getString("type").equals("New User")) {
                            List<OEDataRow> app_rows = new ApplicationDB(context).select();
                            int new_days = 1;
                            if (app_rows.size() > 0 && app_rows.get(0).hasField("new_days")) {
                                new_days = app_rows.get(0).getInt("new_days");
                            }
                            if (user_data != null && criteria.getBoolean("value") && user_data.hasField("create_date") && OEDate.getIntervalFromDateTime(user_data.getString("create_date")) > new_days) {
                                rejected.add(qus);
                                break;
                            } else if (user_data != null && !criteria.getBoolean("value") && user_data.hasField("create_date") && OEDate.getIntervalFromDateTime(user_data.getString("create_date")) < new_days) {
                                rejected.add(qus);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Removal happens after the loop, because removing from rows while iterating over it would
        // throw ConcurrentModificationException.
        for (OEDataRow row: rejected)
        {
            rows.remove(row);
        }
        for (OEDataRow row: rows)
        {
            // Restricts results by completion date: daily to today, weekly to the last 7 days,
            // monthly to 30 and yearly to 365. Any other period has no date limit.
            String period="";
            if (row.hasField("period")) {
                if (row.getString("period").equalsIgnoreCase("daily")){
                    period = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getDay() + "'";
                } else if (row.getString("period").equalsIgnoreCase("weekly")){
                    period = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                } else if (row.getString("period").equalsIgnoreCase("monthly")){
                    period = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";
                } else if (row.getString("period").equalsIgnoreCase("yearly")){
                    period = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";
                }
            }
            // The query aggregates without GROUP BY, so SQLite returns exactly one row even with
            // no matches. Status then coalesces to '', so an assessment never attempted counts as
            // incomplete and its name is returned.
            String query = " select coalesce(r.id,0) as result_id,count(distinct pa.question_id) ans_count, coalesce(r.status,'') as status from partner_profiling_answers pa " +
                    " inner join crm_profiling_result r ON pa.result_id = r.id " +
                    " where r.user_id = "+user.getUserId()+" and  r.questionnaire_id = "+row.getInt("id")+period;
            Cursor cursor = new PartnerAnswerDB(context).RawQuery(query);
            if (cursor.moveToFirst()) {
                do {
                    if (!cursor.getString(cursor.getColumnIndex("status")).equalsIgnoreCase("completed")) {
                        cursor.close();
                        return row.getString("name");
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return "complete";
    }

    /**
     * Returns "complete", or the local schedule date of the first draft or started van sale dated
     * before today. Any exception also yields "complete".
     */
    public static String isPreviousVansaleCompletedCheck(Context context) {
        String return_data = "complete";
        try {
            List<OEDataRow> vans_result = new VanSaleDB(context).selectRaw("user_id=" +OEUser.current(context).getUserId()+" and state in ('draft', 'started') and strftime('%Y-%m-%d',schedule_date) <'"+OEDate.getLocalDay()+"'");
            if (vans_result != null && vans_result.size() > 0)
            return_data = vans_result.get(0).getLocalDate("schedule_date");
        }catch (Exception e) {
            e.printStackTrace();
        }
        return return_data;
    }

    /**
     * Like the completed check, but van sales in state complete also count as unsettled, so the
     * result is "settled" or the first such date.
     */
    public static String isPreviousVansaleSettledCheck(Context context) {
        String return_data = "settled";
        try {
            List<OEDataRow> vans_result = new VanSaleDB(context).selectRaw("user_id=" +OEUser.current(context).getUserId()+" and state in ('draft', 'started', 'complete') and strftime('%Y-%m-%d',schedule_date) <'"+OEDate.getLocalDay()+"'");
            if (vans_result != null && vans_result.size() > 0)
                return_data = vans_result.get(0).getLocalDate("schedule_date");
        }catch (Exception e) {
            e.printStackTrace();
        }
        return return_data;
    }

    /**
     * Entry point for marking attendance. Each enabled gate may stop the flow with an alert:
     * unfinished or unsettled earlier van sales, an earlier check-in without check-out, then
     * incomplete assessments. After them, CheckMarkAttendance decides between broadcasting and
     * preparing the popup.
     */
    public static void showBeatMarkAttendancePopup(final Context mcontext) throws Exception {
        if (ModulesConfig.IsInstalled("feature_mark_attendance",mcontext)) {

            if (ModulesConfig.IsInstalled("role_vansales",mcontext)) {
                if (ModulesConfig.IsInstalled("feature_strict_van_settled",mcontext)){
                    String returnStatus = isPreviousVansaleSettledCheck(mcontext);
                    if (!returnStatus.equalsIgnoreCase("settled")) {

                        BaseFragment.ShowAlertDialog(mcontext,"Oops!!", "Please Settle previous Vansale for " + returnStatus, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                            }
                        });
                        return;
                    }
                } else {
                    String returnStatus = isPreviousVansaleCompletedCheck(mcontext);
                    if (!returnStatus.equalsIgnoreCase("complete")) {

                        BaseFragment.ShowAlertDialog(mcontext, "Oops!!", "Please Complete previous Vansale for " + returnStatus, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                            }
                        });
                        return;
                    }
                }
            }

            if (ModulesConfig.IsInstalled("feature_restrict_attendance_before_eod", mcontext)) {
                final Integer user_id = OEUser.current(mcontext).getUserId();
                List<OEDataRow> employee_id = new HrEmployeeDB(mcontext).select("user_id = ?", new String[]{"" + user_id});
                if (employee_id.size() > 0) {
                    int emp_id = employee_id.get(0).getInt("id");
                    // An earlier-day check-in whose check_out is null, empty or the text 'null'
                    // blocks attendance. The alert's button opens the EOD summary for that
                    // check-in's date.
                    final List<OEDataRow> leave_details = new HrAttendanceDB(mcontext).select(" employee_id = ? AND strftime('%Y-%m-%d',check_in) < '" + OEDate.getLocalDay() + "'  AND (check_out is null or check_out = '' or check_out = 'null') ", new String[]{"" + emp_id});
                    if (leave_details.size() > 0) {
                        BaseFragment.ShowAlertDialog(mcontext, "Oops!!", "Please Complete EOD for " + leave_details.get(0).getLocalDate("check_in"), new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            Bundle bundle = new Bundle();
                            bundle.putString("date", leave_details.get(0).getLocalDate("check_in"));
                            bundle.putInt("user_id", user_id);
                            new AppScope(mcontext).main().startChildFragment(new EODSummary(), bundle, true);
                         }
                        });
                        return;
                    }
                }
            }
            if (ModulesConfig.IsInstalled("feature_restrict_attendance_before_completing_assessment", mcontext)) {
                String returnStatus = isAssessmentCompletedCheck(mcontext);
                if (!returnStatus.equalsIgnoreCase("complete")) {

                    // The alert's button opens the assessment list filtered to type assessment.
                    BaseFragment.ShowAlertDialog(mcontext, "Oops!!", "Please Complete " + returnStatus + " Assessment to mark Attendance", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            Bundle data = new Bundle();
                            data.putString("type", "assessment");
                            new AppScope(mcontext).main().startChildFragment(new AssessmentList(), data, false);
                            sDialog.dismissWithAnimation();
                        }
                    });
                    return;
                }
            }

            CheckMarkAttendance(true,mcontext, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    final Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                    i.setPackage(mcontext.getPackageName());
                    i.putExtra("status", "Attendance Marked");
                    mcontext.sendBroadcast(i);
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // Single-element array so the background callable can pass the sync result to
                    // the completion callable.
                    final boolean[] syncStatus = {false};
                    if (ModulesConfig.IsInstalled("feature_sync_before_marking_attendance", mcontext)) {
                        BaseFragment.PerformAsyncTask(mcontext, "Getting you updated . . .",
                                new Callable<String>() {
                                    @Override
                                    public String call() {
                                        final Trace myTrace = FirebasePerformance.getInstance().newTrace("BeforeAttendanceSync");
                                        myTrace.putAttribute("ckey", OEUser.current(mcontext).getCompanyKey());
                                        myTrace.start();
                                        try {
                                            syncStatus[0] = ScheduleFragment.performSync(mcontext);
                                        } catch (Exception e) {
                                            syncStatus[0] = false;
                                        }
                                        myTrace.putAttribute("success", String.valueOf(syncStatus[0]));
                                        myTrace.stop();
                                        return null;
                                    }
                                },
                                new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        // A pending forced update takes priority: when the check
                                        // returns non-zero and the feature is on, the update flow
                                        // runs and no popup appears.
                                        int force = ApplicationDB.CheckSoftwareUpdate(mcontext);
                                        if (force  != 0 && ModulesConfig.IsInstalled("feature_force_update",mcontext)) {
                                            ServerStatusCheck.ProcessUpdateStatus(mcontext, force, false);
                                            return null;
                                        }
                                        // The popup opens only after a successful sync and a
                                        // correct device date-time. Otherwise the Resync button
                                        // restarts the whole gated flow from
                                        // showBeatMarkAttendancePopup.
                                        if (syncStatus[0] && ServerStatusCheck.checkDateTimeIsCorrect(mcontext)) {
                                            try {
                                                showMarkAttendancePopup(mcontext);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            BaseFragment.ShowCustomAlertDialog(mcontext, "Sync Failed", "Check your Internet Connectivity", "Resync",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            try {
                                                                showBeatMarkAttendancePopup(mcontext);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }, "Close", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    });
                                        }
                                        return null;
                                    }
                                });
                    } else if (ModulesConfig.IsInstalled("feature_download_retailer_before_marking_attendance",mcontext)) {
                        BaseFragment.PerformAsyncTask(mcontext, "Analysing today's tasks . . .",
                                        new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                // Asks the server to update dependencies for each of
                                                // today's active schedules; any single failure makes
                                                // the whole step fail. Only when all succeed are
                                                // dependents downloaded, and then outstanding
                                                // balances are fetched for the first schedule's plan
                                                // retailers.
                                                response_status = false;
                                                BeatScheduleDB db = new BeatScheduleDB(mcontext);
                                                List<OEDataRow> my_beats = new BeatScheduleDB(mcontext).select(" salesman_id = ? and schedule_active = 'true'  and  strftime('%Y-%m-%d',schedule_date) = ? ", new String[]{"" + OEUser.current(mcontext).getUserId(), OEDate.getLocalDay()});
                                                if (my_beats.size() > 0) {
                                                    List<Object> beatPlanIds = new ArrayList<>();
                                                    boolean dependencies_updated = true;
                                                    for (OEDataRow row : my_beats) {
                                                        OdooSyncResponse syncResponse = new OdooSyncResponse();
                                                        JSONObject params = new JSONObject();
                                                        params.put("beat_plan_id", row.getM2ORecord("beat_plan_id").getID());
                                                        syncResponse = db.callMethod("updateScheduleDependencies", params, syncResponse);
                                                        if (syncResponse.get().error != null) {
                                                            response_status = false;
                                                        } else if (syncResponse.get().result.has("success")) {
                                                            response_status = true;
                                                        } else
                                                            response_status = false;
                                                        if (!response_status)
                                                            dependencies_updated = false;
                                                        beatPlanIds.add(row.getM2ORecord("beat_plan_id").getID());
                                                    }
                                                    response_status = dependencies_updated;
                                                    if (response_status) {
                                                        response_status = BeatScheduleService.downloadTodaysScheduleDependents(mcontext, beatPlanIds);
                                                    }
                                                    if (response_status) {
                                                        List<OEDataRow> beatPlanRetailers = new BeatPlanRetailerDB(mcontext).select("beat_plan_id = ?", new String[]{"" + my_beats.get(0).getM2ORecord("beat_plan_id").getID()});
                                                        List<Object> outstandingIds = new ArrayList<>();
                                                        for(OEDataRow planRetailer : beatPlanRetailers)
                                                        {
                                                            outstandingIds.add(planRetailer.getM2ORecord("retailer_id").getID());
                                                        }
                                                        response_status = CustomerSupplierBalanceDB.GetOutstandingBalance(mcontext, outstandingIds);
                                                    }
                                                } else {
                                                    // No active schedule today counts as success, so the
                                                    // popup opens.
                                                    response_status = true;
                                                }
                                                return null;
                                            }
                                        },
                                        new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                try {
                                                    // Only the strict variant blocks on failure and
                                                    // offers a retry. Otherwise the popup opens even
                                                    // when the download failed.
                                                    if (ModulesConfig.IsInstalled("feature_download_retailer_strict_before_marking_attendance",mcontext) && !response_status) {
                                                        BaseFragment.ShowCustomAlertDialog(mcontext, "Download Retailer Failed",
                                                                "Try again with better Internet Connectivity", "OK",
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        try {
                                                                            showBeatMarkAttendancePopup(mcontext);
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                }, "Close", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {

                                                                    }
                                                                });
                                                    } else {
                                                        showMarkAttendancePopup(mcontext);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                return null;
                                            }
                                        });
                    } else {
                        try {
                            showMarkAttendancePopup(mcontext);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Local column set for hr_attendance. check_in and check_out are datetimes used by the
     * today-window and open-attendance queries; local_path and store_fname locate the selfie
     * image.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("day", "Attendance Day", BaseFields.date()));
        mColumns.add(new OEColumn("check_in", "Check In", BaseFields.datetime()));
        mColumns.add(new OEColumn("check_out", "Check Out", BaseFields.datetime()));
        mColumns.add(new OEColumn("employee_id", "Employee", BaseFields.manyToOne(new HrEmployeeDB(mContext))));
        mColumns.add(new OEColumn("worked_hours", "Worked Hours", BaseFields.numeric()));
        mColumns.add(new OEColumn("action_desc", "Type", BaseFields.manyToOne(new HrActionReasonDB(mContext))));
        mColumns.add(new OEColumn("comment", "comment", BaseFields.text()));
        mColumns.add(new OEColumn("activity_id", "Beat Activity", BaseFields.manyToOne(new BeatOrdersDB(mContext)), 1024));
        mColumns.add(new OEColumn("datas", "State", BaseFields.blob(), 1));
        mColumns.add(new OEColumn("store_fname", "State", BaseFields.varchar(75)));
        mColumns.add(new OEColumn("local_path", "Local File Path", BaseFields.file(), 1));
        mColumns.add(new OEColumn("driver_name", "Driver Name", BaseFields.varchar(75)));
        mColumns.add(new OEColumn("overwrite_activity_id", "Overwrite Activity", BaseFields.manyToOne(new BeatOrdersDB(mContext)), 1024));
        mColumns.add(new OEColumn("driver_json", "Driver JSON", BaseFields.json()));
        mColumns.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));
        return mColumns;
    }

    // Haversine distance in metres between two latitude/longitude points
    private static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        // Haversine formula: a is the squared sine of half the central angle, and atan2 turns it
        // into the angle, which is scaled by a 6371 km radius in metres. For example, 0.001
        // degrees of latitude at the same longitude is about 111 m.
        double halfDLat = (lat2 - lat1) * Math.PI / 180.0 / 2.0;
        double sinLat = Math.sin(halfDLat) * Math.sin(halfDLat);
        double halfDLon = (lon2 - lon1) * Math.PI / 180.0 / 2.0;
        double a = sinLat + Math.sin(halfDLon) * Math.sin(halfDLon) * Math.cos(lat1 * Math.PI / 180.0)
                * Math.cos(lat2 * Math.PI / 180.0);
        return Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a)) * 2.0 * 6371.0 * 1000.0;
    }

    @Override
    public String getTableName() {
    return "hr_attendance";
    }

    @Override
    public String getModelName() {
    return "hr.attendances";
    }


    @Override
    public String DefaultGroupKey() {
        // Rows are grouped by check_in by default.
        return "check_in";
    }


    /**
     * Shows an attendance image. It prefers the file named by local_path, then a
     * "<store_fname>.png" file already on disk (recording it as local_path), and otherwise
     * downloads it in the background. When nothing can be shown, it falls back to classImage or
     * hides the view.
     */
    public static void DisplayImage(final Context context, final ImageView image, final OEDataRow row, final Bitmap classImage) {
        try{
            final HrAttendanceDB hrAttendanceDB = new HrAttendanceDB(context);
            String finalImagepath = row.getString("store_fname");
                if (row.hasField("local_path")) {
                    File file = new File(context.getExternalFilesDir("salesdiary") + "/" + row.getString("local_path"));
                    if (file.exists()) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        image.setImageBitmap(myBitmap);
                        image.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                FileHelper.showLocalPathFullImagePopup(context, row.getString("local_path"));
                            }
                        });
                    } else {
                        if (classImage != null) {
                            image.setImageBitmap(classImage);
                        } else
                            image.setVisibility(View.GONE);
                    }
                } else if (row.hasField("store_fname")) {
                    String fname = row.getString("store_fname") + ".png";
                    String localFilePath = context.getExternalFilesDir("salesdiary") + "/" + fname;
                    File file = new File(localFilePath);
                    if (file.exists()) {
                        OEValues values = new OEValues();
                        values.put("local_path", fname);
                        hrAttendanceDB.update(values, row.getInt("id"), null);
                        Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        image.setImageBitmap(myBitmap);
                        image.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                FileHelper.showLocalPathFullImagePopup(context, fname);
                            }
                        });
                    } else {
                        // The download stores the returned file name as local_path. The completion
                        // step re-reads the row and shows the file only if it now exists.
                        BaseFragment.PerformBackGroundTask(context, "Fetching Attendance Image", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                String fname = FileHelper.downloadFile(context, hrAttendanceDB, row.getString("store_fname"), "png");
                                OEValues values = new OEValues();
                                values.put("local_path", fname);
                                hrAttendanceDB.update(values, row.getInt("id"), null);
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                OEDataRow datarow = hrAttendanceDB.select(row.getInt("id"));
                                if (datarow.hasField("local_path")) {
                                    File file = new File(context.getExternalFilesDir("salesdiary") + "/" + datarow.getString("local_path"));
                                    if (file.exists()) {
                                        if (finalImagepath.equalsIgnoreCase(row.getString("store_fname"))) {
                                            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                            image.setImageBitmap(myBitmap);
                                            image.setOnClickListener(new SingleClickListener() {
                                                @Override
                                                public void onClicked(View v) throws Exception {
                                                    FileHelper.showLocalPathFullImagePopup(context, datarow.getString("local_path"));
                                                }
                                            });
                                        }
                                    } else {
                                        if (classImage != null) {
                                            image.setImageBitmap(classImage);
                                        } else
                                            image.setVisibility(View.GONE);
                                    }
                                } else {
                                    if (classImage != null) {
                                        image.setImageBitmap(classImage);
                                    } else
                                        image.setVisibility(View.GONE);
                                }
                                return null;
                            }
                        });
                    }
                } else if (classImage != null) {
                    image.setImageBitmap(classImage);
                } else
                    image.setVisibility(View.GONE);
        } catch (final Exception e) {
            if (classImage != null) {
                image.setImageBitmap(classImage);
            } else
                image.setVisibility(View.GONE);
        }
    }

}

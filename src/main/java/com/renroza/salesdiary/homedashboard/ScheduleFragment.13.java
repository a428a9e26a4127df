package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.List;

/**
 * Fragment that fills the "my attendance" card from today's attendance and beat order records.
 */
public class ScheduleFragment extends BaseFragment {

    OEUser userdata=null;
    ImageView selfie_image;
    TextView txvFirstActivity,txvUserName,txvTodaysAgenda,txvAttendanceMarkedTime,todaysAgendaLabel;
    LinearLayout myAttendanceCard;
    private Context context;

    /**
     * Shows the card only when today has an attendance record and feature_hide_my_attendance is
     * not installed.
     */
    private void loadMyAttendanceCard() throws Exception {

        // If no employee row matches the user, get(0) throws and the throws clause passes it to
        // the caller.
        int Hr_Employee_id = ( (OEDataRow)new HrEmployeeDB(getActivity())
                .select("user_id = ? ",new String[]{""+userdata.getUserId()}).get(0)).getInt("id");

        // Both bounds are inclusive and span the server-side start and end of the local day.
        List<OEDataRow> atnrecords =
                new HrAttendanceDB(getActivity()).select(" employee_id = ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= ? ",
                        new String[]{"" + Hr_Employee_id, "" + OEDate.getTodayServerStartDate(OEDate.getLocalDay()),
                                ""+OEDate.getTodayServerEndDate(OEDate.getLocalDay())});

        if (atnrecords.size() > 0 && !ModulesConfig.IsInstalled("feature_hide_my_attendance", mContext)) {
            myAttendanceCard.setVisibility(View.VISIBLE);
            OEDataRow resrecord = new ResUsersDB(context).select((int) userdata.getUserId());

            // An empty driver_name counts as absent, so the user's own name is shown instead.
            if (atnrecords.get(0).hasField("driver_name") && !atnrecords.get(0).getString("driver_name").equalsIgnoreCase(""))
                txvUserName.setText(atnrecords.get(0).getString("driver_name"));
            else
                txvUserName.setText(resrecord.getString("user_name"));

            if (atnrecords.size() > 0) {
                if (atnrecords.get(0).hasField("activity_id")) {
                    OEDataRow beat_order = new BeatOrdersDB(context).select(
                            atnrecords.get(0).getM2ORecord("activity_id").getID());
                    if (beat_order != null && beat_order.hasField("type_id")) {
                        // A type name longer than 20 characters splits the label onto two lines.
                        if (beat_order.getM2ORecordValue("type_id", "name").length() > 20)
                            todaysAgendaLabel.setText("Today's \nAgenda : ");
                        else
                            todaysAgendaLabel.setText("Today's Agenda : ");
                        txvTodaysAgenda.setText(beat_order.getM2ORecordValue("type_id", "name"));
                    } else
                        txvTodaysAgenda.setText("");

                    String checkin = OEDate.convertToDisplayDate(atnrecords.get(0).getLocalDateTime("check_in"),
                            OEDate.androidFormat, "hh:mm a");
                    txvAttendanceMarkedTime.setText(checkin);

                    // The selfie needs either a stored file name or a local path.
                    if (atnrecords.size() > 0 && (atnrecords.get(0).hasField("store_fname")
                            || atnrecords.get(0).hasField("local_path"))) {
                        selfie_image.setVisibility(View.VISIBLE);
                        HrAttendanceDB.DisplayImage(mContext, selfie_image, atnrecords.get(0), null);
                    }else
                        selfie_image.setVisibility(View.GONE);
                }

                // Leaves out administrative action types. The ascending order makes the first row
                // the day's earliest activity.
                List<OEDataRow> records = new BeatOrdersDB(context).selectRaw("salesman_id = " + userdata.getUserId() +
                        " and strftime('%Y-%m-%d %H:%M:%S',device_time)  >= '" + OEDate.getTodayServerStartDate(OEDate.getLocalDay()) +
                        "' and strftime('%Y-%m-%d %H:%M:%S',device_time)  <= '" + OEDate.getTodayServerEndDate(OEDate.getLocalDay()) +
                        "'  and type_id not in ( select id from beat_activity_type where action_type in " +
                        "('Share','CRUD','Attendance','Manager Attendance','Mark EOD','Retailer Suspend') )", " ORDER BY device_time asc");

                if (records.size() > 0) {
                    // The display string must have at least 6 characters, or substring(6) throws.
                    txvFirstActivity.setText(OEDate.getDisplayDateTime(records.get(0).getLocalDateTime("device_time")).substring(6));
                } else {
                    txvFirstActivity.setText("Not Done");
                }

            }
        } else
            myAttendanceCard.setVisibility(View.GONE);

    }
}

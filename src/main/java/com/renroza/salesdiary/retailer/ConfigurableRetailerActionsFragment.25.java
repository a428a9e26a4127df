package com.renroza.salesdiary.retailer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.visits.VisitsDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurableRetailerActionsFragment extends BaseFragment
{
    int retailer_id;

    /**
     * This map is static, so the action status is shared by every instance of this fragment and
     * survives a new instance. A false value marks a mandatory action as incomplete in the
     * end-meeting popup.
     */
    private static HashMap<String, Boolean> mandatoryActionsStatusMap = new HashMap<String, Boolean>();
    boolean onBackPressed = false;
    boolean proceedToNext = false;

    boolean isVirtualCall = false;

    Bundle mainbundle;

    Bitmap visitImageBitmap;

    boolean multiCheckinPopupShowed;
    private boolean isCheckedIn;


    private void showVisitImagePopup(Context mContext, int activeVisitID, JSONObject interval) throws JSONException
    {
        // This flag records that the multi check-in popup has been shown for this fragment.
        multiCheckinPopupShowed = true;

        // inflate the custom popup layout
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.update_visit_image_popup, null);

        // create the popup window
        int width = FrameLayout.LayoutParams.MATCH_PARENT;
        int height = FrameLayout.LayoutParams.MATCH_PARENT;

        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

        Button submitBtn = (Button) popupView.findViewById(R.id.submit);
        TextView timeSlot = (TextView) popupView.findViewById(R.id.timeSlot);
        timeSlot.setText("Time Slot : " + interval.getString("time"));

        ImageView closePopup = (ImageView) popupView.findViewById(R.id.closePopup);
        ImageView selfie_image = (ImageView) popupView.findViewById(R.id.selfie_image);

        closePopup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popupWindow.dismiss();
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Without a captured image the popup stays open and only a toast is shown.
                    if(visitImageBitmap != null)
                    {
                        VisitsDB visitsDB = new VisitsDB(mContext);
                        OEDataRow visitRecord = visitsDB.select(activeVisitID);
                        // Without config_json the user gets a toast. With config_json but no
                        // multi_check_in key, nothing is uploaded and the popup still closes.
                        if(visitRecord != null && visitRecord.hasField("config_json"))
                        {
                            JSONObject config_json = visitRecord.getJSON("config_json");
                            if(config_json != null && config_json.has("multi_check_in"))
                            {
                                uploadVisitGallery(mContext,activeVisitID,visitImageBitmap,interval);
                            }
                        }
                        else
                            Toast.makeText(mContext, "Visit Record Missing. Kindly check with support team.", Toast.LENGTH_SHORT).show();

                        popupWindow.dismiss();
                    }
                    else
                        Toast.makeText(mContext, "Kindly Upload the image before submitting...", Toast.LENGTH_SHORT).show();

                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }

            }
        });

        RelativeLayout upload_selfie_layout = popupView.findViewById(R.id.upload_selfie);
        upload_selfie_layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The previous image is cleared first, so a cancelled or failed capture cannot be
                // submitted with a stale bitmap.
                visitImageBitmap = null;
                ((MainActivity)mContext).setResponseListener(new ResponseListener()
                {
                    @Override
                    public void ResultResponse(int requestCode, int resultCode, final Intent data) throws IOException
                    {
                        if (resultCode == Activity.RESULT_OK)
                        {
                            // The 9162 result carries the picked image URI in data. The 1 result
                            // expects the capture in temp.jpg. Both go through crop, whose result
                            // comes back as 69, or 404 on failure.
                            if (requestCode == 9162)
                            {
                                Uri file_url = data.getData();
                                CameraHelper.beginCrop(mContext, file_url, 2);
                            }
                            else if (requestCode == 1)
                            {
                                File fileLocation = FileHelper.getLocalFile(mContext, "temp.jpg");
                                if(fileLocation.exists())
                                    CameraHelper.beginCrop(mContext, Uri.fromFile(fileLocation), 2);
                                else
                                    Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                            }
                            else if (requestCode == 69)
                            {
                                Bitmap hp_bmp = CameraHelper.handleCrop(data, 360 );
                                if(hp_bmp != null)
                                {
                                    // Epoch milliseconds in the name keep each stored capture from
                                    // overwriting an earlier one.
                                    String new_filename = "pc_" + new Date().getTime() + ".jpg";
                                    FileHelper.StoreImage(mContext, hp_bmp, new_filename);

                                    OEDataRow row_hp = new OEDataRow();
                                    row_hp.put("local_path", new_filename);

                                    visitImageBitmap = hp_bmp;

                                    selfie_image.setImageBitmap(hp_bmp);
                                    selfie_image.setVisibility(View.VISIBLE);
                                }
                                else
                                    Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                            }
                            else if (requestCode == 404)
                                Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                        }
                        else
                            Toast.makeText(mContext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                    }
                });
                CameraHelper.selectFile(mContext, true, false, false);
            }
        });


        // Making the popup focusable lets it receive the back key and outside touches instead of
        // the screen behind it.
        popupWindow.setFocusable(true);

        // Dismissal resets onBackPressed and removes the dim overlay that is applied just before
        // showing.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                onBackPressed = false;
                FrameLayout frameLayout = new AppScope(mContext).main().mainframe;
                frameLayout.getForeground().setAlpha(0);
            }
        });

        FrameLayout frameLayout = new AppScope(mContext).main().mainframe;
        // The foreground alpha of 220 out of 255 dims the main frame behind the popup, and
        // dismissal returns it to 0.
        frameLayout.getForeground().setAlpha(220);

        // show the popup window
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable(){
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0,0);
            }});
    }

    private void showEndMeetingPopup(Context mContext, boolean isEndVisit, String errorMsg, boolean endMeeting)throws Exception
    {
        // With auto checkout installed, no popup is shown. The visit ends straight away with null
        // values, so no purpose, end time or details are collected here.
        if(ModulesConfig.IsInstalled("feature_auto_checkout",mContext))
        {
            endVisit(null, isEndVisit);
        }
        else
        {
            // inflate the custom popup layout
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.end_meeting_popup, null);

            // create the popup window
            int width = FrameLayout.LayoutParams.MATCH_PARENT;
            int height = FrameLayout.LayoutParams.MATCH_PARENT;
            final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

            Button endMeeting_button = popupView.findViewById(R.id.endMeeting);
            EditText meetingEndDetails = popupView.findViewById(R.id.meetingEndDetails);
            TextView errorMSG = popupView.findViewById(R.id.errorMSG);
            LinearLayout errorMsgLayout = popupView.findViewById(R.id.errorMsgLayout);
            LinearLayout meetingTypeLayout = popupView.findViewById(R.id.meetingTypeLayout);
            ModifiedSearchableSpinner meetingType_spinner = popupView.findViewById(R.id.meetingTypeSpinner);
            TextView meetingAction = popupView.findViewById(R.id.incompleteActions);

            errorMSG.setText(errorMsg);
            // An empty message hides the error row. A null errorMsg would throw here.
            if(errorMsg.equalsIgnoreCase(""))
                errorMsgLayout.setVisibility(View.GONE);
            else
                errorMsgLayout.setVisibility(View.VISIBLE);

            final OEValues meetingValues = new OEValues();

            String incompleteActions = "";
            if(mandatoryActionsStatusMap.size() > 0)
            {
                for (Map.Entry<String, Boolean> entry : mandatoryActionsStatusMap.entrySet())
                {
                    String key = entry.getKey();
                    Boolean value = entry.getValue();

                    // The "order" key is shown to the user as the configured new-order / no-order
                    // labels instead of its raw name.
                    if(key.equalsIgnoreCase("order"))
                        key = LabelConfigModel.SecondaryNewOrder + " / " +LabelConfigModel.SecondaryNoOrder;

                    // Incomplete keys are uppercased and appended with no separator, in HashMap
                    // iteration order, which is unspecified.
                    if(!value)
                        incompleteActions+=key.toUpperCase();
                }
            }

            if(!incompleteActions.equalsIgnoreCase(""))
                meetingAction.setText(incompleteActions);
            else
            {
                meetingAction.setText("All Actions completed");
                meetingAction.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            }


            String currentDate = OEDate.getLocalDay();
            // This selects the current user's started visits for this retailer planned on or
            // before today. The date test is a string comparison, so currentDate must use the same
            // yyyy-MM-dd form as the strftime output.
            String filterCondition = "user_id = " +  OEUser.current(mContext).getUserId() + " and partner_id = " + retailer_id + " and state = 'started' and strftime('%Y-%m-%d',planned_time) <= '" + currentDate + "'";

            VisitsDB visitsDB = new VisitsDB(mContext);
            // Results are ordered by planned_time, so index 0 is the earliest started visit. Only
            // that visit decides whether the purpose spinner is shown.
            List<OEDataRow> startedVisits = visitsDB.selectRaw(filterCondition,"order by planned_time");

            if (startedVisits.size() > 0)
            {
                // A purpose is asked for only when the earliest started visit was an automatic
                // check-in. Otherwise the spinner stays hidden.
                if (startedVisits.get(0).getString("purpose").equalsIgnoreCase("Auto Check-in"))
                {
                    meetingTypeLayout.setVisibility(View.VISIBLE);
                    final List<SpinnerObject> purposeOfVisit = new ArrayList<>();


                    try
                    {
                        ApplicationDB appDB = new ApplicationDB(mContext);
                        // This assumes at least one application row. Any failure reading or
                        // parsing the config is caught and leaves the list empty, which hides the
                        // spinner.
                        OEDataRow row = appDB.select().get(0);

                        JSONObject jsonObject = new JSONObject(row.getString("config_json"));
                        if (jsonObject.has("visit_type"))
                        {
                            JSONObject visitTypeJson = jsonObject.getJSONObject("visit_type");

                            if (visitTypeJson.has("retailer"))
                            {
                                JSONArray purposeOfVisit_jsonArr = visitTypeJson.getJSONArray("retailer");
                                if (purposeOfVisit_jsonArr.length() > 0)
                                {
                                    // The SpinnerObject id is the array index, and the same index
                                    // is used to read the value back on selection.
                                    for (int i = 0; i < purposeOfVisit_jsonArr.length(); i++)
                                        purposeOfVisit.add(new SpinnerObject(i, purposeOfVisit_jsonArr.getString(i)));
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    if (purposeOfVisit.size() > 0)
                    {
                        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, purposeOfVisit);

                        meetingType_spinner.setAdapter(adapter);
                        meetingType_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                        {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                            {
                                String value = purposeOfVisit.get(i).getValue();
                                // A purpose is stored in meetingValues only through this listener.
                                // If no selection event fires, the visit ends without one.
                                meetingValues.put("purpose", value);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView)
                            {

                            }
                        });
                    }
                    else
                    {
                        meetingTypeLayout.setVisibility(View.GONE);
                    }


                }
                else
                {
                    meetingTypeLayout.setVisibility(View.GONE);
                }

                // ask for confirmation, then end the visit
                endMeeting_button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        ShowAlertDialog(mContext, "End Visit?", "Are you sure to End this Visit?", new SweetAlertDialog.OnSweetClickListener()
                        {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog)
                            {
                                try
                                {
                                    // The end time, state and details are captured only after the
                                    // user confirms, not when the popup opens.
                                    meetingValues.put("end_time", OEDate.getDate());
                                    meetingValues.put("state", "completed");
                                    meetingValues.put("end_details", meetingEndDetails.getText().toString());

                                    endVisit(meetingValues, isEndVisit);

                                    sweetAlertDialog.dismiss();
                                    popupWindow.dismiss();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
            else
            {
                // With no started visit there is nothing to end, so the call is closed or checked
                // out directly.
                if(isVirtualCall)
                {
                    isCheckedIn = false;
                    SaveCallActivity(endMeeting);

                    // On a virtual call, proceeding to the next retailer takes precedence over
                    // back navigation, and isVirtualCall is reset only on that path.
                    if (proceedToNext)
                    {
                        isVirtualCall = false;
                        goToNextRetailer();
                    }
                    else if (onBackPressed)
                        navigateOnBackPress();
                }
                else
                {
                    isCheckedIn = false;

                    confirmRetailerCheckOut(isEndVisit);

                    // On a physical visit both navigations run when both flags are set, back first
                    // and then next.
                    if (onBackPressed)
                        navigateOnBackPress();

                    if (proceedToNext)
                        goToNextRetailer();
                }

                popupWindow.dismiss();
            }

            // set a dismiss listener for popup
            popupWindow.setFocusable(true);

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    onBackPressed = false;
                    FrameLayout frameLayout = new AppScope(mContext).main().mainframe;
                    frameLayout.getForeground().setAlpha(0);
                }
            });

            FrameLayout frameLayout = new AppScope(mContext).main().mainframe;
            frameLayout.getForeground().setAlpha(220);

            // show the popup window
            new AppScope(mContext).main().mDrawerLayout.post(new Runnable()
            {
                public void run()
                {
                    popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
        }
    }

    private void uploadVisitGallery(final Context context, int visit_id, Bitmap bitmap, JSONObject interval) throws Exception
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect. Base64.DEFAULT also
        // inserts line breaks into the encoded text.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

        JSONObject visitGalleryDomain = new JSONObject();
        visitGalleryDomain.put("datas", encoded);
        // The name is derived from the interval, so interval 3 is sent as "interval_3".
        visitGalleryDomain.put("name", "interval_" + interval.getInt("interval"));
        visitGalleryDomain.put("visit_id", visit_id);

        // A one-element array lets the anonymous uploadVisit write a result that uploadCallAction
        // reads later. An empty string means success, and any text is shown as the error.
        final String[] errorHolder = {""};
        Callable<String> uploadVisit = new Callable<String>()
        {
            @Override
            public String call() throws Exception
            {
                OdooSyncResponse syncResponse = new OdooSyncResponse();
                syncResponse = new AppScope(context).getServerInstance().callCustomMethod("partner_visits_galleries", "upsertVisitImage", visitGalleryDomain, null,null ,null, syncResponse);
                // The server signals failure only by an "error" key in the result. The raw result
                // text is kept for the alert.
                if(syncResponse.get().result.has("error"))
                {
                    errorHolder[0] = syncResponse.get().result.toString();
                }
                else
                {
                    OEValues multiCheckInRecord = new OEValues();
                    VisitsDB visitsDB = new VisitsDB(mContext);
                    OEDataRow visitRecord = visitsDB.select(visit_id);

                    // mark this interval's attendance in the stored visit config
                    {
                        if(visitRecord.hasField("config_json"))
                        {
                            JSONObject config_json = visitRecord.getJSON("config_json");
                            if(config_json.has("multi_check_in"))
                            {
                                JSONArray multi_check_in = config_json.getJSONArray("multi_check_in");

                                // Each entry is compared by its "interval" number. The matching
                                // one becomes "marked" with a timestamp, and every lower one
                                // becomes "lapsed" whatever it held before. Higher ones are left
                                // as they are. For example, uploading interval 2 of [1, 2, 3]
                                // leaves 1 lapsed, 2 marked and 3 unchanged.
                                for (int i = 0; i < multi_check_in.length(); i++)
                                {
                                    JSONObject eachInterval = multi_check_in.getJSONObject(i);
                                    if(eachInterval.getInt("interval") == interval.getInt("interval"))
                                    {
                                        eachInterval.put("attendance", "marked");
                                        eachInterval.put("att_marked_time", OEDate.getLocalDateTime());

                                        multi_check_in.put(i,eachInterval);
                                    }
                                    else if(eachInterval.getInt("interval") < interval.getInt("interval"))
                                    {
                                        eachInterval.put("attendance", "lapsed");
                                        multi_check_in.put(i,eachInterval);
                                    }
                                }

                                config_json.put("multi_check_in", multi_check_in);
                                multiCheckInRecord.put("config_json",config_json);
                            }
                        }

                        // The update runs even when no config change was collected, and a partner
                        // sync for this retailer follows it.
                        visitsDB.update(multiCheckInRecord,visit_id);
                        VisitsDB.performSinglePartnerSync(mContext, retailer_id);
                    }
                }

                return null;
            }
        };

        Callable<String> uploadCallAction =  new Callable<String>()
        {
            @Override
            public String call() throws Exception
            {
                // This relies on uploadVisit having already filled errorHolder. On success the
                // screen is rebuilt from mainbundle so the marked interval shows.
                if(!errorHolder[0].equalsIgnoreCase(""))
                {
                    ShowAlertDialog(context,"Error Updating the Visit Image!",errorHolder[0]);
                }
                else
                {
                    LoadData(mainbundle);
                }
                return null;
            }
        };

        PerformAsyncTask(context, "Updating Visit!", uploadVisit, uploadCallAction);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // This fragment adds no drawer menu entries.
        return null;
    }
}

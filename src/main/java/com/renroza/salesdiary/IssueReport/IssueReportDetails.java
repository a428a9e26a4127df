/*
 * Fills the issue detail layout from the record in _ObjectData and previews its attachment.
 * Nothing is filled unless the record has a title. The title, description, date, state and
 * assessment views are filled first. Then attachment_type picks one of three layouts: an image
 * from local storage, a paused video with a media controller, or no media at all. The controller
 * is held in a static field that onCreateView creates or reuses and onDestroyView clears.
 */
package com.renroza.salesdiary.IssueReport;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseDetailFragment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IssueReportDetails extends BaseDetailFragment {
    /**
     * One controller is shared by all instances of this fragment. The null check below and the
     * reset in onDestroyView decide when a new one is built.
     */
    private static MediaController mediaController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.issue_report_issue_detail, container, false);

        // With no record, the inflated layout is returned with its XML defaults.
        if(_ObjectData != null){
            TextView title = mView.findViewById(R.id.tv_detail_title);
            TextView desc = mView.findViewById(R.id.tv_detail_description);
            TextView date = mView.findViewById(R.id.tv_detail_date);
            TextView state = mView.findViewById(R.id.tv_detail_state);
            TextView assessment = mView.findViewById(R.id.tv_detail_assessment);
            ImageView image = mView.findViewById(R.id.imageView_issue_details);
            VideoView videoView = mView.findViewById(R.id.videoView_issue_details);
            FrameLayout videoFrame = mView.findViewById(R.id.frame_layout_videoView);
            LinearLayout assessmentLayout = mView.findViewById(R.id.ll_detail_assessment);

            // Every field and the attachment preview depend on this check, so a record without a
            // title shows only the layout defaults.
            if(_ObjectData.hasField("title")) {
                title.setText(_ObjectData.getString("title"));
                if(_ObjectData.hasField("description"))
                    desc.setText(_ObjectData.getString("description"));

                if (_ObjectData.hasField("create_date")) {
                    try {
                        // The stored timestamp includes seconds and is shown as day, short month
                        // name and year in the default locale. A parse failure prints the stack
                        // trace and leaves the date view unchanged.
                        Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(_ObjectData.getString("create_date"));
                        date.setText(new SimpleDateFormat("dd-MMM-yyyy").format(d));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }else{
                    try{
                        // Fallback field with the same pattern. This catch is wider than the one
                        // above, so any exception is logged through aLog, not only parse errors.
                        Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(_ObjectData.getString("create_time"));
                        date.setText(new SimpleDateFormat("dd-MMM-yyyy").format(d));
                    }catch (Exception e){
                        aLog.error(e);
                    }
                }


                if(_ObjectData.hasField("state")) {
                    // Upper-cases the first letter, so "new" becomes "New". An empty state, like
                    // a missing field, shows "New" (the list shows it as NEW).
                    String _state = _ObjectData.getString("state");
                    if (!_state.isEmpty())
                        state.setText(_state.substring(0, 1).toUpperCase() + _state.substring(1));
                    else
                        state.setText("New");
                }else{
                    state.setText("New");
                }

                if(_ObjectData.hasField("assessment")){
                    // An empty assessment string hides the whole row, the same as a missing field.
                    if(!(_ObjectData.getString("assessment").length()>0)){
                        assessmentLayout.setVisibility(View.GONE);
                    }else{
                        assessment.setText(_ObjectData.getString("assessment"));
                        assessmentLayout.setVisibility(View.VISIBLE);
                    }
                }else{
                    assessmentLayout.setVisibility(View.GONE);
                }

                // The type is compared without regard to case, so "IMAGE" and "image" both pick
                // this branch.
                if(_ObjectData.getString("attachment_type").equalsIgnoreCase("image")){
                    videoView.setVisibility(View.GONE);
                    String path = _ObjectData.getString("file_path_local");
                    // The directory string is joined to the name with no separator, so
                    // file_path_local must already end with one.
                    File imageFile = new File(path + _ObjectData.getString("file_name"));
                    if (imageFile.exists()) {
                        image.setImageURI(Uri.parse(new File(path + _ObjectData.getString("file_name")).toString()));
                    }else {image.setImageResource(R.drawable.noimage);}
                    videoFrame.setVisibility(View.VISIBLE);
                    image.setVisibility(View.VISIBLE);
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int height = displaymetrics.heightPixels;
                    // On displays shorter than 1200 raw pixels, the frame is fixed at 315 dp
                    // converted by the system density. For example, density 2.0 gives 630 px.
                    // Taller displays keep the XML height.
                    if(height<1200){
                        videoFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(315 * Resources.getSystem().getDisplayMetrics().density)));
                    }
                }else if(_ObjectData.getString("attachment_type").equalsIgnoreCase("video")){
                    image.setVisibility(View.GONE);
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int height = displaymetrics.heightPixels;
                    if(height<1200){
                        // Video uses 325 dp for both the frame and the video view. The view keeps
                        // its content width and is centred horizontally.
                        videoFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(325 * Resources.getSystem().getDisplayMetrics().density)));
                        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)(325 * Resources.getSystem().getDisplayMetrics().density));
                        videoParams.gravity = Gravity.CENTER_HORIZONTAL;
                        videoView.setLayoutParams(videoParams);
                    }
                    videoView.setVideoPath(_ObjectData.getString("file_path_local")+_ObjectData.getString("file_name"));
                    // The controller is static, so the first video builds it with that activity
                    // and later instances in the same activity reuse it.
                    if(mediaController==null || mediaController.getContext()!=getActivity()) {
                        mediaController = new MediaController(getActivity());
                    }
                    // Pins the controller to the bottom of its parent, 100 raw pixels high (not
                    // dp).
                    FrameLayout.LayoutParams mediaControllerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100);
                    mediaControllerParams.gravity = Gravity.BOTTOM;
                    mediaController.setLayoutParams(mediaControllerParams);
                    mediaController.show();
                    mediaController.requestFocus();
                    mediaController.onFinishInflate();
                    // Anchoring to the frame places the controls over the video area rather than
                    // over the whole screen.
                    mediaController.setAnchorView(videoFrame);
                    videoView.setMediaController(mediaController);
                    videoView.requestFocus();
                    // Start, pause and seekTo(100) leave the player paused at 100 ms instead of
                    // playing.
                    videoView.start();
                    videoView.pause();
                    videoView.seekTo(100);
                    videoFrame.setVisibility(View.VISIBLE);
                    videoView.setVisibility(View.VISIBLE);
                }else{
                    // Any other type, such as "None", hides the image, the video and their frame.
                    image.setVisibility(View.GONE);
                    videoView.setVisibility(View.GONE);
                    videoFrame.setVisibility(View.GONE);
                }
            }
        }


        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the static reference here means the next view builds a fresh controller rather
        // than reusing this one.
        mediaController = null;
    }

    @Override
    public String setFragmentTitle() {
        return "Issue Details";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Supplies an IssueReportDB for the given context to the base fragment.
        return new IssueReportDB(context);
    }
}

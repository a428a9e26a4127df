/*
 * Collects a new issue and stores it locally, then syncs. onCreate copies any attachment arguments
 * into static fields, so it must run before onCreateView, which reads isAttached to preview an
 * image or a paused video. Dismiss and back both ask for confirmation before leaving. Submit
 * checks both text fields, asks for confirmation and packs the inputs into an index-ordered list.
 * createIssueRecord turns that list into an IssueReportDB row; after it succeeds, syncIssues runs
 * upload then download and the home fragment opens.
 */
package com.renroza.salesdiary.IssueReport;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseDetailFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;

import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Form for a new issue with title, description and an optional attachment passed in through the
 * arguments. The attachment state is static, so it is shared by every instance. It persists until the dismiss
 * confirmation or a successful create resets it.
 */
public class IssueReportFragmentSubmit extends BaseDetailFragment {
    /**
     * The attachment fields are static, but the controller belongs to each instance.
     */
    private static String  attachment_name, attachment_path, attachment_type="None", thumbnail_name; private MediaController mediaController;
    /**
     * The list is read by position: 0 title, 1 description, 2 file name, 3 path, 4 type, 5
     * thumbnail. createIssueRecord depends on this order.
     */
    private static ArrayList<String> params; private static boolean isAttached; private EditText titleInput, descInput;
    public IssueReportFragmentSubmit() {
        // Required empty public constructor
    }

    /**
     * Neither argument is stored; the bundle stays empty, so onCreate sets isAttached to false.
     */
    public static IssueReportFragmentSubmit newInstance(String param1, String param2) {
        IssueReportFragmentSubmit fragment = new IssueReportFragmentSubmit();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Attachment fields are read only when attachment_name is present. Path, type and
        // thumbnail are each optional; an absent one keeps its earlier static value. For example,
        // arguments with only a name and path leave type as "None" on first use.
        if(getArguments()!=null){
            if(getArguments().containsKey("attachment_name")){
                attachment_name = getArguments().getString("attachment_name");
                isAttached = true;
                if(getArguments().containsKey("attachment_path")){
                    attachment_path = getArguments().getString("attachment_path");
                }
                if(getArguments().containsKey("attachment_type")){
                    attachment_type = getArguments().getString("attachment_type");
                }if(getArguments().containsKey("thumbnail_name")){
                    thumbnail_name = getArguments().getString("thumbnail_name");
                }
            }else{
                isAttached = false;
            }
        }else{
            isAttached = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_issue_report_fragment_submit, container, false);

        titleInput = mView.findViewById(R.id.titleInput);
        descInput = mView.findViewById(R.id.descInput);
        ImageView imageView = mView.findViewById(R.id.imageview_dragger_popup);
        VideoView videoView = mView.findViewById(R.id.videoview_dragger_popup);
        FrameLayout frameLayout = mView.findViewById(R.id.frame_layout_videoView);

        // Both checks ignore case, so "image" or "VIDEO" from the arguments still match.
        if(isAttached && attachment_type.toLowerCase().equals("Image".toLowerCase())){
            videoView.setVisibility(View.GONE);
            frameLayout.setVisibility(View.VISIBLE);
            // Path and name are joined directly, so the path must end with a separator. decodeFile
            // returns null for a file it cannot decode, which leaves the image view empty.
            Bitmap bitmap = BitmapFactory.decodeFile(attachment_path+attachment_name);
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            // Same rule as the detail screen: under 1200 raw pixels tall, the frame becomes 315
            // dp.
            if(height<1200){
                frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(315 * Resources.getSystem().getDisplayMetrics().density)));
            }
        }else if(isAttached && attachment_type.toLowerCase().equalsIgnoreCase("Video")){
            // Any failure while setting up video is logged, and the views stay as far as setup
            // got.
            try {
                imageView.setVisibility(View.GONE);
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int height = displaymetrics.heightPixels;
                if(height<1200){
                    frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(325 * Resources.getSystem().getDisplayMetrics().density)));
                    FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)(325 * Resources.getSystem().getDisplayMetrics().density));
                    videoParams.gravity = Gravity.CENTER_HORIZONTAL;
                    videoView.setLayoutParams(videoParams);
                }
                videoView.setVideoPath(attachment_path+attachment_name);
                // Built once per instance and reused if the view is created again.
                if (mediaController == null) {
                    mediaController = new MediaController(getActivity());
                }
                // Puts the video surface above the window so it draws over the other views.
                videoView.setZOrderOnTop(true);
                FrameLayout.LayoutParams mediaControllerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100);
                mediaControllerParams.gravity = Gravity.BOTTOM;
                mediaController.setLayoutParams(mediaControllerParams);
                mediaController.show();
                mediaController.requestFocus();
                mediaController.onFinishInflate();
                mediaController.setAnchorView(frameLayout);
                videoView.setMediaController(mediaController);
                videoView.setVisibility(View.VISIBLE);
                frameLayout.setVisibility(View.VISIBLE);
                videoView.requestFocus();
                // Start, pause and seekTo(100) leave the preview paused at 100 ms.
                videoView.start();
                videoView.pause();
                videoView.seekTo(100);
            }catch (Exception e){
                aLog.error(e);
            }
        }else{
            // With no attachment or an unknown type, all media views are hidden.
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            frameLayout.setVisibility(View.GONE);
        }

        Button dismiss = mView.findViewById(R.id.btn_dismiss);
        dismiss.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                // Only "yes" deletes the attachment and its thumbnail, clears the static fields
                // and leaves the form.
                BaseFragment.ShowCustomAlertDialog(getActivity(), "Cancel Submission?", "All the data will be lost. Are you sure you want to cancel?", false, "yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        File file = new File(attachment_path+attachment_name);
                        if(file.exists()) {
                            file.delete();
                        }
                        // Thumbnails live in the app-private "Thumbnails" directory, not under the
                        // attachment path.
                        File thumbnailFile = new File(getActivity().getDir("Thumbnails", Context.MODE_PRIVATE).getPath()+"/"+thumbnail_name);
                        if(thumbnailFile.exists()) {
                            thumbnailFile.delete();
                        }
                        // isAttached is not reset here; the next instance's onCreate sets it on
                        // every branch.
                        attachment_name = ""; attachment_path = ""; attachment_type = "None"; thumbnail_name = null;
                        // With entries on the back stack, the back handler registered below is
                        // replaced with null before navigating back. With none, the home fragment
                        // opens.
                        if (scope.main().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            scope.main().setOnBackPressed(null, null);
                            scope.main().onBackPressed();
                        } else {
                            scope.main().startHomeFragment();
                        }
                    }
                }, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            }
        });

        // The back key shows the same confirmation. Unlike dismiss, "yes" here neither deletes
        // files nor resets the static attachment fields, and it pops the back stack immediately.
        new AppScope(mContext).main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                BaseFragment.ShowCustomAlertDialog(getActivity(), "Cancel Submission?", "All the data will be lost. Are you sure you want to cancel?", false, "yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (scope.main().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            scope.main().setOnBackPressed(null, null);
                            scope.main().getSupportFragmentManager().popBackStackImmediate();
                        } else {
                            scope.main().startHomeFragment();
                        }
                    }
                }, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            }
        }, requireActivity());

        ((Button)mView.findViewById(R.id.btn_submit)).setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // Title is checked first, so only the first empty field gets a toast.
                if(TextUtils.isEmpty(titleInput.getText().toString())){
                    Toast.makeText(getContext(), "Enter Title", Toast.LENGTH_SHORT).show();
                }else if(TextUtils.isEmpty(descInput.getText().toString())){
                    Toast.makeText(getContext(), "Enter description", Toast.LENGTH_SHORT).show();
                }
                else{
                    BaseFragment.ShowCustomAlertDialog(getActivity(), "Confirm Submission?", "Are you sure you want to submit?", false, "yes",
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The list is rebuilt on each confirmation into the static field.
                            params = new ArrayList<>();
                            params.add(0, titleInput.getText().toString());
                            params.add(1, descInput.getText().toString());

                            // Attachment entries are added only when attached, so the list has
                            // either 2 or 6 entries. createIssueRecord tells the two cases apart
                            // by size. The thumbnail entry may be null.
                            if(isAttached){
                                params.add(2, attachment_name);
                                params.add(3, attachment_path);
                                params.add(4, attachment_type);
                                params.add(5, thumbnail_name);
                            }

                            try{
                                // On failure the form stays open with its inputs and attachment
                                // kept, so the user can retry.
                                if(!createIssueRecord(params)){
                                    Toast.makeText(getContext(), "Error in creating record", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The sync runs through PerformAsyncTask with a progress message,
                                // and the home fragment is started right after it is handed off.
                                BaseFragment.PerformAsyncTask(getActivity(), "Syncing issue . . .", new Callable<String>() {
                                    @Override
                                    public String call() {
                                        syncIssues();
                                        return null;
                                    }
                                });
                                scope.main().startHomeFragment();
                            }catch (Exception e){
                                // The inner catch runs only if logging itself throws. The error
                                // toast is shown in either case.
                                Toast.makeText(getContext(), "Error in creating record", Toast.LENGTH_SHORT).show();
                                try {
                                    aLog.error(e);
                                }catch (Exception e1){
                                    aLog.error(e1);
                                    Toast.makeText(getContext(), "Error in creating record", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }, "Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }
            }
        });

        return mView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Builds the row from params by fixed index. A size above 2 means an attachment, and then all
     * six entries are read. The user id comes from the current OEUser. Only a failure in create
     * turns into false; exceptions before it, such as from the user lookup, propagate to the
     * submit handler, which shows an error toast.
     */
    public boolean createIssueRecord(ArrayList<String> params) throws Exception {
        OEValues oe = new OEValues();
        IssueReportDB issuesDb = new IssueReportDB(getContext());
        int userId = OEUser.current(getContext()).getUserId();

        oe.put("title", params.get(0));
        oe.put("description", params.get(1));
        oe.put("user_id", userId);

        // For example, a list of just title and description stores attachment_type as "None" and
        // no file fields.
        if(params.size()>2){
            oe.put("attachment_type", params.get(4));
            oe.put("file_name", params.get(2));
            oe.put("file_path_local", params.get(3));
            oe.put("thumbnail_file_name", params.get(5));
        }else{
            oe.put("attachment_type", "None");
        }

        try {
            issuesDb.create(oe);

            Toast.makeText(getContext(), "Issue submitted.", Toast.LENGTH_SHORT).show();
            // Static state is reset only after create succeeds, so a failed create keeps the
            // attachment for another try.
            attachment_name = ""; attachment_path = ""; attachment_type = "None"; thumbnail_name = null;
            isAttached = false;
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Upload runs before download. If upload throws, download is skipped and the exception is
     * logged.
     */
    public void syncIssues(){
        try {
            IssueReportDB.performIssuesUpload(getActivity());
            IssueReportDB.performIssuesDownload(getActivity());
        } catch (Exception e) {
            aLog.error(e);
        }
    }

    @Override
    public String setFragmentTitle() {
        // Uses the same title as the detail screen.
        return "Issue Details";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new IssueReportDB(context);
    }
}

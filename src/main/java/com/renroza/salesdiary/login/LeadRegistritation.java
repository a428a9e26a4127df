/*
 * Runs a four-stage lead registration form inside one fragment and sends the collected answers,
 * plus the device location, to a backend. Each Next, Back or radio choice writes input into the
 * shared leadAnswers list, changes stage_no or que_no, and calls RefreshPage. RefreshPage detaches
 * and reattaches the fragment so that onCreateView rebuilds the whole screen from those instance
 * fields. onCreateView also looks up the location while latitude is unset, going through a Play
 * services settings check when GPS is off, and setLeadLocation fills the strings that the submit
 * button appends before SubmitRequest posts the list on a background thread.
 */
package com.renroza.salesdiary.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.strongloop.StrongloopWrapper;
import com.dd.CircularProgressButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * All progress lives in instance fields rather than in views, because every refresh throws the
 * view away and inflates a new one while the same fragment object is kept.
 */
public class LeadRegistritation extends BaseFragment {
    /**
     * Request code handed to startResolutionForResult when Play services asks the user to turn
     * location settings on.
     */
    private final static int REQUEST_CHECK_SETTINGS = 424;
    LinearLayout stage1, stage2, stage3, stage4;
    TextView regQuestion;
    RadioButton radioButton;
    RelativeLayout.LayoutParams lp;
    View mView;
    RadioGroup rg = null;
    Button backButton, nextButton, cmpBackButton, cmpNextButton, stage2_back, stage1_nxt, stage2_nxt;
    TextView questionNo;
    /**
     * answer holds the option texts of the question on screen. leadAnswers is positional: 0
     * organization, 1 email, 2 phone, 3 user name, 4 PAN, 5 referral code, 6 to 11 the six
     * question answers, and 12 to 18 the seven location strings added at submit.
     */
    List<String> answer, leadAnswers;
    RelativeLayout rl;
    /**
     * Set once the location strings have been appended; after that, radio changes no longer write
     * into leadAnswers, so the location entries at 12 and up can't be overwritten by answers.
     */
    boolean isSubmitted = false;
    /**
     * Shared counter for the status bar animations; worker threads raise it and runnables posted
     * to the handler read it.
     */
    int progressStatus = 0;
    ProgressBar statusBar1, statusBar2, statusBar3;
    LinearLayout stages;
    Button step1, step2, step3, step4;
    EditText edtOrganization, edtUserName, edtPhone, edtEmail, edtPanNumber, edtReferralCode;
    /**
     * que_no is the current question, 1 to 6, in stage 4. stage_no is the visible stage, 1 to 4.
     * progress_no is the furthest stage reached so far, so each bar animates only the first time
     * its stage is entered.
     */
    int que_no = 1, stage_no = 1, progress_no = 0;
    /**
     * True from onPreExecute to the end of onPostExecute of SubmitRequest, so a second tap can't
     * start a parallel request.
     */
    private boolean SubmitInProgress = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the fragment; the animation threads use it to touch the progress bars.
     */
    private Handler handler = new Handler();
    /**
     * Filled by setLeadLocation and sent as leadAnswers entries 12 to 18; they stay null if no
     * location was ever read.
     */
    String latitude;
    String longitude;
    String country;
    String city;
    String postalCode;
    String addressLine;
    String state;
    List<Address> addresses;
    Geocoder geocoder;
    CurrentLocation currentLocation;
    View popupView;
    private CircularProgressButton submitbutton;
    public static boolean isEmailValid(String email) {
        Pattern pattern;
        Matcher matcher;
        pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Called again after every RefreshPage, so it must rebuild the screen purely from fields. It
     * picks the stage panel, colours the step markers, wires all listeners and, for stage 4,
     * builds the radio options of question que_no.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.registration_questionnaire, container, false);
        stage1 = (LinearLayout) mView.findViewById(R.id.registration_stage1);
        stage2 = (LinearLayout) mView.findViewById(R.id.registration_stage2);
        stage3 = (LinearLayout) mView.findViewById(R.id.registration_stage3);
        stage4 = (LinearLayout) mView.findViewById(R.id.registration_stage4);
        regQuestion = (TextView) mView.findViewById(R.id.assessment_question);
        nextButton = (Button) mView.findViewById(R.id.assessment_next);
        backButton = (Button) mView.findViewById(R.id.assessment_back);
        cmpNextButton = (Button) mView.findViewById(R.id.cmpny_next);
        cmpBackButton = (Button) mView.findViewById(R.id.cmpny_back);
        stage2_back = (Button) mView.findViewById(R.id.personal_back);
        questionNo = (TextView) mView.findViewById(R.id.question_no);
        stage1_nxt = (Button) mView.findViewById(R.id.company_next);
        stage2_nxt = (Button) mView.findViewById(R.id.personal_next);
        statusBar1 = (ProgressBar) mView.findViewById(R.id.status_bar1);
        statusBar2 = (ProgressBar) mView.findViewById(R.id.status_bar2);
        statusBar3 = (ProgressBar) mView.findViewById(R.id.status_bar3);
        edtOrganization = (EditText) mView.findViewById(R.id.edt_organizationname);
        edtUserName = (EditText) mView.findViewById(R.id.edt_username);
        edtPhone = (EditText) mView.findViewById(R.id.edt_number);
        edtEmail = (EditText) mView.findViewById(R.id.edt_email);
        edtPanNumber = (EditText) mView.findViewById(R.id.edt_pannumber);
        edtReferralCode = (EditText) mView.findViewById(R.id.edt_referralcode);
        step1 = (Button) mView.findViewById(R.id.step1_progress);
        step2 = (Button) mView.findViewById(R.id.step2_progress);
        step3 = (Button) mView.findViewById(R.id.step3_progress);
        step4 = (Button) mView.findViewById(R.id.step4_progress);
        submitbutton = (CircularProgressButton) mView.findViewById(R.id.btn_submitrequest);
        submitbutton.setIndeterminateProgressMode(true);
        // A new AppScope is built on each view creation; showActionBar, the back callback and the
        // dialogs reach the main activity through it.
        scope = new AppScope(getActivity());

        showActionBar();

        try {

            // Runs the lookup only while no usable latitude is stored. The check for "0.0" treats
            // a zero reading as missing, so a later refresh tries again.
            if(latitude == null || latitude.equalsIgnoreCase("0.0")){
                if (isNetworkConnected()) {
                    currentLocation = new CurrentLocation(getActivity());
                    LocationManager manager = (LocationManager) getActivity().getSystemService( Context.LOCATION_SERVICE );
                    boolean isGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    // If either the CurrentLocation tracker or the GPS provider is off, the user
                    // is asked through the settings request; otherwise the location is read right
                    // away.
                    if (!currentLocation.getIsGPSTrackingEnabled() || !isGPS) {
                        displayLocationSettingsRequest(getActivity());
                    } else {
                        setLeadLocation();
                    }
                } else {
                    // Without any active network, no lookup starts and the location fields stay as
                    // they are.
                    ShowAlertDialog(getActivity(), "Internet Unavailabe", "Please Check your Internet Connectivity");
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        // Taps are handled in one of three ways, depending on how many entries leadAnswers holds
        // when the button is tapped.
        submitbutton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                // Exactly 12 entries means the 6 form fields and the 6 answers are present; adding
                // the 7 location strings makes 19 before the first send.
                if (leadAnswers.size() == 12) {
                    leadAnswers.add(latitude);
                    leadAnswers.add(longitude);
                    leadAnswers.add(country);
                    leadAnswers.add(city);
                    leadAnswers.add(postalCode);
                    leadAnswers.add(addressLine);
                    leadAnswers.add(state);
                    isSubmitted = true;

                    // With 12 entries a request can't already be running, since sends only start
                    // after the list grows; the guard is kept anyway.
                    if (SubmitInProgress) {
                        Toast.makeText(getActivity(), "Submit in Progress", Toast.LENGTH_LONG).show();
                    } else {
                        submitbutton.setProgress(20);
                        new SubmitRequest().execute();
                    }
                } else if (!SubmitInProgress && leadAnswers.size() == 19) {
                    submitbutton.setProgress(20);
                    new SubmitRequest().execute();
                } else {
                    Toast.makeText(getActivity(), "Please Choose An Option", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Layout parameters shared by each RadioGroup that RadioButtonCreate builds.
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, R.id.reg_answers);

        statusBar1.setMax(100);
        statusBar2.setMax(100);
        rl = (RelativeLayout) mView.findViewById(R.id.reg_answers);
        stage1.setVisibility(View.GONE);
        stage2.setVisibility(View.GONE);
        stage3.setVisibility(View.GONE);
        stage4.setVisibility(View.GONE);
        // stages is null only on the first creation, so the answer list is created once and
        // survives later refreshes.
        if (stages == null) {
            leadAnswers = new ArrayList<>();
        }
        // Step markers: orange is the stage on screen, blue a stage already reached, grey a stage
        // not yet reached.
        if (stages == null || stage_no == 1) {
            stages = stage1;
            // progress_no below 1 only on the very first view; it is raised so later returns to
            // stage 1 take the other branches.
            if (progress_no < 1) {
                progress_no++;
                statusBar1.setProgress(0);
                statusBar2.setProgress(0);
                step1.setBackground(getContext().getResources().getDrawable(R.drawable.round_orange_button));
                step2.setBackground(getContext().getResources().getDrawable(R.drawable.round_grey_button));
                step3.setBackground(getContext().getResources().getDrawable(R.drawable.round_grey_button));
                step4.setBackground(getContext().getResources().getDrawable(R.drawable.round_grey_button));
            } else if (progress_no == 2) {
                statusBar1.setProgress(100);
                step1.setBackground(getContext().getResources().getDrawable(R.drawable.round_orange_button));
                step2.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step3.setBackground(getContext().getResources().getDrawable(R.drawable.round_grey_button));
                step4.setBackground(getContext().getResources().getDrawable(R.drawable.round_grey_button));
            } else if (progress_no == 3) {

                step1.setBackground(getContext().getResources().getDrawable(R.drawable.round_orange_button));
                step2.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step3.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step4.setBackground(getContext().getResources().getDrawable(R.drawable.round_grey_button));
            } else {
                step1.setBackground(getContext().getResources().getDrawable(R.drawable.round_orange_button));
                step2.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step3.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step4.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
            }
        } else if (stage_no == 2) {
            // First entry into stage 2 (progress_no 1) animates bar 1; later visits just set it to
            // full.
            stages = stage2;
            if (progress_no < 2) {
                progress_no++;
                statusBar1.setProgress(100);
                step1.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step2.setBackground(getContext().getResources().getDrawable(R.drawable.round_orange_button));
                step3.setBackground(getContext().getResources().getDrawable(R.drawable.round_grey_button));
                step4.setBackground(getContext().getResources().getDrawable(R.drawable.round_grey_button));
                // Ten steps of 10 with a 100 ms sleep fill the bar from 0 to 100 in about one
                // second without blocking the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        while (progressStatus < 100) {
                            progressStatus += 10;

                            // Update the progress bar
                            handler.post(new Runnable() {
                                // The posted runnable reads progressStatus when it runs, not when
                                // it was posted, so a bar may skip a value but still ends at 100.
                                public void run() {
                                    statusBar1.setProgress(progressStatus);
                                }
                            });

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            } else if (progress_no == 2) {
                statusBar1.setProgress(100);
                step1.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step2.setBackground(getContext().getResources().getDrawable(R.drawable.round_orange_button));
                step3.setBackground(getContext().getResources().getDrawable(R.drawable.round_grey_button));
                step4.setBackground(getContext().getResources().getDrawable(R.drawable.round_grey_button));


            } else if (progress_no == 3) {
                statusBar2.setProgress(100);
                step1.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step2.setBackground(getContext().getResources().getDrawable(R.drawable.round_orange_button));
                step3.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step4.setBackground(getContext().getResources().getDrawable(R.drawable.round_grey_button));
            } else {
                statusBar3.setProgress(100);
                step1.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step2.setBackground(getContext().getResources().getDrawable(R.drawable.round_orange_button));
                step3.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step4.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
            }

        } else if (stage_no == 3) {
            // Bar 1 is set full directly, because stage 3 can only be reached after stage 2 filled
            // it.
            statusBar1.setProgress(100);
            stages = stage3;
            if (progress_no < 3) {
                progress_no++;
                // Resets the counter, which the stage 2 animation left at 100; without this the
                // loop below would end at once and bar 2 would stay empty.
                progressStatus = 0;
                new Thread(new Runnable() {
                    public void run() {
                        while (progressStatus < 100) {
                            progressStatus += 10;

                            // Update the progress bar
                            handler.post(new Runnable() {
                                public void run() {
                                    statusBar2.setProgress(progressStatus);
                                }
                            });

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
                step1.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step2.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step3.setBackground(getContext().getResources().getDrawable(R.drawable.round_orange_button));
                step4.setBackground(getContext().getResources().getDrawable(R.drawable.round_grey_button));


            } else if (progress_no == 3) {
                statusBar2.setProgress(100);
                step1.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step2.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step3.setBackground(getContext().getResources().getDrawable(R.drawable.round_orange_button));
                step4.setBackground(getContext().getResources().getDrawable(R.drawable.round_grey_button));

            } else {
                statusBar3.setProgress(100);
                step1.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step2.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step3.setBackground(getContext().getResources().getDrawable(R.drawable.round_orange_button));
                step4.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
            }
        } else {
            // Bars 1 and 2 are set full before bar 3 animates, since stage 4 follows both.
            statusBar1.setProgress(100);
            statusBar2.setProgress(100);
            stages = stage4;
            if (progress_no < 4) {
                progress_no++;
                // Reset for the same reason as in stage 3: the stage 3 animation left the counter
                // at 100.
                progressStatus = 0;
                new Thread(new Runnable() {
                    public void run() {
                        while (progressStatus < 100) {
                            progressStatus += 10;

                            // Update the progress bar
                            handler.post(new Runnable() {
                                public void run() {
                                    statusBar3.setProgress(progressStatus);
                                }
                            });

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
                step1.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step2.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step3.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step4.setBackground(getContext().getResources().getDrawable(R.drawable.round_orange_button));

            } else if (progress_no == 3) {
                statusBar2.setProgress(100);
                step1.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step2.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step3.setBackground(getContext().getResources().getDrawable(R.drawable.round_orange_button));
                step4.setBackground(getContext().getResources().getDrawable(R.drawable.round_grey_button));
            } else {
                statusBar3.setProgress(100);
                step1.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step2.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step3.setBackground(getContext().getResources().getDrawable(R.drawable.round_blue_button));
                step4.setBackground(getContext().getResources().getDrawable(R.drawable.round_orange_button));
            }

        }
        // All four panels were hidden above; only the one chosen for stage_no is shown.
        stages.setVisibility(View.VISIBLE);
        // Stage 1 needs an organization name and a valid email; each failing field shows its
        // error, and nothing is stored until both pass.
        stage1_nxt.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                boolean isValid = true;
                if (edtOrganization.getText().toString().equals("")) {
                    isValid = false;
                    edtOrganization.setError("Required Field");
                }
                if (!isEmailValid(edtEmail.getText().toString()) || edtEmail.getText().toString().equals("")) {
                    isValid = false;
                    edtEmail.setError("Invalid Email");
                }
                if (isValid) {
                    // Entries 0 and 1 are always added together, so any non-empty list already
                    // holds both and they can be overwritten in place.
                    if (leadAnswers.size() > 0) {
                        leadAnswers.set(0, edtOrganization.getText().toString());
                        leadAnswers.set(1, edtEmail.getText().toString());
                    } else {
                        leadAnswers.add(0, edtOrganization.getText().toString());
                        leadAnswers.add(1, edtEmail.getText().toString());
                    }
                    stage_no = 2;
                    RefreshPage();
                }
            }
        });
        stage2_back.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                stage_no = 1;
                RefreshPage();
            }
        });
        stage2_nxt.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                boolean isValid = true;
                // Accepts 7 to 11 characters. For example, "9876543210" (10) passes, while
                // "123456" (6) and a 12-character number fail; the empty check is already covered
                // by the length test.
                if (edtPhone.getText().toString().length() <= 6 || edtPhone.getText().toString().length() > 11 || edtPhone.getText().toString().equals("")) {
                    isValid = false;
                    edtPhone.setError("Invalid Phone Number");
                }
                if (edtUserName.getText().toString().equals("")) {
                    isValid = false;
                    edtUserName.setError("Required Field");
                }
                if (isValid) {
                    // Size above 2 means entries 2 and 3 were stored together on an earlier pass,
                    // so they are replaced rather than inserted.
                    if (leadAnswers.size() > 2) {
                        leadAnswers.set(2, edtPhone.getText().toString());
                        leadAnswers.set(3, edtUserName.getText().toString());
                    } else {
                        leadAnswers.add(2, edtPhone.getText().toString());
                        leadAnswers.add(3, edtUserName.getText().toString());
                    }
                    stage_no = 3;
                    RefreshPage();
                }
            }
        });
        cmpBackButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                stage_no = 2;
                RefreshPage();
            }
        });
        cmpNextButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                boolean isValid = true;
                // PAN is optional: empty passes, anything else must be exactly 10 characters. The
                // referral code is stored without a check.
                if (!edtPanNumber.getText().toString().equalsIgnoreCase("")) {
                    if (edtPanNumber.getText().toString().length() != 10) {
                        isValid = false;
                        edtPanNumber.setError("Invalid Pan Number");
                    }
                }
                if (isValid) {
                    // Same in-place update rule for entries 4 and 5; inserting at index 4 needs
                    // the first four entries, which stages 1 and 2 have stored.
                    if (leadAnswers.size() > 4) {
                        leadAnswers.set(4, edtPanNumber.getText().toString());
                        leadAnswers.set(5, edtReferralCode.getText().toString());
                    } else {
                        leadAnswers.add(4, edtPanNumber.getText().toString());
                        leadAnswers.add(5, edtReferralCode.getText().toString());
                    }
                    stage_no = 4;
                    RefreshPage();
                }
            }
        });
        // Question que_no uses questions.get(que_no - 1), and its answer is stored at leadAnswers
        // index que_no + 5.
        List<String> questions = new ArrayList<String>();
        questions.add("Whom do you represent");
        questions.add("Which Type of Industry?");
        questions.add("Do you follow fixed routes for order generation? ");
        questions.add("Do you have trade promotions?");
        questions.add("How many outlets  do you service in total?");
        questions.add("No of users?");
        List<String> ans1 = new ArrayList<String>();
        ans1.add("Manufacturer");
        ans1.add("Distributor");
        ans1.add("Individual SalesMan");

        List<String> ans2 = new ArrayList<String>();
        ans2.add("Food and Beverages");
        ans2.add("Electronics and Electricals");
        ans2.add("Pharmacueticals and Healthcare");
        ans2.add("Others");

        List<String> ans3 = new ArrayList<String>();
        ans3.add("Yes");
        ans3.add("No");

        List<String> ans5 = new ArrayList<String>();
        ans5.add("100 - 500");
        ans5.add("500 - 2000");
        ans5.add("2000 - 10000");
        ans5.add("10000+ ");

        List<String> ans6 = new ArrayList<String>();
        ans6.add("0 - 10");
        ans6.add("10 - 50");
        ans6.add("50 - 100");
        ans6.add("100+ ");
        // The switch below replaces this default; questions 3 and 4 share the Yes/No list.
        answer = new ArrayList<>();
        if (answer.size() == 0) {
            answer = ans1;
        }
        switch (que_no) {
            case 1:
                answer = ans1;
                break;
            case 2:
                answer = ans2;
                break;
            case 3:
                answer = ans3;
                break;
            case 4:
                answer = ans3;
                break;
            case 5:
                answer = ans5;
                break;
            // The last question swaps Next and Back for the submit button.
            case 6:
                answer = ans6;
                nextButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                submitbutton.setVisibility(View.VISIBLE);
                break;
        }
        regQuestion.setText(questions.get(que_no - 1));
        questionNo.setText(que_no + "/" + 6);
        RadioButtonCreate(answer);
        // Moves to the next question only when the current one has an answer. For example, on
        // question 2 the list must hold more than 7 entries, meaning index 7 is filled. Otherwise
        // a toast appears, and the page is refreshed either way.
        nextButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                if (que_no < 6) {
                    if (leadAnswers.size() > que_no + 5) {
                        que_no++;
                    } else {
                        Toast.makeText(getActivity(), "Please Choose An Option", Toast.LENGTH_SHORT).show();
                    }
                    RefreshPage();
                }
            }
        });

        // On the first question, Back leaves the questions and returns to stage 3.
        backButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                if (que_no > 1) {
                    que_no--;
                } else {
                    stage_no = 3;
                }
                RefreshPage();
            }
        });

        // Registered again on every creation. System back goes first through the questions, then
        // through the stages, and only at stage 1, question 1 falls through to normal back
        // handling.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (que_no > 1) {
                    que_no--;
                    RefreshPage();
                } else if (stage_no > 1) {
                    stage_no--;
                    RefreshPage();
                } else {
                    // The callback is cleared first, so the following onBackPressed reaches the
                    // default handling instead of coming back here.
                    scope.main().setOnBackPressed(null, null);
                    scope.main().onBackPressed();
                }
            }
        }, requireActivity());
        return mView;
    }

    /**
     * Forces the view to be rebuilt: detach destroys it and attach makes onCreateView run again
     * with the updated fields.
     */
    private void RefreshPage() {
        // commitNow runs each transaction at once, so the detach has finished before the attach
        // begins.
        getActivity().getSupportFragmentManager().beginTransaction().detach(this).commitNow();
        getActivity().getSupportFragmentManager().beginTransaction().attach(this).commitNow();
    }

    @Override
    public Object databaseHelper(Context context) {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Registration";
    }

    /**
     * Any exception here is printed and ignored, so a missing action bar doesn't stop the view
     * from being built.
     */
    private void showActionBar() {
        try {
            scope.main().getSupportActionBar().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one radio button per option, marks the option matching a stored answer, and turns a
     * selection into a stored answer followed by a refresh.
     */
    public void RadioButtonCreate(List<String> Answers) {
        rg = new RadioGroup(getActivity());
        rg.setLayoutParams(lp);

        for (int i = 0; i < Answers.size(); i++) {
            radioButton = new RadioButton(getActivity());
            radioButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            radioButton.setText(Answers.get(i));
            radioButton.setTextColor(Color.parseColor("#777777"));
            radioButton.setTextSize(18);
            radioButton.setPadding(0, 12, 0, 12);
            // A stored answer is matched by its text, ignoring case. For example, on question 3 a
            // stored "yes" at index 8 checks the "Yes" button.
            if (leadAnswers.size() > que_no + 5) {
                if (Answers.get(i).equalsIgnoreCase(leadAnswers.get(que_no + 5))) {
                    radioButton.setChecked(true);
                }
            }
            // Buttons are checked before the change listener is attached below, so restoring a
            // saved choice doesn't trigger a store and refresh.
            rg.addView(radioButton);
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int arg1) {
                if (!isSubmitted) {
                    // Converts the checked id into a position among the group's children, which
                    // lines up with the answer list; -1 means nothing is checked.
                    int idx = rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId()));
                    if (idx >= 0) {

                        String address;
                        if (answer.size() > 0)
                            address = answer.get(idx);
                        else
                            address = "";

                        // Overwrites an existing answer; otherwise it inserts at que_no + 5. That
                        // insert needs the list to hold exactly que_no + 5 entries, which holds
                        // because Next won't advance until the current question is answered.
                        if (leadAnswers.size() > que_no + 5) {
                            leadAnswers.set(que_no + 5, answer.get(idx));
                        } else {
                            leadAnswers.add(que_no + 5, answer.get(idx));
                        }
                        RefreshPage();
                    } else {
                        if (leadAnswers.size() > que_no + 5) {
                            que_no++;
                            RefreshPage();
                        } else {
                            Toast.makeText(getActivity(), "Please Select an Option", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    RefreshPage();
                }
            }
        });
        // Added to the freshly inflated container, so each refresh shows one group.
        rl.addView(rg);
    }


    /**
     * Sends leadAnswers through StrongloopWrapper on a background thread and turns the reply into
     * success or failure.
     */
    private class SubmitRequest extends AsyncTask<Void, Void, Boolean> {
        Context mContext;

        @Override
        protected void onPreExecute() {
            // The activity is captured on the UI thread, before doInBackground runs.
            mContext = getActivity();
            SubmitInProgress = true;
            submitbutton.setProgress(50);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                JSONObject RegResponse = new StrongloopWrapper(mContext).lead_registration(leadAnswers);
                // A reply holding the "Company Registered Already" key counts as failure;
                // otherwise success requires a "success" key.
                if (RegResponse.has("Company Registered Already")) {
                    return false;
                } else return RegResponse.has("success");
            } catch (Exception e) {
                e.printStackTrace();
                // The same duplicate-company text in an exception message triggers a dialog
                // offering to return to login. Every exception still returns false, so
                // onPostExecute also shows the retry dialog.
                if (e.getMessage().contains("Company Registered Already")) {
                    ShowCustomAlertDialog(getActivity(), "Submit Failed", "Company Registered Already", null, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, "GO BACK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            scope.main().StartLoginFragment();
                        }
                    });
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean regdResponse) {

            if (regdResponse) {
                PopupWindow popupWindow;
                try {
                    submitbutton.setProgress(100);
                    // Clearing the click listener after success means the list can't be sent a
                    // second time.
                    submitbutton.setOnClickListener(null);
                    LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    popupView = layoutInflater.inflate(R.layout.newui_alert_dialog_registration, null);
                    Button btn_yes = (Button) popupView.findViewById(R.id.btn_yes);
                    popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    btn_yes.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) {
                            scope.main().StartLoginFragment();
                            // Undoes the dimming set below before the popup closes and login
                            // opens.
                            scope.main().mainframe.getForeground().setAlpha(0);
                            popupWindow.dismiss();
                        }
                    });

                    popupWindow.setFocusable(true);
                    int[] location = new int[2];
                    getView().getLocationOnScreen(location);
                    AppScope appScope = new AppScope(getActivity());
                    // Dims the main frame behind the popup by setting its foreground alpha to 220
                    // of 255.
                    appScope.main().mainframe.getForeground().setAlpha(220);
                    popupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
                } catch (Exception e) {
                    aLog.error(e);
                }
            } else {
                // On failure the button shows progress -1. RETRY only closes the dialog; tapping
                // submit again then resends through the 19-entry branch.
                submitbutton.setProgress(-1);
                ShowCustomAlertDialog(getActivity(), "Submit Failed", "Kindly check internet connectivity and try again.", "RETRY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, "GO BACK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        scope.main().StartLoginFragment();
                    }
                });
            }
            // Cleared after both outcomes, so a failed send can be retried.
            SubmitInProgress = false;
        }
    }

    // Method to Request Location
    private void displayLocationSettingsRequest(Context context) {
        // Checks with Play services whether high-accuracy location (10 s interval, 5 s fastest) is
        // enabled. If it is, the location is read; if not, the system dialog is shown; any
        // exception while setting up falls back to reading the location directly.
        try {
            final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API).build();
            googleApiClient.connect();
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(final LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    // The client is only needed for this one check, so it is disconnected as soon
                    // as the result arrives.
                    googleApiClient.disconnect();
                    switch (status.getStatusCode()) {
                        // Settings already fit, so the location can be read now; a failure here is
                        // printed and the fields stay unset.
                        case LocationSettingsStatusCodes.SUCCESS:
                            try {
                                setLeadLocation();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        // The user's choice comes back to the activity under
                        // REQUEST_CHECK_SETTINGS; nothing in this fragment reads the location
                        // afterwards.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // Show the dialog by calling startResolutionForResult().
                                status.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                Log.d("LocationSettings", "PendingIntent unable to execute request.");
                            }
                            break;
                        // Settings can't be changed from here, so only a log line is written and
                        // the location stays unset.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Log.d("LocationSettings", "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                            break;
                    }
                }
            });
        } catch (Exception e) {
            // This path relies on currentLocation, which onCreateView creates before it calls this
            // method.
            setLeadLocation();
        }
    }

    /**
     * Copies the position and reverse-geocoded address parts from currentLocation into the string
     * fields sent at submit; latitude and longitude become their String.valueOf text.
     */
    public void setLeadLocation() {
        latitude = String.valueOf(currentLocation.latitude);
        longitude = String.valueOf(currentLocation.longitude);
        country = currentLocation.getCountryName(getActivity());
        city = currentLocation.getLocality(getActivity());
        postalCode = currentLocation.getPostalCode(getActivity());
        addressLine = currentLocation.getAddressLine(getActivity());
        state = currentLocation.getState(getActivity());
    }

    /**
     * Only checks that some network is active; it doesn't test whether the internet can be
     * reached.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }
}

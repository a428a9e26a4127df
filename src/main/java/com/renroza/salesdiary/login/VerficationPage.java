/*
 * Shows a four-digit code entry screen that either finishes a login or confirms a phone number
 * change, depending on the "islogin" argument. onCreateView reads the mobile, server URL, database
 * and ids from the fragment arguments. It also moves focus between the digit fields, starts the
 * Play services SMS retriever, and starts a two-minute countdown that unlocks the resend button.
 * verifyClick joins the four digits and, when that gives four characters, launches either
 * Login.LoginUser or the inner phonechange task. phonechange calls the server's changephone method
 * off the UI thread and, on success, writes the new number into the account, partner and user
 * records before opening MyProfiles.
 */
package com.renroza.salesdiary.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.auth.SalesDiaryAccountManager;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.myprofile.MyProfiles;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.List;

import org.json.JSONObject;

/**
 * Holds the four digit fields and the values copied out of the arguments Bundle; verifyClick and
 * the resend handler both read bundle, so onCreateView must have set it first.
 */
public class VerficationPage extends BaseFragment {

    /**
     * One character field each; the submitted code is their text joined in this order.
     */
    EditText first, second, third, fourth;
    View mView;
    Bundle bundle;
    /**
     * Stays 0 unless the arguments carry "user_id"; in login mode the resend path passes 0
     * explicitly instead of this value.
     */
    int user_id=0;
    int partner_id;
    String mobile,database,serverURL;
    TextView mobile_txv;
    Button resend;
    /**
     * Static, so a timer started by one instance outlives it; onCreateView and resend cancel any
     * existing timer before starting a new one, and onDestroy clears both statics.
     */
    public static CountDownTimer count;
    public static TextView countdown_timer;
    /**
     * While null, the SMS retriever is started and the digit fields are handed to
     * SmsVerificationCodeReceiver once that start succeeds.
     */
    SmsRetrieverClient reciever;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.verification, null);
        Button verify = (Button) mView.findViewById(R.id.btn_verification);
        resend = (Button) mView.findViewById(R.id.btn_resend_sms);
        countdown_timer = (TextView) mView.findViewById(R.id.verification_countdown);
        // scope is used by showActionBar and by verifyClick's failure path, so it is set before
        // either can run.
        scope = new AppScope(getActivity());

        showActionBar();

        bundle = getArguments();
        first = (EditText) mView.findViewById(R.id.verification_first);
        second = (EditText) mView.findViewById(R.id.verification_second);
        third = (EditText) mView.findViewById(R.id.verification_third);
        fourth = (EditText) mView.findViewById(R.id.verification_fourth);
        mobile_txv = (TextView)mView.findViewById(R.id.mobile_txv);

        first.requestFocus();

        // move focus to the next digit field once a digit is entered
        first.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Focus only moves forward; clearing a field does not step back to the previous
                // one.
                if(first.getText().length() > 0) {
                    second.requestFocus();
                }
            }
        });

        second.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(second.getText().length() > 0) {
                    third.requestFocus();
                }
            }
        });

        third.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(third.getText().length() > 0) {
                    fourth.requestFocus();
                }
            }
        });
        // The last field submits instead of moving focus. By Java precedence the test reads (event
        // non-null and key is Enter) or the IME action is Done, and returning false leaves the
        // action unconsumed.
        fourth.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    verifyClick();

                }
                return false;
            }
        });

        // Each key is optional; a missing one leaves its field at the default, null for the
        // strings and 0 for the ids.
        if (bundle.containsKey("mobile")) {
            mobile = bundle.getString("mobile");
            mobile_txv.setText(mobile);
        }
        if (bundle.containsKey("server_url")) {
            serverURL = bundle.getString("server_url");
        }
        if (bundle.containsKey("database")) {
            database = bundle.getString("database");

        }
        if (bundle.containsKey("partner_id")) {
            partner_id = bundle.getInt("partner_id");
        }
        if (bundle.containsKey("user_id")) {
            user_id = bundle.getInt("user_id");
        }

        // startSmsRetriever runs asynchronously; only when its Task succeeds are the digit fields
        // registered for filling, and otherwise a toast asks for manual entry.
        if (reciever == null) {
            reciever = SmsRetriever.getClient(mContext);
            Task<Void> task = reciever.startSmsRetriever();

            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    SmsVerificationCodeReceiver.setTextView(first, second, third, fourth);
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Toast.makeText(mContext, "Failed to start sms listener, kindly enter code manually", Toast.LENGTH_SHORT).show();
                }
            });
        }



        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyClick();
            }
        });

        // Stays disabled until showcountdown's onFinish enables it 120 seconds later.
        resend.setEnabled(false);

        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resend only acts when all four fields are empty, so a partly typed code blocks
                // it. It restarts the countdown, requests a new code through Login.logcheck with
                // user id 0 when islogin is "yes" (case ignored) and the stored user_id otherwise,
                // and greys the button again.
                if (first.getText().toString().isEmpty() && second.getText().toString().isEmpty() && third.getText().toString().isEmpty() && fourth.getText().toString().isEmpty()) {
                    if (null != count) {
                        count.cancel();
                    }
                    showcountdown();
                    if("yes".equalsIgnoreCase(bundle.getString("islogin"))){
                        new  Login.logcheck(0,mobile,database,getActivity()).execute();
                    }else {
                        new Login.logcheck(user_id, mobile, database, getActivity()).execute();
                    }
                    resend.setEnabled(false);
                    resend.setBackgroundResource(R.drawable.grey_border_white_background);
                    resend.setTextColor(Color.parseColor("#918F8F"));

                }
            }
        });
        // Cancels any timer left by an earlier instance before the static is overwritten, so only
        // one countdown writes to countdown_timer.
        if (null != count) {
            count.cancel();
        }
        showcountdown();
        return mView;
    }

    private void showActionBar() {
        try {
            // Any exception from reaching the action bar is swallowed so the screen still opens.
            scope.main().getSupportActionBar().show();
        } catch (Exception e) {

        }
    }
    private void showcountdown() {
        // 120000 ms in total with a 1000 ms tick; onTick shows whole seconds left, so 119500 ms
        // remaining shows 119.
        count = new CountDownTimer(120000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                countdown_timer.setText("" + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                countdown_timer.setText("Please click on resend if you haven't received the verification code yet");
                // Re-enabling resend here is the only way it becomes clickable again, and the blue
                // style marks it as active.
                resend.setEnabled(true);
                resend.setBackgroundResource(R.drawable.blue_rounded_border_bg);
                resend.setTextColor(Color.parseColor("#1F9EFF"));
            }
        }.start();
    }

        private void verifyClick() {

                // An empty field simply shortens the joined string: "1", "2", "" and "4" give
                // "124", length 3, which falls to the error dialog.
                String otp = first.getText().toString()+second.getText().toString()+third.getText().toString()+fourth.getText().toString();



        if(otp.length() == 4) {
            // Nothing happens when the arguments lack "islogin". The MainActivity flags are set
            // before either task starts, and an exception while launching is logged and finishes
            // the main activity.
            if (bundle.containsKey("islogin")) {
                try {
                    MainActivity.LoggedIn = true;
                    MainActivity.NewLogin = true;
                    // Any value other than "yes", ignoring case, is treated as a phone number
                    // change.
                    if(bundle.getString("islogin").equalsIgnoreCase("yes")) {
                        new Login.LoginUser(mobile, otp, database, getActivity()).execute();
                    }else{
                        new phonechange(user_id,mobile,otp,database,getActivity()).execute();
                    }
                } catch (Exception e) {
                    aLog.error(e.getMessage());
                    scope.main().finish();
                }
            }
        }else{
            new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Oops...")
                    .setContentText("Wrong verification code . . .")
                    .show();
        }

        }

    @Override
    protected String setFragmentTitle() {
        return "Verification";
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
    public void onDestroy() {
        super.onDestroy();
        // The static timer is cleared only when countdown_timer still points at this instance's
        // view, so destroying an older fragment does not stop the countdown of a newer one that
        // has already replaced the statics.
        if (null != count && mView != null && countdown_timer == mView.findViewById(R.id.verification_countdown)) {
            count.cancel();
            count = null;
            countdown_timer = null;
        }
    }

    /**
     * Sends phone, user, instance and OTP to the server's changephone method in the background and
     * reduces the reply to a message string; onPostExecute branches on that exact string.
     */
    class phonechange extends AsyncTask<Void,Void,String>{

        ProgressDialog pdialog;
        Context ctx;
        String DERPServerURL = "";
        String mobile,database,otp;
        Boolean newUser;
        String message = "";
        int user_id;

        public phonechange(int user_id,String mobile,
                         String otp, String database, Context ctx) {
            this.mobile = mobile;
            this.database = database;
            this.ctx = ctx;
            this.user_id = user_id;
            this.otp = otp;
        }

        @Override
        protected void onPreExecute() {
            // Create a progressdialog
            super.onPreExecute();
            pdialog = new ProgressDialog(ctx);
            pdialog.setTitle("Phone Number Change");
            pdialog.setMessage("Requesting Phone Number Change . . . ");
            // Not cancelable, so the user cannot dismiss it; only onPostExecute closes it.
            pdialog.setCancelable(false);
            pdialog.show();


        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                JSONObject args = new JSONObject();

                args.put("phone", mobile);
                args.put("user", user_id);
                args.put("instance", database);
                args.put("otp", otp);
                // Uses the enclosing fragment's activity, not ctx, to open the users table.
                ResUsersDB resUsersDB = new ResUsersDB(getActivity());

                OdooSyncResponse res = resUsersDB.callMethod("changephone",args,new OdooSyncResponse());

                // A "failed" key ends early: "Wrong OTP" (case ignored) maps to a fixed message,
                // and any other failure returns the reply's "error" value instead.
                if (res.get().result.has("failed")) {
                    String error = res.get().result.getString("failed");
                    if(error.equalsIgnoreCase("Wrong OTP")){
                        return "Error : Wrong OTP!!";
                    }
                    return res.get().result.get("error").toString();
                }
                // A "success" value of exactly "phone_updated" yields the message onPostExecute
                // treats as success; any other value yields "User does not exist".
                String result = res.get().result.getString("success");
                if (result.equals("phone_updated")) {
                    message = "Mobile Number Updated";
                } else {
                    message = "User does not exist";
                }
            } catch (Exception e) {
                e.printStackTrace();
                message = "Error : Check Internet Connectivity!!";
            }

            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismiss progress dialog
            super.onPostExecute(result);
            pdialog.dismiss();

            AppScope scope = new AppScope(ctx);

            // Only the "Mobile Number Updated" string, case ignored, counts as success; every
            // other message goes to the warning dialog.
            if(result.equalsIgnoreCase("Mobile Number Updated")){

                // The current user gets the new phone and OTP and is written back to the account
                // before the local partner and user rows are updated.
                OEUser user = OEUser.current(getActivity());
                user.setPhone(mobile);
                user.setOTP(otp);

                SalesDiaryAccountManager.updateAccountDetails(getActivity(), user);
                OEValues values=new OEValues();
                values.put("mobile",mobile);
                values.put("phone",mobile);
                // Failures in the local database updates are only logged; the profile screen still
                // opens afterwards.
                try{
                    new ResPartnerDB(getActivity()).update(values,user.getPartnerId().intValue());
                    OEValues userValues=new OEValues();
                    userValues.put("mobilenumber",mobile);
                    new ResUsersDB(getActivity()).update(userValues,user.getUserId().intValue());
                }catch (Exception e){
                    aLog.error(e+"Failed to Update User");
                }

                // Opens the profile screen with the id of the user held by the scope, so the
                // updated number is shown there.
                scope.main().startDetailFragment(new MyProfiles(),scope.User().getUserId().intValue());
            }else{
                // Server errors, wrong OTP and connectivity failures all appear here, prefixed
                // with "Mobile Update: ", and the dialog must be confirmed with Ok.
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ctx,SweetAlertDialog.WARNING_TYPE);
                sweetAlertDialog.setTitleText("Failed");
                sweetAlertDialog.setContentText("Mobile Update: "+result);
                sweetAlertDialog.setConfirmText("Ok");
                sweetAlertDialog.setCancelable(false);
                sweetAlertDialog.show();
            }
        }
    }
}

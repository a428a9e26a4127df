/*
 * Shows a full-screen terms-and-conditions popup and records the user's acceptance.
 * CheckTermsAndConditions asks CheckIfAccepted whether the first ApplicationDB row carries terms
 * that the current user has not yet accepted for its tnc_version, and only then builds the popup.
 * The popup renders the stored HTML in a WebView and lets Continue submit only once the agree
 * checkbox is ticked. userUpdate then calls the server method user_update, and only on a success
 * reply writes the acceptance into the local ResUsersDB row and dismisses the popup.
 */
package com.renroza.salesdiary.device;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.master.ResUsersDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class TermsAndConditionsPopup {
	
	Context mContext = null;
	/**
	 * Written by the first callable in userUpdate and read by the second; it holds "success",
	 * "failed" or an exception message.
	 */
	String responsemsg;
	public TermsAndConditionsPopup(Context context) {
		mContext = context;
	}
	
	/** Returns true when terms exist and the current user still has to accept them. */
	public static boolean CheckIfAccepted(Context mContext) {
		// Any exception, such as an empty ApplicationDB table making get(0) throw, leaves this
		// false, so no popup is shown.
		boolean already_accepted = false;
		try{
			OEDataRow ApplicationRow = new ApplicationDB(mContext).select().get(0);
			String tnc_version = ApplicationRow.getString("tnc_version");
			
			// Terms of 20 characters or fewer count as absent. Example: a stored version "3"
			// against a user tnc_acceptance_version of "2" takes the outer else branch and returns
			// true. With "3" on both sides and tnc_acceptance true, it returns false.
			if(ApplicationRow.hasField("terms_conditions") && ApplicationRow.getString("terms_conditions").length()>20) {
				OEUser userdata = OEUser.current(mContext);
				OEDataRow userdatarow = new ResUsersDB(mContext).select(userdata.getUserId());
				// Users without this field get an empty string, which differs from any non-empty
				// tnc_version and so makes the terms due.
				String tnc_acceptance_version = userdatarow.hasField("tnc_acceptance_version")?userdatarow.getString("tnc_acceptance_version"):"";
				if (tnc_version.equalsIgnoreCase(tnc_acceptance_version)) {
					if(userdatarow.getBoolean("tnc_acceptance")){
						already_accepted = false;
					}else{
						already_accepted = true;
					}	
				} else {
					already_accepted = true;
				}
				
			} else {
				already_accepted = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return already_accepted;
	}
	
	/**
	 * Does nothing unless CheckIfAccepted returns true; errors are printed and swallowed.
	 */
	public static void CheckTermsAndConditions(Context mContext) {
		try {
			boolean TnC_Accepted = CheckIfAccepted(mContext);
			if(TnC_Accepted) {
				TermsAndConditionsPopup TandC = new TermsAndConditionsPopup(mContext);
				TandC.showPopup();
			}
		} catch (Exception e){e.printStackTrace();}
		
	}

	/**
	 * Returns true once the popup has been shown, not when acceptance is saved; any failure while
	 * building it returns false and nothing is shown.
	 */
	public boolean showPopup() {
		boolean changesSaved = false;
		if (mContext != null) {
			try {
				LayoutInflater layoutInflater;
				layoutInflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View popupView = layoutInflater
						.inflate(R.layout.terms_conditions_popup, null);
				final PopupWindow popupwindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
				// The empty click listener makes the popup's root view clickable, so taps on its
				// background are consumed there.
				popupView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {}
				});
				// The Continue handler captures this same row, so the version recorded on
				// acceptance is the one read when the popup opened.
				final OEDataRow ApplicationRow = new ApplicationDB(mContext).select().get(0);
				
			    WebView termsandconditionsWV = (WebView) popupView.findViewById(R.id.tnc_webview);
			    String HTMLContent = ApplicationRow.getString("terms_conditions");
			    
			    WebSettings settings = termsandconditionsWV.getSettings();
			    settings.setJavaScriptEnabled(true);
			    settings.setGeolocationEnabled(true);
			    termsandconditionsWV.setSoundEffectsEnabled(true);
			  
			    termsandconditionsWV.loadDataWithBaseURL(null,HTMLContent,"text/html","UTF-8",null);
			    termsandconditionsWV.setWebChromeClient(new WebChromeClient()); 
			    
			    final CheckBox TnC_greed = (CheckBox) popupView.findViewById(R.id.tnc_checkbox);
			    // This listener only restyles the Continue footer; Continue checks isChecked again
			    // itself before submitting.
			    TnC_greed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked) {
                        	enableContinue(popupView);
                        } else {
                        	disableContinue(popupView);
                        }
                    }
                });
			    
			    RelativeLayout RL_TnC_greed = (RelativeLayout) popupView.findViewById(R.id.checkbox_parent);
			    // Tapping anywhere in the checkbox row flips the box, and setChecked fires the
			    // listener above, so the footer colours follow.
			    RL_TnC_greed.setOnClickListener( new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    if (TnC_greed.isChecked()) {
	                    	TnC_greed.setChecked(false);
	                    } else {
	                    	TnC_greed.setChecked(true);
	                    }
	                }
	            });
				
				RelativeLayout footer_rl_continue = (RelativeLayout) popupView.findViewById(R.id.footer_rl_continue);
				footer_rl_continue.setOnClickListener( new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    // An unticked box gets a short toast and nothing is submitted.
	                    if (TnC_greed.isChecked()) {
	                    	try{
	                    		String tnc_version = ApplicationRow.getString("tnc_version");
	                    		OEValues updatedvals = new OEValues();
	                    		updatedvals.put("tnc_acceptance_version",
	    								tnc_version);
	                    		updatedvals.put("tnc_acceptance",true);
	                    		// Both the version and the true flag are sent, so the next
	                    		// CheckIfAccepted call sees a matching version with acceptance
	                    		// set.
	                    		userUpdate(updatedvals,popupwindow);
	                    	} catch (Exception e) {
	                    		e.printStackTrace();
	                    		Toast.makeText(mContext, "Internal Error. Failed to update, contact support team.", Toast.LENGTH_LONG).show();
	                    	}
	                    } else {
	                    	Toast.makeText(mContext, "Please indicate that you have read and agree to the Terms and Conditions.", Toast.LENGTH_SHORT).show();
	                    }
	                }
	            });
				 
		        popupwindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
				changesSaved = true;
			} catch (Exception e) {
				changesSaved = false;
			}
		}
		return changesSaved;
	}
	
	public void userUpdate(final OEValues updatedvals,
			final PopupWindow popupwindow) {
		final OEUser userdata = OEUser.current(mContext);
		// Passes two callables together with a progress message. The second callable depends on
		// the responsemsg value that the first one sets.
		BaseFragment.PerformAsyncTask(mContext,"Updating Profile,Please Wait...",
			new Callable<String>() {
				@Override
				public String call() throws Exception {
					try {
						JSONObject param = new JSONObject();
						param.put("user_id", userdata.getUserId());
						param.put("tnc_acceptance_version", updatedvals.getString("tnc_acceptance_version"));
						param.put("tnc_acceptance", updatedvals.getBoolean("tnc_acceptance"));
						// Reads the string "result" from the reply; only a case-insensitive
						// "success" counts as accepted.
						String method_result = new ResUsersDB(mContext).callMethod("user_update",param,new OdooSyncResponse()).get().result.getString("result");
						if(method_result.equalsIgnoreCase("success")) {
							responsemsg = "success";
							return "success";
						} else {
							responsemsg = "failed";
							return "failed";
						}
					} catch (Exception e) {
						// On error, the message is kept in responsemsg and a LogHandledExecption
						// with user-facing text is thrown in its place.
						responsemsg = e.getMessage();
						throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
					}
				}
			}, new Callable<String>() {
				@Override
				public String call() throws Exception {
					// The local user row is updated only after the server has confirmed. Any other
					// responsemsg shows an error dialog whose Retry button calls userUpdate again
					// with the same values and popup.
					if (responsemsg.equalsIgnoreCase("success")) {
						new ResUsersDB(mContext).update(updatedvals,userdata.getUserId());
						popupwindow.dismiss();
					}else{
						new SweetAlertDialog(mContext,SweetAlertDialog.ERROR_TYPE)
						.setTitleText("Oops...").setContentText("Failed to update user")
						.setConfirmText("Retry").setConfirmClickListener(
								new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sDialog) {
										sDialog.dismissWithAnimation();
										userUpdate(updatedvals,popupwindow);
									}
								}).show();
					}
					return null;
				}
			});
	}
	
	/**
	 * Greys out the Continue footer; this method and enableContinue change only colours, not
	 * whether the footer reacts to taps.
	 */
	public void disableContinue(View popupView){
		TextView footer_tv_continue = (TextView) popupView.findViewById(R.id.footer_tv_continue);
		RelativeLayout footer_rl_continue = (RelativeLayout) popupView.findViewById(R.id.footer_rl_continue);
		footer_rl_continue.setBackgroundColor(Color.parseColor("#F0F0F0"));
		footer_tv_continue.setTextColor(Color.parseColor("#A9A9A9"));
	}
	
	public void enableContinue(View popupView){
		TextView footer_tv_continue = (TextView) popupView.findViewById(R.id.footer_tv_continue);
		RelativeLayout footer_rl_continue = (RelativeLayout) popupView.findViewById(R.id.footer_rl_continue);
		footer_rl_continue.setBackgroundColor(mContext.getResources().getColor(R.color.android_green));
		footer_tv_continue.setTextColor(mContext.getResources().getColor(R.color.white));
	}
}

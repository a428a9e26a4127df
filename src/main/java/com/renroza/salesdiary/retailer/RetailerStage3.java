/*
 * Runs the last step of creating or editing a retailer. It shows the retailer's point on a map,
 * turns the coordinates into street, zip, zone, area and state, and lets the user move the point
 * or pick state, zone and area by hand. It can check a one-time code sent to the retailer's
 * mobile, then saves the row and, for a new retailer, links it to a beat plan before syncing and
 * moving to the next screen. The static `bundle` carries values from earlier steps and the code
 * state. `EditData` collects the values to write, and `_ObjectData` holds the existing row plus
 * the latest coordinates. The flow is: onCreate loads the row and coordinates, onCreateView wires
 * the views and calls LoadData, FetchLocation fills the address views, and the finish button leads
 * through OTP or a confirmation to SaveClick, ReadControlData, create or update, sync and
 * navigation.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.support.OEDialog;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerList;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.beatschedule.NewBeatScheduleRetailersList;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.PreferenceManager;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Implements LocationPicker.LocationPickerListener so a point chosen in the picker dialog comes
 * back through onLocationSelected.
 */
public class RetailerStage3 extends BaseFragment implements
        LocationPicker.LocationPickerListener {
	public View mView = null;
	/**
	 * The zone and area text shown here is read back in ReadControlData to look up or create local
	 * zone and area rows, so whatever these views show decides what gets saved.
	 */
	TextView txt_street, txt_street2, txt_zipcode,txt_area, txt_zone,txt_state;
	ImageView img_loction_map;
	Button btn_finish, btn_back, setLocationManually;
	Spinner spn_area;
	/**
	 * Set from the stored row in LoadData or from the looked-up address in FetchLocation;
	 * ReadControlData writes them into EditData only when they are not empty.
	 */
	String zipcode, city;
	/**
	 * `country` is only set from a looked-up address and is used only when ReadControlData creates
	 * a new zone row.
	 */
	private String state, country;
	/**
	 * Decoded from a stored location_image longer than 100 characters; FetchLocation puts it on
	 * its image view when it is set.
	 */
	Bitmap btm_image;
	private ResAreaDB areaDB;
	private ResZoneDB zoneDB;
	private ResCountryStateDB stateDB;
	private PreferenceManager mPref;
	/**
	 * Static, so every instance of this fragment and each anonymous callback share it. It holds
	 * the fragment arguments from earlier steps, plus the "otp" and "otp_verified" keys this class
	 * adds.
	 */
	public static Bundle bundle;
	public int beatplanid = 0;
	protected OEDataRow _FixedField = new OEDataRow();
	int retailer_id;
	/**
	 * Set to true once coordinates have been chosen, either stored ones or ones returned by the
	 * picker.
	 */
	protected boolean Locationset = false;
	Boolean locationPicked = false;
	/**
	 * Keeps LoadData from filling the views from the stored row more than once. A later call takes
	 * the address-lookup branch instead.
	 */
	Boolean editDataLoaded = false;
	SupportMapFragment mapFragment = null;
	/**
	 * Makes populateValueFromBundle copy the coordinates only on its first call.
	 */
	boolean populatedfrombundle = false;
	private GoogleMap map = null;
	/**
	 * onMapViewLoaded does nothing while this is false.
	 */
	private boolean mapsSupported = true;
	/**
	 * A single marker is kept and moved on later redraws; it is reset to null whenever a new map
	 * instance arrives.
	 */
	private Marker marker = null;
	/**
	 * Choices from the manual state/zone/area popup. An id of 0 and the name "unassigned" mean
	 * nothing was chosen, and SaveClick applies the state id only when it is above 0.
	 */
	int manuallySelectedAreaID = 0;
	int manuallySelectedZoneID = 0;
	int manuallySelectedStateID = 0;
	String manuallySelectedArea = "unassigned";
	String manuallySelectedZone = "unassigned";
	String manuallySelectedState = "unassigned";
	/**
	 * The values written to the retailer table. Coordinates come from the bundle or the picker,
	 * the rest from ReadControlData and UpdateRetailerTypeActions, and OTP and manual-location
	 * flags are added along the way.
	 */
	protected OEValues EditData = new OEValues();
	/**
	 * The stored row when editing, or an empty row for a new retailer. Coordinates are mirrored
	 * into it so the map and LoadData always see the latest point.
	 */
	protected OEDataRow _ObjectData = new OEDataRow();

	/**
	 * Reads the arguments once. An "id" missing or equal to 0 means a new retailer; any other id
	 * loads that row into _ObjectData before the coordinates from the bundle are layered on top.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = this.getArguments();
		try {
			if (bundle != null && bundle.containsKey("id") && bundle.getInt("id") != 0) {
				retailer_id = bundle.getInt("id");
				_ObjectData = db(getActivity()).select(retailer_id);
			} else {
				retailer_id = 0;
			}
			populateValueFromBundle();
			// The back callback removes itself before calling onBackPressed. Without that, the
			// call would come back into this same handler instead of reaching the activity's
			// normal back handling.
			scope.main().setOnBackPressed(
				new OnBackPressedCallback(true) {
					@Override
					public void handleOnBackPressed() {
						scope.main().setOnBackPressed(null, null);
						scope.main().onBackPressed();
					}
				}, requireActivity()
			);
		} catch (Exception ex) {
			aLog.error(ex);
		}

	}

	/**
	 * Copies latitude and longitude from the bundle into both EditData and _ObjectData, using the
	 * key names the retailer model reports, so they count as both values to save and the point to
	 * display.
	 */
	private void populateValueFromBundle(){
		if (!populatedfrombundle) {
			if (bundle.containsKey(db(getActivity()).getLatitudeKey())) {
				EditData.put(db(getActivity()).getLatitudeKey(), bundle.getDouble(db(getActivity()).getLatitudeKey()));
				_ObjectData.put(db(getActivity()).getLatitudeKey(), bundle.getDouble(db(getActivity()).getLatitudeKey()));
			}
			if (bundle.containsKey(db(getActivity()).getLongitudeKey())) {
				EditData.put(db(getActivity()).getLongitudeKey(), bundle.getDouble(db(getActivity()).getLongitudeKey()));
				_ObjectData.put(db(getActivity()).getLongitudeKey(), bundle.getDouble(db(getActivity()).getLongitudeKey()));
			}
			populatedfrombundle = true;
		}
	}

	/**
	 * Supplies a RetailerDB as this fragment's database helper.
	 */
	@Override
	public Object databaseHelper(Context context) throws Exception {
		return new RetailerDB(context);
	}

	/**
	 * Requests an OTP for the retailer's mobile number, then opens the verification popup
	 */
	public void otpAsyncCall(Context mContext, OEValues retailerRow) {

		// The background step asks the server method generateCustomOTP for a code for the bundle's
		// mobile and keeps the returned "otp" in both the row values and the bundle. On any
		// failure it removes "otp" from the bundle, so a code from an earlier request cannot be
		// matched. The UI step then shows a toast instead of the popup.
		PerformAsyncTask(mContext, "Generating OTP . . .",
				new Callable<
						String>() {
					@Override
					public String call() throws Exception {
						try {
							RetailerDB retailer = new RetailerDB(mContext);
							OdooSyncResponse syncResponse = new OdooSyncResponse();
							JSONObject json = new JSONObject();
							json.put("mobile", bundle.getString("mobile"));
							json.put("type", "Outlet Verify OTP");
							syncResponse = retailer.callMethod("generateCustomOTP", json, syncResponse);
							retailerRow.put("otp", syncResponse.get().result.getString("otp"));
							bundle.putString("otp", syncResponse.get().result.getString("otp"));
						} catch (Exception ex) {
							bundle.remove("otp");
							ex.printStackTrace();
						}
						return null;
					}
				}, new Callable<String>() {
					@Override
					public String call() throws Exception {
						if (!bundle.containsKey("otp")) {
							Toast.makeText(mContext, "Failed to generate OTP. Please try again.", Toast.LENGTH_SHORT).show();
							return null;
						}
						showVerificationPopup(mContext, retailerRow);
						return null;
					}
				});
	}

	/**
	 * Open verification popup
	 */

	private void showVerificationPopup(Context ctx, OEValues retailer) {
		// A null row shows an alert telling the user to sync master data, and no popup is opened.
		if (retailer == null) {
			ShowAlertDialog(ctx, "Retailer Unavailable", "This Retailer is No Longer Available, Please Do Master Data Sync And Try Again");
			return;
		}
		LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.otp_verfication_popup, null);

		// The popup holds six one-character fields whose contents are joined into the entered
		// code, plus verify, resend and cancel controls.
		final PopupWindow popupVerficationWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		EditText verification_first = (EditText) popupView.findViewById(R.id.verification_first);
		EditText verification_second = (EditText) popupView.findViewById(R.id.verification_second);
		EditText verification_third = (EditText) popupView.findViewById(R.id.verification_third);
		EditText verification_fourth = (EditText) popupView.findViewById(R.id.verification_fourth);
		EditText verification_fifth = (EditText) popupView.findViewById(R.id.verification_fifth);
		EditText verification_sixth = (EditText) popupView.findViewById(R.id.verification_sixth);
		TextView mobileNumber = (TextView) popupView.findViewById(R.id.mobile_txv);
		Button btnVerification = (Button) popupView.findViewById(R.id.btn_verification);
		Button btnReSendSms = (Button) popupView.findViewById(R.id.btn_resend_sms);
		TextView cancelNumButton = popupView.findViewById(R.id.cancelNumButton);
		// Resend asks for a fresh code and replaces "otp" in the bundle, so only the newest code
		// is accepted from then on.
		btnReSendSms.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) throws Exception {
				PerformAsyncTask(ctx, "Generating OTP . . .",
						new Callable<
								String>() {
							@Override
							public String call() throws Exception {
								try {
									RetailerDB retailer = new RetailerDB(mContext);
									OdooSyncResponse syncResponse = new OdooSyncResponse();
									JSONObject json = new JSONObject();
									json.put("mobile", bundle.getString("mobile"));
									json.put("type", "Outlet Verify OTP");
									syncResponse = retailer.callMethod("generateCustomOTP", json, syncResponse);
									bundle.putString("otp", syncResponse.get().result.getString("otp"));
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								return null;
							}
						}, new Callable<String>() {
							@Override
							public String call() throws Exception {
								Toast.makeText(ctx, "OTP Sent", Toast.LENGTH_SHORT).show();
								return null;
							}
						});
			}
		});

		// Shows the number the code was sent to, taken from the same bundle key used for the
		// request.
		if (bundle.containsKey("mobile")) {
			mobileNumber.setText(bundle.getString("mobile"));
		} else {
			mobileNumber.setText("Mobile number not found.");
		}
		verification_first.requestFocus();

		// Each of the first five fields moves focus to the next one as soon as it holds a
		// character, so the user can type the code without tapping each box. The sixth field has
		// no watcher.
		verification_first.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (verification_first.getText().length() > 0) {
					verification_second.requestFocus();
				}
			}
		});
		verification_second.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (verification_second.getText().length() > 0) {
					verification_third.requestFocus();
				}
			}
		});

		verification_third.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (verification_third.getText().length() > 0) {
					verification_fourth.requestFocus();
				}
			}
		});

		verification_fourth.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (verification_fourth.getText().length() > 0) {
					verification_fifth.requestFocus();
				}
			}
		});

		verification_fifth.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (verification_fifth.getText().length() > 0) {
					verification_sixth.requestFocus();
				}
			}
		});

		btnVerification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Joins the six fields in order. For example, boxes holding 4,8,1,0,2,7 give
				// "481027", which is compared ignoring case with the code stored in the bundle.
				String enteredOtp = verification_first.getText().toString()
						+ verification_second.getText().toString()
						+ verification_third.getText().toString()
						+ verification_fourth.getText().toString()
						+ verification_fifth.getText().toString()
						+ verification_sixth.getText().toString();
				try {
					if (bundle.getString("otp").equalsIgnoreCase(enteredOtp)) {
						// Setting otp_verified before SaveClick is what lets SaveClick copy the
						// flag into the new retailer's values.
						bundle.putBoolean("otp_verified", true);
						try {
							SaveClick();
							// Clearing the foreground alpha undoes the dimming applied when the
							// popup opened.
							new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
							popupVerficationWindow.dismiss();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else {
						Toast.makeText(ctx, "Invalid OTP !!!", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		cancelNumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
				popupVerficationWindow.dismiss();
			}
		});

		// A PopupWindow must be focusable for its EditText fields to take keyboard input.
		popupVerficationWindow.setFocusable(true);
		verification_first.setFocusable(true);
		verification_first.requestFocus();
		popupVerficationWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
			}
		});
		// Alpha 220 dims the main frame behind the popup. The dismiss listener, cancel and a
		// successful verify each reset it to 0.
		new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
		// Posting to the drawer layout defers showAtLocation until the anchor view is attached and
		// laid out. A PopupWindow cannot be shown from a view with no window token.
		new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				popupVerficationWindow.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
			}
		});
	}

	/**
	 * Start otp verfication
	 */
	public void startOTPVerification(Context context, OEValues retailerRow) {
		// Only a present, non-null, non-empty mobile starts the request; otherwise the user is
		// asked to fix the number.
		if (bundle.containsKey("mobile") && bundle.getString("mobile") != null
				&& !bundle.getString("mobile").equalsIgnoreCase("")) {
			otpAsyncCall(context, retailerRow);
		} else {
			Toast.makeText(context, "Kindly Update the Retailer with Valid Mobile Number", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Confirmation check before new beat retailer creation
	 */
	public void showCreateUpdateConfirmationAlert() {
		// A new retailer (id 0) is blocked when the beat-retailer-required feature is on and no
		// beat_plan_id was passed. If zone or area is empty or "unassigned", the user is warned
		// before saving; otherwise a plain confirmation is shown. An existing retailer always gets
		// an update confirmation. Every positive answer ends in SaveClick.
		if (retailer_id == 0) {
			if (ModulesConfig.IsInstalled("feature_beat_retailer_required", getActivity())
					&& !bundle.containsKey("beat_plan_id")) {
				Toast.makeText(getActivity(), "Please Select a Beat plan before creating retailer.", Toast.LENGTH_SHORT).show();
			} else if(txt_zone.getText().toString().equalsIgnoreCase("") || txt_area.getText().toString().equalsIgnoreCase("")
			|| txt_zone.getText().toString().equalsIgnoreCase("unassigned") || txt_area.getText().toString().equalsIgnoreCase("unassigned") ){
				ShowCustomAlertDialog(getActivity(), "Confirm Save?",
						"Do you want to create " + LabelConfigModel.Retailer+ " without Zone and Area?" +
								" click cancel to pick another location. ", false, "OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface mDialog,
												int which) {
								try {
									SaveClick();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, "Cancel", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface mDialog, int which) {
								mDialog.dismiss();
								// Cancel leaves the form open and points the user to the map,
								// whose click listener reopens the location picker.
								Toast.makeText(getActivity(),"Click on the Map above to edit retailer location.",Toast.LENGTH_SHORT).show();
							}
						});
			} else {
				ShowCustomAlertDialog(getActivity(), "Confirm Save?", "Are you sure you want to Save?", false, "Yes",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface mDialog, int which) {
								try {
									SaveClick();
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						}, "No", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface mDialog, int which) {
								mDialog.dismiss();
							}
						});
			}
		} else {
			ShowCustomAlertDialog(getActivity(), "Confirm Update?", "Are you sure you want to Update?", false, "Yes",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface mDialog, int which) {
							try {
								SaveClick();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, "No", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface mDialog, int which) {
							mDialog.dismiss();
						}
					});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Uses the view from the base class when it supplies one, and otherwise inflates this
		// step's own layout.
		mView = super.onCreateView(inflater, container, savedInstanceState);
		if (mView == null)
			mView = inflater.inflate(R.layout.retailer_ce_stg_last, null);

		btn_finish = (Button) mView
				.findViewById(R.id.btn_retailer_last_finish);
		setLocationManually = (Button) mView.findViewById(R.id.setLocationManually);
		txt_street = (TextView) mView
				.findViewById(R.id.txt_retailer_street);
		txt_street2 = (TextView) mView
				.findViewById(R.id.txt_retailer_street2);
		txt_zipcode = (TextView) mView
				.findViewById(R.id.txt_retailer_zipcode);
		spn_area = (Spinner) mView.findViewById(R.id.spn_area);
		btn_back = (Button) mView.findViewById(R.id.btn_retailer_last_back);
		mPref = new PreferenceManager(mContext);
		editDataLoaded = false;
		txt_zone = mView.findViewById(R.id.txt_zone);
		txt_area = mView.findViewById(R.id.txt_area);
		txt_state = mView.findViewById(R.id.txt_state);
		// The zone view cannot take focus, so its text can only come from the address lookup or
		// the manual popup.
		txt_zone.setFocusable(false);
		txt_zone.setClickable(true);
		setLocationManually.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLocationPickerPopup(mContext);
			}
		});

		try {
			areaDB = new ResAreaDB(getActivity());
			zoneDB = new ResZoneDB(getActivity());
			btn_back.setOnClickListener(new SingleClickListener() {

				// Works like the onCreate back callback: clear the custom handler first, then go
				// back.
				public void onClicked(View v) {
					scope.main().setOnBackPressed(null, null);
					scope.main().onBackPressed();
				}
			});

			btn_finish.setOnClickListener(new SingleClickListener() {

				public void onClicked(View v) {
					// With the OTP feature on, the retailer_type from the bundle is looked up in
					// the partner types and its otp_verification flag is read, with any error
					// leaving the flag false. For example, retailer_id 0 with the flag true goes
					// to OTP verification. An existing retailer, say id 15, goes straight to the
					// confirmation even when the flag is true.
					if (ModulesConfig.IsInstalled("feature_verify_otp_outlet_create", mContext)) {
						boolean otpVerificationStatus = false;
						if (bundle.containsKey("retailer_type")){
							try {
								OEDataRow partnerType = new PartnerTypeDB(mContext).select(bundle.getInt("retailer_type"));
								if (partnerType.hasField("otp_verification")){
									otpVerificationStatus = partnerType.getBoolean("otp_verification");
								}
							} catch (Exception ex){
								ex.printStackTrace();
							}
						}
						if ((retailer_id <= 0) ? otpVerificationStatus: false) {
							startOTPVerification(mContext, EditData);
						} else {
							showCreateUpdateConfirmationAlert();
						}
					} else {
						showCreateUpdateConfirmationAlert();
					}
				}
			});

			// Asks the location tracker to prompt for location settings when GPS is off, and warns
			// with a toast when there is no data network.
			if (!MainActivity.getLocationTracker().isGpsEnabled()) {
				MainActivity.getLocationTracker().checkLocationSettings();
			}
			if(!MainActivity.getLocationTracker().isNetworkEnabled()){
				Toast.makeText(getActivity(),"Please Enable your data conection for accurate positioning of map.",Toast.LENGTH_SHORT).show();
			}

			FragmentManager fmanager = getChildFragmentManager();
			mapFragment = (SupportMapFragment) fmanager.findFragmentById(R.id.retailer_map);
			// The map fragment is a child of this fragment. When the map is ready, compass,
			// rotation and tilt are turned off and the marker is reset to null because the new map
			// holds no markers yet, then the point is drawn.
			mapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					map = googleMap;
					map.getUiSettings().setCompassEnabled(false);
					map.getUiSettings().setRotateGesturesEnabled(false);
					map.getUiSettings().setTiltGesturesEnabled(false);
					marker = null;
					try {
						onMapViewLoaded(map);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// Runs right after the map is requested, without waiting for it. FetchLocation redraws
			// the map later if it is ready by then.
			LoadData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mView;
	}

	/**
	 * Reads the point from _ObjectData, treating a missing value or the text "false" as 0.0. The
	 * marker is placed only when both values are non-zero, so a latitude or longitude of exactly
	 * 0.0 counts as unset.
	 */
	private void onMapViewLoaded(GoogleMap map) {
		if(map == null || !mapsSupported)
			return;
		double latitude = 0.0,longitude =0.0;
		String latitudeKey = db(getActivity()).getLatitudeKey();
		String longitudeKey = db(getActivity()).getLongitudeKey();

		if (_ObjectData.hasField(latitudeKey) && !_ObjectData.getString(latitudeKey).equalsIgnoreCase("false")) {
			latitude = _ObjectData.getDouble(latitudeKey);
		}
		if (_ObjectData.hasField(longitudeKey) && !_ObjectData.getString(longitudeKey).equalsIgnoreCase("false")) {
			longitude = _ObjectData.getDouble(longitudeKey);
		}
		if (latitude != 0.0 && longitude != 0.0) {
			try {
				// The first call creates the marker and opens its info window; later calls only
				// move and rename it.
				if(marker == null) {
					marker = map.addMarker(new MarkerOptions()
							.position(new LatLng(latitude, longitude))
							.title(_ObjectData.getString("name"))
							.snippet("Click on the map to edit Location."));
					marker.showInfoWindow();
				} else {
					marker.setPosition(new LatLng(latitude, longitude));
					marker.setTitle(_ObjectData.getString("name"));
				}
				// Zoom 17 frames the surroundings of the point at street level.
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 17));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The lambda below needs effectively final copies. Because FetchLocation calls this method
		// again after each lookup, the click listener is replaced each time and reopens the picker
		// at the newest point.
		double finalLatitude = latitude;
		double finalLongitude = longitude;
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				showLocationPickerDialog(finalLatitude, finalLongitude);
			}
		});
	}

	/**
	 * Fills the views from the retailer being edited, or starts the address lookup for a new location
	 */
	private void LoadData() {
		// Runs only on the first load of an existing retailer. Street fields skip stored "null"
		// and "false" values, and city and zip are shown together. For example, city "X" and zip
		// "12345" show as "X 12345", and with no city only "12345" is shown.
		if (retailer_id != 0 && !editDataLoaded) {
			if (_ObjectData != null) {
			if (!_ObjectData.getString("street").equalsIgnoreCase("null")
					&& !_ObjectData.getString("street").equalsIgnoreCase(
							"false")) {
				txt_street.setText(_ObjectData.getString("street"));
			}

			if (!_ObjectData.getString("street2").equalsIgnoreCase("null")
					&& !_ObjectData.getString("street2").equalsIgnoreCase(
							"false")) {
				txt_street2.setText(_ObjectData.getString("street2"));
			}
			if (!_ObjectData.getString("city").isEmpty()
					&& !_ObjectData.getString("city").equalsIgnoreCase(
							"false")) {
				if (_ObjectData.hasField("zip")) {
					txt_zipcode.setText(_ObjectData.getString("city") + " "
							+ _ObjectData.getString("zip"));
				} else {
					txt_zipcode.setText(_ObjectData.getString("city"));
				}
			} else {
				if (_ObjectData.hasField("zip")) {
					txt_zipcode.setText(_ObjectData.getString("zip"));
				}
			}
			city = _ObjectData.getString("city");
			zipcode = _ObjectData.getString("zip");
			// The state name is looked up from the state_id link. Without that field the view
			// shows "unassigned", which also makes the manual-location button appear when that
			// feature is on.
			if(_ObjectData.hasField("state_id")){
				try {
					OEDataRow stateData;
					ResCountryStateDB resCountryStateDB = new ResCountryStateDB(mContext);
					stateData = resCountryStateDB.select(_ObjectData.getM2ORecord("state_id").getID());
					if(stateData != null && stateData.hasField("name")){
						txt_state.setText(stateData.getString("name"));
					}
				} catch (Exception ex){
					ex.printStackTrace();
				}
			} else {
				txt_state.setText("unassigned");
			}
			state = txt_state.getText().toString();
			if(ModulesConfig.IsInstalled("feature_set_retailer_location_manually", mContext) && (state.equalsIgnoreCase("") || state.equalsIgnoreCase("unassigned"))){
				setLocationManually.setVisibility(View.VISIBLE);
			} else {
				setLocationManually.setVisibility(View.GONE);
			}
			// An area link is shown only when its value is neither null, "false" nor "0"; the zone
			// check below skips only null and "0".
			if (_ObjectData.getM2ORecord("area_id") != null
					&& _ObjectData.getM2ORecord("area_id").getValue() != null
					&& !_ObjectData.getM2ORecord("area_id").getValue()
							.equalsIgnoreCase("false")
					&& !_ObjectData.getM2ORecord("area_id").getValue()
							.equalsIgnoreCase("0")) {
				txt_area.setText(_ObjectData.getM2ORecord("area_id").browse()
						.getString("name"));
			}
			if (_ObjectData.getM2ORecord("zone_id") != null
					&& _ObjectData.getM2ORecord("zone_id").getValue() != null
					&& !_ObjectData.getM2ORecord("zone_id").getValue()
							.equalsIgnoreCase("0")) {
				txt_zone.setText(_ObjectData.getM2ORecord("zone_id").browse()
						.getString("name"));
				// A known zone with a blank area hides the area text view and offers a spinner of
				// all local areas in that zone instead.
				if (txt_area.getText().toString().equalsIgnoreCase("")
						&& !txt_zone.getText().toString()
								.equalsIgnoreCase("")) {
					txt_area.setVisibility(View.GONE);
					List<SpinnerObject> areaValues = new ArrayList<SpinnerObject>();
					try {

						ResAreaDB areaDb = new ResAreaDB(mContext);
						String selection = "zone_id = ? ";
						List<OEDataRow> zoneRow = areaDb
								.select(selection, new String[] { "" + _ObjectData.getM2ORecord("zone_id").getID() });
						SpinnerObject areaObject;
						for (OEDataRow oeData : zoneRow) {
							areaObject = new SpinnerObject(
									oeData.getInt("id"),
									oeData.getString("name"));
							areaValues.add(areaObject);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					ArrayAdapter<SpinnerObject> mAdapterMenu = new ArrayAdapter<SpinnerObject>(
							getActivity(), R.layout.spinner_item_newui,
							areaValues);
					spn_area.setAdapter(mAdapterMenu);
					spn_area.setVisibility(View.VISIBLE);

				}

			}

			// Values of 100 characters or less are not treated as images, and the bitmap is drawn
			// only when the image view exists.
			if (_ObjectData.hasField("location_image")
					&& _ObjectData.getString("location_image").length() > 100) {
				btm_image = Base64Helper.getBitmapImage(getActivity(),
						_ObjectData.getString("location_image"));
				if (img_loction_map != null) {
					img_loction_map.setImageBitmap(btm_image);
				}
			}
			editDataLoaded = true;
			}
		} else {
			// Used for a new retailer and for later loads of an existing one. Stored coordinates
			// that are present, not "false" and not empty start an address lookup; otherwise the
			// picker opens at the last known device location.
			if(btm_image != null) {
				img_loction_map.setImageBitmap(btm_image);
			}
			String latitudeKey = db(getActivity()).getLatitudeKey();
			String longitudeKey = db(getActivity()).getLongitudeKey();
			if(_ObjectData.Contains(latitudeKey) && !_ObjectData.getString(latitudeKey).equalsIgnoreCase("false") && !_ObjectData.getString(latitudeKey).isEmpty()
			&& _ObjectData.Contains(longitudeKey) && !_ObjectData.getString(longitudeKey).equalsIgnoreCase("false") && !_ObjectData.getString(longitudeKey).isEmpty()){
				Double latitude = _ObjectData.getDouble(latitudeKey);
				Double longitude = _ObjectData.getDouble(longitudeKey);
				Locationset = true;
				new FetchLocation(getActivity(), latitude, longitude, img_loction_map, true).execute();
			} else {
				Location location = LocationTracker.getLastKnownLocation();
				showLocationPickerDialog(location.getLatitude(), location.getLongitude());
			}
		}

		// Edits relabel the finish button to UPDATE, and the title takes the retailer name from
		// the bundle.
		if(retailer_id != 0){
			btn_finish.setText("UPDATE");
		}
		if(bundle.containsKey("name")){
			getActivity().setTitle(bundle.getString("name") + " Location");
		}
	}

	/**
	 * Called back by the picker. The point is written to both EditData and _ObjectData before the
	 * lookup, so the map redraw in FetchLocation shows the new position.
	 */
	@Override
	public void onLocationSelected(LatLng location) {
		EditData.put(db(getActivity()).getLatitudeKey(), location.latitude);
		EditData.put(db(getActivity()).getLongitudeKey(), location.longitude);
		_ObjectData.put(db(getActivity()).getLongitudeKey(), location.longitude);
		_ObjectData.put(db(getActivity()).getLatitudeKey(), location.latitude);
		Locationset = true;
		// The image view passed in is the control registered under the latitude key name followed
		// by "_image".
		new FetchLocation(getActivity(), location.latitude, location.longitude, (ImageView) getControls().get(db(getActivity()).getLatitudeKey() + "_image"), true).execute();
	}

	/**
	 * Opens the picker over the activity's fragment manager, centred on the given point. This
	 * fragment is registered as the picker's target with request code 498.
	 */
	public void showLocationPickerDialog(double latitude, double longitude) {
			int beatPlanId = 0;
			if(bundle.containsKey("beat_plan_id")){
				beatPlanId = bundle.getInt("beat_plan_id");
			}
			LocationPicker locationPicker = new LocationPicker(latitude, longitude, true);
			locationPicker.setTargetFragment(this, 498);
			locationPicker.show(getActivity().getSupportFragmentManager(), "LocationPicker");
	}


	/**
	 * Reading the data from the bundle and the views
	 */
	public boolean ReadControlData() {
		try {
			// The landmark flag wins over the doctor flag, and the doctor flag counts only in the
			// pharma build. Everything else is saved as a company customer.
			if (bundle.containsKey("landmark")
					&& bundle.getBoolean("landmark")) {
				EditData.put("is_landmark", true);
				EditData.put("is_company", false);
				EditData.put("customer", false);
			} else if (MainActivity.isPharma && bundle.containsKey("is_doctor")
					&& bundle.get("is_doctor") != null
					&& bundle.getBoolean("is_doctor")) {
				EditData.put("is_doctor", true);
				EditData.put("is_company", false);
				EditData.put("customer", true);
				EditData.put("is_landmark", false);
			} else {
				EditData.put("is_landmark", false);
				EditData.put("is_company", true);
				EditData.put("customer", true);
			}
			// Only a new retailer is marked as not a supplier, so an edit keeps whatever supplier
			// value the row already has.
			if (retailer_id == 0) {
				EditData.put("supplier", false);
			}
			if (bundle.containsKey("name")) {
				EditData.put("name", bundle.getString("name").trim());
			}
			if (bundle.containsKey("target")) {
				EditData.put("target", bundle.getString("target"));
			}
			if (bundle.containsKey("class_type")) {
				EditData.put("class_type", bundle.getString("class_type"));
			}
			if(bundle.containsKey("program_type")){
				EditData.put("program_type", bundle.getInt("program_type"));
			}
			if (bundle.containsKey("credit_limit")) {
				EditData.put("credit_limit", bundle.getDouble("credit_limit"));
			}
			if (bundle.containsKey("payment_mode")) {
				EditData.put("payment_mode", bundle.getString("payment_mode"));
			}
			EditData.put("partner_type", "retailer");
			try {
				// The type from the bundle wins. Otherwise a stored link that is not "0", empty,
				// "false" or "null" is kept, and any other case, including an error, falls back to
				// type 2.
				if(bundle.containsKey("retailer_type")){
					EditData.put("retailer_type", bundle.getInt("retailer_type"));
				} else if(_ObjectData.hasField("retailer_type")){
					String partnerRaw = _ObjectData.getM2ORecord("retailer_type").getValue();
					if(!partnerRaw.equalsIgnoreCase("0") && !partnerRaw.equalsIgnoreCase("") && !partnerRaw.equalsIgnoreCase("false") && !partnerRaw.equalsIgnoreCase("null")) {
						EditData.put("retailer_type", _ObjectData.getM2ORecord("retailer_type").getID());
					} else {
						EditData.put("retailer_type", 2);
					}
				}
			} catch (Exception ex){
				EditData.put("retailer_type", 2);
				aLog.error(ex.getMessage());
			}
			if (bundle.containsKey("image_local_path")) {
				EditData.put("image_local_path",
						bundle.getString("image_local_path"));
			}
			if (bundle.containsKey("gst_id")) {
				EditData.put("gst_id", bundle.getString("gst_id"));
			}

			// The TAN is merged into the stored attribute JSON when there is one, so other stored
			// attributes are kept.
			if (bundle.containsKey("tan")) {
				JSONObject attribute_json = new JSONObject();
				if (_ObjectData.hasField("attribute_json")) {
					attribute_json = _ObjectData.getJSON("attribute_json");
				}
				attribute_json.put("tan", bundle.getString("tan"));
				EditData.put("attribute_json", attribute_json);
			}

			if (bundle.containsKey("upi_id")) {
				EditData.put("upi_id", bundle.getString("upi_id"));
			}
			if (bundle.containsKey("email")) {
				EditData.put("email", bundle.getString("email"));
			}
			if (bundle.containsKey("location_image")) {
				EditData.put("location_image",
						bundle.getString("location_image"));
			}
			if (bundle.containsKey("mobile")) {
				EditData.put("mobile", bundle.getString("mobile"));
			}
			if (bundle.containsKey("phone")) {
				EditData.put("phone", bundle.getString("phone"));
			}
			if (bundle.containsKey("ref")) {
				EditData.put("ref", bundle.getString("ref"));
			}

			float lati, longi;
			// For an edit whose EditData lacks either coordinate, the stored row's values are
			// used; every other case reads EditData, so both coordinates must be set there by
			// then.
			if (retailer_id != 0
					&& (!EditData.contains("partner_latitude") || !EditData
							.contains("partner_longitude"))) {
				if(_ObjectData != null) {
					lati = Float.parseFloat(_ObjectData.get("partner_latitude")
							.toString());
					longi = Float.parseFloat(_ObjectData.get(
							"partner_longitude").toString());
				} else {
					longi = lati = 0.0f;
				}
			} else {
				lati = Float.parseFloat(EditData.get("partner_latitude")
						.toString());
				longi = Float.parseFloat(EditData.get("partner_longitude")
						.toString());
			}
			String selected_zone = txt_zone.getText().toString().trim();
			String area_name = txt_area.getText().toString().trim();
			boolean data_read = false;
			EditData.put("street", txt_street.getText().toString());
			EditData.put("street2", txt_street2.getText().toString());
			if (city != null && !city.equals("")) {
				EditData.put("city", city);
			}
			if (zipcode != null && !zipcode.equals("")) {
				EditData.put("zip", zipcode);
			}
			// With the restrict-offline feature on, a blank zone or area marks the blank views as
			// required and stops before any lookup.
			if ((selected_zone.equalsIgnoreCase("") || area_name.equalsIgnoreCase(""))
					&& ModulesConfig.IsInstalled("feature_restrict_offline_retailer", getActivity())) {
				if (selected_zone.equalsIgnoreCase("")) {
					txt_zone.setError("Required field");
				}
				if (area_name.equalsIgnoreCase("")) {
					txt_area.setError("Required field");
				}
				data_read = false;
				return data_read;
			}
			// A blank, "false" or "null" zone is saved under the zone named "offline".
			if (selected_zone.equalsIgnoreCase("")
					|| selected_zone.equalsIgnoreCase("false")
					|| selected_zone.equalsIgnoreCase("null")) {
				selected_zone = "offline";

			}
			List<OEDataRow> list_zone = zoneDB.select("name = ?", new String[] { selected_zone });
			int iD = 0;
			if (list_zone.size() > 0) {
				iD = list_zone.get(0).getInt("id");
				EditData.put("zone_id", list_zone.get(0).getInt("id"));
				data_read = true;
				txt_zone.setError(null);
			} else {
				// A zone name not found locally is created only when both coordinates are non-zero
				// and within the tracker's allowed distance. For example, zone "North" missing
				// locally at 12.9, 77.6 near the device gets a new zone row, and its returned id
				// is used. Otherwise the zone view shows a distance error and the method will
				// return false.
				if(lati != 0 && longi != 0 && MainActivity.getLocationTracker().isWithinAllowedDistance(longi, lati)) {
					OEValues zone_data = new OEValues();
					iD = zoneDB.getNewId();
					zone_data.put("id", iD);
					zone_data.put("name", selected_zone);
					zone_data.put("active", "true");
					zone_data.put("state", state);
					zone_data.put("country", country);
					iD = (int) zoneDB.create(zone_data);
					EditData.put("zone_id", iD);
					txt_zone.setError(null);
					data_read = true;
				} else {
					txt_zone.setError("Location too far from current Location");
					data_read = false;
				}
			}
			if (area_name.equalsIgnoreCase("")
					|| area_name.equalsIgnoreCase("false")
					|| area_name.equalsIgnoreCase("null"))
				area_name = "offline";
			// The area is matched by both name and zone id, so the same area name under another
			// zone does not match. A missing area is created with city and zip only when the zone
			// step succeeded.
			List<OEDataRow> list_areas = areaDB.select(
					"name = ? and zone_id = ? ",
					new String[] { area_name, "" + iD });
			if (list_areas.size() > 0) {
				EditData.put("area_id", list_areas.get(0).getInt("id"));
				txt_area.setError(null);
			} else if (data_read) {
				OEValues area_data = new OEValues();
				area_data.put("id", areaDB.getNewId());
				area_data.put("name", area_name);
				area_data.put("locality", city);
				area_data.put("postalcode", zipcode);
				area_data.put("zone_id", iD);
				area_data.put("active", "true");
				int area_id = (int) areaDB.create(area_data);
				EditData.put("area_id", area_id);
				txt_area.setError(null);
			}

			return data_read;

		} catch (Exception excp) {
			aLog.error(excp.toString());
			return false;
		}
	}

	/**
	 * To get the created row id
	 */
	public Integer Get_Id() {
		// Returns the loaded row's id, or 0 when there is none. A new retailer's _ObjectData holds
		// only coordinates, so it gets 0 here.
		if (_ObjectData != null && _ObjectData.getmap() != null
				&& _ObjectData.getmap().containsKey("id")) {
			return (_ObjectData.getInt("id"));
		}
		return 0;
	}


	private void SaveClick() {
		state = txt_state.getText().toString();
		// With no data network and the disable-offline feature on, saving stops when no state is
		// known.
		if(!MainActivity.getLocationTracker().isNetworkEnabled() && ModulesConfig.IsInstalled("feature_disable_offline_retailer", mContext)){
			if(state == null || state.equalsIgnoreCase("") || state.equalsIgnoreCase("unassigned")) {
				ShowAlertDialog(mContext, "State Not Available!", "State field missing for this current " +
						LabelConfigModel.Retailer + ". Cannot create " + LabelConfigModel.Retailer + " in this location.");
				return;
			}
		}
		String name = db(getActivity()).getModelName();
		try {

			if (ReadControlData()) {
				UpdateRetailerTypeActions(EditData);
				int final_id = Get_Id();
				// A state picked by hand overrides any state the retailer values carried.
				if(manuallySelectedStateID > 0){
					EditData.put("state_id",manuallySelectedStateID);
				}
				BeatPlanRetailerDB beatRetailer = new BeatPlanRetailerDB(getActivity());
				if (final_id == 0) {
					// Checking for the duplication of retailer
					if (EditData.contains("name") && EditData.contains("area_id")) {
						// A new retailer whose name already exists in the same area is refused.
						// Apostrophes are doubled so the name stays one SQL string, turning O'Neil
						// into O''Neil.
						List<OEDataRow> retailers = db(getActivity()).selectRaw("name='" + EditData.getString("name").replace("'", "''") + "' and area_id=" + EditData.getString("area_id"));
						if (retailers.size() > 0) {
							ShowAlertDialog(getActivity(), "Oops...", "A Retailer with the name '" + EditData.getString("name") + "' already exists in the selected area."
									+ " Either select the retailer from the map or Enter the name with a suffix (ex "+ EditData.getString("name") +" 2)");
							return;
						}
					}
					// New ids are one below the current smallest id; for example, a smallest id of
					// -3 gives -4.
					final_id = db(getActivity()).smallestId().intValue() - 1;
					EditData.put("status", "New");
					EditData.put("active", true);
					EditData.put("id", final_id);
					// A new retailer created from a beat plan takes that plan's territory when the
					// plan has one.
					if (bundle.containsKey("beat_plan_id")) {
						BeatPlanDB mysql = new BeatPlanDB(mContext);
						OEDataRow beatplan = mysql.select(bundle.getInt("beat_plan_id"));
						if (beatplan != null) {
							if (beatplan.hasField("territory_id")){
								EditData.put("territory_id", beatplan.getM2ORecord("territory_id").getID());
							}
						}
					}

					if(bundle.containsKey("otp_verified") && bundle.getBoolean("otp_verified")) {
						EditData.put("otp_verified", bundle.getBoolean("otp_verified"));
					}
					db(getActivity()).create(EditData);
					if (bundle.containsKey("beat_plan_id")) {
						int beat_plan_id = bundle.getInt("beat_plan_id");
						int next_sequence = 0;
						OEValues beat_ret = new OEValues();
						beat_ret.put("beat_plan_id", beat_plan_id);
						beat_ret.put("retailer_id", final_id);
						beat_ret.put("partner_type", "retailer");
						boolean isNewSequence = true;
						beatRetailer = new BeatPlanRetailerDB(getActivity());
						// The sequence comes from the retailer of today's latest beat order in
						// this plan. If that retailer has sequence 4, the new one gets 5, and
						// every other retailer in the plan with sequence 5 or more moves up by one
						// and is marked for sync.
						String query = "select coalesce(bpr.sequence, 0) as next_sequence from beat_orders bo left join beat_plan_retailer bpr " +
								"on bpr.retailer_id = bo.retailer_id and bpr.beat_plan_id = "+ beat_plan_id +" where " +
								" strftime('%Y-%m-%d', bo.device_time) ='" + OEDate.getDay() + "' and bo.beat_plan_id = " + beat_plan_id + " order by bo.device_time desc limit 1";
						Cursor cursor = new BeatScheduleDB(getActivity()).RawQuery(query);
						if(cursor.moveToFirst()) {
							next_sequence = cursor.getInt(0);
						}
						cursor.close();
						// With no visit today but retailers already in the plan, the new retailer
						// goes after the largest sequence without shifting anyone; for example, a
						// largest sequence of 7 gives 8. An empty plan gets sequence 1.
						if ((next_sequence == 0 && beatRetailer.selectRaw("beat_plan_id=" + beat_plan_id).size() > 0)) {
							next_sequence = beatRetailer.getBiggest("sequence", "beat_plan_id=" + beat_plan_id);
							isNewSequence = false;
						}
						beat_ret.put("sequence", next_sequence+1);
						beatRetailer.create(beat_ret);

						// Counts the new retailer into today's schedule for this plan by adding
						// one to nv, with a null count treated as 0.
						String updateBeatSchedule = "update beat_schedule set nv=coalesce(nv,0) + 1 where strftime('%Y-%m-%d',schedule_date) ='"
								+ OEDate.getLocalDay() + "' and beat_plan_id = " + beat_plan_id;
						beatRetailer.ExecuteQuery(updateBeatSchedule);

						if (isNewSequence){
							String updateSequences = "update beat_plan_retailer set sequence=sequence + 1 , sync_status = 1 where retailer_id != "+ final_id + " and beat_plan_id = " + beat_plan_id + " and sequence >= " + (next_sequence + 1);
							beatRetailer.ExecuteQuery(updateSequences);
						}
						new BeatOrdersDB(getActivity()).CreateBeatActivity("Create", final_id, beat_plan_id,
								0, "CRUD", false, 0);
					}

					Toast.makeText(getActivity(), "Saved", Toast.LENGTH_SHORT).show();
				} else {
					db(getActivity()).update(EditData, final_id);
					Toast.makeText(getActivity(), "Updated",
							Toast.LENGTH_SHORT).show();
				}
				// final_id is reassigned above, so this copy is needed for the anonymous callable
				// to capture it.
				int final_id2 = final_id;
				PerformAsyncTask(getActivity(), "Syncing " + LabelConfigModel.Retailer,
						new Callable<String>() {
							@Override
							public String call() throws Exception {
							// With team beat plans and a beat plan in the bundle, all pending
							// retailers are uploaded and the plan's new retailers synced;
							// otherwise only this retailer id is synced.
							if (new BeatPlanDB(mContext).getMyTeamBeatPlans().size() > 0 && bundle.containsKey("beat_plan_id")) {
								RetailerService.PerformUpload(getActivity());
								BeatPlanService.newRetailerCreateSync(scope.context(), bundle.getInt("beat_plan_id"));
						 	} else {
								RetailerService.PerformSingleRetailerSync(getActivity(), final_id2, false);
							}
							return null;
							}
						}, new Callable<String>() {
							@Override
							public String call() throws Exception {
								// After syncing, the user goes back to the beat schedule's
								// retailer list when a schedule id above 0 was passed, or home if
								// loading that schedule fails. Otherwise the user goes to the beat
								// plan's retailer list, or else to the plain retailer list.
								if (bundle.containsKey("beat_schedule_id") && bundle.getInt("beat_schedule_id") > 0) {
									try {
										OEDataRow beatSchedule = new BeatScheduleDB(mContext).select(bundle.getInt("beat_schedule_id"));
										int territoryId = beatSchedule.getM2ORecord("beat_plan_id").browse().getM2ORecord("territory_id").getID();
										// This local bundle hides the static field and only
										// carries arguments for the next fragment.
										Bundle bundle = new Bundle();
										bundle.putInt("beat_plan_id", beatSchedule.getM2ORecord("beat_plan_id").getID());
										bundle.putInt("beat_schedule_id", beatSchedule.getInt("id"));
										bundle.putString("beat_date", beatSchedule.getString("schedule_date"));
										bundle.putInt("territory_id", territoryId);
										NewBeatScheduleRetailersList retailersFragment = new NewBeatScheduleRetailersList();
										retailersFragment.setArguments(bundle);
										scope.main().startMainFragment(retailersFragment, true);
									} catch (Exception ex){
										Toast.makeText(mContext, "Failed to redirect to beat schedule . . . ", Toast.LENGTH_SHORT).show();
										scope.main().startHomeFragment();
									}
								} else if (new BeatPlanDB(mContext).getMyTeamBeatPlans().size() > 0 && bundle.containsKey
										("beat_plan_id")) {
									int beat_plan_id = bundle.getInt("beat_plan_id");
									Bundle bdl = new Bundle();
									bdl.putInt("beat_plan_id", beat_plan_id);
									BeatPlanRetailerList plan = new BeatPlanRetailerList();
									plan.setArguments(bdl);
									scope.main().startMainFragment(plan, true);
								} else {
									scope.main().startMainFragment(new RetailerList(), false);
								}
								return null;
							}
						});
			} else {
				ShowAlertDialog(getActivity(), "Failed !!",
						"Kindly ensure all required fields are entered correctly.");
			}
		} catch (Exception e) {
			aLog.error(name + ".Save() Error:" + e.getMessage());
			Toast.makeText(getActivity(), "Error Occured while Saving " + name, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Copies the actions of the selected partner type onto the retailer values.
	 */
	private void UpdateRetailerTypeActions(OEValues values) {
		// Copies the merchandise, doctor and landmark flags and a positive price list id from the
		// selected partner type. Because it runs after ReadControlData, these values replace the
		// flags set there.
		try {
			if (values.contains("retailer_type") && values.getInt("retailer_type") > 0) {
				OEDataRow partner_type = new PartnerTypeDB(mContext).select(values.getInt("retailer_type"));
				if (partner_type.hasField("allow_merchandise"))
					values.put("allow_merchandise", partner_type.get("allow_merchandise"));
				if (partner_type.hasField("is_doctor"))
					values.put("is_doctor", partner_type.get("is_doctor"));
				if (partner_type.hasField("is_landmark"))
					values.put("is_landmark", partner_type.get("is_landmark"));
				if (partner_type.hasField("pricelist_id")){
					if (partner_type.getM2ORecord("pricelist_id").getValue() != null && partner_type.getM2ORecord("pricelist_id").getID() > 0){
						values.put("pricelist_id", partner_type.getM2ORecord("pricelist_id").getID());
					}
				}
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * The three spinners form a cascade. Picking a state reloads its zones, and picking a zone
	 * reloads its areas and re-registers the area listener. Each list starts with "unassigned" as
	 * id 0, and each pick stores its id and name in the manual fields.
	 */
	private void showLocationPickerPopup(Context mContext) {

		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.location_picker_popup, null);
		final PopupWindow popupWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ModifiedSearchableSpinner stateSelection = popupView.findViewById(R.id.stateSelection);
		ModifiedSearchableSpinner zoneSelection = popupView.findViewById(R.id.zoneSelection);
		ModifiedSearchableSpinner areaSelection = popupView.findViewById(R.id.areaSelection);
		Button submit = popupView.findViewById(R.id.btnSubmit);
		Button cancel = popupView.findViewById(R.id.btnCancel);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Submit copies the picked names into the views that ReadControlData reads, marks
				// the values as manually located, and fills street2 and zip from the chosen area's
				// locality and postal code.
				txt_area.setText(manuallySelectedArea);
				txt_zone.setText(manuallySelectedZone);
				txt_state.setText(manuallySelectedState);
				EditData.put("manual_location", true);
				try {
					OEDataRow data = new ResAreaDB(mContext).select(manuallySelectedAreaID);
					if (data.hasField("locality")){
						txt_street2.setText(data.getString("locality"));
					}
					if (data.hasField("postalcode")){
						txt_zipcode.setText(data.getString("postalcode"));
					}
				} catch (Exception e){
					e.printStackTrace();
				}
				popupWindow.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindow.dismiss();
			}
		});
		try {
			List<OEDataRow> stateList = new ResCountryStateDB(mContext).select();
			List<SpinnerObject> stateSpinnerObjs = new ArrayList<>();
			stateSpinnerObjs.add(new SpinnerObject(0, "unassigned"));
			for(OEDataRow stateObj: stateList){
				if(stateObj.hasField("id") && stateObj.hasField("name")){
					stateSpinnerObjs.add(new SpinnerObject(stateObj.getInt("id"), stateObj.getString("name")));
				}
			}
			stateSelection.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, stateSpinnerObjs));
			// The zone list is one shared instance that is cleared and refilled, because the zone
			// listener reads from that same list object.
			List<SpinnerObject> zoneSpinnerObjs = new ArrayList<>();
			stateSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					try {
						manuallySelectedStateID = (Integer) stateSpinnerObjs.get(i).getId();
						manuallySelectedState = stateSpinnerObjs.get(i).getValue();
						ResZoneDB zoneDB = new ResZoneDB(mContext);
						List<OEDataRow> zoneList = zoneDB.selectRaw("state_id = " + manuallySelectedStateID);
						zoneSpinnerObjs.clear();
						zoneSpinnerObjs.add(new SpinnerObject(0, "unassigned"));
						for(OEDataRow zoneObj: zoneList){
							if(zoneObj.hasField("id") && zoneObj.hasField("name")){
								zoneSpinnerObjs.add(new SpinnerObject(zoneObj.getInt("id"), zoneObj.getString("name")));
							}
						}
						zoneSelection.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, zoneSpinnerObjs));
					} catch (Exception ex){
						ex.printStackTrace();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});

			zoneSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					manuallySelectedZoneID = (Integer) zoneSpinnerObjs.get(i).getId();
					manuallySelectedZone = zoneSpinnerObjs.get(i).getValue();
					try {
						ResAreaDB areaDB = new ResAreaDB(mContext);
						List<OEDataRow> areaList = areaDB.selectRaw("zone_id = " + manuallySelectedZoneID);
						List<SpinnerObject> areaSpinnerObjs = new ArrayList<>();
						areaSpinnerObjs.add(new SpinnerObject(0, "unassigned"));
						for(OEDataRow areaObj: areaList){
							if(areaObj.hasField("id") && areaObj.hasField("name")){
								areaSpinnerObjs.add(new SpinnerObject(areaObj.getInt("id"), areaObj.getString("name")));
							}
						}
						areaSelection.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, areaSpinnerObjs));
						areaSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
								manuallySelectedAreaID = (Integer) areaSpinnerObjs.get(i).getId();
								manuallySelectedArea = areaSpinnerObjs.get(i).getValue();
							}

							@Override
							public void onNothingSelected(AdapterView<?> adapterView) {

							}
						});
					} catch (Exception ex){
						ex.printStackTrace();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});
		} catch (Exception ex){
			ex.printStackTrace();
		}

		popupWindow.setFocusable(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
				popupWindow.dismiss();
			}
		});
		// Dims the main frame like the OTP popup; the dismiss listener clears it again.
		new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
		new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
			}
		});
	}

	@Override
	public List<DrawerItem> drawerMenus(Context context) {
		// This screen adds no drawer items.
		return null;
	}

	@Override
	protected String setFragmentTitle() {
		return "Retailer Location Details";
	}

	// Class to Fetch_Location
	public class FetchLocation extends AsyncTask<String, String, String> {

		Context context;

		OEDialog pdialog = null;
		private final ImageView locationimage;
		boolean getAddress;
		private AddressSD address;
		double latitude, longitude;

		public FetchLocation(Context context, double latitude,
				double longitude,  ImageView locationimage, boolean getAddress) {
			this.context = context;
			this.latitude = latitude;
			this.longitude = longitude;
			this.locationimage = locationimage;
			this.getAddress = getAddress;
			this.address = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Display progress dialog
			pdialog = new OEDialog(scope.context(), false, "Fetching Location Details from Google");
			pdialog.setCancelable(true);
			pdialog.show();

			btn_finish.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Any failure leaves address null and marks the values as offline, which sends
				// onPostExecute into its "unassigned" branch.
				address = LocationTracker.fetchAddressUsingGoogleMap(latitude, longitude);
				return "success";
			} catch (Exception ex) {
				this.address = null;
				EditData.put("offline", true);
				return ex.getMessage();

			}

		}

		@Override
		protected void onPostExecute(String result) {
			if (btm_image != null) {
				locationimage.setImageBitmap(btm_image);
				locationPicked = true;
			}
			// Zone and area names found in the local tables are shown in black; names not yet
			// stored are shown in green, and ReadControlData would create rows for them on save.
			if (address != null) {
				try {
					city = address.city;
					zipcode = address.pincode;
					state = address.state;
					country = address.country;
					String selectedAreaName = address.area;
					String selectedZone = address.zone;
					txt_zone.setError(null);
					txt_zone.setText(selectedZone);
					txt_state.setText(state);
					// The manual-location button appears only when that feature is on and the
					// lookup found no usable address.
					if(ModulesConfig.IsInstalled("feature_set_retailer_location_manually", mContext) && !address.hasAddress){
						setLocationManually.setVisibility(View.VISIBLE);
					} else {
						setLocationManually.setVisibility(View.GONE);
					}

					if (!selectedZone.equalsIgnoreCase("")) {
						if (zoneDB.selectRaw("name='"+selectedZone.replace("'", "''")+"'").size() > 0) {
							txt_zone.setTextColor(Color.BLACK);
						} else {
							txt_zone.setTextColor(Color.GREEN);
						}
					}

					txt_area.setError(null);
					txt_area.setText(selectedAreaName);
					if (!selectedAreaName.equalsIgnoreCase("")) {
						if (areaDB.selectRaw("name='"+selectedAreaName.replace("'", "''")+"'").size() > 0) {
							txt_area.setTextColor(Color.BLACK);
						} else {
							txt_area.setTextColor(Color.GREEN);
						}
					}

					txt_zipcode.setText(zipcode);
					txt_street.setText((address.street1));
					txt_street2.setText(address.street2);
					// Redraws the marker at the looked-up point once the map is available.
					if(map != null)
						onMapViewLoaded(map);
				} catch (Exception e) {
					e.printStackTrace();
					txt_zone.setText("unassigned");
					txt_area.setText("unassigned");
					txt_state.setText("unassigned");
				}
			} else {
				// With no address, the values are marked offline, the address views show
				// "unassigned", and the manual button follows the feature flag alone.
				EditData.put("offline", true);
				txt_street2.setText("");
				txt_zone.setText("unassigned");
				txt_area.setText("unassigned");
				txt_state.setText("unassigned");
				state = txt_state.getText().toString();
				if(ModulesConfig.IsInstalled("feature_set_retailer_location_manually", mContext)){
					setLocationManually.setVisibility(View.VISIBLE);
				} else {
					setLocationManually.setVisibility(View.GONE);
				}
				txt_zipcode.setText("");
			}
			// A point at exactly 0,0 keeps finish disabled and asks the user to move the marker;
			// any other point enables it again.
			if ((latitude == 0 && longitude == 0)){
				ShowAlertDialog(context, "Invalid Location", "Failed to fetch address. Try moving the marker around!");
				btn_finish.setEnabled(false);
			} else {
				btn_finish.setEnabled(true);
			}
			pdialog.dismiss();
			super.onPostExecute(result);
		}

	}

}

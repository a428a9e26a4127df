/*
 * Shows a searchable list of sale assets and, when opened for a retailer, lets the user request an
 * asset through a popup that saves a pending partner_asset record. onCreateView reads the retailer
 * and beat ids from the fragment arguments, sets up back navigation and the menu buttons, and
 * LoadData turns the retailer id into a raw SQL filter before handing the rows to the base list.
 * CreateListItemView draws each row, and in retailer mode each row opens showRequestAssetPopup.
 * The approve handler there builds the request values, records a beat activity, syncs partner
 * assets in the background and then navigates back. The retailer fields filled from the arguments
 * are shared state that the query, the row views and the popup all read.
 */
package com.renroza.salesdiary.asset;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.OnBackButtonPressedListener;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

public class AssetList extends BaseTabLayoutFragment {

	public static final String TAG = "AssetList";
	public static int UpdatedRecords = 0;

	Typeface openSanReg;
	Typeface openSanSemiBold;
	Typeface openSanBold;

	/**
	 * Filled only by LoadData when the arguments carry retailer_mid. The popup reads it, and the
	 * popup can only open when retailer_id > 0, which is set in the same branch.
	 */
	OEDataRow retailerRow;
	String retailer_mid;
	/**
	 * Stays 0 without a retailer; 0 means all assets are listed and the request button is hidden
	 * on every row.
	 */
	int retailer_id =  0;
	/**
	 * Default to 0 when the arguments lack them, and are passed as-is to CreateBeatActivity when a
	 * request is saved.
	 */
	int beatplanid,beatscheduleid;

	/**
	 * Kept after onCreateView because LoadData and the back handler read it again later.
	 */
	Bundle bundle;

	@Override
	public Object databaseHelper(Context context) throws Exception {
		return new SaleAssetDB(context);
	}

	@Override
	public List<DrawerItem> drawerMenus(Context context) {
		return new ArrayList<DrawerItem>();
	}

	@Override
	public void RefreshPage() throws Exception {
		LoadDataAndSetupTabs();
	}

	@Override
	public String setFragmentTitle() {
		// The configurable asset label with an "s" appended, e.g. a label of "Asset" gives
		// "Assets".
		return LabelConfigModel.Asset +"s";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){
		try {

			// Fonts are created here, before super.onCreateView, and are then used by every row
			// view and by the request popup.
			openSanSemiBold = Typeface.createFromAsset(mContext.getAssets(),
					"fonts/OpenSans-SemiBold.ttf");
			openSanReg = Typeface.createFromAsset(mContext.getAssets(),
					"fonts/OpenSans-Regular.ttf");
			openSanBold = Typeface.createFromAsset(mContext.getAssets(),
					"fonts/OpenSans-Bold.ttf");

			// Keys that are missing leave their fields at the defaults, which puts the screen in
			// all-assets mode.
			bundle = getArguments();
			if (bundle != null)
			{
				if (bundle.containsKey("retailer_mid"))
					retailer_mid = bundle.getString("retailer_mid");

				if(bundle.containsKey("beatplanid"))
					beatplanid = bundle.getInt("beatplanid");

				if(bundle.containsKey("beatscheduleid"))
					beatscheduleid = bundle.getInt("beatscheduleid");
			}

			// Only checks whether the local table is empty so it can warn the user; the listed
			// rows come from LoadData.
			SaleAssetDB saleAssetDB = new SaleAssetDB(getActivity());
			List<OEDataRow> myWfis = saleAssetDB.select();
			if (myWfis.size() <1 )
			{
				Toast.makeText(getActivity(), "No Assets found, try performing master sync!" , Toast.LENGTH_SHORT).show();
			}
			ShowAlldataInSeperateTab(true);
			EnableAsyncPageLoad(true);
			mView = super.onCreateView(inflater, container, savedInstanceState);
			setHasOptionsMenu(true);

			if (mSearcListView == null) {
				mSearcListView = (ListView) mView.findViewById(R.id.search_Listview);
			}
			// Positions index into mFilteredDataList, so a tap maps to the visible row even while
			// a search filter is applied.
			mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
					onListViewItemClicked(mFilteredDataList.get(position));
				}
			});

			// The first back press closes the search layout if it is showing; otherwise the
			// handler removes itself and navigates to the screen named by the bundle. Returning
			// true consumes the event in both cases.
			scope.main().setOnBackPressed(new OnBackButtonPressedListener() {
				@Override
				public boolean onBackPressed() {
					if (IsSearchVisible() != View.GONE)
					{
						hideOffScreenSearchLayout();
					}
					else
					{
						// Cleared before navigating so the next screen does not inherit this
						// handler.
						scope.main().setOnBackPressed(null);
						if (bundle != null && bundle.containsKey("called_from_retailer_action"))
						{
							// Empties the whole back stack, then reopens the retailer actions
							// screen with the same bundle.
							scope.main().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
							scope.main().startChildFragment(new ConfigurableRetailerActionsFragment(), bundle, false);
						}
						else if (bundle != null && bundle.containsKey("called_from_partner_asset_list"))
						{
							scope.main().startChildFragment(new PartnerAssetList(), bundle, false);
						}
						else
							scope.main().startHomeFragment();
					}

					return true;
				}
			});

			SetAditionalMenuButton();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			ShowAlertDialog(getActivity(),"Oops!", "Something went wrong . . .contact support team !");
		}
		return mView;
	}

	@Override
	public void LoadData() {
		try {
			if (bundle != null)
			{
				if (bundle.containsKey("retailer_mid"))
				{
					// The retailer is looked up by its mid, and its numeric id drives the query
					// filter and the saved request.
					retailerRow = new RetailerDB(getActivity()).select(retailer_mid);
					retailer_id = retailerRow.getInt("id");
				}
			}

			List<OEDataRow> list = selectRequestAssets();
			setDataList(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// For a retailer, lists only assets not already pending or approved for that retailer
	private List<OEDataRow> selectRequestAssets() {

		List<OEDataRow> assetList = new ArrayList<>();
		try {
			String rawQuery = "";

			// With retailer_id 12, assets that have an active pending or approved partner_asset
			// row for partner 12 are left out; rejected or inactive requests do not hide an asset.
			if (retailer_id > 0)
				rawQuery = "select * from sale_asset where id not in (select asset_id from partner_asset where active = 'true' AND  status in ('pending', 'approved') and partner_id= " + retailer_id + ")";
			else
				rawQuery = "select * from sale_asset";

			// Each result row is rebuilt column by column from the model columns plus the default
			// columns, reading each value from the cursor with createRowData.
			Cursor c = db(getActivity()).RawQuery(rawQuery);
			List<OEColumn> cols = db(getActivity()).getModelColumns();
			cols.addAll(db(getActivity()).getDefaultCols());
			if (c.moveToFirst()) {
				do {
					OEDataRow row = new OEDataRow();
					for (OEColumn col : cols) {
						row.put(col.getName(), db(getActivity()).createRowData(col, c));
					}
					assetList.add(row);
				}
				while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			// On any failure the rows collected so far are returned, which can be an empty list.
			e.printStackTrace();
		}

		return assetList;
	}

	//	addition button
	public void SetAditionalMenuButton() {
		initMenuFragment();
		AddMenuButton("Search", R.drawable.ic_search_white, new SingleClickListener() {
			@Override
			public void onClicked(View v) {
				try
				{
					// Search matches against the name and code fields.
					showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "code"));
					closeMenuFragment();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
			@Override
			public void onClicked(View v) {
				try {
					// The menu closes whether or not the download throws.
					AssetService.downloadAsset(getActivity());
				} catch (Exception e) {
					e.printStackTrace();
					aLog.error(e);
				}
				closeMenuFragment();
			}
		});
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The toolbar search action opens the same search layout as the Search menu button.
		inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
		menu.findItem(R.id.menu_base_tab_fragment_search).getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "code"));
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View CreateListItemView(View v, final OEDataRow row) {
		// Standard holder reuse: subviews are looked up and styled once per inflated view, then
		// fetched from the tag when the view is recycled.
		ViewHolder holder;
		try {
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.asset_list_item, null);
				holder = new ViewHolder();

				holder.container_view = (CardView) v
						.findViewById(R.id.retailer_card_view);
				// Saved so that a recycled view that was painted for an inactive row can get its
				// original background back when it shows an active row.
				holder.defaultBackground = holder.container_view.getBackground();

				holder.image = (CircularImageView) v.findViewById(R.id.listitem_circularimage_selector);
				holder.tvAssetName = (TextView) v.findViewById(R.id.tvAssetName);
				holder.tvCapexValue = (TextView) v.findViewById(R.id.tvCapexValue);
				holder.tvRentalValue = (TextView) v.findViewById(R.id.tvRentalValue);
				holder.tvAssetCode = (TextView) v.findViewById(R.id.tvAssetCode);
				holder.retailerCount = (TextView) v.findViewById(R.id.retailerCount);
				holder.txvCapexValue = (TextView) v.findViewById(R.id.txvCapexValue);
				holder.txvRentalValue = (TextView) v.findViewById(R.id.txvRentalValue);
				holder.txvAssetCode = (TextView) v.findViewById(R.id.txvAssetCode);
				holder.layoutRequestAsset = (LinearLayout) v.findViewById(R.id.layoutRequestAsset);


				holder.tvCapexValue.setTypeface(openSanSemiBold);
				holder.tvRentalValue.setTypeface(openSanSemiBold);
				holder.tvAssetCode.setTypeface(openSanSemiBold);
				holder.retailerCount.setTypeface(openSanSemiBold);
				holder.tvAssetName.setTypeface(openSanSemiBold);
				holder.txvCapexValue.setTypeface(openSanReg);
				holder.txvRentalValue.setTypeface(openSanReg);
				holder.txvAssetCode.setTypeface(openSanReg);
				holder.txvAssetCode.setText(LabelConfigModel.Asset + " code : ");

				v.setTag(holder);
			} else
				holder = (ViewHolder) v.getTag();

			final CardView container_view = holder.container_view;

			holder.tvAssetName.setText(row.getString("name"));
			holder.tvCapexValue.setText(row.getString("capex_value"));
			holder.tvRentalValue.setText(row.getString("rental_value"));
			holder.tvAssetCode.setText(row.getString("code"));

			// The request button appears only in retailer mode; its listener is rebound on every
			// call so it always captures the current row.
			if (retailer_id > 0) {
				holder.layoutRequestAsset.setVisibility(View.VISIBLE);

				holder.layoutRequestAsset.setOnClickListener(new SingleClickListener() {
					@Override
					public void onClicked(View v) throws Exception {
						showRequestAssetPopup(getActivity(), row);
					}
				});
			} else {
				holder.layoutRequestAsset.setVisibility(View.GONE);
			}


			// Counts approved partner_asset rows for this asset across all partners, one query per
			// bind; e.g. three approved rows for asset 5 show "3".
			List<OEDataRow> list = new PartnerAssetDB(getActivity()).selectRaw("status = 'approved' and asset_id = " + row.getInt("id"));
			holder.retailerCount.setText(String.valueOf(list.size()));

			final CircularImageView image = holder.image;
			// Tagged with the asset id so the async callback below can tell whether this view has
			// since been recycled for another row.
			image.setTag(row.getInt("id"));

			try {

				// Stored image data is decoded at once. Otherwise this asset is loaded from the
				// server in the background and then read back from the local table.
				if (row.hasField("datas")) {
					image.setImageBitmap(Base64Helper.getBitmapImage(mContext, row.getString("datas")));
				} else {

					PerformBackGroundTask(getContext(), "Downloading File...", new Callable<String>() {
						@Override
						public String call() throws Exception {

							ODomain domain = new ODomain();

							domain.add("id", "=", row.getInt("id"));

							db(mContext).getOEInstance().LazyLoadFromServer(domain, null);
							return null;
						}
					}, new Callable<String>() {
						@Override
						public String call() throws Exception {

							SaleAssetDB saleAssetDB = new SaleAssetDB(getActivity());

							OEDataRow aRow = saleAssetDB.select(row.getInt("id").intValue());

							Bitmap bitmap = Base64Helper.getBitmapImage(getContext(), aRow.getString("datas"));

							// Applies the bitmap only if the view still shows the same asset; e.g.
							// if the view was rebound to asset 7 while asset 3 downloaded, the tag
							// 7 does not equal 3 and nothing changes.
							if (bitmap != null && row.getInt("id").equals(image.getTag())) {
								image.setImageBitmap(bitmap);
								row.put("image", aRow.getString("image"));
							}
							return null;
						}
					});
				}
			} catch (Exception e) {
				// Any failure while decoding or starting the download shows the placeholder image.
				image.setImageResource(R.drawable.noimage);
			}
			// Inactive rows get the inactive colour and lose the request button even in retailer
			// mode; active rows get the saved default background back.
			if (!row.getBoolean("active")) {
				container_view.setBackgroundColor(getResources().getColor(R.color.inactive));
				holder.layoutRequestAsset.setVisibility(View.GONE);
			} else {
				container_view.setBackground(holder.defaultBackground);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
		}

		return v;
	}

	private void showRequestAssetPopup(Context context, final OEDataRow row) {

		// A null row only shows an alert telling the user to resync; no popup is built.
		if (row == null) {
			BaseFragment.ShowAlertDialog(context, "Asset Unavailable",
					"This Asset is No Longer Available, Please Do Master Data Sync And Try Again");

			return;
		}

		LayoutInflater layoutInflater
				= (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.asset_request_popup, null);
		final PopupWindow popupWindow = new PopupWindow(
				popupView,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		TextView retailer_name = (TextView) popupView.findViewById(R.id.retailer_name);

		TextView tvAssetName = (TextView) popupView.findViewById(R.id.tvAssetName);
		TextView txvStartDate = (TextView) popupView.findViewById(R.id.txvStartDate);
		final TextView tvStartDate = (TextView) popupView.findViewById(R.id.tvStartDate);
		TextView txvRental = (TextView) popupView.findViewById(R.id.txvRental);
		final EditText tvRental = (EditText) popupView.findViewById(R.id.tvRental);
		TextView txvTarget = (TextView) popupView.findViewById(R.id.txvTarget);
		final EditText tvTarget = (EditText) popupView.findViewById(R.id.tvTarget);
		TextView txvRenewal = (TextView) popupView.findViewById(R.id.txvRenewal);
		final Spinner spnRenewal = (Spinner) popupView.findViewById(R.id.spnRenewal);
		TextView txvComments = (TextView) popupView.findViewById(R.id.txvComments);
		final EditText edt_comments = (EditText) popupView.findViewById(R.id.edt_comments);

		TextView txvBarCode = (TextView) popupView.findViewById(R.id.txvBarCode);
		final EditText tvBarCode = (EditText) popupView.findViewById(R.id.tvBarCode);

		Button btnApprove = (Button) popupView.findViewById(R.id.btnApprove);
		Button btnReject = (Button) popupView.findViewById(R.id.btnReject);

		// Tapping the start date opens a picker that writes the chosen day into this field.
		tvStartDate.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) throws Exception {
				showDayPicker(getActivity(), tvStartDate);
			}
		});

		List<SpinnerObject> list = new ArrayList<>();
		// These keys are what the approve handler compares against to pick the end date offset, so
		// the "quaterly" spelling must match in both places.
		list.add(new SpinnerObject("monthly", "Monthly"));
		list.add(new SpinnerObject("quaterly", "Quaterly"));
		list.add(new SpinnerObject("yearly", "Yearly"));


		ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item_newui, list);

		spnRenewal.setAdapter(adapter);

		tvAssetName.setText(row.getString("name") + "[" + row.getString("code")  + "]");
		// Relies on retailerRow, which is set whenever a request button can be shown.
		retailer_name.setText(retailerRow.getString("name"));

		retailer_name.setTypeface(openSanBold);
		tvAssetName.setTypeface(openSanBold);
		txvStartDate.setTypeface(openSanSemiBold);
		tvStartDate.setTypeface(openSanSemiBold);
		txvRental.setTypeface(openSanSemiBold);
		txvTarget.setTypeface(openSanSemiBold);
		tvTarget.setTypeface(openSanSemiBold);
		txvRenewal.setTypeface(openSanSemiBold);
		tvRental.setTypeface(openSanSemiBold);
		txvComments.setTypeface(openSanSemiBold);
		edt_comments.setTypeface(openSanSemiBold);
		txvBarCode.setTypeface(openSanSemiBold);

		btnApprove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// An empty start date only shows a toast; nothing is saved and the popup stays
				// open.
				if (!tvStartDate.getText().toString().equalsIgnoreCase("")) {

					try {

						// The text written by showDayPicker is parsed with
						// OEDate.androidDisplayDayFormat, so the two formats must agree; the date
						// is then re-formatted into the storage day format.
						Date startDate = new SimpleDateFormat(OEDate.androidDisplayDayFormat).parse(tvStartDate.getText().toString());
						String start_date = new SimpleDateFormat(OEDate.androidDayFormat).format(startDate);

						String selectedItem = ((SpinnerObject)spnRenewal.getSelectedItem()).getValue();
						Calendar calendar = new GregorianCalendar();

						calendar.setTime(startDate);
						// End date is start plus a fixed day count: monthly +30, "quaterly" +30*3
						// = 90, yearly +365. The keys must match the spinner values set above.
						if(selectedItem.equalsIgnoreCase("monthly"))
						{
							calendar.add(Calendar.DATE, 30);
						}
						else if(selectedItem.equalsIgnoreCase("quaterly"))
						{
							calendar.add(Calendar.DATE, 30*3);
						}
						else if(selectedItem.equalsIgnoreCase("yearly"))
						{
							calendar.add(Calendar.DATE, 365);
						}

						Date endDatetime = calendar.getTime();                 // get back a Date object

						SimpleDateFormat formatter = new SimpleDateFormat();

						// apply pattern
						formatter.applyPattern(OEDate.androidDayFormat);
						// end_date is formatted in the device's default zone, like start_date
						// above.
						formatter.setTimeZone(TimeZone.getDefault());

						String end_date = formatter.format(endDatetime);

						// Builds the partner_asset request. Blank rental or target become 0;
						// otherwise the raw text is stored.
						OEValues values = new OEValues();
						values.put("partner_id", retailer_id);
						values.put("asset_id", row.getInt("id"));
						values.put("start_date", start_date);
						if (!tvRental.getText().toString().equalsIgnoreCase("")){
							values.put("rental",  tvRental.getText().toString());
						}
						else {
							values.put("rental",  0);
						}
						if (!tvTarget.getText().toString().equalsIgnoreCase("")){
							values.put("target",  tvTarget.getText().toString());
						}
						else {
							values.put("target",  0);
						}
						values.put("end_date", end_date);
						// Every new request starts as pending, which also hides this asset from
						// selectRequestAssets for the same retailer.
						values.put("status", "pending");
						values.put("renewal", selectedItem);
						values.put("active", true);
						values.put("salesman_id", OEUser.current(getActivity()).getUserId());
						values.put("comments", edt_comments.getText().toString());
						values.put("barcode", tvBarCode.getText().toString());
						// Zone and area are copied only when set on the retailer; the state comes
						// from the zone's own record and is copied only when the zone has one.
						if(retailerRow.getM2ORecord("zone_id").getValue() !=null){
							values.put("zone_id", retailerRow.getM2ORecord("zone_id").getID());

							if(retailerRow.getM2ORecord("zone_id").browse().getM2ORecord("state_id").getValue() !=null){
								values.put("state_id",retailerRow.getM2ORecord("zone_id").browse().getM2ORecord("state_id").getID());
							}
						}
						if(retailerRow.getM2ORecord("area_id").getValue() !=null){
							values.put("area_id", retailerRow.getM2ORecord("area_id").getID());
						}

						PartnerAssetDB partnerAssetDB = new PartnerAssetDB(getActivity());

						// The record is created locally first, then a beat activity is logged with
						// the beat ids, which are 0 when they were not passed in.
						partnerAssetDB.create(values);
						BeatOrdersDB beatOrdersDB = new BeatOrdersDB(getActivity());
						beatOrdersDB.CreateBeatActivity("Request",retailer_id,beatplanid,beatscheduleid,"Asset");

						// Removes the dimming before dismissing; the dismiss listener also clears
						// it.
						new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
						popupWindow.dismiss();

						// Partner assets are synced in the background; any failure is rethrown as
						// LogHandledExecption with a fixed message. On completion the second
						// callable navigates back through the main back handler.
						PerformAsyncTask(getActivity(), "Requesting Asset", new Callable<String>() {
							@Override
							public String call() throws Exception {
								try
								{
									AssetService.performPartnerAssetSync(getActivity(), new RetailerDB(getActivity()).getSyncedIds());
								}
								catch (Exception e)
								{
									throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
								}
								return null;
							}
						}, new Callable<String>() {
							@Override
							public String call() throws Exception {
								scope.main().onBackPressed();
								return null;
							}
						});

					} catch (Exception e) {
						// Any failure above, such as a date that will not parse or a failed
						// insert, shows this toast; if it happens before the dismiss, the popup
						// stays open.
						e.printStackTrace();
						Toast.makeText(getActivity(), "Enter valid Target", Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(mContext, "Kindly Enter Start Date", Toast.LENGTH_SHORT).show();
				}


			}
		});

		// Reject only closes the popup and clears the dimming; nothing is saved.
		btnReject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
				popupWindow.dismiss();
			}
		});


		// Set focusable as true to enable other gestures
		popupWindow.setFocusable(true);

		// Covers dismissals from outside touches or the back key, so the main frame never stays
		// dimmed.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
			}
		});

		int dimming = 220;   // dimming amount. 0 = no dimming, 255 = total black out

		// The main frame's foreground is dimmed behind the popup and reset to 0 on every close
		// path.
		new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(dimming);

		// The show call is queued on the drawer layout's message queue, so it runs after the work
		// in progress on the UI thread finishes.
		scope.main().mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 0);
			}
		});
	}

	/**
	 * Caches the subviews of one inflated row, plus its original background, so rebinding skips
	 * the view lookups.
	 */
	public class ViewHolder {

		CircularImageView image;
		TextView tvAssetName,tvCapexValue,tvRentalValue,tvAssetCode;
		TextView retailerCount,txvCapexValue, txvRentalValue, txvAssetCode;
		CardView container_view;
		Drawable defaultBackground;
		LinearLayout layoutRequestAsset;
	}

	@Override
	public void raiseSyncFinish(Context context, Intent intent) {

		try {
			RefreshPage();
		} catch (Exception e) {
			Toast.makeText(getActivity(), "Failed to refresh Assets list !!", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onListViewItemClicked(OEDataRow row) {
	}

	@Override
	public boolean onListViewItemLongClicked(final OEDataRow row) {
		return super.onListViewItemLongClicked(row);
	}


	private static void showDayPicker(Context context, final TextView date_txv) {

		// The picker opens on today, and today is also its minimum, so no past day can be chosen.
		Calendar calendar = Calendar.getInstance();  // this takes current date
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog.OnDateSetListener listner = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month,
								  int dayOfMonth) {
				// The month is zero-based and shortened to its first three letters in the default
				// locale; e.g. dayOfMonth 5 and month 2 give "5 Mar" followed by the year in an
				// English locale.
				date_txv.setText(dayOfMonth + " " + new DateFormatSymbols().getMonths()[month].substring(0,3) + " " + year);
			}
		};

		DatePickerDialog dialog = new DatePickerDialog(context, listner, year, month, day);

		dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());

		dialog.show();
	}


}

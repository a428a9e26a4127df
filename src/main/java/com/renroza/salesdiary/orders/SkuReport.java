/*
 * Builds a sales report screen from sale order lines in the local database, grouped by SKU, by
 * product category or by distributor, and filtered by whatever ids and dates the fragment
 * arguments carry. onCreateView does the work in one pass: it reads the arguments, loads the
 * salesperson row, computes today's target, revenue, visit and order counters, builds one SQL
 * string, renders the rows, and turns the same rows into the plain-text ShareSKUList. With an
 * "eod" argument the screen switches to end-of-day mode, and its submit button writes the
 * attendance check-out, flags today's schedules and pushes them before offering the text for
 * sharing. Menu actions share the text or download data, then rebuild the view by detaching and
 * reattaching the fragment.
 */
package com.renroza.salesdiary.orders;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.beatschedule.SKUData;
import com.renroza.salesdiary.dashboard.SalespersonDashboard;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceService;
import com.renroza.salesdiary.hrleaves.HrActionReasonDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.productcomplaint.ProductComplaintDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Most fields are view references and counters that onCreateView refills on each pass. The share
 * builders, the popup handlers and the menu actions then read them, so they depend on onCreateView
 * having run first.
 */
public class SkuReport extends BaseFragment {

	/**
	 * Assigned only inside getTotalSKUOrderAmount, as a day string from OEDate.getDay.
	 */
	private String EndDate;

	/**
	 * Set by getTotalSKUOrderAmount to the first day of the current month.
	 */
	private String StartDate;
	Context mContext;
	private View mView;
	LinearLayout sku_header_layout, eod_header_layout,ll_sku_items,eodFooterLayout;
	TextView total_sku_order_amount, tv_start_end_date, sku_report_distributor, sku_report_name, tv_beat,tv_col1name,tvUnitPrice,tvQty,tvPrice;
	TextView txv_total_value,txv_unscheduled_value;

	/**
	 * The res users row for the salesman_id argument. It is used for the avatar, for the name in
	 * the progress bar and share text, and for the id in the schedule query. It is only assigned
	 * when salesman_id is present and positive; otherwise the block that reads it depends on an
	 * earlier value.
	 */
	OEDataRow member;
	/**
	 * Today's revenue from non-cancelled orders that have no schedule, rounded to whole units in
	 * SQL. It is shown in the EOD footer and in the EOD share text.
	 */
	float unscheduledAmount;
	Button btn_submit;
	/**
	 * A running sum of the rendered row prices. It is reset to zero before the rows are drawn, so
	 * it only reflects the current query.
	 */
	float total_amount = 0;
	Bundle bundle;
	/**
	 * The local id of the beat activity row that CreateShareActivity creates after a share.
	 */
	int share_actvivity_id;
	/**
	 * ShareSKUList is the full text handed to the share intent, and productData holds only its
	 * per-row lines. viewMode selects "category" or "distributor" grouping; any other value,
	 * including the empty default, gives SKU grouping.
	 */
	String ShareSKUList = "", viewMode, productData = "";
	/**
	 * These counters are filled by the dashboard queries in onCreateView and printed in the tags,
	 * the progress bar and the EOD text.
	 */
	int totalvisited = 0;
	int totalorders = 0;
	int totalretailers = 0;
	int target = 0, achieved = 0;
	int totalcomplaints = 0;

	/**
	 * Rounds through the decimal string form, so the float is rounded as it prints rather than as
	 * its binary expansion. Half-up at two places: 2.345f becomes "2.345", and that becomes 2.35.
	 * The boxed result prints as "2.35" in string concatenation.
	 */
	public static Float roundFloat(float value) {
		BigDecimal bd = new BigDecimal(Float.toString(value));
		bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
		return bd.floatValue();
	}


	/**
	 * Creates the OrdersDB only on the first call and returns the same instance after that.
	 */
	@Override
	public Object databaseHelper(Context context) throws Exception {
		if (mDb == null)
			mDb = new OrdersDB(context);
		return mDb;
	}

	/**
	 * This screen adds no drawer entries.
	 */
	@Override
	public List<DrawerItem> drawerMenus(Context context) {
		return new ArrayList<DrawerItem>();
	}

	/**
	 * Runs on the first display and again on every RefreshPage, because a detach and attach
	 * recreates the view. The steps run in a fixed order: widgets, arguments, member, counters,
	 * query building, row rendering, then share text. Most failures are caught and printed, so a
	 * partial screen can still be returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		// The share text and row text are cleared because the fragment object survives a refresh.
		// Without this, each rebuild would append a second copy of the report.
		ShareSKUList = "";
		productData = "";

		mContext = getActivity();
		try {
			// The inflated view is kept in mView and reused on later passes. That is why
			// ll_sku_items is emptied before new rows are added.
			if (mView == null) {
				mView = inflater.inflate(R.layout.sku_report_layout, container,false);
			}
			try {
				tv_col1name = (TextView) mView.findViewById(R.id.tv_col1name);
				eod_header_layout = (LinearLayout) mView.findViewById(R.id.lyt_eod_header);
				sku_header_layout = (LinearLayout) mView.findViewById(R.id.lyt_sku_header);
				ll_sku_items = (LinearLayout) mView.findViewById(R.id.ll_sku_items);
				total_sku_order_amount = (TextView) mView.findViewById(R.id.total_sku_order_amount);
				tv_start_end_date = (TextView) mView.findViewById(R.id.tv_start_end_date);
				sku_report_name = (TextView) mView.findViewById(R.id.sku_report_name);
				
				sku_report_distributor = (TextView) mView.findViewById(R.id.sku_report_distributor);
				btn_submit = (Button) mView.findViewById(R.id.btn_submit);
				txv_unscheduled_value = (TextView) mView.findViewById(R.id.txv_unscheduled_value);
				txv_total_value = (TextView) mView.findViewById(R.id.txv_total_value);
				tv_beat= (TextView) mView.findViewById(R.id.tv_beat);

				eodFooterLayout = (LinearLayout) mView.findViewById(R.id.eod_footer_layout);

				tvUnitPrice = (TextView) mView.findViewById(R.id.tvUnitPrice);
				tvPrice = (TextView) mView.findViewById(R.id.tvPrice);
				tvQty = (TextView) mView.findViewById(R.id.tvQty);
			
				// The code requires arguments: every later containsKey call is made on this bundle
				// without a null check.
				bundle = getArguments();

				// A missing view_mode becomes "", which falls through to SKU grouping in both the
				// query and the rendering.
				if(bundle.containsKey("view_mode")){
					viewMode = bundle.getString("view_mode");
				}else{
					viewMode = "";
				}
 

				// Zero or negative ids are treated as no salesman, so member is not loaded for
				// them.
				if (bundle.containsKey("salesman_id") && bundle.getInt("salesman_id") > 0) {

					member = new ResUsersDB(mContext)
							.select(bundle.getInt("salesman_id"));
				}
				
				if (bundle.containsKey("view_title")) {
					 scope.main().setTitle(bundle.getString("view_title"));
				}
				
				
				LinearLayout progressbar = (LinearLayout) mView.findViewById(R.id.member_progressbar);
				CircularImageView memberimg = (CircularImageView) mView
						.findViewById(R.id.member_circular_image);

				
				// Shows the member's base64 image when it decodes to a bitmap. Otherwise it shows
				// the contact_no_image drawable.
				if (member.hasField("user_datas")) {
					Bitmap input = Base64Helper.getBitmapImage(mContext, member.getString("user_datas"));
					if (input != null) {
						memberimg.setImageBitmap(input);
					} else {
						if (member.hasField("user_datas")) {
							Bitmap image=Base64Helper.getBitmapImage(mContext, member.getString("user_datas"));
							if(image!=null){
								memberimg.setImageBitmap(image);
							}else
								memberimg.setImageResource(R.drawable.contact_no_image);
						}
					}

				} else {
					memberimg.setImageResource(R.drawable.contact_no_image);
				}
				
		 		    // These fields outlive the view, so they are zeroed here before the queries
		 		    // add to them. Without this, each refresh would double them.
		 		    totalvisited= 0;
		 		    totalorders= 0;
		 		    totalretailers= 0;
		 		    target= 0;
		 		    achieved= 0;
		 		    totalcomplaints= 0;
		 		    unscheduledAmount= 0;
                	
		 		   		// This string is bound against strftime('%Y-%m-%d', …) in the queries
		 		   		// below. Those comparisons only match when OEDate.getDay returns that same
		 		   		// year-month-day form.
		 		   		String date=OEDate.getDay();

					try{
						// Today's active schedules for this member. Only their targets are used,
						// summed into target below.
						List<OEDataRow> scheduleLst = new BeatScheduleDB(mContext).selectRaw("strftime('%Y-%m-%d',schedule_date) = \'"+OEDate.getDayBefore(0)+"\' and schedule_active = 'true' and salesman_id =" + member.getInt("id"));
		 		    	

						// Runs only when the complaint module is installed. It counts every
						// complaint created that day, with no salesman filter.
						if (ModulesConfig.IsInstalled("module_product_complaint", getActivity())) {
							List<OEDataRow> productComplaintLst = new ProductComplaintDB(mContext)
									.selectRaw("strftime('%Y-%m-%d',create_date) = \'" + OEDate.getDayBefore(0)+"\'");
							if(productComplaintLst.size() > 0)
								totalcomplaints = productComplaintLst.size();
							else
								totalcomplaints = 0;
						}

						// A schedule whose target cannot be read as an int is skipped, so one bad
						// row does not stop the sum.
						for (OEDataRow scdl : scheduleLst) {
							try{
								target += scdl.getInt("schedule_target");
							}catch(Exception e){}
						}	
						//revenue of today	
			                    
			                 	try {
			                    
			                 		// Scheduled revenue for the day, from non-cancelled orders,
			                 		// rounded to whole units by SQL. The sum always returns one
			                 		// row; with no matching orders it is NULL, which getInt reads
			                 		// as 0.
			                 		Cursor scheduledCursor= db(getActivity()).RawQuery(" select round(sum(so.amount_total),0) beat_revenue from sale_order so where so.state != 'cancel' and so.schedule_id IS NOT NULL AND strftime('%Y-%m-%d',so.date_order) = ?   " ,new String[]{date});
			                 		if(scheduledCursor.moveToFirst()) {
										achieved += scheduledCursor.getInt(0);
			                 		}
			                 		// The cursor is closed only after its value is read. A query
			                 		// that throws goes straight to the catch below.
			                 		if(scheduledCursor!=null){ scheduledCursor.close();}
			                 	}catch(Exception e) {aLog.error(e);}
			                 	
			                 	try {
		                    
			                 		// Unscheduled revenue uses the same query as above but with
			                 		// schedule_id IS NULL, so each order counts in exactly one of
			                 		// achieved and unscheduledAmount.
			                 		Cursor unscheduledCursor= db(getActivity()).RawQuery(" select round(sum(so.amount_total),0) beat_revenue from sale_order so where so.state != 'cancel' and so.schedule_id IS NULL AND strftime('%Y-%m-%d',so.date_order) = ?   " ,new String[]{date});
			                 		if(unscheduledCursor.moveToFirst()) {
			                 			unscheduledAmount += unscheduledCursor.getInt(0);
			                 		}
			                 		if(unscheduledCursor!=null){ unscheduledCursor.close();}
			                 	}catch(Exception e) {aLog.error(e);}
					}catch(Exception e) {e.printStackTrace();}
							
								try {
								// Counts distinct retailers on the beat plans of today's active
								// schedules, and distinct partners with non-cancelled orders on
								// those schedules. The left joins keep schedules that have no
								// retailers or orders. With no schedule today there is no row, and
								// both counters stay 0. Only the first group row is read.
								Cursor cal= db(getActivity()).RawQuery("Select count(distinct bpr.retailer_id) retailer_count, count(distinct partner_id) order_count " +
										" from beat_schedule bs " +
										"  left join beat_plan_retailer bpr ON bs.beat_plan_id = bpr.beat_plan_id " +
										" left join sale_order so ON bs.id = so.schedule_id and so.state != 'cancel' " +
										" WHERE strftime('%Y-%m-%d',bs.schedule_date) = ? and bs.schedule_active = 'true' " +
										" GROUP BY bs.schedule_date " ,new String[]{date});
								if(cal.moveToFirst()) {
									totalretailers += cal.getInt(0);
									totalorders += cal.getInt(1);
								}
								if(cal!=null){cal.close();}
								}catch(Exception e) {aLog.error(e);}	
							    
							    //visited
							    try {
							   // A visited retailer is one with a beat activity on today's
							   // schedules whose type is not sharing, CRUD, manager, EOD marking
							   // or suspension. The inner join on the type drops schedules that
							   // have no activity.
							   Cursor visitCursor= db(getActivity()).RawQuery("Select count(distinct bo.retailer_id) visit_count from beat_schedule bs" +
										" LEFT JOIN beat_orders bo ON bs.id = bo.beat_schedule_id " +
										" inner join beat_activity_type t on bo.type_id = t.id " +
										" left join beat_plan_retailer bpr ON bs.beat_plan_id = bpr.beat_plan_id " +
										" WHERE strftime('%Y-%m-%d',bs.schedule_date) = ? and t.action_type NOT IN ('Share','CRUD','Manager','Mark EOD','Retailer Suspend') and bs.schedule_active = 'true' " +
										" GROUP BY bs.schedule_date " ,new String[]{date});
									
							   if(visitCursor.moveToFirst()) {
								   totalvisited += visitCursor.getInt(0);
							   }
							  
							   if(visitCursor!=null){visitCursor.close();} 
							    }catch(Exception e) {aLog.error(e);}		
							
					     // The three tags compare against totalretailers, so for example 12
					     // retailers, 8 visited and 5 ordered shows as TOTAL 12, VISITED 8, ORDERS
					     // 5.
					     BaseFragment.RenderRedTag(mView, "TOTAL" , "" + totalretailers);
						 BaseFragment.RenderBlueTag(mView, "VISITED", "" + totalvisited);
						 BaseFragment.RenderGreenTag(mView, "ORDERS", "" + totalorders);
						 // Old bars are removed first because mView, and this container with it,
						 // is reused on refresh.
						 progressbar.removeAllViews();
		                 // The bar is drawn when there is revenue or when no orders exist. For
		                 // example, achieved 0 with totalorders 3 hides it.
		                 if(achieved >0 || totalorders == 0) {
		                 // Passing textheight and backheight as 1 makes the on-track threshold
		                 // equal to target, and "VALUE" shows the text achieved/target.
		                 ShowProgressBar(target, achieved, progressbar, member.getString("user_name"), 1, 1, "VALUE",0,0,0,0, 16);
		                 }

				// Tapping the member card opens that salesperson's dashboard as a child fragment.
				LinearLayout item = (LinearLayout) mView.findViewById(R.id.item_layout);
				item.setOnClickListener(new SingleClickListener() {
					
					@Override
					public void onClicked(View v) {
						
						Bundle bundle = new Bundle();
						bundle.putInt("salesman_id", member.getInt("id"));
						
						new AppScope(mContext).main().startChildFragment(new SalespersonDashboard(), bundle, true);
					}
				});		 		
		 		}catch(Exception e)
		 			{
		 			Log.e("",e.getMessage());
		 			}

				// The query is built in three parts. qry holds the select and joins, where
				// collects filters that each start with " AND", and groupby is appended last.
				// There is no WHERE keyword, so the filters extend the ON clause of the final
				// inner join, and for an inner join that filters the same rows as a WHERE would.
				String qry = "";
				String groupby = "";
				String where = "";
				
				// Category mode returns id, name, qty, price and a weighted unit price. For
				// example, 10 units for 500 and 5 units for 200 give 700 / 15 = 46.67.
				if(viewMode.equalsIgnoreCase("category")){
					tv_col1name.setText("name");
					qry = "select p.categ_id, pc.name, sum(product_uom_qty) as qty ,  sum(price_total) as price, "
		                     + "(sum(price_total) / sum(product_uom_qty)) as price_unit " +
		                     "from sale_order_line ol " +
		                     "inner join product_product p ON ol.product_id = p.id " +
		                     "inner join product_category pc ON pc.id=p.categ_id " +
		                     "inner join sale_order so ON ol.order_id = so.id and so.state != 'cancel' " +
		                     "INNER JOIN product_uom u ON ol.product_uom = u.id  ";
		             groupby = " group by p.categ_id, pc.name ";
		             where = " AND so.state != 'cancelled' and p.categ_id is not null ";
		            
				}else if(viewMode.equalsIgnoreCase("distributor")){
					tv_col1name.setText("name");
					qry = "select so.distributor_id, dt.name, sum(product_uom_qty) as qty , "
		                     + "sum(price_total) as price, (sum(price_total) / sum(product_uom_qty)) as price_unit from sale_order_line ol " +
		                     "inner join product_product p ON ol.product_id = p.id " +
		                     "inner join sale_order so ON ol.order_id = so.id and so.state != 'cancel' " +
		                     "inner join res_distributor dt ON so.distributor_id = dt.id " +
		                     "INNER JOIN product_uom u ON ol.product_uom = u.id ";
		             groupby = " group by so.distributor_id, dt.name ";
		             where = " AND so.state != 'cancelled' and so.distributor_id is not null ";
		            
				}else{
					tv_col1name.setText("SKU");
					qry = "select  p.id, p.name, p.default_code, sum(product_uom_qty) , u.name, (sum(price_total) / sum(product_uom_qty)) as price_unit, u.factor_inv "
		                     + "from sale_order_line ol "
		                     + "inner join product_product p ON ol.product_id = p.id "
		                     + "inner join sale_order so ON ol.order_id = so.id "
		                     + "INNER JOIN product_uom u ON ol.product_uom = u.id ";
		             
		             groupby = " group by p.name, p.default_code, u.name, price_unit, u.factor_inv ";
		             where = " AND so.state != 'cancel' ";


				}

				// The submit button only becomes visible in EOD mode, further down.
				btn_submit.setOnClickListener(new SingleClickListener() {
					@Override
					public void onClicked(View v) throws Exception {
						showMarkEODClosingAttendancePopup(getActivity());
					}
				});

		
		// schedule_date only sets the displayed date. It adds no filter to the query.
		if(bundle.containsKey("schedule_date"))
			if(bundle.getString("schedule_date") != null){
				tv_start_end_date.setText(OEDate.convertToDisplayDate(bundle.getString("schedule_date"),OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
				
		}
		
		
		// The beat name goes into tv_beat when a salesman is also given, and into the main name
		// label otherwise. The order filter is added in both cases.
		if (bundle.containsKey("beat_plan_id"))
			if (bundle.getInt("beat_plan_id") > 0) {
				if (bundle.containsKey("salesman_id") && bundle.getInt("salesman_id") > 0) {
					tv_beat.setVisibility(View.VISIBLE);
					tv_beat.setText(new BeatPlanDB(getActivity()).select(bundle.getInt("beat_plan_id")).getString("name") + " Beat");
				} else {
					sku_report_name.setVisibility(View.VISIBLE);
					sku_report_name.setText(new BeatPlanDB(getActivity()).select(bundle.getInt("beat_plan_id")).getString("name") + " Beat");
				}
					where = where + " AND so.beat_plan_id = "+ bundle.getInt("beat_plan_id");
		}
		
		if(bundle.containsKey("team_id"))
			if(bundle.getInt("team_id") > 0){
				sku_report_name.setVisibility(View.VISIBLE);
				sku_report_name.setText(new SalesTeamDB(getActivity()).select(bundle.getInt("team_id")).getString("name"));
				where = where + " AND so.team_id = "+ bundle.getInt("team_id");
		}
		
		// Kept outside the if so the non-EOD share text can print the distributor header later.
		String distributor_name = "";
		if(bundle.containsKey("distributor_id"))
			if(bundle.getInt("distributor_id") > 0){
				distributor_name = new DistributorDB(getActivity()).select(bundle.getInt("distributor_id")).getString("name");
				sku_report_distributor.setVisibility(View.VISIBLE);
				sku_report_distributor.setText(distributor_name + " Distributor");
				where = where + " AND so.distributor_id = "+ bundle.getInt("distributor_id");
		}
		
		// The label is resolved through the schedule's beat plan, which takes two lookups. The
		// filter itself uses the schedule id.
		if(bundle.containsKey("schedule_id"))
			if(bundle.getInt("schedule_id") > 0){
				if (bundle.containsKey("salesman_id") && bundle.getInt("salesman_id") > 0) {
					tv_beat.setVisibility(View.VISIBLE);
					tv_beat.setText(new BeatPlanDB(getActivity()).select(new BeatScheduleDB(getActivity()).select(bundle.getInt("schedule_id")).getM2ORecord("beat_plan_id").getID()).getString("name") + " Beat");
				} else {
					sku_report_name.setText(new BeatPlanDB(getActivity()).select(new BeatScheduleDB(getActivity()).select(bundle.getInt("schedule_id")).getM2ORecord("beat_plan_id").getID()).getString("name") + " Beat");
				}
					where = where + " AND so.schedule_id = "+ bundle.getInt("schedule_id");
		}
		
		// In EOD mode the name label is left alone. The user filter still applies.
		if(bundle.containsKey("salesman_id"))
			if(bundle.getInt("salesman_id") > 0){
				if (!bundle.containsKey("eod")) {
					sku_report_name.setText(new ResUsersDB(getActivity()).select(bundle.getInt("salesman_id")).getString("user_name"));
				}
				where = where + " AND so.user_id = "+ bundle.getInt("salesman_id");
		}
		
		// LIKE without wildcards compares the date part of each order with the given day, and the
		// label shows the converted date.
		if(bundle.containsKey("date_order"))
			if(bundle.getString("date_order") != null){
				tv_start_end_date.setText(OEDate.convertToDisplayDate(bundle.getString("date_order"),OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
				where = where + " AND date (so.date_order) LIKE date('"+ bundle.getString("date_order") + "')";
		}	
			
		// A range applies only when both start_date and end_date are present and non-null. BETWEEN
		// includes both ends, and this label overrides any date text set earlier.
		if(bundle.containsKey("start_date"))
			if(bundle.getString("start_date") != null)
				if(bundle.containsKey("end_date"))
					if(bundle.getString("end_date") != null){
						tv_start_end_date.setText(OEDate.convertToDisplayDate(bundle.getString("start_date"),OEDate.androidDayFormat, OEDate.androidDisplayDayFormat)+ " To " + OEDate.convertToDisplayDate(bundle.getString("end_date"),OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
						where = where + " AND date(so.date_order)  BETWEEN date( '"+ bundle.getString("start_date")+ "') AND date('" + bundle.getString("end_date") + "')";
		}
							

		// As an example, SKU mode with team 3 and salesman 7 ends "... ON ol.product_uom = u.id
		// AND so.state != 'cancel'  AND so.team_id = 3 AND so.user_id = 7 group by p.name, ...".
		qry = qry + where + groupby;
		Cursor mCursor = db(getActivity()).RawQuery(qry);
		List<SKUData> skuList = new ArrayList<SKUData>();
       	List<summaryData> summaryList = new ArrayList<summaryData>();

       
       // Each row becomes a summaryData or an SKUData depending on mode. Quantities are read with
       // getInt, so fractional quantities are truncated, and prices are rounded to two places. An
       // empty result only shows a toast asking for a download.
       if (mCursor.moveToFirst()) {

            do {
            	if(viewMode.equalsIgnoreCase("category") || viewMode.equalsIgnoreCase("distributor")){
            		summaryList.add(new summaryData(mCursor.getString(1), mCursor.getInt(2),MathHelper.round(mCursor.getDouble(3), 2).doubleValue(), MathHelper.round(mCursor.getDouble(4), 2).doubleValue()));
            	}else{
					skuList.add(new SKUData(mCursor.getInt(0), mCursor.getString(1),mCursor.getString(2), mCursor.getInt(3), mCursor.getString(4), MathHelper.round(mCursor.getDouble(5), 2).doubleValue(), MathHelper.round(mCursor.getDouble(6), 2).floatValue()));
            	}
            } while (mCursor.moveToNext());

        } else
            Toast.makeText(getActivity(), "Please Download the SKU Data", Toast.LENGTH_SHORT).show();
        if(mCursor!=null)
    		  mCursor.close();
		
           // alternate starts false, so the first row is white and rows then alternate with grey.
           total_amount = 0;
    	   Boolean alternate = false;

		// Rows from the previous pass are removed before adding new ones, since the container is
		// reused.
		ll_sku_items.removeAllViews();

		// The three rendering branches must use the same viewMode tests as the query branches
		// above. Otherwise summaryList or skuList would be empty here.
		if(viewMode.equalsIgnoreCase("category")){
		
			for (summaryData summarydata : summaryList) {
            	
            	LinearLayout firstLayout = (LinearLayout)inflater.inflate(R.layout.sku_report_layout_item, null);
	        	TextView sku_item_code =(TextView)firstLayout.findViewById(R.id.sku_item_code);
	        	TextView sku_item_qnty =(TextView)firstLayout.findViewById(R.id.sku_item_qnty);
	        	TextView sku_item_up =(TextView)firstLayout.findViewById(R.id.sku_item_up);
	        	TextView sku_item_price =(TextView)firstLayout.findViewById(R.id.sku_item_price);
	        	
	           
	            	if (alternate) {
	                	sku_item_code.setBackground(getResources().getDrawable(R.drawable.light_grey_background_dark_grayborder));
	                	sku_item_qnty.setBackground(getResources().getDrawable(R.drawable.light_grey_background_dark_grayborder));
	                	sku_item_up.setBackground(getResources().getDrawable(R.drawable.light_grey_background_dark_grayborder));
	                	sku_item_price.setBackground(getResources().getDrawable(R.drawable.light_grey_background_dark_grayborder));
	                } else {
	                    
	                	sku_item_code.setBackground(getResources().getDrawable(R.drawable.white_background_darkborder));
	                	sku_item_qnty.setBackground(getResources().getDrawable(R.drawable.white_background_darkborder));
	                	sku_item_up.setBackground(getResources().getDrawable(R.drawable.white_background_darkborder));
	                	sku_item_price.setBackground(getResources().getDrawable(R.drawable.white_background_darkborder));
	                   
	                }
	            	alternate = !alternate;
	            	sku_item_code.setText("" + summarydata.getName());
		        	sku_item_qnty.setText("" + summarydata.getQty());
		        	sku_item_up.setText("" + roundFloat((float)summarydata.getUnitprice()));
		        	float price = (float)summarydata.getPrice();
		        	sku_item_price.setText("" + roundFloat(price));
				
                	// The gap after the name shrinks as the name grows, to line up the plain-text
                	// columns. Names of up to 6 characters get the widest gap, 7 to 9 characters
                	// get two spaces, and longer names get one.
                	if (summarydata.getName().length() <= 6) {
                		productData +=  summarydata.getName()+"            " + summarydata.getQty()+"          "+ summarydata.getUnitprice()+"           "+(int)price+"\n";
                	}else if ((summarydata.getName().length()) > 6 && (summarydata.getName().length()) <= 9) {
                		productData +=  summarydata.getName()+"  " + summarydata.getQty()+"         "+ summarydata.getUnitprice()+"           "+(int)price+"\n";
                	}
                	else if ((summarydata.getName().length()) > 9) {
                		productData +=  summarydata.getName()+" " + summarydata.getQty()+"        "+ summarydata.getUnitprice()+"           "+(int)price+"\n";
                	}
                	// The total adds the unrounded row price, so it can differ slightly from the
                	// sum of the rounded figures on screen.
                	total_amount = (float) (total_amount + summarydata.getPrice());
                	
                ll_sku_items.addView(firstLayout);
					
		} 
		}else if(viewMode.equalsIgnoreCase("distributor")){
    		
    		// One shared weight-0.33 layout splits the header and each row into three equal
    		// columns. The unit price column is hidden in this mode.
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,0.33f);
    		tv_col1name.setLayoutParams(params);

			tvQty.setLayoutParams(params);
			tvPrice.setLayoutParams(params);
    		tvUnitPrice.setVisibility(View.GONE);

	    for (summaryData summarydata : summaryList) {
        	
        	LinearLayout firstLayout = (LinearLayout)inflater.inflate(R.layout.sku_report_layout_item, null);
		       	
				TextView sku_item_code =(TextView)firstLayout.findViewById(R.id.sku_item_code);
				TextView sku_item_qnty =(TextView)firstLayout.findViewById(R.id.sku_item_qnty);
			    TextView sku_item_up =(TextView)firstLayout.findViewById(R.id.sku_item_up);
			    TextView sku_item_price =(TextView)firstLayout.findViewById(R.id.sku_item_price);
        	
           
            	if (alternate) {
                	sku_item_code.setBackground(getResources().getDrawable(R.drawable.light_grey_background_dark_grayborder));
                	sku_item_qnty.setBackground(getResources().getDrawable(R.drawable.light_grey_background_dark_grayborder));
                	sku_item_up.setBackground(getResources().getDrawable(R.drawable.light_grey_background_dark_grayborder));
                	sku_item_price.setBackground(getResources().getDrawable(R.drawable.light_grey_background_dark_grayborder));
                } else {
                    
                	sku_item_code.setBackground(getResources().getDrawable(R.drawable.white_background_darkborder));
                	sku_item_qnty.setBackground(getResources().getDrawable(R.drawable.white_background_darkborder));
                	sku_item_up.setBackground(getResources().getDrawable(R.drawable.white_background_darkborder));
                	sku_item_price.setBackground(getResources().getDrawable(R.drawable.white_background_darkborder));
                   
                }
            	alternate = !alternate;
            	sku_item_code.setLayoutParams(params);
            	sku_item_code.setText("" + summarydata.getName());
            	sku_item_qnty.setLayoutParams(params);
	        	sku_item_qnty.setText("" + summarydata.getQty());
	        	sku_item_up.setText("" + roundFloat((float)summarydata.getUnitprice()));
	        	sku_item_up.setVisibility(View.GONE);
	        	sku_item_price.setLayoutParams(params);
	        	float price = (float)summarydata.getPrice();
	        	sku_item_price.setText("" + roundFloat(price));
			
            	// The distributor share lines have no unit price column, matching the three-column
            	// header written below.
            	if (summarydata.getName().length() <= 6) {
            		productData +=  summarydata.getName()+"    " + summarydata.getQty()+"           "+(int)price+"\n";
            	}else if ((summarydata.getName().length()) > 6 && (summarydata.getName().length()) <= 9) {
            		productData +=  summarydata.getName()+"  " + summarydata.getQty()+"           "+(int)price+"\n";
            	}
            	else if ((summarydata.getName().length()) > 9) {
            		productData +=  summarydata.getName()+" " + summarydata.getQty()+"           "+(int)price+"\n";
            	}
            	total_amount = (float) (total_amount + summarydata.getPrice());
            	
            ll_sku_items.addView(firstLayout);
                	
	}
		
     }else{                    
		
			// SKU rows show quantity together with its unit name, and compute the line price on
			// the device instead of using a summed price.
			for (SKUData skudata : skuList) {
			
	            	
	            	LinearLayout firstLayout = (LinearLayout)inflater.inflate(R.layout.sku_report_layout_item, null);
		        	TextView sku_item_code =(TextView)firstLayout.findViewById(R.id.sku_item_code);
		        	TextView sku_item_qnty =(TextView)firstLayout.findViewById(R.id.sku_item_qnty);
		        	TextView sku_item_up =(TextView)firstLayout.findViewById(R.id.sku_item_up);
		        	TextView sku_item_price =(TextView)firstLayout.findViewById(R.id.sku_item_price);
		        	
		           
		            	if (alternate) {
		                	sku_item_code.setBackground(getResources().getDrawable(R.drawable.light_grey_background_dark_grayborder));
		                	sku_item_qnty.setBackground(getResources().getDrawable(R.drawable.light_grey_background_dark_grayborder));
		                	sku_item_up.setBackground(getResources().getDrawable(R.drawable.light_grey_background_dark_grayborder));
		                	sku_item_price.setBackground(getResources().getDrawable(R.drawable.light_grey_background_dark_grayborder));
		                } else {
		                    
		                	sku_item_code.setBackground(getResources().getDrawable(R.drawable.white_background_darkborder));
		                	sku_item_qnty.setBackground(getResources().getDrawable(R.drawable.white_background_darkborder));
		                	sku_item_up.setBackground(getResources().getDrawable(R.drawable.white_background_darkborder));
		                	sku_item_price.setBackground(getResources().getDrawable(R.drawable.white_background_darkborder));
		                   
		                }
		            	alternate = !alternate;
		            	sku_item_code.setText("" + skudata.getSku());
			        	sku_item_qnty.setText(skudata.getQty() + " " + skudata.getUom());
			        	sku_item_up.setText("" + roundFloat((float)skudata.getPrice()));
			        	// The line price is the rounded unit price times the truncated quantity.
			        	// For example, 3 units with a total of 100 give a unit price of 33.33 and
			        	// a line price of 99.99.
			        	float price = (float)(skudata.getPrice() * skudata.getQty());
			        	sku_item_price.setText("" + roundFloat(price));
					
	            	// Dozen units get their own spacing. In both branches, quantities above 9 lose
	            	// one leading space to make room for the extra digit.
	            	if (skudata.getUom().equals("Dozen(s)")) {
	            		
						if (skudata.getQty() > 9) {
							productData +=  skudata.getSku()+"    " + skudata.getQty()+" "+ skudata.getUom()+"    "+ skudata.getPrice()+"        "+(int)price+"\n";
						
						}
						else{
							productData +=  skudata.getSku()+"     " + skudata.getQty()+" "+ skudata.getUom()+"    "+ skudata.getPrice()+"        "+(int)price+"\n";

						}
	            		
					}
	            	else{
	            	
		            	if (skudata.getQty() > 9) {

		            		// A zero price prints as "0.0", which is shorter, so a wider gap is
		            		// used to keep the price column aligned.
		            		if (skudata.getPrice() ==  0) {
		            			productData +=  skudata.getSku()+"    " + skudata.getQty()+" "+ skudata.getUom()+"          "+ skudata.getPrice()+"           "+(int)price+"\n";
							}else{
			            		productData +=  skudata.getSku()+"    " + skudata.getQty()+" "+ skudata.getUom()+"        "+ skudata.getPrice()+"         "+(int)price+"\n";
							}
		            	}else {
		            		productData +=  skudata.getSku()+"     " + skudata.getQty()+" "+ skudata.getUom()+"        "+ skudata.getPrice()+"         "+(int)price+"\n";
						}
		            	
	            	}
	            	
	            	// The total uses the same product as the displayed line price, so the footer
	            	// matches the visible rows.
	            	total_amount = (float) (total_amount + skudata.getPrice() * skudata.getQty());
	            	
				ll_sku_items.addView(firstLayout);
					
		}
		
       }
       
				// Shows the currency symbol before the float total. The EOD footer below puts it
				// after.
				total_sku_order_amount.setText(MainActivity.currency_symbol + " " + total_amount);
				
				
				// EOD mode swaps the headers, shows the footer and submit button, and writes the
				// EOD summary header into the share text.
				if (bundle.containsKey("eod")) {
			         
					// The beat list comes from the logged-in user's active schedules for today,
					// not from member. The names are joined with ", ", and the first entry is
					// written without a comma.
					List<OEDataRow> schedulelst = new BeatScheduleDB(getActivity()).selectRaw("schedule_active = 'true' and strftime('%Y-%m-%d',schedule_date) = \'"+OEDate.getDay()+"\' and salesman_id = " + OEUser.current(getActivity()).getUserId());
				    String beat_name = "";
				    String distributor_names = "";
				     for (OEDataRow  scdl: schedulelst) {
				    	 if (beat_name.equals("")) {
							beat_name += scdl.getM2ORecord("beat_plan_id").browse().get("name");
							distributor_names += scdl.getM2ORecord("beat_plan_id").browse().get("distributor_names");
				    	}else{
							beat_name += ", " + scdl.getM2ORecord("beat_plan_id").browse().get("name");
							distributor_names += ", " + scdl.getM2ORecord("beat_plan_id").browse().get("distributor_names");
				    	}
				     }     
		             
					eodFooterLayout.setVisibility(View.VISIBLE);
					txv_total_value.setText(total_amount + " "+MainActivity.currency_symbol);
					txv_unscheduled_value.setText(unscheduledAmount + " "+MainActivity.currency_symbol);
					btn_submit.setVisibility(View.VISIBLE);
					eod_header_layout.setVisibility(View.VISIBLE);
					scope.main().setTitle("EOD");
					sku_header_layout.setVisibility(View.GONE);
										
					// The header carries the current time in display format. The target line
					// prints achieved over target, and the visit and order lines are both out of
					// totalretailers.
					ShareSKUList +="\tEOD REPORT ("+ OEDate.FormatDate(new Date(), OEDate.androidDisplayFormat)+")"+"\n";

					ShareSKUList +="\nName: "+ member.getString("user_name")+"\n";
					ShareSKUList +="\tTarget: "+ (achieved) + "/" + target +"\n";
					ShareSKUList +="\tVisited: "+ totalvisited +"/" + totalretailers +"\n";
					ShareSKUList +="\tOrders: "+  totalorders +"/" + totalretailers +"\n";

					ShareSKUList +="\tBeat: "+ beat_name +"\n";
					ShareSKUList +="\tDistributor: "+ distributor_names +"\n";
					ShareSKUList +="\t"+ LabelConfigModel.SecondaryUnscheduledOrder +": "+unscheduledAmount +"\n";

					if (ModulesConfig.IsInstalled("module_product_complaint", getActivity())) {
						ShareSKUList += "\tComplaints: " + totalcomplaints + "\n";
					}


					// The column header written here matches the row format chosen by the
					// rendering branch for the same mode.
					if (viewMode.equalsIgnoreCase("category")) {
							ShareSKUList +=		"CATEGORY WISE ORDER"+"\n";
							ShareSKUList +=		"Name      Qty         UnitPrice    Price"+"\n";
					}else if (viewMode.equalsIgnoreCase("distributor")) {
						ShareSKUList += "DISTRIBUTOR WISE ORDER" + "\n";
						ShareSKUList += "  Name                    Qty         Price" + "\n";
					} else {
							ShareSKUList +=	 "\nSKU SUMMARY"+"\n"+"\n";
							ShareSKUList +=		"Name      Qty         UnitPrice    Price"+"\n";
					}

					
                 }else{
					
					// In the normal report the share text starts with the distributor name when
					// one was filtered on, then a header that matches the mode.
					if(bundle.containsKey("distributor_id") && bundle.getInt("distributor_id") > 0)
						ShareSKUList +=	 "DISTRIBUTOR : "+distributor_name+"\n";
					if (viewMode.equalsIgnoreCase("distributor")) {
						ShareSKUList +=		"  Name                    Qty         Price"+"\n";
					} else{
						ShareSKUList +=		"  Name      Qty         UnitPrice    Price"+"\n";

					}

					eod_header_layout.setVisibility(View.GONE);
					sku_header_layout.setVisibility(View.VISIBLE);

					// Floating actions are cleared and the options menu is enabled, so only the
					// share and download menu entries appear for this report.
					scope.main().clearallfloatingaction();

					setHasOptionsMenu(true);
					SetAdditionalMenuButton();
						
			}
	       
		        // Row lines and the total are appended after the header for both modes, and the
		        // total prints in float string form.
		        ShareSKUList += productData + "\n";
				ShareSKUList += " TOTAL        " + total_amount + "\n";

       }catch(Exception e) { e.printStackTrace();}
		
		// The back callback is registered each time the view is built. From the orders tab it
		// clears the whole back stack and reopens the tab list. Otherwise it removes its own
		// callback before delegating, so the delegated back press does not land in this handler
		// again.
		scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					if (bundle.containsKey("called_from_orderstab")) {
						scope.main().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						scope.main().startChildFragment(new OrdersListTabFragment(), null, false);
					} else {
						scope.main().searchView.setOnSearchClickListener(null);
						scope.main().setOnBackPressed(null,null);
						scope.main().onBackPressed();
					}

				}
				

			}, requireActivity());
		
		
			return mView;
		
	}

	/**
	 * Adds two menu entries to the fragment menu: one shares ShareSKUList and one asks for
	 * confirmation before downloading data.
	 */
	private void SetAdditionalMenuButton() {
		initMenuFragment();
		AddMenuButton("Share SKU List", R.drawable.ic_share_white,
                new SingleClickListener() {

                    @Override
                    public void onClicked(View v) {
                        try {											
                            ShareSKUList();
                            closeMenuFragment();
                        } catch (Exception e) {
                            MainActivity.aLog.error("Monthly Plan Sync Error", e);
                        }
                    }
                });
		
		AddMenuButton("Download SKU Data", R.drawable.ic_download_white,
				new SingleClickListener() {

					@Override
					public void onClicked(View v) {
						try {

							// Nothing is downloaded unless the user answers Yes. No simply
							// dismisses the dialog.
							ShowCustomAlertDialog(getActivity(), "Download", "Are Sure You want to Download SKU Data?",
									false, "Yes", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											DowloadSKUData();
										}
									}, "No", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							closeMenuFragment();
						} catch (Exception e) {
							MainActivity.aLog.error("Error Could Not Switch Account", e);
						}
					}
				});

	}

	/**
	 * Before showing the popup, the current user must have at least one beat activity or
	 * non-cancelled order today. The user must also have an employee row; when none exists and
	 * there is activity, nothing is shown at all.
	 */
	public void showMarkEODClosingAttendancePopup(Context context) throws Exception{
		final Context mcontext = context;
        List<OEDataRow> empLst = new HrEmployeeDB(mcontext)
                .select("user_id = ?", new String[]{""+OEUser.current(mcontext).getUserId()});
		List<OEDataRow> ordersLst = new OrdersDB(mcontext)
				.select(" user_id = ? AND  strftime('%Y-%m-%d',date_order) = ? AND state != 'cancel' ",
				new String[]{""+OEUser.current(mcontext).getUserId(),""+ OEDate.getDay()});
		List<OEDataRow> beatActivityLst=new BeatOrdersDB(mcontext)
				.select(" salesman_id = ? AND  strftime('%Y-%m-%d',device_time) = ? ",
				new String[]{""+OEUser.current(mcontext).getUserId(),""+OEDate.getDay()});
		
		if(beatActivityLst.size() <= 0 && ordersLst.size() <= 0){
			ShowAlertDialog(mContext, "No EOD Data!",
					"Please Do Minimum One activity or Order For Sending EOD...!");
		}else if(empLst.size() > 0){
			final int employee_id = empLst.get(0).getInt("id");
			// Today's check-ins that already have a check-out. If any exist, the popup wording
			// switches to updating an existing EOD.
			List<OEDataRow> attendanceLst = new HrAttendanceDB(mcontext)
					.select(" employee_id = ? AND  strftime('%Y-%m-%d',check_in) = ?  AND check_out != '' AND check_out is not 'null' ",
							new String[]{""+employee_id,""+OEDate.getDay()});
			// Every check-in of today for this employee. Yes updates the first one.
			final List<OEDataRow> hrAttLst = new HrAttendanceDB(mcontext)
					.select(" employee_id = ? AND  strftime('%Y-%m-%d',check_in)    = ?  ",
							new String[]{""+employee_id,""+OEDate.getDay()});
			
			LayoutInflater inflater = (LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = inflater.inflate(R.layout.mark_attendance_eod_alert_dialog, null);

			TextView markattUIAlertTitle = (TextView) popupView.findViewById(R.id.newui_alert_title);
			TextView markattUIAlertContent = (TextView) popupView.findViewById(R.id.newui_alert_content);
			Button markattUIAlertYes = (Button) popupView.findViewById(R.id.btn_yes);
			Button markattUIAlertNo = (Button) popupView.findViewById(R.id.btn_no);
			TextView attDate = (TextView) popupView.findViewById(R.id.mark_attendance_date);
			attDate.setText(OEDate.getDisplayDay(OEDate.getDate()));
			
			final PopupWindow pw = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			if(attendanceLst.size() > 0){
				markattUIAlertTitle.setText("EOD ALREADY MARKED");
				markattUIAlertContent.setText("Do You Want To Update EOD Again?");
			}
				markattUIAlertYes.setOnClickListener(new SingleClickListener() {

				@Override
				public void onClicked(View v) throws Exception {

					HrAttendanceDB hrAttendanceDB = new HrAttendanceDB(mcontext);
					OEValues checkOut = new OEValues();
					// The check-out time is stored in UTC with comment "EOD". The "Beat" action
					// reason is attached when that reason exists locally.
					checkOut.put("check_out",OEDate.getUTCDate());
					checkOut.put("employee_id",employee_id);
					checkOut.put("comment","EOD");

					List<OEDataRow> hrActionReasonLst = new HrActionReasonDB(mcontext)
							.selectRaw("name = 'Beat'");
					if (hrActionReasonLst.size() > 0) {
						checkOut.put("action_desc", hrActionReasonLst.get(0).getInt("id"));
					}
					// The attendance row is only updated when the attendance feature is installed
					// and a check-in exists for today.
					if (ModulesConfig.IsInstalled("feature_mark_attendance", mcontext)) {
						if(hrAttLst.size() == 0) {
							ShowAlertDialog(mContext, "Mark Attendance!",
									"Please Mark Attendance Before sending EOD...!");
						}else{
							hrAttendanceDB.update(checkOut,hrAttLst.get(0).getInt("id"));
						}
					}

					// The background task syncs officer tracking, marks every schedule of the user
					// whose date contains today's day string as eod, pushes pending schedule
					// changes, uploads attendance, and finally broadcasts SYNC_FINISH with a
					// completion message.
					BaseFragment.PerformBackGroundTask(mcontext, "Syncing EOD Closing ", new Callable<String>() {
						@Override
						public String call() throws Exception {
							SalesOfficerTrackService.performSync(mcontext);
							BeatScheduleDB beatscheduledb = new BeatScheduleDB(mcontext);
							List<OEDataRow> schedulelst = beatscheduledb.selectRaw("salesman_id = " + OEUser.current(mcontext).getUserId() + " and schedule_date LIKE '%"+OEDate.getDayBefore(0)+"%'" );
							if(schedulelst.size() > 0){

								OEValues val = new OEValues();
								val.put("eod",true);
								for(OEDataRow scdl: schedulelst){
									beatscheduledb.update(val, scdl.getInt("id"));
								}

							}
							OEHelper ope = beatscheduledb.getOEInstance();
							JSONObject upload_values = beatscheduledb.SelectForUpload();
							if (upload_values != null) {
								ope.PushToServer(upload_values);
							}

							HrAttendanceService.UploadAttendance(mContext);

							Intent eodClosedSyncFinish = new Intent(
									"com.renroza.salesdiary.SYNC_FINISH");
							eodClosedSyncFinish.setPackage(mcontext
									.getPackageName());
							eodClosedSyncFinish.putExtra("status", "Mark EOD Complete");
							mcontext.sendBroadcast(eodClosedSyncFinish);
							return null;
						}
					});
					// The dim is cleared and the popup closed before offering to share the EOD
					// text built in onCreateView.
					new AppScope(mcontext).main().mainframe.getForeground().setAlpha(0);
					pw.dismiss();
					ShareEODSKUList();
				}
			});
			// No only closes the popup and clears the dim; nothing is written.
			markattUIAlertNo.setOnClickListener(new SingleClickListener() {
				@Override
				public void onClicked(View v) {
					new AppScope(mcontext).main().mainframe.getForeground().setAlpha(0);
					pw.dismiss();
				}
			});

			// Dismissing by touch or back also clears the dim, so the screen is never left
			// darkened.
			pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					new AppScope(mcontext).main().mainframe.getForeground().setAlpha(0);
				}
			});
			pw.setFocusable(true);
			// The main frame is dimmed to alpha 220 while the popup is shown. The Yes, No and
			// dismiss paths each reset it to 0.
			new AppScope(mcontext).main().mainframe.getForeground().setAlpha(220);
			pw.showAtLocation(new AppScope(mcontext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
		}
	}
	
	/**
	 * Does nothing when the text is empty. After sending the share intent it records a Share beat
	 * activity through CreateShareActivity.
	 */
	void ShareSKUList(){
		
          if (ShareSKUList.length() >= 1 ) {

			ShowCustomAlertDialog(getActivity(), "Sharing", "Are Sure You want to share SKU List?",
					false, "Yes", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							Intent shareIntent = new Intent();
							shareIntent.setAction(Intent.ACTION_SEND);
							shareIntent.putExtra(Intent.EXTRA_TEXT, ShareSKUList);
							shareIntent.setType("text/plain");
							startActivity(shareIntent);
							CreateShareActivity();
						}
					}, "No", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			
		}
		
		
	}

	/**
	 * Same confirmation and intent as ShareSKUList, but it records no beat activity.
	 */
	void ShareEODSKUList() {

		if (ShareSKUList.length() >= 1 ) {

			ShowCustomAlertDialog(getActivity(), "SHARE EOD", "Are you sure you want to share EOD Report?",
					false, "Yes", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							Intent shareIntent = new Intent();
							shareIntent.setAction(Intent.ACTION_SEND);
							shareIntent.putExtra(Intent.EXTRA_TEXT, ShareSKUList);
							shareIntent.setType("text/plain");
							startActivity(shareIntent);
						}
					}, "No", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

		}
	}
	
	/**
	 * Downloads order data for the current arguments, rebuilds the view so the new rows are
	 * queried, and then broadcasts SYNC_FINISH with a completion status.
	 */
	void DowloadSKUData(){
            BaseFragment.PerformAsyncTask(getActivity(), "Downloading SKU Data . . .",
                    new Callable<String>() {

                        @Override
                        public String call() throws Exception {
                        
                        OrdersDB.DownloadOrderForSKUReport(mContext,bundle);                    		
                        RefreshPage();
                        return "success";
                    }
                }, new Callable<String>() {

                    @Override
                    public String call() {

                        Intent syncFinish = new Intent(
                                "com.renroza.salesdiary.SYNC_FINISH");
                        syncFinish.setPackage(getActivity().getPackageName());
                        syncFinish.putExtra("status", "Download SKU Data Complete . . .");
                        getActivity().sendBroadcast(syncFinish);
                        return null;
                    }
                });
	
	}
	
	/**
	 * Detaching and reattaching destroys and recreates the view, which runs onCreateView and every
	 * query again. commitNow makes each step complete before the next one starts.
	 */
	private void RefreshPage ()
	{
		getActivity().getSupportFragmentManager().beginTransaction().detach(this).commitNow();
		getActivity().getSupportFragmentManager().beginTransaction().attach(this).commitNow();
	}
	
	  /**
	   * Refreshes on each sync-finish notification, so downloaded or synced rows appear.
	   */
	  public void raiseSyncFinish(Context context, Intent intent) {
	        // Refresh SKU List
	        RefreshPage();
	  }

	/**
	 * Builds a calendar set to the first day of the current month at 06:00. The loop compares the
	 * calendar month with month + 1, so December's value 11 compares with 12.
	 */
	private LinkedHashMap<String, List<OEDataRow>> getTotalSKUOrderAmount()  throws Exception{
		LinkedHashMap<String, List<OEDataRow>> beats = new LinkedHashMap<String, List<OEDataRow>>();
		int month;

		Calendar calendar = Calendar.getInstance();
		
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 6);
		calendar.clear(Calendar.MINUTE);
		calendar.clear(Calendar.SECOND);
		calendar.clear(Calendar.MILLISECOND);
		month = calendar.get(Calendar.MONTH);

		month += 1;

		new BeatScheduleDB(mContext);

		// StartDate is that first-of-month instant, formatted by OEDate.getDay.
		StartDate = OEDate.getDay(calendar.getTime());
		while (calendar.get(Calendar.MONTH) < month) {
			OEDate.getDay(calendar.getTime());
			EndDate = OEDate.getDay(calendar.getTime());
		}
		total_sku_order_amount.setText("");
		return beats;	
	}

	
	/**
	 * Records a Share activity from the first of today's orders by any user. It only proceeds when
	 * a "Share" activity type exists and that order has a distributor. The distributor id is
	 * stored as retailer_id, and the beat plan and schedule ids are copied only when they are
	 * positive.
	 */
	private void CreateShareActivity() {
		
		try {
			BeatOrdersDB beatActivityDB = new BeatOrdersDB(getActivity());
			OrdersDB ordersDB = new OrdersDB(getActivity());
			OEValues values = beatActivityDB.GetLocation();

			values.put("day",OEDate.getLocalDay());
			List<OEDataRow> order = ordersDB.select("strftime('%Y-%m-%d',date_order) = ?", new String[] {""+OEDate.getDay()});

			List<OEDataRow> actionType = new BeatActivityTypeDB(getActivity()).select("name like ?", new String[] { "Share" });

			if(order.size() > 0) {

				if(order.get(0) != null) {

					if (actionType.size() > 0) {

						if (order.get(0).getM2ORecord("distributor_id").getID() > 0) {

							if (order.get(0).getM2ORecord("beat_plan_id").getID() > 0) {
								values.put("beat_plan_id", order.get(0).getM2ORecord("beat_plan_id").getID());
							}
							if (order.get(0).getM2ORecord("schedule_id").getID() > 0) {
								values.put("beat_schedule_id", order.get(0).getM2ORecord("schedule_id").getID());
							}
							if (order.get(0).getM2ORecord("distributor_id").getID() > 0) {
								values.put("retailer_id", order.get(0).getM2ORecord("distributor_id").getID());
							}

								values.put("comments", "SKU Share");

							values.put("salesman_id", OEUser.current(getActivity()).getUserId());

							if (actionType.size() == 0) {
								aLog.error("Beat Activity Create Not Found in Master");
								return;
							}

							if (actionType.get(0) != null) {
								if (actionType.get(0).getInt("id") != null) {
									values.put("type_id", actionType.get(0).getInt("id"));
								}
							}

							// The local row is created first, and its id is kept in
							// share_actvivity_id. The async task then syncs activities and
							// broadcasts SYNC_FINISH.
							long id = beatActivityDB.create(values);
							share_actvivity_id = (int) id;

							BaseFragment.PerformAsyncTask(getActivity(), "Syncing Activities",new Callable<String>() {

								@Override
								public String call() {

									BeatOrdersService.performSyncData(getActivity());

									Intent syncFinish = new Intent(
											"com.renroza.salesdiary.SYNC_FINISH");
									syncFinish.setPackage(getActivity().getPackageName());
									syncFinish.putExtra("status", "Activity Sync Complete");
									getActivity().sendBroadcast(syncFinish);
									return null;
								}
							});

						}
					}
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Draws a name, a value text and a horizontal bar into the given container. The bar counts as
	 * on track when achieved is strictly above (target / textheight) * backheight, using integer
	 * division. For example, with target 5000 and both factors 1, achieved 5200 gives the green
	 * drawable and 5000 gives the red one.
	 */
	private ProgressBar ShowProgressBar(int target, int achieved, LinearLayout memberprogressbar, String memberName,int textheight, int backheight, String mode, int paddingLeft, int paddingTop,int paddingRight, int paddingBottom, int fontSize)
	  {
		    boolean onTrack = false;
	    	int color;

	    	if (achieved > ((target / textheight) * backheight)) {
	    		color = (Color.parseColor("#4BCFBE"));
	    		onTrack=true;
	    	}
	    	else {
	    		color = (Color.parseColor("#FE6D4B"));
	    	}
	    	
	        LinearLayout.LayoutParams targetname = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
	                );
	        targetname.weight = 1;
	        targetname.gravity = Gravity.CENTER;
	        
	        LinearLayout progressbar = new LinearLayout(mContext);
	        progressbar.setOrientation(LinearLayout.VERTICAL);
	        progressbar.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	        progressbar.setGravity(Gravity.CENTER);
	        
	        
	        RelativeLayout member = new RelativeLayout(mContext);
	        member.setPadding(0, 10, 0, 10);
	        
	        
	        
	        TextView targetName = new TextView(mContext);
	        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	        targetName.setLayoutParams(params1);
	        targetName.setText(memberName + " ");
	        targetName.setPadding(0, 5, 0, 5);
	        targetName.setTextColor(Color.parseColor("#394751"));
	        targetName.setTextSize(fontSize);
	        targetName.setTypeface(null, Typeface.BOLD);
	        member.addView(targetName, params1);
	        
	         TextView targetremain = new TextView(mContext);
		       
		        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
		                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params2.addRule(RelativeLayout.RIGHT_OF,targetremain.getId());
		       
		        // Percentage uses integer arithmetic, so 1200 of 5000 gives 1200*100/5000 = 24%. A
		        // zero target throws ArithmeticException, which is caught and shows "-".
		        if (mode == "PCT") {
	        		try
	        		{
	        			int pct = Math.round(achieved*100/target);
	        			targetremain.setText(pct + "%");
	        		}
	        		catch (Exception ex)
	        		{
	        			targetremain.setText("-");
	        		}
	        	} else {
		        	targetremain.setText(achieved + "/" + target);
	        	}
		        targetremain.setPadding(0, 5, 0, 5);
		        targetremain.setTextColor(color);
		        targetremain.setTextSize(16);
		        targetremain.setTypeface(null, Typeface.BOLD);
		        member.addView(targetremain, params2);
	        
	        ProgressBar progress  = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
	        // With no target the maximum becomes achieved, so the bar is full. For example, target
	        // 0 with achieved 300 gives max 300 and progress 300.
	        if (target == 0) {
	           progress.setMax(achieved);
	        } else {
		       progress.setMax(target);
	        }
	        if (onTrack) {
		       progress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progressbar));
	        }else{
		       progress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progressbar_red));
	        }

	       progress.setProgress(achieved);
	       // The tint only applies to the indeterminate drawable. The determinate look comes from
	       // the progressbar or progressbar_red drawable chosen above.
	       progress.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
	        progressbar.addView(member);
	        progressbar.addView(progress, targetname);
	        memberprogressbar.addView(progressbar);
	        
	        return progress;
	  }

	/**
	 * The fixed title shown unless a view_title argument replaces it in onCreateView.
	 */
	@Override
	protected String setFragmentTitle() {
		return "SKU REPORT";
	}


}

/*
 * Shows one salesman's activity rows for a beat schedule in an expandable list, downloading them
 * from the server when the local table has none. The fragment also offers menu actions to download
 * again, open the track map, open an SKU report and share a text summary. onCreateView reads
 * beat_schedule_id and salesman_id from the fragment arguments into fields. The menu listeners,
 * the FetchOrderHistory task and ShareDetails all share those fields along with ordersList and
 * beatHistoryAdapter, and each download or sync reloads ordersList and builds a new adapter once
 * its background work ends.
 */
package com.renroza.salesdiary.monthlyplan;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatHistoryAdapter;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.mapping.TrackList;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.SkuReport;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SalesTeamActivityPage extends BaseFragment{
	
	/**
	 * Activity rows for the current schedule; after each download it is replaced as a whole, never
	 * merged. It stays null if the first query in onCreateView throws.
	 */
	public List<OEDataRow> ordersList=null; 
	View mView=null;
	ExpandableListView listview;
	Context mContext;
	BeatHistoryAdapter beatHistoryAdapter;
	String devicetime="";
	OEUser userdata=null;
	Dialog shareDialog;
	String ShareString="";
	/**
	 * Read from the arguments; when it is 0 the SKU report button is not added.
	 */
	private int beatscheduleid=0;
	/**
	 * Group whose child rows ShareDetails summarises; reset to null on each onCreateView and set
	 * by the Share Activity button.
	 */
	private OEGroup lastopenedgroup=null;
	Bundle bundle;
	OEDataRow salesman;
	/**
	 * Both ids are taken from the first activity row each time the map is requested.
	 */
	private int beat_plan_id=0;
	private int track_id=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=getActivity();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		userdata = OEUser.current(getActivity());
		mView=inflater.inflate(R.layout.order_history, container,false);
		listview=(ExpandableListView)mView.findViewById(R.id.order_history_listview);

		bundle=getArguments();
		lastopenedgroup=null;
		// Arguments must be set: a null bundle throws here, outside the try. A missing key gives
		// 0.
		beatscheduleid=bundle.getInt("beat_schedule_id");
			try {
				// Newest first by device_time; the schedule id is concatenated straight into the
				// raw where clause.
				ordersList=db(getActivity()).selectRaw("beat_schedule_id ="+beatscheduleid, "ORDER BY device_time DESC");
				// With no local rows a download starts, and its onPostExecute sets the adapter, so
				// the list fills in later.
				if(ordersList.size()<1){
					Toast.makeText(getActivity(), "Downloading Sales Activty", Toast.LENGTH_SHORT).show();
					new FetchOrderHistory(getActivity()).execute();

				}
				// With zero rows no adapter is set here and the list stays empty until the
				// download finishes.
				if(ordersList.size()>0){
					beatHistoryAdapter=new BeatHistoryAdapter(mContext, "device_time", db(mContext), ordersList,Color.GREEN);
					listview.setAdapter(beatHistoryAdapter);
				}

				setHasOptionsMenu(true);
				SetAdditionalMenuButton();
				SetupMenuButton();

				// If this lookup throws, the title is not set and salesman stays null, which sends
				// the SKU report down its team branch.
				salesman=new ResUsersDB(getActivity()).select(bundle.getInt("salesman_id"));
				scope.main().setTitle(salesman.getString("name")+" Activity");
			} catch (Exception e) {
				aLog.error(e);
			}

		return mView;
	}

	private void SetAdditionalMenuButton() {
		initMenuFragment();
			}

	private void SetBeatActivityMenu() {
		
		// The first callable syncs and broadcasts SYNC_FINISH with a status text. The second
		// reloads the list, but its query has no ORDER BY clause, so rows are not sorted by
		// device_time.
		AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener(){

			@Override
			public void onClicked(View v) {
				
				PerformAsyncTask(getActivity(), "Syncing Activities", new Callable<String>() {
					
					@Override
					public String call() {
						BeatOrdersService.performSyncData(getActivity());
						Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
						i.putExtra("status", "Activity Sync Complete");
						getActivity().sendBroadcast(i);
						
						return null;
					}
				}, new Callable<String>() {
					
					@Override
					public String call() throws Exception {
						ordersList=db(mContext).selectRaw("beat_schedule_id ="+beatscheduleid);
						beatHistoryAdapter=new BeatHistoryAdapter(mContext, "device_time", db(mContext), ordersList,Color.GREEN);
						listview.setAdapter(beatHistoryAdapter);
						return null;
					}
				});
				
			
				closeMenuFragment();
				
			}
		});
		
		
		AddMenuButton("Share Beat History", R.drawable.ic_share_white, new SingleClickListener(){

			@Override
			public void onClicked(View v) {
				// Needs a group chosen beforehand; without one the user only gets a toast.
				if(lastopenedgroup!=null){
					ShareDetails("Beat History for "+lastopenedgroup.getName());
				}
				else{
					Toast.makeText(getActivity(), "Select what you want to share", Toast.LENGTH_SHORT).show();
				}
				closeMenuFragment();
			}});
		
	}
	private void SetupMenuButton() {
		initMenuFragment();
		AddMenuButton("Download Sales Activity", R.drawable.ic_download_white, new SingleClickListener(){

			@Override
			public void onClicked(View arg0) {
				new FetchOrderHistory(getActivity()).execute();
				closeMenuFragment();
			}

		});
		
		
		AddMenuButton(" Track Map View", R.drawable.ic_map_white, new SingleClickListener(){
			List<OEDataRow> tracks=new ArrayList<OEDataRow>();
			@Override
			public void onClicked(View v) {
				try {
					if(ordersList.size()>0){
						track_id=0;
						beat_plan_id=0;
						// Only the first row's track and beat plan ids are used. After a sorted
						// load this is the newest activity.
						track_id=ordersList.get(0).getM2ORecord("track_id").getID();
						beat_plan_id=ordersList.get(0).getM2ORecord("beat_plan_id").getID();
						TrackList.FetchAndShowTrack(getActivity(), track_id, beat_plan_id);
					}else{
						// With no rows the user is told to download activity first.
						ShowAlertDialog(getActivity(), "No Activity ", "Kindly Download Activity");
					}
					closeMenuFragment();
				} catch (Exception e) {
					aLog.error(e);
				}
			}
		});

		if(beatscheduleid!=0) {
			AddMenuButton("View by SKU", R.drawable.ic_excel, new SingleClickListener() {

                @Override
                public void onClicked(View v) {
                    Bundle b = new Bundle();
					if(bundle.containsKey("schedule_date")&&bundle.getString("schedule_date")!=null){
						b.putString("schedule_date",bundle.getString("schedule_date"));
					}
					// With a known salesman the report is filtered to that salesman; otherwise it
					// uses the current user's default team for the same schedule.
					if(salesman!=null&&salesman.getInt("id")>0){
	                	b.putInt("schedule_id",beatscheduleid);
	                	b.putInt("salesman_id",salesman.getInt("id"));
	                }else{
	                	b.putInt("schedule_id",beatscheduleid);					
						b.putInt("team_id", OEUser.current(getContext()).getDefaultTeam());
	                }
                    scope.main().startChildFragment(new SkuReport(), b, true);
                    closeMenuFragment();
                }
            });
		}
		
		AddMenuButton("Share Activity", R.drawable.ic_share_white, new SingleClickListener(){

			@Override
			public void onClicked(View v) {
				
				
				// Always shares the adapter's first group. Nothing happens when there is no
				// adapter or it has no groups.
				if(beatHistoryAdapter!=null&&beatHistoryAdapter.getListgroups().size()>0){
					lastopenedgroup=beatHistoryAdapter.getListgroups().get(0);
					ShareDetails("Beat History for "+lastopenedgroup.getName());
				}
				
			}});
		

	}

	
	
	/**
	 * The first callable builds ShareString and the second sends it as plain text. lastopenedgroup
	 * must be non-null, and both callers check this.
	 */
	private void ShareDetails(final String Title) {
			PerformAsyncTask(getActivity(), "Generating Data for Share . . .", new Callable<String>() {
				
				@Override
				public String call() throws Exception {
					ShareString=Title;
					float total_price=0; 
					List<OEDataRow> groupitems=lastopenedgroup.get_childRows();
					try {
						// Route and zone come from the first row's beat plan and are skipped when
						// they read "undefined". Any failure here, such as an empty group, is
						// printed, and the header then keeps only the title.
						String Route = groupitems.get(0).getM2ORecord("beat_plan_id").browse().getString("name");
						String Zone =groupitems.get(0).getM2ORecord("beat_plan_id").browse().getM2ORecordValue("zone_id","name");
						if(!Route.equalsIgnoreCase("undefined")){
							ShareString=ShareString.concat("\n"+Route);
						}
						if(!Zone.equalsIgnoreCase("undefined")){
							ShareString=ShareString.concat("-"+Zone);
						}
					}catch (Exception e){
						e.printStackTrace();
					}


					for (OEDataRow act : groupitems) {
						String actType="";
						// A type_id value of "false" or "null" is treated as unset, so
						// comment_type is used as the label instead.
						if (!act.getM2ORecord("type_id").getValue().equalsIgnoreCase("false")&&
								!act.getM2ORecord("type_id").getValue().equalsIgnoreCase("null")) {
							actType=act.getM2ORecord("type_id").browse().getString("name");
						}else{
							actType=act.getString("comment_type");
						}
						ShareString=ShareString.concat("\n\n"+act.getString("retailer_name")+" - "+actType);
						
						
						// Only Order activities list products; other types append their comment.
						if(actType.equalsIgnoreCase("Order")){
							
							List<OEDataRow> odr = new OrdersDB(getActivity()).select("activity_id = ? ", new String[]{act.getInt("id")+""});
							db(mContext);
							List<?> order_ids = OEDatabase.getSyncedIds(odr);
							// Synced order ids are joined for the IN clause. List.toString gives
							// "[3, 7]", which becomes "3, 7".
							List<OEDataRow> act_items= new OrderItemDB(getActivity()).selectRaw(" order_id in ("+order_ids.toString().replace("[", "").replace("]", "")+")");
							
							
							for (OEDataRow prod : act_items) {

								String ProdCode="";
								//check for free of cost product
								if(prod.getBoolean("foc")){
									for (OEDataRow prodornew : act_items) {
										if(prod.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(
												prodornew.getM2ORecord("product_id").getValue())){
											ProdCode=OEM2ORecord.CheckMany2OneFieldData(prodornew, "product_id", "default_code");
											break;
										}
									}
								}else{
									if(prod.hasField("type")) {
										// A damaged line shows the code of its own foc_product_id.
										if (prod.getString("type").equalsIgnoreCase("damaged")) {
											if (prod.hasField("foc_product_id")) {
												if(prod.getM2ORecord("foc_product_id").getValue()!=null){
													ProdCode = OEM2ORecord.CheckMany2OneFieldData(prod, "foc_product_id", "default_code");
												}
											}
										}
									}
								}
								String FocCode=ProdCode;
								
								// For example, code "A1" with FOC code "B2" prints as "A1 (B2)".
								if(ProdCode.equalsIgnoreCase("")){
									ProdCode=OEM2ORecord.CheckMany2OneFieldData(prod, "product_id", "default_code");
								}else{
									ProdCode= OEM2ORecord.CheckMany2OneFieldData(prod, "product_id", "default_code")+" ("+ProdCode+")";
								}
								ShareString=ShareString.concat("\n");
								// The feature flags choose the layout: code only; code and name on
								// one line; name alone on a new line with any FOC code. With
								// neither flag set, the code is still printed.
								if(ModulesConfig.IsInstalled("feature_print_product_code", mContext)){
									ShareString=ShareString.concat(ProdCode);
								}
								if(ModulesConfig.IsInstalled("feature_print_product_name", mContext)){
									if(ModulesConfig.IsInstalled("feature_print_product_code", mContext)){
										ShareString=ShareString.concat(" "+OEM2ORecord.CheckMany2OneFieldData(prod, "product_id", "name"));
									}
									else{
										if(FocCode.equalsIgnoreCase("")){
											ShareString=ShareString.concat("\n"+OEM2ORecord.CheckMany2OneFieldData(prod, "product_id", "name"));
										}else{
											ShareString=ShareString.concat("\n"+OEM2ORecord.CheckMany2OneFieldData(prod, "product_id", "name")+" ("+FocCode+")");
										}

									}
									
								}

								if(!ModulesConfig.IsInstalled("feature_print_product_name", mContext)&&  //if name and code is not available
										!ModulesConfig.IsInstalled("feature_print_product_code", mContext)){
									ShareString=ShareString.concat(ProdCode);
								}

								// Appends "-qty-uom-value", where value is qty times unit price
								// rounded by MathHelper.roundFloat. For example, 3 × 12.5 gives
								// "-3-uom-37.5".
								ShareString=ShareString.concat("-"+prod.getInt("product_uom_qty")+"-"+
										OEM2ORecord.CheckMany2OneFieldData(prod, "product_uom")+"-"+
										MathHelper.roundFloat(prod.getInt("product_uom_qty")*prod.getFloat("price_unit")));
								
								// Sums line values across every Order activity in the group to
								// give the grand total.
								total_price=total_price+MathHelper.roundFloat(prod.getInt("product_uom_qty")*prod.getFloat("price_unit"));
							}
							
							// "Total Value" prints the activity's comments field, not the sum just
							// computed.
							ShareString=ShareString.concat("\nTotal Value - "+act.getString("comments"));
							
						}else{
							// Empty comments and the text "false" are left out.
							if(!act.getString("comments").equalsIgnoreCase("")&&
									!act.getString("comments").equalsIgnoreCase("false")){
								ShareString=ShareString.concat("\nComment - "+act.getString("comments"));
							}
						}
						
					}
					
					ShareString=ShareString.concat("\n\nGrand Total - "+MathHelper.roundFloat(total_price));
					
					return null;
				}
			}, new Callable<String>() {
				
				@Override
				public String call() {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, ShareString);
					sendIntent.setType("text/plain");
					// Starts ACTION_SEND directly, without wrapping it in a chooser.
					startActivity(sendIntent);
					return null;
				}
			});
		
	}



	@Override
	public Object databaseHelper(Context context) throws Exception {
		return new BeatOrdersDB(context);
	}

	@Override
	public List<DrawerItem> drawerMenus(Context context) {
		return null;
	}

	@Override
	protected String setFragmentTitle() {
		return "Order History";
	}
	
	/**
	 * Downloads the team's activity for the current schedule behind a progress dialog, then
	 * reloads the list in the same newest-first order as onCreateView.
	 */
	class FetchOrderHistory extends AsyncTask<String, String, String>{
		Context context;
		ProgressDialog pd;

		
		public FetchOrderHistory(Context context) {
			this.context = context;
		}
		
		
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(context);
			pd.setTitle("Order History");
			pd.setMessage("Fetching . . .");
			pd.show();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			try {
				// Reads beatscheduleid when the task runs. A failure is only logged, and
				// onPostExecute still reloads whatever rows are stored locally.
				BeatOrdersService.performSyncTeamActivity(context, beatscheduleid);
			} catch (Exception e) {
				aLog.error(e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			// The dialog is dismissed before the reload, so it closes even when the reload throws.
			pd.dismiss();
			super.onPostExecute(result);
			try {
				ordersList=db(mContext).selectRaw("beat_schedule_id ="+beatscheduleid, "ORDER BY device_time DESC");
				beatHistoryAdapter=new BeatHistoryAdapter(mContext, "device_time", db(mContext), ordersList,Color.GREEN);
				listview.setAdapter(beatHistoryAdapter);					

			} catch (Exception e) {
				aLog.error(e);
			}
		}

	}
	
}

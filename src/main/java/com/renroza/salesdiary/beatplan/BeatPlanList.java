/*
 * Lists beat plans from the local database for a territory, a salesman, the distributor's
 * territories or the user's team, and dresses each row with sync state, retailer count and figures
 * fetched from the server. loaddata picks the rows from the fragment arguments and module flags,
 * then fetch_beatplan_data asks the server once for sales, three-month and schedule arrays keyed
 * by beat_plan_id, which CreateListItemView searches for each row it draws. One menu action runs
 * the beat plan sync and broadcasts completion. The other also refetches changed beats, their
 * retailer links and missing partners in batches of 40, then reloads through raiseSyncFinish.
 * Tapping an active row with sync_status 0 opens its retailer list.
 */
package com.renroza.salesdiary.beatplan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.products.ProductMapDB;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeatPlanList extends BaseListFragment {
	public static final BaseLogger aLog = BaseLogger.getLogger(BeatPlanList.class);
	public static final String TAG = "BeatPlanList";

	/**
	 * Fragment arguments; a territory_id key, else a member_id key, decides which rows loaddata
	 * selects.
	 */
	Bundle bundle;
	/**
	 * Set by fetch_beatplan_data from the server reply and read by CreateListItemView; each array
	 * holds objects carrying a beat_plan_id. A null sales_data hides the figures panel and
	 * triggers the connection toast.
	 */
	JSONArray sales_data = null, schedule_data = null, sales_data_3month = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.scope = new AppScope(getActivity());
        bundle = getArguments();
        setSyncFalse();
		setHasOptionsMenu(true);
	}

	@Override
	public String setFragmentTitle() {
		return "Beat Plan";
	}

	@Override
	public Object databaseHelper(Context context) throws Exception {
		return new BeatPlanDB(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		scope.main().setTitle(setFragmentTitle());
		try {
			// Fills mRecordsList and starts the background fetch before the base view is built; a
			// failure only shows a toast, so the page still opens.
			loaddata();
		}catch (Exception e){
			e.printStackTrace();
			Toast.makeText(getActivity(), "Failed to Load Beat Data", Toast.LENGTH_SHORT).show();
		}
		setHasOptionsMenu(true);
		// Search matches on the beat name, salesman and territory columns.
		AllowMultipleSearch(true, "Search Name", Arrays.asList(new String[] { "name","salesman_id","territory_id" }));
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		SetAdditionalMenuButton();
		return rootView;
	}

	private void SetAdditionalMenuButton() {
		initMenuFragment();
		AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
			@Override
			public void onClicked(View view) {
				try {
					// PerformPageSync only queues an async task, so the menu closes at once rather
					// than after the sync.
					PerformPageSync(getActivity());
					closeMenuFragment();
				} catch (Exception ex) {
					MainActivity.aLog.error("Beat Plan Sync Error", ex);
				}
			}
		});

		AddMenuButton("Download All Routes", R.drawable.ic_download_white, new SingleClickListener() {
			@Override
			public void onClicked(View view) {
				try {
					DownloadAllBeats(getActivity());
					closeMenuFragment();
				} catch (Exception ex) {
					MainActivity.aLog.error("Beat Plan Download Error", ex);
				}
			}
		});

		// Creation is offered only when the feature_create_beatplan module flag is on.
		if(ModulesConfig.IsInstalled("feature_create_beatplan",getActivity())) {
			AddMenuButton("Create New Beat", R.drawable.ic_add_white, new SingleClickListener() {
				@Override
				public void onClicked(View view) {
					try {
						Bundle bundle = new Bundle();
						bundle.putInt("territory_id",0);
						bundle.putInt("user_id",0);
						bundle.putInt("beat_id",0);
						// Opens the details screen with territory, user and beat ids all 0.
						scope.main().startDetailFragment(new BeatPlanDetails(),bundle);
						closeMenuFragment();
					} catch (Exception ex) {
						MainActivity.aLog.error("Beat Plan Create Sync Error", ex);
					}
				}
			});
		}
	}

	public static int UpdatedRecords = 0;
	/**
	 * beat_plan_ids holds the ids from getSyncedIds; updated_beat_ids collects the beats whose
	 * retailer links DownloadAllBeats must pull again, and is filled inside the pull callbacks.
	 */
	List<Object> beat_plan_ids;
	List<Object> updated_beat_ids;
	/**
	 * In the background: syncs beat plans, marks which synced beats need their retailer links
	 * refetched, refetches those links, downloads partners the links point to but the local
	 * database lacks, then syncs product maps and outlet change requests. The finish callback
	 * reloads the list through raiseSyncFinish.
	 */
	private void DownloadAllBeats(Context mContext) {
		BaseFragment.PerformAsyncTask(getActivity(), "Downloading All Beat Plans . . .", new Callable<String>() {
			@Override
			public String call() throws Exception {
				// Runs the same beat plan sync as the Sync button before any beat is checked.
				BeatPlanService.performSyncData(mContext);
				try {
					beat_plan_ids = new ArrayList<>();
					updated_beat_ids = new ArrayList<>();
					beat_plan_ids = db(getActivity()).getSyncedIds();
					if(beat_plan_ids.size()>0){
						BeatPlanDB db=new BeatPlanDB(mContext);
						for(Object beatId : beat_plan_ids){
							int currentbeat = (Integer) beatId;
							OEDataRow beatdata =  db.select(currentbeat);
							// A synced id with no local row is refetched without asking the
							// server.
							if(beatdata == null){
								updated_beat_ids.add(currentbeat);
							}
							else{ 
								ODomain domain1= new ODomain();
								domain1.add("id","=",currentbeat);
								// Pulls only this beat's server record; the callback compares it
								// with the local row held in beatdata.
								db.getOEInstance().PullFromServer(domain1,false,new BaseSyncHandleCallBack() {
									@Override
									public boolean SyncHandleCallBack(OdooResult result) {
										try {
											JSONObject syncData = (JSONObject) result.getSyncRecordsJSONArray().get(0);
											// Despite its name, serverWriteDate is the local row's
											// write_date; the server copy comes from syncData, so
											// the beat is marked when the server version is newer.
											Date serverWriteDate = OEDate.convertToDate(beatdata.getString("write_date"));
											if (OEDate.convertToDate(syncData.getString("write_date")).getTime() > serverWriteDate.getTime() ){
												updated_beat_ids.add(currentbeat);
											}
											else if(new BeatPlanRetailerDB(mContext).selectRaw("beat_plan_id ="+currentbeat).size() == 0){
												updated_beat_ids.add(currentbeat);
											}
										    else if (new BeatPlanRetailerDB(mContext).selectRaw("beat_plan_id ="+currentbeat+" AND retailer_id not in(select id from res_retailer)").size() > 0){
												updated_beat_ids.add(currentbeat);
										    }
										} catch (Exception ex) {
											// An empty reply or a bad date throws here, and the
											// beat stays unmarked.
											return false;
										}
										return true;
									}
								});
							}
						}
						BeatPlanRetailerDB bprdb=new BeatPlanRetailerDB(mContext);
						OEHelper bprdbOe = bprdb.getOEInstance();
						ODomain domain1= new ODomain();
						// Only links with a retailer set are pulled for the marked beats.
						domain1.add("beat_plan_id","in",updated_beat_ids);
						domain1.add("retailer_id","!=",null);
						bprdbOe.PullFromServer(domain1, false, new BaseSyncHandleCallBack() {
							@Override
							public boolean SyncHandleCallBack(OdooResult result) {
								// The list is turned into SQL by trimming its brackets, e.g. [3,
								// 7] becomes "beat_plan_id in (3, 7)"; only rows with sync_status
								// 0 and an empty error_status are removed.
								bprdb.RemoveDataRaw("sync_status =0 and error_status='' and beat_plan_id in ("+updated_beat_ids.toString().replace("[","").replace("]","")+")");
								return true;
							}
						});

						RetailerDB retailerDb = new RetailerDB(mContext);
						// After the pull, these are the links of marked beats whose partner has no
						// row in res_retailer.
						List<OEDataRow> BPR_unSyncedData = bprdb.selectRaw("beat_plan_id in ("+updated_beat_ids.toString().replace("[","").replace("]","")+") AND retailer_id not in (select id from res_retailer)");

						List<Integer> retailer_idlist = new ArrayList<>();
						List<Integer> supplier_idlist = new ArrayList<>();
						List<Integer> project_idlist = new ArrayList<>();
						// Sorts the missing partner ids by partner_type; other types are ignored,
						// and a row whose id cannot be parsed is logged and skipped.
						for(OEDataRow row: BPR_unSyncedData) {
							try
							{
								if(row.getString( "partner_type").equalsIgnoreCase("retailer")){
									retailer_idlist.add(Integer.parseInt( row.getM2ORecord("retailer_id").getValue()));
                                }else if(row.getString("partner_type").equalsIgnoreCase("supplier")){
									supplier_idlist.add(Integer.parseInt( row.getM2ORecord("retailer_id").getValue()));
                                }else if(row.getString("partner_type").equalsIgnoreCase("project")){
									project_idlist.add(Integer.parseInt( row.getM2ORecord("retailer_id").getValue()));
                                }

							}
							catch (Exception ex){
								ex.printStackTrace();
							}
						}
						OEHelper retailerDbOE = retailerDb.getOEInstance();
						if(retailerDbOE!=null && retailer_idlist.size()>0)
						{
							// Batches of 40 ids: with 85 ids parts is 2, raised to 3, giving
							// slices 0-40, 40-80 and 80-85; with 30 ids parts is 0, set to 1,
							// giving one slice 0-30.
							int parts = (retailer_idlist.size()/40);
							if(parts>0)
								parts++;
							else
								parts=1;
							for(int i = 0;i<parts;i++)
							{

								ODomain retailerSyncDomain = new ODomain();
								int pstart=i*40;
								List<Integer>partslist=null;
								// More than 40 ids remain from pstart, so a full slice is taken;
								// otherwise the slice ends at the list's end.
								if(retailer_idlist.size()-pstart>40)
								{
									partslist = retailer_idlist.subList(pstart,pstart+40);
								}
								else
								{
									partslist = retailer_idlist.subList(pstart,pstart+(retailer_idlist.size()-pstart));
								}
								retailerSyncDomain.add("id","in",partslist);
								retailerDbOE.PullFromServer(retailerSyncDomain,true);

								// The Integer slice is copied into an ArrayList<Object> for the
								// distributor relation sync of the same retailers.
								ArrayList<Object> resIds = new ArrayList<>(partslist);
								DistributorRetailerRelDB.PerformSync(mContext,resIds);
							}
						}

						// Suppliers are downloaded through DistributorDB, then their distributor
						// relations are synced, in the same batches of 40.
						if(supplier_idlist.size()>0)
						{
							int parts = (supplier_idlist.size()/40);
							if(parts>0)
								parts++;
							else
								parts=1;
							for(int i = 0;i<parts;i++)
							{
								int pstart=i*40;
								List<Integer>partslist=null;
								if(supplier_idlist.size()-pstart>40)
								{
									partslist = supplier_idlist.subList(pstart,pstart+40);
								}
								else
								{
									partslist = supplier_idlist.subList(pstart,pstart+(supplier_idlist.size()-pstart));
								}

								ArrayList<Object> resIds = new ArrayList<>(partslist);
								DistributorDB.DownloadBPRSuppliers(mContext, resIds);

								DistributorRetailerRelDB.PerformSync(mContext,resIds);
							}
						}


						// Projects use the same supplier download but get no relation sync.
						if(project_idlist.size()>0)
						{
							int parts = (project_idlist.size()/40);
							if(parts>0)
								parts++;
							else
								parts=1;
							for(int i = 0;i<parts;i++)
							{
								int pstart=i*40;
								List<Integer>partslist=null;
								if(project_idlist.size()-pstart>40)
								{
									partslist = project_idlist.subList(pstart,pstart+40);
								}
								else
								{
									partslist = project_idlist.subList(pstart,pstart+(project_idlist.size()-pstart));
								}

								ArrayList<Object> resIds = new ArrayList<>(partslist);
								DistributorDB.DownloadBPRSuppliers(mContext, resIds);
							}
						}
					}

					// Sits outside the synced-ids check, so it runs even with no synced beats; an
					// exception earlier in the try skips it.
					ProductMapDB.PerformSyncData(mContext);
					OutletChangeRequestDB.performSyncData(mContext,true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}, new Callable<String>() {
			@Override
			public String call() throws Exception {
				// Reloads rows and server figures once the download finishes.
				raiseSyncFinish(mContext, null);
				return null;
			}
		});
	}

	/**
	 * Picks rows in this order: a territory_id argument, then a member_id argument matched against
	 * salesman_id, then the territories of the distributor or delivery executive user, then the
	 * user's team plans. Only the first three apply the extra filter and require beat_plan_active
	 * 'true'.
	 */
	private void loaddata() {
		String b_query = "";
		if (ModulesConfig.IsInstalled("feature_no_sales", mContext)) {
			// Hides beats with no retailers; retailer_count may be stored as the text 'null' or as
			// NULL, which coalesce turns to 0.
			b_query = b_query + " and retailer_count != 'null' and coalesce(retailer_count,0)  > 0 ";
		}
		if (bundle != null && bundle.containsKey("territory_id")) {
			mRecordsList = db(mContext).selectRaw(" beat_plan_active = 'true' AND territory_id = " + bundle.getInt("territory_id") + " " + b_query);
		} else {
			try {
			    if(bundle != null && bundle.containsKey("member_id")){
			        mRecordsList =  db(mContext).selectRaw("beat_plan_active = 'true' AND salesman_id ="+bundle.getInt("member_id") + " " + b_query);
                }else if (ModulesConfig.IsInstalled("feature_distributor",getActivity())||ModulesConfig.IsInstalled("feature_delivery_executive",getActivity())) {
					List<Object> distributorList = new ResUsersDB(getActivity()).GetDistributorTerritoryIds();
					// Territory ids are joined by trimming the brackets, e.g. [4, 9] gives
					// "territory_id in (4, 9)".
					mRecordsList = db(mContext).selectRaw("beat_plan_active = 'true' AND territory_id in (" + distributorList.toString().replace("[", "").replace("]", "") + ") " + b_query);
				} else {
					mRecordsList = new BeatPlanDB(mContext).getMyTeamBeatPlans();
				}
			} catch (Exception e) {
				// On failure mRecordsList keeps its earlier value, and the fetch below still runs
				// for it.
				aLog.error(e);
			}
		}

		fetch_beatplan_data();
	}

	/**
	 * Fetches the server figures for the listed beats on a background thread, then pushes
	 * mRecordsList to the adapter and warns when no sales data has arrived.
	 */
	public void fetch_beatplan_data() {
		BaseFragment.PerformBackGroundTask(getContext(), "Fetching beat plans", new Callable<String>() {
			@Override
			public String call() throws Exception {

				JSONObject params = new JSONObject();
				ArrayList<Integer> beat_plan_ids = get_beatplan_ids();
			    // With no rows the server is not called and the three arrays keep their earlier
			    // values.
			    if(beat_plan_ids.size() > 0 ){
                    params.put("data",new JSONObject().put("beat_plan_ids",new JSONArray(beat_plan_ids)));
                    // get() blocks this background thread until the server method returns.
                    OdooResult result = new BeatPlanDB(getContext()).callMethod("get_beatplan_data",
                            params, new OdooSyncResponse()).get().result;
                    if (result != null) {
                        try {
                            // Each array is optional; a missing key leaves that field unchanged.
                            if (result.has("sales_data")) {
                                sales_data = result.getJSONArray("sales_data");
                            }
                            if (result.has("schedule_data")) {
                                schedule_data = result.getJSONArray("schedule_data");
                            }
                            if (result.has("sales_data_thr_mnth")) {
                                sales_data_3month = result.getJSONArray("sales_data_thr_mnth");
                            }
                        } catch (Exception e) {
                            aLog.error(e);
                        }
                    }
                }
				return null;
			}
		}, new Callable<String>() {
			@Override
			public String call() {
				// The fetch is started from loaddata before super.onCreateView, so this can run
				// before an adapter exists.
				if (expandableListAdapter != null)
					expandableListAdapter.setData(mRecordsList);
				if (sales_data==null) {
                    Toast.makeText(getContext(),"Active connection required for beat details",Toast.LENGTH_SHORT).show();
                }
				return null;
			}
		});
	}


	/**
	 * Ids of the loaded rows, in list order, sent to the server as beat_plan_ids.
	 */
	public ArrayList<Integer> get_beatplan_ids(){
		ArrayList<Integer> bp_ids = new ArrayList<>();
		for (OEDataRow row : mRecordsList) {
			bp_ids.add(row.getInt("id"));
		}
		return bp_ids;
	}

	@Override
	public void raiseSyncFinish(Context mContext, Intent ret) {
		super.raiseSyncFinish(mContext, ret);
		loaddata();
		expandableListAdapter.setData(mRecordsList);

	}

	@Override
	public LinearLayout CreateListItemView(Context mContext, OEDataRow record, View convertView) {
		try {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null)
				convertView = inflater.inflate(R.layout.listitem_beatplan, null);
			RenderNameField(convertView, record.getString("id") + " - " + record.getString("name"));

			RenderDetailsField(convertView, "Location : " + OEM2ORecord.CheckMany2OneFieldData(record, "zone_id")
					+ "/" + OEM2ORecord.CheckMany2OneFieldData(record, "territory_id"));
			// The salesman line is shown only when the many-to-one value is set; if the user_name
			// lookup throws, a red "Unavailable" line is shown.
			if (record.getM2ORecord("salesman_id").getValue() != null && record.hasField("salesman_id")) {
				try {
					RenderDescriptionField(convertView, "Salesman : " + record.getM2ORecordValue("salesman_id",
							"user_name"), R.color.black);
				} catch (Exception e) {

					RenderDescriptionField(convertView, "Salesman : Unavailable", ContextCompat.getColor(mContext, R.color.android_red));
				}
			}
			if (record.hasField("class_type")) {
				// Uses the first letter of class_type, upper-cased, as the row image, falling back
				// to noimage when no bitmap is made.
				Bitmap bitmap = Base64Helper.getAlphabetImage(mContext, record.getString("class_type").toUpperCase().substring(0, 1));
				if (bitmap != null)
					RenderImageField(convertView, bitmap);
				else
					RenderImageField(convertView, R.drawable.noimage);

			} else
				RenderImageField(convertView, R.drawable.noimage);

			LinearLayout parentLayout = (LinearLayout) convertView.findViewById(R.id.listview_parent_container);

			// Background priority: an error_status containing "error" wins with a ReSync tag, then
			// unsynced rows, then inactive, else white.
			if (record.getString("error_status").contains("error")) {
				parentLayout.setBackgroundColor(getResources().getColor(R.color.android_orange_dark));
				LinearLayout tags_Layout = (LinearLayout) parentLayout.findViewById(R.id.listitem_alerttagslayout);
				tags_Layout.setVisibility(View.VISIBLE);
				tags_Layout.removeAllViews();
				View errorView = RenderRedTagView("ReSync Item");
				tags_Layout.addView(errorView);
			} else {
				parentLayout.findViewById(R.id.listitem_alerttagslayout).setVisibility(View.GONE);
				if (record.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
					// Unsynced rows with a negative id get a different colour from unsynced rows
					// with a positive id.
					if (record.getInt("id") < 0)
						parentLayout.setBackgroundColor(getResources().getColor(R.color.android_green_light));
					else
						parentLayout.setBackgroundColor(getResources().getColor(R.color.android_yellow));

				}else{
					if(!record.getBoolean("beat_plan_active")){
						parentLayout.setBackgroundColor(getResources().getColor(R.color.inactive));
					}else{
						parentLayout.setBackgroundColor(getResources().getColor(R.color.white));
					}
				}
			}

            //showing retailer count in gray square
            TextView bp_ret_count = (TextView) convertView.findViewById(R.id.bp_retailer_count);
            // retailer_count can arrive as a JSON null (no text), which is shown as 0.
            if(!record.getString("retailer_count").isEmpty())
                bp_ret_count.setText(record.getString("retailer_count"));
            else bp_ret_count.setText("0");

			LinearLayout threemonth_parent = (LinearLayout) convertView.findViewById(R.id.threemonth_avg_parent);
			LinearLayout current_month_parent = (LinearLayout) convertView.findViewById(R.id.current_avg_parent);
			LinearLayout container = (LinearLayout)convertView.findViewById(R.id.right_layout);
			TextView schedule_dates = (TextView)convertView.findViewById(R.id.schedule_dates);
			try {
				// The figures panel shows only when sales_data is present, non-empty and has an
				// entry for this beat.
				if (sales_data!=null) {
					if (sales_data.length() == 0)
						container.setVisibility(View.GONE);
					else {
						JSONObject current_beat = get_currentbeat_data(record.getString("id"),sales_data);
						if (current_beat!=null) {
                            container.setVisibility(View.VISIBLE);

                            //showing current beat data
                            TextView bp_currentbeat_data = (TextView) convertView.findViewById(R.id.lisitem_crnt_target_field);
                            String currentbeat_ret_count = current_beat.getString("current_ret_count");
                            // monthly_target is rounded to a whole number, e.g. current_ret_count
                            // "12" and monthly_target "24.6" show as 12/25.
                            int currentbeat_targetbeat = Math.round(Float.parseFloat(current_beat.getString("monthly_target")));
                            bp_currentbeat_data.setText( currentbeat_ret_count + "/" + currentbeat_targetbeat);
                            current_month_parent.setVisibility(View.VISIBLE);

                        }else{
                            container.setVisibility(View.GONE);
                        }
					}
				}else
					container.setVisibility(View.GONE);
			}catch (Exception e){
				aLog.error(e);
			}
			// Hidden first so a reused view never keeps another beat's average; shown only if a
			// matching entry fills it.
			threemonth_parent.setVisibility(View.GONE);
			if (sales_data_3month != null) {
				JSONObject current_beat = get_currentbeat_data(record.getString("id"), sales_data_3month);
				if (current_beat != null) {
					try {
						TextView three_month_avg = (TextView) convertView.findViewById(R.id.listitem_threemonth_avg_field);
						String currentbeat_ret_count = current_beat.getString("unq_ret_count");
						// Shows unique retailers over the three-month average, rounded by
						// MathHelper.roundConfig.
						String avgunq = MathHelper.roundConfig(current_beat.getString("avg_3mon")) + "";
						three_month_avg.setText(currentbeat_ret_count + "/" + avgunq);
						threemonth_parent.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						aLog.error(e);
					}
				}
			}
			if (schedule_data!=null) {
				try {
					// Joins every schedule entry for this beat; each fragment is a coloured day of
					// month followed by '-', e.g. days 05 and 12 give 05-12- before trimming.
					ArrayList<Integer> datalist = get_beatsch_data(record.getString("id"));
					String sch_date="";
					boolean hasScheduleDates = false;
					for(Integer data:datalist) {
						String schedule_dates_str = RenderScheduleDates(schedule_data.getJSONObject(data));
						sch_date = sch_date.concat(schedule_dates_str);
						if(schedule_dates_str.length()>0){
						    hasScheduleDates = true;
                        }
					}

					// Drops the trailing '-' left by the last fragment.
					if(!sch_date.equalsIgnoreCase("") && sch_date.length()>0 && sch_date.charAt(sch_date.length()-1)=='-'){
						sch_date= sch_date.substring(0,sch_date.length()-1);
					}

					schedule_dates.setText(Html.fromHtml(sch_date));
                    TextView alt_schedule_field = (TextView)convertView.findViewById(R.id.altfield_sch);
                    // The alternate text shows when no entry produced a date, including when the
                    // beat has no schedule entries.
                    if(!hasScheduleDates){
                        alt_schedule_field.setVisibility(View.VISIBLE);
                    }else{
                        alt_schedule_field.setVisibility(View.GONE);
                    }
				}catch (Exception e){
					aLog.error(e);

				}
			}

		} catch (Exception ex) {
			// Any failure is logged and the view is returned as far as it was filled.
			aLog.error(ex);
		}

		return (LinearLayout) convertView;
	}

	/**
	 * Turns one schedule entry into an HTML fragment: its day of month in a colour chosen by
	 * comparing the date with today and checking beat_revenue, followed by '-'. Returns "" if a
	 * field is missing or the date fails to parse.
	 */
	private String RenderScheduleDates(JSONObject data) {

		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		CharSequence currentDate = DateFormat.format("yyyy-MM-dd", now.getTime());
		String curr_date = currentDate.toString();
		try {
			// Formatting and re-parsing drops the time of day, so the equals test below matches a
			// schedule dated today.
			now = format.parse(curr_date);
			String schedule_date = data.getString("schedule_date");
			String beat_revenue = data.getString("beat_revenue");
			Date db_date = format.parse(schedule_date);
			// Future dates take one colour; today, and past dates with revenue, take a second;
			// past dates without revenue take a third.
			if (db_date.after(now)) {
				return "<font color=#1F9EFF>" + DateFormat.format("dd", db_date) + "</font>-";
			} else if (db_date.equals(now)) {
				return "<font color=#4BBC73>" + DateFormat.format("dd", db_date) + "</font>-";
			} else if (!beat_revenue.equals("null") && db_date.before(now)) {
				return "<font color=#4BBC73>" + DateFormat.format("dd", db_date) + "</font>-";
			} else if (beat_revenue.equals("null")) {
				return "<font color=#B71C1C>" + DateFormat.format("dd", db_date) + "</font>-";

			} else {
				return "<font color=#B71C1C>" + DateFormat.format("dd", db_date) + "</font>-";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}


	/**
	 * Linear search returning the first entry whose beat_plan_id text equals the row id, or null;
	 * entries that fail to read are logged and skipped.
	 */
	public JSONObject get_currentbeat_data(String id, JSONArray sales_data) {
		for (int j = 0; j < sales_data.length(); j++) {
			try {
				if(sales_data.getJSONObject(j).getString("beat_plan_id").equals(id)){
					return sales_data.getJSONObject(j);
				}
			} catch (Exception e) {
				aLog.error(e);
			}
		}
		return null;
	}

	/**
	 * Returns the indexes of all schedule_data entries for the beat, in array order; callers check
	 * schedule_data for null first.
	 */
	public ArrayList<Integer> get_beatsch_data(String id) {
		ArrayList<Integer> datalist = new ArrayList<>();
		for (int j = 0; j < schedule_data.length(); j++) {
			try {
				if(schedule_data.getJSONObject(j).getString("beat_plan_id").equals(id)){
					datalist.add(j);
				}
			} catch (Exception e) {
				aLog.error(e);
			}
		}
		return datalist;
	}


	@Override
	public void OnChildItemClickedEvent(OEDataRow row) {

		try {
            if(!row.getBoolean("beat_plan_active")){
                BaseFragment.ShowAlertDialog(getActivity(), "Beat Plan Inactive", "Cannot Perform Operations on Inactive Beat Plan");
            }else{
                if (row.getInt("sync_status") == 0) {
                    // The id is read as text and parsed, then passed on as beat_plan_id.
                    int beat_id = Integer.parseInt(row.getString("id"));
                    Bundle bundle = new Bundle();
                    bundle.putInt("beat_plan_id", beat_id);
                    scope.main().startChildFragment(new BeatPlanRetailerList(), bundle, false);
                } else
                    BaseFragment.ShowAlertDialog(getActivity(), "Unsynced!", "Kindly Sync the beat plan before opening. . .");
            }

		} catch (Exception e) {
			Toast.makeText(getActivity(), "Error Opening beat plan details", Toast.LENGTH_SHORT).show();
		}
	}


	@Override
	public Boolean isMainModule() {
		return true;
	}

	@Override
	public void PerformPageSync(final Context context) {
		BaseFragment.PerformAsyncTask(getActivity(), "Syncing Beat Plan . . .", new Callable<String>() {
			@Override
			public String call() throws Exception {
				BeatPlanService.performSyncData(getActivity());
				Intent ret = new Intent("com.renroza.salesdiary.SYNC_FINISH");
				// Limits delivery of the broadcast to receivers in this app's package.
				ret.setPackage(context.getPackageName());
				ret.putExtra("status", "Beat Plan Sync Completed");
				getActivity().sendBroadcast(ret);
				return null;
			}
		});

	}

	@Override
	public List<DrawerItem> drawerMenus(final Context mContext) {
		// Adds no drawer entries.
		return null;
	}
}

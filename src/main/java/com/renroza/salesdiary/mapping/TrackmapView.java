/*
 * Draws a sales officer's recorded route for one track on a Google map, with Start and End markers
 * and retailer markers for the associated beat plan or schedule. onCreateView resolves the track
 * id, schedule id and beat plan id from the fragment arguments, filling gaps from local tables:
 * the track is found by salesman and date, and the plan is taken from the track. It then loads the
 * track's location logs and the beat orders. When the map is ready, onMapViewLoaded installs the
 * info window handling and calls ReinitializeMapView, which clears and rebuilds the polyline and
 * markers and then zooms to the points collected in camerabounds. The checkbox filters and
 * raiseSyncFinish rebuild the map the same way, and the markers map links each placed retailer
 * marker to its row for the info window callbacks.
 */
package com.renroza.salesdiary.mapping;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseGoogleMapView;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackLogDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.util.Base64Helper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to show Track mapview of a particular beat plan
 */
public class TrackmapView extends BaseGoogleMapView {

	public static final BaseLogger aLog = BaseLogger.getLogger(TrackmapView.class.getSimpleName());
	/**
	 * Holds the fragment arguments read in onCreate; if it is null, the first containsKey call
	 * throws inside the try in onCreateView, so a toast is shown and no track is loaded.
	 */
	Bundle bundle;

	/**
	 * Checks for valid point.
	 *
	 * @param prev the prev
	 * @param curr the curr
	 * @param next the next
	 * @return true, if successful
	 */
	public static boolean CheckIfValidPoint(LatLng prev, LatLng curr, LatLng next) {
		// Flags a point as a detour when going through it is more than 500 units longer than going
		// straight from prev to next, in the units LocationTracker.distance_between returns. For
		// example, legs of 300 and 400 against a direct 100 give 700 > 600, so the point is
		// rejected. The first and last samples have no prev or next and are always accepted.
		boolean isvalid = true;

		if(prev != null && next != null) {
			double dist = 0.0;
			dist = (LocationTracker.distance_between(prev, curr) + LocationTracker.distance_between(curr, next));

			if(dist > (LocationTracker.distance_between(prev, next) + 500)) {

				isvalid = false;
			}
		}

		return isvalid;
	}

	/**
	 * Zero in these three ids means not known; later steps test for zero or for greater than zero
	 * before querying.
	 */
	int trackid = 0;
	int beatplanid = 0;
	int schedule_id = 0;
	OEDataRow track = null;
	OEDataRow beatplan = null;
	/**
	 * Starts empty so that InitializeTrack and InitializeEndPointMarkers draw nothing when no
	 * track id is resolved.
	 */
	List<OEDataRow> tracks_logs = new ArrayList<>();
	List<OEDataRow> beatorders = null;
	private Polyline trackline;
	/**
	 * Visibility filters for the three retailer marker kinds, read by CreateRetailerMarker and
	 * toggled by the checkboxes in SetupBeatFilters.
	 */
	boolean showorders = true;
	boolean showfeedback = true;
	boolean show_noorders = true;

	/**
	 * Maps a map marker id to the row behind a retailer marker. It is set to null on every rebuild
	 * and created lazily by CreateRetailerMarker; Start and End markers are never put in it.
	 */
	private HashMap<String, OEDataRow> markers;
	/**
	 * Written by the background sync call and read by the completion callback, which sends it as
	 * the broadcast status.
	 */
	String result = "";
	private int no_image = R.drawable.noimage;

	@Override
	public Object databaseHelper(Context context) throws Exception {
		return new SalesOfficerTrackDB(getActivity());
	}

	/**
	 * Reads the fragment arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		try {
			if(bundle.containsKey("id")) {
				trackid = bundle.getInt("id");
			}
			if(bundle.containsKey("schedule_id")) {
				schedule_id = bundle.getInt("schedule_id");
				try {
					// Without an explicit track id, the track is looked up by the schedule's
					// salesman and schedule date, and the first matching row is used. Failures
					// here are only printed, so the remaining arguments are still read.
					if (trackid == 0){
						BeatScheduleDB scheduleDB = new BeatScheduleDB(mContext);
						OEDataRow scheduleRow = scheduleDB.select(schedule_id);

						if (scheduleRow != null && scheduleRow.hasField("salesman_id") && scheduleRow.hasField("schedule_date")){
							SalesOfficerTrackDB salesOfficerTrackDB = new SalesOfficerTrackDB(getActivity());
							List<OEDataRow> trackDBs = salesOfficerTrackDB.selectRaw("salesofficer_id="+scheduleRow.getM2ORecord("salesman_id").getID()+" and strftime('%Y-%m-%d',start_date)='"+scheduleRow.getLocalDate("schedule_date")+"'");

							if(trackDBs.size()>0){
								track = trackDBs.get(0);
								trackid = track.getInt("id");
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(bundle.containsKey("beat_plan_id")) {
				beatplanid = bundle.getInt("beat_plan_id");
			}

			SalesOfficerTrackLogDB locationlogs = new SalesOfficerTrackLogDB(getActivity());
			// Logs and the track row are loaded only when a track id exists. A track already found
			// through the schedule is not selected again.
			if (trackid != 0) {
				tracks_logs = locationlogs.selectRaw("track_id = " + trackid);
				if (track == null) {
					SalesOfficerTrackDB tracks = new SalesOfficerTrackDB(getActivity());
					track = tracks.select(trackid);
				}
			}
			// When no beat plan id was passed, it is taken from the track's beat_plan_id relation.
			if (beatplanid == 0){
				if (track != null && track.hasField("beat_plan_id")){
					beatplanid = track.getM2ORecord("beat_plan_id").getID();
				}
			}
		} catch (Exception e) {
			aLog.error(e);
			Toast.makeText(getActivity(), "Failed to load Specified track", Toast.LENGTH_SHORT).show();
		}

		try {
			BeatOrdersDB db = new BeatOrdersDB(getActivity());
			// Runs only if beatplanid is still zero, and reads the id through getM2ORecordValue
			// instead.
			if (beatplanid == 0){
				if (track != null && track.hasField("beat_plan_id")){
					beatplanid = Integer.parseInt(track.getM2ORecordValue("beat_plan_id","id"));
				}
			}
			// A schedule takes precedence and selects orders by schedule; otherwise orders are
			// selected by track when a beat plan is known. With neither, beatorders stays null and
			// the filter bar stays hidden.
			if(schedule_id > 0){
				beatorders = db.selectRaw("beat_schedule_id = " + schedule_id);
				SetupBeatFilters(v);
			}else if (beatplanid > 0) {
				beatorders = db.selectRaw("track_id = " + trackid);
				SetupBeatFilters(v);
			}
		} catch (Exception e) {
			aLog.error(e);
		}

		try {
			beatplan = (beatplanid == 0 ? null : new BeatPlanDB(getActivity()).select(beatplanid));
		} catch (Exception e) {
			e.printStackTrace();
		}

		SetAdditionalMenuButton();

		// Queues the sync check on the UI thread to run after the view is returned, and skips it
		// entirely when MainActivity.hasConnection is false.
		v.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (MainActivity.hasConnection)
						CheckSyncRequired();
				} catch (Exception e) {
					Toast.makeText(mContext, "Schedule creation error", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});

		return v;
	}

	/**
	 * Requests a sync when local data looks incomplete. That is the case when the plan's
	 * retailer_count differs from the number of local plan retailer rows, when no track row was
	 * loaded, or when the schedule's visited_count exceeds the local order count (for example, 5
	 * visited against 3 local orders).
	 */
	private void CheckSyncRequired(){
		try {
			int issync = 0;

			if (beatplanid > 0){
				BeatPlanDB beatPlanDB = new BeatPlanDB(mContext);
				OEDataRow beatPlanDBRow = beatPlanDB.select(beatplanid);
				BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(mContext);
				int seqCount = beatPlanRetailerDB.count("beat_plan_id = ?", new String[]{beatplanid+""});

				if (beatPlanDBRow.hasField("retailer_count") && beatPlanDBRow.getInt("retailer_count") != seqCount)
					issync = 1;
			}

			if (track == null)
				issync = 1;

			if (schedule_id > 0){
				BeatScheduleDB beatScheduleDB = new BeatScheduleDB(mContext);
				OEDataRow beatScheduleDBRow = beatScheduleDB.select(schedule_id);
				BeatOrdersDB beatOrdersDB = new BeatOrdersDB(mContext);
				int dataCount = beatOrdersDB.count("beat_schedule_id = ?", new String[]{schedule_id+""});
				if (beatScheduleDBRow.hasField("visited_count") && beatScheduleDBRow.getInt("visited_count") > dataCount)
					issync = 1;
			}

			if (issync == 1)
				syncTrack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a Sync entry to the menu; it closes the menu before starting the same syncTrack used by
	 * the automatic check.
	 */
	public void SetAdditionalMenuButton(){
		setHasOptionsMenu(true);

		initMenuFragment();

		AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
			@Override
			public void onClicked(View v) {
				closeMenuFragment();

				syncTrack();
			}

		});
	}

	/**
	 * Clears the previous status, then runs FetchTrackData in the background, followed by the team
	 * activity sync only when a schedule is known. The second callable sends a SYNC_FINISH
	 * broadcast, limited to this app's package, with the fetch result as status.
	 */
	private void syncTrack(){
		result = "";
		BaseFragment.PerformAsyncTask(getActivity(), "Syncing Track . . .", new Callable<String>() {
			@Override
			public String call() throws Exception {
				result = SalesOfficerTrackService.FetchTrackData(mContext, trackid, beatplanid);
				if (schedule_id > 0)
					BeatOrdersService.performSyncTeamActivity(mContext, schedule_id);
				return null;
			}
		}, new Callable<String>() {
			@Override
			public String call() {
				Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
				intent.setPackage(mContext.getPackageName());
				intent.putExtra("status", result);
				mContext.sendBroadcast(intent);
				return null;
			}
		});
	}

	/**
	 * Reload data.
	 *
	 * @throws Exception the exception
	 */
	private void ReloadData() throws Exception {
		// Re-reads logs, track and orders using the current ids without resolving them again.
		// Orders are selected by track whenever there is no schedule, even if beatplanid is zero.
		SalesOfficerTrackLogDB locationlogs = new SalesOfficerTrackLogDB(getActivity());
		tracks_logs = locationlogs.selectRaw("track_id = " + trackid);

		SalesOfficerTrackDB tracks = new SalesOfficerTrackDB(getActivity());
		track = tracks.select(trackid);

		BeatOrdersDB db = new BeatOrdersDB(getActivity());
		if(schedule_id > 0){
			beatorders = db.selectRaw("beat_schedule_id = " + schedule_id);
		}else {
			beatorders = db.selectRaw("track_id = " + trackid);
		}
	}

	/**
	 * Shows the filter bar and binds each checkbox to its flag. Any change rebuilds every marker
	 * and the line, not just the affected kind.
	 */
	private void SetupBeatFilters(View v) {
		LinearLayout filterLayout = (LinearLayout) v.findViewById(R.id.beat_map_filter);
		filterLayout.setVisibility(View.VISIBLE);

		CheckBox orderCheckBox = (CheckBox) v.findViewById(R.id.beat_map_filter_orders);
		CheckBox feedbackCheckBox = (CheckBox) v.findViewById(R.id.beat_map_filter_feedback);
		CheckBox novisitCheckBox = (CheckBox) v.findViewById(R.id.beat_map_filter_novisit);

		orderCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showorders = isChecked;
				ReinitializeMapView();
			}
		});
		feedbackCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showfeedback = isChecked;
				ReinitializeMapView();
			}
		});
		novisitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				show_noorders = isChecked;
				ReinitializeMapView();
			}
		});

	}

	@Override
	public void raiseSyncFinish(Context context, Intent intent) {
		try {
			// Data must be reloaded before the rebuild, because the map builders only read the
			// fields.
			ReloadData();
			ReinitializeMapView();
		} catch (Exception e) {
			Toast.makeText(getActivity(), "Failed to refresh track !!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reinitialize map view.
	 */
	private void ReinitializeMapView() {
		// Remove the existing track line and markers
		if(trackline != null) {
			trackline.remove();
		}
		// The list can hold nulls, because CreateMarker and CreateRetailerMarker return null for
		// zero coordinates or filtered-out kinds.
		for(Marker m : markersList) {
			if(m != null) m.remove();
		}
		// Resetting markers and camerabounds stops stale marker ids from resolving in info windows
		// and stops old points from affecting the zoom.
		markersList = new ArrayList<>();
		markers = null;
		camerabounds = new ArrayList<>();

		// Initialize markers
		InitializeTrack();
		// The order matters only in that all three builders must fill camerabounds before
		// AutoZoomCameraBounds reads it.
		InitializeEndPointMarkers();
		InitializeBeatOrders();
		AutoZoomCameraBounds();
	}

	/*
	 *  (non-Javadoc)
	 * @see com.renroza.salesdiary.base.BaseGoogleMapView#onMapViewLoaded(com.google.android.gms.maps.GoogleMap)
	 */
	@Override
	public void onMapViewLoaded(GoogleMap map) throws Exception {
		map.setPadding(0, 100, 0, 0);
		map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){

			@Override
			public void onInfoWindowClick(Marker marker) {
				// Only retailer markers are in markers, so clicking a Start or End info window
				// does nothing. A retailer click opens its actions by retailer id.
				if(marker.getId() != null && markers != null && markers.size() > 0 && markers.get(marker.getId()) != null) {
					OEDataRow row = markers.get(marker.getId());
					scope.main().startDetailFragment(new ConfigurableRetailerActionsFragment(), row.getInt("id"));
				}
			}});

		// The first build of the line and markers happens here, once the map exists.
		ReinitializeMapView();
	}

	/**
	 * The Class CustomInfoWindowAdapter.
	 */
	public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		/** The view. */
		private View view = null;
		RetailerDB retailerdb;
		/**
		 * Instantiates a new custom info window adapter.
		 *
		 * @throws Exception
		 */
		public CustomInfoWindowAdapter() throws Exception {
			// A single view is inflated once and refilled on each getInfoContents call, so every
			// info window shows only the latest contents.
			view = getActivity().getLayoutInflater().inflate(R.layout.listitem_mapview, null);
			retailerdb = new RetailerDB(getActivity());
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null keeps the default window frame and asks getInfoContents for the inner
			// content.
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			// For markers not in markers, such as Start and End, null is returned and the map
			// falls back to its default contents, showing the title.
			if(marker.getId() != null && markers != null && markers.size() > 0 && markers.get(marker.getId()) != null) {
				OEDataRow rowa = markers.get(marker.getId());
				// Image and address come from a fresh retailer record, while the name, status and
				// time come from the row attached to the marker.
				OEDataRow row = retailerdb.select(rowa.getInt("id"));
				// Retailer image
				CircularImageView iv = (CircularImageView) view.findViewById(R.id.mapview_circularimage);
				try{
					// Prefers image_small, then image. The strings "false", "null" and empty count
					// as no image, and any decoding error also falls back to the placeholder
					// drawable.
					if(!row.getString("image_small").equalsIgnoreCase("false") && !row.getString("image_small").equalsIgnoreCase("null") && !row.getString("image_small").equalsIgnoreCase(""))
						iv.setImageBitmap(Base64Helper.getBitmapImage(getActivity(),row.getString("image_small")));
					else if(!row.getString("image").equalsIgnoreCase("false") && !row.getString("image").equalsIgnoreCase("null") && !row.getString("image").equalsIgnoreCase("")){
						iv.setImageBitmap(Base64Helper.getBitmapImage(getActivity(),row.getString("image")));
					}else
						iv.setImageResource(no_image);
				}catch(Exception e){
					iv.setImageResource(no_image);
				}
				TextView tv = (TextView) view.findViewById(R.id.listitem_namefield);
				tv.setText(rowa.getString("name"));
				tv = (TextView) view.findViewById(R.id.listitem_details);
				String Mstatus = "";
				// Maps action to a label: empty or "false" means not visited, "order" gives "Order
				// Taken", and anything else gives "Feedback Taken". A row with action_time gets "
				// - " and the formatted local time appended.
				if(rowa.getString("action").equalsIgnoreCase("") || rowa.getString("action").equalsIgnoreCase("false"))
					Mstatus = LabelConfigModel.SecondaryNotVisited;
				else if(rowa.getString("action").equalsIgnoreCase("order"))
					Mstatus = "Order Taken";
				else
					Mstatus = "Feedback Taken";

				if (rowa.hasField("action_time"))
					Mstatus = Mstatus + " - " + OEDate.getDisplayDateTime(rowa.getLocalDateTime("action_time"));

				tv.setText("Status : " + Mstatus);
				tv = (TextView) view.findViewById(R.id.listitem_descriptionfield);
				tv.setText(RetailerDB.getAddressString(row));
				return view;
			}
			else
				return null;
		}

	}

	/**
	 * Initialize beat orders.
	 */
	private void InitializeBeatOrders() {
		try {
			// Retailer markers are drawn only when a beat plan is known. Each order row with a
			// retailer becomes one marker, so a retailer visited twice gets two markers.
			if (beatplanid != 0) {

				BeatActivityTypeDB activitytype = new BeatActivityTypeDB(getActivity());
				// The id of the first activity type matching "Order" classifies each order row.
				// When no such type exists locally, the row's comment_type text decides instead.
				List<OEDataRow> activitytyperows = activitytype.select("action_type like ?", new String[]{"Order"});
				String visitedRetailers = "";

				for (int x = 0; x < beatorders.size(); x++) {
					if (beatorders.get(x).hasField("retailer_id")) {
						OEDataRow row = new OEDataRow();
						row.put("name", beatorders.get(x).getString("retailer_name"));
						row.put("id", beatorders.get(x).getM2ORecord("retailer_id").getID());
						row.put("partner_latitude", beatorders.get(x).getString("latitude"));
						row.put("partner_longitude", beatorders.get(x).getString("longitude"));

						row.put("action_time", beatorders.get(x).getString("device_time"));

						if (activitytyperows.size() != 0) {
							if (beatorders.get(x).getM2ORecord("type_id").getID() == activitytyperows.get(0).getInt("id"))
								row.put("action", "order");
							else
								row.put("action", "feedback");
						} else if (beatorders.get(x).getString("comment_type").equalsIgnoreCase("Order"))
							row.put("action", "order");
						else
							row.put("action", "feedback");

						// Builds a comma list such as "12,15,"; the trailing comma is cut before
						// it is used in the NOT IN clause.
						visitedRetailers += beatorders.get(x).getM2ORecord("retailer_id").getID()+",";

						Marker retailerMarker = CreateRetailerMarker(row);
						markersList.add(retailerMarker);
					}
				}

				String notvisitWhere = "";
				if (!visitedRetailers.equalsIgnoreCase(""))
					notvisitWhere = " and retailer_id NOT IN ("+visitedRetailers.substring(0,visitedRetailers.length()-1)+")";

				BeatPlanRetailerDB beatretailerdb = new BeatPlanRetailerDB(getActivity());
				// Plan retailers not among the visited ones get action "false", which
				// CreateRetailerMarker treats as not visited. Their coordinates come from the
				// retailer record's partner_latitude and partner_longitude.
				List<OEDataRow> beatplantailers = beatretailerdb.selectRaw("beat_plan_id=" + beatplanid + notvisitWhere);

				if (beatplantailers.size() > 0) {
					String retailersids = "";
					for (OEDataRow row : beatplantailers) {
						retailersids += row.getM2ORecord("retailer_id").getID()+",";
					}

					// Safe to trim because the list is non-empty, so at least one id and comma
					// were appended.
					retailersids = retailersids.substring(0, retailersids.length() - 1);

					RetailerDB retailerdb = new RetailerDB(getActivity());
					List<OEDataRow> retailerrows = retailerdb.selectRaw("id IN (" + retailersids + ")");

					for (OEDataRow row : retailerrows) {
						row.put("action", "false");

						Marker retailerMarker = CreateRetailerMarker(row);
						markersList.add(retailerMarker);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Initialize end point markers.
	 */
	private void InitializeEndPointMarkers() {
		// The Start marker uses the first log row's latitude and longitude. The end point is taken
		// from the last entry of the last row's JSON log, falling back to the row's own fields if
		// the log is missing, empty or unparsable.
		if(tracks_logs.size() > 0) {
			OEDataRow firstLoggedPoint = tracks_logs.get(0);
			OEDataRow lastLoggedPoint = tracks_logs.get(tracks_logs.size()-1);

			Double endlat = 0.0;
			Double endlng = 0.0;
			if (lastLoggedPoint.hasField("log")) {
				try {
					JSONArray jsonLogs = new JSONArray(lastLoggedPoint.getString("log"));
					JSONObject object = (JSONObject) jsonLogs.get(jsonLogs.length()-1);
					endlat = object.getDouble("lat");
					endlng = object.getDouble("lng");

				} catch (Exception e) {
					e.printStackTrace();
					endlat = lastLoggedPoint.getDouble("latitude");
					endlng = lastLoggedPoint.getDouble("longitude");
				}
			}else{
				endlat = lastLoggedPoint.getDouble("latitude");
				endlng = lastLoggedPoint.getDouble("longitude");
			}

			Marker startMarker = CreateMarker(firstLoggedPoint.getDouble("latitude"), firstLoggedPoint.getDouble("longitude"), "Start");

			markersList.add(startMarker);

			// endlat and endlng only decide whether the End marker is added; the marker itself is
			// placed at the last row's latitude and longitude.
			if(endlat != 0.0 || endlng != 0.0) {
				Marker endMarker = CreateMarker(lastLoggedPoint.getDouble("latitude"), lastLoggedPoint.getDouble("longitude"), "End");

				markersList.add(endMarker);
			}

		}
	}

	/**
	 * Initialize track.
	 */
	private void InitializeTrack() {
		if(camerabounds == null) camerabounds = new ArrayList<LatLng>();

		PolylineOptions options = new PolylineOptions();
		options.color(Color.RED);

		List<LatLng> samples = new ArrayList<>();

		// Each log row holds either a JSON array of lat/lng objects or a single latitude/longitude
		// pair. A point whose coordinates are both zero is skipped, and a bad entry is logged
		// without stopping the loop.
		for(OEDataRow locationlog : tracks_logs) {
			try {

				if(locationlog.hasField("log")) {
					try {
						JSONArray jsonLogs = new JSONArray(locationlog.getString("log"));

						for (int i=0; i<jsonLogs.length(); i++) {
							try{
								double lat = ((JSONObject)jsonLogs.get(i)).getDouble("lat");
								double lng = ((JSONObject)jsonLogs.get(i)).getDouble("lng");

								if (lat == 0.0 && lng == 0.0){
									Log.d("InitializeTrack","Invalid Log Location - Lat: "+lat+" , Lng :"+lng);
								}else {
									samples.add(new LatLng(lat, lng));
								}
							}catch (Exception e){
								e.printStackTrace();
								Log.d("InitializeTrack", "Invalid Log Location Error - "+e.getMessage());
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					if (locationlog.hasField("latitude") && locationlog.getFloat("latitude") != 0.0 &&
							locationlog.hasField("longitude") && locationlog.getFloat("longitude") != 0.0){

						try{
							double lat = locationlog.getDouble("latitude");
							double lng = locationlog.getDouble("longitude");

							samples.add(new LatLng(lat,lng));
						}catch (Exception e){
							e.printStackTrace();
						}
					}else {
						Log.d("InitializeTrack", "Invalid Location - Lat: " + locationlog.getString("latitude") + " , Lng :" + locationlog.getString("longitude"));
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				aLog.error(e);
			}
		}

		int point_count = 0;
		for(int i = 0; i < samples.size(); i++) {
			LatLng curr_sample = samples.get(i);
			// Any sample with either coordinate zero is excluded here. It is still used as the
			// prev or next neighbour of adjacent samples, because neighbours come straight from
			// samples and not from the accepted points.
			if(curr_sample.latitude != 0.0 && curr_sample.longitude != 0.0) {
				LatLng prev = null;
				if (i > 0) {
					prev = new LatLng(samples.get(i - 1).latitude, samples.get(i - 1).longitude);
				}
				LatLng next = null;
				if (i < samples.size() - 1) {
					next = new LatLng(samples.get(i + 1).latitude, samples.get(i + 1).longitude);
				}

				if(CheckIfValidPoint(prev, curr_sample, next)) {
					camerabounds.add(curr_sample);
					options.add(curr_sample);
					point_count++;
				}
			}
		}

		// A polyline needs at least two accepted points. A single point still lands in
		// camerabounds, so the zoom covers it.
		if (point_count>1) {
			trackline = map.addPolyline(options);
		}
	}

	/**
	 * Creates the marker.
	 *
	 * @param lat the lat
	 * @param lng the lng
	 * @param name the name
	 * @return the marker
	 */
	public Marker CreateMarker(double lat, double lng, String name) {
		if(camerabounds == null) camerabounds = new ArrayList<LatLng>();
		BitmapDescriptor color = null;
		// The icon is chosen by a case-insensitive name match, so "Start" and "End" get their own
		// drawables and any other name gets the middle icon.
		if(name.equalsIgnoreCase("start"))
			color = BitmapDescriptorFactory.fromResource(R.drawable.marker_start);
		else if(name.equalsIgnoreCase("end"))
			color = BitmapDescriptorFactory.fromResource(R.drawable.marker_end);
		else
			color = BitmapDescriptorFactory.fromResource(R.drawable.marker_middle);

		// A zero latitude or longitude places nothing, adds no bound and returns null.
		if(lat != 0.0 && lng != 0.0) {
			camerabounds.add(new LatLng(lat, lng));
			return map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(color).title(name));
		}
		else
			return null;
	}

	/**
	 * Creates the retailer marker.
	 *
	 * @param row the row
	 * @return the marker
	 */
	public Marker CreateRetailerMarker(OEDataRow row) {
		if(camerabounds == null) camerabounds = new ArrayList<LatLng>();
		BitmapDescriptor color = null;
		// The icon is picked by action kind, and null is returned when that kind's filter flag is
		// off, before coordinates are read.
		if(row.getString("action").equalsIgnoreCase("") || row.getString("action").equalsIgnoreCase("false")) {
			color = BitmapDescriptorFactory.fromResource(R.drawable.marker_middle);
			if(!show_noorders)
				return null;
		}
		else if(row.getString("action").equalsIgnoreCase("order")){
			color = BitmapDescriptorFactory.fromResource(R.drawable.marker_order);
			if(!showorders)
				return null;
		}
		else {
			color = BitmapDescriptorFactory.fromResource(R.drawable.marker_feedback);
			if(!showfeedback)
				return null;
		}

		double lat = 0.0;
		double lng = 0.0;
		// Missing or unparsable coordinates leave both values at zero, so no marker is placed.
		try {
			lat = row.getDouble("partner_latitude");
			lng = row.getDouble("partner_longitude");
		} catch (Exception e) {
			// missing coordinates: no marker is placed
		}
		if(lat != 0.0 && lng != 0.0) {
			camerabounds.add(new LatLng(lat, lng));
			Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(color).title(row.getString("name")));
			if(markers == null)
				markers = new HashMap<String, OEDataRow>();
			// Registers the row under the new marker's id so that info window and click handlers
			// can find it.
			markers.put(marker.getId(), row);
			return marker;
		}
		else
			return null;
	}

	@Override
	public String setFragmentTitle() {
		return "Track Map View";
	}
}

/*
 * Shows one sales team's day on a Google map: the GPS track of each member's beat and a marker for
 * every retailer on the day's scheduled beats, styled by whether an order, feedback or nothing was
 * recorded. Opening the map, or stepping the day with the arrows, runs RefreshMapDay.
 * RefreshMapDay pulls that day's beat schedules and track logs for the team's members from the
 * server and refills trackidList and beatscheduleList. ReinitializeMapView then clears the old
 * drawing and redraws from those two lists: tracks first, then retailer markers, then a camera
 * fit. The filter check boxes only change flags that CreateRetailerMarker reads and redraw without
 * fetching, while the markers map lets the info window and its click find the retailer behind a
 * marker.
 */
package com.renroza.salesdiary.mapping;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseGoogleMapView;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackLogDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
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
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.sync.ODomain;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamMapView extends BaseGoogleMapView {
	/**
	 * Placeholder drawable used by the info window when a retailer row has no usable image or its
	 * image fails to decode.
	 */
	private int no_image=R.drawable.noimage;
    public static final BaseLogger aLog = BaseLogger.getLogger("TeamMapView");
	@Override
	public Object databaseHelper(Context context) throws Exception {
		// Hands the sales officer track table helper to the base view as its database helper.
		return new SalesOfficerTrackDB(getActivity());
	}

	/**
	 * Team whose members are shown; read from the fragment arguments in onCreateView and left at 0
	 * if that read fails.
	 */
	int team_id = 0;
	/**
	 * Currently shown day as text in dateformatter's pattern; the day arrows parse it, shift it
	 * and write it back, and every server pull and local query filters on it.
	 */
	String beat_day = "";
	/**
	 * Milliseconds in a day, 24 × 60 × 60 × 1000 = 86,400,000, used to step beat_day forward and
	 * back.
	 */
	long ONEDAY = 86400000l;
    /**
     * Filter flags for retailer markers with an order, with feedback and with neither; set by the
     * check boxes, read in CreateRetailerMarker, and all on at start.
     */
    boolean showorders = true;
    boolean showfeedback = true;
    boolean show_noorders = true;
    /**
     * Polylines drawn for the current day, kept so the next redraw can remove them from the map.
     */
    List<Polyline> trackline = new ArrayList<Polyline>();
    /**
     * Track ids found for the day's schedules; replaced on each refresh and read by
     * InitializeTrack.
     */
    List<Integer> trackidList = new ArrayList<>();
    /**
     * Schedule rows of the day, one per member beat; replaced on each refresh and read by
     * InitializeBeat.
     */
    List<OEDataRow> beatscheduleList = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		try {
			// Needs a team_id argument; if the arguments are missing this throws, the toast below
			// shows, and neither filter bar is set up.
			team_id = getArguments().getInt("team_id");
			beat_day = OEDate.getDay();
            SetupBeatFilters(view);
            SetupDayFilters(view);
		} catch (Exception e) {
            aLog.error(e);
			Toast.makeText(getActivity(), "Failed to load territory map data",
					Toast.LENGTH_SHORT).show();
		}

		// The formatter is created after the click listeners are attached; that works because the
		// listeners only use it when an arrow is tapped.
		dateformatter = new SimpleDateFormat(OEDate.androidDayFormat, Locale.ENGLISH);
		return view;
	}


	private SimpleDateFormat dateformatter;

		/**
		 * Shows the day bar and wires its arrows; each tap parses beat_day, moves it by one day,
		 * refetches with RefreshMapDay and updates the label.
		 */
		private void SetupDayFilters(View v) {

			LinearLayout ll = (LinearLayout) v.findViewById(R.id.beat_map_dayfilter);
			ll.setVisibility(View.VISIBLE);
			final ImageView nextDay = (ImageView) v
					.findViewById(R.id.beat_map_nextday);
			final ImageView prevDay = (ImageView) v
					.findViewById(R.id.beat_map_prevday);
			final TextView beat_day_txt = (TextView) v
					.findViewById(R.id.beat_map_day);

			beat_day_txt.setText(beat_day);

			nextDay.setOnClickListener(new SingleClickListener() {
				@Override
				public void onClicked(View v) {
					Date current;
					try {
						current = dateformatter.parse(beat_day);
						// Refuses any step whose result would be later than now; for example, when
						// beat_day is today, today plus one day lies in the future, so the alert
						// shows and beat_day stays as it is.
						if(current.getTime() + ONEDAY > new Date().getTime())
						{
							BaseFragment.ShowAlertDialog(getActivity(), "Invalid Date", "Cannot check data for future dates!!!");
						}
						else {
							beat_day = dateformatter
									.format(new Date(current.getTime() + ONEDAY));
							RefreshMapDay(beat_day);
							beat_day_txt.setText(beat_day);
						}
					} catch (Exception e) {
						// A parse failure leaves the shown day and the map unchanged.
						e.printStackTrace();
					}
				}
			});

			prevDay.setOnClickListener(new SingleClickListener() {
				@Override
				public void onClicked(View v) {
					Date current;
					try {
						current = dateformatter.parse(beat_day);

						// Stepping back has no lower limit.
						beat_day = dateformatter
								.format(new Date(current.getTime() - ONEDAY));
						RefreshMapDay(beat_day);
						beat_day_txt.setText(beat_day);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}


	/**
	 * Loads data for mapday, then redraws. The first callable does all database and server work;
	 * the second, passed as the follow-up step, only calls ReinitializeMapView to draw.
	 */
	private void RefreshMapDay(String mapday) {
		BaseFragment.PerformAsyncTask(getActivity(),"Fetching Map Data . . .",new Callable<String>() {
			@Override
			public String call() throws Exception {

				// New lists, so a day with no schedules clears the previous day's tracks and
				// markers on the redraw.
				trackidList = new ArrayList<>();
				beatscheduleList = new ArrayList<>();
				SalesTeamDB db = new SalesTeamDB(getActivity());
				// Team members come from the team's member_ids one-to-many field.
				List<OEDataRow> teamuserlist = db.select(team_id).getO2MRecord("member_ids").browseEach();
                ODomain domain = new ODomain();
                // Server domain: schedules of any team member for exactly this day; PullFromServer
                // stores them locally before the query below reads them.
                domain.add("salesman_id","in",OEDatabase.getSyncedIds(teamuserlist));
                domain.add("schedule_date","=",mapday);

                BeatScheduleDB beatScheduleDB = new BeatScheduleDB(getActivity());
                beatScheduleDB.getOEInstance().PullFromServer(domain);

                // The local query joins the synced ids into the SQL list, so a list printed as [4,
                // 7] becomes salesman_id in (4, 7). The day is matched with LIKE, so any stored
                // schedule_date containing the day text qualifies.
                List<OEDataRow> scheduleList = beatScheduleDB.selectRaw("salesman_id in (" +
                        OEDatabase.getSyncedIds(teamuserlist).toString().replace("[","").replace("]","")+
                        ") and schedule_date LIKE '%"+mapday+"%'");

                BeatOrdersDB orderDB = new BeatOrdersDB(getActivity());

                SalesOfficerTrackLogDB trackLogDB = new SalesOfficerTrackLogDB(getActivity());

                for(OEDataRow scheduleRow : scheduleList)
                {
                    int scheduleid = scheduleRow.getInt("id");
                    int beatid = scheduleRow.getM2ORecord("beat_plan_id").getID();
                    // Syncs the beat and its schedule before drawing, so InitializeBeat can find
                    // the beat plan and its orders in the local tables.
                    BeatPlanService.performCurrentBeatSync(getActivity(),beatid,scheduleid);
                    beatscheduleList.add(scheduleRow);
                    List<OEDataRow> orderList = orderDB.selectRaw("beat_schedule_id="+scheduleid);
                    try {
                        // The first order of the schedule names the track. With no orders, get(0)
                        // throws and the catch below skips the track, but the schedule is still
                        // drawn with its retailers.
                        int trackid = orderList.get(0).getM2ORecord("track_id").getID();
                        // Each track pull carries the member and day conditions and only its own
                        // track id.
                        ODomain trackDomain = new ODomain();
                        trackDomain.add("salesman_id","in",OEDatabase.getSyncedIds(teamuserlist));
                        trackDomain.add("schedule_date","=",mapday);
                        trackDomain.add("track_id","=",trackid);
                        trackLogDB.getOEInstance().PullFromServer(trackDomain);
                        // Added only when the pull did not throw, so InitializeTrack reads only
                        // tracks whose pull completed.
                        trackidList.add(trackid);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
				return null;
			}
		}, new Callable<String>() {
			@Override
			public String call() throws Exception {
                ReinitializeMapView();
				return null;
			}
		});
	}

    /**
     * Shows the filter bar; each box sets its flag and redraws from the already loaded lists
     * without going to the server.
     */
    private void SetupBeatFilters(View v)
    {
        LinearLayout ll = (LinearLayout) v.findViewById(R.id.beat_map_filter);
        ll.setVisibility(View.VISIBLE);

        final CheckBox ordersFilter = (CheckBox) v.findViewById(R.id.beat_map_filter_orders);
        final CheckBox feedbackFilter = (CheckBox) v.findViewById(R.id.beat_map_filter_feedback);
        final CheckBox noordersFilter = (CheckBox) v.findViewById(R.id.beat_map_filter_novisit);

        ordersFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showorders = isChecked;
                try {
                    ReinitializeMapView();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        });

        feedbackFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showfeedback = isChecked;
                try {
                    ReinitializeMapView();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        noordersFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                show_noorders = isChecked;
                try {
                    ReinitializeMapView();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears everything drawn and redraws from trackidList and beatscheduleList. The null checks
     * are needed because the create methods return null for hidden or unplaced rows and those
     * nulls are stored. The camera fit runs last so its bounds hold every track point and marker
     * added before it.
     */
    private void ReinitializeMapView() throws Exception {

            for (Polyline pol : trackline) {
                if (pol!=null)
                    pol.remove();
            }

            for (Marker mark : markersList) {
                if (mark!=null)
                    mark.remove();
            }

            trackline = new ArrayList<Polyline>();
            markersList = new ArrayList<Marker>();
            // Cleared so the ids of removed markers no longer resolve in the info window or click
            // handler.
            markers=null;
            this.camerabounds = new ArrayList<LatLng>();

            InitializeTrack();

            InitializeBeat();

            AutoZoomCameraBounds();

    }



	/**
	 * Maps a drawn retailer marker's id to its retailer row; null until the first retailer marker
	 * is placed, and reset on every redraw.
	 */
	private  HashMap<String,OEDataRow> markers;

	@Override
	public void onMapViewLoaded(GoogleMap googleMap) {
        // Keeps 200 pixels at the top of the map clear of map controls and of the camera's fitted
        // area.
        googleMap.setPadding(0, 200, 0, 0);

        googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

        // Tapping a retailer's info window opens that retailer's actions screen with its id; start
        // and end markers are not in markers, so tapping them does nothing.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (marker.getId()!=null && markers!=null && markers.size()>0 && markers.get(marker.getId())!=null) {

                    if (markers.get(marker.getId()) != null) {
                        OEDataRow retailer = markers.get(marker.getId());
                        scope.main().startDetailFragment(new ConfigurableRetailerActionsFragment(), retailer.getInt("id"));
                    }
                }
            }
        });
		// First data load for the starting day, run once the map exists so the drawing step has a
		// map to draw on.
		RefreshMapDay(beat_day);
	}


	/**
	 * For each schedule, loads its beat plan and orders and adds a marker for every retailer on
	 * the beat, first tagging the row with an action of order or feedback when the retailer has an
	 * order in that schedule. A failure on one beat is logged and the other beats still draw.
	 */
	private void InitializeBeat() throws Exception
    {
        BeatPlanDB beatPlanDB = new BeatPlanDB(getActivity());
        BeatOrdersDB orderDB = new BeatOrdersDB(getActivity());
        for(OEDataRow scheduleRow : beatscheduleList)
        {
            int beatid = scheduleRow.getM2ORecord("beat_plan_id").getID();
            OEDataRow beat = beatPlanDB.select(beatid);

            List<OEDataRow> orders = orderDB.selectRaw("beat_schedule_id="+scheduleRow.getInt("id"));

            if(beat!=null)
            {
                try {
                    List<OEDataRow> retailer_lines = beat.getO2MRecord("retailer_ids").browseEach();
                    List<OEDataRow> retailer_list = new ArrayList<>();
                    BeatActivityTypeDB beatActivityTypeDB = new BeatActivityTypeDB(getActivity());
                    // Activity types whose action_type matches Order; the first one's id marks an
                    // order, and any other type id counts as feedback.
                    List<OEDataRow> typelist = beatActivityTypeDB.select("action_type like ?", new String[]{"Order"});
                    for (OEDataRow rail : retailer_lines) {
                        OEDataRow retailer = rail.getM2ORecord("retailer_id").browse();
                        retailer_list.add(retailer);
                    }
                    if (retailer_list.size() > 0) {
                        for (OEDataRow retailer : retailer_list) {
                            try {
                                // the first order of the retailer decides its status; without one no status is set
                                for(int i=0;i<orders.size();i++) {
                                    if(orders.get(i).getM2ORecord("retailer_id").getID()==retailer.getInt("id"))
                                    {
                                        try {
                                            String orderstatus;
                                            // With no such type defined, the order's comment_type
                                            // text decides instead.
                                            if(typelist.size()!=0)
                                            {
                                                int typeid = orders.get(i).getM2ORecord("type_id").getID();
                                                if (typeid==typelist.get(0).getInt("id"))
                                                    orderstatus = "order";
                                                else
                                                    orderstatus = "feedback";
                                            }
                                            else if(orders.get(i).getString("comment_type").equalsIgnoreCase("Order"))
                                                orderstatus = "order";
                                            else
                                                orderstatus = "feedback";
                                            // Writes the status into the retailer row itself,
                                            // which CreateRetailerMarker and the info window later
                                            // read.
                                            retailer.put("action", orderstatus);
                                        }
                                        catch(Exception e)
                                        {
                                            // the status stays unset
                                        }
                                        break;
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                                // an unreadable order leaves the retailer without a status
                            }
                            // Added even when null, that is when a filter hides the retailer or it
                            // has no coordinates.
                            markersList.add(CreateRetailerMarker(retailer));
                        }
                    }
                }
                catch(Exception e)
                {
                    aLog.error("Couldnt load beat Retailers");
                }
            }

        }
    }


	/**
	 * Start and end markers for one track, placed from the first and last rows of its log; both go
	 * into markersList so the next redraw removes them.
	 */
	private void InitializeEndPointMarkers(OEDataRow start,OEDataRow end) {
		Marker markstart = CreateMarker(start.getDouble("latitude"),
				start.getDouble("longitude"), "Start");
		markersList.add(markstart);
		Marker markend = CreateMarker(end.getDouble("latitude"),
				end.getDouble("longitude"), "End");
		markersList.add(markend);
	}

	/**
	 * Draws one red polyline per track id from its locally stored log rows.
	 */
	private void InitializeTrack() throws Exception
    {

        if(this.camerabounds==null)
        {
            this.camerabounds = new ArrayList<LatLng>();
        }
        Context context = getActivity();

        SalesOfficerTrackLogDB trackLogDB = new SalesOfficerTrackLogDB(context);

        for(int trackid : trackidList)
        {

            // The line joins points in the order this query returns the rows.
            List<OEDataRow> rowtrack = trackLogDB.selectRaw("track_id="+trackid);

            PolylineOptions options = new PolylineOptions();
            options.color(Color.RED);
            List<LatLng> points = new ArrayList<LatLng>();

            for (OEDataRow r : rowtrack) {

                try {
                    double lat = 0.0;
                    double lon = 0.0;
                    // A row holds either a single position in latitude and longitude, used only
                    // when both are non-zero, or a JSON array under log whose objects each carry
                    // lat and lng.
                    if (!r.hasField("log")) {
                        if (r.hasField("latitude"))
                            if (r.getFloat("latitude") != 0)
                                if (r.hasField("longitude"))
                                    if (r.getFloat("longitude") != 0) {
                                        try {
                                            lat = r.getDouble("latitude");
                                            lon = r.getDouble("longitude");
                                            points.add(new LatLng(lat, lon));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                    } else {
                        try {
                            String jsonarray = r.getString("log");
                            JSONArray trackarr = new JSONArray(jsonarray);
                            for (int i = 0; i < trackarr.length(); i++) {
                                lat = ((JSONObject) trackarr.get(i)).getDouble("lat");
                                lon = ((JSONObject) trackarr.get(i)).getDouble("lng");
                                points.add(new LatLng(lat, lon));
                            }
                        } catch (Exception e) {
                            // A malformed log keeps the points read before the failure and drops
                            // the rest of that row.
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    aLog.error(e);
                }
            }
            int count = 0;
            for (int i = 0; i < points.size(); i++) {
                LatLng point = points.get(i);
                // Points with a zero coordinate are skipped; the rest are kept only if
                // CheckIfValidPoint accepts them. The prev and next passed to it are the raw
                // neighbouring entries, not the previously kept points.
                if (point.latitude != 0.0 && point.longitude != 0.0) {
                    LatLng prev = null;
                    LatLng next = null;
                    if (i > 0)
                        prev = new LatLng(points.get(i - 1).latitude,
                                points.get(i - 1).longitude);
                    if (i < (points.size() - 1))
                        next = new LatLng(points.get(i + 1).latitude,
                                points.get(i + 1).longitude);
                    if (TrackmapView.CheckIfValidPoint(prev, point, next)) {
                        camerabounds.add(point);
                        options.add(point);
                        count++;
                    }
                }
            }

            // A line needs at least two kept points; for example, a track with one kept point gets
            // no line and no start or end markers, though that point stays in camerabounds.
            if (count>1)
            {
                Polyline pol = this.map.addPolyline(options);
                trackline.add(pol);
                // End markers use the first and last raw rows, not the first and last kept points.
                InitializeEndPointMarkers(rowtrack.get(0),rowtrack.get(rowtrack.size()-1));
            }
        }
    }

	/**
	 * Places a start, end or middle marker at the position and adds it to the camera bounds; a
	 * zero latitude or longitude places nothing and returns null.
	 */
	public 	Marker CreateMarker(double lat, double lng,String title) {

		if(this.camerabounds==null)
		{
			this.camerabounds = new ArrayList<LatLng>();
		}

        BitmapDescriptor icon;

        if(title.equalsIgnoreCase("start"))
        {
            icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_start);
        }
        else if(title.equalsIgnoreCase("end"))
        {
            icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_end);
        }
        else
        {
            icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_middle);
        }

		if (lat != 0.0 && lng != 0.0) {

			camerabounds.add(new LatLng(lat, lng));

		 return map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(icon).title(title));
		}
		return null;
	}

    /**
     * Picks the icon from the row's action: empty or false means not visited, order means an
     * order, and any other text means feedback. Returns null when that kind is filtered out or the
     * coordinates are zero; otherwise records the marker in markers.
     */
    public 	Marker CreateRetailerMarker(OEDataRow row) {

        if(this.camerabounds==null)
        {
            this.camerabounds = new ArrayList<LatLng>();
        }
        BitmapDescriptor icon;
        if(row.getString("action").equalsIgnoreCase("")||row.getString("action").equalsIgnoreCase("false"))
        {
            if(!show_noorders)
                return null;
            icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_middle);
        }
        else
        {
            if(row.getString("action").equalsIgnoreCase("order")) {
                if(!showorders)
                    return null;
                else
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_order);
            }
            else {
                if(!showfeedback)
                    return null;
                icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_feedback);
            }
        }

        double lat = 0.0;
        double lng = 0.0;
        try {
            lat = row.getDouble("partner_latitude");
            lng = row.getDouble("partner_longitude");
        }catch (Exception e){
            // without a longitude no marker is placed
        }

        if (lat != 0.0 && lng != 0.0) {

            camerabounds.add(new LatLng(lat, lng));

            Marker mark = map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(icon).title(row.getString("name")));
            // Created on demand because every redraw resets the map to null.
            if(markers==null)
            {
                markers = new HashMap<>();
            }
            markers.put(mark.getId(), row);
            return mark;
        }
        return null;
    }

	@Override
	public String setFragmentTitle() {
		return "Team Map View";
	}


    /**
     * Builds the content of a retailer marker's info window in one inflated view, reused for every
     * marker.
     */
    public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private View view;

        public CustomInfoWindowAdapter() {
            view = getActivity().getLayoutInflater().inflate(R.layout.listitem_mapview,null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame, so only getInfoContents supplies the
            // content.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {

            // Markers not in markers, such as start and end, get null here and so the map's
            // default info window.
            if(marker.getId()!=null && markers!=null && markers.size()>0 && markers.get(marker.getId())!=null) {
                OEDataRow retailer = markers.get(marker.getId());
                CircularImageView image = ((CircularImageView)view.findViewById(R.id.mapview_circularimage));
                try {
                    // The small image is preferred, then the full image; the values false, null or
                    // empty text count as absent, and a decoding error also falls back to the
                    // placeholder.
                    if(!retailer.getString("image_small").equalsIgnoreCase("false")&&!retailer.getString("image_small").equalsIgnoreCase("null")
                            &&!retailer.getString("image_small").equalsIgnoreCase(""))
                    {
                        image.setImageBitmap(Base64Helper.getBitmapImage(getActivity(), retailer.getString("image_small")));
                    }
                    else if(!retailer.getString("image").equalsIgnoreCase("false")&&!retailer.getString("image").equalsIgnoreCase("null")
                            &&!retailer.getString("image").equalsIgnoreCase(""))
                    {
                        image.setImageBitmap(Base64Helper.getBitmapImage(getActivity(), retailer.getString("image")));
                    }
                    else
                    {
                        image.setImageResource(no_image);
                    }
                } catch (Exception e) {
                    image.setImageResource(no_image);
                }


                TextView name = (TextView) view.findViewById(R.id.listitem_namefield);
                name.setText(retailer.getString("name"));


                TextView details = (TextView) view.findViewById(R.id.listitem_details);
                // Status follows the same action values as the marker icon: empty or false shows
                // the configured not-visited label, order shows Order Taken, and anything else
                // shows Feedback Taken.
                details.setText("Status : " + (retailer.getString("action").equalsIgnoreCase("")||retailer.getString("action").equalsIgnoreCase("false")?LabelConfigModel.SecondaryNotVisited : (retailer.getString("action").equalsIgnoreCase("order") ? "Order Taken" :  "Feedback Taken")));


                TextView description = (TextView) view.findViewById(R.id.listitem_descriptionfield);
                // Address text built from the retailer row by RetailerDB.
                description.setText(RetailerDB.getAddressString(retailer));
                return view;
            }
            else {
                return null;
            }
        }
    }

}

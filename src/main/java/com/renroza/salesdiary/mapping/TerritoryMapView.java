/*
 * Shows a Google map of the retailers on every beat plan of one territory, with each marker's icon
 * showing what was recorded at that retailer. Once the map is loaded, the info window adapter and
 * click listener are installed. A background task then syncs the beat plans, and a completion step
 * rebuilds all markers from the fetched rows and zooms the camera to fit them. The markers map
 * links each retailer marker's id to its row, and both the info window adapter and the click
 * listener read it to fill the popup or open the retailer's actions screen.
 */
package com.renroza.salesdiary.mapping;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseGoogleMapView;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class TerritoryMapView extends BaseGoogleMapView {

    public static final BaseLogger aLog = BaseLogger.getLogger("TerritoryMapView");

    public TerritoryMapView() {}
    /**
     * Territory whose beat plans are shown; it stays 0 if the arguments cannot be read, so the
     * query then filters on territory_id=0.
     */
    int territory_id = 0;
    /**
     * These three flags decide which retailer categories get a marker in CreateRetailerMarker:
     * order taken, any other action (shown as feedback), and not visited; all start true.
     */
    boolean showorders = true;
    boolean showfeedback = true;
    boolean show_noorders = true;
    private SimpleDateFormat dateformatter;

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new SalesOfficerTrackDB(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        View mView = super.onCreateView(inflater, container, savedInstanceState);
        try{

            // With no arguments bundle this call throws; the catch keeps the map view and leaves
            // territory_id at 0.
            territory_id = getArguments().getInt("id");

        }catch (Exception e){
            aLog.error(e);
            Toast.makeText(getActivity(),"Failed to load territory map data", Toast.LENGTH_SHORT).show();
        }

        return mView;
    }

    List<Polyline> trackline = new ArrayList<Polyline>();
    /**
     * Beat plan rows for the territory, filled by the first callable in RefreshMapDay and read by
     * InitializeBeat when the markers are rebuilt.
     */
    List<OEDataRow> beatplanlist = new ArrayList<>();

    private void RefreshMapDay() {
        // The first callable does the sync and query; the second rebuilds the map from
        // beatplanlist, so it depends on running after the first has filled it.
        BaseFragment.PerformAsyncTask(getActivity(), "Fetching Map Data . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                BeatPlanDB db = new BeatPlanDB(getActivity());
                // Beat plans are synced before the local select, and each selected plan is then
                // passed by its id to performCurrentBeatSync.
                BeatPlanService.performSyncData(getActivity());

                // The filter is built by concatenating the int id, e.g. territory 12 gives
                // territory_id=12.
                beatplanlist = db.selectRaw("territory_id="+territory_id);

                for(OEDataRow row : beatplanlist) {
                    BeatPlanService.performCurrentBeatSync(getActivity(), row.getInt("id"), 0);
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

    private void ReinitializeMapView() throws Exception {

        // Null entries are skipped because CreateRetailerMarker and CreateMarker return null for
        // filtered or coordinate-less rows, and those nulls are still added to markersList.
        for(Marker mker : markersList ){
            if( mker != null )
                mker.remove();
        }

        markersList = new ArrayList<>();
        // Clearing the id-to-row map makes the info window and click listener ignore markers until
        // CreateRetailerMarker recreates it.
        markers = null;

        // Bounds are reset before InitializeBeat so AutoZoomCameraBounds fits only the points of
        // the new markers.
        camerabounds = new ArrayList<>();
        InitializeBeat();

        AutoZoomCameraBounds();

    }

    @Override
    public void onMapViewLoaded(GoogleMap maps) {

        // Top padding of 50 pixels keeps map controls and camera fitting clear of the top edge.
        maps.setPadding(0, 50, 0, 0);
        maps.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        maps.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Only markers registered in the markers map, that is retailer markers, open the
                // retailer actions screen with the row's id; Start and End markers have no entry
                // and do nothing.
                if (marker.getId() != null && markers != null && markers.size() > 0) {
                    if (markers.get(marker.getId()) != null) {
                        if (markers.get(marker.getId()) != null) {
                            OEDataRow row = markers.get(marker.getId());

                            ConfigurableRetailerActionsFragment fragment = new ConfigurableRetailerActionsFragment();
                            scope.main().startDetailFragment(fragment, row.getInt("id"));
                        }
                    }
                }
            }
        });
        RefreshMapDay();
    }

    private void InitializeBeat() throws Exception{

        BeatPlanDB beatDB = new BeatPlanDB(getActivity());
        BeatOrdersDB orderDB = new BeatOrdersDB(getActivity());
        for(OEDataRow row : beatplanlist) {
            // The if guards the whole try block; a failure on one beat is logged and the loop
            // moves on, keeping markers already added for earlier beats.
            if (row != null)

            try{
                // Each beat line links to a retailer through retailer_id; browsing that record
                // gives the retailer row whose action, partner coordinates and name
                // CreateRetailerMarker reads.
                List<OEDataRow> beatretailerlist = row.getO2MRecord("retailer_ids").browseEach();

                List<OEDataRow> retailerlist = new ArrayList<OEDataRow>();

                for (OEDataRow beatretailer : beatretailerlist) {
                    retailerlist.add(beatretailer.getM2ORecord("retailer_id").browse());
                }

                if (retailerlist.size() > 0) {
                   for(OEDataRow orow : retailerlist){
                       // This may add null when the retailer is filtered out by a show flag or has
                       // no coordinates.
                       markersList.add(CreateRetailerMarker(orow));
                   }
                }

            }catch (Exception e){
                aLog.error("Couldnt load beat Retailers");
            }
        }
    }

    /**
     * Adds Start and End markers from the latitude and longitude of two rows; a zero coordinate
     * makes CreateMarker return null, which is added as is.
     */
    private void InitializeEndPointMarkers(OEDataRow startrow, OEDataRow endrow) {

        markersList.add(CreateMarker(startrow.getDouble("latitude"), startrow.getDouble("longitude"), "Start"));
        markersList.add(CreateMarker(endrow.getDouble("latitude"), endrow.getDouble("longitude"), "End"));

    }

    public Marker CreateMarker(double latitude, double longitude, String title) {

        if (camerabounds == null)
            camerabounds = new ArrayList<LatLng>();

        BitmapDescriptor icon = null;


        // The title, compared case-insensitively, picks the icon: Start, End, or the middle marker
        // for any other title.
        if (title.equalsIgnoreCase("start"))
            icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_start);
        else if (title.equalsIgnoreCase("end"))
            icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_end);
        else
            icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_middle);

        // A coordinate of exactly 0.0 is treated as missing; the check comes before the bounds are
        // extended, so such points get no marker and do not affect the zoom.
        if (latitude == 0.0 || longitude == 0.0)
            return null;

        camerabounds.add(new LatLng(latitude, longitude));

        Marker marker = map.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .icon(icon)
                .title(title));

        return marker;

    }

    public Marker CreateRetailerMarker(OEDataRow row) {

        if (camerabounds == null)
            camerabounds = new ArrayList<LatLng>();

        BitmapDescriptor icon = null;

        // An empty or "false" action means not visited, "order" means an order was taken, and any
        // other value is shown as feedback; e.g. action "order" with showorders false returns null
        // and no marker.
        if (row.getString("action").equalsIgnoreCase("") || row.getString("action").equalsIgnoreCase("false")) {
            if (!show_noorders)
                return null;
            else
                icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_middle);
        } else if (row.getString("action").equalsIgnoreCase("order")) {
            if (!showorders)
                return null;
            else
                icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_order);
        } else {
            if (!showfeedback)
                return null;
            else
                icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_feedback);
        }

        double cur_latitude = 0.0;
        double cur_longitude = 0.0;

        // A failed read leaves both values at 0.0, which the check below turns into no marker.
        try {
            cur_latitude = row.getDouble("partner_latitude");
            cur_longitude = row.getDouble("partner_longitude");
        } catch (Exception e) {

        }


        // Retailers without coordinates get no marker
        if (cur_latitude == 0.0 || cur_longitude == 0.0)
            return null;

        camerabounds.add(new LatLng(cur_latitude, cur_longitude));

        Marker marker = map.addMarker(new MarkerOptions()
                .position(new LatLng(cur_latitude, cur_longitude))
                .icon(icon)
                .title(row.getString("name")));

        // Created lazily because ReinitializeMapView sets it to null before each rebuild.
        if (markers == null)
            markers = new HashMap<>();

        // Keyed by the marker's id so the info window adapter and click listener can find the
        // retailer row for a tapped marker.
        markers.put(marker.getId(), row);

        return marker;
    }


    private HashMap<String, OEDataRow> markers;

    private int no_image = R.drawable.noimage;

    /**
     * Fills the default info window frame with a layout showing the retailer's picture, name,
     * visit status and address.
     */
    public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private View view;

        public CustomInfoWindowAdapter() {
            // Inflated once and reused for every marker, so each call to getInfoContents must set
            // the image and all three text fields.
            view = getActivity().getLayoutInflater().inflate(R.layout.listitem_mapview, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the Maps default window frame and makes Maps ask
            // getInfoContents for the contents.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {

            int flag = 0;

            if (marker.getId() != null && markers != null && markers.size() > 0) {
                if (markers.get(marker.getId()) != null) {
                    flag = 1;
                    if (markers.get(marker.getId()) != null) {


                        OEDataRow row = markers.get(marker.getId());

                        CircularImageView imgView = (CircularImageView) view.findViewById(R.id.mapview_circularimage);

                        try {
                            // Prefers image_small, then image; a value of "false", "null" or empty
                            // counts as no image, and a decoding error also falls back to the
                            // placeholder.
                            if (!row.getString("image_small").equalsIgnoreCase("false") && !row.getString("image_small").equalsIgnoreCase("null") && !row.getString("image_small").equalsIgnoreCase(""))
                                imgView.setImageBitmap(Base64Helper.getBitmapImage(getActivity(), row.getString("image_small")));
                            else if (!row.getString("image").equalsIgnoreCase("false") && !row.getString("image").equalsIgnoreCase("null") && !row.getString("image").equalsIgnoreCase(""))
                                imgView.setImageBitmap(Base64Helper.getBitmapImage(getActivity(), row.getString("image")));
                            else {
                                imgView.setImageResource(no_image);
                            }
                        } catch (Exception e) {
                            imgView.setImageResource(no_image);
                        }

                        TextView namefield = (TextView) view.findViewById(R.id.listitem_namefield);
                        namefield.setText(row.getString("name"));
                        TextView details = (TextView) view.findViewById(R.id.listitem_details);
                        // The status follows the same action rules as the icon choice in
                        // CreateRetailerMarker: the not-visited label, Order Taken, or Feedback
                        // Taken.
                        details.setText("Status : " + (row.getString("action").equalsIgnoreCase("") || row.getString("action").equalsIgnoreCase("false") ?
                                LabelConfigModel.SecondaryNotVisited :
                                (row.getString("action").equalsIgnoreCase("order") ? "Order Taken" : "Feedback Taken")));

                        TextView descfield = (TextView) view.findViewById(R.id.listitem_descriptionfield);
                        descfield.setText(RetailerDB.getAddressString(row));

                    }
                }
            }

            // Returning null for markers not in the map, such as Start and End, lets Maps show its
            // default window with the marker title.
            if (flag == 1)
                return view;
            else
                return null;
        }
    }

    @Override
    public String setFragmentTitle() {
        return "Territory Map View";
    }
}

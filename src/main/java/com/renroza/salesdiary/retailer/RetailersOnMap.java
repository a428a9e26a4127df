/*
 * Shows retailers around the map centre as coloured, labelled markers, with a swipeable detail
 * pager below the map. Once the map is ready, getRetailerIDs sends the centre, the visible radius
 * and the active team member ids to the server method fetchRetailerData, and writes each returned
 * out_balance and tcb into the local retailer table. getRetailersData then queries the local
 * database for those IDs under the current filters and passes the rows to updateMap, which redraws
 * every marker. onCameraIdle repeats the fetch when the view leaves the fetched area or widens.
 * The popups only set shared fields, which the next load or redraw reads.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.StringHelper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.ui.IconGenerator;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.json.JSONObject;

/**
 * Registered as the map's camera-idle and marker-click listener by updateMap, so neither callback
 * fires before the first marker redraw.
 */
public class RetailersOnMap extends BaseFragment implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    /**
     * recordsList holds the rows from the last local query. filteredList is what the pager and
     * marker clicks index into. getRetailersData and the fetch callback assign filteredList to the
     * same list object as recordsList, so a position in one is the same retailer in the other.
     */
    List<OEDataRow> recordsList, filteredList;

    /* Show and hide retailer details list using this view */
    ImageView showHideText;
    /**
     * Opens RetailerList for the retailers in filteredList.
     */
    ImageView showAsList;

    /* Fragment to show Google Map */
    SupportMapFragment mapFragment;

    /* Floating button to load different layers on top of it*/
    FloatingActionButton layersButton;

    /*Retailer marker count views*/
    TextView redCountText;
    TextView yellowCountText;
    TextView greenCountText;
    TextView purpleCountText;
    /**
     * These counts restart at zero on each updateMap call and are written to the four count views
     * at its end. The beat context never increments them, so it shows all zeros.
     */
    int redCount = 0;
    int yellowCount = 0;
    int greenCount = 0;
    int purpleCount = 0;

    /**
     * Set by the one-argument constructor, otherwise filled from getActivity() in onCreateView.
     * Used for toasts, databases, adapters and popups.
     */
    Context mContext;

    /*Adapter for the list of retailers*/
    RetailersOnMapPagerAdapter adapter;
    /*Pager based recycler view*/
    ViewPager retailersRecyclerView;

    /**
     * Holds the colour count views. showHideText shows it only in the revenue and class contexts,
     * and hides it together with the pager.
     */
    LinearLayout indicatorLayout;

    /*Layout holding the purple marker count; shown only in the class context*/
    LinearLayout purpleLayout;


    /*List to hold retailer IDs at any point of time*/
    List<Integer> retailersID;
    /**
     * Retailer IDs from the server that lack a local retailer row or any beat plan retailer row.
     * Each getRetailersData call rebuilds it and hands it to
     * RetailerService.downloadMissingRetailers.
     */
    List<Integer> unavailableRetailers = new ArrayList<>();

    /* List to hold all marker positions,
     * So that we can zoom to automatically include both markers on the screen*/
    List<LatLng> markerPositions;

    /* Filter variables */
    private int displayFilter = 0; //0 for Revenue, 1 for Class, 2 for Outstanding
    /**
     * Revenue range picked in the filter popup. A maxRevValue of 0 means no range filter:
     * getRetailersData then skips the revenue clause, and the fetch callback redraws the rows
     * without reloading them.
     */
    private int minRevValue = 0;
    private int maxRevValue = 0;
    /**
     * Set in onMapReady and again by updateMap. Camera moves, visible-radius math and marker
     * drawing all go through it, so they need the map to be ready first.
     */
    GoogleMap gMap;
    /* Keeps the info of current zoom value of the map (in metres)*/
    double zoomRadius = 0;
    /*Keeps track wether to keep the map zoomed out or zoom out it to include all retailers*/
    boolean boundShow = true;

    /**
     * Distinct retailer type names seen in loaded rows, in first-seen order. Entries are only ever
     * appended, so the spinner index saved in retailerTypeSelected keeps pointing at the same name
     * after later loads.
     */
    ArrayList<String> retailerTypes = new ArrayList<>();
    /**
     * Marker colouring context: 0 colours by revenue band, 1 by beat plan, 2 by class letter. The
     * layers popup sets it; updateMap and showHideText read it.
     */
    int contextFilterSelect = 0;
    /**
     * Centre of the last server fetch. onCameraIdle measures the camera's distance from it, and
     * every branch of the fetch callback recentres on it.
     */
    double last_fetched_latitude, last_fetched_longitude;

    /**
     * Used when the framework recreates the fragment; mContext is then filled in onCreateView.
     */
    public RetailersOnMap() {
    }

    public RetailersOnMap(Context context) {
        this.mContext = context;
    }

    @Override
    protected String setFragmentTitle() {
        return "Retailers Map";
    }


    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_retailers_on_map, container, false);
        // Falls back to the host activity when the fragment was built without a context.
        if (mContext == null)
            mContext = getActivity();
        // The lists are created fresh on every view creation, so a recreated view starts with no
        // retailers, IDs, marker positions or revenues.
        recordsList = new ArrayList<>();
        markerPositions = new ArrayList<>();
        retailersID = new ArrayList<>();
        filteredList = new ArrayList<>();
        revenues = new ArrayList<>();

        showHideText = (ImageView) view.findViewById(R.id.showHideText);
        showAsList = (ImageView) view.findViewById(R.id.showAsList);
        redCountText = (TextView) view.findViewById(R.id.redCountText);
        yellowCountText = (TextView) view.findViewById(R.id.yellowCountText);
        greenCountText = (TextView) view.findViewById(R.id.greenCountText);
        purpleCountText = (TextView) view.findViewById(R.id.purpleCountText);
        purpleLayout = (LinearLayout) view.findViewById(R.id.purpleLayout);
        indicatorLayout = (LinearLayout) view.findViewById(R.id.indicatorLayout);
        retailersRecyclerView = (ViewPager) view.findViewById(R.id.retailersList);


        // Toggles the pager and the colour count row together. The count row is shown only for
        // contexts 0 and 2, with the purple count limited to the class context; in the beat
        // context the pager opens without the count row.
        showHideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing loaded there is no page to show, so only a toast appears.
                if (filteredList.size() > 0) {
                    if (retailersRecyclerView.getVisibility() == View.GONE) {
                        retailersRecyclerView.setVisibility(View.VISIBLE);
                        if (contextFilterSelect == 0 || contextFilterSelect == 2) {
                            if (contextFilterSelect == 0)
                                purpleLayout.setVisibility(View.GONE);
                            else
                                purpleLayout.setVisibility(View.VISIBLE);
                            indicatorLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        retailersRecyclerView.setVisibility(View.GONE);
                        indicatorLayout.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(mContext, "No retailers Available..", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Opens RetailerList as a child fragment for exactly the retailers currently shown,
        // passing their IDs and prev_fragment set to map in the arguments.
        showAsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                if (filteredList.size() > 0) {
                    args.putString("ids", StringHelper.getStringIDsFromDataRow(filteredList));
                    args.putString("prev_fragment", "map");
                    new AppScope(getActivity()).main().startChildFragment(new RetailerList(), args, true);
                } else {
                    Toast.makeText(mContext, "No retailers Available..", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //setting up map and layers button
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        layersButton = (FloatingActionButton) view.findViewById(R.id.layersButton);
        // Opens the context popup, anchored under this button.
        layersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showContextPopup(mContext);
            }
        });

        // Needed for onCreateOptionsMenu to add the search and filter actions to the action bar.
        setHasOptionsMenu(true);

        //Getting current location of the device, using location tracker
        if (!MainActivity.getLocationTracker().isGpsEnabled()) {
            // Without GPS only the settings check runs, and current_lat and current_long keep
            // their 0.0 defaults, so the first fetch sends no location arguments.
            MainActivity.getLocationTracker().checkLocationSettings();
        } else {
            Location location = MainActivity.getLocationTracker().getBestLocation();
            current_lat = location.getLatitude();
            current_long = location.getLongitude();
        }

        //checking for map availability
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {

                // The map loads asynchronously, and all fetching starts from this callback, so
                // gMap is set before getRetailerIDs or updateMap use it.
                gMap = googleMap;
                gMap.setMyLocationEnabled(true);
                // Zoom is clamped to levels 13 through 20, which bounds the visible radius that
                // onCameraIdle compares against and that the fetch sends as zoom_level.
                googleMap.setMaxZoomPreference(20);
                googleMap.setMinZoomPreference(13);

                //Calling method for getting ids for retailers from server.
                getRetailerIDs(current_lat, current_long, googleMap);
            }
        });


        // Swiping the pager recentres the map on that page's retailer; onMarkerClick drives the
        // other direction by setting the current page.
        retailersRecyclerView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // The position indexes filteredList, the same list the current adapter was built
                // from.
                OEDataRow model = filteredList.get(position);

                LatLng coord = new LatLng(model.getDouble("partner_latitude"), model.getDouble("partner_longitude"));

                CameraUpdate newLatLng = CameraUpdateFactory.newLatLng(coord);
                gMap.moveCamera(newLatLng);

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(coord);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        return view;
    }

    /*This method intializes map, updates last_fetch_*** coordinates to those passed to it.
    centred map around the those coordinates passed to it*/
    public void getRetailerIDs(final double lat, final double lon, final GoogleMap map) {
        // Remembers the fetch centre and the radius sent with it, so onCameraIdle can later
        // compare the camera against them.
        last_fetched_latitude = lat;
        last_fetched_longitude = lon;
        lastZoomValue = zoomRadius;
        // PerformAsyncTask is given two callables. The first contacts the server, loads the local
        // rows and leaves its outcome in syncStatus. The second reads syncStatus to choose between
        // drawing, a no-retailers toast and an error toast. The two share state only through
        // syncStatus and the data fields.
        PerformAsyncTask(mContext, "Fetching Retailer Data", new Callable<String>() {
            @Override
            public String call() throws Exception {
                JSONObject argument = new JSONObject();
                try {

                    // A 0.0 coordinate stands for no location, so the JSON stays empty and the
                    // server is called with no arguments. Otherwise zoom_level is the visible
                    // radius in metres as text, or 500 while no radius is known; a first fetch at
                    // zoomRadius 0 sends zoom_level 500.
                    if (lat != 0.0 && lon != 0.0) {
                        argument.put("latitude", lat);
                        argument.put("longitude", lon);
                        if (lastZoomValue <= 0)
                            argument.put("zoom_level", "500");
                        else
                            argument.put("zoom_level", Double.toString(lastZoomValue));

                        /* below section gets IDs of all active team memebers and creates a JSON Array out of it
                         * which later is added to the arument of the function to get
                         * all retailers of Sales Person's team's active people*/
                        List<Integer> memberIDs = new ArrayList<>();
                        // Each active member of the user's team adds its id, and the list goes
                        // into member_ids.
                        for (OEDataRow row : new SalesTeamDB(mContext).getMyTeamActiveMembers())
                            memberIDs.add(row.getInt("id"));
                        argument.put("member_ids", memberIDs);

                    }

                    OdooSyncResponse res = new ResPartnerDB(mContext).callMethod("fetchRetailerData", argument, new OdooSyncResponse());
                    // Only a response with a result body clears the previous data. A null response
                    // returns failed and leaves the old lists and markers as they were. Clearing
                    // all five lists together keeps IDs, rows, marker positions, pager rows and
                    // revenue range tied to a single fetch.
                    if (res != null && res.get() != null && res.get().result != null) {
                        //clearing all ids,data previously fetched from server
                        retailersID.clear();
                        recordsList.clear();
                        markerPositions.clear();
                        filteredList.clear();
                        revenues.clear();


                        OdooResult result = res.get().result;
                        // A server-side error returns its message and sets syncStatus to failed,
                        // so the second callable shows the error toast.
                        if (result != null && result.has("error")) {
                            syncStatus = "failed";
                            return result.getString("error");
                        } else if (result != null && result.has("records")) {

                            if (result.getSyncRecordsJSONArray().length() > 0) {
                                // Each record's id is kept for the local query. Its out_balance
                                // and tcb are written into the local retailer row as
                                // calculated_out_balance and tcb before any rows are read, so the
                                // later SELECT rr.* picks up the fresh values.
                                for (int i = 0; i < result.getSyncRecordsJSONArray().length(); i++) {

                                    int id = ((JSONObject) result.getSyncRecordsJSONArray().get(i)).getInt("id");
                                    retailersID.add(id);
                                    OEValues values = new OEValues();
                                    String outBalance = ((JSONObject) result.getSyncRecordsJSONArray().get(i)).getString("out_balance");
                                    String tcb = ((JSONObject) result.getSyncRecordsJSONArray().get(i)).getString("tcb");
                                    values.put("calculated_out_balance", outBalance);
                                    values.put("tcb", tcb);
                                    new RetailerDB(mContext).update(values, id, null);

                                }
                                syncStatus = "success";
                            } else {
                                syncStatus = "no retailers";
                            }

                        } else {
                            syncStatus = "failed";
                        }

                        // Rows are loaded and drawn only when the server returned at least one ID,
                        // which also keeps convertIDsToString from receiving an empty list.
                        if (retailersID.size() > 0)
                            getRetailersData();

                        return syncStatus;
                    } else {
                        //callMethod function returned null method
                        return "failed";

                    }
                } catch (Exception e) {
                    // Any JSON or database exception is printed and reported as failed.
                    e.printStackTrace();
                    syncStatus = "failed";
                }
                return syncStatus;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                CameraUpdate newLatLng;
                // Every branch recentres on the last fetch point, so the camera settles where the
                // data was requested.
                if (syncStatus.equalsIgnoreCase("no retailers")) {
                    newLatLng = CameraUpdateFactory.newLatLng(new LatLng(last_fetched_latitude, last_fetched_longitude));
                    gMap.moveCamera(newLatLng);
                    Toast.makeText(mContext, "No Retailers found near by.", Toast.LENGTH_SHORT).show();
                } else if (!syncStatus.equalsIgnoreCase("failed")) {
                    newLatLng = CameraUpdateFactory.newLatLng(new LatLng(last_fetched_latitude, last_fetched_longitude));
                    gMap.moveCamera(newLatLng);
                    // With no revenue range set, the loaded rows are redrawn directly. Otherwise
                    // applyFilter reloads them with every filter clause, which also switches
                    // clearFilters back off.
                    if (maxRevValue == 0)
                        updateMap(map, "revenue", recordsList);
                    else
                        applyFilter();
                    // The pager is rebuilt from the fresh rows and returned to page 0.
                    filteredList = recordsList;
                    adapter = new RetailersOnMapPagerAdapter(mContext, filteredList);
                    retailersRecyclerView.setAdapter(adapter);
                    retailersRecyclerView.setCurrentItem(0);
                } else {
                    newLatLng = CameraUpdateFactory.newLatLng(new LatLng(last_fetched_latitude, last_fetched_longitude));
                    gMap.moveCamera(newLatLng);
                    Toast.makeText(mContext, "Error loading retailers. Kindly contact Support team.", Toast.LENGTH_SHORT).show();
                }

                return null;
            }
        });
    }

    /***
     * This method updates the map with filter templates and creates markes based on the
     * fitler applied on the records passed.
     *
     * @param gMap       googlemap reference, on which the markers shall be added.
     * @param filterType name of the selected map context.
     * @param list       list of retailer info, from this, markers shall be created on the map.
     */
    private void updateMap(GoogleMap gMap, String filterType, List<OEDataRow> list) {

        // Counts restart at zero on each call, so the count views describe only the markers drawn
        // by this call.
        redCount = greenCount = yellowCount = purpleCount = 0;

        // The listeners are registered here, so camera-idle refetches and marker clicks only start
        // after the first redraw.
        this.gMap = gMap;
        //Adding a Listner to trigger a call when camera movement is completed.
        this.gMap.setOnCameraIdleListener(RetailersOnMap.this);
        this.gMap.setOnMarkerClickListener(RetailersOnMap.this);

        //Intializing an icon generator to populate texts on icons
        IconGenerator iconGen = new IconGenerator(mContext);


        // Class context: the colour follows class_type, with a green, b orange, c red and d
        // purple. Rows without a revenue field are drawn red with label 0 whatever their class.
        if (contextFilterSelect == 2) {
            // clear() removes every marker before redrawing, so the map shows only the rows in
            // list.
            this.gMap.clear();
            for (OEDataRow model : list) {

                LatLng coord = new LatLng(model.getDouble("partner_latitude"), model.getDouble("partner_longitude"));
                // markerPositions is appended on every call and cleared only by getRetailerIDs; it
                // feeds the bounding box built at the end.
                markerPositions.add(coord);

                String revenue;

                if (model.hasField("revenue")) {
                    if (model.getString("class_type").equals("a")) {
                        iconGen.setStyle(IconGenerator.STYLE_GREEN);
                        greenCount++;
                    } else if (model.getString("class_type").equals("b")) {
                        iconGen.setStyle(IconGenerator.STYLE_ORANGE);
                        yellowCount++;
                    } else if (model.getString("class_type").equals("c")) {
                        iconGen.setStyle(IconGenerator.STYLE_RED);
                        redCount++;
                    } else if (model.getString("class_type").equals("d")) {
                        iconGen.setStyle(IconGenerator.STYLE_PURPLE);
                        purpleCount++;
                    }
                    revenue = model.getString("revenue");
                } else {
                    iconGen.setStyle(IconGenerator.STYLE_RED);
                    redCount++;
                    revenue = "0";
                }

                // displayFilter picks the label independently of the colour: 0 keeps the revenue
                // text, 1 shows the class letter in upper case, and 2 shows
                // calculated_out_balance, or 0 when that field is absent.
                if (displayFilter == 1)
                    revenue = model.getString("class_type").toUpperCase();
                else if (displayFilter == 2) {
                    if (model.hasField("calculated_out_balance"))
                        revenue = model.getString("calculated_out_balance");
                    else revenue = "0";
                }

                addIcon(gMap, iconGen, revenue, coord, model.getString("id"));

            }
        } else if (contextFilterSelect == 0) {
            // Revenue context: revenue above 5000 is green, 1000 to 5000 inclusive is orange, and
            // below 1000 is red. For example, 5000 is orange, 999.5 is red and 5000.01 is green.
            this.gMap.clear();
            for (OEDataRow model : list) {

                LatLng coord = new LatLng(model.getDouble("partner_latitude"), model.getDouble("partner_longitude"));
                markerPositions.add(coord);

                String revenue;

                if (model.hasField("revenue")) {
                    // Only this context fills revenues, which sets the range of the filter popup's
                    // seek bar.
                    revenues.add(model.getFloat("revenue"));
                    if (model.getDouble("revenue") > 5000) {
                        iconGen.setStyle(IconGenerator.STYLE_GREEN);
                        greenCount++;
                    } else if (model.getDouble("revenue") <= 5000 && model.getDouble("revenue") >= 1000) {
                        iconGen.setStyle(IconGenerator.STYLE_ORANGE);
                        yellowCount++;
                    } else if (model.getDouble("revenue") < 1000) {
                        iconGen.setStyle(IconGenerator.STYLE_RED);
                        redCount++;
                    }
                    revenue = model.getString("revenue");
                } else {
                    iconGen.setStyle(IconGenerator.STYLE_RED);
                    redCount++;
                    revenue = "0";
                }

                if (displayFilter == 1)
                    revenue = model.getString("class_type").toUpperCase();
                else if (displayFilter == 2) {
                    if (model.hasField("calculated_out_balance"))
                        revenue = model.getString("calculated_out_balance");
                    else revenue = "0";
                }

                addIcon(gMap, iconGen, revenue, coord, model.getString("id"));

            }
        } else if (contextFilterSelect == 1) {
            // Beat context. The first pass collects distinct beat_plan_id values in first-seen
            // order. The second pass gives each retailer the style number equal to its beat's
            // position in that list, so retailers of one beat share a marker style. Rows without
            // beat_plan_id are logged and not drawn, and no count is incremented.
            this.gMap.clear();
            //So this is for beats context/filter, So we shall make sure all beats are given a color
            List<Integer> beat_ids = new ArrayList<>();
            for (OEDataRow model : list) {
                if (model.hasField("beat_plan_id")) {
                    if (!beat_ids.contains(model.getInt("beat_plan_id")))
                        beat_ids.add(model.getInt("beat_plan_id"));
                } else
                    Log.d("beat Plan id not found", model.getString("id"));
            }
            for (OEDataRow model : list) {

                if (model.hasField("beat_plan_id")) {
                    LatLng coord = new LatLng(model.getDouble("partner_latitude"), model.getDouble("partner_longitude"));
                    markerPositions.add(coord);

                    String revenue;
                    if (model.hasField("revenue")) {
                        revenue = model.getString("revenue");
                    } else {
                        revenue = "0";
                    }

                    // For beats 17, 4 and 17 in that order the list is [17, 4], so the first and
                    // third retailers get style 0 and the second gets style 1.
                    iconGen.setStyle(beat_ids.indexOf(model.getInt("beat_plan_id")));

                    if (displayFilter == 1)
                        revenue = model.getString("class_type").toUpperCase();
                    else if (displayFilter == 2) {
                        if (model.hasField("calculated_out_balance"))
                            revenue = model.getString("calculated_out_balance");
                        else revenue = "0";
                    }

                    addIcon(gMap, iconGen, revenue, coord, model.getString("id"));
                }
            }

        }


        //Setting red,green,yellow,purple markers count to views
        redCountText.setText("" + redCount);
        yellowCountText.setText("" + yellowCount);
        greenCountText.setText("" + greenCount);
        purpleCountText.setText("" + purpleCount);


        // The builder spans every position in markerPositions, not only those added by this call.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng coord : markerPositions) {
            builder.include(coord);
        }

        //This condition will check if markers are available on the map to create a bounding box
        //and zoom out and inlcude them in UI. if boundshow is false it will skip this part
        if (markerPositions.size() > 0 && boundShow) {
            // The camera fits the markers with 200 px padding only once. boundShow is set false
            // here and nothing else in this class sets it, so later redraws keep the user's
            // current view.
            boundShow = false;
            gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200));
        }
    }

    /**
     * Renders the text into a bubble in the generator's current style and anchors the marker at
     * the generator's anchor point. The retailer id string is stored as the marker tag, which
     * onMarkerClick matches against filteredList.
     */
    private void addIcon(GoogleMap gMap, IconGenerator iconGen, CharSequence text, LatLng position, String id) {
        Marker marker = gMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon(text)))
                .position(position)
                .anchor(iconGen.getAnchorU(), iconGen.getAnchorV()));
        marker.setTag(id);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_map_retailer, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search action consumes the tap and does nothing more; the filter action opens the
        // filter popup.
        int id = item.getItemId();
        switch (id) {
            case R.id.search:
                return true;
            case R.id.filter:
                showFilterPopup(mContext);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*Variables for getting retailer data from local DB based on filters*/
    int classSelected = 0;
    /**
     * The filter popup's choices persist between openings. classSelected and retailerTypeSelected
     * restore the spinners, and the ForFilter strings feed the SQL. When clearFilters is true,
     * getRetailersData skips every filter clause.
     */
    int retailerTypeSelected = 0;
    boolean showKeyOutlets = false;
    String outletTypeForFilter = "Any";
    String classTypeForFilter = "Any";
    boolean clearFilters = false;

    /*
    * This method will show options while clicking on filter option in action bar.
    * Here user can select the parameters such as outlet type, keyoutlet checkbox and revenue range
      */
    private void showFilterPopup(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.retailer_map_filter, null);

        // Focusable so the spinners can take input.
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);

        ImageButton dismiss = (ImageButton) popupView.findViewById(R.id.dismiss);
        final Button keyOutlet = (Button) popupView.findViewById(R.id.keyOutlet);
        final Button outletAny = (Button) popupView.findViewById(R.id.anyOutlet);

        final Spinner classSpinner = (Spinner) popupView.findViewById(R.id.outletClassSpinner);
        // Class labels are upper case here; getRetailersData lowercases the choice to match the
        // stored class_type values a to d.
        final String[] classTypes = new String[]{"Any", "A", "B", "C", "D"};
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, classTypes);
        classSpinner.setAdapter(typeAdapter);


        final Spinner outletTypeSpinner = (Spinner) popupView.findViewById(R.id.outletTypeSpinner);
        // Position 0 is Any, so spinner position i maps to retailerTypes.get(i - 1).
        final String[] retailerTypesSpinArr = new String[retailerTypes.size() + 1];
        retailerTypesSpinArr[0] = "Any";
        for (int i = 1; i < retailerTypesSpinArr.length; i++)
            retailerTypesSpinArr[i] = retailerTypes.get(i - 1);

        ArrayAdapter<String> outletTypeAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, retailerTypesSpinArr);
        outletTypeSpinner.setAdapter(outletTypeAdapter);

        // Previous choices are restored only when they are not Any.
        if (classSelected > 0)
            classSpinner.setSelection(classSelected);

        if (retailerTypeSelected > 0)
            outletTypeSpinner.setSelection(retailerTypeSelected);

        classSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                classTypeForFilter = classTypes[i];
                classSelected = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                classTypeForFilter = classTypes[0];
                classSelected = 0;
            }
        });

        outletTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                outletTypeForFilter = retailerTypesSpinArr[i];
                retailerTypeSelected = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                outletTypeForFilter = retailerTypesSpinArr[0];
                retailerTypeSelected = 0;
            }
        });

        final Button cancel = (Button) popupView.findViewById(R.id.cancel);
        final Button apply = (Button) popupView.findViewById(R.id.apply);
        final TextView minVal = (TextView) popupView.findViewById(R.id.minValue);
        final TextView maxVal = (TextView) popupView.findViewById(R.id.maxValue);


        // The seek bar spans the lowest to the highest revenue drawn in the revenue context,
        // truncated to whole numbers. With no revenues the range is 0 to 0.
        Float max = 0f;
        Float min = 0f;
        if (revenues.size() > 0) {
            max = Collections.max(revenues);
            min = Collections.min(revenues);
        }

        RangeSeekBar seekBar = (RangeSeekBar) popupView.findViewById(R.id.revenueSeekBar);
        seekBar.setRangeValues(min.intValue(), max.intValue());

        // A stored limit of 0 means unset, so the labels fall back to 0 and to the loaded maximum.
        if (minRevValue == 0)
            minVal.setText("0");
        else
            minVal.setText("" + minRevValue);

        if (maxRevValue == 0)
            maxVal.setText(max.toString());
        else
            maxVal.setText("" + maxRevValue);

        // Both limits are stored as ints parsed from the bar's values on every move. Moving the
        // maximum back to 0 makes maxRevValue 0 again, which means no range filter.
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                // handle changed range values
                minVal.setText(String.valueOf(minValue));
                minRevValue = Integer.parseInt(minValue.toString());
                maxVal.setText(String.valueOf(maxValue));
                maxRevValue = Integer.parseInt(maxValue.toString());
            }
        });
        final Button classFilter = (Button) popupView.findViewById(R.id.classFilter);
        final Button revenueFilter = (Button) popupView.findViewById(R.id.revenueFilter);
        final Button outstandingFilter = (Button) popupView.findViewById(R.id.outstandingFilter);

        /*
        * background of the outlet buttons in the parameter popup changes
        * on respective clicks on any of them.
        */
        if (showKeyOutlets) {
            keyOutlet.setBackgroundResource(R.drawable.rounded_corner_bg_filled_primary_light);
            outletAny.setBackgroundResource(R.drawable.rounded_corner_bg);
        } else {
            outletAny.setBackgroundResource(R.drawable.rounded_corner_bg_filled_primary_light);
            keyOutlet.setBackgroundResource(R.drawable.rounded_corner_bg);
        }
        keyOutlet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showKeyOutlets = true;
                keyOutlet.setBackgroundResource(R.drawable.rounded_corner_bg_filled_primary_light);
                outletAny.setBackgroundResource(R.drawable.rounded_corner_bg);
            }
        });

        outletAny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showKeyOutlets = false;
                outletAny.setBackgroundResource(R.drawable.rounded_corner_bg_filled_primary_light);
                keyOutlet.setBackgroundResource(R.drawable.rounded_corner_bg);
            }
        });

        // Highlights the saved label mode; any value other than 0 or 1 highlights outstanding.
        if (displayFilter == 0) {
            revenueFilter.setBackgroundResource(R.drawable.rounded_corner_bg_filled_primary_light);
            classFilter.setBackgroundResource(R.drawable.rounded_corner_bg);
            outstandingFilter.setBackgroundResource(R.drawable.rounded_corner_bg);
        } else if (displayFilter == 1) {
            revenueFilter.setBackgroundResource(R.drawable.rounded_corner_bg);
            classFilter.setBackgroundResource(R.drawable.rounded_corner_bg_filled_primary_light);
            outstandingFilter.setBackgroundResource(R.drawable.rounded_corner_bg);
        } else {
            revenueFilter.setBackgroundResource(R.drawable.rounded_corner_bg);
            classFilter.setBackgroundResource(R.drawable.rounded_corner_bg);
            outstandingFilter.setBackgroundResource(R.drawable.rounded_corner_bg_filled_primary_light);
        }


        // The three label buttons only set displayFilter. Markers change on the next redraw, which
        // the apply button triggers.
        revenueFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayFilter = 0;
                revenueFilter.setBackgroundResource(R.drawable.rounded_corner_bg_filled_primary_light);
                classFilter.setBackgroundResource(R.drawable.rounded_corner_bg);
                outstandingFilter.setBackgroundResource(R.drawable.rounded_corner_bg);
            }
        });

        classFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayFilter = 1;
                revenueFilter.setBackgroundResource(R.drawable.rounded_corner_bg);
                classFilter.setBackgroundResource(R.drawable.rounded_corner_bg_filled_primary_light);
                outstandingFilter.setBackgroundResource(R.drawable.rounded_corner_bg);
            }
        });

        outstandingFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayFilter = 2;
                revenueFilter.setBackgroundResource(R.drawable.rounded_corner_bg);
                classFilter.setBackgroundResource(R.drawable.rounded_corner_bg);
                outstandingFilter.setBackgroundResource(R.drawable.rounded_corner_bg_filled_primary_light);
            }
        });

        // Dims the main frame while the popup is open; the dismiss listener sets the alpha back to
        // 0.
        scope.main().mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout's message queue, so it runs after the current
        // work on that thread, with the drawer layout as the parent view.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });


        // Dismiss closes without reloading. Choices already made stay in the fields and are read
        // by later loads.
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        // Cancel reloads the current IDs without any filter clause but keeps the chosen values. If
        // a revenue range is still set, the next server fetch calls applyFilter, which turns the
        // filters back on.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearFilters = true;
                getRetailersData();
                popupWindow.dismiss();
            }
        });

        // Apply reloads the rows with every filter clause before closing.
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFilter();
                popupWindow.dismiss();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Turns filters back on and reloads from the local database for the current IDs.
     * getRetailersData then replaces the list created here with its own recordsList.
     */
    private void applyFilter() {
        clearFilters = false;
        filteredList = new ArrayList<>();
        getRetailersData();
    }

    /***
     * We use this method, To show options on clicking on top right FAB on the fragment
     * Here user can select the context in which the map should display the retailers
     *
     * @param context activity context.
     */
    private void showContextPopup(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.map_context_menu, null);

        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout classFilterMapView = (LinearLayout) popupView.findViewById(R.id.classFilter);
        LinearLayout revenueFilterMapView = (LinearLayout) popupView.findViewById(R.id.revenueFilter);
        LinearLayout beatFilterMapView = (LinearLayout) popupView.findViewById(R.id.beatsFilter);

        ImageView revenueImageView = (ImageView) popupView.findViewById(R.id.revenueFAB);
        ImageView classImageView = (ImageView) popupView.findViewById(R.id.classFAB);
        ImageView beatsImageView = (ImageView) popupView.findViewById(R.id.beatsFAB);

        // The selected context's icon gets the blue circle; any value other than 0 or 1 is treated
        // as the class context.
        if (contextFilterSelect == 0) {
            revenueImageView.setBackgroundResource(R.drawable.blue_circle);
            beatsImageView.setBackgroundResource(R.drawable.grey_circle);
            classImageView.setBackgroundResource(R.drawable.grey_circle);
        } else if (contextFilterSelect == 1) {
            revenueImageView.setBackgroundResource(R.drawable.grey_circle);
            beatsImageView.setBackgroundResource(R.drawable.blue_circle);
            classImageView.setBackgroundResource(R.drawable.grey_circle);
        } else {
            revenueImageView.setBackgroundResource(R.drawable.grey_circle);
            beatsImageView.setBackgroundResource(R.drawable.grey_circle);
            classImageView.setBackgroundResource(R.drawable.blue_circle);
        }

        // Each choice sets the context and redraws the already loaded filteredList; no query or
        // server call is made.
        revenueFilterMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                contextFilterSelect = 0;
                updateMap(gMap, "revenue", filteredList);
            }
        });

        beatFilterMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                contextFilterSelect = 1;
                updateMap(gMap, "beats", filteredList);
            }
        });

        classFilterMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                contextFilterSelect = 2;
                updateMap(gMap, "class", filteredList);
            }
        });

        popupWindow.setFocusable(true);
        scope.main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Anchored directly below the layers button.
                popupWindow.showAsDropDown(layersButton, 0, 0);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });

    }


    /* Filter variables declaration and storing values for deciding current location and radius*/
    String syncStatus = "";
    /**
     * Device position read once in onCreateView. It stays 0.0 when GPS was off, which the fetch
     * treats as no location.
     */
    double current_lat = 0.0;
    double current_long = 0.0;
    /**
     * Revenue of each row drawn in the revenue context since the last fetch, used only for the
     * seek bar's range.
     */
    List<Float> revenues;
    /**
     * Visible radius from the previous camera-idle event, or the radius used at the last fetch; 0
     * until a radius is known.
     */
    double lastZoomValue;

    @Override
    public void onCameraIdle() {
        /**
         * This listner is invoked, whenever screen scroll or zoom in any direction.
         * It shall change the latitude, longitude of the current location.
         * Based on that new retailers will be fetched and marker will be updated by addint it to the list.
         */


        CameraPosition center = gMap.getCameraPosition();
        double lat = center.target.latitude;
        double lon = center.target.longitude;
        // The radius history is shifted before measuring, so lastZoomValue holds the radius from
        // before this camera change.
        lastZoomValue = zoomRadius;
        zoomRadius = getMapVisibleRadius();

        double distance_between = distanceBetween(lat, lon, last_fetched_latitude, last_fetched_longitude);
        // Refetch when the new centre is farther from the last fetch centre than the visible
        // radius, or when the radius grew by more than 1000 m; the growth check is skipped while
        // no earlier radius exists. With a 1500 m radius, panning 1800 m refetches; zooming out
        // from 1500 m to 2600 m refetches, but to 2400 m does not.
        if (distance_between > zoomRadius || (lastZoomValue != 0 && zoomRadius > lastZoomValue + 1000))
            getRetailerIDs(lat, lon, gMap);
    }

    /**
     * Great-circle distance in metres by the haversine formula on a 6371 km sphere. dLat and dLng
     * are already half the angular differences in radians, so their squared sines are the
     * haversine terms. For 0.01 degree of latitude: 0.01 × π/180 ≈ 0.0001745 rad, and times
     * 6,371,000 m that is about 1112 m.
     */
    private double distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6371; //kilometers
        double dLat = (lat2 - lat1) * (Math.PI / 180) / 2;
        double dLng = (lng2 - lng1) * (Math.PI / 180) / 2;
        double a = Math.sin(dLat) * Math.sin(dLat) + Math.sin(dLng) * Math.sin(dLng) * Math.cos(lat1 * (Math.PI / 180)) * Math.cos(lat2 * (Math.PI / 180));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double dist = earthRadius * c * 1000; //meters

        return dist;
    }

    /**
     * Half the diagonal of the visible area in metres. Width is measured between the midpoints of
     * the left and right edges, height between the midpoints of the top and bottom edges, and
     * Location.distanceBetween writes each result into element 0. A view 3000 m wide and 4000 m
     * high gives a 5000 m diagonal and a radius of 2500 m.
     */
    private double getMapVisibleRadius() {

        VisibleRegion visibleRegion = gMap.getProjection().getVisibleRegion();

        float[] distanceWidth = new float[1];
        float[] distanceHeight = new float[1];

        LatLng farRight = visibleRegion.farRight;
        LatLng farLeft = visibleRegion.farLeft;
        LatLng nearRight = visibleRegion.nearRight;
        LatLng nearLeft = visibleRegion.nearLeft;

        Location.distanceBetween(
                (farLeft.latitude + nearLeft.latitude) / 2,
                farLeft.longitude,
                (farRight.latitude + nearRight.latitude) / 2,
                farRight.longitude,
                distanceWidth
        );

        Location.distanceBetween(
                farRight.latitude,
                (farRight.longitude + farLeft.longitude) / 2,
                nearRight.latitude,
                (nearRight.longitude + nearLeft.longitude) / 2,
                distanceHeight
        );

        return Math.sqrt(Math.pow(distanceWidth[0], 2) + Math.pow(distanceHeight[0], 2)) / 2;
    }

    /**
     * Joins the ids with commas for the SQL IN list by adding a comma after each id and dropping
     * the last one, so [3, 7] becomes 3,7. An empty list gives substring an end of -1 and throws,
     * which the catch in getRetailersData turns into the error toast.
     */
    private String convertIDsToString(List<Integer> ids) {
        String result = "";
        for (int id : ids) {
            result += "" + id + ",";
        }
        return result.substring(0, result.length() - 1);
    }

    /**
     * Finds the pager page of the clicked marker by comparing its tag with each row's id in
     * filteredList; an id that is not found leaves position 0, the first page. Returning true
     * marks the click as handled, so the map skips its default centring and info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        Object tagId = marker.getTag();
        // The tag is the id string set by addIcon.
        String currentOEDataRowId = tagId.toString();
        int position = 0;
        for (int i = 0; i < filteredList.size(); i++) {

            if (filteredList.get(i).getString("id").equalsIgnoreCase(currentOEDataRowId)) {
                position = i;
                break;
            }
        }
        retailersRecyclerView.setCurrentItem(position);
        return true;
    }


    public void getRetailersData() {
        // Loads the rows for the IDs in retailersID from the local database, applying the filter
        // fields unless clearFilters is set, then rebuilds the pager and redraws the markers.
        // Callers must have filled retailersID, since the IN list is built from it.
        Cursor cursor = null;
        try {
            // A new list object, so references to the previous rows are left unchanged by this
            // load.
            recordsList = new ArrayList<>();
            String query;
            String retailersIds;
            retailersIds = convertIDsToString(retailersID);

            // The base query pairs each retailer with its beat plan retailer abv as revenue, its
            // beat plan id and name, its type name, its latest non-cancelled order date, its count
            // of non-cancelled orders in the last three months, and one weekly_indicator. It ends
            // in Where, and each later clause ends in and, so the id IN clause always closes the
            // condition.
            query = "SELECT rr.*, rpt.name as retailer_type_name, A.date_order,B.order_count ,C.weekly_indicator, bpr.abv as revenue, bp.id as beat_plan_id, bp.name as beat_name from res_retailer rr " +
                    " LEFT JOIN beat_plan_retailer bpr ON bpr.retailer_id = rr.id" +
                    "                    LEFT JOIN beat_plan bp on bp.id = bpr.beat_plan_id" +
                    "                   LEFT JOIN res_partner_type rpt on rpt.id = rr.retailer_type " +
                    "                    LEFT join (" +
                    "                   select so.partner_id, max(so.date_order) as date_order " +
                    "                    FROM sale_order so" +
                    "                    where so.state != 'cancel'" +
                    "                   group by so.partner_id" +
                    "                    order by date_order DESC" +
                    "                    ) A on A.partner_id = rr.id " +
                    "                    LEFT JOIN (" +
                    "                    SELECT distinct partner_id,count(id) as order_count" +
                    "                    FROM sale_order" +
                    "                    where state != 'cancel' and datetime(date_order) >=datetime('now', '-3 Month')" +
                    "                    group by partner_id" +
                    "                    )B ON B.partner_id = rr.id " +
                    "                    LEFT JOIN (" +
                    "                    select retailer_id, weekly_indicator from beat_plan_retailer group by retailer_id" +
                    "                    ) C ON C.retailer_id = rr.id" +
                    " Where ";

            // With filters on and a range set, the query is replaced by the same SQL plus a
            // revenue range. The upper bound is maxRevValue + 1, exclusive, so the whole-number
            // maximum stays included: min 1000 and max 5000 give revenue >= 1000 and revenue <
            // 5001. Without a range, the key-outlet, type and class clauses still append to the
            // base query.
            if (!clearFilters) {
                if (maxRevValue != 0)
                    query = "SELECT rr.*, rpt.name as retailer_type_name, A.date_order,B.order_count ,C.weekly_indicator, bpr.abv as revenue, bp.id as beat_plan_id, bp.name as beat_name from res_retailer rr " +
                            " LEFT JOIN beat_plan_retailer bpr ON bpr.retailer_id = rr.id" +
                            "                    LEFT JOIN beat_plan bp on bp.id = bpr.beat_plan_id" +
                            "                   LEFT JOIN res_partner_type rpt on rpt.id = rr.retailer_type " +
                            "                    LEFT join (" +
                            "                   select so.partner_id, max(so.date_order) as date_order " +
                            "                    FROM sale_order so" +
                            "                    where so.state != 'cancel'" +
                            "                   group by so.partner_id" +
                            "                    order by date_order DESC" +
                            "                    ) A on A.partner_id = rr.id " +
                            "                    LEFT JOIN (" +
                            "                    SELECT distinct partner_id,count(id) as order_count" +
                            "                    FROM sale_order" +
                            "                    where state != 'cancel' and datetime(date_order) >=datetime('now', '-3 Month')" +
                            "                    group by partner_id" +
                            "                    )B ON B.partner_id = rr.id " +
                            "                    LEFT JOIN (" +
                            "                    select retailer_id, weekly_indicator from beat_plan_retailer group by retailer_id" +
                            "                    ) C ON C.retailer_id = rr.id Where revenue >= " + minRevValue + " and revenue < " + (maxRevValue + 1) + " and ";
                if (showKeyOutlets)
                    query += " rr.key_outlet = 'true' and";
                if (!outletTypeForFilter.equalsIgnoreCase("Any")) {
                    // quotes are doubled so type names are taken as literal text
                    query += " retailer_type_name = '" + outletTypeForFilter.replace("'", "''") + "' and";
                }
                // The class choice is lowercased to match the stored values. Class B with key
                // outlets on and no range yields Where rr.key_outlet = 'true' and rr.class_type =
                // 'b' and rr.id in (3,7).
                if (!classTypeForFilter.equalsIgnoreCase("Any"))
                    query += " rr.class_type = '" + classTypeForFilter.toLowerCase() + "' and";

            }
            query += " rr.id in (" + retailersIds + ")";


            // The model's own columns cannot read the aliased join columns, so each alias is added
            // below as an extra column; every column in columnList is then read from each cursor
            // row.
            cursor = new RetailerDB(mContext).RawQuery(query);
            List<OEColumn> columnList = new RetailerDB(mContext).getModelColumns();
            columnList.addAll(new RetailerDB(mContext).getDefaultCols());

            columnList.add(new OEColumn("revenue", "revenue", BaseFields.varchar(256)));
            columnList.add(new OEColumn("beat_plan_id", "beat_plan_id", BaseFields.integer()));
            columnList.add(new OEColumn("beat_name", "beat_name", BaseFields.varchar(256)));
            columnList.add(new OEColumn("retailer_type_name","Retailer Type Name",BaseFields.varchar(50)));
            columnList.add(new OEColumn("date_order", "Last Order Date", BaseFields.varchar(50)));
            columnList.add(new OEColumn("order_count", "Order Count", BaseFields.integer()));
            columnList.add(new OEColumn("weekly_indicator", "Weekly Indicator", BaseFields.varchar(50)));

            // A retailer counts as unavailable when its local retailer row is missing or it has no
            // beat plan retailer row. Those IDs go to RetailerService.downloadMissingRetailers,
            // while the query above still runs on what is stored locally now.
            unavailableRetailers = new ArrayList<>();
            for (int id : retailersID) {
                List<OEDataRow> beatPlanRow= new BeatPlanRetailerDB(mContext).selectRaw("retailer_id = "+id);
                if (new RetailerDB(mContext).select(id) == null || beatPlanRow.size()==0)
                    unavailableRetailers.add(id);
            }
            if (unavailableRetailers.size() > 0) {

                RetailerService.downloadMissingRetailers(mContext, unavailableRetailers);
            }


            // Each cursor row becomes an OEDataRow keyed by column name, with values built by
            // createRowData.
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn col : columnList) {
                        Object obj = new RetailerDB(mContext).createRowData(col, cursor);
                        row.put(col.getName(), obj);
                    }
                    recordsList.add(row);
                } while (cursor.moveToNext());
            }
            // Collects the type names offered by the outlet type spinner in the filter popup.
            for(OEDataRow row: recordsList){
                if(row.hasField("retailer_type_name") && !retailerTypes.contains(row.getString("retailer_type_name")))
                    retailerTypes.add(row.getString("retailer_type_name"));
            }
            //Make records list to filterd list, as we show only filtered list on UI
            filteredList = recordsList;

            // Pager changes are posted to the UI thread, and the adapter is rebuilt on the new
            // list, starting at page 0.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                        adapter = new RetailersOnMapPagerAdapter(mContext, filteredList);
                        retailersRecyclerView.setAdapter(adapter);
                        retailersRecyclerView.setCurrentItem(0);
                }
            });

            // Redraws the markers from the same list under the current contextFilterSelect.
            updateMap(gMap, "revenue", filteredList);

        } catch (Exception e) {
            // Any failure, including an empty ID list, is logged; the toast is posted only while
            // an activity is attached.
            Log.e("Retailers On Map", e.toString());
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "Error loading retailers. Kindly contact Support team.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } finally {
            // The cursor is closed whether loading succeeded or failed.
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }
}

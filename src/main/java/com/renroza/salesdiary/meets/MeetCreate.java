/*
 * Fragment that gathers the details of a new meeting (type, date and time, territory, product
 * category, attendees, hosts or sponsors, budget lines, venue location and reminder), checks them,
 * and saves a meet row plus one attendee or host row per person to local tables. It can also add
 * an event to the device calendar, then starts an upload and returns to MeetsList. onCreateView
 * fills the spinners from local tables and from the meet_config list in the application config.
 * Picking a meet type calls refreshUI, which shows or hides sections and wires the budget and host
 * controls for that type. Listeners, the map and the budget popup write shared fields such as
 * selectedHost, budgetsArray, latVal and longVal, which scheduleMeet reads when the user confirms.
 */
package com.renroza.salesdiary.meets;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.addressbook.AddressBookPopup;
import com.renroza.salesdiary.base.BaseListCallBack;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.support.OEDialog;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.influencer.ParentChildRelDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also implements LocationPicker.LocationPickerListener, so the location dialog opened from the
 * map can hand the chosen point back through onLocationSelected.
 */
public class MeetCreate extends BaseFragment implements LocationPicker.LocationPickerListener {

    View mView;
    LinearLayout addressLayout;
    RelativeLayout attendeeLayout;
    TextView plannedDate, plannedTime, totalBudget;
    EditText addressLine, areaZone, state, pinCode, area, zone, description, expAttendees, advance;
    TextView createMeet, attendeeCount, hostCount;
    ModifiedSearchableSpinner territorySpinner, meetingTypeSpinner, productCategorySpinner, meetingAtSpinner, budgetSponsorTypeSpinner, reminderBeforeSpinner;
    /**
     * address is built by scheduleMeet and reused by addEventSilently as the calendar event
     * location. plannedDay is year-month-day with a one-based month and no zero padding.
     * timeOfMeeting is hour:minute:00, also unpadded, so 9:05 is stored as "9:5:00". scheduleMeet
     * treats either string being empty as "not chosen".
     */
    String address = "", plannedDay = "", timeOfMeeting = "";
    /**
     * meetArray is the whole meet_config list. qualifiedMeets holds only the entries that were
     * added to the meet type spinner, in the same order. The spinner has a placeholder at position
     * 0, so spinner position i matches qualifiedMeets index i - 1.
     */
    JSONArray meetArray, qualifiedMeets = new JSONArray();
    Button addAttendees, addHost, addBudget;
    /**
     * Both lists are replaced, not merged, by the AddressBookPopup callbacks. They are also passed
     * back to the popup as the current selection.
     */
    List<OEDataRow> attendees = new ArrayList<>(), hosts = new ArrayList<>();
    JSONObject meetConfig = new JSONObject();
    LinearLayout mappedAttendees, mappedHosts;
    /**
     * Filled by createAttendeesRecords with every attendee row whose partner_type is influencer.
     * scheduleMeet reads it afterwards to link those influencers to the chosen retailer or
     * project.
     */
    List<OEDataRow> influencersForMapping = new ArrayList<>();
    /**
     * Id of the chosen territory. 0 is the placeholder entry, and scheduleMeet refuses to save
     * while it is 0.
     */
    int selectedTerritory = 0;
    boolean allowBudget = false;
    LinearLayout productCategorySelectLayout, hostSelectLayout;
    /**
     * Running total shown on the budget card. refreshUI recomputes it from budgetsArray, and
     * choosing a sponsor resets it to 0.
     */
    double totalBudgetValue = 0;
    /**
     * Budget lines as OEDataRow maps with keys name, type, amount and, when the config has them,
     * per_attendee, per_att_amt, max_limit and amt_from_config. The same list object is edited in
     * place by showBudgetPopup and by the expected attendees watcher.
     */
    List<OEDataRow> budgetsArray = new ArrayList<>();
    /**
     * Set true once a sponsor type is chosen. After that scheduleMeet demands at least one budget
     * line.
     */
    boolean budgetPresent = false;
    LinearLayout budgetingLayout;
    LinearLayout territorySelectLayout;
    int selectedCategory = 0;
    LinearLayout multiHostLayout;
    Bundle bundle;
    /**
     * selectedHost is the id picked in the single host spinner, or 0 when none is picked or the
     * meet type is a venue. reminderBefore is in minutes; 0 means no reminder, no reminderBefore
     * key and no calendar event.
     */
    int selectedHost = 0, reminderBefore = 0;
    /**
     * selectedHostType is retailer, supplier or project, set by refreshUI from location_config,
     * and empty for venues. It decides which table scheduleMeet reads the host's address from.
     * selectedMeetType is the label of the chosen meet type and must be non-empty before saving.
     */
    String selectedHostType = "", selectedMeetType = "";
    /**
     * map and marker stay null until the map is ready. onMapViewLoaded only draws a marker while
     * mapsSupported is true.
     */
    SupportMapFragment mapFragment = null;
    private GoogleMap map = null;
    private Marker marker = null;
    private boolean mapsSupported = true;
    /**
     * Address parts from the last reverse geocode in FetchLocation. They are copied into the
     * address edit fields, which scheduleMeet reads when a location is set.
     */
    String cityValue = "", zipcodeValue = "", stateValue = "", countryValue = "", zoneValue = "", areaValue = "", streetValue = "", street2Value = ""; //for location based config
    /**
     * Chosen meet location. 0 in either value counts as "no location" both in the venue check and
     * when deciding whether to send lat and lng.
     */
    double latVal = 0, longVal = 0;
    /**
     * Filter values passed to AddressBookPopup. They start as "all" and are replaced only by
     * non-empty attendee_type and organiser_type config values.
     */
    String attendeeType = "all", hostType = "all";
    /**
     * True only for meet types whose location_config is venue. In that case scheduleMeet refuses
     * to save without a picked location.
     */
    private boolean locationMandatory = false;


    @Override
    public String setFragmentTitle() {
        return "Schedule Meeting";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every view lookup below depends on the ids in the meet_create layout. The optional
        // sections start hidden and are shown by refreshUI once a meet type is picked.
        mView = inflater.inflate(R.layout.meet_create, container, false);
        scope.main().setTitle(getTitle());
        // May be null. Only the "type" key, which limits the meet types to retailer ones, and
        // "parent_id", which preselects and locks the host, are read later.
        bundle = getArguments();
        plannedDate = mView.findViewById(R.id.plannedDate);
        plannedTime = mView.findViewById(R.id.plannedTime);
        territorySpinner = mView.findViewById(R.id.territorySpinner);
        meetingTypeSpinner = mView.findViewById(R.id.meetingTypeSpinner);
        productCategorySpinner = mView.findViewById(R.id.productCategorySpinner);
        meetingAtSpinner = mView.findViewById(R.id.meetingAtSpinner);
        budgetSponsorTypeSpinner = mView.findViewById(R.id.budgetSponsorTypeSpinner);
        addressLine = mView.findViewById(R.id.addressLine);
        areaZone = mView.findViewById(R.id.areaZone);
        state = mView.findViewById(R.id.state);
        pinCode = mView.findViewById(R.id.pinCode);
        area = mView.findViewById(R.id.area);
        zone = mView.findViewById(R.id.zone);
        addressLayout = mView.findViewById(R.id.addressLayout);
        budgetingLayout = mView.findViewById(R.id.budgetingLayout);
        totalBudget = mView.findViewById(R.id.totalBudget);
        createMeet = mView.findViewById(R.id.createMeet);
        description = mView.findViewById(R.id.description);
        addAttendees = mView.findViewById(R.id.addAttendees);
        addHost = mView.findViewById(R.id.addHost);
        addBudget = mView.findViewById(R.id.addBudget);
        hostCount = mView.findViewById(R.id.hostCount);
        attendeeCount = mView.findViewById(R.id.attendeeCount);
        mappedAttendees = mView.findViewById(R.id.mappedAttendees);
        mappedHosts = mView.findViewById(R.id.mappedHosts);
        expAttendees = mView.findViewById(R.id.expAttendees);
        advance = mView.findViewById(R.id.advance);
        reminderBeforeSpinner = mView.findViewById(R.id.reminderBeforeSpinner);

        // Address, budget, host, category, multi host and attendee sections stay hidden until
        // refreshUI decides, from the chosen type's config, which of them apply.
        addressLayout.setVisibility(View.GONE);
        budgetingLayout.setVisibility(View.GONE);
        hostSelectLayout = mView.findViewById(R.id.hostSelectLayout);
        hostSelectLayout.setVisibility(View.GONE);
        productCategorySelectLayout = mView.findViewById(R.id.productCategorySelectLayout);
        productCategorySelectLayout.setVisibility(View.GONE);
        multiHostLayout = mView.findViewById(R.id.multiHostLayout);
        multiHostLayout.setVisibility(View.GONE);
        attendeeLayout = mView.findViewById(R.id.attendeeLayout);
        attendeeLayout.setVisibility(View.GONE);
        multiHostLayout.setVisibility(View.GONE);
        territorySelectLayout = mView.findViewById(R.id.territorySelectLayout);

        plannedDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowDatePicker();
            }
        });

        plannedTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowTimePicker();
            }
        });

        // The placeholder with id 0 goes first, so spinner position and list index match and a
        // missing selection reads as territory 0. If reading the table fails, only the placeholder
        // stays.
        final List<SpinnerObject> territories = new ArrayList<>();
        try {
            territories.add(new SpinnerObject(0, "Select a Territory."));
            for (OEDataRow oeDataRow : new ResTerritoryDB(mContext).select()) {
                territories.add(new SpinnerObject(oeDataRow.getInt("id"), oeDataRow.getString("name")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (territories.size() > 0) {
            territorySpinner.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, territories));
        }

        // Ids are minutes and are stored in reminderBefore as chosen. The placeholder id 0 turns
        // off both the reminderBefore config key and the calendar event.
        final List<SpinnerObject> reminderBeforeVals = new ArrayList<>();
        reminderBeforeVals.add(new SpinnerObject(0, "Select Time Before to Remind"));
        reminderBeforeVals.add(new SpinnerObject(10, "10 Mins"));
        reminderBeforeVals.add(new SpinnerObject(15, "15 Mins"));
        reminderBeforeVals.add(new SpinnerObject(30, "30 Mins"));
        reminderBeforeVals.add(new SpinnerObject(60, "1 Hr"));
        reminderBeforeVals.add(new SpinnerObject(120, "2 Hrs"));
        reminderBeforeSpinner.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, reminderBeforeVals));
        // Position i indexes reminderBeforeVals directly because the adapter was built from that
        // same list.
        reminderBeforeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                reminderBefore = (int) reminderBeforeVals.get(i).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        territorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedTerritory = (int) territories.get(i).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Product categories follow the same pattern as territories. Id 0 is the placeholder, and
        // scheduleMeet sends product_category only for ids above 0.
        final List<SpinnerObject> categories = new ArrayList<>();
        try {
            categories.add(new SpinnerObject(0, "Select a Category."));
            for (OEDataRow oeDataRow : new ProductCatagoryDB(mContext).select()) {
                categories.add(new SpinnerObject(oeDataRow.getInt("id"), oeDataRow.getString("name")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (categories.size() > 0) {
            productCategorySpinner.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, categories));
        }

        productCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedCategory = (int) categories.get(i).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The meet type spinner lists the "type" label of each meet_config entry from the first
        // ApplicationDB row's config_json. Entries without "type" are skipped. When the arguments
        // say type retailer, only entries whose location_config is retailer are offered. Each
        // label added here is paired with a put into qualifiedMeets, which keeps the two in step
        // for the position lookup.
        final List<SpinnerObject> meets = new ArrayList<>();

        try {
            meets.add(new SpinnerObject("", "Select a Type of Meeting."));
            // get(0) assumes at least one application row. Any failure in this block is caught,
            // leaving just the placeholder, so no meet type can be picked and saving stays
            // blocked.
            OEDataRow app = new ApplicationDB(mContext).select().get(0);
            if (app.hasField("config_json")) {
                JSONObject config = new JSONObject(app.getString("config_json"));
                if (config.has("meet_config")) {
                    meetArray = config.getJSONArray("meet_config");
                    for (int m = 0; m < meetArray.length(); m++) {
                        JSONObject res = meetArray.getJSONObject(m);
                        if (res.has("type")) {
                            if (bundle != null && bundle.containsKey("type") && bundle.getString("type").equalsIgnoreCase("retailer")) {
                                if (res.has("location_config")) {
                                    if (res.getString("location_config").equalsIgnoreCase("retailer")) {
                                        meets.add(new SpinnerObject("", res.getString("type")));
                                        qualifiedMeets.put(res);
                                    }
                                }
                            } else {
                                meets.add(new SpinnerObject("", res.getString("type")));
                                qualifiedMeets.put(res);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (meets.size() > 0) {
            meetingTypeSpinner.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, meets));
        }

        // Position 0 is the placeholder and clears selectedMeetType. Any other position i takes
        // its config from qualifiedMeets at i - 1; for example the second real type, at position
        // 2, uses qualifiedMeets index 1. A config read error shows a toast and leaves the
        // previous section state in place.
        meetingTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    if (i > 0) {
                        selectedMeetType = meets.get(i).getValue().toString();
                        refreshUI(qualifiedMeets.getJSONObject(i - 1));
                    } else {
                        selectedMeetType = "";
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, "Meet Config error. Kindly check with support team.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // The map lives in a child fragment of this layout. When it is ready, compass, rotate and
        // tilt are turned off and the marker is cleared, so the first onMapViewLoaded adds a new
        // marker rather than moving an old one.
        mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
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


        // A meet type must be chosen before the confirmation dialog opens. All other checks happen
        // in scheduleMeet after the user confirms.
        createMeet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!selectedMeetType.equalsIgnoreCase("")) {
                    ShowAlertDialog(mContext, "Schedule Meet?", "Are you sure you want to schedule this meet?", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            scheduleMeet(mContext);
                            sweetAlertDialog.dismiss();
                        }
                    });
                } else {
                    Toast.makeText(mContext, "Select meeting type.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The popup opens with the current attendees as its starting selection and is filtered by
        // attendeeType. Its callback replaces the whole list and rebuilds the attendee card.
        addAttendees.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AddressBookPopup.getInstance(mContext).show("attendee", attendeeType, true, true, true, "selection", attendees, new BaseListCallBack() {
                        @Override
                        public void onCreateCallBack(List<OEDataRow> list, Bundle data) {
                            refreshAttendeeCard(list);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Same flow for sponsors: filtered by hostType, with the result replacing hosts. These are
        // the multi host picks used when no single host is selected.
        addHost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AddressBookPopup.getInstance(mContext).show("host", hostType, true, true, true, "selection", hosts, new BaseListCallBack() {
                        @Override
                        public void onCreateCallBack(List<OEDataRow> list, Bundle data) {
                            refreshHostsCard(list);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Back press asks before leaving. On Yes it clears the dimmed foreground, removes this
        // handler, and then calls onBackPressed, so the next back action leaves the screen instead
        // of opening this dialog again.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                ShowAlertDialog(mContext, "Discard Changes?", "Any unsaved changes will be discarded. Are you sure you want to go back?", "Yes", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                        sweetAlertDialog.dismiss();
                        new AppScope(mContext).main().setOnBackPressed(null, null);
                        new AppScope(mContext).main().onBackPressed();
                    }
                }, "No", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                });
            }
        }, requireActivity());

        return mView;
    }

    /**
     * Replaces the attendee list and rebuilds one inflated row per person. The container is shown
     * only when the list has people. The contact line uses mobile, then phone, and is hidden when
     * neither is present; the email line is hidden when there is no email.
     */
    private void refreshAttendeeCard(List<OEDataRow> list) {
        this.attendees = list;

        if (attendees.size() > 0) {
            mappedAttendees.setVisibility(View.VISIBLE);
        } else {
            mappedAttendees.setVisibility(View.GONE);
        }

        // Old rows are removed first so repeated selections do not stack duplicate rows. The count
        // label is updated even when the list is empty, for example "0 attendee(s)".
        mappedAttendees.removeAllViews();
        attendeeCount.setText(this.attendees.size() + " attendee(s)");
        for (OEDataRow dataRow : this.attendees) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final RelativeLayout attendeeLayout = (RelativeLayout) inflater.inflate(R.layout.attendee_list_item, null);
            TextView partnerName = attendeeLayout.findViewById(R.id.partnerName);
            TextView partnerContact = attendeeLayout.findViewById(R.id.partnerContact);
            TextView partnerEmail = attendeeLayout.findViewById(R.id.partnerEmail);
            TextView additionalMembersCount = attendeeLayout.findViewById(R.id.additionalMembersCount);
            additionalMembersCount.setVisibility(View.GONE);

            if (dataRow.hasField("name")) {
                partnerName.setText(dataRow.getString("name"));
            }
            if (dataRow.hasField("mobile")) {
                partnerContact.setText(dataRow.getString("mobile"));
            } else if (dataRow.hasField("phone")) {
                partnerContact.setText(dataRow.getString("phone"));
            } else {
                partnerContact.setVisibility(View.GONE);
            }

            if (dataRow.hasField("email")) {
                partnerEmail.setText(dataRow.getString("email"));
            } else {
                partnerEmail.setVisibility(View.GONE);
            }

            mappedAttendees.addView(attendeeLayout);
        }
    }

    /**
     * Same card logic as refreshAttendeeCard, using the hosts list, the mappedHosts container and
     * a "Sponsor(s)" count label, with the same mobile, phone and email fallbacks.
     */
    private void refreshHostsCard(List<OEDataRow> list) {
        this.hosts = list;

        if (hosts.size() > 0) {
            mappedHosts.setVisibility(View.VISIBLE);
        } else {
            mappedHosts.setVisibility(View.GONE);
        }
        mappedHosts.removeAllViews();
        hostCount.setText(this.hosts.size() + " Sponsor(s)");
        for (OEDataRow dataRow : this.hosts) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final RelativeLayout attendeeLayout = (RelativeLayout) inflater.inflate(R.layout.attendee_list_item, null);
            TextView partnerName = attendeeLayout.findViewById(R.id.partnerName);
            TextView partnerContact = attendeeLayout.findViewById(R.id.partnerContact);
            TextView partnerEmail = attendeeLayout.findViewById(R.id.partnerEmail);
            TextView additionalMembersCount = attendeeLayout.findViewById(R.id.additionalMembersCount);
            additionalMembersCount.setVisibility(View.GONE);
            if (dataRow.hasField("name")) {
                partnerName.setText(dataRow.getString("name"));
            }
            if (dataRow.hasField("mobile")) {
                partnerContact.setText(dataRow.getString("mobile"));
            } else if (dataRow.hasField("phone")) {
                partnerContact.setText(dataRow.getString("phone"));
            } else {
                partnerContact.setVisibility(View.GONE);
            }

            if (dataRow.hasField("email")) {
                partnerEmail.setText(dataRow.getString("email"));
            } else {
                partnerEmail.setVisibility(View.GONE);
            }
            mappedHosts.addView(attendeeLayout);
        }
    }

    /**
     * Checks run in a fixed order, and only the first failure shows a toast: attendees, then a
     * sponsor (either a single selectedHost or at least one entry in hosts), then date and time,
     * then territory, then budget lines if a sponsor type was chosen, then the venue location if
     * it is required. Because the checks form one else-if chain, the location branch needs no
     * return; the save block is skipped either way.
     */
    private void scheduleMeet(Context mContext) {
        if (attendees.size() == 0) {
            Toast.makeText(mContext, "Select attendees for the meet.", Toast.LENGTH_SHORT).show();
            return;
        } else if (hosts.size() == 0 && selectedHost == 0) {
            Toast.makeText(mContext, "Select Sponsors for the meet.", Toast.LENGTH_SHORT).show();
            return;
        } else if (plannedDay.equalsIgnoreCase("") || timeOfMeeting.equalsIgnoreCase("")) {
            Toast.makeText(mContext, "Select a valid date and time for the meet.", Toast.LENGTH_SHORT).show();
            return;
        } else if (selectedTerritory == 0) {
            Toast.makeText(mContext, "Select a territory for the meet.", Toast.LENGTH_SHORT).show();
            return;
        } else if (budgetPresent && budgetsArray.size() == 0) {
            Toast.makeText(mContext, "Budgets are missing. Kindly add and retry.", Toast.LENGTH_SHORT).show();
            return;
        } else if (locationMandatory && (latVal == 0 || longVal == 0)) {
            Toast.makeText(mContext, "Meet location not set.", Toast.LENGTH_SHORT).show();
        } else {
            // config_json is built step by step. Each later step reads the stored value back with
            // getString, parses it into a new JSONObject, adds its keys and puts it back, so keys
            // from earlier steps are kept.
            OEValues meetValues = new OEValues();
            String addressVal = "";
            try {
                if (!selectedMeetType.equalsIgnoreCase("")) {
                    // The meet name is the type label, " - ", and the displayed date text from the
                    // date picker.
                    meetValues.put("name", selectedMeetType + " - " + plannedDate.getText().toString());
                }
                // Starts as scheduled. It is changed to pending further down only when at least
                // one budget line with a positive amount is sent.
                meetValues.put("status", "scheduled");
                meetValues.put("description", description.getText().toString());

                if (selectedCategory > 0) {
                    meetValues.put("product_category", selectedCategory);
                }
                // A picked location takes priority over the host's stored address. The address
                // text joins the non-empty edit fields, each followed by a comma; for example
                // addressLine "A" and pinCode "B" give "A,B,". The same address field later
                // becomes the calendar event location.
                if (latVal != 0 && longVal != 0) {
                    meetValues.put("lat", latVal);
                    meetValues.put("lng", longVal);
                    if (!addressLine.getText().toString().equalsIgnoreCase("")) {
                        address = addressLine.getText().toString() + ",";
                    }
                    if (!areaZone.getText().toString().equalsIgnoreCase("")) {
                        address += areaZone.getText().toString() + ",";
                    }
                    if (!area.getText().toString().equalsIgnoreCase("")) {
                        address += area.getText().toString() + ",";
                    }
                    if (!zone.getText().toString().equalsIgnoreCase("")) {
                        address += zone.getText().toString() + ",";
                    }
                    if (!state.getText().toString().equalsIgnoreCase("")) {
                        address += state.getText().toString() + ",";
                    }
                    if (!pinCode.getText().toString().equalsIgnoreCase("")) {
                        address += pinCode.getText().toString() + ",";
                    }
                    JSONObject metaJson = new JSONObject();
                    if (!address.equalsIgnoreCase("")) {
                        metaJson.put("address", address);
                        meetValues.put("config_json", metaJson);
                    }
                } else if (selectedHost > 0 && !selectedHostType.equalsIgnoreCase("")) {
                    if (selectedHostType.equalsIgnoreCase("retailer")) {
                        OEDataRow retailerData = new RetailerDB(mContext).select(selectedHost);
                        if (retailerData.hasField("street")) {
                            addressVal += retailerData.getString("street");
                        }
                        if (retailerData.hasField("street2")) {
                            addressVal += ", " + retailerData.getString("street2");
                        }
                        if (retailerData.hasField("city")) {
                            addressVal += ", " + retailerData.getString("city");
                        }
                        if (retailerData.hasField("zip")) {
                            addressVal += ", " + retailerData.getString("zip");
                        }
                        if (retailerData.hasField("partner_latitude") && retailerData.hasField("partner_longitude")) {
                            meetValues.put("lat", retailerData.getDouble("partner_latitude"));
                            meetValues.put("lng", retailerData.getDouble("partner_longitude"));
                        }
                    } else if (selectedHostType.equalsIgnoreCase("project")) {
                        OEDataRow projectData = new ProjectsDB(mContext).select(selectedHost);
                        if (projectData.hasField("street")) {
                            addressVal += projectData.getString("street");
                        }
                        if (projectData.hasField("street2")) {
                            addressVal += ", " + projectData.getString("street2");
                        }
                        if (projectData.hasField("city")) {
                            addressVal += ", " + projectData.getString("city");
                        }
                        if (projectData.hasField("zip")) {
                            addressVal += ", " + projectData.getString("zip");
                        }
                        if (projectData.hasField("partner_latitude") && projectData.hasField("partner_longitude")) {
                            meetValues.put("lat", projectData.getDouble("partner_latitude"));
                            meetValues.put("lng", projectData.getDouble("partner_longitude"));
                        }
                    } else if (selectedHostType.equalsIgnoreCase("supplier")) {
                        OEDataRow supplierData = new DistributorDB(mContext).select(selectedHost);
                        if (supplierData.hasField("street")) {
                            addressVal += supplierData.getString("street");
                        }
                        if (supplierData.hasField("street2")) {
                            addressVal += ", " + supplierData.getString("street2");
                        }
                        if (supplierData.hasField("city")) {
                            addressVal += ", " + supplierData.getString("city");
                        }
                        if (supplierData.hasField("zip")) {
                            addressVal += ", " + supplierData.getString("zip");
                        }
                        if (supplierData.hasField("partner_latitude") && supplierData.hasField("partner_longitude")) {
                            meetValues.put("lat", supplierData.getDouble("partner_latitude"));
                            meetValues.put("lng", supplierData.getDouble("partner_longitude"));
                        }
                    }
                    // The address is stored under config_json only when at least one part was
                    // found. Otherwise config_json is still unset here and later steps create it.
                    JSONObject metaJson = new JSONObject();
                    if (!addressVal.equalsIgnoreCase("")) {
                        metaJson.put("address", addressVal);
                        meetValues.put("config_json", metaJson);
                    }
                }
                // The advance amount is stored as the raw text typed, under adv_received, merged
                // into config_json if it already exists.
                if (!advance.getText().toString().equalsIgnoreCase("")) {
                    JSONObject js = new JSONObject();
                    if (meetValues.contains("config_json")) {
                        JSONObject old = new JSONObject(meetValues.getString("config_json"));
                        old.put("adv_received", advance.getText().toString());
                        meetValues.put("config_json", old);
                    } else {
                        js.put("adv_received", advance.getText().toString());
                        meetValues.put("config_json", js);
                    }
                }
                // js is declared here so the budget step below can still use it. When the current
                // user's row is found, created_by and prod_categ are always added; prod_categ is 0
                // when no category was chosen.
                JSONObject js = new JSONObject();
                OEDataRow user = new ResUsersDB(mContext).select((int) OEUser.current(mContext).getUserId());
                if (user != null) {
                    if (meetValues.contains("config_json")) {
                        js = new JSONObject(meetValues.getString("config_json"));
                        js.put("prod_categ", selectedCategory);
                        js.put("created_by", user.getString("user_name"));
                        meetValues.put("config_json", js);
                    } else {
                        js.put("created_by", user.getString("user_name"));
                        js.put("prod_categ", selectedCategory);
                        meetValues.put("config_json", js);
                    }
                }

                // planned_date turns plannedDay and timeOfMeeting into epoch milliseconds and back
                // into the date string format of OEDate. The guard repeats the earlier check, so
                // here it always holds.
                meetValues.put("type", selectedMeetType);
                meetValues.put("exp_attendees", expAttendees.getText().toString());
                meetValues.put("territory_id", selectedTerritory);
                meetValues.put("user_id", OEUser.current(mContext).getUserId());
                if (!plannedDay.equalsIgnoreCase("") && !timeOfMeeting.equalsIgnoreCase("")) {
                    meetValues.put("planned_date", OEDate.getDateFromMilis(OEDate.getDateTimeInMilis(plannedDay + " " + timeOfMeeting)));
                }
                // Only lines with a positive amount are sent, and req_bud is their sum. For
                // example lines of 500, 0 and 250 give two budget entries and req_bud 750.
                // Optional keys are copied only when the row has them.
                JSONArray budgetArr = new JSONArray();
                double req_bud = 0;
                for (OEDataRow oeDataRow : budgetsArray) {
                    if (oeDataRow.hasField("amount") && oeDataRow.getDouble("amount") > 0) {
                        JSONObject val = new JSONObject();
                        val.put("type", oeDataRow.getString("type"));
                        val.put("amount", oeDataRow.getDouble("amount"));
                        req_bud += oeDataRow.getDouble("amount");
                        if (oeDataRow.hasField("name")) {
                            val.put("name", oeDataRow.getString("name"));
                        }
                        if (oeDataRow.hasField("amt_from_config")) {
                            val.put("amt_from_config", oeDataRow.getBoolean("amt_from_config"));
                        }
                        if (oeDataRow.hasField("per_attendee")) {
                            val.put("per_attendee", oeDataRow.getBoolean("per_attendee"));
                        }
                        if (oeDataRow.hasField("max_limit")) {
                            val.put("max_limit", oeDataRow.getDouble("max_limit"));
                        }
                        budgetArr.put(val);
                    }
                }
                // Sending any budget line changes the status from scheduled to pending.
                if (budgetArr.length() > 0) {
                    if (meetValues.contains("config_json")) {
                        JSONObject old = new JSONObject(meetValues.getString("config_json"));
                        old.put("budget", budgetArr);
                        old.put("req_bud", req_bud);
                        meetValues.put("config_json", old);
                    } else {
                        js.put("budget", budgetArr);
                        js.put("req_bud", req_bud);
                        meetValues.put("config_json", js);
                    }
                    meetValues.put("status", "pending");
                }

                // The chosen type's meet_config entry, set by refreshUI, is always embedded, so
                // config_json exists after this step even if every earlier step skipped it.
                if (meetValues.contains("config_json")) {
                    JSONObject old = new JSONObject(meetValues.getString("config_json"));
                    old.put("meet_config", meetConfig);
                    meetValues.put("config_json", old);
                } else {
                    JSONObject old = new JSONObject();
                    old.put("meet_config", meetConfig);
                    meetValues.put("config_json", old);
                }

                // The reminder minutes go into config_json as well as into the calendar event
                // below.
                if (reminderBefore != 0) {
                    if (meetValues.contains("config_json")) {
                        JSONObject old = new JSONObject(meetValues.getString("config_json"));
                        old.put("reminderBefore", reminderBefore);
                        meetValues.put("config_json", old);
                    } else {
                        JSONObject old = new JSONObject();
                        old.put("reminderBefore", reminderBefore);
                        meetValues.put("config_json", old);
                    }
                }

                // The calendar event is added only when the create call returns a non-zero id and
                // a reminder was chosen.
                long meetId = new MeetsDB(mContext).create(meetValues);
                if (meetId != 0 && reminderBefore != 0) {
                    addEventSilently();
                }
                // Must run before the mapping block below, because it fills influencersForMapping.
                createAttendeesRecords(meetId);
                // Influencer attendees are linked as children of the chosen retailer or project
                // only when the module is installed, the host type is one of those two, a host is
                // chosen and at least one influencer was added. The child id is the row's id, or
                // its partner_id when it has no id. A pair that already exists, checked by a raw
                // parent_id/child_id query, is not created again.
                if (ModulesConfig.IsInstalled("feature_map_meeting_influencers_to_entity", mContext) && (selectedHostType.equalsIgnoreCase("retailer") || selectedHostType.equalsIgnoreCase("project")) && selectedHost > 0 && influencersForMapping.size() > 0) {
                    for (OEDataRow row : influencersForMapping) {
                        int partner_id = 0;
                        if (row.hasField("id") || row.hasField("partner_id")) {
                            OEValues val = new OEValues();
                            if (row.hasField("id")) {
                                partner_id = row.getInt("id");
                            } else if (row.hasField("partner_id")) {
                                partner_id = row.getInt("partner_id");
                            }
                            val.put("child_id", partner_id);
                            val.put("parent_id", selectedHost);
                            val.put("partner_type", "influencer");
                            List<OEDataRow> exists = new ParentChildRelDB(mContext).selectRaw("parent_id = " + selectedHost + " and child_id = " + partner_id);
                            if (exists.size() == 0) {
                                new ParentChildRelDB(mContext).create(val);
                            }
                        }
                    }
                }
                // A single chosen host takes precedence: one host row is written, and the multi
                // host list is ignored. Its config_json holds a snapshot of name, partner_id,
                // partner_type, email, code and mobile from the host's own table. If the type
                // matches none of the four tables, the empty OEDataRow gives an empty object. The
                // host row is still written if the lookup fails.
                if (selectedHost > 0) {
                    OEValues hostValue = new OEValues();
                    hostValue.put("partner_id", selectedHost);
                    hostValue.put("meeting_id", meetId);
                    hostValue.put("role", "host");
                    hostValue.put("partner_type", selectedHostType);
                    OEDataRow oeDataRow = new OEDataRow();
                    try {
                        if (selectedHostType.equalsIgnoreCase("retailer")) {
                            oeDataRow = new RetailerDB(mContext).select(selectedHost);
                        } else if (selectedHostType.equalsIgnoreCase("supplier")) {
                            oeDataRow = new DistributorDB(mContext).select(selectedHost);
                        } else if (selectedHostType.equalsIgnoreCase("project")) {
                            oeDataRow = new ProjectsDB(mContext).select(selectedHost);
                        } else if (selectedHostType.equalsIgnoreCase("influencer")) {
                            oeDataRow = new InfluencersDB(mContext).select(selectedHost);
                        }
                        JSONObject jsonObject = new JSONObject();
                        if (oeDataRow.hasField("name")) {
                            jsonObject.put("name", oeDataRow.getString("name"));
                        }
                        if (oeDataRow.hasField("partner_id")) {
                            jsonObject.put("partner_id", oeDataRow.getInt("partner_id"));
                        }
                        if (oeDataRow.hasField("partner_type")) {
                            jsonObject.put("partner_type", oeDataRow.getString("partner_type"));
                        }
                        if (oeDataRow.hasField("email")) {
                            jsonObject.put("email", oeDataRow.getString("email"));
                        }
                        if (oeDataRow.hasField("code")) {
                            jsonObject.put("code", oeDataRow.getString("code"));
                        }
                        if (oeDataRow.hasField("mobile")) {
                            jsonObject.put("mobile", oeDataRow.getString("mobile"));
                        }

                        hostValue.put("config_json", jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    new MeetAttendeesDB(mContext).create(hostValue);
                } else if (hosts.size() > 0) {
                    createHosts(meetId);
                }
                // The first callable uploads meets and, when the module is installed, the
                // parent-child links. The second clears the whole back stack and opens MeetsList,
                // so this form is not returned to by pressing back.
                PerformAsyncTask(mContext, "Syncing meets...", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        MeetsDB.PerformUpload(mContext);
                        if (ModulesConfig.IsInstalled("feature_map_meeting_influencers_to_entity", mContext)) {
                            new ParentChildRelDB(mContext).PerformUpload();
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        new AppScope(mContext).main().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        new AppScope(mContext).main().startChildFragment(new MeetsList(), null, false);
                        return null;
                    }
                });
            } catch (Exception e) {
                Toast.makeText(mContext, "Create meeting failed.", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes one attendee row per selected person. Rows come in two shapes. Rows with an id use
     * "type" to choose the key: "leads" gives lead_id, "users" gives user_id, anything else gives
     * partner_id. Rows without an id use partner_type and partner_id and compare against "user".
     * config_json holds a contact snapshot, falling back to user_name, user_email and mobilenumber
     * where those fields are used. Every influencer row is also queued in influencersForMapping.
     */
    private void createAttendeesRecords(long meetId) {
        try {
            // The whole loop is inside one try, so an exception on one attendee stops the rest.
            // Rows already created stay.
            for (OEDataRow row : attendees) {
                OEValues values = new OEValues();
                if (row.hasField("id")) {
                    if (row.getString("type").equalsIgnoreCase("leads")) {
                        values.put("lead_id", row.getInt("id"));
                    } else if (row.getString("type").equalsIgnoreCase("users")) {
                        values.put("user_id", row.getInt("id"));
                    } else {
                        values.put("partner_id", row.getInt("id"));
                    }
                    values.put("meeting_id", meetId);
                    values.put("role", "attendee");
                    values.put("partner_type", row.getString("type"));

                    JSONObject member = new JSONObject();
                    if (row.hasField("name")) {
                        member.put("name", row.getString("name"));
                    } else if (row.hasField("user_name")) {
                        member.put("name", row.getString("user_name"));
                    }
                    if (row.hasField("partner_id")) {
                        member.put("partner_id", row.getInt("partner_id"));
                    }

                    if (row.hasField("type")) {
                        member.put("partner_type", row.getString("type"));
                    }
                    if (row.hasField("email")) {
                        member.put("email", row.getString("email"));
                    } else if (row.hasField("user_email")) {
                        member.put("email", row.getString("user_email"));
                    }
                    if (row.hasField("code")) {
                        member.put("code", row.getString("code"));
                    }
                    if (row.hasField("mobile")) {
                        member.put("mobile", row.getString("mobile"));
                    } else if (row.hasField("mobilenumber")) {
                        member.put("mobile", row.getString("mobilenumber"));
                    }
                    values.put("config_json", member);
                } else {
                    JSONObject member = new JSONObject();
                    if (row.hasField("name")) {
                        member.put("name", row.getString("name"));
                    } else if (row.hasField("user_name")) {
                        member.put("name", row.getString("user_name"));
                    }
                    if (row.hasField("partner_id")) {
                        member.put("partner_id", row.getInt("partner_id"));
                    }
                    if (row.hasField("partner_type")) {
                        member.put("partner_type", row.getString("partner_type"));
                    }
                    if (row.hasField("email")) {
                        member.put("email", row.getString("email"));
                    }
                    if (row.hasField("code")) {
                        member.put("code", row.getString("code"));
                    }
                    if (row.hasField("mobile")) {
                        member.put("mobile", row.getString("mobile"));
                    }
                    values.put("config_json", member);

                    if (row.getString("partner_type").equalsIgnoreCase("leads")) {
                        values.put("lead_id", row.getInt("partner_id"));
                    } else if (row.getString("partner_type").equalsIgnoreCase("user")) {
                        values.put("user_id", row.getInt("partner_id"));
                    } else {
                        values.put("partner_id", row.getInt("partner_id"));
                    }
                    values.put("meeting_id", meetId);
                    values.put("role", "attendee");
                    values.put("partner_type", row.getString("partner_type"));
                }
                if (values.contains("partner_type") && values.getString("partner_type").equalsIgnoreCase("influencer")) {
                    influencersForMapping.add(row);
                }
                new MeetAttendeesDB(mContext).create(values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one host row per selected sponsor. Each row must have "type" and "id": type chooses
     * lead_id, user_id or partner_id the same way as for attendees, and config_json copies the
     * row's contact fields that are present.
     */
    private void createHosts(long meetId) {
        try {
            for (OEDataRow row : hosts) {
                OEValues values = new OEValues();
                if (row.getString("type").equalsIgnoreCase("leads")) {
                    values.put("lead_id", row.getInt("id"));
                } else if (row.getString("type").equalsIgnoreCase("users")) {
                    values.put("user_id", row.getInt("id"));
                } else {
                    values.put("partner_id", row.getInt("id"));
                }
                values.put("meeting_id", meetId);
                values.put("role", "host");
                values.put("partner_type", row.getString("type"));
                JSONObject object = new JSONObject();
                if (row.hasField("name")) {
                    object.put("name", row.getString("name"));
                }
                if (row.hasField("partner_id")) {
                    object.put("partner_id", row.getInt("partner_id"));
                }
                if (row.hasField("partner_type")) {
                    object.put("partner_type", row.getString("partner_type"));
                }
                if (row.hasField("email")) {
                    object.put("email", row.getString("email"));
                }
                if (row.hasField("code")) {
                    object.put("code", row.getString("code"));
                }
                if (row.hasField("mobile")) {
                    object.put("mobile", row.getString("mobile"));
                }

                values.put("config_json", object);
                new MeetAttendeesDB(mContext).create(values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called each time a meet type is picked. It first hides the category, address, host and multi
     * host sections, then shows only the ones the config asks for, and keeps the config in
     * meetConfig for saving. Keys read: product_category (boolean), budget_config (sponsor type
     * mapped to an array of budget lines), attendee_type, organiser_type and location_config
     * (venue, retailer, supplier or project). A null config only shows a toast.
     */
    private void refreshUI(JSONObject config) throws Exception {
        productCategorySelectLayout.setVisibility(View.GONE);
        addressLayout.setVisibility(View.GONE);
        hostSelectLayout.setVisibility(View.GONE);
        multiHostLayout.setVisibility(View.GONE);
        if (config != null) {
            meetConfig = config;
            if (config.has("product_category")) {
                if (config.getBoolean("product_category")) {
                    productCategorySelectLayout.setVisibility(View.VISIBLE);
                } else {
                    productCategorySelectLayout.setVisibility(View.GONE);
                }
            }
            attendeeLayout.setVisibility(View.VISIBLE);
            if (config.has("budget_config")) {
                // When the expected attendees count changes, every per attendee line is repriced
                // as per_att_amt times the count, and the card total is refreshed. For example
                // per_att_amt 50 and a count of 20 give an amount of 1000. An empty field leaves
                // the amounts unchanged.
                expAttendees.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (!editable.toString().equalsIgnoreCase("")) {
                            int expAtt = Integer.parseInt(editable.toString());
                            for (OEDataRow dataRow : budgetsArray) {
                                if (dataRow.hasField("per_attendee") && dataRow.getBoolean("per_attendee") && dataRow.hasField("per_att_amt") && dataRow.getDouble("per_att_amt") > 0) {
                                    dataRow.put("amount", dataRow.getDouble("per_att_amt") * expAtt);
                                }
                            }
                            updateBudgetCard();
                        }
                    }
                });
                // A one-element array so that the anonymous sponsor listener can replace the
                // config array while the addBudget listener reads the current one. A plain local
                // would have to stay effectively final.
                final JSONArray[] budgetConfigArray = {new JSONArray()};
                final JSONObject budgetConfig = config.getJSONObject("budget_config");
                // The sponsor spinner lists the keys of budget_config after a "Select Sponsor"
                // placeholder. The placeholder is added first, so the size check is always true.
                Iterator<String> budgetTypes = budgetConfig.keys();
                List<SpinnerObject> sponsors = new ArrayList<>();
                sponsors.add(new SpinnerObject("", "Select Sponsor"));
                while (budgetTypes.hasNext()) {
                    String type = budgetTypes.next();
                    sponsors.add(new SpinnerObject("", type));
                }
                if (sponsors.size() > 0) {
                    budgetSponsorTypeSpinner.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, sponsors));
                    budgetSponsorTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (position > 0) {
                                try {
                                    // The budget_config key is looked up with the string form of
                                    // the chosen spinner entry. Choosing a sponsor throws away any
                                    // lines entered so far and resets the total, and budgetPresent
                                    // makes scheduleMeet demand new lines. A missing key is
                                    // rethrown unchecked.
                                    budgetConfigArray[0] = budgetConfig.getJSONArray(String.valueOf(sponsors.get(position)));
                                    budgetsArray.clear();
                                    totalBudgetValue = 0;
                                    totalBudget.setText("Budget : " + totalBudgetValue);
                                    budgetPresent = true;
                                } catch (JSONException jsonException) {
                                    throw new RuntimeException(jsonException);
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
                // If budget lines are still held from an earlier selection, the card total is
                // recomputed from their amounts.
                budgetingLayout.setVisibility(View.VISIBLE);
                allowBudget = true;
                totalBudget.setText("Budget : " + totalBudgetValue);
                if (budgetsArray.size() > 0) {
                    totalBudgetValue = 0;
                    for (OEDataRow dataRow : budgetsArray) {
                        if (dataRow.hasField("amount")) {
                            totalBudgetValue += dataRow.getDouble("amount");
                        }
                    }
                    totalBudget.setText("Budget : " + totalBudgetValue);
                }
                // The popup opens only after an expected attendees count is entered and a sponsor
                // type is chosen, because the popup multiplies per attendee amounts by that count.
                addBudget.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (expAttendees.getText().toString().equalsIgnoreCase("")) {
                                Toast.makeText(mContext, "Enter Expected Attendees count.", Toast.LENGTH_SHORT).show();
                                return;
                            } else if (budgetSponsorTypeSpinner.getSelectedItemPosition() == 0) {
                                Toast.makeText(mContext, "Select Sponsor type.", Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                showBudgetPopup(mContext, budgetsArray, budgetConfigArray[0], expAttendees.getText().toString());
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            } else {
                // Types without budget_config drop all budget state, so scheduleMeet neither
                // demands nor sends budget lines for them.
                budgetingLayout.setVisibility(View.GONE);
                allowBudget = false;
                budgetsArray.clear();
                totalBudgetValue = 0;
                budgetPresent = false;
            }

            // Empty or missing values leave the previous filter in place, rather than resetting it
            // to "all".
            if (config.has("attendee_type")) {
                if (!config.getString("attendee_type").equalsIgnoreCase("")) {
                    attendeeType = config.getString("attendee_type");
                }
            }
            if (config.has("organiser_type")) {
                if (!config.getString("organiser_type").equalsIgnoreCase("")) {
                    hostType = config.getString("organiser_type");
                }
            }
            // venue shows the address and map section and the multi sponsor picker, makes the
            // location mandatory, and clears any single host so the address comes from the map.
            // Any other value shows the single host spinner instead.
            if (config.has("location_config")) {
                if (config.getString("location_config").equalsIgnoreCase("venue")) {
                    addressLayout.setVisibility(View.VISIBLE);
                    hostSelectLayout.setVisibility(View.GONE);
                    multiHostLayout.setVisibility(View.VISIBLE);
                    locationMandatory = true;
                    selectedHost = 0;
                    selectedHostType = "";
                } else {
                    addressLayout.setVisibility(View.GONE);
                    hostSelectLayout.setVisibility(View.VISIBLE);
                    multiHostLayout.setVisibility(View.GONE);
                    locationMandatory = false;

                    // Entries are labelled "code - Name" when the row has a code, with the name
                    // capitalised by OEDataRow. Id 0 is the placeholder. selectedHostType is set
                    // to match the table so scheduleMeet reads the host from the same place. This
                    // local list shadows the hosts field only inside this block.
                    final List<SpinnerObject> hosts = new ArrayList<>();
                    if (config.getString("location_config").equalsIgnoreCase("retailer")) {
                        try {
                            hosts.add(new SpinnerObject(0, "Select a " + LabelConfigModel.Retailer + "."));
                            for (OEDataRow oeDataRow : new RetailerDB(mContext).select()) {
                                String code = "";
                                if (oeDataRow.hasField("code")) {
                                    code = oeDataRow.getString("code") + " - ";
                                }
                                hosts.add(new SpinnerObject(oeDataRow.getInt("id"), code + OEDataRow.capitalizeEveryWord(oeDataRow.getString("name"))));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        selectedHostType = "retailer";
                    } else if (config.getString("location_config").equalsIgnoreCase("supplier")) {
                        try {
                            hosts.add(new SpinnerObject(0, "Select a Supplier."));
                            for (OEDataRow oeDataRow : new DistributorDB(mContext).select()) {
                                String code = "";
                                if (oeDataRow.hasField("code")) {
                                    code = oeDataRow.getString("code") + " - ";
                                }
                                hosts.add(new SpinnerObject(oeDataRow.getInt("id"), code + OEDataRow.capitalizeEveryWord(oeDataRow.getString("name"))));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        selectedHostType = "supplier";
                    } else if (config.getString("location_config").equalsIgnoreCase("project")) {
                        try {
                            hosts.add(new SpinnerObject(0, "Select a Project."));
                            for (OEDataRow oeDataRow : new ProjectsDB(mContext).select()) {
                                String code = "";
                                if (oeDataRow.hasField("code")) {
                                    code = oeDataRow.getString("code") + " - ";
                                }
                                hosts.add(new SpinnerObject(oeDataRow.getInt("id"), code + OEDataRow.capitalizeEveryWord(oeDataRow.getString("name"))));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        selectedHostType = "project";
                    }
                    if (hosts.size() > 0) {
                        meetingAtSpinner.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, hosts));
                    }
                    // The listener is replaced on every refreshUI call, so it always indexes the
                    // list built for the current type. The placeholder gives selectedHost 0.
                    meetingAtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            selectedHost = (int) hosts.get(i).getId();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                    // When the arguments carry a parent_id, the matching entry is selected and the
                    // spinner is locked, so the meet is tied to that host.
                    if (bundle != null && bundle.containsKey("parent_id") && bundle.getInt("parent_id") > 0) {
                        for (int i = 0; i < hosts.size(); i++) {
                            if (Integer.parseInt(hosts.get(i).getId().toString()) == bundle.getInt("parent_id")) {
                                selectedHost = (int) hosts.get(i).getId();
                                meetingAtSpinner.setSelection(i);
                                meetingAtSpinner.setClickable(false);
                                meetingAtSpinner.setEnabled(false);
                            }
                        }
                    }
                }
            }
        } else {
            Toast.makeText(mContext, "Meet Config error. Kindly check with support team.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public List<DrawerItem> drawerMenus(Context mContext) {
        return null;
    }

    @Override
    public Object databaseHelper(Context mContext) throws Exception {
        return new MeetsDB(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs LoadData only when the sync status is meet_created or meet_started. Intent extras must
     * be present, because requireNonNull throws on null.
     */
    @Override
    public void raiseSyncFinish(Context mContext, Intent intent) {
        if (Objects.requireNonNull(intent.getExtras()).containsKey("status") && (intent.getExtras().getString("status").equals("meet_created") || intent.getExtras().getString("status").equals("meet_started"))) {
            try {
                LoadData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The minimum date is one second before now, so today can still be picked but earlier days
     * cannot. DatePicker months are zero-based: month 2, day 5 shows as "5 Mar" plus the year, and
     * plannedDay gets month 3, written as year-3-5.
     */
    private void ShowDatePicker() {
        final Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        final DatePickerDialog.OnDateSetListener datePickerDialog = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                plannedDate.setText(day + " " + new DateFormatSymbols().getMonths()[month].substring(0, 3) + " " + year);
                plannedDay = year + "-" + (month + 1) + "-" + day;
            }
        };
        final DatePickerDialog dialog = new DatePickerDialog(mContext, datePickerDialog, year, month, day);
        dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        dialog.show();
    }

    /**
     * The dialog opens at the current time in 12-hour mode, but the callback gives a 24-hour hour.
     * The label and timeOfMeeting are stored unpadded: 2:05 PM becomes "14:5:00". addEventSilently
     * later splits this label on ":".
     */
    private void ShowTimePicker() {
        final Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(mContext,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        plannedTime.setText(hourOfDay + ":" + minute + ":00");
                        timeOfMeeting = hourOfDay + ":" + minute + ":00";
                    }
                }, mHour, mMinute, false);
        timePickerDialog.show();
    }

    /*Location picker*/
    private void onMapViewLoaded(GoogleMap googleMap) {
        if (googleMap != null && mapsSupported) {
            // The picker opens at the position known when the map was loaded
            final double finalLatitude = latVal;
            final double finalLongitude = longVal;
            if (finalLatitude != 0 && finalLongitude != 0) {
                try {
                    if (marker == null) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        LatLng latLng = new LatLng(finalLatitude,
                                finalLongitude);
                        markerOptions
                                .position(latLng)
                                .title("Meeting")
                                .snippet("Click on the map to edit Location.");
                        marker = googleMap.addMarker(markerOptions);
                        marker.showInfoWindow();
                    } else {
                        LatLng latLng = new LatLng(finalLatitude,
                                finalLongitude);
                        marker.setPosition(latLng);
                        marker.setTitle("Meeting");
                    }
                    googleMap
                            .animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(finalLatitude, finalLongitude), 17));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng latLng) {
                    showLocationPickerDialog(finalLatitude, finalLongitude);
                }
            });
        }
    }

    /**
     * Setting this fragment as the target lets the picker call onLocationSelected here when a
     * point is chosen.
     */
    public void showLocationPickerDialog(double latitude, double longitude) {
        LocationPicker dialog = new LocationPicker(latitude, longitude, false);
        dialog.setTargetFragment(MeetCreate.this, 498);
        dialog.show(getActivity().getSupportFragmentManager(), "LocationPicker");
    }

    /**
     * Starts the reverse geocode for the chosen point. The FetchLocation constructor stores the
     * coordinates before the lookup finishes.
     */
    @Override
    public void onLocationSelected(LatLng latLng) {
        new FetchLocation(getActivity(), latLng.latitude, latLng.longitude, (ImageView) getControls().get(db(getActivity()).getLatitudeKey() + "_image"), true).execute();
    }

    /**
     * Shows a progress dialog, looks up the address for the point in the background, then copies
     * the result into the address fields and redraws the marker.
     */
    public class FetchLocation extends AsyncTask<String, String, String> {
        Context context;
        double latitude, longitude;
        private final ImageView locationimage;
        boolean getAddress;
        OEDialog pdialog = null;
        private AddressSD address;

        public FetchLocation(Context context, double latitude, double longitude, ImageView locationimage, boolean getAddress) {
            this.context = context;
            this.latitude = latitude;
            this.longitude = longitude;
            // The meet location is updated as soon as the task is built, so scheduleMeet sees it
            // even when the address lookup fails.
            latVal = latitude;
            longVal = longitude;
            this.locationimage = locationimage;
            this.getAddress = getAddress;
            address = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdialog = new OEDialog(scope.context(), false, "Fetching Location Details from Google");
            pdialog.setCancelable(true);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // On failure, address stays null and the exception message becomes the result,
                // which onPostExecute uses to tell a connection failure from other failures.
                address = LocationTracker.fetchAddressUsingGoogleMap(latitude,
                        longitude);
                return "success";
            } catch (Exception e) {
                address = null;
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            // On success, each part is copied and the marker is redrawn if the map is ready.
            // Without an address, zone, area and state become "unassigned", except when the result
            // is location_internet_failed, which leaves them blank. street2 is cleared, while
            // street, city and zip keep their earlier values.
            if (address != null) {
                try {
                    cityValue = address.city;
                    zipcodeValue = address.pincode;
                    stateValue = address.state;
                    countryValue = address.country;
                    zoneValue = address.zone;
                    areaValue = address.area;
                    streetValue = address.street1;
                    street2Value = address.street2;
                    if (map != null) {
                        onMapViewLoaded(map);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    zoneValue = "unassigned";
                    areaValue = "unassigned";
                    stateValue = "unassigned";
                }
            } else {
                street2Value = "";
                if (!"location_internet_failed".equalsIgnoreCase(result)) {
                    zoneValue = "unassigned";
                    areaValue = "unassigned";
                    stateValue = "unassigned";
                } else {
                    zoneValue = "";
                    areaValue = "";
                    stateValue = "";
                }
            }

            // A point of exactly 0, 0 also shows an alert, but the fields below are still filled.
            if (latitude == 0 && longitude == 0) {
                ShowAlertDialog(context, "Invalid Location",
                        "Failed to fetch address. Try moving the marker around!");
            }
            // The address fields are editable, and scheduleMeet builds the saved address from
            // them, so user edits here win over the geocoded parts. cityValue and countryValue are
            // not shown in any field.
            addressLine.setText(streetValue);
            areaZone.setText(street2Value);
            area.setText(areaValue);
            zone.setText(zoneValue);
            state.setText(stateValue);
            pinCode.setText(zipcodeValue);
            pdialog.dismiss();
            super.onPostExecute(result);
        }
    }

    /**
     * Shows the budget lines for the chosen sponsor in a popup. The first time, when the list is
     * empty, it builds rows from the config. A per_attendee line keeps its unit price in
     * per_att_amt and gets amount times the count; for example 100 per head and 30 expected give
     * 3000. A line with a fixed amount is marked amt_from_config and locked. Otherwise it gets
     * max_limit (times the count when per attendee) and amount 0. Rows go into the caller's list,
     * so entries outlive the popup.
     */
    public void showBudgetPopup(final Context context, final List<OEDataRow> budgetsArray, JSONArray budgetConfig, String expAtt) throws Exception {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = layoutInflater.inflate(R.layout.meet_budget_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView totalBudget = popUpView.findViewById(R.id.totalBudget);
        TextView totalAttendees = popUpView.findViewById(R.id.totalAttendees);

        final LinearLayout budgetItems = popUpView.findViewById(R.id.budgetItems);
        totalBudget.setText("Total Budget : 0");
        totalAttendees.setText("Expected Attendees  : " + expAtt);

        if (budgetsArray.size() == 0) {
            for (int i = 0; i < budgetConfig.length(); i++) {
                JSONObject config = budgetConfig.getJSONObject(i);
                OEDataRow row = new OEDataRow();
                row.put("name", config.getString("name"));
                row.put("type", config.getString("type"));
                boolean per_att = false;
                // A per_attendee line needs an amount key; without one, getDouble throws and the
                // popup does not open.
                if (config.has("per_attendee") && config.getBoolean("per_attendee")) {
                    row.put("per_attendee", true);
                    row.put("per_att_amt", config.getDouble("amount"));
                    per_att = true;
                }
                if (config.has("amount")) {
                    double val = config.getDouble("amount");
                    if (per_att) {
                        val = val * Integer.parseInt(expAtt);
                    }
                    row.put("amount", val);
                    row.put("amt_from_config", true);
                } else {
                    if (config.has("max_limit")) {
                        double val = config.getDouble("max_limit");
                        if (config.has("per_attendee") && config.getBoolean("per_attendee")) {
                            val = val * Integer.parseInt(expAtt);
                        }
                        row.put("max_limit", val);
                    }
                    row.put("amount", 0);
                }
                budgetsArray.add(row);
            }
        } else {
            // Lines already exist, for example when the popup is reopened, so the total label
            // starts from their current amounts.
            if (budgetsArray.size() > 0) {
                double totalBudgetVal = 0;
                for (OEDataRow dataRow : budgetsArray) {
                    if (dataRow.hasField("amount")) {
                        totalBudgetVal += dataRow.getDouble("amount");
                    }
                }
                totalBudget.setText("Total Budget : " + totalBudgetVal);
            }
        }

        for (OEDataRow budget : budgetsArray) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout budgetLayout = (LinearLayout) inflater.inflate(R.layout.meet_budget_list_item, null);
            TextView budgetType = budgetLayout.findViewById(R.id.budgetType);
            TextView perAttendee = budgetLayout.findViewById(R.id.perAttendee);
            EditText amount = budgetLayout.findViewById(R.id.amount);
            // Each edit is written straight into the budget row. A value above a positive
            // max_limit shows an alert and is replaced by 0, which runs this watcher again with
            // "0". An empty field counts as 0. After each edit, the popup total is recomputed from
            // all lines.
            amount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (!editable.toString().equalsIgnoreCase("")) {
                        if (budget.hasField("max_limit") && budget.getDouble("max_limit") > 0) {
                            if (Double.parseDouble(editable.toString()) > budget.getDouble("max_limit")) {
                                BaseFragment.ShowAlertDialog(mContext, "Exceeded Limit", "The Maximum allowed budget for this expense is " + budget.getDouble("max_limit"));
                                budget.put("amount", "0");
                                amount.setText("0");
                            } else {
                                budget.put("amount", editable.toString());
                            }
                        } else {
                            budget.put("amount", editable.toString());
                        }
                    } else {
                        budget.put("amount", "0");
                    }
                    if (budgetsArray.size() > 0) {
                        double totalBudgetVal = 0;
                        for (OEDataRow dataRow : budgetsArray) {
                            if (dataRow.hasField("amount")) {
                                totalBudgetVal += dataRow.getDouble("amount");
                            }
                        }
                        totalBudget.setText("Total Budget : " + totalBudgetVal);
                    }
                }
            });
            // The text is set after the watcher is attached, so filling the field also runs the
            // watcher: it stores the amount and computes the starting total.
            amount.setText(budget.getString("amount"));
            if (budget.hasField("amt_from_config") && budget.getBoolean("amt_from_config")) {
                disableEditText(amount);
            }
            String title = OEDataRow.capitalizeEveryWord(budget.getString("name"));
            if (budget.hasField("max_limit")) {
                title += "\n( Max : " + budget.getString("max_limit") + " )";
            }
            if (budget.hasField("per_attendee") && budget.getBoolean("per_attendee")) {
                if (budget.hasField("amount")) {
                    // The per attendee column shows amount divided by the count, rounded by
                    // MathHelper.roundConfig; 3000 over 30 shows 100. Other lines show NA.
                    perAttendee.setText("" + MathHelper.roundConfig("" + (budget.getDouble("amount") / Integer.parseInt(expAtt))));
                } else {
                    perAttendee.setText("NA");
                }
            } else {
                perAttendee.setText("NA");
            }
            budgetType.setText(title);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(12, 8, 12, 8);
            budgetLayout.setLayoutParams(lp);
            budgetItems.addView(budgetLayout);
        }

        Button rsBtnNum = popUpView.findViewById(R.id.okNumButton);
        final PopupWindow finalPopUp = popupWindow;
        // OK asks for confirmation, and Yes refreshes the card total. The popup is closed as soon
        // as the dialog is shown, whatever the answer. Amounts were already written into the rows
        // while typing, so No does not undo them.
        rsBtnNum.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    ShowAlertDialog(mContext, "Confirm Add Budget?", "Are you sure you want to confirm these expenses?", "YES", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            try {
                                updateBudgetCard();
                                sweetAlertDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, "NO", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Enter valid quantity", Toast.LENGTH_LONG).show();
                }

                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                finalPopUp.dismiss();

            }
        });

        // Any way of closing the popup clears the dimmed foreground, including touches outside it,
        // which are possible because the popup is focusable.
        finalPopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);


            }
        });
        Button cancelBtn = popUpView.findViewById(R.id.cancelNumButton);
        cancelBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                finalPopUp.dismiss();

            }
        });
        // Focusable lets the amount fields get the keyboard. The main frame's foreground is dimmed
        // to alpha 220 of 255 while the popup shows. Showing is posted to the drawer layout so it
        // runs once that view can anchor a popup.
        finalPopUp.setFocusable(true);
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                finalPopUp.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Sums every line's amount and shows the total on the card. An empty list leaves the label
     * unchanged. totalBudgetValue is not updated here.
     */
    private void updateBudgetCard() {
        if (budgetsArray.size() > 0) {
            double totalBudgetVal = 0;
            for (OEDataRow dataRow : budgetsArray) {
                if (dataRow.hasField("amount")) {
                    totalBudgetVal += dataRow.getDouble("amount");
                }
            }
            totalBudget.setText("Total Budget : " + totalBudgetVal);
        }
    }

    /**
     * Makes an amount field read-only with a transparent background, so amounts fixed by the
     * config cannot be changed.
     */
    private void disableEditText(EditText groupTextView) {
        groupTextView.setFocusable(false);
        groupTextView.setEnabled(false);
        groupTextView.setCursorVisible(false);
        groupTextView.setKeyListener(null);
        groupTextView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Writes a one-hour event (3600000 ms) to the primary calendar, or to the first calendar
     * found, with an alert reminder reminderBefore minutes earlier. The start is taken by
     * splitting plannedDay on "-" and the time label on ":"; for example "14:5:00" gives hour 14,
     * minute 5, and the one-based month is turned back into Calendar's zero-based month. Without
     * any calendar, the user is told the meet was still created.
     */
    private void addEventSilently() {
        long calendarId = getPrimaryCalendarId();

        if (calendarId == -1) {
            ShowAlertDialog(mContext, "No Calendar Found!", "Meet is created, However, You do not have an appropriate Calendar app to schedule a reminder for this Event.");
            return;
        }

        String date = plannedDay, time = plannedTime.getText().toString();
        String[] dates = date.split("-");
        String[] times = time.split(":");

        Calendar calendar = Calendar.getInstance();
        calendar.set(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]) - 1, Integer.parseInt(dates[2]), Integer.parseInt(times[0]), Integer.parseInt(times[1]));
        long startMillis = calendar.getTimeInMillis();
        long endMillis = startMillis + 3600000;
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, selectedMeetType);
        values.put(CalendarContract.Events.DESCRIPTION, description.getText().toString());
        values.put(CalendarContract.Events.EVENT_LOCATION, address);
        values.put(CalendarContract.Events.DTSTART, startMillis);
        values.put(CalendarContract.Events.DTEND, endMillis);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

        // The provider returns the new event's uri, whose last path segment is the event id that
        // the reminder row must reference. A null uri skips both the reminder and the success
        // toast.
        Uri uri = mContext.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);

        if (uri != null) {
            long eventId = Long.parseLong(uri.getLastPathSegment());

            if (reminderBefore > 0) {
                ContentValues reminderValues = new ContentValues();
                reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventId);
                reminderValues.put(CalendarContract.Reminders.MINUTES, reminderBefore);
                reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                mContext.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);
            }

            Toast.makeText(mContext, "Event Added to Calendar successfully.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the id of the calendar marked primary. If there is none, it returns the id of the
     * first calendar the provider lists. Without any calendar it returns -1, which
     * addEventSilently checks. The cursor is closed on every path.
     */
    private long getPrimaryCalendarId() {
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.IS_PRIMARY
        };
        Cursor cursor = mContext.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                projection, CalendarContract.Calendars.IS_PRIMARY + " = 1", null, null);

        if (cursor != null && cursor.moveToFirst()) {
            long calendarId = cursor.getLong(0);
            cursor.close();
            return calendarId;
        } else {
            if (cursor != null) {
                cursor.close();
            }

            cursor = mContext.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection,
                    null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                long calendarId = cursor.getLong(0);
                cursor.close();
                return calendarId;
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                return -1;
            }
        }
    }

    private void LoadData() throws Exception {

    }
}

/*
 * Groups partner and user rows into an expandable list with one group per type, and draws each row
 * as a contact card that can carry a selection checkbox and visit-plan inputs. The constructor
 * keeps only active rows, sorts them into groups and loads the app config JSON that supplies the
 * visit purposes. getChildView binds each card and wires listeners that change both the shared
 * selectedIds list and the row itself, through the keys "checked", "new", "purpose" and
 * "planned_time". Because these values are stored on the row, a recycled view shows the same state
 * when it is drawn again. setData rebuilds the groups from a new list and redraws.
 */
package com.renroza.salesdiary.addressbook;

import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressBookAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Group titles by position, copied from the keys of expandableListDetail, so the group order
     * follows HashMap iteration and is neither sorted nor in insertion order.
     */
    private List<String> expandableListTitle = new ArrayList<>();
    /**
     * Rows for each group title. expandableListTitle is derived from these keys, so the two must
     * always be rebuilt together, as the constructor and setData do.
     */
    private HashMap<String, List<OEDataRow>> expandableListDetail = new HashMap<>();
    List<OEDataRow> renderList;
    /**
     * The caller's list of chosen rows. Checkbox clicks add to it and remove from it in place, and
     * selectedIds() returns the same reference.
     */
    private List<OEDataRow> selectedIds;
    /**
     * The values "tag", "selection" and "update" (any case) show the checkbox, and any other value
     * gives read-only cards. A type of "visit_plan" also shows the purpose and time inputs.
     */
    String mode;
    String type;
    OEDataRow appconfig = null;
    /**
     * Parsed from the "config_json" field of the first ApplicationDB row. Only its "visit_type"
     * object is read, to fill the purpose spinner.
     */
    JSONObject configJson = null;

    public AddressBookAdapter(Context context, List<OEDataRow> renderList, List<OEDataRow> selectedIds, String mode, String type) {
        this.context = context;
        this.renderList = renderList;
        this.selectedIds = selectedIds;
        this.mode = mode;
        this.type = type;

        // Rows without an "active" field, or with it false, are skipped. The title is
        // LabelConfigModel.Retailer for "retailer", "User" for "users" and the raw type otherwise,
        // so "Retailer" and "retailer" share one group, while "Dealer" and "dealer" form two.
        for (OEDataRow row : renderList) {
            if (row.hasField("active") && row.getBoolean("active")) {
                String activeTitle;
                if (row.getString("type").equalsIgnoreCase("retailer")) {
                    activeTitle = LabelConfigModel.Retailer;
                } else if (row.getString("type").equalsIgnoreCase("users")) {
                    activeTitle = "User";
                } else {
                    activeTitle = row.getString("type");
                }
                if (expandableListDetail.containsKey(activeTitle)) {
                    expandableListDetail.get(activeTitle).add(row);
                } else {
                    List<OEDataRow> typeList = new ArrayList<>();
                    typeList.add(row);
                    expandableListDetail.put(activeTitle, typeList);
                }
            }
        }

        try {
            // If ApplicationDB has no rows, get(0) throws; if config_json is not valid JSON, the
            // parse throws. Either way the error is rethrown unchecked, so the adapter is never
            // built.
            appconfig = new ApplicationDB(context).select().get(0);
            configJson = new JSONObject(appconfig.getString("config_json"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        expandableListTitle = new ArrayList<>(expandableListDetail.keySet());
    }

    public List<OEDataRow> selectedIds() {
        return selectedIds;
    }

    @Override
    public OEDataRow getChild(int listPosition, int expandedListPosition) {
        return this.expandableListDetail.get(this.expandableListTitle.get(listPosition)).get(expandedListPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // Ids are only positions, which matches hasStableIds returning false.
        return expandedListPosition;
    }

    @Override
    public View getChildView(int listPosition, final int expandedListPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final View view;
        // A recycled convertView still holds the previous row's state, so every visibility and
        // checked flag below is set on every path, not only when it differs from the layout
        // default.
        final OEDataRow expandedListItem = getChild(listPosition, expandedListPosition);
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.contacts_child, null);
        } else {
            view = convertView;
        }
        TextView partnerName = (TextView) view.findViewById(R.id.partnerName);
        TextView parentName = (TextView) view.findViewById(R.id.parentName);
        TextView partnerContact = (TextView) view.findViewById(R.id.partnerContact);
        TextView partnerEmail = (TextView) view.findViewById(R.id.partnerEmail);
        TextView partnerZIP = (TextView) view.findViewById(R.id.partnerZIP);
        final CheckBox selectContact = (CheckBox) view.findViewById(R.id.selectContact);
        LinearLayout purposeSelectLayout = (LinearLayout) view.findViewById(R.id.purposeSelectLayout);
        final EditText plannedTime = (EditText) view.findViewById(R.id.plannedTime);
        final ModifiedSearchableSpinner purposeSelect = (ModifiedSearchableSpinner) view.findViewById(R.id.purposeSelect);

        if (expandedListItem.hasField("name")) {
            // The code, when present, prefixes the name, so code "R12" and name "Shop" show as
            // "R12-Shop".
            String partnerCode = expandedListItem.hasField("code") ? expandedListItem.getString("code") + "-" : "";
            partnerName.setText(partnerCode + expandedListItem.getString("name"));
        }
        // The mobile number takes precedence, and phone is used only when there is no mobile
        // field.
        if (expandedListItem.hasField("mobile")) {
            partnerContact.setText(expandedListItem.getString("mobile"));
        } else if (expandedListItem.hasField("phone")) {
            partnerContact.setText(expandedListItem.getString("phone"));
        }
        if (expandedListItem.hasField("email")) {
            partnerEmail.setText(expandedListItem.getString("email"));
            partnerEmail.setVisibility(View.VISIBLE);
        } else {
            partnerEmail.setVisibility(View.GONE);
        }
        if (expandedListItem.hasField("zip")) {
            partnerZIP.setText("ZIP : " + expandedListItem.getString("zip"));
            partnerZIP.setVisibility(View.VISIBLE);
        } else {
            partnerZIP.setVisibility(View.GONE);
        }
        // Only one parent line is shown, and the first field present among project, retailer and
        // influencer wins.
        if (expandedListItem.hasField("project_name")) {
            parentName.setVisibility(View.VISIBLE);
            parentName.setText("Project : " + expandedListItem.getString("project_name"));
        } else if (expandedListItem.hasField("retailer_name")) {
            parentName.setVisibility(View.VISIBLE);
            parentName.setText(LabelConfigModel.Retailer+" : " + expandedListItem.getString("retailer_name"));
        } else if (expandedListItem.hasField("influencer_name")) {
            parentName.setVisibility(View.VISIBLE);
            parentName.setText("Influencer : " + expandedListItem.getString("influencer_name"));
        } else {
            parentName.setVisibility(View.GONE);
        }
        if (mode.equalsIgnoreCase("tag") || mode.equalsIgnoreCase("selection") || mode.equalsIgnoreCase("update")) {
            selectContact.setVisibility(View.VISIBLE);
            if (type.equalsIgnoreCase("visit_plan")) {
                purposeSelectLayout.setVisibility(View.VISIBLE);
                // Making the field non-focusable means a tap opens the time picker instead of the
                // keyboard. The text is read back from the row's "planned_time", which
                // ShowTimePicker writes.
                plannedTime.setFocusable(false);
                plannedTime.setText(expandedListItem.hasField("planned_time") ? expandedListItem.getString("planned_time") : "");
                plannedTime.setClickable(true);
                plannedTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ShowTimePicker(context, plannedTime, expandedListItem);
                    }
                });
            } else {
                purposeSelectLayout.setVisibility(View.GONE);
            }
            // The starting state comes from the row's own "checked" flag, which the click listener
            // stores, so a recycled view shows the right state.
            if (expandedListItem.hasField("checked")) {
                selectContact.setChecked(expandedListItem.getBoolean("checked"));
            } else {
                selectContact.setChecked(false);
            }
            if (mode.equalsIgnoreCase("selection")) {
                // In selection mode a row is also shown checked when any selected row has the same
                // "id", even if its own flag is false.
                for (OEDataRow row : selectedIds) {
                    if (row.hasField("id") && row.getInt("id").equals(expandedListItem.getInt("id"))) {
                        selectContact.setChecked(true);
                        break;
                    }
                }
            } else if (mode.equalsIgnoreCase("update")) {
                // In update mode the box is first reset and enabled. A row already in selectedIds
                // as this partner, or as this user for "users" entries, is then locked checked. A
                // newly added row matching on id is checked but stays editable. The loop does not stop at a
                // match, so a later locking match still applies.
                selectContact.setChecked(false);
                selectContact.setEnabled(true);
                selectContact.setClickable(true);
                for (OEDataRow row : selectedIds) {
                    // Saved non-user entries are matched on partner_id, and saved user entries on
                    // user_id.
                    if (row.hasField("partner_type") && !row.getString("partner_type").equalsIgnoreCase("users") && row.hasField("partner_id") && row.getInt("partner_id").equals(expandedListItem.getInt("id"))) {
                        selectContact.setChecked(true);
                        selectContact.setEnabled(false);
                        selectContact.setClickable(false);
                        continue;
                    } else if (row.hasField("partner_type") && row.getString("partner_type").equalsIgnoreCase("users") && row.getInt("user_id").equals(expandedListItem.getInt("id"))) {
                        selectContact.setChecked(true);
                        selectContact.setEnabled(false);
                        selectContact.setClickable(false);
                        continue;
                    } else if (row.hasField("new") && row.getInt("id").equals(expandedListItem.getInt("id"))) {
                        selectContact.setChecked(true);
                    }
                }
            }
            // Membership in selectedIds is decided by "id" (in update mode only among rows marked
            // "new"), so one row is never added twice.
            selectContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When onClick runs, isChecked already holds the new state, so true means the
                    // box was just ticked.
                    if (selectContact.isChecked()) {
                        boolean isexists = false;
                        for (OEDataRow row : selectedIds) {
                            if (row.hasField("id") && (!mode.equalsIgnoreCase("update") || row.hasField("new")) && row.getInt("id").equals(expandedListItem.getInt("id"))) {
                                isexists = true;
                                break;
                            }
                        }
                        if (!isexists) {
                            // The "new" mark separates a row ticked here from entries that were
                            // already in selectedIds, and the lookups above and below compare only
                            // against marked rows.
                            if (mode.equalsIgnoreCase("update")) {
                                expandedListItem.put("new", true);
                            }
                            selectedIds.add(expandedListItem);
                        }
                    } else {
                        for (OEDataRow row : selectedIds) {
                            if (row.hasField("id") && (!mode.equalsIgnoreCase("update") || row.hasField("new")) && row.getInt("id").equals(expandedListItem.getInt("id"))) {
                                // The break right after remove ends the for-each loop before it
                                // advances again, which avoids a ConcurrentModificationException.
                                selectedIds.remove(row);
                                break;
                            }
                        }
                    }
                    // The final state is saved on the row so the next bind restores it from
                    // "checked".
                    expandedListItem.put("checked", selectContact.isChecked());
                }
            });

            if(type.equalsIgnoreCase("visit_plan")) {
                try {
                    final List<SpinnerObject> purposeOfVisit = new ArrayList<>();
                    if (configJson.has("visit_type")) {
                        // This local shadows the type field: it is the row's own type. Rows of
                        // type "users" get no purpose input.
                        String type = expandedListItem.getString("type");
                        if (type.equalsIgnoreCase("users")) {
                            purposeSelectLayout.setVisibility(View.GONE);
                        } else {
                            purposeSelectLayout.setVisibility(View.VISIBLE);
                            JSONObject visitTypes = configJson.getJSONObject("visit_type");
                            // Purposes are looked up under the exact row type, as JSONObject keys
                            // are case-sensitive. Each string becomes a SpinnerObject whose id is
                            // its index k.
                            if (visitTypes.has(type)) {
                                JSONArray configType = visitTypes.getJSONArray(type);
                                if (configType.length() > 0) {
                                    for (int k = 0; k < configType.length(); k++) {
                                        purposeOfVisit.add(new SpinnerObject(k, configType.getString(k)));
                                    }
                                }
                            }
                            // With no configured purposes, the spinner still offers a single
                            // "Meeting" option with id 1.
                            if (purposeOfVisit.size() == 0) {
                                purposeOfVisit.add(new SpinnerObject(1, "Meeting"));
                            }
                            purposeSelect.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, purposeOfVisit));
                            purposeSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    // The chosen purpose's value is stored on the row, so it
                                    // travels with the row when the row sits in selectedIds.
                                    expandedListItem.put("purpose", purposeOfVisit.get(i).getValue());
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                            // A stored purpose is matched without regard to case. If none matches,
                            // index stays 0 and the first option is selected.
                            if (expandedListItem.hasField("purpose")) {
                                int index = 0;
                                for (int i = 0; i < purposeOfVisit.size(); i++) {
                                    if (purposeOfVisit.get(i).getValue().equalsIgnoreCase(expandedListItem.getString("purpose"))) {
                                        index = i;
                                        break;
                                    }
                                }
                                purposeSelect.setSelection(index);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A JSON error only logs here, so the card still shows, possibly with no
                    // purpose options.
                    e.printStackTrace();
                }
            } else{
                purposeSelectLayout.setVisibility(View.GONE);
            }
        } else {
            selectContact.setVisibility(View.GONE);
            purposeSelectLayout.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        // Counts the rows in the group whose title sits at this position.
        return this.expandableListDetail.get(this.expandableListTitle.get(listPosition)).size();
    }

    @Override
    public Object getGroup(int listPosition) {
        return this.expandableListTitle.get(listPosition);
    }

    @Override
    public int getGroupCount() {
        return this.expandableListTitle.size();
    }

    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The group object is the title string itself, as returned by getGroup.
        String listTitle = (String) getGroup(listPosition);
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.contacts_head, null);
        }
        TextView listTitleTextView = (TextView) convertView.findViewById(R.id.listTitle);
        listTitleTextView.setTypeface(null, Typeface.BOLD);
        // Titles are shown in upper case, so "User" appears as "USER".
        listTitleTextView.setText(listTitle.toUpperCase());
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        return true;
    }

    /**
     * Unlike the constructor, this groups every row by its raw "type" with no "active" filter and
     * no title mapping, so here "retailer" rows fall under the title "retailer". Both collections
     * are replaced and then notifyDataSetChanged redraws the list.
     */
    public void setData(List<OEDataRow> data) {
        expandableListDetail = new HashMap<>();
        expandableListTitle = new ArrayList<>();
        for (OEDataRow row : data) {
            if (expandableListDetail.containsKey(row.getString("type"))) {
                expandableListDetail.get(row.getString("type")).add(row);
            } else {
                List<OEDataRow> typeList = new ArrayList<>();
                typeList.add(row);
                expandableListDetail.put(row.getString("type"), typeList);
            }
        }
        expandableListTitle = new ArrayList<>(expandableListDetail.keySet());
        notifyDataSetChanged();
    }

    /**
     * The dialog opens at the current time. The chosen time is written to both the text field and
     * the row's "planned_time", which getChildView reads back on later binds.
     */
    private static void ShowTimePicker(Context context, EditText plannedTime, OEDataRow item) {
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Hours and minutes are zero-padded and seconds are always 00, so 9:05 becomes
                // "09:05:00" and 14:30 becomes "14:30:00".
                String hours = "" + hourOfDay;
                if (hourOfDay < 10) {
                    hours = "0" + hourOfDay;
                }
                String mins = "" + minute;
                if (minute < 10) {
                    mins = "0" + minute;
                }
                plannedTime.setText(hours + ":" + mins + ":00");
                item.put("planned_time", hours + ":" + mins + ":00");
            }
        };
        // The false argument selects the AM/PM dialog, but onTimeSet still receives hourOfDay from
        // 0 to 23, so the stored value is in 24-hour form.
        TimePickerDialog timePickerDialog = new TimePickerDialog(context, timePickerListener, hour, minute, false);
        timePickerDialog.show();
    }
}

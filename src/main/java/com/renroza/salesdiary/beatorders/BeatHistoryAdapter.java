/*
 * Renders beat activity rows as a timeline in an ExpandableListView, with one header per day and
 * every group kept open. InitializeGroup sorts the rows into OEGroup buckets keyed by a date
 * column, newest key first. getGroupView draws each header and expands it. getChildView turns each
 * row into a card whose icon, colours, title and text come from the activity type looked up in
 * BeatActivityTypeDB. Tapping a card's details icon fills an inline panel through ShowProducts,
 * ShowPrimaryProducts or ShowTertiaryProducts, plus ShowPayments; tapping that panel opens the
 * order screen, while feature flags and the deviation threshold read in the constructor apply to
 * every row.
 */
package com.renroza.salesdiary.beatorders;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.listview.ALExpandableListAdapter;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.combo_cart.ComboCartOrderDetails;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.ConfigurableDistributorActionDialog;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.manager.ManagerActivityDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrderItemsDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.support.FieldsEnum;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Fills and reads the fields inherited from ALExpandableListAdapter directly (_context, DB,
 * _GroupColumn, _listGroup, originalDataList, filteredDataList). _listGroup is the structure that
 * getGroupView, getChildView and isListEmpty all index into.
 */
public class BeatHistoryAdapter extends ALExpandableListAdapter {
    /**
     * Overwritten on every getChildView call with the bound row's device_time, so between calls it
     * holds the time of whichever row was drawn last.
     */
    Date completeddate;
    /**
     * Created from _context in the constructor. ShowPayments re-creates it from its own context
     * argument if it is ever null.
     */
    private LayoutInflater mInflater;
    /**
     * Current user, compared with each payment's user_id in ShowPayments so the current user's own
     * collections are labelled SELF.
     */
    OEUser userdata = null;
    /**
     * When this flag is set, getChildView never shows the unscheduled badge.
     */
    boolean feature_delivery_executive;
    /**
     * Queried once per child bind to turn the row's type_id into the type name and its
     * action_type.
     */
    BeatActivityTypeDB beattypedb;

    /**
     * Built on the first payment whose user is not the current user, then reused by later payments
     * and later calls.
     */
    private ResUsersDB usersdb;
    /**
     * True only when module_payments is installed. It decides whether secondary order details also
     * list payments.
     */
    private boolean feature_payment = false;
    /**
     * Deviation threshold compared with a row's distance field; only values strictly greater than
     * it are shown. Starts at 500 and may be replaced from ApplicationDB in the constructor.
     */
    private int min_distance = 500;
    /**
     * With this flag set, the unscheduled badge is suppressed the same way as in delivery
     * executive mode.
     */
    boolean role_promoter;

    /**
     * DB, _GroupColumn and the lists must be assigned before InitializeGroup runs, because
     * grouping reads _GroupColumn and may query DB for counts and sums. The type DB, user and
     * feature flags are set afterwards, since grouping does not use them. Any exception from the
     * column lookup propagates to the caller.
     */
    public BeatHistoryAdapter(Context context, String group_column,
                              OEDatabase db, List<OEDataRow> rows, int groupcolor) throws Exception {
        _context = context;
        // An empty group_column selects the model's default group key through DefaultGroupKey; any
        // other value is looked up as a column name.
        _GroupColumn = (group_column.equalsIgnoreCase("")) ? db
                .getModelColumn(db.DefaultGroupKey()) : db
                .getModelColumn(group_column);
        DB = db;
        originalDataList = rows;
        // Both lists start as the same list reference.
        filteredDataList = originalDataList;
        _ListFragment = null;
        this.groupcolor = groupcolor;
        mInflater = LayoutInflater.from(_context);
        InitializeGroup(rows);


        beattypedb = new BeatActivityTypeDB(_context);
        userdata = OEUser.current(context);
        // Flags are read once per adapter. role_promoter is also checked again through
        // ModulesConfig on each child bind when plan_name is decided.
        feature_delivery_executive = ModulesConfig.IsInstalled("feature_delivery_executive", _context);
        role_promoter = ModulesConfig.IsInstalled("role_promoter", _context);
        if (ModulesConfig.IsInstalled("module_payments", _context)) {
            feature_payment = true;
        }
        // Reads the threshold from the first ApplicationDB row. If the table is empty, get(0)
        // throws IndexOutOfBoundsException and the catch restores 500, as it does for any other
        // failure. A row without activity_deviation also gives 500.
        try {
            OEDataRow appl = (new ApplicationDB(_context)).select().get(0);
            if (appl.hasField("activity_deviation")) {
                min_distance = appl.getInt("activity_deviation");
            } else {
                min_distance = 500;
            }
        } catch (Exception e) {
            e.printStackTrace();
            min_distance = 500;
        }
    }

    /**
     * Points both lists at the new rows and rebuilds the groups before notifying observers, so the
     * list redraws against the new _listGroup rather than the old one.
     */
    @Override
    public void setData(List<OEDataRow> rows) {
        originalDataList = rows;
        filteredDataList = rows;
        InitializeGroup(rows);
        notifyDataSetChanged();
    }

    /**
     * Binds one activity row. convertView may come back recycled from a different row, so the
     * method first resets all state it might change. It then resolves the type and retailer, and
     * runs a switch on action_type followed by one on activity_type, where later writes win. After
     * that it formats comments, location, deviation and time, wires the details icon and tints the
     * card by sync state.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // Positions are per group and refer to the lists built by InitializeGroup, not to
        // filteredDataList.
        final OEDataRow childrow = _listGroup.get(groupPosition)
                .get_childRows().get(childPosition);
        final ViewHolder holder;
        // A new view stores its widget lookups in a ViewHolder set as the tag. The sub_details
        // background and text colours are captured once here so later binds can undo the red
        // Incomplete styling.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(
                    R.layout.beat_history_list_item, null);
            holder.title = (TextView) convertView
                    .findViewById(R.id.activity_history_title);
            holder.parentCard = (CardView) convertView.findViewById(R.id.parentCard);
            holder.description = (TextView) convertView
                    .findViewById(R.id.activity_history_description);
            holder.details = (TextView) convertView
                    .findViewById(R.id.activity_history_details);
            holder.locationDetails = (TextView) convertView
                    .findViewById(R.id.activity_location_details);
            holder.sub_details = (TextView) convertView
                    .findViewById(R.id.activity_history_subdetails);
            holder.sub_details_bg = holder.sub_details.getBackground();
            holder.sub_details_colors = holder.sub_details.getTextColors();
            holder.type_color = (LinearLayout) convertView
                    .findViewById(R.id.activity_history_type_circle);
            holder.type_icon = (ImageView) convertView.findViewById(R.id.order_history_listitem_type);
            holder.date = (TextView) convertView.findViewById(R.id.order_history_listitem_date);
            holder.time = (TextView) convertView.findViewById(R.id.order_history_listitem_time);
            holder.dotted_line = convertView.findViewById(R.id.order_history_listitem_dotted_line);
            holder.view_details = (ImageView) convertView.findViewById(R.id.order_history_listitem_view_details);
            holder.details_layout = (LinearLayout) convertView.findViewById(R.id.order_history_listitem_details);
            holder.top_view = (TextView) convertView.findViewById(R.id.order_history_listitem_topview);
            holder.deviation = (TextView) convertView.findViewById(R.id.beat_history_deviation);
            holder.unscheduled = (TextView) convertView.findViewById(R.id.activity_history_unscheduled);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Clears what a recycled view may still carry: hidden description, visible details icon,
        // and a click listener on the card. Only the retail audit and distributor stock audit
        // branches attach a card listener again.
        holder.description.setVisibility(View.VISIBLE);
        holder.view_details.setVisibility(View.GONE);
        holder.parentCard.setOnClickListener(null);
        holder.parentCard.setClickable(false);

        // If the type lookup fails, both names stay "Error". The row then falls through to the
        // default branch of both switches and, when no retailer is found, "Error" becomes the
        // title.
        String activity_type = "Error";
        String action_type = "Error";
        try {
            OEDataRow type = beattypedb.select(childrow.getM2ORecord("type_id").getID());
            activity_type = type.getString("name");
            action_type = type.getString("action_type");
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The retailer_id record is browsed as a retailer first. If that gives null, the same id
        // is tried in DistributorDB and then ProjectsDB. Rows without a retailer_id field skip all
        // three lookups.
        OEDataRow retailer = null;
        if (childrow.hasField("retailer_id")) {
            retailer = childrow.getM2ORecord("retailer_id").browse();
            try {
                if (retailer == null) {
                    DistributorDB distdb = new DistributorDB(_context);
                    retailer = distdb.select(childrow.getM2ORecord("retailer_id").getID());
                }
                if (retailer == null) {
                    ProjectsDB project = new ProjectsDB(_context);
                    retailer = project.select(childrow.getM2ORecord("retailer_id").getID());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Title priority: the resolved record's name in TitleBlue, then the row's own
        // retailer_name, then the activity type name in the alert colour.
        if (retailer != null && retailer.hasField("name")) {
            try {
                holder.title.setText(retailer.getString("name"));
                holder.title.setTextColor(ContextCompat.getColor(_context, R.color.TitleBlue));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (childrow.hasField("retailer_name")) {
            holder.title.setText(childrow.getString("retailer_name"));
            holder.title.setTextColor(ContextCompat.getColor(_context, R.color.TitleBlue));
        } else {
            holder.title.setText(activity_type);
            holder.title.setTextColor(ContextCompat.getColor(_context, R.color.colorAlertMessage));
        }
        // Hidden by default. Only the unscheduled check below can show it again.
        holder.unscheduled.setVisibility(View.GONE);
        int schedule_id = -1;
        if (childrow.hasField("beat_schedule_id")) {
            schedule_id = childrow.getM2ORecord("beat_schedule_id").getID();
        }
        // plan_name stays "Not Set" when the row has no beat_plan_id or its record cannot be read;
        // promoter installs blank it instead. It is shown only by the noorder, order and
        // tertiaryorder branches.
        String plan_name = "Not Set";
        try {
            if (childrow.hasField("beat_plan_id"))
                plan_name = childrow.getM2ORecord("beat_plan_id").browse().getString("name");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ModulesConfig.IsInstalled("role_promoter", _context) && plan_name.equalsIgnoreCase("Not Set")) {
            plan_name = "";
        }

        // The default description is the action type. Several branches below replace it.
        holder.description.setText(action_type);
        // Restoring the captured background and colours removes the red Incomplete pill a recycled
        // view may keep from an earlier Check In row.
        holder.sub_details.setVisibility(View.GONE);
        holder.sub_details.setBackground(holder.sub_details_bg);
        holder.sub_details.setTextColor(holder.sub_details_colors);
        boolean no_order = false;
        // The badge needs all of these: neither delivery executive nor promoter mode, a type from
        // the list (activity name or action type compared ignoring case), and a true uv field. For
        // example, a "Retail Audit" row with uv true gets the badge, while a "Crud" row never
        // does.
        if (!feature_delivery_executive && !role_promoter && (activity_type.equalsIgnoreCase("Retailer KYC") || action_type.equalsIgnoreCase("Retail Audit")
                || action_type.equalsIgnoreCase("BTL") || action_type.equalsIgnoreCase("Secondary Order Delivery")
                || action_type.equalsIgnoreCase("Inspection") || action_type.equalsIgnoreCase("No Order")
                || action_type.equalsIgnoreCase("Order") || action_type.equalsIgnoreCase("Shelf") || action_type.equalsIgnoreCase("Retailer Check In") ||
                action_type.equalsIgnoreCase("Check In") || activity_type.equalsIgnoreCase("Retailer Survey") || action_type.equalsIgnoreCase("Asset")
                || action_type.equalsIgnoreCase("Merchandise") || action_type.equalsIgnoreCase("Demo") || action_type.equalsIgnoreCase("Virtual Call")
                || action_type.equalsIgnoreCase("Retailer Stock") || action_type.equalsIgnoreCase("Task") || action_type.equalsIgnoreCase("Demo Asset")
                || action_type.equalsIgnoreCase("Tertiary Order"))) {
            if (childrow.hasField("uv") && childrow.getBoolean("uv")) {
                holder.unscheduled.setVisibility(View.VISIBLE);
            }
        }

        // no_order marks the types whose distance deviation is shown
        switch (action_type.toLowerCase().trim().replace(" ", "")) {
            // For markeod the title becomes the action type, and the description becomes the local
            // device_time when that field exists.
            case "markeod":
                holder.type_icon.setImageResource(R.drawable.ic_attendance_white);
                holder.type_color.setBackground(ContextCompat.getDrawable(_context, R.drawable.green_round_shadow));
                holder.title.setText(action_type);
                if (childrow.hasField("device_time")) {
                    holder.description.setText(childrow.getLocalDate("device_time"));
                } else {
                    holder.description.setText(activity_type);
                }
                no_order = false;
                break;
            // Manager and user activities share one branch. Only a Primary Order activity among
            // them gets the order icon and blue background.
            case "manageractivity":
            case "useractivity":
                if (activity_type.equalsIgnoreCase("Primary Order")) {
                    holder.type_icon.setImageResource(R.drawable.activity_icon_order);
                    holder.type_color.setBackground(ContextCompat.getDrawable(_context, R.drawable.blue_rounded_shadow));
                    no_order = false;
                } else {
                    holder.type_icon.setImageResource(R.drawable.activity_icon__user_activity);
                    holder.type_color.setBackground(ContextCompat.getDrawable(_context, R.drawable.purple_round_shadow));
                    no_order = false;
                }
                break;
            // Create-style rows show no description line at all.
            case "crud":
                holder.description.setVisibility(View.GONE);
                holder.type_icon.setImageResource(R.drawable.activity_icon_create);
                holder.type_color.setBackground(ContextCompat.getDrawable(_context, R.drawable.blue_round_shadow));
                no_order = false;
                break;
            // Shows the plan name in the sub detail pill and uses the activity name as the
            // description.
            case "noorder":
                holder.type_icon.setImageResource(R.drawable.activity_icon_no_order);
                holder.type_color.setBackground(ContextCompat.getDrawable(_context, R.drawable.grey_round_shadow));
                holder.description.setText(activity_type);
                holder.sub_details.setVisibility(View.VISIBLE);
                holder.sub_details.setText(plan_name);
                no_order = true;
                break;
            case "order":
                holder.type_icon.setImageResource(R.drawable.activity_icon_order);
                holder.type_color.setBackground(ContextCompat.getDrawable(_context, R.drawable.green_round_shadow));
                holder.sub_details.setVisibility(View.VISIBLE);
                holder.sub_details.setText(plan_name);
                no_order = true;
                break;
            // BTL rows get the cyan circle and no plan name pill.
            case "btl":
                holder.type_icon.setImageResource(R.drawable.activity_icon_btl);
                holder.type_color.setBackground(ContextCompat.getDrawable(_context, R.drawable.cyan_round_shadow));
                no_order = true;
                break;
            // The circle is green only when the activity name is "completed", and pink otherwise.
            // The description joins both names, for example "Virtual Call - Completed".
            case "virtualcall":
                holder.type_icon.setImageResource(R.drawable.ic_phone_white);
                if (activity_type.equalsIgnoreCase("completed")) {
                    holder.type_color.setBackground(ContextCompat.getDrawable(_context, R.drawable.green_round_shadow));
                } else {
                    holder.type_color.setBackground(ContextCompat.getDrawable(_context, R.drawable.pink_round_shadow));
                }
                holder.description.setText(action_type + " - " + activity_type);
                no_order = false;
                break;
            case "attendance":
                // For attendance, the action type becomes the title and the activity name becomes
                // the description.
                holder.type_icon.setImageResource(R.drawable.ic_menu_attendance);
                holder.type_color.setBackground(ContextCompat.getDrawable(_context, R.drawable.cyan_round_shadow));
                holder.title.setText(action_type);
                holder.description.setText(activity_type);
                no_order = false;
                break;
            // Tertiary order rows match order rows except for the pink circle.
            case "tertiaryorder":
                holder.type_icon.setImageResource(R.drawable.activity_icon_order);
                holder.type_color.setBackground(ContextCompat.getDrawable(_context, R.drawable.pink_round_shadow));
                holder.sub_details.setVisibility(View.VISIBLE);
                holder.sub_details.setText(plan_name);
                no_order = true;
                break;
            // Every other action type gets the default icon and orange circle. Check In, retail
            // audit and distributor stock audit then get extra handling.
            default:
                holder.type_icon.setImageResource(R.drawable.activity_icon_default);
                holder.type_color.setBackground(ContextCompat.getDrawable(_context, R.drawable.orange_round_shadow));

                // A Check In whose activity name is not itself "check in" is drawn as a call:
                // phone icon and the activity name as description. The circle is yellow for
                // unverified and green for verified calls; any other name keeps the orange circle.
                if (action_type.equalsIgnoreCase("Check In")) {
                    if (!activity_type.equalsIgnoreCase("check in")) {
                        holder.description.setText(activity_type);
                        holder.type_icon.setImageResource(R.drawable.ic_phone_white);
                        if (activity_type.equalsIgnoreCase("Unverified virtual Call")) {

                            holder.type_color.setBackground(ContextCompat.getDrawable(_context, R.drawable.ic_round_yellow));
                        } else if (activity_type.equalsIgnoreCase("Verified virtual Call")) {
                            holder.type_color.setBackground(ContextCompat.getDrawable(_context, R.drawable.ic_round_green));
                        }
                    } else {
                        holder.type_icon.setImageResource(R.drawable.ic_retailers);
                    }
                    // A status of "0" marks the check-in as incomplete, with a red pill and white
                    // text. The reset near the top of this method restores the pill's look for the
                    // next row that reuses this view.
                    if (childrow.hasField("status")) {
                        if (childrow.getString("status").equalsIgnoreCase("0")) {
                            holder.sub_details.setText("Incomplete");
                            holder.sub_details.setVisibility(View.VISIBLE);
                            holder.sub_details.setBackgroundResource(R.drawable.red_rounded);
                            holder.sub_details.setTextColor(_context.getResources().getColor(R.color.white));
                        }
                    }
                    no_order = false;
                } else if (action_type.equalsIgnoreCase("retail audit")) {
                    // The description comes from comment_type, and the card opens the retailer
                    // actions screen for the row's retailer id.
                    holder.description.setText(childrow.getString("comment_type"));
                    holder.parentCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (childrow.hasField("retailer_id")) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("retailer_id", childrow.getM2ORecord("retailer_id").getID());
                                AppScope appScope = new AppScope(_context);
                                appScope.main().startChildFragment(new ConfigurableRetailerActionsFragment(), bundle, true);
                            }
                        }
                    });

                    // stock, sod, lod and outofstock are each a JSON string nested inside
                    // comments, parsed separately, and printed only when the score is positive.
                    // For a stock score of 80 and a sod score of 0, the text is "STOCK : 80%" plus
                    // a newline, with sod left out. outofstock prints without a percent sign.
                    String get_comment = "";
                    try {
                        if (childrow.hasField("comments")) {
                            JSONObject comment = childrow.getJSON("comments");
                            JSONObject stock;
                            if (comment.has("stock")) {
                                stock = new JSONObject(comment.getString("stock"));
                                if (stock.has("score") && stock.getInt("score") > 0) {
                                    get_comment += "STOCK : " + stock.getInt("score") + "%\n";
                                }
                            }

                            if (comment.has("sod")) {
                                stock = new JSONObject(comment.getString("sod"));
                                if (stock.has("score") && stock.getInt("score") > 0) {
                                    get_comment += LabelConfigModel.FrontFacing.toUpperCase() + " : " + stock.getInt("score") + "%\n";
                                }
                            }

                            if (comment.has("lod")) {
                                stock = new JSONObject(comment.getString("lod"));
                                if (stock.has("score") && stock.getInt("score") > 0) {
                                    get_comment += LabelConfigModel.LineOfDisplay.toUpperCase() + " : " + stock.getInt("score") + "%\n";
                                }
                            }
                            if (comment.has("outofstock")) {
                                stock = new JSONObject(comment.getString("outofstock"));
                                if (stock.has("score") && stock.getInt("score") > 0) {
                                    get_comment += "OUT OF STOCK : " + stock.getInt("score") + "\n";

                                }
                            }

                        }
                    } catch (Exception e) {
                        // Any parse failure replaces the whole text with the raw comments string,
                        // dropping any lines already built.
                        get_comment = childrow.getString("comments");
                    }
                    holder.details.setText(get_comment);
                    no_order = false;

                } else if (action_type.equalsIgnoreCase("Distributor Stock Audit")) {
                    // Builds the same score text as retail audit. The card opens the distributor
                    // action dialog instead, and passes the id under the key "id" rather than
                    // "retailer_id".
                    holder.description.setText(childrow.getString("comment_type"));
                    holder.parentCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (childrow.hasField("retailer_id")) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("id", childrow.getM2ORecord("retailer_id").getID());
                                AppScope appScope = new AppScope(_context);
                                appScope.main().startChildFragment(new ConfigurableDistributorActionDialog(), bundle, true);
                            }
                        }
                    });

                    String get_comment = "";
                    try {
                        if (childrow.hasField("comments")) {
                            JSONObject comment = childrow.getJSON("comments");
                            JSONObject stock;
                            if (comment.has("stock")) {
                                stock = new JSONObject(comment.getString("stock"));
                                if (stock.has("score") && stock.getInt("score") > 0) {
                                    get_comment += "STOCK : " + stock.getInt("score") + "%\n";
                                }
                            }

                            if (comment.has("sod")) {
                                stock = new JSONObject(comment.getString("sod"));
                                if (stock.has("score") && stock.getInt("score") > 0) {
                                    get_comment += LabelConfigModel.FrontFacing.toUpperCase() + " : " + stock.getInt("score") + "%\n";
                                }
                            }

                            if (comment.has("lod")) {
                                stock = new JSONObject(comment.getString("lod"));
                                if (stock.has("score") && stock.getInt("score") > 0) {
                                    get_comment += LabelConfigModel.LineOfDisplay.toUpperCase() + " : " + stock.getInt("score") + "%\n";
                                }
                            }
                            if (comment.has("outofstock")) {
                                stock = new JSONObject(comment.getString("outofstock"));
                                if (stock.has("score") && stock.getInt("score") > 0) {
                                    get_comment += "OUT OF STOCK : " + stock.getInt("score") + "\n";

                                }
                            }

                        }
                    } catch (Exception e) {
                        get_comment = childrow.getString("comments");
                    }
                    holder.details.setText(get_comment);
                    no_order = false;
                } else {
                    no_order = false;
                }

                break;
        }
        // Runs after the action_type switch, so the icons and colours set here override those
        // above. For example, a "Remove" activity always ends with the remove icon and red circle,
        // whatever its action type.
        switch (activity_type.toLowerCase().trim().replace(" ", "")) {
            // Samples hide the description, show the details icon and use the blue circle.
            case "sample":
                holder.description.setVisibility(View.GONE);
                holder.view_details.setVisibility(View.VISIBLE);
                holder.type_color.setBackground(ContextCompat.getDrawable(_context, R.drawable.blue_circle));
                break;
            // The details view is hidden here and again in the comments block below, which would
            // otherwise make it visible.
            case "other":
                holder.title.setText("User Activity");
                holder.description.setText(childrow.getString("comments"));
                holder.details.setVisibility(View.GONE);
                break;
            case "remove":
                holder.type_icon.setImageResource(R.drawable.activity_icon_remove);
                holder.type_color.setBackground(ContextCompat.getDrawable(_context, R.drawable.red_round_shadow));
                break;
            case "create":
                holder.type_icon.setImageResource(R.drawable.activity_icon_create);
                break;
            case "moveretailer":
                holder.type_icon.setImageResource(R.drawable.activity_icon_move);
                break;
            // All three complaint types share the complaint icon and red circle.
            case "betterpricefromcompetitor":
            case "counterfeitproduct":
            case "qualitycomplaint":
                holder.type_icon.setImageResource(R.drawable.activity_icon_complaint);
                holder.type_color.setBackground(ContextCompat.getDrawable(_context, R.drawable.red_round_shadow));
                break;
            // Order-like activities hide the description and show the details icon; the click
            // handler set further down loads their line items.
            case "order":
                holder.description.setVisibility(View.GONE);
                holder.view_details.setVisibility(View.VISIBLE);
                break;
            case "primaryorder":
                holder.description.setVisibility(View.GONE);
                holder.view_details.setVisibility(View.VISIBLE);
                break;
            case "return":
                holder.description.setVisibility(View.GONE);
                holder.view_details.setVisibility(View.VISIBLE);
                break;
            // Replacements also switch the circle to yellow.
            case "replace":
                holder.description.setVisibility(View.GONE);
                holder.view_details.setVisibility(View.VISIBLE);
                holder.type_color.setBackground(ContextCompat.getDrawable(_context, R.drawable.ic_round_yellow));
                break;
            case "tertiaryorder":
                holder.description.setVisibility(View.GONE);
                holder.view_details.setVisibility(View.VISIBLE);
                break;
            // Both meeting kinds share the meeting icon and keep the colour set earlier.
            case "jcmeeting":
            case "gatemeeting":
                holder.type_icon.setImageResource(R.drawable.activity_icon_meeting);
                break;
        }

        // An empty comments field hides the details line. Otherwise it is shown, apart from the
        // audit and "other" cases handled below.
        if (childrow.IsFieldEmpty("comments")) {
            holder.details.setVisibility(View.GONE);
        } else {
            String comment = childrow.getString("comments");
            // Only the text before the first comma is kept, so "Order, 3 items" becomes "Order".
            if (comment.contains(",")) {
                comment = comment.substring(0, comment.indexOf(","));
            }
            holder.details.setVisibility(View.VISIBLE);
            // Order activities get a level prefix: "order" gives "Secondary Order" from the
            // example above, while primaryorder and tertiaryorder prepend "Primary " and "Tertiary
            // ".
            if (activity_type.toLowerCase().trim().replace(" ", "").equalsIgnoreCase(
                    "tertiaryorder")) {
                comment = "Tertiary " + comment;
            } else if (activity_type.toLowerCase().trim().replace(" ", "").equalsIgnoreCase(
                    "primaryorder")) {
                comment = "Primary " + comment;
            } else if (activity_type.toLowerCase().trim().replace(" ", "").equalsIgnoreCase(
                    "order")) {
                comment = "Secondary " + comment;
            }
            // Re-hides details for "other" activities, since the line above made them visible
            // again.
            if (activity_type.toLowerCase().trim().replace(" ", "").equalsIgnoreCase(
                    "other")) {
                holder.details.setVisibility((View.GONE));
            }

            // This match is on the raw action type, ignoring case only, so "User Activity" with a
            // space does not qualify. The matching ManagerActivityDB row is found by activity id,
            // and its travel type name is used as a prefix. The details view is forced visible
            // here, even for an "other" activity.
            if ((action_type.equalsIgnoreCase("UserActivity") || action_type.equalsIgnoreCase("ManagerActivity")) && ModulesConfig.IsInstalled("feature_travel_type_activity", _context)) {
                try {
                    ManagerActivityDB manageractdb = new ManagerActivityDB(_context);
                    List<OEDataRow> list = manageractdb.selectRaw("activity_id = " + childrow.getInt("id"));
                    if (list.size() > 0) {
                        if (list.get(0).hasField("travel_type_id")) {

                            if (list.get(0).getM2ORecord("travel_type_id").getValue() != null) {
                                // A comment of " - " or empty is replaced by the travel type name
                                // alone. Otherwise the result is the name, " - ", then the
                                // comment.
                                if (comment.equalsIgnoreCase(" - ") || comment.equalsIgnoreCase("")) {
                                    comment = list.get(0).getM2ORecord("travel_type_id").browse().getString("name");
                                } else {
                                    comment = list.get(0).getM2ORecord("travel_type_id").browse().getString("name") + " - " + comment;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                holder.details.setText(comment);
                holder.details.setVisibility(View.VISIBLE);
            } else if (action_type.equalsIgnoreCase("retail audit") || action_type.equalsIgnoreCase("distributor stock audit")) {
                // details already hold the audit scores
            } else {
                holder.details.setText(comment);
            }
        }

        // The location line appears only when location_name is not empty.
        if (childrow.IsFieldEmpty("location_name")) {
            holder.locationDetails.setVisibility(View.GONE);
        } else {
            holder.locationDetails.setVisibility(View.VISIBLE);
            String locDetails = childrow.getString("location_name");
            holder.locationDetails.setText(locDetails);
        }
        // Cleared first so a recycled view never keeps an earlier row's deviation text.
        holder.deviation.setVisibility(View.GONE);
        holder.deviation.setText("");
        // Only rows flagged by the first switch and having a distance field are checked. A
        // negative distance shows "N/A". With the default threshold, 1250 is shown: it becomes
        // 1.25 after dividing by 1000, then goes through MathHelper.roundFloat and gets " KM". A
        // value of 500 or less stays hidden.
        if (childrow.hasField("distance") && no_order) {
            // The int is widened to float so that dividing by 1000 keeps the fraction.
            float deviation = childrow.getInt("distance");
            if (deviation >= 0) {
                if (deviation > min_distance) {
                    holder.deviation.setVisibility(View.VISIBLE);
                    deviation = MathHelper.roundFloat(deviation / 1000);
                    holder.deviation.setText(deviation + " KM");
                } else {
                    holder.deviation.setVisibility(View.GONE);
                }
            } else {
                holder.deviation.setVisibility(View.VISIBLE);
                holder.deviation.setText("N/A");
            }
        }

        // Collapses any inline details a recycled view was showing. Only a click on the details
        // icon opens them again.
        holder.details_layout.setVisibility(View.GONE);
        // Parsed from the local device_time; the field keeps this value until the next bind.
        completeddate = OEDate.convertToDate(childrow.getLocalDateTime("device_time"));

        holder.date.setVisibility(View.GONE);

        // The pattern gives a 12-hour time, so 14:05 shows as 02:05 PM under an English default
        // locale. The date view stays hidden because the group header already names the day.
        SimpleDateFormat time_format = new SimpleDateFormat("hh:mm aa");
        String time = time_format.format(completeddate);
        holder.time.setText(time);

        // The top marker shows only above a group's first child, and the dotted connector is
        // dropped under its last child, so each day reads as one continuous line.
        if (childPosition == 0) {
            holder.top_view.setVisibility(View.VISIBLE);
        } else {
            holder.top_view.setVisibility(View.GONE);
        }
        if (isLastChild) {
            holder.dotted_line.setVisibility(View.GONE);
        } else {
            holder.dotted_line.setVisibility(View.VISIBLE);
        }
        // The panel is chosen by the type record's name, read again at click time. Tertiary Order
        // and Primary Order load their own item tables; anything else loads secondary order items
        // and, when payments are enabled, adds payments after them. ShowPayments adds views
        // without clearing, so it must run after ShowProducts, which clears the container first.
        holder.view_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (childrow.getM2ORecord("type_id").getValue() != null && childrow.getM2ORecord("type_id").browse().getString("name").equalsIgnoreCase("Tertiary Order")) {
                    ShowTertiaryProducts(_context, holder.details_layout, childrow.getInt("id"));
                    holder.details_layout.setVisibility(View.VISIBLE);
                    // INVISIBLE hides the icon but keeps its space in the layout.
                    holder.view_details.setVisibility(View.INVISIBLE);
                    // Tapping the expanded panel opens the order details screen for the first
                    // tertiary order linked to this activity, passing its mid and type "T". If no
                    // order matches, nothing happens.
                    holder.details_layout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) {
                            try {
                                TertiaryOrdersDB db = new TertiaryOrdersDB(_context);
                                List<OEDataRow> list = db.selectRaw("activity_id = " + childrow.getInt("id"));
                                if (list.size() > 0) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("order_mid", list.get(0).getString("mid"));
                                    bundle.putString("type", "T");
                                    AppScope appScope = new AppScope(_context);
                                    appScope.main().startChildFragment(new ComboCartOrderDetails(), bundle, true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }
                    });
                } else if (childrow.getM2ORecord("type_id").getValue() != null && childrow.getM2ORecord("type_id").browse().getString("name").equalsIgnoreCase("Primary Order")) {
                    ShowPrimaryProducts(_context, holder.details_layout, childrow.getInt("id"));
                    holder.details_layout.setVisibility(View.VISIBLE);
                    holder.view_details.setVisibility(View.INVISIBLE);
                    // Same flow for primary orders, with type "P".
                    holder.details_layout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) {
                            try {
                                PrimaryOrdersDB db = new PrimaryOrdersDB(_context);
                                List<OEDataRow> list = db.selectRaw("activity_id = " + childrow.getInt("id"));
                                if (list.size() > 0) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("type", "P");
                                    bundle.putString("order_mid", list.get(0).getString("mid"));
                                    AppScope appScope = new AppScope(_context);
                                    appScope.main().startChildFragment(new ComboCartOrderDetails(), bundle, true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }
                    });
                } else {
                    ShowProducts(_context, holder.details_layout, childrow.getInt("id"));
                    if (feature_payment) {
                        ShowPayments(_context, holder.details_layout, childrow.getInt("id"));
                    }
                    holder.details_layout.setVisibility(View.VISIBLE);
                    holder.view_details.setVisibility(View.INVISIBLE);
                    // Secondary orders open with type "S"; again, only the first order linked to
                    // the activity is used.
                    holder.details_layout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) {
                            try {
                                OrdersDB db = new OrdersDB(_context);
                                List<OEDataRow> list = db.selectRaw("activity_id = " + childrow.getInt("id"));
                                if (list.size() > 0) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("order_mid", list.get(0).getString("mid"));
                                    bundle.putString("type", "S");
                                    AppScope appScope = new AppScope(_context);
                                    appScope.main().startChildFragment(new ComboCartOrderDetails(), bundle, true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }
                    });
                }
            }
        });

        // An error_status containing "error" takes priority. Next come unsynced rows: green when
        // the id is negative, yellow otherwise. Synced rows get the normal background. Every
        // branch sets a colour, so a recycled view never keeps another row's tint.
        if (childrow.getString("error_status").contains("error")) {
            // Error
            convertView.setBackgroundColor(_context.getResources().getColor(R.color.android_orange_dark));

        } else if (childrow.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
            // UnSynced
            if (childrow.getInt("id") < 0) {
                convertView.setBackgroundColor(_context.getResources().getColor(R.color.android_green_light));
            } else {
                convertView.setBackgroundColor(_context.getResources().getColor(R.color.android_yellow));
            }
        } else {
            convertView.setBackgroundColor(_context.getResources().getColor(R.color.colorBackground));
        }

        return convertView;
    }

    /**
     * Holds the child view's widgets, plus the sub_details drawable and colour list captured at
     * inflation, which getChildView uses to undo per-row styling.
     */
    class ViewHolder {
        ImageView view_details, type_icon;
        TextView title, description, details, sub_details, locationDetails, date, time, top_view, deviation, unscheduled;
        LinearLayout type_color, details_layout;
        View dotted_line;
        CardView parentCard;
        Drawable sub_details_bg;
        ColorStateList sub_details_colors;
    }

    /**
     * Inflates a tag layout with the red rectangle background and 5-pixel padding on every side,
     * and puts Content in its text view. The returned view has no parent.
     */
    View RenderRedTagView(String Content) {
        LinearLayout layout = (LinearLayout) mInflater.inflate(
                R.layout.tag_textview, null);
        layout.setBackgroundResource(R.drawable.tag_rectangle_red);
        layout.setPadding(5, 5, 5, 5);
        TextView txtNotification = (TextView) layout
                .findViewById(R.id.tag_notificationtext);
        txtNotification.setText(Content);
        return layout;
    }

    /**
     * Holds the header's two text views; only date is filled by getGroupView.
     */
    class HeaderViewHolder {
        TextView date, day;
    }

    /**
     * The header text is the formattedKey built in InitializeGroup, including any count or sum
     * suffix. Because the group is expanded every time its header is drawn, a collapsed day opens
     * again on the next redraw. The cast means this adapter works only inside an
     * ExpandableListView; any other parent throws ClassCastException.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String header = _listGroup.get(groupPosition).getName();
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            // Inflating with the parent but without attaching gives the header the parent's layout
            // params.
            convertView = mInflater.inflate(R.layout.activity_history_header,
                    parent, false);
            holder.date = (TextView) convertView
                    .findViewById(R.id.credit_history_date);
            holder.day = (TextView) convertView
                    .findViewById(R.id.credit_history_day);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        holder.date.setText(header);

        ExpandableListView eLV = (ExpandableListView) parent;
        eLV.expandGroup(groupPosition);
        eLV.setGroupIndicator(null);


        return convertView;
    }

    /**
     * Only DATE and DATETIME group columns are grouped here; for any other column type _listGroup
     * is left as it was. Each value is parsed with androidDayFormat and reformatted with
     * androidDisplayDayFormat for the label, then parsed back into androidDayFormat for the key,
     * so all rows from the same day land in one OEGroup.
     */
    @Override
    public void InitializeGroup(final List<OEDataRow> rows) {
        TreeMap<String, OEGroup> treeMap = new TreeMap<String, OEGroup>();
        if (_GroupColumn.getFieldType().equals(FieldsEnum.DATETIME)
                || _GroupColumn.getFieldType().equals(FieldsEnum.DATE)) {
            for (OEDataRow obj : rows) {
                // Rows without the group column go to UndefinedGroup and skip date parsing.
                if (!obj.hasField(_GroupColumn.getName())) {
                    // if not found
                    UndefinedGroup(
                            obj,
                            treeMap,
                            (String) obj.get(_GroupColumn.getName()));
                    continue;
                }
                String unFormattedKey = (String) obj.get(_GroupColumn.getName());
                // If parsing fails, the error is printed and the row is left out of every group.
                try {
                    SimpleDateFormat sdf1 = new SimpleDateFormat(
                            OEDate.androidDisplayDayFormat, Locale.ENGLISH);
                    SimpleDateFormat sdf2 = new SimpleDateFormat(
                            OEDate.androidDayFormat);
                    // DATETIME values are first converted to local time by OEDate, so grouping
                    // follows the local day; DATE values are parsed as stored.
                    if (_GroupColumn.getFieldType().equals(FieldsEnum.DATETIME)) {
                        unFormattedKey = sdf1.format(sdf2
                                .parse(OEDate.convertToLocalDateTime(obj.getString(_GroupColumn.getName()))));
                    } else {
                        unFormattedKey = sdf1.format(sdf2
                                .parse(obj.getString(_GroupColumn.getName())));
                    }
                    String formattedKey = unFormattedKey;
                    String key = sdf2.format(sdf1.parse(unFormattedKey));
                    // Count and sum suffixes are worked out once, when the first row of a day
                    // creates its group. They query DB for rows whose column equals that first
                    // row's raw value. With GroupCount on and three matches, label L becomes "L -
                    // 3"; a GroupSum then adds " - ", the prefix and the float total.
                    if (!treeMap.containsKey(key)) {
                        if (DB.GroupCount() || !DB.GroupSum().isEmpty()) {
                            List<OEDataRow> selected = DB.select(_GroupColumn
                                            .getName() + " = ?",
                                    new String[]{"" + obj.get(_GroupColumn.getName())});
                            if (DB.GroupCount()) {
                                formattedKey += " - " + selected.size();
                            }
                            if (!DB.GroupSum().isEmpty()) {
                                float sum = 0;
                                for (OEDataRow selected_obj : selected) {
                                    sum += selected_obj.getFloat(DB
                                            .GroupSum());
                                }
                                formattedKey += " - " + DB.GroupSumPrefix()
                                        + sum;
                            }
                        }
                        // Creating the group and adding the opening row happen together; later
                        // rows with the same key only append.
                        treeMap.put(key, new OEGroup(key, formattedKey));
                        treeMap.get(key).get_childRows().add(obj);
                    } else {
                        treeMap.get(key).get_childRows().add(obj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The TreeMap orders keys as strings, and descendingMap puts the greatest key first.
            if (_GroupColumn.getFieldType().equals(FieldsEnum.DATETIME)
                    || _GroupColumn.getFieldType().equals(FieldsEnum.DATE)) {
                _listGroup = new ArrayList<OEGroup>(
                        treeMap.descendingMap().values());
            } else {
                _listGroup = new ArrayList<OEGroup>(treeMap.values());
            }
        }
    }

    /**
     * Loads the secondary order items of every order linked to the activity, skips lines with zero
     * quantity, and rebuilds the container with one sku_lineitem row per item. The id list becomes
     * SQL by stripping the brackets from List.toString, so ids 3 and 7 give "order_id in (3, 7)".
     * Any exception hides the whole container, even if some rows were already added.
     */
    public void ShowProducts(Context context, LinearLayout container, int activty_id) {

        try {
            String Colors = "";
            OrdersDB ordb = new OrdersDB((context));
            List<Integer> orders = ordb.ids("activity_id = ? ", new String[]{activty_id + ""});
            OrderItemDB orditb = new OrderItemDB(context);
            List<OEDataRow> orderitems = orditb.selectRaw(" order_id in (" + orders.toString().replace("[", "").replace("]", "") + ") and product_uom_qty != 0 ");

            // Clearing first means repeated clicks rebuild the list rather than stacking copies.
            container.removeAllViews();

            // A 1-based counter used to find the last row.
            int i = 1;
            // The font is loaded from assets once per call and applied to all three text views in
            // every row.
            Typeface type = Typeface.createFromAsset(context.getAssets(),
                    "fonts/OpenSans-Regular.ttf");
            for (OEDataRow item : orderitems) {
                LinearLayout layout;
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = (LinearLayout) inflater.inflate(
                        R.layout.sku_lineitem, null);

                // For a free item, Colors becomes the default_code of the first line whose product
                // matches the item's foc_product_id. A damaged item with a foc_product_id uses
                // that product's own default_code. Otherwise Colors stays empty.
                Colors = "";
                if (item.getBoolean("foc")) {
                    for (OEDataRow orderitm : orderitems) {

                        if (item.hasField("foc_product_id")) {
                            if (item
                                    .getM2ORecord("foc_product_id")
                                    .getValue()
                                    .equalsIgnoreCase(
                                            orderitm.getM2ORecord("product_id")
                                                    .getValue())) {
                                Colors = OEM2ORecord
                                        .CheckMany2OneFieldData(
                                                orderitm, "product_id", "default_code");
                                break;
                            }
                        }
                    }
                } else if (item.hasField("type") && item.getString("type").equalsIgnoreCase("damaged")
                        && item.hasField("foc_product_id") && item.getM2ORecord("foc_product_id").getValue() != null) {
                    Colors = OEM2ORecord.CheckMany2OneFieldData(item, "foc_product_id", "default_code");
                }
                TextView code = (TextView) layout
                        .findViewById(R.id.productsitem_code);
                code.setTypeface(type);


                // product_name is the default code, with " (Colors)" added when Colors is set.
                // Code only gives that value; name only gives the product name with the same
                // suffix; both give the code, a space and the bare name; neither falls back to
                // product_name. For code AB1, name Soap and no Colors, both flags give "AB1 Soap".
                String product_name = "";
                String default_code = "";
                if (Colors.equalsIgnoreCase("")) {
                    product_name = OEM2ORecord
                            .CheckMany2OneFieldData(
                                    item, "product_id",
                                    "default_code");
                } else {
                    product_name = OEM2ORecord
                            .CheckMany2OneFieldData(
                                    item, "product_id",
                                    "default_code")
                            + " (" + Colors + ")";
                }

                if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    default_code = product_name;
                }
                if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                        product_name = OEM2ORecord
                                .CheckMany2OneFieldData(
                                        item, "product_id",
                                        "name");
                        default_code += " " + product_name;
                    } else {
                        if (Colors.equalsIgnoreCase("")) {
                            default_code = OEM2ORecord
                                    .CheckMany2OneFieldData(
                                            item, "product_id",
                                            "name");
                        } else {
                            default_code = OEM2ORecord
                                    .CheckMany2OneFieldData(
                                            item, "product_id",
                                            "name")
                                    + " (" + Colors + ")";
                        }
                    }
                }
                // Either flag selects the built default_code label. With neither, the plain
                // product_name is shown.
                if (ModulesConfig.IsInstalled("feature_print_product_name", context) || ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    code.setText(default_code);
                } else {
                    code.setText(product_name);
                }
                TextView qty = (TextView) layout
                        .findViewById(R.id.productsitem_qty);
                qty.setTypeface(type);
                // The quantity is read as an int and followed by the unit of measure name.
                qty.setText(item.getInt("product_uom_qty") + " "
                        + OEM2ORecord.CheckMany2OneFieldData(item, "product_uom"));

                TextView total = (TextView) layout
                        .findViewById(R.id.productsitem_up);
                total.setTypeface(type);
                // Secondary rows show the line total, rounded by roundConfig, after the currency
                // symbol. Primary and tertiary rows show the unit price instead.
                total.setText(MainActivity.currency_symbol + MathHelper.roundConfig(item.getString("price_total")));

                container.addView(layout);

                // Hides the separator under the last row: with three items, only the third loses
                // its line.
                if (i == orderitems.size()) {
                    View line = layout.findViewById(R.id.productsitem_line);
                    line.setVisibility(View.GONE);
                }

                i += 1;
            }


            container.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Renders like ShowProducts, but over primary orders and their items. Zero-quantity lines are
     * not filtered out, and the price column shows the unit price rounded by
     * MathHelper.roundFloat.
     */
    public void ShowPrimaryProducts(Context context, LinearLayout container, int activty_id) {

        try {
            String Colors = "";
            PrimaryOrdersDB ordb = new PrimaryOrdersDB((context));
            List<Integer> orders = ordb.ids("activity_id = ? ", new String[]{activty_id + ""});
            PrimaryOrderItemsDB orditb = new PrimaryOrderItemsDB(context);
            List<OEDataRow> orderitems = orditb.selectRaw(" order_id in (" + orders.toString().replace("[", "").replace("]", "") + ")");

            container.removeAllViews();

            int i = 1;
            Typeface type = Typeface.createFromAsset(context.getAssets(),
                    "fonts/OpenSans-Regular.ttf");
            for (OEDataRow item : orderitems) {
                LinearLayout layout;
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = (LinearLayout) inflater.inflate(
                        R.layout.sku_lineitem, null);

                Colors = "";
                // A free item takes the default_code of the first line whose product_id matches
                // its foc_product_id, so a free line next to its paid line shows that code in
                // brackets.
                if (item.getBoolean("foc")) {
                    for (OEDataRow orderitm : orderitems) {

                        if (item
                                .getM2ORecord("foc_product_id")
                                .getValue()
                                .equalsIgnoreCase(
                                        orderitm.getM2ORecord("product_id")
                                                .getValue())) {
                            Colors = OEM2ORecord
                                    .CheckMany2OneFieldData(
                                            orderitm, "product_id", "default_code");
                            break;
                        }
                    }
                } else if (item.hasField("type") && item.getString("type").equalsIgnoreCase("damaged")
                        && item.hasField("foc_product_id") && item.getM2ORecord("foc_product_id").getValue() != null) {
                    Colors = OEM2ORecord.CheckMany2OneFieldData(item, "foc_product_id", "default_code");
                }
                TextView code = (TextView) layout
                        .findViewById(R.id.productsitem_code);
                code.setTypeface(type);


                String product_name = "";
                String default_code = "";
                if (Colors.equalsIgnoreCase("")) {
                    product_name = OEM2ORecord
                            .CheckMany2OneFieldData(
                                    item, "product_id",
                                    "default_code");
                } else {
                    product_name = OEM2ORecord
                            .CheckMany2OneFieldData(
                                    item, "product_id",
                                    "default_code")
                            + " (" + Colors + ")";
                }

                if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    default_code = product_name;
                }
                if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                        product_name = OEM2ORecord
                                .CheckMany2OneFieldData(
                                        item, "product_id",
                                        "name");
                        default_code += " " + product_name;
                    } else {
                        if (Colors.equalsIgnoreCase("")) {
                            default_code = OEM2ORecord
                                    .CheckMany2OneFieldData(
                                            item, "product_id",
                                            "name");
                        } else {
                            default_code = OEM2ORecord
                                    .CheckMany2OneFieldData(
                                            item, "product_id",
                                            "name")
                                    + " (" + Colors + ")";
                        }
                    }
                }
                if (ModulesConfig.IsInstalled("feature_print_product_name", context) || ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    code.setText(default_code);
                } else {
                    code.setText(product_name);
                }
                TextView qty = (TextView) layout
                        .findViewById(R.id.productsitem_qty);
                qty.setTypeface(type);
                qty.setText(item.getInt("product_uom_qty") + " "
                        + OEM2ORecord.CheckMany2OneFieldData(item, "product_uom"));

                TextView total = (TextView) layout
                        .findViewById(R.id.productsitem_up);
                total.setTypeface(type);
                total.setText(MainActivity.currency_symbol + MathHelper.roundFloat(item.getFloat("price_unit")).toString());

                container.addView(layout);

                if (i == orderitems.size()) {
                    View line = layout.findViewById(R.id.productsitem_line);
                    line.setVisibility(View.GONE);
                }

                i += 1;
            }


            container.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Renders like ShowPrimaryProducts, but over tertiary orders and their items, again showing
     * the rounded unit price.
     */
    public void ShowTertiaryProducts(Context context, LinearLayout container, int activty_id) {

        try {
            String Colors = "";
            TertiaryOrdersDB ordb = new TertiaryOrdersDB((context));
            List<Integer> orders = ordb.ids("activity_id = ? ", new String[]{activty_id + ""});
            TertiaryOrderItemsDB orditb = new TertiaryOrderItemsDB(context);
            List<OEDataRow> orderitems = orditb.selectRaw(" order_id in (" + orders.toString().replace("[", "").replace("]", "") + ")");

            container.removeAllViews();

            int i = 1;
            Typeface type = Typeface.createFromAsset(context.getAssets(),
                    "fonts/OpenSans-Regular.ttf");
            for (OEDataRow item : orderitems) {
                LinearLayout layout;
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = (LinearLayout) inflater.inflate(
                        R.layout.sku_lineitem, null);

                Colors = "";
                if (item.getBoolean("foc")) {
                    for (OEDataRow orderitm : orderitems) {

                        if (item
                                .getM2ORecord("foc_product_id")
                                .getValue()
                                .equalsIgnoreCase(
                                        orderitm.getM2ORecord("product_id")
                                                .getValue())) {
                            Colors = OEM2ORecord
                                    .CheckMany2OneFieldData(
                                            orderitm, "product_id", "default_code");
                            break;
                        }
                    }
                } else if (item.hasField("type") && item.getString("type").equalsIgnoreCase("damaged")
                        && item.hasField("foc_product_id") && item.getM2ORecord("foc_product_id").getValue() != null) {
                    Colors = OEM2ORecord.CheckMany2OneFieldData(item, "foc_product_id", "default_code");
                }
                TextView code = (TextView) layout
                        .findViewById(R.id.productsitem_code);
                code.setTypeface(type);


                String product_name = "";
                String default_code = "";
                if (Colors.equalsIgnoreCase("")) {
                    product_name = OEM2ORecord
                            .CheckMany2OneFieldData(
                                    item, "product_id",
                                    "default_code");
                } else {
                    product_name = OEM2ORecord
                            .CheckMany2OneFieldData(
                                    item, "product_id",
                                    "default_code")
                            + " (" + Colors + ")";
                }

                if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    default_code = product_name;
                }
                if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                        product_name = OEM2ORecord
                                .CheckMany2OneFieldData(
                                        item, "product_id",
                                        "name");
                        default_code += " " + product_name;
                    } else {
                        if (Colors.equalsIgnoreCase("")) {
                            default_code = OEM2ORecord
                                    .CheckMany2OneFieldData(
                                            item, "product_id",
                                            "name");
                        } else {
                            default_code = OEM2ORecord
                                    .CheckMany2OneFieldData(
                                            item, "product_id",
                                            "name")
                                    + " (" + Colors + ")";
                        }
                    }
                }
                if (ModulesConfig.IsInstalled("feature_print_product_name", context) || ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    code.setText(default_code);
                } else {
                    code.setText(product_name);
                }
                TextView qty = (TextView) layout
                        .findViewById(R.id.productsitem_qty);
                qty.setTypeface(type);
                qty.setText(item.getInt("product_uom_qty") + " "
                        + OEM2ORecord.CheckMany2OneFieldData(item, "product_uom"));

                TextView total = (TextView) layout
                        .findViewById(R.id.productsitem_up);
                total.setTypeface(type);
                total.setText(MainActivity.currency_symbol + MathHelper.roundFloat(item.getFloat("price_unit")).toString());

                container.addView(layout);

                if (i == orderitems.size()) {
                    View line = layout.findViewById(R.id.productsitem_line);
                    line.setVisibility(View.GONE);
                }

                i += 1;
            }


            container.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Adds, without clearing, the payments with cd equal to 'Cr' for every secondary order linked
     * to the activity. It writes a PAYMENT heading between two thin dividers, then one
     * sku_lineitem row per payment with who collected it, the payment type and the amount. Any
     * exception hides the whole container, including the product rows ShowProducts put there.
     */
    public void ShowPayments(Context context, LinearLayout container, int activty_id) {
        try {
            Typeface type = Typeface.createFromAsset(context.getAssets(),
                    "fonts/OpenSans-Regular.ttf");
            OrdersDB ordb = new OrdersDB((context));
            List<Integer> orders = ordb.ids("activity_id = ? ", new String[]{activty_id + ""});
            SaleOrderPaymentDB paymentDB = new SaleOrderPaymentDB(context);
            List<OEDataRow> payments = paymentDB.selectRaw(" order_id in (" + orders.toString().replace("[", "").replace("]", "") + ") and cd = 'Cr' ");
            int i = 1;
            if (payments.size() > 0) {
                View view1 = new View(context);
                // Dividers are 0.5 dp converted to pixels and rounded: density 2.0 gives 1 px, 1.5
                // gives round(0.75) = 1 px, and 0.75 gives round(0.375) = 0 px.
                float scale = context.getResources().getDisplayMetrics().density;
                int dp = Math.round(0.5f * scale);

                // One set of params is shared by both dividers.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp);
                view1.setLayoutParams(params);
                view1.setBackgroundColor(context.getResources().getColor(
                        R.color.black_semi_transparent));
                container.addView(view1);
                TextView textView = new TextView(context);
                textView.setText("PAYMENT");
                textView.setPadding(5, 5, 5, 5);
                textView.setTextSize(12);
                textView.setTypeface(null, Typeface.BOLD);
                container.addView(textView);

                View view2 = new View(context);
                view2.setLayoutParams(params);
                view2.setBackgroundColor(context.getResources().getColor(
                        R.color.black_semi_transparent));
                container.addView(view2);
            }
            for (OEDataRow item : payments) {

                LinearLayout layout;
                // Recreated from the given context if the constructor's inflater is missing.
                if (mInflater == null) {
                    mInflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                layout = (LinearLayout) mInflater.inflate(
                        R.layout.sku_lineitem, null);

                // The payment tint follows the card rules: orange for an error, green for unsynced
                // new records and yellow for unsynced existing ones. Synced payments keep the
                // layout's own background.
                if (item.getString("error_status").contains("error")) {
                    layout.setBackgroundColor(ContextCompat.getColor(context, R.color.android_orange_dark));
                } else {
                    if (item.getInt("sync_status").intValue() == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                        if (item.getInt("id").intValue() < 0) {
                            // Create
                            layout.setBackgroundColor(ContextCompat.getColor(context, R.color.android_green));
                        } else {
                            // Update
                            layout.setBackgroundColor(ContextCompat.getColor(context, R.color.android_yellow));
                        }
                    }
                }

                TextView code = (TextView) layout
                        .findViewById(R.id.productsitem_code);
                code.setTypeface(type);
                try {
                    // The collector shows as SELF for the current user. Otherwise it is the
                    // user_name from ResUsersDB, or OTHER when that lookup returns no row. Any
                    // exception in this block shows U/A.
                    int user_id = item.getM2ORecord("user_id").getID();
                    String user_name = "OTHER";
                    if (user_id == userdata.getUserId()) {
                        // Self
                        user_name = "SELF";
                    } else {
                        if (usersdb == null) {
                            usersdb = new ResUsersDB(context);
                        }
                        OEDataRow usr_row = usersdb.select(user_id);
                        if (usr_row != null) {
                            user_name = usr_row.getString("user_name");
                        }
                    }
                    code.setText(user_name);
                } catch (Exception e) {
                    code.setText("U/A");
                }


                TextView qty = (TextView) layout
                        .findViewById(R.id.productsitem_qty);
                qty.setTypeface(type);

                // The middle column holds the payment type, or N/A when the field is absent.
                if (item.hasField("payment_type")) {
                    qty.setText(item.getString("payment_type"));
                } else {
                    qty.setText("N/A");
                }

                TextView total = (TextView) layout
                        .findViewById(R.id.productsitem_up);
                total.setTypeface(type);
                // The amount is rounded by MathHelper.roundFloat and, unlike product prices, shown
                // without a currency symbol.
                total.setText(MathHelper.roundFloat(item.getFloat("amount")) + "");

                container.addView(layout);

                // The last payment row drops its separator, the same way product rows do.
                if (i == payments.size()) {
                    View line = layout.findViewById(R.id.productsitem_line);
                    line.setVisibility(View.GONE);
                }
                i += 1;
            }
            container.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            container.setVisibility(View.GONE);
            aLog.error(e);
        }
    }

    /**
     * Counts groups, not rows: true when grouping has not run or produced no groups.
     */
    public boolean isListEmpty() {
        return (_listGroup == null || _listGroup.size() <= 0);
    }
}

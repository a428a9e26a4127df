/*
 * Backs a RecyclerView of stock audit records for one partner, with an "Add Stock" card at
 * position 0 and a "view all" footer at the last position. getItemViewType picks one of three
 * layouts for each position, onCreateViewHolder inflates it, and VHItem looks up only that
 * layout's views. onBindViewHolder fills the views and wires the clicks. The add card loads the
 * retailer or distributor row, checks local audits for that partner's territory, and opens
 * StartAudit only when no audit is open and none began today. A stock card reopens its own audit,
 * and the footer opens BeatHistoryPage; setData swaps in new rows and ids, then redraws.
 */
package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.audit.AuditDB;
import com.renroza.salesdiary.audit.StartAudit;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StockAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * Replaced by setData; VHItem also reads it to load fonts from assets.
   */
  private Context context;
  /**
   * When false, the add card is hidden and collapsed to zero size.
   */
  private final Boolean allowActivity;
  /**
   * retailer_id is the lookup key for both the retailer and the distributor table, depending on
   * type.
   */
  private int retailer_id, beatscheduleid, beatplanid, territory_id;
  private List<OEDataRow> stock_list;
  /**
   * The caller's bundle, handed as-is to BeatHistoryPage after the footer click adds "type_ids" to
   * it.
   */
  Bundle bundle;
  /**
   * Compared ignoring case against "retailer" and "distributor"; any other value leaves the
   * add-card row null.
   */
  String type;

  /**
   * Keeps the list reference rather than a copy, so the clear and refill in setData changes the
   * caller's list object.
   */
  public StockAdapter(Context context, List<OEDataRow> stock_list, int retailer_id, int beatscheduleid, int beatplanid,
      int territory_id, Boolean allowActivity, Bundle bundle, String type) {
    this.context = context;
    this.stock_list = stock_list;
    this.retailer_id = retailer_id;
    this.beatscheduleid = beatscheduleid;
    this.beatplanid = beatplanid;
    this.territory_id = territory_id;
    this.allowActivity = allowActivity;
    this.bundle = bundle;
    this.type = type;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    View view;
    if (viewType == 0)
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_btlactivity, parent, false);
    else if (viewType == 1) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_stock, parent, false);
    } else {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_all, parent, false);
    }
    return new VHItem(view, viewType);
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    // Position 0 is the header, middle positions read stock_list.get(position) with no offset, and
    // the last position is the footer; with an empty list the single position 0 is typed 2, so
    // only the footer shows.
    if (getItemViewType(position) == 0) {
      if (allowActivity) {
        ((VHItem) holder).btl_card_view.setVisibility(View.VISIBLE);
      } else {
        ((VHItem) holder).btl_card_view.setVisibility(View.GONE);
        ((VHItem) holder).btl_card_view.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
      }
      ((VHItem) holder).tvNew.setText("Add Stock");

      ((VHItem) holder).btl_card_view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // row stays null if type matches neither branch or the lookup throws; the exception is
          // only printed.
          OEDataRow row = null;

          try {
            if (type.equalsIgnoreCase("retailer")) {
              row = new RetailerDB(context).select(retailer_id);
            } else if (type.equalsIgnoreCase("distributor")) {
              row = new DistributorDB(context).select(retailer_id);
            }

          } catch (Exception e) {
            e.printStackTrace();
          }
          Bundle b = new Bundle();

          if (type.equalsIgnoreCase("retailer")) {
            b.putInt("retailer_id", retailer_id);
            b.putString("name", row.getString("name"));

            // Prefers the name of the many-to-one zone_id record; if that lookup throws
            // NullPointerException, the plain city column is used instead.
            try {
              b.putString("city", row.getM2ORecordValue("zone_id", "name"));
            } catch (NullPointerException exception) {
              b.putString("city", row.getString("city"));
            }
            b.putString("contact", row.getString("mobile"));
            // Beat schedule, plan and territory ids are passed only on the retailer path.
            b.putInt("beatscheduleid", beatscheduleid);
            b.putInt("beatplanid", beatplanid);

            b.putInt("territory_id", territory_id);

          } else if (type.equalsIgnoreCase("distributor")) {

            b.putInt("distributor_id", row.getInt("id"));

            b.putString("name", row.getString("name"));

            try {
              b.putString("city", row.getM2ORecordValue("zone_id", "name"));
            } catch (NullPointerException exception) {
              b.putString("city", row.getString("city"));
            }
            // The distributor contact goes through get(...).toString(), not getString.
            b.putString("contact", row.get("mobile").toString());
          }

          try {
            // The audit check runs for both types and uses row's id as distributor_id; when no
            // territory product row carries territory_id, the click does nothing.
            List<OEDataRow> terProduct = new TerritoryProductDB(context)
                .selectRaw("distributor_id = " + row.getInt("id"));

            // Only the first territory product row supplies the territory.
            if (terProduct.size() > 0 && terProduct.get(0).hasField("territory_id")) {
              // Open audits (draft or started) for this partner and territory, newest first, so
              // get(0) gives the most recent start date for the message.
              List<OEDataRow> draftAudit_list = new AuditDB(context)
                  .selectRaw("status in ('draft','started') and partner_id = " + row.getInt("id")
                      + " and territory_id = " + terProduct.get(0).getM2ORecord("territory_id").getID(),
                      "order by start_date desc");

              // Matches audits whose start_date falls on the local day returned by
              // OEDate.getLocalDay(), compared as a year-month-day string.
              List<OEDataRow> todayAudit_list = new AuditDB(context).selectRaw(
                  "strftime('%Y-%m-%d',start_date) = '" + OEDate.getLocalDay() + "' and partner_id = " + row.getInt("id")
                      + " and territory_id = " + terProduct.get(0).getM2ORecord("territory_id").getID(),
                  "order by start_date desc");

              String error = "";

              // An empty error means the audit may start; an open audit is reported ahead of an
              // audit made today.
              if (draftAudit_list.size() > 0) {
                error = "Cannot Start a new Audit before Completing the previous audit, kindly complete the previos audit on "
                    + draftAudit_list.get(0).getLocalDate("start_date");
              } else if (todayAudit_list.size() > 0) {
                error = "Cannot Perform Multiple audits for same day";
              }

              if (!error.equalsIgnoreCase("")) {
                BaseFragment.ShowAlertDialog(context, "Warning", error);
              } else {
                // These put calls overwrite any territory_id, distributor_id and name set above,
                // and calledfrom is "distributor" for both types.
                b.putInt("territory_id", terProduct.get(0).getM2ORecord("territory_id").getID());
                b.putInt("distributor_id", row.getInt("id"));
                b.putString("name", row.getString("name"));
                b.putString("calledfrom", "distributor");
                new AppScope(context).main().startChildFragment(new StartAudit(), b, true);
              }
            }

          } catch (Exception e) {
            // Any failure in the lookups or the navigation ends here as a short toast.
            Toast.makeText(context, "Error Opening Stocks", Toast.LENGTH_SHORT).show();
          }
        }
      });
    } else if (position < getItemCount() - 1) {
      ((VHItem) holder).distributor_stockcard_stock_qty.setText(stock_list.get(position).getString("stock_qty"));

      ((VHItem) holder).distributor_stockcard_stock_value.setText(stock_list.get(position).getString("stock_value"));

      // Month abbreviation in the device's default locale, for example "Mar" in English.
      SimpleDateFormat month_date = new SimpleDateFormat("MMM");

      Calendar calendar = Calendar.getInstance();

      String start_date = stock_list.get(position).getString("start_date");

      // Parses start_date as year-month-day then time, with hh as the 12-hour field; a parse
      // failure is only printed, leaving date1 null.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);

      Date date1 = null;
      try {
        date1 = sdf.parse(start_date);
      } catch (ParseException e) {
        e.printStackTrace();
      }

      calendar.setTime(date1);

      // Builds "day month", so a record from the 5th of March shows "5 Mar".
      start_date = calendar.get(Calendar.DAY_OF_MONTH) + " " + month_date.format(calendar.getTime());

      ((VHItem) holder).tvDays.setText(start_date);
      // Status is compared in lower case: draft shows IN PROGRESS, completed shows PENDING,
      // approved shows APPROVED, closed shows CLOSED, and any other value falls back to IN
      // PROGRESS in yellow.
      if (stock_list.get(position).getString("status").toLowerCase().equals("draft")) {
        ((VHItem) holder).tvAuditStatus.setText("IN PROGRESS");
        ((VHItem) holder).tvAuditStatus.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
      } else if (stock_list.get(position).getString("status").toLowerCase().equals("completed")) {
        ((VHItem) holder).tvAuditStatus.setText("PENDING");
        ((VHItem) holder).tvAuditStatus.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_primary));
      } else if (stock_list.get(position).getString("status").toLowerCase().equals("approved")) {
        ((VHItem) holder).tvAuditStatus.setText("APPROVED");
        ((VHItem) holder).tvAuditStatus.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
      } else if (stock_list.get(position).getString("status").toLowerCase().equals("closed")) {
        ((VHItem) holder).tvAuditStatus.setText("CLOSED");
        ((VHItem) holder).tvAuditStatus.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_red));
      } else {
        ((VHItem) holder).tvAuditStatus.setText("IN PROGRESS");
        ((VHItem) holder).tvAuditStatus.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
      }

      ((VHItem) holder).stock_layout.setOnClickListener(new SingleClickListener() {
        @Override
        public void onClicked(View v) throws Exception {
          try {
            AppScope scop = new AppScope(context);

            Bundle b = new Bundle();
            // position is the final value captured at bind time.
            b.putInt("territory_id", stock_list.get(position).getM2ORecord("territory_id").getID());
            b.putInt("distributor_id", stock_list.get(position).getM2ORecord("partner_id").getID());

            b.putString("mid", stock_list.get(position).getString("mid"));
            scop.main().startChildFragment(new StartAudit(), b, true);
          } catch (Exception e) {
            Toast.makeText(context, "Error Opening Stocks", Toast.LENGTH_SHORT).show();
          }
        }
      });
    } else if (position == getItemCount() - 1) {
      ((VHItem) holder).viewAll.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Collects the ids of beat activity types whose action_type is 'Distributor Audit'; ids
          // 3 and 7 become the string "[3, 7]".
          List<Integer> beat_act_ids = new ArrayList<>();
          List<OEDataRow> beat_activity_types;
          try {
            beat_activity_types = new BeatActivityTypeDB(context).selectRaw("action_type = 'Distributor Audit'");
            for (OEDataRow action_type : beat_activity_types) {
              beat_act_ids.add(action_type.getInt("id"));
            }

            // This writes into the shared bundle, so every later click overwrites "type_ids" in
            // the same object.
            bundle.putString("type_ids", beat_act_ids.toString());
            AppScope scope = new AppScope(context);
            scope.main().startChildFragment(new BeatHistoryPage(), bundle, true);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  @Override
  public int getItemCount() {
    // The single extra slot is shared by the header and the footer: 3 records give 4 positions, of
    // which only 1 and 2 are stock cards.
    return stock_list.size() + 1;
  }

  @Override
  public int getItemViewType(int position) {
    // With 3 records, position 0 gives 0, positions 1 and 2 give 1, and position 3 gives 2; the
    // last-position check runs last, so it wins over the header check when the count is 1.
    int viewType = 0;
    if (position == 0) {
      viewType = 0;
    } else {
      viewType = 1;
    }
    if (position == getItemCount() - 1) {
      viewType = 2;
    }
    return viewType;
  }

  /**
   * Refills the existing list in place, or adopts the new one when none is held, and replaces the
   * ids and context; allowActivity, bundle and type keep their constructor values.
   */
  public void setData(Context context, List<OEDataRow> stock_list, int retailer_id, int beatscheduleid, int beatplanid,
      int territory_id) {
    this.context = context;
    if (this.stock_list != null) {
      this.stock_list.clear();
      this.stock_list.addAll(stock_list);
    } else {
      this.stock_list = stock_list;
    }
    this.retailer_id = retailer_id;
    this.beatscheduleid = beatscheduleid;
    this.beatplanid = beatplanid;
    this.territory_id = territory_id;
    // Redraws every position, since the header, cards and footer all shift with the list size.
    notifyDataSetChanged();
  }

  /**
   * Looks up only the views of its own view type; fields that belong to the other layouts stay
   * null.
   */
  public class VHItem extends RecyclerView.ViewHolder {
    private TextView tvNew, viewAll;

    private LinearLayout btl_card_view;

    private LinearLayout layoutAdd;

    TextView tvDays;
    RelativeLayout stock_layout;

    TextView distributor_stockcard_stock_qty;

    TextView distributor_stockcard_stock_value;
    TextView tvAuditStatus;

    public VHItem(View view, int viewType) {
      super(view);
      // Loads all three typefaces from assets each time a holder is created, using the adapter's
      // context.
      Typeface semibold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
      Typeface regular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
      Typeface bold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");

      if (viewType == 0) {

        tvNew = (TextView) view.findViewById(R.id.tvNew);
        btl_card_view = (LinearLayout) view.findViewById(R.id.btl_card_view);
        layoutAdd = (LinearLayout) view.findViewById(R.id.layoutTakeOrder);

        tvNew.setTypeface(semibold);
      }
      if (viewType == 1) {
        tvDays = view.findViewById(R.id.tvDays);
        stock_layout = view.findViewById(R.id.stock_layout);
        distributor_stockcard_stock_qty = view.findViewById(R.id.distributor_stockcard_stock_qty);
        distributor_stockcard_stock_value = view.findViewById(R.id.distributor_stockcard_stock_value);
        tvAuditStatus = view.findViewById(R.id.tvAuditStatus);
        distributor_stockcard_stock_qty.setTypeface(semibold);
        distributor_stockcard_stock_value.setTypeface(semibold);
        tvAuditStatus.setTypeface(bold);
        tvDays.setTypeface(bold);
      }

      if (viewType == 2) {
        viewAll = (TextView) view.findViewById(R.id.viewAll);
      }
    }
  }
}

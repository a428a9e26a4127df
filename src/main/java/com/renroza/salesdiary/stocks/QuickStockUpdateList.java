/*
 * Shows the stock of active products for one distributor and territory, taken from the fragment
 * arguments, in a list where the user enters a new count per product, then records the differences
 * as stock logs and syncs them. Rows are loaded from the local database; if none exist and the
 * too-many-products feature is not installed, territories and territory products are downloaded in
 * the background and the page is loaded and rendered again. The rows list is shared with the
 * adapter, which writes each edited count into it; SaveLoadIn then reads those counts back,
 * converts them to base units, logs each nonzero change, syncs and leaves the page.
 */
package com.renroza.salesdiary.stocks;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.manageterritory.TerritoryService;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class QuickStockUpdateList extends BaseFragment {
  View mView;
  RecyclerView productListView;
  LinearLayout picklist_no_items, reasonLyt;
  TextView confirm_btn;
  private Bundle bundle;
  private int territory_id, distributor_id;
  /**
   * Rows of the current page, rebuilt by LoadTerritoryStock and passed by reference to the
   * adapter, so counts edited in the list are seen here when saving.
   */
  List<OEDataRow> itemlist;
  /**
   * Holds only the territory id, used as the id list for the territory product download.
   */
  private List<Object> t_id;
  private String save_status = "";
  Spinner reasonSpn;
  EditText edt_comment;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    try {
      mView = inflater.inflate(R.layout.vansale_picklist, null);
      productListView = (RecyclerView) mView.findViewById(R.id.picklist_recyclerview);
      confirm_btn = (TextView) mView.findViewById(R.id.picklist_confirm_btn);
      picklist_no_items = (LinearLayout) mView.findViewById(R.id.picklist_no_items);
      reasonLyt = (LinearLayout) mView.findViewById(R.id.reason_lyt);
      reasonSpn = (Spinner) mView.findViewById(R.id.reason_spn);
      edt_comment = (EditText) mView.findViewById(R.id.edt_comment);

      // The reason picker stays hidden on this page even though RenderPage fills it.
      reasonLyt.setVisibility(View.GONE);
      confirm_btn.setText("CONFIRM UPDATE STOCK");
      bundle = getArguments();
      // Missing keys leave the ids at 0, and the stock query then filters on 0.
      if (bundle != null) {
        if (bundle.containsKey("territory_id"))
          territory_id = bundle.getInt("territory_id");
      }
      if (bundle != null) {
        if (bundle.containsKey("distributor_id"))
          distributor_id = bundle.getInt("distributor_id");
      }
      t_id = new ArrayList<Object>();
      t_id.add(territory_id);

      if (bundle.containsKey("name")) {
        scope.main().setTitle("Stocks - " + bundle.getString("name").toLowerCase());
      }

      LoadPage();

    } catch (Exception e) {
      // Any failure while building the page closes it and shows an error alert instead.
      e.printStackTrace();
      scope.main().onBackPressed();
      ShowAlertDialog(mContext, "Oops!!",
          "Failed to Load Page - Invalid Condition, Contact Support Team!!!");
    }
    return mView;
  }

  /**
   * Load the page data and check if required master data exist else pull master data
   */
  private void LoadPage() throws Exception {
    LoadTerritoryStock();

    //check if the required master data for the page exist
    if (itemlist.size() == 0) {
      // Download happens only when nothing was found locally; its completion callable reloads and
      // renders again, while the RenderPage call below runs in every case.
      if (!ModulesConfig.IsInstalled("feature_too_many_products", mContext))
        PerformBackGroundTask(getActivity(), "Fetching Territory Product . . .", new Callable<String>() {
          @Override
          public String call() throws Exception {
            TerritoryService.DownloadBeatTerritories(getActivity());
            TerritoryProductDB.DownloadTerritoryProducts(getActivity(), t_id);
            return null;
          }
        }, new Callable<String>() {
          @Override
          public String call() throws Exception {
            LoadTerritoryStock();
            RenderPage();
            return null;
          }
        });
      else {
        // With the too-many-products feature installed no download is attempted and the user is
        // told to run a master sync.
        ShowAlertDialog(mContext, "Oops!!", "Too many products. Please do Master sync or contact Support Team!!");
      }
    }

    RenderPage();
  }

  /**
   * Renders the page
   */
  private void RenderPage() {
    if (itemlist.size() > 0) {
      confirm_btn.setVisibility(View.VISIBLE);
      picklist_no_items.setVisibility(View.GONE);
      productListView.setVisibility(View.VISIBLE);

      // A new adapter is made on every render and bound to whatever itemlist holds at that moment.
      QuickStockUpdateAdapter allItemsAdapter = new QuickStockUpdateAdapter(mContext, itemlist);
      productListView.setAdapter(allItemsAdapter);
      productListView.setNestedScrollingEnabled(false);
      allItemsAdapter.notifyDataSetChanged();


      RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
      productListView.setLayoutManager(linearLayoutManager);


      List<SpinnerObject> reasons = new ArrayList<>();
      // A blank entry with id 0 comes first, so the picker has a no-reason choice even when the
      // lookup below fails.
      reasons.add(new SpinnerObject(0, ""));
      try {
        String where = "action_type = ?";
        // Reasons are activity types whose action_type is "Stock Deviation"; a lookup error is
        // only logged.
        reasons.addAll(new BeatActivityTypeDB(getActivity()).SelectSpinnerData("id", "name", where, new String[]{"Stock Deviation"}, null));
      } catch (Exception e) {
        e.printStackTrace();
      }
      ArrayAdapter<SpinnerObject> reasonsAdapter = new ArrayAdapter(mContext, R.layout.spinner_item_newui, reasons);
      reasonSpn.setAdapter(reasonsAdapter);
      // The loop stops after its first pass, so it selects index 0, the blank entry.
      for (SpinnerObject r : reasons) {
        reasonSpn.setSelection(reasons.indexOf(r));
        break;
      }


      confirm_btn.setOnClickListener(new SingleClickListener() {
        @Override
        public void onClicked(View v) {
          // The save runs only after the user confirms this dialog.
          ShowCancellableAlertDialog(mContext, "Update Stock", "Are you sure you want to Update Stock?",
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  SaveLoadIn();
                }
              });
        }
      });

    } else {
      picklist_no_items.setVisibility(View.VISIBLE);
      confirm_btn.setVisibility(View.GONE);
      productListView.setVisibility(View.GONE);

    }
  }

  /**
   * Loads the active territory products of the distributor and territory with their stock
   */
  private void LoadTerritoryStock() throws Exception {
    // itemlist is replaced with a new list rather than cleared, so an adapter made earlier keeps
    // the list it was given.
    itemlist = new ArrayList<>();
    // new_stock is round(total_quantity / factor_inv), e.g. 24 / 12 gives 2, so each row starts
    // with its current stock as the proposed count; rows come in territory product sequence order.
    String query = "select tp.*,p.name,p.default_code, p.active as product_active," +
        " round(tp.total_quantity/uom.factor_inv) as new_stock, uom.name as uom_name," +
        " uom.factor_inv" +
        "  from territory_product tp " +
        " LEFT OUTER JOIN product_product p on tp.product_id = p.id " +
        "  LEFT OUTER JOIN product_uom as uom on uom.id = p.uom_id  " +
        "  WHERE tp.active='true' and p.active='true' and tp.distributor_id=" + distributor_id + " and tp.territory_id=" + territory_id +
        " order by tp.sequence asc";
    TerritoryProductDB terProdDB = new TerritoryProductDB(mContext);
    Cursor cursor = terProdDB.RawQuery(query);
    // Each row is built only from the columns listed here, so any query field the page needs must
    // have an entry or it is left out of the row.
    List<OEColumn> cols = terProdDB.getModelColumns();
    cols.addAll(terProdDB.getDefaultCols());
    cols.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
    cols.add(new OEColumn("product_active", "Product Active", BaseFields.bool()));
    cols.add(new OEColumn("default_code", "default_code", BaseFields.varchar(10)));
    cols.add(new OEColumn("new_stock", "new stock", BaseFields.integer()));
    cols.add(new OEColumn("uom_name", "UoM name", BaseFields.varchar(15)));
    cols.add(new OEColumn("factor_inv", "new stock", BaseFields.numeric()));
    // An empty result leaves itemlist empty, which LoadPage treats as missing master data.
    if (cursor.moveToFirst()){
      do {
        OEDataRow map = new OEDataRow ();
        for (OEColumn c : cols){
          map.put(c.getName(), terProdDB.createRowData(c, cursor));
        }
        itemlist.add(map); // Adding OERow to list
      }while (cursor.moveToNext());
    }
    cursor.close(); // Closing cursor
  }

  private void SaveLoadIn() {
    try {
      TerritoryProductStockDB tpsm = new TerritoryProductStockDB(mContext);

      for (OEDataRow row : itemlist) {
        // The count is converted back to base units by new_qty * factor_inv rounded down, e.g. 3
        // with factor_inv 12 gives 36; against a total_quantity of 24 the change is +12; a count
        // of 0 or less counts as 0 base units.
        int new_qty = row.hasField("new_stock") ? row.getInt("new_stock") : 0;
        //convert the new quantity to base units and round down
        int new_qty_inv = new_qty > 0 ? MathHelper.roundDown(new_qty * row.getDouble("factor_inv")) : 0;
        int old_quantity = row.hasField("total_quantity") ? row.getInt("total_quantity") : 0;
        int change_qty = new_qty_inv - old_quantity;
        // Products whose total is unchanged get no log.
        if (change_qty != 0) {
          // Each log carries the row's product, territory and distributor ids and the comment text
          // prefixed with "Stock Update : ".
          tpsm.CreateStockLog(change_qty, row.getM2ORecord("product_id").getID(),
              row.getM2ORecord("territory_id").getID(),
              row.getM2ORecord("distributor_id").getID(), "d", 0,
              "Stock Update : " + edt_comment.getText().toString(), null);
        }
      }

    } catch (Exception e) {
      // An exception stops logging the rows after the failing one; logs created before it remain.
      e.printStackTrace();
      save_status = "Failed to Update Stock !!";
      ShowAlertDialog(mContext, "Oops!!", save_status);
    }

    // The sync and page exit run whether or not logging failed, so the logs already written are
    // synced and a retry starts from the reloaded totals. The back press happens in the
    // completion callable, after the sync.
    PerformAsyncTask(mContext, "Updating Stock . . .", new Callable<String>() {
      @Override
      public String call() throws Exception {
        TerritoryProductDB.PerformSyncData(mContext);
        return null;
      }
    }, new Callable<String>() {
      @Override
      public String call() throws Exception {
        scope.main().onBackPressed();
        return null;
      }
    });
  }

  @Override
  protected String setFragmentTitle() {
    // The visible title is set from the "name" argument in onCreateView instead.
    return "";
  }

  @Override
  public Object databaseHelper(Context context) throws Exception {
    return null;
  }

  @Override
  public List<DrawerItem> drawerMenus(Context context) {
    return null;
  }
}

/*
 * Local table for supplier partner records, with a column map, a server sync of the suppliers that
 * matter here, and image display. PerformSyncData gathers the company's own partner id, the
 * supplier ids of active distributors when any of three modules is installed, and the supplier ids
 * from distributor–supplier relations. It then pulls the active records among them from the
 * server. DisplayImage shows a stored image file, or records one found by image_path, or fetches
 * one in the background. In every other case, and on any exception, it shows the app logo.
 */
package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SupplierDB extends OEDatabase {

  public SupplierDB(Context context) throws Exception {
    super(context);
  }

  @Override
  public String getModelName() {
    return "res.partners";
  }

  @Override
  public String getTableName() {
    return "res_supplier";
  }

  @Override
  public List<OEColumn> getModelColumns() throws Exception {
    mColumns = new ArrayList<OEColumn>();
    mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(100)));
    mColumns.add(new OEColumn("code", "Code", BaseFields.varchar(100)));
    mColumns.add(new OEColumn("display_name", "Name", BaseFields.varchar(100)));
    mColumns.add(new OEColumn("image_path", "Image Path", BaseFields.varchar(75)));
    mColumns.add(new OEColumn("image_local_path", "Local File Path", BaseFields.file(), 1));
    mColumns.add(new OEColumn("street", "Street", BaseFields.varchar(25)));
    mColumns.add(new OEColumn("street2", "Street 2", BaseFields.varchar(25)));
    mColumns.add(new OEColumn("city", "City", BaseFields.varchar(25)));
    mColumns.add(new OEColumn("zip", "Zip", BaseFields.integer()));
    mColumns.add(new OEColumn("phone", "Phone", BaseFields.phone()));
    mColumns.add(new OEColumn("mobile", "Mobile", BaseFields.phone()));
    mColumns.add(new OEColumn("email", "email", BaseFields.email()));
    mColumns.add(new OEColumn("website", "website", BaseFields.varchar(50)));
    mColumns.add(new OEColumn("print_text", "print_text", BaseFields.text()));
    mColumns.add(new OEColumn("print_name", "print_name", BaseFields.text()));
    mColumns.add(new OEColumn("license", "Mandatory License", BaseFields.varchar(50)));
    mColumns.add(new OEColumn("fssai", "FSSAI", BaseFields.varchar(256)));
    mColumns.add(new OEColumn("gst_id", "GST ID", BaseFields.varchar(30)));
    mColumns.add(new OEColumn("upi_id", "UPI ID", BaseFields.varchar(30)));
    mColumns.add(new OEColumn("license2", "License 2", BaseFields.varchar(50)));
    mColumns.add(new OEColumn("license3", "License 3",  BaseFields.varchar(50)));
    mColumns.add(new OEColumn("active", "ACTIVE",  BaseFields.bool()));
    mColumns.add(new OEColumn("state_id", "State", BaseFields.manyToOne(new ResCountryStateDB(mContext), "","") ,328));
    mColumns.add(new OEColumn("zone_id", "Zone", BaseFields.manyToOne(new ResZoneDB(mContext), "","area_id") ,268));
    mColumns.add(new OEColumn("area_id", "Area", BaseFields.manyToOne(new ResAreaDB(mContext), "zone_id","") ,4));
    mColumns.add(new OEColumn("pan", "PAN", BaseFields.varchar(80)));
    mColumns.add(new OEColumn("attribute_json", "Attribute JSON", BaseFields.json()));
    mColumns.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));
    mColumns.add(
        new OEColumn("territory_id", "Territory ID", BaseFields.manyToOne(new ResTerritoryDB(mContext)), 1024));
    return mColumns;
  }

  @Override
  public String DefaultGroupKey() {
    // Rows are grouped by zone_id by default.
    return "zone_id";
  }

  public static void PerformSyncData(Context context) throws Exception {
    SupplierDB mdb = new SupplierDB(context);
    List<Integer> supplier_id_list = new ArrayList<>();
    // Needs at least one company row; get(0) on an empty result throws and aborts the sync.
    int company_partner_id = new ResCompanyDB(context).select().get(0).getM2ORecord("partner_id").getID();

    supplier_id_list.add(company_partner_id);
    // Any one of the three module flags adds the suppliers of active distributors; this loop adds
    // ids without a duplicate check, while the relation loop below skips ids already present.
    if (ModulesConfig.IsInstalled("role_vansales", context)
            || ModulesConfig.IsInstalled("module_primary_plan", context)
            || ModulesConfig.IsInstalled("feature_take_po", context)) {
      List<OEDataRow> distributor_list = new DistributorDB(context).selectRaw("supplier_id>0 and active='true'");
      for (OEDataRow dist : distributor_list) {
        if (dist.hasField("supplier_id")) {
          supplier_id_list.add(dist.getM2ORecord("supplier_id").getID());
        }
      }
    }
    List<OEDataRow> distributor_supplier_rel_list = new DistributorSupplierRelDB(context).select();
    for (OEDataRow distributor_supplier_rel : distributor_supplier_rel_list) {
      if (distributor_supplier_rel.hasField("supplier_id") && !supplier_id_list.contains(distributor_supplier_rel.getInt("supplier_id"))) {
        supplier_id_list.add(distributor_supplier_rel.getInt("supplier_id"));
      }
    }

    // Size is at least 1 here because the company partner id is always added first.
    if (supplier_id_list.size() > 0) {
      ODomain domain = new ODomain();
      // Pulls only records whose id is in the list and that are active on the server.
      domain.add("id", "in", supplier_id_list);
      domain.add("active", "=", true);
      mdb.getOEInstance().PullFromServer(domain);
    }
  }

  public static void DisplayImage(Context context, ImageView retailer_image, OEDataRow r) {
    try {
      SupplierDB rdb = new SupplierDB(context);
      OEDataRow row = r;
      String finalImagepath = row.getString("image_path");
      // Tags the view with the image_path it is expected to show, using a drawable id as the tag
      // key; the background callback compares this tag before painting.
      retailer_image.setTag(R.drawable.ic_product_placeholder, finalImagepath);
      // A stored local path takes precedence, and a missing file there shows the logo without
      // fetching again.
      if (row.hasField("image_local_path")) {
        File imgFile = new File(context.getExternalFilesDir("salesdiary") + "/" + row.getString("image_local_path"));
        if (imgFile.exists()) {
          Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
          retailer_image.setImageBitmap(myBitmap);
        } else {
          retailer_image.setImageResource(R.drawable.sales_diary_login_logo);
        }
      } else if (row.hasField("image_path")) {
        // For image_path "abc", this looks for "abc.png" under the salesdiary external files dir;
        // when found, it stores that name in image_local_path so the next call takes the branch
        // above.
        String local_filename = row.getString("image_path") + ".png";
        String path = context.getExternalFilesDir("salesdiary") + "/" + local_filename;
        File imgFile = new File(path);
        if (imgFile.exists()) {
          OEValues values = new OEValues();
          values.put("image_local_path", local_filename);
          rdb.update(values, row.getInt("id"), null);
          Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
          retailer_image.setImageBitmap(myBitmap);
        } else {
          // The first callable fetches the image through FileHelper, and the second re-reads the
          // row by id to see whether image_local_path now points at an existing file.
          BaseFragment.PerformBackGroundTask(context, "Fetching Retailer Image", new Callable<String>() {
            @Override
            public String call() throws Exception {
              FileHelper.fetchImage(context, rdb, row);
              return null;
            }
          }, new Callable<String>() {
            @Override
            public String call() throws Exception {
              OEDataRow updated_row = rdb.select(row.getInt("id"));
              if (updated_row.hasField("image_local_path")) {
                File imgFile = new File(
                    context.getExternalFilesDir("salesdiary") + "/" + updated_row.getString("image_local_path"));

                if (imgFile.exists()) {
                  // If the view has since been tagged with another row's image_path, the fetched
                  // bitmap is skipped so it does not replace that row's image.
                  if (finalImagepath.equalsIgnoreCase((String) retailer_image.getTag(R.drawable.ic_product_placeholder))) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                    retailer_image.setImageBitmap(myBitmap);
                  }
                } else {
                  retailer_image.setImageResource(R.drawable.sales_diary_login_logo);
                }
              } else {
                retailer_image.setImageResource(R.drawable.sales_diary_login_logo);
              }
              return null;
            }
          });
        }
      } else {
        retailer_image.setImageResource(R.drawable.sales_diary_login_logo);
      }
    } catch (Exception ex) {
      // Any exception, including failure to open SupplierDB, leaves the logo in place.
      retailer_image.setImageResource(R.drawable.sales_diary_login_logo);
    }
  }
}

/*
 * Shows one retailer's stock audit for the current day and moves its master record's status from
 * draft, through closing when that feature is installed, to completed. It also lets the user open
 * each checkpoint's audit, photograph it, view its planogram image or read a summary. onCreateView
 * resolves the master id from the arguments, or finds or creates today's draft master, then calls
 * refreshUI. refreshUI rebuilds the header, the action button and one row per planogram from the
 * database on every call; a retailer with no planograms gets a single outlet row. The fragment's
 * argument bundle is shared state: row clicks write retailer, master, checkpoint and state into it
 * before opening the audit list, and syncCall later reads the retailer id back from it. Photos
 * return through a result listener registered on the main activity, which reads selectedPlanoID as
 * set by the row's upload click before the camera was launched.
 */
package com.renroza.salesdiary.RetailerStockAudit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerAudit.AuditMasterDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.TouchImageView;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.merchandise.PlanogramDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.FileHelper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * Fragment for the daily stock audit of one retailer, with one master record per retailer and
 * audit date and any number of per-product stock lines and gallery images tied to that master.
 */
public class StartRetailerStockAudit extends BaseFragment {


    @Override
    protected String setFragmentTitle() {
        return "Retailer Stock Audit";
    }

    /**
     * Contributes no drawer entries for this screen.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * The helper handed back is the audit master table, not the stock master table the rest of
     * this fragment reads and writes.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new AuditMasterDB(context);
    }

    TextView retailerName,tvProgramType;
    View mView;
    /**
     * Id of the retailer under audit, read from the arguments; zero leaves retailerRow null.
     */
    int retailerID = 0;
    Bundle bundle;
    /**
     * Retailer record used for the name, type and program type; refreshUI adds a "type" value of
     * "Outlet" to it when the retailer has no planograms.
     */
    OEDataRow retailerRow = null;
    LinearLayout planogramListParentLayout;
    TextView today_stock_qty,today_stock_value,today_outOfStockValue,today_mssValue,today_distributionValue,outletType;
    Button saveAndConfirm;
    LinearLayout previousAuditLayout;
    /**
     * Checkpoint chosen by the last upload click, zero for an outlet; the photo result handler
     * reads it when it saves the gallery row, so it must be set before the camera opens.
     */
    int selectedPlanoID = 0;
    /**
     * Master row cached by onCreateView and after each photo save; updateMasterValues reads
     * total_sku from this copy, while refreshUI works on its own fresh read.
     */
    OEDataRow masterRow = null;

    /**
     * File name, relative to the app's external "salesdiary" folder, of the planogram image to
     * show in the popup; empty means nothing to show.
     */
    String local_file_path = "";

    /**
     * Per-priority counts of in-stock products, reset and refilled by each updateMasterValues call
     * and turned into the score JSON.
     */
    int p5Count = 0;
    int p4Count = 0;
    int p3Count = 0;
    int p2Count = 0;
    int p1Count = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view first, so that refreshUI and the click handlers can use them no matter
        // how the lookups below turn out.
        mView = inflater.inflate(R.layout.start_stock_audit, container, false);
        retailerName = (TextView) mView.findViewById(R.id.retailerName);
        tvProgramType = mView.findViewById(R.id.tvProgramType);
        outletType = (TextView) mView.findViewById(R.id.outletType);
        saveAndConfirm = (Button) mView.findViewById(R.id.saveAndConfirm);
        previousAuditLayout = (LinearLayout) mView.findViewById(R.id.previousAuditLayout);
        // The previous-audit panel starts hidden and nothing in this fragment shows it again.
        previousAuditLayout.setVisibility(View.GONE);
        planogramListParentLayout = (LinearLayout) mView.findViewById(R.id.planogramListParentLayout);
        today_stock_qty = (TextView) mView.findViewById(R.id.today_stock_qty);
        today_stock_value = (TextView) mView.findViewById(R.id.today_stock_value);
        today_outOfStockValue = (TextView) mView.findViewById(R.id.today_outOfStockValue);
        today_mssValue = (TextView) mView.findViewById(R.id.today_mssValue);
        today_distributionValue = (TextView) mView.findViewById(R.id.today_distributionValue);
        // Any failure here, including missing arguments, is only logged, leaving the inflated
        // layout unfilled.
        try {
            bundle = getArguments();
            retailerID = bundle.getInt("retailer_id");
            if(retailerID>0){
                retailerRow = new RetailerDB(mContext).select(retailerID);
            }
            // Today's local day is the audit date, so one master is found or made per retailer per
            // day.
            String auditDate = OEDate.getLocalDay();
            // An explicit master id from the caller wins; otherwise today's draft master is looked
            // up or created, and createMasterIfNotExists returns zero if that fails.
            if(bundle.containsKey("master_id")){
                master_id = bundle.getInt("master_id");
            }else{
                master_id = createMasterIfNotExists(retailerID,auditDate);
            }
            masterRow = new RetailerStockMasterDB(mContext).select((int)master_id);

            // The start-audit click stores master_id into these same arguments with putLong, and a
            // Bundle's getInt does not return a value stored as a long, so the select above
            // misses; reading it as a long recovers the id.
            if(masterRow == null){
                master_id =  bundle.getLong("master_id");
                masterRow = new RetailerStockMasterDB(mContext).select((int)master_id);
            }

            // If neither id finds a master row, this status read throws and the catch below skips
            // registering the photo listener.
            refreshUI(masterRow.getString("status"));


            ((MainActivity) mContext).setResponseListener(new
                                                                  ResponseListener() {
                                                                      @Override
                                                                      public void ResultResponse(int requestCode, int resultCode, Intent data)
                                                                              throws IOException {
                                                                          // Any non-OK result, a cancelled camera included,
                                                                          // only shows a toast.
                                                                          if(resultCode== Activity.RESULT_OK){
                                                                              // 9162: gallery pick, 1: camera capture, 69: crop result, 404: crop failure
                                                                              if ((requestCode == Crop.REQUEST_PICK)) {
                                                                                  CameraHelper.beginCrop(mContext, data.getData(), 2);
                                                                              }else if(requestCode == 1){
                                                                                  // The camera writes to a fixed local temp.jpg; when
                                                                                  // that file is absent the capture is treated as
                                                                                  // failed.
                                                                                  File imageFile = FileHelper.getLocalFile(mContext, "temp.jpg");
                                                                                  if (imageFile.exists()) {
                                                                                      CameraHelper.beginCrop(mContext, Uri.fromFile(imageFile), 2);
                                                                                  } else {
                                                                                      Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                                                                                  }
                                                                              }else if (requestCode == UCrop.REQUEST_CROP) {
                                                                                  Bitmap bmpImage = CameraHelper.handleCrop(data, 360);
                                                                                  if (bmpImage != null) {
                                                                                      // The name comes from the current epoch
                                                                                      // milliseconds, giving names like "pc_<millis>.jpg"
                                                                                      // so that each crop is stored as its own file.
                                                                                      long datetime = new Date().getTime();
                                                                                      String file_name = "pc_"+datetime + ".jpg";
                                                                                      FileHelper.StoreImage(mContext,bmpImage, file_name);
                                                                                      OEDataRow uploadRow = new OEDataRow();
                                                                                      uploadRow.put("local_path", file_name);
                                                                                      OEValues values = new OEValues();
                                                                                      values.put("local_path", file_name);
                                                                                      values.put("master_id", master_id);
                                                                                      // The checkpoint chosen in the row's upload click is
                                                                                      // stored only when this test on the retailer's type
                                                                                      // passes; otherwise the image is tied to the master
                                                                                      // alone.
                                                                                      if(retailerRow.hasField("type")==false && !retailerRow.getString("type").equalsIgnoreCase("outlet")){
                                                                                          values.put("checkpoint_id", selectedPlanoID);
                                                                                      }
                                                                                      // The name joins retailer name, today's day and the
                                                                                      // selected checkpoint id, so an outlet upload ends
                                                                                      // in "_0".
                                                                                      values.put("name", retailerRow.getString("name")+"_"+OEDate.getLocalDay()+"_"+selectedPlanoID);
                                                                                      try {
                                                                                          new RetailerStockGalleryDB(mContext).create(values);
                                                                                          // The master row is read again after the gallery
                                                                                          // insert; if the insert throws, the older cached row
                                                                                          // is kept and the redraw below still runs.
                                                                                          masterRow = new RetailerStockMasterDB(mContext).select((int)master_id);
                                                                                      }catch (Exception e){
                                                                                          e.printStackTrace();
                                                                                      }

                                                                                      // Redrawing after the insert uses the status read
                                                                                      // again from the master row.
                                                                                      refreshUI(masterRow.getString("status"));
                                                                                  }else{
                                                                                      Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                                                                                  }
                                                                              } else if (requestCode == 404) {
                                                                                  // Reported separately from the other failures so the
                                                                                  // user can tell a crop error from a capture error.
                                                                                  Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                                                                              }
                                                                          }else{
                                                                              Toast.makeText(mContext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                                                                          }
                                                                      }
                                                                  }
            );
        }catch (Exception e){
            e.printStackTrace();
        }
        return mView;
    }

    long master_id = 0;
    List<OEDataRow> imagePaths = new ArrayList<>();
    /**
     * Redraws the whole screen from the database; mstatus sets only the row labels and the
     * start-audit action, while the action button follows the status in the freshly read master
     * row.
     */
    private void refreshUI(String mstatus){
        retailerName.setText(retailerRow.getString("name"));
        // Program type is shown only when its feature module is installed and the retailer's
        // program_type link holds a value; in every other case the label is hidden.
        if(ModulesConfig.IsInstalled("feature_program_type", mContext)){
            if(retailerRow.getM2ORecord("program_type")!=null && retailerRow.getM2ORecord("program_type").getValue()!=null){
                tvProgramType.setVisibility(View.VISIBLE);
                if(retailerRow.hasField("program_type")){
                    tvProgramType.setText(retailerRow.getM2ORecord("program_type").browse().getString("name"));
                }else{
                    tvProgramType.setVisibility(View.GONE);
                }
            }else{
                tvProgramType.setVisibility(View.GONE);
            }

        }else{
            tvProgramType.setVisibility(View.GONE);
        }

        try {
            // This local row shadows the masterRow field, so the field stays unchanged and the
            // click handlers below capture this fresh copy.
            OEDataRow masterRow = new RetailerStockMasterDB(mContext).select((int) master_id);
            // All stock lines of the master across every checkpoint; the Save Opening check counts
            // this list as it was when the screen was last redrawn, not a fresh query.
            List<OEDataRow> auditLines = new RetailerProductStockDB(mContext).selectRaw("master_id = " + (int) master_id);
            if(masterRow.hasField("sku_count")){
                today_stock_qty.setText(masterRow.getString("sku_count"));
            }
            if(masterRow.hasField("stock_value")){
                today_stock_value.setText(masterRow.getString("stock_value"));
            }

            // Draft has two flows: with the closing feature, saving records the opening count and
            // moves to closing; without it, one confirmation completes the audit.
            if(masterRow.hasField("status") && masterRow.getString("status").equalsIgnoreCase("draft")){
                if(ModulesConfig.IsInstalled("feature_stock_audit_closing", mContext)) {
                    saveAndConfirm.setText("Save Opening");
                    saveAndConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Blocks the opening save until at least one stock line exists for
                            // this master.
                            if(auditLines.size()==0){
                                Toast.makeText(mContext, "Do atleast one audit before submitting.", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Totals, scores and compliance are written before the confirm dialog
                            // opens, so they are saved even when the user answers No.
                            updateMasterValues();

                            try {
                                BaseFragment.ShowAlertDialog(mContext, "Confirm Opening Stock Audit?", "Do you want to confirm Opening stock audit and proceed to Closing Audit.", "Yes", new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        try {
                                            OEValues values = new OEValues();
                                            // Moving to closing keeps the audit editable; the
                                            // redraw relabels every row "Update Closing" and the
                                            // button "End Audit Session".
                                            values.put("status", "closing");
                                            new RetailerStockMasterDB(mContext).update(values, master_id);
                                            refreshUI("closing");
                                            sweetAlertDialog.dismiss();
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }

                                    }
                                }, "No", new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }else{
                    saveAndConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OEValues values = new OEValues();
                            values.put("status", "completed");
                            try{
                                // Re-queries the lines at click time so the totals include work
                                // done since the last redraw; for example, 2 units at 50 and 3 at
                                // 10 give sku_count 5 and stock_value 130, and lines with zero or
                                // negative quantity add nothing.
                                List<OEDataRow> latestAuditLines = new RetailerProductStockDB(mContext).selectRaw("master_id = " + (int) master_id);
                                int skuQty = 0;
                                int skuValue = 0;
                                for(OEDataRow l :latestAuditLines){
                                    if(l.hasField("quantity") && l.getInt("quantity")>0){
                                        skuQty +=l.getInt("quantity");
                                        skuValue +=(l.getInt("quantity")*l.getInt("unit_price"));
                                    }
                                }
                                values.put("sku_count", skuQty);
                                values.put("stock_value", skuValue);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            // The values are built before the dialog; answering No writes nothing
                            // and leaves the master in draft.
                            BaseFragment.ShowAlertDialog(mContext, "Confirm Submit Audit?", "Confirmed Audit cannot be edited.", "Yes", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    // Saving and then uploading both run on Yes; syncCall redraws
                                    // the screen as completed when its task finishes.
                                    try {
                                        new RetailerStockMasterDB(mContext).update(values, master_id);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    syncCall();
                                    sweetAlertDialog.dismiss();
                                }
                            }, "No", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            });
                        }
                    });
                }
            }else if(masterRow.hasField("status") && masterRow.getString("status").equalsIgnoreCase("closing")){
                saveAndConfirm.setText("End Audit Session");
                saveAndConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button disappears at once so a second tap cannot end the session
                        // twice.
                        saveAndConfirm.setVisibility(View.GONE);
                        OEValues values = new OEValues();
                        // Ending the session only flips the status; unlike the draft flows it does
                        // not recompute totals or scores.
                        values.put("status", "completed");
                        try {
                            new RetailerStockMasterDB(mContext).update(values, master_id);
                            refreshUI("completed");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        syncCall();
                    }
                });

            }else{
                // Any other status, completed included, hides the action button.
                saveAndConfirm.setText("Audit Completed");
                saveAndConfirm.setVisibility(View.GONE);
            }
            // The outlet type label comes from the partner type record linked through
            // retailer_type.
            OEDataRow typeRow = new PartnerTypeDB(mContext).select(retailerRow.getM2ORecord("retailer_type").getID());
            String retailerType = typeRow.getString("name");
            outletType.setText(retailerType);
            List<OEDataRow> planoList;
            PlanogramDB pdb = new PlanogramDB(mContext);
            // Planograms are the retailer's checkpoints; each becomes one row in the list.
            planoList = pdb.selectRaw("partner_id = " + retailerID);
            if (planoList.size() == 0) {
                // With no planograms the retailer itself becomes the only row, and the "Outlet"
                // type set here is what the later outlet tests on retailerRow look for.
                retailerRow.put("type", "Outlet");
                planoList.add(retailerRow);
            }
            if (planoList.size() > 0) {
                // Clearing first keeps repeated refreshes from stacking duplicate rows.
                planogramListParentLayout.removeAllViews();
                for (final OEDataRow planogram : planoList) {
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout planoView = (LinearLayout) inflater.inflate(R.layout.checkpoint_list_item, null);

                    TextView checkpointNameTxt = (TextView) planoView.findViewById(R.id.tvCheckpoint_name);
                    TextView checkpointTypeTxt = (TextView) planoView.findViewById(R.id.tvCheckpoint_type);
                    TextView startAudit = (TextView) planoView.findViewById(R.id.startAudit);
                    TextView stockValue = (TextView) planoView.findViewById(R.id.stockValue);
                    LinearLayout planogramImageLayout = (LinearLayout) planoView.findViewById(R.id.planogram_image_layout);

                    LinearLayout uploadImageLayout = (LinearLayout) planoView.findViewById(R.id.uploadImageLayout);

                    // Lines are filtered to this checkpoint, except for an outlet, where every
                    // line of the master belongs to its single row.
                    String planCondition = " and checkpoint_id = "+planogram.getInt("id");
                    if(retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet")){
                        planCondition = "";
                    }
                    List<OEDataRow> dynamicRows = new RetailerProductStockDB(mContext).selectRaw("retailer_id = " + retailerID + " and master_id = " + master_id+planCondition);
                    // A row that already has stock lines offers to resume instead of starting.
                    if (dynamicRows.size()>0) {
                        int totalQty = 0;
                        int totalValue = 0;
                        for (OEDataRow row : dynamicRows) {
                            if(row.hasField("quantity")){
                                totalQty += row.getInt("quantity");
                                totalValue += (row.getInt("quantity")*row.getInt("unit_price"));
                            }
                        }

                        startAudit.setText("Resume Audit");

                    }

                    // The master's status overrides the resume or start label so each row shows
                    // the action for the current phase.
                    if(mstatus.equalsIgnoreCase("closing")){
                        startAudit.setText("Update Closing");
                    }else if(mstatus.equalsIgnoreCase("completed")){
                        startAudit.setText("View Summary");
                    }


                    // Photos can no longer be added once the master is completed.
                    if(masterRow.hasField("status") && masterRow.getString("status").equalsIgnoreCase("completed")){
                        uploadImageLayout.setVisibility(View.GONE);
                    }
                    uploadImageLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An outlet uploads with checkpoint zero; a planogram row passes its
                            // own id, which the result listener attaches to the gallery row.
                            if(retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet")){
                                selectedPlanoID = 0;
                            }else{
                                selectedPlanoID = planogram.getInt("id");
                            }
                            uploadImage();
                        }
                    });

                    // The planogram-image link appears only when the checkpoint has a non-empty
                    // file_path.
                    if(planogram.hasField("file_path")==true && !planogram.getString("file_path").equalsIgnoreCase("")){
                        planogramImageLayout.setVisibility(View.VISIBLE);
                    }else{
                        planogramImageLayout.setVisibility(View.GONE);
                    }

                    planogramImageLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cleared first so a failed or pending lookup never reopens an image
                            // from an earlier click.
                            local_file_path = "";
                            try {
                                final PlanogramDB planogramDB = new PlanogramDB(mContext);
                                final String pp = planogram.getString("file_path");
                                // A cached file name already on the row is used as it is, without
                                // checking that the file still exists.
                                if(planogram.hasField("file_local")==true){
                                    local_file_path = planogram.getString("file_local");
                                }else if(planogram.hasField("file_path")==true){
                                    // Looks for the image under the app's external "salesdiary"
                                    // folder as the file_path value plus ".png" before downloading
                                    // it.
                                    String file_name = planogram.getString("file_path")+".png";
                                    String currentImagepath = mContext.getExternalFilesDir("salesdiary") + "/" + file_name;
                                    File currentimagefile = new File(currentImagepath);
                                    if(currentimagefile.exists()==true){
                                        OEValues values = new OEValues();
                                        values.put("file_local", file_name);
                                        // The cached file name is written back to the planogram
                                        // row with SYNCED status so later clicks take the
                                        // file_local branch.
                                        planogramDB.update(values, planogram.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                                        BitmapFactory.decodeFile(currentimagefile.getAbsolutePath());
                                        local_file_path = file_name;
                                    }else{

                                        // When the file is missing it is downloaded in the
                                        // background; the second callable opens the popup itself,
                                        // since local_file_path is still empty when this click
                                        // handler reaches its own popup check.
                                        BaseFragment.PerformBackGroundTask(mContext, "Fetching Image", new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                String filename = FileHelper.downloadFile(mContext, planogramDB, planogram.getString("file_path"), "png");
                                                OEValues values = new OEValues();
                                                values.put("file_local", filename);
                                                planogramDB.update(values, planogram.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);

                                                return null;
                                            }
                                        }, new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                // Reads the planogram again because the download
                                                // wrote file_local into the database, not into the
                                                // planogram object this handler captured.
                                                OEDataRow storedPlanogram = planogramDB.select(planogram.getInt("id"));
                                                if(storedPlanogram.hasField("file_local")==true){

                                                    File currentimagefile = new File(mContext.getExternalFilesDir("salesdiary") + "/" + storedPlanogram.getString("file_local"));
                                                    // The viewer opens only if the downloaded file is
                                                    // present on disk; otherwise the path stays empty
                                                    // and nothing is shown.
                                                    if(currentimagefile.exists()==true){
                                                        local_file_path = storedPlanogram.getString("file_local");
                                                    }else{
                                                        local_file_path = "";
                                                    }
                                                }else{
                                                    local_file_path = "";
                                                }

                                                if (!local_file_path.equalsIgnoreCase("")) {
                                                    LayoutInflater inflater = (LayoutInflater) mContext
                                                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                                    View detailView = inflater.inflate(R.layout.notification_detail, null);
                                                    // A full-screen popup holding a zoomable image view
                                                    // of the stored file.
                                                    final PopupWindow popWindow = new PopupWindow(detailView, ViewGroup.LayoutParams.MATCH_PARENT,
                                                            ViewGroup.LayoutParams.MATCH_PARENT);
                                                    TouchImageView img = (TouchImageView) detailView.findViewById(R.id.notification_img);
                                                    img.setImageURI(Uri.parse(new File(mContext.getExternalFilesDir("salesdiary") + "/" + local_file_path).toString()));
                                                    popWindow.setFocusable(true);
                                                    // Dismissing clears the main frame's foreground
                                                    // dimming, which is turned on just before the popup
                                                    // shows.
                                                    popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                                                        @Override
                                                        public void onDismiss() {
                                                            new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                                                        }
                                                    });

                                                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);

                                                    // Shown from a post on the drawer layout so the
                                                    // popup attaches after that view is ready.
                                                    new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                                                        public void run() {
                                                            popWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout,
                                                                    Gravity.CENTER_VERTICAL, 0, 0);
                                                        }
                                                    });
                                                }
                                                return null;
                                            }
                                        });

                                    }
                                }else{
                                    local_file_path = "";
                                }
                            }catch (Exception e){
                                local_file_path = "";
                            }

                            // Covers the branches that found the file straight away; the download
                            // branch shows its popup from its completion callable.
                            if (!local_file_path.equalsIgnoreCase("")) {
                                LayoutInflater inflater = (LayoutInflater) mContext
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View detailView = inflater.inflate(R.layout.notification_detail, null);
                                final PopupWindow popWindow = new PopupWindow(detailView, ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT);
                                TouchImageView img = (TouchImageView) detailView.findViewById(R.id.notification_img);
                                img.setImageURI(Uri.parse(new File(mContext.getExternalFilesDir("salesdiary") + "/" + local_file_path).toString()));
                                popWindow.setFocusable(true);
                                popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                                    @Override
                                    public void onDismiss() {
                                        new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                                    }
                                });

                                new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);

                                new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                                    public void run() {
                                        popWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout,
                                                Gravity.CENTER_VERTICAL, 0, 0);
                                    }
                                });
                            }
                        }
                    });



                    checkpointNameTxt.setText(planogram.getString("name"));
                    checkpointTypeTxt.setText(planogram.getString("type"));
                    // A completed audit opens the read-only summary for this row; any other status
                    // opens the stock line list for the checkpoint in the current phase.
                    startAudit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mstatus.equalsIgnoreCase("completed")){
                                AuditSummaryPopup(mContext,masterRow, planogram.getInt("id"));
                            }else{
                                // These values go into the fragment's own argument bundle, which
                                // is also what a later onCreateView reads, hence the long
                                // master_id fallback there.
                                bundle.putInt("retailer_id", retailerID);
                                bundle.putLong("master_id", master_id);
                                if(retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet")){
                                    // Checkpoint zero tells the list screen to work on the outlet
                                    // as a whole.
                                    bundle.putInt("checkpoint_id", 0);
                                }else{
                                    bundle.putInt("checkpoint_id", planogram.getInt("id"));
                                }

                                // The list screen receives the current phase as "state" to decide
                                // between opening and closing entry.
                                bundle.putString("state",mstatus);
                                new AppScope(mContext).main().startChildFragment(new RetailStockAuditList(), bundle, true);
                            }
                        }
                    });

                    planogramListParentLayout.addView(planoView);

                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * Recomputes the master's derived figures from its stock lines and writes them in one update:
     * in-stock product count, per-priority score JSON, compliance, total quantity and total value.
     */
    private void  updateMasterValues(){
        OEValues values = new OEValues();
        p5Count = 0;
        p4Count = 0;
        p3Count = 0;
        p2Count = 0;
        p1Count = 0;
        try{
            // Queried with a product_id grouping so each product counts at most once towards
            // inStockCount and its priority bucket.
            List<OEDataRow> inStockDynamicRows = new RetailerProductStockDB(mContext).selectRaw("master_id = "+(int)master_id,"group by product_id");
            int inStockCount = 0;
            int totalSkuCount = 0;
            // total_sku comes from the cached master field; while it is zero or missing, no scores
            // or compliance are written, which also keeps the divisions below from dividing by
            // zero.
            if(masterRow.hasField("total_sku") && masterRow.getInt("total_sku")>0){
                totalSkuCount = masterRow.getInt("total_sku");
            }
            int skuQty = 0;
            int skuValue = 0;
            for(OEDataRow l :inStockDynamicRows){
                if(l.hasField("quantity") && l.getInt("quantity")>0){
                    inStockCount +=1;
                    // Only priorities 1 to 5 are counted; other values still count as in stock but
                    // fall in no bucket.
                    if(l.hasField("priority")){
                        if(l.getInt("priority")==5){
                            p5Count++;
                        }else if(l.getInt("priority")==4){
                            p4Count++;
                        }else if(l.getInt("priority")==3){
                            p3Count++;
                        }else if(l.getInt("priority")==2){
                            p2Count++;
                        }else if(l.getInt("priority")==1){
                            p1Count++;
                        }
                    }
                }
            }
            // Quantity and value use every line, not the grouped rows, so a product counted on
            // several checkpoints adds all its units.
            for(OEDataRow l :new RetailerProductStockDB(mContext).selectRaw("master_id = "+(int)master_id)){
                if(l.hasField("quantity") && l.getInt("quantity")>0){
                    skuQty +=l.getInt("quantity");
                    skuValue +=(l.getInt("quantity")*l.getInt("unit_price"));
                }
            }
            JSONObject pscoreJson = new JSONObject();
            if(p5Count > 0 && totalSkuCount > 0){
                // The percentage is divided as integers before the cast, so 3 of 8 products gives
                // 300 / 8 = 37 and is stored as "37.0".
                pscoreJson.put("p5", ""+(double)( p5Count * 100 / totalSkuCount ));
            }
            if(p4Count > 0 && totalSkuCount > 0){
                pscoreJson.put("p4", ""+(double)( p4Count * 100 / totalSkuCount ));
            }
            if(p3Count > 0 && totalSkuCount > 0){
                pscoreJson.put("p3", ""+(double)(  p3Count * 100 / totalSkuCount ));
            }
            if(p2Count > 0 && totalSkuCount > 0){
                pscoreJson.put("p2", ""+(double)(  p2Count * 100 / totalSkuCount ));
            }
            if(p1Count > 0 && totalSkuCount > 0){
                pscoreJson.put("p1", ""+(double)( p1Count * 100 / totalSkuCount ));
            }
            values.put("score_json", pscoreJson.toString());
            if(masterRow.hasField("total_sku") && masterRow.getInt("total_sku")>0){
                // Compliance is the in-stock share of total_sku in whole percent, for example 5 of
                // 8 gives 500 / 8 = 62.
                values.put("compliance", (inStockCount*100/masterRow.getInt("total_sku")));
            }
            values.put("sku_count", skuQty);
            values.put("stock_value", skuValue);
            new RetailerStockMasterDB(mContext).update(values, master_id);


        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the id of the retailer's master for the given date, creating a draft master with
     * zero totals if none exists; it returns zero when the query or insert throws.
     */
    private long createMasterIfNotExists(int retailer_id, String sale_date){
        long master_id = 0;
        try{
            // The date is quoted straight into the condition; when several masters match, the
            // first row returned is used.
            List<OEDataRow> rows = new RetailerStockMasterDB(mContext).selectRaw("retailer_id = "+retailer_id+" and audit_date = '"+sale_date+"'");
            if(rows.size()>0){
                OEDataRow mRow = rows.get(0);
                master_id = mRow.getInt("id");
            }else{
                OEValues values = new OEValues();
                values.put("retailer_id",retailer_id);
                values.put("user_id",OEUser.current(mContext).getUserId());
                values.put("audit_date",sale_date);
                values.put("status","draft");
                // The territory comes from the fragment arguments; the whole creation path relies
                // on bundle having been set by onCreateView.
                values.put("territory_id",bundle.getInt("territory_id"));

                values.put("total_sku",0);
                values.put("sku_count",0);
                values.put("stock_value",0);


                values.put("compliance",0);
                master_id = new RetailerStockMasterDB(mContext).create(values);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return master_id;
    }



    /**
     * Starts the camera through FileHelper; the photo returns as request code 1 to the listener
     * registered in onCreateView.
     */
    private void uploadImage(){
        FileHelper.imageCaptureIntent(mContext);
    }



    /**
     * Uploads this retailer's audits behind a progress message and then redraws the screen as
     * completed.
     */
    private void syncCall(){
        try {
            PerformAsyncTask(mContext, "Uploading Audit . . .", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // The retailer id is read from the argument bundle rather than from the
                    // retailerID field.
                    RetailerStockAuditService.SyncAudits(mContext, bundle.getInt("retailer_id"));
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // Passes "completed" so every row switches to "View Summary" once the upload
                    // task has run.
                    refreshUI("completed");
                    return null;
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Sizes a grid to show all rows without scrolling, using the first item's height for every
     * row. It does nothing without an adapter. Example: 7 items in 3 columns gives (7 - 1) / 3 = 2, so 3
     * rows. With no more items than columns, the grid is one row high.
     */
    public void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int items = listAdapter.getCount();
        int rows = 0;

        // Measures the item at position 0, so the adapter must hold at least one item.
        View listItem = listAdapter.getView(0, null, gridView);
        // A measure spec of 0 is UNSPECIFIED with size 0, so the item reports its natural height.
        listItem.measure(0, 0);
        totalHeight = listItem.getMeasuredHeight();

        float x = 1;
        if( items > columns ){
            x = (items - 1)/columns;
            rows = (int) (x + 1);
            totalHeight *= rows;
        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight;
        gridView.setLayoutParams(params);
    }

    /**
     * Opens a full-screen, read-only popup listing the stock lines of the given master, labelled
     * as opening, inward and closing quantities; the Context parameter shadows the field of the
     * same name.
     */
    private void AuditSummaryPopup(final Context mContext, final OEDataRow masterRow, int planID) {
        try{
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View detailView = inflater.inflate(R.layout.audit_summary, null);
            final PopupWindow popWindow = new PopupWindow(detailView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            popWindow.setOutsideTouchable(true);
            popWindow.setFocusable(true);
            try {
                String planCondition = "";
                // The list is narrowed to one checkpoint only when this test on the retailer's
                // type passes; otherwise every line of the master appears.
                if(retailerRow.hasField("type")==false && !retailerRow.getString("type").equalsIgnoreCase("outlet")){
                    planCondition = " and checkpoint_id = "+planID;
                }
                List<OEDataRow> skuList = new RetailerProductStockDB(mContext).selectRaw("master_id = "+master_id +  planCondition);
                RecyclerView productList = (RecyclerView) detailView.findViewById(R.id.rvProductList);
                LinearLayout detailslyt = (LinearLayout) detailView.findViewById(R.id.details_lyt);
                LinearLayout products_layout = (LinearLayout) detailView.findViewById(R.id.products_lyt);
                CardView confirm = (CardView) detailView.findViewById(R.id.button_submit_summary_cardview);
                // The submit card is hidden because this popup only shows a finished audit.
                confirm.setVisibility(View.GONE);
                LinearLayout systemQtyLayout = detailView.findViewById(R.id.system_qty_lyt);
                LinearLayout primaryQtyLayout = detailView.findViewById(R.id.primary_qty_lyt);
                LinearLayout reasonLayout = detailView.findViewById(R.id.reason_lyt);
                TextView mandatoryText = detailView.findViewById(R.id.mandatoryTxv);
                TextView tvSystemQty = detailView.findViewById(R.id.tvSystemQty);
                TextView tvPrimaryQty = detailView.findViewById(R.id.tvPrimary);

                TextView tvQty = detailView.findViewById(R.id.tvAuditQty);
                tvQty.setText("Opening Quantity");
                // Every optional block is hidden first, then the system and primary blocks are
                // shown again, so the reason and mandatory blocks end up hidden and the two
                // quantity columns visible.
                systemQtyLayout.setVisibility(View.GONE);
                primaryQtyLayout.setVisibility(View.GONE);
                reasonLayout.setVisibility(View.GONE);
                mandatoryText.setVisibility(View.GONE);
                systemQtyLayout.setVisibility(View.VISIBLE);
                tvSystemQty.setText("Inward Quantity");
                primaryQtyLayout.setVisibility(View.VISIBLE);
                tvPrimaryQty.setText("Closing Quantity");
                RetailerStockAuditSummaryProductAdapter adapter = new RetailerStockAuditSummaryProductAdapter(mContext, skuList,true,false, masterRow,true);
                productList.setAdapter(adapter);
                // Nested scrolling is turned off so the list scrolls together with the rest of the
                // popup.
                productList.setNestedScrollingEnabled(false);
                adapter.notifyDataSetChanged();
                productList.setLayoutManager(new LinearLayoutManager(mContext));
            }catch (Exception e){
                e.printStackTrace();
            }

            popWindow.setFocusable(true);
            // Dismissing the popup clears the dimming that the posted runnable sets before showing
            // it.
            popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                }
            });

            // Dimming and showing happen together inside one post on the drawer layout, so the
            // popup attaches after that view is ready.
            scope.main().mDrawerLayout.post(new Runnable() {
                public void run() {
                    scope.main().mainframe.getForeground().setAlpha(220);
                    popWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
        }catch (Exception e){
            // Any failure while building the popup ends here, so nothing is shown apart from this
            // toast.
            Toast.makeText(mContext, "Error Changing Team Lead,contact admin...", Toast.LENGTH_SHORT).show();
        }
    }
}

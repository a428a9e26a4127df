package com.renroza.salesdiary.asset;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.servicemanagement.ServiceTicketDetails;
import com.renroza.salesdiary.servicemanagement.ServiceTypesDB;
import com.renroza.salesdiary.util.FileHelper;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Callable;
import org.json.JSONObject;

/**
 * Fragment listing a partner's assets, one card per row. Each card shows either an asset request,
 * a deployed asset, a decommission stage, an activity or a service ticket, chosen by the row's
 * "status".
 */
public class PartnerAssetList extends BaseTabLayoutFragment {
    private boolean unscheduled_visit;
    /**
     * Passed unchanged to clickAction from the activity button; stays 0 unless assigned.
     */
    private int visitID = 0;

    /**
     * Must be non-null whenever a row binds: equalsIgnoreCase is called on it below, and a null
     * would end in the generic error dialog.
     */
    private String partner_type;
   /**
    * Second gate for the activity button; the button shows only when this is true and at least one
    * action flag is set.
    */
   private boolean allowActivity;
   int beatscheduleid,beatplanid;
   Bundle bundle;
    @Override
    public View CreateListItemView(View v, OEDataRow row) {
       try {


           ViewHolder holder;
           // A recycled view carries its ViewHolder in the tag, so the findViewById lookups and
           // font setup below run only when a view is first inflated.
           if (v != null) {
               holder = (ViewHolder) v.getTag();
           } else {
               LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               // Inflated with no parent; the list that receives the returned view attaches it.
               v = vi.inflate(R.layout.partner_asset_list_item, null);

               holder = new ViewHolder();
               holder.container_view = (CardView) v.findViewById(R.id.retailer_card_view);
               holder.image = (ImageView) v.findViewById(R.id.listitem_circularimage_selector);
               holder.pending_lyt = (LinearLayout) v.findViewById(R.id.pending_lyt);
               holder.activity_lyt = (LinearLayout) v.findViewById(R.id.activity_lyt);
               holder.tvAssetName = (TextView) v.findViewById(R.id.tvAssetName);
               holder.tvName = (TextView) v.findViewById(R.id.tvName);
               holder.tvTarget = (TextView) v.findViewById(R.id.tvTarget);
               holder.tvRental = (TextView) v.findViewById(R.id.tvRental);
               holder.tvAssetCode = (TextView) v.findViewById(R.id.tvAssetCode);
               holder.txvStartDate = (TextView) v.findViewById(R.id.txvStartDate);
               holder.txvRenewal = (TextView) v.findViewById(R.id.txvRenewal);
               holder.txvLastActivity = (TextView) v.findViewById(R.id.txvLastActivity);
               holder.txvCondition = (TextView) v.findViewById(R.id.txvCondition);
               holder.txvActivity = (TextView) v.findViewById(R.id.txvActivity);
               holder.txvInspection = (TextView) v.findViewById(R.id.txvInspection);
               holder.txvdue = (TextView) v.findViewById(R.id.txvdue);
               holder.tvdueDate = (TextView) v.findViewById(R.id.tvdueDate);
               holder.tvPending = (TextView) v.findViewById(R.id.tvPending);
               holder.tvRenewal = (TextView) v.findViewById(R.id.tvRenewal);
               holder.tvLastActivity = (TextView) v.findViewById(R.id.tvLastActivity);
               holder.tvCondition = (TextView) v.findViewById(R.id.tvCondition);
               holder.tvNewAssetComment = (TextView) v.findViewById(R.id.tvNewAssetComment);
               holder.newReqCommentLabel = (TextView) v.findViewById(R.id.newReqCommentLabel);
               holder.new_request_comment_lyt = (LinearLayout) v.findViewById(R.id.new_request_comment_lyt);
               holder.brand_lyt = (LinearLayout) v.findViewById(R.id.brand_lyt);

               holder.decommission_main_lyt = (LinearLayout) v.findViewById(R.id.decommission_main_lyt);
               holder.tvDecommissionRaised = (TextView) v.findViewById(R.id.tvDecommissionRaised);
               holder.tvDecommissionRaisedOn = (TextView) v.findViewById(R.id.tvDecommissionRaisedOn);

               holder.conditionLabel = (TextView) v.findViewById(R.id.conditionLabel);


               holder.create_date = (TextView) v.findViewById(R.id.create_date);
               holder.activity_date = (TextView) v.findViewById(R.id.activity_date);
               holder.activity_date_lyt = (LinearLayout) v.findViewById(R.id.activity_date_lyt);
               holder.activity_main_lyt = (LinearLayout) v.findViewById(R.id.activity_main_lyt);
               holder.viewMoreImgLyt = (LinearLayout) v.findViewById(R.id.viewMoreImgLyt);


               holder.serviceStatusLyt = (LinearLayout) v.findViewById(R.id.serviceStatusLyt);
               holder.tvServiceStatus = (TextView) v.findViewById(R.id.tvServiceStatus);




               holder.btnViewImage = (Button) v.findViewById(R.id.btnViewImage);
               holder.tvCondition_activity = (TextView) v.findViewById(R.id.tvCondition_activity);
               holder.tvcomments_activity = (TextView) v.findViewById(R.id.tvcomments_activity);
               holder.txvTarget = (TextView) v.findViewById(R.id.txvTarget);
               holder.txvRental = (TextView) v.findViewById(R.id.txvRental);
               holder.txvAssetCode = (TextView) v.findViewById(R.id.txvAssetCode);
               holder.perform_activity_lyt = (LinearLayout) v.findViewById(R.id.perform_activity_lyt);
               holder.last_activity_lyt = (LinearLayout) v.findViewById(R.id.last_activity_lyt);
               holder.next_activity_lyt = (LinearLayout) v.findViewById(R.id.next_activity_lyt);
               holder.parent_lyt = (LinearLayout) v.findViewById(R.id.parent_lyt);
               holder.edit_lyt = (LinearLayout) v.findViewById(R.id.edit_lyt);
               holder.btnActivity = (Button) v.findViewById(R.id.btnActivity);
                holder.txvEndDate=(TextView) v.findViewById(R.id.txvEndDate);
                holder.tvEndDate = (TextView) v.findViewById(R.id.tvEndDate);

               holder.edit = (ImageView) v.findViewById(R.id.edit);
               holder.redirectionImg = (ImageView) v.findViewById(R.id.redirectionImg);



               // Fonts are loaded once per inflated view, not once per bind. The variable names do
               // not match the files: RobotoLight holds OpenSans SemiBold, RobotoReg holds Regular
               // and RobotoMedium holds Bold.
               Typeface RobotoLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
               Typeface RobotoReg = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
               Typeface RobotoMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

               holder.tvAssetCode.setTypeface(RobotoReg);
               holder.tvAssetName.setTypeface(RobotoLight);

               holder.tvName.setTypeface(RobotoLight);
               holder.txvEndDate.setTypeface(RobotoReg);

               holder.txvActivity.setTypeface(RobotoLight);
               holder.txvInspection.setTypeface(RobotoReg);
               holder.txvdue.setTypeface(RobotoReg);
               holder.tvdueDate.setTypeface(RobotoReg);
               holder.tvPending.setTypeface(RobotoMedium);
               holder.tvRenewal.setTypeface(RobotoReg);
               holder.tvLastActivity.setTypeface(RobotoLight);
               holder.tvCondition.setTypeface(RobotoLight);
               holder.tvEndDate.setTypeface(RobotoReg);


               holder.txvStartDate.setTypeface(RobotoReg);
               holder.txvRenewal.setTypeface(RobotoReg);
               holder.txvLastActivity.setTypeface(RobotoReg);
               holder.txvCondition.setTypeface(RobotoReg);
               // Stored here so the next reuse of this view takes the branch at the top.
               v.setTag(holder);
           }


           // Reset on every bind because service rows change this label to "Type : ", and a
           // recycled view would otherwise keep it.
           holder.conditionLabel.setText("Condition    : ");
           holder.btnViewImage.setVisibility(View.INVISIBLE);

           CardView container_view = holder.container_view;
           // Replaced on every bind so the listener reads the row now shown. Service rows open the
           // ticket by service_id. Other rows with a status other than "activity" open
           // AssetDetails with the local id and mid. Activity rows and rows without a status do
           // nothing.
           container_view.setOnClickListener(new SingleClickListener() {
               @Override
               public void onClicked(View v) throws Exception {

                   if (row.hasField("status") && row.getString("status").equalsIgnoreCase("service")) {
                       Bundle bundle = new Bundle();
                       bundle.putInt("service_id", row.getInt("service_id"));
                       scope.main().startChildFragment(new ServiceTicketDetails(), bundle, true);
                   } else if (row.hasField("status") && !row.getString("status").equalsIgnoreCase("activity")) {
                       Bundle bundle = new Bundle();
                       bundle.putInt("partner_asset_id", row.getInt("id"));
                       bundle.putString("partner_asset_mid", row.getString("mid"));

                       scope.main().startChildFragment(new AssetDetails(), bundle, true);
                   }
               }
           });


           // The asset master record is read here only for its allow_renewal flag.
           SaleAssetDB saleAssetDB = new SaleAssetDB(mContext);
           OEDataRow assetRow = saleAssetDB.select(row.getInt("asset_id"));
           // The title grows by parts joined with "  |  ". For example, asset_name "Cooler", brand
           // "Acme", no dates and qty 2 give "Cooler  |  Acme  |  \nReq Qty :2".
           String assetTitle = row.getString("asset_name");
           if (row.hasField("brand") && !row.getString("brand").equalsIgnoreCase("")) {
               assetTitle = assetTitle + "  |  " + row.getString("brand");
           }
           // req_date wins over start_date when both exist, so request rows show "Req On" and
           // others show "Added On".
           if (row.hasField("req_date") || row.hasField("start_date")) {
               if (row.hasField("req_date")) {
                   // Only the first six characters of the display date are kept. A shorter string
                   // makes substring throw, which lands in the outer catch.
                   assetTitle = assetTitle + "  |  Req On :" + OEDate.convertToDisplayDate(row.getString("req_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6);

               } else {
                   assetTitle = assetTitle + "  |  Added On :" + OEDate.convertToDisplayDate(row.getString("start_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6);
               }
           }
           if (row.hasField("qty") && row.getInt("qty") > 0) {
               // The newline starts a second title line for the quantity, approval, vendor and
               // attribute parts.
               assetTitle = assetTitle + "  |  \nReq Qty :" + row.getInt("qty");
           }
           if (row.hasField("approved_qty") && row.getInt("approved_qty") > 0) {
               assetTitle = assetTitle + "  |  App Qty :" + row.getInt("approved_qty");
           }
           // A vendor is shown only when the many2one holds a real id above 0.
           if (row.hasField("vendor_id") && row.getM2ORecord("vendor_id").getID() > 0) {
               assetTitle = assetTitle + "  |  Vendor :" + row.getM2ORecordValue("vendor_id", "user_name");
           }

           if (row.hasField("config_json")) {

               // Each entry of the "attribute" object is added as its own "key:value" line under
               // an "Attribute" heading. For example, {"size":"10"} appends "  |
               // \nAttribute\nsize:10" as plain text.
               if (row.getJSON("config_json").has("attribute")) {
                   JSONObject json = row.getJSON("config_json").getJSONObject("attribute");
                   Iterator<String> keys = json.keys();
                   StringBuilder stringBuilder = new StringBuilder(Html.fromHtml("<b>Attribute</b>"));

                   while (keys.hasNext()) {
                       String key = keys.next();
                       String value = json.getString(key);
                       stringBuilder.append("\n");
                       stringBuilder.append(Html.fromHtml("<b>" + key + "</b>"));
                       stringBuilder.append(":");
                       stringBuilder.append(value);
                   }
                   assetTitle = assetTitle + "  |  \n" + stringBuilder;
               }
           }
           // The renewal part needs all three: the asset master allows renewal, the row is
           // deployed, and renewal is non-empty.
           if (assetRow.getBoolean("allow_renewal")) {
               if (row.getString("status").equalsIgnoreCase("deployed") && row.hasField("renewal") && !row.getString("renewal").equalsIgnoreCase("")) {
                   assetTitle = assetTitle + "  |  Renewal :" + row.getString("renewal");
               }
           }



           if (row.hasField("rental") && row.getInt("rental") > 0) {
               assetTitle = assetTitle + "  |  Rental Amount:" + row.getInt("rental");
           }

           holder.tvAssetName.setText(assetTitle);
           holder.tvName.setText(row.getString("name"));
           holder.tvAssetCode.setVisibility(View.GONE);
           // Activity rows have no detail screen (the click handler ignores them), so the
           // redirection arrow is hidden for them.
           if (row.getString("status").equalsIgnoreCase("activity")){
               holder.redirectionImg.setVisibility(View.GONE);
           }else {
               holder.redirectionImg.setVisibility(View.VISIBLE);
           }

           // Asset rows take their picture from the asset_local_path or asset_store_fname fields
           // through PartnerAssetDB. Activity rows, in the else branch, use the activity_* fields
           // and the local_path column of AssetActivityDB.
           if (!row.getString("status").equalsIgnoreCase("activity")) {
               try {
                   if (ModulesConfig.IsInstalled("feature_asset_gallery", getActivity())) {
                       holder.btnViewImage.setVisibility(View.INVISIBLE);
                   } else {
                       holder.btnViewImage.setVisibility(View.INVISIBLE);
                   }
                   String finalImagepath = row.getString("asset_local_path");
                   PartnerAssetDB assetDB = new PartnerAssetDB(mContext);
                   PartnerAssetDB finalAssetDB = assetDB;
                   ImageView image = holder.image;
                   if (row.hasField("asset_local_path")) {
                       // Local paths are relative to the "salesdiary" folder in the app's external
                       // files directory. A missing file shows the upload placeholder.
                       File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + row.getString("asset_local_path"));
                       if (file.exists()) {
                           Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                           holder.image.setImageBitmap(myBitmap);
                           holder.image.setOnClickListener(new SingleClickListener() {
                               @Override
                               public void onClicked(View v) throws Exception {
                                   FileHelper.showFullImage(mContext, myBitmap);
                               }
                           });
                       } else {
                           holder.image.setImageResource(R.drawable.ic_upload_photo);
                       }
                   } else if (row.hasField("asset_store_fname")) {
                       // With no local path recorded, the stored name plus ".png" is where a
                       // previous download would have written the file.
                       String fileName = row.getString("asset_store_fname") + ".png";
                       String path = mContext.getExternalFilesDir("salesdiary") + "/" + fileName;

                       File file = new File(path);

                       if (file.exists()) {
                           // The file is already on disk, so its name is written to
                           // asset_local_path with SYNCED status. Later binds then take the
                           // local-path branch without a download.
                           OEValues vals = new OEValues();
                           vals.put("asset_local_path", fileName);
                           assetDB.update(vals, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                           Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                           holder.image.setImageBitmap(myBitmap);
                           holder.image.setOnClickListener(new SingleClickListener() {
                               @Override
                               public void onClicked(View v) throws Exception {
                                   FileHelper.showFullImage(mContext, myBitmap);
                               }
                           });
                       } else {

                           // The file is fetched in two steps. The first callable downloads the
                           // file and stores the returned path on the record. The second
                           // re-selects the record so it sees the path written by the first, then
                           // shows the image or the placeholder.
                           BaseFragment.PerformBackGroundTask(mContext, "Fetching Asset Image", new Callable<String>() {

                               @Override
                               public String call() throws Exception {
                                   String localpath = FileHelper.downloadFile(mContext, assetDB, row.getString("asset_store_fname"), "png");
                                   OEValues vals = new OEValues();
                                   vals.put("asset_local_path", localpath);
                                   assetDB.update(vals, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                                   return null;
                               }
                           }, new Callable<String>() {
                               @Override
                               public String call() throws Exception {
                                   OEDataRow row2 = finalAssetDB.select(row.getInt("id"));
                                   if (row2.hasField("asset_local_path")) {
                                       File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + row2.getString("asset_local_path"));
                                       if (file.exists()) {
                                           if (finalImagepath.equalsIgnoreCase(row.getString("asset_local_path"))) {
                                               Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                               image.setImageBitmap(myBitmap);
                                               holder.image.setOnClickListener(new SingleClickListener() {
                                                   @Override
                                                   public void onClicked(View v) throws Exception {
                                                       FileHelper.showFullImage(mContext, myBitmap);
                                                   }
                                               });
                                           }
                                       } else {
                                           image.setImageResource(R.drawable.ic_upload_photo);
                                       }
                                   } else {
                                       image.setImageResource(R.drawable.ic_upload_photo);
                                   }

                                   return null;
                               }
                           });
                       }
                   } else {
                       image.setImageResource(R.drawable.ic_upload_photo);
                   }
               } catch (Exception e) {
                   holder.image.setImageResource(R.drawable.ic_upload_photo);
               }
           } else {

               try {
                   holder.btnViewImage.setVisibility(View.INVISIBLE);
                   String finalImagepath = row.getString("activity_local_path");
                   AssetActivityDB assetActivityDB = new AssetActivityDB(mContext);
                   ImageView image = holder.image;
                   if (row.hasField("activity_local_path")) {

                       File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + row.getString("activity_local_path"));
                       if (file.exists()) {
                           Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                           holder.image.setImageBitmap(myBitmap);

                           holder.image.setOnClickListener(new SingleClickListener() {
                               @Override
                               public void onClicked(View v) throws Exception {
                                   FileHelper.showFullImage(mContext, myBitmap);
                               }
                           });
                       } else {
                           holder.image.setImageResource(R.drawable.ic_upload_photo);
                       }
                   } else if (row.hasField("activity_store_fname")) {
                       // Activity pictures follow the same rules as asset pictures, but the record
                       // key is activity_id rather than the row's own id.
                       String fileName = row.getString("activity_store_fname") + ".png";
                       String path = mContext.getExternalFilesDir("salesdiary") + "/" + fileName;

                       File file = new File(path);
                       if (file.exists()) {
                           OEValues vals = new OEValues();
                           // On the activity record the path column is "local_path", not
                           // "activity_local_path".
                           vals.put("local_path", fileName);
                           assetActivityDB.update(vals, row.getInt("activity_id"), OEDatabase.SYNC_STATUS.SYNCED);

                           Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                           holder.image.setImageBitmap(myBitmap);
                           holder.image.setOnClickListener(new SingleClickListener() {
                               @Override
                               public void onClicked(View v) throws Exception {
                                   FileHelper.showFullImage(mContext, myBitmap);
                               }
                           });
                       } else {

                           BaseFragment.PerformBackGroundTask(mContext, "Fetching Asset Activity Image", new Callable<String>() {

                               @Override
                               public String call() throws Exception {
                                   String localpath = FileHelper.downloadFile(mContext, assetActivityDB, row.getString("activity_store_fname"), "png");
                                   OEValues vals = new OEValues();
                                   vals.put("local_path", localpath);
                                   assetActivityDB.update(vals, row.getInt("activity_id"), OEDatabase.SYNC_STATUS.SYNCED);
                                   return null;
                               }
                           }, new Callable<String>() {
                               @Override
                               public String call() throws Exception {
                                   OEDataRow act_sample = assetActivityDB.select(row.getInt("activity_id"));
                                   if (act_sample.hasField("local_path")) {
                                       File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + act_sample.getString("local_path"));
                                       if (file.exists()) {
                                           if (finalImagepath.equalsIgnoreCase(row.getString("activity_local_path"))) {
                                               Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                               image.setImageBitmap(myBitmap);
                                               holder.image.setOnClickListener(new SingleClickListener() {
                                                   @Override
                                                   public void onClicked(View v) throws Exception {
                                                       FileHelper.showFullImage(mContext, myBitmap);
                                                   }
                                               });
                                           }
                                       } else {
                                           image.setImageResource(R.drawable.ic_upload_photo);
                                       }
                                   } else {
                                       image.setImageResource(R.drawable.ic_upload_photo);
                                   }

                                   return null;
                               }
                           });

                       }
                   } else {
                       image.setImageResource(R.drawable.ic_upload_photo);
                   }

               } catch (Exception e) {
                   // Activity rows fall back to the "noimage" drawable on failure, unlike asset
                   // rows.
                   e.printStackTrace();
                   holder.image.setImageResource(R.drawable.noimage);
               }

           }

           if (row.hasField("end_date")) {
               holder.tvEndDate.setText(OEDate.convertToDisplayDate(row.getString("end_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));
           }

           holder.tvRenewal.setText(row.getString("renewal"));

           holder.perform_activity_lyt.setVisibility(View.VISIBLE);
           // The click passes this fragment's beat plan, schedule and visit context. It also
           // passes the row's own partner_type, not the fragment's partner_type field.
           holder.btnActivity.setOnClickListener(new SingleClickListener() {
               @Override
               public void onClicked(View v) throws Exception {
                   PartnerAssetList.clickAction(mContext, row, beatplanid, beatscheduleid, unscheduled_visit, visitID,
                           row.getString("partner_type"));

               }
           });
           holder.pending_lyt.setVisibility(View.GONE);

           // The last-activity section appears only for rows linked to an activity.
           if (row.hasField("activity_id")) {
               holder.activity_lyt.setVisibility(View.VISIBLE);
               holder.last_activity_lyt.setVisibility(View.VISIBLE);
               if (row.hasField("activity_date")) {
                   holder.tvLastActivity.setVisibility(View.VISIBLE);
                   // Unlike the activity date at 503, this value is first converted to local time
                   // before it is formatted.
                   holder.tvLastActivity.setText(OEDate.convertToDisplayDate(OEDate.convertToLocalDate(row.getString("activity_date")),
                           OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));

               } else {
                   holder.tvLastActivity.setVisibility(View.GONE);
               }
               holder.tvCondition.setText(row.getString("condition_id"));
           } else {
               holder.activity_lyt.setVisibility(View.GONE);
               holder.last_activity_lyt.setVisibility(View.GONE);
           }

           // The due section is considered only for deployed or unverified rows that have a
           // next_activity_date.
           if (row.hasField("next_activity_date") && row.hasField("status") && (row.getString("status").equalsIgnoreCase("deployed") || row.getString("status").equalsIgnoreCase("Unverified"))) {
               SimpleDateFormat dateFormat = new SimpleDateFormat();
               dateFormat.applyPattern(OEDate.androidDayFormat);
               // Both dates are parsed with the same day pattern, so each is midnight of its day
               // and only whole days are compared.
               Date startDate = dateFormat.parse(row.getString("next_activity_date"));
               Date endDate = dateFormat.parse(OEDate.getDay());
               holder.tvdueDate.setText(OEDate.convertToDisplayDate(row.getString("next_activity_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));
               holder.next_activity_lyt.setVisibility(View.VISIBLE);
               // A due date after today hides the section. A due date of today or earlier keeps it
               // visible, turns it pink and hides the last-activity block. For example, due
               // tomorrow is hidden, while due today shows in pink.
               if (startDate.getTime() > endDate.getTime()) {
                   holder.next_activity_lyt.setVisibility(View.GONE);
               } else {
                   //If asset due date has passed from next activity
                   holder.txvInspection.setTextColor(getActivity().getResources().getColor(R.color.colorPink));
                   holder.txvdue.setTextColor(getActivity().getResources().getColor(R.color.colorPink));
                   holder.tvdueDate.setTextColor(getActivity().getResources().getColor(R.color.colorPink));
                   holder.btnActivity.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_pink_button));
                   holder.activity_lyt.setVisibility(View.GONE);
               }

           } else {
               holder.next_activity_lyt.setVisibility(View.GONE);
           }

           if (row.hasField("reviewed") &&
                   row.getString("reviewed").equalsIgnoreCase("not_reviewed")) {
               holder.pending_lyt.setVisibility(View.VISIBLE);
           } else {
               holder.pending_lyt.setVisibility(View.GONE);
           }

           holder.pending_lyt.setVisibility(View.GONE);

           // These sections start hidden on every bind; only the status branches below turn one
           // back on.
           holder.decommission_main_lyt.setVisibility(View.GONE);
           holder.new_request_comment_lyt.setVisibility(View.GONE);

           holder.serviceStatusLyt.setVisibility(View.GONE);
           // The branches are activity, service, the request stages (draft to rejected), deployed
           // or unverified, and the three decommission stages. Any other status keeps only the
           // defaults set above.
           if (row.getString("status").equalsIgnoreCase("activity")) {
               holder.perform_activity_lyt.setVisibility(View.GONE);
               holder.viewMoreImgLyt.setVisibility(View.GONE);
               holder.new_request_comment_lyt.setVisibility(View.GONE);
               holder.tvNewAssetComment.setText(row.getString("comments"));
               holder.tvCondition_activity.setText(row.getString("condition_id"));
               holder.tvcomments_activity.setText(row.getString("activity_comments"));
               holder.activity_main_lyt.setVisibility(View.VISIBLE);
               holder.tvAssetCode.setVisibility(View.GONE);
               holder.brand_lyt.setVisibility(View.VISIBLE);
               holder.tvAssetName.setVisibility(View.VISIBLE);
               if (row.hasField("activity_date")) {
                   // The date layout is made visible whether or not an activity date exists.
                   holder.activity_date.setText(OEDate.convertToDisplayDate(row.getString("activity_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));
                   holder.activity_date_lyt.setVisibility(View.VISIBLE);
               } else {
                   holder.activity_date_lyt.setVisibility(View.VISIBLE);
               }

           } else if (row.getString("status").equalsIgnoreCase("service")) {
               holder.perform_activity_lyt.setVisibility(View.GONE);
               holder.viewMoreImgLyt.setVisibility(View.GONE);
               holder.new_request_comment_lyt.setVisibility(View.GONE);
               holder.tvNewAssetComment.setText(row.getString("service_comments"));

               // Service rows reuse the activity layout, with the condition slot showing the
               // service type.
               holder.conditionLabel.setText("Type : ");
               holder.tvCondition_activity.setText(row.getString("service_type"));
               holder.tvcomments_activity.setText(row.getString("service_comments"));
               holder.tvServiceStatus.setText(row.getString("service_status"));
               holder.tvServiceStatus.setAllCaps(true);
               holder.serviceStatusLyt.setVisibility(View.VISIBLE);
               holder.activity_main_lyt.setVisibility(View.VISIBLE);
               holder.tvAssetCode.setVisibility(View.GONE);
               holder.brand_lyt.setVisibility(View.VISIBLE);
               holder.tvAssetName.setVisibility(View.VISIBLE);
               holder.activity_date_lyt.setVisibility(View.GONE);
           } else if (row.getString("status").equalsIgnoreCase("draft") || row.getString("status").equalsIgnoreCase("pending") || row.getString("status").equalsIgnoreCase("approved") ||
                   row.getString("status").equalsIgnoreCase("confirmed") || row.getString("status").equalsIgnoreCase("installation") || row.getString("status").equalsIgnoreCase(
                   "rejected")) {
               // Request-stage rows show the whole title in tvAssetCode and hide the name and
               // brand rows.
               holder.tvAssetCode.setText(assetTitle);
               holder.tvAssetName.setVisibility(View.GONE);
               holder.brand_lyt.setVisibility(View.GONE);
               holder.perform_activity_lyt.setVisibility(View.GONE);
               holder.new_request_comment_lyt.setVisibility(View.VISIBLE);
               holder.activity_date_lyt.setVisibility(View.GONE);
               holder.tvNewAssetComment.setText(row.getString("comments"));
               // The comment label and text are shown only for a non-empty comment.
               if (row.hasField("comments") && !row.getString("comments").equalsIgnoreCase("")) {
                   holder.newReqCommentLabel.setVisibility(View.VISIBLE);
                   holder.tvNewAssetComment.setVisibility(View.VISIBLE);
               } else {
                   holder.newReqCommentLabel.setVisibility(View.GONE);
                   holder.tvNewAssetComment.setVisibility(View.GONE);
               }
               holder.tvAssetCode.setVisibility(View.VISIBLE);
               holder.activity_main_lyt.setVisibility(View.GONE);


               // create_date wins over create_time. The empty text in the last branch keeps a
               // recycled card from showing another row's date.
               if (row.hasField("create_date")) {
                   holder.create_date.setText(OEDate.convertToDisplayDate(row.getString("create_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));
               } else if (row.hasField("create_time")) {
                   holder.create_date.setText(OEDate.convertToDisplayDate(row.getString("create_time"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));
               } else {
                   holder.create_date.setText("");
               }
           } else if (row.getString("status").equalsIgnoreCase("deployed") || row.getString("status").equalsIgnoreCase("unverified")) {
               holder.tvAssetName.setVisibility(View.VISIBLE);
               holder.brand_lyt.setVisibility(View.VISIBLE);
               holder.new_request_comment_lyt.setVisibility(View.GONE);
               holder.activity_date_lyt.setVisibility(View.GONE);
               holder.tvAssetCode.setVisibility(View.VISIBLE);
               holder.activity_main_lyt.setVisibility(View.GONE);
           } else if (row.getString("status").equalsIgnoreCase("decommission_request")) {
               holder.tvAssetName.setVisibility(View.VISIBLE);
               holder.brand_lyt.setVisibility(View.VISIBLE);

               holder.decommission_main_lyt.setVisibility(View.VISIBLE);

               holder.new_request_comment_lyt.setVisibility(View.GONE);
               holder.activity_date_lyt.setVisibility(View.GONE);
               holder.tvAssetCode.setVisibility(View.VISIBLE);
               holder.activity_main_lyt.setVisibility(View.GONE);
               holder.perform_activity_lyt.setVisibility(View.GONE);
               // decommission_raised_on must be present and format to at least six characters, or
               // the outer catch takes over.
               holder.tvDecommissionRaised.setText(OEDate.convertToDisplayDate(row.getString("decommission_raised_on"),
                       OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));

               // The raiser's name comes from ResUsersDB by the many2one id.
               if (row.hasField("decommission_raised_by")) {
                   ResUsersDB resUsersDB = new ResUsersDB(mContext);
                   OEDataRow decommissionRaisedOnRow = resUsersDB.select(row.getM2ORecord("decommission_raised_by").getID());
                   holder.tvDecommissionRaisedOn.setText(decommissionRaisedOnRow.getString("user_name"));
               }

           } else if (row.getString("status").equalsIgnoreCase("decommission_approved")) {
               holder.tvAssetName.setVisibility(View.VISIBLE);
               holder.brand_lyt.setVisibility(View.VISIBLE);

               holder.decommission_main_lyt.setVisibility(View.VISIBLE);

               holder.new_request_comment_lyt.setVisibility(View.GONE);
               holder.activity_date_lyt.setVisibility(View.GONE);
               holder.tvAssetCode.setVisibility(View.VISIBLE);
               holder.activity_main_lyt.setVisibility(View.GONE);
               holder.perform_activity_lyt.setVisibility(View.GONE);

               holder.tvDecommissionRaised.setText(OEDate.convertToDisplayDate(row.getString("decommission_raised_on"),
                       OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));

               if (row.hasField("decommission_raised_by")) {
                   ResUsersDB resUsersDB = new ResUsersDB(mContext);
                   OEDataRow decommissionRaisedOnRow = resUsersDB.select(row.getM2ORecord("decommission_raised_by").getID());
                   holder.tvDecommissionRaisedOn.setText(decommissionRaisedOnRow.getString("user_name"));
               }

           } else if (row.getString("status").equalsIgnoreCase("decommissioned")) {
               holder.tvAssetName.setVisibility(View.VISIBLE);
               holder.brand_lyt.setVisibility(View.VISIBLE);

               holder.decommission_main_lyt.setVisibility(View.VISIBLE);

               holder.new_request_comment_lyt.setVisibility(View.GONE);
               holder.activity_date_lyt.setVisibility(View.GONE);
               holder.tvAssetCode.setVisibility(View.VISIBLE);
               holder.activity_main_lyt.setVisibility(View.GONE);
               holder.perform_activity_lyt.setVisibility(View.GONE);


               holder.tvDecommissionRaised.setText(OEDate.convertToDisplayDate(row.getString("decommission_raised_on"),
                       OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));

               if (row.hasField("decommission_raised_by")) {
                   ResUsersDB resUsersDB = new ResUsersDB(mContext);
                   OEDataRow decommissionRaisedOnRow = resUsersDB.select(row.getM2ORecord("decommission_raised_by").getID());
                   holder.tvDecommissionRaisedOn.setText(decommissionRaisedOnRow.getString("user_name"));
               }

           }


           // Inactive assets get the "inactive" card background.
           if (!row.getBoolean("asset_active")) {
               container_view.setBackgroundColor(getResources().getColor(R.color.inactive));
           }

           boolean showEditbtn = false, showDeployButton = false, showVerifyButton = false
                   , showRaiseDecommission = false, showApproveDecommission = false, showDecommissionAsset = false,
                   showServiceRequestButton = false;
           // Editing is offered for every status except these five. The match ignores case, so
           // "Unverified" also matches "unverified".
           if (!row.getString("status").equalsIgnoreCase("pending") && !row.getString("status").equalsIgnoreCase("decommissioned")
                   && !row.getString("status").equalsIgnoreCase("rejected") && !row.getString("status").equalsIgnoreCase("approved")
                   &&
                   !row.getString("status").equalsIgnoreCase("Unverified")) {
               showEditbtn = true;
           }

           // partner_type picks the family of feature keys: "Project" uses feature_project_*,
           // "Supplier" uses feature_distributor_*, and any other value uses the unprefixed keys.
           // Within each family only the first matching branch sets a flag.
           if (partner_type.equalsIgnoreCase("Project")) {
               if (row.getString("status").equalsIgnoreCase("pending") && ModulesConfig.IsInstalled("feature_project_approve_asset", this.mContext)) {


                   // Pending rows with the approve feature also set showApproveDecommission; no
                   // separate approval flag exists.
                   showApproveDecommission = true;
               } else if (ModulesConfig.IsInstalled("feature_project_deploy_asset", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("approved")) {
                   showDeployButton = true;
               } else if (ModulesConfig.IsInstalled("feature_project_asset_verify", this.mContext) && row.hasField("allow_verification")
                       && row.getBoolean("allow_verification") &&
                       row.hasField("status") && row.getString("status").equalsIgnoreCase("Unverified")) {
                   showVerifyButton = true;
               } else if (ModulesConfig.IsInstalled("feature_project_raise_decommission", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("deployed")) {
                   showRaiseDecommission = true;
               } else if (ModulesConfig.IsInstalled("feature_project_approve_decommission", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("decommission_request")) {
                   showApproveDecommission = true;
               } else if (ModulesConfig.IsInstalled("feature_project_decommission_asset", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("decommission_approved")) {
                   showDecommissionAsset = true;
               }
           } else if (partner_type.equalsIgnoreCase("Supplier")) {
               if (row.getString("status").equalsIgnoreCase("pending") && ModulesConfig.IsInstalled("feature_distributor_approve_asset", this.mContext)) {
                   showApproveDecommission = true;
               } else if (ModulesConfig.IsInstalled("feature_distributor_deploy_asset", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("approved")) {
                   showDeployButton = true;
               } else if (ModulesConfig.IsInstalled("feature_distributor_asset_verify", this.mContext) && row.hasField("allow_verification")
                       && row.getBoolean("allow_verification") &&
                       row.hasField("status") && row.getString("status").equalsIgnoreCase("Unverified")) {
                   showVerifyButton = true;
               } else if (ModulesConfig.IsInstalled("feature_distributor_raise_decommission", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("deployed")) {
                   showRaiseDecommission = true;
               } else if (ModulesConfig.IsInstalled("feature_distributor_approve_decommission", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("decommission_request")) {
                   showApproveDecommission = true;
               } else if (ModulesConfig.IsInstalled("feature_distributor_decommission_asset", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("decommission_approved")) {
                   showDecommissionAsset = true;
               }
           } else {
               if (row.getString("status").equalsIgnoreCase("pending") && ModulesConfig.IsInstalled("feature_approve_asset", this.mContext)) {


                   showApproveDecommission = true;
               } else if (ModulesConfig.IsInstalled("feature_deploy_asset", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("approved")) {
                   showDeployButton = true;
               } else if (ModulesConfig.IsInstalled("feature_asset_verify", this.mContext) && row.hasField("allow_verification")
                       && row.getBoolean("allow_verification") &&
                       row.hasField("status") && row.getString("status").equalsIgnoreCase("Unverified")) {
                   showVerifyButton = true;
               } else if (ModulesConfig.IsInstalled("feature_raise_decommission", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("deployed")) {
                   showRaiseDecommission = true;
               } else if (ModulesConfig.IsInstalled("feature_approve_decommission", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("decommission_request")) {
                   showApproveDecommission = true;
               } else if (ModulesConfig.IsInstalled("feature_decommission_asset", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("decommission_approved")) {
                   showDecommissionAsset = true;
               }
           }
           // Quotes in the status are doubled so the value stays inside the SQL string literal
           if (ModulesConfig.IsInstalled("feature_raise_asset_service_request", this.mContext) &&
                   new ServiceTypesDB(mContext).selectRaw("id in (select service_type_id from asset_master_service_types_rel where status = '" +
                           row.getString("status").replace("'", "''") + "' and asset_id = " + row.getInt("asset_id") + ")").size() > 0) {
               // Set only when at least one service type is linked to this asset for the row's
               // current status.
               showServiceRequestButton = true;
           }



           // Any single available action is enough to offer the activity button.
           boolean showActBtnn = showEditbtn || showDeployButton || showVerifyButton || showRaiseDecommission || showDecommissionAsset || showApproveDecommission || showServiceRequestButton;

           if (allowActivity && showActBtnn) {
               holder.btnActivity.setVisibility(View.VISIBLE);
           } else {
               holder.btnActivity.setVisibility(View.GONE);
           }

           // Competitor assets get no activity actions at all. This runs last so it overrides
           // every visibility set above.
           if (row.hasField("is_competitor") && row.getBoolean("is_competitor")) {
               holder.activity_lyt.setVisibility(View.GONE);
               holder.btnActivity.setVisibility(View.GONE);
               holder.activity_main_lyt.setVisibility(View.GONE);
               holder.perform_activity_lyt.setVisibility(View.GONE);
           }



       } catch (Exception ex) {
           // Every row that fails to bind opens its own alert, so several bad rows give several
           // dialogs.
           ex.printStackTrace();
           BaseFragment.ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");

       }
       // After a failure the view is returned partly bound, with whatever was set before the
       // exception.
       return v;
   }
}

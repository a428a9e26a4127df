/*
 * Shows a list of planogram checkpoints and lets the user record a merchandising check for each
 * one. Each bound row looks up its merchandise record for the current master id. If a record
 * exists, the row shows adherence, reason and the before and after photos linked to it. If not,
 * the row shows a button that opens `performMerchPopup`, a staged form whose step is tracked in
 * `stageCount`. Photos come back through a result listener registered on the main activity and
 * land in the adapter fields `beforeImage` or `afterImage`, depending on the `before` flag set
 * when capture starts. Finishing the form calls `createMerchandise`, which writes the merchandise
 * row and then one image row in `ShelfAnalysisDB` that points back to it, and sends a broadcast.
 */
package com.renroza.salesdiary.merchandise;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.base.widgets.TouchImageView;
import com.renroza.salesdiary.expensetracker.SaleExpenseService;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * The photo bitmaps and the `before` flag live on the adapter, not on a popup, so every popup
 * opened from this adapter reads and writes the same fields; `performMerchPopup` clears the
 * bitmaps each time it opens.
 */
public class PlanogramAdapter extends RecyclerView.Adapter< RecyclerView.ViewHolder> {
    Context mContext;
    List<OEDataRow> planogramList;
    /**
     * These hold the cropped photos taken in the open popup. The result listener sets them, the
     * submit stages check them, and `createMerchandise` encodes them. Null means no photo has been
     * taken yet for that slot.
     */
    Bitmap beforeImage,afterImage;
    int retailerID;
    /**
     * Limits the lookup of existing merchandise rows to one master and is written onto each new
     * row. When it is above zero, unrecorded checkpoints hide their perform button.
     */
    long merchMasterID;
    /**
     * Picks which slot the next crop result fills: true fills `beforeImage`, false fills
     * `afterImage`. The two photo buttons set it just before they start capture.
     */
    boolean before = true;

    public PlanogramAdapter(Context context, List<OEDataRow> planogramList, int retailerID, long merchMasterID) {
        mContext = context;
        this.planogramList = planogramList;
        this.retailerID = retailerID;
        this.merchMasterID= merchMasterID;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position returns the same type, so `onCreateViewHolder` always inflates the one
        // checkpoint layout.
        return   1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // `attachToRoot` is false because RecyclerView attaches the item view itself.
        v = inflater.inflate(R.layout.planogram_list_item, parent, false);
        holder = new VHItem(v, viewType);
        return holder;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,final int position) {
        // Any exception during binding, whether from a database read or a JSON field, is printed
        // and the row is left as far as it was bound.
        try {

        final OEDataRow currentItem = planogramList.get(position);

        ((VHItem) holder).tvCheckpoint_name.setText(OEDataRow.capitalizeEveryWord(currentItem.getString("name")));
        ((VHItem) holder).tvCheckpoint_type.setText(currentItem.getString("type").toUpperCase());

        MerchandiseDB merchandiseDB = new MerchandiseDB(mContext);
        // Finds this checkpoint's merchandise row within the current master. If several match,
        // only the first one is shown.
        List<OEDataRow> merchandise = merchandiseDB.selectRaw("master_id = " + merchMasterID +" and planogram_id = "+ currentItem.getInt("id"));

        // A found row means the check is recorded, so its details are shown. Otherwise the row
        // offers to perform the check.
        if(merchandise.size() > 0){
            final OEDataRow merch = merchandise.get(0);

            ((VHItem) holder).date.setText(OEDate.getDisplayDateTime(merch.getString("action_time")));
            ((VHItem) holder).performMerchandise.setVisibility(View.GONE);
            ((VHItem) holder).checkPointDetailsLayout.setVisibility(View.VISIBLE);

            // A row that has no `adherence` field is shown as not adherent.
            if(merch.hasField("adherence") && merch.getBoolean("adherence")){
                ((VHItem) holder).adherence.setText("ADHERENT");
                ((VHItem) holder).adherence.setBackground(mContext.getResources().getDrawable(R.drawable.green_rounded));
                ((VHItem) holder).nonAdherentReasonLayout.setVisibility(View.GONE);
               }
            else {
                ((VHItem) holder).adherence.setText("NOT ADHERENT");
                ((VHItem) holder).adherence.setBackground(mContext.getResources().getDrawable(R.drawable.red_rounded));
                ((VHItem) holder).nonAdherentReasonLayout.setVisibility(View.VISIBLE);

                ((VHItem) holder).reasonValue.setText(""); ((VHItem) holder).reasonComments.setText("");
                // With no `config_json`, the reason block is hidden even though the row is not
                // adherent.
                if(merch.hasField("config_json")){
                    JSONObject configJson = merch.getJSON("config_json");
                    if(configJson != null){
                    if(configJson.has("reason"))(((VHItem) holder).reasonValue).setText(configJson.getString("reason")) ;
                    if(configJson.has("comments")) ((VHItem) holder).reasonComments.setText(configJson.getString("comments"));
                }} else { ((VHItem) holder).nonAdherentReasonLayout.setVisibility(View.GONE); }
            }

            ShelfAnalysisDB shelfAnalysisDB = new ShelfAnalysisDB(mContext);
            // Images are found by the merchandise row id plus the `retail_merchandise` model, the
            // same pair that `uploadRetailerGallery` writes.
            List<OEDataRow> merchandisingImages = shelfAnalysisDB.selectRaw("rel_id = " + merch.getInt("id") +" and rel_model ='retail_merchandise'");
            if(merchandisingImages.size() >0){
                final OEDataRow image = merchandisingImages.get(0);

                // These layout params are used only when an image is fetched lazily and are handed
                // to `LazyLoad`.
                LinearLayout.LayoutParams lvp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lvp.setMargins(6, 0, 6, 6);
                lvp.gravity = Gravity.CENTER;

                // Each photo slot has three cases. Base64 data stored locally is decoded at once.
                // A synced row without local data is fetched by `LazyLoad` for the named field.
                // Anything else hides the slot.
                if(image.hasField("datas")) {
                    ((VHItem) holder).beforeImageLayout.setVisibility(View.VISIBLE);

                    String encodedImage = image.getString("datas");
                    Bitmap bitmap = Base64Helper.getBitmapImage(mContext, encodedImage);

                    (((VHItem) holder).beforeImage).setImageBitmap(bitmap);
                }
                else if( image.hasField("sync_status") && image.getInt("sync_status") == OEDatabase.SYNC_STATUS.SYNCED.ordinal())
                {
                    new MerchandiseDB.LazyLoad(mContext,((VHItem) holder).beforeImage, ((VHItem) holder).beforeImageLayout,lvp, image,
                            "datas").execute();
                }
                else {
                    ((VHItem) holder).beforeImageLayout.setVisibility(View.GONE);
                }

                // This is the same three-way choice as for the before photo, applied to the
                // `after_datas` field.
                if(image.hasField("after_datas")) {
                    ((VHItem) holder).afterImageLayout.setVisibility(View.VISIBLE);

                    String encodedImage = image.getString("after_datas");
                    Bitmap bitmap = Base64Helper.getBitmapImage(mContext, encodedImage);

                    (((VHItem) holder).afterImage).setImageBitmap(bitmap);
                }
                else if( image.hasField("sync_status") && image.getInt("sync_status") == OEDatabase.SYNC_STATUS.SYNCED.ordinal())
                {
                    new MerchandiseDB.LazyLoad(mContext,((VHItem) holder).afterImage, ((VHItem) holder).afterImageLayout,lvp, image,
                            "after_datas").execute();
                }
                else {
                    ((VHItem) holder).afterImageLayout.setVisibility(View.GONE);
                }

                (((VHItem) holder).beforeImage).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFullImagePopup(mContext, image.getString("datas"), image);
                    }
                });

                (((VHItem) holder).afterImage).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFullImagePopup(mContext, image.getString("after_datas"), image);
                    }
                });
            }
            else { ((VHItem) holder).beforeImageLayout.setVisibility(View.GONE); ((VHItem) holder).afterImageLayout.setVisibility(View.GONE); }
        } else {
            // The perform button is hidden for unrecorded checkpoints when a master id is set, and
            // shown when it is zero or less.
            if(merchMasterID > 0) {
                ((VHItem) holder).performMerchandise.setVisibility(View.GONE);
            } else { ((VHItem) holder).performMerchandise.setVisibility(View.VISIBLE); }
            ((VHItem) holder).checkPointDetailsLayout.setVisibility(View.GONE);
            (((VHItem) holder).performMerchandise).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Checked exceptions from building the popup are rethrown unchecked,
                        // because `onClick` cannot declare them.
                        performMerchPopup(mContext, currentItem, retailerID, merchMasterID);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }

        } catch (Exception ex){ ex.printStackTrace(); }
    }

    @Override
    public int getItemCount() {
        return planogramList.size();
    }

    /**
     * When a list already exists, its contents are replaced in place, so the list object given to
     * the constructor stays the one the adapter reads. The context is swapped too, and later
     * database calls use it.
     */
    public void setData(Context context, List<OEDataRow> planogramList) {
        mContext = context;
        if(this.planogramList != null){
            this.planogramList.clear();
            this.planogramList.addAll(planogramList);
        } else
            this.planogramList = planogramList;
        // Rebinds every row, so each one queries the database again for its merchandise state.
        notifyDataSetChanged();
    }

    /**
     * One-element arrays let the anonymous listeners below change the stage, the reason id and the
     * reason text. Those are shared by the radio groups, the spinner and the submit button.
     */
    public void performMerchPopup(final Context context, final OEDataRow row, final int retailerId, final long merchMasterId) throws Exception {
    // Holds the current stage from 1 to 4. The submit listener branches on it, and the adherence
    // radio moves it up or down by one.
    final int[] stageCount = {1};
    final int[] reason_id = {0};
    final String[] reason_value = {""};
    // The photos are reset so that a photo from an earlier popup cannot pass the stage 2 or stage
    // 4 checks.
    beforeImage = null; afterImage = null;
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View layout = inflater.inflate(R.layout.perform_merch_popup, null);
    final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // Clears the dimming that was applied when the popup was shown.
            new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
        }
    });

    final ImageView beforeImageview = layout.findViewById(R.id.beforeImageview);
    final ImageView afterImageview = layout.findViewById(R.id.afterImageView);
    final LinearLayout beforeImageLayout = layout.findViewById(R.id.addBeforePhotoButton);
    final LinearLayout afterImageLayout = layout.findViewById(R.id.addAfterPhotoButton);
    final LinearLayout adherentReasonLayout = layout.findViewById(R.id.adherentReasonLayout);
    final RelativeLayout afterPhotoLayout = layout.findViewById(R.id.afterPhotoLayout);
    final TextView submit = (TextView) layout.findViewById(R.id.submit);
    final TextView cancel = (TextView) layout.findViewById(R.id.cancel);
    final ImageView planogramImage = (ImageView) layout.findViewById(R.id.planogramImage);
    final RadioGroup adheranceGroup = layout.findViewById(R.id.adheranceGroup);
    final RadioGroup fixableGroup = layout.findViewById(R.id.fixableGroup);
    final RadioButton yes = layout.findViewById(R.id.yes);
    final RadioButton no = layout.findViewById(R.id.no);
    final RadioButton fixable = layout.findViewById(R.id.fixable);
    final RadioButton notFixable = layout.findViewById(R.id.notFixable);
    final LinearLayout stage1 = layout.findViewById(R.id.stage1);
    final RelativeLayout stage2 = layout.findViewById(R.id.stage2);
    final LinearLayout stage3 = layout.findViewById(R.id.stage3);
    final LinearLayout stage4 = layout.findViewById(R.id.stage4);
    final EditText reasonComments = layout.findViewById(R.id.reasonComments);

    final ModifiedSearchableSpinner reasons = (ModifiedSearchableSpinner) layout.findViewById(R.id.adherence_reason);

    // set stages visibility
    stage1.setVisibility(View.VISIBLE);
    stage2.setVisibility(View.GONE);
    stage3.setVisibility(View.GONE);
    stage4.setVisibility(View.GONE);
    submit.setText("Next");

    // A PDF planogram shows a fixed icon. Any other file type is drawn by
    // `PlanogramDB.DisplayImage` from the row.
    if(row.hasField("file_type") && row.getString("file_type").equalsIgnoreCase("pdf")) {
        planogramImage.setImageResource(R.drawable.pdf_icon);
    } else
        PlanogramDB.DisplayImage(mContext, planogramImage, row);

    planogramImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tapping a PDF opens it in an external viewer. Tapping any other type opens the
            // in-app zoomable popup.
            if(row.hasField("file_type") && row.getString("file_type").equalsIgnoreCase("pdf")) {
                // This is an array so that the background callback can store the downloaded file
                // name into it.
                final String[] imagePath = {row.getString("file_local")};
                 // An empty `file_local` means the PDF is not stored on the device yet. It is
                 // downloaded, its local name is saved on the planogram row, and then it is
                 // opened.
                 if(imagePath[0].equalsIgnoreCase("")){
                        try {
                        final PlanogramDB planogramDB = new PlanogramDB(mContext);

                        // The first callable downloads the file and saves the local name. The
                        // second one reads the row again by id to get that name, and opens the
                        // file only if the name is no longer empty.
                        BaseFragment.PerformBackGroundTask(mContext, "Fetching Template Image", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                String local = FileHelper.downloadFile(mContext,planogramDB, row.getString("file_path"), row.getString("file_type"));

                                OEValues value = new OEValues();
                                value.put("file_local",local);
                                planogramDB.update(value,row.getInt("id"));
                                return null;
                            }
                        },new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                OEDataRow row1 = planogramDB.select(row.getInt("id"));
                                imagePath[0] = row1.getString("file_local");

                                if(!imagePath[0].equalsIgnoreCase("")) {
                                    try {
                                        // Local planogram files are resolved under the app's
                                        // external files folder `salesdiary`, using the stored
                                        // file name.
                                        File pdfFile = new File(((mContext.getExternalFilesDir("salesdiary")) + "/" + imagePath[0]));
                                        startViewIntent(pdfFile, "application/pdf");
                                    } catch (ActivityNotFoundException ex) {
                                        SaleExpenseService.aLog.error(ex);
                                        BaseFragment.ShowAlertDialog(mContext, "PDF viewer not found.", "Kindly install a PDF viewer and try again.");
                                    }catch (Exception ex){
                                        SaleExpenseService.aLog.error(ex);
                                    }
                                }
                                return null;
                            }
                        });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                     try {
                         // The file is already local, so it opens directly, built from the same
                         // folder and file name as after a download.
                         File pdfFile = new File(((mContext.getExternalFilesDir("salesdiary")) + "/" + imagePath[0]));
                         startViewIntent(pdfFile, "application/pdf");
                     } catch (ActivityNotFoundException ex) {
                         SaleExpenseService.aLog.error(ex);
                         BaseFragment.ShowAlertDialog(mContext, "PDF viewer not found.", "Kindly install a PDF viewer and try again.");
                     }catch (Exception ex){
                         SaleExpenseService.aLog.error(ex);
                     }
            }
        } else {
                // Non-PDF types pass the local file name, which the popup tries as a file path
                // first.
                showFullImagePopup(mContext, row.getString("file_local"), row);
            }
        }
    });

    // Checking yes marks the row adherent, hides the reason block, raises the stage by one and
    // resets any reason and comment. Checking no lowers the stage by one and shows the reason
    // block, so toggling yes then no returns the stage to where it was.
    adheranceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup adheranceGroup, int checkedId) {

            if (yes.getId() == checkedId) {
                row.put("adherence",true);
                adherentReasonLayout.setVisibility(View.GONE);
                stageCount[0] = stageCount[0]+1;
                submit.setText("FINISH");
                reason_id[0] = 0; reason_value[0]= "";
                // Going back to index 0 selects the "Select reason" placeholder again, so a reason
                // picked before yes is not kept.
                reasons.setSelection(0);
                reasonComments.setText("");
            } else if (no.getId() == checkedId){
                stageCount[0] = stageCount[0]-1;
                submit.setText("NEXT");
                row.put("adherence",false);
                adherentReasonLayout.setVisibility(View.VISIBLE);
            }
        }

    });

    // Records whether the problem can be fixed on the spot. The after-photo area is shown only for
    // fixable, which is the case where stage 4 asks for an after photo.
    fixableGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup adheranceGroup, int checkedId) {

            if (fixable.getId() == checkedId) {
                row.put("fixable",true);
                afterPhotoLayout.setVisibility(View.VISIBLE);
            } else if (notFixable.getId() == checkedId){
                row.put("fixable",false);
                afterPhotoLayout.setVisibility(View.GONE);
            }
        }

    });

    // `before` is set before capture starts, so the shared result listener knows which slot to
    // fill when the crop returns.
    beforeImageLayout.setOnClickListener(new SingleClickListener() {

        @Override
        public void onClicked(View v) throws Exception {
            before = true;
            FileHelper.imageCaptureIntent(mContext);
        }
    });

    afterImageLayout.setOnClickListener(new SingleClickListener() {

        @Override
        public void onClicked(View v) throws Exception {
            before = false;
            FileHelper.imageCaptureIntent(mContext);
        }
    });

    // Adherence Reasons
    final List<SpinnerObject> reasonList = new ArrayList<>();
    // The placeholder takes index 0 with id 0, so a `reason_id` of zero or less means no real
    // reason is picked. Spinner index `i` maps straight into `reasonList`, because the adapter
    // wraps this same list.
    reasonList.add(new SpinnerObject(0, "Select reason"));
    MerchandiseReasonsDB merchandiseReasonsDB = new MerchandiseReasonsDB(mContext);
    reasonList.addAll(merchandiseReasonsDB.SelectSpinnerData());
    ArrayAdapter<SpinnerObject> reasonArrayAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, reasonList);
    reasons.setAdapter(reasonArrayAdapter);

    reasons.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // The spinner item id is cast to `int`, the type kept in `reason_id` and passed to
            // `createMerchandise`.
            reason_id[0] = (int) reasonList.get(i).getId();
            reason_value[0] = reasonList.get(i).getValue();
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {}
    });

    // One handler drives the whole form: each press checks the current stage, checks that stage's
    // requirement, and either moves on or shows a toast.
    View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Stage 1 has no requirement, so it always moves on to the photo stage.
                if(stageCount[0] == 1 ){
                    stageCount[0] = stageCount[0]+1;
                    stage1.setVisibility(View.GONE);
                    stage2.setVisibility(View.VISIBLE);
                    stage3.setVisibility(View.GONE);
                    stage4.setVisibility(View.GONE);

                } else if(stageCount[0] == 2){
                    // Leaving the photo stage needs a before photo. The row is then marked
                    // adherent by default until the adherence radio changes it.
                    if(beforeImage != null) {
                        stageCount[0] = stageCount[0] + 1;
                        stage1.setVisibility(View.GONE);
                        stage2.setVisibility(View.GONE);
                        stage3.setVisibility(View.VISIBLE);
                        stage4.setVisibility(View.GONE);
                        stageCount[0] = stageCount[0]+1;
                        submit.setText("FINISH");
                        row.put("adherence", true);
                    }
                     else {
                        Toast.makeText(context, "Upload Image before proceeding..", Toast.LENGTH_SHORT).show();
                    }

                } else if (stageCount[0] == 3) {
                    Boolean isReasonSelected;
                      // A reason is required only when no is checked. For example, with no checked
                      // and the placeholder still selected, `reason_id` is 0, so the toast shows
                      // and the stage stays the same. If neither radio is checked, the check
                      // passes.
                      if(adheranceGroup.getCheckedRadioButtonId() == no.getId() && reason_id[0] <= 0){
                        isReasonSelected = false;
                     } else {
                        isReasonSelected = true;
                     }

                    if(isReasonSelected) {
                        stageCount[0] = stageCount[0]+1;
                        stage1.setVisibility(View.GONE);
                        stage2.setVisibility(View.GONE);
                        stage3.setVisibility(View.GONE);
                        stage4.setVisibility(View.VISIBLE);
                        submit.setText("FINISH");
                        // Fixable defaults to true when stage 4 opens. The fixable radio group can
                        // overwrite it.
                        row.put("fixable",true);
                    } else {
                        Toast.makeText(context, "Please select a Reason.", Toast.LENGTH_SHORT).show();
                    }
                } else if (stageCount[0] == 4){
                    Boolean isImageCaptured = true;
                    // An after photo is required only when the row is marked fixable. If the field
                    // is absent or false, the check passes.
                    if(row.hasField("fixable")) {
                        if (row.getBoolean("fixable") && afterImage == null) {
                            isImageCaptured = false;
                        } else { isImageCaptured = true; }
                    }

                    if(isImageCaptured) {
                        // Yes saves the record, sends the broadcast and closes both the dialog and
                        // the popup. No closes both without saving anything.
                        BaseFragment.ShowAlertDialog(mContext,"Complete?", "Are you sure you want to complete the merchandising for this check point?",
                                "Yes", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                try {
                                    createMerchandise(mContext, row, reason_id[0], reason_value[0], reasonComments.getText().toString());

                                    // The package is set on the broadcast so it is delivered only
                                    // to receivers in this app. The `merch_created` status tells
                                    // them a record was added.
                                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    intent.setPackage(mContext.getPackageName());
                                    intent.putExtra("status", "merch_created");
                                    mContext.sendBroadcast(intent);

                                    sweetAlertDialog.dismiss();
                                    popup.dismiss();
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        },"No", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                popup.dismiss();
                            }
                        });
                    } else {
                        Toast.makeText(context, "Kindly upload the checkpoint image after fixing..", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }};

    submit.setOnClickListener(submitListener);

    cancel.setOnClickListener(new SingleClickListener() {
        @Override
        public void onClicked(View v) {
            popup.dismiss();
            new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
        }
    });



    // Results from capture and crop arrive through this listener on the main activity. It writes
    // into the adapter's photo fields and into this popup's image views.
    AppScope scope = new AppScope(mContext);
    scope.main().setResponseListener(new ResponseListener() {
        @Override
        public void ResultResponse(int requestCode, int resultCode, Intent data) throws Exception {
            // A gallery pick or camera result starts a crop. The crop result is decoded by
            // `CameraHelper.handleCrop` with 360 and stored in the slot chosen by `before`. Any
            // result that is not OK shows a toast.
            if (resultCode == Activity.RESULT_OK) {
                int IMG_CROP = 2;
                int PICK_FROM_GALLERY = 9162;
                int CAMERA_REQUEST = 1;
                int REQUEST_CROP = 69;
                int CROP_ERROR = 404;

                if (requestCode == PICK_FROM_GALLERY) {
                    CameraHelper.beginCrop(mContext, data.getData(), IMG_CROP);
                } else if (requestCode == CAMERA_REQUEST) {
                    // The camera result is read from the local file `temp.jpg` instead of from the
                    // intent. If that file is missing, a toast is shown and no crop starts.
                    File imageFile = FileHelper.getLocalFile(mContext, "temp.jpg");
                    if (imageFile.exists()) {
                        Uri fileUri = Uri.fromFile(imageFile);
                        CameraHelper.beginCrop(mContext, fileUri, IMG_CROP);
                    } else {
                        Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                    }
                }
                else if (requestCode == REQUEST_CROP) {
                    Bitmap bitmap = CameraHelper.handleCrop(data, 360);
                    if (bitmap != null) {

                        if(before){
                            beforeImage = bitmap;
                            beforeImageview.setImageBitmap(beforeImage);
                            beforeImageview.setVisibility(View.VISIBLE);
                        } else{
                            afterImage = bitmap;
                            afterImageview.setImageBitmap(afterImage);
                            afterImageview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                    }

                } else if (requestCode == CROP_ERROR) {
                    Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(mContext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
            }

        }
    });



    // A focusable popup receives touch and back-key input. Foreground alpha 220 dims the main
    // frame behind it, and both dismiss paths set it back to 0.
    popup.setFocusable(true);
    new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);

        // `post` queues the show call on the drawer layout's message queue, so the popup is shown
        // from the main thread once that view can handle it.
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popup.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Builds the merchandise values, then checks for an existing row with the same planogram,
     * retailer, salesman and master. If one exists, only a toast is shown and nothing is written.
     */
    private void createMerchandise(Context context,OEDataRow row, int reasonID, String reasonValue, String comments) throws Exception {
        OEValues merchandise = new OEValues();
        // The period id comes from `JcPeriodDB.getMonthPeriodId` for the current context.
        merchandise.put("period_id", JcPeriodDB.getMonthPeriodId(context));
        merchandise.put("planogram_id", row.getInt("id"));
        merchandise.put("partner_id", retailerID);
        merchandise.put("salesman_id", OEUser.current(context).getUserId());
        // This reads the adherence value set by stage 2 or by the adherence radio.
        merchandise.put("adherence", row.getBoolean("adherence"));
        merchandise.put("reason_id", reasonID);
        merchandise.put("comments", reasonValue);
        merchandise.put("action_time", OEDate.getLocalDateTime());
        merchandise.put("active", true);

        // The reason and comments are kept in `config_json`, which is where `onBindViewHolder`
        // reads them back for non-adherent rows.
        JSONObject configJson = new JSONObject();
        configJson.put("start_time",OEDate.getLocalDateTime());
        if(row.hasField("fixable")) configJson.put("fixable",row.getBoolean("fixable"));
        // Empty reason or comment strings are left out, so a recorded row shows blank reason
        // fields for them.
        if(!reasonValue.equalsIgnoreCase("")) configJson.put("reason", reasonValue);
        if(!comments.equalsIgnoreCase("")) configJson.put("comments", comments);

        merchandise.put("config_json", configJson);

        merchandise.put("master_id", merchMasterID);

        MerchandiseDB merchandiseDB = new MerchandiseDB(context);
        List<OEDataRow> merch = merchandiseDB.selectRaw("planogram_id = "+ row.getInt("id") +
                " and partner_id = " + retailerID +
                " and salesman_id = " + OEUser.current(context).getUserId()+
                " and master_id = " + merchMasterID);
        if(merch.size() >0) Toast.makeText(context, "Merchandise record exisits.", Toast.LENGTH_SHORT).show();
        else {
            // The new row id becomes `rel_id` on the image row, which is how the bound row later
            // finds its photos.
            long id = merchandiseDB.create(merchandise);
            // A missing photo becomes an empty string, and `uploadRetailerGallery` then leaves
            // that field off the image row.
            String beforeImageString = beforeImage != null? getEncoded64ImageStringFromBitmap(beforeImage) : "";
            String afterImageString = afterImage != null? getEncoded64ImageStringFromBitmap(afterImage) : "";

            // Both photos go into one image row, whose `rel_field` is `before`.
            uploadRetailerGallery(context,beforeImageString,afterImageString,"planogram",retailerID,"before",id);
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 70 and Base64-encodes it with `NO_WRAP`, which
     * gives a single line with no line breaks. `Base64Helper` decodes this text when a row is
     * bound.
     */
    public static String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        byte[] byteFormat = stream.toByteArray();
        return Base64.encodeToString(byteFormat, Base64.NO_WRAP);
    }

    /**
     * Writes one shelf-analysis row holding both photos and linked to the merchandise row. Its
     * name is the type and today's date joined by a hyphen, for example `planogram-` followed by
     * the date.
     */
    private static void uploadRetailerGallery(Context context, String before, String after, String typ,long retailerID, String relField, long relID) throws Exception {
        OEValues shelf_analysis = new OEValues();

        shelf_analysis.put("partner_id", retailerID);
        // An empty string skips the field. The bound row then sees no `datas` or `after_datas` and
        // falls back to lazy loading or to hiding that slot.
        if(!before.equalsIgnoreCase("")) shelf_analysis.put("datas", before);
        if(!after.equalsIgnoreCase("")) shelf_analysis.put("after_datas", after);
        shelf_analysis.put("name", typ  + "-" + OEDate.getDate());
        shelf_analysis.put("create_date", OEDate.getDate());
        shelf_analysis.put("visibility", "");
        shelf_analysis.put("categ_id", 0);
        shelf_analysis.put("image_type", typ);

        // `rel_id` and `rel_model` here must match the query in `onBindViewHolder`, or the photos
        // would not be found for the row.
        shelf_analysis.put("rel_id", relID);
        shelf_analysis.put("rel_model", "retail_merchandise");
        shelf_analysis.put("rel_field", relField);

        shelf_analysis.put("comment", "Planogram Image");

        ShelfAnalysisDB shelfAnalysisDB = new ShelfAnalysisDB(context);
        shelfAnalysisDB.create(shelf_analysis);
    }

    /**
     * Looks up each checkpoint row's views once, so binding only sets their text, images and
     * visibility.
     */
    public class VHItem extends RecyclerView.ViewHolder {

        private TextView tvCheckpoint_name;
        private TextView tvCheckpoint_type;
        private TextView performMerchandise;

        private TextView adherence;
        private TextView date;

        RelativeLayout checkPointDetailsLayout;
        LinearLayout nonAdherentReasonLayout,beforeImageLayout, afterImageLayout;
        ImageView beforeImage,afterImage;
        private TextView reasonComments;
        private TextView reasonValue;


        public VHItem(View itemView, int viewType) {
            super(itemView);

            tvCheckpoint_name = (TextView) itemView.findViewById(R.id.tvCheckpoint_name);
            tvCheckpoint_type = (TextView) itemView.findViewById(R.id.tvCheckpoint_type);
            performMerchandise = (TextView) itemView.findViewById(R.id.performMerchandise);
            adherence = (TextView) itemView.findViewById(R.id.adherence);
            date = (TextView) itemView.findViewById(R.id.date);
            checkPointDetailsLayout = (RelativeLayout) itemView.findViewById(R.id.checkPointDetailsLayout);
            nonAdherentReasonLayout = (LinearLayout) itemView.findViewById(R.id.nonAdherentReasonLayout);
            beforeImageLayout = (LinearLayout) itemView.findViewById(R.id.beforeImageLayout);
            afterImageLayout = (LinearLayout) itemView.findViewById(R.id.afterImageLayout);
            beforeImage = (ImageView) itemView.findViewById(R.id.beforeImage);
            afterImage = (ImageView) itemView.findViewById(R.id.afterImage);
            reasonComments = (TextView) itemView.findViewById(R.id.reasonComments);
            reasonValue = (TextView) itemView.findViewById(R.id.reasonValue);
        }
    }

    /**
     * Shows an image full screen in a zoomable view. The URI is set first from the external-files
     * path. It is then replaced by a Base64 decode of the same string, and if that decode gives
     * null, `PlanogramDB.DisplayImage` draws from the row.
     */
    public void showFullImagePopup(final Context ctx, String localPath, OEDataRow row) {

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.notification_detail, null);
        final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        TouchImageView notificationImage = (TouchImageView) layout.findViewById(R.id.notification_img);

        notificationImage.setImageURI(Uri.parse(((new File((ctx.getExternalFilesDir("salesdiary")) + "/" + localPath)).toString())));
        Bitmap bitmap = Base64Helper.getBitmapImage(mContext, localPath);

        notificationImage.setImageBitmap(bitmap);

        if(bitmap == null)  PlanogramDB.DisplayImage(mContext, notificationImage, row);

        popup.setFocusable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // The same dimming and delayed show as the merchandise popup, cleared again when this
        // popup is dismissed.
        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
        new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popup.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Wraps the file in a `FileProvider` content URI under the authority package name plus
     * `.provider`, and grants the viewer read access. Any failure to start the viewer is logged
     * and shown as an alert.
     */
    private void startViewIntent(File file, String type) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority string must match a provider declared for this package, or
            // `getUriForFile` throws and the alert is shown.
            intent.setDataAndType(FileProvider.getUriForFile(mContext,mContext.getPackageName() + ".provider",file), type);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(intent);
        } catch (Exception ex) {
            SaleExpenseService.aLog.error(ex);
            BaseFragment.ShowAlertDialog(mContext, "Opps!", "Failed to open file... Contact support team.");
        }
    }
}

/*
 * Shows a tabbed page of planogram checkpoints for one partner visit and records merchandising
 * audits against them. CreateListItemView draws each checkpoint and uses FetchMerchandiseData to
 * find any audit already saved under the current beat activity. Tapping a checkpoint with no audit
 * starts two popups in turn. showAdherencePopup collects pass or fail with a reason, then
 * showCompanyMerchandisePopup collects a photo, shares, SKU figures and the display level and
 * calls SaveMerchandiseActivity. Audited rows can add competitor records through
 * showCompetitorPopup and SaveCompetitorActivity. The field activity_mid ties all saves of a visit
 * together, and each save broadcasts a status that raiseSyncFinish answers by refreshing the
 * pages.
 */
package com.renroza.salesdiary.merchandise;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.master.CompetitorDB;
import com.renroza.salesdiary.stocks.TerritoryProductStockList;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

public class MerchandiseTabFragment extends BaseTabLayoutFragment {
    /**
     * Cropped photo from the company merchandise popup. It is reset to null each time that popup
     * opens and passed to SaveMerchandiseActivity, which stores it only when it is non-null.
     */
    Bitmap image_before;
    /**
     * The three popups are rebuilt on every open. The back-press callback dismisses them through
     * these fields, guarded by the matching Shown flags.
     */
    PopupWindow companyMerchandisePopup, competitorPopup, adherencePopup;
    /**
     * Read from the arguments in onCreate and stays 0 when the key is absent. It is written into
     * every merchandise record and passed to CreateBeatActivity.
     */
    int partner_id;
    PlanogramDB planogramDB;
    Bundle arguments;
    /**
     * Mid of the beat activity that groups this visit's merchandise records. While it is empty,
     * FetchMerchandiseData finds nothing. The first save creates an activity and stores its mid
     * here, so later saves and lookups share that activity.
     */
    String activity_mid = "";

    /**
     * When above 0, PageLoadCompleteCallback moves the pager to the page whose name matches this
     * planogram's name.
     */
    int planogram_id = 0;
    /**
     * Working state of the adherence popup: reason_id is the chosen non-adherence reason, with 0
     * meaning none, and adherence is the Yes/No choice. Both are reset each time the popup opens
     * and are handed on as parameters when OK is pressed.
     */
    int reason_id = 0;
    boolean adherence = true;
    /**
     * Checked when a crop result arrives. Only "before" leads to storing the bitmap, and the photo
     * button sets exactly that value before starting image selection.
     */
    String image_type = "before";
    private boolean edit_mode = false;
    private int beat_plan_id = 0;
    private int beat_schedule_id = 0;
    /**
     * Defaults to true when the arguments omit it. Like beat_plan_id, beat_schedule_id and
     * visitID, it is only passed on to CreateBeatActivity when a new activity is created.
     */
    boolean unscheduled_visit;
    int visitID;
    /**
     * Each flag is set true inside the posted Runnable that actually shows its popup and set false
     * by that popup's dismiss listener, so the flags follow what is on screen for the back-press
     * callback.
     */
    boolean companyMerchandisePopupShown = false;
    boolean competitorPopupShown = false;
    boolean adherencePopupShown = false;
    private LinearLayout no_planogram_layout;

    /**
     * Copies the launch arguments into fields. Every key except partner_id is optional and falls
     * back to the field's default. A missing partner_id shows a toast and requests a back press,
     * but the method still reads the remaining keys.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getArguments();
        if (arguments.containsKey("partner_id")) {
            partner_id = arguments.getInt("partner_id");
        } else {
            Toast.makeText(mContext, "Invalid Condition - Partner not found - Contact Support !!", Toast.LENGTH_SHORT).show();
            scope.main().onBackPressed();
        }

        if (arguments.containsKey("beat_plan_id")) {
            beat_plan_id = arguments.getInt("beat_plan_id");
        }

        if (arguments.containsKey("unscheduled_visit")) {
            unscheduled_visit = arguments.getBoolean("unscheduled_visit");
        } else {
            unscheduled_visit = true;
        }
        // A missing visit_id is stored as 0 and passed on to CreateBeatActivity in that form.
        if (arguments.containsKey("visit_id")) {
            visitID = arguments.getInt("visit_id");
        } else {
            visitID = 0;
        }
        if (arguments.containsKey("beat_schedule_id")) {
            beat_schedule_id = arguments.getInt("beat_schedule_id");
        }

        if (arguments.containsKey("activity_mid")) {
            activity_mid = arguments.getString("activity_mid");
        }

        if (arguments.containsKey("planogram_id")) {
            planogram_id = arguments.getInt("planogram_id");
        }

        if (!activity_mid.equalsIgnoreCase("")) {
            edit_mode = true;
        }
    }

    @Override
    protected View InflateTabLayout(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.tablayout_merchandise, viewGroup, false);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The base class builds the view. The empty-state panel then replaces the tabs and the
        // pager when the data list is null or empty; this is decided once, when the view is
        // created.
        mView = super.onCreateView(layoutInflater, viewGroup, bundle);
        no_planogram_layout = mView.findViewById(R.id.merchandise_no_planogram);
        if (mOriginalDataList != null && mOriginalDataList.size() != 0) {
            no_planogram_layout.setVisibility(View.GONE);
            tabLayout.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.VISIBLE);
        } else {
            no_planogram_layout.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
        }
        // Back presses close an open popup first, checked in the order adherence, company
        // merchandise, competitor. When none is open, the callback unregisters itself before
        // forwarding the press, so the forwarded press is not caught by this callback again.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            public void handleOnBackPressed() {
                if (adherencePopupShown) {
                    adherencePopup.dismiss();
                } else if (companyMerchandisePopupShown) {
                    companyMerchandisePopup.dismiss();
                } else if (competitorPopupShown) {
                    competitorPopup.dismiss();
                } else {
                    scope.main().setOnBackPressed(null, null);
                    scope.main().onBackPressed();
                }
            }
        }, requireActivity());
        return this.mView;
    }


    /**
     * Binds one checkpoint row into a list item, reusing v when one is given. It fills in the
     * checkpoint's targets and planogram link. It then shows either the "no merchandise" panel,
     * which opens the adherence popup, or the saved audit with its reason, photo, shares and
     * competitor list. A failed lookup for display level, reason or planogram data is logged, and
     * the rest of the row still binds.
     */
    public View CreateListItemView(View v, final OEDataRow checkpoint_row) {
        PlanogramViewHolder planogram_list_item;

        // View-holder pattern: child views are looked up once per inflated view and kept in its
        // tag, so a recycled view skips the findViewById calls.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.planogram_view, null);

            planogram_list_item = new PlanogramViewHolder();
            planogram_list_item.checkpoint_lod = v.findViewById(R.id.checkpoint_lod);
            planogram_list_item.checkpoint_sod = v.findViewById(R.id.checkpoint_sod);
            planogram_list_item.checkpoint_sos = v.findViewById(R.id.checkpoint_sos);
            planogram_list_item.checkpoint_sku_qty = v.findViewById(R.id.checkpoint_sku_qty);
            planogram_list_item.checkpoint_sku_count = v.findViewById(R.id.checkpoint_sku_count);
            planogram_list_item.Checkpoint_name = v.findViewById(R.id.tvCheckpoint_name);
            planogram_list_item.Checkpoint_type = v.findViewById(R.id.tvCheckpoint_type);
            planogram_list_item.checkpoint_display_layout = v.findViewById(R.id.checkpoint_display_layout);
            planogram_list_item.no_merchandise_layout = v.findViewById(R.id.no_merchandising_layout);
            planogram_list_item.merchandise_layout = v.findViewById(R.id.merchandising_layout);
            planogram_list_item.merchandise_sos_layout = v.findViewById(R.id.merchandise_sos_layout);
            planogram_list_item.merchandise_sod_layout = v.findViewById(R.id.merchandise_sod_layout);
            planogram_list_item.competitor_layout = v.findViewById(R.id.competitor_layout);
            planogram_list_item.merchandising_adherence = v.findViewById(R.id.merchandising_adherence);
            planogram_list_item.merchandising_image = v.findViewById(R.id.merchandising_image);
            planogram_list_item.merchandise_reason = v.findViewById(R.id.merchandise_reason);
            planogram_list_item.merchandise_comment = v.findViewById(R.id.merchandise_comment);
            planogram_list_item.merchandise_sku_qty = v.findViewById(R.id.merchandise_sku_qty);
            planogram_list_item.merchandise_sku_count = v.findViewById(R.id.merchandise_sku_count);
            planogram_list_item.merchandise_sos = v.findViewById(R.id.merchandise_sos);
            planogram_list_item.merchandise_sod = v.findViewById(R.id.merchandise_sod);
            planogram_list_item.merchandise_lod = v.findViewById(R.id.merchandise_lod);
            planogram_list_item.add_competitor_button = v.findViewById(R.id.add_competitor_button);
            planogram_list_item.competitor_merchandise_list = v.findViewById(R.id.competitor_merchandise_list);
            planogram_list_item.planogram_image_layout = v.findViewById(R.id.planogram_image_layout);
            planogram_list_item.planogram_image_view = v.findViewById(R.id.planogram_image_view);
            planogram_list_item.planogram_image_text = v.findViewById(R.id.planogram_image_text);
            v.setTag(planogram_list_item);
        } else {
            planogram_list_item = (PlanogramViewHolder) v.getTag();
        }

        try {
            planogram_list_item.checkpoint_sod.setText(checkpoint_row.getString("sod"));
            planogram_list_item.checkpoint_sos.setText(checkpoint_row.getString("sos"));
            planogram_list_item.checkpoint_sku_qty.setText(checkpoint_row.getString("sku_qty"));
            planogram_list_item.checkpoint_sku_count.setText(checkpoint_row.getString("sku_count"));

            // lod is a many-to-one link. Its id selects the display-level row whose name is shown
            // as the checkpoint's target display.
            LODMerchandiseDB lodMerchandiseDB = new LODMerchandiseDB(mContext);

            OEDataRow lodOERow = lodMerchandiseDB.select(checkpoint_row.getM2ORecord("lod").getID());
            planogram_list_item.checkpoint_lod.setText(lodOERow.getString("name"));
            planogram_list_item.Checkpoint_name.setText(checkpoint_row.getString("name"));

            String checkpoint_type = checkpoint_row.getString("type");
            // Made visible for every bind and hidden only for tertiary checkpoints, because the
            // view may be recycled from a tertiary row.
            planogram_list_item.checkpoint_display_layout.setVisibility(View.VISIBLE);
            if (checkpoint_type.equalsIgnoreCase("primary")) {
                planogram_list_item.Checkpoint_type.setText("Primary");
                planogram_list_item.Checkpoint_type.setBackgroundResource(R.drawable.rounded_corner_primary);
            } else if (checkpoint_type.equalsIgnoreCase("secondary")) {
                planogram_list_item.Checkpoint_type.setText("Secondary");
                planogram_list_item.Checkpoint_type.setBackgroundResource(R.drawable.rounded_corner_blueshed);
            } else if (checkpoint_type.equalsIgnoreCase("tertiary")) {
                planogram_list_item.Checkpoint_type.setText("Tertiary");
                planogram_list_item.Checkpoint_type.setBackgroundResource(R.drawable.rounded_corner_yellow);
                planogram_list_item.checkpoint_display_layout.setVisibility(View.GONE);
            } else if (checkpoint_type.equalsIgnoreCase("other")) {
                planogram_list_item.Checkpoint_type.setText("Other");
                planogram_list_item.Checkpoint_type.setBackgroundResource(R.drawable.rounded_corner_gray);
            }

            // A checkpoint with file_path gets a planogram viewer. On click, the row is re-read by
            // mid, so a file downloaded during an earlier click is noticed. A cached file_local is
            // opened directly. Otherwise the file is downloaded, its local path is saved on the
            // planogram row, and the file is then opened.
            if (checkpoint_row.hasField("file_path")) {
                planogram_list_item.planogram_image_view.setImageResource(R.drawable.icon_shelf);
                planogram_list_item.planogram_image_text.setText("View Planogram");
                planogram_list_item.planogram_image_layout.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        OEDataRow datarow = planogramDB.select(checkpoint_row.getString("mid"));
                        if (datarow.hasField("file_path")) {
                            if (datarow.hasField("file_local")) {
                                FileHelper.LaunchFile(mContext, datarow.getString("file_local"));
                            } else {
                                // The first callable downloads the file and records file_local on
                                // the planogram row. The second callable opens the file or reports
                                // the failure.
                                BaseFragment.PerformAsyncTask(mContext, "Fetching Planogram", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        String localFilePath = FileHelper.downloadFile(mContext, planogramDB, datarow.getString("file_path"), datarow.getString("file_type"));
                                        OEValues localFile = new OEValues();
                                        localFile.put("file_local", localFilePath);
                                        planogramDB.update(localFile, datarow.getInt("id"));
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        // Re-selected instead of reusing datarow, because the
                                        // download step wrote file_local through update after
                                        // datarow was read. No file_local here means the download
                                        // did not record a path.
                                        OEDataRow datarow = planogramDB.select(checkpoint_row.getString("mid"));
                                        if (datarow.hasField("file_local")) {
                                            FileHelper.LaunchFile(mContext, datarow.getString("file_local"));
                                        } else {
                                            Toast.makeText(mContext, "Failed to fetch Planogram Details", Toast.LENGTH_SHORT).show();
                                        }
                                        return null;
                                    }
                                });
                            }
                        }
                    }
                });
            } else {
                planogram_list_item.planogram_image_view.setImageResource(R.drawable.icon_no_planogram);
                planogram_list_item.planogram_image_text.setText("No Planogram");
                // Clearing the listener keeps a recycled view from opening the previous row's
                // planogram.
                planogram_list_item.planogram_image_layout.setOnClickListener(null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Null when no audit exists for this checkpoint under the current activity, which includes
        // every case where activity_mid is still empty.
        final OEDataRow merchandise_row = FetchMerchandiseData(checkpoint_row);
        if (merchandise_row == null) {
            planogram_list_item.no_merchandise_layout.setVisibility(View.VISIBLE);
            planogram_list_item.merchandise_layout.setVisibility(View.GONE);
            planogram_list_item.no_merchandise_layout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    showAdherencePopup(checkpoint_row);
                }
            });
        } else {
            planogram_list_item.no_merchandise_layout.setVisibility(View.GONE);
            planogram_list_item.merchandise_layout.setVisibility(View.VISIBLE);

            // Reason and comment are shown only for non-adherence. They are hidden for an adherent
            // audit so a recycled view does not keep them.
            if (merchandise_row.getBoolean("adherence")) {
                planogram_list_item.merchandising_adherence.setText("YES");
                planogram_list_item.merchandising_adherence.setBackgroundResource(R.drawable.rounded_corner_green);
                planogram_list_item.merchandise_reason.setVisibility(View.GONE);
                planogram_list_item.merchandise_comment.setVisibility(View.GONE);
            } else {
                planogram_list_item.merchandising_adherence.setText("NO");
                planogram_list_item.merchandising_adherence.setBackgroundResource(R.drawable.rounded_corner_red);
                planogram_list_item.merchandise_reason.setVisibility(View.VISIBLE);
                planogram_list_item.merchandise_comment.setVisibility(View.VISIBLE);
                planogram_list_item.merchandise_comment.setText("Comment - " + merchandise_row.getString("comments"));
                try {
                    MerchandiseReasonsDB merchandiseReasonsDB = new MerchandiseReasonsDB(mContext);
                    OEDataRow reasonOERow = merchandiseReasonsDB.select(merchandise_row.getM2ORecord("reason_id").getID());
                    planogram_list_item.merchandise_reason.setText("Reason - " + reasonOERow.getString("name"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reset to the placeholder first so a recycled view never keeps another row's photo.
            // It is replaced only when image_before decodes to a bitmap.
            planogram_list_item.merchandising_image.setImageResource(R.drawable.icon_no_planogram);
            if (merchandise_row.hasField("image_before")) {
                Bitmap bitmap = Base64Helper.getBitmapImage(mContext, merchandise_row.getString("image_before"));
                if (bitmap != null) {
                    planogram_list_item.merchandising_image.setImageBitmap(bitmap);
                }
            }

            planogram_list_item.merchandise_sku_qty.setText(merchandise_row.getString("sku_qty"));
            planogram_list_item.merchandise_sku_count.setText(merchandise_row.getString("sku_count"));
            // Tertiary checkpoints show no shares. The popups match this by zeroing and hiding
            // their share bars for that type.
            if (checkpoint_row.getString("type").equalsIgnoreCase("tertiary")) {
                planogram_list_item.merchandise_sod_layout.setVisibility(View.GONE);
                planogram_list_item.merchandise_sos_layout.setVisibility(View.GONE);
            } else {
                planogram_list_item.merchandise_sod_layout.setVisibility(View.VISIBLE);
                planogram_list_item.merchandise_sos_layout.setVisibility(View.VISIBLE);
                planogram_list_item.merchandise_sos.setText(merchandise_row.getString("sos"));
                planogram_list_item.merchandise_sod.setText(merchandise_row.getString("sod"));
            }
            try {
                LODMerchandiseDB lodMerchandiseDB = new LODMerchandiseDB(mContext);
                OEDataRow lodOERow = lodMerchandiseDB.select(merchandise_row.getM2ORecord("lod").getID());
                planogram_list_item.merchandise_lod.setText(lodOERow.getString("name"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Competitor entries attach to this audit's mid, so the button is wired only for
            // checkpoints that already have an audit.
            planogram_list_item.add_competitor_button.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    showCompetitorPopup(merchandise_row.getString("mid"));
                }
            });

            // Competitor records are keyed by the audit's local id, and the list is rebuilt on
            // every bind.
            List<OEDataRow> competitorList = FetchCompetitorData(merchandise_row.getString("mid"));
            if (competitorList.size() > 0) {
                planogram_list_item.competitor_layout.setVisibility(View.VISIBLE);
                planogram_list_item.competitor_merchandise_list.setVisibility(View.VISIBLE);
                CompetitorListAdapter competitorListAdapter = new CompetitorListAdapter(mContext, competitorList, checkpoint_row.getString("type"));
                planogram_list_item.competitor_merchandise_list.setAdapter(competitorListAdapter);
                planogram_list_item.competitor_merchandise_list.setHasFixedSize(true);
                // Nested scrolling is turned off so the inner list does not scroll on its own
                // inside the page.
                planogram_list_item.competitor_merchandise_list.setNestedScrollingEnabled(false);
                competitorListAdapter.notifyDataSetChanged();
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                planogram_list_item.competitor_merchandise_list.setLayoutManager(layoutManager);
            } else {
                planogram_list_item.competitor_layout.setVisibility(View.GONE);
            }
        }
        return v;
    }


    /**
     * Resolves the audit mid to its local id, then selects the competitor rows whose
     * merchandise_id equals that id. Any failure in these lookups is logged and leads to the null
     * return at the end.
     */
    private List<OEDataRow> FetchCompetitorData(String mid) {
        int id = 0;
        try {
            MerchandiseDB merchandiseDB = new MerchandiseDB(mContext);
            OEDataRow row = merchandiseDB.select(mid);
            id = row.getInt("id");

            CompetitorMerchandiseDB competitorMerchandiseDB = new CompetitorMerchandiseDB(mContext);
            return competitorMerchandiseDB.selectRaw("merchandise_id=" + id);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * First step of recording an audit. It does not start when FetchMerchandiseData already finds
     * a record for this checkpoint in the current activity. Otherwise it builds a full-screen
     * popup for the Yes/No choice, a reason and a comment, and on OK it passes them to
     * showCompanyMerchandisePopup.
     */
    private void showAdherencePopup(final OEDataRow checkpoint_row) {
        try {
            if (FetchMerchandiseData(checkpoint_row) != null) {
                Toast.makeText(mContext, "Merchadising already done, kindly refres page !!", Toast.LENGTH_SHORT).show();
                return;
            }
            LayoutInflater layoutInflaterAndroid = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View adherence_view = layoutInflaterAndroid.inflate(R.layout.merchandise_adherence_popup, null);
            // -1 is MATCH_PARENT for both width and height, so the popup covers the screen.
            adherencePopup = new PopupWindow(adherence_view, -1, -1);

            final TextView adherence_yes = adherence_view.findViewById(R.id.adherence_yes);
            final TextView adherence_no = adherence_view.findViewById(R.id.adherence_no);
            final LinearLayout adherence_reason_layout = adherence_view.findViewById(R.id.adherence_reason_layout);
            final ModifiedSearchableSpinner adherence_reason = adherence_view.findViewById(R.id.adherence_reason);
            final EditText adherence_comment = adherence_view.findViewById(R.id.adherence_comment);
            // The popup starts non-focusable, which keeps the soft keyboard from typing into it.
            // Tapping the comment field makes the popup focusable, and update() applies that while
            // the popup is showing.
            adherence_comment.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    adherence_comment.setFocusable(true);
                    adherencePopup.setFocusable(true);
                    adherencePopup.update();
                }
            });
            // The leading entry with id 0 is a placeholder. OK treats a selection with id 0 as no
            // reason chosen.
            List<SpinnerObject> values = new ArrayList();
            values.add(new SpinnerObject(0, "Select reason"));
            MerchandiseReasonsDB merchandiseReasonsDB = new MerchandiseReasonsDB(mContext);
            values.addAll(merchandiseReasonsDB.SelectSpinnerData());
            adherence_reason.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, values));

            // Reset on every open so an earlier No choice or reason does not carry over, and the
            // buttons start in the Yes state to match.
            adherence = true;
            reason_id = 0;
            adherence_yes.setBackgroundResource(R.drawable.rounded_corner_green);
            adherence_no.setBackgroundResource(R.drawable.rounded_corner_gray);
            adherence_reason_layout.setVisibility(View.GONE);

            adherence_yes.setOnClickListener(new SingleClickListener() {
                public void onClicked(View v) throws Exception {
                    adherence = true;
                    // Switching back to Yes clears reason_id, so a reason picked earlier is not
                    // sent.
                    reason_id = 0;
                    adherence_yes.setBackgroundResource(R.drawable.rounded_corner_green);
                    adherence_no.setBackgroundResource(R.drawable.rounded_corner_gray);
                    adherence_reason_layout.setVisibility(View.GONE);
                }
            });

            // No only reveals the reason block. reason_id is read from the spinner when OK is
            // pressed.
            adherence_no.setOnClickListener(new SingleClickListener() {
                public void onClicked(View v) throws Exception {
                    adherence = false;
                    adherence_yes.setBackgroundResource(R.drawable.rounded_corner_gray);
                    adherence_no.setBackgroundResource(R.drawable.rounded_corner_red);
                    adherence_reason_layout.setVisibility(View.VISIBLE);

                }
            });

            ((TextView) adherence_view.findViewById(R.id.okNumButton)).setOnClickListener(new SingleClickListener() {
                public void onClicked(View v) {
                    String comments = "";
                    // Reason and comment are read only for non-adherence. For example, No with a
                    // reason of id 3 passes (false, 3, typed comment), while Yes passes (true, 0,
                    // "").
                    if (!adherence) {
                        reason_id = (int) ((SpinnerObject) adherence_reason.getSelectedItem()).getId();
                        if (reason_id == 0) {
                            Toast.makeText(mContext, "Kindly select reason for non-adherence!!!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        comments = adherence_comment.getText().toString();
                    }

                    // Dismissed before the next popup is created, so its Shown flag drops before
                    // the company popup's flag is raised.
                    adherencePopup.dismiss();
                    TerritoryProductStockList.hideKeyboard(mContext, adherence_comment);
                    showCompanyMerchandisePopup(checkpoint_row, adherence, reason_id, comments);
                }
            });

            ((TextView) adherence_view.findViewById(R.id.cancelNumButton)).setOnClickListener(new SingleClickListener() {
                public void onClicked(View v) {
                    TerritoryProductStockList.hideKeyboard(mContext, adherence_comment);
                    adherencePopup.dismiss();
                }
            });

            adherencePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    adherencePopupShown = false;
                }
            });
            // Outside touches do not dismiss the popup, so only OK, Cancel or the back callback
            // close it.
            adherencePopup.setTouchable(true);
            adherencePopup.setFocusable(false);
            adherencePopup.setOutsideTouchable(false);

            // Posted to the drawer layout so the popup is shown from its message queue after the
            // current click has finished. The Shown flag is raised only once showAtLocation has
            // run.
            scope.main().mDrawerLayout.post(new Runnable() {
                public void run() {
                    adherencePopup.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                    adherencePopupShown = true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Second step of an audit. The adherence values arrive as parameters that shadow the
     * same-named fields, so they stay fixed for this popup. It prefills the SKU fields and share
     * bars from the checkpoint's targets and takes an optional photo through CameraHelper. On OK
     * it requires a display level before saving through SaveMerchandiseActivity.
     */
    private void showCompanyMerchandisePopup(final OEDataRow checkpoint_row, final boolean adherence, final int reason_id, final String comments) {
        try {
            LayoutInflater layoutInflaterAndroid = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View merchandise_view = layoutInflaterAndroid.inflate(R.layout.merchandise_popup, null);
            companyMerchandisePopup = new PopupWindow(merchandise_view, -1, -1);

            final Button take_photo = merchandise_view.findViewById(R.id.take_photo);
            final ImageView image_preview = merchandise_view.findViewById(R.id.image_preview);
            final EditText merchandise_sku_qty = merchandise_view.findViewById(R.id.merchandise_sku_qty);
            final EditText merchandise_sku_count = merchandise_view.findViewById(R.id.merchandise_sku_count);
            SeekBar competitor_sod_seekbar = merchandise_view.findViewById(R.id.competitor_sod_seekbar);
            final TextView competitor_sod_text = merchandise_view.findViewById(R.id.competitor_sod_text);
            SeekBar competitor_sos_seekbar = merchandise_view.findViewById(R.id.competitor_sos_seekbar);
            final TextView competitor_sos_text = merchandise_view.findViewById(R.id.competitor_sos_text);
            ModifiedSearchableSpinner merchandise_lod = merchandise_view.findViewById(R.id.merchandise_lod);
            // Cleared for each popup so a photo from an earlier audit is not saved with this one.
            image_type = "before";
            image_before = null;

            // Same focus switch as the adherence comment: the popup becomes focusable only when a
            // number field is tapped.
            merchandise_sku_count.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    merchandise_sku_count.setFocusable(true);
                    companyMerchandisePopup.setFocusable(true);
                    companyMerchandisePopup.update();
                }
            });
            merchandise_sku_qty.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    merchandise_sku_qty.setFocusable(true);
                    companyMerchandisePopup.setFocusable(true);
                    companyMerchandisePopup.update();
                }
            });

            // Placeholder entry with id 0. OK rejects any lod_id that is not above 0.
            List<SpinnerObject> values = new ArrayList();
            values.add(new SpinnerObject(0, "Select display"));
            LODMerchandiseDB lodMerchandiseDB = new LODMerchandiseDB(mContext);
            values.addAll(lodMerchandiseDB.SelectSpinnerData());
            merchandise_lod.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, values));

            // Tertiary checkpoints hide both share bars and pin them at 0, so the save records sos
            // and sod as 0. Other types start the bars at the checkpoint's target sos and sod.
            if (checkpoint_row.getString("type").equalsIgnoreCase("tertiary")) {
                competitor_sos_seekbar.setProgress(0);
                competitor_sod_seekbar.setProgress(0);
                competitor_sos_text.setText("Share Of Shelf - 0%");
                competitor_sod_text.setText("Share Of Display - 0%");
                competitor_sos_seekbar.setVisibility(View.GONE);
                competitor_sod_seekbar.setVisibility(View.GONE);
                competitor_sos_text.setVisibility(View.GONE);
                competitor_sod_text.setVisibility(View.GONE);
            } else {
                // SeekBar clamps progress to its range, so a target above the bar's maximum shows
                // as that maximum.
                competitor_sos_seekbar.setProgress(checkpoint_row.getInt("sos"));
                competitor_sod_seekbar.setProgress(checkpoint_row.getInt("sod"));

                competitor_sos_text.setText("Share Of Shelf - " + competitor_sos_seekbar.getProgress() + "%");
                competitor_sod_text.setText("Share Of Display - " + competitor_sod_seekbar.getProgress() + "%");

                // These listeners keep the labels in step with the bars. The save reads
                // getProgress directly, not the label text.
                competitor_sos_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        competitor_sos_text.setText("Share Of Shelf - " + progress + "%");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        competitor_sos_text.setText("Share Of Shelf - " + seekBar.getProgress() + "%");
                    }
                });

                competitor_sod_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        competitor_sod_text.setText("Share Of Display - " + progress + "%");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        competitor_sod_text.setText("Share Of Display - " + seekBar.getProgress() + "%");
                    }
                });
            }

            // Prefilled with the checkpoint's target counts for the user to edit.
            merchandise_sku_count.setText(checkpoint_row.getInt("sku_count") + "");
            merchandise_sku_qty.setText(checkpoint_row.getInt("sku_qty") + "");

            ((TextView) merchandise_view.findViewById(R.id.okNumButton)).setOnClickListener(new SingleClickListener() {
                public void onClicked(View v) {
                    // Level of display is mandatory. The counts go through Integer.parseInt, so an
                    // empty or non-numeric field throws before anything is saved. The catch logs
                    // the error and the popup stays open.
                    int lod_id = (int) ((SpinnerObject) merchandise_lod.getSelectedItem()).getId();
                    if (lod_id > 0) {
                        try {
                            SaveMerchandiseActivity(checkpoint_row, adherence, reason_id, comments, image_before, competitor_sos_seekbar.getProgress(), competitor_sod_seekbar.getProgress(), Integer.parseInt(merchandise_sku_count.getText().toString()), Integer.parseInt(merchandise_sku_qty.getText().toString()), lod_id);
                            // Dismissed only after a successful save, so a failed save leaves the
                            // entered data on screen.
                            companyMerchandisePopup.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(mContext, "Kindly select Level of Display !!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            ((TextView) merchandise_view.findViewById(R.id.cancelNumButton)).setOnClickListener(new SingleClickListener() {
                public void onClicked(View v) {
                    companyMerchandisePopup.dismiss();
                }
            });
            take_photo.setOnClickListener(new SingleClickListener() {
                public void onClicked(View v) {
                    // Marks the next crop result as the before photo, then hands off to
                    // CameraHelper.selectImage.
                    image_type = "before";
                    CameraHelper.selectImage(getActivity());
                }
            });

            // Results come back through this listener on the main activity. A pick or capture
            // result is sent on to cropping. A finished crop becomes image_before and is shown in
            // the preview, and the photo button is hidden, so each popup takes one photo.
            scope.main().setResponseListener(new ResponseListener() {
                @Override
                public void ResultResponse(int requestCode, int resultCode, Intent result) {
                    // 9162: image picked, 1: photo captured to temp.jpg, 69: crop done, 404: crop failed
                    if (resultCode == Activity.RESULT_OK) {
                        if (requestCode == Crop.REQUEST_PICK) {
                            CameraHelper.beginCrop(getActivity(), result.getData(), 1);
                        } else if (requestCode == 1) {
                            // For a capture, the image is read from temp.jpg through FileHelper
                            // rather than from the result intent. If that file is missing, a toast
                            // reports it.
                            File mFileTemp = FileHelper.getLocalFile(mContext, "temp.jpg");
                            if (mFileTemp.exists()) {
                                CameraHelper.beginCrop(getActivity(), Uri.fromFile(mFileTemp), 1);
                            } else {
                                Toast.makeText(getActivity(), "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                            }
                        } else if (requestCode == UCrop.REQUEST_CROP) {
                            Bitmap selectedImage = CameraHelper.handleCrop(result, 360);
                            // Only the before slot exists here, so a crop that arrives with
                            // another image_type is ignored.
                            if (image_type.equalsIgnoreCase("before")) {
                                image_before = selectedImage;
                                image_preview.setImageBitmap(image_before);
                                image_preview.setVisibility(View.VISIBLE);
                                take_photo.setVisibility(View.GONE);
                            }
                        } else if (requestCode == 404) {
                            Toast.makeText(getActivity(), "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            companyMerchandisePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    companyMerchandisePopupShown = false;
                }
            });
            companyMerchandisePopup.setTouchable(true);
            companyMerchandisePopup.setFocusable(false);
            companyMerchandisePopup.setOutsideTouchable(false);

            scope.main().mDrawerLayout.post(new Runnable() {
                public void run() {
                    companyMerchandisePopup.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                    companyMerchandisePopupShown = true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Collects one competitor's figures for the audit identified by current_merchandise_mid. It
     * loads display levels and competitors into spinners and reads the audit's planogram to decide
     * whether shares apply. It prefills counts and shares with 10, and on OK requires both a
     * competitor and a display level before calling SaveCompetitorActivity.
     */
    private void showCompetitorPopup(final String current_merchandise_mid) {
        try {
            LayoutInflater layoutInflaterAndroid = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View merchandise_view = layoutInflaterAndroid.inflate(R.layout.competitor_merchandise_popup, null);
            competitorPopup = new PopupWindow(merchandise_view, -1, -1);

            final EditText merchandise_sku_qty = merchandise_view.findViewById(R.id.competitor_sku_qty);
            final EditText merchandise_sku_count = merchandise_view.findViewById(R.id.competitor_sku_count);
            SeekBar competitor_sod_seekbar = merchandise_view.findViewById(R.id.competitor_sod_seekbar);
            final TextView competitor_sod_text = merchandise_view.findViewById(R.id.competitor_sod_text);
            SeekBar competitor_sos_seekbar = merchandise_view.findViewById(R.id.competitor_sos_seekbar);
            final TextView competitor_sos_text = merchandise_view.findViewById(R.id.competitor_sos_text);
            ModifiedSearchableSpinner merchandise_lod = merchandise_view.findViewById(R.id.competitor_lod);
            ModifiedSearchableSpinner competitor_selection = merchandise_view.findViewById(R.id.competitor_selection);

            List<SpinnerObject> values = new ArrayList();
            values.add(new SpinnerObject(0, "Select display"));
            LODMerchandiseDB lodMerchandiseDB = new LODMerchandiseDB(mContext);
            values.addAll(lodMerchandiseDB.SelectSpinnerData());
            merchandise_lod.setAdapter(new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item_newui, values));

            List<SpinnerObject> competitors = new ArrayList<>();
            competitors.add(new SpinnerObject(0, "Select competitor"));
            CompetitorDB competitorDB = new CompetitorDB(mContext);
            competitors.addAll(competitorDB.SelectSpinnerData());
            competitor_selection.setAdapter(new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item_newui, competitors));

            MerchandiseDB merchandiseDB = new MerchandiseDB(mContext);
            // The audit row's planogram_id link is browsed to reach the checkpoint, whose type
            // decides whether the share bars are shown.
            OEDataRow row = merchandiseDB.select(current_merchandise_mid);
            OEDataRow planogramOERow = row.getM2ORecord("planogram_id").browse();

            merchandise_sku_qty.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    merchandise_sku_qty.setFocusable(true);
                    competitorPopup.setFocusable(true);
                    competitorPopup.update();
                }
            });
            merchandise_sku_count.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    merchandise_sku_count.setFocusable(true);
                    competitorPopup.setFocusable(true);
                    competitorPopup.update();
                }
            });

            // Same tertiary rule as the company popup: both bars are zeroed and hidden. Other
            // types start both bars at 10 instead of a target value.
            if (planogramOERow.getString("type").equalsIgnoreCase("tertiary")) {
                competitor_sos_seekbar.setProgress(0);
                competitor_sod_seekbar.setProgress(0);
                competitor_sos_text.setText("Share Of Shelf - 0%");
                competitor_sod_text.setText("Share Of Display - 0%");
                competitor_sos_seekbar.setVisibility(View.GONE);
                competitor_sod_seekbar.setVisibility(View.GONE);
                competitor_sos_text.setVisibility(View.GONE);
                competitor_sod_text.setVisibility(View.GONE);
            } else {
                competitor_sos_seekbar.setProgress(10);
                competitor_sod_seekbar.setProgress(10);

                competitor_sos_text.setText("Share Of Shelf - 10%");
                competitor_sod_text.setText("Share Of Display - 10%");

                competitor_sos_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        competitor_sos_text.setText("Share Of Shelf - " + progress + "%");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        competitor_sos_text.setText("Share Of Shelf - " + seekBar.getProgress() + "%");
                    }
                });

                competitor_sod_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        competitor_sod_text.setText("Share Of Display - " + progress + "%");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        competitor_sod_text.setText("Share Of Display - " + seekBar.getProgress() + "%");
                    }
                });
            }
            // Both count fields start at 10 for every checkpoint type.
            merchandise_sku_count.setText("10");
            merchandise_sku_qty.setText("10");

            // A SeekBar holds one change listener, so these listeners replace any set in the
            // branch above. They perform the same label update and are also installed for tertiary
            // checkpoints, whose bars are hidden.
            competitor_sos_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    competitor_sos_text.setText("Share Of Shelf - " + progress + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    competitor_sos_text.setText("Share Of Shelf - " + seekBar.getProgress() + "%");
                }
            });

            competitor_sod_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    competitor_sod_text.setText("Share Of Display - " + progress + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    competitor_sod_text.setText("Share Of Display - " + seekBar.getProgress() + "%");
                }
            });

            ((TextView) merchandise_view.findViewById(R.id.okNumButton)).setOnClickListener(new SingleClickListener() {
                public void onClicked(View v) {
                    // The competitor is checked before the display level, so a form missing both
                    // reports the competitor first. A failed parse of a count field is logged by
                    // the catch and leaves the popup open.
                    int competitor_id = (int) ((SpinnerObject) competitor_selection.getSelectedItem()).getId();
                    if (competitor_id > 0) {
                        int lod_id = (int) ((SpinnerObject) merchandise_lod.getSelectedItem()).getId();
                        if (lod_id > 0) {
                            try {
                                SaveCompetitorActivity(current_merchandise_mid, competitor_id, competitor_sos_seekbar.getProgress(), competitor_sod_seekbar.getProgress(), Integer.parseInt(merchandise_sku_count.getText().toString()), Integer.parseInt(merchandise_sku_qty.getText().toString()), lod_id);
                                TerritoryProductStockList.hideKeyboard(mContext, merchandise_sku_qty);
                                competitorPopup.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(mContext, "Kindly select Level of Display !!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mContext, "Kindly select competitor !!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            ((TextView) merchandise_view.findViewById(R.id.cancelNumButton)).setOnClickListener(new SingleClickListener() {
                public void onClicked(View v) {
                    TerritoryProductStockList.hideKeyboard(mContext, merchandise_sku_qty);
                    competitorPopup.dismiss();
                }
            });

            competitorPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    competitorPopupShown = false;
                }
            });
            competitorPopup.setTouchable(true);
            competitorPopup.setFocusable(false);
            competitorPopup.setOutsideTouchable(false);

            scope.main().mDrawerLayout.post(new Runnable() {
                public void run() {
                    competitorPopup.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                    competitorPopupShown = true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Inserts one active competitor record linked to the audit through the audit's local id, which
     * is looked up from the mid. It then broadcasts the merchandise_completed status that
     * raiseSyncFinish checks for. Lookup or create failures are thrown to the caller's catch.
     */
    private void SaveCompetitorActivity(String merchandise_mid, int competitor_id, int sos, int sod, int sku_count, int sku_qty, int lod_id) throws Exception {
        OEValues values_data = new OEValues();
        values_data.put("lod", lod_id);
        values_data.put("sos", sos);
        values_data.put("sod", sod);
        values_data.put("sku_count", sku_count);
        values_data.put("sku_qty", sku_qty);
        MerchandiseDB merchandiseDB = new MerchandiseDB(mContext);
        OEDataRow merchandise_row = merchandiseDB.select(merchandise_mid);
        values_data.put("merchandise_id", merchandise_row.getInt("id"));
        values_data.put("competitor_id", competitor_id);
        values_data.put("active", true);
        CompetitorMerchandiseDB competitorMerchandiseDB = new CompetitorMerchandiseDB(mContext);
        competitorMerchandiseDB.create(values_data);

        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        intent.putExtra("status", "merchandise_completed");
        mContext.sendBroadcast(intent);
    }

    /**
     * Saves one company audit under the visit's beat activity. It resolves activity_mid to a local
     * id. If there is none, it creates a Merchandise activity titled "<checkpoint> - Pass" or "-
     * Fail". Otherwise it appends the same text to that activity's comments. For example, "Shelf A
     * - Pass" becomes "Shelf A - Pass, Shelf B - Fail" after a failed Shelf B.
     */
    private void SaveMerchandiseActivity(OEDataRow checkpoint_row, boolean adherence, int reason_id, String comments, Bitmap image, int sos, int sod, int sku_count, int sku_qty, int lod_id) throws Exception {

        int activityDB_id = 0;
        if (!activity_mid.equalsIgnoreCase("")) {
            BeatOrdersDB beatOrdersDB = new BeatOrdersDB(mContext);
            OEDataRow activity_row = beatOrdersDB.select(activity_mid);
            activityDB_id = activity_row.getInt("id");
        }

        BeatOrdersDB beatOrdersDB = new BeatOrdersDB(getActivity());
        if (activityDB_id == 0) {
            // The new activity's mid is read back into activity_mid because later lookups go by
            // mid. This lets later checkpoints join this activity and FetchMerchandiseData find
            // this audit.
            activityDB_id = beatOrdersDB.CreateBeatActivity(checkpoint_row.getString("name") + " - " + (!adherence ? "Fail" : "Pass"), partner_id, beat_plan_id, beat_schedule_id, "Merchandise", unscheduled_visit, visitID);
            activity_mid = beatOrdersDB.select(activityDB_id).getString("mid");
        } else {
            OEDataRow activity_row = beatOrdersDB.select(activityDB_id);
            OEValues values_data = new OEValues();
            values_data.put("comments", activity_row.getString("comments") + ", " +
                    checkpoint_row.getString("name") + " - " + (!adherence ? "Fail" : "Pass"));
            beatOrdersDB.update(values_data, activityDB_id);
        }

        // reason_id is written only when it is non-zero, so adherent audits leave it unset.
        // planogram_id is the checkpoint row's id, which FetchMerchandiseData matches on.
        OEValues values_data = new OEValues();
        values_data.put("activity_id", activityDB_id);
        if (reason_id != 0) {
            values_data.put("reason_id", reason_id);
        }

        values_data.put("adherence", adherence);
        values_data.put("lod", lod_id);
        values_data.put("sos", sos);
        values_data.put("sod", sod);
        values_data.put("sku_count", sku_count);
        values_data.put("sku_qty", sku_qty);
        values_data.put("partner_id", partner_id);
        values_data.put("planogram_id", checkpoint_row.getInt("id"));
        values_data.put("comments", comments);

        // The photo is optional and is stored as a Base64 string, the same form CreateListItemView
        // decodes through Base64Helper.
        if (image != null) {
            values_data.put("image_before", Base64Helper.Base64Encode(image));
        }

        // Stamped with the current date and the signed-in user's id.
        values_data.put("action_time", OEDate.getDate());
        values_data.put("salesman_id", OEUser.current(mContext).getUserId());
        values_data.put("active", true);

        MerchandiseDB merchandiseDB = new MerchandiseDB(mContext);
        merchandiseDB.create(values_data);

        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        intent.putExtra("status", "merchandise_completed");
        mContext.sendBroadcast(intent);
    }

    /**
     * Finds a checkpoint's audit within the current activity. It turns activity_mid into a local
     * id and then selects a record matching both that id and the checkpoint id. It returns the
     * first match, or null when activity_mid is empty, nothing matches, or a lookup throws.
     */
    private OEDataRow FetchMerchandiseData(OEDataRow checkpoint_row) {
        try {
            if (!activity_mid.equalsIgnoreCase("")) {
                BeatOrdersDB beatOrdersDB = new BeatOrdersDB(mContext);
                OEDataRow activity_row = beatOrdersDB.select(activity_mid);
                int activityDB_id = activity_row.getInt("id");
                MerchandiseDB merchandiseDB = new MerchandiseDB(mContext);
                List<OEDataRow> merchandising_row = merchandiseDB.selectRaw("activity_id=" + activityDB_id + " and planogram_id=" + checkpoint_row.getInt("id"));

                if (merchandising_row.size() > 0) {
                    return merchandising_row.get(0);
                }
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the requested planogram's page once pages exist. Pages are compared by name with the
     * planogram row's name, so if several pages share that name the last one wins. For example,
     * names [A, B, B] with a target named B end on index 2.
     */
    @Override
    protected void PageLoadCompleteCallback() {
        if (planogram_id > 0) {
            OEDataRow planogram = planogramDB.select(planogram_id);

            for (int i = 0; i < mOriginalDataHashMap.size(); i++) {
                String mid = mOriginalDataHashMap.get(i).getName();
                if (mid.equals(planogram.getString("name"))) {
                    mViewPager.setCurrentItem(i);
                }
            }
        }
    }

    /**
     * Creates PlanogramDB once and returns that same instance afterwards. The planogram click
     * handler and PageLoadCompleteCallback read planogramDB from the field, so they depend on this
     * method having run.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        if (planogramDB == null) {
            planogramDB = new PlanogramDB(context);
        }
        return planogramDB;
    }

    /**
     * Child views of one inflated planogram_view, stored in its tag by CreateListItemView so that
     * rebinding skips findViewById.
     */
    class PlanogramViewHolder {
        TextView Checkpoint_name, Checkpoint_type, checkpoint_lod, checkpoint_sku_qty, checkpoint_sku_count, checkpoint_sod, checkpoint_sos;
        LinearLayout checkpoint_display_layout, no_merchandise_layout, merchandise_layout, merchandise_sos_layout, merchandise_sod_layout, competitor_layout, planogram_image_layout;
        ImageView merchandising_image, planogram_image_view;
        TextView add_competitor_button;
        TextView merchandise_reason;
        TextView merchandise_comment;
        TextView merchandising_adherence;
        TextView merchandise_sku_qty;
        TextView merchandise_sku_count;
        TextView merchandise_sos;
        TextView merchandise_sod;
        TextView merchandise_lod;
        TextView planogram_image_text;
        RecyclerView competitor_merchandise_list;
    }


    @Override
    public void LoadData() throws Exception {
    }

    @Override
    public void onListViewItemClicked(OEDataRow selectedItem) throws Exception {
    }

    @Override
    protected String setFragmentTitle() {
        return "Merchandise";
    }

    /**
     * After the base handling, a status of merchandise_completed, which both save methods
     * broadcast, makes the pager adapter refresh so pages redraw with the new records. Any other
     * status changes nothing here.
     */
    public void raiseSyncFinish(Context context, Intent intent) {
        super.raiseSyncFinish(context, intent);
        if (intent.getExtras().containsKey("status")) {
            if (intent.getExtras().getString("status").equals("merchandise_completed")) {
                try {
                    mViewPagerAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

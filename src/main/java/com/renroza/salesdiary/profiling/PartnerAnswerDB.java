/*
 * Defines the server model and local table for profiling answers, and shows an answer's attached
 * image. DisplayImage tries, in order, a file named by local_path under the app's salesdiary
 * external files folder, then store_fname plus .png there, recording it as local_path when found,
 * and finally a background download through FileHelper whose path is written back before the image
 * is shown. The ImageView tag keyed by ic_product_placeholder holds the row's store_fname, so a
 * late download sets its bitmap only if the view still carries that name.
 */
package com.renroza.salesdiary.profiling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Answers to profiling questions, linked to a result and a question, or (from the profiling
 * questions list) to a partner and its beat activity. Each row can hold remarks, free text and an
 * attached image.
 */
public class PartnerAnswerDB  extends OEDatabase {

    /**
     * Set in the constructor and used by getModelColumns to build the related DB instances.
     */
    Context mContext;
    public PartnerAnswerDB(Context context) throws Exception {
        super(context);
        mContext= context;
    }

    @Override
    public String getModelName() {
        return "partner.profiling.answers";
    }

    @Override
    public String getTableName() {
        return "partner_profiling_answers";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("result_id", "Result", BaseFields.manyToOne(new ResultDB(mContext))));
        cols.add(new OEColumn("answer_id", "Answer", BaseFields.manyToOne(new AnswerDB(mContext)), 1024));
        cols.add(new OEColumn("question_id", "Question", BaseFields.manyToOne(new QuestionDB(mContext))));
        cols.add(new OEColumn("partner_id", "Partner", BaseFields.integer(), 1024));
        cols.add(new OEColumn("activity_id", "Beat Activity", BaseFields.manyToOne(new BeatOrdersDB(mContext)), 1024));
        cols.add(new OEColumn("remarks", "Remarks", BaseFields.varchar(256)));
        cols.add(new OEColumn("answer_text", "answer_text", BaseFields.varchar(256)));
        cols.add(new OEColumn("datas", "Datas", BaseFields.blob(), 1));
        cols.add(new OEColumn("store_fname", "Image Path", BaseFields.varchar(256)));
        cols.add(new OEColumn("local_path", "Local File Path", BaseFields.file(), 1));
        return cols;
    }

    @Override
    public List<OEColumn> getFilterColumns() throws Exception {
        // Keeps only the model columns whose isFilter() is true, in declaration order.
        List<OEColumn> columnList = new ArrayList<>();
        for (OEColumn column : getModelColumns()) {
            if (column.isFilter()) {
                columnList.add(column);
            }
        }
        return columnList;
    }

    @Override
    public String DefaultGroupKey() {
        return null;
    }

    @Override
    public boolean IsMaster() {
        return true;
    }
    public static void DisplayImage(final Context context, final ImageView image, final OEDataRow row) {
        try {
            final PartnerAnswerDB partnerAnswerDB = new PartnerAnswerDB(context);
            final String finalImagepath = row.getString("store_fname");
            // The tag is set before any branch so the download callback can later check that this
            // view still belongs to the same image.
            image.setTag(R.drawable.ic_product_placeholder, finalImagepath);
            // A row with local_path never reaches store_fname: an existing file is decoded, a
            // missing one shows the placeholder with no download.
            if (row.hasField("local_path")) {
                File file = new File(context.getExternalFilesDir("salesdiary") + "/" + row.getString("local_path"));
                if (file.exists()) {
                    image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                } else {
                    image.setImageResource(R.drawable.ic_product_placeholder);
                }
            } else {
                if (row.hasField("store_fname")) {
                    // e.g. store_fname abc is looked up as abc.png; when found it is saved as
                    // local_path with SYNC_STATUS.SYNCED, so later calls take the local_path
                    // branch.
                    String local_name = row.getString("store_fname") + ".png";
                    String imagePath = context.getExternalFilesDir("salesdiary") + "/" + local_name;
                    File file = new File(imagePath);
                    if (file.exists()) {
                        OEValues values = new OEValues();
                        values.put("local_path", local_name);
                        partnerAnswerDB.update(values, row.getInt("id"), SYNC_STATUS.SYNCED);
                        image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                    } else {
                        BaseFragment.PerformBackGroundTask(context, "Fetching Product Image", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // The path FileHelper returns is stored as local_path before the
                                // follow-up callable runs.
                                String path = FileHelper.downloadFile(context,partnerAnswerDB, row.getString("store_fname"), "png");
                                OEValues values = new OEValues();
                                values.put("local_path", path);
                                partnerAnswerDB.update(values, row.getInt("id"), SYNC_STATUS.SYNCED);
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // Re-reads the row to get the local_path written by the background
                                // step.
                                OEDataRow updaterow = partnerAnswerDB.select(row.getInt("id"));
                                if (updaterow.hasField("local_path")) {
                                    File file = new File(context.getExternalFilesDir("salesdiary") + "/" + updaterow.getString("local_path"));
                                    if (file.exists()) {
                                        // A view reused for another image meanwhile has a
                                        // different tag and keeps its current bitmap.
                                        if (finalImagepath.equalsIgnoreCase((String) image.getTag(R.drawable.ic_product_placeholder))) {
                                            Bitmap bitmap= BitmapFactory.decodeFile(file.getAbsolutePath());
                                            image.setImageBitmap(bitmap);
                                        }
                                    } else {
                                        image.setImageResource(R.drawable.ic_product_placeholder);
                                    }
                                } else {
                                    image.setImageResource(R.drawable.ic_product_placeholder);
                                }
                                return null;
                            }
                        });
                    }
                } else {
                    image.setImageResource(R.drawable.ic_product_placeholder);
                }
            }
        } catch (Exception e) {
            // Any exception, including one from the constructor, shows the noimage drawable.
            image.setImageResource(R.drawable.noimage);
        }
    }
}

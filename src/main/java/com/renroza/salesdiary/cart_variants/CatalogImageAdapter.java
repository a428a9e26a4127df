/*
 * Feeds a ViewPager with one page per catalog row, each showing the row's file from the app's
 * external salesdiary folder: the image itself, a tinted play overlay for a video, or a PDF icon.
 * A row with no stored file name shows a placeholder and spinner while the file is downloaded. Its
 * name is then saved into the row through ProductCatelogDB, and the row is re-read to update that
 * page's views. Tapping the icon or overlay opens the file in another app through a FileProvider
 * content URI. Shared fields track only the latest page, so each page's handlers work from values
 * captured when it was built.
 */
package com.renroza.salesdiary.cart_variants;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;

import com.renroza.salesdiary.ProductCatelog.ProductCatelogDB;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.combo_cart.ComboCartAdapter;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

public class CatalogImageAdapter extends PagerAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied; getCount and every position lookup read it, so a position
     * refers to the list as it stands when a page is built, downloaded or tapped.
     */
    List<OEDataRow> catelogList;
    /**
     * Overwritten by each new page and by each finished download, so page handlers read pagePath
     * instead.
     */
    String imagepath;
    /**
     * These fields hold the most recently instantiated page. Handlers use the copies captured when
     * their page was built.
     */
    ImageView icon, play_overlay;
    RelativeLayout loadingPanel;
    /**
     * Last row instantiated; each page's own row is the local variable of the same name.
     */
    OEDataRow row ;

    public CatalogImageAdapter(Context context, List<OEDataRow> list) {
        this.mContext = context;
        this.catelogList = list;
        inflater = LayoutInflater.from(mContext);
    }

    /**
     * Removes the page view that instantiateItem returned as its key.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return catelogList.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final View view = inflater.inflate(R.layout.product_catelog_listitem, container, false);
        // The local copy of the row stays tied to this page, so the download updates the right
        // record by its id even after later pages overwrite the field.
        final OEDataRow row = this.row = catelogList.get(position);
        imagepath = row.getString("datas_fname");
        // A one-element array lets the anonymous download step and the click listener share this
        // page's file name. They also see the new name once a download writes it.
        final String[] pagePath = {imagepath};
        try {
            final ProductCatelogDB productCatelogDB = new ProductCatelogDB(mContext);
            final ImageView icon = this.icon = (ImageView) view.findViewById(R.id.productImageHere);
            final ImageView play_overlay = this.play_overlay = (ImageView) view.findViewById(R.id.prodcat_gridview_overlay);
            final RelativeLayout loadingPanel = this.loadingPanel = (RelativeLayout) view.findViewById(R.id.loadingPanel);

            // Each page starts from a known state before its type is checked: no tint, overlay
            // hidden, spinner shown and the placeholder image set.
            icon.setColorFilter(null);
            play_overlay.setVisibility(View.GONE);
            loadingPanel.setVisibility(View.VISIBLE);
            icon.setImageResource(R.drawable.ic_product_placeholder);

            // A stored file name means the file is shown from disk right away; otherwise the
            // download path below runs.
            if (row.hasField("datas_fname") && (!row.getString("datas_fname").equalsIgnoreCase(""))) {
                // The type decides the display. A type other than img, video or pdf matches no
                // branch, so the placeholder stays and the spinner remains visible.
                if (row.getString("type").equals("img")) {
                    icon.setImageURI(
                            Uri.parse(new File(mContext.getExternalFilesDir("salesdiary") + "/" + row.getString("datas_fname")).toString())
                    );
                    loadingPanel.setVisibility(View.GONE);
                } else if (row.getString("type").equals("video")) {
                    loadingPanel.setVisibility(View.GONE);
                    icon.setColorFilter(Color.parseColor("#50C9C5C9"), PorterDuff.Mode.MULTIPLY);
                    // For a video the icon is tinted and then hidden, so only the play overlay is
                    // visible and takes taps.
                    icon.setVisibility(View.GONE);
                    play_overlay.setVisibility(View.VISIBLE);
                    loadingPanel.setVisibility(View.GONE);
                } else if (row.getString("type").equals("pdf")) {
                    icon.setColorFilter(null);
                    play_overlay.setVisibility(View.GONE);
                    icon.setImageResource(R.drawable.pdf_icon);
                    loadingPanel.setVisibility(View.GONE);
                }
            } else {
                loadingPanel.setVisibility(View.VISIBLE);
                BaseFragment.PerformBackGroundTask(
                        mContext, "Fetching Template Image",
                        new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // The file is fetched using the row's store_fname and type. The
                                // returned name becomes datas_fname in the database and in this
                                // page's pagePath.
                                String file_name = FileHelper.downloadFile(mContext, productCatelogDB, catelogList.get(position).getString("store_fname"), catelogList.get(position).getString("type"));
                                OEValues values = new OEValues();
                                values.put("datas_fname", file_name);
                                imagepath = pagePath[0] = file_name;
                                productCatelogDB.update(values, row.getInt("id"));
                                return null;
                            }
                        },
                        new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // Re-reads the stored row. The file is shown only if the stored
                                // name still equals this page's downloaded name and the file
                                // exists; otherwise the placeholder returns.
                                OEDataRow  row =  productCatelogDB.select(catelogList.get(position).getInt("id"));
                                if (row.hasField("datas_fname")) {
                                    if (pagePath[0].equalsIgnoreCase(row.getString("datas_fname"))) {
                                        File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + row.getString("datas_fname"));
                                        if (file.exists()) {
                                            if (row.getString("type").equals("img")) {
                                                icon.setImageURI(Uri.parse(file.toString()));
                                                loadingPanel.setVisibility(View.GONE);
                                            } else if (row.getString("type").equals("video")) {
                                                loadingPanel.setVisibility(View.GONE);
                                                icon.setColorFilter(Color.parseColor("#50C9C5C9"), PorterDuff.Mode.MULTIPLY);
                                                icon.setVisibility(View.GONE);
                                                play_overlay.setVisibility(View.VISIBLE);
                                                loadingPanel.setVisibility(View.GONE);
                                            } else if (row.getString("type").equals("pdf")) {
                                                icon.setColorFilter(null);
                                                play_overlay.setVisibility(View.GONE);
                                                icon.setImageResource(R.drawable.pdf_icon);
                                                loadingPanel.setVisibility(View.GONE);
                                            }
                                        } else {
                                            loadingPanel.setVisibility(View.GONE);
                                            icon.setVisibility(View.VISIBLE);
                                            icon.setImageResource(R.drawable.ic_product_placeholder);
                                        }
                                    }
                                } else {
                                    loadingPanel.setVisibility(View.GONE);
                                    icon.setVisibility(View.VISIBLE);
                                    icon.setImageResource(R.drawable.ic_product_placeholder);
                                }
                                return null;
                            }
                        });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The tap reads this page's own file name.
        View.OnClickListener displayImage = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (catelogList.get(position).getString("type").equals("img")) {
                    File file = null;
                    try {
                        file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + pagePath[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startViewIntent(file, "image/*");
                } else if (catelogList.get(position).getString("type").equals("video")) {
                    try {
                        File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + pagePath[0]);
                        if (file.exists()) {
                            startViewIntent(file, "video/*");
                        } else {
                            Toast.makeText(mContext, "Failed to load video", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        ComboCartAdapter.aLog.error(e);
                        BaseFragment.ShowAlertDialog(mContext, "Opps!", "Failed to open file...contact support team.");
                    }
                } else if (catelogList.get(position).getString("type").equals("pdf")) {
                    try {
                        File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + pagePath[0]);
                        startViewIntent(file, "application/pdf");
                    } catch (ActivityNotFoundException e) {
                        ComboCartAdapter.aLog.error(e);
                        BaseFragment.ShowAlertDialog(mContext, "PDF viewer not found.", "Kindly install a PDF viewer and try again.");
                    } catch (Exception e) {
                        ComboCartAdapter.aLog.error(e);
                    }
                }
            }
        };
        // icon and play_overlay here are the fields, set for this page near the top of the try,
        // because the local variables of those names exist only inside the try.
        icon.setOnClickListener(displayImage);
        play_overlay.setOnClickListener(displayImage);
        // Adding the view and also returning it as the page key is what isViewFromObject relies
        // on.
        container.addView(view, 0);
        return view;
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        // True only for the view returned by instantiateItem, since that view serves as its own
        // key.
        return v.equals(obj);
    }

    /**
     * No pager state is kept: restoreState ignores its input and saveState returns null.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }


    /**
     * Builds a content URI for the file under the authority of the package name plus ".provider",
     * grants the receiving app read access, and starts the viewer. Any exception, including a
     * missing viewer app, is logged and shown as an alert.
     */
    private void startViewIntent(File file, String typeOf) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(
                    FileProvider.getUriForFile(mContext,mContext.getPackageName() + ".provider",file),
                    typeOf);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(intent);
        } catch (Exception e) {
            ComboCartAdapter.aLog.error(e);
            BaseFragment.ShowAlertDialog(mContext, "Opps!", "Failed to open file... Contact support team.");
        }
    }


}

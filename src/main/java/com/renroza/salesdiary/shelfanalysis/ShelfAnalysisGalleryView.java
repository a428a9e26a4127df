/*
 * Shows the shelf-analysis photos stored locally for one partner in a horizontal gallery, with the
 * selected photo enlarged beside its name, date and visibility. The partner_id from the fragment
 * arguments drives everything: it picks the rows loaded into the shared rows list, which the
 * adapter and the selection listener both read by position. The Sync menu button runs a background
 * task that syncs the partner and lazily loads images from the server, then reloads the rows. The
 * Add button opens the details fragment with the same arguments. onActivityResult turns a camera
 * or picked image into a scaled JPEG, stores it as a new row and refreshes the gallery.
 */
package com.renroza.salesdiary.shelfanalysis;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseDetailFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.ODomain;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

public class ShelfAnalysisGalleryView extends BaseFragment {

    /**
     * Rows for the current partner, indexed the same way as the gallery positions; stays null when
     * the arguments carry no partner_id, which the adapter's getCount treats as an empty gallery.
     */
    List<OEDataRow> rows;
    Bundle shelfbundle;
    private ImageAdapter galleryadapter;
    private View mView;
    private Gallery gallery;
    /**
     * Left at 0 when the arguments have no partner_id.
     */
    private int partner_id;
    public static final BaseLogger aLog = BaseLogger
            .getLogger(ShelfAnalysisGalleryView.class.getSimpleName());
    /**
     * Values of the most recently stored photo, rebuilt on each successful activity result.
     */
    OEValues shelfanalysis;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        scope = new AppScope(getActivity());
        scope.main().setOnBackPressed(null);
        scope.main().setTitle(getTitle());
        mView = inflater.inflate(R.layout.shelfanalysis_galleryview, container,
                false);
        setHasOptionsMenu(false);

        try {
            shelfbundle = getArguments();
            // Without partner_id no rows are loaded, the gallery stays empty and the Sync and Add
            // buttons are not added further down.
            if (shelfbundle.containsKey("partner_id")) {
                partner_id = shelfbundle.getInt("partner_id");
                rows = LoadData(partner_id);
            }
            gallery = (Gallery) mView.findViewById(R.id.shelfanalysisgallery);
            galleryadapter = new ImageAdapter(getActivity());
            gallery.setAdapter(galleryadapter);

            gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> a, View v, int position,
                                           long id) {
                    // Positions line up with rows because the adapter serves rows directly by
                    // index.
                    SetImageCentre(mView, rows.get(position));

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        } catch (Exception e) {

            aLog.error(e);
            Toast.makeText(getActivity(), "Invalid condition occured...contact Administrator", Toast.LENGTH_SHORT).show();

        }
        // The menu buttons are only offered when there is a partner, since both Sync and Add rely
        // on it.
        if (shelfbundle.containsKey("partner_id")) {
            SetAdditionalMenuButton();
            setHasOptionsMenu(true);
        }

        return mView;


    }

    private void SetAdditionalMenuButton() {
        initMenuFragment();

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {

            @Override
            public void onClicked(View v) {
                try {

                    // The sync task runs asynchronously, so the menu closes straight away, before
                    // the sync has finished.
                    ShelfAnalysisSync();
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AddMenuButton("Add", R.drawable.ic_add_white, new SingleClickListener() {

            @Override
            public void onClicked(View v) {
                try {

                    (new AppScope(getActivity()))
                            .main()
                            .startDetailFragment(
                                    new ShelfAnalysisDetails(), shelfbundle, 0);
                    closeMenuFragment();

                } catch (Exception e) {
                    MainActivity.aLog.error("Shelf Analysis Create Error", e);
                }
            }
        });

    }

    /**
     * Fills the enlarged panel inside v from one row; "datas" holding "false" in any case, or an
     * empty string, means no image, and the noimage drawable is shown instead. A null name leaves
     * the previous title text in place.
     */
    protected void SetImageCentre(View v, OEDataRow row) {
        ImageView image = (ImageView) v.findViewById(R.id.shelfanalysis_galleryimageview);
        TextView title = (TextView) v.findViewById(R.id.shelfanalysisTitle);
        TextView date = (TextView) v.findViewById(R.id.shelfanalysisDate);
        TextView visibility = (TextView) v.findViewById(R.id.visibilty);
        Bitmap bitmap = null;
        if (row.getString("name") != null)
            title.setText(row.getString("name"));
        if (!row.getString("datas").equalsIgnoreCase("false")
                && !row.getString("datas").isEmpty())
            bitmap = Base64Helper.getBitmapImage(getActivity(),
                    row.getString("datas"));
        else
            bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.noimage);
        date.setText(OEDate.getDisplayDateTime(row.getString("create_date")));
        visibility.setText(row.getString("visibility"));
        image.setImageBitmap(bitmap);

    }

    /**
     * Selects every local row whose partner_id matches, passing the id as a string, so 42 is
     * queried as "42".
     */
    private List<OEDataRow> LoadData(int partner_id2) {
        return db(getActivity()).select("partner_id = ? ",
                new String[]{partner_id2 + ""});
    }

    private void ShelfAnalysisSync() {
        (new Shelfanalysislazyload(getActivity())).execute();
    }

    /**
     * Request code 1 reads temp.jpg from the root of external storage, and request code 2 decodes
     * the picked image from its resolved file path. Both are scaled, stored as a new row and
     * shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bm = null;
            try {
                if (requestCode == 1) {
                    File f = new File(Environment
                            .getExternalStorageDirectory().toString());
                    // Scans only the top level of external storage; when temp.jpg is found, f
                    // points at that file instead of the directory.
                    for (File temp : f.listFiles()) {
                        if (temp.getName().equals("temp.jpg")) {
                            f = temp;
                            break;
                        }
                    }
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        bm = BitmapFactory.decodeFile(f.getAbsolutePath(),
                                options);
                        // A strictly wider image becomes 640×480, and any other becomes 480×640.
                        // For example, 3000×2000 gives 640×480, while a square 1000×1000 gives
                        // 480×640.
                        if (bm.getWidth() > bm.getHeight()) {
                            bm = Bitmap.createScaledBitmap(bm, 640, 480, true);
                        } else {
                            bm = Bitmap.createScaledBitmap(bm, 480, 640, true);
                        }

                        String path = Environment
                                .getExternalStorageDirectory()
                                + File.separator
                                + "Phoenix"
                                + File.separator + "default";
                        // temp.jpg is removed once it has been decoded and scaled.
                        f.delete();

                    } catch (Exception e) {
                        aLog.error(e);
                        e.printStackTrace();
                    }
                } else if (requestCode == 2) {
                    Uri selectedImageUri = data.getData();

                    String selectedImagePath = BaseDetailFragment.getPath(selectedImageUri,
                            getActivity());

                    Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath,
                            new BitmapFactory.Options());

                    if (bitmap.getWidth() > bitmap.getHeight())
                        bm = Bitmap.createScaledBitmap(bitmap, 640, 480, true);
                    else
                        bm = Bitmap.createScaledBitmap(bitmap, 480, 640, true);
                }
                // bm stays null for any other request code or when decoding throws inside the
                // inner catch, so nothing is stored.
                if (bm != null) {

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // JPEG at quality 80, then Base64 into "datas", the same form that
                    // SetImageCentre and getView decode.
                    bm.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    shelfanalysis = new OEValues();
                    // Takes a new local id; every photo added here is named "Front View" and
                    // linked to the current partner.
                    shelfanalysis.put("id", db(getActivity()).getNewId());
                    shelfanalysis.put("name", "Front View");
                    shelfanalysis.put("create_date", OEDate.getDate());
                    shelfanalysis.put("partner_id", partner_id);
                    shelfanalysis.put("datas", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
                    db(getActivity()).create(shelfanalysis);
                    int id = shelfanalysis.getInt("id");

                    // Re-reads the stored row by its id so that the centre panel shows what was
                    // actually saved.
                    OEDataRow row = db(getActivity()).select(id);

                    // The adapter's override reloads the rows and moves the selection to the last
                    // item.
                    galleryadapter.notifyDataSetChanged();
                    SetImageCentre(mView, row);
                }

            } catch (Exception e) {

                aLog.error(e);

            }
        }

    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ShelfAnalysisDB(getActivity());
    }

    /**
     * Asks the server, through ShelfAnalysisDB's helper, for records with the current partner_id,
     * and does nothing without a partner. An exception from LazyLoadFromServer is printed and
     * swallowed, so the sync task's result then depends only on the partner sync.
     */
    public void fetchImageLazyLoad() throws Exception {

        if (shelfbundle.containsKey("partner_id")) {
            ODomain domain = new ODomain();
            domain.add("partner_id", "=", partner_id);
            OEHelper oe = (new ShelfAnalysisDB(getActivity()
                    .getApplicationContext()).getOEInstance());
            try {
                oe.LazyLoadFromServer(domain, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads the fragment's shared rows list directly instead of holding its own copy.
     */
    public class ImageAdapter extends BaseAdapter {

        private Context context;
        private int itemBackground;

        public ImageAdapter(Context c) {

            context = c;
            // item background taken from the MyGallery style
            TypedArray a = c.obtainStyledAttributes(R.styleable.MyGallery);
            // The first attribute of the MyGallery styleable, or 0 when it is not set.
            itemBackground = a.getResourceId(0, 0);
            a.recycle();
        }

        // returns the number of images
        public int getCount() {
            return rows == null ? 0 : rows.size();
        }

        // returns the row at a position
        public Object getItem(int position) {
            return rows.get(position);
        }

        // returns the ID of an item
        public long getItemId(int position) {
            return position;
        }

        // returns an ImageView view
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is built on every call, so each call decodes the Base64 image again.
            ImageView imageView = new ImageView(context);
            Bitmap bitmap = null;
            if (!rows.get(position).getString("datas")
                    .equalsIgnoreCase("false")
                    && !rows.get(position).getString("datas").isEmpty())
                bitmap = Base64Helper.getBitmapImage(getActivity(), rows.get(position)
                        .getString("datas"));
            else
                bitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.noimage);
            imageView.setImageBitmap(bitmap);
            // Each thumbnail is 200 px wide and fills the gallery's height.
            imageView.setLayoutParams(new Gallery.LayoutParams(200,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setBackgroundResource(itemBackground);
            return imageView;
        }

        /**
         * Reloads rows before calling super so that getCount reports the new size, then selects
         * the last index; with 5 rows, position 4 is selected. If the reload throws, the previous
         * rows are kept.
         */
        public void notifyDataSetChanged() {
            try {
                rows = LoadData(partner_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.notifyDataSetChanged();
            gallery.setSelection(getCount() - 1);
        }

    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public String setFragmentTitle() {
        return "Shelf Analysis";
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread, doInBackground runs both syncs, and
     * onPostExecute refreshes and reports.
     */
    class Shelfanalysislazyload extends AsyncTask<String, String, Boolean> {
        OEDataRow data;
        ProgressDialog pd;
        private Context mContext;

        public Shelfanalysislazyload(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(mContext);
            pd.setTitle("Loading Details");
            pd.setMessage("Syncing with server . . .");
            // Cancelling only dismisses the dialog; the background work keeps running.
            pd.setCancelable(true);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Partner sync runs first, then the image lazy load. A failed partner sync or an
                // exception from either makes the result false.
                boolean synced = ShelfAnalysisService.PerformSyncForPartner(getActivity(), partner_id);
                fetchImageLazyLoad();
                return synced;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The rows are reloaded only on success; the dialog is closed and the toast reports
            // Completed or Failed in both cases.
            if (result)
                galleryadapter.notifyDataSetChanged();
            pd.cancel();
            Toast.makeText(mContext,
                    "Shelf Analysis Sync " + (result ? "Completed" : "Failed"),
                    Toast.LENGTH_LONG).show();
            super.onPostExecute(result);
        }

    }

}

/*
 * Lists active training contents in sequence order and builds one row view per content. Each row
 * has buttons that open its URL in a browser or its description in ContentDetails, plus a
 * thumbnail image. A Sync menu button runs ContentService.downloadContent in an async task and
 * then raises the sync-finish event. Images come from a base64 image_datas field when the row has
 * one; otherwise they are fetched from image_url in a background task, shown, and stored back into
 * the row as base64.
 */
package com.renroza.salesdiary.training;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.util.FileHelper;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ContentList extends BaseListFragment {

    /**
     * Activity context captured in onCreate; the sync callables and the list item views both use
     * it.
     */
    Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // scope is created in onCreate, which the fragment lifecycle runs before onCreateView, so
        // it is ready here.
        scope.main().setTitle(setFragmentTitle());

        try {
            // Only rows with a name and with active stored as the text 'true' are loaded, ordered
            // by ascending sequence, before the base view is built. On failure a toast is shown
            // and mRecordsList keeps whatever it held.
            mRecordsList = db(getActivity()).selectRaw(
                    " name not null AND active = 'true' ", "ORDER BY sequence ASC");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to Fetch Contents",
                    Toast.LENGTH_SHORT).show();
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        setAdditionalMenuButton();
        AllowQuickSearch(true, "Search name", "name");

        return view;
    }

    private void setAdditionalMenuButton() {
        initMenuFragment();

        AddMenuButton("Sync", R.drawable.ic_cached_white,
                new SingleClickListener() {

                    @Override
                    public void onClicked(View v) {
                        // The first callable runs the full content download; the second is passed
                        // to raise the sync-finish event with no payload.
                        BaseFragment.PerformAsyncTask(mContext, "Syncing Contents",
                                new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        ContentService.downloadContent(mContext);
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        raiseSyncFinish(mContext, null);
                                        return null;
                                    }
                                });
                        closeMenuFragment();
                    }
                });
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // Returns an empty list rather than null, unlike ContentDetails.
        return new ArrayList<DrawerItem>();
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ContentDB(context);
    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow row) {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Context and scope are set here, before onCreateView and any CreateListItemView call use
        // them.
        mContext = getActivity();
        scope = new AppScope(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public String setFragmentTitle() {
        return "Training Contents";
    }

    @Override
    public LinearLayout CreateListItemView(final Context context, final OEDataRow row, View view)
            throws Exception {
        // The passed view is not reused: a new content_list_item layout is inflated with no parent
        // for every row.
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.content_list_item, null);

        TextView name = (TextView) view.findViewById(R.id.listitem_namefield);
        Button action = (Button) view.findViewById(R.id.viewContentButton);
        Button viewDetail = (Button) view.findViewById(R.id.viewDetailButton);
        final ImageView ContentImg = (ImageView) view.findViewById(R.id.contentImg);

        name.setText(row.getString("name"));

        // The URL button shows only when content_url is present and not empty. Its click hands the
        // URL to ACTION_VIEW, which opens it in whatever app handles it.
        if (row.hasField("content_url") && !row.getString("content_url").equalsIgnoreCase("")) {
            action.setVisibility(TextView.VISIBLE);
            action.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(row.getString("content_url")));
                    mContext.startActivity(browserIntent);
                }
            });
        } else {
            action.setVisibility(TextView.GONE);
        }

        // The detail button needs a non-empty description, since ContentDetails renders only that
        // field. It passes the row id as content_id and opens the details as a child fragment.
        if (row.hasField("description") && !row.getString("description").equalsIgnoreCase("")) {
            viewDetail.setVisibility(TextView.VISIBLE);
            viewDetail.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    Bundle bundle = new Bundle();
                    bundle.putInt("content_id", row.getInt("id"));
                    scope.main().startChildFragment(new ContentDetails(), bundle, true);
                }
            });
        } else {
            viewDetail.setVisibility(TextView.GONE);
        }

        // With a non-empty image_url, an image_datas value already in the row is decoded first,
        // and only without one is the image downloaded. With no image_url the default drawable is
        // shown.
        if (row.hasField("image_url") && !row.getString("image_url").equalsIgnoreCase("")) {
            if (row.hasField("image_datas")) {
                byte[] decodedString = Base64.decode(row.getString("image_datas"), Base64.DEFAULT);
                final Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                // decodeByteArray returns null for bytes that are not an image; the ImageView is
                // then left as inflated, with no click handler.
                if (bitmap != null) {
                    ContentImg.setImageBitmap(bitmap);
                    ContentImg.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            FileHelper.showFullImage(context, bitmap);
                        }
                    });
                }
            } else {
                // A one-element array lets both anonymous callables, which can capture only final
                // locals, share the downloaded bitmap.
                final Bitmap[] bmp = new Bitmap[1];
                // The first callable downloads and encodes the image; the second applies the
                // result to the ImageView.
                BaseFragment.PerformBackGroundTask(context, "Fetching Content Image...", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        URL newurl = new URL(row.getString("image_url"));
                        InputStream in = ((URLConnection) FirebasePerfUrlConnection
                                .instrument(newurl.openConnection())).getInputStream();
                        try {
                            // The stream is closed even if decoding throws; a null bitmap ends the
                            // task with nothing stored.
                            bmp[0] = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                        if (bmp[0] == null) {
                            return null;
                        }

                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // The image is re-encoded as JPEG at quality 80 and stored as base64 under
                        // image_datas in this row object. Building this same row's view again then
                        // takes the decode branch instead of downloading.
                        bmp[0].compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                        String base64EncodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
                        row.put("image_datas", base64EncodedImage);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // Skipped when the download gave no bitmap, leaving the image view as
                        // inflated.
                        if (bmp[0] != null) {
                            ContentImg.setImageBitmap(bmp[0]);
                            ContentImg.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View v) throws Exception {
                                    FileHelper.showFullImage(context, bmp[0]);
                                }
                            });
                        }
                        return null;
                    }
                });
            }
        } else {
            ContentImg.setImageResource(R.drawable.assessment_default);
        }

        return (LinearLayout) view;
    }

    @Override
    public Boolean isMainModule() {
        return true;
    }
}

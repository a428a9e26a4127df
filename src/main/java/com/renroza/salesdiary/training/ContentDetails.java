/*
 * Shows one training content's description as HTML in a WebView. ContentList opens it with the
 * content's id under the content_id argument. The id is looked up in ContentDB and the row's
 * description is rendered as the whole page; with no arguments, a missing key or an id of zero or
 * less, the WebView stays empty.
 */
package com.renroza.salesdiary.training;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.List;

public class ContentDetails extends BaseFragment {
    Bundle bundle;

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ContentDB(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.print_preview, container, false);

        WebView webView = (WebView) view.findViewById(R.id.webview);
        bundle = getArguments();

        if (bundle != null) {
            // getInt returns 0 for an absent key, so the key test and the positive test together
            // skip missing or bad ids.
            if (bundle.containsKey("content_id") && bundle.getInt("content_id") > 0) {
                try {

                    ContentDB contentDB = new ContentDB(mContext);
                    int id = bundle.getInt("content_id");
                    OEDataRow row = contentDB.select(id);
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setJavaScriptEnabled(true);
                    // With a null base URL and history URL, the description text alone is the
                    // page, read as UTF-8.
                    webView.loadDataWithBaseURL(null, row.getString("description"), "text/html", "UTF-8", null);
                } catch (Exception e) {
                    // Any failure, including a failed select, is only printed, and the empty view
                    // is still returned.
                    e.printStackTrace();
                }
            }
        }
        return view;
    }

    @Override
    protected String setFragmentTitle() {
        return "Content Details";
    }
}

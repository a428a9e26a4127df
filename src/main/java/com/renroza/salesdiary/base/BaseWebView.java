/*
 * Displays content described by an OEDataRow in a WebView fragment. The row's name becomes the
 * title, its type chooses how the content is loaded, and its value holds a URL or an HTML page.
 * onCreateView builds the WebView and a progress dialog once, shows the dialog, and schedules
 * loadPage 200 ms later; the page-finished callback dismisses the dialog. While the fragment is
 * shown, it installs a back handler that walks the WebView history before leaving the fragment.
 */
package com.renroza.salesdiary.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.base.support.BaseFragment;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.List;

public class BaseWebView extends BaseFragment {

    WebView mView;
    /**
     * Default title, replaced in the constructor by the row's name.
     */
    String pageTitle = "WebView";
    SweetAlertDialog loadingAlert;
    OEDataRow rowData;
    String type = "";

    /**
     * Reads name and type at construction, so the row must carry both; value is read only later,
     * when the page loads.
     */
    public BaseWebView(OEDataRow row) {
        this.rowData = row;
        this.pageTitle = rowData.getString("name");
        this.type = rowData.getString("type");
    }

    @Override
    protected String setFragmentTitle() {
        return "Webview";
    }

    @Override
    public String getTitle() {
        return pageTitle;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            scope.main().setTitle(pageTitle);
            // The WebView, its settings and the progress dialog are set up only on the first call;
            // later calls reuse them.
            if (mView == null) {
                try {
                    loadingAlert = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
                    loadingAlert.setTitleText("Loading . . .");
                    loadingAlert.setCancelable(true);

                    mView = new WebView(mContext);
                    mView.getSettings().setJavaScriptEnabled(true);
                    mView.getSettings().setBuiltInZoomControls (true);
                    mView.getSettings().setGeolocationEnabled(true);
                    mView.getSettings().setAllowContentAccess(true);
                    mView.getSettings().setAllowFileAccess (true);
                    mView.getSettings().setJavaScriptCanOpenWindowsAutomatically (true);
                    mView.getSettings().setDatabaseEnabled (true);
                    mView.getSettings().setDomStorageEnabled (true);

                    mView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // The dialog is dismissed only if it is still showing, because it is
                            // cancelable and the user may already have closed it.
                            if (loadingAlert.isShowing()) {
                                loadingAlert.dismissWithAnimation();
                            }
                        }
                    });
                } catch (Exception e) {
                    aLog.error(e);
                }
            }


            // Shown on every view creation, before the delayed load, so it covers the time until
            // onPageFinished.
            loadingAlert.show();
            // Loading is posted to run after 200 ms on the WebView's own queue rather than inline.
            mView.postDelayed(new Runnable(){
                @Override
                public void run() {
                    loadPage();
                }
            }, 200);

            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Back first steps through the WebView's history. Only when there is no
                    // history does it clear this handler and then issue the main activity's back
                    // press.
                    if (mView.canGoBack())
                        mView.goBack();
                    else {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().onBackPressed();
                    }
                }
            }, requireActivity());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return mView;
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        super.raiseSyncFinish(context, intent);
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    private void loadPage() {
        // The type is matched case-insensitively: "webview" loads value as a URL, "iframe" embeds
        // it, and "html" renders it as markup.
        if (type.equalsIgnoreCase("webview")) {
            mView.loadUrl(rowData.getString("value"));
        } else if (type.equalsIgnoreCase("iframe")) {
            // The URL is wrapped in a full-size iframe and also used as the base URL, so relative
            // references in the page resolve against it.
            String custom_css = "<iframe allowtransparency=\"true\" allowfullscreen=\"true\" width=\"100%\" height=\"100%\" src=\"" + rowData.getString("value") + "\"></iframe>";
            String body = "<html><body>" + custom_css + "</body></html>";
            String baseUrl = rowData.getString("value");
            mView.loadDataWithBaseURL(baseUrl, body, "text/html", "UTF-8", null);
        } else if (type.equalsIgnoreCase("html")) {
            String page = rowData.getString("value");
            // getBytes() uses the platform default charset. The page is passed base64-encoded so
            // that characters such as '#' or '%' in the markup are not treated as URL syntax by
            // loadData.
            String encodedHtml = Base64.encodeToString(page.getBytes(), Base64.NO_PADDING);
            mView.loadData(encodedHtml, "text/html", "base64");
        } else {
            // Any other type shows a toast and leaves the fragment the same way the back handler
            // does.
            Toast.makeText(mContext,"Invalid Type, Contact support team . . .",Toast.LENGTH_SHORT).show();
            scope.main().setOnBackPressed(null, null);
            scope.main().onBackPressed();
        }
    }
}

package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.AdapterItemHolder;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.cart_variants.CatalogImageAdapter;
import java.util.List;
import java.util.concurrent.Callable;

public class POComboProductSelector extends BaseTabLayoutFragment {
    public static boolean orderInProgress = false;
    CatalogImageAdapter adapter;

    public void showVariantSearchLayout(String searchHint, List<String> searchFilter) {
        // Only a fully hidden search layout is set up and shown, so calls made while it is visible
        // or animating are ignored.
        if (IsSearchVisible() != View.GONE)
            return;
        search_filters = searchFilter;
        final LinearLayout linearLayoutOffscreen = (LinearLayout) mView.findViewById(R.id.searchLayoutOffscreen);
        AnimationSet set = new AnimationSet(true);
        // Starts 3000 px to the right and slides in over 800 ms. The 550 ms fade ends first, so
        // the layout is opaque for the last 250 ms of the slide.
        TranslateAnimation animation = new TranslateAnimation(3000, 0, 0, 0);
        animation.setDuration(800);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                linearLayoutOffscreen.setVisibility(View.VISIBLE);
                // Raising the layout on animation start keeps it drawn above its siblings while it
                // slides in.
                linearLayoutOffscreen.bringToFront();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        set.addAnimation(animation);
        set.addAnimation(animation);

        Animation animation2 = new AlphaAnimation(0f, 1.0f);
        animation2.setDuration(550);
        set.addAnimation(animation2);

        ImageView goBack = (ImageView) mView.findViewById(R.id.search_goback);
        if (goBack != null) {
            goBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The keyboard is hidden before the layout goes away, so it does not stay open
                    // over the list.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    hideOffScreenSearchLayout();
                }
            });
        }
        final EditText edittext_search = (EditText) mView.findViewById(R.id.edittext_search);
        edittext_search.setHint(searchHint);
        edittext_search.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
        edittext_search.setText("");
        edittext_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Queries of one or two characters leave the current list alone; for example
                    // "ab" does not filter, while "abc" does. Clearing the text restores the
                    // unfiltered list.
                    if (s.toString().length() > 2) {
                        variantFilterData(s.toString());
                        SearchListAdapter filterProductSearchAdapter = new SearchListAdapter();
                        mSearcListView.setAdapter(filterProductSearchAdapter);
                    } else if (s.toString().length() < 1) {
                        variantFilterData("");
                        SearchListAdapter filterProductSearchAdapter = new SearchListAdapter();
                        mSearcListView.setAdapter(filterProductSearchAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        edittext_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, int i, KeyEvent keyEvent) {
                // The IME search action filters on a background task behind a "Searching..."
                // message. The completion step does nothing and no new adapter is set here.
                // Returning false lets the default editor action handling continue.
                BaseFragment.PerformAsyncTask(getContext(), "Searching...", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        variantFilterData(textView.getText().toString());
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() {
                        return null;
                    }
                });
                return false;
            }

        });
        ImageView clearTextIV = (ImageView) mView.findViewById(R.id.clearTextIV);
        clearTextIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is emptied first. The setText below then fires the watcher's empty-text
                // branch, which rebuilds the list unfiltered.
                mSearcListView.setAdapter(null);
                edittext_search.setText("");
            }
        });

        linearLayoutOffscreen.setVisibility(View.VISIBLE);
        linearLayoutOffscreen.startAnimation(set);
        edittext_search.requestFocus();
        // Posting delays the keyboard request until the focus change has been processed; an
        // immediate request can be ignored.
        edittext_search.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edittext_search, InputMethodManager.SHOW_FORCED);
            }
        });
    }

    @Override
    public AdapterItemHolder createRecyclerViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.combo_cart_product_list_item, parent, false);
        return new CartViewHolder(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This flag is static and outlives the fragment, so it is cleared whenever this view is
        // torn down.
        orderInProgress = false;
    }

    //Code for webview popup
    public static void showWebViewPopup(final Context ctx, String html) throws Exception {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View webPopupView = inflater.inflate(R.layout.policy_popup_view, null);
        final PopupWindow popupWindow = new PopupWindow(webPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        WebView webViewPolicy = (WebView) webPopupView.findViewById(R.id.policyWebView);
        ImageView closeButton = (ImageView) webPopupView.findViewById(R.id.policypopuo_close);
        TextView headerTV = (TextView) webPopupView.findViewById(R.id.heading);
        headerTV.setText("Scheme Details");
        webViewPolicy.getSettings().setJavaScriptEnabled(true);
        webViewPolicy.loadData(html, "text/html", "UTF-8");
        webViewPolicy.setWebChromeClient(new WebChromeClient());
        popupWindow.setFocusable(true);
        // Dims the screen behind the popup to alpha 220 of 255. The dismiss listener resets it to
        // 0.
        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
        closeButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                popupWindow.dismiss();
            }
        });
        // Showing is posted to the drawer layout so that it runs only once that view is attached
        // and has a window token.
        new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
    }
}

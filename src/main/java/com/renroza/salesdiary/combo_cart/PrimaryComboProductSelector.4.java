package com.renroza.salesdiary.combo_cart;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.AdapterItemHolder;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.cart_variants.CatalogImageAdapter;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Tab fragment whose off-screen search panel slides in to filter products for a group.
 */
public class PrimaryComboProductSelector extends BaseTabLayoutFragment{

    CatalogImageAdapter adapter;

    public void showVariantSearchLayout(String GroupName, List<String> filters) {

        // The panel opens only from the fully hidden state, so calls while it is shown do not
        // restart the animation or wire listeners again.
        if (IsSearchVisible() != View.GONE)
            return;

        search_filters = filters;

        final LinearLayout linearLayoutOffscreen = (LinearLayout) mView.findViewById(R.id.searchLayoutOffscreen);
        AnimationSet swipe = new AnimationSet(true);


        // Deltas are in pixels: X moves from 3000 to 0, so the panel enters from the right over
        // 800 ms.
        TranslateAnimation swipeUp = new TranslateAnimation(
                3000, 0,
                0, 0);
        swipeUp.setDuration(800);
        swipeUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                // Made visible when the slide starts so the panel is drawn while it moves and sits
                // above its siblings.
                linearLayoutOffscreen.setVisibility(View.VISIBLE);
                linearLayoutOffscreen.bringToFront();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        swipe.addAnimation(swipeUp);
        swipe.addAnimation(swipeUp);

        // The fade from 0 to 1 takes 550 ms, so it ends before the 800 ms slide.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(550);

        swipe.addAnimation(anim);

        ImageView search_goback = (ImageView) mView.findViewById(R.id.search_goback);
        if (search_goback != null) {
            search_goback.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    hideOffScreenSearchLayout();
                }
            });
        }

        final EditText edittext_search = (EditText) mView.findViewById(R.id.edittext_search);
        edittext_search.setHint(GroupName);
        edittext_search.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
        edittext_search.setText("");

        edittext_search.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

                try {
                    // Three or more characters filter the list and an empty field resets it with
                    // an empty filter. One or two characters leave the current list unchanged.
                    // Each filter installs a fresh SearchListAdapter.
                    if (s.toString().length() > 2) {
                        variantFilterData(s.toString());
                        SearchListAdapter adapter = new SearchListAdapter();
                        mSearcListView.setAdapter(adapter);
                    } else if (s.toString().length() < 1) {
                        variantFilterData("");
                        SearchListAdapter adapter = new SearchListAdapter();
                        mSearcListView.setAdapter(adapter);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }


            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }


            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });


        edittext_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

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
                // Returning false leaves the editor action unconsumed, so the default handling for
                // it still runs.
                return false;
            }
        });


        ImageView clearTextIV = (ImageView) mView.findViewById(R.id.clearTextIV);
        clearTextIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher with length 0, which refills the list with
                // the unfiltered data right after it is emptied here.
                mSearcListView.setAdapter(null);
                edittext_search.setText("");
            }
        });


        linearLayoutOffscreen.setVisibility(View.VISIBLE);
        linearLayoutOffscreen.startAnimation(swipe);

        edittext_search.requestFocus();

        // Posting waits for the focus request to take effect before the keyboard is forced open.
        edittext_search.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.showSoftInput(edittext_search, InputMethodManager.SHOW_FORCED);
            }
        });
    }

    @Override
    public AdapterItemHolder createRecyclerViewHolder(ViewGroup parent) {

        // The RecyclerView attaches the row itself, so the inflated view is not attached here.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.combo_cart_product_list_item, parent, false);
        return new PrimaryComboProductSelector.CartViewHolder(view);

    }
}

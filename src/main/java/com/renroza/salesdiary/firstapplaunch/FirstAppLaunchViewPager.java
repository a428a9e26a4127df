/*
 * Shows a full-screen, focusable popup that pages through four intro images with a circle
 * indicator and Next/Done and Skip buttons, then hands control to the main screen. show() builds
 * the popup, its pager and listeners, and the inner adapter supplies one image page per position.
 * Skip, or Next on the last page, dismisses the popup, whose dismiss listener resets the pager to
 * page 0. It then starts the splash screen or lead registration, depending on the type.
 */
package com.renroza.salesdiary.firstapplaunch;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.login.LeadRegistritation;

import me.relex.circleindicator.CircleIndicator;

public class FirstAppLaunchViewPager {
    public Context mContext;
    public AppScope scope;
    public View mView;
    public ViewPager mViewPager;
    /**
     * Page count read by the adapter; it must not exceed the length of arrayResources, which each
     * position indexes, and the Next button's checks against 2 and 3 assume four pages.
     */
    public Integer num_pages = 4;
    /**
     * Static; each show() creates a new popup and dismiss listener.
     */
    public static PopupWindow firstAppLaunchPopup;
    private String mtype;

    /**
     * Leaves mContext, scope and mtype null, so show() and closing need the two-argument
     * constructor.
     */
    public FirstAppLaunchViewPager() {
    }

    public FirstAppLaunchViewPager(Context context, String type) {

        this.mContext = context;
        this.scope = new AppScope(this.mContext);
        // Compared case-insensitively with "login" when the intro closes, so it must not be null.
        mtype = type;
    }

    public static int[] arrayResources = new int[]{R.drawable.mobile_image1_min, R.drawable.mobile_image2_min, R.drawable.mobile_image3_min, R.drawable.mobile_image4_min};

    public void show() {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = layoutInflater.inflate(R.layout.firstapplaunch_viewpager_fragment, null, false);
        // The test always passes: mView was just inflated, so no earlier popup can hold it as its
        // content view.
        if (firstAppLaunchPopup == null || firstAppLaunchPopup.getContentView() != mView) {

            firstAppLaunchPopup = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            firstAppLaunchPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Runs on every dismissal, including from CloseIntro, so a reopened pager
                    // starts at the first page; mViewPager is assigned below, before the popup can
                    // be shown.
                    mViewPager.setCurrentItem(0);
                }
            });
        }

        mViewPager = mView.findViewById(R.id.view_pager_intro);
        final TextView next_tv = mView.findViewById(R.id.tv_next);

        next_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pages run 0 to 3: on page 3 Next closes the intro, and from page 2 it moves to
                // page 3 and sets "Done" at once.
                int pos = mViewPager.getCurrentItem();
                if (pos == 3) {
                    CloseIntro();
                    return;
                }
                mViewPager.setCurrentItem(pos + 1);
                if (pos == 2) {
                    next_tv.setText("Done");
                }
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the leftmost visible page while scrolling, so dragging back from the
                // last page reports 2 and restores "Next", settling on page 3 shows "Done", and
                // pages 0 and 1 leave the label alone.
                if (position == 2) {
                    next_tv.setText("Next");
                } else if (position == 3) {
                    next_tv.setText("Done");
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TextView tv_skip = mView.findViewById(R.id.tv_skip);
        tv_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseIntro();
            }
        });
        // The empty listener makes the root clickable, so taps on blank areas are consumed by it.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        FirstLoginViewPagerAdapter ffirstLoginViewPagerAdapter = new FirstLoginViewPagerAdapter();
        mViewPager.setAdapter(ffirstLoginViewPagerAdapter);
        // With four pages, a limit of 3 on each side keeps every page attached once created.
        mViewPager.setOffscreenPageLimit(3);

        CircleIndicator indicator = (CircleIndicator) mView.findViewById(R.id.circle_indicator);
        indicator.setViewPager(mViewPager);

        try {
            // Any exception from showing is only printed, so show() returns normally with nothing
            // on screen.
            firstAppLaunchPopup.showAtLocation(mView, Gravity.NO_GRAVITY, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each instantiateItem inflates a page, sets its image from arrayResources and adds it to the
     * container itself, returning the view as the page key that isViewFromObject compares by
     * identity.
     */
    private class FirstLoginViewPagerAdapter extends PagerAdapter {

        public FirstLoginViewPagerAdapter() {
        }

        @Override
        public int getCount() {
            return num_pages;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mView = layoutInflater.inflate(R.layout.firstapplaunch_fragment_layout, null);
            ImageView iv_intro = mView.findViewById(R.id.iv_login_intro);
            iv_intro.setImageResource(arrayResources[position]);
            container.addView(mView);
            return mView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            super.destroyItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Dismissing first also returns the pager to page 0 through the dismiss listener; a type of
     * "login" in any case then starts the splash screen, and any other type opens lead
     * registration.
     */
    private void CloseIntro() {
        firstAppLaunchPopup.dismiss();
        if (mtype.equalsIgnoreCase("login")) {
            scope.main().startSplashScreen();
        } else {
            LeadRegistritation FS = new LeadRegistritation();
            // On the back stack over the login, so back from the sign-up's first stage returns to it.
            scope.main().startFragment(FS, true);
            //To override the device back button with our scope method: back from the sign-up leads to login
            this.scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    scope.main().StartLoginFragment();
                }
            }, null);
        }
    }

}

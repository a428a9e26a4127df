/*
 * Pager adapter that shows one card per KPI category row in an UltraViewPager, each card taking
 * 40% of the pager width so that several are visible at once. A card shows the category name in
 * upper case, the rounded achieved total and " / " followed by the rounded target, and the target
 * is hidden for rows whose type is "result". Tapping a card makes it the current page and
 * highlights its heading.
 */
package com.renroza.salesdiary.keyperformanceindex;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.util.MathHelper;
import com.tmall.ultraviewpager.UltraViewPager;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class KPICategoryHeaderAdapter extends PagerAdapter {

    List<OEDataRow> categoriesDataList;
    /**
     * Held so that a card's click listener can move the pager to that card.
     */
    UltraViewPager headerViewPager;
    /**
     * These view fields are overwritten for each card that is built, so they point at the most
     * recently instantiated card.
     */
    TextView categoryHeading;
    LinearLayout valuesLayout;
    TextView achievedText;
    TextView targetText;

    Context mContext;

    private boolean isMultiScr;

    public KPICategoryHeaderAdapter(Context context, boolean isMulti, UltraViewPager vpPager, List<OEDataRow> categoryData) {
        isMultiScr = isMulti;
        headerViewPager = vpPager;
        categoriesDataList = categoryData;
        mContext = context;
    }

    @Override
    public float getPageWidth(int position) {
        // Each page is 0.4 of the pager's width, so about two and a half cards fit on screen.
        return 0.4f;
    }

    @Override
    public int getCount() {
        return categoriesDataList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(container.getContext())
                .inflate(R.layout.kpi_category_card, null);

        final OEDataRow category = categoriesDataList.get(position);

        categoryHeading = layout.findViewById(R.id.categoryHeading);
        // The listener captures this local rather than the shared field, so each card highlights
        // its own heading and not the last one built.
        final TextView cardHeading = categoryHeading;
        valuesLayout = layout.findViewById(R.id.valuesLayout);
        achievedText = layout.findViewById(R.id.achievedText);
        targetText = layout.findViewById(R.id.targetText);

            categoryHeading.setText(category.getString("categoryName").toUpperCase());
            achievedText.setText(""+ MathHelper.roundConfig(category.getString("totalAchieved")));
            targetText.setText(" / "+ MathHelper.roundConfig(category.getString("totalTarget")));

            // The hasField check lets rows without a type fall through to showing the target.
            if (category.hasField("type") && category.getString("type").equalsIgnoreCase("result")) {
                targetText.setVisibility(View.GONE);
            } else {
                targetText.setVisibility(View.VISIBLE);
            }


        headerViewPager.getChildAt(headerViewPager.getCurrentItem());

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("TAG","This page was clicked: " + position);
                    headerViewPager.setCurrentItem(position);

                    cardHeading.setBackgroundColor(mContext.getResources().getColor(R.color.cyan_blue));
                    cardHeading.setTextColor(mContext.getResources().getColor(R.color.white));
                }
        });
        // The same layout is both added and returned, so the identity check in isViewFromObject
        // matches it, and destroyItem can cast it back and remove it.
        container.addView(layout);
    return layout;
}

@Override
public void destroyItem(ViewGroup container, int view, Object object) {
        container.removeView((RelativeLayout) object);
        }
}

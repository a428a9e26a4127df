/*
 * Feeds an UltraViewPager with one card per group row, reading "name", "totalAchieved" and
 * "totalTarget" from each row. instantiateItem inflates each card and adds it to the container,
 * destroyItem removes it, and the page view itself serves as the key object. Tapping a card moves
 * the pager to it and moves a highlight onto its heading. The adapter remembers one highlighted
 * heading with its original background and text colors, so the previous heading can be restored
 * before the new one is painted.
 */
package com.renroza.salesdiary.target_master;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.util.MathHelper;
import com.tmall.ultraviewpager.UltraViewPager;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

/**
 * Horizontal pager of target line groups, each card showing the group name, achieved total and
 * target total. Same card as the KPI score card header.
 */
public class TargetLinesCategoryHeaderAdapter extends PagerAdapter {

    List<OEDataRow> categoriesDataList;
    UltraViewPager headerViewPager;
    Context mContext;
    /**
     * The highlighted heading plus, in the next two fields, the background and text colors it had
     * before the highlight; all three are null until the first tap.
     */
    TextView selectedHeading;
    Drawable selectedHeadingBackground;
    ColorStateList selectedHeadingTextColors;

    public TargetLinesCategoryHeaderAdapter(Context context, UltraViewPager vpPager, List<OEDataRow> categoryData) {
        mContext = context;
        headerViewPager = vpPager;
        categoriesDataList = categoryData;
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 40% of the pager width, so about two and a half cards are visible at
        // once.
        return 0.4f;
    }

    @Override
    public int getCount() {
        return categoriesDataList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the layout itself, so an identity check matches a page to its
        // view.
        return view == o;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(container.getContext())
                .inflate(R.layout.kpi_category_card, null);

        final OEDataRow category = categoriesDataList.get(position);

        final TextView categoryHeading = layout.findViewById(R.id.categoryHeading);
        TextView achievedText = layout.findViewById(R.id.achievedText);
        TextView targetText = layout.findViewById(R.id.targetText);

        categoryHeading.setText(category.getString("name").toUpperCase());
        // The totals are read as strings from the row and passed through MathHelper.roundConfig
        // for display.
        achievedText.setText("" + MathHelper.roundConfig(category.getString("totalAchieved")));
        targetText.setText(" / " + MathHelper.roundConfig(category.getString("totalTarget")));

        // Tapping a card makes it the current page, which fires the fragment's page listener.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headerViewPager.setCurrentItem(position);
                // The original look is saved only when a different heading is tapped; saving on a
                // repeat tap would record the highlight colors as the originals, and they could
                // then never be undone.
                if (selectedHeading != categoryHeading) {
                    if (selectedHeading != null) {
                        selectedHeading.setBackground(selectedHeadingBackground);
                        selectedHeading.setTextColor(selectedHeadingTextColors);
                    }
                    selectedHeading = categoryHeading;
                    selectedHeadingBackground = categoryHeading.getBackground();
                    selectedHeadingTextColors = categoryHeading.getTextColors();
                }
                // The highlight is painted on every tap, including repeat taps on the card already
                // selected.
                categoryHeading.setBackground(new ColorDrawable(mContext.getResources().getColor(R.color.cyan_blue)));
                categoryHeading.setTextColor(mContext.getResources().getColor(R.color.white));
            }
        });
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int view, Object object) {
        // The cast matches the RelativeLayout root that instantiateItem creates.
        container.removeView((RelativeLayout) object);
    }
}

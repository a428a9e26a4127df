/*
 * Groups target lines by the category of their product for an expandable list. The constructor
 * walks the lines once and looks up each product through getCategoryName. It appends the line to
 * that category's list and adds categories in the order they are first met. A group view sums
 * target and achievement over its lines each time it is drawn. A child view reuses
 * TargetLinesItemAdapter's ViewHolder and bindLine, so a child row looks like a row of that list;
 * children cannot be selected.
 */
package com.renroza.salesdiary.target_master;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Focus product target lines grouped by product category. A group shows the category with its
 * achieved and target totals; its children are the lines, shown as in TargetLinesItemAdapter.
 */
public class TargetLineItemsAdapter extends BaseExpandableListAdapter {

    Context mContext;
    /**
     * Category names in first-seen order; group positions index this list.
     */
    List<String> categories = new ArrayList<>();
    /**
     * Lines per category, keyed by the same names as categories.
     */
    Map<String, List<OEDataRow>> categoryLines = new LinkedHashMap<>();

    public TargetLineItemsAdapter(Context context, List<OEDataRow> data) {
        mContext = context;
        for (OEDataRow line : data) {
            String category = getCategoryName(line);
            // The first line of a new category registers it in both structures, so the two always
            // share keys and every group has at least one line; lines in categories A, B, A give
            // categories [A, B] with A holding two lines.
            if (!categoryLines.containsKey(category)) {
                categories.add(category);
                categoryLines.put(category, new ArrayList<OEDataRow>());
            }
            categoryLines.get(category).add(line);
        }
    }

    /**
     * The category of the line's product; lines whose product is not stored locally fall under
     * "Others".
     */
    private String getCategoryName(OEDataRow line) {
        try {
            // A new ProductsDB is opened for every line, so construction does one local lookup per
            // line.
            OEDataRow product = new ProductsDB(mContext).select(line.getInt("resource_id"));
            if (product != null) {
                // "Others" is passed as the fallback name for the product's category.
                return product.getM2ORecordValueName("categ_id", "Others");
            }
        } catch (Exception e) {
            // Any exception here, such as a failed read of resource_id, is printed and the line
            // falls under "Others".
            e.printStackTrace();
        }
        return "Others";
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return categoryLines.get(categories.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return categoryLines.get(categories.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {
            // A recycled convertView is reused as is and only its texts are rewritten.
            vi = LayoutInflater.from(mContext).inflate(R.layout.kpi_category_card, null);
        }
        String category = categories.get(groupPosition);
        // Totals are recomputed on every draw, and a line missing a field adds 0; targets 100 and
        // 50 with achievements 40 and none give 150.0 and 40.0, which reach roundConfig as the
        // strings "150.0" and "40.0".
        double totalTarget = 0;
        double totalAchieved = 0;
        for (OEDataRow line : categoryLines.get(category)) {
            totalTarget += line.hasField("target") ? line.getDouble("target") : 0;
            totalAchieved += line.hasField("achievement") ? line.getDouble("achievement") : 0;
        }
        ((TextView) vi.findViewById(R.id.categoryHeading)).setText(category.toUpperCase());
        ((TextView) vi.findViewById(R.id.achievedText)).setText("" + MathHelper.roundConfig("" + totalAchieved));
        ((TextView) vi.findViewById(R.id.targetText)).setText(" / " + MathHelper.roundConfig("" + totalTarget));
        return vi;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TargetLinesItemAdapter.ViewHolder viewHolder;
        View vi;
        if (convertView == null) {
            viewHolder = new TargetLinesItemAdapter.ViewHolder();
            // Same layout and view ids as TargetLinesItemAdapter.getView, so its ViewHolder fits;
            // the holder goes into the tag so recycled views skip the lookups.
            vi = LayoutInflater.from(mContext).inflate(R.layout.kpi_category_list_item, null);
            viewHolder.listHeader = vi.findViewById(R.id.listHeader);
            viewHolder.listItemProgressValue = vi.findViewById(R.id.listItemProgressValue);
            viewHolder.listItemTarget = vi.findViewById(R.id.listItemTarget);
            viewHolder.listItemProgress = vi.findViewById(R.id.listItemProgress);
            viewHolder.kpiInfo = vi.findViewById(R.id.kpiInfo);
            viewHolder.listItemIndicator = vi.findViewById(R.id.listItemIndicator);
            vi.setTag(viewHolder);
        } else {
            vi = convertView;
            viewHolder = (TargetLinesItemAdapter.ViewHolder) vi.getTag();
        }
        // Binding through the shared static method keeps a focus product line looking the same in
        // both lists.
        TargetLinesItemAdapter.bindLine(mContext, viewHolder, (OEDataRow) getChild(groupPosition, childPosition));
        return vi;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}

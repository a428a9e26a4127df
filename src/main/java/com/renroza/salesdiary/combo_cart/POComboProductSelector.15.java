package com.renroza.salesdiary.combo_cart;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.productionorder.POCartObject;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Fragment for choosing products for a production order cart. It switches between the normal,
 * return, sample and damaged modes, and it lists products by group, including the smart cart,
 * recommended, favourite, custom and category groups.
 */
public class POComboProductSelector extends BaseTabLayoutFragment {

    POCartObject cart;
    private int current_selected_uom_id;
    private boolean groupVariants;
    private String product_ids;
    List<SpinnerObject> spinnerRows;
    Spinner uom_spinner;
    private  OEGroup smartcart=null;
    private OEGroup customProds=null;
    private OEGroup favouriteProds=null;
    private OEGroup recommendedProds=null;
    TextView mode_normal,mode_return,mode_sample,mode_damaged;
    TextView totalTextView;
    List<OEDataRow> schemesAvailable=new ArrayList<>();
    TreeMap<String,OEGroup> variantCategoryGroups=new TreeMap<>();
    TreeMap<String,OEGroup> groups=new TreeMap<>();
    int scheme_id=0,foc_product_id=0,replacement_reason_id=0;
    OEDataRow product_uom_row=null;
    private String type="";
    boolean defaultSet=false;
    List<OEDataRow> prodRecommendationTemplates=new ArrayList<>();
    LinearLayout layout_price,layout_sample_parent,layoutScheme,layoutReplace;
    EditText qtypicker;
    TextView sampleParentText;
    Button next,dismiss;
    /**
     * Switches the mode tabs to the damaged type. When the custom-replacement feature
     * is installed, the replacement product spinner is filled with the listed products,
     * the replacement row is shown and its reason spinner is seeded with the activity
     * types of action "Product Replacement".
     * @param v view holding the spinners
     */
    private void performDamageClick(final View v) throws Exception {

        // type is set before the views so any later read of the mode already sees "damaged".
        // scheme_id is cleared because schemes are hidden in this mode.
        type = "damaged";
        scheme_id = 0;
        layoutScheme.setVisibility(View.GONE);
        // The quantity is reset to 1 each time damaged mode is entered.
        qtypicker.setText("1");

        //replacement reasons logic.
        if (ModulesConfig.IsInstalled("feature_allow_custom_replacement", getActivity())) {

            ModifiedSearchableSpinner sample_parent_spinner = (ModifiedSearchableSpinner) v.findViewById(R.id.sample_parent_spinner);


            // With an empty product list the spinner is not refilled, so it keeps whatever adapter
            // and listener it had before.
            if (mOriginalDataList.size() > 0) {

                List<SpinnerObject> spinnerRows=new ArrayList<>();

                // The blank entry with id 0 sits at index 0 and is the spinner's first selection,
                // so foc_product_id is 0 until the user picks a replacement product.
                spinnerRows.add(new SpinnerObject(0,""));

                for (OEDataRow row : mOriginalDataList) {
                    spinnerRows.add(new SpinnerObject(row.getInt("id"),
                            row.getString("name")+"("+row.getString("default_code")+")"));
                }


                sample_parent_spinner.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, spinnerRows));

                sample_parent_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        SpinnerObject sp = (SpinnerObject) parentView.getSelectedItem();

                        foc_product_id = (int) sp.getId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });

            }
        }

        mode_damaged.setBackgroundResource(R.color.android_green);
        mode_damaged.setTextColor(Color.parseColor("#fafafa"));
        mode_damaged.setTypeface(null, Typeface.BOLD);
        totalTextView.setTextColor(Color.parseColor("#EC5465"));

        mode_return.setBackgroundResource(R.color.white);
        mode_normal.setBackgroundResource(R.color.white);
        mode_sample.setBackgroundResource(R.color.white);

        mode_normal.setTextColor(Color.parseColor("#4BBC73"));
        mode_return.setTextColor(Color.parseColor("#4BBC73"));
        mode_sample.setTextColor(Color.parseColor("#4BBC73"));


        mode_normal.setTypeface(null, Typeface.NORMAL);
        mode_return.setTypeface(null, Typeface.NORMAL);
        sampleParentText.setText("Replacement Product");
        mode_sample.setTypeface(null, Typeface.NORMAL);

        layout_price.setVisibility(View.GONE);
        layout_sample_parent.setVisibility(View.GONE);

        // Both replacement rows are hidden first and shown again below only when the
        // custom-replacement feature is installed.
        layoutReplace.setVisibility(View.GONE);

        if (ModulesConfig.IsInstalled("feature_allow_custom_replacement", getActivity())) {

            Spinner s = (Spinner) v.findViewById(R.id.spn_reason);

            List<SpinnerObject> spinnerRows = new ArrayList<>();
            spinnerRows.add(new SpinnerObject(0, ""));

            // If the reason query throws, the spinner still gets the placeholder list, so
            // replacement_reason_id can only become 0.
            try {

                String[] args = {"Product Replacement"};
                spinnerRows.addAll(new BeatActivityTypeDB(getActivity())
                        .SelectSpinnerData("id", "name", "action_type = ?", args, null));

            } catch (Exception e) {
                e.printStackTrace();
            }


            s.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, spinnerRows));

            // The loop breaks on its first pass, so it always selects index 0, the blank reason.
            // The list is never empty because the placeholder was added first.
            for (SpinnerObject d : spinnerRows) {
                s.setSelection(spinnerRows.indexOf(d));
                break;
            }

            layout_sample_parent.setVisibility(View.VISIBLE);

            layoutReplace.setVisibility(View.VISIBLE);


            // select the reference unit of measure of the product's uom category
            List<OEDataRow> dbrows = new ProductUomDB(mContext).selectRaw("hide_in_sales = 'false' and category_id = " + product_uom_row.getM2ORecord("category_id").getID() + " and uom_type='reference'" + "and active = 'true'");

            // Falls back to the currently selected unit when the category has no active reference
            // unit, so the uom spinner selection stays as it is.
            int base_uom_id = current_selected_uom_id;
            if (dbrows.size() < 1) {
                aLog.error("No reference unit of measure specified for uom_id : " + current_selected_uom_id);
            } else {
                OEDataRow row = dbrows.get(0);
                base_uom_id = row.getInt("id");
            }


            // This is the field holding the unit of measure entries, not the local reason list
            // declared above.
            if (this.spinnerRows != null) {
                for (SpinnerObject d : this.spinnerRows) {
                    if (d.getId().equals(base_uom_id)) {
                        uom_spinner.setSelection(this.spinnerRows.indexOf(d));
                        break;
                    }
                }
            }

            s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    SpinnerObject sp = (SpinnerObject) parentView.getSelectedItem();

                    replacement_reason_id = (int) sp.getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
        }
    }
    /**
     * Switches the mode tabs to the sample type. When the sample-parent feature is
     * installed, the sample parent spinner is filled with the parent products that
     * are not samples and have a quantity, and the reference unit of measure is
     * selected. Without such parents the sample tab is hidden.
     * @param v view holding the spinners
     */
    private void performSampleClick(final View v) throws Exception {

      // sample parent spinner logic

        type = "sample";
        scheme_id = 0;
        layoutScheme.setVisibility(View.GONE);
        // This stays true unless the sample-parent feature is installed and no parent rows exist.
        defaultSet = true;

        if (ModulesConfig.IsInstalled("feature_sample_parent_link",getActivity())) {

            ModifiedSearchableSpinner sample_parent_spinner = (ModifiedSearchableSpinner) v.findViewById(R.id.sample_parent_spinner);


            List<OEDataRow> combo_rows=GetParentProducts();

            List<SpinnerObject> spinnerRows=new ArrayList<>();
            // The tab is hidden only when GetParentProducts returns no rows. If every row is
            // filtered out below, the spinner is left empty and the sample tab stays visible.
            if (combo_rows.size() > 0) {

                for (OEDataRow row : combo_rows) {
                    // Skips parents that are themselves samples or have a zero quantity, so a
                    // sample can only be linked to an ordered, non-sample product.
                    if (!(row.getString("type").equalsIgnoreCase("sample")|| row.getInt("product_uom_qty")==0)) {

                        spinnerRows.add(new SpinnerObject(row.getInt("product_id"),
                                row.getString("name")+"("+row.getString("default_code")+")"));

                    }
                }


                sample_parent_spinner.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, spinnerRows));

                sample_parent_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        SpinnerObject sp = (SpinnerObject) parentView.getSelectedItem();

                        foc_product_id = (int) sp.getId();


                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {

                    }
                });
            }
            else{
                mode_sample.setVisibility(View.GONE);
                // This clears the flag set at the start of the method, because no sample parent
                // can be chosen.
                defaultSet = false;
            }
        }

        // sample parent spinner logic------------------



        totalTextView.setTextColor(Color.parseColor("#EC5465"));

        mode_sample.setBackgroundResource(R.color.android_green);
        mode_normal.setBackgroundResource(R.color.white);
        mode_return.setBackgroundResource(R.color.white);
        mode_normal.setTextColor(Color.parseColor("#4BBC73"));
        mode_return.setTextColor(Color.parseColor("#4BBC73"));
        mode_sample.setTextColor(Color.parseColor("#fafafa"));
        mode_normal.setTypeface(null, Typeface.NORMAL);
        mode_return.setTypeface(null, Typeface.NORMAL);
        mode_sample.setTypeface(null, Typeface.BOLD);
        mode_damaged.setBackgroundResource(R.color.white);
        mode_damaged.setTextColor(Color.parseColor("#4BBC73"));
        mode_damaged.setTypeface(null, Typeface.NORMAL);
        layoutReplace.setVisibility(View.GONE);
        sampleParentText.setText("Sample Parent");

        layout_price.setVisibility(View.GONE);

        if (ModulesConfig.IsInstalled("feature_sample_parent_link",getActivity())) {
            layout_sample_parent.setVisibility(View.VISIBLE);

            // select the reference unit of measure of the product's uom category
            List<OEDataRow> dbrows = new ProductUomDB(mContext).selectRaw("hide_in_sales = 'false' and category_id = " + product_uom_row.getM2ORecord("category_id").getID() + " and uom_type='reference'" + "and active = 'true'");

            int base_uom_id = current_selected_uom_id;
            if (dbrows.size() < 1) {
                aLog.error("No reference unit of measure specified for uom_id : " + current_selected_uom_id);
            } else {
                OEDataRow row = dbrows.get(0);
                base_uom_id = row.getInt("id");
            }


            for (SpinnerObject d : spinnerRows) {
                if (d.getId().equals(base_uom_id)) {
                    uom_spinner.setSelection(spinnerRows.indexOf(d));
                    break;
                }
            }





        }

    }
    /**
     * Switches the mode tabs to the return type: clears scheme_id, shows the price
     * row and hides the sample parent and replacement rows.
     */
    private void performReturnClick() {


        type = "return";
        // As in the sample and damaged modes, any scheme chosen in normal mode is dropped when
        // switching to return.
        scheme_id = 0;
        layoutScheme.setVisibility(View.GONE);
        totalTextView.setTextColor(Color.parseColor("#EC5465"));

        mode_return.setBackgroundResource(R.color.android_green);
        mode_normal.setBackgroundResource(R.color.white);
        mode_sample.setBackgroundResource(R.color.white);
        mode_normal.setTextColor(Color.parseColor("#4BBC73"));
        mode_return.setTextColor(Color.parseColor("#fafafa"));
        mode_sample.setTextColor(Color.parseColor("#4BBC73"));
        mode_normal.setTypeface(null, Typeface.NORMAL);
        mode_return.setTypeface(null, Typeface.BOLD);
        mode_sample.setTypeface(null, Typeface.NORMAL);
        sampleParentText.setText("Return Item");
        mode_damaged.setBackgroundResource(R.color.white);
        mode_damaged.setTextColor(Color.parseColor("#4BBC73"));
        mode_damaged.setTypeface(null, Typeface.NORMAL);

        layout_price.setVisibility(View.VISIBLE);
        layout_sample_parent.setVisibility(View.GONE);
        layoutReplace.setVisibility(View.GONE);
    }


    /**
     * Builds mOriginalDataHashMap from AllGroup and the optional smart cart,
     * recommended, favourite and custom product groups. Then adds the groups of
     * the categories of product_ids in category sequence order, taken from the
     * variant category groups or the category groups depending on groupVariants.
     */
    @Override
    public void setupDataHashMap() throws Exception
    {
        // The order here is the order the groups are listed in: All first, then smart cart,
        // recommended, favourite and custom when they exist, then the categories.
        mOriginalDataHashMap=new ArrayList<>();
        mOriginalDataHashMap.add(AllGroup);
        if(smartcart!=null)
            mOriginalDataHashMap.add(smartcart);
        if (recommendedProds!=null)
            mOriginalDataHashMap.add(recommendedProds);
        if(favouriteProds!=null)
            mOriginalDataHashMap.add(favouriteProds);
        if(customProds!=null)
            mOriginalDataHashMap.add(customProds);
        // Category rows come back sorted by sequence. The group by collapses products that share a
        // category into one row, so each category group is added at most once.
        List<OEDataRow> OrderedCategories=new ArrayList<>();
        String query="  select pc.name,pc.id,pc.sequence from product_product pp " +
                "        left join product_category pc on pc.id = pp.categ_id " +
                "        where pp.id in ( "+product_ids+") " +
                "        group by pc.id ORDER by pc.sequence ";
        // product_ids is placed directly into the IN list and must hold comma-separated ids. A
        // product without a category joins to a null id, which Cursor.getInt reads as 0.
        Cursor c=db(getActivity()).RawQuery(query);
        if(c.moveToFirst())
        {
            do {
                OEDataRow row=new OEDataRow();
                row.put("name",c.getString(0));
                row.put("id",c.getInt(1));
                row.put("sequence",c.getInt(2));
                OrderedCategories.add(row);
            }while (c.moveToNext());
        }
        c.close();
        for(OEDataRow rw:OrderedCategories)
        {

            // groupVariants decides which map supplies the group. Categories with no group in that
            // map are skipped silently.
            if(groupVariants){
                if(variantCategoryGroups.containsKey(rw.getString("id")))
                {
                    mOriginalDataHashMap.add(variantCategoryGroups.get(rw.getString("id")));
                }
            }
            else
            {
                if(groups.containsKey(rw.getString("id")))
                mOriginalDataHashMap.add(groups.get(rw.getString("id")));
            }

        }
    }

    /**
     * Returns rows of mOriginalDataList with a priority above 0 whose id is not yet a product_id
     * in the cart. An empty result means every priority product has been added.
     */
    private ArrayList<OEDataRow> CheckMSSShown()
    {
        ArrayList<OEDataRow> rows=new ArrayList<>();
        for(OEDataRow row:mOriginalDataList) {

            if(row.hasField("priority") && row.getInt("priority")>0) {
                boolean match = false;

                for (OEDataRow rw : cart.cartItemList) {

                    // The ids are compared with equals because getInt returns a boxed value here.
                    // Comparing with == would only be reliable for small cached values such as
                    // -128..127.
                    if (rw.getInt("product_id").equals(row.getInt("id"))) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * Returns territory products that carry any product, category, template or brand scheme and
     * are not yet in the cart.
     */
    private ArrayList<OEDataRow> SchemeCheck()
    {
        ArrayList<OEDataRow> rows=new ArrayList<>();
        for(OEDataRow row:cart.territoryProductList) {

            // The && binds tighter than ||, so each field check pairs with its own value test. One
            // scheme type above 0 is enough.
            if(row.hasField("product_scheme") && row.getInt("product_scheme")>0 ||
                    row.hasField("category_scheme") && row.getInt("category_scheme")>0 ||
                    row.hasField("template_scheme") && row.getInt("template_scheme")>0 ||
                    row.hasField("brand_scheme") && row.getInt("brand_scheme")>0) {
                boolean match = false;

                for (OEDataRow rw : cart.cartItemList) {

                    if (rw.getInt("product_id").equals(row.getInt("id"))) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * Returns recommendation templates with a non-empty recType that have no cart item of the same
     * template. Any variant of that template already in the cart counts as a match.
     */
    private ArrayList<OEDataRow> RecommendedProductCheck()
    {
        ArrayList<OEDataRow> rows=new ArrayList<>();
        for(OEDataRow row:prodRecommendationTemplates) {

            if(row.hasField("recType") && !row.getString("recType").equalsIgnoreCase("")) {
                boolean match = false;

                for (OEDataRow rw : cart.cartItemList) {
                    if (rw.getInt("prod_template_id").equals(row.getM2ORecord("product_tmpl_id").getID())) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * Shows a popup listing the available schemes that apply to the given product
     * by its category, product, brand or template. Tapping an entry opens the
     * scheme description in a web view popup.
     * @param row the product row; its id, categ_id, brand_id and product_tmpl_id
     *            are matched against the scheme criteria
     */

    private void showSchemeDetailsPopup(OEDataRow row)
    {
        LayoutInflater layoutInflater
                = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.scheme_list_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        LinearLayout layoutItemsView = (LinearLayout) popupView.findViewById(R.id.itemsView);
        ImageView ic_close = (ImageView) popupView.findViewById(R.id.closePopUp);


        ic_close.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });


        layoutItemsView.removeAllViews();
        List<OEDataRow> schemeRows = new ArrayList<>();
        // A product can match several criteria, and each matching scheme row adds an entry. The
        // same scheme_id can therefore appear more than once, once for each criteria type.
        if (row.getInt("category_scheme") >= 1) {
            for (OEDataRow scheme : schemesAvailable) {
                if (scheme.hasField("criteria_type") && scheme.getString("criteria_type").equalsIgnoreCase("category") && scheme.hasField("criteria_category_id")) {
                    // getID and intValue are compared as primitive ints, so == compares values
                    // here.
                    if (row.getM2ORecord("categ_id").getID() == scheme.getInt("criteria_category_id").intValue()) {
                        OEDataRow dataRow = new OEDataRow();
                        dataRow.put("schemeID", scheme.getInt("scheme_id"));
                        dataRow.put("criteriaType", "category");
                        dataRow.put("criteriaID", row.getM2ORecord("categ_id").getID());
                        schemeRows.add(dataRow);
                    }
                }
            }
        }
        if (row.getInt("product_scheme") >= 1) {
            for (OEDataRow scheme : schemesAvailable) {
                if (scheme.hasField("criteria_type") && scheme.getString("criteria_type").equalsIgnoreCase("product") && scheme.hasField("criteria_product_id")) {
                    if (row.getInt("id").equals(scheme.getInt("criteria_product_id") )) {
                        OEDataRow dataRow = new OEDataRow();
                        dataRow.put("schemeID", scheme.getInt("scheme_id"));
                        dataRow.put("criteriaType", "product");
                        dataRow.put("criteriaID", row.getInt("id"));
                        schemeRows.add(dataRow);
                    }
                }
            }
        }

        if (row.getInt("brand_scheme") >= 1) {
            for (OEDataRow scheme : schemesAvailable) {
                if (scheme.hasField("criteria_type") && scheme.getString("criteria_type").equalsIgnoreCase("brand") && scheme.hasField("criteria_brand_id")) {
                    if (row.getM2ORecord("brand_id").getID() == scheme.getInt("criteria_brand_id").intValue()) {
                        OEDataRow dataRow = new OEDataRow();
                        dataRow.put("schemeID", scheme.getInt("scheme_id"));
                        dataRow.put("criteriaType", "brand");
                        dataRow.put("criteriaID", row.getM2ORecord("brand_id").getID());
                        schemeRows.add(dataRow);
                    }
                }
            }
        }

        if (row.getInt("template_scheme") >= 1) {
            for (OEDataRow scheme : schemesAvailable) {
                if (scheme.hasField("criteria_type") && scheme.getString("criteria_type").equalsIgnoreCase("template") && scheme.hasField("criteria_template_id")) {
                    if (row.getM2ORecord("product_tmpl_id").getID() == scheme.getInt("criteria_template_id").intValue()) {
                        OEDataRow dataRow = new OEDataRow();
                        dataRow.put("schemeID", scheme.getInt("scheme_id"));
                        dataRow.put("criteriaType", "template");
                        dataRow.put("criteriaID", row.getM2ORecord("product_tmpl_id").getID());
                        schemeRows.add(dataRow);
                    }
                }
            }
        }



        for(OEDataRow rw:schemeRows) {

            TextView textView = new TextView(mContext);
            // TableRow.LayoutParams is a LinearLayout.LayoutParams subclass. The weight of 1.0
            // lets each entry fill the row width.
            LinearLayout.LayoutParams params = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            params.setMargins(20, 20, 20, 20);
            textView.setPadding(10, 16, 10, 32);
            textView.setLayoutParams(params);


            // An exception for one scheme skips only that entry, and the rest of the list is still
            // built.
            try {
                // Entries without a positive schemeID are never shown.
                if (rw.hasField("schemeID") && rw.getInt("schemeID")>0) {

                    final OEDataRow schemeRow = new SaleSchemeDB(mContext).select(rw.getInt("schemeID").intValue());



                    // The scheme name is shown only when the row has one and
                    // feature_show_scheme_name is installed. Otherwise the text is generated for
                    // the criteria type and id that matched.
                    if (schemeRow.hasField("name") && ModulesConfig.IsInstalled("feature_show_scheme_name",mContext)) {
                        textView.setText(schemeRow.getString("name"));
                    } else {
                        String advanceSchemeDetails = SaleSchemeDB.GenerateAdvanceSchemeDetails(mContext, schemeRow, rw.getString("criteriaType"), rw.getInt("criteriaID").intValue(), "popup");
                        textView.setText(advanceSchemeDetails);
                    }




                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                showWebViewPopup(mContext, schemeRow.getString("description"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    layoutItemsView.addView(textView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }



        // A focusable popup receives key events, so the back key reaches it rather than the screen
        // below.
        popupWindow.setFocusable(true);

        // This dims the main frame behind the popup. Both the close button and the dismiss
        // listener reset the alpha to 0, so the screen is not left dimmed.
        scope.main().mainframe.getForeground().setAlpha(220);


        // showAtLocation runs in a posted Runnable, after the current UI thread work, so the
        // anchor view is attached when the popup is shown.
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        // This covers dismissals that do not go through the close icon, such as the back key. The
        // alpha reset must happen on every path.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });

    }

}

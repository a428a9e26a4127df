/*
 * Shows the second step of a product complaint: a list of active products for the complainer
 * chosen earlier. onCreate copies the complainer's details from the fragment arguments into
 * fields. Each row is drawn with a background colour that reflects its sync and error state. A
 * click writes those details, the chosen product and zero defaults back into the same Bundle. It
 * then clears the back stack and opens ProductComplaintStage3 with that Bundle.
 */
package com.renroza.salesdiary.productcomplaint;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.products.ProductsList;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;

public class ProductComplaintStage2 extends ProductsList {
    Bundle bundle;
    public String name;
    public String contact;
    public String city;
    public String complainer_type;
    /**
     * Zero means no partner was passed in; onListViewItemClicked forwards partner_id only when it
     * is nonzero.
     */
    public int partner_id;
    public int product_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments Bundle is kept because onListViewItemClicked adds to it and hands the same
        // object to the next stage.
        bundle =getArguments();
        if(bundle!=null){
            name=bundle.getString("name");
            contact=bundle.getString("contact");
            city=bundle.getString("city");
            complainer_type=bundle.getString("complainer_type");
            // getInt already returns 0 for a missing key, so both branches give the same result;
            // zero stands for no partner.
            if(bundle.containsKey("partner_id")){
                partner_id=bundle.getInt("partner_id");
            }else {
                partner_id=0;
            }
        }else{
            // Without arguments there are no complainer details to carry forward, so the user is
            // warned and the fragment is popped.
            Toast.makeText(getContext(),"Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
            scope.main().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void LoadData() throws Exception {
        /**
         * Setting required data list to list adapter
         */
        setDataList(db(mContext).selectRaw("active='true'"));
    }

    @Override
    public View CreateListItemView(View itemView, OEDataRow row) {
        /**
         * Create Item View here and return it.
         * Do not create new view if itemView is
         * already present in parameter.
         */
        try{
            ImageView image = null;
            LinearLayout container_view = null;

            ViewHolder holder;
            // A recycled itemView already holds its ViewHolder in its tag, which avoids inflating
            // the layout and looking up views again.
            if (itemView == null) {
                LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflator.inflate(R.layout.product_listitem, null);
                holder = new ViewHolder();
                holder.container_view = (LinearLayout) itemView.findViewById(R.id.listview_parent_container);
                holder.alertlayout = (LinearLayout) holder.container_view.findViewById(R.id.listitem_alerttagslayout);
                holder.image = (ImageView) itemView.findViewById(R.id.listitem_circularimage_selector);
                holder.focusProductLayout=(LinearLayout) itemView.findViewById(R.id.product_focus);
                itemView.setTag(holder);
            } else {
                holder = (ViewHolder) itemView.getTag();
            }
            container_view=holder.container_view;
            // A recycled view may still show the previous row's alert tags, so they are cleared
            // and hidden before this row is drawn.
            holder.alertlayout.removeAllViews();
            holder.alertlayout.setVisibility(View.GONE);

            // The colour is chosen in order. An error status gives orange with a ReSync tag.
            // Otherwise an unsynced row is green if its id is negative (for example -3) and yellow
            // if not. Anything else is white.
            if (row.getString("error_status").contains("error")) {
                container_view.setBackgroundColor(getResources().getColor(R.color.android_orange_dark));
                holder.alertlayout.setVisibility(View.VISIBLE);
                holder.alertlayout.addView(RenderRedTagView("ReSync Item"));

            } else if (row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                if (row.getInt("id") < 0) {
                    container_view.setBackgroundColor(getResources().getColor(R.color.android_green_light));
                } else {
                    container_view.setBackgroundColor(getResources().getColor(R.color.android_yellow));
                }
            } else {
                container_view.setBackgroundColor(getResources().getColor(R.color.white));
            }

            RenderNameField(itemView,row.getString("default_code")+" - "+row.getString("name"));
            RenderDetailsField(itemView, "Price :  " + MainActivity.currency_symbol + row.getString("lst_price")+ " - "+row.getM2ORecordValue("uom_id", "name"));

            image = holder.image;
            ProductsDB.DisplayImage(getActivity(), image, row);

            // This runs after the colour choice above, so an inactive row is shown in the inactive
            // colour whatever its sync state.
            if (row.getBoolean("active") == false) {
                container_view.setBackgroundColor(getResources().getColor(R.color.inactive));
            }

            // element focus
            HideFocuslayout(itemView);
            ShowSetFocus(false, itemView, null);
            // hasField is checked first so rows without an is_new column don't fail the lookup.
            if(row.hasField("is_new")&&row.getBoolean("is_new")){
                ShowNewImage(true,itemView);
            }else{
                ShowNewImage(false,itemView);
            }

        }catch (Exception e){
            // Any failure while drawing shows a dialog, but itemView is still returned.
            BaseFragment.ShowAlertDialog(mContext,"Oops!","Something went wrong . . .contact support team !");
        }


        return itemView;
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) {
        /**
         * Called by list adapter when and
         * item of listview is clicked
         */
        if(row.hasField("id")) {
            bundle.putString("name", name);
            bundle.putString("contact", contact);
            bundle.putString("city", city);
            bundle.putString("complainer_type", complainer_type);
            // The id is read as a string and parsed, so a value such as "42" becomes the int 42.
            bundle.putInt("product_id",Integer.parseInt(row.getString("id")));
            bundle.putString("product_code",row.getString("default_code"));
            if(partner_id!=0){
                bundle.putInt("partner_id", partner_id);
            }
            // default to 0 when not already present
            if(!bundle.containsKey("beatplanid")){
                bundle.putInt("beatplanid", 0);
            }
            if(!bundle.containsKey("beatscheduleid")){
                bundle.putInt("beatscheduleid", 0);
            }
            if(!bundle.containsKey("territory_id")){
                bundle.putInt("territory_id", 0);
            }
            // 1 = pop back stack inclusive
            scope.main().getSupportFragmentManager().popBackStackImmediate(null, 1);
            scope.main().startChildFragment(new ProductComplaintStage3(),bundle,false);
        }else{
            // A row without an id cannot identify a product, so nothing is passed on.
            Toast.makeText(getContext(),"Something went wrong. Kindly try again.",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public String setFragmentTitle() {
        /**
         * Returns name of the list fragment
         * to display it on actionbar.
         */
        return "Select the Product";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        /**
         * Create and return database helper class object
         */
        return new ProductsDB(context);
    }
}

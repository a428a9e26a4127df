/*
 * List screen for territory_product rows. BaseListFragment builds the list and loads its rows from
 * the TerritoryProductDB returned by databaseHelper. Each item is then filled by looking up the
 * linked product and distributor in their local tables. An extra "Add Product To Territory" menu
 * button is registered before the base view is created.
 */
package com.renroza.salesdiary.Regions;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.List;

public class TerritoryProductList extends BaseListFragment {

    public static final String TAG = "TerritoryProductList";

    public static int UpdatedRecords = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scope is created in onCreate, so it exists before onCreateView runs.
        scope = new AppScope(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The menu button is registered before super.onCreateView builds the view.
        SetAditionalMenuButton();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    // adds the "Add Product To Territory" menu button
    public void SetAditionalMenuButton() {
        AddMenuButton("Add Product To Territory", R.drawable.ic_add_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) {


                // Runs the add action, then closes the menu fragment.
                addProductToTerritory();
                closeMenuFragment();

            }
        });
    }

    Boolean addProductToTerritory(){

        return false;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The base list reads its rows from territory_product through this DB.
        return new TerritoryProductDB(context);
    }

    @Override
    public LinearLayout CreateListItemView(Context context, OEDataRow row, View parent) throws Exception {
        // Starts from the base item layout, then overwrites its name, details, image and
        // description fields.
        LinearLayout view = super.CreateListItemView(context, row, parent);

        try {
            // Looks up the product locally by the row's many-to-one product id. A missing product
            // shows a prompt to run a master sync.
            OEDataRow pro_row = new ProductsDB(getActivity()).select(row.getM2ORecord("product_id").getID());
            if (pro_row != null) {
                RenderNameField(view, pro_row.getString("name"));
                RenderDetailsField(view, "Code : " + pro_row.getString("default_code"));

                // Images fall back from image_small to image to a placeholder. The values "false",
                // "null" and "" all count as no image.
                if (!pro_row.getString("image_small").equalsIgnoreCase("false") && !pro_row.getString("image_small").equalsIgnoreCase("null") && !pro_row.getString("image_small").equalsIgnoreCase("")) {
                    Bitmap bitmap = Base64Helper.getBitmapImage(context,pro_row.getString("image_small"));
                    RenderImageField(view, bitmap);
                } else {
                    if (!pro_row.getString("image").equalsIgnoreCase("false") && !pro_row.getString("image").equalsIgnoreCase("null") && !pro_row.getString("image").equalsIgnoreCase("")) {
                        Bitmap bitmap = Base64Helper.getBitmapImage(context,pro_row.getString("image"));
                        RenderImageField(view, bitmap);
                    } else {
                        RenderImageField(view, R.drawable.noimage);
                    }
                }
            } else {
                RenderNameField(view, "Product not Available Please Do Master Sync And Try Again");
                RenderDetailsField(view, "Code : Product not Available");
                RenderImageField(view, R.drawable.noimage);
            }


            // A distributor value of "false" means the row has no distributor, shown as "Nil".
            if (!row.getM2ORecord("distributor_id").getValue().equalsIgnoreCase("false")) {

                OEDataRow distributor = new DistributorDB(getActivity()).select(row.getM2ORecord("distributor_id").getID());
                if (distributor != null) {
                    RenderDescriptionField(view, "Distributor : " + distributor.getString("name"));
                } else {
                    RenderDescriptionField(view, "Distributor : Not Available Please Do Master Sync And Try Again");
                }
            } else {
                RenderDescriptionField(view, "Distributor : Nil ");
            }

        } catch (Exception e) {
            // Errors are swallowed, and the partly filled view is still returned.
            e.fillInStackTrace();
        }
        return view;
    }

    @Override
    public Boolean isMainModule() {
        return true;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow childRow) {


    }


    @Override
    public String setFragmentTitle() {
        return "Territory Products";
    }
}

/*
 * Runs a three-page wizard for creating a product and shows one page at a time in a pager that
 * only the Back and Next buttons move. The form values are held in public static fields. Next
 * checks the first page's required fields before it moves on. On the last page, Next starts a
 * two-step async task: the first step sends the values to the server method "create_product" and
 * keeps the reply in `result`. The second step reads that reply, saves the returned product and
 * its territory mapping locally, runs a full product sync and then leaves the screen.
 */
package com.renroza.salesdiary.products;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.NonSwipeableViewPager;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CustomPagerAdapter;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class CreateProductMain extends BaseFragment {

    /**
     * Written by the first async step and read by the second. It is cleared at the start of each
     * attempt, so a reply from an earlier press of "Create Product" is never read again.
     */
    public OdooResult result;
    /**
     * The form values are static, so they are shared by every instance and stay set after the
     * screen closes until something overwrites them. The strings start empty rather than null,
     * which lets the required-field checks call length() directly.
     */
    public static String product_name="",product_description="",product_code="",product_price="",
            image="",dist_product_price="";
    /**
     * The ids start as null. org.json's put removes the key when the value is null, so an id that
     * was never chosen is left out of the request rather than sent as null.
     */
    public static Integer category_id,brand_id,group_id,distributor_id,territory_id;
    /**
     * num_pages has to equal the number of pages given to the adapter (three). Both the button
     * labels and the choice between advancing and creating compare the current index against it.
     */
    public static Integer uom_id,num_pages=3;
    public NonSwipeableViewPager mCustomViewPager;
    

    CustomPagerAdapter mViewPageradapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.new_product_mainlayout, container, false);
        final Button backbtn =(Button)v.findViewById(R.id.new_product_backbtn);
        final Button nextbtn = (Button)v.findViewById(R.id.new_product_nextbtn);
        mCustomViewPager = (NonSwipeableViewPager) v.findViewById(R.id.new_product_viewpager);

        // Page order matters: index 0 must be CreateProductFrag1, because the validation casts the
        // adapter's item 0 to that class to flag its fields.
        ArrayList<Object> fragments = new ArrayList<Object>();
        fragments.add(new CreateProductFrag1());
        fragments.add(new CreateProductFrag2());
        fragments.add(new CreateProductFrag3());


        mViewPageradapter =new CustomPagerAdapter(getChildFragmentManager(),fragments);
        mCustomViewPager.setAdapter(mViewPageradapter);
        // A limit of 2 with three pages keeps every page attached, whichever one is showing, so a
        // page's entered state is not torn down when the user moves two pages away.
        mCustomViewPager.setOffscreenPageLimit(2);
        mCustomViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The labels follow the pager's current item, not the position argument. On index
                // 0 Back reads "Cancel"; on index 2 (num_pages - 1) Next reads "Create Product";
                // on index 1 they read "Back" and "Next".
                Integer current_pos = mCustomViewPager.getCurrentItem();

                if (current_pos != 0){
                    backbtn.setText("Back");
                }else{
                    backbtn.setText("Cancel");
                }

                if (current_pos != (num_pages-1)){
                    nextbtn.setText("Next");
                }else{
                    nextbtn.setText("Create Product");
                }
            }

            @Override
            public void onPageSelected(int position) {



            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On the first page 0 - 1 = -1 fails this test, so Back turns into a cancel
                // confirmation instead of a page change.
                if ((mCustomViewPager.getCurrentItem()-1)>=0){
                    mCustomViewPager.setCurrentItem(mCustomViewPager.getCurrentItem()-1);
                }else{
                    ShowCustomAlertDialog(getActivity(), "Confirm",
                            "Are you sure want to cancel, all the entered data will be lost?",
                            false,
                            "Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // To leave, the fragment pops the back stack when there is an
                                    // entry and otherwise opens the home screen. The same exit
                                    // runs after a successful create and map.
                                    if (scope.main().getSupportFragmentManager()
                                            .getBackStackEntryCount() > 0) {
                                        scope.main().setOnBackPressed(null, null);
                                        scope.main().getSupportFragmentManager().popBackStack();
                                    } else {
                                        scope.main().startHomeFragment();
                                    }

                                }
                            }, "Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
            }
        });

        nextbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // From index 0 or 1, current + 1 is 1 or 2, which is below 3, so the pager
                // advances. From index 2, current + 1 equals 3 and the create branch runs instead.
                if ((mCustomViewPager.getCurrentItem()+1)<num_pages) {

                    // Only the first page is validated. The checks run in a fixed order and stop
                    // at the first empty value, setting the error on that field only. For example,
                    // a name of "A" with an empty code flags only the code field.
                    if(mCustomViewPager.getCurrentItem() ==0){
                        if(product_name.length()<1){
                            ((CreateProductFrag1)mViewPageradapter.getItem(0)).et_name.setError("Product name is required.");
                            return;
                        }

                        if(product_code.length()<1){
                            ((CreateProductFrag1)mViewPageradapter.getItem(0)).et_code.setError("Product code is required.");
                            return;
                        }

                        if(product_price.length()<1){
                            ((CreateProductFrag1)mViewPageradapter.getItem(0)).et_price.setError("Product price is required.");
                            return;
                        }

                        if(dist_product_price.length()<1){
                            ((CreateProductFrag1)mViewPageradapter.getItem(0)).distPrice.setError("Distributor Product price is required.");
                            return;
                        }


                    }

                    mCustomViewPager.setCurrentItem(mCustomViewPager.getCurrentItem() + 1);
                }
                else if((mCustomViewPager.getCurrentItem()+1)==num_pages){

                    // The two callables run in order under a progress label. The second step
                    // depends solely on `result`, which is set by the first.
                    PerformAsyncTask(getContext(), "Adding Product",
                            new Callable<String>() {
                                @Override
                                public String call() {
                                    result = null;
                                    try {

                                        JSONObject mValues = new JSONObject();


                                        mValues.put("name",product_name);
                                        mValues.put("description",product_description);
                                        mValues.put("default_code",product_code);
                                        // The prices go to the server as the strings that were
                                        // entered. The server's reply is read back later as
                                        // doubles.
                                        mValues.put("lst_price",product_price);
                                        mValues.put("ptd",dist_product_price);
                                        mValues.put("categ_id",category_id);
                                        mValues.put("brand_id",brand_id);
                                        mValues.put("group_id",group_id);
                                        mValues.put("distributor_id",distributor_id);
                                        mValues.put("territory_id",territory_id);
                                        // Every product created here is sent as new and active,
                                        // with an empty small image.
                                        mValues.put("is_new",true);
                                        mValues.put("active",true);
                                        mValues.put("uom_id",uom_id);
                                        mValues.put("image",image);
                                        mValues.put("image_small","");

                                        OdooSyncResponse response = new OdooSyncResponse();

                                        ProductsDB prodDb = new ProductsDB(getContext());
                                        // The call names the server-side method create_product and
                                        // passes the JSON values; its reply is read through
                                        // response.get().result.
                                        response = prodDb.callMethod("create_product",mValues,response);



                                        // If the call throws, `result` stays null, as it is cleared
                                        // above, and the second step shows the connection-error
                                        // dialog.
                                        result = response.get().result;


                                    } catch (Exception e) {
                                        Toast.makeText(getContext(), "Failed to add new product, Kindly, contact support.", Toast.LENGTH_LONG).show();

                                    }
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call()
                                {
                                    try {
                                        // The reply keys are tested in this order: error, exists,
                                        // then success. A reply that carries both "error" and
                                        // "success" is therefore treated as a failure, and one
                                        // carrying "exists" means the code was already taken.
                                        if (result != null) {
                                            if (result.has("error")) {
                                                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Error!")
                                                        .setContentText("Failed to create Product.")
                                                        .show();
                                            } else if(result.has("exists")){
                                                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Product Already Exists...")
                                                        .setContentText("Kindly, try a different product code.")
                                                        .show();
                                            }else {

                                                // The product is saved only when "success" holds a
                                                // JSON object. If it is missing or of another type,
                                                // this branch shows no dialog.
                                                if (result.has("success") && result.get("success").getClass().equals(JSONObject.class)){

                                                    JSONObject ObjRecord = result.getJSONObject("success");

                                                    if (ObjRecord != null) {

                                                        OEValues new_product_values = new OEValues();

                                                        // Copy the server record into the local table,
                                                        // keeping the server's id. A missing field makes the
                                                        // getters throw; the outer catch logs this and shows
                                                        // an error dialog.
                                                        new_product_values.put("id", ObjRecord.getInt("id"));
                                                        new_product_values.put("name", ObjRecord.getString("name"));
                                                        new_product_values.put("description", ObjRecord.getString("description"));
                                                        new_product_values.put("default_code", ObjRecord.getString("default_code"));
                                                        new_product_values.put("active", ObjRecord.getBoolean("active"));
                                                        new_product_values.put("categ_id", ObjRecord.getInt("categ_id"));
                                                        new_product_values.put("brand_id", ObjRecord.getInt("brand_id"));
                                                        new_product_values.put("group_id", ObjRecord.getInt("group_id"));
                                                        new_product_values.put("brand_id", ObjRecord.getInt("brand_id"));
                                                        new_product_values.put("uom_id", ObjRecord.getInt("uom_id"));
                                                        new_product_values.put("lst_price", ObjRecord.getDouble("lst_price"));
                                                        new_product_values.put("ptd", ObjRecord.getDouble("ptd"));
                                                        new_product_values.put("product_tmpl_id", ObjRecord.getInt("product_tmpl_id"));
                                                        new_product_values.put("is_new", ObjRecord.getBoolean("is_new"));
                                                        // The product row is written locally only after the
                                                        // server has accepted it, so the local row carries
                                                        // the server's id.
                                                        ProductsDB productsDB = new ProductsDB(getContext());
                                                        productsDB.create(new_product_values);



                                                        // Mapping is handled in its own try, because by this
                                                        // point the product already exists on the server and
                                                        // locally. For that reason every failure message
                                                        // below says that the product was created.
                                                        try{
                                                            if(result.has("map_error")){
                                                                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                                        .setTitleText("Failed to Map Product to Territory...")
                                                                        .setContentText("New product has been created. You can map it to a territory later.")
                                                                        .show();
                                                            }else if(result.has("map_success")) {

                                                                // "map_success" must be a JSON object. Any other
                                                                // type leads to the warning in the else branch.
                                                                if (result.get("map_success").getClass().equals(JSONObject.class)){

                                                                    JSONObject recordMap = result.getJSONObject("map_success");

                                                                    if (recordMap != null) {

                                                                        OEValues territoryProd = new OEValues();

                                                                        territoryProd.put("id", recordMap.getInt("id"));
                                                                        territoryProd.put("product_id", recordMap.getInt("product_id"));
                                                                        territoryProd.put("distributor_id", recordMap.getInt("distributor_id"));
                                                                        territoryProd.put("territory_id", recordMap.getInt("territory_id"));

                                                                        // The local mapping row is always stored as active,
                                                                        // whatever the server sent.
                                                                        territoryProd.put("active", true);
                                                                        TerritoryProductDB terrprodb = new TerritoryProductDB(getContext());
                                                                        terrprodb.create(territoryProd);

                                                                        // A second async task runs a full product sync
                                                                        // before the success dialog. A sync exception is
                                                                        // only printed, so the success dialog and the exit
                                                                        // still run.
                                                                        PerformAsyncTask(getContext(), "Syncing Data...",
                                                                                new Callable<String>(){
                                                                                    @Override
                                                                                    public String call() {

                                                                                        try {
                                                                                            ProductsDB.PerformFullSync(getActivity(), false);
                                                                                        } catch (Exception e) {
                                                                                            e.printStackTrace();
                                                                                        }

                                                                                        return null;
                                                                                    }
                                                                                }, new Callable<String>() {
                                                                                    public String call() {
                                                                                        new SweetAlertDialog(getContext(), SweetAlertDialog.SUCCESS_TYPE)
                                                                                                .setTitleText("Map Product to Territory Successful...")
                                                                                                .setContentText("New product has been created and mapped.")
                                                                                                .show();

                                                                                        if (scope.main().getSupportFragmentManager()
                                                                                                .getBackStackEntryCount() > 0) {
                                                                                            scope.main().setOnBackPressed(null, null);
                                                                                            scope.main().getSupportFragmentManager().popBackStack();
                                                                                        } else {
                                                                                            scope.main().startHomeFragment();
                                                                                        }
                                                                                        return null;
                                                                                    }
                                                                                });

                                                                    }else{
                                                                        new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                                                                                .setTitleText("Failed to map product to territory...")
                                                                                .setContentText("New product has been created. Kindly, contact support.")
                                                                                .show();
                                                                    }

                                                                }else{
                                                                    new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                                                                            .setTitleText("Failed to Map Product to Territory...")
                                                                            .setContentText("New product has been created. Kindly, contact support.")
                                                                            .show();
                                                                }
                                                            } else{
                                                                // The reply had neither "map_error" nor
                                                                // "map_success", so the warning is shown and the
                                                                // reply is logged as invalid.
                                                                new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                                                                        .setTitleText("Failed to Map Product to Territory...")
                                                                        .setContentText("New product has been created. Kindly, contact support.")
                                                                        .show();
                                                                aLog.error("Invalid response received.");

                                                            }

                                                        }catch(Exception ex){
                                                            // This catches a missing field in "map_success" or a
                                                            // failure while saving the mapping row.
                                                            new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                                                                    .setTitleText("Failed to Map Product to Territory...")
                                                                    .setContentText("New product has been created. Kindly, contact support.")
                                                                    .show();

                                                            aLog.error(ex);
                                                        }


                                                    } else {
                                                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                                .setTitleText("Error!")
                                                                .setContentText("Failed to create Product.")
                                                                .show();
                                                        aLog.error("Invalid response received.");
                                                    }
                                                }
                                            }
                                        } else {
                                            new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                    .setTitleText("Could not connect to server...")
                                                    .setContentText("Kindly, check Internet connection.")
                                                    .show();
                                        }



                                    }catch(Exception ex){
                                        // Reached when the reply cannot be read after the server
                                        // answered, for example when a field is missing in
                                        // "success". The product may then exist on the server but
                                        // not on this device, as the message says.
                                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                .setTitleText("Error!")
                                                .setContentText("Product may have been created on the server but could not be saved on this device. Kindly, contact support.")
                                                .show();
                                        aLog.error(ex);
                                    }
                                    return null;
                                }
                            });



                }
            }
        });


       return v;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // This screen adds no drawer menu entries.
        return null;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The database helper for this screen is the products table.
        return new ProductsDB(getActivity());
    }

    @Override
    protected String setFragmentTitle() {
        return "New Product";
    }
}

package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.products.ProductUomDB;
import in.renroza.base.orm.OEDataRow;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondaryComboProductSelector extends BaseTabLayoutFragment {

    Button dismiss;
    PopupWindow popupWindow;
    List<OEDataRow> uomData;

    /**
     * Shows a popup with one quantity field per unit in the variant's unit category. On OK it
     * writes uom_json and sale_val to the variant and shows sale_val in normalSaleValue.
     */
    private void ShowUOMPicker(final Context c, final OEDataRow currentSelectedVariant, final EditText normalSaleValue) throws Exception {
        LayoutInflater layoutInflater
                = (LayoutInflater) c
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.uom_picker_popup, null);
        popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        final LinearLayout uomLayout = popupView.findViewById(R.id.uom_layout);

        TextView templateName = popupView.findViewById(R.id.templateName);
        templateName.setText(currentSelectedVariant.getString("name"));

        // Only active, non-hidden units in the same category as the variant's own unit are listed,
        // ordered by sequence.
        uomData = new ProductUomDB(c).selectRaw("active = 'true' and hide_in_stock = 'false'  and category_id = "
                + currentSelectedVariant
                .getM2ORecord("uom_id").browse()
                .getM2ORecord("category_id")
                .getID(), " Order By sequence asc");

        // With no matching units no fields are shown, and OK stores sale_val 0 with an empty
        // uom_json.
        if(uomData.size() > 0){
            JSONObject uomTags = new JSONObject();

            if(currentSelectedVariant.hasField("uom_json")){
                uomTags = currentSelectedVariant.getJSON("uom_json");
            }

            uomLayout.setVisibility(View.VISIBLE);
            uomLayout.removeAllViews();
            for(int i = 0 ; i < uomData.size() ; i++){

                final OEDataRow currentRow = uomData.get(i);
                LinearLayout uomGridItem = (LinearLayout) ((LayoutInflater) c
                        .getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.audit_product_grid_item, null);

                final EditText value = uomGridItem.findViewById(R.id.value);
                TextView uomName = uomGridItem.findViewById(R.id.uomName);
                value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (!hasFocus) {
                            if(!value.getText().toString().equalsIgnoreCase(""))
                                currentRow.put("qty", value.getText());
                        }
                    }
                });
                value.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        currentRow.put("qty", s.toString());
                    }
                });

                uomName.setText(currentRow.getString("name"));
                // The TextWatcher is attached before this setText, so the prefill also fires
                // afterTextChanged and copies the saved quantity into the row's "qty". If that
                // order were reversed, an untouched row would be saved as 0 on OK.
                if(uomTags.has((currentRow.getString("id")))){
                    value.setText(uomTags.getString(currentRow.getString("id")));
                }

                uomLayout.addView(uomGridItem);
            }
        }

        Button cancelButton = popupView.findViewById(R.id.cancelNumButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        Button okButton = popupView.findViewById(R.id.okNumButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK replaces uom_json and sale_val completely. Cancel leaves the variant
                // unchanged.
                JSONObject uomTags = new JSONObject();
                int sale_val = 0;
                for(OEDataRow uom : uomData){
                    try {
                        // Units the user never typed into are stored as 0, so every unit with
                        // factor_inv gets a uom_json entry.
                        if(!uom.hasField("qty")){
                            uom.put("qty", 0);
                        }
                        if(uom.hasField("factor_inv") && uom.hasField("qty")){
                            // Sums base units over all listed units, e.g. factor_inv 12 with qty 2
                            // plus factor_inv 1 with qty 3 gives 27. Rows without factor_inv add
                            // nothing and are left out of uom_json.
                            sale_val += uom.getInt("factor_inv") * uom.getInt("qty");
                            uomTags.put(uom.getString("id"),uom.getInt("qty"));
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
                currentSelectedVariant.put("uom_json", uomTags);
                currentSelectedVariant.put("sale_val", sale_val);

                normalSaleValue.setText(sale_val + "");

                popupWindow.dismiss();
            }
        });

        // Allow PopupWindow to focus, so EditText can be touched within PopupWindow
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground()
                        .setAlpha(0);
            }
        });
        // The foreground dim is cleared in the dismiss listener, which runs for both Cancel and
        // OK.
        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);
        // The keyboard is hidden before the popup is shown, and both steps run later on the UI
        // thread through post.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {

                InputMethodManager inputMethodManager =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(mView.getWindowToken(), 0);

                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);
            }
        });
    }
}

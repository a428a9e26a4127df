/*
 * Shows the units of measure of one audited product as editable quantity cells and folds each edit
 * back into the product's total. The index passed in selects the same product in the owning
 * AuditProductsList's uomRows and mOriginalDataList, so both lists must be aligned. When a cell
 * loses focus, its value is written into the matching UoM child row. The total is then recomputed
 * as the sum of qty times factor_inv over all child rows that hold a quantity.
 */
package com.renroza.salesdiary.audit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.List;
import java.util.Objects;

public class AuditUomGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    final private LayoutInflater mInflater;
    Context mContext;
    List<OEDataRow> uom_list;
    /**
     * Position of the product in both auditProductsList.uomRows and mOriginalDataList.
     */
    int index;
    AuditProductsList auditProductsList;

    public AuditUomGridAdapter(Context context, List<OEDataRow> displayUomRows, int index,AuditProductsList auditProductsList) {
        mContext = context;
        uom_list = displayUomRows;
        this.index=index;
        this.auditProductsList = auditProductsList;
        mInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.audit_product_grid_item, parent, false);

        return new AuditUomItem(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position) {

        // uom_list supplies the displayed cells, while edits go to the child rows of
        // auditProductsList.uomRows, matched by id.
        final OEDataRow uom_item = uom_list.get(position);
        AuditUomItem VHitem = (AuditUomItem) viewHolder;

        VHitem.uomName.setText(uom_item.getString("name"));
        VHitem.value.setText(uom_item.getString("qty"));

        // On leaving the field, store the entered quantity and recompute the product total over all UoMs
        VHitem.value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Nothing happens while the field gains focus or when it is left empty.
                if(!hasFocus && !((AuditUomItem )viewHolder).value.getText().toString().equalsIgnoreCase("")) {
                    List<OEDataRow> auditUomList=auditProductsList.uomRows.get(index).get_childRows();
                    // The text must parse as a float; it is stored under qty and then read back
                    // with getInt.
                    float parentUomValue = Float.parseFloat(((AuditUomItem )viewHolder).value.getText().toString());

                    // Example: a box with factor_inv 12 edited to 2, plus a piece with factor_inv
                    // 1 already at 5, gives 2 × 12 + 5 × 1 = 29.
                    float qty=0;
                    for(int i=0;i<auditUomList.size();i++) {
                        if (Objects.equals(auditUomList.get(i).getInt("id"), uom_item.getInt("id"))) {
                            auditProductsList.uomRows.get(index).get_childRows().get(i).put("qty",parentUomValue);
                            int childUomVueQty  = auditProductsList.uomRows.get(index).get_childRows().get(i).getInt("qty");
                            float value = (childUomVueQty* auditUomList.get(i).getFloat("factor_inv") );

                            qty=qty+value;
                        }else if (auditProductsList.uomRows.get(index).get_childRows().get(i).hasField("qty")) {
                            int childUomVueQty = auditProductsList.uomRows.get(index).get_childRows().get(i).getInt("qty");
                            float value = (childUomVueQty* auditUomList.get(i).getFloat("factor_inv"));
                            qty=qty+value;
                        }
                    }
                    // The recomputed total replaces the product's qty in mOriginalDataList.
                    auditProductsList.mOriginalDataList.get(index).put("qty",qty);
                }
            }
        });
    }

    public class  AuditUomItem extends RecyclerView.ViewHolder {

        TextView uomName;
        EditText value;
        LinearLayout grid_layout;
        AuditUomItem(View view) {
            super(view);

            value = view.findViewById(R.id.value);
            uomName=view.findViewById(R.id.uomName);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return uom_list.size();
    }


}

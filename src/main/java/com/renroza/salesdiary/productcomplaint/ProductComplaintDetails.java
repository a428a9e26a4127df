/*
 * Fills the read-only details screen for one product complaint from the row held in _ObjectData.
 * databaseHelper gives the base class a ProductComplaintDB helper. Each field is copied into its
 * view, with a fixed fallback text when the field is absent. Linked records such as product and
 * complaint type are read through browse on the many-to-one field. The quantity breakdown is
 * hidden when its module is off, and the notes block is hidden when notes are empty. The contact
 * number opens the dialer on tap, and the image is shown only from a local file, never downloaded
 * here.
 */
package com.renroza.salesdiary.productcomplaint;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseDetailFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.FileHelper;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.io.File;

public class ProductComplaintDetails extends BaseDetailFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout is inflated before the null check, so when _ObjectData is null the bare
        // layout is returned with its default texts.
        View root = inflater.inflate(R.layout.product_complaint_details, container, false);

        if (_ObjectData != null) {
            TextView tvProductName = (TextView) root.findViewById(R.id.tv_pcd_product_name);
            final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) root.findViewById(R.id.pc_collapsing_toolbarlayout);
            // When browse gives null, the fallback text goes into tvProductName and the toolbar
            // title is left as it was.
            if (_ObjectData.getM2ORecord("product_id").browse() != null) {
                tvProductName.setText(_ObjectData.getM2ORecord("product_id").browse().getString("name"));
                // Title drawing by the collapsing layout is switched off before the title is set,
                // so the layout does not draw this product name itself.
                collapsingToolbar.setTitleEnabled(false);
                collapsingToolbar.setTitle(_ObjectData.getM2ORecord("product_id").browse().getString("name"));
            } else {
                tvProductName.setText("Product name not available");
            }

            LinearLayout quantity_lyt = (LinearLayout) root.findViewById(R.id.quantity_lyt);
            // The quantity breakdown appears only when the feature_complaint_quantity module is
            // installed. Otherwise the whole block is set to GONE and takes no space.
            if (ModulesConfig.IsInstalled("feature_complaint_quantity", getActivity())) {
                quantity_lyt.setVisibility(View.VISIBLE);

                //Accepted Quantity
                TextView tv_accepted_qty = (TextView) root.findViewById(R.id.tv_approved_quantity);
                // A missing accepted, rejected or striking quantity shows 0, whereas the other
                // fields below show an explanatory message.
                if (_ObjectData.hasField("accepted_qty")) {
                    tv_accepted_qty.setText(_ObjectData.getString("accepted_qty"));
                } else {
                    tv_accepted_qty.setText("0");
                }

                //Rejected Quantity
                TextView tv_rejected_qty = (TextView) root.findViewById(R.id.tv_rejected_quantity);
                if (_ObjectData.hasField("rejected_qty")) {
                    tv_rejected_qty.setText(_ObjectData.getString("rejected_qty"));
                } else {
                    tv_rejected_qty.setText("0");
                }

                //Striking Quantity
                TextView tv_striking_qty = (TextView) root.findViewById(R.id.tv_striking_quantity);
                if (_ObjectData.hasField("striking_qty")) {
                    tv_striking_qty.setText(_ObjectData.getString("striking_qty"));
                } else {
                    tv_striking_qty.setText("0");
                }
            } else {
                quantity_lyt.setVisibility(View.GONE);
            }

            TextView tv_pcd_product_code = (TextView) root.findViewById(R.id.tv_pcd_product_code);
            if (_ObjectData.hasField("product_code")) {
                tv_pcd_product_code.setText(_ObjectData.getString("product_code"));
            } else {
                tv_pcd_product_code.setText("Product code not found");
            }

            TextView tv_pcd_quantity = (TextView) root.findViewById(R.id.tv_pcd_quantity);
            if (_ObjectData.hasField("quantity")) {
                tv_pcd_quantity.setText(_ObjectData.getString("quantity"));
            } else {
                tv_pcd_quantity.setText("Product quantity not found");
            }

            TextView tv_pcd_ticket_number = (TextView) root.findViewById(R.id.tv_pcd_ticket_number);
            if (_ObjectData.hasField("ticket_number")) {
                tv_pcd_ticket_number.setText(_ObjectData.getString("ticket_number"));
            } else {
                tv_pcd_ticket_number.setText("Ticket number not found");
            }

            TextView tv_pcd_igtm = (TextView) root.findViewById(R.id.tv_pcd_igtm);
            if (_ObjectData.hasField("igtm_number")) {
                tv_pcd_igtm.setText(_ObjectData.getString("igtm_number"));
            } else {
                tv_pcd_igtm.setText("Product Reference not found");
            }

            TextView tv_pcd_complaint_type = (TextView) root.findViewById(R.id.tv_pcd_complaint_type);
            // Complaint type is a many-to-one link, so its label is the linked record's name
            // rather than a value stored in this row.
            if (_ObjectData.getM2ORecord("type").browse() != null) {
                tv_pcd_complaint_type.setText(_ObjectData.getM2ORecord("type").browse().getString("name"));
            } else {
                tv_pcd_complaint_type.setText("Complaint type not found");
            }

            TextView tv_pcd_comments = (TextView) root.findViewById(R.id.tv_pcd_comments);
            if (_ObjectData.hasField("comments")) {
                tv_pcd_comments.setText(_ObjectData.getString("comments"));
            } else {
                tv_pcd_comments.setText("Not Available.");
            }

            TextView tv_pcd_status = (TextView) root.findViewById(R.id.tv_pcd_status);
            if (_ObjectData.hasField("status")) {
                // The length check guards substring(0, 1), which would throw on an empty string.
                // An empty status and an absent status both show New. For example, pending is
                // displayed as Pending.
                if (_ObjectData.getString("status").length() > 0) {
                    String status = _ObjectData.getString("status");
                    tv_pcd_status.setText(status.substring(0, 1).toUpperCase() + status.substring(1));
                } else {
                    tv_pcd_status.setText("New");
                }
            } else {
                tv_pcd_status.setText("New");
            }

            TextView tv_pcd_notes = (TextView) root.findViewById(R.id.tv_pcd_notes);
            TextView tv_details_label_notes = (TextView) root.findViewById(R.id.tv_details_label_notes);
            // The notes text and its label are hidden together when notes is absent or empty, so
            // no heading appears above a blank value.
            if (_ObjectData.hasField("notes")) {
                if (_ObjectData.getString("notes").length() > 0) {
                    tv_pcd_notes.setText(_ObjectData.getString("notes"));
                    tv_pcd_notes.setVisibility(View.VISIBLE);
                    tv_details_label_notes.setVisibility(View.VISIBLE);
                } else {
                    tv_pcd_notes.setVisibility(View.GONE);
                    tv_details_label_notes.setVisibility(View.GONE);
                }
            } else {
                tv_pcd_notes.setVisibility(View.GONE);
                tv_details_label_notes.setVisibility(View.GONE);
            }

            TextView tv_pcd_name = (TextView) root.findViewById(R.id.tv_pcd_name);
            if (_ObjectData.hasField("name")) {
                tv_pcd_name.setText(_ObjectData.getString("name"));
            } else {
                tv_pcd_name.setText("Complainer's name not available");
            }

            TextView tv_pcd_city = (TextView) root.findViewById(R.id.tv_pcd_city);
            if (_ObjectData.hasField("city")) {
                tv_pcd_city.setText(_ObjectData.getString("city"));
            } else {
                tv_pcd_city.setText("Complainer's city not available");
            }

            TextView tv_pcd_contact = (TextView) root.findViewById(R.id.tv_pcd_contact);
            if (_ObjectData.hasField("contact")) {
                // The whole number is underlined to mark it as tappable.
                SpannableString spanString = new SpannableString(_ObjectData.getString("contact"));
                spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                tv_pcd_contact.setText(spanString);
                tv_pcd_contact.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        // The number is read from _ObjectData at tap time. ACTION_DIAL opens the
                        // dialer with the number filled in and leaves placing the call to the
                        // user.
                        Uri number = Uri.parse("tel:" + _ObjectData.getString("contact"));
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                        startActivity(callIntent);
                    }
                });

            } else {
                // No click listener is set in this branch, so tapping the fallback text does
                // nothing.
                tv_pcd_contact.setText("Complainer's contact not available");
            }


            ImageView product_image = (ImageView) root.findViewById(R.id.iv_pcd_product_image);

            // Only an existing local file is shown. Unlike DisplayImage, this never downloads, and
            // it falls back to noimage rather than the placeholder.
            if (_ObjectData.hasField("datas_fname")) {
                File imageFile = FileHelper.getLocalFile(mContext, _ObjectData.getString("datas_fname"));
                if (imageFile.exists()) {
                    product_image.setImageURI(Uri.parse(imageFile.toString()));
                } else {
                    product_image.setImageResource(R.drawable.noimage);
                }
            } else {
                product_image.setImageResource(R.drawable.noimage);
            }

        }

        return root;
    }

    /**
     * Gives BaseDetailFragment a new ProductComplaintDB built from the given context on each call.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductComplaintDB(context);
    }


}

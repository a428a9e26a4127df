/*
 * Shows one salesman asset request, chosen by the "asset_request_id" argument, and lets the
 * current user either assign it a specific asset serial or reject it. onCreateView loads the
 * request row and, through its asset_master_id link, the asset master row, then fills the labels,
 * the serial spinner and the asset image. Confirm writes the assignment into both the request and
 * the chosen asset line, uploads them and returns to SalesmanAssetRequestList. Discard opens
 * showRejectAssetPopup, which writes a rejection and uploads it. While the popup is open the main
 * frame's foreground is dimmed, and each way of closing it clears the dim again.
 */
package com.renroza.salesdiary.salesmanasset;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SalesmanAssetAssign extends BaseFragment {
    /**
     * Holds the fragment arguments, read at the start of onCreateView.
     */
    Bundle bundle;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.salesman_asset_assign,container,false);
        try {
            ModifiedSearchableSpinner spn_asset = (ModifiedSearchableSpinner)view.findViewById(R.id.spn_asset);
            EditText edtComment = (EditText)view.findViewById(R.id.edtComment);
            LinearLayout confirmLayout = (LinearLayout) view.findViewById(R.id.confirm);
            LinearLayout discardLayout = (LinearLayout) view.findViewById(R.id.discard);
            LinearLayout cancelLayout = (LinearLayout) view.findViewById(R.id.cancel);
            TextView tvAssetName = (TextView) view.findViewById(R.id.tvAssetName);
            TextView tvRequestorComment = (TextView) view.findViewById(R.id.tvRequestorComment);
            TextView txvRequestedBy = (TextView) view.findViewById(R.id.txvRequestedBy);
            TextView tvRequestedDate = (TextView) view.findViewById(R.id.tvRequestedDate);
            final ImageView image = (ImageView) view.findViewById(R.id.listitem_circularimage_selector);
            bundle = getArguments();
            // With no arguments, a missing key or an id of 0, the inflated layout is returned with
            // empty labels and no click listeners.
            if(bundle!=null && bundle.containsKey("asset_request_id") && bundle.getInt("asset_request_id")!=0)
            {
                final OEDataRow assetRequestRow =new SalesmanAssetRequestDB(mContext).select(bundle.getInt("asset_request_id"));
                final OEDataRow assetMasterRow =new SalesmanAssetMasterDB(mContext).select(assetRequestRow.getM2ORecord("asset_master_id").getID());
                tvAssetName.setText(assetMasterRow.getString("name"));
                tvRequestorComment.setText(assetRequestRow.getString("requester_comments"));
                // The requester's name comes from the full salesman record, reached by browsing
                // the salesman_id many-to-one link.
                txvRequestedBy.setText(assetRequestRow.getM2ORecord("salesman_id").browse().getString("user_name"));
                // The stored date string is converted to local time, then reformatted from
                // androidDayFormat to androidDisplayDayFormat for display.
                tvRequestedDate.setText(OEDate.convertToDisplayDate(OEDate.convertToLocalDate(assetRequestRow.getString("requested_date")), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                cancelLayout.setOnClickListener( new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        // Cancel goes back to the request list and saves nothing.
                        new AppScope(mContext).main().startChildFragment(new SalesmanAssetRequestList(),null,false);
                    }});
                List<SpinnerObject> list = new ArrayList<>();
                // Placeholder entry with id 0 comes first, so no serial is selected at start;
                // confirm treats an id of 0 as "nothing chosen".
                list.add(new SpinnerObject(0, ""));
                // The real choices are the asset lines that SelectAssetLineforSalesman returns for
                // this master id and this request's salesman id.
                list.addAll(new SalesmanAssetMasterLineDB(mContext).SelectAssetLineforSalesman(assetMasterRow.getInt("id"),assetRequestRow.getM2ORecord("salesman_id").getID()));
                spn_asset.setAdapter(new ArrayAdapter(getActivity(),R.layout.spinner_item_newui,list));
                final SalesmanAssetMasterDB salesmanAssetMasterDB = new SalesmanAssetMasterDB(mContext);
                // Path value read when the screen is built; the callback that runs after the image
                // download compares against it.
                final String finalImagepath=assetMasterRow.getString("asset_master_local_path");
                // The image source is tried in this order: the saved local path, then a
                // "<store_fname>.png" file, then a download by store_fname; with neither field,
                // the upload placeholder is shown.
                if (assetMasterRow.hasField("asset_master_local_path")) {
                    // Image paths are relative to the app's external "salesdiary" files directory.
                    final File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + assetMasterRow.getString("asset_master_local_path"));
                    if (file.exists()) {
                        final Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        image.setImageBitmap(myBitmap);
                        image.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                FileHelper.showFullImage(mContext, myBitmap);
                            }
                        });
                    } else {
                        // On this branch a missing file only shows the placeholder; no download is
                        // attempted.
                        image.setImageResource(R.drawable.ic_upload_photo);
                    }
                } else if (assetMasterRow.hasField("store_fname")) {
                    // For example, a store_fname of "abc" gives the file "abc.png".
                    final String fileName = assetMasterRow.getString("store_fname") + ".png";
                    final String imagePath = mContext.getExternalFilesDir("salesdiary") + "/" + fileName;
                    final File file = new File(imagePath);
                    if (file.exists()) {
                        OEValues values = new OEValues();
                        values.put("asset_master_local_path", fileName);
                        // Saving the file name as asset_master_local_path makes the next visit
                        // take the first branch; the update passes SYNC_STATUS.SYNCED.
                        salesmanAssetMasterDB.update(values, assetMasterRow.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                        final Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        image.setImageBitmap(myBitmap);
                        image.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                FileHelper.showFullImage(mContext, myBitmap);
                            }
                        });
                    } else {
                        // The first callable downloads the image and records its file name; the
                        // second reads the stored result back and shows it.
                        PerformBackGroundTask(mContext, "Fetching Asset Image", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // The returned file name is what gets stored as
                                // asset_master_local_path.
                                String asset_image = FileHelper.downloadFile(mContext, salesmanAssetMasterDB, assetMasterRow.getString("store_fname"), "png");
                                OEValues values = new OEValues();
                                values.put("asset_master_local_path", asset_image);
                                salesmanAssetMasterDB.update(values, assetMasterRow.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                                return null;
                            }}, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // The row is read again because assetMasterRow, loaded before the
                                // download, does not contain the path written by the first
                                // callable.
                                final OEDataRow row = salesmanAssetMasterDB.select(assetMasterRow.getInt("id"));
                                if (row.hasField("asset_master_local_path")) {
                                    final File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + row.getString("asset_master_local_path"));
                                    if (file.exists()) {
                                        // The bitmap and its tap handler are set only when the
                                        // path captured at start still equals the one in
                                        // assetMasterRow; otherwise the image view is left
                                        // unchanged.
                                        if (finalImagepath.equalsIgnoreCase(assetMasterRow.getString("asset_master_local_path"))) {
                                            final Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                            image.setImageBitmap(myBitmap);
                                            image.setOnClickListener(new SingleClickListener() {
                                                @Override
                                                public void onClicked(View v) throws Exception {
                                                    FileHelper.showFullImage(mContext, myBitmap);
                                                }
                                            });
                                        }
                                    } else {
                                        image.setImageResource(R.drawable.ic_upload_photo);
                                    }
                                } else {
                                    image.setImageResource(R.drawable.ic_upload_photo);
                                }
                                return null;
                            }

                        });
                    }
                } else {
                    image.setImageResource(R.drawable.ic_upload_photo);
                }
                discardLayout.setOnClickListener( new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        // The popup receives the request row already loaded for this screen.
                        showRejectAssetPopup(mContext,assetRequestRow);
                    }
                });
                confirmLayout.setOnClickListener( new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        // Ids of 0 or less mean the placeholder is still selected.
                        int selectedid=(Integer)((SpinnerObject)spn_asset.getSelectedItem()).getId();
                        if(selectedid>0) {
                            SalesmanAssetMasterLineDB salesmanAssetMasterLineDB=new SalesmanAssetMasterLineDB(mContext);
                            // The chosen line is loaded to read its salesman_id, which is stored
                            // as sent_by on the request.
                            OEDataRow seletedrow=salesmanAssetMasterLineDB.select(selectedid);
                            OEValues values = new OEValues();
                            values.put("assigned_by", OEUser.current(mContext).getUserId());
                            values.put("asset_id", selectedid);
                            values.put("status", "Assigned");
                            values.put("assigned_date", OEDate.getDate());
                            values.put("sent_by",seletedrow.getM2ORecord("salesman_id").getID());
                            values.put("assigner_comments", edtComment.getText().toString());
                            // Both records are saved locally first, the request and then the line
                            // marked "Assigned", so the uploads below have something to send.
                            new SalesmanAssetRequestDB(mContext).update(values, assetRequestRow.getInt("id"));
                            OEValues values1 = new OEValues();
                            values1.put("status", "Assigned");
                            salesmanAssetMasterLineDB.update(values1, seletedrow.getInt("id"));
                            // Uploads the request table, then the asset line table, and then
                            // reopens the request list.
                            PerformBackGroundTask(mContext, "Uploading Assigned Asset", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    SalesmanAssetRequestDB.uploadSalesmanAsset(mContext);
                                    SalesmanAssetMasterLineDB.uploadSalesmanAssetMasterLine(mContext);
                                    return null;
                                }}, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    new AppScope(mContext).main().startChildFragment(new SalesmanAssetRequestList(),null,false);
                                    return null;
                                }});

                        }
                        else
                        {
                            // Shown when the placeholder is still selected; nothing is written.
                            ShowAlertDialog(mContext,"Warning","Select the Asset Serial No to assign");
                        }


                    }});



                }




        } catch (Exception e) {
            // Any error during setup is only printed, and the view is still returned, possibly
            // partly filled.
            e.printStackTrace();
        }
        return view;
    }

    @Override
    protected String setFragmentTitle() {
        return "Assign Asset";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // This screen adds no drawer menu entries.
        return null;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The request table serves as this fragment's database helper.
        return new SalesmanAssetRequestDB(context);
    }
    /**
     * Builds and shows a centred popup in which the user picks a reject reason and must enter a
     * comment before the request is marked "Rejected".
     */
    private void showRejectAssetPopup(final Context context, final OEDataRow assetRequestRow) {

        // A null request row shows an alert and no popup.
        if(assetRequestRow==null)
        {
            ShowAlertDialog(context, "Asset Unavailable", "This Asset is No Longer Available, Please Do Master Data Sync And Try Again");

            return;
        }
        LayoutInflater layoutInflater
                = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the view becomes the content of a PopupWindow.
        View popupView = layoutInflater.inflate(R.layout.salesman_asset_reject_popup, null);
        final PopupWindow popupWindow;
        popupWindow = new PopupWindow(popupView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        final TextView okChangePriceButton,cancelChangePriceButton;
        okChangePriceButton = (TextView)popupView.findViewById(R.id.okNumButton);
        cancelChangePriceButton =(TextView)popupView.findViewById(R.id.cancelNumButton);
        ModifiedSearchableSpinner spnReason = (ModifiedSearchableSpinner) popupView.findViewById(R.id.spn_reason);
        List<SpinnerObject> list = new ArrayList<>();
        try {
            // The reasons are the BeatActivityTypeDB rows whose action_type is 'Salesman Asset
            // Reject Reason', keyed by their id; if the query fails the list stays empty. Unlike
            // the serial spinner there is no placeholder, so the first reason starts selected.
            for (OEDataRow row : new BeatActivityTypeDB(context).selectRaw("action_type = 'Salesman Asset Reject Reason'")) {
                list.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        spnReason.setAdapter(new ArrayAdapter(context,R.layout.spinner_item_newui,list));
        final EditText edtComment = (EditText) popupView.findViewById(R.id.edtComment);
        Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface opensans_regular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface opensans_bold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
        edtComment.setTypeface(opensans_regular);
        okChangePriceButton.setTypeface(opensans_bold);
        cancelChangePriceButton.setTypeface(opensans_bold);
        okChangePriceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Only a completely empty comment is refused; a comment of spaces passes this
                    // check.
                    if(!edtComment.getText().toString().equalsIgnoreCase(""))
                    {
                    try {
                        OEValues values = new OEValues();
                        values.put("status", "Rejected");
                        // The reason is stored as the chosen BeatActivityType row id.
                        values.put("rejected_reason", ((SpinnerObject) spnReason.getSelectedItem()).getId());
                        values.put("assigned_by", OEUser.current(mContext).getUserId());
                        values.put("assigned_date", OEDate.getDate());
                        values.put("assigner_comments", edtComment.getText().toString());
                        new SalesmanAssetRequestDB(mContext).update(values, assetRequestRow.getInt("id"));
                        // The dim is cleared before dismissing, and the dismiss listener clears it
                        // again, so both paths leave alpha at 0.
                        new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                        popupWindow.dismiss();
                        // Only the request table is uploaded here, because rejecting changes no
                        // asset line.
                        PerformBackGroundTask(context, "Uploading Asset", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                SalesmanAssetRequestDB.uploadSalesmanAsset(context);
                                return null;
                            }

                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                new AppScope(mContext).main().startChildFragment(new SalesmanAssetRequestList(), null, false);
                                return null;
                            }
                        });

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "Something Went Wrong, Contact Admin", Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(context,"Kindly enter the reason for rejecting",Toast.LENGTH_SHORT).show();
                }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Something Went Wrong, Contact Admin", Toast.LENGTH_LONG).show();
                }
            }
        });
        cancelChangePriceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only removes the dim and closes the popup; no record is written.
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        // Focusable so the comment EditText inside the popup can take keyboard input.
        popupWindow.setFocusable(true);
        // Clears the dim for closes that do not come from the two buttons.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });

        // Foreground alpha 220 out of 255 darkens the main frame behind the popup.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);

        // Posted to the drawer layout so the popup is shown on a later pass of the UI loop;
        // showAtLocation needs the anchor view to be attached to a window.
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);

            }
        });
    }

}

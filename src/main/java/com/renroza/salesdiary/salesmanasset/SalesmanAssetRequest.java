/*
 * Builds a new salesman asset request from a chosen asset master and a comment, stored locally
 * with status Requested. The date header is cut from the local day string, the spinner lists every
 * asset master, and confirm writes the request for the current user, uploads pending requests in
 * the background and opens the request list; discard opens the list without saving.
 */
package com.renroza.salesdiary.salesmanasset;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SalesmanAssetRequest extends BaseFragment {


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.salesman_asset_request, container, false);
        final ModifiedSearchableSpinner spn_asset = (ModifiedSearchableSpinner) root.findViewById(R.id.spn_asset);
        final EditText edtComment = (EditText) root.findViewById(R.id.edtComment);
        final LinearLayout confirm = (LinearLayout) root.findViewById(R.id.confirm);
        final LinearLayout discard = (LinearLayout) root.findViewById(R.id.discard);
        final TextView txvDate = (TextView) root.findViewById(R.id.txvDate);
        final TextView txvMonthYear = (TextView) root.findViewById(R.id.txvMonthYear);
        final TextView txvDay = (TextView) root.findViewById(R.id.txvDay);
        // The local day string is sliced by position: characters 0 to 4 are the year, 5 to 7 the
        // month and 8 to 10 the day, so a yyyy-MM-dd prefix is required.
        txvDate.setText(OEDate.getLocalDay().substring(8, 10));
        // The month number is lowered by one for getMonthFullName, its name is cut to three
        // letters, and the year follows after a comma.
        txvMonthYear.setText(OEDate.getMonthFullName(Integer.parseInt(OEDate.getLocalDay().substring(5, 7)) - 1).substring(0, 3) + ", " + OEDate.getLocalDay().substring(0, 4));
        try {
            // Only the day name lookup is guarded; if it fails the day label is left unset and the
            // rest of the form still loads.
            txvDay.setText(OEDate.getDayName(OEDate.getLocalDay()).substring(0, 3));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts empty so a failed query below still gives the spinner a list, which confirm then
        // refuses as having no selection.
        List<SpinnerObject> list = new ArrayList<SpinnerObject>();

        try {
            // No selection filter is given: every asset master row is offered, with its id as
            // value and its name as label.
            list = new SalesmanAssetMasterDB(getActivity()).SelectSpinnerData("id", "name", null, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayAdapter<SpinnerObject> Adapter = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item_newui, list);
        spn_asset.setAdapter(Adapter);

        confirm.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // The spinner ids are Integer asset master ids. An empty spinner is refused with a toast.
                if (spn_asset.getSelectedItem() == null) {
                    Toast.makeText(mContext, "Please select an asset", Toast.LENGTH_SHORT).show();
                    return;
                }
                int asset_master_id = (Integer) ((SpinnerObject) spn_asset.getSelectedItem()).getId();
                OEValues values = new OEValues();
                // The salesman is the users row whose id is the logged-in user's id; state_id is
                // copied only when that row has the field.
                OEDataRow employeeRow = new ResUsersDB(mContext).select(OEUser.current(mContext).getUserId().intValue());
                values.put("salesman_id", employeeRow.getInt("id"));
                if (employeeRow.hasField("state_id"))
                    values.put("state_id", employeeRow.getInt("state_id"));
                values.put("asset_master_id", asset_master_id);
                values.put("status", "Requested");
                // The request is created locally as Requested with today's date;
                // SalesmanAssetReceive later writes the receipt fields on the same row.
                values.put("requested_date", OEDate.getDate());
                values.put("requester_comments", edtComment.getText().toString());
                SalesmanAssetRequestDB salesmanAssetRequestDB = new SalesmanAssetRequestDB(mContext);
                salesmanAssetRequestDB.create(values);
                // The first callable uploads salesman asset requests; the second opens the request
                // list.
                PerformBackGroundTask(mContext, "Uploading Salesman Request", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        SalesmanAssetRequestDB.uploadSalesmanAsset(mContext);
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
        });
        discard.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v)  throws Exception{
                // Discard saves nothing and opens the request list directly, without any upload.
                new AppScope(mContext).main().startChildFragment(new SalesmanAssetRequestList(), null, false);
            }
        });

        return root;
    }


    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new SalesmanAssetRequestDB(context);
    }


    @Override
    protected String setFragmentTitle() {
        return "Request Asset";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}

/*
 * Lists active POP merchandise and lets a salesman file a quantity request for an item. Rows come
 * from PopMerchandiseDB, and each item's look is built in CreateListItemView from the PopRequestDB
 * rows that point to it, using the last one returned. Clicking an item opens a popup picker that
 * writes a new draft request and reloads the list. A menu button requests a sync through the
 * request provider's authority, and raiseSyncFinish reloads the rows; both reloads pick the flat
 * or expandable adapter by the default group key.
 */
package com.renroza.salesdiary.popmerchandise;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.List;

public class PopMerchandiseList extends BaseListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // scope must be set here because the popup and the Sync menu button reach the main
        // activity's frame and drawer through it.
        scope = new AppScope(getActivity());
    }

    /**
     * Reassigned on each ShowPopPickerPopup call; the OK handler reads quantity through this
     * field, so it sees the picker opened last.
     */
    EditText quantity;
    TextView merchandiseTitleTextView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        try {

            // Loads only merchandise whose active column is 'true' before the base view is built;
            // if the query throws, the exception is only printed and mRecordsList keeps its
            // earlier value.
            mRecordsList = db(getActivity()).selectRaw("active='true'");
        } catch (Exception e) {
            e.printStackTrace();
        }
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        SetAditionalMenuButton();
        setHasOptionsMenu(true);
        return rootView;
    }


    @Override
    public void raiseSyncFinish(Context context, Intent intent) {

        // Requeries the active rows and hands them to the adapter in use: the flat list when the
        // database has no default group key (null or empty), otherwise the expandable list.
        mRecordsList = db(getActivity()).selectRaw("active='true'");
        if (db(getActivity()).DefaultGroupKey() == null || db(getActivity()).DefaultGroupKey().equals("")) {

            listAdapter.setData(mRecordsList);
        } else {

            expandableListAdapter.setData(mRecordsList);
        }
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {

        return new PopMerchandiseDB(context);
    }

    @Override
    public String setFragmentTitle() {

        return "POP Merchandise";
    }

    @Override
    public Boolean isMainModule() {
        return true;
    }

    @Override
    public LinearLayout CreateListItemView(Context mContext,
                                           OEDataRow dataRow, View view) throws Exception {
        LinearLayout linearLayout = super.CreateListItemView(mContext, dataRow, view);



        String context_text = "";

        // Fetches every request for this merchandise by its id; the row at the end of the returned
        // list drives the colour, icon, date text and quantity tag below, so their meaning depends
        // on the order select returns.
        List<OEDataRow> popRequestsList = new PopRequestDB(mContext)
                .select("merchandise_id = ? ", new String[]{dataRow.getInt("id").toString()}, null, null, null);

        LinearLayout listItem_parentContainer = (LinearLayout) linearLayout
                .findViewById(R.id.listview_parent_container);

        if (popRequestsList.size() > 0) {

            context_text = "Last Request: "
                    + OEDate.getDisplayDateTime(popRequestsList
                    .get(popRequestsList.size() - 1).getString("request_date"));

            // Background reflects the latest request: error, not yet synced, or synced
            if (popRequestsList.get(popRequestsList.size() - 1).getString("error_status").contains("error")) {

                listItem_parentContainer.setBackgroundColor(getResources().getColor(R.color.android_orange_dark));
            } else {


                // A request without an error is green while its sync_status equals the UN_SYNCED
                // ordinal, and white once it has any other status.
                if (popRequestsList.get(popRequestsList.size() - 1)
                        .getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {

                    listItem_parentContainer.setBackgroundColor(getResources().getColor(R.color.android_green_light));

                } else {
                    listItem_parentContainer.setBackgroundColor(getResources().getColor(R.color.white));
                }
            }

            // Status icon: draft or confirm shows pending, cancelled shows failure, and any other
            // state, such as accepted, shows done; the comparisons ignore case.
            if (popRequestsList.get(popRequestsList.size() - 1).getString("state")
                    .equalsIgnoreCase("draft")
                    || popRequestsList.get(popRequestsList.size() - 1).getString("state")
                    .equalsIgnoreCase("confirm")) {

                RenderContextItemOne(linearLayout, R.drawable.status_pending);
            } else if (popRequestsList.get(popRequestsList.size() - 1).getString("state")
                    .equalsIgnoreCase("cancelled")) {

                RenderContextItemOne(linearLayout, R.drawable.status_fail);
            } else {

                RenderContextItemOne(linearLayout, R.drawable.status_done);
            }
            ShowContextImages(true, linearLayout);
        } else {
            listItem_parentContainer.setBackgroundColor(getResources().getColor(R.color.white));
            ShowContextImages(false, linearLayout);

        }

        RenderNameField(linearLayout, dataRow.getString("name"));

        RenderDetailsField(linearLayout, "Code : " + dataRow.getString("merchandise_code"));

        RenderDescriptionField(linearLayout, context_text);

        if (popRequestsList.size() > 0) {

            ShowBottomTag("Requested Qty"
                    + " : "
                    + popRequestsList.get(popRequestsList.size() - 1)
                    .getString("quantity"), R.color.cpb_green, linearLayout);
        }


        // Only the first context image is used; images two to four are hidden on every item.
        ImageView contextImage2 = (ImageView) linearLayout.findViewById(R.id.listitem_contextimage2);
        contextImage2.setVisibility(View.GONE);
        ImageView contextImage3 = (ImageView) linearLayout.findViewById(R.id.listitem_contextimage3);
        contextImage3.setVisibility(View.GONE);
        ImageView contextImage4 = (ImageView) linearLayout.findViewById(R.id.listitem_contextimage4);
        contextImage4.setVisibility(View.GONE);

        return linearLayout;
    }

    @Override
    public void OnChildItemClickedEvent(final OEDataRow selectedPosition) {


        try {

            // A default team of 0 means the user has no team; such users get an alert instead of
            // the picker, since each request stores a team id.
            if (OEUser.current(getActivity()).getDefaultTeam().equals(0)) {

                BaseFragment.ShowAlertDialog(
                        getActivity(), "Cannot Request",
                        "You cannot make requests as you do not belong to a team.");
            } else {
                ShowPopPickerPopup(getActivity(), selectedPosition);
            }
        } catch (Exception e) {
            Toast.makeText(
                    getActivity(),
                    "Error Opening " + " Pop Request details",
                    Toast.LENGTH_SHORT).show();

        }


    }


    /**
     * Builds a centred popup for one merchandise row; OK creates the request, and Cancel only
     * dismisses, which runs the listener that clears the dimming.
     */
    public void ShowPopPickerPopup(final Context ctx, final OEDataRow row) {
        LayoutInflater layoutInflater
                = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View vPicker = layoutInflater.inflate(R.layout.pop_picker, null);

        // Local to this call, so the button listeners and the dismiss listener all capture this
        // one popup instance.
        final PopupWindow popPicker = new PopupWindow(vPicker, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        merchandiseTitleTextView = (TextView) vPicker.findViewById(R.id.merchandisename);
        merchandiseTitleTextView.setText(row.getString("name") + " (" + row.getString("merchandise_code") + ")");

        quantity = (EditText) vPicker.findViewById(R.id.quantity);

        Button okButton = (Button) vPicker.findViewById(R.id.okNumButton);
        okButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {

                    // Integer.valueOf throws NumberFormatException for non-numeric text such as
                    // "abc" or "3.5"; the catch then shows the validation toast and the popup
                    // stays open. A negative entry such as "-2" parses and is accepted.
                    Integer purchaseQuantity = Integer.valueOf(quantity.getText().toString());
                    OEValues values = new OEValues();
                    // The new request links the merchandise id, the current user and that user's
                    // default team, is dated now, and starts as draft, which CreateListItemView
                    // shows with the pending icon.
                    values.put("merchandise_id", row.getInt("id"));
                    values.put("quantity", purchaseQuantity);
                    values.put("request_date", OEDate.getDate());
                    values.put("salesman_id", OEUser.current(ctx).getUserId());
                    values.put("team_id", OEUser.current(ctx)
                            .getDefaultTeam());
                    values.put("state", "draft");


                    new PopRequestDB(getActivity()).create(values);

                    // Dismissing clears the dimming set when the popup opened.
                    popPicker.dismiss();
                    mRecordsList = db(getActivity()).selectRaw("active='true'");
                    if (db(getActivity()).DefaultGroupKey() == null || db(getActivity()).DefaultGroupKey().equals("")) {

                        listAdapter.setData(mRecordsList);
                    } else {

                        expandableListAdapter.setData(mRecordsList);
                    }


                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Enter valid quantity", Toast.LENGTH_LONG).show();
                }


            }
        });

        Button cancelButton = (Button) vPicker.findViewById(R.id.cancelNumButton);
        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popPicker.dismiss();
            }
        });

        // Focusable so the quantity field can take keyboard input.
        popPicker.setFocusable(true);
        popPicker.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
            }
        });

        // Dim the main frame while the picker is shown
        new AppScope(getActivity()).main()
                .mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout's queue instead of called directly, so it runs
        // after the current work on the UI thread, against a view that is already laid out.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popPicker.showAtLocation(
                        scope.main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * Adds a Sync entry to the fragment's menu; it must run after initMenuFragment, and the menu
     * closes after the sync request whether or not that request threw.
     */
    public void SetAditionalMenuButton() {

        initMenuFragment();

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // Asks the main activity to sync the request provider's authority; failures
                    // are only logged.
                    scope.main().requestSync(PopRequestProvider.AUTHORITY);
                } catch (Exception e) {
                    BaseFragment.aLog.error(e);
                }
                closeMenuFragment();
            }
        });
    }

}

package com.renroza.salesdiary.callhistory;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.utils.DrawerItem;

import java.util.HashMap;
import java.util.List;

/**
 * Lists phone-call records from PhoneCallDB and syncs them through PhoneCallProvider's authority.
 * It can be limited to one partner through a "partner_id" argument. Each row shows name, date,
 * description, action tag and a direction icon, and tapping a row opens PhoneCallDetail for that
 * record's id.
 */
public class CallHistoryList extends BaseListFragment {
    public static final String TAG = "CallHistoryList";
    public static int UpdatedRecords = 0;
    HashMap<String, Object> _Context;
    /**
     * First holds the argument's partner id. It is then overwritten while rows render: with each
     * row's partner id, or 0 when the row has none or it can't be parsed.
     */
    private int Partnerid = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scope = new AppScope(getActivity());
        _AllowSearch = true;
        setSync(true, PhoneCallProvider.AUTHORITY, "Syncing Phone Calls...");
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle extras = this.getArguments();
        // Without a "partner_id" argument, no filter is added and every call record is listed.
        if (extras != null) {
            if (extras.containsKey("partner_id")) {
                addFilter("partner_id", extras.getInt("partner_id"));
                Partnerid = extras.getInt("partner_id");
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public LinearLayout CreateListItemView(Context context, OEDataRow row,
                                           View view) throws Exception {
        LinearLayout leftView = super.CreateListItemView(
                context, row, view);

        try {
            // partner_id is a many-to-one field, and its value is parsed as an integer id.
            Partnerid = Integer.parseInt(row.getM2ORecord("partner_id")
                    .getValue());
        } catch (Exception e) {
            Partnerid = 0;
        }
        RenderNameField(leftView, row.getString("name"));
        RenderDetailsField(leftView, row.getString("date"));
        RenderDescriptionField(leftView, row.getString("description"));
        // The bottom tag shows the call action's text, drawn in black.
        ShowBottomTag(OEM2ORecord.CheckMany2OneFieldData(row, "call_action_id"),
                Color.BLACK, leftView);
        ShowContextImages(false, leftView);

        // Any call type (categ_id's name) other than "inbound" gets the outgoing icon.
        if (OEM2ORecord.CheckMany2OneFieldData(row, "categ_id").equalsIgnoreCase("inbound"))
            RenderImageField(leftView, R.drawable.incoming_call);
        else
            RenderImageField(leftView, R.drawable.outgoing_call);

        LinearLayout rightView = leftView;


        return leftView;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The list, the filter and the sync all read this table.
        return new PhoneCallDB(context);
    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow row) {
        PhoneCallDetail detail = new PhoneCallDetail();
        // The detail screen opens for the clicked record's id.
        scope.main().startDetailFragment(detail, row.getInt("id"));
    }

    @Override
    public Boolean isMainModule() {
        return true;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // No extra drawer entries are added for this module.
        return null;
    }

    @Override
    public String setFragmentTitle() {
        return "Call History";
    }
}

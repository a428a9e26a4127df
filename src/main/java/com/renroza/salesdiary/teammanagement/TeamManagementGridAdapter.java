/*
 * Shows each team as a grid cell with its name and its team lead's picture. Cells are bound from
 * the list passed to the constructor, and each cell looks up its lead in the local users table.
 * getItemId returns the team's own id, not its position.
 */
package com.renroza.salesdiary.teammanagement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class TeamManagementGridAdapter extends BaseAdapter {
    private Context mContext;
    private List<OEDataRow> teamsList;

    public TeamManagementGridAdapter(Context context, List<OEDataRow> teamsList) {
        mContext = context;
        this.teamsList = teamsList;
    }

    @Override
    public int getCount() {
        return teamsList.size();
    }

    @Override
    public Object getItem(int i) {
        return teamsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return teamsList.get(i).getInt("id");
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Only a missing cell is inflated. A recycled view is filled in again for this position.
        if (view == null) {

            view = new View(mContext);
            view = inflater.inflate(R.layout.gridview_layout, null);
        }
        OEDataRow user = null;
        // set value into textview
        TextView textView = view.findViewById(R.id.android_gridview_text);
        ImageView image = view.findViewById(R.id.member_circular_image);
        textView.setText(teamsList.get(i).getString("name"));
        // A lead counts only when the user_id many-to-one has a value and a positive id. Without a
        // lead, or when the user row cannot be read or has no picture, the grey team icon is shown
        // instead.
        if (teamsList.get(i).getM2ORecord("user_id").getValue() != null && teamsList.get(i).getM2ORecord("user_id").getID() > 0)
        {
            try {
                user = new ResUsersDB(mContext).select(teamsList.get(i).getM2ORecord("user_id").getID());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (user != null && user.hasField("user_datas")) {
                // The picture is stored as a Base64 string in user_datas and is decoded to a
                // bitmap on every bind.
                image.setImageBitmap(Base64Helper.getBitmapImage(mContext, user.getString("user_datas")));
            } else {
                image.setImageResource(R.drawable.ic_team_grey);
            }
        } else
            image.setImageResource(R.drawable.ic_team_grey);
        return view;
    }
}

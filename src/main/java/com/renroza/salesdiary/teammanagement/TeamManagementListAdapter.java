/*
 * Lists the members of one team with their name, phone number, picture, territory count and active
 * beat plan count. Row views are reused through a Viewholder stored as each row's tag. On every
 * bind the team row is read from the local database to find its lead, whose row is starred and
 * coloured. Inactive users get a semi-transparent orange background. setdata swaps in a new list
 * and redraws.
 */
package com.renroza.salesdiary.teammanagement;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.registrationwizard.ResRoleDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class TeamManagementListAdapter extends BaseAdapter {

    Context context;
    /**
     * Id of the team whose lead is highlighted. Unlike the user list, it is fixed at construction.
     */
    int team_id;
    List<OEDataRow> userList;
    private LayoutInflater mInflater;
    int height = 0;

    public TeamManagementListAdapter(Context context, List<OEDataRow> userList, int team_id) {
        this.context = context;
        this.userList = userList;
        this.team_id = team_id;
        mInflater = LayoutInflater.from(context);
    }

    public void setdata(List<OEDataRow> userList) {
        this.userList = userList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public Object getItem(int i) {
        return userList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns the position, not the user id, so item ids shift when the list is replaced.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        final Viewholder viewholder;

        // A newly inflated row looks up its child views once and keeps them in the Viewholder.
        // Recycled rows skip the lookups and take the holder from the tag. The background, name,
        // phone, picture, lead star and name colour are all set on both branches below, so a
        // reused row shows the current user's values.
        if (convertView == null) {
            viewholder = new Viewholder();
            convertView = mInflater.inflate(R.layout.team_list_item, null);
            viewholder.layout = convertView.findViewById(R.id.listview_parent_container);
            viewholder.imageView = convertView.findViewById(R.id.listitem_circularimage_selector);
            viewholder.userName = convertView.findViewById(R.id.listitem_namefield);
            viewholder.role = convertView.findViewById(R.id.listitem_details);
            viewholder.mobile = convertView.findViewById(R.id.listitem_descriptionfield);
            viewholder.territory = convertView.findViewById(R.id.team_list_territory);
            viewholder.beats = convertView.findViewById(R.id.team_list_beats);
            viewholder.star = convertView.findViewById(R.id.team_list_staricon);
            convertView.setTag(viewholder);

        } else {
            viewholder = (Viewholder) convertView.getTag();

        }

        if (userList.get(i).getBoolean("active")) {
            viewholder.layout.setBackgroundColor(Color.WHITE);
        } else {
            viewholder.layout.setBackgroundColor(ContextCompat.getColor(context, R.color.orange_semi_transparent));
        }
        viewholder.userName.setText(userList.get(i).getString("user_name"));
        try {
            new ResRoleDB(context).select(userList.get(i).getM2ORecord("role_id").getID());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Users without a mobilenumber field show "---" instead.
        if (userList.get(i).hasField("mobilenumber")) {
            viewholder.mobile.setText(userList.get(i).getString("mobilenumber"));
        } else {
            viewholder.mobile.setText("---");

        }
        if (userList.get(i).hasField("user_datas")) {
            viewholder.imageView.setImageBitmap(Base64Helper.getBitmapImage(context, userList.get(i).getString("user_datas")));
        } else {
            viewholder.imageView.setImageResource(R.drawable.noimage);
        }
        // The row stays null if the team lookup throws, and then no user is marked as the lead.
        OEDataRow row = null;
        try {
            row = new SalesTeamDB(context).select(team_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Highlight the team lead
        if (row != null && userList.get(i).getInt("id").intValue() == row.getM2ORecord("user_id").getID()) {
            // The lead gets the star and a teal name. Everyone else has the star hidden and a grey
            // name.
            viewholder.star.setVisibility(View.VISIBLE);
            viewholder.userName.setTextColor(Color.parseColor("#71BDC5"));
        } else {
            viewholder.star.setVisibility(View.GONE);
            viewholder.userName.setTextColor(Color.parseColor("#929CA8"));

        }
        try {
            // Makes two lookups per user. The size of the user's territory id list gives the
            // territory count. The territory ids as a string go into an IN clause that counts beat
            // plans whose beat_plan_active is 'true'. If any of these lookups throws, both text
            // views keep whatever they showed before.
            int territories = new ResUsersDB(context).GetUserTerritoryIds(userList.get(i).getInt("id")).size();
            String users_territories = new ResUsersDB(context).GetComaSeperatedTerritoryIds(userList.get(i).getInt("id").intValue());
            int beats = new BeatPlanDB(context).selectRaw("beat_plan_active = 'true' AND territory_id in (" + users_territories + ")").size();
            viewholder.territory.setText(String.valueOf(territories));
            viewholder.beats.setText(String.valueOf(beats));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Holds a row's child views so getView looks them up only once per inflated row.
     */
    class Viewholder {
        LinearLayout layout;
        CircularImageView imageView;
        TextView userName, role, mobile;
        ImageView star;
        TextView territory, beats;
    }

}

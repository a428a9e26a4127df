/*
 * Shows one member row per item as three text fields and writes each edit back into the row at the
 * holder's adapter position. While onBindViewHolder fills the fields, a per-holder binding flag
 * stops the text listeners from reacting. setData replaces the whole list, and getMembers returns
 * the same list the edits were written into, so callers read the edited rows from there.
 */
package com.renroza.salesdiary.meets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

/**
 * Members of one meet attendee: name, phone number and email per row. With allowEdit false the
 * fields are read-only. Edits are written straight into the rows, which getMembers returns.
 */
public class MeetAttendeesMembersPopupAdapter extends RecyclerView.Adapter<MeetAttendeesMembersPopupAdapter.MemberHolder> {

    /**
     * Both the display source and the edit target: rows are changed in place, so a caller holding
     * this list sees the edits without calling getMembers.
     */
    List<OEDataRow> members;
    Context mContext;
    /**
     * Read only in the MemberHolder constructor, so changing it later leaves existing holders as
     * they were.
     */
    boolean allowEdit;

    public MeetAttendeesMembersPopupAdapter(List<OEDataRow> members, Context context, boolean allowEdit) {
        this.members = members;
        this.mContext = context;
        this.allowEdit = allowEdit;
    }

    @NonNull
    @Override
    public MemberHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meet_member_popup_item, parent, false);
        return new MemberHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MemberHolder holder, int position) {
        OEDataRow row = members.get(position);
        // setText also fires afterTextChanged; without this flag each bind would write the shown
        // text back, so a row with no email field would gain email "" just by being displayed.
        holder.binding = true;
        holder.name.setText(row.hasField("name") ? row.getString("name") : "");
        holder.phoneNumber.setText(row.hasField("phoneNumber") ? row.getString("phoneNumber") : "");
        holder.email.setText(row.hasField("email") ? row.getString("email") : "");
        holder.binding = false;
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    /**
     * Keeps the given list itself, so later edits go into that list, and redraws every row.
     */
    public void setData(List<OEDataRow> data) {
        members = data;
        notifyDataSetChanged();
    }

    public List<OEDataRow> getMembers() {
        return members;
    }

    class MemberHolder extends RecyclerView.ViewHolder {
        EditText name, phoneNumber, email;
        /**
         * True only while onBindViewHolder sets the texts; the listeners check it to tell user
         * typing from binding.
         */
        boolean binding = false;

        MemberHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            phoneNumber = view.findViewById(R.id.phoneNumber);
            email = view.findViewById(R.id.email);
            // Listeners are added once per holder, not per bind, so a recycled holder never stacks
            // watchers; the row they write to is looked up at edit time.
            for (final EditText field : new EditText[]{name, phoneNumber, email}) {
                field.setEnabled(allowEdit);
                // Picks the row key by comparing the view objects themselves, so each watcher
                // knows which field it writes.
                final String key = field == name ? "name" : field == phoneNumber ? "phoneNumber" : "email";
                field.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // getAdapterPosition is negative while the holder is detached or the list
                        // has changed before layout; skipping then avoids indexing with -1.
                        if (!binding && getAdapterPosition() >= 0) {
                            members.get(getAdapterPosition()).put(key, s.toString());
                        }
                    }
                });
            }
        }
    }
}

/*
 * Binds a list of answer rows for a single question to editable rows, each with a free-text field
 * and a spinner of that question's stored answer choices. Edits go straight back into the shared
 * OEDataRow list. Text is copied into answer_value when focus changes, and the spinner writes
 * answer_id and position on selection. Delete removes a row and rebinds every row. Each bind reads
 * the question from the database to set labels, the visibility of the remarks layout, and whether
 * the row can be edited at all.
 */
package com.renroza.salesdiary.profiling;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseRecyclerQuestionnaireFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class AnswerSelectionPopupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<OEDataRow> answers;
    private Context mContext;
    /**
     * This is static, so it is shared by every adapter instance. The watcher sets it to the
     * field's current text, and a focus change clears it to an empty string once the text is
     * stored in the row.
     */
    public static String lastAnswer;
    int question_id;

    public AnswerSelectionPopupAdapter(List<OEDataRow> answers, Context mContext, int question_id) {
        this.answers = answers;
        this.mContext = mContext;
        this.question_id = question_id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.answer_list_item, parent, false);
        return new AnswerItem(row);
    }

    public List<OEDataRow> getAnswers() {
        return answers;
    }

    @Override
    public int getItemCount() {
        if (answers != null) return answers.size();
        else return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int item_position) {
        AnswerItem answerItem = (AnswerItem) holder;
        answerItem.delete.setVisibility(View.VISIBLE);
        // A missing or empty answer_value is written back as an empty string, so later reads of
        // the row always find the field.
        if (answers.get(item_position).hasField("answer_value") && !answers.get(item_position).getString("answer_value").equalsIgnoreCase("")) {
            answerItem.answer_value.setText(answers.get(item_position).getString("answer_value"));
        } else {
            answers.get(item_position).put("answer_value", "");
            answerItem.answer_value.setText("");
        }
        // The cursor goes at the trimmed length. For example, with "abc  " the length is 5, the
        // trimmed length is 3, and the cursor lands at 3.
        answerItem.answer_value.setSelection(answerItem.answer_value.getText().toString().trim().length());

        // Holders are recycled, so the watcher from the previous bind is detached first. Without
        // this, each rebind would stack another listener on the same EditText.
        if (answerItem.watcher != null)
            answerItem.answer_value.removeTextChangedListener(answerItem.watcher);
        answerItem.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                lastAnswer = ((AnswerItem) holder).answer_value.getText().toString();
            }
        };
        answerItem.answer_value.addTextChangedListener(answerItem.watcher);

        answerItem.answer_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // item_position is captured at bind time. After a delete shortens the list to
                // exactly that size, the check skips the write. The stored value is the Editable
                // itself, not a String copy.
                if (answers.size() != item_position) {
                    answers.get(item_position).put("answer_value", ((AnswerItem) holder).answer_value.getText());
                    lastAnswer = "";
                }
            }
        });

        try {
            // The question is looked up again on every bind. Its fields decide the labels, the
            // remarks visibility and the editing mode below.
            QuestionDB questionDB = new QuestionDB(mContext);
            OEDataRow question = questionDB.select(question_id);
            if (question.hasField("comment_label") && !question.getString("comment_label").equalsIgnoreCase(""))
                ((AnswerItem) holder).commentLabelTxv.setText(question.getString("comment_label"));
            else
                ((AnswerItem) holder).commentLabelTxv.setText("");

            if (question.hasField("selection_label") && !question.getString("selection_label").equalsIgnoreCase(""))
                ((AnswerItem) holder).selectionLabelTxv.setText(question.getString("selection_label"));
            else
                ((AnswerItem) holder).selectionLabelTxv.setText("");

            if (question.hasField("allow_remarks") && question.getBoolean("allow_remarks"))
                ((AnswerItem) holder).comment_lyt.setVisibility(View.VISIBLE);
            else {
                ((AnswerItem) holder).comment_lyt.setVisibility(View.GONE);
            }

            String[] where = new String[]{question_id + ""};
            List<SpinnerObject> spinnerItems = new ArrayList<>();
            // A blank entry with id 0 sits at index 0 and acts as the "no answer chosen" choice.
            spinnerItems.add(new SpinnerObject(0, ""));
            // Only the answers linked to this question are loaded, newest id first.
            spinnerItems.addAll(new AnswerDB(mContext).SelectSpinnerData("id", "name", "question_id = ? ", where, "  id desc"));
            ArrayAdapter<SpinnerObject> spinnerArrayAdapter =
                    new ArrayAdapter<>(mContext, R.layout.spinner_item_bold, spinnerItems);
            ((AnswerItem) holder).answer_spn.setAdapter(spinnerArrayAdapter);

            ((AnswerItem) holder).answer_spn.setSelection(0);
            // Each matching id sets the selection, so the last match wins. With no match, or no
            // answer_id field, the spinner stays on the blank entry.
            for (int i = 0; i < spinnerItems.size(); i++) {
                if (answers.get(item_position).hasField("answer_id") && spinnerItems.get(i).getId().equals(answers.get(item_position).getInt("answer_id")))
                    ((AnswerItem) holder).answer_spn.setSelection(i);
            }
            // Prepopulated questions hide delete and disable the spinner. They attach no delete or
            // selection listener, so their answer_id cannot change from this row.
            if (question.getString("type").equalsIgnoreCase("prepopulate")) {
                ((AnswerItem) holder).delete.setVisibility(View.GONE);
                ((AnswerItem) holder).answer_spn.setEnabled(false);
                ((AnswerItem) holder).answer_spn.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            } else {
                // Single-answer questions keep their one row, so delete is hidden.
                if (question.hasField("multianswer") && !question.getBoolean("multianswer")) {
                    ((AnswerItem) holder).delete.setVisibility(View.GONE);
                }
                // The last row takes focus, so a row just appended to the list receives the
                // cursor.
                if (answers.size() - 1 == item_position) {
                    ((AnswerItem) holder).answer_value.requestFocus();
                }
                ((AnswerItem) holder).delete.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        // This removes the index captured at bind time. setData then rebinds all
                        // rows so the remaining holders get fresh positions.
                        answers.remove(item_position);
                        setData(answers);
                    }
                });


                ((AnswerItem) holder).answer_spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        SpinnerObject selectedAnswer = (SpinnerObject) ((AnswerItem) holder).answer_spn.getSelectedItem();
                        // Choosing the blank entry stores answer_id 0.
                        int answer_id = Integer.parseInt(selectedAnswer.getId().toString());
                        answers.get(item_position).put("answer_id", answer_id);
                        answers.get(item_position).put("position", item_position);
                        // When a duplicate is reported, the spinner resets to the blank entry at
                        // index 0.
                        if (BaseRecyclerQuestionnaireFragment.checkDuplicates(answers)) {
                            Toast.makeText(mContext, "Cannot Add the same type", Toast.LENGTH_SHORT).show();
                            ((AnswerItem) holder).answer_spn.setSelection(0);
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * This replaces the list reference and redraws every row.
     */
    public void setData(List<OEDataRow> answers) {
        this.answers = answers;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when earlier rows are deleted.
        return position;
    }

    /**
     * Caches the row's views together with the watcher currently attached to answer_value, so the
     * next bind can remove it.
     */
    public class AnswerItem extends RecyclerView.ViewHolder {
        EditText answer_value;
        Spinner answer_spn;
        ImageView delete;
        TextView selectionLabelTxv, commentLabelTxv;
        LinearLayout comment_lyt;
        TextWatcher watcher;

        AnswerItem(View itemView) {
            super(itemView);
            answer_value = itemView.findViewById(R.id.answer_value);
            answer_spn = itemView.findViewById(R.id.answer_spn);
            delete = itemView.findViewById(R.id.delete);
            selectionLabelTxv = itemView.findViewById(R.id.selectionLabelTxv);
            commentLabelTxv = itemView.findViewById(R.id.commentLabelTxv);
            comment_lyt = itemView.findViewById(R.id.comment_lyt);
        }
    }

}

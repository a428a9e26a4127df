package com.renroza.salesdiary.daily_goal;

import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;
import com.renroza.salesdiary.base.support.BaseFragment;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that saves one daily goal line per type ("today_plan", "gap", "key_outlet",
 * "key_outlet_sales", "volume_sales", "productive_call", "primary_productive_call", "fss") under
 * goalID. Each make*Entry method builds the values from its own EditText fields. updateClicked
 * decides whether a new line is created or the existing line of that type is updated.
 */
public class DailyGoalDetails extends BaseFragment {

    /**
     * Written as goal_id on every line and joined into each update lookup. Lines are found by this
     * value together with their type.
     */
    int goalID;

    EditText gapEditText;
    EditText gapAchievementEditText;
    EditText koEditText;
    EditText koSalesEditText;
    EditText voSalesEditText;
    EditText pcEditText;
    EditText ppcEditText;
    EditText fssEditText;
    EditText gapComments;
    EditText koComments;
    EditText kosComments;
    EditText vosComments;
    EditText actionComments;
    EditText fssComments;
    EditText ppcComments;
    EditText pcComments;

    /**
     * While false, every make*Entry call creates a new line. While true, it rewrites the line
     * already stored for that goal and type.
     */
    boolean updateClicked =false;

    
    /**
     * Saves the "today_plan" line. Target and achievement are always "0" here, so only
     * actionComments carries user input.
     */
    private void makeOthersEntry() {
        try{
            OEValues goal = new OEValues();
            goal.put("goal_id", goalID);
            goal.put("name", OEUser.current(mContext).getName() + " " + "value");

            goal.put("target", "0");
            goal.put("achievement", "0");
            goal.put("is_checked", false);
            goal.put("completed", false);
            goal.put("type", "today_plan");

            // This reads as !updateClicked, so the create branch runs while updateClicked is
            // false.
            if(!updateClicked!=false){

                // A blank comment adds no "note" key, so the new line is created without notes.
                if (actionComments.getText().toString() != null && !actionComments.getText().toString().equalsIgnoreCase("") ){

                    // Notes are stored as the text of a JSON array of {username, comment} objects.
                    // One comment gives [{"username":"u","comment":"c"}].
                    JSONArray array = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username",OEUser.current(mContext).getUsername());
                    jsonObject.put("comment",actionComments.getText().toString());
                    array.put(jsonObject);
                    goal.put("note",array.toString());
                }

                DailyGoalLineDB dailyGoalLineDB = new DailyGoalLineDB(mContext);
                dailyGoalLineDB.create(goal);
            }else{
                // Only the first row of this type is used. The code relies on one line per goal
                // and type.
                List<OEDataRow> getLine = new DailyGoalLineDB(mContext).selectRaw("goal_id = "+goalID+
                        " and type = 'today_plan'");
                // With no matching line, nothing is written and only a log entry is made. The
                // comment field is still cleared below.
                if(getLine.size() > 0){

                    if (actionComments.getText().toString() != null && !actionComments.getText().toString().equalsIgnoreCase("") ){

                        // Append the new comment to any notes already stored on the line
                        if(getLine.get(0).hasField("note") && !getLine.get(0).getString("note").equalsIgnoreCase("") ){
                            // Adds the new comment after the stored ones, so earlier notes are
                            // kept. A stored array of two entries becomes three. A note that is
                            // not valid JSON array text throws here, and the catch block runs
                            // before anything is saved.
                            JSONArray array = new JSONArray(getLine.get(0).getString("note"));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",actionComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }else{
                            // A missing or empty stored note starts a fresh single-entry array.
                            JSONArray array = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",actionComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }
                    }
                    int updateId = getLine.get(0).getInt("id");
                    // The goal values also carry target "0", achievement "0", and
                    // is_checked/completed set to false. Every update therefore sends those with
                    // the note. Without a new comment, goal has no "note" key at all.
                    new DailyGoalLineDB(mContext).update(goal,updateId);
                }else{
                    Log.d("update others", "update others failed");
                }
            }
            // This line is reached only when no exception was thrown. After a failed save the
            // typed comment stays in place for another try.
            actionComments.setText("");
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext,"Failed to create Gap "+"value.",Toast.LENGTH_SHORT).show();
        }
    }
    

    /**
     * Saves the "gap" line. This is the only type whose achievement comes from user input. Both
     * blank fields fall back to "0".
     */
    private void makeGapEntry() {
        try{
            OEValues goal = new OEValues();
            goal.put("goal_id", goalID);
            goal.put("name", OEUser.current(mContext).getName() + " " + "Gap value");

            // The text is stored as entered, without numeric parsing. "12" is saved as "12", and a
            // blank field is saved as "0".
            if(!gapEditText.getText().toString().equals("")){
                goal.put("target", gapEditText.getText().toString());
            }else{
                goal.put("target", "0");
            }
            // A blank achievement is saved as "0", the same way as target.
            if(!gapAchievementEditText.getText().toString().equals( "" )){
                goal.put("achievement", gapAchievementEditText.getText().toString());
            }else{
                goal.put("achievement", "0");
            }
            goal.put("is_checked", false);
            goal.put("completed", false);
            goal.put("type", "gap");

            // This reads as !updateClicked, so a new gap line is created when updateClicked is
            // false.
            if(!updateClicked!=false){
                // With no comment, the line is created without a "note" key.
                if(gapComments.getText().toString() != null && !gapComments.getText().toString().equalsIgnoreCase("") ){
                    JSONArray array = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username",OEUser.current(mContext).getUsername());
                    jsonObject.put("comment",gapComments.getText().toString());
                    array.put(jsonObject);
                    goal.put("note",array.toString());
                }

                DailyGoalLineDB dailyGoalLineDB = new DailyGoalLineDB(mContext);
                dailyGoalLineDB.create(goal);
            }else{
                // Looks up the stored gap line for this goal. Only the first row is updated.
                List<OEDataRow> getLine = new DailyGoalLineDB(mContext).selectRaw("goal_id = "+goalID+
                        " and type = 'gap'"
                );
                if(getLine.size() > 0){
                    if(gapComments.getText().toString() != null && !gapComments.getText().toString().equalsIgnoreCase("") ){

                        // Appends to the stored notes only when they are present and not empty.
                        // Otherwise the else branch starts a new array.
                        if(getLine.get(0).hasField("note") && !getLine.get(0).getString("note").equalsIgnoreCase("") ){
                            // Stored note text that does not parse as a JSON array throws, skips
                            // the update, and keeps gapComments filled.
                            JSONArray array = new JSONArray(getLine.get(0).getString("note"));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",gapComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }else{
                            JSONArray array = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",gapComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }
                    }
                    // The row id taken from the lookup is the only key used by update.
                    int updateId = getLine.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(goal,updateId);
                }else{
                    // No gap line exists yet, so nothing is saved. The gap comment is still
                    // cleared below.
                    Log.d("update gap", "update failed");
                }
            }
            // Runs after create, update, or an unmatched update, but not after an exception.
            gapComments.setText("");
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext,"Failed to create Gap "+"value.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the "key_outlet" line. Achievement is fixed at "0" on both create and update, so an
     * update resets any achievement stored on that line.
     */
    private void makeKeyOutletEntry() {
        try{
            OEValues goal = new OEValues();
            goal.put("goal_id", goalID);
            goal.put("name", OEUser.current(mContext).getName() + " " + "Key Outlet value");

            // Both fallbacks store "0", so an empty target field saves "0".
            if(koEditText.getText().toString() != null){
                if(!koEditText.getText().toString().equals("")){
                    goal.put("target",koEditText.getText().toString());
                }else{
                    goal.put("target", "0");
                }
            }else{
                goal.put("target", "0");
            }

            goal.put("achievement", "0");
            goal.put("is_checked", false);
            goal.put("completed", false);
            goal.put("type", "key_outlet");

            // This reads as !updateClicked, so a line is created when updateClicked is false.
            if(!updateClicked!=false){
                if(koComments.getText().toString() != null && !koComments.getText().toString().equalsIgnoreCase("") ){

                    JSONArray array = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username",OEUser.current(mContext).getUsername());
                    jsonObject.put("comment",koComments.getText().toString());
                    array.put(jsonObject);
                    goal.put("note",array.toString());
                }

                DailyGoalLineDB dailyGoalLineDB = new DailyGoalLineDB(mContext);
                dailyGoalLineDB.create(goal);
            }else{
                // Matches on type 'key_outlet' only. Lines of type 'key_outlet_sales' have a
                // different type string and are not matched here.
                List<OEDataRow> getLine = new DailyGoalLineDB(mContext).selectRaw("goal_id = "+goalID+
                        " and type = 'key_outlet'");
                if(getLine.size() > 0){

                    // A blank comment leaves goal without a "note" key. Only the other fields are
                    // sent in the update.
                    if(koComments.getText().toString() != null && !koComments.getText().toString().equalsIgnoreCase("") ){

                        if(getLine.get(0).hasField("note") && !getLine.get(0).getString("note").equalsIgnoreCase("") ){
                            // Existing notes are parsed and the new comment goes last, keeping
                            // entries in the order they were added.
                            JSONArray array = new JSONArray(getLine.get(0).getString("note"));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",koComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }else{
                            JSONArray array = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",koComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }
                    }
                    int updateId = getLine.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(goal,updateId);
                }else{
                    Log.d("update gap", "update failed");
                }
            }
            // Cleared only when the block above finished without throwing.
            koComments.setText("");
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext,"Failed to create keyoutlet "+"value.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the "key_outlet_sales" line. Its name label is the same "Key Outlet value" as
     * makeKeyOutletEntry, so only the type string tells the two apart.
     */
    private void makeKeyOutletSalesEntry() {
        try{
            OEValues goal = new OEValues();
            goal.put("goal_id", goalID);
            goal.put("name", OEUser.current(mContext).getName() + " " + "Key Outlet value");

            // An empty target falls back to "0". Any other text is stored unparsed.
            if(koSalesEditText.getText().toString() != null){
                if(!koSalesEditText.getText().toString().equals("")){
                    goal.put("target",koSalesEditText.getText().toString());
                }else{
                    goal.put("target", "0");
                }
            }else{
                goal.put("target", "0");
            }

            goal.put("achievement", "0");
            goal.put("is_checked", false);
            goal.put("completed", false);
            goal.put("type", "key_outlet_sales");
            // This reads as !updateClicked, so a line is created when updateClicked is false.
            if(!updateClicked!=false){
                if(kosComments.getText().toString() != null && !kosComments.getText().toString().equalsIgnoreCase("") ){

                    JSONArray array = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username",OEUser.current(mContext).getUsername());
                    jsonObject.put("comment",kosComments.getText().toString());
                    array.put(jsonObject);
                    goal.put("note",array.toString());
                }
                DailyGoalLineDB dailyGoalLineDB = new DailyGoalLineDB(mContext);
                dailyGoalLineDB.create(goal);
            }else{
                // The lookup uses the exact type 'key_outlet_sales'. That must match the type
                // written at creation, or updates never find the line.
                List<OEDataRow> getLine = new DailyGoalLineDB(mContext).selectRaw("goal_id = "+goalID+
                        " and type = 'key_outlet_sales'");
                if(getLine.size() > 0){
                    if(kosComments.getText().toString() != null && !kosComments.getText().toString().equalsIgnoreCase("") ){
                        if(getLine.get(0).hasField("note") && !getLine.get(0).getString("note").equalsIgnoreCase("") ){
                            // Invalid stored note text throws here, so neither notes nor target
                            // are updated.
                            JSONArray array = new JSONArray(getLine.get(0).getString("note"));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",kosComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }else{
                            JSONArray array = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",kosComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }
                    }
                    int updateId = getLine.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(goal,updateId);
                }else{
                    Log.d("update gap", "update failed");
                }
            }
            // The comment stays in the field when saving threw.
            kosComments.setText("");
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext,"Failed to create keyoutlet sales "+"value.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the "volume_sales" line. Only the target and a comment come from input. Achievement is
     * always "0".
     */
    private void makeVolumeSalesEntry() {
        try{
            OEValues goal = new OEValues();
            goal.put("goal_id", goalID);
            goal.put("name", OEUser.current(mContext).getName() + " " + "Volume Sales Value");

            // A blank target is stored as "0".
            if(voSalesEditText.getText().toString() != null){
                if(!voSalesEditText.getText().toString().equals("")){
                    goal.put("target",voSalesEditText.getText().toString());
                }else{
                    goal.put("target", "0");
                }
            }else{
                goal.put("target", "0");
            }

            goal.put("achievement", "0");
            goal.put("is_checked", false);
            goal.put("completed", false);
            goal.put("type", "volume_sales");
            // This reads as !updateClicked, so a line is created when updateClicked is false.
            if(!updateClicked!=false){
                if(vosComments.getText().toString() != null && !vosComments.getText().toString().equalsIgnoreCase("") ){

                    JSONArray array = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username",OEUser.current(mContext).getUsername());
                    jsonObject.put("comment",vosComments.getText().toString());
                    array.put(jsonObject);
                    goal.put("note",array.toString());
                }
                DailyGoalLineDB dailyGoalLineDB = new DailyGoalLineDB(mContext);
                dailyGoalLineDB.create(goal);
            }else{
                // Finds the volume sales line of this goal. Extra rows with the same type are
                // ignored.
                List<OEDataRow> getLine = new DailyGoalLineDB(mContext).selectRaw("goal_id = "+goalID+
                        " and type = 'volume_sales'"
                );
                if(getLine.size() > 0){
                    if(vosComments.getText().toString() != null && !vosComments.getText().toString().equalsIgnoreCase("") ){

                        if(getLine.get(0).hasField("note") && !getLine.get(0).getString("note").equalsIgnoreCase("") ){
                            // The new comment is added after the existing entries. Entries are
                            // never removed here.
                            JSONArray array = new JSONArray(getLine.get(0).getString("note"));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",vosComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }else{
                            JSONArray array = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",vosComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }
                    }
                    int updateId = getLine.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(goal,updateId);
                }else{
                    Log.d("update gap", "update failed");
                }
            }
            // Runs even when no line matched, so the comment is dropped in that case.
            vosComments.setText("");
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext,"Failed to create volume sales "+"value.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the "productive_call" line, with the same layout as the other target-only types.
     */
    private void makeProductiveCallEntry() {
        try{
            OEValues goal = new OEValues();
            goal.put("goal_id", goalID);
            goal.put("name", OEUser.current(mContext).getName() + " " + "productive call value");

            // An empty target field is saved as "0".
            if(pcEditText.getText().toString() != null){
                if(!pcEditText.getText().toString().equals("")){
                    goal.put("target",pcEditText.getText().toString());
                }else{
                    goal.put("target", "0");
                }
            }else{
                goal.put("target", "0");
            }

            goal.put("achievement", "0");
            goal.put("is_checked", false);
            goal.put("completed", false);
            goal.put("type", "productive_call");
            // This reads as !updateClicked, so a line is created when updateClicked is false.
            if(!updateClicked!=false){
                if(pcComments.getText().toString() != null && !pcComments.getText().toString().equalsIgnoreCase("") ){

                    JSONArray array = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username",OEUser.current(mContext).getUsername());
                    jsonObject.put("comment",pcComments.getText().toString());
                    array.put(jsonObject);
                    goal.put("note",array.toString());
                }

                DailyGoalLineDB dailyGoalLineDB = new DailyGoalLineDB(mContext);
                dailyGoalLineDB.create(goal);
            }else{
                // The type 'productive_call' differs from 'primary_productive_call', so the two
                // lines are looked up separately.
                List<OEDataRow> getLine = new DailyGoalLineDB(mContext).selectRaw("goal_id = "+goalID+
                        " and type = 'productive_call'");
                if(getLine.size() > 0){
                    if(pcComments.getText().toString() != null && !pcComments.getText().toString().equalsIgnoreCase("") ){

                        if(getLine.get(0).hasField("note") && !getLine.get(0).getString("note").equalsIgnoreCase("") ){
                            // Keeps the stored comments and appends the new one with the current
                            // username.
                            JSONArray array = new JSONArray(getLine.get(0).getString("note"));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",pcComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }else{
                            JSONArray array = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",pcComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }
                    }
                    int updateId = getLine.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(goal,updateId);
                }else{
                    Log.d("update gap", "update failed");
                }
            }
            // Cleared only when the block above finished without throwing.
            pcComments.setText("");
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext,"Failed to create pc "+"value.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the "primary_productive_call" line. Target comes from ppcEditText and achievement is
     * fixed at "0".
     */
    private void makePrimaryProductiveCallEntry() {
        try{
            OEValues goal = new OEValues();
            goal.put("goal_id", goalID);
            goal.put("name", OEUser.current(mContext).getName() + " " + "primary productive call");

            // A blank target falls back to "0".
            if(ppcEditText.getText().toString() != null){
                if(!ppcEditText.getText().toString().equals("")){
                    goal.put("target",ppcEditText.getText().toString());
                }else{
                    goal.put("target", "0");
                }
            }else{
                goal.put("target", "0");
            }

            goal.put("achievement", "0");
            goal.put("is_checked", false);
            goal.put("completed", false);
            goal.put("type", "primary_productive_call");
            // This reads as !updateClicked, so a line is created when updateClicked is false.
            if(!updateClicked!=false){
                if(ppcComments.getText().toString() != null && !ppcComments.getText().toString().equalsIgnoreCase("") ){

                    JSONArray array = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username",OEUser.current(mContext).getUsername());
                    jsonObject.put("comment",ppcComments.getText().toString());
                    array.put(jsonObject);
                    goal.put("note",array.toString());
                }

                DailyGoalLineDB dailyGoalLineDB = new DailyGoalLineDB(mContext);
                dailyGoalLineDB.create(goal);
            }else{
                // Only the first matching row is updated. Further rows of this type keep their
                // values.
                List<OEDataRow> getLine = new DailyGoalLineDB(mContext).selectRaw("goal_id = "+goalID+
                        " and type = 'primary_productive_call'");
                if(getLine.size() > 0){
                    if(ppcComments.getText().toString() != null && !ppcComments.getText().toString().equalsIgnoreCase("") ){

                        if(getLine.get(0).hasField("note") && !getLine.get(0).getString("note").equalsIgnoreCase("") ){
                            // Stored note text that is not a JSON array throws here and prevents
                            // the update.
                            JSONArray array = new JSONArray(getLine.get(0).getString("note"));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",ppcComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }else{
                            JSONArray array = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",ppcComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }
                    }
                    int updateId = getLine.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(goal,updateId);
                }else{
                    Log.d("update primary pc", "update failed");
                }
            }
            // The comment stays in the field after an exception.
            ppcComments.setText("");
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext,"Failed to create ppc "+"value.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the "fss" line, with target from fssEditText and achievement fixed at "0".
     */
    private void makefssEntry() {
        try{
            OEValues goal = new OEValues();
            goal.put("goal_id", goalID);
            goal.put("name", OEUser.current(mContext).getName() + " " + "fss value");

            // Both branches store "0" for a field with no text.
            if(fssEditText.getText().toString() != null){

                if(!fssEditText.getText().toString().equals("")){
                    goal.put("target",fssEditText.getText().toString());
                }else{
                    goal.put("target", "0");
                }
            }else{
                goal.put("target", "0");
            }

            goal.put("achievement", "0");
            goal.put("is_checked", false);
            goal.put("completed", false);
            goal.put("type", "fss");
            // This reads as !updateClicked, so a line is created when updateClicked is false.
            if(!updateClicked!=false){
                if(fssComments.getText().toString() != null && !fssComments.getText().toString().equalsIgnoreCase("") ){
                    JSONArray array = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username",OEUser.current(mContext).getUsername());
                    jsonObject.put("comment",fssComments.getText().toString());
                    array.put(jsonObject);
                    goal.put("note",array.toString());
                }

                DailyGoalLineDB dailyGoalLineDB = new DailyGoalLineDB(mContext);
                dailyGoalLineDB.create(goal);
            }else{
                // Looks up the fss line by goal and type. If no line matches, nothing is saved and
                // only a log entry is made.
                List<OEDataRow> getLine = new DailyGoalLineDB(mContext).selectRaw("goal_id = "+goalID+
                        " and type = 'fss'");
                if(getLine.size() > 0){
                    if(fssComments.getText().toString() != null && !fssComments.getText().toString().equalsIgnoreCase("") ){

                        if(getLine.get(0).hasField("note") && !getLine.get(0).getString("note").equalsIgnoreCase("") ){
                            // Appends to the parsed stored notes. Each entry records the username
                            // that was current at save time.
                            JSONArray array = new JSONArray(getLine.get(0).getString("note"));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",fssComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }else{
                            JSONArray array = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",fssComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }
                    }
                    int updateId = getLine.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(goal,updateId);
                }else{
                    Log.d("update fss", "update failed");
                }
            }
            // Runs after every path that did not throw, including a lookup with no match.
            fssComments.setText("");
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext,"Failed to create fss "+"value.",Toast.LENGTH_SHORT).show();
        }
    }
}

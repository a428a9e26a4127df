package com.renroza.salesdiary.daily_goal;

import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that writes a daily goal's lines to DailyGoalLineDB. Each line is keyed by goalID plus
 * a type string (primary_order_qty, mss, outlet_target, issue, category, secondary_category_qty),
 * and update mode finds lines again by that same pair.
 */
public class DailyGoalDetails extends BaseFragment {
	EditText primaryQtyEditText, mssEditText, topEditText, toComments, mssComments, primaryQtyComments, issueEditText;
	Button update;
	RadioGroup issueGroup;
	int goalID;
	GoalCategoryListAdapter goalCategoryListAdapter, goalSecondaryCategoryQtyListAdapter;

	/**
	 * Selects the mode for every make*Entry method. When false, each call creates a new line. When
	 * true, it looks up the existing line by goal_id and type and overwrites it.
	 */
	boolean updateClicked = false;

	// Function to add primary quantity data.
	private void makePrimaryQtyEntry() {
		// Note format for all lines is a JSON array string of {"username", "comment"} objects.
		// Create mode starts a one-element array, and update mode appends to the stored array so
		// earlier comments are kept. A blank comment box leaves "note" out of the values entirely.
		try {
			OEValues addGoalLines = new OEValues();
			addGoalLines.put("goal_id", goalID);
			addGoalLines.put("name", OEUser.current(mContext).getName() + " " + "Primary Qty");
			// An empty box is stored as target "0", never as an empty string.
			if (primaryQtyEditText.getText().toString() == null || primaryQtyEditText.getText().toString().equals("")) {
				addGoalLines.put("target", "0");
			} else {
				addGoalLines.put("target", primaryQtyEditText.getText().toString());
			}
			// These values are also sent in update mode, so an update resets achievement to "0"
			// and completed to false on the existing line.
			addGoalLines.put("achievement", "0");
			addGoalLines.put("is_checked", false);
			addGoalLines.put("completed", false);
			addGoalLines.put("type", "primary_order_qty");

			if (updateClicked == false) {
				if (!(primaryQtyComments.getText().toString() == null) && !(primaryQtyComments.getText().toString().equalsIgnoreCase(""))) {
					JSONArray jsonArray = new JSONArray();
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("username", OEUser.current(mContext).getUsername());
					jsonObject.put("comment", primaryQtyComments.getText().toString());
					jsonArray.put(jsonObject);
					addGoalLines.put("note", jsonArray.toString());
				}
				new DailyGoalLineDB(mContext).create(addGoalLines);
			} else {
				// The type literal must match the one written on create, or the lookup finds
				// nothing. Only the first matching line is updated.
				List<OEDataRow> goalLineTypeList = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'primary_order_qty'");
				if (goalLineTypeList.size() > 0) {
					if (!(primaryQtyComments.getText().toString() == null) && !(primaryQtyComments.getText().toString().equalsIgnoreCase(""))) {
						//----------create json comments array---------------
						if (!goalLineTypeList.get(0).hasField("note") || goalLineTypeList.get(0).getString("note").equalsIgnoreCase("")) {
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", primaryQtyComments.getText().toString());
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						} else {
							// The stored note must parse as a JSON array. If it does not, the
							// JSONException jumps to the catch, nothing is written and the comment
							// box keeps its text.
							JSONArray jsonArray = new JSONArray(goalLineTypeList.get(0).getString("note"));
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", primaryQtyComments.getText().toString());
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						}
					}
					int goalLineID = goalLineTypeList.get(0).getInt("id");
					new DailyGoalLineDB(mContext).update(addGoalLines, goalLineID);
				} else {
					// With no matching line nothing is written, yet the comment box below is still
					// cleared.
					Log.d("update primary_qty", "update failed");
				}
			}
			// Clearing after the write keeps a later save from appending the same comment to the
			// note again. Because this is inside the try, a failure leaves the text in place.
			primaryQtyComments.setText("");
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Failed to create primary_order_qty value.", Toast.LENGTH_SHORT).show();
		}
	}

	// Function to add MSS data.
	private void makeMssEntry() {
		try {
			OEValues addGoalLines = new OEValues();
			addGoalLines.put("goal_id", goalID);
			addGoalLines.put("name", OEUser.current(mContext).getName() + " " + "mss value");
			if (mssEditText.getText().toString() == null || mssEditText.getText().toString().equals("")) {
				addGoalLines.put("target", "0");
			} else {
				addGoalLines.put("target", mssEditText.getText().toString());
			}
			addGoalLines.put("achievement", "0");
			addGoalLines.put("is_checked", false);
			addGoalLines.put("completed", false);
			addGoalLines.put("type", "mss");

			if (updateClicked == false) {
				if (!(mssComments.getText().toString() == null) && !(mssComments.getText().toString().equalsIgnoreCase(""))) {
					JSONArray jsonArray = new JSONArray();
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("username", OEUser.current(mContext).getUsername());
					jsonObject.put("comment", mssComments.getText().toString());
					jsonArray.put(jsonObject);
					addGoalLines.put("note", jsonArray.toString());
				}
				new DailyGoalLineDB(mContext).create(addGoalLines);
			} else {
				List<OEDataRow> goalLineTypeList = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'mss'");
				if (goalLineTypeList.size() > 0) {
					if (!(mssComments.getText().toString() == null) && !(mssComments.getText().toString().equalsIgnoreCase(""))) {
						//----------create json comments array---------------
						if (!goalLineTypeList.get(0).hasField("note") || goalLineTypeList.get(0).getString("note").equalsIgnoreCase("")) {
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", mssComments.getText().toString());
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						} else {
							JSONArray jsonArray = new JSONArray(goalLineTypeList.get(0).getString("note"));
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", mssComments.getText().toString());
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						}
					}
					int goalLineID = goalLineTypeList.get(0).getInt("id");
					new DailyGoalLineDB(mContext).update(addGoalLines, goalLineID);
				} else {
					Log.d("update mss", "update failed");
				}
			}
			mssComments.setText("");
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Failed to create mss value.", Toast.LENGTH_SHORT).show();
		}
	}

	// Function to add Outlet target data.
	private void makeTargetOutletEntry() {
		try {
			OEValues addGoalLines = new OEValues();
			addGoalLines.put("goal_id", goalID);
			addGoalLines.put("name", OEUser.current(mContext).getName() + " " + "outlet Targtet value");
			if (topEditText.getText().toString() == null || topEditText.getText().toString().equals("")) {
				addGoalLines.put("target", "0");
			} else {
				addGoalLines.put("target", topEditText.getText().toString());
			}
			addGoalLines.put("achievement", "0");
			addGoalLines.put("is_checked", false);
			addGoalLines.put("completed", false);
			addGoalLines.put("type", "outlet_target");

			if (updateClicked == false) {
				if (!(toComments.getText().toString() == null) && !(toComments.getText().toString().equalsIgnoreCase(""))) {
					JSONArray jsonArray = new JSONArray();
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("username", OEUser.current(mContext).getUsername());
					jsonObject.put("comment", toComments.getText().toString());
					jsonArray.put(jsonObject);
					addGoalLines.put("note", jsonArray.toString());
				}
				new DailyGoalLineDB(mContext).create(addGoalLines);
			} else {
				List<OEDataRow> goalLineTypeList = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'outlet_target'");
				if (goalLineTypeList.size() > 0) {
					if (!(toComments.getText().toString() == null) && !(toComments.getText().toString().equalsIgnoreCase(""))) {
						//----------create json comments array---------------
						if (!goalLineTypeList.get(0).hasField("note") || goalLineTypeList.get(0).getString("note").equalsIgnoreCase("")) {
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", toComments.getText().toString());
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						} else {
							JSONArray jsonArray = new JSONArray(goalLineTypeList.get(0).getString("note"));
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", toComments.getText().toString());
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						}
					}
					int goalLineID = goalLineTypeList.get(0).getInt("id");
					new DailyGoalLineDB(mContext).update(addGoalLines, goalLineID);
				} else {
					Log.d("update outlet_target", "update failed");
				}
			}
			toComments.setText("");
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Failed to create mss value.", Toast.LENGTH_SHORT).show();
		}
	}

	// Function to add Issue data.
	private void makeIssueEntry() {
		try {
			OEValues addGoalLines = new OEValues();
			addGoalLines.put("goal_id", goalID);
			addGoalLines.put("name", OEUser.current(mContext).getName() + " " + "outlet Targtet value");
			// Issue lines carry no target; the radio answer goes into is_checked and the free text
			// into the note.
			addGoalLines.put("target", "0");
			addGoalLines.put("achievement", "0");
			int radioIssueId = issueGroup.getCheckedRadioButtonId();
			// is_checked is true only when Yes is selected. No and no selection both store false.
			if (radioIssueId == R.id.issueYes) {
				addGoalLines.put("is_checked", true);
			} else if (radioIssueId == R.id.issueNo) {
				addGoalLines.put("is_checked", false);
			} else {
				addGoalLines.put("is_checked", false);
			}
			addGoalLines.put("completed", false);
			addGoalLines.put("type", "issue");

			if (updateClicked == false) {
				if (!(issueEditText.getText().toString() == null) && !(issueEditText.getText().toString().equalsIgnoreCase(""))) {
					JSONArray jsonArray = new JSONArray();
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("username", OEUser.current(mContext).getUsername());
					jsonObject.put("comment", issueEditText.getText().toString());
					jsonArray.put(jsonObject);
					addGoalLines.put("note", jsonArray.toString());
				}
				new DailyGoalLineDB(mContext).create(addGoalLines);
			} else {
				List<OEDataRow> goalLineTypeList = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'issue'");
				if (goalLineTypeList.size() > 0) {
					if (!(issueEditText.getText().toString() == null) && !(issueEditText.getText().toString().equalsIgnoreCase(""))) {
						//----------create json comments array---------------
						if (!goalLineTypeList.get(0).hasField("note") || goalLineTypeList.get(0).getString("note").equalsIgnoreCase("")) {
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", issueEditText.getText().toString());
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						} else {
							JSONArray jsonArray = new JSONArray(goalLineTypeList.get(0).getString("note"));
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", issueEditText.getText().toString());
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						}
					}
					int goalLineID = goalLineTypeList.get(0).getInt("id");
					new DailyGoalLineDB(mContext).update(addGoalLines, goalLineID);
				} else {
					Log.d("update outlet_target", "update failed");
				}
			}
			issueEditText.setText("");
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Failed to create mss value.", Toast.LENGTH_SHORT).show();
		}
	}

	// Method for update data.
	private void createGoalLines() {
		// Lines are written first, then the goal row is marked pending with the current user and
		// local day.
		updateLinesData();
		OEValues addGoal = new OEValues();
		addGoal.put("last_updated_by", OEUser.current(mContext).getUserId());
		addGoal.put("last_updated_time", OEDate.getLocalDay());
		addGoal.put("status", "pending");
		try {
			// This update happens before PerformAsyncTask is called, so the goal row already
			// carries the pending status when performSyncData runs. If this throws, no sync is
			// started.
			new DailyGoalDB(mContext).update(addGoal, goalID);
			// The first callable syncs and closes the menu fragment. The second reloads the screen
			// data with loadData().
			PerformAsyncTask(mContext, "Syncing Goals...", new Callable<String>() {
				@Override
				public String call() throws Exception {
					DailyGoalService.performSyncData(mContext);
					closeMenuFragment();
					return null;
				}
			}, new Callable<String>() {
				@Override
				public String call() throws Exception {
					loadData();
					return null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one "category" line per adapter row. The try wraps the whole loop, so a failing row
	 * stops the remaining rows, while rows already written stay written.
	 */
	private void makeCategoryEntry() {
		try {
			for (OEDataRow row : goalCategoryListAdapter.getGoalCategory()) {
				int id_valus = 0;
				OEValues addGoalLines = new OEValues();
				addGoalLines.put("goal_id", goalID);
				addGoalLines.put("name", row.getString("name"));
				// A row without a target field is stored with target "0".
				if (row.hasField("target")) {
					addGoalLines.put("target", row.getString("target"));
				} else {
					addGoalLines.put("target", "0");
				}
				// Rows that carry categ_id take its many2one value, and id_valus stays 0. Other
				// rows use their own id as categ_id, and id_valus becomes 1. In update mode this
				// flag decides between updating and creating.
				if (row.hasField("categ_id")) {
					id_valus = 0;
					addGoalLines.put("categ_id", row.getM2ORecord("categ_id").getValue());
				} else {
					id_valus = 1;
					addGoalLines.put("categ_id", row.getInt("id"));
				}
				addGoalLines.put("achievement", "0");
				addGoalLines.put("is_checked", false);
				addGoalLines.put("completed", false);
				addGoalLines.put("type", "category");
				if (!updateClicked) {
					// In create mode the comment comes from recent_note, and it is skipped when
					// that is null or empty.
					if (row.hasField("recent_note")) {
						if (row.getString("recent_note") != null && !row.getString("recent_note").equalsIgnoreCase("")) {
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", row.getString("recent_note"));
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						}
					}
					new DailyGoalLineDB(mContext).create(addGoalLines);
				} else {
					if (id_valus == 0) {
						// The lookup is by goal_id, type and categ_id together, so each category
						// keeps its own line.
						List<OEDataRow> goalLineTypeList = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'category' and categ_id = " + row.getM2ORecord("categ_id").getValue());
						if (row.hasField("recent_note")) {
							if (!(row.getString("recent_note") == null) && !(row.getString("recent_note").equalsIgnoreCase(""))) {
								//----------create json comments array---------------
								if (!goalLineTypeList.get(0).hasField("note") || goalLineTypeList.get(0).getString("note").equalsIgnoreCase("")) {
									JSONArray jsonArray = new JSONArray();
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("username", OEUser.current(mContext).getUsername());
									jsonObject.put("comment", row.getString("recent_note"));
									jsonArray.put(jsonObject);
									addGoalLines.put("note", jsonArray.toString());
								} else {
									JSONArray jsonArray = new JSONArray(goalLineTypeList.get(0).getString("note"));
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("username", OEUser.current(mContext).getUsername());
									jsonObject.put("comment", row.getString("recent_note"));
									jsonArray.put(jsonObject);
									addGoalLines.put("note", jsonArray.toString());
								}
							}
						}
						// If no line matches, this row is skipped without a log or toast.
						if (goalLineTypeList.size() > 0) {
							int goalLineID = goalLineTypeList.get(0).getInt("id");
							new DailyGoalLineDB(mContext).update(addGoalLines, goalLineID);
						}
					} else {
						// Rows without categ_id always create a new line, even in update mode.
						// Their note is a fresh one-element array built from the "note" field, not
						// from recent_note.
						if (row.hasField("note") && row.getString("note") != null && !row.getString("note").equalsIgnoreCase("")) {
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", row.getString("note"));
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						}
						new DailyGoalLineDB(mContext).create(addGoalLines);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Failed to create Category value.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same rules as makeCategoryEntry, applied to the secondary adapter's rows with type
	 * "secondary_category_qty". Lookups therefore never match category lines for the same
	 * categ_id.
	 */
	private void makeSecondaryCategoryQtyEntry() {
		try {
			for (OEDataRow row : goalSecondaryCategoryQtyListAdapter.getGoalCategory()) {
				int id_valus = 0;
				OEValues addGoalLines = new OEValues();
				addGoalLines.put("goal_id", goalID);
				addGoalLines.put("name", row.getString("name"));
				if (row.hasField("target")) {
					addGoalLines.put("target", row.getString("target"));
				} else {
					addGoalLines.put("target", "0");
				}
				if (row.hasField("categ_id")) {
					id_valus = 0;
					addGoalLines.put("categ_id", row.getM2ORecord("categ_id").getValue());
				} else {
					id_valus = 1;
					addGoalLines.put("categ_id", row.getInt("id"));
				}
				addGoalLines.put("achievement", "0");
				addGoalLines.put("is_checked", false);
				addGoalLines.put("completed", false);
				addGoalLines.put("type", "secondary_category_qty");
				if (!updateClicked) {
					if (row.hasField("recent_note")) {
						if (row.getString("recent_note") != null && !row.getString("recent_note").equalsIgnoreCase("")) {
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", row.getString("recent_note"));
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						}
					}
					new DailyGoalLineDB(mContext).create(addGoalLines);
				} else {
					if (id_valus == 0) {
						// The categ_id here must be the same many2one value that was written on
						// create, or the update finds no line and the row is skipped.
						List<OEDataRow> goalLineTypeList = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'secondary_category_qty' and categ_id = " + row.getM2ORecord("categ_id").getValue());
						if (row.hasField("recent_note")) {
							if (!(row.getString("recent_note") == null) && !(row.getString("recent_note").equalsIgnoreCase(""))) {
								//----------create json comments array---------------
								if (!goalLineTypeList.get(0).hasField("note") || goalLineTypeList.get(0).getString("note").equalsIgnoreCase("")) {
									JSONArray jsonArray = new JSONArray();
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("username", OEUser.current(mContext).getUsername());
									jsonObject.put("comment", row.getString("recent_note"));
									jsonArray.put(jsonObject);
									addGoalLines.put("note", jsonArray.toString());
								} else {
									JSONArray jsonArray = new JSONArray(goalLineTypeList.get(0).getString("note"));
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("username", OEUser.current(mContext).getUsername());
									jsonObject.put("comment", row.getString("recent_note"));
									jsonArray.put(jsonObject);
									addGoalLines.put("note", jsonArray.toString());
								}
							}
						}
						if (goalLineTypeList.size() > 0) {
							int goalLineID = goalLineTypeList.get(0).getInt("id");
							new DailyGoalLineDB(mContext).update(addGoalLines, goalLineID);
						}
					} else {
						// As in makeCategoryEntry, rows without categ_id take their comment from
						// "note" and are created fresh.
						if (row.hasField("note") && row.getString("note") != null && !row.getString("note").equalsIgnoreCase("")) {
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", row.getString("note"));
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						}
						new DailyGoalLineDB(mContext).create(addGoalLines);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Failed to create Category value.", Toast.LENGTH_SHORT).show();
		}
	}
}

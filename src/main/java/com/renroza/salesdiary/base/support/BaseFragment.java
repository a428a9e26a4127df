/*
 * Gives every module screen a shared base: a subclass supplies its model through databaseHelper,
 * and the base wraps it in db, builds a search form from the model's filter columns and reads the
 * entered values back through the shared controls map. Between onResume and onPause a receiver for
 * the SYNC_FINISH broadcast is registered on the hosting activity, so raiseSyncFinish only runs
 * while the screen is resumed. The Sync action shows a progress dialog that raiseSyncFinish later
 * closes. Buttons queued by AddMenuButton sit behind one action-bar item and open in a dialog.
 * Static helpers build list-row tags, progress rows, alert dialogs and AsyncTask work that logs
 * failures instead of throwing them.
 */
package com.renroza.salesdiary.base.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseModuleSyncHelper;
import com.renroza.salesdiary.base.widgets.SingleClickListener;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.helpers.FragmentHelper;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEManyToOne;
import in.renroza.base.support.FieldsEnum;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Base of every screen. A module screen names its model (databaseHelper), its drawer menus and its
 * title; the base gives it the context, the scope, the alert dialogs, background tasks, the menu
 * buttons and the refresh after a module sync (raiseSyncFinish on the SYNC_FINISH broadcast).
 */
public abstract class BaseFragment extends Fragment implements FragmentHelper, BaseModuleSyncHelper {
	/**
	 * Action of the broadcast that ends a module sync; from Android 13 on, the receiver is
	 * registered as not exported, so only broadcasts from within the app reach it.
	 */
	public static final String SYNC_FINISH = "com.renroza.salesdiary.SYNC_FINISH";
	/**
	 * Ids of the two items added in onCreateOptionsMenu and matched in onOptionsItemSelected; a
	 * subclass adding its own items to the same menu must use other ids.
	 */
	private static final int MENU_BUTTONS_ID = 0x7f0f0001;
	private static final int MENU_SYNC_ID = 0x7f0f0002;
	/**
	 * Key of the Group By spinner in controls; ReadFilterControls skips it so it never turns into
	 * a filter, and no column may share this name.
	 */
	private static final String GROUP_BY_CONTROL = "_group_by";
	/**
	 * One logger shared by every instance and by the static helpers.
	 */
	public static BaseLogger aLog = BaseLogger.getLogger("BaseFragment");

	/**
	 * Set in onAttach to the hosting activity; null before the fragment is attached.
	 */
	public Context mContext = null;
	public AppScope scope = null;
	public String _Authority = null;
	/**
	 * Grouping column offered first in the Group By list, and the value ReadGroupByControl returns
	 * when no such list was built.
	 */
	public String _groupkey = "";
	protected OEDatabase mDb = null;
	/**
	 * The Sync item is shown only when this is true and _Authority is not null.
	 */
	protected boolean _AllowSync = false;
	protected String _SyncMessage = "Syncing...";
	/**
	 * Extra columns appended after the model's own filter columns in AddFilterControls.
	 */
	protected List<OEColumn> _AdditionalFilters = new ArrayList<>();
	/**
	 * Form controls keyed by column name; AddFilterControls adds to it without clearing, so
	 * building a second form replaces same-named entries and leaves the others in place until
	 * resetControls.
	 */
	private Map<String, Object> controls = new HashMap<>();
	/**
	 * Null until the first AddMenuButton or initMenuFragment; each entry is {title, drawable id,
	 * listener}, and showMenuFragment casts the three back in that order.
	 */
	private List<Object[]> menuButtons = null;
	/**
	 * The menu dialog last opened, kept so closeMenuFragment can dismiss it.
	 */
	private Dialog menuDialog = null;
	/**
	 * Set when the Sync item is chosen and cleared in raiseSyncFinish.
	 */
	private OEDialog syncProgress = null;

	/**
	 * Errors from raiseSyncFinish, including a subclass's reload, are logged here so they never
	 * leave onReceive.
	 */
	private final BroadcastReceiver syncFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				raiseSyncFinish(context, intent);
			} catch (Exception e) {
				aLog.error("BaseFragment-raiseSyncFinish()-" + e.getMessage());
			}
		}
	};

	/**
	 * Must return an OEDatabase or null; db casts the result, and any other type makes the cast
	 * throw, which db logs and turns into null.
	 */
	public abstract Object databaseHelper(Context context) throws Exception;

	public abstract List<DrawerItem> drawerMenus(Context context);

	protected abstract String setFragmentTitle();

	/**
	 * The title comes from the subclass each time it is asked for.
	 */
	public String getTitle() {
		return setFragmentTitle();
	}

	/**
	 * The context kept is the activity from getActivity, not the context argument; the scope is
	 * built around this fragment.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = getActivity();
		scope = new AppScope(this);
	}

	/**
	 * The receiver is registered on each resume and removed on each pause, so sync broadcasts sent
	 * while paused are not seen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(SYNC_FINISH);
		// The three-argument form with an export flag exists only from Android 13; older versions
		// use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(syncFinishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(syncFinishReceiver, filter);
		}
	}

	@Override
	public void onPause() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException; it is
		// logged so onPause still reaches super.
		try {
			getActivity().unregisterReceiver(syncFinishReceiver);
		} catch (Exception e) {
			aLog.error("BaseFragment-onPause()-" + e.getMessage());
		}
		super.onPause();
	}

	/**
	 * The model of this screen; null when databaseHelper fails or names none.
	 */
	public OEDatabase db(Context context) {
		// databaseHelper runs again on every call; AddFilterControls calls db up to four times for
		// one form.
		try {
			return (OEDatabase) databaseHelper(context);
		} catch (Exception e) {
			aLog.error("BaseFragment-db()-" + e.getMessage());
			return null;
		}
	}

	/**
	 * Returns true here; a screen that is not a main module overrides it.
	 */
	public Boolean isMainModule() {
		return true;
	}

	/* Module sync */
	public void setSync(boolean allowSync, String authority, String message) {
		// Only enabling asks for the options menu; turning sync off leaves the menu flag as it
		// was, and onCreateOptionsMenu leaves the Sync item out.
		_AllowSync = allowSync;
		_Authority = authority;
		_SyncMessage = message;
		if (allowSync) {
			setHasOptionsMenu(true);
		}
	}

	/**
	 * Clears only the flag; the authority and message stay for a later setSync.
	 */
	public void setSyncFalse() {
		_AllowSync = false;
	}

	@Override
	public void requestSync() {
		// Does nothing until setSync has given an authority; the request goes through the scope's
		// main activity.
		if (_Authority != null) {
			scope.main().requestSync(_Authority);
		}
	}

	/**
	 * Called when a module sync finishes; closes the sync progress. Screens reload their rows.
	 */
	@Override
	public void raiseSyncFinish(Context context, Intent intent) {
		// A subclass that overrides this to reload rows must call it too, or the progress dialog
		// opened by the Sync item stays on screen.
		if (syncProgress != null && syncProgress.isShowing()) {
			syncProgress.dismiss();
		}
		// Cleared even when it was no longer showing, so the next sync starts with a new dialog.
		syncProgress = null;
	}

	/* Controls of a form, by column name */
	public Map<String, Object> getControls() {
		// The live map, not a copy; changes by the caller show up in ReadFilterControls.
		return controls;
	}

	public void resetControls() {
		// Views from the old map stay in their layout but are no longer read.
		controls = new HashMap<>();
	}

	public void setAdditonalFilters(List<OEColumn> filters) {
		// The list is held as given and is only used by the next AddFilterControls.
		_AdditionalFilters = filters;
	}

	public String GetGroupKey() {
		return _groupkey;
	}

	public void SetGroupKey(String groupkey) {
		_groupkey = groupkey;
	}

	/**
	 * The search form: a text box per filter column of the model (a list for many2one and
	 * selection columns) and per additional filter, plus a "Group By" list when asked for. The
	 * controls are kept under their column names.
	 */
	public View AddFilterControls(boolean withGroupBy) throws Exception {
		LinearLayout layout = RenderLinearLayout();
		List<OEColumn> columns = new ArrayList<>();
		// Without a model the form holds only the additional filters, and the Group By list is not
		// built.
		if (db(getActivity()) != null) {
			columns.addAll(db(getActivity()).getFilterColumns());
		}
		columns.addAll(_AdditionalFilters);
		for (OEColumn column : columns) {
			layout.addView(SetFieldTitle(column.getTitle()));
			View control;
			// Many2one and selection columns become spinners; every other column type becomes a
			// free-text box.
			if (column.getType() instanceof OEManyToOne || column.getFieldType() == FieldsEnum.SELECTION) {
				List<SpinnerObject> items = new ArrayList<>();
				// A blank first item with id -1 stands for no filter; ReadFilterControls skips it.
				items.add(new SpinnerObject(-1, ""));
				if (column.getType() instanceof OEManyToOne) {
					// Many2one items are every row of the related model, each listed by name and
					// carrying its id.
					for (OEDataRow row : ((OEManyToOne) column.getType()).getDBHelper().select()) {
						items.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
					}
				} else {
					// For a selection column the field's default value must be a List of
					// SpinnerObject; any other object makes the cast throw out of this method.
					items.addAll((List<SpinnerObject>) column.getFieldDefaultValue());
				}
				Spinner spinner = new Spinner(getActivity());
				spinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items));
				control = spinner;
			} else {
				control = new EditText(getActivity());
			}
			// Stored under the column name so ReadFilterControls can report the value by column.
			controls.put(column.getName(), control);
			layout.addView(control);
		}
		if (withGroupBy && db(getActivity()) != null) {
			List<SpinnerObject> groups = new ArrayList<>();
			// The current group key comes first, then every many2one column except it; with key
			// "partner_id" and many2one columns partner_id and user_id the list reads partner_id,
			// user_id.
			groups.add(new SpinnerObject(-1, GetGroupKey()));
			for (OEColumn column : db(getActivity()).getModelColumns()) {
				if (column.getType() instanceof OEManyToOne && !column.getName().equals(GetGroupKey())) {
					groups.add(new SpinnerObject(-1, column.getName()));
				}
			}
			Spinner groupBy = new Spinner(getActivity());
			groupBy.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, groups));
			layout.addView(SetFieldTitle("Group By"));
			layout.addView(groupBy);
			controls.put(GROUP_BY_CONTROL, groupBy);
		}
		return layout;
	}

	/**
	 * The values of the search form by column name: the chosen item's id of a list (a many2one
	 * row holds the id), the text typed in a box. Empty controls are left out.
	 */
	protected Dictionary<String, Object> ReadFilterControls() throws Exception {
		// A Hashtable, so the order of keys follows no rule; nothing null is ever put.
		Dictionary<String, Object> filters = new Hashtable<>();
		for (Map.Entry<String, Object> control : controls.entrySet()) {
			// The Group By choice is read through ReadGroupByControl instead.
			if (control.getKey().equals(GROUP_BY_CONTROL)) continue;
			if (control.getValue() instanceof Spinner) {
				SpinnerObject item = (SpinnerObject) ((Spinner) control.getValue()).getSelectedItem();
				// The blank item (id -1) and a spinner with no selection add nothing; for item id
				// 7 the filter value is the string "7".
				if (item != null && !item.getId().equals(-1)) {
					filters.put(control.getKey(), String.valueOf(item.getId()));
				}
			} else if (control.getValue() instanceof EditText) {
				String text = ((EditText) control.getValue()).getText().toString();
				// Text is kept as typed, with no trimming, so a box holding only spaces still
				// becomes a filter.
				if (!text.equals("")) {
					filters.put(control.getKey(), text);
				}
			}
		}
		return filters;
	}

	protected String ReadGroupByControl() {
		Spinner groupBy = (Spinner) controls.get(GROUP_BY_CONTROL);
		// Returns the chosen column name from the Group By list, or the group key when
		// AddFilterControls ran without Group By.
		return groupBy == null ? GetGroupKey() : ((SpinnerObject) groupBy.getSelectedItem()).getValue();
	}

	/* Pieces of forms built in code */
	public LinearLayout RenderLinearLayout() {
		// Vertical, full width; padding values are in pixels.
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setPadding(15, 5, 15, 5);
		return layout;
	}

	public LinearLayout RenderHolderLinearLayout() {
		// Same as RenderLinearLayout but without padding, for holding other layouts.
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	public LinearLayout RenderLinearLayoutHorizontal() {
		LinearLayout layout = RenderHolderLinearLayout();
		layout.setOrientation(LinearLayout.HORIZONTAL);
		return layout;
	}

	/**
	 * A grey caption placed above each form control.
	 */
	public TextView SetFieldTitle(String title) {
		TextView text = new TextView(getActivity());
		text.setText(title);
		text.setTextColor(Color.GRAY);
		text.setPadding(0, 10, 0, 0);
		return text;
	}

	public View RenderLine() {
		// A one-pixel divider spanning the parent's width.
		View line = new View(getActivity());
		line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		line.setBackgroundColor(Color.LTGRAY);
		return line;
	}

	/**
	 * A bar of achieved against target under a name and "achieved/target" text, added to holder;
	 * green when achieved passes target / textheight * backheight, else red. Returns the row.
	 */
	public View ShowProgressBar(int target, int achieved, LinearLayout holder, String name, int textheight, int backheight) {
		// Shows the "achieved/target" text with no padding around the row.
		return ShowProgressBar(getActivity(), target, achieved, holder, name, textheight, backheight, "VALUE", 0, 0, 0, 0);
	}

	public static View ShowProgressBar(Context context, int target, int achieved, LinearLayout holder, String name,
									   int textheight, int backheight, String mode, int paddingLeft, int paddingTop,
									   int paddingRight, int paddingBottom) {
		// Integer division comes first: target 100, textheight 10, backheight 4 gives 100 / 10 * 4
		// = 40, so achieved 45 is on track; a target below textheight gives 0, and a textheight of
		// 0 throws ArithmeticException.
		boolean onTrack = achieved > ((target / textheight) * backheight);
		// The same on-track test also picks the bar's drawable below.
		int color = onTrack ? Color.parseColor("#4BCFBE") : Color.parseColor("#FE6D4B");
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		RelativeLayout member = new RelativeLayout(context);
		member.setPadding(0, 10, 0, 10);
		TextView title = new TextView(context);
		title.setText(name + " ");
		title.setTextColor(Color.parseColor("#394751"));
		title.setTypeface(null, Typeface.BOLD);
		RelativeLayout.LayoutParams left = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		member.addView(title, left);
		TextView value = new TextView(context);
		if (mode.equals("PCT")) {
			// Integer percent: achieved 45 of target 120 gives 4500 / 120 = 37%; a target of 0
			// shows "-" and never divides.
			value.setText(target == 0 ? "-" : (achieved * 100 / target) + "%");
		} else {
			value.setText(achieved + "/" + target);
		}
		value.setTextColor(color);
		value.setTypeface(null, Typeface.BOLD);
		RelativeLayout.LayoutParams right = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		member.addView(value, right);
		ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// With a target of 0 the maximum falls back to achieved, so any achieved value above zero
		// draws a full bar.
		progress.setMax(target == 0 ? achieved : target);
		progress.setProgressDrawable(context.getResources().getDrawable(onTrack ? R.drawable.progressbar : R.drawable.progressbar_red));
		progress.setProgress(achieved);
		row.addView(member);
		row.addView(progress);
		// Added to holder here and also returned, so the caller must not add the row a second
		// time.
		holder.addView(row);
		return row;
	}

	/**
	 * One "name" per row, in row order; a null or empty list gives a single emptyText entry, so
	 * the result is never empty.
	 */
	public CharSequence[] convertListToStringArray(List<OEDataRow> rows, String emptyText) {
		if (rows == null || rows.size() == 0) {
			return new CharSequence[]{emptyText};
		}
		CharSequence[] items = new CharSequence[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			items[i] = rows.get(i).getString("name");
		}
		return items;
	}

	public void hideKeyboardView(Context context) {
		// The context must be an Activity or this cast throws; with nothing focused the keyboard
		// is left alone.
		View focus = ((Activity) context).getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/* Menu buttons: listed in a menu opened from the action bar */
	public void initMenuFragment() {
		// Starts a new list, dropping any buttons added before.
		menuButtons = new ArrayList<>();
		setHasOptionsMenu(true);
	}

	public void AddMenuButton(String title, int drawable, SingleClickListener listener) {
		// The first button sets up the list and the options menu itself.
		if (menuButtons == null) {
			initMenuFragment();
		}
		menuButtons.add(new Object[]{title, drawable, listener});
	}

	public void closeMenuFragment() {
		// Clicking a button does not close the dialog, so a listener that should close it calls
		// this.
		if (menuDialog != null && menuDialog.isShowing()) {
			menuDialog.dismiss();
		}
	}

	private void showMenuFragment() {
		// A new dialog is built on each open, one row per button in the order they were added,
		// with the icon to the left of the title.
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(24, 24, 24, 24);
		for (Object[] button : menuButtons) {
			TextView item = new TextView(getActivity());
			item.setText((String) button[0]);
			item.setCompoundDrawablesWithIntrinsicBounds((Integer) button[1], 0, 0, 0);
			item.setCompoundDrawablePadding(24);
			item.setPadding(16, 24, 16, 24);
			item.setOnClickListener((SingleClickListener) button[2]);
			layout.addView(item);
		}
		menuDialog = new AlertDialog.Builder(getActivity()).setView(layout).create();
		menuDialog.show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The Menu item only appears when at least one button was queued before the menu was
		// built.
		if (menuButtons != null && menuButtons.size() > 0) {
			menu.add(Menu.NONE, MENU_BUTTONS_ID, Menu.NONE, "Menu")
					.setIcon(android.R.drawable.ic_menu_more)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		if (_AllowSync && _Authority != null) {
			menu.add(Menu.NONE, MENU_SYNC_ID, Menu.NONE, "Sync")
					.setIcon(android.R.drawable.ic_popup_sync)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_BUTTONS_ID) {
			showMenuFragment();
			return true;
		}
		if (item.getItemId() == MENU_SYNC_ID) {
			// The dialog is opened before the request; raiseSyncFinish closes it when the finish
			// broadcast arrives.
			syncProgress = new OEDialog(getActivity(), true, _SyncMessage);
			syncProgress.show();
			requestSync();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/* Tags of a list row: listitem_tag_<colour> with its _title and _value texts */
	private static void RenderTag(View view, int tagId, int titleId, int valueId, String title, String value) {
		// A row layout without this tag is left untouched; once the tag exists, a view under
		// valueId must exist too, or setText fails on null.
		View tag = view.findViewById(tagId);
		if (tag == null) return;
		tag.setVisibility(View.VISIBLE);
		// A titleId of 0 means the tag has no title view, as with the grey tag.
		if (titleId != 0 && view.findViewById(titleId) != null) {
			((TextView) view.findViewById(titleId)).setText(title);
		}
		((TextView) view.findViewById(valueId)).setText(value);
	}

	/**
	 * GONE also frees the tag's space in the row; a layout without the tag is ignored.
	 */
	private static void RemoveTag(View view, int tagId) {
		View tag = view.findViewById(tagId);
		if (tag != null) tag.setVisibility(View.GONE);
	}

	public static void RenderRedTag(View view, String title, String value) {
		RenderTag(view, R.id.listitem_tag_red, R.id.listitem_tag_red_title, R.id.listitem_tag_red_value, title, value);
	}

	public static void RenderBlueTag(View view, String title, String value) {
		RenderTag(view, R.id.listitem_tag_blue, R.id.listitem_tag_blue_title, R.id.listitem_tag_blue_value, title, value);
	}

	public static void RenderGreenTag(View view, String title, String value) {
		RenderTag(view, R.id.listitem_tag_green, R.id.listitem_tag_green_title, R.id.listitem_tag_green_value, title, value);
	}

	public static void RenderGreyTag(View view, String title, String value) {
		// The grey tag has no title view, so the title passed in is never shown.
		RenderTag(view, R.id.listitem_tag_grey, 0, R.id.listitem_tag_grey_value, title, value);
	}

	public static void RemoveRedTag(View view) {
		RemoveTag(view, R.id.listitem_tag_red);
	}

	public static void RemoveBlueTag(View view) {
		RemoveTag(view, R.id.listitem_tag_blue);
	}

	public static void RemoveGreenTag(View view) {
		RemoveTag(view, R.id.listitem_tag_green);
	}

	public static void RemoveGreyTag(View view) {
		RemoveTag(view, R.id.listitem_tag_grey);
	}

	/**
	 * A red "alert" tag, e.g. "ReSync Item" on a row whose upload failed.
	 */
	public View RenderRedTagView(String content) {
		View tag = RenderTagView(content, Color.WHITE);
		tag.setBackgroundResource(R.drawable.tag_rectangle_red);
		return tag;
	}

	/**
	 * The background colour replaces whatever background the inflated tag layout had.
	 */
	public View RenderBlueTagView(String content) {
		View tag = RenderTagView(content, Color.WHITE);
		tag.setBackgroundColor(Color.parseColor("#2196F3"));
		return tag;
	}

	public View RenderGreyTagView(String content) {
		View tag = RenderTagView(content, Color.WHITE);
		tag.setBackgroundColor(Color.GRAY);
		return tag;
	}

	public View RenderTagView(String content, int color) {
		// Inflated without a parent, so the layout attributes on the root of tag_textview are not
		// applied until the view is added to a parent.
		LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.tag_textview, null);
		layout.setPadding(5, 5, 5, 5);
		TextView text = (TextView) layout.findViewById(R.id.tag_notificationtext);
		text.setText(content);
		text.setTextColor(color);
		return layout;
	}

	/* Alert dialogs */
	public static void ShowAlertDialog(Context context, String title, String message) {
		// Plain dialog with the library's own confirm button and no listener.
		new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE)
				.setTitleText(title)
				.setContentText(message)
				.show();
	}

	public static void ShowAlertDialog(Context context, String title, String message,
									   SweetAlertDialog.OnSweetClickListener confirmListener) {
		// The confirm listener decides what the dialog does when pressed, including whether it
		// closes.
		new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE)
				.setTitleText(title)
				.setContentText(message)
				.setConfirmClickListener(confirmListener)
				.show();
	}

	public static void ShowAlertDialog(Context context, String title, String message,
									   String confirmText, SweetAlertDialog.OnSweetClickListener confirmListener,
									   String cancelText, SweetAlertDialog.OnSweetClickListener cancelListener) {
		// A warning dialog with both buttons; the user can still close it with back or an outside
		// tap.
		buildAlertDialog(context, title, message, confirmText, confirmListener, cancelText, cancelListener).show();
	}

	public static void ShowUncancellableAlertDialog(Context context, String title, String message,
									   String confirmText, SweetAlertDialog.OnSweetClickListener confirmListener,
									   String cancelText, SweetAlertDialog.OnSweetClickListener cancelListener) {
		SweetAlertDialog dialog = buildAlertDialog(context, title, message, confirmText, confirmListener, cancelText, cancelListener);
		// Back and outside taps no longer close it, so one of the two buttons has to be pressed.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private static SweetAlertDialog buildAlertDialog(Context context, String title, String message,
									   String confirmText, SweetAlertDialog.OnSweetClickListener confirmListener,
									   String cancelText, SweetAlertDialog.OnSweetClickListener cancelListener) {
		// Returned unshown so callers can change its cancel behaviour before showing it.
		return new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
				.setTitleText(title)
				.setContentText(message)
				.setConfirmText(confirmText)
				.setConfirmClickListener(confirmListener)
				.setCancelText(cancelText)
				.setCancelClickListener(cancelListener)
				.showCancelButton(true);
	}

	public static void ShowCustomAlertDialog(Context context, String title, String message,
											 String positiveText, DialogInterface.OnClickListener positiveListener,
											 String negativeText, DialogInterface.OnClickListener negativeListener) {
		// Shorthand with cancelable set to true.
		ShowCustomAlertDialog(context, title, message, true, positiveText, positiveListener, negativeText, negativeListener);
	}

	public static void ShowCustomAlertDialog(Context context, String title, String message, boolean cancelable,
											 String positiveText, DialogInterface.OnClickListener positiveListener,
											 String negativeText, DialogInterface.OnClickListener negativeListener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(cancelable)
				.setPositiveButton(positiveText, positiveListener)
				.setNegativeButton(negativeText, negativeListener)
				.show();
	}

	public static void ShowCancellableAlertDialog(Context context, String title, String message,
												  DialogInterface.OnClickListener okListener) {
		// Cancel has no listener, so it only closes the dialog.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", null)
				.show();
	}

	public static void ShowCustomAlertDialogSingleOption(Context context, String title, String message,
														 String buttonText, DialogInterface.OnClickListener listener) {
		// Cannot be dismissed with back or an outside tap; the single button is the only way out.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(buttonText, listener)
				.show();
	}

	/**
	 * A dialog whose positive button opens only after the given seconds (counted down on it).
	 */
	public static void ShowTimerDialogBox(Context context, String title, String message,
										  final String positiveText, final Callable positive,
										  String negativeText, final Callable negative, int seconds) {
		// Shown before getButton, because an AlertDialog has no buttons until it has been shown.
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// Exceptions from the callable are logged; the dialog closes on either
						// button by itself.
						callQuietly(positive);
					}
				})
				.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						callQuietly(negative);
					}
				})
				.show();
		final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// Kept disabled until the countdown ends.
		button.setEnabled(false);
		new CountDownTimer(seconds * 1000L, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Rounds the remaining time up: for 5 seconds the first tick, a little under 5000
				// ms, shows "(5)" and the last, under 1000 ms, shows "(1)"; with 0 seconds the
				// button is enabled at once.
				button.setText(positiveText + " (" + (millisUntilFinished / 1000 + 1) + ")");
			}

			@Override
			public void onFinish() {
				button.setText(positiveText);
				button.setEnabled(true);
			}
		}.start();
	}

	private static void callQuietly(Callable callable) {
		try {
			// A null callable is allowed and does nothing.
			if (callable != null) callable.call();
		} catch (Exception e) {
			aLog.error(e);
		}
	}

	public static void ShowCustomAlertDialogInfo(Context context, String title, String message, String buttonText) {
		// The single button has no listener, so it only closes the dialog.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(buttonText, null)
				.show();
	}

	/* Background work: work runs off the main thread, then onDone runs on it */
	public static void PerformAsyncTask(Context context, String message, Callable<String> work) {
		// Not cancelable, with nothing to run afterwards.
		PerformAsyncTask(context, message, false, work, null);
	}

	public static void PerformAsyncTask(Context context, String message, Callable<String> work, Callable<String> onDone) {
		PerformAsyncTask(context, message, false, work, onDone);
	}

	public static void PerformAsyncTask(Context context, String message, boolean cancelable,
										Callable<String> work, Callable<String> onDone) {
		// Must be called on the main thread: the dialog is shown here and AsyncTask has to be
		// started from the UI thread.
		OEDialog progress = new OEDialog(context, cancelable, message);
		progress.show();
		// The thread pool lets several tasks run at the same time instead of one after another.
		new CallableTask(message, work, onDone, progress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static void PerformBackGroundTask(Context context, String message, Callable<String> work) {
		PerformBackGroundTask(context, message, work, null);
	}

	public static void PerformBackGroundTask(Context context, String message, Callable<String> work, Callable<String> onDone) {
		// No progress dialog; the message only labels the log lines.
		new CallableTask(message, work, onDone, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Runs work off the main thread, then closes the dialog and calls onDone on the main thread;
	 * the strings the callables return are ignored.
	 */
	private static class CallableTask extends AsyncTask<Void, Void, Void> {
		private final String message;
		private final Callable<String> work, onDone;
		private final Dialog progress;

		CallableTask(String message, Callable<String> work, Callable<String> onDone, Dialog progress) {
			this.message = message;
			this.work = work;
			this.onDone = onDone;
			this.progress = progress;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				work.call();
			} catch (Exception e) {
				// A failure is logged and onDone still runs afterwards.
				aLog.error(message + " : " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// Dismissing can throw once the dialog's activity has gone, so it is guarded
				// separately from onDone.
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
			} catch (Exception e) {
				aLog.error(message + " : " + e.getMessage());
			}
			try {
				if (onDone != null) {
					onDone.call();
				}
			} catch (Exception e) {
				aLog.error(message + " : " + e.getMessage());
			}
		}
	}
}

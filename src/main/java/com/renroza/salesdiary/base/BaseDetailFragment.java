/*
 * Renders an editable form for one database record, building a widget for each visible model
 * column and registering it in getControls() under the column name, with suffixed keys such as
 * _error, _edit and _add. onCreate loads the row named by the id argument into _ObjectData, or
 * starts a blank record in edit mode. Saving checks required fields, copies widget values into
 * EditData, creates the row with a negative id or updates it, then reloads it and leaves edit
 * mode. Linked spinners refilter their children, and image and location fields fill in through
 * activity results and background tasks.
 */
package com.renroza.salesdiary.base;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.DialogFragment;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.listview.O2MListAdapter;
import com.renroza.salesdiary.base.listview.OneToManyModule;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.tracking.TrackEventDB;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.MaterialFloatLabel.MaterialEditText;
import com.renroza.salesdiary.base.widgets.MaterialFloatLabel.validation.RegexpValidator;
import com.renroza.salesdiary.base.widgets.StateWidget;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import in.renroza.base.callbacks.BaseSyncCompleteCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDBHelper;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEManyToOne;
import in.renroza.base.orm.OEOneToMany;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.FieldsEnum;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * Several interface callbacks (one-to-many records, add/delete clicks, list item views, drawer
 * menus, databaseHelper) return null or do nothing here, so a subclass that needs them must
 * override them; the location picker callback is handled in full.
 */
public abstract class BaseDetailFragment extends BaseFragment implements BaseDetailFragmentInterface,OneToManyModule ,LocationPicker.LocationPickerListener{
	
	public String RegisteredImageField = null;
	public static final BaseLogger aLog = BaseLogger.getLogger("BaseDetailFragment");
	private LinearLayout parentView;
	/**
	 * Compared in the activity-result listener set up by RenderImageField to recognise a camera
	 * capture; SELECT_FILE is the code handed to CameraHelper.beginCrop for both picked and
	 * captured images.
	 */
	public static final int REQUEST_CAMERA = 1;
    public static final int SELECT_FILE = 2;
	public static final int PIC_CROP = 7;
	/**
	 * Taken from the "beat_plan_id" fragment argument in onCreate; stays 0 when that argument is
	 * absent.
	 */
	public int beatplanid = 0;
	
	/**
	 * Both buttons are hidden by LoadFloatingButtons; afterwards at most one is shown, save while
	 * in edit mode and edit otherwise.
	 */
	FloatingActionButton floatingsave_fab , floatingedit_fab;
	
	/**
	 * Most render methods read this flag once while building each widget, so changing it after the
	 * view exists has no visible effect until EnableDisableControls runs.
	 */
	protected boolean editmode = false;
	/**
	 * Keys listed here keep their widgets disabled while rendering even in edit mode; filled only
	 * by addFixedField.
	 */
	protected OEDataRow _FixedField = new OEDataRow();


	BaseCreateCallBack createcallback = null;
	BasePreSaveCallBack preCreateCallBack = null;

	private boolean navigateAfterCreate = false;

	/**
	 * Root of the inflated form; set to null when building the view throws, so onCreateView then
	 * returns null.
	 */
	public View mView;

	/**
	 * Holds only the spinner built by the most recent RenderNewUISpinner call; each later call
	 * overwrites it.
	 */
	Spinner spinnerData;
	
    
    /**
     * Returns the "id" of the loaded row, or 0 when no row or no id is present; SaveClick treats 0
     * as an unsaved record and creates it, any other value as an update.
     */
    public Integer Get_Id()
	{
		if(_ObjectData != null && _ObjectData.getmap() != null && _ObjectData.getmap().containsKey("id"))return _ObjectData.getInt("id");
		return 0;
	}
    
	public boolean isEditmode() {
		return editmode;
	}

	public void setEditmode(boolean editmode) {
		this.editmode = editmode;
	}
	
	/**
	 * Reads the MediaStore DATA column for the given content Uri through the activity's managed
	 * query and returns the value from the cursor's first row.
	 */
	public static String getPath(Uri uri,Activity activity) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
	    int column_index = cursor
	    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	} 
	
	/**
	 * Reads from the record as loaded, not from the unsaved edits in EditData; null when no record
	 * is held.
	 */
	public Object getFieldValue(String key)
	{
		if(_ObjectData != null)
		{
			return _ObjectData.get(key);
		}
		return null;
	}
	
	/**
	 * Only sets the initial value a widget shows; the value reaches EditData on save only if its
	 * widget reads it back. onCreate replaces _ObjectData, so a call made before onCreate is lost,
	 * and one made after onCreateView shows nothing.
	 */
	public void addSuggestedField(String key, Object value)
	{
		if(_ObjectData == null)_ObjectData = new OEDataRow();
		_ObjectData.put(key, value);

	}
	
	/**
	 * Besides showing the value, the key is marked fixed so its widget is rendered disabled, and
	 * it is put straight into EditData so it is saved even for hidden columns.
	 */
	public void addFixedField(String key, Object value)
	{
		if(_ObjectData == null)_ObjectData = new OEDataRow();
		_ObjectData.put(key, value);
		_FixedField.put(key, value);
		EditData.put(key, value);
	}

	/**
	 * The callback runs at the end of every SaveClick with the id from Get_Id, which is 0 if no
	 * record could be loaded.
	 */
	public void setCreateCallBack(BaseCreateCallBack callback){
	    createcallback = callback;
    }

	/**
	 * Consulted only when creating a new record; returning false cancels the save and leaves the
	 * form in edit mode.
	 */
	public void setPreCreateCallBack(BasePreSaveCallBack callback){
		preCreateCallBack = callback;
	}

	/**
	 * Choosing "Yes" first passes null to setOnBackPressed, replacing the handler registered in
	 * onCreate, so the following onBackPressed navigates back instead of reopening this dialog.
	 */
	public void showBackPressedAlert(){

		BaseFragment.ShowCustomAlertDialog(getActivity(), "Leave without saving ?", "Unsaved data will be lost if u go back without saving. Are you sure you want to go back?", false, "Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				scope.main().setOnBackPressed(null,null);
				scope.main().onBackPressed();
			}
		}, "No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Reads the pending values that will be saved, not the stored record.
	 */
	public Object getDomainValue(String key)
	{
		return EditData.get(key);
	}

	/**
	 * For visible columns ReadContolData overwrites this key from the widget on save; for hidden
	 * columns with a default, a value set here wins because defaults are only filled when the key
	 * is missing.
	 */
	public void setDomainValue(String key, Object value)
	{
		EditData.put(key, value);
	}


	/**
	 * The stored record as last read from the database; widgets take their initial values from it
	 * and SaveClick reloads it after writing.
	 */
	protected OEDataRow _ObjectData = new OEDataRow();
	
	/**
	 * Collects the values sent to create or update. It is never cleared, so keys from earlier
	 * saves, fixed fields and picked locations carry over into later saves.
	 */
	private OEValues EditData = new OEValues();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	    Bundle bundle = this.getArguments();
	    // A non-zero "id" argument selects an existing row; a failed select leaves the empty row
	    // created at construction in place, and editmode stays false.
	    if(bundle != null && bundle.containsKey("id") && bundle.getInt("id") != 0)
	    {			
			try {
				_ObjectData = db(getActivity()).select(bundle.getInt("id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	    else 
	    {
	    	// No id, or an id of 0, means a new record, which opens straight into edit mode.
	    	_ObjectData = new OEDataRow();
	    	editmode = true;
	    }
		// The "EditMode" argument overrides the mode chosen above, for both new and existing
		// records.
		if(bundle != null && bundle.containsKey("EditMode"))editmode = bundle.getBoolean("EditMode");
		if(bundle != null && bundle.containsKey("beat_plan_id"))beatplanid = bundle.getInt("beat_plan_id");
		try {
			// For models that track events, the current location is written into EditData before
			// the form is built; a failure is logged and does not stop the fragment.
			if(db(getActivity()).isTrackEvent()) {
				try {
					TrackEventDB.InsertCurrentLocationData(EditData);
				}catch (Exception e){
					aLog.error("Failed to insert Track Event Location");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// While editing, back asks for confirmation; otherwise the handler unregisters itself and
		// forwards the press so normal navigation happens.
		scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {

				if(editmode){
					showBackPressedAlert();
				}
				else {
					scope.main().setOnBackPressed(null,null);
					scope.main().onBackPressed();
				}
			}
		}, requireActivity());
	}
	
	
	public void requestSync()
	{
		// Does nothing when no sync authority is set.
		if(_Authority != null)
		{
			scope.main().requestSync(_Authority);
		}

	}
	
	@Override
	public void raiseSyncFinish(Context context,Intent intent )
	{
		try
		{
			// Any exception from the base handling is printed and swallowed, so a failing sync
			// notification cannot crash this screen.
			super.raiseSyncFinish(context, intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Throws when no control is registered under fieldname, so it can only succeed after the form
	 * has been rendered.
	 */
	protected void addValidater(String fieldname , int max_len ,String message , String regex) throws Exception
	{
		Object o = getControls().get(fieldname);
		if(o == null)throw new Exception("Control not found for a given name");
	}
	
	@Override
	public void addValidators(){}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		try
		{
			// The layout must be inflated before LoadFloatingButtons, which looks the buttons up
			// inside mView.
			mView =  inflater.inflate(R.layout.base_details_fragment, container, false);
            LoadFloatingButtons();
			scope.main().setTitle(getTitle());
			resetControls();
			
			// Listeners and visibility of the save and edit buttons are set up here only when the
			// form opens in edit mode.
			if(editmode)setDetailsPageFloatingActions(true);
			
			List<OEColumn> lstcol = db(getActivity()).getModelColumns();
			
			LinearLayout parent_layout = (LinearLayout)mView.findViewById(R.id.BaseDetailsFragmentMainlayout);
			// Only visible columns get widgets. Image, selection, many-to-one and one-to-many
			// columns have their own renderers; every other type, including location and state,
			// goes through RenderField and becomes a Material edit text or a checkbox.
			for (OEColumn fld : lstcol) {
				if(fld.isVisible())
				{
					if(fld.getFieldType().equals(FieldsEnum.IMAGE))
					{
						RenderImageField(parent_layout,fld);
					}
					else if (fld.getFieldType().equals(FieldsEnum.SELECTION))RenderSelection(parent_layout,fld);
					else if (fld.getFieldType().equals(FieldsEnum.MANYTOONE))RenderSpinner(parent_layout, fld);
					else if (fld.getFieldType().equals(FieldsEnum.ONETOMANY))RenderOnetoManyField(parent_layout, fld);
					else
					{
						RenderField(parent_layout, fld);
					}
				}
			}
		}
		catch (Exception e)
		{
            // Any failure while rendering drops the whole view rather than showing a partial form.
            aLog.error("Create view -"+e.getMessage());
			mView = null;
		}
		
		return mView;
	}

	protected void LoadFloatingButtons() {
        floatingsave_fab = (FloatingActionButton) mView.findViewById(R.id.Save_Fab);
        floatingsave_fab.setVisibility(View.GONE);
        floatingedit_fab = (FloatingActionButton) mView.findViewById(R.id.Edit_Fab);
        floatingedit_fab.setVisibility(View.GONE);
    }

	/**
	 * Adds a title, the list of related rows from FetchOneTomanyRecords and add/delete buttons.
	 * The list itself is not registered; only the buttons are, under name_add and name_delete,
	 * which EnableDisableControls later shows or hides.
	 */
	protected void RenderOnetoManyField(LinearLayout parent_layout , final OEColumn field) {
		LayoutInflater layoutInflater = getActivity()
				.getLayoutInflater();
		LinearLayout onetomanylayout = (LinearLayout) layoutInflater.inflate(R.layout.onetomanywidget, null);
		onetomanylayout.setPadding(15, 1, 15, 0);

		LinearLayout.LayoutParams linearlayoutparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		linearlayoutparams.setMargins(4, 4, 4, 4);
		parent_layout.addView(SetFieldTitle(field.getTitle()),linearlayoutparams);
		parent_layout.addView(RenderLine());
		final ListView lv = (ListView) onetomanylayout.findViewById(R.id.onetomany_listview);
		Button addbutton = (Button) onetomanylayout.findViewById(R.id.onetomany_addbutton);
		Button deletebutton = (Button) onetomanylayout.findViewById(R.id.onetomany_deletebutton);
		OEOneToMany otm = (OEOneToMany)field.getType();
		List<OEDataRow> lstRecords = FetchOneTomanyRecords(otm.getDBHelper());
		O2MListAdapter o2mListAdapter = new O2MListAdapter(getActivity(), this,lstRecords);
		lv.setAdapter(o2mListAdapter);
		
		// A touch anywhere on the form lets the scrolling parent take touch events again, undoing
		// the lock set when the list is touched.
		parent_layout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				lv.getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});
		
		// Touching the list stops its parent from intercepting the gesture, so the list can scroll
		// inside the scrolling form.
		lv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		
		addbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field title, not its column name, is what the add and delete handlers
				// receive.
				onO2MAddButtonclick(field.getTitle());
			}
		});
		deletebutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onO2MDeleteButtonclick(field.getTitle());
			}
		});
		addbutton.setVisibility(editmode ? View.VISIBLE : View.GONE);
		deletebutton.setVisibility(editmode ? View.VISIBLE : View.GONE); 
		parent_layout.addView(onetomanylayout);
		parent_layout.addView(RenderLine());
		getControls().put(field.getName()+"_add", addbutton);
		getControls().put(field.getName()+"_delete", deletebutton);
	}

	/**
	 * Returns null here, so the adapter gets a null list unless a subclass overrides this.
	 */
	@Override
	public List<OEDataRow> FetchOneTomanyRecords(OEDBHelper othelper) {
		return null;
	}

	@Override
	public String setFragmentTitle() {
		return "Details";
	}

	@Override
	public Object databaseHelper(Context context) throws Exception {
		return null;
	}

	@Override
	public void onO2MAddButtonclick(String field_name) {

	}

	@Override
	public void onO2MDeleteButtonclick(String field_name) {

	}

	@Override
	public LinearLayout CreateListItemView(final Context context, OEDataRow orow) {
		return null;
	}

	@Override
	public List<DrawerItem> drawerMenus(Context context) {
		return null;
	}

	/**
	 * Copies widget values into EditData for every visible column by type, and fills defaults for
	 * hidden columns whose key is still missing. An exception on one column is logged and the loop
	 * moves on, so that column keeps whatever EditData already held.
	 */
	public void ReadContolData() throws Exception
	{
	    List<OEColumn> columns = db(getActivity()).getModelColumns();

	    for (OEColumn strColName : columns)
		{
			try
			{
				if(strColName.isVisible())
				{
					// These types, date included, are stored as the raw text of the edit control.
					if(strColName.getFieldType().equals(FieldsEnum.INTEGER) || strColName.getFieldType().equals(FieldsEnum.FLOAT) || strColName.getFieldType().equals(FieldsEnum.TEXT) || strColName.getFieldType().equals(FieldsEnum.PHONE) || strColName.getFieldType().equals(FieldsEnum.EMAIL) || strColName.getFieldType().equals(FieldsEnum.VARCHAR) || strColName.getFieldType().equals(FieldsEnum.ZIPCODE) || strColName.getFieldType().equals(FieldsEnum.DATE) )
					{
						EditText ctrl = (EditText) getControls().get(strColName.getName());
						EditData.put(strColName.getName(), ctrl.getText().toString());
					}
					else if(strColName.getFieldType().equals(FieldsEnum.IMAGE))
					{
						// The shown bitmap is stored as a Base64 string of a JPEG at quality 80.
						// When the view has no bitmap drawable, for example when only the no-image
						// background is set, the cast or getBitmap throws and an empty string is
						// stored.
						try{
							ImageView iv = (ImageView)getControls().get(strColName.getName());
							Bitmap b;
				            b = ((BitmapDrawable)iv.getDrawable()).getBitmap();
				            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
				            b.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayBitmapStream);
				            byte[] b1 = byteArrayBitmapStream.toByteArray();
				            String temp_image = Base64.encodeToString(b1, Base64.DEFAULT);
				            EditData.put(strColName.getName(), temp_image);
						}catch(Exception e)
						{		EditData.put(strColName.getName(), "");					}
					}
					else if (strColName.getFieldType().equals(FieldsEnum.DATETIME))
					{
						// The text is parsed by OEDate.convertToDate and stored as the UTC date
						// string from OEDate.getUTCDate; text that does not parse throws and the
						// column is logged and skipped.
						EditText ctrl = (EditText)getControls().get(strColName.getName());
						String datetime = ctrl.getText().toString();
						EditData.put(strColName.getName(), OEDate.getUTCDate(OEDate.convertToDate(datetime)));
					}
					else if (strColName.getFieldType().equals(FieldsEnum.BOOLEAN))
					{
						// Stored as a Boolean object rather than text.
						CheckBox chk = (CheckBox)getControls().get(strColName.getName());
						EditData.put(strColName.getName(), chk.isChecked());
					}
					else if (strColName.getFieldType().equals(FieldsEnum.STATE))
					{
						StateWidget statewidget = (StateWidget) getControls().get(strColName.getName());
						if(statewidget != null)EditData.put(strColName.getName(), statewidget.getSelectedValue());
					}
					else if(strColName.getFieldType().equals(FieldsEnum.SELECTION))
					{
						Spinner sp = (Spinner) getControls().get(strColName.getName());
						if(sp != null)
						{
							SpinnerObject oe = (SpinnerObject)sp.getSelectedItem();
							if(oe != null)EditData.put(strColName.getName(), oe.getId());
						}
					}
					else if(strColName.getFieldType().equals(FieldsEnum.MANYTOONE))
					{
						Spinner sp = (Spinner) getControls().get(strColName.getName());
						if(sp != null)
						{
							SpinnerObject oe = (SpinnerObject)sp.getSelectedItem();
							// The blank placeholder (-9999), the "Add New ..." entry (-9998) and
							// id 0 are not real choices, so nothing is written and the key keeps
							// its previous value or stays absent.
							if(oe != null && (int)oe.getId() != 0 && (int)oe.getId() != -9998 && (int)oe.getId() != -9999 )EditData.put(strColName.getName(), oe.getId());
						}
					}
				}
				else
				{
					// Hidden columns never touch a widget; only their default is used, and only
					// when nothing has set the key yet.
					if (strColName.getFieldDefaultValue() != null)
					{
						if (EditData.contains(strColName.getName()) == false)
						{
							// A plain column's type object is a String; many-to-one columns carry
							// an OEManyToOne instead and are handled in the last branch.
							if (strColName.getType().getClass().equals(String.class))
							{
								if (strColName.getFieldType().equals(FieldsEnum.INTEGER))
								{
									EditData.put(strColName.getName(), strColName.getFieldDefaultValue());
								}
								else if (strColName.getFieldType().equals(FieldsEnum.PHONE))
								{
									EditData.put(strColName.getName(), strColName.getFieldDefaultValue());
								}
								else if (strColName.getFieldType().equals(FieldsEnum.FLOAT))
								{
									try
									{
										// The default is parsed as a Double; if that throws,
										// Float.parseFloat is tried, and an exception from it
										// reaches the per-column catch so the column is left out.
										EditData.put(strColName.getName(), Double.parseDouble(strColName.getFieldDefaultValue().toString()));
									}
									catch (Exception e)
									{
										EditData.put(strColName.getName(), Float.parseFloat(strColName.getFieldDefaultValue().toString()));
									}

								}
								else if (strColName.getFieldType().equals(FieldsEnum.IMAGE))
								{
									// images have no default value
								}
								else if (strColName.getFieldType().equals(FieldsEnum.DATETIME))
								{
									EditData.put(strColName.getName(), strColName.getFieldDefaultValue());
								}
								else if (strColName.getFieldType().equals(FieldsEnum.DATE))
								{
									EditData.put(strColName.getName(), strColName.getFieldDefaultValue());
								}
								else if (strColName.getFieldType().equals(FieldsEnum.TEXT))
								{
									EditData.put(strColName.getName(),strColName.getFieldDefaultValue());
								}
								else if (strColName.getFieldType().equals(FieldsEnum.EMAIL))
								{
									EditData.put(strColName.getName(), strColName.getFieldDefaultValue());
								}
								else if (strColName.getFieldType().equals(FieldsEnum.VARCHAR))
								{

									EditData.put(strColName.getName(), strColName.getFieldDefaultValue());
								}
								else if (strColName.getFieldType().equals(FieldsEnum.ZIPCODE))
								{
									EditData.put(strColName.getName(), strColName.getFieldDefaultValue());
								}
								else if (strColName.getFieldType().equals(FieldsEnum.BOOLEAN))
								{
									EditData.put(strColName.getName(), strColName.getFieldDefaultValue());
								}
							}
							else if (strColName.getType().getClass().equals(OEManyToOne.class))
							{
								EditData.put(strColName.getName(), strColName.getFieldDefaultValue());
							}
						}
					}
				}

			}
			catch (Exception e)
			{
				// Logs and continues with the next column.
				aLog.error("Read Data " + e.getMessage());
			}
		}

	}

	/**
	 * Re-applies editmode to every widget already rendered and then swaps the save and edit
	 * buttons. A column whose widget is missing or of an unexpected class throws, is logged, and
	 * does not stop the rest.
	 */
	public void EnableDisableControls() throws Exception {
		List<OEColumn> columns = db(getActivity()).getModelColumns();
		for (OEColumn strColName : columns)
		{
			try {
				if(strColName.isVisible())
				{
					// Only the edit icon is toggled; the image's own click handler checks editmode
					// itself.
					if (strColName.getFieldType().equals(FieldsEnum.IMAGE))
					{
						ImageView mainimg = (ImageView) getControls().get(
								strColName.getName() + "_edit");
						mainimg.setVisibility(editmode ? View.VISIBLE
								: View.GONE);
					}
					else if (strColName.getFieldType().equals(FieldsEnum.SELECTION))
					{
						Spinner sp = (Spinner) getControls().get(strColName.getName());
						if(sp != null)sp.setEnabled(editmode);
					}
					else if (strColName.getFieldType().equals(FieldsEnum.DATETIME) )
					{
						// The widget's runtime class name decides the cast: an exact match on that
						// class name is treated as a plain EditText, anything else as a
						// MaterialEditText.
						if (getControls().get(strColName.getName()).getClass().toString().equals("class android.support.v7.widget.AppCompatEditText") ) ((EditText) getControls().get(strColName.getName())).setEnabled(editmode);
						
						else ((com.renroza.salesdiary.base.widgets.MaterialFloatLabel.MaterialEditText) getControls().get(strColName.getName())).setEnabled(editmode);
					}
					else if(strColName.getFieldType().equals(FieldsEnum.LOCATION))
					{
						((Button) getControls().get(strColName.getName())).setEnabled(editmode);
						// Out of edit mode the button turns semi-transparent white and only
						// reports whether a location is set.
						if(!editmode) {
							if (Locationset) {
								((Button) getControls().get(strColName.getName())).setText("Location Set");
							} else {
								((Button) getControls().get(strColName.getName())).setText("Location Not Set");
							}
							((Button) getControls().get(strColName.getName())).setBackgroundColor(getResources().getColor(R.color.white_semi_transparent));
						}
						else{
							// In edit mode a set location shows green, and an unset one shows an
							// orange "Pick Location" prompt.
							if(Locationset){
								((Button) getControls().get(strColName.getName())).setText("Location Set");
								((Button) getControls().get(strColName.getName())).setBackgroundColor(getResources().getColor(R.color.android_green_light));
							}
							else{
								((Button) getControls().get(strColName.getName())).setText("Pick Location");
								((Button) getControls().get(strColName.getName())).setBackgroundColor(getResources().getColor(R.color.android_orange));
							}
						}
					}
					else if (strColName.getFieldType().equals(FieldsEnum.BOOLEAN))
					{
						((CheckBox) getControls().get(strColName.getName())).setEnabled(editmode);
					}
					else if(strColName.getFieldType().equals(FieldsEnum.MANYTOONE))
					{
						Spinner sp = (Spinner) getControls().get(strColName.getName());
						if(sp != null)sp.setEnabled(editmode);
					}
					else if (strColName.getFieldType().equals(FieldsEnum.ONETOMANY))
					{
						((Button) getControls().get(strColName.getName()+"_add")).setVisibility(editmode ? View.VISIBLE : View.GONE);
						((Button) getControls().get(strColName.getName()+"_delete")).setVisibility(editmode ? View.VISIBLE : View.GONE);
					}
					else 
					{
						if (getControls().get(strColName.getName()).getClass().toString().equals("class android.support.v7.widget.AppCompatEditText") ) ((EditText) getControls().get(strColName.getName())).setEnabled(editmode);
						
						else ((com.renroza.salesdiary.base.widgets.MaterialFloatLabel.MaterialEditText) getControls().get(strColName.getName())).setEnabled(editmode);
					}
				}
			} catch (Exception e) {
				aLog.error("Enable Disable " + e.getMessage());
			}
		}
		// Exactly one of the two buttons is visible after this, chosen by editmode.
		floatingedit_fab.setVisibility(editmode ? View.GONE : View.VISIBLE);
		floatingsave_fab.setVisibility(editmode? View.VISIBLE: View.GONE );
	}

	
	
	/**
	 * Places b1 and the optional b2 side by side; both share one params object with weight 1, so
	 * two buttons split the width equally and a single button fills it.
	 */
	protected void RenderButtonFieldDetail(LinearLayout parentlayout , Button b1, Button b2)
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		        LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = (float) 1;
		params.gravity = Gravity.CENTER;
		params.setMargins(5, 2, 5, 0);
		LinearLayout Btnlayout = RenderLinearLayout();
		Btnlayout.setLayoutParams(params);
	    Btnlayout.setOrientation(LinearLayout.HORIZONTAL);
	    
	    b1.setPadding(10, 10, 10, 10);
	    b1.setBackgroundColor(getResources().getColor(R.color.holo_blue_dark));
	    b1.setTextColor(Color.parseColor("#FFFFFF"));
	    b1.setLayoutParams(params);
	    Btnlayout.addView(b1);
	    if(b2 != null)
	    {
	    	b2.setPadding(10, 10, 10, 10);
	    	b2.setBackgroundColor(getResources().getColor(R.color.holo_blue_dark));
	    	b2.setTextColor(Color.parseColor("#FFFFFF"));
	    	b2.setLayoutParams(params);
	    	Btnlayout.addView(b2);
	    }
	    
	    parentlayout.addView(Btnlayout);
	    
	}
	
	
	
	/**
	 * In view mode shows a button that passes the column name to onOneToManyButtonClick; in edit
	 * mode shows a text asking to save the item first.
	 */
	protected void RenderButtonField(LinearLayout parentlayout , final OEColumn farg)
	{
		LinearLayout olayout = RenderLinearLayout();
	    olayout.addView(SetFieldTitle(farg.getTitle()));
		if(!editmode)
	    {
			olayout.addView(RenderLine());
			Button button = new Button(getActivity());
			button.setText(farg.getTitle());
			button.setGravity(Gravity.CENTER);
		    olayout.addView(button);
		    button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onOneToManyButtonClick(farg.getName());
				}
			});
	    }
	    else
	    {
        	 TextView txt = new TextView(getActivity());
        	 txt.setText("Save this Item to Add "+farg.getTitle());
        	 txt.setTextSize(25);
        	 txt.setGravity(Gravity.CENTER);
        	 olayout.addView(txt);
	    }
	    parentlayout.addView(olayout);

	}
	
	

	
	/**
	 * Does nothing here; the button added by RenderButtonField calls it with the column name.
	 */
	public void onOneToManyButtonClick(String controlName)
	{
		
	}
	
	 /**
	  * Passing false does nothing, so it neither hides the buttons nor removes their listeners.
	  */
	 public void setDetailsPageFloatingActions(boolean Visible)
	    {
	        if(Visible){
	        	 floatingsave_fab.setVisibility(View.VISIBLE);
	        	 floatingsave_fab.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Clicks are blocked while SaveClick runs; since the save runs
						// synchronously on the UI thread, the button is clickable again when the
						// handler returns.
						floatingsave_fab.setClickable(false);
						try {
							SaveClick();
						} catch (Exception e) {
							e.printStackTrace();
						}
						floatingsave_fab.setClickable(true);

					}
              });
	        	  floatingedit_fab.setVisibility(View.VISIBLE);
	        	  floatingedit_fab.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							EditClick();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		        // Overrides the two VISIBLE calls above so only the button that fits the current
		        // mode stays on screen.
		        if(editmode)
		        {
		        	 floatingedit_fab.setVisibility(View.GONE);
			    	 floatingsave_fab.setVisibility(View.VISIBLE);
		        }
		        else
		        {
		        	 floatingedit_fab.setVisibility(View.VISIBLE);
			    	 floatingsave_fab.setVisibility(View.GONE);
		        }
	         }
	    }

	/**
	 * Saves only in edit mode. Whether the save succeeds, fails with an error toast, or was not
	 * attempted, the form then leaves edit mode and the create callback runs; only a failed
	 * required-field check or a veto from the pre-create callback returns early and keeps editing.
	 */
	private void SaveClick() throws Exception {
		if(editmode){
	        SharedPreferences.Editor editor;
			String TableName = db(mContext).getModelName();
			try
			{
	            // Returning here skips the mode change below, so the user can fix the highlighted
	            // fields.
	            if(!CheckRequiredFields())return;

				ReadContolData();
				int val = Get_Id();
				if(val == 0)
				{
					// The callback sees EditData before an id is assigned and can cancel the
					// creation by returning false.
					if(preCreateCallBack != null)
						if(!preCreateCallBack.onPreCreateCallback(EditData))return;

					// new local records get negative ids until synced
					int minid = db(getActivity()).smallestId();
					minid--;
					val = minid;
					EditData.put("id", val);
					db(getActivity()).create(EditData);
					Toast.makeText(getActivity(),"Saved", Toast.LENGTH_SHORT).show();
					try{
						// Remembers the selected zone and area for later forms when those spinners
						// exist; when either control is missing or has no selection, the exception
						// is caught and nothing is stored.
						editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
						editor.putInt("zone_id", (int) ((SpinnerObject) ((Spinner)getControls().get("zone_id")).getSelectedItem()).getId());
						editor.putInt("area_id", (int) ((SpinnerObject) ((Spinner)getControls().get("area_id")).getSelectedItem()).getId());
						editor.apply();
						editor.commit();
					}catch(Exception ex){

					}


				}
				else
				{
					// Existing rows are updated by their id with the whole EditData.
					db(getActivity()).update(EditData , val);
					Toast.makeText(getActivity(),"Updated", Toast.LENGTH_SHORT).show();
				}
				// Reloading makes _ObjectData reflect what was stored and lets Get_Id return the
				// new id for the create callback.
				_ObjectData = db(getActivity()).select(val);
			}
			catch (Exception e)
			{
				scope.main();
                // The error is logged under the model's table name and the user gets a toast; the
                // widgets keep the unsaved values.
                MainActivity.aLog.error(TableName+".Save() Error:"+e.getMessage());
				Toast.makeText(getActivity(),"Error Occured while Saving "+TableName, Toast.LENGTH_SHORT).show();
			}
		}
		// Reached whether or not anything was saved, so the form always ends up in view mode here.
		editmode = false;
		EnableDisableControls();
        if (createcallback != null) createcallback.onCreateCallBack(Get_Id());
	}

	/**
	 * Turns editing on and re-enables the widgets; fixed fields are not checked at this point.
	 */
	public void EditClick() throws Exception {
		editmode = true;
		EnableDisableControls();
	}

	/**
	 * Checks every visible required column and marks all that fail, giving focus only to the
	 * first. Text that is empty, "false", "0" or "null" in any case counts as missing, so a
	 * required number field holding 0 fails. Image and state columns pass without a check.
	 */
	private boolean CheckRequiredFields() throws Exception {
        boolean ret = true;
		String value;
		EditText ctrl;
		Spinner spinner;
        List<OEColumn> lstcol = db(mContext).getModelColumns();
		boolean isFocused = false;
		for (OEColumn fld : lstcol) {
		    try {
                if (fld.isVisible()) {
                    if (fld.isRequiredField()) {
                        boolean res = false;
                        if (fld.getFieldType().equals(FieldsEnum.IMAGE))
                        {
                            res = true;
                        }
                        else if (fld.getFieldType().equals(FieldsEnum.DATETIME)) {
                            TextView txtdate = (TextView) getControls().get(fld.getName());
                            value = txtdate.getText().toString();
                            res = !(value.equalsIgnoreCase("") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("0") || value.equalsIgnoreCase("null"));
                            if (!res) {
                                ((TextView) getControls().get(fld.getName())).setError(fld.getName() + " cannot be Empty");
                                // Only the first failing field takes focus, so the screen moves to
                                // the topmost problem.
                                if(!isFocused){isFocused = true;((TextView) getControls().get(fld.getName())).requestFocus();}
                            }
                        }
                        else if (fld.getFieldType().equals(FieldsEnum.STATE))
                        {
                            res = true;
                        }
                        else if (fld.getFieldType().equals(FieldsEnum.LOCATION))
                        {
                            // Passes only when a location has been set on this form; otherwise the
                            // button turns red with a prompt and the check fails.
                            if(!Locationset){
                                Button btnloc = (Button) getControls().get(fld.getName());
                                btnloc.setBackgroundColor(Color.parseColor("#FF4444"));
                                btnloc.setText("Please Set Location");
                            }
                            else res = true;

						}
                        else if (fld.getFieldType().equals(FieldsEnum.MANYTOONE)) {
                            // A null selection, id 0, the "Add New ..." entry (-9998) or the blank
                            // placeholder (-9999) fails, and the error icon registered as
                            // name_error is shown.
                            spinner = (Spinner) getControls().get(fld.getName());
                            SpinnerObject selected = (SpinnerObject) spinner.getSelectedItem();
                            if (selected != null && (int) selected.getId() != 0 && (int) selected.getId() != -9998 && (int) selected.getId() != -9999)
                            {
                                res = true;
                            }
                            else
                            {
                                ((ImageView) getControls().get(fld.getName() + "_error")).setVisibility(View.VISIBLE);
                                if(!isFocused){isFocused = true;spinner.requestFocus();}
                            }
                        }
                        else {

                            ctrl = (EditText) getControls().get(fld.getName());
                            value = ctrl.getText().toString();
                            res = !(value.equalsIgnoreCase("") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("0") || value.equalsIgnoreCase("null"));
                            if (!res) {
                                ((EditText) getControls().get(fld.getName())).setError(fld.getName() + " cannot be Empty");
                                if(!isFocused){isFocused = true;((EditText) getControls().get(fld.getName())).requestFocus();}
                            }
                        }
                        if (!res) ret = false;
                    }
                }
            }
            catch(Exception e){
                // A missing or wrongly typed control for a required field aborts the whole check
                // with a toast and reports failure.
                aLog.error("Name : "+fld.getName()+" - Type : "+fld.getType()+" - Error - "+e.getMessage());
                Toast.makeText(getActivity(),fld.getTitle()+" - field_type error - contact Administrator",Toast.LENGTH_LONG).show();
                return false;
            }
		}

		return ret;
	}

	protected void RenderSpinner(LinearLayout parentlayout, OEColumn field)
    {
		// Uses the column's own name and title and no preset list, so options come from the
		// related model.
		RenderSpinner(parentlayout, field.getName(), field.getTitle(), field.getHelp(), field, null);
    }

/**
 * Builds a filtered many-to-one spinner. With parent column "state_id" whose spinner has id 5
 * selected, and a column domain active = 1, the filter becomes "state_id = ? AND active = ? " with
 * parameters "5" and "1". Without a rendered parent spinner or a parent selection, only the domain
 * part is used.
 */
protected void RenderSpinner(LinearLayout parentlayout,final String controlname, String dispalyLabel, String helpuri, OEColumn field,List<SpinnerObject> lstDefault)
    {
        try {

            List<SpinnerObject> lstvalues = new ArrayList<>();
			final OEManyToOne otm = (OEManyToOne) field.getType();
			String selectionfield = "";
			String[] paramsfield = null;

			selectionfield = otm.getParentColumnName();

			if (selectionfield != null && selectionfield.length() > 0) {

				Spinner prespinner = (Spinner) getControls().get(selectionfield);
				if (prespinner != null) {
					SpinnerObject spobject = (SpinnerObject) prespinner.getSelectedItem();
					if (spobject != null) {
						selectionfield = selectionfield + " = ?";
						paramsfield = new String[]{spobject.getId() + ""};
					} else {
						selectionfield = null;
					}
				} else {
					selectionfield = null;
				}
			} else {
				selectionfield = null;
			}

			if (field.getColumnDomain() != null) {
				if (selectionfield == null) {
					selectionfield = field.getColumnDomain().getKey() + " " + field.getColumnDomain().getOperator() + " ? ";
					paramsfield = new String[]{field.getColumnDomain().getValue()};
				} else {
					selectionfield = selectionfield + " AND " + field.getColumnDomain().getKey() + " " + field.getColumnDomain().getOperator() + " ? ";
					List<String> temp = new ArrayList<String>();
					temp.addAll(Arrays.asList(paramsfield));
					temp.add(field.getColumnDomain().getValue());
					paramsfield = temp.toArray(new String[temp.size()]);
				}
			}

			// A preset list replaces the database query entirely, and is the list the add-new
			// entries are then appended to.
			if (lstDefault != null) lstvalues = lstDefault;
			else {
				lstvalues = otm.getDBHelper().SelectSpinnerData("id", "name", selectionfield, paramsfield, null);
			}

			// Models that allow adding get a trailing "Add New ..." entry; an empty list first
			// gets a blank entry, so the first item is the blank one rather than "Add New ...".
			if (otm.getDBHelper().AllowAddNew())
			{
				if (lstvalues.size() == 0)
				{
					lstvalues.add(new SpinnerObject(-9999, " "));
				}
				lstvalues.add(new SpinnerObject(-9998, "Add New ..."));
			}

			ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item, lstvalues);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			params.weight = (float) 1;
			LinearLayout linearlayout = RenderLinearLayout();
			final Spinner spinner = new Spinner(getActivity());
			spinner.setAdapter(adapter);
			spinner.setPadding(10, 10, 10, 10);
			spinner.setLayoutParams(params);
			LinearLayout spinnerlayout = RenderHolderLinearLayout();
			spinnerlayout.setOrientation(LinearLayout.HORIZONTAL);
			// The error icon stays hidden until CheckRequiredFields finds this field missing.
			ImageView iv = new ImageView(getActivity());
			iv.setImageResource(R.drawable.ic_error);
			iv.setPadding(5, 0, 0, 10);
			iv.setVisibility(View.GONE);
			spinnerlayout.addView(spinner);
			spinnerlayout.addView(iv);
			linearlayout.addView(SetFieldTitle(dispalyLabel));
			linearlayout.addView(spinnerlayout);
			parentlayout.addView(linearlayout);
			getControls().put(controlname, spinner);
			getControls().put(controlname + "_error", iv);
			// The stored selection comes from the browsed many-to-one record's id, or from the raw
			// integer when browsing throws; when the record is null spid is 0, which matches no
			// real entry.
			try {
				int spid = 0;
				try {
					OEDataRow row = _ObjectData.getM2ORecord(controlname).browse();
					spid = row == null ? 0 : Integer.parseInt(row.getString("id"));
				} catch (Exception e1) {
					spid = _ObjectData.getInt(controlname);
				}

				for (SpinnerObject spinnerObject : lstvalues) {
					if ((int) spinnerObject.getId() == spid) {
						spinner.setSelection(lstvalues.indexOf(spinnerObject));
						break;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Enabled only in edit mode and only when the field is not fixed.
			if (editmode)
				spinner.setEnabled(_FixedField.Contains(controlname) ? false
						: true);
			else
				spinner.setEnabled(false);

			spinner.setOnItemSelectedListener(new SpinnerchangedListener(controlname, field, spinner));

		}catch (Exception e){
			e.printStackTrace();
		}

    }

	/**
	 * The box is checked only when the stored text parses as true with Boolean.parseBoolean, so
	 * "false", "null" or a missing value leave it unchecked.
	 */
	protected void RenderNewUICheckBox(LinearLayout parentlayout, OEColumn field)
	{
		try {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			params.weight = (float) 1;
			params.gravity= Gravity.LEFT;
			params.setMargins(15, 10, 15, 10);

			LinearLayout checkboxlayout = new LinearLayout(getActivity());
			checkboxlayout.setLayoutParams(params);
			checkboxlayout.setOrientation(LinearLayout.VERTICAL);

			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View newuicheckbox = inflater.inflate(R.layout.dynamic_check_box, null);
			TextView title = (TextView) newuicheckbox.findViewById(R.id.edit_text_title);
			CheckBox check_box = (CheckBox) newuicheckbox.findViewById(R.id.check_box);
			checkboxlayout.addView(newuicheckbox);

			title.setText(field.getTitle());
			check_box.setChecked(Boolean.parseBoolean(_ObjectData.getString(field.getName())));
			getControls().put(field.getName(),check_box);
			if (editmode)
				check_box.setEnabled(_FixedField.Contains(field.getName()) ? false
						: true);
			else
				check_box.setEnabled(false);
			parentlayout.addView(checkboxlayout);
		}catch (Exception e){
			aLog.error(e);
		}
	}

	protected void RenderNewUISpinner(LinearLayout parentlayout, OEColumn field){
		RenderNewUISpinner(parentlayout, field.getName(), field.getTitle(), field.getHelp(), field, null,null);
	}
	/**
	 * modelColumn names the related model's column shown as the label instead of "name".
	 */
	protected void RenderNewUISpinner(LinearLayout parentlayout, OEColumn field , String modelColumn ){
		RenderNewUISpinner(parentlayout, field.getName(), field.getTitle(), field.getHelp(), field, null ,modelColumn);
	}

	/**
	 * Works like RenderSpinner but uses the inflated dynamic_spinner layout, treats a parent
	 * column name of "null" as no parent, and registers no name_error icon.
	 */
	protected void RenderNewUISpinner(LinearLayout parentlayout,final String controlname, String dispalyLabel, String helpuri, OEColumn field
	, List<SpinnerObject> lstDefault ,String modelColumn)
	{
		try
		{
			List<SpinnerObject> lstvalues = new ArrayList<SpinnerObject>();
			final OEManyToOne otm = (OEManyToOne)field.getType();
			String selectionfield = "";
			String[] paramsfield=null;

			selectionfield = otm.getParentColumnName();

			if(selectionfield != null && !selectionfield.equalsIgnoreCase("null") && selectionfield.length() > 0)
			{

				Spinner prespinner = (Spinner)getControls().get(selectionfield);
				if(prespinner != null)
				{
					SpinnerObject spobject = (SpinnerObject) prespinner.getSelectedItem();
					if(spobject != null)
					{
						selectionfield  = selectionfield + " = ?";
						paramsfield = new String[] { spobject.getId() + "" };
					}
					else
					{
						selectionfield = null;
					}
				}
				else
					selectionfield = null;
			}
			else
				selectionfield = null;

			if(field.getColumnDomain() != null)
			{
				if(selectionfield == null)
				{
					selectionfield = field.getColumnDomain().getKey() + " " + field.getColumnDomain().getOperator() +" ? ";
					paramsfield = new String[] { field.getColumnDomain().getValue() };
				}
				else
				{
					selectionfield = selectionfield + " AND " + field.getColumnDomain().getKey() + " " + field.getColumnDomain().getOperator() +" ? ";
					List<String> temp = new ArrayList<String>();
					temp.addAll(Arrays.asList(paramsfield));
					temp.add(field.getColumnDomain().getValue());
					paramsfield = temp.toArray(new String[temp.size()]);
				}
			}

			if(lstDefault != null )lstvalues = lstDefault;
			else {

				if (modelColumn == null) {
					lstvalues = otm.getDBHelper().SelectSpinnerData("id", "name", selectionfield, paramsfield, null);
				}
				else{
					lstvalues = otm.getDBHelper().SelectSpinnerData("id", modelColumn, selectionfield, paramsfield, null);
				}
			}


			if(otm.getDBHelper().AllowAddNew()){
				if(lstvalues.size() == 0)lstvalues.add(new SpinnerObject(-9999 , " "));
				lstvalues.add(new SpinnerObject(-9998 , "Add New ..."));
			}

			ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item_newui, lstvalues);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			params.weight = (float) 1;

			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View newuispinner = inflater.inflate(R.layout.dynamic_spinner, null);
			TextView title = (TextView) newuispinner.findViewById(R.id.spinner_title);
			spinnerData = (Spinner) newuispinner.findViewById(R.id.spinner_data);
			spinnerData.setAdapter(adapter);
			spinnerData.setLayoutParams(params);
			title.setText(dispalyLabel);
			parentlayout.addView(newuispinner);
			getControls().put(controlname, spinnerData);

			try{
				int spid = 0;
				try {
					OEDataRow row = _ObjectData.getM2ORecord(controlname).browse();
					spid = row == null ? 0 : Integer.parseInt(row.getString("id"));
				} catch (Exception e1) {
					spid = _ObjectData.getInt(controlname);
				}

				for (SpinnerObject spinnerObject : lstvalues) {
					if((int)spinnerObject.getId() == spid )
					{
						spinnerData.setSelection(lstvalues.indexOf(spinnerObject));
						break;
					}
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			if (editmode)
				spinnerData.setEnabled(_FixedField.Contains(controlname) ? false: true);
			else
				spinnerData.setEnabled(false);

			spinnerData.setOnItemSelectedListener(new SpinnerchangedListener(controlname, field,spinnerData));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reacts to user changes of a spinner: the "Add New ..." entry opens a blank form for the
	 * related model, and a column with a child column reloads the child spinner filtered by the
	 * new choice.
	 */
	public class SpinnerchangedListener implements OnItemSelectedListener
	{
		public  String Rowname;
		public Spinner thisspinner;
		OEColumn currentColumn;
		boolean firstTrigger = true;

		public SpinnerchangedListener(String rowname,OEColumn oeColumn,Spinner spinner)
		{
			Rowname = rowname;
			currentColumn = oeColumn;
			thisspinner = spinner;
		}

    	@Override
    	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
    	{
			// ignore the selection fired when the adapter is first attached
			if(firstTrigger){
				firstTrigger = false;
				return;
			}

    		SpinnerObject objSpinner = (SpinnerObject) parent.getItemAtPosition(position);

			// Selection columns do not carry an OEManyToOne type, so for them nothing happens
			// beyond the first-call flag.
			if(currentColumn.getType().getClass().equals(OEManyToOne.class))
			{
                if(objSpinner != null && (int)objSpinner.getId() == -9998){
                    OEManyToOne otm = (OEManyToOne)currentColumn.getType();
                    // The new form is opened for the related model with id 0, so it starts as a
                    // new record in edit mode.
                    GenericDetailFragment fragment = new GenericDetailFragment("New " + currentColumn.getTitle(), (OEDatabase) otm.getDBHelper());
                    new AppScope(getActivity()).main().startDetailFragment(fragment, 0);
                }

				String childColumnName = ((OEManyToOne) currentColumn.getType()).getChildColumnName();
				if ( childColumnName != null &&  ! childColumnName.equalsIgnoreCase("") ){
					OEColumn childColumn = null;
					try {
						childColumn = db(getActivity()).getModelColumn(childColumnName);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Passes this spinner's control name as the filter column for the child and
					// the chosen entry for reselection.
					ReBindSpinner(Rowname, childColumn, objSpinner);
				}
			}
    	}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
    	
    }
	
	/**
	 * The option list is the column's default value, cast to a list of SpinnerObject; the stored
	 * value is matched against each option id with equals, so the types must match for a selection
	 * to show.
	 */
	protected void RenderSelection(LinearLayout parentlayout, OEColumn field) {
		try
		{
			final List<SpinnerObject> lstsp = (List<SpinnerObject>) field.getFieldDefaultValue();
			ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item, lstsp);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			        LinearLayout.LayoutParams.MATCH_PARENT);
			params.weight = (float) 1;
			params.setMargins(5, 0, 0, 0);
			LinearLayout linearlayout = RenderLinearLayout();
			final Spinner spinner = new Spinner(getActivity());
			spinner.setAdapter(adapter);
			spinner.setPadding(10, 10, 10, 10);
			spinner.setLayoutParams(params);
			LinearLayout spinnerlayout = RenderHolderLinearLayout();
			spinnerlayout.setOrientation(LinearLayout.HORIZONTAL);
			ImageView iv = new ImageView(getActivity());
			iv.setImageResource(R.drawable.ic_error);
			iv.setPadding(5, 0, 0, 10);
			iv.setVisibility(View.GONE);
			spinnerlayout.addView(spinner);
			spinnerlayout.addView(iv);
			linearlayout.addView(SetFieldTitle(field.getTitle()));
			linearlayout.addView(spinnerlayout);
			parentlayout.addView(linearlayout);
			getControls().put(field.getName(),spinner);
			getControls().put(field.getName() + "_error", iv);

			try
			{
				Object objval = null;
				try {
					objval = _ObjectData.get(field.getName());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
				for (SpinnerObject spinnerObject : lstsp) {
					if(spinnerObject.getId().equals(objval)) // For Selecting Selection Field
					{
						spinner.setSelection(lstsp.indexOf(spinnerObject));
						break;
					}
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			
			if (editmode)
				spinner.setEnabled(_FixedField.Contains(field.getName()) ? false	: true);
			else
				spinner.setEnabled(false);

			spinner.setOnItemSelectedListener(new SpinnerchangedListener(field.getName(),field,spinner));

		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	 /**
	  * Shows the stored Base64 image, or fetches it from the server for synced rows, or else shows
	  * a no-image background. The name_imagefixed entry records "true" or "false" for whether an
	  * image is present, and clicking in edit mode starts picking or capturing a new one.
	  */
	 public void RenderImageField(final LinearLayout parent_layout , final OEColumn farg)
	 {
		 try
		 {
			 LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 RelativeLayout imagelayout = (RelativeLayout) layoutInflater.inflate(R.layout.renderimagefield, null);
			 final ImageView main_image = (ImageView) imagelayout.findViewById(R.id.render_mainimage);
			 final ImageView edit_icon = (ImageView) imagelayout.findViewById(R.id.render_editicon);
			
			 if(!editmode)edit_icon.setVisibility(View.GONE);

			 LinearLayout.LayoutParams linearlayoutparams = new LinearLayout.LayoutParams
					(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			 linearlayoutparams.setMargins(6, 0, 6, 6);
			 linearlayoutparams.gravity = Gravity.CENTER;
			 main_image.setScaleType(ScaleType.FIT_CENTER);
			 main_image.setAdjustViewBounds(true);
				// "false", "" and "null" in the stored value mean no image.
				if(!_ObjectData.getString(farg.getName()).equals("false") && !_ObjectData.getString(farg.getName()).equals("") &&  !_ObjectData.getString(farg.getName()).equals("null"))
				{
					Bitmap bm = Base64Helper.getBitmapImage(getActivity(),_ObjectData.getString(farg.getName()));
			 		main_image.setImageBitmap(bm);
			 		// small images are scaled up to a width of 400
			 		if(bm.getWidth() < 400){
			 			linearlayoutparams.height = bm.getHeight() * 400 / bm.getWidth();
			 			linearlayoutparams.width = 400;
			 			main_image.setScaleType(ScaleType.FIT_XY);
		 			}
			 		getControls().put(farg.getName() + "_imagefixed",  "true");
			 	}
			 	else
			 	{
			 		// Only rows already synced are fetched from the server; unsynced rows without
			 		// an image get the placeholder.
			 		if(_ObjectData.hasField("sync_status") && _ObjectData.getInt("sync_status") == OEDatabase.SYNC_STATUS.SYNCED.ordinal())
			 		{
			 			new LazyLoad(getActivity(),farg, main_image, linearlayoutparams).execute();
			 		}
			 		else {
			 			main_image.setBackgroundResource(R.drawable.noimage);
			 			getControls().put(farg.getName() + "_imagefixed", "false");
					}
			 	}
			 	main_image.setOnClickListener(new OnClickListener() {
			 		
					@Override
					public void onClick(View v) {
					if(editmode)
					{
                         CameraHelper.selectImage(getActivity());
					}
				}
			 	});
				// The listener keeps this field, so a finished crop is written into the widget
				// registered under this field's name.
				scope.main().setResponseListener(new ResponseListener() {

					@Override
					public void ResultResponse(int requestCode, int resultCode, Intent data) {
						if (resultCode == Activity.RESULT_OK)
						{
		                    // A picked image and a camera capture both go through the same crop
		                    // step before being shown.
		                    if (requestCode == Crop.REQUEST_PICK)
		                    {
								CameraHelper.beginCrop(getActivity(),data.getData(),SELECT_FILE);
		                    }
		                    else if (requestCode == REQUEST_CAMERA)
		                    {
								// A camera result is read from temp.jpg in local storage; when
								// that file is missing the user is told the capture failed.
								final File file = FileHelper.getLocalFile(mContext, "temp.jpg");

								if (file.exists())
								{
									Uri imageuri = Uri.fromFile(file);
									CameraHelper.beginCrop(getActivity(),imageuri,SELECT_FILE);
		                         }
		                        else
		                        {
		                            Toast.makeText(getActivity(), "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
		                         }
		                    }
		                    else if (requestCode == UCrop.REQUEST_CROP )
		                    {
		                    	Bitmap bitmap = CameraHelper.handleCrop(data,360);
		                    	ImageView iv = (ImageView)getControls().get(farg.getName());
		                    	iv.setImageBitmap(null);
		            			iv.setImageBitmap(bitmap);
		            			// Marks the field as having an image once the cropped bitmap is
		            			// shown.
		            			getControls().put(farg.getName() + "_imagefixed" , "true");
		                    }
		                    else if (requestCode == 404 )
		                    {
		                    	// Request code 404 is handled here as a failed crop.
		                    	Toast.makeText(getActivity(), "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
		                    }
		                }
					}
				});
				LinearLayout imagerelative = RenderLinearLayout();
				imagerelative.setGravity(Gravity.CENTER);
				imagerelative.addView(imagelayout,linearlayoutparams);
				parent_layout.addView(imagerelative);
				// ReadContolData reads the image from this key and EnableDisableControls toggles
				// the edit icon through name_edit.
				getControls().put(farg.getName(),main_image);
				getControls().put(farg.getName() + "_edit", edit_icon);

		 }
		 catch(Exception e){
		 	aLog.error(e);
		 }
	 }


	/**
	 * Wraps the widget from RenderViewForField in its own layout so each field takes a separate
	 * row.
	 */
	protected void RenderField(LinearLayout parent_layout, OEColumn farg)
    {
        LinearLayout linearlayout = RenderLinearLayout();
		View view = RenderViewForField(farg);
		linearlayout.addView(view);
		parent_layout.addView(linearlayout);
    }
    
    protected void RenderNewUIField(LinearLayout parent_layout, OEColumn farg)
    {
		View view = RenderNewUIEditControl(farg);
        parent_layout.addView(view);
    }
    
    /**
     * Builds a field from the inflated dynamic_edit_text layout. Boolean columns swap the edit
     * text for a checkbox, and every other type sets its input type, with date and time columns
     * opening pickers on click instead of accepting typed text.
     */
    protected LinearLayout RenderNewUIEditControl( OEColumn farg)
	{
		String displayvalue = "";
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = (float) 1;
		params.gravity=Gravity.LEFT;
		params.setMargins(15, 10, 15, 10);

		LinearLayout edittextlayout = new LinearLayout(getActivity());
		edittextlayout.setLayoutParams(params);
		edittextlayout.setOrientation(LinearLayout.VERTICAL);

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 		View newuitextview = inflater.inflate(R.layout.dynamic_edit_text, null);
		TextView title = (TextView) newuitextview.findViewById(R.id.edit_text_title);
		final EditText edit_text = (EditText) newuitextview.findViewById(R.id.edit_text_data);
		ImageView edit_icon = (ImageView) newuitextview.findViewById(R.id.edit_text_icon);
		// Overwritten by displayvalue further down; this first text is not what the field ends
		// with.
		edit_text.setText(_ObjectData.getString(farg.getName()));
		edittextlayout.addView(newuitextview);

		// Stored text that is "false", "null", "0" or empty, ignoring case, is replaced by the
		// column default, or by an empty string when there is none.
		if(!_ObjectData.getString(farg.getName()).equalsIgnoreCase("false") && !_ObjectData.getString(farg.getName()).equalsIgnoreCase("null") && !_ObjectData.getString(farg.getName()).equalsIgnoreCase("0") && !_ObjectData.getString(farg.getName()).equalsIgnoreCase("") )displayvalue = _ObjectData.getString(farg.getName());
		else displayvalue = farg.getFieldDefaultValue() == null ? "" : farg.getFieldDefaultValue().toString();


		if (farg.getFieldType().equals(FieldsEnum.BOOLEAN)){
			// The inflated edit text is removed and a checkbox is rendered in its place; the
			// checkbox registers itself under the column name.
			edittextlayout.removeAllViews();
			RenderNewUICheckBox(edittextlayout,farg);
		}
		else {
			if (farg.getFieldType().equals(FieldsEnum.FLOAT)) {
				edit_text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			} else if (farg.getFieldType().equals(FieldsEnum.DATETIME)) {
				edit_text.setInputType(InputType.TYPE_CLASS_DATETIME);
				edit_text.setKeyListener(null);
				edit_icon.setImageResource(R.drawable.calender_resized);
				edit_text.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (editmode) {
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(edit_text.getWindowToken(), 0);
							// Dialogs stack, so the day picker opens on top of the time picker:
							// the chosen date replaces the text and the time is then appended.
							Datetimeclicked = true;
							showTimePicker(getActivity(), edit_text);
							showDayPicker(getActivity(), edit_text);
						}
					}
				});
			} else if (farg.getFieldType().equals(FieldsEnum.DATE)) {
				edit_text.setInputType(InputType.TYPE_CLASS_DATETIME);
				edit_text.setKeyListener(null);
				edit_icon.setImageResource(R.drawable.calender_resized);
				edit_text.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (editmode) {
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(edit_text.getWindowToken(), 0);
							Datetimeclicked = true;
							showDayPicker(getActivity(), edit_text);
						}
					}
				});
			} else if (farg.getFieldType().equals(FieldsEnum.INTEGER)) {
				edit_text.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else if (farg.getFieldType().equals(FieldsEnum.VARCHAR)) {
				edit_text.setInputType(InputType.TYPE_CLASS_TEXT);
			} else if (farg.getFieldType().equals(FieldsEnum.TEXT)) {
				edit_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			} else if (farg.getFieldType().equals(FieldsEnum.PHONE)) {
				edit_text.setInputType(InputType.TYPE_CLASS_PHONE);

				edit_text.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// In view mode a tap dials the value stored under "phone", whatever this
						// field's own column name is.
						if (!editmode) {
							if (!_ObjectData.getString("phone").equalsIgnoreCase("false") && !_ObjectData.getString("phone").isEmpty() && !_ObjectData.getString("phone").equalsIgnoreCase("0")) {
								performPhoneCall(_ObjectData.getString("phone"));
							} else {
								Toast.makeText(getActivity(), "Save Phone Number before Dial", Toast.LENGTH_LONG).show();
							}
						}
					}
				});
			} else if (farg.getFieldType().equals(FieldsEnum.EMAIL)) {
				edit_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			} else if (farg.getFieldType().equals(FieldsEnum.ZIPCODE)) {
				edit_text.setInputType(InputType.TYPE_CLASS_NUMBER);
			}


			if (editmode)
				edit_text.setEnabled(_FixedField.Contains(farg.getName()) ? false : true);
			else {
				edit_text.setEnabled(false);
			}
			edit_text.setText(displayvalue);
			getControls().put(farg.getName(), edit_text);
		}
		title.setText(farg.getTitle());
		return edittextlayout;
	}

	/**
	 * Splits the stored value on commas and shows each piece as a tag without trimming, so "a, b"
	 * yields "a" and " b"; "False", "Null" and empty text show no tags.
	 */
	protected void RenderTagsField(LinearLayout parent_layout, OEColumn farg)
	{
		final LinearLayout linearlayout = RenderLinearLayoutHorizontal();
		String value = _ObjectData.getString(farg.getName());
		if(!value.equalsIgnoreCase("False") && !value.equalsIgnoreCase("Null") && !value.equalsIgnoreCase(""))
		{
			List<View> lstTags = new ArrayList<View>();
			String[] tagsetsplit = value.split(",");
			for (String string : tagsetsplit) {
				String s = string;
				View tv = RenderBlueTagView(s);
				lstTags.add(tv);
			}

			linearlayout.removeAllViews();
			for (View view : lstTags) {
				linearlayout.addView(view);
			}
		}
		parent_layout.addView(linearlayout);
	}

	/**
	 * Adds a blue section heading of size 22 followed by a divider line.
	 */
	protected void RenderTitleLine(LinearLayout parentlayout , String title)
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = (float) 1;
		params.gravity = Gravity.CENTER;
		params.setMargins(15, 15, 15, 0);
		TextView orow = null;
		LinearLayout olayout = RenderLinearLayout();
		orow = new TextView(getActivity());
		orow.setText(title);
		orow.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
		orow.setTextSize(22);
		orow.setLayoutParams(params);
		olayout.addView(orow);
		olayout.addView(RenderLine());
		parentlayout.addView(olayout);

	}

	/**
	 * Builds a checkbox for boolean columns and a floating-label MaterialEditText for the rest,
	 * with validators by type that run as the user types. The float pattern allows at most two
	 * decimals, so "12.5" passes and "12.345" fails; integers and phones must be digits only, and
	 * a zipcode exactly six digits.
	 */
	protected View RenderMDViewForField(OEColumn farg)
	{
		String title = farg.getTitle();
		String displayvalue = "";

		if(!_ObjectData.getString(farg.getName()).equalsIgnoreCase("false") && !_ObjectData.getString(farg.getName()).equalsIgnoreCase("null") && !_ObjectData.getString(farg.getName()).equalsIgnoreCase("0") && !_ObjectData.getString(farg.getName()).equalsIgnoreCase("") )displayvalue = _ObjectData.getString(farg.getName());
		else displayvalue = farg.getFieldDefaultValue() == null ? "" : farg.getFieldDefaultValue().toString();

		if (farg.getFieldType().equals(FieldsEnum.BOOLEAN))
		{
			final CheckBox creview = new CheckBox(getActivity());
			creview.setText(title);
			creview.setChecked(Boolean.parseBoolean(_ObjectData.getString(farg.getName())));
			getControls().put(farg.getName(), creview);
			if (editmode)
				creview.setEnabled(_FixedField.Contains(farg.getName()) ? false
						: true);
			else
				creview.setEnabled(false);
			return creview;
		}
		else
		{

			final MaterialEditText view = new MaterialEditText(getActivity());
			view.setBaseColor(getResources().getColor(R.color.dark_grey),null,null);
            view.setTextSize(20);
            view.setSingleLine(true);
            view.setFloatingLabel(2);
			view.setPrimaryColor(getResources().getColor(R.color.cyan_500));

            view.setFloatingLabelTextColor(getResources().getColor(R.color.dark_grey));
            view.setFloatingLabelText(title);
            view.setHint(title);
			view.setHintTextColor(getResources().getColor(R.color.light_grey));
			view.setText(displayvalue);

			if (farg.getFieldType().equals(FieldsEnum.FLOAT))
			{
				view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				view.addValidator(new RegexpValidator(
						"Please enter valid number", "[0-9]*(\\.[0-9]{1,2})?"));
			}
			else if (farg.getFieldType().equals(FieldsEnum.INTEGER))
			{
				view.setInputType(InputType.TYPE_CLASS_NUMBER);
				view.addValidator(new RegexpValidator(
						"Enter Integer only", "\\d+"));
			}
			else if(farg.getFieldType().equals(FieldsEnum.VARCHAR))
			{
				view.setInputType(InputType.TYPE_CLASS_TEXT);
				view.setSingleLineEllipsis(true);
			}
			else if(farg.getFieldType().equals(FieldsEnum.TEXT))
			{
				view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				view.setSingleLine(false);
			}
			else if(farg.getFieldType().equals(FieldsEnum.PHONE))
			{
				view.setInputType(InputType.TYPE_CLASS_PHONE);
				// Phone numbers are limited to between 10 and 12 characters.
				view.setMaxCharacters(12);
				view.setMinCharacters(10);
				view.addValidator(new RegexpValidator("Enter valid phone Number", "\\d+"));
				view.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) {
						if(!editmode){
							if(!_ObjectData.getString("phone").equalsIgnoreCase("false") &&  !_ObjectData.getString("phone").isEmpty() && !_ObjectData.getString("phone").equalsIgnoreCase("0"))
							{
								performPhoneCall(_ObjectData.getString("phone"));
							}
							else{
								Toast.makeText(getActivity(),"Save Phone Number before Dial",Toast.LENGTH_LONG).show();
							}
						}
					}
				});
			}
			else if(farg.getFieldType().equals(FieldsEnum.EMAIL))
			{
				view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			}
			else if (farg.getFieldType().equals(FieldsEnum.DATETIME))
			{
				view.setKeyListener(null);
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (editmode) {
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

							imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
							Datetimeclicked = true;
							// Both dialog fragments open together; the date fragment replaces the
							// text with the date, and the time fragment then appends the time only
							// while Datetimeclicked is set.
							showTimePickerDialog(view);
							showDatePickerDialog(view);
						}
					}
				});
			}
			else if (farg.getFieldType().equals(FieldsEnum.ZIPCODE))
			{
				view.setInputType(InputType.TYPE_CLASS_NUMBER);
				view.addValidator(new RegexpValidator(
						"Enter valid Zipcode", "\\d{6}"));
			}


			if (editmode)
				view.setEnabled(_FixedField.Contains(farg.getName()) ? false: true);
			else
				view.setEnabled(false);
			
			
			
			// Auto-validation is turned on only when a validator was added above.
			if (view.hasValidators()) view.setAutoValidate(true);

			getControls().put(farg.getName(), view);
			return view;
		}

	}

	/**
	 * The default widget builder used by both RenderField overloads; a subclass can override it to
	 * change how plain fields look.
	 */
	protected View RenderViewForField(OEColumn farg)
	{
		return RenderMDViewForField(farg);
	}
	
	
	/**
	 * Draws a button and a map image for a latitude/longitude pair and registers both under each
	 * of the two column names. Clicking in edit mode opens the location picker, and an already
	 * stored position marks the location as set.
	 */
	protected void RenderLocationField(LinearLayout parent_layout, final OEColumn latitude ,final OEColumn longitude)
	{
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout locationwidget = (LinearLayout) layoutInflater.inflate(R.layout.locationwidget, null, false);
		final Button layLocationcontainer = (Button) locationwidget.findViewById(R.id.locationwidget_fetchlocation);
		final ImageView locationimage = (ImageView) locationwidget.findViewById(R.id.locationwidget_mapview);
		// Posting defers the work until the image view has been laid out, so FetchLocation can
		// size the map from its width and height.
		locationimage.post(new Runnable() {
			
			@Override
			public void run() {
				// Both coordinates must be present, not empty-like and non-zero; then a cached
				// location_image is shown if one is stored, otherwise the map is downloaded.
				if(_ObjectData.hasField(latitude.getName()) && _ObjectData.hasField(longitude.getName()) &&!_ObjectData.getString(latitude.getName()).equalsIgnoreCase("false") && !_ObjectData.getString(latitude.getName()).equalsIgnoreCase("null") && !_ObjectData.getString(latitude.getName()).equalsIgnoreCase("") && !_ObjectData.getString(longitude.getName()).equalsIgnoreCase("") && !_ObjectData.getString(longitude.getName()).equalsIgnoreCase("false") && !_ObjectData.getString(longitude.getName()).equalsIgnoreCase("null") && _ObjectData.getDouble(latitude.getName()) != 0.0 && _ObjectData.getDouble(longitude.getName()) != 0.0 )
				{
					Bitmap bitmap;
					if(_ObjectData.hasField("location_image") && !_ObjectData.getString("location_image").equalsIgnoreCase("false") && !_ObjectData.getString("location_image").equalsIgnoreCase("null") && !_ObjectData.getString("location_image").equalsIgnoreCase("") ) {
						bitmap = Base64Helper.getBitmapImage(getActivity(),_ObjectData.getString("location_image"));
						locationimage.setImageBitmap(bitmap);
					}

					else{
						new FetchLocation(getActivity(),_ObjectData.getDouble(latitude.getName()),_ObjectData.getDouble(longitude.getName()),locationimage).execute();
					}
				}
			}
		});



		   
		
		layLocationcontainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(editmode)
				{
					// Starts from the stored position, or from 0,0 when it is missing or cannot be
					// read as a number.
					double lat = 0,lng = 0;
					if(_ObjectData.hasField(latitude.getName()) && _ObjectData.hasField(longitude.getName()))
					{
						try {
							lat = _ObjectData.getDouble(latitude.getName());
							lng = _ObjectData.getDouble(longitude.getName());
						} catch (Exception e) {
						}
					}

					// With GPS off the location settings check is triggered, but the picker still
					// opens.
					if(!MainActivity.getLocationTracker().isGpsEnabled()){
						MainActivity.getLocationTracker().checkLocationSettings();
					}
					showLocationPickerDialog(lat,lng);
				}
			}
		});

		try {
			// A stored non-zero position counts as set, turning the button green and setting
			// Locationset for the required-field check.
			if(_ObjectData.hasField(latitude.getName()) && _ObjectData.hasField(longitude.getName()) && _ObjectData.getDouble(latitude.getName()) != 0.0 && _ObjectData.getDouble(longitude.getName()) != 0.0){
				layLocationcontainer.setBackgroundColor(getResources().getColor(R.color.android_green_light));
				layLocationcontainer.setText("Location Set");
				Locationset = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		getControls().put(latitude.getName(), layLocationcontainer);
		getControls().put(longitude.getName(), layLocationcontainer);
		getControls().put(latitude.getName()+"_image", locationimage);
		getControls().put(longitude.getName()+"_image", locationimage);
		layLocationcontainer.setEnabled(editmode ? true : false);
		// Out of edit mode the button greys out and says "Location Not Set" unless a location was
		// found above.
		if(!editmode){layLocationcontainer.setBackgroundColor(getResources().getColor(R.color.white_semi_transparent));if(!Locationset){layLocationcontainer.setText("Location Not Set");}}
		parent_layout.addView(locationwidget);
	}

	/**
	 * One flag for the whole form, shared by all location fields; set while rendering or picking,
	 * and read by CheckRequiredFields and EnableDisableControls.
	 */
	boolean Locationset = false;

    /**
     * The fragment is set as the picker's target so the picked position comes back through
     * onLocationSelected.
     */
    public void showLocationPickerDialog(double lat,double lon){
       LocationPicker locationPicker = new LocationPicker(lat,lon,true);
        locationPicker.setTargetFragment(BaseDetailFragment.this,498);
        locationPicker.show(getActivity().getSupportFragmentManager(),"LocationPicker");
    }

    /**
     * The picked coordinates go straight into EditData under the model's latitude and longitude
     * keys, since ReadContolData reads nothing from location widgets. The map image and the
     * address fields are then refreshed in the background.
     */
    @Override
    public void onLocationSelected(LatLng latLng) {
        EditData.put(db(getActivity()).getLatitudeKey(),latLng.latitude);
        EditData.put(db(getActivity()).getLongitudeKey(),latLng.longitude);
        Locationset = true;
        new FetchLocation(getActivity(),latLng.latitude,latLng.longitude, (ImageView)getControls().get(db(getActivity()).getLatitudeKey()+"_image")).execute();
        ((Button)getControls().get(db(getActivity()).getLatitudeKey())).setText("Location Set");
        ((Button)getControls().get(db(getActivity()).getLatitudeKey())).setBackgroundColor(getResources().getColor(R.color.android_green_light));    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; the user still has to start the
     * call. Failures to start the dialer are printed and ignored.
     */
    public void performPhoneCall(String phone)
	{
		try {
			 String uri = "tel:" + phone;
		        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));

		        startActivity(intent);
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
	}
	
	/**
	 * Puts two fields on one row; they share params with weight 1, so each takes half the width.
	 */
	protected void RenderField(LinearLayout parent_layout, final OEColumn arg1, final OEColumn arg2)
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		        LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = (float) 1;
		params.gravity = Gravity.CENTER;
		params.setMargins(5, 2, 5, 0);
		LinearLayout olayout = new LinearLayout(getActivity());
		olayout.setLayoutParams(params);
		olayout.setOrientation(LinearLayout.HORIZONTAL);
		View f1ctrl = RenderViewForField(arg1);
		f1ctrl.setLayoutParams(params);
		olayout.addView(f1ctrl);
		View f2ctrl = RenderViewForField(arg2);
		f2ctrl.setLayoutParams(params);
		olayout.addView(f2ctrl);
		parent_layout.addView(olayout);
	}

	protected void RenderStateField(LinearLayout parent_layout, final OEColumn field){
		if(field.getType().getClass().equals(OEManyToOne.class)){
			((OEDatabase) ((OEManyToOne) field.getType()).getDBHelper()).select();
		}

	}

	/**
	 * Reloads the child column's spinner after its parent changed, filtering by the parent control
	 * name equal to the selected id and then selecting the child entry whose id equals that same
	 * id. Unlike RenderSpinner, the column domain is not added to the filter. It returns early
	 * when the child's parent column is not in the model.
	 */
	private void ReBindSpinner(String Rowname,final OEColumn m2oField,SpinnerObject selectedObject){
		try {

			if(m2oField.getType() instanceof OEManyToOne) {
				OEManyToOne currentCol = (OEManyToOne) m2oField.getType();
				OEColumn parentColumn = db(getActivity()).getModelColumn(currentCol.getParentColumnName());
				if (parentColumn == null)return;

				SpinnerObject parentObject = null;

                String selectionfield=null;
                String[] paramsfield=null;

                if (parentColumn != null) {
                    Spinner parentSpinner = (Spinner) getControls().get(Rowname);
                    if (parentSpinner != null) {
                        parentObject = (SpinnerObject) parentSpinner.getSelectedItem();
                        if (parentObject != null) {
                            selectionfield = Rowname + " = ?";
                            paramsfield = new String[]{parentObject.getId() + ""};
                        } else {
                            selectionfield = null;
                        }
                    }
                } else {
                    selectionfield = null;
                }

            // Child lists always show the "name" column.
            List<SpinnerObject> lstvalues = ((OEManyToOne) m2oField.getType()).getDBHelper().SelectSpinnerData("id", "name", selectionfield, paramsfield, null);

            if (((OEManyToOne) m2oField.getType()).getDBHelper().AllowAddNew()) {
                if (lstvalues.size() == 0) lstvalues.add(new SpinnerObject(-9999, " "));
                lstvalues.add(new SpinnerObject(-9998, "Add New ..."));
            }


            ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, lstvalues);
            Spinner currentSpinner = (Spinner) getControls().get(m2oField.getName());
            (((Spinner) getControls().get(m2oField.getName()))).setAdapter(adapter);
            for (SpinnerObject spinnerObject : lstvalues) {
                if ((int) spinnerObject.getId() == (int) selectedObject.getId()) {
                    currentSpinner.setSelection(lstvalues.indexOf(spinnerObject));
                    break;
                }
            }
        }
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Static, so it is shared by every instance: set when a date-time field opens its pickers, and
	 * cleared by TimePickerFragment after it appends the time.
	 */
	public static boolean Datetimeclicked = false;

    /**
     * Offers dates from today on, since the minimum date is the current time. The text is replaced
     * with year-month-day, adding 1 because the picker's months start at 0, and without zero
     * padding, so the third month's fifth day gives "-3-5" after the year.
     */
    private static void showDayPicker(Context context,final EditText edit_text) {

        final Calendar currentTimeValue = Calendar.getInstance();
        int year, month, day;
        year = currentTimeValue.get(Calendar.YEAR);
        month = currentTimeValue.get(Calendar.MONTH);
        day = currentTimeValue.get(Calendar.DAY_OF_MONTH);

        OnDateSetListener datesetlistener = new OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker dp, int chosen_year, int monthOfYear,int dayOfMonth) {

            edit_text.setText(chosen_year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
         }
        };
        DatePickerDialog datepickerdialog = new DatePickerDialog(context, datesetlistener, year, month, day);
        datepickerdialog.getDatePicker().setMinDate(currentTimeValue.getTimeInMillis());
        datepickerdialog.show();
  }

    /**
     * Appends " hour:minute:00" in 24-hour form to whatever the field already shows, without
     * padding, so 9:05 adds " 9:5:00".
     */
    private static void showTimePicker(Context context,final EditText edit_text) {

        final Calendar currentTimeValue = Calendar.getInstance();
        int hour, minute;
        hour = currentTimeValue.get(Calendar.HOUR_OF_DAY);
        minute = currentTimeValue.get(Calendar.MINUTE);

        OnTimeSetListener timesetlistener = new OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay,
                                  int minute) {


                String s = edit_text.getText() + " " + hourOfDay + ":" +
                        minute + ":" +
                        "00";
                edit_text.setText(s);
            }
        };

        TimePickerDialog timepickerdialog = new TimePickerDialog(context, timesetlistener, hour, minute, true);
        timepickerdialog.show();
    }

	/**
	 * The empty constructor leaves TimeText null, in which case onTimeSet does nothing. The clock
	 * follows the device's 24-hour setting.
	 */
	public static class TimePickerFragment extends DialogFragment
			implements TimePickerDialog.OnTimeSetListener {

		MaterialEditText TimeText;

		public TimePickerFragment() {
		}

		public TimePickerFragment(MaterialEditText editText) {
			TimeText = editText;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current time as the default values for the picker
			final Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(getActivity(), this, hour, minute,
					DateFormat.is24HourFormat(getActivity()));
		}

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if(Datetimeclicked && TimeText != null)
            {
                String s = TimeText.getText() + " " + hourOfDay + ":" +
						minute + ":00" ;
                TimeText.setText(s);
                Datetimeclicked = false;
            }
    }
  }


	/**
	 * Unlike showDayPicker, no minimum date is set, so past dates can be chosen; the text is
	 * replaced by year-month-day with the 0-based month raised by 1.
	 */
	public static class DatePickerFragment extends DialogFragment       implements DatePickerDialog.OnDateSetListener {

		MaterialEditText DateText;

    public DatePickerFragment()
    {
    }

    public DatePickerFragment(MaterialEditText mtxt)
    {
        DateText = mtxt;
    }

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}


	public void onDateSet(DatePicker view, int year, int month,
			int day) {
        if (DateText != null) DateText.setText(year+"-"+(month+1)+"-"+day);
	}
  }

	/**
	 * Opens the dialog through getFragmentManager; DatePickerFragment uses the same manager.
	 */
	public void showTimePickerDialog(MaterialEditText v) {
		DialogFragment newFragment = new TimePickerFragment(v);
		newFragment.show(getFragmentManager(), "timePicker");
	}
	public void showDatePickerDialog(MaterialEditText v) {
		DialogFragment newFragment = new DatePickerFragment(v);
		newFragment.show(getFragmentManager(), "Date Picker");
	}
	/**
	 * Fetches the record's image from the server in the background behind a progress dialog, then
	 * shows it scaled the same way RenderImageField does, or the no-image background when nothing
	 * usable arrived.
	 */
	protected class LazyLoad extends AsyncTask<String, String, Boolean>
	{
		private Context mContext;
		ProgressDialog pd;
		boolean result = false;
		ImageView iv;
		LinearLayout.LayoutParams linearlayoutparams;
		OEColumn farg;
		OEDataRow orow;
		BaseSyncCompleteCallBack callback ;

		public LazyLoad(Context context, OEColumn field , ImageView main_image, LinearLayout.LayoutParams Params)
		{
			farg = field;
			iv = main_image;
			linearlayoutparams = Params;
			mContext = context;
			// Returning true from the callback is ignored here. When at least one row was synced
			// the record is reloaded into orow and result says whether the image column now holds
			// something other than "false", "" or "null".
			callback = new BaseSyncCompleteCallBack() {
				@Override
				public boolean onSyncCompleteCallBack(int syncCount) {
					if(syncCount > 0)
					{
						orow = db(getActivity()).select(_ObjectData.getInt("id"));
						result = !orow.getString(farg.getName()).equals("false") && !orow.getString(farg.getName()).equals("") && !orow.getString(farg.getName()).equals("null");
					}
					else
					{
						result = false;
					}
					return true;
				}
			};
		}
		@Override 
	    protected void onPreExecute() 
		{
			super.onPreExecute();

	        pd = new ProgressDialog(mContext);
            pd.setTitle("Loading Details");
	        pd.setMessage("Fetching "+farg.getName()+" from server . . .");
	        pd.show();

		}

		@Override
		protected Boolean doInBackground(String... params)
		{
		 	ODomain domain = new ODomain();
			// Only the current record is requested, by its id.
			domain.add("id","=", _ObjectData.getInt("id"));
			OEHelper oeHelper = null;
			try {
				// If no helper is obtained, oeHelper stays null, the call below throws, and result
				// becomes false.
				oeHelper = db(mContext).getOEInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				oeHelper.LazyLoadFromServer(domain,callback);
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
			// Returns what the sync callback set while LazyLoadFromServer ran, or false when that
			// call threw.
			return result;
		}
		 
		@Override
        protected void onPostExecute(Boolean result) 
        {
			// Decoding may still fail or produce null, in which case the placeholder is shown as
			// if nothing arrived.
			if(result)
			{
			    Bitmap bm = null;
                try{
                    bm = Base64Helper.getBitmapImage(getActivity(),orow.getString(farg.getName()));
                }
                catch (Exception e){
                    aLog.warn("Invalid Image");
                }
				if(bm != null)
				{
					iv.setImageBitmap(bm);
					// small images are scaled up to a width of 400
					if(bm.getWidth() < 400){
						linearlayoutparams.height = bm.getHeight() * 400 / bm.getWidth();
						linearlayoutparams.width = 400;
						iv.setScaleType(ScaleType.FIT_XY);
					}
					getControls().put(farg.getName() + "_imagefixed",   "true");
				}
				else
                {
                    iv.setBackgroundResource(R.drawable.noimage);
                    getControls().put(farg.getName() + "_imagefixed",   "false");
                }
			}
			else
			{
			 	iv.setBackgroundResource(R.drawable.noimage);
				getControls().put(farg.getName() + "_imagefixed",   "false");
			}

		 	// The progress dialog is closed on every path once the result is shown.
		 	pd.cancel();
		 	super.onPostExecute(result);
		}
	}

	/**
	 * Downloads a map image sized to the image view, caches it in the local row as location_image,
	 * and looks up the street address; on success the image is shown and the street, street2, city
	 * and zip controls are filled.
	 */
	public class FetchLocation extends AsyncTask<String, String, String>
	{
		Context context;
		double latitude ,longitude;
		private final ImageView locationimage;
		Bitmap image;
		private AddressSD address;

		public FetchLocation(Context context, double latitude, double longitude,ImageView locationimage)
		{
			this.context = context;
			this.latitude = latitude;
			this.longitude = longitude;
			this.locationimage = locationimage;
		}

		@Override
		protected void onPreExecute() 
        {
			super.onPreExecute();
		}
        
		@Override
		protected String doInBackground(String... params) 
		{
			try {
					// The map size is the image view's current width by height in pixels, and the
					// marker is placed at the given coordinates.
					URL url = new URL("https://maps.googleapis.com/maps/api/staticmap?size="+locationimage.getWidth()+"x"+locationimage.getHeight()+"&maptype=roadmap&markers=color:red%7Clabel:S%7C"+latitude+","+longitude);
					// The connection is wrapped by Firebase Performance Monitoring so the request
					// is recorded as a network trace.
					URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
					InputStream input = connection.getInputStream();
					try {
						image = BitmapFactory.decodeStream(input);
					} finally {
						input.close();
					}

				try{
					OEValues temp = new OEValues();
					ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
					// The map is cached as a Base64 JPEG at quality 100 and written with status
					// SYNCED; any failure here is swallowed so the address lookup still runs.
					image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
					byte[] b = byteArrayBitmapStream.toByteArray();
					temp.put("location_image", Base64.encodeToString(b, Base64.DEFAULT));
					db(getActivity()).update(temp , _ObjectData.getInt("id"),OEDatabase.SYNC_STATUS.SYNCED);
				}catch (Exception e){

				}

					address = LocationTracker.fetchAddressUsingGoogleMap(latitude, longitude);
			} catch (Exception e) {
				// A failed download or address lookup shows an alert and returns "failed", which
				// leaves the image and fields unchanged.
				BaseFragment.ShowAlertDialog(context, "Set Location", "Failed to Set Location. Check if internet access is available.");
				return "failed";
			}
			return "success" ;
		}
		 
		@Override
        protected void onPostExecute(String result)
        {
			if(result.equalsIgnoreCase("success"))
			{
				locationimage.setImageBitmap(image);
				// street2 from the address goes into the "street2" control and the pincode into
				// "zip"; each of those controls must be registered or the cast call fails.
				String street = address.street1;
				String take = address.street2;
				String pin = address.pincode;
				String cit = address.city;
				((EditText)getControls().get("street")).setText(street);
				((EditText)getControls().get("street2")).setText(take);
				((EditText)getControls().get("city")).setText(cit);
				((EditText)getControls().get("zip")).setText(pin);
			}
		 	super.onPostExecute(result);
		}
	}
}

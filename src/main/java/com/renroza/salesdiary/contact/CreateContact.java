/*
 * Fragment with a form for a contact's name, mobile, email, job position, influencer flag and
 * photo, used both to create a new contact and to view and then edit an existing one. onCreateView
 * binds the views and registers a result listener on the main activity that passes gallery or
 * camera images through cropping and stores them as Base64 JPEG under "image". It also reads the
 * arguments to load a parent record and, in detail mode, fills the fields from an existing contact
 * and locks them. All values collect in the shared contactData map, which the save button writes
 * through ContactDB, or which waits while the button first unlocks the fields.
 */
package com.renroza.salesdiary.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.customer.CustomerDB;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.DrawerItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

public class CreateContact extends BaseFragment {
	EditText contactName;
	EditText contactMobile;
	EditText contactEmail;
	EditText jobPosition;
	CheckBox isInfluencer;
	ImageView contactPhoto;
	/**
	 * Last cropped photo; it is kept so it can be both displayed and compressed into contactData.
	 */
	Bitmap btm_image;
    private View mView;
    Button save;
    /**
     * Parent record loaded from the retailer, customer, project or influencer table according to
     * the "type" argument. It stays null when parent_id is absent, the type matches none of these
     * or the lookup throws, and then no parent_id is written.
     */
    OEDataRow partnerObj = null ;
    /**
     * True while the form is in read-only detail mode: it is set from the "detail_mode" argument
     * and cleared when Edit is pressed. While true, photo taps are ignored and the button unlocks
     * the fields instead of saving.
     */
    boolean editable = false ;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	mView = inflater.inflate(R.layout.create_contact, container, false);
    	contactPhoto = (ImageView) mView.findViewById(R.id.contactPhoto);
    	save = (Button) mView.findViewById(R.id.save);
    	contactName = (EditText) mView.findViewById(R.id.contactName);
    	contactMobile = (EditText) mView.findViewById(R.id.contactMobile);
    	contactEmail = (EditText) mView.findViewById(R.id.contactEmail);
    	jobPosition = (EditText) mView.findViewById(R.id.jobPosition);
    	isInfluencer = (CheckBox) mView.findViewById(R.id.isInfluencer);

		scope.main().setTitle(getTitle());
        setHasOptionsMenu(false);

		contactPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new photo can only be picked once the form is not locked.
				if(!editable)
				CameraHelper.selectImage(mContext);
			}
		});
        // Picker, camera and crop results arrive at the activity, so this listener drives the
        // chain: pick or capture, then crop, then store.
        scope.main().setResponseListener(new ResponseListener() {



            @Override
            public void ResultResponse(int requestCode, int resultCode, Intent data) {
                // Any result other than RESULT_OK, including a cancelled pick, ends in the
                // invalid-response toast.
                if (resultCode == Activity.RESULT_OK) {
                    // 9162: picked from gallery, 1: captured by camera, 69: cropped, 404: crop error
                    if (requestCode == Crop.REQUEST_PICK) {
                        // The gallery URI goes straight to cropping.
                        Uri sourceUri = data.getData();
                        CameraHelper.beginCrop(getActivity(), sourceUri, 1);
                    } else if (requestCode == 1) {
                        // The camera result is read from the local file temp.jpg rather than from
                        // the intent; if the file is missing, the capture is treated as failed.
                        File img = FileHelper.getLocalFile(mContext, "temp.jpg");
                        if (img.exists()) {
                            Uri sourceUri = Uri.fromFile(img);
                            CameraHelper.beginCrop(getActivity(), sourceUri, 1);
                        } else {
                            Toast.makeText(getActivity(), "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == UCrop.REQUEST_CROP) {
                        // The cropped bitmap is shown, re-encoded as JPEG at quality 80 and stored
                        // as Base64 so the next create or update carries it.
                        Bitmap bm = CameraHelper.handleCrop(data, 360);
                        btm_image = bm;
                        contactPhoto.setImageBitmap(btm_image);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        btm_image.compress(Bitmap.CompressFormat.JPEG, 80,
                                baos);
                        byte[] b = baos.toByteArray();
                        // This is written to contactData at once, so the photo is saved even
                        // though the save-time checks never look at it.
                        contactData.put("image",
                                Base64.encodeToString(b,
                                        Base64.DEFAULT));
                    } else if (requestCode == 404) {
                        Toast.makeText(getActivity(), "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                }
            }

        });
        // The arguments used are detail_mode, parent_id, type and id; without arguments the form
        // starts empty and unlocked.
        final Bundle bundle = getArguments();
        if(bundle != null) {
            editable = bundle.getBoolean("detail_mode");

            if (bundle.containsKey("parent_id")) {
                // The type string picks which table supplies the parent. A failed lookup is only
                // logged and toasted, so the contact can still be saved without a parent.
                if (bundle.getString("type").equalsIgnoreCase("retailer")) {
                    try {
                        RetailerDB db = new RetailerDB(getActivity());
                        partnerObj = db.select(bundle.getInt("parent_id"));

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Failed to Fetch Partner", Toast.LENGTH_SHORT).show();
                    }
                } else if (bundle.getString("type").equalsIgnoreCase("customer")) {
                    try {
                        CustomerDB db = new CustomerDB(getActivity());
                        partnerObj = db.select(bundle.getInt("parent_id"));

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Failed to Fetch Partner", Toast.LENGTH_SHORT).show();
                    }
                }
                else if (bundle.getString("type").equalsIgnoreCase("project")) {
                    try {
                        ProjectsDB db = new ProjectsDB(getActivity());
                        partnerObj = db.select(bundle.getInt("parent_id"));

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Failed to Fetch Partner", Toast.LENGTH_SHORT).show();
                    }
                }
                else if (bundle.getString("type").equalsIgnoreCase("influencer")) {
                    try {
                        InfluencersDB db = new InfluencersDB(getActivity());
                        partnerObj = db.select(bundle.getInt("parent_id"));

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Failed to Fetch Partner", Toast.LENGTH_SHORT).show();
                    }
                }

            } else {
                // A missing parent_id only warns; the rest of the form still works.
                Toast.makeText(getActivity(), "No Default Values are Initiated", Toast.LENGTH_SHORT).show();
                aLog.error("Retailer ID not passed in bundle");
            }
        }

        if( bundle != null) {
            if(bundle.getBoolean("detail_mode")) {
                try {
                    ContactDB db = new ContactDB(mContext);
                    // The existing contact is looked up by the "id" argument, which the update
                    // later reuses.
                    OEDataRow val = db.select(bundle.getInt("id"));

                    // Each field present in the row is filled and disabled; fields absent from the
                    // row stay empty.
                    if(val.hasField("name")){
                        contactName.setText(val.getString("name"));
                        contactName.setEnabled(false);


                    }
                    if(val.hasField("image")){
                        // The stored Base64 photo is decoded only for display and is not put back
                        // into contactData, so an update sends "image" only when a new photo was
                        // cropped.
                        Bitmap btm =Base64Helper.getBitmapImage(getActivity(),val.getString("image"));
                        contactPhoto.setImageBitmap(btm);
                    }
                    if(val.hasField("email")){
                        contactEmail.setText(val.getString("email"));
                        contactEmail.setEnabled(false);

                    }
                    if(val.hasField("function")){
                        jobPosition.setText(val.getString("function"));
                        jobPosition.setEnabled(false);

                    }
                    if(val.hasField("mobile")){
                        contactMobile.setText(val.getString("mobile"));
                        contactMobile.setEnabled(false);

                    }
                    if(val.hasField("isInfluencer")){

                        isInfluencer.setChecked(val.getBoolean("isInfluencer"));
                        isInfluencer.setEnabled(false);

                    }
                    // The label text matters: on save, the label "save" (any case) means create
                    // and any other label means update.
                    save.setText("Edit");

                } catch (Exception e) {
                    // If loading fails, only the stack trace is printed and the form keeps
                    // whatever was filled so far.
                    e.printStackTrace();
                }
            }

        }

        // Fixed values written with every contact: is_company, supplier and customer are false and
        // class_type is "b".
        contactData.put("is_company",false);
        // The type argument is copied only when it is present and non-empty.
        if(bundle != null && bundle.containsKey("type") && !bundle.getString("type").equalsIgnoreCase("")) {
            contactData.put("type", bundle.getString("type"));
        }
        contactData.put("supplier",false);
        contactData.put("customer",false);
        contactData.put("class_type","b");
        if(partnerObj != null) {
            // The parent's id is stored as a string taken from the loaded row.
            contactData.put("parent_id",partnerObj.getString("id"));
        }

        save.setOnClickListener(new View.OnClickListener() {

        public void onClick(View v) {
            // This local flag shadows the Button field, which is why the button is reached below
            // as CreateContact.this.save.
            boolean save = true;
            boolean hasMobile = true;
            if(!editable) {
                // Name and email are required, function is optional, and mobile is required only
                // for influencers. Example: name "A" with an empty email sets save to false and
                // shows the fill-all-fields toast.
                if (!contactName.getText().toString().equals("")
                        && !contactName.getText().equals(null)) {
                    contactData.put("name",
                            contactName.getText().toString());
                }else{save =false;}
                if (!contactEmail.getText().toString().equals("")
                        && !contactEmail.getText().equals(null)) {
                    contactData.put("email",
                            contactEmail.getText().toString());
                }else{save =false;}
                if (!jobPosition.getText().toString().equals("")
                        && !jobPosition.getText().equals(null)) {
                    contactData.put("function",
                            jobPosition.getText().toString());
                }
                if (!contactMobile.getText().toString().equals("")
                        && !contactMobile.getText().equals(null)) {
                    contactData.put("mobile",
                            contactMobile.getText().toString());
                }
                else{hasMobile =false;}

                // Mobile number is only required for influencers
                if(isInfluencer.isChecked()) {
                    contactData.put("isInfluencer", true);
                    if(!hasMobile){save =false; }
                }else{
                    contactData.put("isInfluencer",false);
                }
                if(save){
                    try {
                        // A new contact reaches here with its layout label; after Edit the label
                        // is "Update", so the same press goes to update with the bundle id.
                        if(CreateContact.this.save.getText().toString().equalsIgnoreCase("save")) {
                            ContactDB dbContact = new ContactDB(mContext);
                            dbContact.create(contactData);
                            // A successful write leaves the screen through the activity's back
                            // action.
                            new AppScope(mContext).main().onBackPressed();
                        }

                        else{
                            ContactDB dbContact = new ContactDB(mContext);
                            dbContact.update(contactData,bundle.getInt("id"));
                            new AppScope(mContext).main().onBackPressed();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Failed to save contact", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(mContext, "Please fill all fields before proceeding." , Toast.LENGTH_SHORT).show();
                }
            }else{
                // In detail mode the first press only unlocks the fields and photo and relabels
                // the button "Update", so the next press takes the update branch.
                editable = false;
                contactName.setEnabled(true);
                contactMobile.setEnabled(true);
                contactEmail.setEnabled(true);
                jobPosition.setEnabled(true);
                isInfluencer.setEnabled(true);
                CreateContact.this.save.setText("Update");
            }

        }
        });
        return mView;
    }

    /**
     * Created with the fragment, before onCreateView, and shared by the crop listener, the
     * argument handling and the save handler. Values put by an earlier failed save attempt remain
     * in it.
     */
    OEValues contactData = new OEValues();
    @Override
    public Object databaseHelper(Context mContext) throws Exception {
        // Gives the base fragment a ContactDB built for the given context.
        return new ContactDB(mContext);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // This screen adds no drawer entries.
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        // Fixed title, used for both creating and viewing.
        return "Create Contact" ;
    }
}

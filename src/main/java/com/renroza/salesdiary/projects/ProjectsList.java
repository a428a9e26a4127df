/*
 * Shows project records from ProjectsDB in a tabbed, searchable list, and can limit the list to
 * projects linked to one parent entity. onCreateView builds the view once. It reads the arguments
 * bundle to pick which button bar is shown and to get retailer_id. LoadData calls fetchData: when
 * opened from a retailer or project with a parent_id, it loads only the projects linked to that
 * parent through ParentChildRelDB; otherwise it loads every project. Each row is drawn by
 * CreateListItemView. The tag button writes new parent-child links and then syncs. The Sync menu
 * button and sync broadcasts both end in RefreshPage. retailer_id and projectsRows are shared by
 * view setup, loading and tagging.
 */
package com.renroza.salesdiary.projects;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.addressbook.AddressBookPopup;
import com.renroza.salesdiary.base.BaseListCallBack;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.influencer.ParentChildRelDB;
import com.renroza.salesdiary.lead.LeadCreateStage1;
import com.renroza.salesdiary.main.ModulesConfig;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.DrawerItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class ProjectsList extends BaseTabLayoutFragment {
    public static final String TAG = "ProjectsList";
    /**
     * Two button bars: the bottom one is the default and the top one is used when called_from is
     * "retailer"; onCreateView shows exactly one of them.
     */
    CardView button_layout_cardview, button_layout_cardview_top;
    Bundle bundle;
    Button addNew,tagExistingInfluencer,addInfluencerLead;
    /**
     * Rows from the latest LoadData; null until the first load, and passed to the tag popup.
     */
    List<OEDataRow> projectsRows;
    /**
     * Set by fetchData to the projects not linked to the current parent, in the same query form as
     * the linked list.
     */
    List<OEDataRow> untaggedInfluencers = new ArrayList<OEDataRow>();
    /**
     * Parent entity id taken from the "parent_id" argument; 0 means no parent, and the tag handler
     * writes links only when it is above 0.
     */
    int retailer_id = 0;
    public static int UpdatedRecords;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            bundle=getArguments();
            // The view is built once and reused, so listeners, visibility and the back handler are
            // set only on the first call.
            if (mView == null) {

               // These flags are set before super.onCreateView builds the tab layout.
               ShowAlldataInSeperateTab(true);
                EnableAsyncPageLoad(true);
                mView = super.onCreateView(inflater, container, savedInstanceState);

                button_layout_cardview = mView.findViewById(R.id.button_layout_cardview);
                button_layout_cardview_top = mView.findViewById(R.id.button_layout_cardview_top);
                 tagExistingInfluencer = mView.findViewById(R.id.tagExistingInfluencer);
                 addInfluencerLead = mView.findViewById(R.id.addInfluencerLead);
                tagExistingInfluencer.setText("Tag Projects");
                addInfluencerLead.setText("Add Projects Lead");
                // A present called_from must hold a string, because equalsIgnoreCase is called on
                // it; "Retailer" and "retailer" both match.
                if(bundle!=null && bundle.containsKey("called_from") && bundle.getString("called_from").equalsIgnoreCase("retailer"))
                {
                    button_layout_cardview.setVisibility(View.GONE);
                    button_layout_cardview_top.setVisibility(View.VISIBLE);
                }
                else
                {
                    button_layout_cardview.setVisibility(View.VISIBLE);
                    button_layout_cardview_top.setVisibility(View.GONE);
                }

                if(bundle!=null && bundle.containsKey("parent_id"))
                    retailer_id = bundle.getInt("parent_id");
                addNew = (Button) mView.findViewById(R.id.addNew);
                // This runs after the visibility choice above and hides the bottom bar whenever
                // the feature is installed, even if it was just made visible; the top bar is not
                // touched.
                if(ModulesConfig.IsInstalled("feature_entity_create_from_lead",mContext))
                    button_layout_cardview.setVisibility(View.GONE);
                addNew.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppScope appScope = new AppScope(mContext);
                        appScope.main().startChildFragment(new ProjectsCreateStage1(), null, false);
                    }
                });
                setHasOptionsMenu(true);
                setFragmentTitle();
                if (mSearcListView == null)
                    mSearcListView = mView.findViewById(R.id.search_Listview);
                mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        // Position is looked up in mFilteredDataList, so after a search the click
                        // opens the row that is shown, not the row at that index in the full list.
                        onListViewItemClicked(mFilteredDataList.get(position));
                    }
                });
                // The first back press closes an open search. With no arguments it clears this
                // handler and goes home; with arguments it clears the handler and defers to the
                // activity's back handling.
                scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (IsSearchVisible() != View.GONE)
                            hideOffScreenSearchLayout();
                        else {
                            if(bundle==null)
                            {
                                scope.main().setOnBackPressed(null, null);
                                scope.main().startHomeFragment();
                            }
                            else {
                                scope.main().setOnBackPressed(null, null);
                                scope.main().onBackPressed();
                            }
                        }

                    }
                }, requireActivity());
                SetAditionalMenuButton();
                tagExistingInfluencer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Opens the address book picker for "project" records in "tag" mode
                            // and passes the loaded projectsRows; the picked rows come back in
                            // onCreateCallBack.
                            AddressBookPopup.getInstance(mContext).show("","project",true,
                                    true, true,
                                    "tag", projectsRows, new BaseListCallBack() {
                                        @Override
                                        public void onCreateCallBack(List<OEDataRow> items, Bundle args) {
                                            ShowAlertDialog(mContext, "Add Projects?", "Are you sure you want to add the selected projects to this entity?", "Yes", new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlert) {
                                                    try {
                                                        if (items.size() > 0) {
                                                            for (OEDataRow row : items) {
                                                                // With retailer_id 0 the loop writes no links, but
                                                                // the sync and refresh below still run.
                                                                if(retailer_id>0) {
                                                                    OEValues parentChildRelVals = new OEValues();
                                                                    // The child id comes from "id" when present, else
                                                                    // from "partner_id".
                                                                    if (row.hasField("id"))
                                                                        parentChildRelVals.put("child_id", row.getInt("id"));
                                                                    else if (row.hasField("partner_id"))
                                                                        parentChildRelVals.put("child_id", row.getInt("partner_id"));
                                                                    parentChildRelVals.put("parent_id", retailer_id);
                                                                    parentChildRelVals.put("partner_type", "project");

                                                                    // Checks for an existing link first. Example: parent
                                                                    // 12 and picked id 40 query "parent_id = 12 and
                                                                    // child_id = 40"; a link is created only when that
                                                                    // returns no rows, so picking the same project twice
                                                                    // makes one link.
                                                                    List<OEDataRow> parentProductRel = new ParentChildRelDB(mContext).selectRaw("parent_id = " + retailer_id + " and child_id = " + parentChildRelVals.getInt("child_id"));
                                                                    if (parentProductRel.size() == 0)
                                                                        new ParentChildRelDB(mContext).create(parentChildRelVals);
                                                                }
                                                            }
                                                            // The confirm dialog is dismissed before the sync
                                                            // starts.
                                                            sweetAlert.dismiss();

                                                            // The first callable pushes the new links with a
                                                            // full ParentChildRelDB sync; the second shows the
                                                            // toast and reloads the page so the new projects
                                                            // appear.
                                                            PerformAsyncTask(mContext, "Syncing Projects", new Callable<String>() {
                                                                @Override
                                                                public String call() throws Exception {
                                                                    new ParentChildRelDB(mContext).PerformFullSync();
                                                                    return null;
                                                                }
                                                            }, new Callable<String>() {
                                                                @Override
                                                                public String call() throws Exception {
                                                                    Toast.makeText(mContext, "Linked Projects to the " + LabelConfigModel.Retailer + ".", Toast.LENGTH_SHORT).show();
                                                                    RefreshPage();
                                                                    return null;
                                                                }
                                                            });

                                                        } else {
                                                            // Confirming with nothing picked shows only this
                                                            // toast; no sync runs.
                                                            Toast.makeText(mContext, "No Projects selected.", Toast.LENGTH_SHORT).show();
                                                        }

                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                        ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
                                                    }
                                                }
                                            }, "No", new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlert) {
                                                    sweetAlert.dismiss();
                                                }
                                            });
                                        }

                                    });
                        } catch (Exception e) {
                            // A failure while opening the popup is rethrown unchecked from the
                            // click handler instead of being shown in a dialog.
                            throw new RuntimeException(e);
                        }
                    }
                });
                addInfluencerLead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A copy goes to the lead screen, so this fragment's own called_from, read
                        // by fetchData and the back handler, stays as it was.
                        Bundle extras = bundle != null ? new Bundle(bundle) : new Bundle();
                        // Only the copy is changed, so the lead screen sees "project_list".
                        extras.putString("called_from","project_list");
                        AppScope appScope = new AppScope(mContext);
                        appScope.main().startChildFragment(new LeadCreateStage1(), extras, false);
                    }
                });
            }
        } catch (Exception ex) {
            // Any setup failure shows this dialog; mView is returned in whatever state it reached,
            // and may be null.
            ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }
        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup container) {
        // Provides the tab layout whose button bars and buttons onCreateView finds by id.
        return inflater.inflate(R.layout.influencer_tablayout, container, false);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        menu.findItem(R.id.menu_base_tab_fragment_search).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search matches the name, code and mobile columns.
                showOffscreenSearchLayout("Name, Code or Phone", Arrays.asList("name", "code", "mobile"));
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public String setFragmentTitle() {
        return "Projects";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The base fragment gets ProjectsDB as its data helper.
        return new ProjectsDB(context);

    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // This fragment adds no drawer entries.
        return new ArrayList<>();


    }

    @Override
    public void LoadData() throws Exception {
        // The rows are kept in projectsRows so that a later tag popup receives the same list that
        // is on screen.
        projectsRows = fetchData(bundle);
        setDataList(projectsRows);
    }


    @Override
    public View CreateListItemView(View convertView, OEDataRow row) {
        try {


            ViewHolder holder;
            // A new view gets a new holder stored as its tag; a recycled view gives back its
            // holder.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.influencer_list_item, null);
                holder = new ViewHolder();

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The child views are looked up again on every bind, so the holder always points into
            // the current convertView.
            holder.influencerName = convertView.findViewById(R.id.influencerName);
            holder.phoneNumber = convertView.findViewById(R.id.phoneNumber);
            holder.address = convertView.findViewById(R.id.address);
            holder.influencerType = convertView.findViewById(R.id.influencerType);
            holder.influencerImage = convertView.findViewById(R.id.influencerImage);
            holder.unsynced = convertView.findViewById(R.id.unsynced);
            // A negative id shows the unsynced marker; id 0 or above hides it.
            if (row.getInt("id") < 0)
                holder.unsynced.setVisibility(View.VISIBLE);
            else
                holder.unsynced.setVisibility(View.GONE);


            holder.influencerName.setText(row.getString("name"));
            holder.phoneNumber.setText(row.getString("phone"));
            holder.address.setText(row.getString("street"));
            // The type label is the "name" of the record that the retailer_type many-to-one field
            // points to.
            holder.influencerType.setText(row.getM2ORecord("retailer_type").browse().getString("name"));

            if (row.hasField("image_local_path")) {
                // The path is relative to the app's "salesdiary" external files folder; for
                // example "img/p1.jpg" resolves to that folder plus "/img/p1.jpg".
                File imgFile = new File(mContext.getExternalFilesDir("salesdiary") + "/" + row.getString("image_local_path"));
                if (imgFile.exists()) {
                    // The whole file is decoded at full size into a bitmap.
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    holder.influencerImage.setImageBitmap(myBitmap);
                } else
                    holder.influencerImage.setImageResource(R.drawable.ic_orange_user);
            } else
                holder.influencerImage.setImageResource(R.drawable.ic_orange_user);


        } catch (Exception ex) {
            // On any error the row keeps whatever it was already showing, and the view is still
            // returned.
            ex.printStackTrace();
            ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }
        return convertView;
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) {
        Bundle args = new Bundle();
        // The details screen gets only the row id.
        args.putInt("id", row.getInt("id"));
        AppScope appScope = new AppScope(mContext);
        appScope.main().startChildFragment(new ProjectDetails(), args, true);
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            // Runs when a sync finishes; a failed reload shows a short toast instead.
            RefreshPage();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Failed to refresh influencer list !!", Toast.LENGTH_SHORT).show();
        }
    }

    //fetch projects; only those linked to the parent when opened from a retailer or project
    private List<OEDataRow> fetchData(Bundle bundle) throws Exception {
        List<OEDataRow> InfluencerList = new ArrayList<>();
        // Fills retailer_id from the arguments when it is still 0, so loading also works if
        // onCreateView has not set it.
        if(retailer_id==0)
        {
            if(bundle!=null && bundle.containsKey("parent_id"))
                retailer_id = bundle.getInt("parent_id");
        }
        // Both keys must be present and called_from must be "retailer" or "project", ignoring
        // case; any other case loads every project.
        if (bundle != null && bundle.containsKey("parent_id") && bundle.containsKey("called_from") &&
                (bundle.getString("called_from").equalsIgnoreCase("retailer") || bundle.getString("called_from").equalsIgnoreCase("project"))) {
            List<Integer> childIds = new ArrayList<>();
            List<OEDataRow> childRows = new ParentChildRelDB(mContext).selectRaw("parent_id = "+retailer_id);
            if(childRows.size()>0)
            {
                for(OEDataRow row:childRows){
                    childIds.add(row.getInt("child_id"));
                }
            }
            // The list string "[3, 7]" has its brackets removed and becomes "id in (3, 7)"; with
            // no links it becomes "id in ()".
            InfluencerList = new ProjectsDB(mContext).selectRaw("partner_type = 'project' and id in (" +childIds.toString().replace("[","").replace("]","")+")");
            // Same id list as above, negated, to get the projects not yet linked to this parent.
            untaggedInfluencers = new ProjectsDB(mContext).selectRaw("partner_type = 'project' and id not in (" +childIds.toString().replace("[","").replace("]","")+")");

        } else
            InfluencerList = new ProjectsDB(mContext).select();
        // The group column is resolved only once, from GetGroupKey, and kept for later loads.
        if (GroupColumn == null) {
            GroupColumn = new ProjectsDB(mContext).getModelColumn(GetGroupKey());
        }
        return InfluencerList;
    }

    /**
     * Its fields match the ids in influencer_list_item and are set on each bind.
     */
    public class ViewHolder {
        public TextView influencerName, address, phoneNumber, influencerType;
        public ImageView unsynced, influencerImage;
    }

    public void SetAditionalMenuButton() {
        // The menu fragment is set up before any buttons are added.
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // Runs a full ProjectsDB sync and then reloads the list.
                    PerformAsyncTask(getActivity(), "Syncing Projects . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            ProjectsDB db = new ProjectsDB(mContext);
                            db.PerformFullSync();
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            RefreshPage();
                            return null;
                        }
                    });

                } catch (Exception ex) {
                    aLog.error(ex);
                }
                // This is outside the try, so the menu closes even if starting the sync throws.
                closeMenuFragment();
            }
        });


        AddMenuButton("Filter", R.drawable.ic_if_filter_1608702, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // If showSearchView throws, the menu is left open and the error is only
                    // printed.
                    showSearchView();
                    closeMenuFragment();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}

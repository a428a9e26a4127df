/*
 * Lists influencers in a tab layout, in one of two modes chosen from the argument bundle. If
 * called_from is retailer, project or supplier and a parent_id is given, only influencers linked
 * to that parent through ParentChildRelDB rows are listed, and a top button bar lets the user tag
 * more influencers. Otherwise every InfluencersDB row is listed under a bottom bar that starts
 * lead or influencer creation. Tagging turns the popup's selected rows into parent/child relation
 * records and skips pairs that already exist. It then runs a full relation sync as an async task
 * and refreshes the page. LoadData stores the fetched rows both as the displayed list and in
 * influencerRows, which the tag popup receives, and tapping a row opens InfluencerDetails with
 * that row's id.
 */
package com.renroza.salesdiary.influencer;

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
import android.widget.LinearLayout;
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

public class InfluencerList extends BaseTabLayoutFragment {
    public static final String TAG = "InfluencerList";
    public static int UpdatedRecords = 0;
    /**
     * Id of the parent entity from "parent_id". 0 means no parent, and in that case tagging writes
     * no relation rows.
     */
    int retailer_id = 0;
    /**
     * The rows from the most recent LoadData, passed to the tag popup as the current influencers.
     */
    List<OEDataRow> influencerRows = new ArrayList<OEDataRow>();
    /**
     * In linked mode, the influencers that are not linked to the parent; fetchData assigns it only
     * in that mode.
     */
    List<OEDataRow> untaggedInfluencers = new ArrayList<OEDataRow>();
    List<Integer> influencersForTagging = new ArrayList<Integer>();
    CardView button_layout_cardview, button_layout_cardview_top;
    Button tagExistingInfluencer, addInfluencerLead, addNew;
    /**
     * The fragment arguments, read again on each onCreateView; the back handler uses null to mean
     * the screen was opened without arguments.
     */
    Bundle bundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            this.bundle = getArguments();
            // The view is built once and kept; later onCreateView calls return the existing mView,
            // so the listeners and the back handler are registered only the first time.
            if (mView == null) {
                // These base-class options are set before super.onCreateView builds the tab
                // layout.
                ShowAlldataInSeperateTab(true);
                EnableAsyncPageLoad(true);
                mView = super.onCreateView(inflater, container, savedInstanceState);
                button_layout_cardview = mView.findViewById(R.id.button_layout_cardview);
                tagExistingInfluencer = mView.findViewById(R.id.tagExistingInfluencer);
                addInfluencerLead = mView.findViewById(R.id.addInfluencerLead);
                button_layout_cardview_top = mView.findViewById(R.id.button_layout_cardview_top);
                // The called_from match ignores case. In linked mode the top bar replaces the
                // bottom bar.
                if (bundle != null && bundle.containsKey("called_from") && (bundle.getString("called_from").equalsIgnoreCase("retailer") || bundle.getString("called_from").equalsIgnoreCase("project") ||
                        bundle.getString("called_from").equalsIgnoreCase("supplier"))) {
                    button_layout_cardview.setVisibility(View.GONE);
                    button_layout_cardview_top.setVisibility(View.VISIBLE);
                } else {
                    button_layout_cardview.setVisibility(View.VISIBLE);
                    button_layout_cardview_top.setVisibility(View.GONE);
                }

                if (bundle != null && bundle.containsKey("parent_id")) {
                    retailer_id = bundle.getInt("parent_id");
                }

                tagExistingInfluencer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The popup receives the rows shown now and reports the user's
                            // selection through onCreateCallBack, which asks for confirmation
                            // before writing anything.
                            AddressBookPopup.getInstance(mContext).show("", "influencer", true, true, true, "tag", influencerRows, new BaseListCallBack() {
                                @Override
                                public void onCreateCallBack(List<OEDataRow> items, Bundle extras) {
                                    BaseFragment.ShowAlertDialog(mContext,
                                            "Add Influencers?", "Are you sure you want to add the selected influencers to this entity?",
                                            "Yes", new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    try {
                                                        if (items.size() > 0) {
                                                            for (OEDataRow item : items) {
                                                                // With retailer_id 0 the loop writes nothing, but
                                                                // the dialog is still dismissed and the sync and
                                                                // toast below still run.
                                                                if (retailer_id > 0) {
                                                                    OEValues values = new OEValues();
                                                                    // The child id comes from "id", and from
                                                                    // "partner_id" when the selected row has no id
                                                                    // field.
                                                                    if (item.hasField("id")) {
                                                                        values.put("child_id", item.getInt("id"));
                                                                    } else {
                                                                        if (item.hasField("partner_id")) {
                                                                            values.put("child_id", item.getInt("partner_id"));
                                                                        }
                                                                    }
                                                                    values.put("parent_id", retailer_id);
                                                                    values.put("partner_type", "influencer");

                                                                    // Guards against a second link for the same pair,
                                                                    // for example "parent_id = 12 and child_id = 40" for
                                                                    // retailer 12 and influencer 40. A relation is
                                                                    // created only if that query returns no rows.
                                                                    List<OEDataRow> duplicateRel = new ParentChildRelDB(mContext).selectRaw("parent_id = " + retailer_id + " and child_id = " + values.getInt("child_id"));
                                                                    if (duplicateRel.size() == 0) {
                                                                        new ParentChildRelDB(mContext).create(values);
                                                                    }
                                                                }
                                                            }
                                                            sweetAlertDialog.dismiss();
                                                            // The first callable does the sync work; the second
                                                            // shows the confirmation toast and reloads the list
                                                            // so the newly linked influencers appear.
                                                            PerformAsyncTask(mContext, "Syncing Influencers", new Callable<String>() {
                                                                @Override
                                                                public String call() throws Exception {
                                                                    new ParentChildRelDB(mContext).PerformFullSync();
                                                                    return null;
                                                                }
                                                            }, new Callable<String>() {
                                                                @Override
                                                                public String call() throws Exception {
                                                                    Toast.makeText(mContext, "Linked Influencers to the " + LabelConfigModel.Retailer + ".", Toast.LENGTH_SHORT).show();
                                                                    RefreshPage();
                                                                    return null;
                                                                }
                                                            });
                                                        } else {
                                                            Toast.makeText(mContext, "No Influencers selected.", Toast.LENGTH_SHORT).show();
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();

                                                    }
                                                }
                                            }, "No", new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    sweetAlertDialog.dismiss();
                                                }
                                            });
                                }
                            });
                        } catch (Exception e) {
                            // Any failure while opening the popup is rethrown unchecked from the
                            // click handler.
                            throw new RuntimeException(e);
                        }
                    }
                });

                addInfluencerLead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Copying the arguments lets called_from be overwritten for the lead
                        // screen without changing this fragment's own bundle, while parent_id and
                        // the other extras are carried along.
                        Bundle extras = bundle != null ? new Bundle(bundle) : new Bundle();
                        extras.putString("called_from", "influencer_list");
                        new AppScope(mContext).main().startChildFragment(new LeadCreateStage1(), extras, false);
                    }
                });

                addNew = mView.findViewById(R.id.addNew);

                // With this module installed the bottom bar is hidden as well, so in unlinked mode
                // neither button bar is shown.
                if (ModulesConfig.IsInstalled("feature_entity_create_from_lead", mContext)) {
                    button_layout_cardview.setVisibility(View.GONE);
                }

                addNew.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The new-influencer flow starts with no extras, so no parent link is
                        // passed to it.
                        new AppScope(mContext).main().startChildFragment(new InfluencerCreateStage1(), null, false);
                    }
                });

                setHasOptionsMenu(true);
                setFragmentTitle();


                if (mSearcListView == null) {
                    mSearcListView = (ListView) mView.findViewById(R.id.search_Listview);
                }

                mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The position is looked up in mFilteredDataList, the base class's
                        // filtered list, rather than in influencerRows.
                        OEDataRow item = mFilteredDataList.get(i);
                        onListViewItemClicked(item);
                    }
                });
                this.scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {

                        // A first back press closes an open search layout. After that, the handler
                        // unregisters itself and goes to the home screen when there were no
                        // arguments, or passes the press back to the activity otherwise.
                        if (IsSearchVisible() != View.GONE) {
                            hideOffScreenSearchLayout();
                        } else {
                            if (bundle == null) {
                                scope.main().setOnBackPressed(null, null);
                                scope.main().startHomeFragment();
                            } else {
                                scope.main().setOnBackPressed(null, null);
                                scope.main().onBackPressed();

                            }
                        }
                    }
                }, requireActivity());
                SetAditionalMenuButton();
            }
        } catch (Exception e) {
            // A failure during setup shows a generic alert; mView is returned as it stands, which
            // may be null if the base view was not created.
            ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }
        return mView;
    }

    @Override
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.influencer_tablayout, container, false);
    }

    public InfluencerList() {

    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        menu.findItem(R.id.menu_base_tab_fragment_search).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar search matches name, code and mobile, while the menu's Search button
                // uses name and default_code.
                showOffscreenSearchLayout("Name, Code or Phone", Arrays.asList("name", "code", "mobile"));

            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void SetAditionalMenuButton() {

        this.initMenuFragment();

        AddMenuButton("Search", R.drawable.ic_search_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {

                    showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "default_code"));
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // A full influencer sync runs as an async task and is followed by a page
                    // refresh. closeMenuFragment below runs straight away rather than waiting for
                    // the sync.
                    PerformAsyncTask(getActivity(), "Syncing Influencers . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            new InfluencersDB(mContext).PerformFullSync();
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            RefreshPage();
                            return null;
                        }
                    });
                } catch (Exception e) {
                    aLog.error(e);
                }
                closeMenuFragment();
            }
        });


        AddMenuButton("Filter", R.drawable.ic_if_filter_1608702, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {

                    showSearchView();
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The base class gets its InfluencersDB instance from here.
        return new InfluencersDB(context);
    }

    public List<DrawerItem> drawerMenus(Context context) {
        return new ArrayList<>();
    }


    @Override
    public void LoadData() throws Exception {
        // The assignment inside the call keeps influencerRows equal to the list being displayed.
        setDataList(influencerRows = fetchData(bundle));
    }

    @Override
    public View CreateListItemView(View convertView, OEDataRow row) {
        ViewHolder item;
        View mView = convertView;
        try {
            // Views are inflated only when there is none to recycle, and the holder travels in the
            // view's tag. The child views are still looked up by id on every bind.
            if (mView == null) {
                LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mView = mInflater.inflate(R.layout.influencer_list_item, null);
                item = new ViewHolder();
                mView.setTag(item);
            } else {
                item = (ViewHolder) mView.getTag();
            }

            item.influencerName = (TextView) mView.findViewById(R.id.influencerName);
            item.phoneNumber = (TextView) mView.findViewById(R.id.phoneNumber);
            item.address = (TextView) mView.findViewById(R.id.address);
            item.influencerType = (TextView) mView.findViewById(R.id.influencerType);
            item.influencerImage = mView.findViewById(R.id.influencerImage);
            item.layoutStatus = mView.findViewById(R.id.layoutStatus);
            item.tvStatus = mView.findViewById(R.id.tvStatus);
            item.note_txv = mView.findViewById(R.id.note_txv);


            item.influencerName.setText(row.getString("name"));
            // The phone number falls back from "phone" to "mobile" and then to the text "NA".
            if (row.hasField("phone")) {
                item.phoneNumber.setText(row.getString("phone"));
            } else if (row.hasField("mobile")) {
                item.phoneNumber.setText(row.getString("mobile"));
            } else {
                item.phoneNumber.setText("NA");
            }
            item.address.setText(row.getString("street"));
            item.unsynced = (ImageView) mView.findViewById(R.id.unsynced);
            // Rows with a negative id are treated as not yet synced and get the unsynced icon.
            if (row.getInt("id") < 0) {
                item.unsynced.setVisibility(View.VISIBLE);
            } else {
                item.unsynced.setVisibility(View.GONE);
            }
            if (row.hasField("retailer_type")) {
                // retailer_type is a many-to-one link, so the related record is browsed to read
                // its name.
                item.influencerType.setText(row.getM2ORecord("retailer_type").browse().getString("name"));
            } else {
                item.influencerType.setText("Not Set");
            }
            if (row.hasField("image_local_path")) {
                // The image is looked up under the app's external "salesdiary" files folder by the
                // row's relative path. The default user icon is shown when the field or the file
                // is missing.
                File imageFile = new File(mContext.getExternalFilesDir("salesdiary") + "/" + row.getString("image_local_path"));
                if (imageFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    item.influencerImage.setImageBitmap(bitmap);
                } else {
                    item.influencerImage.setImageResource(R.drawable.ic_orange_user);
                }
            } else {
                item.influencerImage.setImageResource(R.drawable.ic_orange_user);
            }
            // The badge is hidden first so a recycled view does not keep an earlier row's badge.
            // It is shown only for Suspended, Inactive, Degrowth or New, matched without regard to
            // case, and any other value leaves it hidden.
            item.layoutStatus.setVisibility(View.GONE);
            if (row.hasField("status")) {
                if (!row.getString("status").equalsIgnoreCase("")) {
                    if (row.getString("status").equalsIgnoreCase("Suspended")) {
                        item.tvStatus.setBackground(mContext.getDrawable(R.drawable.rounded_corner_red));
                        item.tvStatus.setText("Suspended");
                        item.note_txv.setText("Reason : Suspended By Admin");
                        item.layoutStatus.setVisibility(View.VISIBLE);
                    } else if (row.getString("status").equalsIgnoreCase("Inactive")) {
                        item.tvStatus.setBackground(mContext.getDrawable(R.drawable.rounded_corner_red));
                        item.tvStatus.setText("Inactive");
                        item.note_txv.setText("");
                        item.layoutStatus.setVisibility(View.VISIBLE);
                    } else if (row.getString("status").equalsIgnoreCase("Degrowth")) {
                        item.tvStatus.setBackground(mContext.getDrawable(R.drawable.round_corner_orange));
                        item.tvStatus.setText("Degrowth");
                        item.note_txv.setText("");
                        item.layoutStatus.setVisibility(View.VISIBLE);
                    } else if (row.getString("status").equalsIgnoreCase("New")) {
                        item.tvStatus.setBackground(mContext.getDrawable(R.drawable.rounded_corner_green));
                        item.tvStatus.setText("New");
                        item.note_txv.setText("");
                        item.layoutStatus.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while binding one row shows the alert, and the view is still returned.
            ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }
        return mView;
    }


    public void onListViewItemClicked(OEDataRow row) {
        Bundle extras = new Bundle();
        extras.putInt("id", row.getInt("id"));
        new AppScope(mContext).main().startChildFragment(new InfluencerDetails(), extras, false);
    }


    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            // The list is reloaded when a sync finishes; if the reload fails, a toast reports it.
            RefreshPage();
        } catch (Exception exception) {
            Toast.makeText(getActivity(), "Failed to refresh influencer list !!", Toast.LENGTH_SHORT).show();
        }
    }

    public class ViewHolder {
        public TextView influencerName;
        public TextView phoneNumber;
        public TextView address;
        public TextView influencerType;

        public ImageView influencerImage;
        public LinearLayout layoutStatus;
        public TextView tvStatus;
        public TextView note_txv;
        public ImageView unsynced;

    }

    private List<OEDataRow> fetchData(Bundle extras) throws Exception {
        List<OEDataRow> rows = new ArrayList<OEDataRow>();
        // retailer_id is taken from the extras only if onCreateView has not already set it.
        if (retailer_id == 0 && extras != null && extras.containsKey("parent_id")) {
            retailer_id = extras.getInt("parent_id");
        }
        if (extras != null && extras.containsKey("parent_id") && extras.containsKey("called_from") && (extras.getString("called_from").equalsIgnoreCase("retailer") || extras.getString("called_from").equalsIgnoreCase("project") ||
                extras.getString("called_from").equalsIgnoreCase("supplier"))) {
            List<Integer> influencerIds = new ArrayList<Integer>();

            // The relation rows for the parent give the linked ids. The list text "[3, 7]" has its
            // brackets removed, so the filter becomes "id in (3, 7)".
            List<OEDataRow> relations = new ParentChildRelDB(mContext).selectRaw("parent_id = " + retailer_id);
            if (relations.size() > 0) {
                for (OEDataRow relation : relations) {
                    influencerIds.add(relation.getInt("child_id"));
                }
            }
            rows = new InfluencersDB(mContext).selectRaw("partner_type = 'influencer' and id in (" + influencerIds.toString().replace("[", "").replace("]", "") + ")");
            // The same id list with "not in" gives the influencers that are not yet linked to this
            // parent.
            untaggedInfluencers = new InfluencersDB(mContext).selectRaw("partner_type = 'influencer' and id not in (" + influencerIds.toString().replace("[", "").replace("]", "") + ")");
        } else {
            // Outside linked mode every InfluencersDB row is selected, with no partner_type
            // filter.
            rows = new InfluencersDB(mContext).select();
        }
        // The grouping column is looked up only once, on the first load.
        if (GroupColumn == null) {
            GroupColumn = new InfluencersDB(mContext).getModelColumn(GetGroupKey());
        }
        return rows;

    }

    @Override
    public String setFragmentTitle() {
        return "Influencers";
    }
}

/*
 * Builds and shows a full-screen popup for picking partners from the local database: retailers,
 * suppliers, projects, influencers, contacts, users and leads. A second popup searches the server
 * for partners by name, code, mobile and tax ids. show() builds one SQL UNION from the entity
 * filter, reads the rows into originalList, gives them to an AddressBookAdapter and narrows the
 * list as the user types. Chosen rows reach the caller through BaseListCallBack.onCreateCallBack,
 * together with a Bundle holding user_id. One shared instance is reused, and the static popupShown
 * flag blocks a second show() until the open popup is dismissed. The advanced search opens only
 * after the address book is dismissed, and it dims the main frame while it is open.
 */
package com.renroza.salesdiary.addressbook;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListCallBack;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooSyncResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the views and row lists of the popup that is currently built. Every show() call overwrites
 * them, so only one address book can be active at a time.
 */
public class AddressBookPopup {

    /**
     * Recreated on every show(). Listeners call dismiss on it, which also runs the dismiss
     * listener that clears popupShown.
     */
    public PopupWindow addressBookPopupWindow;
    /**
     * Static guard for the address book only. show() sets it just before posting the popup, and
     * the popup's dismiss listener clears it. The advanced search popup never touches it.
     */
    public static boolean popupShown = false;
    /**
     * The shared instance returned by getInstance. It is created on the first call and reused
     * after that.
     */
    static AddressBookPopup singleInstance = null;
    Context mContext;
    EditText search;
    ExpandableListView contactsListView;
    View mView;
    /**
     * Every row the SQL query returned for the current show() call. The search box filters against
     * this list and never changes it.
     */
    List<OEDataRow> originalList = new ArrayList<OEDataRow>();
    /**
     * The rows the adapter is showing. It is the same list object as originalList until the search
     * text reaches three characters. From then on, each keystroke builds a new list.
     */
    List<OEDataRow> filteredList = new ArrayList<OEDataRow>();
    Button submit, searchMore;
    /**
     * Rows that were already chosen when show() was called. In tag mode their ids are left out of
     * the query. The advanced search appends to this same list object when mode is not tag.
     */
    List<OEDataRow> selectedIds = new ArrayList<OEDataRow>();
    public TextView heading;
    LinearLayout userSelectLayout;
    ModifiedSearchableSpinner userSelect;
    /**
     * If non-null when the address book is dismissed, it is called once, any exception it throws
     * is printed, and then it is cleared.
     */
    private Callable<String> onDismissAction = null;
    /**
     * Id of the team member picked in the visit-plan spinner. Every callback sends it as the
     * user_id entry of its Bundle. It stays 0 unless the spinner reports a selection.
     */
    private int selectedUserID = 0;

    /**
     * Private so that instances come only from getInstance.
     */
    private AddressBookPopup(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * The instance is created only once. It takes the context passed on each call.
     */
    public static AddressBookPopup getInstance(Context mContext) {
        // Lazy creation that is not synchronized. It relies on being called from the UI thread.
        if (singleInstance == null) {
            singleInstance = new AddressBookPopup(mContext);
        }
        // The stored context is replaced on every call. Inflation, toasts and database helpers
        // therefore use the context of the latest caller, not the one that created the instance.
        singleInstance.mContext = mContext;
        return singleInstance;
    }

    // entityFilter - decides which entity types are loaded.
    // includeContacts - decides if Contacts are added to the search.
    // includeUsers - decides if Users are added to the search.
    // includeLeads - decides if Leads are added to the search.
    public void show(final String callerType, final String entityFilter
            , final boolean includeContacts, final boolean includeUsers, final boolean includeLeads,
                     final String mode, List<OEDataRow> ids, final BaseListCallBack listCallBack) throws Exception {

        // Resolves the MainActivity up front. The popup is later anchored to its drawer layout.
        final MainActivity main = new AppScope(this.mContext).main();
        // A second show() while the address book is still open only shows a toast and returns.
        // Nothing is inflated or queried in that case.
        if (popupShown) {
            Toast.makeText(this.mContext, "Oops!! Kindly exit and restart the application!!!"
                    , Toast.LENGTH_SHORT).show();
            return;
        }
        // Both lists are reset before the query runs. Rows from an earlier show() can never leak
        // into this one, even if the query returns nothing.
        originalList = new ArrayList<OEDataRow>();
        filteredList = new ArrayList<OEDataRow>();

        // Takes the first company row. Its partner_id is used below to keep the company's own
        // partner out of the supplier rows. The call runs before any view is built, so if it
        // throws, show() exits through its throws clause with nothing displayed.
        OEDataRow inf = new ResCompanyDB(this.mContext).select().get(0);
        // A null ids argument becomes an empty list. Later code can then loop over selectedIds and
        // append to it without null checks.
        if (ids == null)
            selectedIds = new ArrayList<OEDataRow>();
        else
            this.selectedIds = ids;

        LayoutInflater layoutInflater =
                (LayoutInflater)mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with a null parent because its only host is the PopupWindow
        // created below.
        mView = layoutInflater.inflate(R.layout.address_book_layout, null);

        contactsListView = (ExpandableListView) mView.findViewById(R.id.contactsListView);
        submit = (Button) mView.findViewById(R.id.submit);
        searchMore = (Button)mView.findViewById(R.id.searchMore);
        search = (EditText)mView.findViewById(R.id.search);
        heading = (TextView)mView.findViewById(R.id.heading);
        search.setTextIsSelectable(true);

        userSelect = (ModifiedSearchableSpinner)mView.findViewById(R.id.userSelect);
        userSelectLayout = (LinearLayout)mView.findViewById(R.id.userSelectLayout);

        // One-element array so the anonymous listeners can read the adapter through a final local,
        // even though the adapter is created further down.
        final AddressBookAdapter[] adapterHolder = new AddressBookAdapter[1];
        // MATCH_PARENT in both directions makes the popup fill the screen. The last argument makes
        // it focusable, so the search box can receive typing.
        addressBookPopupWindow = new PopupWindow(mView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        try {
            // The team member picker appears only when the feature_plan_members_visits module is
            // installed and the caller type is visit_plan. For any other caller the picker is
            // hidden and selectedUserID is not touched here.
            if (ModulesConfig.IsInstalled("feature_plan_members_visits", this.mContext)
                    && callerType.equalsIgnoreCase("visit_plan")) {
                userSelectLayout.setVisibility(View.VISIBLE);
                List<OEDataRow>teamMembers = new SalesTeamDB(this.mContext).getMyTeamMembers();
                final List<SpinnerObject>usersList = new ArrayList<SpinnerObject>();
                // Only members with active true and with both id and user_name present become
                // spinner entries. Other rows are skipped silently.
                for (OEDataRow row:teamMembers) {
                    if (row.hasField("active") && row.getBoolean("active")
                            && row.hasField("id") && row.hasField("user_name"))
                        usersList.add(new SpinnerObject(row.getInt("id"), row.getString("user_name")));
                }
                // The adapter is set only when at least one member qualified. With no members, the
                // spinner has no adapter to select from.
                if (usersList.size() > 0) {
                    userSelect.setAdapter(new ArrayAdapter<SpinnerObject>(this.mContext,
                            R.layout.spinner_item_newui, usersList));
                }
                userSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The list position maps straight to usersList because the adapter was
                        // built from that same list in the same order.
                        selectedUserID = (int)usersList.get(position).getId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
            else {
                userSelectLayout.setVisibility(View.GONE);
            }
        } catch(Exception ex) {
            // Any failure while setting up the member picker is printed, and show() goes on to
            // build the partner list without it.
            ex.printStackTrace();
        }

        String sql_qry="";
        String checkExclusiveQuery = "";
        HashMap<String,String> exclusiveIDs = new HashMap<String, String>();
        List<String> moduleList = new ArrayList<String>();
        // Tag mode turns the chosen rows into an id exclusion. For example, selected ids 3 and 7
        // print as "[3, 7]", the brackets are stripped to "3, 7", and the clause becomes " where
        // id not in (3, 7)". Only id is compared, so a row of any entity type whose id matches is
        // dropped as well.
        if (mode.equalsIgnoreCase("tag")) {
            // exclude the already selected ids
            List<Integer>ids_list = new ArrayList<Integer>();
            for (OEDataRow row:selectedIds) {
                ids_list.add(row.getInt("id"));
            }
            String iDsList = ids_list.toString();
            iDsList = iDsList.replace("[","").replace("]","");

            checkExclusiveQuery =" where id not in ("+iDsList+")";
        }

        // A filter that contains "all" anywhere always loads retailers, suppliers, projects and
        // influencers. Contacts, users and leads are added only when their include flags are true,
        // and the other filter words are ignored.
        if(entityFilter.contains("all")) {
            String contacts = "";
            if(includeContacts) {
                // Contacts use left joins to retailers, projects and influencers on parent_id.
                // Each contact row can then show its parent's name in whichever of the three name
                // columns matches. Names stay null where no parent matches.
                contacts = " UNION select rcp.active,rcp.name, rcp.id, '' as code," +
                        " rcp.email, rcp.phone, rcp.mobile ,'contacts' as type," +
                        " rcp.zip, rcp.parent_id,  rp.name as project_name, rr.name as retailer_name," +
                        " ri.name as influencer_name from res_contact rcp  " +
                        "left join res_retailer rr on rcp.parent_id = rr.id  " +
                        "left join res_projects rp on rcp.parent_id = rp.id  " +
                        "left join res_influencers ri on rcp.parent_id = ri.id ";
            }
            String users = "";
            if(includeUsers) {
                // Users and leads fill the 13 shared columns with literals where their tables have
                // no such field. UNION lines columns up by position, so every branch must list
                // active, name, id, code, email, phone, mobile, type, zip, parent_id,
                // project_name, retailer_name and influencer_name in this order.
                users = " UNION select active, user_name as name , id, emp_code as code, user_email as email ," +
                        " '' as phone, mobilenumber as mobile , 'users' as type," +
                        " '' as zip, 0 as parent_id, '' as project_name,'' as retailer_name," +
                        " '' as influencer_name from res_users ";
            }
            String leads = "";
            if (includeLeads) {
                leads = " UNION select active, name , id, '' as code, email_from as email ," +
                        " phone, mobile , type,  zip, 0 as parent_id, '' as project_name," +
                        "'' as retailer_name, '' as influencer_name from crm_lead ";
            }

            // The inner UNION is wrapped in select * from (...). That way the tag-mode where
            // clause and the final order by apply to the combined rows, not just to the last
            // branch. UNION also drops rows that are identical in every column. Sorting type
            // descending puts users first, then supplier, retailer, project, influencer and
            // contacts.
            sql_qry =
                    "select * from (select active,name, id, code, email, phone, mobile , 'retailer' as type," +
                    " zip, 0 as parent_id, '' as project_name,'' as retailer_name," +
                    "'' as influencer_name from res_retailer "+
                    " UNION "+
                    "select active,name, id, code, email, phone, mobile , 'supplier' as type," +
                    " zip, 0 as parent_id, '' as project_name,'' as retailer_name," +
                    "'' as influencer_name from res_distributor where  supplier = 'true' " +
                            "and customer ='false' " +
                            "and id not in ("+inf.getM2ORecord("partner_id").getID()+") "+
                    " UNION "+
                    "select active,name, id, code, email, phone, mobile , 'project' as type," +
                    " zip, 0 as parent_id, '' as project_name,'' as retailer_name," +
                    "'' as influencer_name from res_projects "+
                    " UNION "+
                    "select active,name, id, code, email, phone, mobile , 'influencer' as type," +
                    " zip ,0 as parent_id, '' as project_name,'' as retailer_name," +
                    "'' as influencer_name from res_influencers " +
                    contacts +
                    users +
                    leads +
                    ")" +
                    checkExclusiveQuery +
                    " order by type desc";
        }
        else {
            // Without "all", each entity word found in the filter adds one branch, for example a
            // filter of "retailer,project" gives two. The first match starts the query and each
            // later match is appended after UNION. The contains test matches substrings, so "user"
            // also matches "users".
            if(entityFilter.contains("retailer")) {
                if (sql_qry.equalsIgnoreCase("")) {
                    sql_qry = "select active,name, id, code,  email, phone, mobile ," +
                            " 'retailer' as type, zip,  0 as parent_id, '' as project_name," +
                            "'' as retailer_name,'' as influencer_name from res_retailer ";
                }
                else {
                    sql_qry = sql_qry +
                            " UNION " +
                            " select active,name, id, code," +
                            "  email, phone, mobile , 'retailer' as type, zip , " +
                            " 0 as parent_id, '' as project_name,'' as retailer_name," +
                            "'' as influencer_name from res_retailer ";
                }

            }
            // The supplier branch repeats the same supplier and customer flags and the same
            // company-partner exclusion as the supplier part of the "all" query.
            if (entityFilter.contains("supplier")) {
                if (sql_qry.equalsIgnoreCase("")) {
                    sql_qry = "select active,name, id, code,  email, phone, mobile ," +
                            " 'supplier' as type, zip ,  0 as parent_id, '' as project_name," +
                            "'' as retailer_name,'' as influencer_name from res_distributor" +
                            " where  supplier = 'true' and customer ='false' "+
                            " and id not in ("+inf.getM2ORecord("partner_id").getID()+")";
                    }

                    else
                    {
                        sql_qry = sql_qry +
                                " UNION " +
                                " select active,name, id, code, email," +
                            " phone, mobile , 'supplier' as type, zip," +
                                " 0 as parent_id, '' as project_name,'' as retailer_name," +
                                "'' as influencer_name  from res_distributor " +
                            " where  supplier = 'true' and customer ='false' "+
                            " and id not in ("+inf.getM2ORecord("partner_id").getID()+")";
                }

            }

            if (entityFilter.contains("project")){
                if (sql_qry.equalsIgnoreCase("")) {
                    sql_qry = "select active,name, id, code, email, phone, mobile" +
                            " , 'project' as type , zip ,  0 as parent_id, " +
                            "'' as project_name,'' as retailer_name," +
                            "'' as influencer_name from res_projects ";
                }
                else {
                    sql_qry = sql_qry +
                            " UNION " +
                            " select active,name, id, code, email, phone, mobile , 'project' as type," +
                            " zip,  0 as parent_id, '' as project_name,'' as retailer_name," +
                            "'' as influencer_name  from res_projects " ;
                }
            }
            if (entityFilter.contains("influencer")) {
                if (sql_qry.equalsIgnoreCase("")) {
                    sql_qry = "select active,name, id, code, email, phone, mobile ," +
                            " 'influencer' as type, zip,  0 as parent_id, " +
                            "'' as project_name,'' as retailer_name," +
                            "'' as influencer_name  from res_influencers ";
                }
                else {
                    sql_qry = sql_qry +
                            " UNION " +
                            " select active,name, id, code, email, phone, mobile , 'influencer' as type," +
                            " zip,  0 as parent_id, '' as project_name,'' as retailer_name," +
                            "'' as influencer_name  from res_influencers ";
                }
            }
            if (entityFilter.contains("user")) {
                if (sql_qry.equalsIgnoreCase("")) {
                    sql_qry = " select active,user_name as name , id, '' as code, user_email as email ," +
                            " '' as phone, mobilenumber as mobile , 'users' as type," +
                            " '' as zip, 0 as parent_id, '' as project_name,'' as retailer_name," +
                            " '' as influencer_name from res_users ";
                }
                else {
                    sql_qry = sql_qry +
                            " UNION " +
                            " select active,user_name as name , id, '' as code " +
                            ", user_email as email , '' as phone, mobilenumber as mobile" +
                            " , 'users' as type, '' as zip, 0 as parent_id, '' as project_name," +
                            "'' as retailer_name," +
                            " '' as influencer_name from res_users ";
                }
            }
            if (entityFilter.contains("lead")) {
                if (sql_qry.equalsIgnoreCase("")) {
                    sql_qry = " select active,name , id, '' as code, email_from as email , phone," +
                            " mobile , type,  zip, 0 as parent_id, '' as project_name," +
                            "'' as retailer_name, '' as influencer_name from crm_lead ";
                }
                else {
                    sql_qry = sql_qry +
                            " UNION " +
                            " select active,name , id, '' as code, email_from as email , phone," +
                            " mobile , 'leads' as type,  zip, 0 as parent_id, '' as project_name," +
                            "'' as retailer_name, '' as influencer_name from crm_lead ";
                }
            }

            // The contacts branch is the same three-way left join used by the "all" query. It is
            // checked last, so contacts follow any other selected entity in the UNION text.
            if(entityFilter.contains("contacts")) {
                if (sql_qry.equalsIgnoreCase("")) {
                    sql_qry = "select rcp.active, rcp.name, rcp.id, '' as code, rcp.email, rcp.phone, rcp.mobile ," +
                            "'contacts' as type, rcp.zip, rcp.parent_id, " +
                            "  rp.name as project_name, rr.name as retailer_name, ri.name as influencer_name " +
                            "from res_contact rcp   left join res_retailer rr on rcp.parent_id = rr.id  " +
                            "left join res_projects rp on rcp.parent_id = rp.id  " +
                            "left join res_influencers ri on rcp.parent_id = ri.id ";
                }
                else {
                    sql_qry = sql_qry +
                            " UNION " +
                            "select rcp.active, rcp.name, rcp.id, '' as code, rcp.email," +
                            " rcp.phone, rcp.mobile ,'contacts' as type, rcp.zip, rcp.parent_id," +
                            "  rp.name as project_name, rr.name as retailer_name, ri.name as influencer_name " +
                            "from res_contact rcp  " +
                            "left join res_retailer rr on rcp.parent_id = rr.id" +
                            "  left join res_projects rp on rcp.parent_id = rp.id" +
                            "  left join res_influencers ri on rcp.parent_id = ri.id ";
                }
            }
            // The same wrapper as the "all" path, so the exclusion and the ordering cover every
            // appended branch. A filter that matches no entity word leaves sql_qry empty, giving a
            // bare "select * from ()".
            sql_qry = "select * from (" + sql_qry + ")" + checkExclusiveQuery + " order by type desc";
        }

        RetailerDB db = new RetailerDB(this.mContext);
        // The query is run through RetailerDB for all entity types. It is only the raw query
        // runner here, and the UNION reads other tables too.
        Cursor cr = db.RawQuery(sql_qry);
        // These column definitions mirror the select list by name. Each one tells createRowData
        // which field type to read from the cursor. Adding a column to the SQL needs a matching
        // entry here, or the value never reaches the row.
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("active", "Active", BaseFields.bool()));
        cols.add(new OEColumn("name", "Partner Name", BaseFields.varchar(256)));
        cols.add(new OEColumn("id", "id", BaseFields.integer()));
        cols.add(new OEColumn("code", "code", BaseFields.varchar(250)));
        cols.add(new OEColumn("email", "Email", BaseFields.varchar(256)));
        cols.add(new OEColumn("phone", "Phone", BaseFields.varchar(256)));
        cols.add(new OEColumn("mobile", "mobile", BaseFields.varchar(256)));
        cols.add(new OEColumn("type", "type", BaseFields.varchar(256)));
        cols.add(new OEColumn("zip", "zip", BaseFields.varchar(256)));
        cols.add(new OEColumn("parent_id", "parent ID", BaseFields.varchar(256)));
        cols.add(new OEColumn("project_name", "project name", BaseFields.varchar(256)));
        cols.add(new OEColumn("retailer_name", "Retailer Name", BaseFields.varchar(256)));
        cols.add(new OEColumn("influencer_name", "Influencer Name", BaseFields.varchar(256)));


        // An empty cursor leaves originalList as the empty list created earlier. The adapter then
        // shows nothing, and the popup still opens.
        if (cr.moveToFirst()) {
            originalList = new ArrayList<OEDataRow>();
            filteredList = new ArrayList<OEDataRow>();
            do {
                OEDataRow row = new OEDataRow();
                for (OEColumn c : cols) {
                    // Each row gets one entry per column definition, keyed by the column name.
                    // Rows from different tables therefore share the same keys.
                    Object val = db.createRowData(c, cr);
                    row.put(c.getName(), val);
                }
                originalList.add(row);
            } while (cr.moveToNext());
        }
        // The cursor is closed once every row has been copied into OEDataRow objects. The adapter
        // never holds on to the cursor.
        cr.close();

        // Shares the same list object. Until the user types three characters, the adapter shows
        // originalList itself.
        filteredList = originalList;

        // The adapter gets the current selection, the mode and the caller type. The submit button
        // later reads the final choice back from it through selectedIds().
        adapterHolder[0] = new AddressBookAdapter(this.mContext, filteredList
                , this.selectedIds, mode,callerType);
        contactsListView.setAdapter(adapterHolder[0]);

        addressBookPopupWindow.setOutsideTouchable(true);
        addressBookPopupWindow.setFocusable(true);
        // Only tag, selection and update modes offer a submit button and, when enabled, the remote
        // search. Any other mode hides both buttons and is browse-only.
        if (mode.equalsIgnoreCase("tag") || mode.equalsIgnoreCase("selection") ||
                mode.equalsIgnoreCase("update")) {
            submit.setVisibility(View.VISIBLE);
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The submit callback sends the adapter's current selection plus the chosen
                    // team member id. It then dismisses the popup, which also clears popupShown.
                    Bundle b = new Bundle();
                    b.putInt("user_id",selectedUserID);
                    listCallBack.onCreateCallBack(adapterHolder[0].selectedIds(),b);
                    addressBookPopupWindow.dismiss();
                }
            });

            // The server search button needs the feature_search_global_partners module. It stays
            // hidden for the host caller type.
            if (ModulesConfig.IsInstalled("feature_search_global_partners", this.mContext)) {
                if (callerType.equalsIgnoreCase("host")) searchMore.setVisibility(View.GONE);
                else {
                    searchMore.setVisibility(View.VISIBLE);
                    searchMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The address book is dismissed before the advanced popup opens, so
                            // popupShown is already false by the time the search popup appears.
                            // The original selectedIds list is passed along, and the advanced
                            // popup may append to it.
                            addressBookPopupWindow.dismiss();
                            showAdvancedSearchPopup(mContext, listCallBack, selectedIds,mode,entityFilter);
                        }
                    });
                }
            }
        }
        else {
            submit.setVisibility(View.GONE);
            searchMore.setVisibility(View.GONE);
        }
        // The close icon only dismisses the popup. No callback fires, so nothing is returned to
        // the caller.
        ImageView imageView = (ImageView) mView.findViewById(R.id.dismiss_popup);

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addressBookPopupWindow.dismiss();
            }
        });

        //search
        search.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Filtering starts at three characters. For example, "ram" keeps a row whose name is
            // Ramesh. One or two characters, or clearing the box, restore the full list.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.toString().length() > 2) {
                    filteredList = new ArrayList<OEDataRow>();
                    // Each row is tested in the order name, phone, mobile, zip, code, without
                    // regard to case. The first field that matches adds the row and skips the
                    // remaining tests, so a row is never added twice.
                    for (OEDataRow row : originalList) {
                        if (row.hasField("name")) {
                            if (row.getString("name").toLowerCase().contains(s.toString().toLowerCase())) {
                                filteredList.add(row);
                                continue;
                            }
                        }
                        if (row.hasField("phone")) {
                            if (row.getString("phone").toLowerCase().contains(s.toString().toLowerCase())) {
                                filteredList.add(row);
                                continue;
                            }
                        }
                        if (row.hasField("mobile")) {
                            if (row.getString("mobile").toLowerCase().contains(s.toString().toLowerCase())) {
                                filteredList.add(row);
                                continue;
                            }
                        }
                        if (row.hasField("zip")) {
                            if (row.getString("zip").toLowerCase().contains(s.toString().toLowerCase())) {
                                filteredList.add(row);
                                continue;
                            }
                        }
                        if (row.hasField("code")) {
                            if (row.getString("code").toLowerCase().contains(s.toString().toLowerCase())) {
                                filteredList.add(row);
                                continue;
                            }
                        }
                    }
                } else {
                    filteredList = originalList;
                }
                // The adapter is updated on every change, including the change back to the full
                // list.
                adapterHolder[0].setData(filteredList);
            }
        });

        // The dismiss listener runs for every way the popup closes: submit, the close icon, search
        // more, or an outside touch. This keeps the popupShown guard from staying set.
        addressBookPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                AddressBookPopup.popupShown = false;
                if (onDismissAction != null) {
                    try {
                        onDismissAction.call();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    onDismissAction = null;
                }
            }
        });
        // The flag is set before the show is posted, so a second show() arriving before the post
        // runs is still rejected.
        AddressBookPopup.popupShown = true;
        // Posting to the drawer layout defers showAtLocation to the UI thread's queue. The anchor
        // view is then attached and has a window token when the popup is placed.
        main.mDrawerLayout.post(new Runnable() {
            public void run() {
                addressBookPopupWindow.showAtLocation(main.mDrawerLayout,
                        Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * Builds the server-side partner search. The user picks an entity type and fills in search
     * fields. A find_partner call returns rows, and tapping one sends it to listCallBack in one of
     * two ways, depending on mode.
     */
    private void showAdvancedSearchPopup(final Context mContext, final BaseListCallBack listCallBack,
                                         final List<OEDataRow> selectedIds, final String mode,
                                         String entityFilter) {
        LayoutInflater layoutInflater =
                (LayoutInflater)mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A local view that shadows the mView field, so the address book's view reference is left
        // unchanged.
        View mView = layoutInflater.inflate(R.layout.advanced_contact_search_popup, null);
        // Width fills the screen and height wraps the content. The popup is made focusable below
        // so its text fields accept input.
        final PopupWindow popupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        final LinearLayout itemsView = (LinearLayout)mView.findViewById(R.id.itemsView);
        final LinearLayout contact_lyt = (LinearLayout)mView.findViewById(R.id.contact_lyt);
        final LinearLayout entitiesListLayout = (LinearLayout)mView.findViewById(R.id.entitiesListLayout);
        final LinearLayout taxLayout = (LinearLayout)mView.findViewById(R.id.taxLayout);
        itemsView.removeAllViews();



        ImageView closePopUp=(ImageView)mView.findViewById(R.id.closePopUp);
        Button searchBtn = (Button)mView.findViewById(R.id.search);
        final EditText nameID = (EditText)mView.findViewById(R.id.nameID);
        final EditText codeID = (EditText)mView.findViewById(R.id.codeID);
        final EditText gst_id = (EditText)mView.findViewById(R.id.gstID);
        final EditText mobileNumber = (EditText)mView.findViewById(R.id.mobileNumber);
        final EditText panNumber = (EditText)mView.findViewById(R.id.panNumber);
        final TextView showLess = (TextView)mView.findViewById(R.id.showLess);
        final ModifiedSearchableSpinner entitySpinner = (ModifiedSearchableSpinner)mView.findViewById(R.id.entitySpinner);
        // One-element array so the spinner listener can write the chosen entity and the search
        // task can read and convert it.
        final String[] selectedEntity = {""};
        final List<SpinnerObject> entity = new ArrayList<SpinnerObject>();
        // With exactly "all", five fixed types are offered. Otherwise an entry is added for each
        // entity word found in the filter, numbered from 0 in the fixed order user, retailer,
        // supplier, influencer, project. A filter containing "all" alongside other words takes the
        // second path.
        if(entityFilter.equalsIgnoreCase("all")){
            entity.add(new SpinnerObject("0","User"));
            entity.add(new SpinnerObject("1", LabelConfigModel.Retailer));
            entity.add(new SpinnerObject("2","Supplier"));
            entity.add(new SpinnerObject("3","Influencer"));
            entity.add(new SpinnerObject("4","Project"));
        }
        else{
            int i=0;
            if(entityFilter.contains("user")){
                entity.add(new SpinnerObject(i,"User"));
                i++;
            }
            if(entityFilter.contains("retailer")){
                entity.add(new SpinnerObject(i, LabelConfigModel.Retailer));
                i++;
            }
            if(entityFilter.contains("supplier")){
                entity.add(new SpinnerObject(i,"Supplier"));
                i++;
            }
            if(entityFilter.contains("influencer")){
                entity.add(new SpinnerObject(i,"Influencer"));
                i++;
            }
            if(entityFilter.contains("project")){
                entity.add(new SpinnerObject(i,"Project"));
            }

        }
        // The toggle shows or hides the block of search fields. It is separate from the automatic
        // collapse that happens when results arrive.
        showLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(contact_lyt.getVisibility() == View.VISIBLE){
                    contact_lyt.setVisibility(View.GONE);
                    showLess.setText("Show More");
                }
                else{
                    contact_lyt.setVisibility(View.VISIBLE);
                    showLess.setText("Show Less");
                }
            }
        });
        entitySpinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, entity));
        entitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The stored value is compared with "user" without regard to case. The GST and PAN
                // fields are hidden for users because those keys are never sent for them.
                selectedEntity[0] = entity.get(position).getValue();
                if(selectedEntity[0].equalsIgnoreCase("user")){
                    taxLayout.setVisibility(View.GONE);
                }
                else {
                    taxLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name is allowed, so other fields can drive the search. A non-empty name
                // must have at least three characters: "ab" is rejected with a toast, "abc" is
                // searched.
                if((nameID.getText().toString().equalsIgnoreCase(""))
                        || nameID.getText().toString().length() >=3 ) {
                    // results and errorMsg are final holders. The first callable fills them and
                    // the second reads them to rebuild the list.
                    final String[] errorMsg = {""};
                    final List<OEDataRow> results = new ArrayList<OEDataRow>();
                    BaseFragment.PerformAsyncTask(mContext, "Finding Entities", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                // The retailer label and "Supplier" are mapped to the server type
                                // names. Any other choice is only lowercased, so "Influencer" is
                                // sent as "influencer". The mapped value is written back, so a
                                // later search starts from the converted text.
                                if(selectedEntity[0].equalsIgnoreCase(LabelConfigModel.Retailer)){
                                    selectedEntity[0] = "retailer";
                                }
                                else if(selectedEntity[0].equalsIgnoreCase("Supplier")){
                                    selectedEntity[0] = "supplier";
                                }
                                jsonObject.put("type",selectedEntity[0].toLowerCase());
                                jsonObject.put("mobile", mobileNumber.getText().toString().trim());
                                jsonObject.put("name", nameID.getText().toString().trim());
                                jsonObject.put("code", codeID.getText().toString().trim());
                                // gst_id and pan are sent only for non-user types. Unlike the
                                // other fields, they are sent without trimming.
                                if(!selectedEntity[0].equalsIgnoreCase("user")) {
                                    jsonObject.put("gst_id", gst_id.getText().toString());
                                    jsonObject.put("pan", panNumber.getText().toString());
                                }
                                OdooSyncResponse response = new OdooSyncResponse();
                                // The find_partner server method is called through RetailerDB. The
                                // response's result is expected to be a JSON object text.
                                response = new RetailerDB(mContext).callMethod("find_partner",jsonObject,response);
                                JSONObject result = new JSONObject(response.get().result.toString());
                                // A data key holds a JSON array in string form. Each element
                                // becomes a row with only the keys it actually has. The rows carry
                                // partner_id and partner_type rather than the id and type keys
                                // used by local rows.
                                if(result.has("data")){
                                    JSONArray array= new JSONArray(result.getString("data"));
                                    if(array.length() > 0){
                                        for(int i = 0; i < array.length(); i++){
                                            OEDataRow row  = new OEDataRow();
                                            JSONObject object = array.getJSONObject(i);
                                            if(object.has("name")){
                                                row.put("name",object.getString("name"));
                                            }
                                            if(object.has("partner_id")){
                                                row.put("partner_id",object.getInt("partner_id"));
                                            }
                                            if(object.has("partner_type")){
                                                row.put("partner_type",object.getString("partner_type"));
                                            }
                                            if(object.has("email")){
                                                row.put("email", object.getString("email"));
                                            }
                                            if(object.has("code")){
                                                row.put("code", object.getString("code"));
                                            }
                                            if(object.has("mobile")){
                                                row.put("mobile", object.getString("mobile"));
                                            }
                                            results.add(row);
                                        }
                                    }
                                }
                                else if(result.has("message")){
                                    errorMsg[0] = result.getString("message");
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                                errorMsg[0] = "Unable to search right now. Please try again.";
                            }

                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // The list is cleared first, so each search shows only its own
                            // results.
                            itemsView.removeAllViews();
                            // When results arrive, the field block collapses, the toggle label is
                            // reset to match, and the results list is shown.
                            if(results.size() > 0){
                                showLess.setText("Show More");
                                contact_lyt.setVisibility(View.GONE);
                                entitiesListLayout.setVisibility(View.VISIBLE);
                                for(final OEDataRow row : results){
                                    // Each result is inflated from the contacts_child row layout.
                                    // Its checkbox, purpose picker and parent name are hidden, so
                                    // a tap on the whole row is the only way to choose.
                                    RelativeLayout view = (RelativeLayout) ((LayoutInflater)mContext.getSystemService
                                            (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contacts_child, null);
                                    TextView partnerName = view.findViewById(R.id.partnerName);
                                    TextView parent_name = view.findViewById(R.id.parentName);
                                    TextView partnerContact = view.findViewById(R.id.partnerContact);
                                    //email
                                    TextView partnerEmail = view.findViewById(R.id.partnerEmail);

                                    // selection and purpose views are hidden for search results
                                    CheckBox selectContact = (CheckBox)view.findViewById(R.id.selectContact);
                                    ((LinearLayout)view.findViewById(R.id.purposeSelectLayout)).setVisibility(View.GONE);
                                    selectContact.setVisibility(View.GONE);

                                    if (row.hasField("name")) {
                                        partnerName.setText(row.getString("name"));
                                    }
                                    // The contact line prefers mobile and falls back to phone.
                                    if (row.hasField("mobile")) {
                                        partnerContact.setText(row.getString("mobile"));
                                    } else if (row.hasField("phone")) {
                                        partnerContact.setText(row.getString("phone"));
                                    }
                                    if (row.hasField("email")) {
                                        partnerEmail.setText(row.getString("email"));
                                    }
                                    parent_name.setVisibility(View.GONE);
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Bundle b = new Bundle();
                                            b.putInt("user_id",selectedUserID);
                                            // In tag mode, only the tapped row is sent back, as a
                                            // one-item list, and the popup closes right away.
                                            if (mode.equalsIgnoreCase("tag")) {
                                                List<OEDataRow>newIds = new ArrayList<OEDataRow>();
                                                newIds.add(row);
                                                listCallBack.onCreateCallBack(newIds,b);
                                                popupWindow.dismiss();
                                            }
                                            else {
                                                // Other modes ask for confirmation first. The tapped
                                                // row is then appended to the selectedIds list
                                                // received from the address book, so the caller's
                                                // list grows in place. The whole list is sent back.
                                                BaseFragment.ShowAlertDialog(mContext, "Add Entity?"
                                                        , "Are you sure you want to add this entity as Attendee for this meet?"
                                                        , new SweetAlertDialog.OnSweetClickListener() {
                                                            @Override
                                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                List<OEDataRow> current_list = selectedIds;
                                                                // In update mode the row gets new set to true before
                                                                // it is appended.
                                                                if (mode.equalsIgnoreCase("update")) {
                                                                    // mark the row as new
                                                                    row.put("new",true);
                                                                }
                                                                current_list.add(row);
                                                                listCallBack.onCreateCallBack(current_list,b);
                                                                sweetAlertDialog.dismiss();
                                                                popupWindow.dismiss();

                                                            }
                                                        });
                                            }
                                        }
                                    });
                                    itemsView.addView(view);
                                }
                            }
                            else{
                                contact_lyt.setVisibility(View.VISIBLE);
                                entitiesListLayout.setVisibility(View.GONE);
                                Toast.makeText(mContext,errorMsg[0],Toast.LENGTH_SHORT).show();
                            }
                            return null;
                        }
                    });
                }
                else{
                    Toast.makeText(mContext,"Add more than 3 characters to search with Name.",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The dim is cleared before dismissing. The dismiss listener clears it again, so every
        // other way of closing the popup also restores the main frame.
        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        popupWindow.setFocusable(true);


        // Alpha 220 out of 255 dims the main frame's foreground behind the search popup while it
        // is open.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout, as in show(), so the popup is placed once the
        // anchor is attached. CENTER_VERTICAL centres it vertically only.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout,
                        Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        // Resets the foreground alpha to 0 on any dismissal, including the two made from a result
        // tap.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }
}

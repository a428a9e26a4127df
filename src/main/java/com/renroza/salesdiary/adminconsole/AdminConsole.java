/*
 * Shows the admin console menu and opens a sub-screen on tap. Four text links and a four-item grid
 * both open fragments through scope.main().startMainFragment, each call passing true. Grid
 * positions follow the order the labels are added, and the fourth item opens ApplicationConfig
 * with a loggedin flag in its arguments.
 */
package com.renroza.salesdiary.adminconsole;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.registrationwizard.ApplicationConfig;
import com.renroza.salesdiary.teammanagement.TeamManagement;

import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Admin console for Salesdiary
 */
public class AdminConsole extends BaseFragment {

    public static final String TAG = "AdminConsole";

    public AdminConsole()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scope.main().setTitle(getTitle());

        // Inflated with a null parent, so the root element's XML layout parameters are not
        // resolved against a container.
        View view = inflater.inflate(R.layout.admin_console, null);

        TextView subscription   = (TextView)view.findViewById(R.id.admin_console_subscription);
        TextView team_management=(TextView) view.findViewById(R.id.admin_console_team_management);
        TextView role_management = (TextView) view.findViewById(R.id.admin_console_role_management);
        TextView master_data=(TextView) view.findViewById(R.id.admin_console_master_data);

        GridView gridView = (GridView)view.findViewById(R.id.admin_console_gridview);
        // Order matters: the item click handler maps positions 0 to 3 to these labels by index, so
        // adding or reordering items needs the same change there.
        ArrayList<String> items = new ArrayList<>();

        items.add("Account Management");
        items.add("Role Management");
        items.add("Master Data");
        items.add("Application Config");

        gridView.setAdapter(new AdminConsoleAdapter(getContext(),items));

        // Team management is reached only through this text link; the other three links open the
        // same screens as grid items.
        team_management.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scope.main().startMainFragment(new TeamManagement(),true);
            }
        });

        subscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scope.main().startMainFragment(new AccountManagement(),true);
            }
        });

        role_management.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                scope.main().startMainFragment(new RoleManagement(),true);
            }
        });

        master_data.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                scope.main().startMainFragment(new MasterData(),true);
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Example: a tap on "Master Data", added third, gives position 2 and opens
                // MasterData; positions beyond 3 do nothing.
                if(position == 0) {
                    scope.main().startMainFragment(new AccountManagement(),true);
                }else if(position == 1){
                    scope.main().startMainFragment(new RoleManagement(),true);
                }else if(position == 2){
                    scope.main().startMainFragment(new MasterData(),true);
                }else if(position == 3){

                    // Only ApplicationConfig receives arguments, with loggedin set to true; the
                    // other screens are created without a Bundle.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("loggedin", true);
                    ApplicationConfig newFragment =  new ApplicationConfig();
                    newFragment.setArguments(bundle);
                    scope.main().startMainFragment(newFragment,true);
                }

            }

        });

        return view;
    }

    @Override
    protected String setFragmentTitle() {
        return "Admin Console";
    }

    private void SetAdditionalMenuButton(){
        initMenuFragment();
    }

    /**
     * Both this and databaseHelper return null, so the fragment supplies no drawer items and no
     * database helper.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public Object databaseHelper(Context context) {
        return null;
    }

}

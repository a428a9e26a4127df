/*
 * Grid adapter that renders each Module as a tile with a name, an icon, an update badge and an
 * error badge. A tile with a fragment instance opens that fragment when clicked. Tiles without one
 * are handled by display name: Status shows connectivity and rechecks the server on click, Printer
 * shows thermal printer state and opens Bluetooth setup, and Attendance opens a calendar or a team
 * list. The list is held by reference, so the owner can change it and call notifyDataSetChanged to
 * redraw.
 */
package com.renroza.salesdiary.homepage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.hrattendance.AttendanceTeamUsersList;
import com.renroza.salesdiary.hrattendance.HrAttendanceCalendar;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.print.ThermalBluetooth;
import com.renroza.salesdiary.print.ThermalPrint;
import com.renroza.salesdiary.util.PreferenceManager;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.support.Module;

import java.util.List;

public class HomePageAdapter extends BaseAdapter{

    private LayoutInflater mInflater;
    private List<Module> MyAppList;
    private Context myContext;

    public HomePageAdapter(Context contex, List<Module> apps) {
        super();
        myContext = contex;
        this.MyAppList = apps;
        mInflater = LayoutInflater.from(contex);
    }

    public int getCount() {
        // The list passed to the constructor must not be null, because its size is read directly.
        return MyAppList.size();
    }

    public Object getItem(int position) {
        // No item object is exposed; getView reads modules straight from the list by position.
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public static final BaseLogger aLog = BaseLogger.getLogger("HomePageAdapter");
    
    public View getView(int position, View convertView, ViewGroup parent) {
        try
        {
            // A fresh row is inflated on every call and the recycled convertView is ignored, so no
            // click listener or badge visibility carries over from another position.
            convertView = mInflater.inflate(R.layout.homepage_griditem, null);
            final Module moduleInfo = MyAppList.get(position);
            final ImageView moduleicon = (ImageView)convertView.findViewById(R.id.homepage_moduleicon);
            final TextView modulename = (TextView)convertView.findViewById(R.id.homepage_modulename);
            TextView modulecountupdatenumber     =    (TextView)convertView.findViewById(R.id.homepage_moduleupdatenumber);
            modulename.setText(moduleInfo.getModuleName());

            LinearLayout notificationitem    =        (LinearLayout)convertView.findViewById(R.id.homepage_module_notificationitem);

            // The update badge shows only for positive counts. For the status-check module the
            // count is minutes since the last sync, so a sync under a minute ago gives 0 and hides
            // the badge.
            if(moduleInfo.getUpdateCount() > 0)
            {
                String updatecount    =    moduleInfo.getUpdateCount()+"";

                modulecountupdatenumber.setText(updatecount);
            }
            else
            {
                notificationitem.setVisibility(View.GONE);
            }

            //error status
            TextView errorcount    =    (TextView)convertView.findViewById(R.id.homepage_module_error_number);
            LinearLayout errornotificationitem    =    (LinearLayout)convertView.findViewById(R.id.homepage_module_notification_error);

            // Visibility is set explicitly in both branches, so the badge state never depends on
            // the layout's default.
            if(moduleInfo.getErrorCount() > 0)
            {
                String countnumber  =    moduleInfo.getErrorCount()+"";
                errorcount.setText(countnumber);
                errornotificationitem.setVisibility(View.VISIBLE);
            } else errornotificationitem.setVisibility(View.GONE);

            moduleicon.setImageResource(moduleInfo.getIcon());

            // A module with a fragment instance opens it as the main fragment when clicked.
            if(moduleInfo.getModuleInstance() != null)
            {
                convertView.setOnClickListener(new SingleClickListener() {
                    public boolean syncrequired = false;

                    @Override
                    public void onClicked(View v) {
                        AppScope scope = new AppScope(myContext);
                        scope.main().startMainFragment((BaseFragment) moduleInfo.getModuleInstance(), true);
                    }

                });
            } else
            {
                // Modules without an instance are matched by display name, not key id. The
                // "Checking" text is replaced at once by the MainActivity.hasConnection result.
                if(moduleInfo.getModuleName().equals("Status"))
                {
                    modulename.setText("Checking");
                    moduleicon.setImageResource(R.drawable.serveroffline);
                    if(MainActivity.hasConnection)
                    {
                        modulename.setText("Online");
                        moduleicon.setImageResource(R.drawable.serveronline);
                    } else
                    {
                        modulename.setText("Offline");
                        moduleicon.setImageResource(R.drawable.serveroffline);
                    }

                    convertView.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) {

                            // On click, the location tracker is asked to check its update status
                            // if one exists. The tile is then reset to "Checking", and
                            // ServerStatusCheck is handed the icon and label to update.
                            if(MainActivity.getLocationTracker() !=  null)
                            {
                                MainActivity.getLocationTracker().CheckLocationUpdateStatus();
                            }

                            modulename.setText("Checking");
                            moduleicon.setImageResource(R.drawable.serveroffline);

                            ServerStatusCheck.CheckServerStatus(myContext, moduleicon, modulename);
                        }
                    });
                }
                else if(moduleInfo.getModuleName().equals("Printer"))
                {
                    PreferenceManager manager = new PreferenceManager(myContext);
                    // The online printer icon appears only when the saved printer is "THERMAL
                    // POS", compared case-insensitively, and ThermalPrint.isConnect is true. Any
                    // other saved printer always shows the offline icon.
                    if(manager.getPrinter().equalsIgnoreCase("THERMAL POS"))
                        moduleicon.setImageResource(ThermalPrint.isConnect?R.drawable.printer:R.drawable.printer_offline);
                    else
                        moduleicon.setImageResource(R.drawable.printer_offline);

                    convertView.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) {

                            AppScope scope = new AppScope(myContext);
                            scope.main().startChildFragment(new ThermalBluetooth(), null, true);
                        }
                    });
                }
                else if(moduleInfo.getModuleName().equals("Attendance"))
                {
                    convertView.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) {

                            // Without module_manage_team installed, the user's own attendance
                            // calendar opens. With it installed, the team users list opens
                            // instead.
                            if(!ModulesConfig.IsInstalled("module_manage_team",myContext))
                            {
                                AppScope scope = new AppScope(myContext);
                                scope.main().startChildFragment(new HrAttendanceCalendar(), null, true);
                            }
                            else
                            {
                                AppScope scope = new AppScope(myContext);
                                scope.main().startChildFragment(new AttendanceTeamUsersList(), null, true);
                            }
                        }
                    });
                }
            }

        }
        catch (Exception e)
        {
            // Any failure while binding is printed and logged, and the row is returned as far as
            // it was bound.
            e.printStackTrace();
            aLog.error(e);
        }
        return convertView;
    }
}

/*
 * Shows the locally stored push notifications as a list and marks each one as opened when the
 * screen is created. It also lets the user sync from the server, view an attached image, or jump
 * to the screen named by a notification's action. onCreateView first writes opened=true into the
 * config_json of each unopened row, then builds the base tab layout and trims it to the list
 * alone. CreateListItemView draws each row from its message, its time fields and its config_json,
 * and downloads a missing image from image_url in the background, storing it back into both the
 * row and the database. onListViewItemClicked sends rows that have an image to NotificationDetail,
 * and sends other rows to a fragment chosen by the action string.
 */
package com.renroza.salesdiary.firebase;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SchemesList;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanList;
import com.renroza.salesdiary.dashboard.SalespersonDashboard;
import com.renroza.salesdiary.dashboard.TeamDashboardHome;
import com.renroza.salesdiary.expensetracker.ExpenseManagementHome;
import com.renroza.salesdiary.expensetracker.ExpenseManagementTeamView;
import com.renroza.salesdiary.hrattendance.HrAttendanceCalendar;
import com.renroza.salesdiary.hrattendance.TeamAttendance;
import com.renroza.salesdiary.hrleaves.HrLeavePlan;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.monthlyplan.MonthlyPlan;
import com.renroza.salesdiary.orders.OrdersListTabFragment;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersList;
import com.renroza.salesdiary.productcomplaint.ProductComplaintList;
import com.renroza.salesdiary.products.ProductsList;
import com.renroza.salesdiary.profiling.AssessmentList;
import com.renroza.salesdiary.requests.ChangeRequestList;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.stocks.StockDeviationHome;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class NotificationList extends BaseTabLayoutFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Any exception raised while marking rows or setting up views is caught below and shown as
        // a generic alert, and whatever mView holds at that point is still returned.
        try {


            //Marking notifications as opened
            NotificationDB localNotificationDB = new NotificationDB(getActivity());
            // Reads every stored notification; an empty result only shows a toast, the loop does
            // nothing, and the screen is still built.
            List<OEDataRow> localNotificationRows = localNotificationDB.select();
            if(localNotificationRows.size()<1){
                Toast.makeText(getActivity(),"No Notifications found",Toast.LENGTH_SHORT).show();
            }
            for (OEDataRow row : localNotificationRows) {
                // A row is written back only when opened is missing or false, so rows already
                // opened cost no update. Example: {"opened":false,"action":"Leave"} becomes
                // {"opened":true,"action":"Leave"} and is saved, while {"opened":true} is skipped.
                boolean updateRecord = false;
                JSONObject config_json = row.getJSON("config_json");
                OEValues values = new OEValues();
                // A row with no config_json gets a new object holding only opened=true, so later
                // reads of this row see a non-null config.
                if (config_json == null) {
                    config_json = new JSONObject();
                    config_json.put("opened",true);
                    updateRecord = true;
                }else {
                    if(config_json.has("opened")){
                        // getBoolean throws when opened holds a value that is not a boolean, which
                        // ends the whole setup in the outer catch.
                        if(config_json.getBoolean("opened")){
                            updateRecord = false;
                        }else{
                            config_json.put("opened",true);
                            updateRecord =true;
                        }
                    }else{
                        config_json.put("opened",true);
                        updateRecord = true;
                    }
                }

                if (updateRecord) {
                    values.put("config_json", config_json);
                    // Only config_json is placed in values, so the update changes just that column
                    // of the row with this id.
                    localNotificationDB.update(values, row.getInt("id"));
                }

            }

            ShowAlldataInSeperateTab(true);

            // The lines below look up views inside mView, so they must run after this call has
            // built it.
            mView = super.onCreateView(inflater, container, savedInstanceState);

            setHasOptionsMenu(true);

            //We only want to show list view
            CardView mainContentCardView = (CardView) mView.findViewById(R.id.button_layout_cardview);
            // Hiding the button card and the search list leaves only the notification list on
            // screen.
            mainContentCardView.setVisibility(View.GONE);
            mSearcListView.setVisibility(View.GONE);

            //After initializing super view, we can add more buttons
            SetAdditionalMenuButton();

        } catch (Exception exception) {
            ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }
        return mView;
    }

    /**
     * initMenuFragment runs before AddMenuButton. The Sync button closes the menu, then runs the
     * download in the first callable under the given label, and refills the list through LoadData
     * in the second callable.
     */
    private void SetAdditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View clickedView) {
                closeMenuFragment();
                PerformAsyncTask(mContext, "Syncing Notifications", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        NotificationDB.performDownload(mContext);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        LoadData();
                        return null;
                    }
                });
            }
        });

    }
    /**
     * Holds the views of one inflated list item so that the background image callback can still
     * reach them after CreateListItemView has returned.
     */
    class ViewHolder {

        LinearLayout container_view;
        TextView message;
        TextView sub_message;
        ImageView action_image;
        ImageView notificationImage;
        LinearLayout imageLayout;
        TextView time;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void LoadData() {
        // Every stored notification row, unfiltered and in the order select returns them, becomes
        // the list data.
        List<OEDataRow> mainRows = db(getActivity()).select();
        setDataList(mainRows);
    }

    @Override
    public View CreateListItemView(View view, OEDataRow row) {
        try {
            // The passed-in view is ignored and a new item is inflated for every row, so recycled
            // views are never reused.
            view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notificationlistitem, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.container_view = (LinearLayout) view.findViewById(R.id.listview_parent_container);
            viewHolder.notificationImage = (ImageView) view.findViewById(R.id.notification_image);
            viewHolder.imageLayout = (LinearLayout) view.findViewById(R.id.notification_lyt);
            viewHolder.message = (TextView) view.findViewById(R.id.message);
            viewHolder.sub_message = (TextView) view.findViewById(R.id.sub_message);
            viewHolder.time = (TextView) view.findViewById(R.id.time);
            viewHolder.action_image = (ImageView) view.findViewById(R.id.action_image);
            view.setTag(viewHolder);
            // config_json drives the sub-message, the icon and the image URL. When it is null, the
            // sub-message and icon are hidden, but the image view keeps its default visibility.
            final JSONObject row_config_json = row.getJSON("config_json");

            //default visibility of action image
            viewHolder.action_image.setVisibility(View.VISIBLE);
            if (row_config_json != null) {
                if (row_config_json.has("sub_message") && !row_config_json.getString("sub_message").equalsIgnoreCase("")) {
                    viewHolder.sub_message.setVisibility(View.VISIBLE);
                    viewHolder.sub_message.setText(row_config_json.getString("sub_message"));
                } else {
                    viewHolder.sub_message.setVisibility(View.GONE);
                }
                // Matching is an exact, case-insensitive comparison, except for Change Request,
                // which uses a case-sensitive contains. Because that check comes third, any action
                // containing that phrase, such as "Stock Change Request Approved", gets the
                // request icon.
                if (row_config_json.has("action") && !row_config_json.getString("action").equalsIgnoreCase("")) {
                    String actionValue = row_config_json.getString("action");
                    if (actionValue.equalsIgnoreCase("Attendance")) {
                        viewHolder.action_image.setImageResource(R.drawable.ic_attendance);
                    } else if (actionValue.equalsIgnoreCase("Outlet")) {
                        viewHolder.action_image.setImageResource(R.drawable.ic_retailer_icon);
                    } else if (actionValue.contains("Change Request")) {
                        viewHolder.action_image.setImageResource(R.drawable.request);
                    } else if (actionValue.equalsIgnoreCase("Dashboard")) {
                        viewHolder.action_image.setImageResource(R.drawable.ic_dashboard);
                    } else if (actionValue.equalsIgnoreCase("Assessment")) {
                        viewHolder.action_image.setImageResource(R.drawable.icon_assessment);
                    } else if (actionValue.equalsIgnoreCase("Asset")) {
                        viewHolder.action_image.setImageResource(R.drawable.ic_asset);
                    } else if (actionValue.equalsIgnoreCase("Schemes")) {
                        viewHolder.action_image.setImageResource(R.drawable.scheme_icon);
                    } else if (actionValue.equalsIgnoreCase("Expense")) {
                        viewHolder.action_image.setImageResource(R.drawable.icon_expense);
                    } else if (actionValue.equalsIgnoreCase("Product Complaint")) {
                        viewHolder.action_image.setImageResource(R.drawable.icon_complaint);
                    } else if (actionValue.equalsIgnoreCase("Product")) {
                        viewHolder.action_image.setImageResource(R.drawable.ic_menu_products);
                    } else if (actionValue.equalsIgnoreCase("Beat")) {
                        viewHolder.action_image.setImageResource(R.drawable.beatplan);
                    } else if (actionValue.equalsIgnoreCase("Leave")) {
                        viewHolder.action_image.setImageResource(R.drawable.ic_leave);
                    } else if (actionValue.equalsIgnoreCase("Journey Plan")) {
                        viewHolder.action_image.setImageResource(R.drawable.ic_menu_monthly_plan);
                    } else if (actionValue.equalsIgnoreCase("Service Ticket Updated")) {
                        viewHolder.action_image.setImageResource(R.drawable.ic_service);
                    } else if (actionValue.equalsIgnoreCase("Secondary Order")) {
                        viewHolder.action_image.setImageResource(R.drawable.ic_menu_orders);
                    } else if (actionValue.equalsIgnoreCase("Invoice Details")) {
                        viewHolder.action_image.setImageResource(R.drawable.ic_invoice_icon);
                    } else if (actionValue.equalsIgnoreCase("Primary Order")) {
                        viewHolder.action_image.setImageResource(R.drawable.ic_primary_order);
                    } else {
                        viewHolder.action_image.setVisibility(View.GONE);
                    }

                } else {
                    viewHolder.action_image.setVisibility(View.GONE);
                }

                //fetching NotificationImage
                try {
                    // A stored image column wins. Otherwise the image is downloaded once from
                    // image_url and saved, so that later renders of the row take this first
                    // branch.
                    if (row.hasField("image")) {
                        viewHolder.notificationImage.setImageBitmap(Base64Helper.getBitmapImage(mContext, row.getString("image")));
                    } else if (row_config_json.has("image_url") && !row_config_json.getString("image_url").equalsIgnoreCase("")) {
                        final String imageUrl = row_config_json.getString("image_url");
                        // The background step downloads the bitmap, compresses it as JPEG at
                        // quality 80, encodes it as Base64 with flag 0 (DEFAULT), and stores it in
                        // the database. The second callable then decodes the row's image into this
                        // item's ImageView.
                        PerformBackGroundTask(mContext, "Fetching Notification Image", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                Bitmap bitmap = SalesdiaryFirebaseMessagingService.getBitmapfromUrl(imageUrl);
                                OEValues values = new OEValues();
                                if (bitmap != null) {
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                                    values.put("image", Base64.encodeToString(stream.toByteArray(), 0));
                                    // Writing the image into the in-memory row too lets the
                                    // completion callback and a later click find it without
                                    // re-reading the database.
                                    row.put("image", Base64.encodeToString(stream.toByteArray(), 0));

                                    //storing in local database
                                    try {
                                        new NotificationDB(mContext).update(values, row.getInt("id"));
                                    } catch (Exception e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // Uses the captured viewHolder, so the bitmap lands in the item
                                // that started the download.
                                viewHolder.notificationImage.setImageBitmap(Base64Helper.getBitmapImage(mContext, row.getString("image")));
                                return null;
                            }
                        });
                    } else {
                        viewHolder.notificationImage.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // Any failure while decoding or starting the fetch hides only the image, so
                    // the rest of the item is still filled.
                    viewHolder.notificationImage.setVisibility(View.GONE);
                }
            } else {
                viewHolder.sub_message.setVisibility(View.GONE);
                viewHolder.action_image.setVisibility(View.GONE);
            }

            // A row with no message field shows empty text.
            if (row.hasField("message")) {
                viewHolder.message.setText(row.getString("message"));
            } else {
                viewHolder.message.setText("");
            }


            viewHolder.time.setVisibility(View.VISIBLE);
            // create_date is preferred over create_time, and the text reads as the interval
            // followed by " ago". When neither field is present, the time view is hidden.
            if (row.hasField("create_date")) {
                viewHolder.time.setText(OEDate.getInterval(row.getLocalDateTime("create_date")) + " ago");
            } else if (row.hasField("create_time")) {
                viewHolder.time.setText(OEDate.getInterval(row.getLocalDateTime("create_time")) + " ago");
            } else {
                viewHolder.time.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Errors are printed and an alert is shown, and the partly filled view is still
            // returned so the list keeps a row for this notification.
            e.printStackTrace();
            ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }

        return view;
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) throws Exception {
        // A row with a stored image always opens NotificationDetail with the Base64 image in the
        // bundle, even when it also has an action.
        if (row.hasField("image")) {
            Bundle bundle = new Bundle();
            bundle.putString("image", row.getString("image"));
            scope.main().startDetailFragment(new NotificationDetail(), bundle);

        } else {
            JSONObject config = row.getJSON("config_json");
            if (config != null && config.has("action") && !config.getString("action").equalsIgnoreCase("")) {
                String actionValue = config.getString("action");
                // Without module_manage_team the user's own attendance calendar opens; with it
                // installed, the team attendance screen opens.
                if (actionValue.equalsIgnoreCase("Attendance")) {
                    //Check if the module is installed or not
                    if (!ModulesConfig.IsInstalled("module_manage_team", mContext))
                        new AppScope(mContext).main().startChildFragment(new HrAttendanceCalendar(), null,true);
                    else
                        new AppScope(mContext).main().startChildFragment(new TeamAttendance(), null,true);
                } else if (actionValue.equalsIgnoreCase("Dashboard")) {

                    // The team dashboard opens only when module_manage_team is installed and the
                    // current user passes CheckisTeamLead; otherwise the salesperson dashboard
                    // opens.
                    SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
                    OEUser user = OEUser.current(mContext);
                    //Check if the module is installed or not
                    if (!ModulesConfig.IsInstalled("module_manage_team", mContext) || !salesTeamDB.CheckisTeamLead(user.getUserId()))
                        new AppScope(mContext).main().startChildFragment(new SalespersonDashboard(), null,false);
                    else
                        new AppScope(mContext).main().startChildFragment(new TeamDashboardHome(), null,false);
                } else if (actionValue.equalsIgnoreCase("Assessment")) {
                    new AppScope(mContext).main().startChildFragment(new AssessmentList(), null,false);
                }else if (actionValue.equalsIgnoreCase("Schemes")) {
                    new AppScope(mContext).main().startChildFragment(new SchemesList(), null,false);

                } else if (actionValue.equalsIgnoreCase("Expense")) {
                    // The team expense view needs both feature_approve_expense and team-lead
                    // status; failing either opens the user's own expense screen.
                    SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
                    OEUser user = OEUser.current(mContext);
                    //Check if the module is installed or not and if manager only
                    if (!ModulesConfig.IsInstalled("feature_approve_expense", mContext) || !salesTeamDB.CheckisTeamLead(user.getUserId()))
                        new AppScope(mContext).main().startChildFragment(new ExpenseManagementHome(), null,false);
                    else
                        new AppScope(mContext).main().startChildFragment(new ExpenseManagementTeamView(), null,false);
                } else if (actionValue.equalsIgnoreCase("Product Complaint")) {
                    new AppScope(mContext).main().startChildFragment(new ProductComplaintList(), null,false);
                } else if (actionValue.equalsIgnoreCase("Product")) {
                    new AppScope(mContext).main().startChildFragment(new ProductsList(), null,false);
                } else if (actionValue.equalsIgnoreCase("Beat")) {
                    new AppScope(mContext).main().startChildFragment(new BeatPlanList(), null,false);
                } else if (actionValue.equalsIgnoreCase("Leave")) {
                    new AppScope(mContext).main().startChildFragment(new HrLeavePlan(), null,false);
                } else if (actionValue.equalsIgnoreCase("Journey Plan")) {
                    new AppScope(mContext).main().startChildFragment(new MonthlyPlan(), null,false);
                } else if (actionValue.equalsIgnoreCase("Secondary Order")) {
                    new AppScope(mContext).main().startChildFragment(new OrdersListTabFragment(), null,false);
                }else if (actionValue.equalsIgnoreCase("Primary Order")) {
                    new AppScope(mContext).main().startChildFragment(new PrimaryOrdersList(), null,false);
                } else if (actionValue.equalsIgnoreCase("Stock Change Request Approved") ||actionValue.equalsIgnoreCase("Stock Change Request Rejected")) {
                    new AppScope(mContext).main().startChildFragment(new StockDeviationHome(), null,false);
                } else if (actionValue.contains("Change Request")) {
                    new AppScope(mContext).main().startChildFragment(new ChangeRequestList(), null,false);
                }
            }
        }
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Returns a new NotificationDB bound to the hosting activity each time it is called.
        return new NotificationDB(getActivity());
    }

    @Override
    public String setFragmentTitle() {
        return "Notification";
    }
}

/*
 * Backs a grid of module shortcuts shown inside a popup window, where each list entry is a Module
 * whose name picks the label, icon and tap action for one cell. getView inflates or reuses a cell,
 * then matches the module name against a fixed chain of names. A match sets the text and icon and
 * attaches a listener. On tap, that listener builds an AppScope from the stored context and asks
 * its main() to start a child fragment, in some cases choosing between two screens by checking for
 * an installed feature. The popup window handed in is dismissed only by the address book entry,
 * and any exception while binding a cell is printed and logged before the cell is returned.
 */
package com.renroza.salesdiary.homedashboard.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerAudit.AuditsHome;
import com.renroza.salesdiary.SaleScheme.SchemesList;
import com.renroza.salesdiary.addressbook.AddressBookPopup;
import com.renroza.salesdiary.base.BaseListCallBack;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanList;
import com.renroza.salesdiary.daily_goal.DailyGoalTeamFragment;
import com.renroza.salesdiary.deliveryplan.DeliveryPlanList;
import com.renroza.salesdiary.deliveryplan.InvoiceDeliveryPlanList;
import com.renroza.salesdiary.distributor.DistributorList;
import com.renroza.salesdiary.expensetracker.ExpenseManagementHome;
import com.renroza.salesdiary.expensetracker.ExpenseManagementTeamView;
import com.renroza.salesdiary.homedashboard.ScheduleFragment;
import com.renroza.salesdiary.homepage.ServerStatusCheck;
import com.renroza.salesdiary.hrattendance.AttendanceTeamUsersList;
import com.renroza.salesdiary.hrattendance.HrAttendanceCalendar;
import com.renroza.salesdiary.hrleaves.HrLeavePlan;
import com.renroza.salesdiary.influencer.InfluencerList;
import com.renroza.salesdiary.lead.LeadTeamPage;
import com.renroza.salesdiary.lead.LeadsList;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.meets.MeetsList;
import com.renroza.salesdiary.monthlyplan.MonthlyPlan;
import com.renroza.salesdiary.orders.OrdersListTabFragment;
import com.renroza.salesdiary.pricelist.PricelistListNew;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersList;
import com.renroza.salesdiary.products.ProductListNew;
import com.renroza.salesdiary.products.TemplateList;
import com.renroza.salesdiary.projects.ProjectsList;
import com.renroza.salesdiary.requests.ChangeRequestList;
import com.renroza.salesdiary.retailer.RetailerList;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.stocks.StockDeviationHome;
import com.renroza.salesdiary.stocks.StockTerritoryList;
import com.renroza.salesdiary.stocks.StockTransferList;
import com.renroza.salesdiary.training.ContentList;
import com.renroza.salesdiary.vansale.VansaleList;
import com.renroza.salesdiary.visits.VisitsList;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.Module;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

public class PopupAdapter extends BaseAdapter {
    // Declare Variables
    public static final BaseLogger aLog = BaseLogger.getLogger("PopupAdapter");

    /**
     * One context feeds inflation, every AppScope built in a tap handler, the DB helpers, OEUser
     * lookups and the ModulesConfig checks, so it has to stay usable for as long as the grid can
     * be tapped.
     */
    private Context myContext;
    /**
     * The constructor replaces this default empty list with the caller's list reference itself.
     * Later changes to that list therefore change what getCount and getView see, and passing null
     * makes getCount throw.
     */
    List<Module> MyAppList = new ArrayList<>();

    /**
     * Kept only so the address book handler can close the popup after opening its own view; no
     * other entry dismisses it here.
     */
    private PopupWindow popupWindow;

    public PopupAdapter(Context context, List<Module> AppList, PopupWindow popupWindow) {
        myContext = context;
        MyAppList = AppList;
        this.popupWindow = popupWindow;
    }

    @Override
    public int getCount() {
        // One grid cell per module in the list; an empty list shows an empty grid.
        return MyAppList.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Always null, so code that reads items through the AdapterView gets nothing back; getView
        // reads the Module straight from MyAppList by position instead.
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        // The row id is just the position, so ids are stable only while the list order stays the
        // same.
        return arg0;
    }

    //    button names list for popup window
    public View getView(final int position, View current, ViewGroup arg2) {
        // One try covers the whole binding. If a step throws midway, the cell is returned as far
        // as it was bound when the failure happened.
        try {

            // Cells are recycled, so every branch below must set the text, icon and listener
            // again. A reused view still carries whatever the previous module put on it.
            if (current == null) {
                LayoutInflater inflater = (LayoutInflater) myContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflating with a null parent means the parent's layout params are not applied to
                // the layout's root while inflating.
                current = inflater.inflate(R.layout.popup_grid, null);

            }

            TextView name = (TextView) current.findViewById(R.id.tvText);
            ImageView iconView = (ImageView) current.findViewById(R.id.ivIcon);
            // Cleared on every bind because the Daily Goals branch tints its icon; without this a
            // recycled cell would keep the yellow tint for whichever module it shows next.
            iconView.clearColorFilter();

            // The branches are tested in order and the first match wins. The early names use
            // case-sensitive equals, while visits, meets, requests, address_book and Delivery Plan
            // use equalsIgnoreCase. A name that matches none of them leaves the recycled cell's
            // old text, icon and listener in place, and a null name throws and ends in the outer
            // catch.
            final Module module = MyAppList.get(position);
            if (module.getModuleName().equals("My Beats")) {
                name.setText(module.getModuleName());
                iconView.setImageResource(R.drawable.ic_menu_my_beats);
                current.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppScope scope = new AppScope(myContext);
                        // The boolean passed to startChildFragment differs between branches: it is
                        // true for variant products, Attendance, the audits and the lead screens,
                        // and false elsewhere. Copy it per branch rather than assuming one value.
                        scope.main().startChildFragment(new BeatPlanList(), null, false);
                    }
                });
            } else if (module.getModuleName().equals("Products")) {
                name.setText(module.getModuleName());
                iconView.setImageResource(R.drawable.ic_menu_products);
                current.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // With feature_product_variants installed, the tap opens TemplateList with
                        // true; otherwise it opens ProductListNew with false. The check runs on
                        // each tap, not at bind time.
                        if (ModulesConfig.IsInstalled("feature_product_variants", myContext)) {
                            AppScope scope = new AppScope(myContext);
                            scope.main().startChildFragment(new TemplateList(), null, true);
                        } else {
                            AppScope scope = new AppScope(myContext);
                            scope.main().startChildFragment(new ProductListNew(), null, false);
                        }

                    }
                });
            } else if (module.getModuleName().equals("Orders")) {
                name.setText(module.getModuleName());
                iconView.setImageResource(R.drawable.ic_menu_orders);
                current.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppScope scope = new AppScope(myContext);
                        scope.main().startChildFragment(new OrdersListTabFragment(), null, false);
                    }
                });
            } else if (module.getModuleName().equals("Primary Orders")) {
                name.setText(module.getModuleName());
                iconView.setImageResource(R.drawable.ic_menu_orders);
                current.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppScope scope = new AppScope(myContext);
                        scope.main().startChildFragment(new PrimaryOrdersList(), null, false);
                    }
                });
            } else if (module.getModuleName().equals("Monthly Plan")) {
                name.setText(module.getModuleName());
                iconView.setImageResource(R.drawable.ic_menu_monthly_plan);
                current.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppScope scope = new AppScope(myContext);
                        scope.main().startChildFragment(new MonthlyPlan(), null, false);
                    }
                });
            } else if (module.getModuleName().equals("Retailers")) {
                // The shown label comes from LabelConfigModel rather than the module name, so the
                // text can differ from the matched key "Retailers".
                name.setText(LabelConfigModel.Retailer);

                iconView.setImageResource(R.drawable.ic_menu_retailers);
                current.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppScope scope = new AppScope(myContext);
                        scope.main().startChildFragment(new RetailerList(), null, false);
                    }
                });
            } else if (module.getModuleName().equals("Distributors")) {
                // Same pattern as Retailers: the matched key is "Distributors", but the text is
                // the configured supplier label.
                name.setText(LabelConfigModel.SupplierLabel);
                iconView.setImageResource(R.drawable.ic_warehouse);
                current.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppScope scope = new AppScope(myContext);
                        scope.main().startChildFragment(new DistributorList(), null, false);
                    }
                });
            } else if (module.getModuleName().equals("Vansales")) {
                name.setText(module.getModuleName());
                iconView.setImageResource(R.drawable.icon_distributor);
                current.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppScope scope = new AppScope(myContext);
                        scope.main().startChildFragment(new VansaleList(), null, false);
                    }
                });
            } else if (module.getModuleName().equals("Stock Deviation")) {
                name.setText(module.getModuleName());
                iconView.setImageResource(R.drawable.ic_stock_availability);
                current.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppScope scope = new AppScope(myContext);
                        scope.main().startChildFragment(new StockDeviationHome(), null, false);
                    }
                });
            } else if (module.getModuleName().equals("Attendance")) {
                name.setText(module.getModuleName());
                iconView.setImageResource(R.drawable.ic_menu_attendance);
                current.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The team attendance list is shown when module_manage_team is installed,
                        // and the user's own calendar otherwise. Both are opened with true.
                        if (ModulesConfig.IsInstalled("module_manage_team", myContext)) {
                            AppScope scope = new AppScope(myContext);
                            scope.main().startChildFragment(new AttendanceTeamUsersList(), null, true);
                        } else {
                            AppScope scope = new AppScope(myContext);
                            scope.main().startChildFragment(new HrAttendanceCalendar(), null, true);
                        }

                    }
                });

            } else if (module.getModuleName().equals("Expenses")) {
                // The matched key is "Expenses", but the cell reads "Expense".
                name.setText("Expense");
                iconView.setImageResource(R.drawable.ic_menu_expenses);
                // This bundle is created once per bind and captured by the listener, so repeated
                // taps reuse it and simply overwrite "userid" each time.
                Bundle bundle = new Bundle();
                current.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            // With feature_approve_expense installed, the team view opens with no
                            // arguments. Otherwise the current user's id goes into the bundle
                            // under "userid" and ExpenseManagementHome opens with it.
                            if (ModulesConfig.IsInstalled("feature_approve_expense", myContext)) {
                                AppScope scope = new AppScope(myContext);
                                scope.main().startChildFragment(new ExpenseManagementTeamView(), null, false);
                            } else {
                                bundle.putInt("userid", OEUser.current(myContext).getUserId());
                                AppScope scope = new AppScope(myContext);
                                scope.main().startChildFragment(new ExpenseManagementHome(), bundle, false);
                            }

                        } catch (Exception e) {
                            // A failure here, for example from OEUser.current, is only printed, so
                            // the tap then does nothing visible.
                            e.printStackTrace();
                        }

                    }
                });

            } else if (module.getModuleName().equals("Schemes")) {
                name.setText("Schemes");
                iconView.setImageResource(R.drawable.ic_scheme);
                Bundle bundle = new Bundle();
                current.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            AppScope scope = new AppScope(myContext);
                            scope.main().startChildFragment(new SchemesList(), null, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

            } else if (module.getModuleName().equals("Retail Audit")) {
                name.setText(LabelConfigModel.RetailAudit);
                iconView.setImageResource(R.drawable.ic_stock_availability);
                Bundle bundle = new Bundle();
                current.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A fresh bundle is built on each tap with allowActivity false and type
                        // "retailer". The Supplier Audit branch opens the same AuditsHome fragment
                        // and differs only in type "supplier".
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("allowActivity", false);
                        bundle.putString("type", "retailer");
                        AppScope scope = new AppScope(myContext);
                        scope.main().startChildFragment(new AuditsHome(), bundle, true);
                    }
                });
            } else if (module.getModuleName().equals("Supplier Audit")) {
                // The text is built from the configured supplier label plus " Audit"; for a label
                // of "Distributor" it reads "Distributor Audit".
                name.setText(LabelConfigModel.SupplierLabel + " Audit");
                iconView.setImageResource(R.drawable.ic_stock_availability);
                Bundle bundle = new Bundle();
                current.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("allowActivity", false);
                        bundle.putString("type", "supplier");
                        AppScope scope = new AppScope(myContext);
                        scope.main().startChildFragment(new AuditsHome(), bundle, true);
                    }
                });

            } else if (module.getModuleName().equals("Stocks")) {
                name.setText(module.getModuleName());
                iconView.setImageResource(R.drawable.ic_stocks);
                current.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppScope scope = new AppScope(myContext);
                        scope.main().startChildFragment(new StockTerritoryList(), null, false);
                    }
                });
            } else if (module.getModuleName().equals("Stock Transfer")) {
                name.setText(module.getModuleName());
                iconView.setImageResource(R.drawable.ic_stocks);
                current.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppScope scope = new AppScope(myContext);
                        scope.main().startChildFragment(new StockTransferList(), null, false);
                    }
                });
            } else if (module.getModuleName().equals("Pricelist")) {
                name.setText("Pricelist");
                iconView.setImageResource(R.drawable.ic_price_icon);
                // From this entry on, the listeners are SingleClickListener subclasses that
                // implement onClicked, while the entries above use plain
                // View.OnClickListener.onClick.
                current.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        AppScope scope = new AppScope(myContext);
                        scope.main().startChildFragment(new PricelistListNew(), null, false);
                    }
                });
            } else if (module.getModuleName().equals("Influencer")) {
                name.setText("Influencer");
                iconView.setImageResource(R.drawable.influencer);
                current.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        AppScope scope = new AppScope(myContext);
                        scope.main().startChildFragment(new InfluencerList(), null, false);
                    }
                });
            } else if (module.getModuleName().equals("Projects")) {
                name.setText("Projects");
                iconView.setImageResource(R.drawable.project);
                current.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        AppScope scope = new AppScope(myContext);
                        scope.main().startChildFragment(new ProjectsList(), null, false);

                    }
                });
            } else if (module.getModuleName().equals("Leads")) {
                name.setText(LabelConfigModel.Leads);
                iconView.setImageResource(R.drawable.leads_icon_new);

                current.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        try {
                        // The active leads whose type is not 'sale' are loaded before the team
                        // lead check, but the rows are only consulted on the non team lead path.
                        LeadsDB leadsDB = new LeadsDB(myContext);
                        List<OEDataRow> rows = leadsDB.selectRaw("active = 'true' and type is not 'sale'");

                            SalesTeamDB salesTeamDB = new SalesTeamDB(myContext);
                            // Routing by role and data. A team lead goes to LeadTeamPage with an
                            // empty bundle. Any other user with one or more matching rows gets the
                            // lead type selection popup from ScheduleFragment, called with their
                            // user id and an empty string. A user with zero rows goes to LeadsList
                            // with type "lead". For example, a non-lead with three active non-sale
                            // leads sees the popup.
                            boolean istteamlead = salesTeamDB.CheckisTeamLead(OEUser.current(myContext).getUserId());
                            if (istteamlead) {
                                Bundle bundle = new Bundle();
                                AppScope scope = new AppScope(myContext);
                                scope.main().startChildFragment(new LeadTeamPage(), bundle, true);

                            } else {
                                if (rows.size() > 0) {
                                     ScheduleFragment.showLeadTypeSelectionpopup(myContext, OEUser.current(myContext).getUserId(), "");
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("type", "lead");
                                    AppScope scope = new AppScope(myContext);
                                    scope.main().startChildFragment(new LeadsList(), bundle, true);
                                }
                            }
                        } catch (Exception e1) {
                            // Unlike the other handlers, this one rethrows failures as a
                            // RuntimeException, so a DB or user lookup error escapes the click
                            // handler instead of being swallowed.
                            throw new RuntimeException(e1);
                        }
                    }
                });

            } else if (module.getModuleName().equals("Sales Leads")) {
                name.setText("Sales Leads");
                iconView.setImageResource(R.drawable.sale_lead);
                current.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        try {
                            SalesTeamDB salesTeamDB = new SalesTeamDB(myContext);
                            boolean istteamlead = salesTeamDB.CheckisTeamLead(OEUser.current(myContext).getUserId());
                            if (istteamlead){
                                Bundle bundle=new Bundle();
                                // Both branches pass lead_type "sale", which is a different key
                                // from the "type" used by the Leads entry; only the target
                                // fragment depends on the team lead check.
                                bundle.putString("lead_type", "sale");
                                AppScope scope = new AppScope(myContext);
                                scope.main().startChildFragment(new LeadTeamPage(), bundle, true);
                            }else {
                                Bundle bundle = new Bundle();
                                bundle.putString("lead_type", "sale");
                                AppScope scope = new AppScope(myContext);
                                scope.main().startChildFragment(new LeadsList(), bundle, true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else if (module.getModuleName().equals("Contents")) {
                name.setText("Contents");
                iconView.setImageResource(R.drawable.ic_contents);
                current.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        AppScope scope = new AppScope(myContext);
                        scope.main().startChildFragment(new ContentList(), null, false);
                    }
                });

            } else if (module.getModuleName().equals("Leave")) {
                name.setText("Leave");
                iconView.setImageResource(R.drawable.ic_leave);
                current.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        AppScope scope = new AppScope(myContext);
                        scope.main().startChildFragment(new HrLeavePlan(), null, false);
                    }
                });
            } else if (module.getModuleName().equals(LabelConfigModel.DailyGoals)) {
                // The key and the display text are both the configured Daily Goals label. If that
                // label equals a name tested earlier, the earlier branch wins instead.
                name.setText(LabelConfigModel.DailyGoals);
                iconView.setImageResource(R.drawable.gate_meeting);
                // The icon is tinted with MULTIPLY, which is why every bind clears the color
                // filter first.
                iconView.setColorFilter(ContextCompat.getColor(myContext, R.color.yellowProgress), PorterDuff.Mode.MULTIPLY);

                current.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        Bundle bundle = new Bundle();
                        // The id goes under "user_id", not the "userid" key the expense screen
                        // uses; keep each key as its target fragment reads it.
                        bundle.putInt("user_id", OEUser.current(myContext).getUserId());
                        AppScope scope = new AppScope(myContext);
                        scope.main().startChildFragment(new DailyGoalTeamFragment(), bundle, false);
                    }
                });

            }else if (module.getModuleName().equals("Status")){

                // The matched key is "Status", but the cell reads "Sync".
                name.setText("Sync");
                iconView.setImageResource(R.drawable.ic_menu_sync);
                current.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        // The static location tracker may be absent, so it is checked for null
                        // before asking it to check its update status.
                        if (MainActivity.getLocationTracker() != null) {
                            MainActivity.getLocationTracker().CheckLocationUpdateStatus();
                        }

                        // The label and icon are reset before each server check, so every tap
                        // starts from the default Sync look. The captured views belong to this
                        // cell and are passed to CheckServerStatus together with the context.
                        name.setText("Sync");
                        iconView.setImageResource(R.drawable.ic_menu_sync);

                        ServerStatusCheck.CheckServerStatus(myContext, iconView, name);

                    }
                });

            }else if (module.getModuleName().equalsIgnoreCase("visits")) {
                // This case-insensitive match accepts "visits", "Visits" or "VISITS", and the text
                // comes from the configured Visits label.
                name.setText(LabelConfigModel.Visits);
                iconView.setImageResource(R.drawable.leads_icon_new);

                current.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        AppScope scope = new AppScope(myContext);
                        scope.main().startChildFragment(new VisitsList(), null, false);
                    }
                });

            } else if (module.getModuleName().equalsIgnoreCase("meets")) {
                name.setText("Meets");
                iconView.setImageResource(R.drawable.meet);
                current.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        AppScope scope = new AppScope(myContext);
                        scope.main().startChildFragment(new MeetsList(), null, false);

                    }
                });
            } else if (module.getModuleName().equalsIgnoreCase("requests")) {
                name.setText("Requests");
                iconView.setImageResource(R.drawable.request);
                current.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        AppScope scope = new AppScope(myContext);
                        scope.main().startChildFragment(new ChangeRequestList(), null, false);
                    }
                });

            }else if (module.getModuleName().equalsIgnoreCase("address_book")){
                        // The key "address_book" is shown as "Address Book".
                        name.setText("Address Book");
                iconView.setImageResource(R.drawable.ic_projects);
                current.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        try {
                            // Opens the shared address book popup in "view" mode with a callback
                            // that does nothing, so nothing comes back into this grid.
                            AddressBookPopup.getInstance(myContext).show("","all",true,true,true,"view",null, new BaseListCallBack() {
                                @Override
                                public void onCreateCallBack(List<OEDataRow> adapterpartners, Bundle bundleArguments) {

                                }
                            });
                        }catch (Exception e){e.printStackTrace();}
                        // Runs after the try, so the module popup closes whether or not the
                        // address book could be shown.
                        popupWindow.dismiss();
                    }
                });
            }else if (module.getModuleName().equalsIgnoreCase("Delivery Plan")){
                name.setText("Delivery Plan");
                iconView.setImageResource(R.drawable.ic_delivery_plan);
                current.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {

                        // With feature_invoice_delivery_plan installed, the invoice-based plan
                        // list opens; otherwise the plain delivery plan list opens. Both are
                        // opened with false.
                        if (ModulesConfig.IsInstalled("feature_invoice_delivery_plan", myContext)) {
                            AppScope scope = new AppScope(myContext);
                            scope.main().startChildFragment(new InvoiceDeliveryPlanList(), null, false);
                        }else {
                            AppScope scope = new AppScope(myContext);
                            scope.main().startChildFragment(new DeliveryPlanList(), null, false);
                        }

                    }
                });
            }
        } catch (Exception e) {
            // The failure is both printed and sent to the shared logger; the grid keeps working
            // for other cells.
            e.printStackTrace();
            aLog.error(e);
        }
        // If inflation itself failed, current is still null here and null is returned; otherwise
        // the cell is returned in whatever state binding reached.
        return current;
    }
}

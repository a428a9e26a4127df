/*
 * Builds and caches two registries for ModulesConfigHelper: modules, each tying a string key to a
 * label, a fragment, a drawable and a flag, and OEDBHelper table objects created on the current
 * context. Both lists are made on first request and kept in inherited fields, so later calls
 * return the same objects. getFilteredModules walks ModulesDB rows in sequence order and keeps
 * cached modules whose key equals a row's name, so stored rows decide which modules appear and in
 * what order. IsInstalled does a separate case-insensitive lookup in the ModulesFeaturesStore
 * feature list, and registerMasterTables builds one helper per table and calls getLastUpdatedTime
 * on each.
 */
package com.renroza.salesdiary.main;

import android.content.Context;

import com.renroza.salesdiary.IssueReport.IssueReportDB;
import com.renroza.salesdiary.LabelConfig.LabelConfigDB;
import com.renroza.salesdiary.PartnerInspection.PartnerInspectionDB;
import com.renroza.salesdiary.PartnerInspection.PartnerInspectionLinesDB;
import com.renroza.salesdiary.PartnerInspection.SaleInspectionAnswerDB;
import com.renroza.salesdiary.PartnerInspection.SaleInspectionQuestionDB;
import com.renroza.salesdiary.PartnerInspection.SaleInspectionQuestionnareDB;
import com.renroza.salesdiary.ProductCatelog.ProductCatelogDB;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.RetailerAudit.AuditCriteriaDB;
import com.renroza.salesdiary.RetailerAudit.AuditMasterDB;
import com.renroza.salesdiary.RetailerAudit.AuditMasterLineDB;
import com.renroza.salesdiary.RetailerAudit.AuditOutletRelDB;
import com.renroza.salesdiary.RetailerAudit.AuditTerritoryRelDB;
import com.renroza.salesdiary.RetailerAudit.RetailAuditLineDB;
import com.renroza.salesdiary.RetailerAudit.RetailAuditSessionDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductRecommendationDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.RetailerStock.RetailerStockLogDB;
import com.renroza.salesdiary.RetailerStockAudit.RetailerStockGalleryDB;
import com.renroza.salesdiary.RetailerStockAudit.RetailerStockMasterDB;
import com.renroza.salesdiary.SaleScheme.RetailerSaleSchemeDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.SaleScheme.SchemeCampaignDB;
import com.renroza.salesdiary.SaleScheme.SchemeCriteriaDB;
import com.renroza.salesdiary.SaleScheme.SchemeMappingDB;
import com.renroza.salesdiary.SaleScheme.SchemeProductMappingDB;
import com.renroza.salesdiary.SaleScheme.SchemesList;
import com.renroza.salesdiary.alerts.AlertLinesDB;
import com.renroza.salesdiary.alerts.AlertTypeDB;
import com.renroza.salesdiary.alerts.AlertsDB;
import com.renroza.salesdiary.asset.AssetActivityDB;
import com.renroza.salesdiary.asset.AssetGalleryDB;
import com.renroza.salesdiary.asset.AssetMasterDB;
import com.renroza.salesdiary.asset.PartnerAssetDB;
import com.renroza.salesdiary.asset.RequestMasterDB;
import com.renroza.salesdiary.asset.SaleAssetDB;
import com.renroza.salesdiary.audit.AuditDB;
import com.renroza.salesdiary.audit.AuditStockDB;
import com.renroza.salesdiary.base.ir.Ir_model;
import com.renroza.salesdiary.base.mail.MailFollowers;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatSubActivityDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanList;
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.beatplan.BeatTravelTypeDB;
import com.renroza.salesdiary.beatproduct.BeatProductTargetDB;
import com.renroza.salesdiary.beatproduct.FocusCategoryReportDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleList;
import com.renroza.salesdiary.callhistory.CallHistoryList;
import com.renroza.salesdiary.chains.ResPartnerChainDB;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.customer.CustomerDB;
import com.renroza.salesdiary.customer.CustomerList;
import com.renroza.salesdiary.daily_goal.DailyGoalDB;
import com.renroza.salesdiary.daily_goal.DailyGoalLineDB;
import com.renroza.salesdiary.daily_goal.GoalTemplateDB;
import com.renroza.salesdiary.daily_goal.GoalTemplateLineDB;
import com.renroza.salesdiary.dashboard.SalespersonDashboard;
import com.renroza.salesdiary.dashboard.TeamDashboardHome;
import com.renroza.salesdiary.deliveryplan.DeliveryPlanList;
import com.renroza.salesdiary.deliveryplan.PickListDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.device.DeviceDB;
import com.renroza.salesdiary.device.ModulesDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.DistributorList;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.distributor.DistributorSupplierRelDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.distributorcontacts.DistributorContactDB;
import com.renroza.salesdiary.expensetracker.ExpenseAccountDB;
import com.renroza.salesdiary.expensetracker.ExpenseCategoryDB;
import com.renroza.salesdiary.expensetracker.ExpenseGalleryDB;
import com.renroza.salesdiary.expensetracker.ExpenseMasterDB;
import com.renroza.salesdiary.expensetracker.ExpensePolicyDB;
import com.renroza.salesdiary.expensetracker.ExpensePolicyLinesDB;
import com.renroza.salesdiary.expensetracker.ExpenseUserMappingDB;
import com.renroza.salesdiary.firebase.NotificationDB;
import com.renroza.salesdiary.homedashboard.ReportsDB;
import com.renroza.salesdiary.homedashboard.team.CollectionAnalysisDB;
import com.renroza.salesdiary.homedashboard.team.MemberReportDB;
import com.renroza.salesdiary.homedashboard.team.TeamReportDB;
import com.renroza.salesdiary.hrattendance.AttendanceReportDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.hrleaves.HrActionReasonDB;
import com.renroza.salesdiary.hrleaves.HrCompanyHolidaysDB;
import com.renroza.salesdiary.hrleaves.HrLeaveDB;
import com.renroza.salesdiary.hrleaves.HrLeavePlan;
import com.renroza.salesdiary.hrleaves.HrLeaveTypeDB;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.influencer.ParentChildRelDB;
import com.renroza.salesdiary.invoice.InvoiceDB;
import com.renroza.salesdiary.invoice.InvoiceItemDB;
import com.renroza.salesdiary.invoicedeliveryplan.InvoiceDeliveryPlanDB;
import com.renroza.salesdiary.lead.LeadsList;
import com.renroza.salesdiary.leads.CalendarEventDB;
import com.renroza.salesdiary.leads.LeadGalleryDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.leads.MailAttachmentDB;
import com.renroza.salesdiary.leads.MailMessageDB;
import com.renroza.salesdiary.manager.ManagerActivityDB;
import com.renroza.salesdiary.manager.ManagerActivityPage;
import com.renroza.salesdiary.manageterritory.ResTerritoryList;
import com.renroza.salesdiary.mapping.TrackList;
import com.renroza.salesdiary.master.ApplicationActionDB;
import com.renroza.salesdiary.master.CompanyConfigDB;
import com.renroza.salesdiary.master.CompetitorDB;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.JcStateDB;
import com.renroza.salesdiary.master.MobileQueryDB;
import com.renroza.salesdiary.master.PartnerCategoryDB;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.master.ResProfileDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.master.SaleChannelsDB;
import com.renroza.salesdiary.meets.MeetAttendeesDB;
import com.renroza.salesdiary.meets.MeetGalleryDB;
import com.renroza.salesdiary.meets.MeetsDB;
import com.renroza.salesdiary.merchandise.CompetitorMerchandiseDB;
import com.renroza.salesdiary.merchandise.MerchandiseDB;
import com.renroza.salesdiary.merchandise.MerchandiseMasterDB;
import com.renroza.salesdiary.merchandise.MerchandiseReasonsDB;
import com.renroza.salesdiary.merchandise.PartnerPlanogramRelDB;
import com.renroza.salesdiary.merchandise.PlanogramDB;
import com.renroza.salesdiary.message.MessageDB;
import com.renroza.salesdiary.monthlyplan.MonthlyPlan;
import com.renroza.salesdiary.monthlyplan.MonthlyTargetDB;
import com.renroza.salesdiary.orders.AccountInvoiceLinesDB;
import com.renroza.salesdiary.orders.AccountInvoicesDB;
import com.renroza.salesdiary.orders.OrderEInvoiceDB;
import com.renroza.salesdiary.orders.OrdersGalleryDB;
import com.renroza.salesdiary.orders.OrdersListTabFragment;
import com.renroza.salesdiary.orders.SaleItemsSerialDB;
import com.renroza.salesdiary.orders.ShareTemplateDB;
import com.renroza.salesdiary.partnerbill.PartnerBillDB;
import com.renroza.salesdiary.paylyt.PaymentsList;
import com.renroza.salesdiary.payment.CustomerSupplierBalanceDB;
import com.renroza.salesdiary.payment.SaleCreditNotesDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.payment.SalePaymentDB;
import com.renroza.salesdiary.popmerchandise.PopMerchandiseList;
import com.renroza.salesdiary.popmerchandise.PopRequestDB;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrderPaymentDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersList;
import com.renroza.salesdiary.primaryplan.PrimaryPlanDB;
import com.renroza.salesdiary.primaryplan.YearlyPage;
import com.renroza.salesdiary.print.NotificationTemplateDB;
import com.renroza.salesdiary.productcomplaint.ProductComplaintDB;
import com.renroza.salesdiary.productcomplaint.ProductComplaintList;
import com.renroza.salesdiary.productcomplaint.ProductComplaintTypeDB;
import com.renroza.salesdiary.productionorder.ProductionOrderItemsDB;
import com.renroza.salesdiary.productionorder.ProductionOrdersDB;
import com.renroza.salesdiary.products.CompetitorProductDB;
import com.renroza.salesdiary.products.ProductAttributeDB;
import com.renroza.salesdiary.products.ProductAttributeValuesDB;
import com.renroza.salesdiary.products.ProductBrandDB;
import com.renroza.salesdiary.products.ProductMapDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.products.ProductsFavoriteDB;
import com.renroza.salesdiary.products.ProductsList;
import com.renroza.salesdiary.products.UserProductFavoritesDB;
import com.renroza.salesdiary.profiling.CriteriaDB;
import com.renroza.salesdiary.profiling.PartnerAnswerDB;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.profiling.QuestionnaireMappingDB;
import com.renroza.salesdiary.profiling.ResultDB;
import com.renroza.salesdiary.profiling.SurveyOutletDB;
import com.renroza.salesdiary.surveys.SurveysDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.quotation.QuotationDB;
import com.renroza.salesdiary.referrer.ReferrerDB;
import com.renroza.salesdiary.registrationwizard.DevicePackageDB;
import com.renroza.salesdiary.registrationwizard.ResRoleDB;
import com.renroza.salesdiary.registrationwizard.RoleConfigDB;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.retailer.PartnerSequenceDB;
import com.renroza.salesdiary.retailer.RetailerList;
import com.renroza.salesdiary.retailer.SaleClaimDB;
import com.renroza.salesdiary.retailer.SchemeUserMappingDB;
import com.renroza.salesdiary.salesmanasset.DemoAssetDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetActivityDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetConditionDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetMasterDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetMasterLineDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetRequestDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.servicemanagement.AssetMasterServiceTypesRel;
import com.renroza.salesdiary.servicemanagement.ServiceRequestLineDB;
import com.renroza.salesdiary.servicemanagement.ServiceRequestsDB;
import com.renroza.salesdiary.servicemanagement.ServiceSparePartsDB;
import com.renroza.salesdiary.servicemanagement.ServiceTypesDB;
import com.renroza.salesdiary.stocks.StockChangeRequestDB;
import com.renroza.salesdiary.stocks.StockTerritoryList;
import com.renroza.salesdiary.stocks.StockTransferDB;
import com.renroza.salesdiary.stocks.TerritoryProductStockDB;
import com.renroza.salesdiary.target_master.TargetLinesDB;
import com.renroza.salesdiary.target_master.TargetMasterDB;
import com.renroza.salesdiary.tasks.TaskActivityDB;
import com.renroza.salesdiary.tasks.TaskLinesDB;
import com.renroza.salesdiary.tasks.TaskTypeDB;
import com.renroza.salesdiary.tasks.TasksDB;
import com.renroza.salesdiary.tax.AccountTaxDB;
import com.renroza.salesdiary.tax.AccountTaxMappingDB;
import com.renroza.salesdiary.tax.TaxMasterDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrderItemsDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersList;
import com.renroza.salesdiary.tertiaryorder.TertiaryPlan;
import com.renroza.salesdiary.training.ContentList;
import com.renroza.salesdiary.training.ContentUserRelDB;
import com.renroza.salesdiary.training.TopicDB;
import com.renroza.salesdiary.userrating.UserRatingDB;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.renroza.salesdiary.vansale.VanStockDB;
import com.renroza.salesdiary.vansale.VansaleList;
import com.renroza.salesdiary.visits.VisitsDB;
import com.renroza.salesdiary.visits.VisitsGalleryDB;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.errorlog.ErrorLogDB;
import in.renroza.base.helpers.ModulesConfigHelper;
import in.renroza.base.orm.OEDBHelper;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.SyncDB;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the concrete module and table lists to ModulesConfigHelper by overriding getModules and
 * getBaseModels; the static members IsInstalled and registerMasterTables need no instance and can
 * be called without constructing one.
 */
public class ModulesConfig  extends ModulesConfigHelper {
    /**
     * Static because the static IsInstalled writes to it; its messages carry the method path and
     * the module key, so a logged failure can be traced back to the lookup that raised it.
     */
    public static BaseLogger aLog = BaseLogger.getLogger("ModulesConfig");

    /**
     * Adds no work of its own; the module and table lists are filled by getModules and
     * getBaseModels, each only while its inherited field is still null.
     */
    public ModulesConfig(Context pContext) {
        super(pContext);
    }


    /**
     * Reports whether a feature named module exists in the ModulesFeaturesStore list, comparing
     * names without regard to case. It never throws: an empty list, no match, or any exception
     * while walking the list all give false, so a caller cannot tell a failed lookup from a
     * feature that is absent.
     */
    public static boolean  IsInstalled(String module,Context context) {
       // Starts false so that every path that does not reach a match, the catch block included,
       // returns false.
       boolean result = false;
        try{
            // The store is fetched through getInstance(context) on every call and allFeaturesList
            // is scanned from its first entry, so each check costs one pass over the features up
            // to the first hit.
            for (OEDataRow feature : ModulesFeaturesStore.getInstance(context).allFeaturesList) {
                 // With equalsIgnoreCase a request for "MODULE_ORDERS" matches a feature named
                 // "module_orders"; a null module argument simply never matches, while a row whose
                 // getString("name") returns null throws here and is caught below, so such a row
                 // ahead of the real match makes the call return false.
                 if(feature.getString("name").equalsIgnoreCase(module)){
                     result = true;
                     // Stops at the first match, so duplicate feature names change nothing.
                     break;
                 }
            }
        }
        catch (Exception ex){
            // The exception is logged with the requested key and not rethrown; since result is
            // only set to true right before the break, nothing can throw after it, and a caught
            // exception therefore always ends in false.
            aLog.error("ModuleConfig()->IsInstalled()->" + module + "-" + ex.getMessage());
        }
        return result;
    }

    /**
     * Returns the modules named by the rows stored in ModulesDB, in the order of their sequence
     * column. Each row's name is matched against the keys from getModules(); rows naming no known
     * key are dropped, and a match is added as the cached Module itself. Throws when the table
     * holds no rows, unlike IsInstalled, which turns problems into false.
     */
    public ArrayList<in.renroza.base.support.Module> getFilteredModules(Context context) throws Exception {
        ArrayList<in.renroza.base.support.Module> MODULES = new ArrayList<in.renroza.base.support.Module>();
        ModulesDB modulesDB = new ModulesDB(context);
        // The condition 1=1 is always true, so every row is fetched, and ORDER BY sequence sorts
        // them ascending by that column, the SQL default direction.
        List<OEDataRow> mods = modulesDB.selectRaw("1=1 ORDER BY sequence");
        // An empty table is treated as an error rather than as "no modules": the caller gets an
        // Exception with this message instead of an empty list.
        if(mods.size()<1){
            throw new Exception("Invalid Condition: No Modules Record Found");
        }
        for(OEDataRow row : mods){
            // A null row is skipped instead of failing the whole list.
            if(row != null){
                // This name is the key compared below; if it is null, equals(null) is false for
                // every shown key literal and the row adds nothing.
                String keyid = row.getString("name");
                // getModules() is called for every row but returns the cached list after its first
                // build, so the same 32 modules are scanned each time; with 10 rows that is at
                // most 320 key comparisons.
                for(in.renroza.base.support.Module module : getModules()){
                    // Exact, case-sensitive comparison, unlike IsInstalled: a row named
                    // "Module_Orders" does not equal the key "module_orders" and is left out.
                    if(module.getKeyId().equals(keyid)){
                        // The cached Module, with its single fragment instance, is added by
                        // reference, so two rows with the same name put the same object into the
                        // result twice; break keeps at most one hit per row.
                        MODULES.add(module);
                        break;
                    }
                }
            }
        }

        // Order follows the rows, not getModules(): rows "module_leads" (sequence 1),
        // "module_orders" (sequence 2) and "module_x" (sequence 3) yield [Leads, Orders], the
        // third having no matching key.
        return MODULES;
    }

    /**
     * Returns all 32 known modules, building them on the first call; getFilteredModules picks from
     * this list by key. Each entry's fragment object is created once, when the list is built, and
     * reused on every later call.
     */
    @Override
    public ArrayList<in.renroza.base.support.Module> getModules() {

        // The build is guarded only by this null check on the inherited modules field; once
        // filled, the same list and the same fragment objects inside it are returned on every
        // call.
        if(modules == null){
        /*--------------------MODULES ARRAY LIST------------------------------
        	 e.g: new Module("<NAME>","<LABEL>",<FRAGMENT>,<RESOURCE_ID>,<FLAG>),
           -------------------------------------------------------------------*/
            modules = new ArrayList<in.renroza.base.support.Module>();
            // The first argument is the key a ModulesDB row must name exactly for
            // getFilteredModules to include the entry; position in this list does not set the
            // order getFilteredModules returns. Every entry here passes true as the last argument.
            modules.add(new in.renroza.base.support.Module("module_beatschedule","Beat Schedule",new BeatScheduleList(),R.drawable.beatplan,true));
            // Keys need not start with "module_": this one and "feature_tertiary_plan" use
            // "feature_", and both are matched by the same exact comparison as the rest.
            modules.add(new in.renroza.base.support.Module("feature_monthlyplan", "Monthly Plan", new MonthlyPlan(), R.drawable.icon_monthly_plan,true));
			modules.add(new in.renroza.base.support.Module("module_stock", "Stocks", new StockTerritoryList(), R.drawable.icon_stock,true));
			// R.drawable.orders_menu_icon is used again for Tertiary Orders, so entries may share
			// an icon; only the key must stay unique, because the scan in getFilteredModules stops
			// at the first equal key and a second entry with that key would never be picked.
			modules.add(new in.renroza.base.support.Module("module_orders", "Orders", new OrdersListTabFragment(), R.drawable.orders_menu_icon,true));
			modules.add(new in.renroza.base.support.Module("module_primary_order", "Primary Orders", new PrimaryOrdersList(), R.drawable.ic_primary_order, true));
			modules.add(new in.renroza.base.support.Module("module_beat_activity", "Beat Activity", new BeatHistoryPage(), R.drawable.activity_icon,true));
			modules.add(new in.renroza.base.support.Module("module_beatplan","My Beats",new BeatPlanList(), R.drawable.icon_route_plan,true));
			// My DashBoard and Team DashBoard both use R.drawable.ic_dashboard; they differ only
			// by key, label and fragment class.
			modules.add(new in.renroza.base.support.Module("module_my_dashboard", "My DashBoard", new SalespersonDashboard(), R.drawable.ic_dashboard,true));
			modules.add(new in.renroza.base.support.Module("module_manage_team", "Team DashBoard", new TeamDashboardHome(), R.drawable.ic_dashboard , true));
			modules.add(new in.renroza.base.support.Module("module_leads","Leads",new LeadsList(),R.drawable.leads_icon_new,true));
			modules.add(new in.renroza.base.support.Module("module_customers","Customers",new CustomerList(),R.drawable.customer_name_icon,true));
			modules.add(new in.renroza.base.support.Module("module_training","Contents",new ContentList(),R.drawable.icon_training1,true));
            modules.add(new in.renroza.base.support.Module("module_retailer","Retailers",new RetailerList(),R.drawable.retailers,true));	
			modules.add(new in.renroza.base.support.Module("module_products","Products",new ProductsList(),R.drawable.products,true));
			modules.add(new in.renroza.base.support.Module("module_pop","PoP",new PopMerchandiseList(),R.drawable.pop_icon,true));
			modules.add(new in.renroza.base.support.Module("module_payments","Payments",new PaymentsList(),R.drawable.payment,true));
			modules.add(new in.renroza.base.support.Module("module_calls", "Calls", new CallHistoryList(), R.drawable.call_log,true));
			modules.add(new in.renroza.base.support.Module("module_track", "Track", new TrackList(), R.drawable.view_map,true));
			modules.add(new in.renroza.base.support.Module("module_territory","Territory", new ResTerritoryList(), R.drawable.ic_territory,true));
			modules.add(new in.renroza.base.support.Module("module_distributor","Distributors", new DistributorList(), R.drawable.distributors,true));


			modules.add(new in.renroza.base.support.Module("module_product_complaint","Complaint",new ProductComplaintList(),R.drawable.icon_complaint,true));
			// Attendance passes null instead of a fragment, as do Status and Printer below; these
			// three are the only entries here built without one, so anything reading their
			// fragment gets null.
			modules.add(new in.renroza.base.support.Module("module_attendance", "Attendance", null, R.drawable.icon_attendance,true));
			modules.add(new in.renroza.base.support.Module("module_hr_leave", "HR Leave", new HrLeavePlan(), R.drawable.ic_attendance,true));
			modules.add(new in.renroza.base.support.Module("module_user_activity", "My Activity", new ManagerActivityPage(), R.drawable.ic_manager_activity,true));
			modules.add(new in.renroza.base.support.Module("module_statuscheck","Status",null,R.drawable.serveroffline,true));
			modules.add(new in.renroza.base.support.Module("module_printer","Printer",null,R.drawable.printer,true));
			modules.add(new in.renroza.base.support.Module("module_sale_scheme", "Schemes",new SchemesList(),R.drawable.scheme_icon,true));
			modules.add(new in.renroza.base.support.Module("module_primary_plan", "Primary Plan", new YearlyPage(), R.drawable.primary_plan_icon,true));
			// Delivery Plan and Vansales share R.drawable.ic_delivery_plan while keeping separate
			// keys and fragment classes.
			modules.add(new in.renroza.base.support.Module("module_delivery_plan", "Delivery Plan", new DeliveryPlanList(), R.drawable.ic_delivery_plan,true));
			modules.add(new in.renroza.base.support.Module("module_vansales", "Vansales", new VansaleList(), R.drawable.ic_delivery_plan,true));
			modules.add(new in.renroza.base.support.Module("module_tertiary_order", "Tertiary Orders", new TertiaryOrdersList(), R.drawable.orders_menu_icon,true));
			// Tertiary Plan reuses primary_plan_icon from Primary Plan; as the last add it brings
			// the list to 32 entries.
			modules.add(new in.renroza.base.support.Module("feature_tertiary_plan", "Tertiary Plan", new TertiaryPlan(), R.drawable.primary_plan_icon,true));

			
        }

		// Returns the cached ArrayList itself, not a copy, so a caller that adds or removes
		// entries changes what every later getModules and getFilteredModules call sees.
		return modules;
    }
	
	
	/**
	 * Returns the table helpers, creating each with the inherited mContext on the first call and
	 * caching them in the inherited baseModels field; the build makes 192 add calls. Declared to
	 * throw Exception, so a failing helper constructor propagates to the caller.
	 */
	@Override
    public List<OEDBHelper> getBaseModels() throws Exception{

        /*--------------------MODELS LIST---------------------------------
         *All the tables used inside the app are added here.
         ----------------------------------------------------------------*/
        if(baseModels == null){
            // The list is assigned before any helper is added, so if a constructor below throws,
            // baseModels is already non-null and a later call returns only the entries added
            // before the failure, without building again.
            baseModels = new ArrayList<OEDBHelper>();
            baseModels.add(new ErrorLogDB(mContext));
            baseModels.add(new ApplicationDB(mContext));
            // This ModulesDB is the same table type getFilteredModules queries for its module
            // rows.
            baseModels.add(new ModulesDB(mContext));
            baseModels.add(new DeviceDB(mContext));
            baseModels.add(new SyncDB(mContext));
			// ResRoleDB and BeatPlanTypeDB are also among the first calls in registerMasterTables;
			// the two lists are written out separately, so membership in one says nothing about
			// the other.
			baseModels.add(new ResRoleDB(mContext));
			baseModels.add(new BeatPlanTypeDB(mContext));
			// ResPartnerDB, ResCompanyDB, PartnerCategoryDB, Ir_model and MailFollowers are listed
			// here but have no call in registerMasterTables.
			baseModels.add(new ResPartnerDB(mContext));
			baseModels.add(new ResCompanyDB(mContext));
			baseModels.add(new PartnerCategoryDB(mContext));
			baseModels.add(new Ir_model(mContext));
			baseModels.add(new MailFollowers(mContext));

			// SalesOfficerTrackDB, BeatOrdersDB, QuestionnaireDB, PopRequestDB, ContactDB and
			// MessageDB likewise appear only in this list, not in registerMasterTables.
			baseModels.add(new SalesOfficerTrackDB(mContext));
			baseModels.add(new BeatOrdersDB(mContext));
			baseModels.add(new QuestionnaireDB(mContext));
			baseModels.add(new PopRequestDB(mContext));

            baseModels.add(new ContactDB(mContext));

            baseModels.add(new MessageDB(mContext));
            baseModels.add(new SaleSchemeDB(mContext));
            baseModels.add(new RetailerProductStockDB(mContext));
            // These five sale and partner inspection helpers are added as one block, in the same
            // order as the block of five calls in registerMasterTables.
            baseModels.add(new SaleInspectionQuestionnareDB(mContext));
            baseModels.add(new SaleInspectionQuestionDB(mContext));
            baseModels.add(new PartnerInspectionDB(mContext));
            baseModels.add(new PartnerInspectionLinesDB(mContext));
            baseModels.add(new SaleInspectionAnswerDB(mContext));
            baseModels.add(new ResProfileDB(mContext));
            baseModels.add(new BeatActivityTypeDB(mContext));
            baseModels.add(new HrEmployeeDB(mContext));
            baseModels.add(new HrLeaveTypeDB(mContext));
            baseModels.add(new HrLeaveDB(mContext));
            baseModels.add(new HrAttendanceDB(mContext));
            baseModels.add(new HrCompanyHolidaysDB(mContext));
            baseModels.add(new IssueReportDB(mContext));
            baseModels.add(new HrActionReasonDB(mContext));
            baseModels.add(new BeatProductTargetDB(mContext));
            // ProductComplaintDB is only here; registerMasterTables calls ProductComplaintTypeDB
            // but not this one.
            baseModels.add(new ProductComplaintDB(mContext));
            baseModels.add(new ProductComplaintTypeDB(mContext));
            baseModels.add(new ProductCatelogDB(mContext));
            baseModels.add(new DevicePackageDB(mContext));
            baseModels.add(new ManagerActivityDB(mContext));
            baseModels.add(new SaleOrderPaymentDB(mContext));
            // PrimaryOrderPaymentDB and DistributorContactDB on the next line are added here but
            // have no call in registerMasterTables.
            baseModels.add(new PrimaryOrderPaymentDB(mContext));
            baseModels.add(new DistributorContactDB(mContext));
            baseModels.add(new UserRatingDB(mContext));
            baseModels.add(new PrimaryOrdersDB(mContext));
            baseModels.add(new PrimaryOrderItemsDB(mContext));
            baseModels.add(new ResultDB(mContext));
            baseModels.add(new PartnerAnswerDB(mContext));
            baseModels.add(new NotificationDB(mContext));
            baseModels.add(new ExpenseAccountDB(mContext));
            baseModels.add(new ExpenseCategoryDB(mContext));
            baseModels.add(new ReportsDB(mContext));
            baseModels.add(new TeamReportDB(mContext));
            baseModels.add(new MemberReportDB(mContext));
            baseModels.add(new BeatSubActivityDB(mContext));
			baseModels.add(new PrimaryPlanDB(mContext));
			baseModels.add(new ResCountryStateDB(mContext));
			baseModels.add(new AccountTaxMappingDB(mContext));
			baseModels.add(new PricelistItemDB(mContext));
			baseModels.add(new PickListDB(mContext));
			baseModels.add(new SupplierDB(mContext));
			baseModels.add(new ProductMapDB(mContext));
			baseModels.add(new TerritoryProductStockDB(mContext));
			// VanSaleDB is in both lists, while VanStockDB on the next line is added here only.
			baseModels.add(new VanSaleDB(mContext));
			baseModels.add(new VanStockDB(mContext));
			baseModels.add(new SchemeMappingDB(mContext));
			baseModels.add(new MonthlyTargetDB(mContext));
			baseModels.add(new CalendarEventDB(mContext));
			baseModels.add(new MailMessageDB(mContext));
			baseModels.add(new MailAttachmentDB(mContext));
			baseModels.add(new RetailerStockLogDB(mContext));
			baseModels.add(new RetailerProductRecommendationDB(mContext));
			
			// Of the merchandise helpers that follow, MerchandiseReasonsDB, PlanogramDB,
			// MerchandiseDB and CompetitorMerchandiseDB have no call in registerMasterTables,
			// which touches MerchandiseMasterDB and PartnerPlanogramRelDB instead.
			baseModels.add(new CustomerDB(mContext));
			baseModels.add(new MerchandiseReasonsDB(mContext));
			baseModels.add(new CompetitorDB(mContext));
			baseModels.add(new PlanogramDB(mContext));
			baseModels.add(new MerchandiseDB(mContext));
			baseModels.add(new CompetitorMerchandiseDB(mContext));
			baseModels.add(new SaleAssetDB(mContext));
			baseModels.add(new AssetMasterDB(mContext));
			baseModels.add(new PartnerAssetDB(mContext));
			baseModels.add(new AssetActivityDB(mContext));
			baseModels.add(new ReferrerDB(mContext));
            baseModels.add(new ProductTemplateDB(mContext));
            baseModels.add(new ProductAttributeDB(mContext));
            baseModels.add(new ProductAttributeValuesDB(mContext));
            baseModels.add(new AttendanceReportDB(mContext));
            baseModels.add(new CollectionAnalysisDB(mContext));
            baseModels.add(new FocusCategoryReportDB(mContext));
            baseModels.add(new TertiaryOrdersDB(mContext));
            baseModels.add(new TertiaryOrderItemsDB(mContext));
            baseModels.add(new ApplicationActionDB(mContext));
            baseModels.add(new QuestionnaireMappingDB(mContext));
            baseModels.add(new ProductsFavoriteDB(mContext));
            baseModels.add(new OutletChangeRequestDB(mContext));
            baseModels.add(new LabelConfigDB(mContext));
            baseModels.add(new SaleClaimDB(mContext));
            baseModels.add(new SchemeUserMappingDB(mContext));
            baseModels.add(new ProductionOrdersDB(mContext));
            baseModels.add(new ProductionOrderItemsDB(mContext));
            baseModels.add(new ServiceRequestsDB(mContext));
            baseModels.add(new ServiceRequestLineDB(mContext));
            baseModels.add(new ExpensePolicyDB(mContext));
            baseModels.add(new ExpensePolicyLinesDB(mContext));
            // ExpenseMasterDB sits next to the expense policy helpers here, while
            // registerMasterTables calls it after the audit and JC helpers; the two lists do not
            // follow one shared order.
            baseModels.add(new ExpenseMasterDB(mContext));
            baseModels.add(new ShareTemplateDB(mContext));
            baseModels.add(new DailyGoalDB(mContext));
            baseModels.add(new DailyGoalLineDB(mContext));
            baseModels.add(new GoalTemplateDB(mContext));
            baseModels.add(new GoalTemplateLineDB(mContext));
            baseModels.add(new ExpenseGalleryDB(mContext));
            baseModels.add(new ExpenseUserMappingDB(mContext));
            baseModels.add(new RetailerSaleSchemeDB(mContext));
            baseModels.add(new StockChangeRequestDB(mContext));
            baseModels.add(new PartnerSequenceDB(mContext));
            baseModels.add(new SchemeProductMappingDB(mContext));
            baseModels.add(new SchemeCriteriaDB(mContext));
            baseModels.add(new SaleItemsSerialDB(mContext));
            baseModels.add(new OrderEInvoiceDB(mContext));
            baseModels.add(new AuditDB(mContext));
            baseModels.add(new AuditStockDB(mContext));
            baseModels.add(new JcPeriodDB(mContext));
            baseModels.add(new JcStateDB(mContext));
            baseModels.add(new BeatTravelTypeDB(mContext));
            baseModels.add(new DistributorSupplierRelDB(mContext));
            baseModels.add(new TargetMasterDB(mContext));
            baseModels.add(new TargetLinesDB(mContext));
            baseModels.add(new AuditCriteriaDB(mContext));
            baseModels.add(new AuditMasterDB(mContext));
            baseModels.add(new AuditMasterLineDB(mContext));
            baseModels.add(new AuditTerritoryRelDB(mContext));
            baseModels.add(new AuditOutletRelDB(mContext));
            baseModels.add(new RetailAuditLineDB(mContext));
            baseModels.add(new RetailAuditSessionDB(mContext));
            baseModels.add(new CriteriaDB(mContext));
            baseModels.add(new AccountInvoicesDB(mContext));
            baseModels.add(new AccountInvoiceLinesDB(mContext));
            baseModels.add(new TasksDB(mContext));
            baseModels.add(new TaskLinesDB(mContext));
            baseModels.add(new TaskTypeDB(mContext));
            baseModels.add(new TaskActivityDB(mContext));
            baseModels.add(new CompetitorProductDB(mContext));
            baseModels.add(new CompetitorDB(mContext));
            baseModels.add(new RetailerStockMasterDB(mContext));
            baseModels.add(new RetailerStockGalleryDB(mContext));
            // SurveysDB on the next line is only here; registerMasterTables calls SurveyOutletDB
            // but not SurveysDB.
            baseModels.add(new SurveyOutletDB(mContext));
            baseModels.add(new SurveysDB(mContext));
            baseModels.add(new NotificationTemplateDB(mContext));
            baseModels.add(new AssetGalleryDB(mContext));
            baseModels.add(new OrdersGalleryDB(mContext));
            baseModels.add(new InvoiceDeliveryPlanDB(mContext));
            baseModels.add(new InvoiceDB(mContext));
            baseModels.add(new InvoiceItemDB(mContext));
            baseModels.add(new SalesmanAssetActivityDB(mContext));
            baseModels.add(new SalesmanAssetRequestDB(mContext));
            baseModels.add(new SalesmanAssetConditionDB(mContext));
            baseModels.add(new SalesmanAssetMasterDB(mContext));
            baseModels.add(new SalesmanAssetMasterLineDB(mContext));
            baseModels.add(new DemoAssetDB(mContext));
            baseModels.add(new ContentUserRelDB(mContext));
            baseModels.add(new InfluencersDB(mContext));
            baseModels.add(new ProjectsDB(mContext));
            baseModels.add(new SaleChannelsDB(mContext));
            baseModels.add(new DistributorRetailerRelDB(mContext));
            baseModels.add(new ParentChildRelDB(mContext));
            baseModels.add(new VisitsDB(mContext));
            baseModels.add(new LeadGalleryDB(mContext));
            baseModels.add(new MeetsDB(mContext));
            baseModels.add(new MeetAttendeesDB(mContext));
            baseModels.add(new MeetGalleryDB(mContext));
            baseModels.add(new QuotationDB(mContext));
            baseModels.add(new ServiceTypesDB(mContext));
            baseModels.add(new AssetMasterServiceTypesRel(mContext));
            baseModels.add(new ResPartnerChainDB(mContext));
            baseModels.add(new UserProductFavoritesDB(mContext));
            baseModels.add(new AlertsDB(mContext));
            baseModels.add(new AlertLinesDB(mContext));
            baseModels.add(new AlertTypeDB(mContext));
            baseModels.add(new MobileQueryDB(mContext));
            baseModels.add(new RoleConfigDB(mContext));
            baseModels.add(new PartnerBillDB(mContext));
            baseModels.add(new ServiceSparePartsDB(mContext));
            baseModels.add(new SchemeCampaignDB(mContext));
            baseModels.add(new MerchandiseMasterDB(mContext));
            baseModels.add(new PartnerPlanogramRelDB(mContext));
            baseModels.add(new StockTransferDB(mContext));
            baseModels.add(new CustomerSupplierBalanceDB(mContext));
            baseModels.add(new SaleCreditNotesDB(mContext));
            baseModels.add(new SalePaymentDB(mContext));
            baseModels.add(new CompanyConfigDB(mContext));
            baseModels.add(new RequestMasterDB(mContext));
            // Last of the 192 add calls; a new table helper placed here gets no getLastUpdatedTime
            // call unless a matching line is also written into registerMasterTables.
            baseModels.add(new VisitsGalleryDB(mContext));
        }
		
		// Returns the cached list itself, so every caller shares the same helper objects and sees
		// any change another caller makes to the list.
		return baseModels;
	}
	
	/**
	 * Builds a helper for each listed table on the given context and calls getLastUpdatedTime on
	 * it, discarding every return value; 182 calls run one after another. No helper is kept, so
	 * whatever this achieves comes from the constructors and that call. The first call that throws
	 * stops the sequence and the exception reaches the caller, leaving later tables untouched.
	 */
	public static void registerMasterTables(Context pContext) throws Exception {
		// ResUsersDB is not among the helpers of getBaseModels; the same holds for ResZoneDB,
		// ResAreaDB, ResTerritoryDB, ProductCatagoryDB, ProductBrandDB, ProductsDB, BeatPlanDB and
		// SalesTeamDB below.
		new ResUsersDB(pContext).getLastUpdatedTime();
		new ResRoleDB(pContext).getLastUpdatedTime();
		new BeatPlanTypeDB(pContext).getLastUpdatedTime();
		new ResZoneDB(pContext).getLastUpdatedTime();
		new ResAreaDB(pContext).getLastUpdatedTime();
		new ResTerritoryDB(pContext).getLastUpdatedTime();
		new ProductCatagoryDB(pContext).getLastUpdatedTime();
		new ProductBrandDB(pContext).getLastUpdatedTime();
		new ProductCatelogDB(pContext).getLastUpdatedTime();
		new ProductsDB(pContext).getLastUpdatedTime();
		// ApplicationDB and ModulesDB are also among the first helpers of getBaseModels, and
		// ModulesDB is the table getFilteredModules reads.
		new ApplicationDB(pContext).getLastUpdatedTime();
		new ModulesDB(pContext).getLastUpdatedTime();
		new BeatPlanDB(pContext).getLastUpdatedTime();
		new SalesTeamDB(pContext).getLastUpdatedTime();
		new ExpenseCategoryDB(pContext).getLastUpdatedTime();
		new TerritoryProductStockDB(pContext).getLastUpdatedTime();
		new SaleSchemeDB(pContext).getLastUpdatedTime();
		new RetailerProductStockDB(pContext).getLastUpdatedTime();
        // TopicDB is called only here and is not listed in getBaseModels.
        new TopicDB(pContext).getLastUpdatedTime();

        new SaleInspectionQuestionnareDB(pContext).getLastUpdatedTime();
        new SaleInspectionQuestionDB(pContext).getLastUpdatedTime();
        new PartnerInspectionDB(pContext).getLastUpdatedTime();
        new PartnerInspectionLinesDB(pContext).getLastUpdatedTime();
        new SaleInspectionAnswerDB(pContext).getLastUpdatedTime();
        new ResProfileDB(pContext).getLastUpdatedTime();
        new BeatActivityTypeDB(pContext).getLastUpdatedTime();
        new HrLeaveTypeDB(pContext).getLastUpdatedTime();
        new HrLeaveDB(pContext).getLastUpdatedTime();
        new HrAttendanceDB(pContext).getLastUpdatedTime();
        new HrEmployeeDB(pContext).getLastUpdatedTime();
        new HrCompanyHolidaysDB(pContext).getLastUpdatedTime();
        new BeatProductTargetDB(pContext).getLastUpdatedTime();
        new IssueReportDB(pContext).getLastUpdatedTime();
        new HrActionReasonDB(pContext).getLastUpdatedTime();
        new ProductComplaintTypeDB(pContext).getLastUpdatedTime();
        new DevicePackageDB(pContext).getLastUpdatedTime();
        new ManagerActivityDB(pContext).getLastUpdatedTime();
        // DistributorDB appears here only; getBaseModels lists DistributorContactDB,
        // DistributorSupplierRelDB and DistributorRetailerRelDB but no DistributorDB.
        new DistributorDB(pContext).getLastUpdatedTime();
        new SaleOrderPaymentDB(pContext).getLastUpdatedTime();
        new ProductCatelogDB(pContext).getLastUpdatedTime();
        new UserRatingDB(pContext).getLastUpdatedTime();
        new PrimaryOrdersDB(pContext).getLastUpdatedTime();
        new PrimaryOrderItemsDB(pContext).getLastUpdatedTime();
        new ResultDB(pContext).getLastUpdatedTime();
        new PartnerAnswerDB(pContext).getLastUpdatedTime();
		new NotificationDB(pContext).getLastUpdatedTime();
		new ExpenseAccountDB(pContext).getLastUpdatedTime();

        new ReportsDB(pContext).getLastUpdatedTime();
        new TeamReportDB(pContext).getLastUpdatedTime();
        new MemberReportDB(pContext).getLastUpdatedTime();

        new BeatSubActivityDB(pContext).getLastUpdatedTime();
		new PrimaryPlanDB(pContext).getLastUpdatedTime();
		new ResCountryStateDB(pContext).getLastUpdatedTime();
		// TaxMasterDB and AccountTaxDB two lines down are not in getBaseModels, while
		// AccountTaxMappingDB between them is in both lists.
		new TaxMasterDB(pContext).getLastUpdatedTime();
		new AccountTaxMappingDB(pContext).getLastUpdatedTime();
		new AccountTaxDB(pContext).getLastUpdatedTime();
		new PickListDB(pContext).getLastUpdatedTime();
		new SupplierDB(pContext).getLastUpdatedTime();
		new ProductMapDB(pContext).getLastUpdatedTime();
		new VanSaleDB(pContext).getLastUpdatedTime();
		new SchemeMappingDB(pContext).getLastUpdatedTime();
		new MonthlyTargetDB(pContext).getLastUpdatedTime();
		// LeadsDB is called here, whereas getBaseModels lists only CalendarEventDB, MailMessageDB,
		// MailAttachmentDB and LeadGalleryDB from that package.
		new LeadsDB(pContext).getLastUpdatedTime();
		new CalendarEventDB(pContext).getLastUpdatedTime();
		new MailMessageDB(pContext).getLastUpdatedTime();
		new MailAttachmentDB(pContext).getLastUpdatedTime();
		new RetailerStockLogDB(pContext).getLastUpdatedTime();
		new RetailerProductRecommendationDB(pContext).getLastUpdatedTime();
		new SaleAssetDB(pContext).getLastUpdatedTime();
		new AssetMasterDB(pContext).getLastUpdatedTime();
		new PartnerAssetDB(pContext).getLastUpdatedTime();
		new AssetActivityDB(pContext).getLastUpdatedTime();
		new CustomerDB(pContext).getLastUpdatedTime();
		new ReferrerDB(pContext).getLastUpdatedTime();
		new ProductTemplateDB(pContext).getLastUpdatedTime();
		new ProductAttributeDB(pContext).getLastUpdatedTime();
		new ProductAttributeValuesDB(pContext).getLastUpdatedTime();
		new AttendanceReportDB(pContext).getLastUpdatedTime();
		new CollectionAnalysisDB(pContext).getLastUpdatedTime();
		new FocusCategoryReportDB(pContext).getLastUpdatedTime();
		new TertiaryOrdersDB(pContext).getLastUpdatedTime();
		new TertiaryOrderItemsDB(pContext).getLastUpdatedTime();
		new ApplicationActionDB(pContext).getLastUpdatedTime();
		new QuestionnaireMappingDB(pContext).getLastUpdatedTime();
		new ProductsFavoriteDB(pContext).getLastUpdatedTime();
        new OutletChangeRequestDB(pContext).getLastUpdatedTime();
        new LabelConfigDB(pContext).getLastUpdatedTime();
		new SaleClaimDB(pContext).getLastUpdatedTime();
		new SchemeUserMappingDB(pContext).getLastUpdatedTime();
		new ProductionOrdersDB(pContext).getLastUpdatedTime();
		new ProductionOrderItemsDB(pContext).getLastUpdatedTime();
		new ServiceRequestsDB(pContext).getLastUpdatedTime();
		new ServiceRequestLineDB(pContext).getLastUpdatedTime();
		new ExpensePolicyDB(pContext).getLastUpdatedTime();
		new ExpensePolicyLinesDB(pContext).getLastUpdatedTime();
		new ShareTemplateDB(pContext).getLastUpdatedTime();
		new DailyGoalDB(pContext).getLastUpdatedTime();
		new DailyGoalLineDB(pContext).getLastUpdatedTime();
		new GoalTemplateDB(pContext).getLastUpdatedTime();
		new GoalTemplateLineDB(pContext).getLastUpdatedTime();
		
		new ExpenseGalleryDB(pContext).getLastUpdatedTime();
		new ExpenseUserMappingDB(pContext).getLastUpdatedTime();
		new RetailerSaleSchemeDB(pContext).getLastUpdatedTime();
		new StockChangeRequestDB(pContext).getLastUpdatedTime();
		new PartnerSequenceDB(pContext).getLastUpdatedTime();
		new SchemeProductMappingDB(pContext).getLastUpdatedTime();
		new SchemeCriteriaDB(pContext).getLastUpdatedTime();
		new SaleItemsSerialDB(pContext).getLastUpdatedTime();
		new OrderEInvoiceDB(pContext).getLastUpdatedTime();
		new AuditDB(pContext).getLastUpdatedTime();
		new AuditStockDB(pContext).getLastUpdatedTime();
		new JcPeriodDB(pContext).getLastUpdatedTime();
		new JcStateDB(pContext).getLastUpdatedTime();
		new ExpenseMasterDB(pContext).getLastUpdatedTime();
		
		new BeatTravelTypeDB(pContext).getLastUpdatedTime();
		new DistributorSupplierRelDB(pContext).getLastUpdatedTime();
		new TargetMasterDB(pContext).getLastUpdatedTime();
		new TargetLinesDB(pContext).getLastUpdatedTime();
		new CriteriaDB(pContext).getLastUpdatedTime();
		new AuditCriteriaDB(pContext).getLastUpdatedTime();
		new AuditMasterDB(pContext).getLastUpdatedTime();
		new AuditMasterLineDB(pContext).getLastUpdatedTime();
		new AuditTerritoryRelDB(pContext).getLastUpdatedTime();
		new AuditOutletRelDB(pContext).getLastUpdatedTime();
		new RetailAuditLineDB(pContext).getLastUpdatedTime();
		new RetailAuditSessionDB(pContext).getLastUpdatedTime();
		new AccountInvoicesDB(pContext).getLastUpdatedTime();
		new AccountInvoiceLinesDB(pContext).getLastUpdatedTime();
		new TasksDB(pContext).getLastUpdatedTime();
		new TaskLinesDB(pContext).getLastUpdatedTime();
		new TaskTypeDB(pContext).getLastUpdatedTime();
		new TaskActivityDB(pContext).getLastUpdatedTime();
		new CompetitorDB(pContext).getLastUpdatedTime();
		new CompetitorProductDB(pContext).getLastUpdatedTime();
		new RetailerStockMasterDB(pContext).getLastUpdatedTime();
		new RetailerStockGalleryDB(pContext).getLastUpdatedTime();
		
		new SurveyOutletDB(pContext).getLastUpdatedTime();
		
		new NotificationTemplateDB(pContext).getLastUpdatedTime();
		new AssetGalleryDB(pContext).getLastUpdatedTime();
		new SalesmanAssetActivityDB(pContext).getLastUpdatedTime();
		new SalesmanAssetConditionDB(pContext).getLastUpdatedTime();
		new SalesmanAssetRequestDB(pContext).getLastUpdatedTime();
		new SalesmanAssetMasterDB(pContext).getLastUpdatedTime();
		new SalesmanAssetMasterLineDB(pContext).getLastUpdatedTime();
		new OrdersGalleryDB(pContext).getLastUpdatedTime();
		new InvoiceDeliveryPlanDB(pContext).getLastUpdatedTime();
		new InvoiceDB(pContext).getLastUpdatedTime();
		new InvoiceItemDB(pContext).getLastUpdatedTime();
        new DemoAssetDB(pContext).getLastUpdatedTime();
        new ContentUserRelDB(pContext).getLastUpdatedTime();
        new InfluencersDB(pContext).getLastUpdatedTime();
        new ProjectsDB(pContext).getLastUpdatedTime();
        new SaleChannelsDB(pContext).getLastUpdatedTime();
        new DistributorRetailerRelDB(pContext).getLastUpdatedTime();
        new ParentChildRelDB(pContext).getLastUpdatedTime();
        new VisitsDB(pContext).getLastUpdatedTime();
        new LeadGalleryDB(pContext).getLastUpdatedTime();
        new MeetsDB(pContext).getLastUpdatedTime();
        new MeetAttendeesDB(pContext).getLastUpdatedTime();
        new MeetGalleryDB(pContext).getLastUpdatedTime();
        new PartnerBillDB(pContext).getLastUpdatedTime();
        new QuotationDB(pContext).getLastUpdatedTime();
        new ServiceTypesDB(pContext).getLastUpdatedTime();
        new AssetMasterServiceTypesRel(pContext).getLastUpdatedTime();
        new ResPartnerChainDB(pContext).getLastUpdatedTime();
        new UserProductFavoritesDB(pContext).getLastUpdatedTime();
        new AlertsDB(pContext).getLastUpdatedTime();
        new AlertLinesDB(pContext).getLastUpdatedTime();
        new AlertTypeDB(pContext).getLastUpdatedTime();
        new MobileQueryDB(pContext).getLastUpdatedTime();
        new RoleConfigDB(pContext).getLastUpdatedTime();
        new SchemeCampaignDB(pContext).getLastUpdatedTime();
        new ServiceSparePartsDB(pContext).getLastUpdatedTime();
        new MerchandiseMasterDB(pContext).getLastUpdatedTime();
        new PartnerPlanogramRelDB(pContext).getLastUpdatedTime();
        new StockTransferDB(pContext).getLastUpdatedTime();
        new CustomerSupplierBalanceDB(pContext).getLastUpdatedTime();
        new SaleCreditNotesDB(pContext).getLastUpdatedTime();
        new SalePaymentDB(pContext).getLastUpdatedTime();
        new CompanyConfigDB(pContext).getLastUpdatedTime();
        new VisitsGalleryDB(pContext).getLastUpdatedTime();
        // Final call; it runs only if all 181 earlier calls returned without throwing.
        new RequestMasterDB(pContext).getLastUpdatedTime();
	}

}

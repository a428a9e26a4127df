/*
 * Shows a company's account screen in three tabs for company details, payments and subscriptions,
 * all filled from one company-status request. onCreateView binds the views, builds the tabs, wires
 * the list and card listeners, then calls LoadCompanyDetails, which stores the response in
 * companydata and copies its "success" object into the text views and both list adapters. The
 * add-credits card and the retry path for uncharged payments both read that stored data and pass
 * paymentcallback, which shows a success dialog and reloads the details. Tab changes are tracked
 * through selectedtab, previousView and currentView so each switch slides in the direction of
 * travel.
 */
package com.renroza.salesdiary.adminconsole;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseCreateCallBack;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.base.widgets.SingleItemClickListener;
import com.renroza.salesdiary.strongloop.StrongloopWrapper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManagement extends BaseFragment {

    View rootView = null;
    CardView add_credits_card;
    CardView manage_packages;
    TextView credit_balance,license_status,monthly_subscription,contact_person,contact_email,contact_phone,company_key;
    TextView product_count,beatplan_count,retailer_count,territory_count,active_users, no_past_payment, no_past_subscriptions;
    ListView payments_list,subscriptions_list;
    LinearLayout loadingView,mainlayout;
    SubscriptionAdapter subscriptionlistAdapter;
    /**
     * Both arrays start empty in onCreateView and are replaced by the arrays from the latest
     * successful response; the payments click handler indexes transactiondata by list position, so
     * it has to hold the same array the adapter shows.
     */
    JSONArray transactiondata, subscriptiondata;
    /**
     * companydata holds the last company-status response and is read by the add-credits handler;
     * it is null until the first fetch has stored a response.
     */
    JSONObject companydata,refreshdata,countdata,subscriptionObject,paymentdata;
    TabHost tabHost;
    PaymentsAdapter paymentslistadapter;
    /**
     * Each flag is set by a fetch callable and read by the matching UI callable to pick between
     * filling the views and the failure path; only DownloadSuccess is reset to false before each
     * fetch.
     */
    boolean DownloadSuccess = false;
    boolean RefreshPaymentSuccess = false;

    BaseCreateCallBack paymentcallback;

    @Override
    protected String setFragmentTitle() {
        return "Account Management";
    }
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
    @Override
    public Object databaseHelper(Context context) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Created before anything else because both payment entry points below capture it; after a
        // completed payment it reloads the details, so the balance and transaction list show the
        // new payment.
        paymentcallback = new BaseCreateCallBack() {
            @Override
            public void onCreateCallBack(Integer ID) {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE).setTitleText("Complete").setContentText("Payment has been completed...").show();
                LoadCompanyDetails();
            }
        };

        scope.main().setTitle(getTitle());
        // attachToRoot is false because the fragment returns this view and the container attaches
        // it.
        rootView = inflater.inflate(R.layout.account_management, container,false);

        mainlayout = (LinearLayout)rootView.findViewById(R.id.account_manage_contentlayout);
        loadingView = (LinearLayout)rootView.findViewById(R.id.subscription_loading);

        credit_balance = (TextView) rootView.findViewById(R.id.credit_balance);
        license_status = (TextView)rootView.findViewById(R.id.license_status);
        monthly_subscription = (TextView)rootView.findViewById(R.id.monthly_subscription);
        active_users = (TextView)rootView.findViewById(R.id.active_users);

        product_count = (TextView)rootView.findViewById(R.id.account_management_product_count);
        territory_count = (TextView)rootView.findViewById(R.id.account_management_territory_count);
        retailer_count = (TextView)rootView.findViewById(R.id.account_management_retailer_count);
        beatplan_count = (TextView)rootView.findViewById(R.id.account_management_beatplan_count);

        company_key = (TextView)rootView.findViewById(R.id.company_key);
        contact_person = (TextView)rootView.findViewById(R.id.contact_person);
        contact_phone = (TextView)rootView.findViewById(R.id.contact_phone);
        contact_email = (TextView)rootView.findViewById(R.id.contact_email);

        manage_packages = (CardView)rootView.findViewById(R.id.manage_packages_card);

        no_past_payment = (TextView) rootView.findViewById(R.id.no_past_payment);
        no_past_subscriptions = (TextView) rootView.findViewById(R.id.no_past_subscription);

        payments_list = (ListView)rootView.findViewById(R.id.old_transaction_list);
        subscriptions_list = (ListView)rootView.findViewById(R.id.subscription_list);

        tabHost=(TabHost) rootView.findViewById(R.id.account_manage_tabHost);
        // setup() has to run before addTab because this TabHost is looked up by id rather than
        // hosted by a TabActivity.
        tabHost.setup();

        // The three tabs are added only when the widget holds one or none; each spec's content is
        // a child view id inside the same inflated layout.
        if (tabHost.getTabWidget().getTabCount() <= 1 ) {
            //Tab 1
            TabHost.TabSpec spec = tabHost.newTabSpec("COMPANY");
            spec.setContent(R.id.account_manage_tab_company);
            spec.setIndicator("COMPANY");
            tabHost.addTab(spec);

            //Tab 2
            spec = tabHost.newTabSpec("PAYMENTS");
            spec.setContent(R.id.account_manage_tab_payment);
            spec.setIndicator("PAYMENTS");
            tabHost.addTab(spec);

            //Tab 3
            spec = tabHost.newTabSpec("SUBSCRIPTIONS");
            spec.setContent(R.id.account_manage_tab_subscriptions);
            spec.setIndicator("SUBSCRIPTIONS");
            tabHost.addTab(spec);
        }

        // selectedtab starts at the tab shown after setup, and the change listener compares
        // against it to choose the slide direction.
        selectedtab = tabHost.getCurrentTab();
        TabWidget widget = (TabWidget) tabHost.findViewById(android.R.id.tabs);
        // Initial styling marks index 0 as selected; unlike updatetabs, this pass sets no
        // background tint on the other tabs, only on the current one just below.
        for(int i = 0; i < widget.getChildCount(); i++) {
            TextView tv = (TextView) widget.getChildTabViewAt(i).findViewById(android.R.id.title);
            if (i == 0) {
                tv.setTextColor(Color.parseColor("#FFFFFF"));
                tv.setTypeface(null, Typeface.BOLD);
            } else {
                tv.setTextColor(Color.parseColor("#BFD1DF"));
                tv.setTypeface(null, Typeface.NORMAL);
            }
            tv.setSingleLine(true);
            tv.setAllCaps(true);
            tv.setFocusable(true);
            tv.setFocusableInTouchMode(true);
            tv.setHorizontallyScrolling(true);
        }

        // previousView has to hold the visible content before the first change so the listener has
        // a view to animate out.
        previousView = tabHost.getCurrentView();
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        // Example: going from tab 0 to tab 2, getCurrentTab() gives 2, which is greater than
        // selectedtab 0, so the old content slides out to the left and the new one enters from the
        // right; going back from 2 to 0 uses the mirror pair.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                currentView = tabHost.getCurrentView();

                if (tabHost.getCurrentTab() > selectedtab) {
                    previousView.setAnimation(outToLeftAnimation());
                    currentView.setAnimation(inFromRightAnimation());
                }else {
                    previousView.setAnimation(outToRightAnimation());
                    currentView.setAnimation(inFromLeftAnimation());
                }

                // Both fields are updated only after the animations are set, because the next
                // change compares against them.
                previousView = currentView;
                selectedtab = tabHost.getCurrentTab();
                updatetabs(selectedtab);
            }});

        transactiondata = new JSONArray();
        paymentslistadapter = new PaymentsAdapter(getActivity(), transactiondata);
        payments_list.setAdapter(paymentslistadapter);
        // Only entries whose state is not CHARGED, compared ignoring case, offer a retry; taps on
        // charged entries do nothing. An entry without a state key lands in the JSONException
        // catch and is only logged.
        payments_list.setOnItemClickListener(new SingleItemClickListener() {
            @Override
            public void onItemClicked(AdapterView<?> parent, View v, int position, long id) {
                try {
                    final JSONObject itemdetail = transactiondata.getJSONObject(position);
                    if (!itemdetail.getString("state").equalsIgnoreCase("CHARGED"))
                        ShowCustomAlertDialog(getActivity(), "Retry", "Transaction was not completed. Do you want to retry payment?", false, "Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Anything thrown while starting the retry is caught and
                                    // printed here, so it does not escape the dialog's click
                                    // callback.
                                    RefreshAndRetry(itemdetail);
                                } catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        }, "Cancel", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        subscriptiondata = new JSONArray();
        subscriptionlistAdapter = new SubscriptionAdapter(getActivity(), subscriptiondata);
        subscriptions_list.setAdapter(subscriptionlistAdapter);

        // The load starts before the add-credits listener is attached; that listener only reads
        // companydata when it is tapped.
        LoadCompanyDetails();

        add_credits_card = (CardView)rootView.findViewById(R.id.add_credits_card);
        add_credits_card.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // Uses the success object from the last company-status response; if
                    // companydata has no success key, getJSONObject throws and the user is asked
                    // to refresh the page.
                    JusPay.StartPaymentsPopUp(getActivity(), OEUser.current(getActivity()).getCompanyKey(), companydata.getJSONObject("success"), 100, paymentcallback, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ShowAlertDialog(getActivity(),"Oops !!", "Failed to initiate payment, Try refreshing the page.");
                }
            }
        });

        manage_packages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm button of this dialog only dismisses it.
                new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Coming Soon!!")
                        .setContentText("This feature will be available soon !!")
                        .setConfirmText("Ok!")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                            }
                        })
                        .show();
            }
        });
        return  rootView;
    }


    /**
     * Index of the tab shown before the latest change; the listener reads it for the slide
     * direction and then sets it to the new tab.
     */
    int selectedtab = 0;
    /**
     * previousView is the content that will animate out on the next change; currentView only holds
     * the incoming view during the listener.
     */
    private View previousView;
    private View currentView;

    /**
     * Restyles every tab. The selected one gets a white tint and a bold white title, and the rest
     * get a dark tint and a muted title. The selected title is found through the loop index and the
     * tint through the current tab, so selectedIndex is expected to equal the current tab.
     */
    private void updatetabs(final int selectedIndex){
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            if (i == selectedIndex){
                tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(Color.parseColor("#FFFFFF"));
                tv.setTypeface(null, Typeface.BOLD);
                tv.setSingleLine(true);
                tv.setAllCaps(true);
                tv.setFocusable(true);
                tv.setFocusableInTouchMode(true);
                tv.setHorizontallyScrolling(true);
            } else {
                tabHost.getTabWidget().getChildAt(i).getBackground().setColorFilter(Color.parseColor("#1B3C4E"), PorterDuff.Mode.MULTIPLY);
                TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(Color.parseColor("#BFD1DF"));
                tv.setTypeface(null, Typeface.NORMAL);
                tv.setSingleLine(true);
                tv.setAllCaps(true);
                tv.setFocusable(true);
                tv.setFocusableInTouchMode(true);
                tv.setHorizontallyScrolling(true);
            }
        }
    }

    /**
     * RELATIVE_TO_PARENT values are fractions of the parent's width: x goes from +1.0, one full
     * width to the right, to 0.0, so the view enters from the right edge while y stays at 0.
     */
    private Animation inFromRightAnimation() {
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        return setProperties(inFromRight);
    }

    /**
     * Moves from 0.0 to +1.0 parent widths, carrying the old content off the right edge.
     */
    private Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        return setProperties(outtoRight);
    }

    /**
     * Starts one parent width to the left at -1.0 and ends in place.
     */
    private Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        return setProperties(inFromLeft);
    }

    /**
     * Moves from in place to -1.0 parent widths, off the left edge.
     */
    private Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        return setProperties(outtoLeft);
    }

    /**
     * All four slides share these settings: 240 ms with an accelerating curve, so views start slow
     * and speed up toward the end.
     */
    private static final int ANIMATION_TIME = 240 ;
    private Animation setProperties(Animation aimation) {
        aimation.setDuration(ANIMATION_TIME);
        aimation.setInterpolator(new AccelerateInterpolator());
        return aimation;
    }

    /**
     * Steps one tab back or forward with wrap-around. With three tabs, current 0 with pervious
     * true goes to 2, and current 2 with pervious false goes to 0; otherwise the index moves by
     * one. setCurrentTab fires the change listener, so the slide and restyling follow.
     */
    public void switchTabs(boolean pervious){

        if (pervious){
            if (this.tabHost.getCurrentTab() == 0)
                this.tabHost.setCurrentTab(this.tabHost.getTabWidget().getTabCount()-1);
            else
                this.tabHost.setCurrentTab(this.tabHost.getCurrentTab() - 1);
        }else {
            if(this.tabHost.getCurrentTab() != (this.tabHost.getTabWidget().getTabCount()-1))
                this.tabHost.setCurrentTab(this.tabHost.getCurrentTab() + 1);
            else
                this.tabHost.setCurrentTab(0);
        }

    }

    /**
     * Reads the entry's credits as the amount, asks the backend to refresh the payment by its id,
     * and restarts the payment only if the refreshed status is neither NOT_FOUND nor CHARGED. Any
     * other outcome, including a response without success or without status, ends in the Failed
     * dialog. The entry needs id, payment_link and txn_id as well as credits.
     */
    private void RefreshAndRetry(final JSONObject itemdetail){

        final String payment_amount;

        try {
            // A missing credits key stops the retry here with an error dialog, before any request
            // is made.
            payment_amount = itemdetail.getString("credits");
        } catch (Exception ex){
            ex.printStackTrace();
            new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE).setTitleText("Error").setContentText("Could not retry payment : Failed to fetch amount ! !").show();
            return;
        }

        // The first callable stores the refresh response and its success flag in fields; the
        // second reads those fields, so it relies on the first having completed.
        PerformAsyncTask(getActivity(), "Retrying payment. . . ", new Callable<String>() {
            @Override
            public String call() throws Exception {
                StrongloopWrapper wrapper = new StrongloopWrapper(getActivity());
                refreshdata = wrapper.refreshPayment(itemdetail.getString("id"));
                RefreshPaymentSuccess = refreshdata.has("success");
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (RefreshPaymentSuccess) {
                    //*********START JUSPAY SAFE********/
                    JSONObject dataobject = refreshdata.getJSONObject("success");
                    if(dataobject.has("status")){
                        String status = dataobject.getString("status");
                        // Example: a status such as "PENDING" passes this check and reopens the
                        // payment with the entry's payment_link, txn_id and id and the credits
                        // amount, while NOT_FOUND or CHARGED fall through to the failure dialog.
                        if (!(status.equalsIgnoreCase("NOT_FOUND") || status.equalsIgnoreCase("CHARGED"))){
                            JusPay.StartJuspaySAFE(getActivity(), OEUser.current(getActivity()).getCompanyKey(), itemdetail.getString("payment_link"), payment_amount, itemdetail.getString("txn_id"), itemdetail.getString("id"), paymentcallback, null);
                            return null;
                        }
                    }
                }
                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE).setTitleText("Failed").setContentText("Could not retry payment...").show();
                return null;
            }
        });

    }

    /**
     * Puts the screen into its loading state, then fetches company status. If the response has no
     * "success", this calls itself again 5 s later, so the loading view stays up until one does.
     */
    private void LoadCompanyDetails(){
        // Both lists are hidden and both empty-state labels shown before fetching, so a reload
        // never shows entries from the previous response while the new one loads.
        payments_list.setVisibility(View.GONE);
        subscriptions_list.setVisibility(View.GONE);

        no_past_payment.setVisibility(View.VISIBLE);
        no_past_subscriptions.setVisibility(View.VISIBLE);

        loadingView.setVisibility(View.VISIBLE);
        mainlayout.setVisibility(View.GONE);
        DownloadSuccess = false;
        // The first callable only fetches and sets the flag; all view changes happen in the
        // second, which reads companydata and DownloadSuccess.
        PerformBackGroundTask(getActivity(), "Fetching...", new Callable<String>() {
            @Override
            public String call() throws Exception {
                StrongloopWrapper wrapper = new StrongloopWrapper(getActivity());
                companydata = wrapper.getCompanyStatus(scope.User().getCompanyKey());
                DownloadSuccess = companydata.has("success");
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (DownloadSuccess) {
                    // Each getString or getJSONArray here throws JSONException for a missing key,
                    // which leaves this callable through its throws clause; only the count block
                    // has its own catch.
                    JSONObject dataobject = companydata.getJSONObject("success");

                    // Balance and unit price are shown as the raw strings prefixed with the rupee
                    // sign U+20B9, and the license status is set to ACTIVE on every successful
                    // fetch.
                    credit_balance.setText("\u20B9"+dataobject.getString("credits"));
                    license_status.setText("ACTIVE");
                    monthly_subscription.setText("\u20B9"+ dataobject.getString("unit_price"));
                    company_key.setText(dataobject.getString("company_key"));
                    contact_person.setText(dataobject.getString("contact_person"));
                    contact_phone.setText(dataobject.getString("phone"));
                    contact_email.setText(dataobject.getString("email"));

                    // transactiondata is reassigned along with the adapter's data because the
                    // click handler looks entries up in it by position.
                    transactiondata = dataobject.getJSONArray("transactions");
                    if (transactiondata.length() > 0){
                        no_past_payment.setVisibility(View.GONE);
                        payments_list.setVisibility(View.VISIBLE);
                        paymentslistadapter.setData(transactiondata);
                    } else{
                        no_past_payment.setVisibility(View.VISIBLE);
                        payments_list.setVisibility(View.GONE);
                    }

                    // The content becomes visible after the payments part is filled but before
                    // subscriptions and counts, so a missing key in those later steps leaves it
                    // shown with only some fields updated.
                    mainlayout.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);

                    subscriptiondata = dataobject.getJSONArray("subscriptions");
                    if (subscriptiondata.length() > 0){
                        no_past_subscriptions.setVisibility(View.GONE);
                        subscriptions_list.setVisibility(View.VISIBLE);
                        subscriptionlistAdapter.setData(subscriptiondata);
                    } else{
                        no_past_subscriptions.setVisibility(View.VISIBLE);
                        subscriptions_list.setVisibility(View.GONE);
                    }

                    try {
                        // Counts come from the first object of the count array; a missing array or
                        // key is logged, and the fields set earlier keep their new values.
                        countdata = dataobject.getJSONArray("count").getJSONObject(0);
                        product_count.setText(countdata.getString("productcount"));
                        territory_count.setText(countdata.getString("territorycount"));
                        retailer_count.setText(countdata.getString("retailercount"));
                        beatplan_count.setText(countdata.getString("beatplancount"));
                        active_users.setText(countdata.getString("ucount"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    mainlayout.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                    // View.postDelayed runs the retry on the UI thread, and each failed attempt
                    // schedules exactly one more.
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoadCompanyDetails();
                        }
                    }, 5000);
                }
                return null;
            }
        });
    }

    private void LoadCountDetails(){
        DownloadSuccess = false;
        PerformBackGroundTask(getActivity(), "Fetching...", new Callable<String>() {
            @Override
            public String call() {
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                return null;
            }
        });
    }
}

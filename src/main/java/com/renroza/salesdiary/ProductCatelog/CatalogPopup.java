/*
 * Shows a full-screen popup for one product, or for a list of products stepped through with a Next
 * button, with the product's catalog images in a swipeable pager. show inflates the window and
 * looks up its views, dataCall picks single or list mode from the bundle, and renderView pulls
 * that product's catalog rows from the server and then fills the views from the local tables. The
 * static popupShown flag blocks a second popup until the dismiss listener clears it. The dismiss
 * listener also cancels the Next-button timer and runs a one-shot dismiss action. Callers share
 * one instance obtained through getInstance.
 */
package com.renroza.salesdiary.ProductCatelog;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.cart_variants.CatalogImageAdapter;
import com.renroza.salesdiary.combo_cart.ComboCartObject;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.products.ProductsDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.sync.ODomain;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import me.relex.circleindicator.CircleIndicator;

public class CatalogPopup {
	public PopupWindow catalogPopUpWindow;
	static CatalogPopup singleInstance;
	Context mContext;
	private static ViewPager mPager;
	/**
	 * Static, so shared by every popup; the page listener in renderView sets it to the selected
	 * page index.
	 */
	private static int currentPage = 0;
	/**
	 * Set to the number of catalog rows of the product last rendered with at least one row.
	 */
	private static int NUM_PAGES = 0;
	CircleIndicator indicator;
	View mView;
	List<OEDataRow> catelogList;
	CatalogImageAdapter adapter;
	Bundle mBundle = new Bundle();
	Button dismiss;
	ComboCartObject cartobject;
	/**
	 * Run at most once: the dismiss listener clears it after calling it, so it must be set again
	 * before each popup that needs it.
	 */
	private Callable<String> onDismissAction = null;
	TextView productName, productPrice, productUnit, productCode;
	WebView productDesc;
	Button next;
	Timer timer;
	Handler handler;
	OEDataRow templateRow;
	/**
	 * Index into productIds of the product shown in list mode; the Next button and the
	 * last-product check in renderView both read it.
	 */
	int count = 0;
	/**
	 * The timer task in renderView scans these rows and sets their "mss_timercheck" flag.
	 */
	List<OEDataRow> mOriginalDataList = new ArrayList<OEDataRow>();
	ImageView emptyView;
	/**
	 * Seconds shown on the Next label; renderView resets it to 5 for each product.
	 */
	int counter;
	ArrayList<Integer> productIds = new ArrayList<Integer>();
	public static boolean popupShown = false;

	private CatalogPopup(Context context) {
		mContext = context;
	}

	/**
	 * Every call returns the same instance, and the context from the latest call replaces the
	 * one kept before.
	 */
	public static CatalogPopup getInstance(Context context) {
		if (singleInstance == null)
			singleInstance = new CatalogPopup(context);
		else
			singleInstance.mContext = context;
		return singleInstance;
	}

	public void setCartDismissAction(Callable<String> action) {
		onDismissAction = action;
	}

	public void show(Bundle bundle, List<OEDataRow> data, Context context)
			throws Exception {
		// A popup is still open, so a second one is refused with a toast and no state changes.
		if (popupShown) {
			Toast.makeText(mContext,
					"Oops!! Kindly exit and restart the application!!!",
					Toast.LENGTH_SHORT).show();
			return;
		}
		popupShown = true;
		mBundle = bundle;
		// Kept so the delayed timer task can flag rows in the caller's list.
		mOriginalDataList = data;
		cartobject = ComboCartObject.getInstance();
		LayoutInflater layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = layoutInflater.inflate(R.layout.catalog_popup, null);
		catalogPopUpWindow = new PopupWindow(mView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		mPager = (ViewPager) mView.findViewById(R.id.pager);
		catalogPopUpWindow.setOutsideTouchable(true);
		catalogPopUpWindow.setFocusable(true);
		productDesc = (WebView) mView.findViewById(R.id.productDesc);
		productName = (TextView) mView.findViewById(R.id.productName);
		productCode = (TextView) mView.findViewById(R.id.productCode);
		productPrice = (TextView) mView.findViewById(R.id.productPrice);
		productUnit = (TextView) mView.findViewById(R.id.productUnit);
		next = (Button) mView.findViewById(R.id.next);
		dismiss = (Button) mView.findViewById(R.id.dismiss);
		emptyView = (ImageView) mView.findViewById(R.id.emptyView);
		// dataCall sets the visibility of next and dismiss and renders into the text views, so
		// those lookups must come first.
		dataCall(bundle, context);
		indicator = (CircleIndicator) mView.findViewById(R.id.indicator);

		catalogPopUpWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				popupShown = false;
				catalogPopUpWindow.dismiss();
				if (timer != null)
					timer.cancel();
				if (onDismissAction != null) {
					try {
						onDismissAction.call();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Cleared after the call, so the action fires once even if the window is
					// dismissed again.
					onDismissAction = null;
				}
			}
		});

		dismiss.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				catalogPopUpWindow.dismiss();

			}
		});
		// The window is anchored to the main activity's drawer layout, and post defers
		// showAtLocation until that view's message queue runs it.
		final MainActivity main = new AppScope(mContext)
				.main();

		main.mDrawerLayout.post(new Runnable() {

			@Override
			public void run() {
				catalogPopUpWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER,
						0, 0);

			}
		});
	}

	public void dataCall(Bundle bundle, Context context) {
		try {
			// Single-product mode: Next is hidden and only the dismiss button is offered.
			if (bundle != null && bundle.containsKey("product_id")) {
				renderView(bundle.getInt("product_id"));
				next.setVisibility(View.GONE);
				dismiss.setVisibility(View.VISIBLE);
			} else if (bundle != null && bundle.containsKey("product_id_array")) {
				count = 0;
				next.setVisibility(View.VISIBLE);
				productIds = bundle.getIntegerArrayList("product_id_array");
				// An empty "product_id_array" makes get(0) throw, and the catch below only prints
				// it, so nothing is rendered.
				final int productID = productIds.get(count);
				renderView(productID);
				next.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Advances only while another id remains: with 3 ids and count 2, 2 + 1 <
						// 3 fails and the click does nothing.
						if (count + 1 < productIds.size()) {
							count++;
							final int productID = productIds.get(count);
							renderView(productID);
							if (timer != null)
								timer.cancel();
							// Next stays disabled until the new product's timer task enables it.
							next.setEnabled(false);

						}

					}
				});

			} else {
				Toast.makeText(mContext, "Unable Fetch Catelog for template",
						Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void renderView(final int productID) {
		// The first callable pulls the product's active catalog rows from the server, and the
		// second reads them from the local tables and fills the views.
		BaseFragment.PerformAsyncTask(mContext, "Syncing Catelog . . .",
				new Callable<String>() {
					@Override
					public String call() throws Exception {
						ODomain dc = new ODomain();
						dc.add("product_id", "=", productID);
						dc.add("active", "=", true);
						new ProductCatelogDB(mContext).getOEInstance()
								.PullFromServer(dc);
						return null;
					}
				}, new Callable<String>() {
					@Override
					public String call() throws Exception {
						catelogList = new ProductCatelogDB(mContext)
								.selectRaw("product_id = " + productID);
						templateRow = new ProductsDB(mContext)
								.select(productID);
						// Hides Next on the last id: with 3 ids and count 2, 2 + 1 == 3.
						if (count + 1 == productIds.size()) {
							next.setVisibility(View.GONE);
						}

						counter = 5;
						// Over 5 seconds with 1-second ticks, the label counts down from "Next(5)"
						// on a grey background, then onFinish shows "Next" in green.
						new CountDownTimer(5000, 1000) {
							@Override
							public void onTick(long millisUntilFinished) {
								next.setText("Next(" + counter + ")");
								next.setBackgroundResource(R.drawable.grey_rounded);
								counter--;
							}

							@Override
							public void onFinish() {
								next.setText("Next");
								next.setBackgroundResource(R.drawable.green_rounded);
							}
						}.start();
						// After 5 seconds, on the timer's own thread, Next is re-enabled only for
						// a row of this product with priority above 0 whose "mss_timercheck" is
						// not yet set. Setting the flag means that rendering the same product
						// again will not re-enable the button through this path.
						timer = new Timer();
						timer.schedule(new TimerTask() {
							public void run() {
								for (OEDataRow row : mOriginalDataList) {
									if (row.getInt("id") == productID
											&& row.getInt("priority") > 0
											&& !row.getBoolean("mss_timercheck")) {
										row.put("mss_timercheck", true);
										// The timer thread cannot touch views, so the change is
										// posted to the button's UI thread.
										next.post(new Runnable() {
											public void run() {
												next.setEnabled(true);
												next.setBackgroundResource(R.drawable.green_rounded);
											}
										});
									}
								}
							}
						}, 5000);

						productName.setText(templateRow.getString("name"));
						productPrice
								.setText(MainActivity.currency_symbol
										+ " "
										+ templateRow.getString("lst_price"));
						// The unit text comes from following the "uom_id" many-to-one to its
						// record and reading that record's name, e.g. "/" + "Units".
						productUnit
								.setText("/"
										+ templateRow
												.getM2ORecord("uom_id")
												.browse().getString("name"));
						productCode.setText(templateRow
								.getString("default_code"));
						// The description is shown as HTML only when the product row carries that
						// field; otherwise the web view keeps its earlier content.
						if (templateRow.hasField("description"))
							productDesc.loadData(
									templateRow.getString("description"),
									"text/html; charset=UTF-8", null);

						// With no catalog rows, a placeholder image replaces both the pager and
						// its indicator.
						if (catelogList.size() == 0) {
							emptyView.setVisibility(View.VISIBLE);
							mPager.setVisibility(View.GONE);
							indicator.setVisibility(View.GONE);
						} else {
							emptyView.setVisibility(View.GONE);
							mPager.setVisibility(View.VISIBLE);
							indicator.setVisibility(View.VISIBLE);
							adapter = new CatalogImageAdapter(mContext,
									catelogList);
							mPager.setAdapter(adapter);
							indicator.setViewPager(mPager);

							NUM_PAGES = catelogList.size();

							indicator
									.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

										@Override
										public void onPageSelected(int position) {
											currentPage = position;

										}

										@Override
										public void onPageScrolled(int pos,
												float arg1, int arg2) {

										}

										@Override
										public void onPageScrollStateChanged(
												int pos) {

										}
									});
						}
						return null;
					}
				});
	}
}

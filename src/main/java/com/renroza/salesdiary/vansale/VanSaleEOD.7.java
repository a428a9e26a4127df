package com.renroza.salesdiary.vansale;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;
import androidx.core.widget.NestedScrollView;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.ShareTemplateDB;
import com.renroza.salesdiary.print.LoadInPrintWebView;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.ScreenshotHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Fragment for the end-of-day view of the van sale identified by vansale_id. It approves the EOD
 * and shares its summaries as text, an image, a load-in print or a custom template.
 */
public class VanSaleEOD extends BaseFragment{

	Context context;
	int vansale_id;

	private StringBuilder beatNames;
	/**
	 * Filled by selectPrimaryProductInSequence and sent as-is by the stock-wise share. It must be
	 * non-null before that method runs.
	 */
	StringBuilder productData;

	private String shareData;

	List<OEDataRow> scheduleList=null;
	List<OEDataRow> products_list=null;
	OEDataRow vansaleRow;

	View mView;

	private List<OEDataRow> selectPrimaryProductInSequence() {

		List<OEDataRow> product_list = new ArrayList<>();
		Cursor cursor = null;
		String query = "";
		List<OEColumn> columns=null;
		try {
			// Starts with " and " because it is appended after each subquery's existing where
			// clause. Every subquery uses it, so all six derived tables cover the same user and
			// van sale.
			String filter = " and so.user_id =" + OEUser.current(context).getUserId() + " and so.vansale_id = " + vansale_id ;
			// A lists each product on a non-cancelled primary order line once. B to F are
			// left-joined per-type sums, and coalesce turns a product with no lines of a type into
			// 0, not null. issued is delivered + damaged + returned, so 5 + 1 + 2 gives 8.
			// total_quantity is always 0 here.
			query = "select 0 as total_quantity, A.product_id as product_id, A.name as product_name, A.default_code as default_code, " +
					"coalesce(B.ordered_qty,0) as ordered_qty,   coalesce(C.damage_qty,0) as damage_qty, " +
					"coalesce(D.return_qty,0) as return_qty, coalesce(E.delivered_qty,0) as delivered_qty,  " +
					"coalesce(F.sample_qty,0) as sample_qty,  ( coalesce(E.delivered_qty,0) +  coalesce(C.damage_qty,0) + " +
					"coalesce(D.return_qty,0)) as issued " +
					"from                       ( select pp.name, pp.default_code, sol.product_id from primary_order_line sol " +
					"                     join primary_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
					"                      left join product_product pp ON pp.id = sol.product_id where so.state!= 'cancel' "+filter+" " +
					" group by sol.product_id) A                      left join                      " +
					"(select sol.product_id, coalesce(sum(sol.product_uom_qty *  pu.factor_inv), 0) as ordered_qty " +
					"from primary_order_line sol                      join primary_order so ON so.id = sol.order_id " +
					"join product_uom pu on pu.id = sol.product_uom  " +
					"where so.state!= 'cancel' and sol.type = 'normal' "+filter+" group by sol.product_id) B ON B.product_id = A.product_id " +
					"                     left join                       " +
					"(select sol.product_id, sum(sol.product_uom_qty *  pu.factor_inv) as damage_qty " +
					"from primary_order_line sol                      join primary_order so ON so.id = sol.order_id " +
					"join product_uom pu on pu.id = sol.product_uom  where so.state!= 'cancel' "+filter+" and  sol.type='damaged'  " +
					"group by sol.product_id) C ON C.product_id = A.product_id                      left join                      " +
					"(select sol.product_id,sum(coalesce(sol.product_uom_qty,0)) as return_qty " +
					"from primary_order_line sol                      join primary_order so ON so.id = sol.order_id  " +
					"where so.state!= 'cancel' "+filter+" and  sol.type='return' group by sol.product_id) D ON D.product_id = A.product_id   " +
					"                  left join                    " +
					"(select sol.product_id,coalesce(sum(sol.product_uom_qty),0) as delivered_qty " +
					"from primary_order_line sol                     join primary_order so ON so.id = sol.order_id  " +
					"where so.state!= 'cancel'"+filter+" and so.d_status='delivered' group by sol.product_id) E ON E.product_id = A.product_id " +
					"                  left join                      " +
					"(select sol.product_id, coalesce(sum(sol.product_uom_qty *  pu.factor_inv), 0) as sample_qty " +
					"from primary_order_line sol                      join primary_order so ON so.id = sol.order_id join product_uom pu on" +
					" pu.id = sol.product_uom  " +
					"where so.state!= 'cancel' and  " +
					"sol.type='sample' "+filter+" group by sol.product_id) F ON F.product_id = A.product_id ";

			cursor = db(getActivity()).RawQuery(query);
			columns = new ArrayList<>();
            // Each name is an alias selected by the query above, and every row is built from
            // exactly these columns.
            columns.add(new OEColumn("product_name", "product name", BaseFields.varchar(256)));
            columns.add(new OEColumn("default_code", "product Code", BaseFields.varchar(256)));
            columns.add(new OEColumn("product_id","product_id",BaseFields.integer()));
            columns.add(new OEColumn("total_quantity","total_quantity",BaseFields.integer()));
            columns.add(new OEColumn("ordered_qty","ordered_qty",BaseFields.integer()));
            columns.add(new OEColumn("damage_qty","damage_qty",BaseFields.integer()));
            columns.add(new OEColumn("return_qty","return_qty",BaseFields.integer()));
			columns.add(new OEColumn("delivered_qty", "delivered_qty",BaseFields.integer()));
			columns.add(new OEColumn("sample_qty", "sample_qty", BaseFields.integer()));
			columns.add(new OEColumn("issued", "issued",BaseFields.integer()));
			// The header line goes into shareData only when the query returns at least one row.
			if(cursor.moveToFirst()) {
                shareData = shareData + "  Name          Qty     UnitPrice    Price\n";
				do {
					OEDataRow row = new OEDataRow();
					for (OEColumn col : columns) {
						row.put(col.getName(), db(getActivity()).createRowData(col, cursor));
					}

					if(row.hasField("product_name")) {
						String pro_str = "";

						// Label rules: code only gives the code, name only gives the name, and
						// both give "code name".
						if(ModulesConfig.IsInstalled("feature_print_product_code", context )) {
							pro_str =row.getString("default_code");
						}

						if(ModulesConfig.IsInstalled("feature_print_product_name", context )){
							if(ModulesConfig.IsInstalled("feature_print_product_code", context )) {
								pro_str +=" "+ row.getString("product_name");
							}else {
								pro_str = row.getString("product_name");
							}
						}
						// Fall back to the product code when neither name nor code printing is enabled
						if(!ModulesConfig.IsInstalled("feature_print_product_name", context ) &&
								!ModulesConfig.IsInstalled("feature_print_product_code", context ))
						{
							pro_str =row.getString("default_code");
						}
						productData.append("\nProduct : "+pro_str);

					}else {
						productData.append("\nProduct : ----");
					}
					// Each quantity line is written only when its value is above zero, so a
					// product with none of them prints just its "Product :" line.
					if (row.hasField("damage_qty") && row.getInt("damage_qty")>0) {
						productData.append("\nReplaced Qty : "+row.getString("damage_qty"));
					}
					if (row.hasField("ordered_qty") && row.getInt("ordered_qty")>0) {
						productData.append("\n"+LabelConfigModel.SecondaryNewOrder.toUpperCase()+" Qty : "+row.getString("ordered_qty"));
					}
					if (row.hasField("sample_qty") && row.getInt("sample_qty")>0) {
						productData.append("\nSample Qty : "+row.getString("sample_qty"));
					}
					if (row.hasField("return_qty") && row.getInt("return_qty")>0) {
						productData.append("\nReturn Qty : "+row.getString("return_qty"));
					}

					product_list.add(row);
				} while (cursor.moveToNext());
			}
			cursor.close();
			cursor = null;
			// The try and catch both return product_list. After an exception it holds the rows
			// read before the failure, possibly none.
			return product_list;
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(getActivity(), "Failed to load products Data", Toast.LENGTH_SHORT).show();
		}
		return product_list;
	}

	private List<OEDataRow> selectSecondaryOrderedProduct() {
		List<OEDataRow> product_list = new ArrayList<>();
		Cursor cursor = null;
		String query = "";
		List<OEColumn> columns=null;
		try {
			// No leading " and " here because this filter directly follows "where".
			String filter = " so.user_id =" +
					OEUser.current(context).getUserId() + " and so.vansale_id = " + vansale_id;
			// Rows are grouped per product, so the discount, tax and total are sums over all of
			// that product's sale order lines in this van sale.
			query = "select distinct sol.product_id, pp.name as product_name, pp.default_code," +
					" sol.price_unit, sum(sol.product_uom_qty / ppu.factor_inv * ppu.factor_inv) as ordered_qty, " +
					"ppu.name as uom_name, sum(sol.discount) as discount, sum(sol.price_tax) as price_tax, " +
					"sum(sol.price_total) as price_total from sale_order so  left join sale_order_line " +
					"sol on sol.order_id = so.id  left join product_product pp on pp.id = sol.product_id  " +
					"left join product_uom pu on pu.id = sol.product_uom  left join product_uom ppu " +
					"on ppu.id = pp.uom_id  where " + filter + " group by sol.product_id";

			cursor = db(getActivity()).RawQuery(query);
			columns = new ArrayList<>();
			columns.add(new OEColumn("product_id", "product_id", BaseFields.integer()));
			columns.add(new OEColumn("product_name", "product name", BaseFields.varchar(256)));
			columns.add(new OEColumn("default_code", "product Code", BaseFields.varchar(256)));
			columns.add(new OEColumn("price_unit", "price_unit", BaseFields.numeric()));
			columns.add(new OEColumn("ordered_qty", "ordered_qty", BaseFields.integer()));
			columns.add(new OEColumn("uom_name", "uom_name", BaseFields.varchar(256)));
			columns.add(new OEColumn("discount", "discount", BaseFields.numeric()));
			columns.add(new OEColumn("price_tax", "price_tax", BaseFields.numeric()));
			columns.add(new OEColumn("price_total", "price_total", BaseFields.numeric()));
			if (cursor.moveToFirst()) {
				do {
					OEDataRow row = new OEDataRow();
					for (OEColumn col : columns) {
						row.put(col.getName(), db(getActivity()).createRowData(col, cursor));
					}
					product_list.add(row);
				} while (cursor.moveToNext());
			}
			cursor.close();
			cursor = null;
			return product_list;
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(getActivity(), "Failed to load products Data", Toast.LENGTH_SHORT).show();
		}
		return product_list;
	}

	/**
	 * Asks for approval comments and the settled amount, then marks the van sale settled.
	 */
	private void showApproveEodPopup(Context ctx) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.van_comments_popup, null);
		EditText comment_txv = (EditText) layout.findViewById(R.id.comment_txv);
		EditText settled_txv = (EditText) layout.findViewById(R.id.setteled_txv);
		// The main frame foreground is dimmed to alpha 220 while a popup shows and reset to 0 when
		// it closes. Every close path clears it, including the dismiss listener for back presses
		// and outside touches.
		final PopupWindow popup = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		Button remove_cancel = (Button) layout.findViewById(R.id.cancelNumButton);
		remove_cancel.setOnClickListener(new SingleClickListener() {

			@Override
			public void onClicked(View v) {
				new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
				popup.dismiss();
			}
		});
		Button ok = (Button) layout.findViewById(R.id.okNumButton);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
					popup.dismiss();
					// The first callable writes the settlement to the local row as UN_SYNCED, so
					// the next sync pushes it. The second then calls syncBeforeEod.
					BaseFragment.PerformAsyncTask(getActivity(), "Syncing EOD", new Callable<String>() {
						@Override
						public String call() throws Exception {
							OEValues values = new OEValues();
							values.put("state", "settled");
							// The field texts are read when the task runs, not when OK is tapped.
							// The popup is already dismissed by then.
							values.put("apr_comments",comment_txv.getText().toString());
							values.put("approver_id", OEUser.current(getActivity()).getUserId());
							values.put("approved_date", OEDate.getDate());
							// Stored as the raw text typed in, with no parsing, so an empty field
							// is stored as an empty string.
							values.put("amt_settled", settled_txv.getText().toString());
							new VanSaleDB(getActivity()).update(values, vansaleRow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
							return null;
						}
					}, new Callable<String>() {
						@Override
						public String call() {
							syncBeforeEod(false, "", null);
							return null;
						}
					});

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		final PopupWindow finalPopup1 = popup;
		// Focusable so the two EditTexts can take keyboard input.
		popup.setFocusable(true);
		new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
			}
		});

		// Showing is posted to the drawer layout's queue, so showAtLocation runs in a later pass
		// rather than during the current call.
		new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {

					@Override
					public void run() {
						finalPopup1.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
					}
				});
	}

	@Override
	public void raiseSyncFinish(Context context, Intent intent) {
		super.raiseSyncFinish(context, intent);
		// Reloads only for these three statuses. requireNonNull throws if the broadcast carries no
		// extras at all.
		if (Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("order_cancelled")
				||
				Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("order_updated") ||
				Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("vansale_updated") ){
			LoadData();
		}

	}

	/*
		Share details pop-up
		Options :	retailer wise summary, stock wise summary, supplier wise summary,
					screenshot image, load-in print and custom share templates
	 */
	private void showDetailsPopup(Context ctx) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.eod_share_popup, null);
		final PopupWindow popup = new PopupWindow(layout, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		Button retailer_wise = (Button) layout.findViewById(R.id.retailer_wise);
		Button stock_wise = (Button) layout.findViewById(R.id.stock_wise);
		Button supplier_wise = (Button) layout.findViewById(R.id.supplier_wise);
		Button loadinShare = (Button) layout.findViewById(R.id.loadin_share);
		Button quick_summary = (Button) layout.findViewById(R.id.quick_summary);
		Button image_summary = (Button) layout.findViewById(R.id.image_summary);
		LinearLayout custom_share_lyt = (LinearLayout) layout.findViewById(R.id.custom_share_lyt);
		ModifiedSearchableSpinner spn_custom_share = (ModifiedSearchableSpinner) layout.findViewById(R.id.spn_custom_share);
		Button custom_share = (Button) layout.findViewById(R.id.custom_share);

		// Quick summary is always hidden here and the image summary always offered.
		quick_summary.setVisibility(View.GONE);
		image_summary.setVisibility(View.VISIBLE);

		try {
			List template_list = new ShareTemplateDB(getActivity()).SelectSpinnerData("id", "name", null, null, null);
			spn_custom_share.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, template_list));
			// Selects the first template only. The loop body runs at most once and not at all on
			// an empty list.
			for(Object s: template_list){
				spn_custom_share.setSelection(template_list.indexOf((SpinnerObject) s));
				break;
			}
			// The custom-share row is shown only when at least one template exists.
			if(template_list.size()>0){
				custom_share_lyt.setVisibility(View.VISIBLE);
			}
			else{
				custom_share_lyt.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		image_summary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					try {
						NestedScrollView scrollView = (NestedScrollView) mView.findViewById(R.id.scrollView);
						// Uses the full height and width of the scroll view's first child, so the
						// bitmap covers the whole content and not just the visible part.
						Bitmap bitmap = ScreenshotHelper.getBitmapFromScrollView(scrollView, scrollView.getChildAt(0).getHeight(), scrollView.getChildAt(0).getWidth());
						Uri uri = FileHelper.getImageUri(context,bitmap);
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/png");
						intent.putExtra(Intent.EXTRA_STREAM, uri);
						startActivity(Intent.createChooser(intent, "Share"));

						popup.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		});

		// The load-in print option is shown and wired only when this module is installed.
		if(ModulesConfig.IsInstalled("feature_share_loadin_print", mContext )){
			loadinShare.setVisibility(View.VISIBLE);

			loadinShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					LoadInPrintWebView fragment = new LoadInPrintWebView(mContext,products_list,vansaleRow);
					new AppScope(mContext).main()
							.startChildFragment(fragment, null,
									true);

					popup.dismiss();
				}
			});

		}else{
			loadinShare.setVisibility(View.GONE);
		}

		custom_share.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) throws Exception {
				// Assumes the spinner holds SpinnerObject items, as set above, and narrows the id
				// to int for ShareTemplateDB.select.
				int sel_template = (int)((SpinnerObject)spn_custom_share.getSelectedItem()).getId();
				OEDataRow dataRow = new ShareTemplateDB(context).select(sel_template);
				// The selected template is expanded by parseXml, and the footer is added after it.
				StringBuilder share_req = parseXml(dataRow.getString("template"));
				share_req.append(
						"\n                     Powered by SalesDiary")
						.append("\n\n");
				Intent sendIntent= new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, share_req.toString());
				context.startActivity(Intent.createChooser(sendIntent, "Share using"));

				// The alpha reset is also done by the dismiss listener, so it runs twice.
				new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
				popup.dismiss();
			}
		});


		retailer_wise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Needs scheduleList and beatNames to be loaded already.
					sendRetailerSummary(getActivity(), scheduleList, true, "EOD SUMMARY", beatNames.toString());
					popup.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		stock_wise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// productData is appended to in place, so the footer becomes part of the
					// stored text.
					productData.append("\n                     Powered by SalesDiary");
					productData.append("\n\n");
					Intent sendIntent= new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, productData.toString());
					context.startActivity(Intent.createChooser(sendIntent, "Share using"));
					popup.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		supplier_wise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showDistributorList();
					popup.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		Button remove_cancel = (Button) layout.findViewById(R.id.cancelNumButton);
		remove_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No alpha reset here, because the dismiss listener does it.
				popup.dismiss();
			}
		});


		final PopupWindow finalPopup1 = popup;
		popup.setFocusable(true);
		new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
			}
		});

		new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
					@Override
					public void run() {
						finalPopup1.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
					}
				});
	}


}

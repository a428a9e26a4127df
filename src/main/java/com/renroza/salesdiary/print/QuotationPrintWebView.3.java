package com.renroza.salesdiary.print;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.TextView;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuotationPrintWebView extends BaseFragment {

	private OEDataRow orderObj;
	int total_items_qty = 0;
	TreeMap<String, Double> taxes = new TreeMap<String, Double>();
	Context context;


	@Override
	protected String setFragmentTitle() {
		return "Print Preview";
	}

	@Override
	public List<DrawerItem> drawerMenus(Context context) {
		return null;
	}

	@Override
	public Object databaseHelper(Context context) throws Exception {
		return null;
	}



	/**
	 * Builds the HTML table rows for the order's line items. On an error the
	 * rows built so far are returned.
	 */
	private String fetchProducts() {
		String prodHTML = "";

		try {
			// Reset first so a null order or an empty line list leaves the count at 0 rather than
			// a value from an earlier call.
			total_items_qty = 0;
			if (orderObj == null) {
				TextView noItemsView = new TextView(context);
				noItemsView.setText("NO ITEMS");
				noItemsView.setTextSize(16f);
				noItemsView.setPadding(5, 5, 5, 5);
				noItemsView.setTypeface(null, Typeface.BOLD);
				return prodHTML;
			}

			String order_status = "";
			if (orderObj.hasField("d_status"))
				order_status = orderObj.getString("d_status");

			if (order_status.equalsIgnoreCase("delivered"))
				;
			int territory_id = orderObj.getM2ORecord("territory_id").getID();

			int order_id = 0 + orderObj.getInt("id");
			JSONArray line_json = orderObj.getJSONArray("line_json");

			if (line_json.length() <= 0) {
				TextView noItemsView = new TextView(context);
				noItemsView.setText("NO ITEMS");
				noItemsView.setTextSize(16f);
				noItemsView.setPadding(5, 5, 5, 5);
				noItemsView.setTypeface(null, Typeface.BOLD);
				return prodHTML;
			}
			// This is the number of line entries, not the sum of their quantities.
			total_items_qty = line_json.length();
			int counter = 1;

			for (int n = 0; n < line_json.length(); n++) {
				JSONObject object = line_json.getJSONObject(n);
				String prodHTMLROW = "";
				
				
				String productName = TextUtils.htmlEncode(object.getString("product_group"));
				double amount = object.getDouble("quote_amount");
				double originalAmount = object.getDouble("quote_amount");
				double percentage = object.getDouble("discount");
				// The discount is a percentage of quote_amount: 200 with discount 10 takes off 20,
				// so the net cell shows 180.
				double discountAmount = originalAmount * percentage / 100;
				
				amount -= discountAmount;

				// Six cells per row: product group, quote amount, original discount %, discount %,
				// commission % and net amount. Only the product group and commission text are
				// HTML-escaped.
				prodHTMLROW += "<TR>\n" + "\t" + "<TD class=\"tr12 tdProdName\">"
						+ productName
						+ "</TD>\n" + "\t<TD class=\"tr12 td10\">"
						+ object.getDouble("quote_amount")
						+ "</TD>\n"
						+ "\t<TD class=\"tr12 td10\">"
						+ MathHelper.roundConfig(object.getString("original_discount"))
						+ "%</TD>\n" + "\t<TD class=\"tr12 td10\">"
						+ MathHelper.roundConfig(object.getString("discount")) + "%</TD>\n" +
						"\t<TD class=\"tr12 td10\">"+
						TextUtils.htmlEncode(object.getString("commission"))+
						"%</TD>\n" + "\t<TD class=\"tr12 td10\">"
						+ MathHelper.roundConfig(amount + "") 
						+ "</TD>\n" + "</TR>\n";

				prodHTML += prodHTMLROW;
				// spacer row between line items, not after the last one
				if (counter != line_json.length()) {
					String rowspacing = "<tr>\n\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n"
							+ "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n"
							+ "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n"
							+ "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n"
							+ "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n</tr>\n";
					prodHTML += rowspacing;
				}
				counter++;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return prodHTML;
	}

	

	/**
	 * Builds one row per tax name, in the TreeMap's sorted key order. An empty map gives an empty
	 * string.
	 */
	private String fetchTaxesNew() {
		String taxHTML = "";

		for (Map.Entry<String, Double> entry : taxes.entrySet()) {
			double totalAmount = entry.getValue();
			// The total is rounded to 2 places before the sign is dropped, so a negative total
			// prints as a positive amount.
			totalAmount = MathHelper.round(totalAmount, 2).doubleValue();
			totalAmount = Math.abs(totalAmount);
			// Tax names are escaped because they are placed straight into the HTML.
			String taxName = TextUtils.htmlEncode(entry.getKey());

			String taxHTMLRow = "<TR>\n" + "\t" + "<TD class=\"trtax td47\"><P class=\"p2 ft4\">" + taxName
					+ "</P></TD>\n" + "\t" + "<TD class=\"trtax td48\"><P class=\"p24 ft4\">" + MathHelper.roundConfig(""+totalAmount)
							+ "</P></TD>\n" + "</TR>\n";

			taxHTML += taxHTMLRow;

		}

		return taxHTML;
	}

}

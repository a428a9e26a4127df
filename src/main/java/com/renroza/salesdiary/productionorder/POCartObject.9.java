package com.renroza.salesdiary.productionorder;

import android.content.Context;
import android.widget.Toast;
import com.renroza.salesdiary.SaleScheme.SchemeProductMappingDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.main.MainActivity;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Holds one order cart's lines and untaxed total, used to check sale schemes and round configured
 * amounts. The context must be set before the scheme check or rounding is used.
 */
public class POCartObject {
    public static final BaseLogger aLog;

    public Context context = null;
    public double UntaxedAmount;
    public List<OEDataRow> cartItemList = new ArrayList<>();

    /**
     * Returns true only when every mapping row of the scheme is counted as met. The cart lines and
     * UntaxedAmount must already be filled in. With no mapping rows the loop never runs and the
     * result is false.
     */
    private boolean checkSchemeEligibility(int scheme_id, OEDataRow sd) {
        List<OEDataRow> schemeProductMappingRowRows;
        SchemeProductMappingDB mappingDB;
        int scheme_criteria_count = 0;
        int total_schemes = 0;
        // every mapping row has to match something, otherwise the scheme is not eligible
        boolean eligible = false;
        try {
            mappingDB = new SchemeProductMappingDB(context);
            schemeProductMappingRowRows = mappingDB.selectRaw("scheme_id = " + scheme_id);
            total_schemes = schemeProductMappingRowRows.size();
            for (OEDataRow smr : schemeProductMappingRowRows) {
                // The running total starts again for each mapping row, so amounts are added up
                // only across the cart lines that match that row.
                double total = 0.0;
                if (smr.hasField("criteria_type") && smr.getString("criteria_type").equalsIgnoreCase("bill_value")) {
                    // A bill value row compares the whole untaxed total with the row's
                    // whole-number value.
                    if (UntaxedAmount >= smr.getInt("value")) {
                        if (!smr.getBoolean("criteria_matched")) {
                            scheme_criteria_count++;
                        }
                        eligible = true;
                    }
                } else if (sd.hasField("criteria_mode") && (!sd.getString("criteria_mode").equalsIgnoreCase("and_combo")) && (smr.hasField("criteria_type")
                        && smr.getString("criteria_type").equalsIgnoreCase("category"))) {
                    for (OEDataRow scp : cartItemList) {
                        if (smr.hasField("category_id") && smr.getM2ORecord("category_id").getID() == scp.getInt("categ_id")) {
                            if (smr.hasField("measure_type") && smr.getString("measure_type").equalsIgnoreCase("saleprice")) {
                                total += scp.getDouble("product_uom_qty") * scp.getDouble("price_unit");
                                // The total keeps growing across cart lines. Once it reaches the
                                // value, each later matching line adds to the count again.
                                if (total >= smr.getInt("value")) {
                                    if (!smr.getBoolean("criteria_matched")) {
                                        scheme_criteria_count++;
                                    }
                                    eligible = true;
                                }
                            } else if (smr.hasField("measure_type") && smr.getString("measure_type").equalsIgnoreCase("percentage")) {
                                total += scp.getDouble("product_uom_qty") * scp.getDouble("price_unit");
                                // A percentage is a share of the untaxed total. For example, with
                                // 1000 untaxed and a value of 20, the matching lines must reach
                                // 200.
                                if (total >= (UntaxedAmount * smr.getInt("value")) / 100) {
                                    if (!smr.getBoolean("criteria_matched")) {
                                        scheme_criteria_count++;
                                    }
                                    eligible = true;
                                }
                            }
                        }
                    }
                } else {
                    for (OEDataRow scp : cartItemList) {
                        if (sd.hasField("criteria_mode") && sd.getString("criteria_mode").equalsIgnoreCase("and_combo")) {
                            // In and_combo mode only lines of type normal are checked. Any such
                            // line marks the row as eligible, even when nothing in it matched.
                            if (scp.getString("type").equalsIgnoreCase("normal")) {
                                if (smr.hasField("criteria_type") && smr.getString("criteria_type").equalsIgnoreCase("product")) {
                                    if (smr.hasField("product_id")) {
                                        if (smr.getM2ORecord("product_id").getID() == scp.getInt("product_id")) {
                                            if (smr.hasField("measure_type")) {
                                                if (smr.getString("measure_type").equalsIgnoreCase("saleprice")) {
                                                    total += scp.getDouble("product_uom_qty") * scp.getDouble("price_unit");
                                                    if (total >= smr.getInt("value")) {
                                                        if (!smr.getBoolean("criteria_matched")) {
                                                            scheme_criteria_count++;
                                                        }
                                                    }
                                                } else if (smr.hasField("measure_type") && smr.getString("measure_type").equalsIgnoreCase("percentage")) {
                                                    total += scp.getDouble("product_uom_qty") * scp.getDouble("price_unit");
                                                    if (total >= (UntaxedAmount * smr.getInt("value")) / 100) {
                                                        if (!smr.getBoolean("criteria_matched")) {
                                                            scheme_criteria_count++;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (smr.hasField("criteria_type") && smr.getString("criteria_type").equalsIgnoreCase("category")) {
                                    if (smr.hasField("category_id")) {
                                        if (smr.getM2ORecord("category_id").getID() == scp.getInt("categ_id")) {
                                            if (smr.hasField("measure_type") && smr.getString("measure_type").equalsIgnoreCase("saleprice")) {
                                                total += scp.getDouble("product_uom_qty") * scp.getDouble("price_unit");
                                                if (total >= smr.getInt("value")) {
                                                    if (!smr.getBoolean("criteria_matched")) {
                                                        scheme_criteria_count++;
                                                    }
                                                }
                                            } else if (smr.hasField("measure_type") && smr.getString("measure_type").equalsIgnoreCase("percentage")) {
                                                total += scp.getDouble("product_uom_qty") * scp.getDouble("price_unit");
                                                if (total >= (UntaxedAmount * smr.getInt("value")) / 100) {
                                                    if (!smr.getBoolean("criteria_matched")) {
                                                        scheme_criteria_count++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (smr.hasField("criteria_type") && smr.getString("criteria_type").equalsIgnoreCase("template")) {
                                    if (smr.hasField("template_id")) {
                                        if (smr.getM2ORecord("template_id").getID() == scp.getInt("product_tmpl_id")) {
                                            if (smr.hasField("measure_type") && smr.getString("measure_type").equalsIgnoreCase("saleprice")) {
                                                total += scp.getDouble("product_uom_qty") * scp.getDouble("price_unit");
                                                if (total >= smr.getInt("value")) {
                                                    if (!smr.getBoolean("criteria_matched")) {
                                                        scheme_criteria_count++;
                                                    }
                                                }
                                            } else if (smr.hasField("measure_type") && smr.getString("measure_type").equalsIgnoreCase("percentage")) {
                                                total += scp.getDouble("product_uom_qty") * scp.getDouble("price_unit");
                                                if (total >= ((UntaxedAmount * smr.getInt("value")) / 100)) {
                                                    if (!smr.getBoolean("criteria_matched")) {
                                                        scheme_criteria_count++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (smr.hasField("criteria_type") && smr.getString("criteria_type").equalsIgnoreCase("brand")) {
                                    if (smr.hasField("brand_id")) {
                                        if (smr.getM2ORecord("brand_id").getID() == scp.getInt("brand_id")) {
                                            if (smr.hasField("measure_type") && smr.getString("measure_type").equalsIgnoreCase("saleprice")) {
                                                total += scp.getDouble("product_uom_qty") * scp.getDouble("price_unit");
                                                if (total >= smr.getInt("value")) {
                                                    if (!smr.getBoolean("criteria_matched")) {
                                                        scheme_criteria_count++;
                                                    }
                                                }
                                            } else if (smr.hasField("measure_type") && smr.getString("measure_type").equalsIgnoreCase("percentage")) {
                                                total += scp.getDouble("product_uom_qty") * scp.getDouble("price_unit");
                                                if (total >= (UntaxedAmount * smr.getInt("value")) / 100) {
                                                    if (!smr.getBoolean("criteria_matched")) {
                                                        scheme_criteria_count++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // This is set for every normal line, matched or not.
                                eligible = true;
                            }
                        }
                    }
                }
                // A row that leaves eligible false ends the check at once. eligible carries over
                // from the previous row, so a row that sets nothing keeps the earlier result.
                if (!eligible) {
                    return false;
                }
                // Rows whose criteria_matched is already true never add to the count. For example,
                // with 2 rows both counted, 2 >= 2 holds. With 1 of 3 counted, it is false until a
                // later row sets it again.
                eligible = scheme_criteria_count >= total_schemes;
            }
            return eligible;
        } catch (Exception e) {
            e.printStackTrace();
            // Any error gives a short message to the user and the scheme is treated as not
            // eligible.
            Toast.makeText(context, "Something went wrong while applying Scheme. Kindly contact support team.", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Sets order_taken on the retailer to the sum of its draft orders for this schedule. When
     * there are no draft orders, SUM gives NULL, so the column is cleared. A zero schedule or
     * partner id skips the update.
     */
    public static void UpdateRetailerStatus(Context context, int scheduleId, int partnerId) {
        if (scheduleId != 0 && partnerId != 0) {
            try {
                BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(context);
                String sql = "UPDATE  res_retailer SET order_taken = (SELECT  ifnull(SUM(O.amount_total),null)  FROM sale_order O            WHERE O.partner_id = " + partnerId + " and O.state = 'draft'  AND O.schedule_id=" + scheduleId + ")  WHERE id=" + partnerId;
                beatPlanRetailerDB.ExecuteQuery(sql);
            } catch (Exception e) {
                // Failures are only logged with the first stack frame's method and line, and are
                // not passed on to the caller.
                aLog.performLogging("Update Retailer Status", "Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
            }
        }
    }

    /**
     * Parses a configured amount and rounds it to two decimals by MainActivity.ROUNDING_POLICY.
     * Empty text or "null" gives 0. A null value makes the first check throw, and that also ends
     * in 0.
     */
    private BigDecimal roundConfigToTwoDigits(String val) {
        try {
            if (!(val.equalsIgnoreCase("") || val == null || val.equalsIgnoreCase("null"))) {
                BigDecimal value = new BigDecimal(val);

                // unknown policies round up
                int setval = BigDecimal.ROUND_UP;
                // Take "12.345" as an example. DOWN gives 12.34, while UP and DEFAULT give 12.35.
                // UP rounds away from zero, so -1.231 becomes -1.24.
                switch (MainActivity.ROUNDING_POLICY.toUpperCase()) {
                    case "DOWN":
                        setval = BigDecimal.ROUND_DOWN;
                        break;
                    case "UP":
                        setval = BigDecimal.ROUND_UP;
                        break;
                    case "DEFAULT":
                        setval = BigDecimal.ROUND_HALF_UP;
                        break;
                    default:
                        break;
                }

                BigDecimal totalround = value.setScale(2, setval);
                DecimalFormat df = new DecimalFormat(MainActivity.DECIMAL_FORMAT);
                // The rounded value is formatted with MainActivity.DECIMAL_FORMAT and parsed back.
                // If that text is not a plain number, such as one with grouping or a decimal
                // comma, parsing throws and 0 is returned.
                totalround = new BigDecimal(df.format(totalround));
                return totalround;
            }
            return new BigDecimal("0");
        } catch (Exception e) {
            return new BigDecimal("0");
        }
    }
}

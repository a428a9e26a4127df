package com.renroza.salesdiary.RetailerAudit;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.master.CompetitorDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class StartRetailerAvailabilityAudit extends BaseFragment {

    Bundle bundle;
    OEDataRow retailerRow;
    OEDataRow auditSession = null;
    int territoryID;

    /**
     * The auditSession parameter shadows the field. The server call and the local update use the
     * parameter.
     */
    private void showAuditCancelPopup(OEDataRow auditSession) {
        // A one-element array, so the anonymous spinner listener can store the choice. It stays
        // null until the spinner reports a selection.
        final String[] selectedReasonName = new String[1];
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.audit_cancel_popup, null);
        final PopupWindow popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final ModifiedSearchableSpinner rejectionTypeSpinner = (ModifiedSearchableSpinner) layout.findViewById(R.id.rejection_type_spinner);
        ImageView closePopUpICon = (ImageView) layout.findViewById(R.id.closePopUp);

        Button closeTask = (Button) layout.findViewById(R.id.closeTask);

        final EditText rejectComments = (EditText) layout.findViewById(R.id.rejectComments);
        final List<SpinnerObject> reasonNameList = new ArrayList<>();

        reasonNameList.add(new SpinnerObject(0, "Trax Did not launch"));
        reasonNameList.add(new SpinnerObject(1, "Only Partially completed & Trax Crashed"));
        reasonNameList.add(new SpinnerObject(2, "Others"));
        if (reasonNameList.size() > 0) {
            rejectionTypeSpinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, reasonNameList));
        } else {
            rejectionTypeSpinner.setVisibility(View.GONE);
        }
        rejectionTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The reason's label is stored, not its numeric id, and that label is what gets
                // sent as "error".
                selectedReasonName[0] = reasonNameList.get(i).getValue();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        closeTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ShowAlertDialog(mContext, "Mark TRAX error?", "Are you sure you want to mark this TRAX audit as Errored?", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // An empty string means success. It is written in the background step
                            // and read in the completion step.
                            final String[] errorMsg = {""};
                            PerformAsyncTask(mContext, "Cancelling Audit", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // Pending local audit data is uploaded in the same background
                                    // task, before the server is asked to mark the error.
                                    RetailerAuditService.performUpload(mContext);
                                    JSONObject values = new JSONObject();
                                    values.put("session_id", auditSession.getInt("id"));
                                    values.put("session_date", auditSession.getString("date"));
                                    // When no selection was reported the value is null, and
                                    // org.json's put with null leaves "error" out of the request.
                                    values.put("error", selectedReasonName[0]);
                                    values.put("comments", rejectComments.getText().toString());

                                    OdooSyncResponse result = new OdooSyncResponse();
                                    OdooResult resultDraft = new AppScope(mContext).getServerInstance().callCustomMethod("retail_audit_session",
                                            "markTraxError", values, null, null, null, result).get().result;
                                    // A null or empty result leaves errorMsg empty, and the
                                    // completion step then treats the call as successful.
                                    if (resultDraft != null && resultDraft.length() > 0) {
                                        // Only the first entry of results.success is applied to
                                        // the local session.
                                        if (resultDraft.has("results") && resultDraft.getJSONObject("results").has("success") && resultDraft.getJSONObject("results").getJSONArray("success").length() > 0) {
                                            JSONObject jsonObjectResponse = resultDraft.getJSONObject("results").getJSONArray("success").getJSONObject(0);
                                            // These defaults are written back when the server
                                            // entry lacks "status" or "custom_config": the status
                                            // becomes draft and custom_config an empty object.
                                            String status = "draft";
                                            JSONObject newCustomConfig = new JSONObject();
                                            if (jsonObjectResponse != null) {
                                                if (jsonObjectResponse.has("status")) {
                                                    status = jsonObjectResponse.getString("status");
                                                }
                                                if (jsonObjectResponse.has("custom_config")) {
                                                    newCustomConfig = jsonObjectResponse.getJSONObject("custom_config");
                                                }
                                            }
                                            OEValues values1 = new OEValues();
                                            values1.put("status", status);
                                            values1.put("custom_config", newCustomConfig);
                                            new RetailAuditSessionDB(mContext).update(values1, auditSession.getInt("id"));
                                        } else if (resultDraft.has("error") && resultDraft.getJSONObject("error").has("message")) {
                                            errorMsg[0] = resultDraft.getJSONObject("error").getString("message");
                                        } else {
                                            errorMsg[0] = "Error connecting to server. Kindly check with better internet connection or contact support number.";
                                        }
                                    }

                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    sweetAlertDialog.dismiss();
                                    popupWindow.dismiss();
                                    // Both the confirm dialog and the popup are dismissed first.
                                    // The UI refreshes only when no error text was recorded.
                                    if (!errorMsg[0].equalsIgnoreCase("")) {
                                        ShowAlertDialog(mContext, "Failed to mark TRAX Audit error", errorMsg[0]);
                                    } else {
                                        refreshUI();
                                    }
                                    return null;
                                }
                            });
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        closePopUpICon.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                (new AppScope(getActivity())).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        // Focusable is set before the posted show runs, so the comments EditText can take keyboard
        // input.
        popupWindow.setFocusable(true);
        // Alpha 220 dims the main frame behind the popup. The close icon and the dismiss listener
        // reset it to 0.
        this.scope.main().mainframe.getForeground().setAlpha(220);

        // The show is posted to the drawer layout's queue rather than called directly, so it runs
        // after the current UI work.
        this.scope.main().mDrawerLayout.post(new Runnable() {

            @Override
            public void run() {

                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                (new AppScope(getActivity())).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Before launching, older open TRAX sessions for this outlet are closed as failed and
     * uploaded. Any exception is reported only by a toast.
     */
    private void triggerTraxLauch(OEDataRow auditSession) {
        try {
            OEDataRow auditMaster = new RetailAuditSessionDB(mContext).select(bundle.getString("audit_session_mid"));

            // The query finds other open TRAX availability sessions for this outlet whose local
            // start date is on or before the master's. Both sides are 'YYYY-MM-DD' strings, so the
            // <= comparison works lexically. The master's own id is excluded.
            List<OEDataRow> tempSessions = new RetailAuditSessionDB(mContext).selectRaw("type = 'trax_availability' and " +
                    "(status = 'draft' or status = 'started' or status = 'paused') and " +
                    "outlet_id = " + bundle.getInt("retailer_id") + " " +
                    "and strftime('%Y-%m-%d',date(start_date,'localtime')) <= '" + auditMaster.getLocalDate("start_date") + "'" +
                    " and id not in (" + auditMaster.getInt("id") + ")");

            if (tempSessions != null && tempSessions.size() > 0) {

                // Stale sessions are marked failed locally, stamped with the current user and
                // territory, before anything is uploaded. The upload below then carries these
                // changes.
                for (OEDataRow tempSession : tempSessions) {
                    OEValues newValues = new OEValues();
                    newValues.put("status", "failed");
                    newValues.put("user_id", OEUser.current(mContext).getUserId());
                    newValues.put("territory_id", territoryID);

                    (new RetailAuditSessionDB(mContext)).update(newValues, tempSession.getInt("id"));
                }
                // TRAX is launched only from the completion callback, after the upload of the
                // failed sessions has run.
                PerformAsyncTask(mContext, "Closing Old Audits . . .", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        RetailerAuditService.performUpload(mContext);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        launchTraxAudit(auditSession);
                        return null;
                    }
                });
            } else {
                // Nothing stale was found, so there is nothing to upload and the launch can happen
                // at once.
                launchTraxAudit(auditSession);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Failed to start TRAX.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a popup summary of one session's audit lines, with one card per template or
     * competitor group.
     */
    public void showTertiaryAuditPopUp(Context mContext, int sessionID, int templateID) throws Exception {


        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.terrtiary_audit_summary_popup, null);
        final Button close = (Button) popupView.findViewById(R.id.closeButton);
        TextView volumeHeading = (TextView) popupView.findViewById(R.id.volumeHeading);
        LinearLayout summaryListContainer = (LinearLayout) popupView.findViewById(R.id.dataLayout);
        volumeHeading.setText("Quantity");

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

        String categName = "";
        String produCategFilter = "";

        // Lines are limited to one checkpoint only when templateID is positive and differs from
        // the retailer row's id. Passing 0, or that id, shows every line of the session.
        if (templateID > 0 && templateID != retailerRow.getInt("id")) { // restrict lines to the selected checkpoint
            produCategFilter = " and checkpoint_id = " + templateID;
        }

        String query = "select pt.name as categ_name, ral.* from retail_audit_line ral " +
                " left join product_template pt on ral.template_id = pt.id " +
                " where session_id = " + sessionID + produCategFilter + " order by template_id";
        Cursor availabilitySkusCursor = (new RetailAuditLineDB(mContext)).RawQuery(query);
        RetailAuditLineDB linesDB = new RetailAuditLineDB(mContext);
        (new RetailAuditSessionDB(mContext)).select(sessionID);
        List<OEDataRow> lines = new ArrayList<>();
        List<OEColumn> defaultCols = linesDB.getModelColumns();
        defaultCols.addAll(linesDB.getDefaultCols());
        // The joined product template name is not a model column, so it is declared here for
        // createRowData to read it from the cursor.
        defaultCols.add(new OEColumn("categ_name", "categ name", BaseFields.varchar(128)));

        // An empty cursor adds no rows, and the popup then opens with an empty list.
        if (availabilitySkusCursor.moveToFirst()) {
            do {
                OEDataRow row = new OEDataRow();
                for (OEColumn col : defaultCols) {
                    row.put(col.getName(), linesDB.createRowData(col, availabilitySkusCursor));
                }

                lines.add(row);
            } while (availabilitySkusCursor.moveToNext());
        }
        availabilitySkusCursor.close();

        summaryListContainer.removeAllViews();
        // Rows are grouped by template id, or by competitor id when there is no template. Both
        // kinds of id share one key space, so a template and a competitor with the same id land in
        // one card. Being a HashMap, card order does not follow the query's "order by
        // template_id".
        HashMap<Object, List<OEDataRow>> mapANDlist = new HashMap<>();
        for (OEDataRow row : lines) {
            if (row.hasField("template_id")) {
                if (mapANDlist.containsKey(row.getM2ORecord("template_id").getID())) {
                    List<OEDataRow> categList = mapANDlist.get(row.getM2ORecord("template_id").getID());
                    categList.add(row);
                } else {
                    List<OEDataRow> categList = new ArrayList<>();
                    categList.add(row);
                    mapANDlist.put(row.getM2ORecord("template_id").getID(), categList);
                }
            } else {
                if (mapANDlist.containsKey(row.getM2ORecord("competitor_id").getID())) {
                    List<OEDataRow> categList = mapANDlist.get(row.getM2ORecord("competitor_id").getID());
                    categList.add(row);
                } else {
                    List<OEDataRow> categList = new ArrayList<>();
                    categList.add(row);
                    mapANDlist.put(row.getM2ORecord("competitor_id").getID(), categList);
                }
            }

        }
        // The counter runs across all cards and is never reset, so only the very first row of the
        // whole summary takes the ind == 1 branch. Every later row, even the first row of a new
        // card, compares against categName from the previous row.
        int ind = 0;

        for (Map.Entry<Object, List<OEDataRow>> mapEntry : mapANDlist.entrySet()) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout cardLayout = (LinearLayout) layoutInflater.inflate(R.layout.smile_volume_categ_card, null);
            for (OEDataRow row : mapEntry.getValue()) {
                ind++;
                LayoutInflater productLayoutInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout prodLayout = (LinearLayout) productLayoutInflator.inflate(R.layout.tertiary_audit_summary_list_item, null);
                TextView productNameView = (TextView) prodLayout.findViewById(R.id.productName);
                TextView volumeValueView = (TextView) prodLayout.findViewById(R.id.volumeValue);
                TextView categoryNameView = (TextView) prodLayout.findViewById(R.id.categoryName);
                if (row.hasField("name")) {
                    String prodName = row.getString("name");
                    if (row.hasField("variant_name")) {
                        // For example, "Name - Variant" when a variant name is present.
                        prodName += " - " + row.getString("variant_name");
                    }
                    productNameView.setText(prodName);
                } else {
                    productNameView.setText("Error Product Name");
                }
                if (row.hasField("competitor_id")) {
                    productNameView.setTextColor(mContext.getResources().getColor(R.color.login));
                } else {
                    productNameView.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                }
                if (row.hasField("volume")) {
                    String volumeText = row.getString("volume");
                    if (row.hasField("ms")) {
                        // For example, a volume of 12 with ms 40 displays as "12" with "(40%)" on
                        // a second line.
                        volumeText += "\n(" + row.getString("ms") + "%)";
                    }
                    volumeValueView.setText(volumeText);
                } else {
                    volumeValueView.setText("0");
                }
                if (ind == 1) {
                    if (row.hasField("categ_name")) {
                        categoryNameView.setText(row.getString("categ_name"));
                        categName = row.getString("categ_name");
                    } else if (row.hasField("competitor_id")) {
                        // The competitor's name is looked up per row and acts as the heading for
                        // rows that have no template.
                        OEDataRow compRow = new CompetitorDB(mContext).select(row.getM2ORecord("competitor_id").getID());
                        categoryNameView.setText(compRow.getString("name"));
                        categName = compRow.getString("name");
                    }
                } else {
                    // A category heading is shown only when the name differs, ignoring case, from
                    // the previous row's name. Runs of rows in the same category therefore show a
                    // single heading.
                    if (row.hasField("categ_name")) {
                        if (!categName.equalsIgnoreCase(row.getString("categ_name"))) {
                            categoryNameView.setText(row.getString("categ_name"));
                            categName = row.getString("categ_name");
                            categoryNameView.setVisibility(View.VISIBLE);
                        } else {
                            categoryNameView.setVisibility(View.GONE);
                        }
                    } else if (row.hasField("competitor_id")) {
                        OEDataRow compRow = new CompetitorDB(mContext).select(row.getM2ORecord("competitor_id").getID());
                        String compName = compRow.getString("name");
                        if (!categName.equalsIgnoreCase(compName)) {
                            categoryNameView.setText(compName);
                            categoryNameView.setVisibility(View.VISIBLE);
                            categName = compName;
                        } else {
                            categoryNameView.setVisibility(View.GONE);
                        }
                    }
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                params.setMargins(8, 12, 8, 8);
                prodLayout.setLayoutParams(params);
                cardLayout.addView(prodLayout);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(8, 12, 8, 8);
            cardLayout.setLayoutParams(params);
            summaryListContainer.addView(cardLayout);
        }
        PopupWindow finalPopupWindow = popupWindow;
        (new AppScope(mContext)).main().mDrawerLayout.post(new Runnable() {

            @Override
            public void run() {

                finalPopupWindow.showAtLocation((new AppScope(mContext)).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });

        // This runs before the posted show executes, so the popup is focusable when it appears.
        popupWindow.setFocusable(true);


        // dismiss the popup window when the close button is clicked
        close.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                (new AppScope(mContext)).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                (new AppScope(mContext)).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Offers the report choices for a session. Tertiary sessions get two extra market share
     * options, and fullMaster hides the plain market share option.
     */
    private void showSummarySelector(int sessionID, int retailerId, boolean fullMaster) {


        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.audit_report_selection_popup, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout availReport = (LinearLayout) popupView.findViewById(R.id.availabilityReport);
        LinearLayout marketShareReportLay = (LinearLayout) popupView.findViewById(R.id.marketShareReport);
        LinearLayout stockReportLay = (LinearLayout) popupView.findViewById(R.id.stockReport);
        LinearLayout tertiaryMSLay = (LinearLayout) popupView.findViewById(R.id.tertiaryMSReport);
        LinearLayout tertiaryProdMSLay = (LinearLayout) popupView.findViewById(R.id.tertiaryProductMSReport);
        Button summaryCancel = (Button) popupView.findViewById(R.id.summaryCancel);
        // This reads the auditSession field, not a parameter, so the field must be set before this
        // is called.
        if (auditSession.hasField("type") && auditSession.getString("type").equalsIgnoreCase("tertiary")) {
            tertiaryMSLay.setVisibility(View.VISIBLE);
            tertiaryProdMSLay.setVisibility(View.VISIBLE);
            tertiaryMSLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTemplateWiseMarketShare(mContext, sessionID, retailerId, true);
                    popupWindow.dismiss();
                }
            });

            tertiaryProdMSLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        showTertiaryMarketShareReport(mContext, sessionID, retailerId, true);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    popupWindow.dismiss();
                }
            });

        } else {
            tertiaryMSLay.setVisibility(View.GONE);
            tertiaryProdMSLay.setVisibility(View.GONE);
        }
        summaryCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        availReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAvailabilityReport(mContext, sessionID, retailerId, fullMaster);
                popupWindow.dismiss();
            }
        });

        if (fullMaster) {
            marketShareReportLay.setVisibility(View.GONE);
        } else {
            marketShareReportLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The session comes from the bundle's audit_session_mid, and the local
                        // sessionID shadows the parameter of the same name.
                        OEDataRow auditMaster = new RetailAuditSessionDB(mContext).select(bundle.getString("audit_session_mid"));
                        int sessionID = auditMaster.getInt("id");
                        if (auditMaster.getString("type").equalsIgnoreCase("tertiary")) {
                            showTertiaryMarketShareReport(mContext, sessionID, retailerId, true);
                        } else {
                            showMarketShareReport(mContext, sessionID, retailerId, false);
                        }
                    } catch (Exception e) {
                        // Checked failures are rethrown unchecked, so the handler exits before the
                        // popup is dismissed.
                        throw new RuntimeException(e);
                    }
                    popupWindow.dismiss();
                }
            });
        }
        stockReportLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStockReport(mContext, sessionID, retailerId, fullMaster);
                popupWindow.dismiss();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                (new AppScope(mContext)).main().mainframe.getForeground().setAlpha(0);
            }
        });
        popupWindow.setFocusable(true);
        (new AppScope(mContext)).main().mainframe.getForeground().setAlpha(220);
        // Unlike the other popups, this is shown directly rather than posted, so the drawer layout
        // must already be attached to a window.
        popupWindow.showAtLocation((new AppScope(mContext)).main().mDrawerLayout, Gravity.CENTER, 0, 0);
    }
}

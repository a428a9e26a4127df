package com.renroza.salesdiary.meets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.expensetracker.ExpenseDayListAdapter;
import com.renroza.salesdiary.expensetracker.SaleExpenseDB;
import com.renroza.salesdiary.expensetracker.SaleExpenseService;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.ScreenshotHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * This file shows one section of the MeetsDetails fragment. This section covers
 * sharing meet invites and QR codes, verifying attendees, and listing and adding
 * meet expenses and gifts. It uses these members declared elsewhere in the class:
 *
 *   private void LoadData() throws Exception
 *   public static JSONObject updateMeetVariance(Context context, int i) throws Exception
 *   private OEDataRow createNewExpense()
 *   private boolean submitExpenses(Context context, String s)
 */
public class MeetsDetails extends BaseFragment {
    OEDataRow meetRow;
    ImageView expandExpenses;
    /**
     * Holds expense lines that were added but not yet submitted. They are listed with the saved
     * expenses and cleared after a submit.
     */
    List<OEDataRow> addExpenseLines = new ArrayList<>();
    LinearLayout expenses;
    Button submitExpenses;
    TextView totalExpense;
    RecyclerView expenseItemsRV;
    String qrCodeInvite;
    /**
     * The key used for meet table updates; it is 0 until set.
     */
    int meetID = 0;
    private List<OEDataRow> meetExpenses = new ArrayList<>();

    private void generateAndShareMeetInvite(final Context mContext, int meetID) {
        // One-element arrays let the anonymous callables write results back. All three names point
        // to the same array.
        boolean[] success = new boolean[]{false};
        boolean[] successFinal = success;

        boolean[] successHolder = success;

        final int finalMeetID = meetID;
        // This starts as the success text and is replaced only when the server answers with a msg
        // other than "success". The second callable shows whatever it holds.
        String[] errorMsg = new String[]{"Invite fetched successfully.."};
        String[] finalErrorMsg = errorMsg;
        PerformAsyncTask(mContext, "Fetching Invite.", new Callable<String>() {
            @Override
            public String call() throws Exception {
                JSONObject params = new JSONObject();
                params.put("meet_id", finalMeetID);
                params.put("ckey", OEUser.current(mContext).getCompanyKey());
                MeetAttendeesDB meetAttendeesDB = new MeetAttendeesDB(mContext);
                params.put("cid", meetAttendeesDB.getCID());
                OdooSyncResponse syncResponse = new OdooSyncResponse();
                OdooResult result = null;
                result = new AppScope(mContext).getServerInstance()
                        .callCustomMethod("partner_meets", "generateMeetingURL", params, null, null, null, syncResponse
                        ).get().result;

                if (result != null && result.length() > 0) {
                    if (result.has("results") && result.getJSONObject("results").has("msg") && result.getJSONObject("results").getString("msg").equalsIgnoreCase("success")) {
                        successFinal[0] = true;
                        String meetingURL = result.getJSONObject("results").getJSONObject("data").getString("url");
                        // The QR code is kept in qrCodeInvite as Base64 PNG text, and the popup
                        // decodes it back into a bitmap.
                        qrCodeInvite = MeetsDetails.GenerateBase64QRCode(meetingURL);
                        showMeetInviteSharePopup(mContext, qrCodeInvite);
                    } else {
                        finalErrorMsg[0] = "Error connecting to server. Kindly check with better internet connection or contact support number.";
                    }
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                Toast.makeText(mContext, finalErrorMsg[0], Toast.LENGTH_SHORT).show();
                if (successHolder[0]) {
                }
                return null;
            }
        });
    }

    private void showMeetInviteSharePopup(final Context mContext, String qrCodeInvite) throws IOException {
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.meet_invite_popup, null);
        PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        TextView meetingName = popupView.findViewById(R.id.meetingName);
        TextView meetingDate = popupView.findViewById(R.id.meetingDate);
        ImageView meetingQR = popupView.findViewById(R.id.meetingQR);

        Button shareImage = popupView.findViewById(R.id.shareImage);
        Bitmap[] shareableBitmap = new Bitmap[]{null};

        RelativeLayout shareLayout = popupView.findViewById(R.id.shareLayout);
        String meetTitle = meetRow.getString("name");
        // The meet name must hold at least one "-". The part before it becomes the title and the
        // part after it the date, so "Dealer Meet - Monday" shows "Dealer Meet" and "Monday". A
        // name without "-" makes meetTitles[1] throw, and any text after a second "-" is dropped.
        String[] meetTitles = meetTitle.split("-");
        meetingName.setText(meetTitles[0].trim());
        meetingDate.setText(meetTitles[1].trim());
        meetingQR.setImageBitmap(Base64Helper.getBitmapImage(mContext, qrCodeInvite));
        // Posting delays the capture until shareLayout has been laid out, because before that its
        // height and width are still 0. A tap on Share before this runnable has run passes a null
        // bitmap.
        shareLayout.post(new Runnable() {
            @Override
            public void run() {
                shareableBitmap[0] = ScreenshotHelper.getBitmapFromScrollView(shareLayout, shareLayout.getHeight(), shareLayout.getWidth());
            }
        });

        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri imageUri = FileHelper.getImageUri(mContext, shareableBitmap[0]);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/png");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    startActivity(Intent.createChooser(shareIntent, "Share"));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Being focusable lets the back key and outside touches close the popup, which then runs
        // the dismiss listener.
        popupWindow.setFocusable(true);
        // Alpha 220 dims the main frame behind the popup, and the dismiss listener sets it back to
        // 0.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        // showAtLocation runs through post on the drawer layout, so the popup appears on that
        // view's thread once the view is attached.
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Returns the QR code as Base64 text, or "" when zxing cannot encode the input.
     */
    public static String GenerateBase64QRCode(String ivite_code) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            Hashtable<EncodeHintType, Object> hintMap = new Hashtable<EncodeHintType, Object>();
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // The margin is the quiet zone, in modules, around the code inside the 300 x 300 pixel
            // bitmap.
            hintMap.put(EncodeHintType.MARGIN, 4);
            BitMatrix bitMatrix = multiFormatWriter.encode(ivite_code, BarcodeFormat.QR_CODE, 300, 300, hintMap);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] b = baos.toByteArray();
            // Base64.DEFAULT wraps lines every 76 characters and ends with a newline.
            return Base64.encodeToString(b, Base64.DEFAULT);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return "";
    }

    private void triggerAttendeeVerification(final Context mContext, final OEDataRow row, boolean isForce, final TextView verifyAttendance, OEDataRow partnerRow) {
        String message = "Are you sure you want to send attendance verfication to this user and verify his presence?";
        String title = "Verfiy Attendance";
        // isForce only changes the dialog wording; the request sent is the same.
        if (isForce) {
            title = "Resend Verfication?";
            message = "Are you sure you want to send the attendance verfication again to this user and verify his presence?";
        }
        ShowAlertDialog(mContext, title, message, "Yes", new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                boolean[] success = new boolean[]{false};
                boolean[] successFinal = success;

                boolean[] successHolder = success;

                String[] errorMsg = new String[]{"Verfication link sent to linked phone number."};
                String[] finalErrorMsg = errorMsg;
                PerformAsyncTask(mContext, "Sending verification survey.", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        JSONObject params = new JSONObject();
                        params.put("meet_id", meetRow.getInt("id"));
                        params.put("name", meetRow.getString("name"));
                        params.put("planned_date", meetRow.getString("planned_date"));
                        // Mobile is preferred over phone. With neither field present, att_phone is
                        // left out of the request.
                        if (partnerRow.hasField("mobile"))
                            params.put("att_phone", partnerRow.getString("mobile"));
                        else if (partnerRow.hasField("phone"))
                            params.put("att_phone", partnerRow.getString("phone"));
                        params.put("attendee_id", row.getInt("id"));
                        params.put("ckey", OEUser.current(mContext).getCompanyKey());
                        MeetAttendeesDB meetAttendeesDB = new MeetAttendeesDB(mContext);
                        params.put("cid", meetAttendeesDB.getCID());
                        OdooSyncResponse syncResponse = new OdooSyncResponse();
                        OdooResult result = null;
                        result = new AppScope(mContext).getServerInstance()
                                .callCustomMethod("res_users", "sendMeetingInvitation", params, null, null, null, syncResponse
                                ).get().result;
                        if (result != null && result.length() > 0) {
                            if (result.has("results") && result.getJSONObject("results").has("msg") && result.getJSONObject("results").getString("msg").equalsIgnoreCase("success")) {
                                OEValues values = new OEValues();
                                JSONObject variance = new JSONObject();
                                // Starting from the existing config_json keeps its other keys.
                                // Only the two verification keys are added or overwritten.
                                if (row.hasField("config_json")) {
                                    variance = row.getJSON("config_json");
                                }
                                variance.put("att_verify_sent", true);
                                variance.put("att_verify_sent_time", OEDate.getDate());
                                values.put("config_json", variance);
                                //Saving verification status in attendee table.
                                new MeetAttendeesDB(mContext).update(values, row.getInt("id"));
                                // The upload runs after the local update, so the new config_json
                                // is part of what is sent.
                                new MeetAttendeesDB(mContext).PerformUpload();
                                successFinal[0] = true;
                            } else {
                                finalErrorMsg[0] = "Error connecting to server. Kindly check with better internet connection or contact support number.";
                            }
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        sweetAlertDialog.dismiss();
                        Toast.makeText(mContext, finalErrorMsg[0], Toast.LENGTH_SHORT).show();
                        // On success the label changes to "Verification Sent", and a tap resends
                        // with isForce set to true.
                        if (successHolder[0]) {
                            verifyAttendance.setText("Verification Sent");
                            verifyAttendance.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                            verifyAttendance.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    triggerAttendeeVerification(mContext, row, true, verifyAttendance, partnerRow);
                                }
                            });
                        }
                        return null;
                    }
                });
            }
        }, "No", new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });

    }

    /**
     * The meetExpenses parameter hides the field of the same name. The rows drawn into expenses
     * come from this parameter, while the list in expenseItemsRV comes from the expense table.
     */
    private void refreshExpenses(final List<OEDataRow> meetExpenses, LinearLayout expenses) throws Exception {
        // Cancelled expenses are left out, and rows come newest first by expense_date.
        List<OEDataRow> existingExpenses = new SaleExpenseDB(mContext).selectRaw("state != 'cancelled' and resource_id = " + meetRow.getInt("id") + " and resource_type = 'Meet' order by expense_date desc");
        // The total covers saved expenses only, because the unsubmitted lines are appended after
        // the sum. For example, saved amounts of 200 and 150 with one pending line of 50 show a
        // total of 350.
        double totalExpenseAmount = 0;
        for (OEDataRow existingExpense : existingExpenses) {
            if (existingExpense.hasField("amount")) {
                totalExpenseAmount += existingExpense.getDouble("amount");
            }
        }
        totalExpense.setText(MainActivity.currency_symbol + " " + totalExpenseAmount);
        //Unsubmitted expense lines are listed with the saved ones.
        for (OEDataRow addExpenseLine : addExpenseLines) {
            existingExpenses.add(addExpenseLine);
        }

        expandExpenses.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (expenseItemsRV.getVisibility() == View.VISIBLE) {
                    expenseItemsRV.setVisibility(View.GONE);
                } else {
                    expenseItemsRV.setVisibility(View.VISIBLE);
                }
            }});
        // With no rows the adapter is not replaced, so the list keeps whatever it showed before.
        if (existingExpenses.size() > 0) {
            ExpenseDayListAdapter expenseDayListAdapter = new ExpenseDayListAdapter(mContext, expenseItemsRV, existingExpenses, totalExpense, "", true, OEDate.getLocalDay());
            expenseItemsRV.setAdapter(expenseDayListAdapter);
            expenseItemsRV.setVisibility(View.VISIBLE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            expenseItemsRV.setLayoutManager(layoutManager);
        }

        // The submit button is offered only while there are unsubmitted lines.
        if (addExpenseLines.size() > 0) {
            submitExpenses.setVisibility(View.VISIBLE);
            submitExpenses.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    boolean expenseSubmitted = submitExpenses(mContext, meetRow.getLocalDate("planned_date"));
                    if (expenseSubmitted) {
                        PerformAsyncTask(mContext, "Syncing Expense", new Callable<String>() {
                            @Override
                            public String call() throws Exception {

                                // Errors here are only printed, so the second callable still
                                // clears the pending lines and reloads even when an upload fails.
                                try {
                                    // Expenses are uploaded before the variance is computed and
                                    // saved on the meet.
                                    SaleExpenseService.performUpload(mContext);
                                    JSONObject variance = updateMeetVariance(mContext, meetID);
                                    OEValues values = new OEValues();
                                    values.put("config_json", variance);
                                    //Saving variance in meet Table.
                                    MeetsDB meetsDB = new MeetsDB(mContext);
                                    meetsDB.update(values, meetID);
                                    MeetsDB.PerformUpload(mContext);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // Pending lines are cleared before the refresh, so they are not
                                // listed twice and the submit button stays hidden.
                                addExpenseLines = new ArrayList<>();
                                submitExpenses.setVisibility(View.GONE);
                                //On Success update the lines..
                                refreshExpenses(meetExpenses, MeetsDetails.this.expenses);
                                //Reload Fragment..
                                LoadData();
                                return null;
                            }
                        });
                    }
                }
            });
        }
        else {
            submitExpenses.setVisibility(View.GONE);
        }
        if (meetExpenses.size() > 0) {
            expenses.setVisibility(View.VISIBLE);
        } else {
            expenses.setVisibility(View.GONE);
        }
        // Old rows are removed first so that repeated refreshes do not stack duplicate rows.
        expenses.removeAllViews();
        for (OEDataRow expense : meetExpenses) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout rowLyt = (LinearLayout) layoutInflater.inflate(R.layout.meet_expense_list_item, null);
            TextView expenseType = rowLyt.findViewById(R.id.expenseType);
            TextView amount = rowLyt.findViewById(R.id.amount);
            TextView companyShare = rowLyt.findViewById(R.id.companyShare);
            expenseType.setText(expense.getString("type"));
            amount.setText(expense.getString("amount"));
            if (expense.hasField("companyShare")){
                companyShare.setText(expense.getString("companyShare"));
            }
            else {
                // Rows without companyShare show "NA".
                companyShare.setText("NA");
            }
            expenses.addView(rowLyt);
        }
    }

    private void refreshGifts(List<OEDataRow> meetGifts, LinearLayout gifts) throws Exception {
        if (meetGifts.size() > 0) {
            gifts.setVisibility(View.VISIBLE);
        } else {
            gifts.setVisibility(View.GONE);
        }
        gifts.removeAllViews();
        for (OEDataRow gift : meetGifts) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Gifts reuse the expense row layout. The amount column shows the quantity, and the
            // company share column is hidden.
            LinearLayout rowLyt = (LinearLayout) layoutInflater.inflate(R.layout.meet_expense_list_item, null);
            TextView expenseType = rowLyt.findViewById(R.id.expenseType);
            TextView amount = rowLyt.findViewById(R.id.amount);
            TextView companyShare = rowLyt.findViewById(R.id.companyShare);
            companyShare.setVisibility(View.GONE);
            expenseType.setText(gift.getString("type"));
            amount.setText(gift.getString("qty"));

            gifts.addView(rowLyt);
        }
    }

    /**
     * Sizes the grid to its rows using the first item's measured height. A grid without an adapter
     * is left unchanged.
     */
    public void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int items = listAdapter.getCount();

        // Every row is assumed to be as tall as the first item. The adapter needs at least one
        // item for position 0 to exist.
        View listItem = listAdapter.getView(0, null, gridView);
        // MeasureSpec 0 is UNSPECIFIED, so the item reports its natural size with no parent limit.
        listItem.measure(0, 0);
        int rows;

        int itemHeight = listItem.getMeasuredHeight();

        // When there is at most one full row of items, the grid takes a single item height.
        if (items > columns) {
            float x = 1;

            // The integer division happens before the float assignment, so the fraction is lost
            // and one row is added for the remainder. For example, 7 items in 3 columns gives 7 /
            // 3 = 2, which makes 3 rows.
            x = items / columns;
            rows = (int) (x + 1);
            totalHeight = itemHeight * rows;
        } else {
            totalHeight = itemHeight;
        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight;
        gridView.setLayoutParams(params);
    }


    /**
     * Opens the expense editor for the meet. Inside this method meetRow is the parameter, which
     * hides the field of the same name.
     */
    public void showExpensePickerPopup(final Context context, OEDataRow meetRow, List<OEDataRow> selected, List<SpinnerObject> itemSpinnerObjects) throws Exception {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.meet_expense_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        TextView prodTitle = popupView.findViewById(R.id.productname);
        prodTitle.setText("Expenses");

        TextView addMore = popupView.findViewById(R.id.add_more_txv);
        TextView salesTarget = popupView.findViewById(R.id.current_stock);
        salesTarget.setVisibility(View.GONE);
        CheckBox discardChk = popupView.findViewById(R.id.discard_chk);
        LinearLayout mismatchLyt = popupView.findViewById(R.id.mismatch_lyt);
        discardChk.setChecked(true);
        LinearLayout pricecheckLyt = popupView.findViewById(R.id.pricecheck_lyt);
        pricecheckLyt.setVisibility(View.GONE);
        mismatchLyt.setVisibility(View.GONE);
        discardChk.setVisibility(View.GONE);

        List<OEDataRow> expenses = new ArrayList<>();
        // A non-empty selection is handed to the adapter as is. Otherwise the adapter starts from
        // an empty list.
        if (selected.size() > 0) {
            expenses = selected;
        }

        RecyclerView expenseListView = popupView.findViewById(R.id.expense_list);
        final MeetExpensePopupAdapter meetExpensePopupAdapter = new MeetExpensePopupAdapter(expenses, context, itemSpinnerObjects);
        expenseListView.setAdapter(meetExpensePopupAdapter);
        expenseListView.setHasFixedSize(true); // to improve performance if changes in content do not change the child layout size in the RecyclerView
        expenseListView.setNestedScrollingEnabled(false); //To disable Nestedscrolling.
        meetExpensePopupAdapter.notifyDataSetChanged();
        expenseListView.setLayoutManager(new LinearLayoutManager(context));

        // The field now holds the adapter's list. An empty list gets a blank line, so the popup
        // never opens with no rows.
        meetExpenses = meetExpensePopupAdapter.getExpenses();
        if (meetExpenses.size() == 0) {
            OEDataRow expense = createNewExpense();
            meetExpenses.add(meetExpenses.size(), expense);
            meetExpensePopupAdapter.setData(meetExpenses);
        }

        // Both branches do the same thing: a blank line is appended at the end.
        addMore.setOnClickListener(new SingleClickListener() {
            public void onClicked(View view) {
                meetExpenses = meetExpensePopupAdapter.getExpenses();
                if (meetExpenses.size() > 0) {
                    OEDataRow expense = createNewExpense();
                    meetExpenses.add(meetExpenses.size(), expense);
                    meetExpensePopupAdapter.setData(meetExpenses);
                } else {
                    OEDataRow expense = createNewExpense();
                    meetExpenses.add(meetExpenses.size(), expense);
                    meetExpensePopupAdapter.setData(meetExpenses);
                }
            }
        });
        Button okButton = (Button) popupView.findViewById(R.id.okNumButton);
        okButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    ShowAlertDialog(mContext, "Confirm Add expeses?", "Are you sure you want to confirm these expenses?",
                            "YES", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    try {
                                        JSONArray expenseJSON = new JSONArray();
                                        for (OEDataRow expense : meetExpenses) {
                                            // Only lines with an amount above 0 are saved, so
                                            // blank or zero lines added through "add more" are
                                            // dropped.
                                            if (expense.hasField("amount") && expense.getDouble("amount") > 0) {
                                                JSONObject expenseObject = new JSONObject();
                                                expenseObject.put("type", expense.getString("type"));
                                                expenseObject.put("amount", expense.getDouble("amount"));
                                                // A line marked reimbursible must also carry
                                                // companyShare, since both are read together.
                                                if (expense.hasField("reimbursible")) {
                                                    expenseObject.put("reimbursible", expense.getBoolean("reimbursible"));
                                                    expenseObject.put("companyShare", expense.getDouble("companyShare"));
                                                }
                                                expenseJSON.put(expenseObject);
                                            }
                                        }
                                        // expense_json is set on the in-memory meet row and in the
                                        // meet table, then uploaded in the background before the
                                        // fragment reloads.
                                        meetRow.put("expense_json", expenseJSON);
                                        OEValues values = new OEValues();
                                        values.put("expense_json", expenseJSON);
                                        MeetsDB mdb = new MeetsDB(mContext);
                                        mdb.update(values, meetID);
                                        sweetAlertDialog.dismiss();
                                        PerformAsyncTask(mContext, "Updating Meet..", new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                MeetsDB.PerformUpload(mContext);
                                                return null;
                                            }
                                        }, new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                LoadData();
                                                return null;
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, "NO", new SweetAlertDialog.OnSweetClickListener() {
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                }
                            }
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Enter valid quantity", Toast.LENGTH_LONG).show();
                }
                // The popup closes as soon as the confirm dialog is shown, whatever the answer.
                // The dialog works from the meetExpenses field, so the entered lines remain
                // available to it.
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        Button cancelButton = (Button) popupView.findViewById(R.id.cancelNumButton);
        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        popupWindow.setFocusable(true);
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }




}

/*
 * Decides when to ask the signed-in user for an app rating and shows the rating popup.
 * ShowRatingPopup checks the local user_rating table first and pulls this user's ratings from the
 * server only when nothing matched. It then checks again before calling showfeedbckpopup. The
 * popup saves the chosen rating locally, pushes unsent rows to the server and clears the screen
 * dimming it set. When logout is true, skipping the popup, saving a rating or pressing No each
 * lead to a logout confirmation dialog that runs DoLogout on confirm.
 */
package com.renroza.salesdiary.userrating;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.util.PreferenceManager;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.ODomain;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.concurrent.Callable;

public class UserRatingPopup {


    /**
     * Any exception while opening the table or querying is printed and swallowed, so in that case
     * neither the popup nor the logout dialog appears.
     */
    public static void ShowRatingPopup(final Context mContext, final boolean logout) {
        try {
            UserRatingDB userRatingDB = new UserRatingDB(mContext);
            // AND binds before OR in SQLite, so this matches this user's 5-star rows or any row
            // whose create_date day, compared as text, is later than OEDate.getDayBefore(90); any
            // match means no prompt is needed.
            if (userRatingDB.selectRaw("user_id = " + OEUser.current(mContext).getUserId() + " and rating = 5 or strftime('%Y-%m-%d',create_date) > '" + OEDate.getDayBefore(90) + "'").size() == 0) {
                // Nothing matched locally, so the first Callable fetches this user's server rows
                // and the second repeats the check before deciding.
                BaseFragment.PerformAsyncTask(mContext, "Syncing User Rating . . .", new Callable<String>() {
                    @Override
                    public String call() {
                        try {
                            OEHelper oe = new UserRatingDB(mContext).getOEInstance();
                            ODomain domain = new ODomain();
                            domain.add("user_id", "=", OEUser.current(mContext).getUserId());
                            oe.PullFromServer(domain);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        UserRatingDB userRatingDB = new UserRatingDB(mContext);
                        // Same filter as the first check, now also seeing rows the pull stored;
                        // still no match means the popup is shown.
                        if (userRatingDB.selectRaw("user_id = " + OEUser.current(mContext).getUserId() + " and rating = 5 or strftime('%Y-%m-%d',create_date) > '" + OEDate.getDayBefore(90) + "'").size() == 0) {
                            showfeedbckpopup(mContext, logout);
                        } else {
                            // A recent or 5-star rating exists, so the popup is skipped and only
                            // the logout confirmation is shown when logout was requested.
                            if (logout) {
                                BaseFragment.ShowCancellableAlertDialog(mContext, "LOGOUT", "Are you sure you want to logout?", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new AppScope(mContext).main().new DoLogout(mContext).execute();

                                    }
                                });
                            }
                        }
                        return null;
                    }
                });

            } else {
                // Local data already suppresses the prompt, so no server pull happens and a logout
                // goes straight to confirmation.
                if (logout) {
                    BaseFragment.ShowCancellableAlertDialog(mContext, "LOGOUT", "Are you sure you want to logout?", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new AppScope(mContext).main().new DoLogout(mContext).execute();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and shows a centered, focusable popup over a dimmed main frame. Every handler here
     * reaches AppScope(mContext).main() for its mainframe, so mContext must be one for which that
     * call works.
     */
    public static void showfeedbckpopup(final Context mContext, final boolean logout) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.user_rating_popup, null);

        Button btnYes = (Button) popupView.findViewById(R.id.btn_yes);
        Button btnNo = (Button) popupView.findViewById(R.id.btn_no);
        final EditText comment = (EditText) popupView.findViewById(R.id.edt_comment);
        final RatingBar rating = (RatingBar) popupView.findViewById(R.id.ratingBar);

        // Whole-star steps keep getRating() at integral values, so the zero check and the int cast
        // below see exact star counts.
        rating.setStepSize(1);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        btnYes.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                // Zero stars means nothing was chosen; an alert asks for a rating and the popup
                // stays open.
                if (rating.getRating() == 0) {
                    new SweetAlertDialog(mContext, 3)
                            .setTitleText("Oops!")
                            .setContentText("Please give rating")
                            .setConfirmText("OK")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                }

                            }).show();

                } else {
                    // The cast truncates the float, e.g. 4.0 becomes 4.
                    int rate = (int) rating.getRating();
                    final UserRatingDB userRatingDB = new UserRatingDB(mContext);
                    OEValues values = new OEValues();
                    values.put("user_id", OEUser.current(mContext).getUserId());
                    values.put("rating", rate);
                    // Only ratings under 5 keep the typed comment; a 5-star rating stores no
                    // comment and opens the app's store page instead.
                    if (rate < 5) {
                        values.put("comment", comment.getText().toString());
                    } else {
                        Context context = mContext;
                        String packageName = context.getPackageName();
                        try {
                            // The market: scheme needs a store app; when none handles it,
                            // ActivityNotFoundException sends the same package id to the web URL.
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException anfe) {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                    // The row is saved locally before any upload, so it exists on the device even
                    // if the push below fails.
                    userRatingDB.create(values);
                    new PreferenceManager(mContext).setRatingDate();

                    // The push sends whatever SelectForUpload returns. The popup is dismissed only
                    // in the second Callable, not when Yes is pressed.
                    BaseFragment.PerformBackGroundTask(mContext, "Syncing Rating . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            OEHelper oe = userRatingDB.getOEInstance();
                            oe.PushToServer(userRatingDB.SelectForUpload());
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() {
                            // Resets the dimming set before the popup was shown, then closes the
                            // popup and offers logout if requested.
                            new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                            popupWindow.dismiss();
                            if (logout) {
                                BaseFragment.ShowCancellableAlertDialog(mContext, "LOGOUT", "Are you sure you want to logout?", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new AppScope(mContext).main().new DoLogout(mContext).execute();
                                    }
                                });
                            }
                            return null;
                        }
                    });

                }
            }
        });

        // Shows the comment box only below 5 stars, in step with the save rule that stores a
        // comment only for those ratings.
        rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                if (ratingBar.getRating() < 5) {
                    comment.setVisibility(View.VISIBLE);
                } else {
                    comment.setVisibility(View.GONE);
                }
            }
        });

        // Declining stores nothing, so a later ShowRatingPopup call runs the same checks and may
        // prompt again.
        btnNo.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
                if (logout) {
                    BaseFragment.ShowCancellableAlertDialog(mContext, "LOGOUT", "Are you sure you want to logout?", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new AppScope(mContext).main().new DoLogout(mContext).execute();
                        }
                    });
                }
            }
        });


        // Also clears the dim when the popup closes without a button press, such as by the back
        // key once the window is focusable.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        popupWindow.setFocusable(true);

        // Alpha 220 of 255 darkens the main frame's foreground behind the popup; the handlers
        // above reset it to 0.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
    }
}

/*
 * showAlertDialog builds a one-button dialog; showLogoutDialog asks for confirmation and on OK
 * runs LogoutTask, which shows progress, sends the Logout request off the main thread, then
 * dismisses progress, clears the stored session and finishes the activity.
 */
package com.ralnedex.vms.i_neighbour.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.loopj.android.http.RequestParams;
import com.ralnedex.vms.i_neighbour.R;

/**
 * Dialogs with a title: a message (with an information or problem icon when status is given) and
 * the logout confirmation of the drawer's Logout entry.
 */
public class AlertDialogManager {

    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // status is a Boolean so that null can leave the icon out; it is unboxed only after this
        // check.
        if (status != null) {
            builder.setIcon(status ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);
        }
        builder.show();
    }

    /** Asks to confirm, then ends the session on the server (action Logout) and on the device. */
    public void showLogoutDialog(final Activity activity, final String token) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.logout_title)
                .setMessage(R.string.logout_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK starts the task; Cancel has no listener and just closes the
                        // dialog.
                        new LogoutTask(activity, token).execute();
                    }
                })
                .show();
    }

    /**
     * Static, so it keeps no reference to the manager; it holds the activity until the request
     * returns.
     */
    private static class LogoutTask extends AsyncTask<Void, Void, Void> {

        private final Activity activity;
        private final String token;

        LogoutTask(Activity activity, String token) {
            this.activity = activity;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            CommonUtilities.showProgress(activity, activity.getString(R.string.logout_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            RequestParams parameters = new RequestParams();
            parameters.put("sAction", "Logout");
            parameters.put("sToken", token);
            // The answer of invokeWS is not read, so onPostExecute logs out locally whatever the
            // server replies.
            new WebService().invokeWS(parameters);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The progress dialog goes before finish, so it is not left on the window of a
            // finishing activity.
            CommonUtilities.dismissProgress();
            new SessionManager(activity.getApplicationContext()).logoutUser();
            activity.finish();
        }
    }
}

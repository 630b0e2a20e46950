package com.cymevik.postr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

/**
 * The app's dialogs, each a plain AlertDialog, by number:
 * 1 no data connection, the message stays queued; 2 the message is empty; 3 no account is
 * selected; 5 no data connection; 7 remove the photo; 8 reset the message; 9 replace the draft
 * with shared content.
 */
public class DialogHelper {

    /**
     * title and message are not used; every text comes from a string resource.
     */
    public static void showDialog(int dialogId, final Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        switch (dialogId) {
            case 7:
                builder.setMessage(R.string.dialog_7)
                        .setPositiveButton(R.string.global_yes, (dialog, which) -> MessageFragment.instance.removePhoto())
                        .setNegativeButton(R.string.global_no, null);
                break;
            case 8:
                builder.setMessage(R.string.dialog_8)
                        .setPositiveButton(R.string.global_yes, (dialog, which) -> MessageFragment.instance.resetMessage())
                        .setNegativeButton(R.string.global_no, null);
                break;
            case 9:
                // No keeps the draft and drops the share, so that it doesn't ask again.
                builder.setMessage(R.string.dialog_9)
                        .setPositiveButton(R.string.global_yes, (dialog, which) -> MessageFragment.instance.loadSharedContent())
                        .setNegativeButton(R.string.global_no, (dialog, which) ->
                                activity.setIntent(new Intent(activity.getApplicationContext(), MainActivity.class)));
                break;
            default:
                // A new id needs a string named dialog_<id>; for example, 5 reads
                // R.string.dialog_5.
                builder.setMessage(activity.getResources().getIdentifier("dialog_" + dialogId, "string", activity.getPackageName()))
                        .setPositiveButton(R.string.global_ok, null);
                break;
        }
        builder.show();
    }
}

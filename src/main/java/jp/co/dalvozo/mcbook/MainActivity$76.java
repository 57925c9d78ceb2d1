package jp.co.dalvozo.mcbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Shows the licensing alert. Every choice except Retry finishes the activity.
 */
final class MainActivity$76 implements Runnable {
    final MainActivity this$0;
    final int val$errorCode;

    MainActivity$76(MainActivity mainActivity, int i) {
        this.this$0 = mainActivity;
        this.val$errorCode = i;
    }

    @Override
    public final void run() {
        DialogInterface.OnClickListener onClickListener;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.this$0.dialogContext);
        int i;
        // Only error code 291 offers Retry, which re-runs the loader with the pending callback.
        // Any other code offers the store page instead.
        if (this.val$errorCode == 291) {
            builder.setMessage(R.string.mor_alert_message_unlicensed_retry);
            i = R.string.mor_button_retry;
            onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    MainActivity$76.this.this$0.loader.retry(MainActivity$76.this.this$0.pendingCallback);
                }
            };
        } else {
            builder.setMessage(R.string.mor_alert_message_unlicensed);
            i = R.string.mor_button_go_to_store;
            onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    // Opens the store listing for this app's own package, then finishes the
                    // activity.
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + MainActivity$76.this.this$0.getPackageName()));
                    MainActivity$76.this.this$0.startActivity(intent);
                    MainActivity$76.this.this$0.finish();
                }
            };
        }
        builder.setPositiveButton(i, onClickListener);
        builder.setNegativeButton(R.string.mor_button_quit, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                MainActivity$76.this.this$0.finish();
            }
        });
        // Back-button cancel also quits, so the dialog cannot be closed without leaving or
        // retrying.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                MainActivity$76.this.this$0.finish();
            }
        });
        AlertDialog create = builder.create();
        // Outside touches are ignored for the same reason.
        create.setCanceledOnTouchOutside(false);
        create.show();
    }
}

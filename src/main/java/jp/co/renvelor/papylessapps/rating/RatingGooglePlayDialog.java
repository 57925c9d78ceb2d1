/*
 * Shows a non-cancellable prompt that invites the user to rate the app on Google Play. When a
 * setting is supplied, either button stamps the time and the choice into it, saves it and starts
 * AppRatingIntentService, and the positive button then opens the store page. Without a setting,
 * the same layout and buttons appear, but nothing is recorded. In that case the positive button
 * only opens the store page and the negative one just closes the prompt. Stopping the fragment
 * finishes its host activity.
 */
package jp.co.renvelor.papylessapps.rating;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import app.game.rentaapps.R;

public class RatingGooglePlayDialog extends DialogFragment {
    private static final String TAG = RatingGooglePlayDialog.class.getSimpleName();

    /**
     * ダイアログにビューを表示するFragmentを生成する
     *
     * @return 生成したインスタンス
     */
    public static RatingGooglePlayDialog newInstance() {
        // The setting is not passed here, so setRatingSetting must be called before the dialog is
        // created, or the recording branch is skipped.
        return new RatingGooglePlayDialog();
    }

    // 設定用
    PapyAppRatingSetting rating_setting = null;

    /**
     * The handlers write into this instance and save it, so later reads of the same object see the
     * result.
     */
    public void setRatingSetting(PapyAppRatingSetting _setting) {
        this.rating_setting = _setting;
    }

    /**
     * このメソッドを実装しておくと<br>
     * 回転後も自動的に表示していたダイアログを復活してくれる
     */
    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        // アラートダイアログを生成
        if (this.rating_setting != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

            // レイアウトファイルからビューを生成する
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View alertView = inflater.inflate(R.layout.dialog_rating_google_play, null);

            dialog.setView(alertView);

            dialog.setPositiveButton("GooglePlayへ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Unlike the feedback form, both buttons here stamp a date along with the
                    // choice.
                    rating_setting.setResultGoogleplayDate(System.currentTimeMillis());
                    rating_setting.setResultGoogleplayButton("yes");
                    PapyAppRatingSettingManager.saveRatingSetting(getActivity(), rating_setting);
                    // The result is saved and sent before the store page is opened, so it is
                    // recorded whatever happens after the view intent starts.
                    sendGooglePlayResult(getActivity());

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=app.game.rentaapps&hl=ja"));
                    // The store page opens as an ACTION_VIEW intent, so whichever app handles it
                    // takes over from this dialog.
                    startActivity(intent);
                }
            });
            dialog.setNegativeButton("やめておく", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    rating_setting.setResultGoogleplayDate(System.currentTimeMillis());
                    // "no" is stored with the time, so a decline is recorded just as an acceptance
                    // is.
                    rating_setting.setResultGoogleplayButton("no");
                    PapyAppRatingSettingManager.saveRatingSetting(getActivity(), rating_setting);
                    sendGooglePlayResult(getActivity());
                }
            });

            // 横回転、キー操作による強制ダイアログキャンセルを許可しない
            dialog.setCancelable(false);
            // Back and search are consumed by returning true, so only the two buttons can close
            // the prompt.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // Outside touches are disabled on the built AlertDialog itself, after the builder's
            // settings are applied.
            AlertDialog alert = dialog.create();

            // 警告ダイアログ領域外タッチは許可しない
            alert.setCanceledOnTouchOutside(false);
            return alert;
        } else {
            // With no setting, the prompt still offers the store, but nothing is saved or sent to
            // the service.
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

            // レイアウトファイルからビューを生成する
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View alertView = inflater.inflate(R.layout.dialog_rating_google_play, null);

            dialog.setView(alertView);

            dialog.setPositiveButton("GooglePlayへ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=app.game.rentaapps&hl=ja"));
                    startActivity(intent);
                }
            });
            dialog.setNegativeButton("やめておく", new DialogInterface.OnClickListener() {
                // The handler is empty, but the dialog still closes on click.
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            // 横回転、キー操作による強制ダイアログキャンセルを許可しない
            dialog.setCancelable(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            AlertDialog alert = dialog.create();

            // 警告ダイアログ領域外タッチは許可しない
            alert.setCanceledOnTouchOutside(false);
            return alert;
        }
    }


    /**
     * アクティビティを終了する
     */
    public void onStop() {
        super.onStop();
        // Stopping the fragment closes the host activity, so the prompt never stays behind after
        // the user leaves it or goes to the store.
        getActivity().finish();
    }

    /**
     * intent_type TYPE_SEND_STORE_DIALOG marks a store-dialog result, while the feedback dialog
     * sends TYPE_SEND_FEEDBACK. Only the type is passed, so the setting is saved first.
     */
    public static void sendGooglePlayResult(Context context) {
        Log.d(TAG, "sendGooglePlayResult:");
        Intent intent = new Intent(context, AppRatingIntentService.class);
        intent.putExtra("intent_type", AppRatingIntentService.TYPE_SEND_STORE_DIALOG);
        context.startService(intent);
    }
}

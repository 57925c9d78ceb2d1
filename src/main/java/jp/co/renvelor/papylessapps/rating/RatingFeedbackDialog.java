/*
 * Shows a non-cancellable feedback form built from a PapyAppRatingSetting, and falls back to
 * built-in Japanese labels wherever a setting text is empty. Each of the three buttons records the
 * choice in the setting, saves it through PapyAppRatingSettingManager and then starts
 * AppRatingIntentService. The typed text reaches the setting through the static edit_text field,
 * which getFeedbackText reads with line breaks removed. setRatingSetting must be called before the
 * dialog is created. Without a setting, an error dialog is shown instead, and stopping the
 * fragment finishes its host activity.
 */
package jp.co.renvelor.papylessapps.rating;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.game.rentaapps.R;

import jp.co.renvelor.papylessapps.common.PapyAppLogManager;

public class RatingFeedbackDialog extends DialogFragment {
    private static final String TAG = RatingFeedbackDialog.class.getSimpleName();

    /**
     * Static, so it holds the text field of the most recently built feedback form, and
     * getFeedbackText can read it without an instance. It stays null until a form has been built
     * with a setting, and is cleared again when that form's view is destroyed.
     */
    static EditText edit_text = null;

    /**
     * ダイアログにビューを表示するFragmentを生成する
     *
     * @return 生成したインスタンス
     */
    public static RatingFeedbackDialog newInstance() {
        // Nothing is stored at creation, so the caller supplies the setting through
        // setRatingSetting before the dialog is shown.
        return new RatingFeedbackDialog();
    }

    // 設定用
    PapyAppRatingSetting rating_setting = null;

    /**
     * The button handlers write their results into this same object, so the caller's setting
     * instance is the one that gets saved.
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

        // A null setting selects the error dialog below, which records and sends nothing.
        if (this.rating_setting != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

            // レイアウトファイルからビューを生成する
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View alertView = inflater.inflate(R.layout.dialog_rating_feedback, null);

            String feedback_placeholder = "（ご意見・ご要望）";
            // The setting's text is used only when it is non-empty. For example, an empty title
            // keeps 「ご意見・ご要望」. length() is called directly on each getter's result, so each getter
            // must return a non-null string.
            if (rating_setting.getFeedbackPlaceHolder().length() > 0) {
                feedback_placeholder = rating_setting.getFeedbackPlaceHolder();
            }

            String feedback_title = "ご意見・ご要望";
            if (rating_setting.getFeedbackTitle().length() > 0) {
                feedback_title = rating_setting.getFeedbackTitle();
            }

            String feedback_message = "このアプリに対するご意見・ご要望をお聞かせください";
            if (rating_setting.getFeedbackMessage().length() > 0) {
                feedback_message = rating_setting.getFeedbackMessage();
            }

            String feedback_yes_button = "送信";
            if (rating_setting.getFeedbackYesButton().length() > 0) {
                feedback_yes_button = rating_setting.getFeedbackYesButton();
            }

            String feedback_skip_button = "今はしない";
            if (rating_setting.getFeedbackSkipButton().length() > 0) {
                feedback_skip_button = rating_setting.getFeedbackSkipButton();
            }

            String feedback_no_button = "閉じる";
            if (rating_setting.getFeedbackNoButton().length() > 0) {
                feedback_no_button = rating_setting.getFeedbackNoButton();
            }

            // This writes the static field, so getFeedbackText reads this form's text, and a form
            // built later replaces it.
            this.edit_text = ((EditText)alertView.findViewById(R.id.daialog_rating_feedback_EditText));
            this.edit_text.setHeight(100);
            this.edit_text.setHint(feedback_placeholder);

            dialog.setView(alertView);

            dialog.setTitle(feedback_title);
            dialog.setMessage(feedback_message + "(200文字以内)");

            dialog.setPositiveButton(feedback_yes_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String message = "ありがとうございました。";
                    Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
                    toast.setGravity(8, 0, 0);
                    toast.show();

                    // Only the send button stamps a date and stores text. Skip and close record
                    // just the button name.
                    rating_setting.setResultFeedbackDate(System.currentTimeMillis());
                    rating_setting.setResultFeedbackButton("yes");
                    // This is read while the form's view still exists, before onDestroyView clears
                    // the static field.
                    rating_setting.setResultFeedbackText(getFeedbackText());
                    // The setting is saved before the service starts, because the intent carries
                    // only a type.
                    PapyAppRatingSettingManager.saveRatingSetting(getActivity(), rating_setting);
                    // The yes and no buttons add to a log count, while skip does not.
                    PapyAppLogManager.addCountPapyLog(getActivity(), "feedback_select_yes_count");
                    sendFeedbackResult(getActivity());
                }
            });
            dialog.setNeutralButton(feedback_skip_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String message = "ありがとうございました。";
                    Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
                    toast.setGravity(8, 0, 0);
                    toast.show();
                    // The date and text are left as they were, and no count is logged for this
                    // choice.
                    rating_setting.setResultFeedbackButton("skip");
                    PapyAppRatingSettingManager.saveRatingSetting(getActivity(), rating_setting);
                    sendFeedbackResult(getActivity());
                }
            });
            dialog.setNegativeButton(feedback_no_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String message = "ありがとうございました。";
                    Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
                    toast.setGravity(8, 0, 0);
                    toast.show();
                    rating_setting.setResultFeedbackButton("no");
                    PapyAppRatingSettingManager.saveRatingSetting(getActivity(), rating_setting);
                    PapyAppLogManager.addCountPapyLog(getActivity(), "feedback_select_no_count");
                    sendFeedbackResult(getActivity());
                }
            });

            // 横回転、キー操作による強制ダイアログキャンセルを許可しない
            dialog.setCancelable(false);
            // Back and search are consumed by returning true, so they cannot close the form, and
            // every other key is passed on.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // Outside touches are disabled on the built AlertDialog, because the builder does not
            // set that.
            AlertDialog alert = dialog.create();

            // 警告ダイアログ領域外タッチは許可しない
            alert.setCanceledOnTouchOutside(false);
            return alert;
        } else {
            // The error dialog is not marked non-cancellable, but back, search and outside touches
            // are still blocked.
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle("問題が発生しました");
            dialog.setMessage("ご意見の受付中に、問題が発生しました。\n");
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String message = "ありがとうございました。";
                    Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
                    toast.setGravity(8, 0, 0);
                    toast.show();
                }
            });
            // キー操作による強制ダイアログキャンセルを許可しない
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


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the static field stops getFeedbackText from reading a destroyed view; after
        // this it returns "".
        RatingFeedbackDialog.edit_text = null;
    }

    /**
     * アクティビティを終了する
     */
    public void onStop() {
        super.onStop();
        // The host activity finishes whenever this fragment stops, including when the app goes to
        // the background.
        getActivity().finish();
    }

    /**
     * The intent carries only intent_type TYPE_SEND_FEEDBACK, not the chosen values, and every
     * caller saves the setting before calling this.
     */
    public static void sendFeedbackResult(Context context) {
        Log.d(TAG, "sendFeedbackResult:");
        Intent intent = new Intent(context, AppRatingIntentService.class);
        intent.putExtra("intent_type", AppRatingIntentService.TYPE_SEND_FEEDBACK);
        context.startService(intent);
    }

    /**
     * Returns "" when no form is alive. Otherwise every CR and LF is removed, so "ab\r\ncd\ne"
     * becomes "abcde".
     */
    public static String getFeedbackText() {

        String result = "";
        if (RatingFeedbackDialog.edit_text != null) {
            String temp = RatingFeedbackDialog.edit_text.getText().toString();
            temp = temp.replaceAll("\r\n","");
            temp = temp.replaceAll("\n","");
            temp = temp.replaceAll("\r","");
            result = temp;
        }

        return result;
    }
}

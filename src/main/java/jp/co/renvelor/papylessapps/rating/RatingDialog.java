/*
 * Builds the star-rating prompt from a PapyAppRatingSetting: an inflated layout holding a
 * RatingBar, plus the title, message and three button labels taken from the setting. The bar's
 * value is kept in the static app_rating and also drives the positive button, which onStart
 * disables and which is enabled again only for ratings of 1 or more. Each exit handler writes its
 * result into the setting, saves it through PapyAppRatingSettingManager, updates counters and
 * last-choice entries through PapyAppLogManager, then calls sendRatingResult.
 */
package jp.co.renvelor.papylessapps.rating;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Toast;

import app.game.rentaapps.R;

import jp.co.renvelor.papylessapps.common.PapyAppLogManager;

/**
 * Non-cancelable dialog asking for a star rating. Every exit (yes, no, skip, Back or Search key)
 * records the choice in the setting file and the app log, then starts the result service.
 * The caller passes the setting with setRatingSetting; a dialog recreated by the system (for
 * example on rotation) has none, so onCreateDialog reads it again from the setting file.
 */
public class RatingDialog extends DialogFragment {

    private final static String TAG = RatingDialog.class.getSimpleName();

    /**
     * Static, so all RatingDialog instances share it; onCreateDialog resets it to 0 and the yes
     * handler stores it as the result star.
     */
    private static float app_rating = 0;

    /**
     * Set by setRatingSetting before the dialog is shown; if it is still null at creation it is
     * loaded from the setting file, and the button handlers write their results into this same
     * object.
     */
    PapyAppRatingSetting rating_setting = null;

    /**
     * Kept so setButtonEnable can reach the buttons once the dialog exists; it stays null until
     * onCreateDialog runs, and setButtonEnable allows for that.
     */
    private AlertDialog alert_dialog;

    public RatingDialog() {}

    public static RatingDialog newInstance() {
        return new RatingDialog();
    }

    public void setRatingSetting(PapyAppRatingSetting rating_setting) {
        this.rating_setting = rating_setting;
    }


    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState){

        // Starting from 0 keeps a value left by an earlier dialog from being saved as the star.
        app_rating = 0;
        if (rating_setting == null) rating_setting = PapyAppRatingSettingManager.readRatingSettingFile(getActivity());

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // レイアウトを指定
        final LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content_view = inflater.inflate(R.layout.dialog_rating, null);

        final RatingBar ratingBar = (RatingBar)content_view.findViewById(R.id.daialog_rating_RatingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                // Any rating below 1, such as 0 or 0.5, disables the yes button, so yes can be
                // pressed only after at least one star is chosen.
                app_rating = rating;
                if(rating < 1){
                    setButtonEnable(DialogInterface.BUTTON_POSITIVE, false);
                } else {
                    setButtonEnable(DialogInterface.BUTTON_POSITIVE, true);
                }

            }
        });

        builder.setView(content_view);

        // タイトルとメッセージ
        if (rating_setting.getRatingTitle().length() > 1) builder.setTitle(rating_setting.getRatingTitle());
        builder.setMessage(rating_setting.getRatingMessage());


        //YESボタン
        builder.setPositiveButton(rating_setting.getRatingYesButton(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The thank-you toast appears only for exactly 3 stars; other ratings are saved
                // without it.
                if (app_rating == 3) {
                    Toast toast = Toast.makeText(getActivity(),"ありがとうございました。", Toast.LENGTH_SHORT);
                    toast.setGravity(8, 0, 0);
                    toast.show();
                }
                rating_setting.setResultRatingButton("yes");
                // Only the yes path stores a star; the no, skip and key paths keep whatever star
                // the setting already held.
                rating_setting.setResultRatingStar(app_rating);
                PapyAppRatingSettingManager.saveRatingSetting(getActivity(), rating_setting);
                // The log keeps a counter for each button plus the last button and its time in
                // milliseconds as a string; the no, skip and key paths write the same entries with
                // their own button name.
                PapyAppLogManager.addCountPapyLog(getActivity(), "review_select_yes_count");
                PapyAppLogManager.updatePapyLog(getActivity(), "String", "last_review_btn", "yes");
                long now_time = System.currentTimeMillis();
                PapyAppLogManager.updatePapyLog(getActivity(), "String", "last_review_date", String.valueOf(now_time));
                sendRatingResult(getActivity());
            }
        });


        //NOボタン
        builder.setNegativeButton(rating_setting.getRatingNoButton(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                rating_setting.setResultRatingButton("no");
                PapyAppRatingSettingManager.saveRatingSetting(getActivity(), rating_setting);
                PapyAppLogManager.addCountPapyLog(getActivity(), "review_select_no_count");
                PapyAppLogManager.updatePapyLog(getActivity(), "String", "last_review_btn", "no");
                long now_time = System.currentTimeMillis();
                PapyAppLogManager.updatePapyLog(getActivity(), "String", "last_review_date", String.valueOf(now_time));
                sendRatingResult(getActivity());
            }
        });

        //Skipボタン
        builder.setNeutralButton(rating_setting.getRatingSkipButton(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rating_setting.setResultRatingButton("skip");
                PapyAppRatingSettingManager.saveRatingSetting(getActivity(), rating_setting);
                PapyAppLogManager.addCountPapyLog(getActivity(), "review_select_skip_count");
                PapyAppLogManager.updatePapyLog(getActivity(), "String", "last_review_btn", "skip");
                long now_time = System.currentTimeMillis();
                PapyAppLogManager.updatePapyLog(getActivity(), "String", "last_review_date", String.valueOf(now_time));
                sendRatingResult(getActivity());
            }
        });


        //キャンセル無効化
        builder.setCancelable(false);

        // Back and Search are recorded as "no" once, on key up, and then close the dialog.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode) {
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    rating_setting.setResultRatingButton("no");
                    PapyAppRatingSettingManager.saveRatingSetting(getActivity(), rating_setting);
                    PapyAppLogManager.addCountPapyLog(getActivity(), "review_select_no_count");
                    PapyAppLogManager.updatePapyLog(getActivity(), "String", "last_review_btn", "no");
                    long now_time = System.currentTimeMillis();
                    PapyAppLogManager.updatePapyLog(getActivity(), "String", "last_review_date", String.valueOf(now_time));
                    sendRatingResult(getActivity());
                    // A button click closes an AlertDialog by itself, but a key handled here does
                    // not, so the fragment is dismissed explicitly.
                    RatingDialog.this.dismiss();
                    return true;
                }
                // Any other key is left to the dialog's default handling.
                return false;
            }
        });


        // The window is adjusted after create() and before the fragment shows the dialog.
        alert_dialog = builder.create();

        //ダイアログ周辺の加工
        Window window = alert_dialog.getWindow();
        //タイトル
        window.requestFeature(Window.FEATURE_NO_TITLE);
        //ウィンドウフラグの設定
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //背景を透明に
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Together with setCancelable(false), this means only the three buttons and the Back or
        // Search key close the dialog.
        alert_dialog.setCanceledOnTouchOutside(false);

        return alert_dialog;
    }


    @Override
    public void onStart() {
        super.onStart();

        //positive button は最初はEnableをfalseにする
        setButtonEnable(DialogInterface.BUTTON_POSITIVE, false);

    }


    private void setButtonEnable(int which, boolean enable) {
        // Calls made before the dialog is showing are ignored, since its buttons are created only
        // when it is shown.
        if (alert_dialog != null && alert_dialog.isShowing()) {
            Button btn = alert_dialog.getButton(which);
            btn.setEnabled(enable);
        }
    }


    /**
     * TYPE_SEND_RATING marks sending the result, as distinct from the setting request
     * (TYPE_GET_SETTING) handled by the same service.
     */
    public static void sendRatingResult(final Context context) {
        Log.d(TAG, "sendRatingResult:");
        Intent serviceIntent = new Intent(context, AppRatingIntentService.class);
        serviceIntent.putExtra("intent_type", AppRatingIntentService.TYPE_SEND_RATING);
        // startService returns at once and the intent carries only intent_type; each caller in
        // this class saves the setting before calling.
        context.startService(serviceIntent);
    }

}

/*
 * Hosts the store rating dialog. On a fresh start it reads the saved rating settings, hands them
 * to a new dialog and shows it under this class's tag.
 */
package jp.co.renvelor.papylessapps.rating;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * RatingGooglePlayDialog を表示するだけのActivity。
 * ダイアログが閉じると（onStop）このActivityも終了する。
 */
public class AppRatingGooglePlayDialogActivity extends FragmentActivity {
    private static final String TAG = AppRatingGooglePlayDialogActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is recreated, the fragment manager restores the dialog itself, so
        // creating one here as well would show it twice.
        if (savedInstanceState == null) {
            RatingGooglePlayDialog dialog = RatingGooglePlayDialog.newInstance();
            dialog.setRatingSetting(PapyAppRatingSettingManager.readRatingSettingFile(getApplicationContext()));
            dialog.show(getSupportFragmentManager(), TAG);
        }
    }
}

/*
 * Shows a title-less screen with a back button and a cache-clear button. Both buttons share one
 * listener class that dispatches on the clicked view id. The clear button opens an OK/Cancel
 * confirmation. Only OK reaches clear_cache, which calls PapyDataManager.forceDLEnd with the
 * application context and then shows a centred short toast.
 */
package jp.co.renvelor.papylessapps.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import app.game.rentaapps.R;

import jp.co.renvelor.papylessapps.data.PapyDataManager;

/**
 * "キャッシュクリア"画面Activity
 */
public class ClearCacheActivity extends Activity {

    /**
     * 画面の初期設定をする
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //タイトルバー非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content view must be set before setListener runs, since its findViewById calls look
        // up views in this layout.
        setContentView(R.layout.activity_clear_cache);

        setListener();
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * 画面ボタンのリスナを登録する
     */
    private void setListener() {

        Button back_button = (Button) findViewById(R.id.CCache_back_button);
        back_button.setOnClickListener(new SettingButtonClickListener());

        Button clear_button = (Button) findViewById(R.id.CCache_Button_clear_cache);
        // The listener instances hold no state; each one only switches on the id of the view that
        // was clicked.
        clear_button.setOnClickListener(new SettingButtonClickListener());

    }

    /**
     * "キャッシュクリア"ボタンを押した時の確認ダイアログを表示する
     */
    private void show_clear_cache_dialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        //アラートダイアログのタイトルを設定します
        alertDialog.setTitle("DLキャッシュのクリア");
        //アラートダイアログのメッセージを設定します
        alertDialog.setMessage("DLキャッシュのクリアを行いますか？");
        //アラートダイアログのYESボタンが押されたときに呼び出される処理を登録します
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                clear_cache();
            }
        });

        // Cancel does nothing except let the dialog close. Because setCancelable(true) is also
        // set, the back key or a touch outside dismisses the dialog the same way, without clearing
        // anything.
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setCancelable(true);
        alertDialog.create().show();
    }

    //リスナクラス ボタン押下
    private class SettingButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // An id other than the two registered buttons falls through the switch and does
            // nothing.
            switch (id) {
                case R.id.CCache_back_button:
                    finish();
                    break;
                case R.id.CCache_Button_clear_cache:
                    show_clear_cache_dialog();
                    break;
            }
        }
    }

    /**
     * "キャッシュクリア"ボタンを選択した際の処理
     * ＜ここまで来たらキャッシュをクリアする＞
     */
    private void clear_cache() {

        // A new PapyDataManager is created just for this one call. The clearing itself happens
        // inside forceDLEnd, and the toast below is shown after forceDLEnd returns.
        new PapyDataManager().forceDLEnd(getApplicationContext());
        Toast toast = Toast.makeText(getApplicationContext(), "DLキャッシュをクリアしました", Toast.LENGTH_SHORT);
        // Gravity.CENTER with offsets of 0 and 0 puts the toast in the middle of the screen
        // instead of its default position near the bottom.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void setViews() {

    }

}

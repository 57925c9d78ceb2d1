/*
 * Opens a book stored in the app's private files in the MCBookViewer library and saves the
 * viewer's settings when the user comes back. onCreate reads the product id and version from the
 * intent and writes track, read-history and launch-count logs. It then looks for "<id>.epubx" and
 * falls back to "<id>.epub". It loads saved settings from the "papyViewerSetting" preferences and
 * starts the viewer with request code 100. onActivityResult reads that request's settings back
 * from the content and writes them to the same preferences, then finishes. The contentFile,
 * prd_id, shopId and contentVersion fields set in onCreate are reused there, so the two must
 * agree.
 */
package jp.co.renvelor.papylessapps.viewer.mcc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import app.game.rentaapps.R;

import java.io.File;

import jp.co.dalvozo.mcbook.MCBookViewer;
import jp.co.dalvozo.mcbook.MCBookViewerOptions;
import jp.co.dalvozo.mcbook.MCBookViewerSetting;
import jp.co.renvelor.papylessapps.common.PapyAppLogManager;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.track.TrackLogManager;

/**
 * MCCビューワーActivity
 */
public class MCCViewerActivity extends Activity {
    /** タグ */
    private static final String TAG = MCCViewerActivity.class.getSimpleName();

    /** intentパラメータキー */
    // MCCコンテンツID
    private String prd_id;
    /**
     * Intent extra key for the product id string. The content file name is built from this value,
     * so a missing extra gives names starting with "null".
     */
    public static final String MCC_VIEWER_INTENT_KEY_PRD_ID = "prd_id";
    // コンテンツパス
    String contentPath;
    // コンテンツファイル
    File contentFile;
    // コンテンツバージョン
    String contentVersion = "1.0.0";
    /**
     * Optional intent extra key; if the extra is absent, the version stays "1.0.0".
     */
    public static final String MCC_VIEWER_INTENT_KEY_VERSION = "version";
    // 店舗ID
    String shopId = "";

    /*==================================================================================================================*/
    /*  super                                                                                                           */
    /*==================================================================================================================*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //  intentパラメータ取得
        Intent intent = getIntent();
        // prd_id取得
        prd_id = intent.getStringExtra(MCC_VIEWER_INTENT_KEY_PRD_ID);
        // コンテンツバージョン
        contentVersion = intent.getStringExtra(MCC_VIEWER_INTENT_KEY_VERSION);
        // getStringExtra returns null when the extra is missing, so the field default set above
        // would otherwise be lost.
        if (null == contentVersion) {
            contentVersion = "1.0.0";
        }
        Log.d(TAG, "contentVersion=" + contentVersion);

        //  トラックログ記録
        TrackLogManager.writeTrackLog(this, TrackLogManager.TNO_FILE_OPEN_EPUBX, prd_id);
        // The async track starts after the file-open record is written, so that record is part of
        // what gets sent.
        TrackLogManager.startAsyncTrack(getApplicationContext());

        shopId = "";

        // String concatenation turns a null prd_id into "null.epubx" rather than throwing.
        String targetPath = prd_id + ".epubx";    // prd_idから作成

        // 指定したファイル名からファイルのパスを得る
        contentPath = "";
        // getFileStreamPath only resolves a path in the app's files directory; it does not create
        // the file, hence the exists check.
        contentFile = getFileStreamPath(targetPath);
        if( contentFile.exists() == true ){
            Log.d(TAG, "epub file exists");
        }
        else{
            targetPath = prd_id + ".epub";    // prd_idから作成
            contentPath = "";
            contentFile = getFileStreamPath(targetPath);
            // When neither file exists, only a toast is shown. Execution goes on and the viewer is
            // still started with the .epub path, so any failure comes back through its return
            // code.
            if( contentFile.exists() == false ) {
                Toast.makeText(this, getString(R.string.pg_mcc_viewer_no_contents), Toast.LENGTH_SHORT).show();
            }
        }

        //  閲覧履歴の追加
        PapyDataManager.addReadHistory(getApplicationContext(), "read", prd_id);
        // 起動数ログの更新
        PapyAppLogManager.addReadCountAppViewer(getApplicationContext());


        // This Uri is built from whichever candidate was chosen last, and onActivityResult
        // rebuilds the same Uri from contentFile.
        Uri contentUri = Uri.fromFile( contentFile );

        // mcbviewerの設定
        MCBookViewerSetting mcbookViewerSetting = getViewerSetting();

        // ビューワーのオプション設定
        MCBookViewerOptions viewerOptions = new MCBookViewerOptions();

        // shopId is always empty here, and onActivityResult passes the same value when it reads
        // settings back.
        viewerOptions.shopId			= shopId;				// 店舗ID
        viewerOptions.contentId			= prd_id;			// コンテンツID
        viewerOptions.contentVersion    = contentVersion;    // コンテンツバージョン
        viewerOptions.clearCacheFlg		= false;				// キャッシュをクリアするか
        viewerOptions.clearPreferenceFlg= false;                // 設定をクリアするか
        // Resume from the last page read instead of the start, with cache and stored preferences
        // kept.
        viewerOptions.continueFlg		= true;				// 前回ページから開始するか
        viewerOptions.compatibilityMode	= 0;					// 互換モード
        viewerOptions.shareEnabled		= false;				// 共有を許可するか
        viewerOptions.mcbookViewerSetting = mcbookViewerSetting;

        // ビューワーを表示（リクエストコード 100）
        long rc = MCBookViewer.showViewer(MCCViewerActivity.this, 100, contentUri, viewerOptions);
        // Only -1 and -2 get a specific message. Any other nonzero code finishes without a toast,
        // and 0 leaves this activity waiting for the viewer's result.
        if (0 != rc) {
            // showViewer()の失敗処理をおこなう。
            switch ((int) rc) {
                case -1:
                    Toast.makeText(this, getString(R.string.pg_mcc_viewer_invalid_para), Toast.LENGTH_SHORT).show();
                    break;
                case -2:
                    Toast.makeText(this, getString(R.string.pg_mcc_viewer_no_contents2), Toast.LENGTH_SHORT).show();
                    break;
            }
            // Activityを終了する
            finish();
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        Log.d(TAG, "onActivityResult");
        // ビューワーからの戻りであれば
        if( requestCode == 100){
            // The result code is formatted into a message that is only logged and never shown.
            String message = getString(R.string.pg_mcc_viewer_mcbookerr, resultCode);
            Log.d(TAG, message);

            Uri url = Uri.fromFile(contentFile);
            // ビューワー設定 獲得
            MCBookViewerSetting viewerSettingInContent = new MCBookViewerSetting();
            // The shopId, Uri, id and version must match those used to launch the viewer; rc 0
            // means viewerSettingInContent was filled.
            long rc = MCBookViewer.getViewerSettingInContent( this, shopId, url, prd_id, contentVersion, viewerSettingInContent );
            if(0 != rc) {
                Toast.makeText(MCCViewerActivity.this, getString(R.string.pg_mcc_viewer_err_get_viewer_sett, rc), Toast.LENGTH_SHORT).show();
            }
            else{
                Log.d(TAG, "bright=" + viewerSettingInContent.brightness);
                // The settings are saved so that the next getViewerSetting call starts the viewer
                // with them.
                setViewerSetting(viewerSettingInContent);
            }
            // Activityを終了する
            finish();
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        //  日毎のping送信　( 必要時のみ送信されます )
        if (TrackLogManager.writeDailyPing(getApplicationContext())) {
            TrackLogManager.startAsyncTrack(getApplicationContext());
        }
        // アプリ起動数のチェック
        PapyAppLogManager.chkTodayAppUse(getApplicationContext());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);



    }

    /**
     * Missing keys fall back to the defaults shown; on a first run, for example, characterSize is
     * 10 and brightness 0.7. showGestureGuide is always set to true, even though setViewerSetting
     * stores a value under that key.
     */
    private MCBookViewerSetting getViewerSetting() {
        MCBookViewerSetting data = new MCBookViewerSetting();
        SharedPreferences pref = getSharedPreferences("papyViewerSetting", MODE_PRIVATE);
        data.compositionDirection   = pref.getInt("compositionDirection", 1);
        data.showRuby               = pref.getBoolean("showRuby", true);
        data.autoColumns            = pref.getBoolean("autoColumns", false);
        data.noSpread               = pref.getBoolean("noSpread", false);
        data.backgroundImageNumber  = pref.getInt("backgroundImageNumber", 0);
        data.characterSize          = pref.getInt("characterSize", 10);
        data.lineFeed               = pref.getFloat("lineFeed", 1.5f);
        data.characterFeed          = pref.getFloat("characterFeed", 1.0f);
        data.showStatusbar          = pref.getBoolean("showStatusbar", false);
        data.showGestureGuide       = true;
        data.showMemoIcon           = pref.getBoolean("showMemoIcon", true);
        data.pageFeedEffectNumber   = pref.getInt("pageFeedEffectNumber", 0);
        data.searchWebSiteNumber    = pref.getInt("searchWebSiteNumber", 0);
        data.deviceRotation         = pref.getBoolean("deviceRotation", true);
        data.brightness             = pref.getFloat("brightness", 0.7f);
        return data;
    }

    /**
     * A null argument writes nothing and returns false. Otherwise all fifteen fields go under the
     * same keys that getViewerSetting reads.
     */
    private boolean setViewerSetting(MCBookViewerSetting data) {
        if (data == null) {
            return false;
        }
        SharedPreferences pref = getSharedPreferences("papyViewerSetting", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("compositionDirection", data.compositionDirection);
        edit.putBoolean("showRuby", data.showRuby);
        edit.putBoolean("autoColumns", data.autoColumns);
        edit.putBoolean("noSpread", data.noSpread);
        edit.putInt("backgroundImageNumber", data.backgroundImageNumber);
        edit.putInt("characterSize", data.characterSize);
        edit.putFloat("lineFeed", data.lineFeed);
        edit.putFloat("characterFeed", data.characterFeed);
        edit.putBoolean("showStatusbar", data.showStatusbar);
        edit.putBoolean("showGestureGuide", data.showGestureGuide);
        edit.putBoolean("showMemoIcon", data.showMemoIcon);
        edit.putInt("pageFeedEffectNumber", data.pageFeedEffectNumber);
        edit.putInt("searchWebSiteNumber", data.searchWebSiteNumber);
        edit.putBoolean("deviceRotation", data.deviceRotation);
        edit.putFloat("brightness", data.brightness);
        // commit writes to disk synchronously on the calling thread, and its success result is not
        // checked.
        edit.commit();
        return true;
    }
}

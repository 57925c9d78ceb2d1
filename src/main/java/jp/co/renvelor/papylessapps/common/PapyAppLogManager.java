/*
 * Keeps a small key=value text file of usage counters and dates in app-private storage, plus a
 * second file that lists the days the app was used. initPapyLog seeds the first file from the
 * package install time and the database's shelf and book rows. Each updater or reader first
 * creates the file if it is absent. The updaters then read all lines, rebuild the matching ones in
 * memory and write the whole text back over the file, and getAppLog parses the file into a
 * PapyAppLog object. chkTodayAppUse puts today's yyyyMMdd date at the top of the day list, newest
 * first and capped in length, and getAppUseCount relies on that order to count recent days.
 */
package jp.co.renvelor.papylessapps.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.renvelor.papylessapps.data.bookdata.BookDataManager;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;

public class PapyAppLogManager {

    private static final String TAG = PapyAppLogManager.class.getSimpleName();


    /** アプリログのキー名 */
    public static final String PLOG_COL_DATE_INSTALL = "date_install";
    public static final String PLOG_COL_DATE_LAST_USE = "date_last_use";
    public static final String PLOG_COL_DATE_SHOW_DIALOG = "show_dialog_date";
    public static final String PLOG_COL_LAUNCH_COUNT_SHOP = "launch_count_shop";
    public static final String PLOG_COL_LAUNCH_COUNT_BOOKSHELF = "launch_count_bookshelf";

    public static final String PLOG_COL_LAUNCH_COUNT_FREE = "launch_count_free";
    public static final String PLOG_COL_LAUNCH_COUNT_SETTING = "launch_count_setting";
    public static final String PLOG_COL_LAUNCH_COUNT_IMAGE_VIEWER = "launch_count_app_image_viewer";
    public static final String PLOG_COL_LAUNCH_COUNT_EPUB_VIEWER = "launch_count_app_epub_viewer";
    public static final String PLOG_COL_LAUNCH_COUNT_TODAY_IMAGE_VIEWER = "launch_count_today_app_image_viewer";
    public static final String PLOG_COL_LAUNCH_COUNT_TODAY_EPUB_VIEWER = "launch_count_today_app_epub_viewer";

    public static final String PLOG_COL_COUNT_APP_BOOKSHELF = "count_bookshelf";
    public static final String PLOG_COL_COUNT_REVIEW_ITEM = "count_review_item";
    public static final String PLOG_COL_COUNT_READ_ITEM = "count_read_item";
    public static final String PLOG_COL_COUNT_READ_FREE_ITEM = "count_read_free_item";
    public static final String PLOG_COL_COUNT_READ_SMPL_ITEM = "count_read_smpl_item";
    public static final String PLOG_COL_COUNT_DOWNLOAD_ITEM = "count_download_item";
    public static final String PLOG_COL_COUNT_READ_ITEM_APP_VIEWER = "count_read_item_app_viewer";

    /**
     * These two keys are handled as a pair by addReadCountAppViewer, which removes both lines and
     * appends them again at the end of the file on every call.
     */
    public static final String PLOG_COL_COUNT_READ_ITEM_TODAY = "count_read_item_today";
    public static final String PLOG_COL_DATE_READ_ITEM_TODAY = "count_read_item_today_date";
    public static final String PLOG_COL_LAST_REVIEW_BTN = "last_review_btn";
    public static final String PLOG_COL_LAST_REVIEW_DATE = "last_review_date";
    public static final String PLOG_COL_REVIEW_SELECT_NO_COUNT = "review_select_no_count";
    public static final String PLOG_COL_REVIEW_SELECT_YES_COUNT = "review_select_yes_count";
    public static final String PLOG_COL_REVIEW_SELECT_SKIP_COUNT = "review_select_skip_count";
    public static final String PLOG_COL_FEEDBACK_SELECT_YES_COUNT = "feedback_select_yes_count";
    public static final String PLOG_COL_FEEDBACK_SELECT_NO_COUNT = "feedback_select_no_count";
    /**
     * The stored key text differs from the constant name; changing it would orphan values already
     * written under the current text.
     */
    public static final String PLOG_COL_LAST_ASK_RATING_SETTING_DATE = "last_ask_lating_setting_data";


    /**
     * Builds a fresh log and overwrites papy_app_log with it, so calling it on an existing file
     * discards every stored counter; the callers in this class invoke it only after finding the
     * file missing.
     */
    public static boolean initPapyLog( Context context ) {
        // アプリログ構造体
        PapyAppLog appLog = new PapyAppLog();

        // パッケージ情報取得
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            // firstInstallTime is in epoch milliseconds, the same unit getAppLog later reads back
            // with myParseLong.
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        long installed;
        if( pi != null ) {
            installed = pi.firstInstallTime;
        }else{
            // 0 is recorded when the package lookup failed, the same value getAppLog yields for an
            // unparsable date.
            installed = 0;
        }
        appLog.setDateInstall( installed );

        // DBから本棚、アプリ本数の取得
        PapyDBAdapter papyDb = new PapyDBAdapter(context);

        // The adapter stays open until both cursors are closed, and is closed before the file is
        // written.
        papyDb.open();

        BookDataManager bookDM = new BookDataManager();

        // 本棚数の取得
        Cursor c = papyDb.getAllShelfs();
        int cnt = 0;
        // Rows are counted by stepping through the cursor; an empty table leaves the count at 0.
        while( c.moveToNext() ){
            cnt ++;
        }
        c.close();

        // アプリ本数
        c = papyDb.getAllBooks();
        int cnt2 = 0;
        while( c.moveToNext() ){
            cnt2 ++;
        }
        c.close();

        papyDb.close();

        appLog.setCountBookshelf( cnt );
        appLog.setCountDownloadItem( cnt2 );

        return initWritePapyAppLog( context, appLog );
    }

    /**
     * Writes two key=value lines in UTF-8; MODE_PRIVATE replaces any earlier file contents rather
     * than appending.
     */
    private static boolean initWritePapyAppLog( Context context, PapyAppLog appLog ){
        // セットする情報は、日付情報のみ
        try {
            FileOutputStream fos = context.openFileOutput( "papy_app_log", Context.MODE_PRIVATE);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
            // インストール日
            String sDateInstall = PLOG_COL_DATE_INSTALL + "=" + appLog.getDateInstall() + "\n";
            pw.print( sDateInstall );
            
            // アプリの最終利用日
            String sDateLastuse = PLOG_COL_DATE_LAST_USE + "=" + appLog.getDateLastuse() + "\n";
            pw.print( sDateLastuse );

            pw.close();
            fos.close();

        }catch( IOException e ){
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Only reports whether papy_app_log exists; unlike the other entry points it never creates the
     * file.
     */
    public static boolean isSetPapyLog( Context context ){
        final boolean success = true;
        final boolean fail = false;

        // Fileの存在チェック
        // ファイルが無い場合はエラー
        File f = context.getFileStreamPath( "papy_app_log" );
        if( ! f.exists() ) return fail;

        return success;
    }

    /**
     * An existing file is left untouched, so this is a cheap guard to call before reading.
     */
    public static void chkInitPapyLog( Context context ){
        // Fileの存在チェック
        // ファイルが無い場合は初期化しておく。
        File f = context.getFileStreamPath( "papy_app_log" );
        if( ! f.exists() ) initPapyLog( context );
    }


    /**
     * Records one viewer read. It increments count_read_item_app_viewer in place and rebuilds the
     * per-day pair. A read on the same calendar day as the stored date adds one; a read on any
     * other day restarts the count at 1 with the current time. Example: a stored count of 4 dated
     * earlier today becomes 5 and keeps the old timestamp, while the same values dated yesterday
     * become 1 with now as the date.
     */
    public static void addReadCountAppViewer( Context context ){
        Log.d(TAG, "addReadCountAppViewer");

        // Fileの存在チェック
        // ファイルが無い場合は初期化しておく。
        File f = context.getFileStreamPath( "papy_app_log" );
        if( ! f.exists() ){
            if( ! initPapyLog( context ) ) return;
        }

        InputStream in;
        try {
            in = context.openFileInput("papy_app_log");

            String inStr = "";
            String outStr = "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            // Stays false when no line holds the viewer key, so a new line starting at 1 is
            // appended after the loop.
            boolean count_read_item_app_viewer_find_flg = false;
            boolean update_read_item_today_flg = false;

            long count_read_item_today_date = 0;
            int count_read_item_today = 0;

            // 一行のループを行う。
            while( (inStr = reader.readLine()) != null ){
                // Empty lines are dropped from the rewritten file.
                if( inStr.length() < 1 ) continue;
                inStr.trim();

                // Each prefix includes "=", so count_read_item_today= does not also catch
                // count_read_item_today_date= lines; a repeated viewer key is incremented on every
                // matching line.
                if( inStr.startsWith( "count_read_item_app_viewer=" )){
                    // count_read_item_app_viewer のキーが含まれている。
                    count_read_item_app_viewer_find_flg = true;

                    String sTmp = inStr.substring( "count_read_item_app_viewer=".length() );
                    if( sTmp.length() == 0 ) sTmp = "0";
                    // A non-numeric value counts as 0, so the stored count becomes 1.
                    int iVal = myParseInt( sTmp, 0 );
                    String sVal = PLOG_COL_COUNT_READ_ITEM_APP_VIEWER + "=" + (iVal + 1);// 読み込み数を１カウントアップ

                    outStr += sVal + "\n";
                }else if( inStr.startsWith( "count_read_item_today=" )){
                    // count_read_item_today のキーが含まれている。
                    String sTmp = inStr.substring( "count_read_item_today=".length() );
                    if( sTmp.length() == 0 ) sTmp = "0";
                    int iVal = myParseInt( sTmp, 0 );
                    // The today count and date are held back instead of copied, so they are
                    // written once below; if a key repeats, the last line's value wins.
                    count_read_item_today = iVal;
                }else if( inStr.startsWith( "count_read_item_today_date=" ) ){
                    // count_read_item_today_date のキーが含まれている。
                    String sTmp = inStr.substring( "count_read_item_today_date=".length() );
                    if( sTmp.length() == 0 ) sTmp = "0";
                    // The value is epoch milliseconds, as written from nowDate.getTime() further
                    // down.
                    long iVal = myParseLong( sTmp, 0l );
                    count_read_item_today_date = iVal;
                }else{
                    // 何にも該当しないので、そのままコピー
                    outStr += inStr + "\n";
                }
            }
            in.close();

            // 1個も見つかっていない場合。
            if( ! count_read_item_app_viewer_find_flg ){
                outStr += PLOG_COL_COUNT_READ_ITEM_APP_VIEWER + "=" + 1 + "\n";// 1カウントスタート。
            }


            // 最終読み込みが本日か？チェック
            SimpleDateFormat date1 = new SimpleDateFormat("yyyyMMdd");
            Date nowDate = new Date();
            // Formatting both times as yyyyMMdd in the default time zone compares whole calendar
            // days and ignores the time of day.
            String nowDateStr = date1.format( nowDate );//String型へ変換

            // Only a stored value above 100 counts as a recorded date; 0 from a missing or
            // unparsable line falls through to the reset branch.
            if( count_read_item_today_date > 100 ){
                // 記録済みの日付がある場合
                String targetDateSt = date1.format(new Date( count_read_item_today_date ));
                if( targetDateSt.equals( nowDateStr ) ) {
                    // 同じ日の場合

                    update_read_item_today_flg = true;

                    // 読み込み数を１カウントアップ
                    String sVal = PLOG_COL_COUNT_READ_ITEM_TODAY + "=" + (count_read_item_today + 1);
                    outStr += sVal + "\n";

                    // The original timestamp is kept, so the date stays at the first read of that
                    // day.
                    sVal = PLOG_COL_DATE_READ_ITEM_TODAY + "=" + count_read_item_today_date;
                    outStr += sVal + "\n";
                }
            }
            if( ! update_read_item_today_flg ){
                // 日付にずれがある場合
                // 本日の書き込みとして登録する。
                // 読み込み数を１からカウントする
                String sVal = PLOG_COL_COUNT_READ_ITEM_TODAY + "=" + 1;
                outStr += sVal + "\n";

                sVal = PLOG_COL_DATE_READ_ITEM_TODAY + "=" + nowDate.getTime();
                outStr += sVal + "\n";
            }

            // 書き込むデータがある場合は更新
            if(( outStr.length() > 1 )){
                // MODE_PRIVATE truncates the file, so outStr must hold every line that is to
                // survive; anything not rebuilt above is lost.
                FileOutputStream fos = context.openFileOutput( "papy_app_log", Context.MODE_PRIVATE);
                PrintWriter pw;
                try {
                    pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
                    pw.print( outStr );
                    pw.close();
                    fos.close();
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }
        }catch( IOException e ){
            e.printStackTrace();
        }
    }

    /**
     * Stores the current epoch milliseconds as text; getAppLog reads it back with myParseLong.
     */
    public static boolean setShowDialogDate( Context context ){
        // 表示日を現在日付として記録する。
        Date thisDate = new Date();
        String sThisDate = String.valueOf( thisDate.getTime() );

        return setStringPapyLog( context, PLOG_COL_DATE_SHOW_DIALOG, sThisDate );
    }

    /**
     * Adds 1 to a numeric key, creating the key with value 1 when it is absent.
     */
    public static boolean addCountPapyLog( Context context, String itemName ){
        return updatePapyLog( context, "count", itemName, "1" );
    }

    /**
     * Subtracts 1; a missing key is created as -1, and nothing stops the value going below zero.
     */
    public static boolean removeCountPapyLog( Context context, String itemName ){
        return updatePapyLog( context, "count", itemName, "-1" );
    }

    /**
     * Overwrites the value with the count as text instead of adding it.
     */
    public static boolean setCountPapyLog(Context context, String itemName, int count ){
        return updatePapyLog( context, "string", itemName, String.valueOf( count ) );
    }

    /**
     * The value is written verbatim, so text containing a newline would become extra lines on the
     * next read.
     */
    public static boolean setStringPapyLog(Context context, String itemName, String str ){
        return updatePapyLog( context, "string", itemName, str );
    }


    /**
     * Rewrites papy_app_log with one key changed. For updateType "count" the old and given values
     * are parsed as ints and summed; for any other type the given text replaces the old value.
     * Matching lines are updated, others copied, empty lines dropped, and a missing key is
     * appended at the end. Returns false if the file cannot be created or an IOException occurs.
     * Example: "count_read_item=3" with "count" and "1" becomes "count_read_item=4".
     */
    public static boolean updatePapyLog( Context context, String updateType, String itemName, String sWriteVal ){
        // Fileの存在チェック
        // ファイルが無い場合は初期化しておく。
        File f = context.getFileStreamPath( "papy_app_log" );
        if( ! f.exists() ){
            if( ! initPapyLog( context ) ) return false;
        }

        InputStream in;
        try {
            in = context.openFileInput("papy_app_log");

            String inStr = "";
            String outStr = "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            boolean find_flg = false;
            while( (inStr = reader.readLine()) != null ){

                if( inStr.length() < 1 ) continue;
                inStr.trim();

                // itemName のキーが含まれている行か？
                if( inStr.startsWith( itemName + "=" )){
                    find_flg = true;

                    String sVal = ( inStr.substring( (itemName + "=").length() ) );
                    if( updateType.equals("count") ) {
                        // Either side that is not an int counts as 0, so a corrupt value is
                        // replaced by the added amount; a sum past Integer.MAX_VALUE wraps around.
                        int iVal = myParseInt( sVal, 0 );
                        iVal += myParseInt( sWriteVal, 0 );
                        sVal = itemName + "=" + iVal;// 現在値に指定値を加算
                    }else{
                        sVal = itemName + "=" + sWriteVal;// 指定値で上書き
                    }

                    outStr += sVal + "\n";
                }else{
                    // 何にも該当しないので、そのままコピー
                    outStr += inStr + "\n";
                }

            }
            // 1個も見つかっていない場合。
            if( ! find_flg ){
                String sInsertValue;
                if( updateType.equals("count") ) {
                    // Running the value through int parsing means non-numeric text inserts 0.
                    int iVal = myParseInt( sWriteVal, 0 );
                    sInsertValue = itemName + "=" + iVal;// 指定値を初期値としてセット
                }else{
                    sInsertValue = itemName + "=" + sWriteVal;
                }
                outStr += sInsertValue + "\n";
            }
            in.close();

            // 書き込むデータがある場合は更新
            if( outStr.length() > 1 ){
                FileOutputStream fos = context.openFileOutput( "papy_app_log", Context.MODE_PRIVATE);
                PrintWriter pw;
                pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
                pw.print( outStr );
                pw.close();
                fos.close();
            }
        }catch( IOException e ){
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Parses papy_app_log into a new PapyAppLog, creating the file first if needed. It returns
     * null only when that creation reports failure. Lines without "=" and unknown keys are
     * skipped, and unparsable numbers become 0. On an IOException the fields read so far are
     * returned.
     */
    public static PapyAppLog getAppLog( Context context ) {
        PapyAppLog appLog = new PapyAppLog();

        // Fileの存在チェック
        // ファイルが無い場合は初期化しておく。
        File f = context.getFileStreamPath( "papy_app_log" );
        if( ! f.exists() ){
            if( ! initPapyLog( context ) ) return null;
        }

        InputStream in;
        try {
            in = context.openFileInput("papy_app_log");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String strLine = "";

            // １行のループを行う。
            while ( (strLine = reader.readLine()) != null ) {
                if( strLine.length() < 1 ) continue;        // 空行はスキップ
                strLine.trim();
                if( strLine.contains( "=" ) ){
                    // Limit 2 splits at the first "=" only, so a value containing "=" stays whole
                    // and "key=" yields an empty value.
                    String[] strs = strLine.split( "=", 2 );
                    String key = strs[0];
                    String val = strs[1];

                    // A switch on String compares with equals; a key that is repeated in the file
                    // leaves its last value.
                    switch( key ){
                        case PLOG_COL_DATE_INSTALL:// インストールした日付
                            appLog.setDateInstall( myParseLong( val, 0l ) );break;
                        case PLOG_COL_DATE_LAST_USE:// アプリの最終利用日
                            appLog.setDateLastuse( myParseLong( val, 0l ) );break;
                        case PLOG_COL_DATE_READ_ITEM_TODAY:// 本日読み込み数の記録日
                            appLog.setCountReadItemTodayDate( myParseLong( val, 0l ) );break;
                        case PLOG_COL_LAUNCH_COUNT_SHOP: // ショップの起動回数
                            appLog.setLaunchCountShop( myParseInt( val, 0 ) );break;

                        case PLOG_COL_LAUNCH_COUNT_BOOKSHELF:// 書棚の起動回数
                            appLog.setLaunchCountBookshelf( myParseInt( val, 0 ) );break;
                        case PLOG_COL_LAUNCH_COUNT_FREE:// フリースペースの起動回数
                            appLog.setLaunchCountFree( myParseInt( val, 0 ) );break;
                        case PLOG_COL_LAUNCH_COUNT_SETTING:// 設定画面の起動回数
                            appLog.setLaunchCountSetting( myParseInt( val, 0 ) );break;

                        case PLOG_COL_LAUNCH_COUNT_IMAGE_VIEWER:// イメージビューワアプリの起動回数
                            appLog.setLaunchCountAppImageViewer( myParseInt( val, 0 ) );break;
                        case PLOG_COL_LAUNCH_COUNT_EPUB_VIEWER:// ePubビューワアプリの起動回数
                            appLog.setLaunchCountAppEpubViewer( myParseInt( val, 0 ) );break;

                        case PLOG_COL_LAUNCH_COUNT_TODAY_IMAGE_VIEWER:// イメージビューワアプリの本日の起動回数
                            appLog.setLaunchCountTodayAppImageViewer( myParseInt( val, 0 ) );break;
                        case PLOG_COL_LAUNCH_COUNT_TODAY_EPUB_VIEWER:// ePubビューワアプリの本日の起動回数
                            appLog.setLaunchCountTodayAppEpubViewer( myParseInt( val, 0 ) );break;

                        case PLOG_COL_COUNT_APP_BOOKSHELF:// 本棚数
                            appLog.setCountBookshelf( myParseInt( val, 0 ) );break;
                        case PLOG_COL_COUNT_REVIEW_ITEM:// 書棚上でレビューしたアイテム数
                            appLog.setCountReviewItem( myParseInt( val, 0 ) );break;
                        case PLOG_COL_COUNT_READ_ITEM:// 書棚上で読み込んだアイテム数
                            appLog.setCountReadItem( myParseInt( val, 0 ) );break;
                        case PLOG_COL_COUNT_READ_FREE_ITEM:// 書棚上で読み込んだ無料アイテム数
                            appLog.setCountReadFreeItem( myParseInt( val, 0 ) );break;
                        case PLOG_COL_COUNT_READ_SMPL_ITEM:// 書棚上で読み込んだ無料サンプルアイテム数
                            appLog.setCountReadsmplItem( myParseInt( val, 0 ) );break;
                        case PLOG_COL_COUNT_DOWNLOAD_ITEM:// ダウンロードしたアイテム数
                            appLog.setCountDownloadItem( myParseInt( val, 0 ) );break;
                        case PLOG_COL_COUNT_READ_ITEM_APP_VIEWER:// ビューワで読み込んだアイテム数
                            appLog.setCountReadItemAppViewer( myParseInt( val, 0 ) );break;
                        case PLOG_COL_COUNT_READ_ITEM_TODAY:// 本日読み込んだアイテム数
                            appLog.setCountReadItemToday( myParseInt( val, 0 ) );break;
                        
                        case PLOG_COL_DATE_SHOW_DIALOG:// ダイアログの表示日
                            appLog.setDialogShowDate( myParseLong( val, 0l ) );break;
                        case PLOG_COL_LAST_REVIEW_BTN:// 最後に選択したボタン
                            // Kept as raw text, the only field read without number parsing.
                            appLog.setLastReviewBtn( val ); break;
                        case PLOG_COL_LAST_REVIEW_DATE:// 最後にレビューへのボタン選択日
                            appLog.setLastReviewDate( myParseLong( val, 0l ) );break;

                        case PLOG_COL_REVIEW_SELECT_NO_COUNT:// レビューで「いいえ」を選択した回数
                            appLog.setReviewSelectNoCount( myParseInt( val, 0 ) );break;
                        case PLOG_COL_REVIEW_SELECT_YES_COUNT:// レビューで「はい」を選択した回数
                            appLog.setReviewSelectYesCount( myParseInt( val, 0 ) );break;
                        case PLOG_COL_REVIEW_SELECT_SKIP_COUNT:// レビューでスキップを選択した回数
                            appLog.setReviewSelectSkipCount( myParseInt( val, 0 ) );break;
                        case PLOG_COL_FEEDBACK_SELECT_NO_COUNT:// フィードバックで「いいえ」を選択した回数
                            appLog.setFeedbackSelectNoCount( myParseInt( val, 0 ) );break;
                        case PLOG_COL_FEEDBACK_SELECT_YES_COUNT:// フィードバックで「はい」を選択した回数
                            appLog.setFeedbackSelectYesCount( myParseInt( val, 0 ) );break;

                        case PLOG_COL_LAST_ASK_RATING_SETTING_DATE:// 最後に評価設定を尋ねた日付
                            appLog.setLastAskRatingSettingDate( myParseLong( val, 0l ) );break;

                    }

                }
            }
            in.close();

        }catch( IOException e ){
            e.printStackTrace();
            return appLog;
        }

        return appLog;
    }


    /**
     * Keeps papy_app_use_log as one yyyyMMdd date per line, newest first. Today's date goes on top
     * unless it is already the first valid line, in which case the file is not rewritten. A
     * missing file gets a single line holding today.
     */
    public static void chkTodayAppUse( Context context ){
        boolean noChange = false;

        // 本日の日付を取得する。
        Date nowDate = new Date();
        SimpleDateFormat date1 = new SimpleDateFormat("yyyyMMdd");
        String nowDateStr = date1.format( nowDate );//String型へ変換
        // The eight-digit date fits in an int, and its numeric order matches calendar order.
        int iNowDate = myParseInt( nowDateStr, 0 );

        String outStr = iNowDate + "\n";

        // papy_app_use_log の存在チェック
        // ファイルが無い場合は新規に書き込む。
        try {
            File f = context.getFileStreamPath( "papy_app_use_log" );
            if( ! f.exists() ){
                noChange = false;
            }else {
                InputStream in = context.openFileInput("papy_app_use_log");
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String strLine = "";

                int counter = 0;

                // １行のループを行う。
                while ((strLine = reader.readLine()) != null) {
                    strLine.trim();

                    // Only eight-character lines count as dates; any other line is dropped from
                    // the rewritten file.
                    if( 8 != strLine.length() ) continue;

                    counter++;
                    // The first old line leaves counter at 2, so old lines up to the 28th are
                    // kept; with today on top the file holds at most 29 dates.
                    if( counter >= 30 ){
                        // 終了
                        break;
                    }
                    // Only the first valid line is compared with today; a match means today is
                    // already recorded and nothing is written.
                    if( counter == 1 ){
                        int readDate = myParseInt( strLine, 0 );
                        if( readDate == iNowDate ){
                            noChange = true;
                            break;
                        }
                        // Rebuilds outStr so that today leads, followed by the previous newest
                        // date.
                        outStr = iNowDate + "\n";
                        outStr += readDate + "\n";
                        counter++;
                    }else {
                        outStr += strLine + "\n";
                    }
                }
                in.close();
            }

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        }


        // papy_app_use_log の書き込み処理を行う。
        if( ! noChange ){
            try {
                FileOutputStream fos = null;

                // MODE_PRIVATE replaces the old list with outStr.
                fos = context.openFileOutput( "papy_app_use_log", Context.MODE_PRIVATE);

                PrintWriter pw;
                pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
                Log.d(TAG, "out=" + outStr);
                pw.print( outStr );
                pw.close();
                fos.close();


            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts the listed days from check_day days ago through today, both inclusive, and returns -1
     * when no such day is found or the file is missing. It stops at the first date older than the
     * lower bound, which depends on chkTodayAppUse keeping the list newest first. Example: with
     * check_day 7 and entries for today, 3 days ago and 10 days ago, the result is 2.
     */
    public static int getAppUseCount( Context context, int check_day ){
        Log.d(TAG, "getAppUseCount");

        // 本日の日付を取得する。
        Date nowDate = new Date();
        SimpleDateFormat date1 = new SimpleDateFormat("yyyyMMdd");
        String nowDateStr = date1.format( nowDate );//String型へ変換
        int iNowDate = myParseInt( nowDateStr, 0 );

        Calendar c1 = Calendar.getInstance();                        // 現在日付を取得
        c1.setTime(nowDate);                                         // 読み込んで現在日付と設定する。
        // Calendar arithmetic rolls correctly over month and year ends, which plain subtraction on
        // the yyyyMMdd number would not.
        c1.add(Calendar.DAY_OF_MONTH, -check_day);     // 指定した日数前の日付を取得

        // Dateクラスのインスタンスに戻す。
        Date date2 = c1.getTime();
        String minDateStr = date1.format( date2 );//String型へ変換
        int minDate = myParseInt( minDateStr, 0 );

        // -1 marks "no day in range", kept apart from real counts, which start at 1.
        int retTimes = -1;

        try {
            FileInputStream fis = context.openFileInput("papy_app_use_log");

            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

            String strLine = "";

            // １行のループを行う。
            while ((strLine = reader.readLine()) != null) {
                strLine.trim();
                if (8 != strLine.length()) continue;

                int readDate = myParseInt(strLine, 0);
                // Dates later than today are skipped rather than counted, and they do not end the
                // scan.
                if( readDate > iNowDate ){
                    // 本日以降の情報があった場合は破棄
                    continue;
                }
                if( readDate < minDate ){
                    // 遡る最低日より数字が低くなった場合は、その時点で終了
                    break;
                }
                if (retTimes < 0) {
                    retTimes = 1;
                } else {
                    retTimes++;
                }
            }
            fis.close();

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }

       return retTimes;
    }


    /**
     * Returns iDefault for null, empty or non-numeric text, including text with surrounding
     * spaces, since Integer.parseInt throws NumberFormatException for all of these.
     */
    private static int myParseInt(String sval, int iDefault ){
        int iVal;
        try{
            iVal = Integer.parseInt( sval );
        }catch( NumberFormatException e ){
            iVal = iDefault;
        }
        return iVal;
    }

    /**
     * Same fallback as myParseInt for long values, used for the epoch-millisecond dates.
     */
    private static long myParseLong(String sval, long lDefault ){
        long lVal;
        try{
            lVal = Long.parseLong( sval );
        }catch( NumberFormatException e ){
            lVal = lDefault;
        }
        return lVal;
    }
}

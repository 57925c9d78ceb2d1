/*
 * Keeps rating-dialog texts and the user's answers as key=value lines in the app-private UTF-8
 * file "papy_rating_setting", and loads them into a PapyAppRatingSetting. readRatingSettingFile
 * parses that file and saveRatingSetting rewrites it in full with the 22 keys named by the
 * constants below, so both methods share one file and one key set. getRatingSetting reads the
 * file, then lets isAskRatingSetting decide from the app log and the file's modification time
 * whether fresh settings are due; if so it starts AppRatingIntentService and reads again. A
 * missing file yields the status "not_ask_setting" and a read failure "error_get_setting", and
 * isAskRatingSetting gives these two the shortest waits.
 */
package jp.co.renvelor.papylessapps.rating;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import jp.co.renvelor.papylessapps.common.PapyAppLog;
import jp.co.renvelor.papylessapps.common.PapyAppLogManager;

public class PapyAppRatingSettingManager {

    /**
     * Key names for the file: a line is used only when its text before the first "=" equals one of
     * these exactly, and saveRatingSetting writes the same strings back.
     */
    private final static String COL_NAME_RATING_STATUS = "rating_status";
    private final static String COL_NAME_RATING_TIMING = "rating_timing";
    private final static String COL_NAME_RATING_ID = "rating_id";
    private final static String COL_NAME_RATING_TITLE = "rating_title";
    private final static String COL_NAME_RATING_MESSAGE = "rating_message";
    private final static String COL_NAME_RATING_YES_BUTTON = "rating_yes_button";
    private final static String COL_NAME_RATING_SKIP_BUTTON = "rating_skip_button";
    private final static String COL_NAME_RATING_NO_BUTTON = "rating_no_button";
    private final static String COL_NAME_RESULT_RATING_BUTTON = "result_rating_button";
    private final static String COL_NAME_RESULT_RATING_STAR = "result_rating_star";
    private final static String COL_NAME_FEEDBACK_ID = "feedback_id";
    private final static String COL_NAME_FEEDBACK_TITLE = "feedback_title";
    private final static String COL_NAME_FEEDBACK_MESSAGE = "feedback_message";
    private final static String COL_NAME_FEEDBACK_PLACE_HOLDER = "feedback_place_holder";
    private final static String COL_NAME_FEEDBACK_YES_BUTTON = "feedback_yes_button";
    private final static String COL_NAME_FEEDBACK_SKIP_BUTTON = "feedback_skip_button";
    private final static String COL_NAME_FEEDBACK_NO_BUTTON = "feedback_no_button";
    private final static String COL_NAME_RESULT_FEEDBACK_DATE ="result_feedback_date";
    private final static String COL_NAME_RESULT_FEEDBACK_BUTTON = "result_feedback_button";
    private final static String COL_NAME_RESULT_FEEDBACK_TEXT = "result_feedback_text";
    private final static String COL_NAME_RESULT_GOOGLEPLAY_DATE ="result_googleplay_date";
    private final static String COL_NAME_RESULT_GOOGLEPLAY_BUTTON ="result_googleplay_button";

    private static final String TAG = PapyAppRatingSettingManager.class.getSimpleName();


    /**
     * Every path returns a new object: a "not_ask_setting" one when the file is absent, an
     * "error_get_setting" one when opening or reading throws, otherwise the object filled from the
     * file.
     */
    public static PapyAppRatingSetting readRatingSettingFile(Context context) {

        // getFileStreamPath resolves the name in the app's private files directory, the same place
        // openFileInput and openFileOutput use, so this checks the file this class reads and
        // writes.
        if(!context.getFileStreamPath("papy_rating_setting").exists()) {

            return new PapyAppRatingSetting("not_ask_setting");

        } else {


            // Fields whose keys are absent from the file keep the values from this
            // seven-empty-string constructor; each recognised line overwrites one field.
            final PapyAppRatingSetting rating_setting = new PapyAppRatingSetting("","","","","","","");

            FileInputStream input = null;
            try {

                input = context.openFileInput("papy_rating_setting");
                // Decoding as UTF-8 matches the encoding saveRatingSetting writes with.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                String line = null;

                while ((line = reader.readLine()) != null) {

                    if(line.length() < 1) continue;

                    line.trim();
                    if (!line.contains("=")) continue;

                    // Limit 2 splits only at the first "=", so a value may itself contain "=":
                    // "rating_title=A=B" gives key "rating_title" and value "A=B". A line ending
                    // in "=" still gives two elements, the second empty.
                    String[] array = line.split("=", 2);
                    String key = array[0];

                    // 値が無い場合は無視
                    if(array[1].length() < 1) continue;

                    // Only non-empty values get here, so an empty value leaves its field at the
                    // default. Unknown keys fall through
                    // without effect.
                    switch (key) {
                        case COL_NAME_RATING_STATUS:
                            rating_setting.setRatingStatus(array[1]);
                            break;
                        case COL_NAME_RATING_TIMING:
                            rating_setting.setRatingTiming(array[1]);
                            break;
                        case COL_NAME_RATING_ID:
                            rating_setting.setRatingId(array[1]);
                            break;
                        case COL_NAME_RATING_TITLE:
                            rating_setting.setRatingTitle(array[1]);
                            break;
                        case COL_NAME_RATING_MESSAGE:
                            rating_setting.setRatingMessage(array[1]);
                            break;
                        case COL_NAME_RATING_YES_BUTTON:
                            rating_setting.setRatingYesButton(array[1]);
                            break;
                        case COL_NAME_RATING_SKIP_BUTTON:
                            rating_setting.setRatingSkipButton(array[1]);
                            break;
                        case COL_NAME_RATING_NO_BUTTON:
                            rating_setting.setRatingNoButton(array[1]);
                            break;
                        case COL_NAME_RESULT_RATING_BUTTON:
                            rating_setting.setResultRatingButton(array[1]);
                            break;
                        case COL_NAME_RESULT_RATING_STAR:
                            // The star is parsed as a float, so text such as "3.0" or "4" is
                            // accepted.
                            rating_setting.setResultRatingStar(Float.valueOf(array[1]));
                            break;

                        case COL_NAME_FEEDBACK_ID:
                            rating_setting.setFeedbackId(array[1]);
                            break;
                        case COL_NAME_FEEDBACK_TITLE:
                            rating_setting.setFeedbackTitle(array[1]);
                            break;
                        case COL_NAME_FEEDBACK_MESSAGE:
                            rating_setting.setFeedbackMessage(array[1]);
                            break;
                        case COL_NAME_FEEDBACK_PLACE_HOLDER:
                            rating_setting.setFeedbackPlaceHolder(array[1]);
                            break;
                        case COL_NAME_FEEDBACK_YES_BUTTON:
                            rating_setting.setFeedbackYesButton(array[1]);
                            break;
                        case COL_NAME_FEEDBACK_SKIP_BUTTON:
                            rating_setting.setFeedbackSkipButton(array[1]);
                            break;
                        case COL_NAME_FEEDBACK_NO_BUTTON:
                            rating_setting.setFeedbackNoButton(array[1]);
                            break;
                        case COL_NAME_RESULT_FEEDBACK_DATE:
                            // The two date fields are parsed as long values.
                            rating_setting.setResultFeedbackDate(Long.valueOf(array[1]));
                            break;
                        case COL_NAME_RESULT_FEEDBACK_BUTTON:
                            rating_setting.setResultFeedbackButton(array[1]);
                            break;
                        case COL_NAME_RESULT_FEEDBACK_TEXT:
                            rating_setting.setResultFeedbackText(array[1]);
                            break;
                        case COL_NAME_RESULT_GOOGLEPLAY_DATE:
                            rating_setting.setResultGoogleplayDate(Long.valueOf(array[1]));
                            break;
                        case COL_NAME_RESULT_GOOGLEPLAY_BUTTON:
                            rating_setting.setResultGoogleplayButton(array[1]);
                            break;
                    }
                }

                return rating_setting;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Fields parsed before the failure are dropped; the caller gets only a fresh
                // object with the error status.
                return new PapyAppRatingSetting("error_get_setting");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new PapyAppRatingSetting("error_get_setting");
            } catch (IOException e) {
                e.printStackTrace();
                return new PapyAppRatingSetting("error_get_setting");
            } finally {
                // input stays null when openFileInput itself threw, so only a stream that was
                // actually opened is closed here.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }


        }
    }


    /**
     * Rewrites the whole file from the setting. Returns false when the setting is null, or when
     * opening, encoding or closing throws (each case is logged under TAG); returns true otherwise.
     */
    public static boolean saveRatingSetting(Context context, PapyAppRatingSetting rating_setting) {

        if (rating_setting == null) return false;

        try {

            // MODE_PRIVATE replaces the earlier contents, so the file ends up holding only the
            // lines below. Every key is written each time, even with an empty value, and
            // readRatingSettingFile later skips such lines.
            FileOutputStream output = context.openFileOutput("papy_rating_setting", Context.MODE_PRIVATE);
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"));

            // The key order here differs from the read switch; that is harmless because
            // readRatingSettingFile matches lines by key, not by position.
            String file_text = "";
            file_text += COL_NAME_RATING_STATUS + "=" + rating_setting.getRatingStatus() + "\n";
            file_text += COL_NAME_RATING_ID + "=" + rating_setting.getRatingId() + "\n";
            file_text += COL_NAME_RATING_TIMING + "=" + rating_setting.getRatingTiming() + "\n";
            file_text += COL_NAME_RATING_TITLE + "=" + rating_setting.getRatingTitle() + "\n";
            file_text += COL_NAME_RATING_MESSAGE + "=" + rating_setting.getRatingMessage() + "\n";
            file_text += COL_NAME_RATING_YES_BUTTON + "=" + rating_setting.getRatingYesButton() + "\n";
            file_text += COL_NAME_RATING_SKIP_BUTTON + "=" + rating_setting.getRatingSkipButton() + "\n";
            file_text += COL_NAME_RATING_NO_BUTTON + "=" + rating_setting.getRatingNoButton() + "\n";
            file_text += COL_NAME_RESULT_RATING_BUTTON + "=" + rating_setting.getResultRatingButton() + "\n";
            file_text += COL_NAME_RESULT_RATING_STAR + "=" + rating_setting.getResultRatingStar() + "\n";
            file_text += COL_NAME_FEEDBACK_ID + "=" + rating_setting.getFeedbackId() + "\n";
            file_text += COL_NAME_FEEDBACK_TITLE + "=" + rating_setting.getFeedbackTitle() + "\n";
            file_text += COL_NAME_FEEDBACK_MESSAGE + "=" + rating_setting.getFeedbackMessage() + "\n";
            file_text += COL_NAME_FEEDBACK_PLACE_HOLDER + "=" + rating_setting.getFeedbackPlaceHolder() + "\n";
            file_text += COL_NAME_FEEDBACK_YES_BUTTON + "=" + rating_setting.getFeedbackYesButton() + "\n";
            file_text += COL_NAME_FEEDBACK_SKIP_BUTTON + "=" + rating_setting.getFeedbackSkipButton() + "\n";
            file_text += COL_NAME_FEEDBACK_NO_BUTTON + "=" + rating_setting.getFeedbackNoButton() + "\n";
            file_text += COL_NAME_RESULT_FEEDBACK_DATE + "=" + rating_setting.getResultFeedbackDate() + "\n";
            file_text += COL_NAME_RESULT_FEEDBACK_BUTTON + "=" + rating_setting.getResultFeedbackButton() + "\n";
            file_text += COL_NAME_RESULT_FEEDBACK_TEXT + "=" + rating_setting.getResultFeedbackText() + "\n";
            file_text += COL_NAME_RESULT_GOOGLEPLAY_DATE + "=" + rating_setting.getResultGoogleplayDate() + "\n";
            file_text += COL_NAME_RESULT_GOOGLEPLAY_BUTTON + "=" + rating_setting.getResultGoogleplayButton() + "\n";
            writer.print(file_text);

            // Closing the PrintWriter flushes the buffered text through the UTF-8 writer into the
            // file stream; without it the text could stay in the buffer and never reach the file.
            writer.close();

            output.close();

        } catch (FileNotFoundException e) {
            Log.e(TAG, "SaveRatingSetting:FileOutputStream error");
            e.printStackTrace();
            return false;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "SaveRatingSetting:OutputStreamWriter error");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Log.e(TAG, "SaveRatingSetting:FileOutputStream close error");
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Returns the stored setting, after starting a refresh when isAskRatingSetting says one is
     * due.
     */
    public static PapyAppRatingSetting getRatingSetting(Context context) {

        PapyAppRatingSetting rating_setting = readRatingSettingFile(context);

        //エラーの場合は異常終了
        if(rating_setting==null) return null;

        if (isAskRatingSetting(context, rating_setting)) {

            //設定取得サービスを起動する
            startAsyncGetRatingSetting(context);

            // startService returns before the service has run, so this second read can still see
            // the file as it was; refreshed contents are then picked up by a later call.
            rating_setting = readRatingSettingFile(context);
        }

        return rating_setting;
    }


    /**
     * Works in whole seconds since the epoch, cast to int. Two five-minute gates come first: if
     * the last ask time in the app log, or the file's modification time, is under 300 seconds old,
     * the answer is false. After that, "not_ask_setting" answers true at once, "error_get_setting"
     * after more than 3600 seconds, and every other status after more than 72000 seconds (20
     * hours) since the file was last written.
     */
    public static boolean isAskRatingSetting(Context context, PapyAppRatingSetting rating_setting) {

        Log.d(TAG, "isAskRatingSetting");

        String rating_status = rating_setting.getRatingStatus();
        int now_time = (int) (System.currentTimeMillis() / 1000);
        PapyAppLog app_log = PapyAppLogManager.getAppLog(context);

        //最終ログがある場合
        int log_time = 0;
        // With no app log, log_time stays 0, so this gate passes and only the file time limits the
        // check.
        if(app_log!=null) {
            // The log stores milliseconds; a value of 0 or below leaves log_time at 0, which makes
            // now_time minus log_time large enough to pass the gate.
            long log_milliseconds = app_log.getLastAskRatingSettingDate();
            if (log_milliseconds > 0) log_time = (int) (log_milliseconds / 1000);
        }

        //前回のチェックから５分以内なら処理しない
        if((now_time - log_time) < 300) return false;


        //最後に設定取得してから５分以内ならチェックしない
        long last_modified = context.getFileStreamPath("papy_rating_setting").lastModified();
        // lastModified returns 0 for a file that does not exist, so with no file time_diff equals
        // now_time and the gate passes, letting a "not_ask_setting" status return true.
        int setting_time = (int) (last_modified / 1000);
        int time_diff = now_time - setting_time;
        if (time_diff < 300) {
            return false;
        }



        //未チェック
        if (rating_status.equals("not_ask_setting")) {
            //すぐにチェックを行う
            return true;
        }
        //エラーの場合
        else if (rating_status.equals("error_get_setting")) {
            //一時間以上経過していたらチェックを行う
            if (time_diff > 3600) return true;
        }


        //ダイアログ表示待ち
        else if (rating_status.equals("wait_show_dialog")) {
            //20時間以上経過していたらチェックを行う
            if (time_diff > 72000) return true;
        }
        //ダイアログ待ち
        else if (rating_status.equals("error_wait_next_dialog")) {
            //20時間以上経過していたらチェックを行う
            if (time_diff > 72000) return true;
        }
        //成功の場合
        else if (rating_status.equals("success_send_rating")) {
            //20時間以上経過していたらチェックを行う
            if (time_diff > 72000) return true;
        }
        //それ以外もテェックを行う
        else {
            //20時間以上経過していたらチェックを行う
            if (time_diff > 72000) return true;
        }

        // Reached when the wait for the status has not run out: for "wait_show_dialog" with the
        // file written 36000 seconds (10 hours) ago the answer is false, while at 75600 seconds
        // (21 hours) the branch above would have returned true.
        return false;

    }

    /**
     * TYPE_GET_SETTING keeps this request apart from the TYPE_SEND_RATING sent by
     * RatingDialog.sendRatingResult; both go to the same service.
     */
    public static void startAsyncGetRatingSetting(final Context context) {

        Log.d(TAG, "startAsyncGetRatingSetting:");
        Intent serviceIntent = new Intent(context, AppRatingIntentService.class);
        serviceIntent.putExtra("intent_type", AppRatingIntentService.TYPE_GET_SETTING);
        // startService returns at once; AppRatingIntentService does the work later, and nothing is
        // reported back to the caller.
        context.startService(serviceIntent);
    }

}

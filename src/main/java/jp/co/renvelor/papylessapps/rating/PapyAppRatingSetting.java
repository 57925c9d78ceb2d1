/*
 * Holds the state of the in-app rating flow as a mutable bean. It stores a status string, the
 * rating and feedback dialog texts received from the server, and the user's answers on the rating,
 * feedback and store dialogs. AppRatingIntentService fills the texts from server JSON, reads the
 * answer fields to build POST bodies, and sets the status after each request. isShowRatingDialog
 * is the only derived value.
 */
package jp.co.renvelor.papylessapps.rating;

/**
 * このクラスはクラスはレビュー広告表示時の設定を保持
 */
public class PapyAppRatingSetting {

    /**
     * Epoch milliseconds at which the last settings fetch began, set from
     * System.currentTimeMillis; it stays 0 until a fetch starts.
     */
    private long last_time_connect_server = 0;

    /** このクラスのステータス　not_ask_setting wait_show_dialog error_get_setting */
    private String rating_status = "";
    /**
     * The status starts as whatever the constructor receives. The service writes wait_show_dialog
     * after a good settings fetch, a success_ value after a good send, and an error_ value for
     * each kind of failed request.
     */
    public final static String RATING_STATUS_NOT_ASK_SETTING = "not_ask_setting";
    public final static String RATING_STATUS_WAIT_SHOW_DIALOG = "wait_show_dialog";
    public final static String RATING_STATUS_SEND_RATING = "success_send_rating";
    public final static String RATING_STATUS_SEND_STORE_DIALOG = "success_send_store_dialog";
    public final static String RATING_STATUS_ERROR_GET_SETTING = "error_get_setting";
    public final static String RATING_STATUS_ERROR_SEND_RATING = "error_send_rating";
    public final static String RATING_STATUS_ERROR_SEND_FEEDBACK = "error_send_feedback";
    public final static String RATING_STATUS_ERROR_SEND_STORE_DIALOG = "error_send_store_dialog";

    /**
     * Saved when the server refuses a fetch with an err_message beginning Spent_time. Compare
     * against this constant rather than retyping its string.
     */
    public final static String RATING_STATUS_ERROR_WAIT_NEXT_DIALOR = "error_wait_next_dialog";

    /** レビューID */
    private String rating_id = "";

    /** 表示タイミング ALL_FREE TOP MYPAGE ITEM_NAVI_FREE ... */
    private String rating_timing = "";
    /**
     * Values the server may send in timing. The service stores whatever string arrives without
     * checking it against this list.
     */
    public final static String RATING_TIMING_ALL_FREE = "all_free";
    public final static String RATING_TIMING_TOP = "top";
    public final static String RATING_TIMING_MYPAGE = "mypage";
    public final static String RATING_TIMING_ITEM_NAVI_SMPL = "item_navi_smpl";
    public final static String RATING_TIMING_ITEM_NAVI_FREE = "item_navi_free";
    public final static String RATING_TIMING_ITEM_NAVI_READ = "item_navi_read";
    public final static String RATING_TIMING_STAMP_VISIT = "stamp_visit";
    public final static String RATING_TIMING_REVIEW_WRITE = "review_write";
    public final static String RATING_TIMING_APP_READ_END = "app_read_end";

    /**ダイアログ情報*/
    private String rating_title = "";
    /**
     * Rating dialog texts from the settings reply. The title is stored as empty when absent; the
     * others must all be present for the fetch to succeed.
     */
    private String rating_message = "";
    private String rating_yes_button = "";
    private String rating_skip_button = "";
    private String rating_no_button = "";
    //let's reviewダイアログの結果
    private String result_rating_button = ""; //yes skip noの値を取る
    /**
     * The star value the user chose, as a float such as 2.5. The service posts it and compares it
     * with 3 to choose the feedback path or the store path.
     */
    private float result_rating_star = 0;
    //Feedbackダイアログのデータ
    private String feedback_id = "";
    /**
     * Feedback dialog texts from a rating reply with fewer than 3 stars. The title and placeholder
     * default to empty; the message and button labels are required.
     */
    private String feedback_title = "";
    private String feedback_message = "";
    private String feedback_place_holder = "";
    private String feedback_yes_button = "";
    private String feedback_skip_button = "";
    private String feedback_no_button = "";
    //Feedbackダイアログの結果
    private long result_feedback_date = 0;
    /**
     * Feedback answer. The button and the free text make up a feedback send, with the text
     * URL-encoded first.
     */
    private String result_feedback_button = ""; //yes skip noの値を取る
    private String result_feedback_text = "";
    //Google Play Storeダイアログの結果
    private long result_googleplay_date = 0;
    /**
     * Store dialog answer. The date is in epoch milliseconds and is posted in seconds.
     */
    private String result_googleplay_button = ""; //yes skip noの値を取る

    /** result_rating_buttonの値 */
    public final static String RATING_BUTTON_RESULT_YES = "yes";
    public final static String RATING_BUTTON_RESULT_SKIP = "skip";
    public final static String RATING_BUTTON_RESULT_NO = "no";

    /**
     * Creates a setting holding only a status; every other field starts as an empty string or 0.
     * The service uses it to preset the get-setting error before a fetch.
     */
    public PapyAppRatingSetting(String status) {
        this.rating_status = status;
    }

    /**
     * Sets the status, timing and rating dialog texts. rating_id and all result and feedback
     * fields keep their defaults.
     */
    public PapyAppRatingSetting(String status, String timing, String title, String message,
                                String yes_button, String skip_button, String no_button) {
        this.rating_status = status;
        this.rating_timing = timing;
        this.rating_title = title;
        this.rating_message = message;
        this.rating_yes_button = yes_button;
        this.rating_skip_button = skip_button;
        this.rating_no_button = no_button;
    }

    public long getLastTimeConnectServer() {
        return last_time_connect_server;
    }

    public void setLastTimeConnectServer(long time) {
        last_time_connect_server = time;
    }

    public String getRatingStatus() {
        return rating_status;
    }

    /**
     * True only for RATING_STATUS_WAIT_SHOW_DIALOG; every other status gives false. equals is
     * called on the status, so the status must not be null.
     */
    public boolean isShowRatingDialog() {
        if (getRatingStatus().equals(RATING_STATUS_WAIT_SHOW_DIALOG)) {
            return true;
        }
        return false;
    }

    public void setRatingStatus(String rating_status) {
        this.rating_status = rating_status;
    }

    public String getRatingId() {
        return rating_id;
    }

    public void setRatingId(String id) {
        rating_id = id;
    }

    public String getRatingTiming() {
        return rating_timing;
    }

    public void setRatingTiming(String timing) {
        rating_timing = timing;
    }

    public String getRatingTitle() {
        return rating_title;
    }

    public void setRatingTitle(String title) {
        rating_title = title;
    }

    public String getRatingMessage() {
        return rating_message;
    }

    public void setRatingMessage(String message) {
        rating_message = message;
    }

    public String getRatingYesButton() {
        return rating_yes_button;
    }

    public void setRatingYesButton(String yes_button) {
        rating_yes_button = yes_button;
    }

    public String getRatingSkipButton() {
        return rating_skip_button;
    }

    public void setRatingSkipButton(String skip_button) {
        rating_skip_button = skip_button;
    }

    public String getRatingNoButton() {
        return rating_no_button;
    }

    public void setRatingNoButton(String no_button) {
        rating_no_button = no_button;
    }

    public String getResultRatingButton() {
        return result_rating_button;
    }

    public void setResultRatingButton(String button) {
        result_rating_button = button;
    }

    public float getResultRatingStar() {
        return result_rating_star;
    }

    public void setResultRatingStar(float rating) {
        result_rating_star = rating;
    }

    public String getFeedbackId() {
        return feedback_id;
    }

    public void setFeedbackId(String id) {
        feedback_id = id;
    }

    public String getFeedbackTitle() {
        return feedback_title;
    }

    public void setFeedbackTitle(String title) {
        feedback_title = title;
    }

    public String getFeedbackMessage() {
        return feedback_message;
    }

    public void setFeedbackMessage(String message) {
        feedback_message = message;
    }

    public String getFeedbackPlaceHolder() {
        return feedback_place_holder;
    }

    public void setFeedbackPlaceHolder(String place_holder) {
        feedback_place_holder = place_holder;
    }

    public String getFeedbackYesButton() {
        return feedback_yes_button;
    }

    public void setFeedbackYesButton(String yes_button) {
        feedback_yes_button = yes_button;
    }

    public String getFeedbackSkipButton() {
        return feedback_skip_button;
    }

    public void setFeedbackSkipButton(String skip_button) {
        feedback_skip_button = skip_button;
    }

    public String getFeedbackNoButton() {
        return feedback_no_button;
    }

    public void setFeedbackNoButton(String no_button) {
        feedback_no_button = no_button;
    }

    public String getResultFeedbackButton() {
        return result_feedback_button;
    }

    public void setResultFeedbackButton(String button) {
        result_feedback_button = button;
    }

    public long getResultFeedbackDate() {
        return result_feedback_date;
    }

    public void setResultFeedbackDate(long date) {
        result_feedback_date = date;
    }

    public String getResultFeedbackText() {
        return result_feedback_text;
    }

    public void setResultFeedbackText(String text) {
        result_feedback_text = text;
    }

    public long getResultGoogleplayDate() {
        return result_googleplay_date;
    }

    public void setResultGoogleplayDate(long date) {
        result_googleplay_date = date;
    }

    public String getResultGoogleplayButton() {
        return result_googleplay_button;
    }

    public void setResultGoogleplayButton(String button) {
        result_googleplay_button = button;
    }
}

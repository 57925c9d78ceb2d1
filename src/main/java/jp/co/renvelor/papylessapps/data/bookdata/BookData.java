package jp.co.renvelor.papylessapps.data.bookdata;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 本の情報クラス.
 */
public class BookData {

    /** 商品id. */
    private String prd_id = null;

    /** 折り返し方向. */
    private int openlr = 1;

    /** 商品タイトル. */
    private String title = null;

    /** 本の説明. */
    private String description = "";

    /** 拡張子. */
    private String ext = "";

    /** ユーザーID. */
    private String user_id = "";

    /** ビュー種類. */
    private String view_type = "";

    /** 商品登録日. */
    private String regist_date = "";

    /** 商品更新日. */
    private String update_date = "";

    /** 最大ページ数. */
    private int page_max = 0;

    /** 新着フラグ. */
    private boolean flg_new = false;

    /** 閲覧期限. */
    private String rental_end = "";

    /**
     * constructor.
     * @param prd_id 商品id
     * @param title 商品タイトル
     * @param ext 拡張子
     * @param openlr 折り返し方向
     * @param page_max ページ数
     * @param description 説明
     * @param regist_date 登録日
     * @param update_date 更新日
     * @param flg_new 新着フラグ
     * @param user_id ユーザーID
     * @param rental_end レンタル期限
     * @param view_type ビュータイプ
     */
    public BookData(String prd_id, String title,
                    String ext, int openlr, int page_max,
                    String description, String regist_date, String update_date,
                    boolean flg_new, String user_id, String rental_end, String view_type) {
        this.prd_id = prd_id;
        this.title = title;
        this.ext = ext;
        this.openlr = openlr;
        this.page_max = page_max;
        this.description = description;
        this.regist_date = regist_date;
        this.update_date = update_date;
        this.flg_new = flg_new;
        this.user_id = user_id;
        this.rental_end = rental_end;
        this.view_type = view_type;
    }

    /**
     * setter：商品IDのセッター.
     *
     * @param id 商品ID
     */
    public void setPrdID(String id) {
        prd_id = id;
    }

    /**
     * getter：商品IDを取得.
     * @return prd_id商品ID
     */
    public String getPrdID() {
        return prd_id;
    }

    /**
     * 商品タイトルのセッター.
     * @param title 商品タイトル
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 商品タイトルのゲッター.
     * @return 商品タイトル
     */
    public String getTitle() {
        return title;
    }

    /**
     * 商品タイトルの一部をゲット.
     * @param head_len 最初の文字数
     * @param tail_len 最後の文字数
     * @param margin マージン文字
     * @return 省略したタイトル
     */
    public String getSubTitle(int head_len, int tail_len, String margin) {

        // A null title yields an empty string, so callers can display the result without a null
        // check.
        if (title == null) {
            return "";
        }

        int len = title.length();

        // When the title fits in head_len + tail_len characters it is returned whole, with no
        // margin. Example: length 12, head 4, tail 3 gives the first 4 characters, then margin,
        // then characters 9 to 11.
        if (len <= head_len + tail_len) {
            return title;
        } else {
            return title.substring(0, head_len) +  margin + title.substring(len - tail_len, len);
        }

    }

    /**
     * 折り返し方向のセッター.
     * @param openlr 折り返し方向
     */
    public void setOpenlr(int openlr) {
        this.openlr = openlr;
    }

    /**
     * 折り返し方向を取得.
     * @return 折り返し方向
     */
    public int getOpenlr() {
        return openlr;
    }

    /**
     * 拡張子を設定.
     * @param ext 拡張子
     */
    public void setExt(String ext) {
        this.ext = ext;
    }

    /**
     * 拡張子を取得.
     * @return 拡張子
     */
    public String getExt() {
        return ext;
    }

    /**
     * 説明文のセッター.
     * @param description 説明文
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 説明文のゲッター.
     * @return 説明文
     */
    public String getdescription() {
        return description;
    }

    /**
     * 本タイプを設定.
     * @param view_type 本タイプ
     */
    public void setView_type(String view_type) {
        this.view_type = view_type;
    }

    /**
     * 本タイプのゲッター.
     * @return 本タイプ
     */
    public String getView_type() {
        return view_type;
    }

    /**
     * ページ数をセット.
     * @param page_max 最大ページ数
     */
    public void setPageMax(int page_max) {
        this.page_max = page_max;
    }

    /**
     * ページ数のゲッター.
     * @return 最大ページ数
     */
    public int getPageMax() {
        return page_max;
    }

    /**
     * 登録日時のセッター.
     * @param regist_date 登録日時
     */
    public void setRegistdate(String regist_date) {
        this.regist_date = regist_date;
    }

    /**
     * 登録日時のゲッター.
     * @return 登録日時
     */
    public String getRegistDate() {
        return regist_date;
    }

    /**
     * 更新日時のセッター.
     * @param update_date 更新日時
     */
    public void setUpdatedate(String update_date) {
        this.update_date = update_date;
    }

    /**
     * 更新日時のゲッター.
     * @return 更新日時
     */
    public String getUpdateDate() {
        return update_date;
    }

    /**
     * 新着フラグをセット.
     * @param flg_new 新着フラグ
     */
    public void setFlgNew(boolean flg_new) {
        this.flg_new = flg_new;
    }

    /**
     * 新着フラグのゲッター.
     * @return 新着フラグ
     */
    public boolean getFlgNew() {
        return flg_new;
    }

    /**
     * ユーザーIDをセット.
     * @param user_id ユーザーID
     */
    public void setUserID(String user_id) {
        this.user_id = user_id;
    }

    /**
     * ユーザーIDのゲッター.
     * @return ユーザーＩＤ
     */
    public String getUserID() {
        return user_id;
    }

    /**
     * 閲覧期限の保存（clubnetjstで来るので、データベースにも同じタイムゾーンでも保持）
     * @param rental_end 閲覧期限
     */
    public void setRentalEndJST(String rental_end) {
        this.rental_end = rental_end;
    }

    /**
     * 閲覧期限のゲッター(保存したままの値).
     * @return 閲覧期限
     */
    public String getRentalEndJST() {
        return rental_end;
    }

    /**
     * 閲覧期限のゲッター(スマフォのタイムゾーンで書式化して返す).
     * @return 閲覧期限
     */
    public String getRentalEndDev() {

        // A value starting with "9999" is returned as the bare marker "9999" without parsing.
        // rental_end must not be null here, since startsWith would throw NullPointerException.
        if (rental_end.startsWith("9999")) {
            return "9999";
        }

        String retStr;
        // Both formatters are built on each call. SimpleDateFormat keeps mutable state and is not
        // thread-safe, so a shared instance would need locking.
        SimpleDateFormat sdf_to_jst = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);

        SimpleDateFormat sdf_to_dev = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf_to_dev.setTimeZone(TimeZone.getDefault());
        sdf_to_jst.setTimeZone(TimeZone.getTimeZone("JST"));
        try {

            // Parsing starts at the beginning of the string and ignores any text after the
            // seconds. In the default lenient mode, out-of-range fields such as a 13th month roll
            // over instead of failing.
            Date date = sdf_to_jst.parse(rental_end);
            retStr = sdf_to_dev.format(date);

        } catch (ParseException e) {
            // On a parse failure the stack trace is printed and an empty string is returned, not
            // the stored value.
            e.printStackTrace();
            retStr = "";
        }

        return retStr;
    }

    /**
     *  閲覧期限のゲッター(yyyyMMddHHmmss形式で返す).
     * @return 閲覧期限
     */
    public String getRentalEndYmdHisJSTString() {

        if (rental_end.startsWith("9999")) {
            return "9999";
        }

        String retStr;
        SimpleDateFormat sdf_to_jst = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);

        SimpleDateFormat sdf_to_server = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN);
        try {

            // Parsing and formatting both use the default zone, so the wall-clock digits are
            // unchanged. Only the separators are dropped: "yyyy-MM-dd HH:mm:ss" becomes the
            // 14-digit "yyyyMMddHHmmss".
            Date date = sdf_to_jst.parse(rental_end);
            retStr = sdf_to_server.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
            retStr = "";
        }

        return retStr;
    }

    /**
     * スマフォの年月日時.
     * @return 閲覧期限
     */
    public String getRentalEndYmdHisDevString() {

        if (rental_end.startsWith("9999")) {
            return "9999";
        }

        String retStr;
        SimpleDateFormat sdf_to_jst = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);

        SimpleDateFormat sdf_to_server = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        sdf_to_server.setTimeZone(TimeZone.getDefault());
        sdf_to_jst.setTimeZone(TimeZone.getTimeZone("JST"));
        try {

            // This differs from getRentalEndYmdHisJSTString in parsing in the "JST" zone and
            // formatting with the device default locale and time zone.
            Date date = sdf_to_jst.parse(rental_end);
            retStr = sdf_to_server.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
            retStr = "";
        }

        return retStr;
    }

    /**
     * JSTで閲覧期限の取得.
     * @return 閲覧期限
     */
    public long getRentalEndTime2() {

        // The marker 9999 is a plain number, not epoch seconds, so callers comparing it with the
        // current time must test for it first.
        if (rental_end.startsWith("9999")) {
            return 9999;
        }

        long rentalEndTime = 0;
        SimpleDateFormat sdf = new SimpleDateFormat();

        // The string is read as a wall-clock time in the "JST" zone. getRentalEndYmdHisJSTString
        // parses in the device default zone.
        TimeZone tz = TimeZone.getTimeZone("JST");
        String pattern = "yyyy-MM-dd HH:mm:ss";

        sdf.applyPattern(pattern);
        sdf.setTimeZone(tz);

        try {

            // getTime() is milliseconds since the epoch; dividing by 1000 gives whole seconds,
            // truncated.
            rentalEndTime = sdf.parse(rental_end).getTime() / 1000;

        } catch (ParseException e) {
            // On a parse failure the result stays 0.
            e.printStackTrace();
        }

        return rentalEndTime;
    }

}

/*
 * Gathers the names of private files and shared preferences, preference keys, intent actions, tab
 * ids and other constants used across the app, together with small static helpers. The helpers
 * build version and user-agent strings, read the display size through the older or newer Display
 * API, and replace the last match in a string. They also test store hosts, supply the database
 * date format and the time in seconds, compute an MD5 hex digest, and log intent extras
 * recursively. None of the helpers keep state between calls.
 */
package jp.co.renvelor.papylessapps.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Set;

public class PapylessCommClass {

	//アプリバージョン情報記録ファイル
	public static final String FILE_NAME_VERSION="papy_app_ver";
	//アプリバージョンアップ記録ファイル
	public static final String FILE_NAME_VERSION_UP="papy_app_ver_up";
	//アプリ内部状態記録ファイル
	public static final String FILE_NAME_APP_DATA="papy_app_data";
	//ログ記録ファイル
	public static final String FILE_NAME_APPLOG="papy_app_log";
	//利用情報記録ファイル
	public static final String FILE_NAME_APPUSELOG="papy_app_use_log";
	//ユーザー情報記録ファイル
	public static final String FILE_NAME_USER_DATA="papy_user_data";
	//課金用記録ファイル
	public static final String FILE_NAME_BILLING_FLAG="papy_purchase_flg";
	//InstallReferrer保持ファイル
	public static final String FILE_NAME_INSTALL_REFERRER="install_ref";
	//InstallReferrer操作用ワークファイル
	public static final String FILE_NAME_INSTALL_REFERRER_WORK="install_ref_work";
	//アプリレーティング選択状況記録用
	public static final String FILE_NAME_RATING_SETTING="papy_rating_setting";
	
	//PapylessSharePrefer
	public static final String papy_app_prefer_name="co_renvelor_app_data";
	public static final String papy_app_prefer_name_usc="co_renvelor_usc_data";
	public static final String papy_app_prefer_name_push="co_renvelor_push_data";
	
	
	/**
	 * Not final; getAppBrowserUA appends the version name to it, giving "RentaApp/" followed by
	 * the versionName.
	 */
	public static String APP_CLIENT_NAME="RentaApp/";	// +version
	public static String APP_HTTP_CLIENT_NAME=" HttpClient";
	
	public static final String USC1PreferKeyTmpUSC1="tmp_usc1";
	
	public static final int SCREAN_TYPE_TAP=0;
	public static final int SCREAN_TYPE_ALL=1;
	public static final int SCREAN_TYPE_NONE=2;
	
	public static final int OPEN_STYLE_LEFT=-1;
	public static final int OPEN_STYLE_RIGHT=1;
	
	public static final int DEV_DIRECTION_VERTICAL=0;
	public static final int DEV_DIRECTION_HORIZON=1;
	
	public static final int MAX_BOOK_NUM=0;
	
	public static final int MAX_SHELF_NUM=50;
	
	public static final int TAP_WIDTH_DEF=3;
	public static final int TAP_WIDTH_MIN=0;
	public static final int TAP_WIDTH_MAX=3;
	
	public static final int HEIGHT_Q_BORDER=150000;
	
	public static final int IMAGE_VIEWER_DEF_SINGLE_QUA=1;
	public static final int IMAGE_VIEWER_DEF_SPREAD_QUA=2;
	
	public static final String ImageViewPreferKeyHead="img_view_";
	public static final String ImageViewPreferKeyLastPageBottom="_last_page";
	
	public static final String ImageViewPreferKeyFit="img_view_fit";
	public static final String ImageViewPreferKeyQuaAuto="img_view_image_quarity_auto";
	public static final String ImageViewPreferKeySingleQua="img_view_image_quarity_single";
	public static final String ImageViewPreferKeySpreadQua="img_view_image_quarity_spread";
	public static final String ImageViewPreferKeySpread="img_view_spread";
	public static final String ImageViewPreferKeyShowImageQToast="img_view_imageq_toast";
	public static final String ImageViewPreferKeyTapWidth="img_view_tap_width";
	public static final String ImageViewPreferKeyShowTop="img_view_show_top";
	public static final String ImageViewPreferKeyShowLimitToast="img_view_limit_toast";
	public static final String ImageViewPreferKeyDirection="read_direction";
	
	public static final String BookHistoryPreferKeyHead="bookhistory_data_";
	public static final String BookHistoryPreferKeyDL="bookhistory_data__download";
	public static final String BookHistoryPreferKeyRead="bookhistory_data__read";
	
	public static final String BookShelfPreferKeyHead="bookshelf_data_";
	public static final String BookShelfPreferKeyLastPage="bookshelf_data__last_page";
	
	public static final String TabPreferKeyLastPage="tab_data_last_page";
	public static final String TabPreferKeyStartPageSetting="tab_data_start_page_setting";
	
	//お知らせ
	public static final String NotifyPreferKeyDevToken="notify_data_token";
	public static final String NotifyPreferKeySendFlg="notify_data_send_flg";
	public static final String NotifyPreferKeyUsc="notify_data_usc";

	//DL用
	public static final String PAPY_INTETN_ACTION_NAME_DL="co.renvelor.papylessapps.GET";
	
	//アプリ内HELP用
	public static final String LOCAL_HELP_PATH="file:///android_asset/help/localHTML.html";
	public static final String LOCAL_HELP_MCHANGE_PATH="file:///android_asset/help/localHTML_model_change.html";
	
	//各Tab「選択状態ID」
	public static final int TAB_ID_FREE=1;
	public static final int TAB_ID_RENT=3;
	public static final int TAB_ID_SHOP=2;
	public static final int TAB_ID_SHELF=4;
	public static final int TAB_ID_TATECOMI=5;
	
	//各Tab「表示順ID」
	public static final int ST_TAB_ID_AUTO=0;
	public static final int ST_TAB_ID_FREE=1;
	public static final int ST_TAB_ID_SHELF=2;
	public static final int ST_TAB_ID_SHOP=3;
	public static final int ST_TAB_ID_TATECOMI=4;
	
	//RATING
	public static final String PAPY_BLOAD_KEY_NAME_RATING_SETTING_UPDATE="key_rating_setting_update";
	public static final String PAPY_BLOAD_KEY_VAL_RATING_SETTING_UPDATE="rating_setting_update";
	public static final String PAPY_BLOAD_KEY_VAL_RATING_SETTING_NOTUPDATE="rating_setting_not_update";
	public static final String PAPY_INTETN_ACTION_NAME_RATING="co.renvelor.papylessapps.rating";
	//ダイアログ種類
	public static final String PAPY_BLOAD_KEY_NAME_RATING_DIALOG_TYPE="dialog_type";
	public static final String PAPY_RATING_DIALOG_TYPE_GOOGLE="dialog_google";
	public static final String PAPY_RATING_DIALOG_TYPE_FEEDBACL="dialog_feedback";
	public static final String PAPY_RATING_DIALOG_TYPE_THNK="dialog_thnk";
	
	
	public static final int MAX_SHELF_NAME=50;
	
	/**
	 * 「packageName」からアプリバージョン取得
	 * @param context
	 * @return
	 */
    public static String getAppVersionName(Context context){
    	
    	PackageManager pm=context.getPackageManager();
    	// Returned as is when the package lookup fails.
    	String version="UnKnown";
		try {
			version = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	return version;
    }
    
    private static String getAppBaseUA(Context context) {
		String app_ua = PapyAppDataManager.getUA(context);
		// A stored user agent shorter than 5 characters is replaced by the system http.agent
		// property.
		if(app_ua.length() < 5) {
			app_ua = System.getProperty("http.agent");
		}
		return app_ua;
    }
    
    public static String getAppBrowserUA(Context context) {
    	// Example: a base agent "X" and version 2.5.0 give "X RentaApp/2.5.0".
    	return getAppBaseUA(context) + " " + APP_CLIENT_NAME + getAppVersionName(context);
    }
    
    public static void overrideGetSize(Display dis, Point dis_size){

    	try {
			// getSize is looked up by reflection so the code also runs where Display has no such
			// method; Class.forName loads Point by name for the parameter type.
			Method method_getsize=Display.class.getMethod("getSize",Class.forName("android.graphics.Point"));
			method_getsize.invoke(dis, dis_size);
		} catch (NoSuchMethodException e) {
			//getSizeが実装されていない
			dis_size.x=dis.getWidth();
			dis_size.y=dis.getHeight();
		} catch (ClassNotFoundException e) {
			// Other reflection failures only print the trace and leave dis_size unchanged.
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
    }
    
    //最後に出現するtargetをreplacementに置換する
    public static String replaceLast(String text, String target, String replacement) {
        // Example: replaceLast("a.b.c", ".", "-") gives "a.b-c". With no match the text comes back
        // unchanged, and an empty target puts the replacement at the end.
        int last_index = text.lastIndexOf(target);
        if (last_index > -1) {
            return text.substring(0, last_index) + replacement + text.substring(last_index + target.length(), text.length());
        }
        return text;
    }
    
    //ストアのドメイン（とそのサブドメイン）か
    public static boolean isStoreHost(String host) {
        if (host == null) {
            return false;
        }
        String lower_host = host.toLowerCase(Locale.ROOT);
        // The leading dot keeps a host such as "xbookshop.example" from matching.
        for (String domain : new String[]{"bookshop.example", "comicvault.example", "books.example", "books-old.example", "ebookbank.jp", "renvelor.co.jp"}) {
            if (lower_host.equals(domain) || lower_host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    public static SimpleDateFormat getPapyDBDateFormat(){
    	
    	// A new instance is made each call, since SimpleDateFormat keeps mutable state and is not
    	// safe to share between threads.
    	return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
    
    public static int getIntUNIXTIME(){
    	// The seconds since the epoch are narrowed to int with a plain cast.
    	return (int)(System.currentTimeMillis()/1000);
    }
    
    public static String md5(String str){
    	
    	if (str != null) {
			//ハッシュ生成処理
			byte[] source = str.getBytes();
			String result="";
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("MD5");
				md.update(source);
				
				byte[] digest = md.digest();
				BigInteger bigInt = new BigInteger(1,digest);
				// BigInteger drops leading zeros, so the loop pads the hex back to the 32
				// characters of a 128-bit digest; a digest whose first byte is 0x00 would
				// otherwise print 30 or fewer digits.
				result = bigInt.toString(16);
				
			    while (result.length() < 32) {
			        result = "0" + result;
			    }
			} catch (NoSuchAlgorithmException e) {
				// If MD5 is unavailable, the result stays empty.
				e.printStackTrace();
			}
			
			return result;
		}
    	
    	// A null input is returned as null.
    	return str;
    }
    
    
    public static void dumpExtras(String tag, Bundle extras) {
        if (extras == null) {
            return;
        }
        Set<String> keys = extras.keySet();
        for (String key : keys) {
            Object object = extras.get(key);
            // Nested bundles are walked recursively, so their keys are logged without the parent
            // key.
            if (object instanceof Bundle) {
                dumpExtras(tag, (Bundle) object);
            } else {
                try {
                    // Each value is logged at verbose level through its string form.
                    Log.v(tag,"Extra[" + key + "] :" + extras.get(key));
                } catch (BadParcelableException e) {
                    Log.w(tag,
                            "Extra contains unknown class instance for ["
                                    + key + "]: ", e);
                }
            }
        }
    }
}

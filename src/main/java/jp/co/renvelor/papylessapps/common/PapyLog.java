/*
 * Wraps android.util.Log: dlog and elog write debug and error entries, while the _debug variants
 * ignore their arguments and log nothing.
 */
package jp.co.renvelor.papylessapps.common;

import android.util.Log;

public class PapyLog {

    public static void dlog(String tag, String message){
        Log.d(tag, message);
    }

    public static void elog(String tag, String message){
        Log.e(tag, message);
    }


    public static void dlog_debug(String tag, String message){
    }
    public static void elog_debug(String tag, String message){
    }

}

/*
 * Holds the key strings used with Firebase notifications; the fields are static but not final, so
 * code can reassign them.
 */
package jp.co.renvelor.papylessapps.common;

public class PapyFirebaseCommDef {

    // firebase のキー
    public static String FBKEY_NOTIFY_OPEN       = "notify_open";         // 通知からこっちのアクティビティ起動するかどうか
    public static String FBKEY_NOTIFY_RECEIVE    = "notify_receive";         // 通知を受け取ったかどうか

}

/*
 * Holds a debug-log switch fixed at false and a check that returns true on every call.
 */
package jp.co.renvelor.papylessapps.common;

public class PapyDebugClass {
    public static final boolean SHOW_DEBUG_LOG = false;




    public static boolean all_flg_is_false(){
        return true;
    }


}

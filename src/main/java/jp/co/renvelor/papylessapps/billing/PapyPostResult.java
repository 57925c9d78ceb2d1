/*
 * Stores one exchange with the payment server after a store purchase: the request type (one of the
 * three DO_ASYNC_TYPE values), the reply fields and a connect flag. Package code fills the fields
 * directly. It then calls chk_result, chk_force_cosume and chk_already_exists to choose the next
 * step.
 */
package jp.co.renvelor.papylessapps.billing;

/**
 * [概要]
 * GooglePlayの購入処理終了後の、PAPYの決済サーバーとのやり取りを判別する為のクラス。
 * ※PAPYのサーバーとの通信結果を格納します。
 * 　GooglePlayの決済結果に関しては、PapyBillingResult　で制御
 *
 */
public class PapyPostResult
{
    static final String DO_ASYNC_TYPE_CHK_SESSION    = "chk_session";
    static final String DO_ASYNC_TYPE_RE_SEND_DATA  = "re_send_data";
    static final String DO_ASYNC_TYPE_SEND_DATA      = "send_data";

    boolean flg_connect = false;
    String type = "";
    String async_status_code = "";
    String ss_id = "";
    String result = "";
    String status = "";
    String code = "";
    /**
     * The default "0" reads as off in chk_force_cosume; only "ON", in any letter case, turns it
     * on.
     */
    String flg_consume = "0";
    String msg = "";


    public PapyPostResult( String _result , String _status , String _msg)
    {
        result = _result;
        status = _status;
        msg = _msg;
    }
    public PapyPostResult()
    {
        this("" , "" , "");
    }

    public PapyPostResult( String _result)
    {
        this(_result , "" , "");
    }

    /**
     * [概要] PAPYサーバーの結果を判別するメソッドです
     * @return boolean 処理結果
     */
    public boolean chk_result( )
    {
        // Matches OK in any letter case; the default empty result fails.
        if ( result.equalsIgnoreCase( "OK" ) == true )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * [概要] PAPYサーバーの結果を判別用のメソッドです
     * @return boolean 処理結果
     */
    public boolean chk_force_cosume()
    {
        if ( flg_consume.equalsIgnoreCase( "ON" ) == true )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * [概要] 購入済みで登録済みの判別用メソッドです
     * @return boolean  処理結果
     */
    public boolean chk_already_exists()
    {
        // A prefix test, so a code such as ALREADYEXISTS_1 also matches; unlike the other checks,
        // it is case-sensitive.
        if ( code.startsWith( "ALREADYEXISTS" ) == true )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * [概要] 残っている項目の連結メソッドです
     * @return String  連結返却
     */
    public String get_msg_test()
    {
        // No separator is added between the parts: code E1 and status 9 give "code:E1status:9".
        return "code:" + code + "status:" + status;
    }
}

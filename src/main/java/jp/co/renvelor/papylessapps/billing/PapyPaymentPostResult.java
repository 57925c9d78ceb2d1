/*
 * Holds one reply from the payment server. The constructors set only result, status and message;
 * code and the connect flag keep their defaults of empty and false unless package code sets them,
 * and chk_result reads result.
 */
package jp.co.renvelor.papylessapps.billing;

/**
 * [概要]
 * GooglePlayの購入処理終了後の、PAPYの決済サーバーとのやり取りを判別する為のクラス。
 *
 */
public class PapyPaymentPostResult
{
    boolean flg_connect = false;
    String result = "";
    String status = "";
    String code = "";
    String msg = "";




    public PapyPaymentPostResult( String _result , String _status , String _msg)
    {
        result = _result;
        status = _status;
        msg = _msg;
    }

    public PapyPaymentPostResult()
    {
        this("" , "" , "");
    }

    public PapyPaymentPostResult( String _result)
    {
        this(_result , "" , "");
    }


    /**
     * [概要] PAPYサーバーの結果を判別するメソッドです
     * @return boolean 処理結果
     */
    public boolean chk_result( )
    {
        // The test ignores case, so "ok" and "Ok" also pass; the default empty result fails.
        if ( result.equalsIgnoreCase( "OK" ) == true )
        {
            return true;
        }
        else
        {
            return false;
        }
    }


}

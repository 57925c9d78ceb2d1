/*
 * Groups the results gathered after an in-app billing step: the purchase, two server post results,
 * and the purchase and consume results. The three constants mark which stage the follow-up
 * handling belongs to: session check, billing start or purchase start.
 */
package jp.co.renvelor.papylessapps.billing;

import jp.co.renvelor.papylessapps.util.labHelper.IabResult;
import jp.co.renvelor.papylessapps.util.labHelper.Purchase;

/**
 * [概要] IAB完了後に、一時的に受け取る系のデータを保存するクラス
 */
public class PapyBillingResult
{
    // IAB完了後の処理が行われる箇所を判別する為の制御
    public static final int PAPY_BILL_STAT_CHK_SESSION   = 1 ;
    public static final int PAPY_BILL_STAT_START_IAB      = 2 ;
    public static final int PAPY_BILL_STAT_START_PURCHASE = 3 ;

    Purchase     purchase                =null ;
    PapyPostResult    chk_ss_async_result    =null  ;
    PapyPostResult   send_data_async_result=null  ;
    IabResult    purchase_iab_result    =null  ;
    IabResult    consume_iab_result    =null  ;
}

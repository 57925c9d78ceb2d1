/*
 * Keeps one purchase record in the app's private file papy_purchase_flg, as one line of product ID
 * and purchase time joined by a comma. Callers write the record after a purchase, can test for it
 * or read it back later, and delete it when it is no longer needed. The four static methods share
 * nothing but that file name. Each I/O error is printed and swallowed, so no method here throws a
 * checked exception.
 */
package jp.co.renvelor.papylessapps.billing;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import jp.co.renvelor.papylessapps.common.PapyLog;

/**
 * [概要]
 * 課金フラグ用のファイルを操作するクラス
 */
public class PapyBillingManager
{
    private static final String TAG = PapyBillingManager.class.getSimpleName();


    /**
     * [概要] 商品IDと、購入日時を書き込みます
     * @param _context        Context
     * @param _product_id    商品ID
     * @param _purchace_time 購入日時
     */
    public static void write_billing_flag(Context _context, String _product_id, String _purchace_time )
    {
        PapyLog.elog_debug( TAG , "write_billing_flag" );

        FileOutputStream out = null;
        String file_name = "papy_purchase_flg";

        // Example: product p1 and time 123 give the line "p1,123\n"; read_billing_flag returns it
        // without the newline, as "p1,123".
        String w_data = _product_id + "," + _purchace_time + "\n";

        try
        {
            // MODE_PRIVATE replaces any existing file, so only the latest record is kept.
            out = _context.openFileOutput(file_name , _context.MODE_PRIVATE);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
            pw.print(w_data);

            // Closing the writer flushes its buffered text to the stream; without this the file
            // could stay empty.
            pw.close();
            out.close();
        }
        catch( FileNotFoundException e)
        {
            // Errors are only printed, so the caller gets no sign that the write failed.
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * [概要] 課金用ファイルを読み込み 商品IDと、購入日時を取得します
     * @param _context  Context
     * @return 商品ID,購入日時（読み込み失敗の場合は、""をセットしての返却）
     */
    public static String read_billing_flag(Context _context )
    {
        String product_id = "";

        PapyLog.elog_debug( TAG , "read_billing_flag" );

        //ファイルが無い場合はそのまま返却
        boolean flg_file_exists = _context.getFileStreamPath( "papy_purchase_flg" ).exists();
        // A missing file gives an empty string, which callers can tell apart from a record that
        // was read.
        if ( flg_file_exists == false )
        {
            return "";
        }

        //以下 ファイル展開
        InputStream in = null;
        BufferedReader br = null;

        try
        {
            in = _context.openFileInput( "papy_purchase_flg" );
            br = new BufferedReader( new InputStreamReader( in , "UTF-8" ) );
            String line = "";
            // 空行を読み飛ばす
            do
            {
                // Skips empty lines; if the file is empty or holds only empty lines, readLine ends
                // with null and the method returns null, not "".
                line = br.readLine();
            }
            while ( line != null && line.length() < 1 );
            product_id = line;
            in.close();
        }
        catch ( FileNotFoundException e )
        {
            e.printStackTrace();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }

        // Still "" if opening or reading the file failed.
        return product_id;
    }

    /**
     * [概要] 課金が完了したファイルを削除します
     * @param _context   Context
     */
    public static void delete_billing_flag(Context _context )
    {
        PapyLog.elog_debug( TAG , "delete_billing_flag" );

        //ファイルが無い場合はそのまま返却
        File extra_file = _context.getFileStreamPath("papy_purchase_flg");
        if ( extra_file.exists() == false )
        {
            PapyLog.elog_debug( TAG , "file is not exists" );
            return;
        }

        PapyLog.elog_debug( TAG , "file delete" );

        // The boolean result of delete is not checked, so if the delete fails the file stays and
        // is_exists_billing_flag still reports true.
        extra_file.delete( );

    }


    /**
     * [概要] ファイルが残っているか？のチェックです
     * @param _context    Context
     * @return true 存在　false   存在しない
     */
    public static boolean is_exists_billing_flag(Context _context )
    {
        PapyLog.elog_debug( TAG , "is_exists_billing_flag" );
        // Only tests that the file exists; an empty file still counts as true.
        return ( _context.getFileStreamPath("papy_purchase_flg" ).exists() );
    }
}

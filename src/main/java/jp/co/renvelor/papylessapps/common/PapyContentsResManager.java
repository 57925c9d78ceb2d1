/*
 * Finds content files in the app's private files directory by base name and type extension, and
 * reads an index file into its lines. It derives a size either by summing the size column of the
 * index or from the first existing resource file among .epubx, .res and .epub. papyResIsExists is
 * the existence check that the other methods call first, and a missing file yields null or -1.
 */
package jp.co.renvelor.papylessapps.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PapyContentsResManager {

    private static final String TAG = PapyContentsResManager.class.getSimpleName();

    /**
     *
     * @param ctx        : アプリケーションコンテキスト
     * @param cFileType  : 検索したいファイルの種別
     * @param fileName   : 検索したいファイル名（拡張子が無い物）
     * @return boolean true が返ってくる場合は存在。
     */
    public boolean papyResIsExists( Context ctx, String cFileType, String fileName ){
        boolean retVal = false;

        String fName;
        // Only the five listed types map to an extension; any other type returns false without
        // touching the file system.
        if( cFileType.equals( "idx" ) ){
            fName = fileName + ".idx";
        }else if( cFileType.equals("res") ){
            fName = fileName + ".res";
        }else if( cFileType.equals("jpg") ){
            fName = fileName + ".jpg";
        }else if( cFileType.equals("epub") ){
            fName = fileName + ".epub";
        }else if( cFileType.equals("epubx") ){
            fName = fileName + ".epubx";
        }else
            return retVal;

        // ファイルの存在検索
        File file = ctx.getFileStreamPath( fName );
        // getFileStreamPath resolves the name inside the same private directory that openFileInput
        // reads from.
        if( file.exists() ){
            // ファイルが存在する。
            retVal = true;
            Log.d(TAG, "papyResIsExists:file_exists");
        }else {
            // ファイルが存在しない。
            Log.d(TAG, "papyResIsExists:file is not exists");
        }

        return retVal;
    }

    /**
     * @param cns
     * @param fileName      : ブランドＩＤを含むリソースファイル名
     * @return          : 読み込んだindexデータ
     *                              配列のデータ : 0: ファイルの種別 （jpegなどの文字列）
     *                                             1: 相対位置のパス（資材、アイテムのファイル順）
     *                                             2: データサイズ
     *                                             3: 作成日時（UTC）
     */
    public String[] getIndexFileData( Context cns, String fileName ) {

        // Stays null if opening or reading throws, so callers see the same null as for a missing
        // index.
        String[] retStr = null;

        // index ファイルの存在チェック
        if( ! papyResIsExists( cns, "idx", fileName ) ){
            // データ無し
            return null;
        }


        // Indexデータを読み込む。
        final String fNamePost = ".idx";

        String idxFileName = fileName + fNamePost;

        // ファイルの存在検索
        File file = cns.getFileStreamPath( idxFileName );
        if( file.exists() ){
            Log.d(TAG, "index file is existst.");
        }else {
            // ファイルが存在しない。
            Log.e(TAG, "index file is not existst.");
            return null;
        }

        InputStream in = null;
        try {
            in = cns.openFileInput( idxFileName );

            // 読み込みバッファとして、ファイルの長さ領域サイズを確保
            byte[] readBytes = new byte[in.available()];
            // ファイル全てを読み込んで
            in.read(readBytes);
            // 一行毎を配列に格納
            String str = new String(readBytes);
            // A single read into a buffer sized by available() is taken as the whole file, decoded
            // with the platform default charset; split drops trailing empty strings, so a final
            // newline adds no empty element.
            retStr = str.split("\n");

            if( in != null ) in.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            // This close covers the paths where an exception skipped the close inside the try.
            if( in != null ) try { in.close(); } catch (IOException e2) { e2.printStackTrace(); }
        }

        return retStr;
    }


    /**
     * 資材・アイテムのファイルサイズをIndexデータから取得する。
     *
     * @param cns
     * @param wkFName
     * @return
     */
    public int getResFileSizeFromIdxdata( Context cns, String wkFName ){
        // 資材・アイテムのサイズを取得
        int retValFileSize = 0;

        // Example: lines whose size fields are 100 and 250 give 350. Lines with fewer than three
        // comma fields add nothing, and -1 means the index is missing or unreadable.
        String idxTxt[] = getIndexFileData( cns, wkFName );

        if( idxTxt == null ) return -1;

        for( int i = 0; i < idxTxt.length; i++ ){
            String[] Details = idxTxt[i].split(",");
            if( Details.length >= 3 ){
                // A size field that is not a plain integer, including one with spaces, throws
                // NumberFormatException out of this method; a large total can overflow int.
                retValFileSize += Integer.parseInt( Details[2] );
            }
        }

        return retValFileSize;
    }

    /**
     * res ファイルのファイル種類をチェックし、ファイルサイズを取得する。
     * @param cns
     * @param wkFName
     * @return
     */
    public int getResFileSize( Context cns, String wkFName ){
        String add_name;

        // Checks run in the order epubx, res, epub, so when several exist the first one found
        // decides the size.
        if( papyResIsExists( cns, "epubx", wkFName ) ){
            Log.d(TAG, "getResFileSize:file type is epubx." + wkFName );
            add_name = "epubx";
        }else if( papyResIsExists( cns, "res", wkFName ) ){
            Log.d(TAG, "getResFileSize:file type is res." + wkFName );
            add_name = "res";
        }else if( papyResIsExists( cns, "epub", wkFName ) ){
            Log.d(TAG, "getResFileSize:file type is epubxepub." + wkFName );
            add_name = "epub";
        }else{
            Log.e(TAG, "getResFileSize:file is not existst." + wkFName );
            return -1;
        }

        wkFName = wkFName + "." + add_name;

        // リソースファイルのサイズを取得する。
        int ret = 0;
        InputStream in = null;
        try {
            in = cns.openFileInput( wkFName );
            // available() on the newly opened stream is used as the file length; an IOException
            // leaves 0.
            ret = in.available();
            if( in != null ) in.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if( in != null ) try { in.close(); } catch (IOException e2) { e2.printStackTrace(); }
        }
        return ret;

    }



}

/*
 * Downloads one book per intent: it checks and splits the download URL, posts to the server for
 * bibliographic fields, then fetches and saves a page index, records the book in SQLite and in the
 * download lists, fetches a cover image, and finally streams the content file into app-private
 * storage. Each step runs only while processContinue is still true. A failed step calls DLerror,
 * which deletes the book and sends at most one error broadcast per intent. Progress and results go
 * out as broadcasts carrying the caller's action string and the RESPONSE_ keys. The instance
 * fields hold per-download state shared by the helpers: prdId names every saved file,
 * contentsSizeLong comes from the index and drives the space check and progress, and the cookie
 * manager carries the session from the first request to the later ones.
 */
package jp.co.renvelor.papylessapps.data.download;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.renvelor.papylessapps.common.PapyUserData;
import jp.co.renvelor.papylessapps.common.PapyUserDataManager;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.bookdata.BookData;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;
import jp.co.renvelor.papylessapps.data.track.TrackLogManager;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so the instance
 * fields below are reused by each download in turn.
 */
public class DLContentsIntentService extends IntentService {
    private static final String TAG = DLContentsIntentService.class.getSimpleName();
    /**
     * Minimum free space in MB that must remain after the content size is subtracted; see the
     * check in onHandleIntent.
     */
    private static final int ROW_FREE_MEMORY_MB = 5;
    /**
     * Action string for every broadcast this service sends; it is read from the "action" extra,
     * which is the same key as INTENT_KEY_ACTION.
     */
    private String mAction;
    public static final String INTENT_KEY_DL_URL = "dl_url";
    public static final String INTENT_KEY_FREE_SIZE = "free_size";
    public static final String INTENT_KEY_ACTION = "action";

    public static final String RESPONSE_RESULT_KEY = "result";
    public static final String RESPONSE_RESULT_OK = "OK";
    public static final String RESPONSE_RESULT_NG = "NG";
    public static final String RESPONSE_PRDID = "prd_id";
    public static final String RESPONSE_TYPE_KEY = "res_type";
    public static final String RESPONSE_TYPE_BIBLIO = "biblio";
    public static final String RESPONSE_TYPE_INDEX = "page_index";
    public static final String RESPONSE_TYPE_COVER = "cover";
    public static final String RESPONSE_TYPE_CONTENTS = "contents";
    public static final String RESPONSE_TYPE_ERROR = "error";
    public static final String RESPONSE_ERR_TYPE = "err_type";
    public static final String RESPONSE_CON_SIZE = "contents_size";
    public static final String RESPONSE_SAVED_SIZE = "saved_size";

    /**
     * ERR_NO_SIZE is sent when the device lacks space for the content, and ERR_NO_OTHER for every
     * other failure.
     */
    public static final int ERR_NO_SIZE = 1;
    public static final int ERR_NO_OTHER = 2;

    /**
     * Created anew for each valid URL and installed as the process-wide default before every
     * request, so cookies set by the bibliographic request go along with the index, cover and
     * content requests.
     */
    CookieManager mainCookieManager = null;
    /**
     * Number of lines in the index reply, including lines skipped as malformed.
     */
    private int maxPage = 0;
    /**
     * Sum of the third column of every accepted index line; it is the total that the space check
     * and the progress broadcasts use.
     */
    private long contentsSizeLong = 0;
    /**
     * Bytes written to the current output file; it is reset only at the start of getBookRes.
     */
    private long savedSizeLong = 0;
    /**
     * Maps each page code from the index to a map holding its "start" and "end" strings.
     */
    private HashMap<String,HashMap> idxHash;
    /**
     * Maps the 1-based line position in the index to the page code, so a skipped line leaves a gap
     * in the keys.
     */
    private HashMap<Integer,String> pageHash;
    /**
     * Product id taken from the URL; it names the .idx, cover and content files and is passed to
     * every broadcast and delete.
     */
    private String prdId = "";
    /**
     * Set once an error broadcast has gone out, so later failures in the same intent do not
     * broadcast again.
     */
    private boolean errorSent = false;

    /**
     * The string is the worker thread name passed to IntentService.
     */
    public DLContentsIntentService() {
        super("DLContentsIntentSevice");
        Log.d(TAG, "const1");
    }

    public DLContentsIntentService(String name) {
        super(name);
        Log.d(TAG, "const0:"+name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //パラメータ解析
        errorSent = false;
        // The caller must supply this extra, because it is dereferenced below without a null
        // check.
        String dl_url = intent.getStringExtra(INTENT_KEY_DL_URL);
        // Free space arrives in bytes and defaults to 0; for example 52,428,800 bytes becomes 50
        // MB, and a value of 0 skips the space check further down.
        long free_mem = intent.getLongExtra(INTENT_KEY_FREE_SIZE, 0);
        long free_mem_mb = free_mem/1024/1024;
        Log.d(TAG, "free_mem = " + free_mem_mb);
        mAction = intent.getStringExtra("action");
        // Fresh maps per intent, so index data from an earlier download does not leak into this
        // one.
        idxHash = new HashMap<>();
        pageHash = new HashMap<>();
        Log.d(TAG, "dl_url" + "=" + dl_url);
        String dl_server = "";
        String dl_path = "";
        String user_id = "";
        String prd_id = "";
        String script_name = "";
        boolean url_ok = true;
        // The URL must contain a scheme and both "/sc" and "/view_pack" anywhere in it; only then
        // is it split further.
        if((dl_url.indexOf("http://") == -1 && dl_url.indexOf("https://") == -1)
                || dl_url.indexOf("/sc") == -1
                || dl_url.indexOf("/view_pack") == -1
                ){
            Log.e(TAG, "URL is wrong:"+dl_url);
            url_ok = false;
        } else {
            if(dl_url.indexOf("https://") != -1)
                dl_server = dl_url.substring("https://".length(),dl_url.indexOf("/sc"));
            else if(dl_url.indexOf("http://") != -1)
                dl_server = dl_url.substring("http://".length(),dl_url.indexOf("/sc"));
            // The path runs from just after the server up to the query string, or to the end if
            // there is none.
            dl_path = dl_url.substring(dl_url.indexOf(dl_server)+dl_server.length(), dl_url.indexOf("?") != -1 ? dl_url.indexOf("?") : dl_url.length());
            Log.d(TAG, "dl_server=" + dl_server);
            Log.d(TAG, "dl_path=" + dl_path);
            // For example "/sc/a/b/P1/c/V2/d/index.cgi" splits into 9 parts: "", "sc", "a", "b",
            // "P1", "c", "V2", "d", "index.cgi", so index 4 is the product id, 6 the user id and 8
            // the script name.
            String[] path_array  = dl_path.split("/");//先頭に/もあるので[0]は無視
            Log.d(TAG, "path_array.length=" + path_array.length);
            // Fewer than nine parts means the product id, user id or script name would be missing,
            // so the URL is rejected.
            if(path_array.length < 9){
                url_ok = false;
            } else {
                prd_id = path_array[4];
                user_id = path_array[6];
                script_name = path_array[8];
                Log.d(TAG, "path_array="+path_array[0]+","+path_array[1]+","+path_array[2]+","+path_array[3]+","+
                        path_array[4]+","+path_array[5]+","+path_array[6]+","+path_array[7]+","+path_array[8]);
                // Every check below runs even after one fails, so each failing rule gets its own
                // log line.
                if(dl_server.indexOf("dre") == -1){
                    Log.e(TAG, "DL_URL error 1");
                    url_ok = false;
                }
                // The host must also belong to one of the two accepted domains; see
                // isPapyServerHost.
                if(!isPapyServerHost(dl_server)){
                    Log.e(TAG, "DL_URL error 2");
                    url_ok = false;
                }
                if(path_array[1].equals("sc") == false){
                    Log.e(TAG, "DL_URL error 3");
                    url_ok = false;
                }
                if(script_name.equals("index.cgi") == false){
                    Log.e(TAG, "DL_URL error 5");
                    url_ok = false;
                }
                // prdId changes only when every check passes, so a rejected URL reports its error
                // with the prdId left from the previous intent, or the empty initial value.
                if(url_ok){
                    prdId = prd_id;
                }
            }
        }


        //URL check
        boolean processContinue = true;
        // A new cookie store per download keeps one book's session apart from the next.
        if(url_ok) {
            mainCookieManager = new CookieManager();
            //書誌情報の取得
            HashMap<String,String> book_info = getBookBiblioInfo( dl_server, dl_path, user_id);
            BookData book_data = null;
            if(book_info != null){
                // Bookdataのセット
                book_data = setBookData(book_info, user_id);
                Log.d(TAG, "book_data_title=" + book_data.getTitle());
                Log.d(TAG, "book_data_pageMax=" + book_data.getPageMax());
                Log.d(TAG, "book_data_registDate=" + book_data.getRegistDate());
                Log.d(TAG, "book_data_limit=" + book_data.getRentalEndJST());
                // Only the ext values "epub" and "epubx" log the EPUB start event; any other value
                // is logged as an image book.
                if(book_data.getExt().equals("epub") || book_data.getExt().equals("epubx")){
                    TrackLogManager.writeTrackLog(getApplicationContext(), TrackLogManager.TNO_DL_START_EPUBX, book_data.getPrdID());
                } else {
                    TrackLogManager.writeTrackLog(getApplicationContext(), TrackLogManager.TNO_DL_START_IMAGE, book_data.getPrdID());
                }

            } else {
                // book_data stays null on this path; every later step is guarded by
                // processContinue, so it is never dereferenced.
                processContinue = false;
                DLerror(prdId, ERR_NO_OTHER);
            }

            //インデックスデータのDL
            if(processContinue) {
                // Besides saving the index, this fills contentsSizeLong, which the space check
                // needs.
                if(getBookIndexData(book_info, book_data)){
                    if(free_mem_mb > 0) {
                        Log.d(TAG, "free_mem:" + free_mem_mb + "<" + ROW_FREE_MEMORY_MB);
                        // Each term is truncated to whole MB; for example 100 MB free and 97 MB of
                        // content leaves 3, which is below 5, so the download stops with
                        // ERR_NO_SIZE.
                        processContinue = !(free_mem_mb - (contentsSizeLong / 1024 / 1024) < ROW_FREE_MEMORY_MB);
                    }
                    if(processContinue) {
                        bloadProgress(book_data.getPrdID(), RESPONSE_TYPE_INDEX, true);
                    } else {
                        // Cleared again so the size error is sure to be broadcast.
                        errorSent = false;
                        DLerror(prdId, ERR_NO_SIZE);
                    }
                } else {
                    Log.e(TAG, "getBookIndexData error");
                    processContinue = false;
                    DLerror(prdId, ERR_NO_OTHER);
                }

            }
            // The page count stored here is the index line count that getBookIndexData set, not
            // the "page_max" field.
            if(processContinue) {
                //SQLiteにデータセット
                Log.d(TAG, "page_num=" + book_data.getPageMax());
                PapyDBAdapter papyDBAdapter = new PapyDBAdapter(this);
                papyDBAdapter.open();
                papyDBAdapter.setNewBookData(book_data.getPrdID(), book_data.getTitle(), book_data.getExt(),
                        book_data.getOpenlr(), book_data.getPageMax(), book_data.getdescription(),
                        book_data.getUserID(), 1, book_data.getRentalEndJST(), book_data.getView_type());
                papyDBAdapter.close();
                //ユーザーデータをこのユーザーで上書き
                PapyUserData userData = PapyUserDataManager.getUserData(this);
                // The stored user data is rewritten only when the latest user id differs from this
                // book's user.
                if(!userData.getLatestUserID().equals(book_data.getUserID())) {
                    Log.d(TAG, "over write luid:" + userData.getLatestUserID() + "to" + book_data.getUserID());
                    userData.setLatestUserID(book_data.getUserID());
                    PapyUserDataManager.saveUserData(this, userData);
                }
            }
            if(processContinue) {
                //DLしている本のデータを保存
                Log.d(TAG, "save new book list" + book_data.getPrdID());
                // The book is registered as new and as currently downloading before the large
                // transfers begin, and checkDLContinue later asks the same manager whether to keep
                // going.
                PapyDataManager papyDataManager = new PapyDataManager();
                papyDataManager.saveNewBookData(this, book_data.getPrdID());
                papyDataManager.saveNowDLBookData(this, book_data.getPrdID());//現在DL中のリストにも登録する


            }
            // A missing or failed cover does not stop the download; both branches report cover
            // success.
            if(processContinue) {
                //カバーファイルの取得
                if (getBookCoverData(book_info, book_data)) {
                    bloadProgress(book_data.getPrdID(), RESPONSE_TYPE_COVER, true);
                } else {
                    //エラーは無視して次へ
                    Log.e(TAG, "getBookCoverData error");
                    bloadProgress(book_data.getPrdID(), RESPONSE_TYPE_COVER, true);
                }
            }

            //コンテンツファイルの取得
            if(processContinue) {
                // On failure DLerror removes the book that was registered above.
                if(getBookRes(book_info,book_data)){
                    if(book_data.getExt().equals("epub") || book_data.getExt().equals("epubx")){
                        TrackLogManager.writeTrackLog(getApplicationContext(), TrackLogManager.TNO_DL_END_EPUBX, book_data.getPrdID());
                    } else {
                        TrackLogManager.writeTrackLog(getApplicationContext(), TrackLogManager.TNO_DL_END_IMAGE, book_data.getPrdID());
                    }
                }else{
                    Log.e(TAG, "getBookRes error");
                    processContinue = false;
                    DLerror(prdId, ERR_NO_OTHER);
                }
            }
        } else {//urlのフォーマットエラー
            Log.e(TAG,"DL URL error");
            processContinue = false;
            DLerror(prdId, ERR_NO_OTHER);
        }

    }


    /**
     * Lets java.net.URL parse the host so a port or user part is stripped; for example
     * "a.renvelor.co.jp:8080" yields "a.renvelor.co.jp". Lowercasing with Locale.ROOT avoids
     * locale-specific case rules. A match must be exact or end with a dot followed by the domain,
     * so a name that only ends with the domain text without the dot is refused.
     */
    private static boolean isPapyServerHost(String server) {
        String host;
        try {
            host = new URL("https://" + server + "/").getHost();
        } catch (MalformedURLException e) {
            return false;
        }
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("ebookbank.jp") || host.endsWith(".ebookbank.jp")
                || host.equals("renvelor.co.jp") || host.endsWith(".renvelor.co.jp");
    }

    /**
     * Drops the index maps; System.gc only asks the runtime to collect.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy");
        idxHash = null;
        pageHash = null;
        System.gc();
    }

    /**
     * Biblio information get from the DL server
     */
    private HashMap<String,String> getBookBiblioInfo(
            String dl_server,
            String url_str,
            String user_id
    ){
        String ret_str = null;
        Log.d(TAG, "server="+dl_server + ",path="+url_str);
        try {
            ret_str = (String)getBookData(443, dl_server, url_str, "appact=dl", "", "text");
        } catch (IOException e) {
            e.printStackTrace();
        }
        HashMap<String,String> biblio_info = splitResponseData(ret_str);
        if(biblio_info.isEmpty()){
            return null;
        }
        if(biblio_info.size() < 10){
            if(biblio_info.containsKey("code")){
                String err_cd = biblio_info.get("code");
            }
            if(biblio_info.containsKey("message")){
                String err_msg = biblio_info.get("message");
            }
            return null;
        }
        return biblio_info;
    }

    //IndexFileのDL
    private boolean getBookIndexData(
            HashMap<String, String> biblio_info,
            BookData bookData
    ){
        boolean ret = true;
        String index_url;
        String get_idx_str;
        String dl_server;
        String index_str = "";
        String[] temp_array;
        String[] index_line_array;

        String index_text = null;

        if(biblio_info.get("url_idx") == null){
            bloadProgress(bookData.getPrdID(), RESPONSE_TYPE_BIBLIO, false);
            Log.e(TAG, "no_idx_url_data");
            return false;
        }
        // The biblio success broadcast is sent here rather than where the bibliographic data is
        // fetched.
        bloadProgress(bookData.getPrdID(), RESPONSE_TYPE_BIBLIO, true);
        index_url = biblio_info.get("url_idx");
        //Server Name
        index_url = index_url.replaceFirst("http://","");
        index_url = index_url.replaceFirst("https://","");
        temp_array = index_url.split("/");
        dl_server = temp_array[0];
        // replaceFirst treats the server as a regular expression, and its first match is at the
        // start of the string, where the server text sits.
        get_idx_str = index_url.replaceFirst(dl_server,"");
        Log.d(TAG, "get_idx_str="+get_idx_str+",srv="+dl_server);


        try {
            index_text = (String) getBookData(443, dl_server,get_idx_str,"", "", "text");
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if(index_text == null){
            return false;
        }

        // getBookData ends every line with "\n", and split drops trailing empty strings, so
        // maxPage equals the number of lines the server sent.
        index_line_array = index_text.split("\n");
        maxPage = index_line_array.length ;
        Log.d(TAG, "page_num=" + maxPage);
        bookData.setPageMax(maxPage);
        contentsSizeLong = 0;
        for(int i = 0; i < index_line_array.length; i++) {
            //内部データ用にHashMapに変換

            String[] detail_array = index_line_array[i].split(",");
            //コード,start,end
            if(detail_array.length < 3){
                continue;//空行などはスキップ
            }
            //エラーコードが返ってきていないかチェック
            if(detail_array[0].startsWith("code") || detail_array[0].startsWith("Code")){
                return false;
            }
            // Only accepted lines reach the saved .idx file.
            index_str = index_str + index_line_array[i] + "\n";
            HashMap<String, String> temp_hash = new HashMap<String, String>();
            temp_hash.put("start", detail_array[1]);
            temp_hash.put("end", detail_array[2]);
            // The third field must be an integer, or parseInt throws NumberFormatException, which
            // nothing here catches. For example "p001,0,2048" stores p001 with start "0" and end
            // "2048", maps its line position to p001, and adds 2048 to the total.
            int size = Integer.parseInt(detail_array[2]);
            contentsSizeLong += size;
            idxHash.put(detail_array[0], temp_hash);
            pageHash.put(i + 1, detail_array[0]);

        }
        //インデックスファイルに書き出す
        try {
            // A failed write is only logged, and the method still returns true.
            FileOutputStream fos = openFileOutput(prdId+".idx", Context.MODE_PRIVATE);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.write(index_str);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "size=" + contentsSizeLong);

        return ret;
    }
    /**
     * カバーイメージを取得
     */
    private boolean getBookCoverData(
            HashMap<String, String> biblio_info,
            BookData bookData
    ){
        boolean ret = false;
        String image_url;
        String cover_file_name;
        int dl_port = 0;
        String dl_server;
        String get_img_str;
        String[] temp_array;
        if(biblio_info.containsKey("image")){
            image_url = biblio_info.get("image");
            if(image_url.indexOf("http://") != -1){
                image_url = image_url.replaceFirst("http://","");
                dl_port = 80;
            } else {
                image_url = image_url.replaceFirst("https://","");
                dl_port = 443;
            }
            if(image_url.indexOf("img.ebookbank.jp") != -1 && dl_port == 443)
                image_url = image_url.replaceFirst("img.ebookbank.jp","img.renvelor.co.jp");
            temp_array = image_url.split("/");
            dl_server = temp_array[0];
            get_img_str = image_url.replaceFirst(dl_server,"");
            Log.d(TAG, "get_img_str="+get_img_str+",srv="+dl_server);
            try {
                cover_file_name = (String)getBookContents(dl_port, dl_server, get_img_str, "", "", "cover");
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            if(cover_file_name != null){
                Log.d(TAG,"cover_file_name="+cover_file_name);
                // Whether the file exists is only logged and does not change the result.
                File file = getFileStreamPath(cover_file_name);
                if(file.exists())
                    Log.d(TAG,"cover file_exists");
                else
                    Log.e(TAG,"cover file_no_exists");

                ret = true;
            } else {
                ret = false;
                Log.e(TAG,"DL cover file error(1)");
            }

        } else {//画像を取得しないがスルー
            ret = false;
            Log.e(TAG, "cover image can not DL");
        }
        return ret;
    }
    /**
     * コンテンツファイルを取得
     */
    private boolean getBookRes(
            HashMap<String, String> biblio_info,
            BookData bookData
    ){
        String get_dat_str;
        String dl_server;
        String dat_url;
        String contents_file_name;
        String[] temp_array;
        boolean ret = false;
        //Server Name
        dat_url = biblio_info.get("url_dat");
        dat_url = dat_url.replaceFirst("http://","");
        dat_url = dat_url.replaceFirst("https://","");
        temp_array = dat_url.split("/");
        dl_server = temp_array[0];
        get_dat_str = dat_url.replaceFirst(dl_server,"");
        Log.d(TAG, "get_dat_str="+get_dat_str+",srv="+dl_server);
        //Contents data の取得
        savedSizeLong = 0;//進行状況を０に初期化
        try {
            contents_file_name = (String) getBookContents(443, dl_server, get_dat_str, "", "", RESPONSE_TYPE_CONTENTS+"_"+bookData.getExt());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Success needs both a returned file name and that file being present in app storage.
        if(contents_file_name != null){
            File file = getFileStreamPath(contents_file_name);
            if(file.exists()){
                Log.d(TAG, "contents_file_is_exists_" + contents_file_name);
                ret = true;
            } else{
                Log.e(TAG,"contents_file_is_not_exists_"+contents_file_name);
                ret = false;
            }
        } else{
            Log.e(TAG,"DL res file error(1)");
            ret = false;
        }

        return ret;
    }

    /**
     * コンテンツの情報を取得
     */
    private Object getBookData(int dlPort, String exSrv, String exPath, String exData, String exRange, String exDataType) throws IOException{

        // The default cookie handler is process-wide, so it is set again before each request so
        // that requests share this download's session.
        CookieHandler.setDefault(mainCookieManager); // cookie対応
        String swResponseData = null;
        HttpURLConnection connection = null;
        URL url;
        String swUrl="";
        InputStream is = null;
        for(int tryCnt = 0; tryCnt < 3; tryCnt++){
            if(tryCnt > 0){
                try {
                    Thread.sleep(tryCnt * 1000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "retry sleep error");
                    break;
                }
            }
            // Port 80 selects http and any other value selects https; the port number itself is
            // not put into the URL.
            if(dlPort == 80){
                swUrl = "http";
            } else {
                swUrl = "https";
            }
            swUrl = swUrl + "://" + exSrv + exPath;

            try {
                url = new URL(swUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (ProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            connection.setRequestProperty("User-Agent", PapylessCommClass.APP_CLIENT_NAME+ PapylessCommClass.getAppVersionName(this)+PapylessCommClass.APP_HTTP_CLIENT_NAME);
            // Range and body are optional; an empty string omits them, and closing the writer
            // sends the request.
            if(exRange.length() > 0){
                connection.setRequestProperty("Range", exRange);
            }
            try {
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                if(exData.length() > 0){
                    writer.write(exData); // パラメータを編集してPOSTボディに設定
                }
                writer.close();
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
                    is = connection.getInputStream();
                    StringBuffer response = new StringBuffer();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String line;
                    int line_cnt=0;
                    while ((line = reader.readLine()) != null) {
                        response.append(line + "\n");
                        line_cnt++;
                    }
                    if(line_cnt < 1){
                        Log.w(TAG, "＠getBookData body is null");//3回やり直し
                    } else {
                        swResponseData = response.toString();
                        break;//Success!
                    }
                }
                //それ以外のステータスは再試行
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // The connection and stream are released after every attempt, including a
                // successful one that breaks out of the loop.
                if (connection != null) {
                    connection.disconnect();
                }
                if(is != null){
                    is.close();
                }
            }
        }

        return swResponseData;
    }
    /**
     * Streams a response into a private file named prdId plus an extension: "contents_jpg" gives
     * ".res", "cover" gives ".jpg" and any other type gives ".epubx". Only status 200 is accepted.
     * Any other status or an IOException is retried up to three times, and each retry reopens the
     * file, which truncates it. A stop request, checked before the stream opens and after each
     * chunk is read, ends every retry. It returns the file name only after a full copy, otherwise
     * null.
     */
    private Object getBookContents(int dlPort, String exSrv, String exPath, String exData, String exRange, String exDataType) throws IOException{

        CookieHandler.setDefault(mainCookieManager);
        String ext = ".res";
        if(!exDataType.equals("contents_jpg"))
            ext = ".epubx";
        if(exDataType.equals("cover"))
            ext = ".jpg";
        String outputfilename = prdId + ext;
        HttpURLConnection connection = null;
        URL url;
        String swUrl="";
        InputStream is = null;
        boolean allCompleated = false;
        for(int tryCnt = 0; tryCnt < 3; tryCnt++){
            if(tryCnt > 0){
                try {
                    Thread.sleep(tryCnt * 1000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "retry sleep error");
                    break;
                }
            }
            if(dlPort == 80){
                swUrl = "http";
            } else {
                swUrl = "https";
            }
            swUrl = swUrl + "://" + exSrv + exPath;


            try {
                url = new URL(swUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (ProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            connection.setRequestProperty("User-Agent", PapylessCommClass.APP_CLIENT_NAME+ PapylessCommClass.getAppVersionName(this)+PapylessCommClass.APP_HTTP_CLIENT_NAME);
            if(exRange.length() > 0){
                connection.setRequestProperty("Range", exRange);
            }
            try {
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                if(exData.length() > 0){
                    writer.write(exData); // パラメータを編集してPOSTボディに設定
                }
                writer.close();
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    // A download stopped before reading begins leaves the loop with allCompleated
                    // false, so null is returned.
                    if(!checkDLContinue(prdId)){//ストップしている場合は処理終了
                        Log.e(TAG, "ERROR:DL is stopped(2):" + prdId);
                        break;
                    } else {
                        is = connection.getInputStream();
                        //write file
                        BufferedInputStream bis = new BufferedInputStream(is,10240);
                        BufferedOutputStream bos = null;
                        bos = new BufferedOutputStream(openFileOutput(outputfilename,Context.MODE_PRIVATE),10240);
                        byte data[]=new byte[10240];
                        int len = 0;
                        while(true){
                            len = bis.read(data);
                            if(-1 == len){
                                break;
                            } else {
                                // Setting tryCnt to 3 makes the outer loop end after this attempt
                                // instead of retrying.
                                if(!checkDLContinue(prdId)){
                                    Log.e(TAG, "ERROR:DL is stopped(1):" + prdId);
                                    tryCnt = 3;//stop
                                    break;
                                }
                                bos.write(data, 0, len);
                                savedSizeLong += len;
                                // Progress is broadcast after every chunk of up to 10240 bytes,
                                // but only for content types, never for the cover.
                                if(exDataType.equals("contents_jpg") || exDataType.equals("contents_epub") || exDataType.equals("contents_epubx")){
                                    bloadProgressData(prdId,contentsSizeLong,savedSizeLong);
                                }

                            }
                        }
                        bos.flush();
                        bos.close();
                        bis.close();
                        allCompleated = (-1 == len);// a copy ended by a stop request is not complete
                    }
                } else{
                    Log.w(TAG, "HTTP status error:" + status);//再試行
                }
            } catch (IOException e) {
                e.printStackTrace();//再試行
            } finally {
                if(connection != null){
                    connection.disconnect();
                }
                if(is != null){
                    is.close();
                }
            }
            if(allCompleated){
                break ;
            }
        }
        if(allCompleated){
            return outputfilename;
        } else
            return null;
    }


    /**
     * Sends an OK or NG result for one step; res_type is added only for biblio, cover and index,
     * so any other type arrives without it.
     */
    private void bloadProgress(
            String prdIdBkup,
            String resType,
            boolean success
    ){
        Intent intent = new Intent(mAction);
        intent.putExtra(RESPONSE_PRDID, prdIdBkup);
        if(resType.equals(RESPONSE_TYPE_BIBLIO) || resType.equals(RESPONSE_TYPE_COVER) || resType.equals(RESPONSE_TYPE_INDEX)){
            intent.putExtra(RESPONSE_TYPE_KEY, resType);
        }
        if(success){
            intent.putExtra(RESPONSE_RESULT_KEY, RESPONSE_RESULT_OK);
        } else {
            intent.putExtra(RESPONSE_RESULT_KEY, RESPONSE_RESULT_NG);
        }
        sendBroadcast(intent);
    }
    /**
     * The parameters shadow the fields of the same names, so the values sent are the ones passed
     * in.
     */
    private void bloadProgressData(
            String prdIdBkup,//プロダクトID
            long  contentsSizeLong,//コンテンツサイズ全体
            long savedSizeLong//保存されたサイズ
    ){
        Intent intent = new Intent(mAction);
        intent.putExtra(RESPONSE_TYPE_KEY, RESPONSE_TYPE_CONTENTS);
        intent.putExtra(RESPONSE_PRDID, prdIdBkup);
        intent.putExtra(RESPONSE_CON_SIZE,contentsSizeLong);
        intent.putExtra(RESPONSE_SAVED_SIZE,savedSizeLong);
        intent.putExtra(RESPONSE_RESULT_KEY, RESPONSE_RESULT_OK);
        sendBroadcast(intent);
    }
    /**
     * Delegates to the data manager, which decides whether this product's download should go on.
     */
    private boolean checkDLContinue(String prdIdBkup){
        boolean ret = false;
        //DLを続けるかどうかをチェック
        PapyDataManager papyDataManager = new PapyDataManager();
        ret = papyDataManager.checkDLContinue(getApplicationContext(), prdIdBkup);
        return ret;
    }
    /**
     * The book is deleted on every call, even when the error broadcast has already been sent and
     * is therefore suppressed.
     */
    private void DLerror(String prdId, int errType){
        PapyDataManager papyDataManager = new PapyDataManager();
        PapyDBAdapter papyDBAdapter = new PapyDBAdapter(getApplicationContext());
        papyDBAdapter.open();
        papyDataManager.deleteBook(getApplicationContext(), papyDBAdapter, prdId);
        papyDBAdapter.close();
        bloadDLError(prdId, errType);
    }
    /**
     * The error is marked by res_type "error", while the result key still says OK, so receivers
     * must look at the type.
     */
    private void bloadDLError(String prdIdBkup, int errType){
        if(!errorSent) {
            Intent intent = new Intent(mAction);
            intent.putExtra(RESPONSE_TYPE_KEY, RESPONSE_TYPE_ERROR);
            intent.putExtra(RESPONSE_PRDID, prdIdBkup);
            Log.e(TAG, "err:type=" + errType);
            intent.putExtra(RESPONSE_ERR_TYPE, errType);
            intent.putExtra(RESPONSE_RESULT_KEY, RESPONSE_RESULT_OK);
            sendBroadcast(intent);
            errorSent = true;
        }
    }

    /**
     * Fields are separated by commas and each key from its value by a tab. For example
     * "title\tA,ext\tepubx\n" gives title "A" and ext "epubx\n", since the last value keeps the
     * newline that getBookData added. Parts without a tab are skipped, text after a second tab is
     * dropped, and a repeated key keeps its last value. A null reply gives an empty map.
     */
    private HashMap<String,String> splitResponseData(
            String response_str
    ){
        HashMap<String,String> ret_map = new HashMap<>();
        if(response_str == null){
            return ret_map;
        }

        String split_cd = ",";
        String split_val = "\t";//値

        String[] biblio_info = response_str.split(split_cd);
        Log.d(TAG,"length="+biblio_info.length);
        for(int i = 0; i < biblio_info.length; i++){
            String[] temp_array = biblio_info[i].split(split_val);
            if(temp_array.length > 1 )
                ret_map.put(temp_array[0], temp_array[1]);
        }
        return ret_map;
    }

    private BookData setBookData(
            HashMap<String, String> biblio_info,
            String user_id
    ){
        // Reads the field, so the product id is the one the URL check set.
        String prdId = this.prdId;
        String title = "no data";
        String ext = "epubx";
        int openlr = 0;
        String description = "";
        boolean flg_new = true;
        String view_type = "";
        if(biblio_info.containsKey("title")){
            title = biblio_info.get("title");
        }
        if(biblio_info.containsKey("ext")){
            ext = biblio_info.get("ext");
        }
        if(biblio_info.containsKey("openlr")){
            // openlr must be an integer when present, or parseInt throws.
            openlr = Integer.parseInt(biblio_info.get("openlr"));
        }
        int pageMax = 0;

        String limitt = "";
        if(biblio_info.containsKey("limit_dt"))
            limitt = biblio_info.get("limit_dt");
        String end_dt = null;
        String end_y = "",end_mo = "",end_d = "",ed_h = "",end_mi = "",end_s = "";
        // A limit shorter than 8 characters gets a fixed far-future end time. Otherwise the value
        // is cut into 4, 2, 2, 2, 2 and 2 characters to form "Y-M-D h:m:s", so it must then have
        // at least 14 characters.
        if(limitt == null || limitt.length() < 8){//エラーの場合は無期限として扱う
            Log.w(TAG,"end time is not set");
            end_y = "9999";
            end_mo = "12";
            end_d = "31";
            ed_h = "23";
            end_mi = "00";
            end_s = "00";
        } else {
            end_y 	= limitt.substring(0,4);
            end_mo 	= limitt.substring(4,6);
            end_d 	= limitt.substring(6,8);
            ed_h	= limitt.substring(8,10);
            end_mi 	= limitt.substring(10,12);
            end_s 	= limitt.substring(12,14);
        }
        end_dt = end_y + "-" + end_mo + "-" + end_d + " " + ed_h + ":"+end_mi + ":" + end_s;
        if(biblio_info.containsKey("description")){
            description = biblio_info.get("description");
        }
        DateFormat dateFormat = PapylessCommClass.getPapyDBDateFormat();
        Date date = new Date();
        // The current time, formatted with the app's database format, is used for both date
        // arguments.
        String registDate = dateFormat.format(date);
        // view_type is null when the field is absent.
        view_type = biblio_info.get("view_type");
        BookData bookData = new BookData(
                prdId, title, ext, openlr, pageMax, description,
                registDate, registDate, flg_new, user_id, end_dt , view_type);
        // page_max must be an integer when present; the index download later replaces this value
        // with its own line count.
        if(biblio_info.containsKey("page_max")){
            String pageMaxStr = biblio_info.get("page_max");
            bookData.setPageMax(Integer.parseInt(pageMaxStr));
        } else {
            bookData.setPageMax(pageMax);
        }
        return bookData;
    }
}

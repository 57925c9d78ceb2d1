/*
 * Sends pending track logs to the tracking server from an IntentService worker thread, one log
 * file per intent. onHandleIntent first checks the network and the User-Agent. It then treats any
 * recent work_trck_ file as a sign that another run is sending and stops. If none is recent, it
 * picks a log through TrackLogManager.getLogFileName and renames it to a work_ name. It reads the
 * lines, joins them, and POSTs them through sendTrackdata. On success the work file is deleted; on
 * failure it is renamed back so a later run retries it.
 */
package jp.co.renvelor.papylessapps.data.track;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import jp.co.renvelor.papylessapps.common.PapyUserDataManager;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;

public class SendTrackIntentService extends IntentService {

	/**
	 * ログ識別用タグ
	 */
	private static final String TAG = SendTrackIntentService.class.getSimpleName();
	private final String TRACK_SERVER = "track1.tracker.example";
	private final String TRACK_PATH = "/track/sc/app_rtrckrcv.php";
	/**
	 * Connect timeout in milliseconds; SO_TIME_OUT below is the read timeout in milliseconds.
	 */
	private final int CONNECTION_TIME_OUT = 5000;
	private final int SO_TIME_OUT = 30000;
	/**
	 * Set per intent in onHandleIntent and read by sendTrackdata as the User-Agent header.
	 */
	private String UA_global = "";
	public static final String INTENT_KEY_TRACK_ACTION = "track_action";
	public static final String INTENT_KEY_UA = "track_base_ua";
	/**
	 * Age in seconds after which a work file is treated as abandoned rather than in use.
	 */
	private static final int DEL_WORK_FILE_TIME = 300;
	
	public SendTrackIntentService() {
		super("SendTrackIntentService");
	}
	public SendTrackIntentService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Seconds value compared against file modification times divided by 1000 below.
		int cur_unix_time = PapylessCommClass.getIntUNIXTIME();
		//ネットワークに接続できなければキャンセル
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if(activeNetInfo == null) {
			Log.w(TAG, "no network:");
			return;
		}
		// A network in UNKNOWN state is still allowed to proceed.
		if ((activeNetInfo.getState() != NetworkInfo.State.CONNECTED) && (activeNetInfo.getState() != NetworkInfo.State.UNKNOWN)){
			Log.w(TAG, "not connected:");
			return;
		}
		
		String intent_ua = intent.getStringExtra(INTENT_KEY_UA);
		if(intent_ua == null){
			this.UA_global = PapylessCommClass.getAppBrowserUA(this);
		}else{
			this.UA_global = intent_ua;
		}

		//既にトラック送信のサービスが起動していないかチェックする為、work file のlist を取得
		FilenameFilter filter = new FilenameFilter(){
			@Override
			public boolean accept(File dir, String name) {
				return name.matches("work_trck_.+.log");
			}
		};
		File[] list_work_trck = this.getFilesDir().listFiles( filter );
		boolean exists_work_file = false;
		if(list_work_trck.length > 0){
			for(File work_tc_file: list_work_trck){
				// A file counts as in use while younger than DEL_WORK_FILE_TIME. For example,
				// modified at 1000 and now 1250 gives 1300 > 1250, so the run stops. At 1400 the
				// file is deleted and ignored.
				int work_tc_time = (int) (work_tc_file.lastModified() / 1000L);
				if(work_tc_time + DEL_WORK_FILE_TIME > cur_unix_time){
					exists_work_file = true;
				}else{
					if(work_tc_file.exists()){
						Log.e(TAG, "error work file delete");
						work_tc_file.delete();
					}
				}
			}
		}
		//既にwork fileが存在する場合は終了
		if(exists_work_file == true){
			Log.d(TAG, "other service is working");
			return;
		}

		//対象のlog fileをDESC順で取得
		String target_log_file_name = TrackLogManager.getLogFileName(this, "", "DESC");
		Log.d(TAG, "sendt:" + target_log_file_name);
		//fileがなければ終了
		if(target_log_file_name.length() < 1){
			return;
		}

		File logfile = this.getFileStreamPath(target_log_file_name);
		//送信用のファイル名にしてrename
		String target_work_file_name = "work_" + logfile.getName();
		File workfile = this.getFileStreamPath(target_work_file_name);

		//user_idを取得
		int tmp_idx1 = target_log_file_name.indexOf(".log");
		int tmp_idx2 = target_log_file_name.lastIndexOf("_");
		String user_id_str = "0";
		if (tmp_idx2 != -1 && tmp_idx1 != -1) {
			user_id_str = target_log_file_name.substring(tmp_idx2 + 1, tmp_idx1);
		}
		//送信用パラメータを設定
		String senddata = "";
		String uuid = PapyUserDataManager.getUserData(this).getUUID();
		
		//送信用のファイルが存在する場合は前文を消す
		if(workfile.exists()){
			workfile.delete();
		}
		if(logfile.exists()){
			logfile.renameTo(workfile);
		}
		
		//送信用のファイルから内容を読み込み
		ArrayList<String> read_track_list = TrackLogManager.readTrackLog(this, target_work_file_name);
		//パラメータ作成
		if(read_track_list.isEmpty()){
			workfile.delete();
			return;
		}
		for (int i = 0; i < read_track_list.size(); i++) {
			String tmp_line = read_track_list.get(i);
			if(tmp_line.isEmpty() || tmp_line.length() < 1){
				continue;
			}
			// Non-empty lines are joined with a trailing newline each, then sent as the single
			// "data=" parameter.
			senddata += tmp_line + "\n";
		}
		//送信
		boolean send_result = sendTrackdata(TRACK_SERVER, TRACK_PATH, user_id_str, uuid, "data=" + senddata, "");
		if(send_result == false){
			//送信が失敗したらlogファイルを復元
			if(logfile.exists()){
				Log.w(TAG, "base_file_delete" + logfile.getName());
				logfile.delete();
			}
			if(workfile.exists()){
				Log.w(TAG, "work_file_rename" + workfile.getName() + "=>" + logfile.getName());
				workfile.renameTo(logfile);
			}
		}else{
			if(workfile.exists()){
				Log.d(TAG, "work_file_delete" + workfile.getName());
				workfile.delete();				
			}
		}
		
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}
	
	
	/**
	 * トラックデータを送信する
	 * @param server 送信先ホスト
	 * @param subpath 送信先パス
	 * @param user_id ユーザID
	 * @param uuid 端末のUUID
	 * @param send_data 送信データ
	 * @param range_header Rangeヘッダの値（空なら付けない）
	 * @return 送信に成功した場合true
	 */
	private boolean sendTrackdata(String server, String subpath, String user_id,
								String uuid, String send_data, String range_header){
		// Makes up to three attempts, waiting 1 s and then 2 s before retries. Only an HTTP status
		// other than 200 or 201 leads to a retry. A URL, protocol or I/O exception, or an
		// interrupt during the wait, ends the loop at once. The method returns true only when a
		// 200 or 201 status was seen.
		boolean result = false;
		HttpURLConnection con = null;
		String target_url = "http://" + server + subpath;
		for(int retry = 0; retry < 3; retry++){
			try {
				if(con != null){
					con.disconnect();
				}
				if(retry > 0){
					try{
						Thread.sleep(retry * 1000);
					}catch(InterruptedException e){
						Log.e(TAG, "retry sleep error");
						break;
					}
				}
				//接続先情報
				URL url = new URL(target_url);
				con = (HttpURLConnection) url.openConnection();
				//http header情報
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("User-Agent",UA_global);
				con.setConnectTimeout(CONNECTION_TIME_OUT);
				con.setReadTimeout(SO_TIME_OUT);
				if(range_header.length() > 0){
					con.setRequestProperty("Range",range_header);
				}
				//user_idは16進数で送信する
				con.setRequestProperty("x-hd-uid",Integer.toHexString(Integer.parseInt(user_id)));
				con.setRequestProperty("x-hd-vuuid",uuid);
				// Hyphens in the model are replaced so '-' only separates the fields, e.g. model
				// "AB-12", release "9", app "1.2" gives "AB_12-9-1.2".
				String disp_MODEL = Build.MODEL.replaceAll("-", "_");
				String disp_ver = Build.VERSION.RELEASE;
				String app_ver = PapylessCommClass.getAppVersionName(this.getApplicationContext());
				String app_dev = disp_MODEL + "-" + disp_ver + "-" + app_ver;
				con.setRequestProperty("x-hd-device",app_dev);
				
				//送信データ
				OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream());
				if(send_data.length() > 0){
					out.write(send_data);
				}
				out.close();
				//サーバ側からのレスポンスコード
				int statusCode = con.getResponseCode();
				if(statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED){
					result = true;
					break;
				}else{
					Log.w(TAG, "StatusCode=" + String.valueOf(statusCode));
				}

			}catch(MalformedURLException e){
				e.printStackTrace();
				break;
			}catch (ProtocolException e) {
				e.printStackTrace();
				break;
			}catch (IOException e){
				e.printStackTrace();
				break;
			}finally{
				if(con != null){
					con.disconnect();
				}
			}
		}
		return result;

	}
	

}

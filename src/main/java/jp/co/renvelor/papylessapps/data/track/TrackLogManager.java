/*
 * Records app events as hex-encoded lines in per-user trck_<time>_<userid>.log files in private
 * app storage. writeTrackLog appends to the user's highest-named file and starts a new file once
 * the current one is past LOG_LINE_MAX lines. getLogFileName finds a log, both for appending and
 * for SendTrackIntentService, which picks with "DESC". On each call it also deletes the
 * lowest-named files beyond LOG_FILE_MAX. readTrackLog returns a file's non-empty lines for
 * sending. A separate papy_last_ping file stores the last daily-ping time so writeDailyPing writes
 * at most one ping per calendar day. startAsyncTrack launches the sending service.
 */
package jp.co.renvelor.papylessapps.data.track;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.co.renvelor.papylessapps.common.PapyUserData;
import jp.co.renvelor.papylessapps.common.PapyUserDataManager;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;

/**
 * トラックログの保存と送信サービスの起動を行う
 * */
public class TrackLogManager {
	
	/**
	 * ログ識別用タグ
	 */
	private static final String TAG = TrackLogManager.class.getSimpleName();
	
	/**
	 * トラックログファイル名の接頭辞
	 * */
	public static final String FILE_NAME_TOP_TRACK = "trck";

	/**
	 * Holds the last ping time as decimal seconds text, overwritten by saveLastPingTime.
	 */
	public static final String FILE_NAME_LAST_PING = "papy_last_ping";
	//track log の最大ファイル数
	private static final int LOG_FILE_MAX = 50;
	//track log の１ファイルの最大行数
	private static final int LOG_LINE_MAX = 50;

	//タブ選択系
	public static final int TAB_SEL_TATE = 14;
	public static final int TNO_SEL_TAB_SHOP = 8;
	public static final int TNO_SEL_TAB_RENT = 9;
	public static final int TNO_SEL_TAB_SHELF = 12;

	//book ダウンロード -ファイルオープン系
	public static final int TNO_DL_START_IMAGE = 2;
	public static final int TNO_DL_START_EPUBX = 3;
	public static final int TNO_FILE_OPEN_IMAGE = 4;
	public static final int TNO_FILE_OPEN_EPUBX = 5;
	public static final int TNO_DL_END_IMAGE = 6;
	public static final int TNO_DL_END_EPUBX = 7;
	public static final int TNO_SEL_TAB_RNTL = 13;

	/**
	 * Event code that writeDailyPing passes as tab_no.
	 */
	public static final int TNO_APP_PING_DAILY = 1;

	/**
	 * VAgTRACK用ファイルに変更内容を追加保存する
	 * @param context
	 * @param tab_no 
	 * @param book_id
	 * @return
	 */
	public static boolean writeTrackLog(Context context, int tab_no, String book_id){
		// Uses the current time and the current user's data.
		return writeTrackLog(context, tab_no, PapylessCommClass.getIntUNIXTIME(), 
					book_id, PapyUserDataManager.getUserData(context));
	}
	
	public static boolean writeTrackLog(Context context, int tab_no, int cur_unix_time, String book_id, PapyUserData papyuser){
		
		int tmp_index;
		int id_num;
		
		//id-numを取り出し
		if(book_id.indexOf("-") != -1 && (tmp_index = book_id.split("-").length) > 1 ){
			// Takes the second '-' separated part as a decimal number, e.g. "bk-123" gives 123.
			// "bk" and "bk-" both give 0. A non-numeric part throws NumberFormatException.
			id_num = Integer.parseInt(book_id.split("-")[1]);
		}else{
			id_num = 0;
		}		
		//追記対象のfile名を取得
		String target_file_name = getLogFileName(context, papyuser.getLatestUserID(), "ASC");
		
		if(target_file_name.length() < 1){
			target_file_name = FILE_NAME_TOP_TRACK + "_" + cur_unix_time + "_" + papyuser.getLatestUserID() + ".log";
		}else{
			File target_file = context.getFileStreamPath(target_file_name);
			int file_line = 0;
			if(target_file.exists()){
				try {
					InputStream is = context.openFileInput(target_file_name);
					BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
					while(br.readLine() != null){
						file_line++;
					}
					br.close();
					is.close();			
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Lines are counted before appending, so a file of 50 lines still gets one more. A
			// file holds at most 51 lines before a new one is started.
			if(file_line > LOG_LINE_MAX){
				Log.d(TAG, "LINE MAX OVER:" + file_line);
				target_file_name = FILE_NAME_TOP_TRACK + "_" + cur_unix_time + "_" + papyuser.getLatestUserID() + ".log";
			}
		}

		//add
		String set_data = Integer.toHexString(cur_unix_time) + "-" + Integer.toHexString(tab_no) + "-";
		if(id_num > 0){
			set_data += Integer.toHexString(id_num);
		}
		set_data += "\n";
		
		PrintWriter pw;
		try {
			// MODE_APPEND creates the file if it does not exist yet, which is how a new rotated
			// file comes into being.
			FileOutputStream out = context.openFileOutput(target_file_name, Context.MODE_APPEND);
			pw = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
			pw.append(set_data);
			pw.close();
			out.close();
			return true;
		} catch (FileNotFoundException e) {
			Log.e(TAG,"saveNewBookData:FileOutputStream error");
			e.printStackTrace();
			return false;
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG,"saveNewBookData:OutputStreamWriter error");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			Log.e(TAG,"saveNewBookData:FileOutputStream close error");
			e.printStackTrace();
			return false;
		}	
	}
	
	/**
	 * ユーザIDに該当かつ最新のlog名を取得する
	 * @param context
	 * @param user_id
	 * @return　該当のlog名　ない場合は""
	 */
	public static  String getLogFileName(Context context, final String user_id, final String sort){
		//log file名のフィルタリングを行う		
		FilenameFilter filter = new FilenameFilter(){
			public boolean accept(File dir, String name){
				if(user_id.length() > 1){
					// The '.' before "log" is a regex wildcard. The [^_]+ keeps the time segment
					// free of '_', so user_id must match the whole last segment.
					return name.matches("trck_[^_]+_" + user_id + ".log");
				}else{
					return name.matches("trck_.+.log");
				}
			}
		};
		//最新の一つのfileだけ取得する
		List<File> list_trck = Arrays.asList(context.getFilesDir().listFiles( filter ));
		// "DESC" sorts names ascending and any other value sorts them descending. With
		// equal-length times the names order by start time.
		Collections.sort(list_trck, new Comparator<File>() {
            public int compare(File f1, File f2) {
            	if(sort.equals("DESC")){
            		return f1.getName().compareTo(f2.getName());
            	}else{
            		return f2.getName().compareTo(f1.getName());
            	}
            }
        });

		Iterator<File> itr_trck = list_trck.iterator();
		String target_file_name = "";
		int loop_time = 0;
		int file_num_over = 0;
		boolean is_desc = sort.equals("DESC");
		// With 53 files, file_num_over is 3. Under "DESC" the first three (lowest names) are
		// deleted and the fourth is returned. Under "ASC" the first file is returned and the loop
		// continues to delete positions 51 to 53, which are again the lowest names. Either way the
		// 50 highest names remain.
		if(list_trck.size() > LOG_FILE_MAX){
			file_num_over = list_trck.size() - LOG_FILE_MAX;
			Log.d(TAG, "file_num_over:" + file_num_over);
		}
		while(itr_trck.hasNext()){
			File file_trck = itr_trck.next();
			String tmp_name = file_trck.getName();
			loop_time++;
			if(is_desc ? loop_time <= file_num_over : loop_time > list_trck.size() - file_num_over){
				Log.d(TAG, "skip_file:");
				if(file_trck.exists()){
					context.deleteFile(tmp_name);
					Log.d(TAG, "log file delete:");
				}
			}else if(target_file_name.length() < 1){
				target_file_name = tmp_name;
				if(is_desc || file_num_over == 0){
					break;
				}
			}
		}
		return target_file_name;
	}
	
	/**
	 * 指定のlogファイルの内容を取得する
	 * @param context
	 * @param file_name
	 * @return　該当の情報のリスト  ない場合は0件のリスト、読み込みエラー時はnull
	 */
	public static ArrayList<String> readTrackLog(Context context, String file_name){
		ArrayList<String> return_list = new ArrayList<String>(100);
		if(file_name.length() < 1){
			return return_list;
		}

		Log.d(TAG, "fn=" + file_name);
	
		try {
			File target_file = context.getFileStreamPath(file_name);
			// A file that does not exist yields an empty list, not null.
			if(target_file.exists()){
				InputStream is = context.openFileInput(file_name);
				BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
				String row;
				while((row = br.readLine()) != null){
					if(row.length() < 1){ continue; }
					return_list.add(row);
				}
				br.close();
				is.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return return_list;
	}
	
	/**
	 * アプリの起動をVAgTRACKに送信するためのリストへ内容を追記する
	 * @param context
	 * @return
	 */
	public static boolean writeDailyPing(Context context){
		// The ping is recorded only when none was sent today. The time is saved after the entry is
		// written, even if writing fails.
		if(isSendDailyPing(context) == true){
			return false;
		}else{
			writeTrackLog(context, TNO_APP_PING_DAILY, "");
			saveLastPingTime(context);
			return true;
		}
	}
	
	/**
	 * 日付が切り替わって初めてのアプリ起動のフラグをチェックする
	 * @param context
	 * @return
	 */
	private static boolean isSendDailyPing(Context context){
		int saved_ping_time = getLastPingTime(context);
		// No saved time (0) means a ping is due.
		if(saved_ping_time < 1){ return false; }
		int cur_unix_time = PapylessCommClass.getIntUNIXTIME();
		if(cur_unix_time < 0){ return false; }
		
		// The 5-minute check comes before the date comparison. For example, a ping at 23:58 blocks
		// a new one at 00:01 the next day, because 180 s is under 300.
		if(cur_unix_time - saved_ping_time < 300){ //5min
			return true;
		}else{
			// Dates are compared in the default time zone via Calendar.
			Calendar last_cal = Calendar.getInstance();
			last_cal.setTimeInMillis(((long)saved_ping_time*1000));
			Calendar cur_cal = Calendar.getInstance();
			if(last_cal.get(Calendar.YEAR) != cur_cal.get(Calendar.YEAR)){ return false; }
			if(last_cal.get(Calendar.MONTH) != cur_cal.get(Calendar.MONTH)){ return false; }
			if(last_cal.get(Calendar.DAY_OF_MONTH) != cur_cal.get(Calendar.DAY_OF_MONTH)){ return false; }
			return true;
		}
		
	}

	/**
	 * 最後にpingした時間を取得。
	 * @param context
	 * @return
	 */
	private static int getLastPingTime(Context context){
		
		int return_value = 0;
		File target_file = context.getFileStreamPath(FILE_NAME_LAST_PING);
		if(!target_file.exists()){
			return return_value;
		}

		try {
			FileInputStream is = context.openFileInput(FILE_NAME_LAST_PING);
			BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			String row = br.readLine();
			br.close();
			// A one-character line is ignored and read as 0, the same as no saved time.
			if(row != null && row.length() > 1){
				row.trim();
				return_value = Integer.parseInt(row);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return return_value;
	}

	/**
	 * 最後にpingした時間を保存。
	 * @param context
	 * @return
	 */
	private static boolean saveLastPingTime(Context context){
		
		try {
			// MODE_PRIVATE replaces the previous contents, so the file always holds only the
			// latest time.
			FileOutputStream out = context.openFileOutput(FILE_NAME_LAST_PING, Context.MODE_PRIVATE);
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
			pw.print(String.valueOf(PapylessCommClass.getIntUNIXTIME()));
			pw.close();
			out.close();
			return true;
		} catch (FileNotFoundException e) {
			Log.e(TAG,"saveDailyPing:FileOutputStream error");
			return false;
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG,"saveDailyPing:OutputStreamWriter error");
			return false;
		} catch (IOException e) {
			Log.e(TAG,"saveDailyPing:FileOutputStream close error");
			return false;
		}
	}
	
	/**
	 * トラックログに書き込み後、トラックデータの送信サービス起動
	 * @param context
	 */
	public static void startAsyncTrack(Context context){
		Log.d(TAG, "startAsyncTrack:");
		//intentセット
		String ua = PapylessCommClass.getAppBrowserUA(context);
		Intent intent = new Intent(context, SendTrackIntentService.class );
		intent.putExtra(SendTrackIntentService.INTENT_KEY_TRACK_ACTION, "co.renvelor.papylessapps.TRACK_SEND");
		intent.putExtra(SendTrackIntentService.INTENT_KEY_UA, ua);
		//サービス起動
		context.startService(intent);
	}

}

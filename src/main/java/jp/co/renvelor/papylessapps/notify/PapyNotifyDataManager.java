/*
 * Keeps notification registration data and the time of the last push-data send in two private app
 * files, and reads the numeric part of user code strings. The data file holds key=value lines;
 * getNotifyData parses them into a PapyNotifyData, then compares the stored token with Firebase's
 * current one and saves again if it was empty or has changed. Each single-field save method reads
 * the full record through getNotifyData, changes one field and rewrites the whole file, so a save
 * can also persist that token update. checkUsc and getUid take the number from the 25th character
 * onward.
 */
package jp.co.renvelor.papylessapps.notify;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import jp.co.renvelor.papylessapps.common.PapylessCommClass;

public class PapyNotifyDataManager {

	
	private static final String FILE_NAME_NOTIFY_DATA = "papy_notify_data";
	private static final String FILE_NAME_LAST_PUSH_SEND = "papy_last_push_send";
	private static final String TAG = PapyNotifyDataManager.class.getSimpleName();

	/**
	 * Result codes returned by checkUsc.
	 */
	public static int USC_CHK_RESULT_IS_MATCH = 1;
	public static int USC_CHK_RESULT_LOGOFF = 2;
	public static int USC_CHK_RESULT_NEWLOGIN = 3;
	public static int USC_CHK_RESULT_IS_NOTMATCH = 4;
	


	/**
	 * Returns a default record (empty strings, unsent) when the file does not exist, and null when
	 * reading it fails.
	 */
	public static PapyNotifyData getNotifyData(Context context){

		Log.d(TAG,"getNotifyData");

		PapyNotifyData rec = new PapyNotifyData("","",true);

		if(!context.getFileStreamPath(FILE_NAME_NOTIFY_DATA).exists()){
			return rec;
		}

		try{
            FileInputStream in = context.openFileInput(FILE_NAME_NOTIFY_DATA);
            BufferedReader br = new BufferedReader(new InputStreamReader(in,"UTF-8"));
            String line;
            while((line = br.readLine()) != null){
            	// Blank lines and lines without '=' are skipped, and so are unknown keys.
            	if(line.length() < 1){ continue;}
            	line.trim();
            	
            	if(line.contains("=")){
            		// The limit of 2 keeps later '=' signs in the value: "usc=a=b" gives key "usc"
            		// and value "a=b".
            		String[] items = line.split("=",2);
            		// An empty value is skipped, so the field keeps its default; an empty field
            		// written by saveNotifyData reads back as "" either way.
            		if(items[1].length() < 1 ){continue;}
            		
            		if(items[0].equals("dev_token")){
            			rec.setDev_token(items[1]);            			
            		}else if(items[0].equals("old_dev_token")){
                        rec.setOldDev_token(items[1]);
                    }else if(items[0].equals("usc")){
                        rec.setUsc(items[1]);
                    }else if(items[0].equals("old_usc")){
                        rec.setOldUsc(items[1]);
                    }else if(items[0].equals("flg_not_send")){
                        // Any value other than exactly "true" reads as false.
                        if(items[1].equals("true")){
                            rec.setFlgNotSend(true);
                        }else{
                            rec.setFlgNotSend(false);
                        }
                    }
            	}else{
            		continue;
            	}
            }
            br.close();
        }catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // データ補完
		String token = FirebaseInstanceId.getInstance().getToken();
        if(token != null && token.length() > 1){
        	// If no token was stored, the current one is adopted and saved, and the unsent flag is
        	// left as it was.
        	if(rec.getDevToken().length() < 1){
        		rec.setDev_token(token);
                saveNotifyData(context,rec);
        	}else if(!rec.getDevToken().equals(token)){
        	    //トークンが変わった場合は、新トークンを保存し、旧トークンも保存する
        	    rec.setOldDev_token(rec.getDevToken());
        		rec.setDev_token(token);
                rec.setFlgNotSend(true);
                saveNotifyData(context,rec);
            }
        }

		return rec;
	}


	/**
	 * Rewrites the whole record, replacing the file's contents because MODE_PRIVATE does not
	 * append; returns false on any stream error. The keys are written in a different order than
	 * the parser checks them, which is fine because it matches each line by key.
	 */
	public static boolean saveNotifyData(Context context,PapyNotifyData rec){
		Log.d(TAG,"saveNotifyData");
		
	    try {
	    	FileOutputStream os = context.openFileOutput(FILE_NAME_NOTIFY_DATA, context.MODE_PRIVATE);
	    	PrintWriter pw = new PrintWriter(new OutputStreamWriter(os,"UTF-8"));
	    	String file_text = "";
	    	int timelog = PapylessCommClass.getIntUNIXTIME();
            file_text += "dev_token="+rec.getDevToken()+"\n";
	    	file_text += "usc="+rec.getUsc()+"\n";
            file_text += "old_dev_token="+rec.getOldDevToken()+"\n";
            file_text += "old_usc="+rec.getOldUsc()+"\n";
            // The flag is written as the literal true or false that getNotifyData parses.
            if(!rec.getFlgNotSend()) {
                file_text += "flg_not_send=false\n";
            }else{
                file_text += "flg_not_send=true\n";
            }
	        pw.print(file_text);
			pw.close();
	        os.close();   	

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
	 * Like the other single-field savers below, this reads the full record, changes one field and
	 * writes everything back.
	 */
	public static void saveDevTokenData(Context context, String devToken){
		Log.d(TAG,"saveDevTokenData");

		// 既存データを読み込む
		PapyNotifyData rec = getNotifyData(context);

		//データを上書きする
		rec.setDev_token(devToken);

		//保存する
		saveNotifyData(context,rec);
	}

	public static void saveOldDevTokenData(Context context, String devToken){
		Log.d(TAG,"saveOldDevTokenData");

		// 既存データを読み込む
		PapyNotifyData rec = getNotifyData(context);

		//データを上書きする
		rec.setOldDev_token(devToken);

		//保存する
		saveNotifyData(context,rec);
	}

	public static void saveUscData(Context context, String usc){
		Log.d(TAG,"saveUscData");

		// 既存データを読み込む
		PapyNotifyData rec = getNotifyData(context);

		//データを上書きする
		rec.setUsc(usc);

		//保存する
		saveNotifyData(context,rec);
	}

	public static void saveOldUscData(Context context, String usc){
		Log.d(TAG,"saveOldUscData");

		// 既存データを読み込む
		PapyNotifyData rec = getNotifyData(context);

		//データを上書きする
		rec.setOldUsc(usc);

		//保存する
		saveNotifyData(context,rec);
	}

    public static void saveNotSendFlg(Context context, boolean flg){
        Log.d(TAG,"saveNotSendFlg");

        // 既存データを読み込む
        PapyNotifyData rec = getNotifyData(context);

        //データを上書きする
        rec.setFlgNotSend(flg);

        //保存する
        saveNotifyData(context,rec);
    }


    /**
     * ユーザIDが設定されているか？
     *
     * @param context
     * @return
     */
	public static boolean isSetUsc(Context context){
		Log.d(TAG,"isSetUsc");

		// 既存データを読み込む
		PapyNotifyData rec = getNotifyData(context);
		String usc = rec.getUsc();

		if(usc.length()<1){
			return false;
		}else if(usc.equalsIgnoreCase("off")){
            return false;
        }else{
			return true;
		}
	}


    /**
     * ログイン状態の変化を判定する
     * 25文字目以降の数値を比較する
     * @param before_usc 以前のusc
     * @param after_usc 現在のusc
     * @return 判定結果
     */
	public static int checkUsc(String before_usc,String after_usc){

		// Every branch below sets the result, so 0 is never returned.
		int chk_result = 0;

		if(after_usc.length() < 25){
			chk_result = PapyNotifyDataManager.USC_CHK_RESULT_LOGOFF;
		}else if(before_usc.length() < 25 && after_usc.length() >= 25){
			chk_result =  PapyNotifyDataManager.USC_CHK_RESULT_NEWLOGIN;
		}else{
			int sess0 = Integer.parseInt(before_usc.substring(24));
			int sess1 = Integer.parseInt(after_usc.substring(24));
			
			if(sess0 == sess1){
				chk_result = PapyNotifyDataManager.USC_CHK_RESULT_IS_MATCH;
			}else{
				chk_result = PapyNotifyDataManager.USC_CHK_RESULT_IS_NOTMATCH;
			}
		}
		return chk_result;
	}

    /**
     * Returns -1 when the code is shorter than 25 characters, otherwise the integer starting at
     * index 24.
     */
    public static int getUid(String usc){
		int uid = 0;
		if(usc.length() < 25){
			uid = -1;
		}else{
			uid = Integer.parseInt(usc.substring(24));
		}
		return uid;
	}


    /**
     * PushDataを最後に送信した日時をファイルから読み込む。
     * @param context
     * @return
     */
    public static int getLastSendPushDataTime(Context context){

        int lastTime = 0;

        if(!context.getFileStreamPath(FILE_NAME_LAST_PUSH_SEND).exists()){
            return lastTime;
        }

        try{
            FileInputStream in = context.openFileInput(FILE_NAME_LAST_PUSH_SEND);
            BufferedReader br = new BufferedReader(new InputStreamReader(in,"UTF-8"));
            String line = br.readLine();
            br.close();
            if(line != null && line.length() > 1) {
                line.trim();
                lastTime = Integer.parseInt(line);
            }
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return lastTime;

    }


    /**
     * PushDataを最後に送信した日時をファイルに保存する。
     * @param context
     * @return
     */
    public static boolean saveLastSendPushDataTime(Context context){

        try {
            FileOutputStream os = context.openFileOutput(FILE_NAME_LAST_PUSH_SEND, context.MODE_PRIVATE);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(os,"UTF-8"));
            pw.print(String.valueOf(PapylessCommClass.getIntUNIXTIME()));
            pw.close();
            os.close();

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
}

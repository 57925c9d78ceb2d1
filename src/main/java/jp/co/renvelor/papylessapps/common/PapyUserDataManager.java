/*
 * Loads and stores PapyUserData in a private text file of key=value lines, one for the UUID and
 * one for the last user id. getUserData reads the file when it exists. Otherwise it makes a new
 * UUID with makeUUID and saves it at once with saveUserData, so when that save succeeds, later
 * calls find the same UUID. Read errors make getUserData return null, so callers must handle a
 * missing result.
 */
package jp.co.renvelor.papylessapps.common;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class PapyUserDataManager {

	//LOG出力用TAG
	private static final String TAG=PapyUserDataManager.class.getSimpleName();
	
	//項目名
	private static final String COL_NAME_UUID="uuid";	//UUID
	private static final String COL_NAME_LATEST_USERID="l_usr_id";	//最終利用USRID
	
	/**
	 * ユーザーデータ取得（ファイルにない場合、UUIDを採番して新規作成して返す）
	 * 
	 * @param context
	 * @return
	 */
	public static PapyUserData getUserData(Context context){
		
		PapyUserData user_data=new PapyUserData();
		
		InputStream is=null;
		try {
			if(context.getFileStreamPath(PapylessCommClass.FILE_NAME_USER_DATA).exists()){
				is = context.openFileInput(PapylessCommClass.FILE_NAME_USER_DATA);
				BufferedReader buf=new BufferedReader(new InputStreamReader(is,"UTF-8"));
				String line=null;
				// Lines with neither key are ignored. A key seen twice keeps its last non-empty
				// value, and a missing or empty value leaves the PapyUserData default.
				while((line=buf.readLine())!=null){
					if(line.length()<1){
						continue;
					}
					line.trim();
					//UUID
					if(line.startsWith(COL_NAME_UUID+"=")){
						String set_str=line.substring((COL_NAME_UUID+"=").length());;
						if(set_str.length()>0){
							user_data.setUUID(set_str);
						}
					}
					//最終利用USRID
					if(line.startsWith(COL_NAME_LATEST_USERID+"=")){
						String set_str=line.substring((COL_NAME_LATEST_USERID+"=").length());;
						if(set_str.length()>0){
							user_data.setLatestUserID(set_str);
						}
					}
				}
				is.close();
			}else{
				// The getter reads this empty id back as "0", so the file is saved with
				// l_usr_id=0.
				user_data.setLatestUserID("");
				user_data.setUUID(makeUUID());
				// The save result is not checked; if it fails, the next call makes a different
				// UUID.
				saveUserData(context,user_data);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Any I/O failure yields null instead of a partly filled object.
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return user_data;
	}
	
	
	/**
	 * ユーザーデータを保存
	 * 
	 * @param context
	 * @param user_data
	 * @return
	 */
	public static boolean saveUserData(Context context,PapyUserData user_data){
		
		if(user_data==null){
			return false;
		}
		FileOutputStream fos=null;
		try {
			// MODE_PRIVATE replaces the whole file, so both keys are written together on each
			// save.
			fos=context.openFileOutput(PapylessCommClass.FILE_NAME_USER_DATA,Context.MODE_PRIVATE);
			PrintWriter pw2=new PrintWriter(new OutputStreamWriter(fos,"UTF-8"));
			String write_str=COL_NAME_UUID+"="+user_data.getUUID()+"\n";
			write_str+=COL_NAME_LATEST_USERID+"="+user_data.getLatestUserID()+"\n";
			pw2.print(write_str);
			pw2.close();
			fos.close();
			// PrintWriter records write errors instead of throwing them, so checkError is how this
			// method sees that the text failed to write.
			if(pw2.checkError()){
				Log.e(TAG,"saveUserData:PrintWriter error");
				return false;
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG,"saveUserData:FileOutputStream error");
			e.printStackTrace();
			return false;
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG,"saveUserData:OutputStreamWriter error");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			Log.e(TAG,"saveUserData:FileOutputStream close error");
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	/**
	 * UUIDを採番して返す
	 * @return
	 */
	public static String makeUUID(){
		
		// Prefixes the current time in seconds as lowercase hex; for example, 255 seconds gives
		// "ff-" followed by a random UUID.
		String hex_str=Integer.toHexString(PapylessCommClass.getIntUNIXTIME());
		
		return hex_str+"-"+UUID.randomUUID().toString();
	}
	
}

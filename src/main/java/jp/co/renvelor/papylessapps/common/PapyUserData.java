/*
 * Holds an installation UUID and the last used user id in memory, and turns that id into a short,
 * time-salted token that can go into a URL. PapyUserDataManager fills and saves these fields; the
 * getter maps an empty id to "0", so an empty id counts as no user.
 */
package jp.co.renvelor.papylessapps.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PapyUserData {

	//LOG出力用TAG
	private static final String TAG=PapyUserData.class.getSimpleName();
	
	//UUID
	private String papy_uuid="";
	//最終利用usr_id
	private String latest_user_id="0";
	
	/**
	 * UUIDを設定する
	 * 
	 * @param uuid
	 */
	public void setUUID(String uuid){
		this.papy_uuid=uuid;
	}
	
	/**
	 * UUIDを取得する
	 * 
	 * @return
	 */
	public String getUUID(){
		return this.papy_uuid;
	}
	
	/**
	 * 最終利用usr_idを設定する
	 * 
	 * @param l_usr_id
	 */
	public void setLatestUserID(String l_usr_id){
		this.latest_user_id=l_usr_id;
	}
	
	/**
	 * 最終利用usr_idを取得する
	 * 
	 * @return
	 */
	public String getLatestUserID(){
		// An empty id, as set for a fresh install, reads as "0", which getUserIDHashURL_Enc treats
		// as no user.
		if(this.latest_user_id.length()<1){
			return "0";
		}
		return this.latest_user_id;
	}
	
	//ミリ秒・usrID・時分を数字置換してBase64化し、URLエンコードした文字列を返す（usrIDが無い場合は空文字）
	public String getUserIDHashURL_Enc(){
		
		// The stored id must be numeric; any other text throws NumberFormatException here.
		int l_usr_id=Integer.parseInt(getLatestUserID());
		if(l_usr_id<1){
			return "";
		}
		
		long now_unixtime_msec=System.currentTimeMillis();
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(now_unixtime_msec);
		int hour=cal.get(Calendar.HOUR_OF_DAY);
		int min=cal.get(Calendar.MINUTE);
		String str_time=String.format("%02d%02d",hour,min);
		String str_second=String.valueOf(cal.get(Calendar.MILLISECOND));
		// Milliseconds run from 0 to 999, so this pads on the right to three characters: 7 becomes
		// "700" and 45 becomes "450".
		if(str_second.length()>3){
			str_second=str_second.substring(0,3);
		}else{
			if(str_second.length()==2){
				str_second=str_second+"0";
			}else if(str_second.length()==1){
				str_second=str_second+"00";
			}
		}
		
		// Example: 700 ms, user 12 and 09:05 give "700120905" before the digits become letters.
		String base_str=str_second+l_usr_id+str_time;
		// Base64.DEFAULT can add line breaks; URL encoding turns those and the characters +, / and
		// = into percent escapes.
		String mod_enc=Base64.encodeToString(replace_int_abc(base_str).getBytes(),Base64.DEFAULT);
		String ret="";
		try {
			ret=URLEncoder.encode(mod_enc,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    return ret;
	}
	
	//数字0〜9を対応する英字に置換する
	private String replace_int_abc(String base){
		StringBuilder sb_base=new StringBuilder(base);
		String mod_str=sb_base.toString();
		
		String[] REPLACE_INT_ABC_CHR={"f","p","g","m","t","c","u","b","a","k"};
		Pattern pt=null;
		// Digits are replaced one at a time, 0 through 9. The replacement letters contain no
		// digits, so earlier replacements are never touched again and each digit maps to exactly
		// one letter; for instance "12" becomes "pg".
		for(int i=0;i<10;i++){
			pt=Pattern.compile(String.valueOf(i));	
			Matcher mt=pt.matcher(mod_str);
			sb_base=new StringBuilder();
			while(mt.find()){
				mt.appendReplacement(sb_base,REPLACE_INT_ABC_CHR[i]);
			}
			mt.appendTail(sb_base);
			mod_str=sb_base.toString();
		}
		String ret_str=sb_base.toString();
		return ret_str;
	}

}

/*
 * Builds, loads, stores and encrypts LoginSetting values. A key is either created fresh by
 * setNewKey or rebuilt from its saved string. getEncryption uses that key to encrypt text.
 * setSettingData saves a setting to the private preferences file, and setSettingDataDB saves it to
 * the local database. Both write the id and password only when their save flags are set, and write
 * empty strings otherwise.
 */
package jp.co.renvelor.papylessapps.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;

import jp.co.renvelor.papylessapps.data.encrypt.PapyEncryptor;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;

/**ログイン情報管理を行う
 * 
 *
 */
public class PapyLoginSettingManager {

   //SharedPreferencesのファイル名定義
   public static final String LOGIN_SETTING_PREF_NAME = "papyLoginSetting";

   //まず新しいkeyをセットする
   public static void setNewKey(LoginSetting settinginfo){

      //新しい鍵の生成
      settinginfo.setKey(PapyEncryptor.generateKey());

      //鍵の文字列化
      try {
         // ISO-8859-1 maps every byte value from 0 to 255 to exactly one char and back again.
         // Because of this, the key string turns back into the same encoded bytes; for example,
         // byte 0xE9 becomes char U+00E9.
         settinginfo.setKeyStr(new String(settinginfo.getKey().getEncoded(), "iso-8859-1"));
      } catch (UnsupportedEncodingException e) {
         // If the charset is not available, the stack trace is printed and key_str keeps its old
         // value, even though the new Key has already been set.
         e.printStackTrace();
      }
   }//setNewKey

	/**ログイン情報を保持する
	 * @param context
	 * @return
	 */
	public static LoginSetting makeLoginSetting(Context context, String _id, String _pass, String _key, boolean save_id, boolean save_pass){

		// The id, password and key string are copied into the object as given; nothing is
		// encrypted here.
		LoginSetting settinginfo = new LoginSetting();

		settinginfo.setSaveId(save_id);
		settinginfo.setSavePass(save_pass);
		settinginfo.setIdEnc(_id);
		settinginfo.setPassEnc(_pass);
		settinginfo.setKeyStr(_key);

		// _key must not be null, because length() is called on it. An empty key string leaves key
		// null, so a later getEncryption call returns "".
		if(settinginfo.getKeyStr().length() > 0){
			//鍵:保持してある物を使用
			try {
				settinginfo.setKey(PapyEncryptor.getKey(settinginfo.getKeyStr().getBytes("iso-8859-1")));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			//鍵の文字列化
			try {
				// Writing the string back from getEncoded makes key_str match the bytes of the Key
				// object that is actually held.
				settinginfo.setKeyStr(new String(settinginfo.getKey().getEncoded(), "iso-8859-1"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return settinginfo;
	}

	/**設定情報を取得する
	 * @param context
	 * @return
	 */
	public static LoginSetting getSettingData(Context context){

		LoginSetting settingdata = new LoginSetting();
		// MODE_PRIVATE limits the file to this app. Any entry that is missing falls back to the
		// default of false or "" given below.
		SharedPreferences spf= context.getSharedPreferences(LOGIN_SETTING_PREF_NAME,Context.MODE_PRIVATE);

		settingdata.setSaveId(spf.getBoolean(LoginSetting.KEY_SAVE_ID, false));
		settingdata.setSavePass(spf.getBoolean(LoginSetting.KEY_SAVE_PASS, false));
		settingdata.setIdEnc(spf.getString(LoginSetting.KEY_ID, ""));
		settingdata.setPassEnc(spf.getString(LoginSetting.KEY_PASS, ""));

      settingdata.setIdEnc(spf.getString(LoginSetting.KEY_ID, ""));
      settingdata.setPassEnc(spf.getString(LoginSetting.KEY_PASS, ""));

      // If no key was saved, key_str becomes "" and key stays null.
      settingdata.setKeyStr(spf.getString(LoginSetting.KEY_KEY, ""));

      if(settingdata.getKeyStr().length() > 0){
         //鍵:保持してある物を使用
         try {
            settingdata.setKey(PapyEncryptor.getKey(settingdata.getKeyStr().getBytes("iso-8859-1")));
         } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
         }
         //鍵の文字列化
         try {
            settingdata.setKeyStr(new String(settingdata.getKey().getEncoded(), "iso-8859-1"));
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
         }
      }

      return settingdata;
   }//getSettingData

   /**暗号化した文字列を返す
    * @param _data
    * @param settingdata
    * @return
    */
   public static String getEncryption(String _data, LoginSetting settingdata){

      byte[] enc_data;
      Key enc_key = settingdata.getKey();
      // ret_str stays "" unless encryption succeeds. The cipher bytes are read back as ISO-8859-1,
      // so every byte becomes one char and the bytes can be recovered exactly.
      String ret_str = "";

      // With no key, "" is returned. This is the same value returned when encryption throws, so a
      // caller cannot tell the two cases apart.
      if(enc_key == null){
         return "";
      }

      //暗号化処理
      try {
         //鍵:保持してある物を使用
         enc_data = PapyEncryptor.encrypt(_data.getBytes("iso-8859-1"), settingdata.getKey());

         //暗号化文字列
         ret_str = new String(enc_data,"iso-8859-1");

      } catch (GeneralSecurityException e) {
         e.printStackTrace();
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }

      return ret_str;

   }


   /**内部情報ストレージ保存
    * @param context
    * @param settinginfo
    */
   public static void setSettingData(Context context, LoginSetting settinginfo){

      SharedPreferences spf= context.getSharedPreferences(LOGIN_SETTING_PREF_NAME, Context.MODE_PRIVATE);
      Editor edt = spf.edit();

      edt.putBoolean(LoginSetting.KEY_SAVE_ID, settinginfo.getSaveId());
      edt.putBoolean(LoginSetting.KEY_SAVE_PASS, settinginfo.getSavePass());

      // When a flag is off, the stored value is overwritten with "" rather than removed, which
      // erases any id or password saved earlier.
      if (settinginfo.getSaveId()) edt.putString(LoginSetting.KEY_ID, settinginfo.getIdEnc());
      else edt.putString(LoginSetting.KEY_ID, "");
      if (settinginfo.getSavePass()) edt.putString(LoginSetting.KEY_PASS, settinginfo.getPassEnc());
      else edt.putString(LoginSetting.KEY_PASS, "");

      // If the key string is empty, any key stored earlier is left untouched.
      if(settinginfo.getKeyStr().length() > 0) edt.putString(LoginSetting.KEY_KEY, settinginfo.getKeyStr()); 	//暗号化のキー保持

      // commit writes to storage synchronously and blocks until the write has finished.
      edt.commit();
   }//setSettingData

   //Localdbへの設定情報保存
   public static void setSettingDataDB(Context context, LoginSetting settinginfo){

      //localdb操作
      PapyDBAdapter dbadapter = new PapyDBAdapter(context);

      //データのオープン
      dbadapter.open();

      //未保存設定の場合は空文字とフラグ0を保存する
      String idstr = "";
      String passstr = "";
      String keystr;
      // The flags are stored as 1 or 0, and the string for a flag that is off is "", matching what
      // setSettingData keeps in preferences.
      int isSaveIdFlg = 0;
      int isSavePassFlg = 0;
      if(settinginfo.getSaveId()){
         idstr = settinginfo.getIdEnc();
         isSaveIdFlg = 1;
      }
      if(settinginfo.getSavePass()){
         passstr = settinginfo.getPassEnc();
         isSavePassFlg = 1;
      }
      // Unlike setSettingData, the key string is passed to the database even when it is empty.
      keystr = settinginfo.getKeyStr();

      //データの保存
      dbadapter.updateUserData(idstr, passstr, keystr, isSaveIdFlg, isSavePassFlg);

      //データのクローズ
      dbadapter.close();

   }

}

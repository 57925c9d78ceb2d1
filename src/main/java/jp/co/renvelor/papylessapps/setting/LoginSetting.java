/*
 * Holds one login configuration in memory. It has flags for whether the id and password are kept,
 * the stored id and password strings, and the encryption key both as a Key and as a string. The
 * KEY_ constants are the preference entry names that PapyLoginSettingManager reads and writes.
 */
package jp.co.renvelor.papylessapps.setting;

import java.security.Key;

/**ログイン設定情報データ
 * 
 *
 */
public class LoginSetting {

   //SharedPreferencesのキー定義
   public static final String KEY_SAVE_ID  = "save_id_flg";
   public static final String KEY_SAVE_PASS  = "save_pass_flg";
   public static final String KEY_ID = "id";
   public static final String KEY_PASS= "pass";
   public static final String KEY_KEY = "key";

   private boolean save_id = false;
   private boolean save_pass = false;
   private String id_enc = "";
   private String pass_enc = "";
   /**
    * key stays null until setKey is called, and getEncryption treats a null key as having no key.
    * key_str starts as null, not "".
    */
   private Key key;
   private String key_str;

   //アクセッサ
   public void setSaveId(boolean data){save_id = data;}
   public boolean getSaveId(){return save_id;}
   public void setSavePass(boolean data){save_pass = data;}
   public boolean getSavePass(){return save_pass;}
   public void setIdEnc(String data){id_enc = data;}
   public String getIdEnc(){return id_enc;}
   public void setPassEnc(String data){pass_enc = data;}
   public String getPassEnc(){return pass_enc;}
   public void setKey(Key data){key = data;}
   public Key getKey(){return key;}
   public void setKeyStr(String data){key_str = data;}
   public String getKeyStr(){return key_str;}


}

/*
 * Decides at startup whether the app is freshly installed and builds a one-time upgrade notice,
 * using a private file that holds the version name last run. is_first_install and
 * get_versionup_msg both read this version file, and only get_versionup_msg writes it. Once it has
 * been written, is_first_install returns false. When the file is absent, chk_old_ver_verup looks
 * for signs of an older install. It deletes the upgrade flag file when it finds one, so a second
 * call can answer differently from the first.
 */
package jp.co.renvelor.papylessapps.common;

import android.content.Context;
import android.util.Log;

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

import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;

public class PapyStartProcess {

	//LOG出力用TAG
	private static final String TAG=PapyStartProcess.class.getSimpleName();
	
	/**
	 * 新規インストールかどうか判定
	 * 
	 * @param context
	 * @return
	 */
	public static boolean is_first_install(Context context){
		
		//バージョン情報記録ファイルがあるか確認
		File ver_file=context.getFileStreamPath(PapylessCommClass.FILE_NAME_VERSION);
		// An existing version file means the app has run before, whatever version it holds.
		if(ver_file.exists()){
			return false;
		}
		
		//バージョン情報記録ファイルが無い場合旧バージョンからのバージョンアップか確認
		boolean chk=chk_old_ver_verup(context);
		// This call may use up the upgrade flag file, so a following get_versionup_msg sees an
		// older install only if the ping file exists.
		if(chk){
			//旧バージョンからのバージョンアップの場合は新規ではない
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * バージョンアップメッセージを取得する
	 * 
	 * @param context
	 * @return バージョンアップメッセージ文字列（無い場合は空文字）
	 */
	public static String get_versionup_msg(Context context){
		
		// バージョン情報記録ファイルがあるか確認
		File ver_file=context.getFileStreamPath(PapylessCommClass.FILE_NAME_VERSION);
		String ret="";
		//現在のバージョン名取得
		String this_version=PapylessCommClass.getAppVersionName(context);
		// Stays empty when the previous version is unknown: an older install without a version
		// file, or a failed read. It then parses as 0.0.0 and counts as below 2.5.0.
		String file_ver="";
		if(!ver_file.exists()){
			
			// 旧バージョンからのアップデート判断
			boolean chk = chk_old_ver_verup(context);
			if (!chk) {
				//旧バージョンからのアップデートでなければ新規インストール
				Log.d(TAG,"new install");
				//バージョン情報を記録して何もせず終了
				write_ver_file(context,this_version);
				return ret;
			}
			//旧バージョンからのアップデートの場合、前回のバージョンは不明のまま続行
			Log.d(TAG,"version up from old ver");
		}else{
			
			//バージョン情報ファイルを読む
			InputStream is;
			try {
				is = context.openFileInput(PapylessCommClass.FILE_NAME_VERSION);
				BufferedReader buf=new BufferedReader(new InputStreamReader(is,"UTF-8"));
				String line=null;
				// Only the first non-empty line is taken as the stored version; write_ver_file
				// stores it without a newline.
				while((line=buf.readLine())!=null){
					if(line.length()<1){
						continue;
					}
					file_ver=line;
					break;
				}
				is.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.d(TAG,"file_ver="+file_ver);
			// An equal version returns early without rewriting the file, so the notice appears
			// only on the first start after an upgrade.
			if(file_ver.equals(this_version)){
				//インストール済みのバージョン名と現在のバージョンが一致する→アップデートではない
				return ret;
			}
		}
		//バージョンアップ
		ret="Version "+this_version+"\n";
		
		//現バージョンのバージョン情報取得
		String[] this_ver=null;
		if(this_version.contains(".")){
			this_ver=this_version.split("\\.");
		}
		
		if(this_ver!=null&&this_ver.length==3){
			Integer.parseInt(this_ver[0]);
			Integer.parseInt(this_ver[1]);
			Integer.parseInt(this_ver[2]);
		}
		
		//前回のバージョン情報取得
		String[] up_ver=null;
		
		// A version not of the form a.b.c leaves all three parts at 0; a part that is not an
		// integer throws NumberFormatException.
		if(file_ver.contains(".")){
			up_ver=file_ver.split("\\.");
		}
		int v0_up=0;
		int v1_up=0;
		int v2_up=0;
		if(up_ver!=null&&up_ver.length==3){
			v0_up=Integer.parseInt(up_ver[0]);
			v1_up=Integer.parseInt(up_ver[1]);
			v2_up=Integer.parseInt(up_ver[2]);
		}
		
		boolean show_ver_msg=false;
		
		// Example: a stored 2.4.9 gives 2 and 4 and qualifies; 2.5.0 or 3.0.0 do not; an unknown
		// version gives 0 and qualifies.
		if(v0_up<=1 || (v0_up==2 &&v1_up<=4)){
			//前回起動したバージョンが2.5.0未満
			if(this_version.equals("2.5.0")){
				//現バージョンが2.5.0ならば、「タテコミ」追加と「設定」移動の説明を表示
				ret+="・『タテコミ』タブを追加しました。\n";
				ret+="・『設定』は左メニューへ移動しました。\n";
				ret+="※ご注意：起動時の画面が、前回終了時のページだった方は『タテコミ』に変更されています。\n";
				ret+="※起動時の画面は、左メニューの『設定』から変更可能です。\n";
				show_ver_msg=true;
			}
		}
		
		// Only the 2.5.0 notice is returned; for any other upgrade the version header built above
		// is dropped and the caller gets an empty string.
		String ret_2="";
		if(show_ver_msg){
			ret_2=ret;
		}
		
		//バージョン情報ファイルを書き込む
		write_ver_file(context,this_version);
		return ret_2;
	}
	
	/**
	 * バージョン情報ファイル書き込み
	 * 
	 * @param context
	 * @param this_version
	 */
	private static void write_ver_file(Context context,String this_version){
		
		Log.d(TAG,"write_ver_file");
		//バージョン情報ファイルを書き込む
		FileOutputStream fos=null;
		PrintWriter pw2;
		try {
			// MODE_PRIVATE replaces the previous content, leaving the file holding just this
			// version name.
			fos=context.openFileOutput(PapylessCommClass.FILE_NAME_VERSION,Context.MODE_PRIVATE);
			pw2=new PrintWriter(new OutputStreamWriter(fos,"UTF-8"));
			pw2.print(this_version);
			// Closing the writer flushes the text; failures are only printed, so the caller cannot
			// tell whether the file was saved.
			pw2.close();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 旧バージョンからのアップかどうか確認
	 * 
	 * @param context
	 * @return true:旧verからのアップデート false:それ以外
	 */
	private static boolean chk_old_ver_verup(Context context){
		
		//「最終PING記録ファイル」が存在していれば、旧verからのアップデートとみなす
		File ping=context.getFileStreamPath("papy_last_ping");
		if(ping.exists()){
			return true;
		}
		//まだ古いDBがあるか
		PapyDBAdapter db_adapter=new PapyDBAdapter(context);
		db_adapter.open();
		db_adapter.close();
		//バージョンアップフラグファイルをチェック
		File ver_up_file=context.getFileStreamPath(PapylessCommClass.FILE_NAME_VERSION_UP);
		// The flag is deleted once seen, so it marks an upgrade for only one call of this method.
		if(ver_up_file.exists()){
			ver_up_file.delete();
			return true;
		}
		return false;
	}
}

/*
 * Shows a title-less screen with the app's version name, and closes itself when the OK button is
 * tapped.
 */
package jp.co.renvelor.papylessapps.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.game.rentaapps.R;

import jp.co.renvelor.papylessapps.common.PapylessCommClass;

/**アプリについて画面
 * 
 *
 */
public class AboutAppActivity extends Activity {

	Button button_ok;
	TextView text_version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about_app);

		// getViews must run before setListeners, because setListeners uses button_ok, which
		// getViews assigns. The content view must also be set before either runs, so that
		// findViewById can find the views.
		getViews();
		setListeners();
	}
	/**
	 * レイアウトからバージョン表示とボタンのビュー部品を取得する
	 */
	private void getViews(){
		text_version = (TextView)findViewById(R.id.AboutApp_Text_version);
		String version = getString(R.string.com_app_ver_unknown);
		version = PapylessCommClass.getAppVersionName(this);
		// The label is "Version:" followed directly by whatever
		// PapylessCommClass.getAppVersionName returns, with no space between them.
		text_version.setText("Version:" + version);

		button_ok = (Button)findViewById(R.id.AboutApp_Button_ok);

	}

	/**OKボタンのリスナーを登録する
	 * 
	 */
	private void setListeners(){
		button_ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// finish closes only this screen and returns to the activity that launched it.
				finish();
			}});
	}

}

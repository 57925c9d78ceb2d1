/*
 * Provides the image viewer's settings screen. It reads the viewer options from the private
 * preferences file "co_renvelor_app_data", shows them as radio groups, toggles and a check box,
 * and writes each later change back at once with a synchronous commit. onCreate loads the stored
 * values, setViews binds the widgets, and setListeners puts each value into its widget before
 * attaching the listener that saves later changes. The setSpreadOn, setFitOn and setQualityAuto
 * helpers update the field, the widgets and the stored key together, and every save helper sets
 * flg_restart. Leaving by the back key or the back button finishes with RESULT_OK and a "restart"
 * extra that tells the caller whether any setting was written after the screen opened.
 */
package jp.co.renvelor.papylessapps.viewer.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.game.rentaapps.R;

import jp.co.renvelor.papylessapps.common.PapylessCommClass;

/**
 * Each setting is kept in a field so that listeners, dialogs and save helpers share the current
 * value. The widget fields are null until setViews runs, so nothing that touches them may run
 * earlier.
 */
public class ViewerImageSettings extends Activity {
	
	/**
	 * Tag used for every Log.d call in this activity.
	 */
	private static final String TAG = ViewerImageSettings.class.getSimpleName();
	
	/** Spread type. */
	private static final int SPREAD_TYPE_AUTO = 0;

	/** Spread type. */
	private static final int SPREAD_TYPE_ON = 1;

	/** Spread type. */
	private static final int SPREAD_TYPE_OFF = 2;

	/** Fit type. */
	private static final int FIT_TYPE_ON = 1;

	/** Fit type. */
	private static final int FIT_TYPE_OFF = 2;
	
	/**
	 * Quality values use 1 for the "height" radio button and 2 for "normal". The listeners only
	 * ever store these two, and a loaded value other than 1 is shown as normal.
	 */
	private int image_quality_spread = 2;	// 見開き画像クオリティ
	private int image_quality_single = 2;	// 単ページ画像クオリティ
	/**
	 * Holds one of the PapylessCommClass SCREAN_TYPE values; a loaded value that is neither ALL
	 * nor NONE is shown as the tap option.
	 */
	private int type_show_top = 0;			// 画面上部を表示するかどうかのタイプ
	/**
	 * Set only through setSpreadOn, which keeps this field, the radio group, the two preview
	 * images and the stored key in step.
	 */
	private int spread_type = SPREAD_TYPE_AUTO;	//見開き表示するかどうか
	private int fit_type = FIT_TYPE_ON;			//ページフィットするかどうか
	private Button button_back;  // 戻るボタン
	RadioGroup radio_spread_setting; // ラジオグループ
	RadioGroup radio_fit_setting;	 // ラジオグループ
	RadioGroup radio_top_show;		 // ラジオグループ
	RadioGroup radio_image_quality_single;		 // ラジオグループ
	RadioGroup radio_image_quality_spread;		 // ラジオグループ

	CheckBox image_q_check;					//画像クオリティオート
	/**
	 * Loaded in onCreate and clamped there into the TAP_WIDTH_MIN to TAP_WIDTH_MAX range.
	 */
	private int tap_width = PapylessCommClass.TAP_WIDTH_DEF;					// 画面上部を表示する場合の基準のタップの幅の割合
	private TextView spread_qua;
	private TextView single_qua;
	
	private ToggleButton toggle_button_imageq;
	private ToggleButton toggle_button_limit;
	/**
	 * Set to true by every save helper, cleared at the end of onCreate, and returned to the caller
	 * as the "restart" extra.
	 */
	private boolean flg_restart = false;
	private ImageView image_view_spread_on;
	private ImageView image_view_spread_off;
	/**
	 * True means the quality radio groups are hidden and disabled and the auto check box is
	 * checked; setQualityAuto keeps the widgets and the stored key in line with it.
	 */
	private boolean flg_quality_auto = true;
	private boolean flg_image_q_toast = true;
	/**
	 * Starts true, but onCreate replaces it with the stored value, whose default is false, so with
	 * no saved value the limit toggle is shown off.
	 */
	private boolean flg_limit_toast = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, because Android rejects a window feature request once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		// Each key read here is written by one of the save helpers below under the same file name.
		// If a key name differs between a read and its write, the value silently falls back to its
		// default.
		SharedPreferences data = getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
		//見開き画質をセットする
		this.image_quality_spread = data.getInt("img_view_image_quarity_spread",PapylessCommClass.IMAGE_VIEWER_DEF_SPREAD_QUA);
		//見開き表示するかどうかをセットする
		this.spread_type = data.getInt("img_view_spread",SPREAD_TYPE_AUTO);
		//ページフィットするかどうかをセットする
		this.fit_type = data.getInt("img_view_fit",FIT_TYPE_ON);
		//単ページ画質をセットする
		this.image_quality_single = data.getInt("img_view_image_quarity_single",PapylessCommClass.IMAGE_VIEWER_DEF_SINGLE_QUA);
		//アプリで画質を自動にする
		this.flg_quality_auto = data.getBoolean("img_view_image_quarity_auto",true);
		//画像クオリティ変更アラートを表示するか
		this.flg_image_q_toast = data.getBoolean("img_view_imageq_toast",true);
		//制限が発生した場合のアラートを表示するか
		this.flg_limit_toast = data.getBoolean("img_view_limit_toast",false);
		//画面上部を表示するかどうか
		this.type_show_top = data.getInt("img_view_show_top",PapylessCommClass.SCREAN_TYPE_TAP);
		//画面上部を表示する場合の基準のタップの幅の割合
		this.tap_width = data.getInt("img_view_tap_width",PapylessCommClass.TAP_WIDTH_DEF);
		// 0から3の範囲に収める
		if(this.tap_width<PapylessCommClass.TAP_WIDTH_MIN){
			this.tap_width = PapylessCommClass.TAP_WIDTH_MIN;
		}
		// A stored value below TAP_WIDTH_MIN is raised to it and one above TAP_WIDTH_MAX is
		// lowered to it, so the field always holds an in-range ratio.
		if(this.tap_width>PapylessCommClass.TAP_WIDTH_MAX){
			this.tap_width = PapylessCommClass.TAP_WIDTH_MAX;
		}
		Log.d(TAG, "image_quality_setting:"+this.image_quality_spread+","+this.image_quality_single);

		// Order matters: findViewById in setViews needs this layout, and setListeners needs the
		// fields that setViews fills.
		setContentView(R.layout.activity_settings_viewer_image);
		setViews();
		setListeners();
	    // flg_restart is reset after setListeners, whose setSpreadOn, setFitOn and setQualityAuto
	    // save the restored values and set it, so the result reports restart only for a change.
	    flg_restart = false;	
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	protected void onPause(){
		super.onPause();
	}
	
	/**
	 * Binds every widget field. It also hides the quality groups and their labels up front, so
	 * they stay hidden unless setQualityAuto(false) shows them.
	 */
	private void setViews(){
		this.button_back = (Button)this.findViewById(R.id.ViewerImageSettings_Button_back);
		this.radio_spread_setting  = (RadioGroup)this.findViewById(R.id.ViewerImageSettings_RadioGroup_spread);
		this.radio_fit_setting  = (RadioGroup)this.findViewById(R.id.ViewerImageSettings_RadioGroup_fit);
		this.toggle_button_imageq = (ToggleButton)this.findViewById(R.id.ViewerImageSettings_ToggleButton_imageq);
		this.toggle_button_limit = (ToggleButton)this.findViewById(R.id.ViewerImageSettings_ToggleButton_limit); 
		this.radio_top_show  = (RadioGroup)this.findViewById(R.id.ViewerImageSettings_RadioGroup_top);
		this.radio_image_quality_spread  = (RadioGroup)this.findViewById(R.id.ViewerImageSettings_RadioGroup_image_qua_spread);
		this.radio_image_quality_single  = (RadioGroup)this.findViewById(R.id.ViewerImageSettings_RadioGroup_image_qua_single);
		this.image_q_check  = (CheckBox)this.findViewById(R.id.ViewerImageSettings_CheckBox_image_q_auto);
		this.spread_qua = (TextView)this.findViewById(R.id.ViewerImageSettings_Text_spread_qua);
		this.image_view_spread_on = (ImageView)this.findViewById(R.id.ViewerImageSettings_Image_spread_on);
		this.single_qua = (TextView)this.findViewById(R.id.ViewerImageSettings_Text_single_qua);
		this.image_view_spread_off = (ImageView)this.findViewById(R.id.ViewerImageSettings_Image_spread_off);
		
		
		radio_image_quality_spread.setVisibility(View.GONE);
		radio_image_quality_single.setVisibility(View.GONE);
		spread_qua.setVisibility(View.GONE);
		single_qua.setVisibility(View.GONE);
	}
	
	/**
	 * Each setting's initial widget state is applied before its listener is attached, so the
	 * initial check and setChecked calls do not trigger a save through the listeners. Spread, fit
	 * and quality-auto are the exception: they go through helpers that save directly.
	 */
	private void setListeners(){
		// 戻るボタン
		button_back.setOnClickListener(new MyButtonClickListener());
		
		// 開き方設定のセット
		if (this.spread_type == SPREAD_TYPE_AUTO) {
			this.setSpreadOn(SPREAD_TYPE_AUTO);
		} else if (this.spread_type == SPREAD_TYPE_ON) {
			this.setSpreadOn(SPREAD_TYPE_ON);
		} else {
			// Any stored value other than AUTO or ON lands here. For example, a stored 5 is shown
			// as OFF and setSpreadOn saves it back as SPREAD_TYPE_OFF.
			this.setSpreadOn(SPREAD_TYPE_OFF);
		}
		
		radio_spread_setting.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// AUTO is applied at once, while ON and OFF first show a confirmation. The radio
				// already shows the new choice while the dialog is open. The dialog has only an OK
				// button and cannot be cancelled, so the field and the stored value catch up when
				// OK is pressed.
				if (checkedId == R.id.ViewerImageSettings_RadioButton_spread_auto) {
					setSpreadOn(SPREAD_TYPE_AUTO);
				} else if (checkedId == R.id.ViewerImageSettings_RadioButton_spread_on) {
					startSpreadChangeCheckDialog(SPREAD_TYPE_ON);
				} else if (checkedId == R.id.ViewerImageSettings_RadioButton_spread_off) {
					startSpreadChangeCheckDialog(SPREAD_TYPE_OFF);
				}
			}
		});
		
		// 通知トーストの出力設定
		toggle_button_imageq.setChecked(this.flg_image_q_toast);
		// Both toggles go through saveShowToast, which writes both flags. Each write therefore
		// carries the other flag's current field value as well.
		toggle_button_imageq.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	flg_image_q_toast = isChecked;
		    	saveShowToast(flg_image_q_toast,flg_limit_toast);
		    }
		});
		
		// 制限アラートの出力設定
		toggle_button_limit.setChecked(this.flg_limit_toast);
		toggle_button_limit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	flg_limit_toast = isChecked;
		    	saveShowToast(flg_image_q_toast,flg_limit_toast);
		    }
		});
		
		// ページフィットの設定
		if(this.fit_type==FIT_TYPE_ON){
			setFitOn(FIT_TYPE_ON);
		}else{
			// Any stored value other than FIT_TYPE_ON is shown, and saved back, as FIT_TYPE_OFF.
			setFitOn(FIT_TYPE_OFF);
		}
		// ページフィットの設定
		radio_fit_setting.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.ViewerImageSettings_RadioButton_fit_on) {
					setFitOn(FIT_TYPE_ON);
				} else if (checkedId == R.id.ViewerImageSettings_RadioButton_fit_off) {
					setFitOn(FIT_TYPE_OFF);
				}
			}
		});		
		// 画像クオリティ自動設定の設定(画像クオリティのクリック)
		if(flg_quality_auto){
			this.setQualityAuto(true);
		}else{
			this.setQualityAuto(false);
		}
		//画像クオリティオートチェックボックスのリスナー(チェックボックスクリック)
		image_q_check.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        // A click listener is used instead of a checked-change listener, so the setChecked
		        // calls inside setQualityAuto do not re-enter here. Checking the box switches to
		        // automatic at once. Unchecking it opens a dialog whose two buttons decide the
		        // final state, and cancelling re-checks the box.
		        if (((CheckBox) v).isChecked()) {
		        	setQualityAuto(true);
		        } else {
					startQualityChangeCheckDialog();
		        }
		    }		    
		});
		// 画面上部表示の設定
		if(this.type_show_top == PapylessCommClass.SCREAN_TYPE_ALL){
			// These check calls run before the listener below is attached, so restoring the value
			// does not save it or set flg_restart.
			radio_top_show.check(R.id.ViewerImageSettings_RadioButton_top_on);
		}else if(this.type_show_top == PapylessCommClass.SCREAN_TYPE_NONE){
			radio_top_show.check(R.id.ViewerImageSettings_RadioButton_top_off);
		}else{
			radio_top_show.check(R.id.ViewerImageSettings_RadioButton_top_tap);
		}
		// 画面上部を表示するかどうかの設定
		radio_top_show.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id other than the on and off buttons, the tap button included, maps to
				// SCREAN_TYPE_TAP, and the result is saved at once.
				if (checkedId == R.id.ViewerImageSettings_RadioButton_top_on) {
					type_show_top = PapylessCommClass.SCREAN_TYPE_ALL;
				} else if (checkedId == R.id.ViewerImageSettings_RadioButton_top_off) {
					type_show_top = PapylessCommClass.SCREAN_TYPE_NONE;
				} else {
					type_show_top = PapylessCommClass.SCREAN_TYPE_TAP;
				}
				// 画面上部を表示するかどうかの設定を保存する
				saveSowTop(type_show_top);
			}
		});
		
		// 画像クオリティ 見開き
		if(image_quality_spread == 1){
			// A stored 1 selects the height button and any other value selects normal. The
			// listener is attached afterwards, so this restore does not save.
			this.radio_image_quality_spread.check(R.id.ViewerImageSettings_RadioButton_spread_radiobutton_height);
		}else{
			this.radio_image_quality_spread.check(R.id.ViewerImageSettings_RadioButton_spread_radiobutton_normal);
		}
		radio_image_quality_spread.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The height button stores 1 and any other selection stores 2, written under the
				// spread key.
				if (checkedId == R.id.ViewerImageSettings_RadioButton_spread_radiobutton_height) {
					image_quality_spread = 1;
				} else{
					image_quality_spread = 2;
				}
				// 画像クオリティの設定を保存する
				saveImagequality(image_quality_spread,"spread");
			}
		});

		// 画像クオリティ 単ページ
		if(image_quality_single == 1){
			this.radio_image_quality_single.check(R.id.ViewerImageSettings_RadioButton_single_radiobutton_height);
		}else{
			this.radio_image_quality_single.check(R.id.ViewerImageSettings_RadioButton_single_radiobutton_normal);
		}
		radio_image_quality_single.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Same mapping as the spread group, but written under the single-page key.
				if (checkedId == R.id.ViewerImageSettings_RadioButton_single_radiobutton_height) {
					image_quality_single = 1;
				} else{
					image_quality_single = 2;
				}
				// 画像クオリティの設定を保存する
				saveImagequality(image_quality_single,"single");
			}
		});

	}

	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns the same result as the back button, with flg_restart as the "restart" extra.
        // Other keys return false, so they are reported as unhandled.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
        	Intent resultIntent = new Intent();
        	resultIntent.putExtra("restart", flg_restart);
            ViewerImageSettings.this.setResult(RESULT_OK,resultIntent);
            ViewerImageSettings.this.finish();
            return true;
        }
        return false;
    }
	
	//設定値を保存してラジオボタンの状態と表示を変更
	private void setQualityAuto(boolean is_auto){
		// Each branch first applies the opposite state to the buttons and the check box, then the
		// target state. With true, the net effect is that every quality radio button is disabled,
		// the box is checked, and both groups and labels are hidden. With false, the buttons are
		// enabled, the box is unchecked, and the groups and labels are shown.
		if(is_auto){
			for(int i=0;i<radio_image_quality_single.getChildCount();i++){
				radio_image_quality_single.getChildAt(i).setEnabled(true);
			}
			for(int i=0;i<radio_image_quality_spread.getChildCount();i++){
				radio_image_quality_spread.getChildAt(i).setEnabled(true);
			}
			image_q_check.setChecked(false);
			flg_quality_auto = true;
			// 状態を変える
			for(int i=0;i<radio_image_quality_single.getChildCount();i++){
				radio_image_quality_single.getChildAt(i).setEnabled(false);
			}
			for(int i=0;i<radio_image_quality_spread.getChildCount();i++){
				radio_image_quality_spread.getChildAt(i).setEnabled(false);
			}
			image_q_check.setChecked(true);
			radio_image_quality_spread.setVisibility(View.GONE);
			radio_image_quality_single.setVisibility(View.GONE);
			spread_qua.setVisibility(View.GONE);
			single_qua.setVisibility(View.GONE);
		}else{
			for(int i=0;i<radio_image_quality_single.getChildCount();i++){
				radio_image_quality_single.getChildAt(i).setEnabled(false);
			}
			for(int i=0;i<radio_image_quality_spread.getChildCount();i++){
				radio_image_quality_spread.getChildAt(i).setEnabled(false);
			}
			image_q_check.setChecked(true);
			flg_quality_auto = false;
			// 状態を変える
			for(int i=0;i<radio_image_quality_single.getChildCount();i++){
				radio_image_quality_single.getChildAt(i).setEnabled(true);
			}
			for(int i=0;i<radio_image_quality_spread.getChildCount();i++){
				radio_image_quality_spread.getChildAt(i).setEnabled(true);
			}
			image_q_check.setChecked(false);
			radio_image_quality_spread.setVisibility(View.VISIBLE);
			radio_image_quality_single.setVisibility(View.VISIBLE);
			spread_qua.setVisibility(View.VISIBLE);
			single_qua.setVisibility(View.VISIBLE);
		}
		// Saves on every call, even when the value is unchanged. For example, the cancel button of
		// the quality dialog re-saves true, which still sets flg_restart.
		this.saveImagequalityAuto(flg_quality_auto);
	}
	
	// 開き方を設定する
	private void setSpreadOn(int type){
		Log.d(TAG,"spread setting change:"+type);
		// AUTO shows both preview images in their off drawable, while ON lights only the spread-on
		// image and OFF only the spread-off image. A type outside the three constants leaves the
		// field and widgets unchanged but still re-saves the current spread_type.
		if(type==SPREAD_TYPE_AUTO){
			spread_type = SPREAD_TYPE_AUTO;
			radio_spread_setting.check(R.id.ViewerImageSettings_RadioButton_spread_auto);
			image_view_spread_on.setImageDrawable(getResources().getDrawable(R.drawable.papy_view_spreadon_off));
			image_view_spread_off.setImageDrawable(getResources().getDrawable(R.drawable.papy_view_spreadoff_off));
		}else if(type==SPREAD_TYPE_ON){
			spread_type = SPREAD_TYPE_ON;
			radio_spread_setting.check(R.id.ViewerImageSettings_RadioButton_spread_on);
			image_view_spread_on.setImageDrawable(getResources().getDrawable(R.drawable.papy_view_spreadon_on));
			image_view_spread_off.setImageDrawable(getResources().getDrawable(R.drawable.papy_view_spreadoff_off));
		}else if(type==SPREAD_TYPE_OFF){
			spread_type = SPREAD_TYPE_OFF;
			radio_spread_setting.check(R.id.ViewerImageSettings_RadioButton_spread_off);
			image_view_spread_on.setImageDrawable(getResources().getDrawable(R.drawable.papy_view_spreadon_off));
			image_view_spread_off.setImageDrawable(getResources().getDrawable(R.drawable.papy_view_spreadoff_on));
		}
		this.saveImageSpread(spread_type);
	}
	
	//ページフィットの設定をする
	private void setFitOn(int type){
		Log.d(TAG,"fit setting change:"+type);
		// A type other than the two fit constants leaves the field and radio unchanged, yet the
		// current fit_type is still saved and flg_restart set.
		if(type==FIT_TYPE_ON){
			fit_type = FIT_TYPE_ON;
			radio_fit_setting.check(R.id.ViewerImageSettings_RadioButton_fit_on);
		}else if(type==FIT_TYPE_OFF){
			fit_type = FIT_TYPE_OFF;
			radio_fit_setting.check(R.id.ViewerImageSettings_RadioButton_fit_off);
		}
		this.saveImageFit(fit_type);
	}
	
	// 画像クオリティを自動にするかどうかの設定を保存する
	private void saveImagequalityAuto(boolean setting){
		// Every save helper opens the same preference file and sets flg_restart before writing. It
		// then commits synchronously, so the value is stored before the activity can finish and
		// report its result.
		SharedPreferences data = getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();	
		flg_restart = true;
		// 設定値を保存する
		editor.putBoolean("img_view_image_quarity_auto",setting);
		editor.commit();
	}
	// 画像クオリティの設定を保存する
	private void saveImagequality(int quty_setting,String type){
		SharedPreferences data = getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();	
		flg_restart = true;
		// 設定値を保存する
		if(type.equals("spread")){
			editor.putInt("img_view_image_quarity_spread",quty_setting);
		}else{
			editor.putInt("img_view_image_quarity_single",quty_setting);		
		}
		editor.commit();
	}
	
	// 開き方を設定を保存する
	private void saveImageSpread(int spread_type){
		SharedPreferences data = getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();	
		flg_restart = true;
		editor.putInt("img_view_spread",spread_type);
		editor.commit();
	}
	
	// ページフィットの設定を保存する
	private void saveImageFit(int fit_type){
		SharedPreferences data = getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();	
		flg_restart = true;
		editor.putInt("img_view_fit",fit_type);
		editor.commit();
	}
	
	// 画面上部を表示するかどうかの設定を保存する
	private void saveSowTop(int type){
		SharedPreferences data = getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();	
		flg_restart = true;
		editor.putInt("img_view_show_top",type);
		editor.commit();
	}
	
	// アラートトーストの設定の保存
	private void saveShowToast(boolean flgImageqToast ,boolean flgLimitToast){
		// Both flags are written together, so the stored pair always matches the two fields at the
		// moment of the last toggle change.
		SharedPreferences data = getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();	
		flg_restart = true;
		editor.putBoolean("img_view_imageq_toast",flgImageqToast);
		editor.putBoolean("img_view_limit_toast",flgLimitToast);
		editor.commit();
	}
	
	//画像クオリティ変更アラートを出す（ワーニング）
	private void startQualityChangeCheckDialog(){
		// Not cancelable, so the back key or a tap outside cannot close it. The positive button
		// switches to manual quality and shows the radio groups, while the negative one restores
		// automatic mode and re-checks the box.
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.pg_dialog_confirm));
        builder.setMessage(getString(R.string.pg_img_viewer_sett_imgquo));
        builder.setPositiveButton(getString(R.string.pg_img_viewer_sett_imgquo_ok),new DialogInterface.OnClickListener() {                
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	setQualityAuto(false);
            }
        });
        builder.setNegativeButton(getString(R.string.pg_img_viewer_sett_imgquo_cancel),new DialogInterface.OnClickListener() {           
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	setQualityAuto(true);
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog=builder.create();
        dialog.show();
	}
	
	// 見開き変更の時のアラート
	private void startSpreadChangeCheckDialog(final int type){
		// The only button is OK and the dialog cannot be cancelled, so closing it always applies
		// the chosen type. A type other than SPREAD_TYPE_ON is applied as SPREAD_TYPE_OFF.
		Log.d(TAG,"SPREAD CHANGE DIALOG");
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.pg_dialog_confirm));
        builder.setMessage(getString(R.string.pg_img_viewer_sett_spread));
        builder.setPositiveButton("OK" ,new DialogInterface.OnClickListener() {                
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	if(type==SPREAD_TYPE_ON){
            		setSpreadOn(SPREAD_TYPE_ON);
            	}else{
            		setSpreadOn(SPREAD_TYPE_OFF);
            	}
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog=builder.create();
        dialog.show();
	}
	
	// ボタンクリック時の設定
	private class MyButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Handles only the back button's id, returning the same RESULT_OK Intent and "restart"
			// extra as the back key before finishing.
			if (v.getId() == R.id.ViewerImageSettings_Button_back) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("restart", flg_restart);
				ViewerImageSettings.this.setResult(RESULT_OK,resultIntent);
				ViewerImageSettings.this.finish();
			}
		}
	}
}

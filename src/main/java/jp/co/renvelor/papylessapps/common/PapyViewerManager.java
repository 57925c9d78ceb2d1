/*
 * Opens a book in the matching viewer activity after checking that it may be read. startViewer
 * first asks isStartViewer, which stops EPUB books still downloading and any book whose rental end
 * has passed, showing a centered toast in either case. It then picks the MCC viewer for epub and
 * epubx and the image viewer for every other extension.
 */
package jp.co.renvelor.papylessapps.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import app.game.rentaapps.R;

import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.bookdata.BookData;
import jp.co.renvelor.papylessapps.viewer.image.ImageViewerActivity;
import jp.co.renvelor.papylessapps.viewer.mcc.MCCViewerActivity;

public class PapyViewerManager extends Activity {

	// LOG出力用TAG
	private static final String TAG = PapyViewerManager.class.getSimpleName();

	/**
	 * ビューア起動（リクエストコードなし）
	 * 
	 * @param context
	 * @param book_data
	 * @return
	 */
	public boolean startViewer(Context context, BookData book_data) {

		// A request code of 0 makes startViewer call startActivity, so no result comes back.
		return startViewer(context, book_data, 0);
	}
	
	/**
	 * ビューア起動
	 * 
	 * @param context
	 * @param book_data
	 * @param request_code
	 * @return
	 */
	public boolean startViewer(Context context, BookData book_data, int request_code) {
		
		if(!isStartViewer(context, book_data)) {
			return false;
		}
		
		Intent it_viewer = null;

		// The MCC viewer also receives the registration date as "version"; the image viewer gets
		// only the product id.
		if (book_data.getExt().equals("epub") || book_data.getExt().equals("epubx")) {
			it_viewer = new Intent(context, MCCViewerActivity.class);
			it_viewer.putExtra("version", book_data.getRegistDate());
			it_viewer.putExtra("prd_id", book_data.getPrdID());

		} else {
			it_viewer = new Intent(context, ImageViewerActivity.class);
			it_viewer.putExtra("prd_id", book_data.getPrdID());
		}
		// FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing instance of the viewer, so
		// repeated opens do not stack viewers.
		it_viewer.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		it_viewer.putExtra("start_from", "bookshelf");
		// Only positive codes ask for a result, and then context must be an Activity or the cast
		// fails.
		if(request_code > 0){
			((Activity)context).startActivityForResult(it_viewer, request_code);
		}else{
			context.startActivity(it_viewer);
		}
		return true;
	}
	
	private boolean isStartViewer(Context context, BookData book_data) {
		
		PapyDataManager data_manager = new PapyDataManager();
		//ダウンロードが終わっていない場合は起動しない
		if (!data_manager.checkDLEnd(context, book_data.getPrdID())) {
			// DLが終わっていない場合
			if (book_data.getExt().equals("epubx") || book_data.getExt().equals("epub")) {
				// ＭＣＣビューア
				Toast toast=Toast.makeText(context, context.getString(R.string.pg_viewer_manager_now_dl), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return false;
			}
		}
		
		long limit_time = book_data.getRentalEndTime2();
		// The rental end is compared in seconds, so the current milliseconds are divided by 1000.
		long now_time = System.currentTimeMillis() / 1000;
		Log.d(TAG,"limit_time:"+limit_time);
		
		// A limit of exactly 9999 skips the expiry test.
		if (limit_time != 9999 && now_time > limit_time) {
			//期限オーバー
			Log.d(TAG,"limit over:"+now_time+">"+limit_time);
			String end_str_date = book_data.getRentalEndYmdHisDevString();
			// The first 12 characters of the end string are shown as yyyy/MM/dd HH:mm; a shorter
			// string shows the unknown-limit text instead.
			String str_msg = context.getString(R.string.pg_dialog_limit_over3, end_str_date.length()<12?context.getString(R.string.com_limit_unknown):end_str_date.substring(0, 4) + "/" +
				end_str_date.substring(4, 6) + "/" +
				end_str_date.substring(6, 8) + " " +
				end_str_date.substring(8, 10) + ":" +
				end_str_date.substring(10, 12));
			
			Toast toast = Toast.makeText(context, str_msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return false;
		}
		return true;
	}
}

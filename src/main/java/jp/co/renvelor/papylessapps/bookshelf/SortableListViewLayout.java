/*
 * Shows a shelf's books as a grid of cover tiles: a tap opens a book, and a long press lets the
 * user drag a tile to a new slot. setData must run first, because it binds the adapter and stores
 * the shared row list, book data manager, shelf number and rating setting that every other method
 * reads. A long press captures the tile as a bitmap and adds two floating windows, a
 * half-transparent copy and an insert marker. onInterceptTouchEvent then moves them, runs edge
 * auto-scroll through posted runnables and, on release, calls drop, which reorders the list and
 * saves the new sort index. In edit mode a tap toggles a check mark instead, and
 * getCheckedItemList collects the checked product IDs.
 */
package jp.co.renvelor.papylessapps.bookshelf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.game.rentaapps.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.renvelor.papylessapps.common.PapyViewerManager;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.bookdata.BookData;
import jp.co.renvelor.papylessapps.data.bookdata.BookDataManager;
import jp.co.renvelor.papylessapps.rating.PapyAppRatingSetting;

/**
 * setData registers this layout as both item listeners on the grid, so taps and long presses on
 * tiles arrive here.
 */
public class SortableListViewLayout extends LinearLayout 
implements AdapterView.OnItemLongClickListener,  AdapterView.OnItemClickListener{

	private static final String TAG = SortableListViewLayout.class.getSimpleName();
	/**
	 * Each row of the list is a map, and its ShelfBookData sits under this key; every lookup in
	 * this class uses it.
	 */
	public static final String KEY_BOOK_DATA = "book_data";				// ブックデータ
	public static final String KEY_TEST_ID = "test_id";
	
	// ドラッグフラグ
	private boolean isDrag = false;
	// ドラッグ対象ポジション
	private int mDragPos = -1;
	// ドラッグ対象の現在表示されている場所
	private int mDragFirstPos = 0;
	// ドラッグ位置用座標
	private PointF mPoint = new PointF();
	
	// 書棚
	private MyGridView mGridView;
	// 書棚番号
	private int shelf_id = 1;
	
	// リスト
	private List<Map<String, ShelfBookData>> mList;
	// 本データ管理
	private BookDataManager book_data_manager;
	// トラッキング用画像
	private ImageView mImage;
	// 移動位置画像
	private ImageView mInsertImage;	
	// パラメータ
    private WindowManager.LayoutParams mParams;
    // 移動位置パラメータ
    private WindowManager.LayoutParams mInsertParams;
    // ウインドウマネージャ
    private WindowManager mWm;	
    // ドラッグ時のPRD_ID
    String drag_prd_id = "";
	
    // 編集中フラグ
    private boolean flg_edit_mode = false;
    
    // Rating情報
    private PapyAppRatingSetting rating_setting;
    
    // コンテキスト
	public SortableListViewLayout(Context context) {
		super(context, null);
	}
	public SortableListViewLayout(Context context,  AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * データ設定
	 * @param list
	 */
	public void setData(List<Map<String, ShelfBookData>> list, int shelf_id, BookDataManager bm, PapyAppRatingSetting rating_setting){
		
		// The adapter and mList hold the same list object, so a reorder in drop is what the
		// adapter shows once the views are invalidated.
		GridAdapter gridAdapter = new GridAdapter(getContext(), R.layout.gridview_item, list);
		getListView().setAdapter(gridAdapter);
		getListView().setOnItemLongClickListener(this);
		getListView().setOnItemClickListener(this);
		
		mList = list;
		
		book_data_manager = bm;

		this.rating_setting = rating_setting;
		
		// This shelf number is passed to changeBookSort when a drop is saved.
		this.shelf_id = shelf_id;
	}
	
	/**
	 * 本棚リスト取得
	 * @return
	 */
	private MyGridView getListView(){
		if(mGridView == null){
			// Looked up lazily by id, so the inflated children must already contain a MyGridView
			// with id gridview before the first call.
			mGridView = (MyGridView) findViewById(R.id.gridview);
		}
		return mGridView;
	}
	
	/**
	 * ドラッグ中画像取得
	 * @return
	 */
	private ImageView getDragItem(){
		if(mImage == null){
			mImage = new ImageView(getContext());
		}
		return mImage;
	}
	
	/**
	 * グリッドチェンジ位置挿入画像
	 * @return
	 */
	private ImageView getInserImage(){
		if(mInsertImage == null){
			mInsertImage = new ImageView(getContext());
			// The marker bitmap is decoded once and reused for every later drag.
			Bitmap bitmapIns = BitmapFactory.decodeResource(this.getResources(), R.drawable.mark_insert_here);
			mInsertImage.setImageBitmap(bitmapIns);
		}
		return mInsertImage;
	}
	
	/**
	 * ウインドウマネージャ取得
	 * @return
	 */
	private WindowManager getWM(){
		if(mWm == null){
			mWm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		}
		return mWm;
	}
	
	/**
	 * ドラッグ中画像パラメータ取得
	 * @return
	 */
	private WindowManager.LayoutParams getDragImageParams(){
		if(mParams == null){
			// Created once and then mutated: moveDragItem rewrites x and y on each move. TOP|LEFT
			// gravity makes x and y offsets from the top-left corner. NOT_TOUCHABLE lets touches
			// fall through to this layout, so the gesture keeps reaching onInterceptTouchEvent.
			mParams = new WindowManager.LayoutParams();
	        mParams.gravity = Gravity.TOP | Gravity.LEFT;
	        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
	        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            mParams.flags = 
            	WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

            // A translucent format keeps transparent pixels of the snapshot see-through, and with
            // alpha 0.5 the copy is drawn half transparent.
            mParams.format = PixelFormat.TRANSLUCENT;
            mParams.windowAnimations = 0;
            mParams.x = 0;
            mParams.y = 0;
	        mParams.alpha = 0.5F;
		}
		return mParams;
	}
	
	/**
	 * 挿入画像パラメータ取得
	 * @return
	 */
	private WindowManager.LayoutParams getInsertImageParams(){
		if(mInsertParams == null){
			// Set up like the drag copy but with no fixed alpha, because setInsertParams switches
			// it between 0 and 1.
			mInsertParams = new WindowManager.LayoutParams();
	        mInsertParams.gravity = Gravity.TOP | Gravity.LEFT;
	        mInsertParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
	        mInsertParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            mInsertParams.flags = 
            	WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

            mInsertParams.format = PixelFormat.TRANSLUCENT;
            mInsertParams.windowAnimations = 0;
            mInsertParams.x = 0;
            mInsertParams.y = 0;
		}
		return mInsertParams;
	}
	
	/**
	 * 挿入位置画像表示更新
	 */
	private void setInsertParams(){

		// pointToPosition gives the adapter position under the finger, or -1 when no tile is
		// there. A -1 never counts as the right side, so the marker goes to a tile's left edge.
		int pos = getListView().pointToPosition((int)mPoint.x, (int)mPoint.y);
		int fpos = getListView().getFirstVisiblePosition();
		
		boolean right_side = false;
		
		// 位置と当初の位置と比較
		if(pos > mDragPos){
			right_side = true;
		}
		
		// 対象位置と同じ場合は消す
		if(pos == mDragPos){
			// Over its own slot the marker is hidden with alpha 0 rather than removed, so
			// moveDragItem can keep calling updateViewLayout on it.
			getInsertImageParams().alpha = 0.0F;
		}else{
			getInsertImageParams().alpha = 1.0F;
			
			// Converts the adapter position to a child index: with first visible 12 and pos 15 the
			// child is 3. An index outside the visible children, including one from pos -1, falls
			// back to mDragPos when that is a valid child index, otherwise to 0.
			int tpos = pos - fpos;
			if(tpos < 0 || tpos >= getListView().getChildCount()){
				if(mDragPos > 0 && mDragPos < getListView().getChildCount() ){
					tpos = mDragPos;
				}else{
					tpos = 0;
				}
			}
			
			Rect rect = new Rect();
			getListView().getChildAt(tpos).getGlobalVisibleRect(rect);
		    // getGlobalVisibleRect gives screen coordinates. The marker is placed its own height
		    // above the tile's top edge, overlapping it by 10 px.
		    getInsertImageParams().y = rect.top - this.getInserImage().getHeight() + 10;
		    
		    if(right_side){
			    // On the right side the marker's right edge lines up with the tile's right edge;
			    // on the left side it sits 5 px left of the tile.
			    getInsertImageParams().x = rect.right - this.getInserImage().getWidth();
		    }else{
			    getInsertImageParams().x = rect.left - 5;
		    }
			
		}
	}
	
	
	/* (非 Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

		// In edit mode only the row's check flag and the tapped tile's checkbox drawable change,
		// with no adapter refresh; getView reads the same flag when the tile is bound again.
		if(flg_edit_mode){
			ShelfBookData sbd = mList.get(pos).get(KEY_BOOK_DATA);
			if(sbd.getFlgCheck()){
				ImageView iv_cb = ((GridBookViewholder) v.getTag()).image_check_box;
				iv_cb.setImageDrawable(v.getContext().getResources().getDrawable(R.drawable.papy_box_chk_off));
				// チェック状態更新
				sbd.setFlgCheck(false);
			}else{
				ImageView iv_cb = ((GridBookViewholder) v.getTag()).image_check_box;
				iv_cb.setImageDrawable(v.getContext().getResources().getDrawable(R.drawable.papy_box_chk_on));
				// チェック状態更新
				sbd.setFlgCheck(true);
			}
			v.invalidate();
		}else{
			// ダイアログ表示 → 書籍ビューア起動
			viewerStartCheckDialog(mList.get(pos).get(KEY_BOOK_DATA).getBookData());
		}
	
	}
	
	/* (非 Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int pos,
			long id) {
		// Starts a drag unless edit mode is on.
		Log.d(TAG, "start drag, pos=" + pos + ",id=" + id);
	
		// 編集モード時はスキップ（チェック確認ボタンを押下させる）
		if(flg_edit_mode){
			// Returning true consumes the long press, so no click follows it in edit mode.
			return true;
		}
		
		// トラッキングするアイコン作成
		v.setDrawingCacheEnabled(false);
		// Switching the cache off and then on drops any stale bitmap, so the snapshot shows the
		// tile as it is now.
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache();

		getDragItem().setImageBitmap(v.getDrawingCache());
		// The marker may still be GONE from the previous drop.
		getInserImage().setVisibility(View.VISIBLE);
		
		// 現在表示している位置から位置補正する(スクロール時にとりたいする)
		mDragFirstPos = getListView().getFirstVisiblePosition();
		// 初期位置
		mDragPos = pos;
		
		// タグ処理
		if(v.getTag().getClass() == GridBookViewholder.class){
			Log.d(TAG, "GetTag");
			GridBookViewholder g = (GridBookViewholder) v.getTag();
			drag_prd_id = g.prd_id;
			Log.d(TAG, "tag_id=" + g.prd_id);
		}
		
		// 対象のViewは非表示
		v.setVisibility(View.INVISIBLE);

        // Runs while isDrag is still false, so moveDragItem adds the two windows instead of
        // updating them; setting the flag first would make updateViewLayout act on views not yet
        // added, which the WindowManager rejects.
        moveDragItem();
		
        // ドラッグフラグ
		isDrag = true;
		
		// ページングをとめる
		BookshelfActivity.setPagingFlag(false);
		
		return true;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {	
		
		// Runs on every intercepted event, drag or not, so tile visibility is brought into line
		// before the event is handled.
		setViewVisible();
		
		// ドラッグ中のタッチ位置を受ける
		switch(ev.getAction()){
		
		// タッチダウン
		case MotionEvent.ACTION_DOWN:

			// Recording the down point gives a long press that follows a position for the first
			// moveDragItem.
			mPoint.x = ev.getX();
			mPoint.y = ev.getY();
			
			break;
		
		// タッチ移動時
		case MotionEvent.ACTION_MOVE:

			mPoint.x = ev.getX();
			mPoint.y = ev.getY();
			
			// ドラッグ中の場合仮想画像を動かす
			if(isDrag){
				moveDragItem();
				
				// 上部スクロール用（上端を超えたらスクロール）
				if( mPoint.y - getDragItem().getHeight() / 2 < 0 ){
					
					// ループ開始
					if(!isLoop){
						// isLoop lets only one scroll chain run; any pending runnable of either
						// direction is cancelled before the new chain starts. For example, with a
						// 200 px high copy and the finger at y=80, 80-100 is below 0, so scrolling
						// goes up.
						isLoop = true;
						getHandler().removeCallbacks(prevScroll);
						getHandler().removeCallbacks(nextScroll);
						startPrevScroll();
					}
					
				// 下部スクロール用（下端を超えたらスクロール）
				}else if( mPoint.y + getDragItem().getHeight() / 2 > this.getHeight() ){
					// ループ開始
					if(!isLoop){
						isLoop = true;
						getHandler().removeCallbacks(prevScroll);
						getHandler().removeCallbacks(nextScroll);
						startNextScroll();
					}
					
				}else{
					// スクロールとめる
					stopScroll();
				}
			}

			break;
		
		// タッチキャンセル時（元の位置のまま）
		case MotionEvent.ACTION_CANCEL:
			if(isDrag){
				stopScroll();
				// A point of (-1,-1) makes pointToPosition in drop find no tile, so the order
				// stays as it was and the "back to old position" toast shows.
				mPoint.set(-1, -1);
				drop();
			}
		break;
		
		// タッチリリース時
		case MotionEvent.ACTION_UP:
			// The release point decides the target slot in drop.
			mPoint.x = ev.getX();
			mPoint.y = ev.getY();
			if(isDrag){
				// スクロール停止
				stopScroll();
				drop();
			}
		break;
		}
		
		if(!isDrag){
			// Outside a drag every event goes on to the grid, so normal scrolling and clicks work.
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Claims any event that no child handled, so the rest of the gesture keeps arriving at
		// this layout.
		return true;
	}

	private void setViewVisible(){

		int firstVisPos = getListView().getFirstVisiblePosition();
		int lastVisPos = getListView().getLastVisiblePosition();
		
		// ドラッグ中はドラッグ対象と同じIDのアイコンを非表示、それ以外は表示
		if(isDrag){
			
			// Loops over the visible children (last minus first, plus one) and compares each
			// holder's product ID with the dragged one.
			for(int i=0;i <= lastVisPos-firstVisPos;i++){
				View v = getListView().getChildAt(i);
				if(v.getTag().getClass() == GridBookViewholder.class){
					Log.d(TAG, "GetTag");
					GridBookViewholder g = (GridBookViewholder) v.getTag();
					Log.d(TAG, "tag_id=" + g.prd_id);
					if(g.prd_id.equals(drag_prd_id)){
						v.setVisibility(View.INVISIBLE);
					}else if(v.getVisibility()!= View.VISIBLE){
						v.setVisibility(View.VISIBLE);
					}
				}
			}
		// ドラッグ処理外の時は、すべて元に戻す。
		}else{
			// getChildAt returns null past the visible children, hence the null check while the
			// loop runs to the adapter count.
			for(int i = 0; i < getListView().getCount() ; i++){
				if( getListView().getChildAt(i) != null ){
					getListView().getChildAt(i).setVisibility(View.VISIBLE);
				}
			}
		}
		
	}
	
	/**
	 * ドラッグ画像移動
	 */
	private void moveDragItem() {
		// Centres the copy on the finger: a finger at (300,400) with a 160x200 image gives
		// (220,300). Before the image is laid out its size reads 0, so the first placement puts
		// its corner at the finger.
		getDragImageParams().x = (int)mPoint.x - (getDragItem().getWidth() / 2);
		getDragImageParams().y = (int)mPoint.y - (getDragItem().getHeight() / 2);
		
		// 移動位置画像更新
		setInsertParams();
		// 移動画像更新
		if(!isDrag){
			// The first call of a drag adds both views as windows; later calls only move them.
			getWM().addView(getDragItem(), getDragImageParams());
			getWM().addView(getInserImage(), getInsertImageParams());
		}else{
			getWM().updateViewLayout(getDragItem(), getDragImageParams());
			getWM().updateViewLayout(getInserImage(), getInsertImageParams());
		}
	}
	
	/**
	 * ドラッグ完了
	 */
	private void drop(){
		// ドラッグ仮想アイコン削除
		getWM().removeView(getDragItem());
		// Removes the two windows that moveDragItem added at the start of the drag.
		getWM().removeView(getInserImage());

		// ドラッグのViewを元に戻す
		if(mDragPos >= getListView().getFirstVisiblePosition()
				&& mDragPos <= getListView().getLastVisiblePosition()){
			// If the start position is still on screen, its tile is shown again, once by its child
			// index at drag start and once by its index under the current scroll.
			View dragView = getListView().getChildAt(mDragPos - mDragFirstPos);
			if(dragView != null){
				dragView.setVisibility(View.VISIBLE);
			}
			getListView().getChildAt(mDragPos - getListView().getFirstVisiblePosition()).setVisibility(View.VISIBLE);
		}else{
			View dragView = getListView().getChildAt(mDragPos - mDragFirstPos);
			if(dragView != null){
				dragView.setVisibility(View.VISIBLE);
			}
		}
		
		MyGridView list = getListView();
		// 位置
		int pos = getListView().pointToPosition((int)mPoint.x, (int)mPoint.y);
		Log.d(TAG, "pos:" + pos);
		// Moves the row map from mDragPos to pos: with A B C D and a drag from 0 to 2, removal
		// gives B C D and insertion gives B C A D. The saved sort index is pos+1, so pos 2 is
		// stored as 3.
		if(pos < mList.size() && pos >= 0){
			Map<String, ShelfBookData> remove = mList.remove(mDragPos);
			mList.add(pos, remove);
			
			// 保存には +1をする。
			book_data_manager.changeBookSort(shelf_id, remove.get(KEY_BOOK_DATA).getBookData().getPrdID(), pos+1);
		}else{
			// リスト範囲外なら元の位置のまま
			Toast.makeText(getContext(), getContext().getString(R.string.pg_slistview_back_old_pos), Toast.LENGTH_SHORT).show();
		}
		
		getListView().getFirstVisiblePosition();
		int childcount = getListView().getChildCount();
		
		// Shows every child again, undoing the hiding done by setViewVisible.
		for(int i = 0; i < childcount; i++){
			getListView().getChildAt(i).setVisibility(View.VISIBLE);
		}
		
		// ドラッグ画像非表示
		getInserImage().setVisibility(View.GONE);
		
		// Clearing the flag lets the next drag add fresh windows and lets onInterceptTouchEvent
		// pass events through again.
		isDrag = false;
		
		// ページング処理
		BookshelfActivity.setPagingFlag(true);
		
		// 更新
		list.invalidateViews();
	}
	
	/**
	 * Binds each row's ShelfBookData to a recycled tile, storing the looked-up views in a holder
	 * kept as the view's tag.
	 */
	private class GridAdapter extends ArrayAdapter<Map<String, ShelfBookData>> {
		
		List<Map<String, ShelfBookData>> items;
		
		private LayoutInflater inflater;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			GridBookViewholder holder;
			View view;
			
			if (null == convertView) {
				holder = new GridBookViewholder();
				view = inflater.inflate(R.layout.gridview_item, null);
				
				holder.image_book = (ImageView) view.findViewById(R.id.GridViewItem_ImageView_book);
				holder.image_check_box = (ImageView) view.findViewById(R.id.GridViewItem_ImageView_checkbox);
				holder.image_new_mark = (ImageView) view.findViewById(R.id.GridViewItem_ImageView_new_mark);
				holder.text_end = (TextView) view.findViewById(R.id.GridViewItem_TextView_book_limit);
				
				
				// onItemClick, onItemLongClick and setViewVisible all read this tag as a
				// GridBookViewholder.
				view.setTag(holder);
			}else{
				view = convertView;
				holder = (GridBookViewholder) convertView.getTag();
			}
			
			if(items != null && items.size() >= position){
				
				// データ処理
				ShelfBookData sbd = items.get(position).get(KEY_BOOK_DATA);
				if(sbd.getBookData() != null){
					// Set on every bind, so after recycling the tag names the book the tile shows
					// now; setViewVisible relies on this.
					holder.prd_id = sbd.getBookData().getPrdID();
					
					// Takes the second dash-separated part of the product ID as an integer and
					// keeps its last digit, so "ab-1234" gives 4; with no dash the value stays 0.
					String[] cover_val_str = sbd.getBookData().getPrdID().split("-");
					int cover_val = 0;
					if(cover_val_str.length >=2){
						cover_val = Integer.parseInt(cover_val_str[1]);
					}
					cover_val = cover_val % 10;
					
					// カバー画像表示
					boolean flg = false;
					
					try {
						// The cover is read from the app's private file named after the product ID
						// with ".jpg". When the file is missing, flg stays false and the no-image
						// drawable is shown.
						String fileName = sbd.getBookData().getPrdID() + ".jpg";
						boolean exists = this.getContext().getFileStreamPath(fileName).exists();
						if(exists){
							flg = true;
							FileInputStream fis = this.getContext().openFileInput(fileName);
							try {
								holder.image_book.setImageBitmap(BitmapFactory.decodeStream(fis));
							} finally {
								fis.close();
							}
						}else{
							Log.d(TAG, "cover=" + fileName + "is not exists");
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(flg == false){
						holder.image_book.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.papy_image_noimage));
					}
		
					
					holder.image_book.invalidate();
					
					// 編集モード時だけ表示
					if(flg_edit_mode){
						holder.image_check_box.setVisibility(View.VISIBLE);
						if(sbd.getFlgCheck()){
							holder.image_check_box.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.papy_box_chk_on));
						}else{
							holder.image_check_box.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.papy_box_chk_off));
						}
					}else{
						holder.image_check_box.setVisibility(View.GONE);
					}
					
					// 新着データ表示
					if(sbd.getBookData().getFlgNew()){
						holder.image_new_mark.setVisibility(View.VISIBLE);
					}else{
						holder.image_new_mark.setVisibility(View.GONE);
					}
					
					String title = sbd.getBookData().getTitle();
					int len = title.length();
					if(len > 18){
						title.substring(0, 7);
						title.substring(len - 8);
					}
					
					// データ制限時間
					String limit = sbd.getBookData().getRentalEndYmdHisDevString();

					// A limit that starts with 9999 means unlimited. Otherwise characters 4 to 11
					// are shown as MM/dd HH:mm without the year, and strings shorter than 12 show
					// the unknown-limit label.
					if(limit.startsWith("9999")){
						holder.text_end.setText(getContext().getString(R.string.com_unlimited));
					}else{
						
						if(limit.length() < 12){
							limit = getContext().getString(R.string.pg_slistview_unknown_limit);
						}else{
							limit = limit.substring(4, 6) + "/" + limit.substring(6, 8) + " " + limit.substring(8, 10) + ":" + limit.substring(10, 12); 
						}
						holder.text_end.setText(getContext().getString(R.string.pg_dialog_limit_over2, limit));
					}
					
				}
				
			}
			
			return view;
		}

		public GridAdapter(Context context, int resource,
				List<Map<String, ShelfBookData>> objects) {
			super(context, resource, objects);
			
			// Holds the same list reference as mList.
			items = objects;
			
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}
	
	
	/**
	 * データ保持用
	 *
	 */
	private static class GridBookViewholder {

		// データ保持用
		String prd_id;
		
		// カバーイメージ
		ImageView image_book;
		// チェックボックス
		ImageView image_check_box;
		// 新着マーク
		ImageView image_new_mark;
		// 制限時間
		TextView text_end;
	}	
	
	// スクロール処理
	private boolean isLoop = false;
	private final Runnable prevScroll = new Runnable() {
		@Override
		public void run() {
			
			// Each run scrolls up 100 px over 200 ms and, while isLoop is true, posts itself again
			// 200 ms later.
			getListView().smoothScrollBy(-100, 200);
			
			if(isLoop){
				startPrevScroll();
			}
			
		}
	};
	private final Runnable nextScroll = new Runnable() {
		@Override
		public void run() {
			
			// Same as prevScroll, but scrolling down by 100 px.
			getListView().smoothScrollBy(100, 200);
			
			if(isLoop){
				startNextScroll();
			}
			
		}
	};
	
	private void startPrevScroll(){
		getHandler().postDelayed(prevScroll, 200);
	}
	
	private void startNextScroll(){
		getHandler().postDelayed(nextScroll, 200);
	}
	
	private void stopScroll(){
		// Only clears the flag, so a run already posted still scrolls once but does not post
		// itself again.
		isLoop = false;
	}	// スクロール処理終わり
	
	/**
	 * 編集モード設定
	 * @param flg_edit_mode
	 */
	public void setEditMode( boolean flg_edit_mode ){
		// Nothing is redrawn here; checkbox visibility changes as tiles are next bound by getView.
		this.flg_edit_mode = flg_edit_mode;
	}
	
	
	// 書籍起動確認
	private void viewerStartCheckDialog(final BookData bd){
		
		    AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		    
		    // The limit is compared with the current time in seconds, and 9999 is a special value
		    // that always allows opening.
		    long limit = bd.getRentalEndTime2();
		    long now   = System.currentTimeMillis() / 1000;
		    
		    // For example, with limit 1000, a now of 999 opens the viewer and a now of 1001 shows
		    // the expired dialog.
		    boolean viewerstart = false;
			Log.d(TAG, "limit_time:" + limit);
		    // 制限時間内の場合
		    if(limit == 9999){
		    	viewerstart = true;
		    }else if(now <= limit){
		    	viewerstart = true;
		    }else{
				Log.d(TAG, "limit over:" + now + ">" + limit);		    	
		    }
		    
		    // 起動
		    if(viewerstart == true){
		    	
		    	// If the download has not finished, the user is asked first and may still open the
		    	// book with OK.
		    	PapyDataManager dm = new PapyDataManager();
		    	// ダウンロード完了していない
		    	if(!dm.checkDLEnd(this.getContext(), bd.getPrdID())){
		    		
		    		// 途中の場合（順次ダウンロードの場合ここに来る可能性あり）
			    	String msg = getContext().getString(R.string.pg_slistview_err_msg_booksize0_1) + 
			    				 getContext().getString(R.string.pg_slistview_err_msg_booksize0_2);
			    	
			    	builder.setTitle(getContext().getString(R.string.pg_dialog_confirm));
		        	builder.setMessage(msg);
		        	// ok
		        	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {							
		        		@Override
		        		public void onClick(DialogInterface dialog, int which) {
			                // ビュワー起動
		        			startViewer(bd);				
		        		}
		        	});
		        	// キャンセルボタン
		        	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        		
		        		@Override
		        		public void onClick(DialogInterface dialog, int which) {
		        			// 何もしない
		        		}
		        	});
		        	builder.create().show();
		    	// 完了している
		    	}else{
			        // ビュワー起動
		    		startViewer(bd);
		    	}
		    // 制限時間オーバ
		    }else{
	        	// The expired message shows the full yyyy/MM/dd HH:mm from the first 12
	        	// characters, or the unknown-limit label.
	        	String time = bd.getRentalEndYmdHisDevString();
	        	if(time.length() < 12){
	        		time = getContext().getString(R.string.pg_slistview_unknown_limit);
	        	}else{
	        		time = time.substring(0, 4) + "/" + time.substring(4, 6) + "/" + time.substring(6, 8)
	        				+ " " + time.substring(8, 10) + ":" + time.substring(10, 12);
	        	}
	        	
		    	builder.setTitle(getContext().getString(R.string.pg_dialog_confirm));
	        	builder.setMessage(getContext().getString(R.string.pg_dialog_limit_over, bd.getTitle(), time));
	        	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
	        	builder.create().show();
		    }
	}
	
	// 本起動
	private void startViewer(BookData bd){
		// 新着データの削除
		new PapyDataManager().removeNewBookData(this.getContext(), bd.getPrdID());
				
		// ビュワー起動
		boolean show_rating = isShowRatingDialogAtBookshelf();
		
		PapyViewerManager viewer = new PapyViewerManager();
		
		// Only when the rating dialog is due at app_read_end is the viewer started with
		// BookshelfActivity's request code.
		if(show_rating){
			viewer.startViewer(this.getContext(), bd , BookshelfActivity.REQUEST_CODE_APPVEIWER);
		}else{
			viewer.startViewer(this.getContext(), bd);
		}
	}
	
	private boolean isShowRatingDialogAtBookshelf(){
		// True only when the setting is present, the rating dialog is enabled and the timing is
		// exactly "app_read_end".
		if(rating_setting != null && rating_setting.isShowRatingDialog() ){
			if(rating_setting.getRatingTiming().equals("app_read_end")){
				return true;
			}
		}
		return false;
	}
	
	
	
	/**
	 * チェックされている商品ID
	 * @return
	 */
	public ArrayList<String> getCheckedItemList(){
		
		// Collects the checked IDs in the list's current order, so after drags they follow the
		// order on screen.
		ArrayList<String> list = new ArrayList<String>(50);

		int count = mList.size();
		for(int i = 0; i < count; i++){
			ShelfBookData sbd = mList.get(i).get(KEY_BOOK_DATA);
			if(sbd.getFlgCheck()){
				list.add(sbd.getBookData().getPrdID());
			}
		}
		
		return list;
	}
	
	/**
	 * 商品のMap取得（同じ参照）
	 * @return
	 */
	public List<Map<String, ShelfBookData>> getBookDataMap(){
		// Returns the live list, so changes made by the caller reach the grid and drop.
		return mList;
	}
	
}

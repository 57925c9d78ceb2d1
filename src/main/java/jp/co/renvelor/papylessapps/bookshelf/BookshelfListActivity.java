/*
 * Shows the shelves stored in the database as a list and returns the chosen shelf to the caller.
 * When it is launched with a comma-separated list of book IDs, it is in move mode: tapping a shelf
 * moves those books there and returns. Otherwise a tap returns that shelf, and edit mode shows row
 * buttons to add, rename, reorder or delete shelves. onCreate parses the intent, builds views and
 * listeners, opens the database, loads rows into a BookDataManager with setBookShelfdata and binds
 * a ShelfAdapter. Each later database change opens db_adapter, writes, calls reloadShelfData and
 * then closes it, because reloading queries the same adapter.
 */
package jp.co.renvelor.papylessapps.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.game.rentaapps.R;

import java.util.ArrayList;

import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.data.bookdata.BookDataManager;
import jp.co.renvelor.papylessapps.data.bookdata.ShelfData;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBManager;

/******************************************************************************/
/**
 * 書棚一覧画面
 */
public class BookshelfListActivity extends Activity
{
	static private final String TAG = BookshelfListActivity.class.getSimpleName();


	// Activityへの引数
	public static final String INTENT_KEY_SHELF_ID = "shelf_id";				// 現在の棚ID
	/**
	 * Book IDs joined by commas. A non-empty value switches the screen into move mode.
	 */
	public static final String INTENT_KEY_CHECKED_ITEM_LIST = "checked_item";	// 移動対象の書籍ID（カンマ区切り）


	// 現在の書棚ID
	private int first_shelf_id = 1;
	// 編集モードの場合はtrue
	private boolean flg_edit_mode = false ;
	// 本の移動モードの場合はtrue
	private boolean flg_book_move_mode = false ;
	// 選択中アイテムID
	private ArrayList<String> checked_item_array;
	// Buttonオブジェクト
	private Button button_back ;
	private Button button_add_shelf ;
	private Button button_edit_shelf ;
	// TextViewオブジェクト
	private TextView text_page_title ;
	/// ListViewオブジェクト
	private ListView list_view ;
	// 書棚一覧のArrayAdapter
	private ShelfAdapter shelf_adapter;
	// 本棚データ
	private BookDataManager book_data_manager ;
	// dbアダプター
	private PapyDBAdapter db_adapter;
	// プログレスダイアローグ
	private ProgressDialog dialog ;



	/********************************************************/
	/**
	 * インスタンス生成
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// タイトル非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 画面のContentViewをinflate
		setContentView(R.layout.activity_bookshelf_list);

		// 前の画面からのintentを取得
		Intent intent=getIntent();
		// 本を移動したい場合が渡される
		first_shelf_id = intent.getIntExtra(INTENT_KEY_SHELF_ID,1);
		// getStringExtra gives null when the extra is absent; the next line turns that into an
		// empty string so the parsing below needs no null check.
		String checked_item = intent.getStringExtra(INTENT_KEY_CHECKED_ITEM_LIST);

		//--------------- アイテムデータを渡す
		if (checked_item==null) checked_item = "";
		// 50 is only the starting capacity; the list grows if more IDs are passed.
		checked_item_array = new ArrayList<String>(50);
		// Without this check an empty string would still split into one empty element, and move
		// mode would turn on with no books.
		if (checked_item.length()>0)
		{
			// For example, "12,15" yields "12" and "15". Trailing empty pieces are dropped by
			// split, but an inner empty piece such as in "12,,15" is kept as an empty string.
			String[] s_array = checked_item.split(",");
			for (int i=0; i < s_array.length; i++)
			{
				checked_item_array.add(s_array[i]);
				Log.d(TAG,"checked_id="+s_array[i]);
			}
		}

		// 一冊でも選択されていたら移動モードフラグをONにする
		flg_book_move_mode = false;
		// Move mode depends only on whether at least one ID was parsed, not on the shelf ID extra.
		if (checked_item_array.size()>0)
		{
			flg_book_move_mode = true;
		}

		// 画面部品のを設定
		setViews();

		// 画面部品のリスナーを設定
		setListeners();

		// 書棚一覧表示（リストビュー）部品を生成
		list_view = (ListView)findViewById(R.id.EditShelf_ListView_main) ;

		// DBの初期化・オープン
		db_adapter = new PapyDBAdapter(this);
		// The database must be open before setBookShelfdata reads the cursor. It is closed on both
		// branches below once loading ends.
		db_adapter.open();

		// 書棚一覧取得
		if(!setBookShelfdata())
		{
			// It closes before the error dialog, whose OK button finishes the activity.
			db_adapter.close();
			// エラー表示後終了確認ダイアログ
			showAleartFinishDialog(getString(R.string.pg_dialog_error),
					       getString(R.string.err_msg_no_bookshelf_info)) ;
		}
		else
		{
			// 終了
			db_adapter.close();

			// リストビューに書棚一覧表示
			shelf_adapter = new ShelfAdapter(this, R.layout.activity_bookshelf_list, getShelfListData());
			// The adapter wraps the list held by book_data_manager, already sorted by
			// setBookShelfdata.
			list_view.setAdapter(shelf_adapter);


			// リストビュー部品にリスナーを設定
			setListViwListner();

		}

	}



	/********************************************************/
	/**
	 * onResume
	 */
	@Override
	protected void onResume()
	{
		// Nothing is reloaded here; the list reflects the database as read in onCreate or the last
		// reload.
		super.onResume();
	}



	/********************************************************/
	/**
	 * 画面部品のをviewオブジェクトに設定
	 */
	private void setViews()
	{
		// 戻るボタン
		button_back = (Button) findViewById(R.id.EditShelf_Button_back);
		// 本棚追加ボタン
		button_add_shelf = (Button) findViewById(R.id.EditShelf_Button_add_shelf);
		// 編集モード開始ボタン
		button_edit_shelf = (Button) findViewById(R.id.EditShelf_Button_edit);

		// タイトルテキスト
		text_page_title = (TextView) findViewById(R.id.EditShelf_Text_title);
		// This works only because onCreate sets flg_book_move_mode before calling setViews. Hiding
		// the add and edit buttons also means edit mode cannot be entered while moving books.
		if (flg_book_move_mode==true)
		{
			// 編集系ボタン非表示
			button_add_shelf.setVisibility(View.INVISIBLE);
			// INVISIBLE keeps the space of both buttons, so the title layout does not shift.
			button_edit_shelf.setVisibility(View.INVISIBLE);
			// タイトル本を移動する
			text_page_title.setText(getString(R.string.bookshelf_list_ch_mv_shelf));
		}
	}



/********************************************************/
	/**
	 * 本棚一覧ボタンのリスナークラス
	 */
	private class EditShelfButtonClickListener implements View.OnClickListener
	{
		/********************************************************/
		/**
		 * 各ボタンのイベント処理をする
		 */
		@Override
		public void onClick(View view)
		{
			// One listener class serves all three header buttons, and the action is chosen from
			// the view id.
			switch (view.getId())
			{
				/** 本棚追加ボタン */
				case R.id.EditShelf_Button_add_shelf:
				{
					// テキスト入力ダイアログ用のTextView
					final EditText shelf_name_text = new EditText(view.getContext());

					// 入れたい初期値をセット
					final String tmp_shelf_name = book_data_manager.getTmpShelfName(getApplicationContext());

					// MAX値超えたかどうかのチェック
					if (book_data_manager.getShelfNum() > PapylessCommClass.MAX_SHELF_NUM)
					{
						// The check uses strict greater-than, so this dialog appears only once the
						// shelf count already exceeds MAX_SHELF_NUM. When it appears, the return
						// below skips the name dialog.
						AlertDialog.Builder alertDiaog = new AlertDialog.Builder(view.getContext());
						alertDiaog.setTitle(getString(R.string.pg_dialog_confirm));
						alertDiaog.setMessage(getString(R.string.pg_dialog_shelf_limit_over, PapylessCommClass.MAX_SHELF_NUM));
						alertDiaog.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});
						alertDiaog.show();
						return;
					}

					// 初期値をヒントとして表示
					shelf_name_text.setHint(tmp_shelf_name);

					// 入力ダイアログ表示
					new AlertDialog.Builder(view.getContext()).setIcon(android.R.drawable.ic_dialog_info).setTitle(getString(R.string.shelflist_add_shelf)).setView(shelf_name_text).setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						// Runs when OK is pressed in the name dialog. The suggested name is shown
						// only as a hint, so it is used when the field is left empty.
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// OK押すとここに来る
							/* EditText に入力した文字を取得 */
							String new_shelf_name = tmp_shelf_name;

							// An empty field keeps the suggested name from getTmpShelfName; any
							// text of one or more characters replaces it.
							if (shelf_name_text.getText().toString().length() >= 1)
							{
								new_shelf_name = shelf_name_text.getText().toString();
							}

							Log.d(TAG, "new shelf_name=" + new_shelf_name);

							// DBの新しい本棚データ追加
							db_adapter.open();
							// The new shelf is written while the database is open, and
							// reloadShelfData then re-reads every shelf through the same open
							// adapter. Closing before the reload would leave it nothing to query.
							db_adapter.setNewShelfData(new_shelf_name);

							// 書棚一覧をリロードして表示
							reloadShelfData();

							// DBのクローズ
							db_adapter.close();
						}
					}).setNegativeButton(getString(R.string.pg_dialog_cancel), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					}).show();

					break;
				}
				/** 本棚一覧画面終了 */
				case R.id.EditShelf_Button_back :
				{
					// 編集モードの場合は編集モードを終える
					if (flg_edit_mode)
					{
						// In edit mode the back button only leaves edit mode and re-binds the
						// rows. onKeyDown does the same for the hardware back key.
						flg_edit_mode = false;
						change_edit_mode_view();
						// リスト表示を更新
						updateView();
					}
					// パペ一覧まで戻る(終了）
					else
					{
						// Outside edit mode the screen closes without setResult, so the caller
						// gets the default RESULT_CANCELED.
						finish();
					}
					break ;

				}
				/** 編集モード */
				case R.id.EditShelf_Button_edit:
				{
					// 編集モードのフラグを操作
					flg_edit_mode = !flg_edit_mode ;

					// ボタンの表示をチェック
					change_edit_mode_view();

					// リスト表示を更新
					updateView();

					break;
				}

				default:
				{
				}
			}

		}
	}



	/********************************************************/
	/**
	 * パペ戻るボタンの処理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key mirrors the header back button. It returns true on both paths so the system
		// does not also handle it. Other keys return false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// 編集モードの場合
			if (flg_edit_mode)
			{
				// 編集モードのflgと右上の編集モードボタンのラベルを戻す
				flg_edit_mode = false ;
				change_edit_mode_view();
				// リスト表示を更新
				updateView();
				return true;
			}
			else
			{
				// No result is set here, so the caller receives RESULT_CANCELED.
				finish();
			}
			return true;
		}
		return false;
	}



	/********************************************************/
	/**
	 * 画面部品のリスナーを設定 */
	private void setListeners()
	{
		// 各ボタンのタップリスナーをセット
		button_back.setOnClickListener(new EditShelfButtonClickListener());
		// Each button gets its own listener instance; the class holds no state, so they act the
		// same.
		button_add_shelf.setOnClickListener(new EditShelfButtonClickListener());
		button_edit_shelf.setOnClickListener(new EditShelfButtonClickListener());
	}



	/********************************************************/
	/**
	 * 編集ボタンの表示を切り替える */
	private void change_edit_mode_view()
	{
		if(flg_edit_mode)
		{
			// The label tells the user that the same button ends edit mode.
			button_edit_shelf.setText(getString(R.string.shelf_end_edit_mode));
		}
		else
		{
			button_edit_shelf.setText(getString(R.string.shelflist_edit));
		}
	}



	/********************************************************/
	/**
	 * 本の移動用にプログレスダイアローグを表示
	 */
	private void startWaitDialog()
	{
		// 処理中ダイアローグ表示
		boolean flg = false;
		// A new dialog is built only when none exists or the last one is no longer showing.
		// Repeated calls therefore never stack dialogs.
		if (dialog == null) flg = true;
		else if (dialog.isShowing() == false) flg = true;

		if (flg == true)
		{
			dialog = new ProgressDialog(this);
			dialog.setTitle(getString(R.string.bookshelf_list_move_book_title));
			dialog.setMessage(getString(R.string.bookshelf_list_move_book_body));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, so the user cannot dismiss it while books are being moved.
			dialog.setCancelable(false);
			dialog.setMax(100);
			dialog.setProgress(0);
			dialog.show();
		}
	}



	/********************************************************/
	/**
	 * ダイアローグを閉じる
	 */
	private void stopDialog()
	{
		// Requires dialog to be non-null, so startWaitDialog must run first, as it does in the row
		// click handler.
		if (dialog.isShowing())
		{
			dialog.dismiss();
		}
	}



	/********************************************************/
	/**
	 * リストビューにリスナーセットをセット
	 */
	private boolean setListViwListner()
	{
		// It returns false before list_view has been looked up; callers ignore the result.
		if (list_view==null) return false;
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View item_view, int position, long id)
			{
				// 本の移動モードの場合
				if (flg_book_move_mode)
				{
					// The shelf ID comes from the row's tag. ShelfAdapter.getView rewrites
					// holder.shelf_id on every bind, so a recycled row still carries the ID of the
					// shelf it now shows.
					ShelfViewholder holder = (ShelfViewholder) item_view.getTag();
					final int shelf_id = holder.shelf_id;

					// 移動対象アイテムがある場合
					if(checked_item_array.size()>0)
					{
						// プログレスダイアローグ開始
						startWaitDialog();
						// db open
						db_adapter.open();
						// 複数の本のデータを新しいshelfIDに移動
						db_adapter.changeMultiBookRelation(checked_item_array, first_shelf_id, shelf_id);
						// Every checked book is moved from first_shelf_id to the tapped shelf, and
						// then the database is closed.
						db_adapter.close();
						// プログレスダイアローグ終了
						stopDialog();
					}

					// 返り値入れて終わる
					// intentオブジェクトを生成
					Intent intent = new Intent();
					// In move mode sort_no carries the list position of the tapped row. The normal
					// path in moveToShelf sends the shelf's own sort number.
					intent.putExtra("sort_no", position);
					// 返り値設定
					setResult(RESULT_OK, intent);
					finish();
				}
				// 通常モード・編集モードの場合
				else
				{
					ShelfViewholder holder = (ShelfViewholder) item_view.getTag();
					final int shelf_id = holder.shelf_id;

					// 標準状態の場合は本の一覧に移動する（棚移動）
					if (flg_edit_mode==false)
					{
						// In edit mode a row tap does nothing; rename, reorder and delete go
						// through the row buttons.
						moveToShelf(position, shelf_id);
					}
				}
			}
		});
		// This lets a long press reach onCreateContextMenu. It runs again on every reload together
		// with the click listener.
		registerForContextMenu(list_view);
		return true ;
	}



	/********************************************************/
	/**
	 * 本棚ListViewを更新
	 */
	private void reloadShelfData()
	{
		// 書棚DBから一覧データを取得
		if(!setBookShelfdata())
		{
			// 取得失敗したらダイアローグ表示して終了
			showAleartFinishDialog(getString(R.string.pg_dialog_error),
					       getString(R.string.err_msg_no_bookshelf_info)) ;
		}
		else
		{
			// リストビューに書棚一覧表示
			shelf_adapter = new ShelfAdapter(this, R.layout.activity_bookshelf_list, getShelfListData());
			// A fresh adapter replaces the old one because setBookShelfdata created a new
			// BookDataManager with a new list.
			list_view.setAdapter(shelf_adapter);

			// リストビュー部品にリスナーを設定
			setListViwListner();
		}
	}



	/********************************************************/
	/**
	 * 書棚一覧のArrayAdapter
	 */
	private class ShelfAdapter extends ArrayAdapter<ShelfData>
	{

		/**
		 * This is the same list passed to super, so an index stored in a button tag maps directly
		 * to the displayed row.
		 */
		private ArrayList<ShelfData> items;
		private LayoutInflater inflater ;

		/**
		 * textViewResourceId receives the activity layout. getView inflates its own row layout and
		 * never uses that resource.
		 */
		public ShelfAdapter(Context context, int textViewResourceId, ArrayList<ShelfData> items)
		{
			super(context, textViewResourceId, items);
			this.items = items;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public ShelfAdapter(Context context, int resource, int textViewResourceId, ArrayList<ShelfData> items)
		{
			super(context, resource, textViewResourceId, items);
			this.items = items;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/********************************************************/
		/**
		 * リストビューの1アイテム分の表示を作成する
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			View v = view;
			ShelfViewholder vh = null;

			// A row view is inflated and its children are looked up only when there is no recycled
			// view. Otherwise the holder saved in the tag is reused.
			if (v == null)
			{
				// ビューを新規に作成
				vh = new ShelfViewholder();
				v = inflater.inflate(R.layout.listview_col_bookshelf, null);
				vh.shelf_name = (TextView)v.findViewById(R.id.ListViewColShelf_Text_title);
				vh.button_dummy = (Button)v.findViewById(R.id.ListViewColShelf_Button_dummy);
				vh.button_change = (Button)v.findViewById(R.id.ListViewColShelf_Button_change_name);
				vh.button_up = (Button)v.findViewById(R.id.ListViewColShelf_Button_order_up);
				vh.button_down = (Button)v.findViewById(R.id.ListViewColShelf_Button_order_down);
				vh.button_del = (Button)v.findViewById(R.id.ListViewColShelf_Button_del);
				vh.check_image = (ImageView)v.findViewById(R.id.ListViewColShelf_Image_check);
				vh.linear_layout_second = (LinearLayout) v.findViewById(R.id.ListViewColShelf_linearLayout_second);
				// ビューにTagとして保存
				v.setTag(vh);
			}
			else
			{
				// 既存のViewをそのまま使い回す
				vh = (ShelfViewholder) v.getTag();
			}

			// リストのposition（行）に対応するアイテムデータを取得
			if(items == null)
			{
				// データを取得できなければとりあえずビューだけ返す
				return v;
			}
			// Returns the view unbound when position is greater than the list size.
			if(items.size() < position)
			{
				return v;
			}

			ShelfData shelf = items.get(position);

			// 棚データがある場合
			if (shelf != null)
			{
				// The shelf number is stored on the holder so the row click handler can read it
				// through the tag.
				vh.shelf_id = shelf.getShelfNo();		// 棚のID
				// 棚名（テキストビュー部品）に値を設定
				if (vh.shelf_name != null)
				{
					vh.shelf_name.setText(shelf.getShelfName());
				}
				// 削除ボタン
				if (vh.button_del!= null)
				{
					// 棚ID（＝インデックスを拾う）
					vh.button_del.setTag(Integer.valueOf(position));
					// 編集モードかつ、一番上の未分類以外の場合
					if ((position != 0) && (flg_edit_mode == true))
					{
						// Delete shows only in edit mode and never on row 0, so the first shelf
						// cannot be deleted here. The handler reads the index from the button tag,
						// which is rewritten on each bind, so recycled rows act on the shelf they
						// currently show.
						vh.button_del.setVisibility(View.VISIBLE);

						// 削除ボタンのリスナーを設定
						vh.button_del.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// インデックス取得
								int index = (Integer) v.getTag();
								// インデックスから、書棚データを取得する
								final ShelfData shelf_data = items.get(index);

								// 棚削除確認のダイアローグを表示
								showDeleteShelfDialog(shelf_data);
							}
						});
					}
					else
					{
						// INVISIBLE keeps the delete button's space, while the rename and order
						// buttons below use GONE and collapse.
						vh.button_del.setVisibility(View.INVISIBLE);
					}
				}
				// ダミーボタンは非表示
				vh.button_dummy.setVisibility(View.INVISIBLE);
				// 現在選択中の書棚の場合はチェックを入れる・
				if ((shelf.getShelfNo()==first_shelf_id) && (flg_edit_mode==false))
				{
					// The check mark marks the shelf the screen was opened from, and only outside
					// edit mode.
					vh.check_image.setVisibility(View.VISIBLE);
				}
				else
				{
					vh.check_image.setVisibility(View.INVISIBLE);
				}
				// 編集モードのみ表示する部分
				if ((position != 0) && (flg_edit_mode == true))
				{
					// This container holds the edit-only controls; GONE removes its height for row
					// 0 and outside edit mode.
					vh.linear_layout_second.setVisibility(View.VISIBLE);
				}
				else
				{
					vh.linear_layout_second.setVisibility(View.GONE);
				}
				// 書棚名変更ボタンのリスナーを設定
				if (vh.button_change!= null)
				{
					// 棚ID（＝インデックスを拾う）
					vh.button_change.setTag(Integer.valueOf(position));
					// 編集モードかつ、一番上の未分類以外の場合
					if ((position != 0) && (flg_edit_mode == true))
					{
						vh.button_change.setVisibility(View.VISIBLE);

						vh.button_change.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								Log.d(TAG, "change");
								// インデックス取得
								int index = (Integer) v.getTag();
								// インデックスから、書棚データを取得する
								final ShelfData shelf_data = items.get(index);

								// The shelf number is passed instead of the index;
								// showEditShelfNameDialog looks the shelf up again in
								// book_data_manager.
								showEditShelfNameDialog(shelf_data.getShelfNo());
							}
						});
					}
					else
					{
						vh.button_change.setVisibility(View.GONE);
					}
				}

				// 書棚順序変更ボタン（1つ上へボタン）
				if (vh.button_up!= null)
				{
					// 棚ID（＝インデックスを拾う）
					vh.button_up.setTag(Integer.valueOf(position));
					// 編集モードかつ、一番上の"未分類"と２番目以外の場合
					if ((position != 0) && (position !=1) && (flg_edit_mode == true))
					{
						// Up is hidden on rows 0 and 1, so nothing can be moved above row 0. With
						// rows [first, A, B], only B gets an up button.
						vh.button_up.setVisibility(View.VISIBLE);

						// 一つ上ボタンのリスナーを設定
						vh.button_up.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								Log.d(TAG, "up shelf order");
								// インデックス取得
								int index = (Integer) v.getTag();
								// インデックスから、書棚データを取得する
								final ShelfData shelf_data = items.get(index);

								// DB開く
								db_adapter.open();

								// 順序変更
								PapyDBManager manager = new PapyDBManager();
								// The database stays open across the reorder and the reload, since
								// reloadShelfData queries it.
								manager.upShelfOrder(db_adapter, shelf_data.getShelfNo());

								// 棚一覧をリロード
								reloadShelfData();

								// DB閉じる
								db_adapter.close();

							}
						});
					}
					else
					{
						vh.button_up.setVisibility(View.GONE);
					}
				}

				// 書棚順序変更ボタン（1つ下へボタン）
				if (vh.button_down!= null)
				{
					// 棚ID（＝インデックスを拾う）
					vh.button_down.setTag(Integer.valueOf(position));
					// 編集モードかつ、一番上の"未分類"及び一番下のレコード以外の場合
					if ((position != 0) && (position != items.size()-1) && (flg_edit_mode == true))
					{
						// Down is hidden on row 0 and the last row. With three rows, only position
						// 1 shows it.
						vh.button_down.setVisibility(View.VISIBLE);

						// 一つ下ボタンのリスナーを設定
						vh.button_down.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								Log.d(TAG, "up shelf order");
								// インデックス取得
								int index = (Integer) v.getTag();
								// インデックスから、書棚データを取得する
								final ShelfData shelf_data = items.get(index);

								// DB開く
								db_adapter.open();

								// 順序変更
								PapyDBManager manager = new PapyDBManager();
								// Same order as the up button: write, reload while open, then
								// close.
								manager.downShelfOrder(db_adapter, shelf_data.getShelfNo());

								// 棚一覧をリロード
								reloadShelfData();

								// DB閉じる
								db_adapter.close();
							}
						});
					}
					else
					{
						vh.button_down.setVisibility(View.GONE);
					}
				}
			}
			return v;
		}

	}



	/********************************************************/
	/**
	 * 書棚アイテムの表示ビュー部品を保持するViewHolderクラス
	 */
	private static class ShelfViewholder
	{
		int shelf_id ;				//（DBの）棚ID
		TextView shelf_name;		//棚の名前
		Button button_dummy;		// ダミーのボタン
		Button button_change;		// 名前修正ボタン
		Button button_up;			// ひとつ上に持っていくボタン
		Button button_down;			// ひとつ下に持っていくボタン
		Button button_del;			// 書棚削除用のボタン
		ImageView check_image;		// 選択中の棚のチェック画像
		/**
		 * Container for the edit-only controls, toggled in getView.
		 */
		LinearLayout linear_layout_second;
	}



	/*******************************************************/
	/**
	 * リストビューデータ取得
	 */
	private ArrayList<ShelfData> getShelfListData()
	{
		// Returns the manager's own list; the adapter keeps that same reference.
		return book_data_manager.getShelfArray() ;
	}



	/********************************************************/
	/**
	 * 書棚データをクラスメンバにセットする
	 */
	private boolean setBookShelfdata()
	{
		// メモリ領域作成
		book_data_manager = new BookDataManager();

		// パペの本棚データを取得
		Cursor c = db_adapter.getAllShelfs();
		// This checks the column count, not the row count. A query with columns but no rows passes
		// and produces an empty list.
		if(c.getColumnCount() < 1)
		{
			Log.e(TAG, "Error::No Shelf Data.");
			return false ;
		}

		while(c.moveToNext())
		{
			// Columns are read by index: 0 id, 1 name, 2 registration date, 3 sort key. The query's column
			// order must stay the same. The list is sorted after all rows are added.
			int shelf_no = c.getInt(0);
			String shelf_name = c.getString(1);
			String regist_date = c.getString(2);
			int shelf_sort = c.getInt(3);
			Log.d(TAG, "shelf="+shelf_no+","+shelf_name+","+regist_date+","+shelf_sort);
			book_data_manager.addBookShelf(shelf_no, shelf_name, regist_date, shelf_sort);
		}
		c.close();

		// 本棚情報をソート
		book_data_manager.sortBookShelf();
		// Sorting runs once after all rows are added, so the adapter sees the list in sorted
		// order.
		return true ;
	}



	/********************************************************/
	/**
	 * 表示を更新する
	 */
	private void updateView()
	{
		// Re-binds the current rows with no database read; this is enough after a mode toggle
		// because getView reads flg_edit_mode.
		shelf_adapter.notifyDataSetChanged();
		list_view.invalidate() ;
	}



	/********************************************************/
	/**
	 * リストの棚名変更ダイアログをセット
	 *
	 * @param shelf_id		ShelfId of selected shelf
	 */
	private void showEditShelfNameDialog(final int shelf_id)
	{
		// 対象棚のデータを取得するのみ
		final ShelfData shelf_data = book_data_manager.getShelfData(shelf_id);

		// 棚がnullの場合エラー表示
		if (shelf_data == null)
		{
			// Failing to find the shelf closes the whole screen through the finish dialog.
			showAleartFinishDialog(getString(R.string.err_msg_edit_shelf_name_title),
				       getString(R.string.err_msg_cannot_get_shelf_info));


			return;
		}

		// テキスト入力ダイアログ用のTextView
		final EditText shelf_name_text = new EditText(this);
		shelf_name_text.setInputType(InputType.TYPE_CLASS_TEXT);

		// 現状の棚名
		final String tmp_shelf_name = shelf_data.getShelfName();
		Log.d(TAG, "now shelf_name=" + tmp_shelf_name);
		// Unlike adding a shelf, the field is prefilled with the current name as real text, not a
		// hint.
		shelf_name_text.setText(tmp_shelf_name);

		// 入力ダイアログ表示
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(getString(R.string.bookshelf_rename_shelf_title)).setView(shelf_name_text).setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// OK押すとここに来る
				/* EditText に入力した文字を取得 */
				String new_shelf_name = tmp_shelf_name;

				// Clearing the field keeps the old name instead of saving an empty one.
				if (shelf_name_text.getText().toString().length() >= 1)
				{
					new_shelf_name = shelf_name_text.getText().toString();
				}

				// 棚名は50文字まで
				if (new_shelf_name.length() >= PapylessCommClass.MAX_SHELF_NAME)
				{
					// Names of MAX_SHELF_NAME characters or more are cut to the first
					// MAX_SHELF_NAME characters. A name of exactly that length is left unchanged
					// by the substring.
					new_shelf_name = new_shelf_name.substring(0,  PapylessCommClass.MAX_SHELF_NAME);
				}

				Log.d(TAG, "new shelf_name=" + new_shelf_name);

				// DBの名前変更
				db_adapter.open();
				PapyDBManager manager = new PapyDBManager();
				// The rename and the reload both need the database open; it is closed only after
				// the list has been rebuilt.
				manager.updateShelfName(db_adapter, shelf_data.getShelfNo(), new_shelf_name);

				// 書棚一覧をリロードして表示
				reloadShelfData();

				// DBのクローズ
				db_adapter.close();
			}
		}).setNegativeButton(getString(R.string.pg_dialog_cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		}).show();
	}



	/********************************************************/
	/**
	 * 棚の操作選択ダイアログを表示
	 *
	 * @param position		position of selected shelf
	 * @param shelf_id		ShelfId of selected shelf
	 */
	private void showBookShelfListDialog(final int position, final int shelf_id)
	{
		// 選択肢のセット
		// 棚移動・名前変更
		CharSequence[] items = new CharSequence[] { getString(R.string.bookshelf_move_to_shelf), getString(R.string.bookshelf_rename_shelf_title) };

		// 未分類の場合は名前変更なし
		if (position == 0)
		{
			// Row 0 offers only the move choice, so which is always 0 there and rename cannot be
			// reached for it.
			items = new CharSequence[] { getString(R.string.bookshelf_move_to_shelf) };
		}
		final CharSequence[] dialog_items = items;

		// アラートダイアログを生成
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.pg_dialog_confirm));
		builder.setItems(dialog_items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// リストのアイテムがクリックされた場合の処理
				Log.d(TAG, dialog_items[which] + " Selected");

				// 「名前を変更」を選択の場合
				if (which == 1)
				{
					// Index 1 exists only in the two-item list, which is used for every row but
					// row 0.
					showEditShelfNameDialog(shelf_id);
				}
				// 「棚に移動」もしくは未分類の「棚に移動」の場合
				else
				{
					/** 棚に移動 */
					moveToShelf(position, shelf_id);
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		// 他の場所をタッチしたらキャンセルになるようにする
		builder.setCancelable(true);
		// 表示
		builder.create().show();
	}




	/********************************************************/
	/**
	 * 棚を長押しした場合に操作選択ダイアログを出すためのもの
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// No menu items are added; the long press opens the choice dialog instead.
		super.onCreateContextMenu(menu, v, menuInfo);
		// リストビューからのメニュー情報を取得
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// 押されたアイテムを取得
		ListView list_view = (ListView) v;
		// getItemAtPosition returns the adapter's ShelfData for that row.
		ShelfData selected = (ShelfData) list_view.getItemAtPosition(info.position);

		showBookShelfListDialog(info.position, selected.getShelfNo());
	}



	/********************************************************/
	/**
	 * 棚を削除する確認のダイアログを出す
	 *
	 * @param shelf_data		ShelfData of delete shelf
	 */
	private void showDeleteShelfDialog(final ShelfData shelf_data)
	{
		AlertDialog.Builder alertDiaog = new AlertDialog.Builder(this);
		alertDiaog.setTitle(getString(R.string.pg_dialog_confirm));
		alertDiaog.setMessage(getString(R.string.pg_dialog_deleteshelf, shelf_data.getShelfName()));

		alertDiaog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// 書棚データを削除
				db_adapter.open();
				// Only the shelf row is deleted through db_adapter; the list is then rebuilt from
				// the database.
				db_adapter.deleteShelfData(shelf_data.getShelfNo());

				// 書棚一覧をリロードして表示
				reloadShelfData();

				// DBのクローズ
				db_adapter.close();
			}
		});

		alertDiaog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		alertDiaog.setCancelable(true);
		alertDiaog.create().show();
	}



	/********************************************************/
	/**
	 * 終了確認ダイアローグを出す
	 */
	private void showAleartFinishDialog(String title, String message)
	{
		AlertDialog.Builder alertDiaog = new AlertDialog.Builder(this);

		alertDiaog.setTitle(title);
		alertDiaog.setMessage(message);

		alertDiaog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// 画面終了へ
				finish();
			}
		});

		// Not cancelable, so the only way out is OK, which finishes the activity.
		alertDiaog.setCancelable(false);
		alertDiaog.create().show();
	}



	/********************************************************/
	/**
	 * 本棚一覧のアイテムをタップした場合、棚変更完了すると
	 * 呼び出す
	 *
	 * @param position int
	 * @param shelf_id int
	 */
	private void moveToShelf(int position, int shelf_id)
	{
		// 対象棚のデータを取得するのみ
		final ShelfData shelf_data = book_data_manager.getShelfData(shelf_id);
		// The shelf is looked up by number in the loaded list, and its sort number, not its list
		// position, is returned to the caller.
		Intent intent = new Intent();
		// 棚の並び順を返す
		intent.putExtra("sort_no", shelf_data.getSortNo());
		// 返り値設定
		setResult(RESULT_OK, intent);
		finish();
	}

}

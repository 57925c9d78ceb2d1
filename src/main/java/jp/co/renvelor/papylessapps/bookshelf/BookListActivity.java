/*
 * Shows every stored book in a list with its shelf name. The user can open a book in the viewer
 * or, in edit mode, delete it. On create, and again after each delete, setBookDataManager reads
 * shelves, books and shelf relations from the database into a BookDataManager and a new book list
 * that BookAdapter displays. The click listener and getView both read the edit flag: taps act only
 * outside edit mode, and the delete button shows only inside it. Before a book opens, its rental
 * end time is checked, and the user gets either a confirm dialog or a limit-over notice.
 */
package jp.co.renvelor.papylessapps.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.game.rentaapps.R;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.renvelor.papylessapps.common.PapyViewerManager;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.bookdata.BookData;
import jp.co.renvelor.papylessapps.data.bookdata.BookDataManager;
import jp.co.renvelor.papylessapps.data.bookdata.ShelfData;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;

/**
 * [概要] 本一覧画面クラスです.
 */
public class BookListActivity extends Activity
{
    private static final String TAG = BookListActivity.class.getSimpleName();
    private ListView list_view;
    /**
     * Toggled by the edit button and read each time a row is bound or tapped, so a change shows
     * only after updateView rebinds the rows.
     */
    private boolean flg_edit_mode= false;
    private Button button_back;
    private Button button_edit_book;
    /**
     * Rebuilt on each setBookDataManager call; getView looks up shelf names in it.
     */
    private BookDataManager book_data_manager;
    /**
     * Replaced by a new list on each load, so an adapter built on the old list keeps showing old
     * rows.
     */
    private ArrayList<BookData> book_data_array;
    BookAdapter book_adapter;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState) ;
        Log.d( TAG , "onCreate" );
        // requestWindowFeature must run before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_book_list);

        //UIを取得
        getViews();

        //リスナーセット
        setListeners();


        // The buttons are found before their listeners are attached above; the list view must be
        // found before setListViwListner runs below.
        list_view = (ListView)this.findViewById(R.id.BookList_ListView_main);

        // Loads the data first, because the adapter is built on the book_data_array this call
        // fills.
        setBookDataManager();
        book_adapter = new BookAdapter(this, R.layout.activity_book_list, book_data_array);

        list_view.setAdapter(book_adapter);

        setListViwListner();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d( TAG , "onResume" );
    }

    private void getViews()
    {
        Log.d( TAG , "getViews" );
        button_back =      (Button)findViewById(R.id.BookList_Button_back);
        button_edit_book =(Button)findViewById(R.id.BookList_Button_edit);

    }

    private void setListeners(){

        Log.d( TAG , "setListeners" );

        button_back      .setOnClickListener( new BookListButtonClickListener()  );
        button_edit_book .setOnClickListener( new BookListButtonClickListener()  );
    }

    /**
     *    ListViewのアダプターに変更があった場合に、これを呼ぶとListViewが更新される関数
     */
    private void updateView( ){
        Log.d( TAG , "updateView" );
        // notifyDataSetChanged makes the list call getView again for visible rows, which is how an
        // edit-mode change reaches the delete buttons.
        book_adapter.notifyDataSetChanged();
        list_view.invalidate();
    }

    /**
     *    データベースから本データを読み直し、ListViewを更新
     */
    private void reloadData(){

        Log.d( TAG , "reloadData" );

        setBookDataManager();
        book_adapter = null;
        // A new adapter is needed because setBookDataManager put a new book_data_array in place,
        // and the old adapter still holds the previous list.
        book_adapter = new BookAdapter(this, R.layout.activity_book_list, book_data_array);
        list_view.setAdapter(book_adapter);

        setListViwListner();

        updateView();
    }

    /**
     *    LisViewのOnItemClickListenerをセット
     *    Listのセル部分を押した場合の処理を記述
     */
    private boolean setListViwListner(){
        Log.d( TAG , "setListViwListner" );
        // Returns false, with no listener set, when the list view has not been found.
        if ( list_view == null ) return false;

        list_view.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // In edit mode a row tap does nothing; deleting goes through the row's delete
                    // button.
                    if( flg_edit_mode == false )
                    {
                        // position indexes book_data_array, the same list the current adapter was
                        // built on.
                        BookData data = book_data_array.get( position );

                        viewerStartCheckDialog( data );
                    }
                }
            }
        );
        return true;

    }

    /**
     * Returns true once shelves, books and relations are loaded, and false as soon as a cursor has
     * no columns.
     */
    private boolean setBookDataManager()
    {
        Log.d(TAG, "setBookDataManager");

        // データベースを開く
        PapyDBAdapter dba = new PapyDBAdapter(this);
        // One open adapter serves all three reads below.
        dba.open();

        book_data_manager = new BookDataManager();
        // 本棚データの生成
        Cursor c_shelf = dba.getAllShelfsSortOrder(true);
        // A cursor with no columns returns false before any book is read.
        if(c_shelf.getColumnCount() < 1){
            Log.e(TAG, "No Shelf Data...");
            return false;
        }
        while(c_shelf.moveToNext()){
            // The column order is fixed: 0 id, 1 name, 2 registration date, 3 sort order.
            int shelf_id =       c_shelf.getInt(0);
            String shelf_name =   c_shelf.getString(1);
            String shelf_regist_date =   c_shelf.getString(2);
            int    shelf_sort =   c_shelf.getInt(3);

            book_data_manager.addBookShelf( shelf_id, shelf_name, shelf_regist_date, shelf_sort );

            Log.d( TAG , "shelf="+ shelf_id+ "," + shelf_name+ "," +shelf_regist_date+ "," +shelf_sort );
        }
        c_shelf.close();

        book_data_manager.sortBookShelf();

        // 本データの生成
        Cursor c_book = dba.getAllBooks();
        if(c_book.getColumnCount() < 1)
        {
            Log.w(TAG, "No Book Data...");
            return false;
        }
        // A new list on each call; 100 is only the starting capacity, not a limit.
        book_data_array = new ArrayList<BookData>(100);
        while(c_book.moveToNext())
        {
            // Book columns 0 to 11 are read by position and passed to addBook in the same order.
            String id =             c_book.getString(0);
            String title =         c_book.getString(1);
            String ext =         c_book.getString(2);
            int openlr =     c_book.getInt(3);
            int page_max =     c_book.getInt(4);
            String description =             c_book.getString(5);
            String regist_date =      c_book.getString(6);
            String update_date =    c_book.getString(7);
            // Only 1 counts as new; 0 or any other value is not new.
            boolean flg_new =  (c_book.getInt(8)==1) ? true : false;
            String user_id =             c_book.getString(9);
            String etc2 =            c_book.getString(10);
            String view_type =            c_book.getString(11);

            book_data_manager.addBook
            (
                id, title, ext, openlr, page_max, description, regist_date, update_date, flg_new, user_id, etc2, view_type
            );

            // Rows appear in the cursor order of getAllBooks.
            book_data_array.add( book_data_manager.getBookData(id) );
        }
        c_book.close();

        book_data_manager.sortBookShelf();

        // Bookと本棚の関連づけ
        PapyDataManager pdm = new PapyDataManager();
        HashMap<Integer, String[]> all_data = pdm.getAllRelationData(dba);
        // For each map key, the non-empty ids in its array get positions 1, 2, 3… in array order,
        // passed to setBookSort along with that key.
        for(int key : all_data.keySet()){
            String[] ids = all_data.get(key);
            int i = 0;
            for( int index = 0; index < ids.length; index++){
                // Empty ids are skipped without advancing the counter, so positions stay
                // consecutive: {"A","","B"} gives A=1 and B=2.
                if(ids[index].length() < 1 ) continue;
                i++;
                Log.d( TAG , "relation=" + ids[index] +","+key+","+i  );
                book_data_manager.setBookSort(key, ids[index], i);
            }
        }



        dba.close();

        return true;
    }


    /**
     *    本を削除するダイアログ画面を表示
     */
    private void showDeleteBookDialog(final BookData bookData)
    {
        Log.d( TAG , "showDeleteBookDialog:OK:id="+bookData.getPrdID() );
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle( getString( R.string.pg_dialog_confirm ) );
        // The book title fills the placeholder in the delete message.
        builder.setMessage(getString(R.string.pg_dialog_deletebook, bookData.getTitle()));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                String id = bookData.getPrdID();
                // A null or empty product id skips the delete and only logs an error.
                if(id !=null && id.length() > 0){
                    Log.d( TAG , "delete contents:id="+bookData.getPrdID() );
                    deleteContents( bookData.getPrdID() );
                }
                else
                {
                    Log.e( TAG , "delete contents id is null.");
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Log.d( TAG , "canceled::delete contents:id="+bookData.getPrdID() );
            }
        });
        // The back key closes the dialog without deleting.
        builder.setCancelable(true);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens its own database adapter for the delete and closes it, then reloads the list.
     */
    private void deleteContents( String _id )
    {
        Log.d( TAG , "delete contents:id="+_id );

        PapyDBAdapter dba =new PapyDBAdapter(getApplicationContext());
        dba.open();
        PapyDataManager data_manager = new PapyDataManager();
        // Runs on the thread that handled the dialog click, before the list is reloaded.
        data_manager.deleteBook( getApplicationContext(), dba, _id );
        dba.close();

        // Rebuilds the list from the database so the deleted book disappears.
        reloadData();
    }

    private void viewerStartCheckDialog(final BookData bookData)
    {
        Log.d( TAG , "viewerStartCheckDialog:id="+bookData.getPrdID() );
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The end time is in whole seconds; the current time is cut to seconds on the next line so
        // the two compare directly.
        long limit_time      = bookData.getRentalEndTime2();
        long currentUnixTime = System.currentTimeMillis() / 1000L;
        // Stays true unless the end time has passed: with an end of 1000, a current time of 1001
        // blocks opening, while 1000 still opens because the test is strictly greater.
        boolean is_start = true;

        Log.d( TAG , "limit_time:"+limit_time );

        // 9999は無期限
        if ( limit_time != 9999 && currentUnixTime > limit_time )
        {
            Log.d( TAG , "limit over:"+currentUnixTime+">"+limit_time );
            is_start = false;
        }

        if ( is_start == true )
        {
            builder.setTitle( getString( R.string.pg_dialog_confirm ) );
            builder.setMessage(getString(R.string.pg_dialog_readbook, bookData.getTitle()));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    startViewer(bookData);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // Cancel only closes the dialog.
            builder.create().show();
        }
        else
        {
            builder.setTitle( getString( R.string.pg_dialog_confirm ) );
            // The notice shows the title and the value from getRentalEndDev; no viewer is started
            // on this path.
            builder.setMessage(getString(R.string.pg_dialog_limit_over, bookData.getTitle(), bookData.getRentalEndDev()));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    //何も処理しない
                }
            });
            builder.create().show();
        }
    }

    /**
     * [概要] 指定された本をビューアーで開きます
     * @param bookData 選択した本データ
     */
    private void startViewer( BookData bookData )
    {
        Log.d( TAG , "startViewer:id="+bookData.getPrdID() );
        PapyViewerManager viewer_manager = new PapyViewerManager();
        viewer_manager.startViewer( this, bookData);

        return ;
    }

    //ListViewで利用するアダプター
    private class BookAdapter extends ArrayAdapter<BookData>
    {
        /**
         * The same list is passed to the superclass, so the delete lookup by position finds the
         * row that was drawn.
         */
        ArrayList<BookData> items;
        private LayoutInflater inflater;

        public BookAdapter(Context context, int textViewResourceId, ArrayList<BookData> items)
        {
            super( context, textViewResourceId, items );
            this.items = items;

            inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            BookViewholder holder ;

            // A recycled row is reused only when it carries a holder tag; otherwise a new row is
            // inflated and its child views are cached in a holder.
            if (null != convertView && null != convertView.getTag()) {
                holder = (BookViewholder) convertView.getTag();
            } else {
                holder = new BookViewholder();

                convertView =  inflater.inflate( R.layout.listview_col_book, null);

                holder.book_name =  (TextView)convertView.findViewById(R.id.ListViewColBook_TextView_book_name);
                holder.shelf_name =  (TextView)convertView.findViewById(R.id.ListViewColBook_TextView_shelf_name);
                holder.button_del =  (Button)convertView.findViewById(R.id.ListViewColBook_Button_del);
                convertView.setTag( holder );
            }

            if (items == null || items.size() < position) {
                return convertView;
            }

            final BookData book_data = items.get(position);

            // A null entry returns the row without rebinding it, so any earlier content stays.
            if (book_data == null) {
                return convertView;
            }

            if( flg_edit_mode == true )
            {
                holder.button_del.setVisibility(View.VISIBLE);
                // The position is stored on the button because recycled rows move; the click
                // handler reads it back to find the book.
                holder.button_del.setTag(position);

                holder.button_del.setOnClickListener
                ( new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            int i =  (int)v.getTag();
                            BookData one_book_data = items.get( i );
                            showDeleteBookDialog( one_book_data );
                        }
                    }
                );

            }
            else
            {
                // INVISIBLE keeps the button's space, so rows keep the same layout in both modes.
                holder.button_del.setVisibility(View.INVISIBLE);
            }

            if(holder.book_name != null)
            {
                holder.book_name.setText( book_data.getTitle() );
            }

            if(holder.shelf_name != null)
            {
                // Finds the shelf that holds this product id; with no match, the unknown-name
                // string is shown and an error is logged.
                ShelfData sh = book_data_manager.getOneShelfDataByPrdId( book_data.getPrdID() );

                String shelf_name = getString( R.string.pg_booklist_unknown_book_name );
                if( sh != null ){
                    shelf_name = sh.getShelfName();
                }
                else
                {
                    Log.e( TAG , "shelf name is nothing." );
                }

                holder.shelf_name.setText( shelf_name );
            }
            return convertView;
        }
    }

    /**
     * Caches a row's child views so getView need not call findViewById again on reuse.
     */
    private static class BookViewholder
    {
        TextView  book_name;
        TextView  shelf_name;
        Button      button_del;
    }

    /**
     * Each button gets its own instance; both branch on the id of the clicked view.
     */
    private class BookListButtonClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            switch(v.getId())
            {
                case R.id.BookList_Button_back:
                    // Back simply finishes the activity.
                    finish();
                    break;

                case R.id.BookList_Button_edit:
                    // Toggles the mode, relabels the button, then rebinds the rows so the delete
                    // buttons appear or hide.
                    flg_edit_mode = !flg_edit_mode;

                    if( flg_edit_mode == true )
                    {
                        button_edit_book.setText( getString( R.string.pg_booklist_exit_edit_mode ) );
                    }
                    else
                    {
                        button_edit_book.setText( getString( R.string.pg_booklist_edit_mode ) );
                    }
                    updateView();
                    break;

                default:
                    break;
            }
        }
    }
}

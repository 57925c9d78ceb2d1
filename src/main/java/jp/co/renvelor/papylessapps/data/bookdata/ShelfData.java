/*
 * Holds one shelf's ID, name, registration date and sort number, plus a map from product ID to
 * display position. addBook stores or overwrites a position without checking whether another ID
 * already uses it, so lookups by position depend on the caller keeping positions distinct.
 * changeBookPos moves one book and shifts the books between its old and new positions by one step,
 * so positions that were distinct before the move stay distinct. Lookups by position scan every
 * entry of the map.
 */
package jp.co.renvelor.papylessapps.data.bookdata;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 本棚データ保持クラス.
 */
public class ShelfData {

    /** TAG.*/
    private static final String TAG = ShelfData.class.getSimpleName();

    /** 本棚ID.*/
    private int shelf_no;

    /** 本棚名前.*/
    private String shelf_name;

    /** ソート番号.*/
    private int sort_no = 0;

    /** 登録日.*/
    private String regist_date;

    /** ハッシュ Prd_id - pos */
    private HashMap<String, Integer> bookDataHash = new HashMap<String, Integer>();


    /**
     *  Constructor.
     * @param shelf_no 本棚ID
     * @param shelf_name 本棚名
     * @param regist_date 登録日
     * @param sort_no ソート番号
     */
    public ShelfData(int shelf_no, String shelf_name, String regist_date, int sort_no) {
        this.shelf_no = shelf_no;
        this.shelf_name = shelf_name;
        this.regist_date = regist_date;
        this.sort_no = sort_no;
        bookDataHash = new HashMap<String, Integer>();
    }

    /**
     * ハッシュマップに本を追加.
     * @param book_id 本ID
     * @param book_pos 表示順
     */
    public void addBook(String book_id, int book_pos) {
        // put replaces the position of an ID already on the shelf, so re-adding a book moves it
        // rather than raising the book count.
        bookDataHash.put(book_id, book_pos);
        Log.d(TAG, "id=" + book_id + "pos=" + book_pos + "size=" + bookDataHash.size());

    }

    /**
     * ハッシュマップから本を削除.
     * @param book_id 本ID
     */
    public void remmveBook(String book_id) {

        if (bookDataHash.containsKey(book_id)) {
            bookDataHash.remove(book_id);
        }
    }

    /**
     * 本表示位置セッター.
     * @param prd_id 商品ID
     * @param book_pos 商品位置
     * @return true セットが成功
     */
    public boolean changeBookPos(String prd_id, int book_pos) {

        // A book not on this shelf leaves the map unchanged and returns false.
        if (!bookDataHash.containsKey(prd_id)) {
            return false;
        }

        int old_pos = getBookPosition(prd_id);

        if (old_pos == book_pos) {
            return true;
        }

        // True when the book moves to a later position. Example: old 1, new 3 moves the books at 2
        // and 3 down to 1 and 2; old 3, new 1 moves the books at 1 and 2 up to 2 and 3.
        boolean change_data_flag = old_pos <= book_pos ? true : false;
        // New positions are gathered here and written after the scan. Books outside the range
        // between the old and new positions get no entry and keep their positions.
        HashMap<String, Integer> change_data = new HashMap<String, Integer>();

        for (String id : bookDataHash.keySet()) {

            if (id.equals(prd_id)) {
                change_data.put(id, book_pos);
            } else {
                int pos = bookDataHash.get(id);
                if (change_data_flag) {
                    if (pos > old_pos && pos <= book_pos) {
                        change_data.put(id, pos - 1);
                        Log.d(TAG, "change_data:" + id + ",minus" + (pos - 1));
                    }
                } else {
                    if (pos < old_pos && pos >= book_pos) {
                        change_data.put(id, pos + 1);
                        Log.d(TAG, "change_data:" + id + ",plus:" + (pos + 1));
                    }
                }
            }

        }

        for (String id : change_data.keySet()) {

            int pos = change_data.get(id);
            bookDataHash.put(id, pos);
        }

        Log.d(TAG, "change_data_finish:" + prd_id + "," + bookDataHash.get(prd_id));

        return true;
    }


    /**
     * 本棚IDのゲッター.
     * @return 本棚ID
     */
    public int getShelfNo() {
        return shelf_no;
    }

    /**
     * 本棚に本数.
     * @return 本数
     */
    public int getBookNum() {
        return bookDataHash.size();
    }

    /**
     * 最大本表示位置をゲット.
     * @return 最大本位置
     */
    public int getMaxPosition() {

        // Because this starts at 0, an empty shelf, or one whose positions are all zero or
        // negative, reports 0.
        int max_pos = 0;

        for (String id : bookDataHash.keySet()) {
            int pos = bookDataHash.get(id);
            if (max_pos < pos) {
                max_pos = pos;
            }
        }

        return max_pos;

    }

    /**
     * 本棚名ゲッター.
     * @return 本棚名
     */
    public String getShelfName() {
        return shelf_name;
    }

    /**
     * 本IDによって本棚位置をゲット.
     * @param id 商品ID
     * @return 位置
     */
    public int   getBookPosition(String id) {

        // -1 marks a book not on this shelf, so callers must check for it before using the result
        // as a position.
        if (!hasBook(id)) {
            return -1;
        }

        return bookDataHash.get(id);
    }

    /**
     * 本棚が本をあるかどうか.
     * @param id ID
     * @return true 本が本棚にある
     */
    public boolean  hasBook(String id) {

        if (bookDataHash.containsKey(id)) {
            return true;
        }

        return false;
    }

    /**
     * 本棚から商品位置によって商品IDをゲット.
     * @param book_pos 商品位置
     * @return 商品ID
     */
    public String getBookPrdID(int book_pos) {

        Log.d(TAG, "getBookPrdID:book_pos=" + book_pos);
        String book_id = null;
        for (Iterator<String> iterator = bookDataHash.keySet().iterator(); iterator.hasNext(); ) {
            String id = iterator.next();
            // Returns null when no book holds book_pos. If two IDs share a position, the HashMap's
            // iteration order decides which one is returned.
            if (book_pos == bookDataHash.get(id)) {
                book_id = id;
                break;
            }
        }

        return book_id;
    }

    /**
     * 本棚のソート番号をゲット.
     * @return ソート番号
     */
    public int getSortNo() {
        return sort_no;
    }

    /**
     * 本マップをゲット.
     * @return 本表示マップ(BookID - Pos)
     */
    public  HashMap<String, Integer>  getBookDataHash() {
        // This is the live map, so any change a caller makes to it changes this shelf.
        return  bookDataHash;
    }

}

package jp.co.renvelor.papylessapps.data.bookdata;

import android.content.Context;
import android.util.Log;

import app.game.rentaapps.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 本情報管理クラス.
 */
public class BookDataManager {

    /** TAG. */
    private static final String TAG = BookDataManager.class.getSimpleName();

    /** 本情報ハッシュ. */
    private HashMap<String, BookData> book_hash_map = new HashMap<String, BookData>();

    /** 本棚情報リスト. */
    private ArrayList<ShelfData> shelf_array = new ArrayList<>(50);

    /**
     * コンストラクター.
     */
    public BookDataManager() {
    }

    /**
     * 本をハッシュマップに追加.
     *
     * @param prd_id 商品id
     * @param title 商品名
     * @param ext 拡張子
     * @param openlr 開き方向
     * @param page_max ページ総数
     * @param description 説明
     * @param regist_date 登録日
     * @param update_date 更新日
     * @param flg_new 新着フラグ
     * @param user_id ユーザーID
     * @param rental_end 閲覧期限
     * @param view_type タイプ
     */
    public void addBook(String prd_id, String title,
                        String ext, int openlr, int page_max,
                        String description, String regist_date, String update_date,
                        boolean flg_new, String user_id, String rental_end, String view_type) {
        BookData bookdata = new BookData(prd_id, title, ext, openlr, page_max, description, regist_date, update_date, flg_new, user_id, rental_end, view_type);
        // put replaces any book already stored under the same prd_id. Shelves hold only the ID, so
        // they then refer to the new object.
        book_hash_map.put(prd_id, bookdata);
    }

    /**
     * 本をハッシュマップに追加.
     *
     * @param bookData bookデータ
     */
    public void addBook(BookData bookData) {
        book_hash_map.put(bookData.getPrdID(), bookData);
    }

    /**
     * ハッシュマップから本を削除.
     *
     * @param bookData bookデータ
     */
    public void removeBook(BookData bookData) {
        // Only the map entry is removed; shelves that list this prd_id keep it.
        book_hash_map.remove(bookData.getPrdID());
    }

    /**
     * ハッシュマップから商品IDによって本を削除.
     *
     * @param prdID 商品ID
     */
    public void removeBook(String prdID) {
        book_hash_map.remove(prdID);
    }

    /**
     * 本ハッシュマップから本データをゲット.
     *
     * @param book_id 本ID
     * @return 本データ
     */
    public BookData getBookData(String book_id) {
        // Returns null for an unknown ID.
        return isSetBookData(book_id) ? book_hash_map.get(book_id) : null;
    }

    /**
     * ハッシュ中の BookData が set されているかを返す.
     *
     * @param prd_id prd_id
     * @return true OK
     */
    public boolean isSetBookData(String prd_id) {

        if (book_hash_map.containsKey(prd_id)) {
            return   true;
        }

        return false;
    }

    /*
     * 本棚データ.
     * =======================================================*/

    /**
     * 本棚データをセット.
     *
     * @param shelfID 本棚id
     * @param name 本棚名
     * @param registDate 登録日
     * @param sort_no 表示順番
     */
    public void addBookShelf(int shelfID, String name, String registDate, int sort_no) {
        ShelfData book_shelf_data = new ShelfData(shelfID, name, registDate, sort_no);
        // Shelves are appended with no duplicate-ID check, and getShelfData returns the first
        // match. The list keeps insertion order until sortBookShelf is called.
        shelf_array.add(book_shelf_data);
    }

    /**
     * 本棚データをゲット.
     *
     * @param shelf_id 本棚ID
     * @return 本棚データ
     */
    public ShelfData getShelfData(int shelf_id) {

        ShelfData shelf_data = null;

        // Linear scan; the result is null when no shelf has this ID.
        for (ShelfData bd : shelf_array) {
            if (bd.getShelfNo() == shelf_id) {
                shelf_data = bd;
                break;
            }
        }

        return shelf_data;
    }

    /**
     * 本IDによって本棚データを取得.
     *
     * @param prd_id 本ID
     * @return 本棚データ
     */
    public ShelfData getOneShelfDataByPrdId(String prd_id) {

        ShelfData shelf_data = null;

        // Returns the first shelf in list order that holds the book, even if several do.
        for (ShelfData bd : shelf_array) {
            if (bd.hasBook(prd_id)) {
                shelf_data = bd;
                break;
            }
        }

        return shelf_data;
    }

    /**
     * ソート番号によって本棚データを取得.
     *
     * @param position 位置
     * @return 本棚データ
     */
    public ShelfData getShelfDataBySortNo(int position) {

        // position is a list index, so it follows sort_no only after sortBookShelf. Index 0,
        // negative indices and indices past the end all give the first shelf. With no shelves,
        // get(0) throws IndexOutOfBoundsException.
        if (position > 0 && position + 1 <= shelf_array.size()) {
            return shelf_array.get(position);
        } else {
            return shelf_array.get(0);
        }

    }

    /**
     * 本棚IDによってソート番号を取得.
     *
     * @param shelfID 本棚ID
     * @return ソート番号(見つからない場合は0)
     */
    public int getSortNoByShelfID(int shelfID) {

        // Returns the zero-based list index of the shelf, e.g. 2 for the third shelf. An ID that
        // is not found also gives 0, the same as the first shelf.
        int cnt = 0;

        for (ShelfData bd : shelf_array) {
            cnt++;
            if (bd.getShelfNo() == shelfID) {
                cnt--;
                return cnt;
            }
        }

        return 0;
    }

    /*
     * 色々ゲッター.
     * =====================================================*/

    /**
     * 本棚数のゲッター.
     *
     * @return 本棚数
     */
    public int getShelfNum() {
        return shelf_array.size();
    }

    /**
     * 本棚中の本IDのゲッター.
     *
     * @param shelfID 本棚ID
     * @param shelf_pos 表示位置
     * @return 商品ID
     */
    public String getPrdIdAtShelf(int shelfID, int shelf_pos) {
        // getShelfData returns null for an unknown ID, so this method, getBookNum and
        // getBookDataHash throw NullPointerException unless the shelf exists.
        return getShelfData(shelfID).getBookPrdID(shelf_pos);
    }

    /**
     * 本棚における本数を取得.
     *
     * @param shelfID 本棚id
     * @return 本数
     */
    public int getBookNum(int shelfID) {
        return getShelfData(shelfID).getBookNum();
    }

    /**
     * 全本数を取得.
     *
     * @return 本数
     */
    public int getAllBookNum() {
        return book_hash_map.size();
    }

    /**
     * 本棚IDによってハッシュマップを取得.
     *
     * @param shelfID 本棚ID
     * @return id - 位置
     */
    public HashMap<String, Integer> getBookDataHash(int shelfID) {
        return getShelfData(shelfID).getBookDataHash();
    }

    /**
     * 本棚の配置をソートする.
     */
    public void sortBookShelf() {
        // Sorts by ascending sort_no. Collections.sort is stable, so shelves with equal sort_no
        // keep their current order.
        Collections.sort(shelf_array, new ShelfComparator());
    }

    /**
     * テンポラリー本棚名前のゲッター.
     *
     * @param context コンテキスト
     * @return 本棚名
     */
    public String getTmpShelfName(Context context) {


        String tmp_name = context.getString(R.string.com_new_shelf);
        int cnt = 0;

        Iterator<ShelfData> iterator = shelf_array.iterator();
        while (iterator.hasNext()) {

            // After a name clash the scan restarts from the first shelf with the next suffix.
            // Example: if the base name and the base name plus "(1)" both exist, the result is the
            // base name plus "(2)".
            if (iterator.next().getShelfName().equals(tmp_name)) {
                // retry!! 新しい名前で最初から確認し直す
                iterator = shelf_array.iterator();
                cnt++;
                tmp_name = context.getString(R.string.com_new_shelf) + "(" + cnt + ")";
            }
        }

        return tmp_name;
    }

    /**
     * 本棚の表示順をセット.
     *
     * @param shelfID  本棚ID
     * @param prd_id 商品ID
     * @param book_pos 商品位置
     * @return true 成功
     */
    public boolean setBookSort(int shelfID, String prd_id, int book_pos) {

        ShelfData shelfData = getShelfData(shelfID);

        if (shelfData == null) {
            Log.e(TAG,  "setBookSort:shelf data is null");
            return false;
        }

        // The book must already be in the book map. An existing entry for it on this shelf is
        // overwritten with book_pos, and other books are not shifted.
        if (isSetBookData(prd_id)) {
            shelfData.addBook(prd_id, book_pos);
        } else {
            Log.w(TAG,  "setBookSort:shelf data is already exists");
            return false;
        }

        return true;
    }

    /**
     * 本棚の配置を変更.
     *
     * @param shelfID 本棚ID
     * @param prd_id Product ID
     * @param book_new_pos 本新しい位置
     * @return true セットが成功
     */
    public boolean changeBookSort(int shelfID, String prd_id, int book_new_pos) {

        ShelfData shelfData = getShelfData(shelfID);

        if (shelfData == null) {
            return false;
        }

        if (isSetBookData(prd_id)) {
            // changeBookPos shifts the books between the old and new positions by one.
            shelfData.changeBookPos(prd_id, book_new_pos);
        } else {
            return false;
        }

        return true;
    }

    /**
     * BookShelfComparator.
     *
     */
    class ShelfComparator implements Comparator<ShelfData> {
        @Override
        public int compare(ShelfData lhs, ShelfData rhs) {
            return lhs.getSortNo() - rhs.getSortNo();
        }
    }

    /**
     * 本棚のゲッター.
     *
     * @return 本棚
     */
    public ArrayList<ShelfData> getShelfArray() {
        // Returns the live list, so changes made by callers affect this manager.
        return shelf_array;
    }

    public HashMap<String, BookData> getBookHashMap() {
        // Returns the live map, so changes made by callers affect this manager.
        return book_hash_map;
    }
}

/*
 * Shows the book's table of contents as a list and returns the tapped entry to the calling
 * activity. onCreate reads the book data from AppState and draws the cover and title. It then
 * builds one row per directory item, holding the chapter name, reading progress from the earliest
 * bookmark, a description and a scaled thumbnail. A SimpleAdapter binds the rows through the
 * parallel MAP_KEYS and VIEW_IDS arrays. Tapping a row stores the scroll position in static
 * fields, sets RESULT_OK with the row index and finishes; the next onCreate restores that scroll
 * position.
 */
package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dalvozo.mcbook.data.BookData2;
import jp.co.dalvozo.mcbook.data.BookInfoTable;
import jp.co.dalvozo.mcbook.data.DirectoryTable;
import jp.co.dalvozo.mcbook.data.TableUtil;
import jp.co.dalvozo.mcbook.data.TextRangeTable;
import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.provider.BookmarkStore;
import jp.co.dalvozo.mecl.BitmapUtils;
import jp.co.dalvozo.mecl.ViewerInfo;

public class ContentListActivity extends Activity {

    /**
     * Parallel to VIEW_IDS: the key at index i is bound to the view at index i, so the two arrays
     * must keep the same order and length.
     */
    private static final String[] MAP_KEYS = {
        "cover",
        "name",
        "size",
        "description"
    };

    private static final int[] VIEW_IDS = {
        R.id.mor_content_item_cover,
        R.id.mor_content_item_name,
        R.id.mor_content_item_size,
        R.id.mor_content_item_description
    };

    /**
     * These are static, so the list position carries over from one instance of this activity to
     * the next within the same process.
     */
    private static int savedPosition = 0;
    private static int savedOffset = 0;

    private ListView listView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final AppState appState = AppState.getInstance();

        // Intent にデータが無い場合は assets を利用します。
        AssetManager assets = null;
        Intent intent = getIntent();
        // When the intent carries a data URI, readTextFile is given null instead of the
        // AssetManager; otherwise it gets the app's assets.
        if (null != intent.getData()) {
            assets = null;
        } else {
            assets = getAssets();
        }

        BookData2 _bookData = appState.bookData;
        BookInfoTable bookInfoTable = (_bookData != null ? _bookData.bookInfo : null);
        DirectoryTable directoryTable = (_bookData != null ? _bookData.contents : null);

        // 表示
        setContentView(R.layout.mor_content_list);
        listView = (ListView) findViewById(R.id.mor_content_list);

        ViewerInfo viewerInfo = appState.documentManager.getViewerInfo();
        DirectoryTable.DirectoryItem[] currentDirectoryItems = (directoryTable != null ? directoryTable.items : null);

        String bookName = null;

        // 本のカバー画像
        Bitmap bmpCover = null;
        byte cover[] = viewerInfo.getCoverImage();
        // The cover view keeps its layout default when the viewer has no cover bytes or decoding
        // returns null.
        if (null != cover) bmpCover = BitmapUtils.decodeByteArray(cover, 0, cover.length);
        if (null != bmpCover) {
            ImageView cover_image = (ImageView) findViewById(R.id.mor_content_cover);
            cover_image.setImageBitmap(bmpCover);
            cover_image.setScaleType(ScaleType.FIT_CENTER);
        }
        // 本の名前
        if (null != bookInfoTable
                && null != bookInfoTable.item) bookName = bookInfoTable.item.bookName;
        if (null != bookName) {
            TextView tvName = (TextView) findViewById(R.id.mor_content_name);
            tvName.setText(bookName);
            tvName.setBackgroundColor(0xFFFFFFFF);
            tvName.setTextColor(0xFF000000);
        }

        //-- リスト表示
        final List<Map<String, ?>> items = new ArrayList<Map<String, ?>>();

        String bookId = null;
        bookId = getIntent().getStringExtra("CONTENT_ID");

        // The loop condition also covers a null directory table, which gives an empty list.
        for (int i = 0; currentDirectoryItems != null && i < currentDirectoryItems.length; i++) {

            String sectionTableData = null;
            TextRangeTable textRangeTable = null;
            String dirName = null;

            // チャプター名
            String chapterName = currentDirectoryItems[i].contentName;
            // A missing name shows as "----". A missing dirName also becomes "----", and that
            // value is then used in the section table path, the bookmark lookup and the
            // description lookup.
            if (null == chapterName) chapterName = "----";

            dirName = currentDirectoryItems[i].dirName;
            if (null == dirName) dirName = "----";

            // セクションテーブルの取得
            if (_bookData != null) {
                // The table is read from bookPath/<dirName>/Info/section.tbl. If it can't be read,
                // textRangeTable stays null.
                sectionTableData = TableUtil.readTextFile((new File(_bookData.bookPath, dirName
                        + "/Info/section.tbl")).getPath(), assets);
                if (null != sectionTableData) textRangeTable = new TextRangeTable(sectionTableData);
            }

            // Example: if viewerInfo reports 5000 but the section table's first range ends at
            // 4800, the row uses 4800. Without ranges, the viewerInfo value for index i is used.
            int contentSize = viewerInfo.getContentSize(i);
            if (textRangeTable != null && textRangeTable.items != null
                    && 0 < textRangeTable.items.length) {
                contentSize = textRangeTable.items[0].endTextPointer;
            }

            // 既読/未読
            String unreadText = null;
            // The earliest bookmark for this book id and directory, together with the section
            // table and size, gives the progress text. With no bookmark, the row shows the unread
            // string.
            Bookmark bmDetails = BookmarkStore.findEarliest(this, bookId, dirName);
            if (null != bmDetails) {
                unreadText = ViewerStrings.getPositionText(this, textRangeTable, bmDetails.position, contentSize);
            } else {
                unreadText = getString(R.string.mor_content_list_unread);
            }

            String description = viewerInfo.getDescriptionText(dirName);

            // サムネイル
            Bitmap bitmap = null;
            byte[] thumbnailImage = viewerInfo.getContentImage(dirName);
            if (null != thumbnailImage) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                // サムネイルのサイズ調査
                BitmapUtils.decodeByteArray(thumbnailImage, 0, thumbnailImage.length, options);
                final int THUMB_WIDTH = 100;
                final int THUMB_HEIGHT = 200;
                // サムネイルの表示領域のサイズを DP単位で指定
                final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                // DPをピクセル値へ変換
                int thumbWidth = Math.round((THUMB_WIDTH * displayMetrics.density));
                // On a display with density 2.0, the 100×200 dp box becomes 200×400 px. The
                // measured size and this box choose inSampleSize for the second, real decode.
                int thumbHeight = Math.round((THUMB_HEIGHT * displayMetrics.density));
                // サムネイルの生成
                options.inJustDecodeBounds = false;
                // サムネイルの縮小率を設定
                options.inSampleSize = BitmapUtils.getBitmapSampleSize(options.outWidth,
                        options.outHeight, thumbWidth, thumbHeight);
                // サムネイル画像を生成
                bitmap = BitmapUtils.decodeByteArray(thumbnailImage, 0, thumbnailImage.length, options);
            }

            // 項目追加
            Map<String, Object> item = new HashMap<String, Object>();
            // bitmap may be null when there is no thumbnail; the ViewBinder then shows the app
            // icon instead.
            item.put(MAP_KEYS[0], bitmap);
            item.put(MAP_KEYS[1], chapterName);
            item.put(MAP_KEYS[2], unreadText);
            item.put(MAP_KEYS[3], description);
            items.add(item);
        }

        SimpleAdapter simpleAdapter = new SimpleAdapter(this, items,
                R.layout.mor_content_list_item, MAP_KEYS, VIEW_IDS);

        // サムネイル画像用の ViewBinder を設定してやる
        simpleAdapter.setViewBinder(new ViewBinder() {
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Returning true for the cover view stops SimpleAdapter from binding it itself,
                // and the icon is used whenever data is not a Bitmap. Returning false for every
                // other view leaves them to SimpleAdapter's default text binding.
                if (view.getId() == R.id.mor_content_item_cover) {
                    if (view instanceof ImageView) {
                        if (data != null && data instanceof Bitmap) {

                            ((ImageView) view).setImageBitmap((Bitmap) data);
                        } else {
                            ((ImageView) view).setImageResource(R.drawable.mor_icon);
                        }
                    }
                    return true;
                }

                return false;
            }
        });

        // After the adapter is set, the list scrolls back to the row and pixel offset saved by the
        // last tap.
        listView.setAdapter(simpleAdapter);

        // 閲覧中のコンテンツ一覧のrestoreコンテンツのセット
        listView.setSelectionFromTop(savedPosition, savedOffset);

        selectItem();

    }

    // コンテンツ項目の選択

    private void selectItem() {

        listView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // 選択したコンテンツのrestore座標を保存する
                savedPosition = listView.getFirstVisiblePosition();
                // getChildAt(0) is the first visible row. Its top, negative when the row is partly
                // scrolled off, becomes the offset used next time.
                View vw = listView.getChildAt(0);
                savedOffset = vw.getTop();
                // 選択したコンテンツのIntentをCreate
                Intent intent = new Intent().putExtra("content", position);
                // 遷移先のActivityに選択したコンテンツ情報（項目NO）を引き渡す
                setResult(Activity.RESULT_OK, intent);
                // position matches the index of the directory item, because rows were added in
                // item order.
                finish();

            }

        });
    }

}

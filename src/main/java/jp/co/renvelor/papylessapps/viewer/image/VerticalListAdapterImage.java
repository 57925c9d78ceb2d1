/*
 * Feeds a vertical scrolling list with one ImageView row per page, decoding each page image from
 * the product's resource file in the app's private files directory. getView asks getItem for the
 * bitmap. getItem calls getBitmap, which finds the page's "page,offset,size" index entry, has
 * readResFile read those bytes, and has createImage decode them as RGB_565 at
 * image_quality_single. A failed decode is retried once at a coarser sample size; if that also
 * fails, the row gets a null bitmap.
 */
package jp.co.renvelor.papylessapps.viewer.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.game.rentaapps.R;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 縦読み画像アダプタ
 */
public class VerticalListAdapterImage extends BaseAdapter {

    private static final String TAG = VerticalListAdapterImage.class.getSimpleName();

    /** 単ページ時の画像サイズ縮小割合 */
    private int image_quality_single = 2;
    /** プロダクトID */
    private String prd_id = "";
    /** 総ページ */
    private int max_page = 1;
    /** 画面サイズ */
    private Point disp_size = new Point();
    /** 画像位置文字列配列 */
    private String[] ar_index_str = null;
    /** コンテキスト */
    private Context mContext;
    /** インフレーター */
    private final LayoutInflater inflater;
    /** 表示ビュー保持用 */
    private Map<Integer, View> positionView = new HashMap<>();

    /**
     * コンストラクタ
     * 
     * @param _context コンテキスト
     * @param ar_index_str_ 画像位置文字列配列
     * @param _prd_id プロダクトID
     * @param _max_page 総ページ
     * @param _disp_size 画面サイズ
     */
    VerticalListAdapterImage(Context _context, String[] ar_index_str_, String _prd_id, int _max_page, Point _disp_size) {
        inflater = LayoutInflater.from(_context);
        mContext = _context;
        ar_index_str = ar_index_str_;
        prd_id = _prd_id;
        max_page = _max_page;
        disp_size = _disp_size;
        init();
    }

    /**
     * 初期化
     * 
     * @return
     */
    private boolean init() {
        return (ar_index_str != null) ? true : false;
    }

    @Override
    public int getCount() {
        // Every page is one row; there is no spread pairing here.
        return max_page;
    }

    @Override
    public Object getItem(int posiotion) {

        Bitmap bitmapImage = null;

        // Rows are zero based and pages one based, hence posiotion + 1.
        bitmapImage = getBitmap(posiotion + 1);
        if (bitmapImage == null) {
            // 再取得
            int tmp = image_quality_single;
            // Retry rule: a sample size of 1 becomes 2 and anything else becomes 4, so the default
            // 2 is retried at 4 (a quarter of the width and height). The configured value is then
            // restored for later rows.
            if (image_quality_single == 1) {
                image_quality_single = 2;
            } else {
                image_quality_single = 4;
            }
            bitmapImage = getBitmap(posiotion + 1);
            image_quality_single = tmp;
        }
        if (bitmapImage == null) { return null; }
        return bitmapImage;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int posiotion, View convertView, ViewGroup parent) {

        // A new row is inflated on every call, so each row's bitmap is decoded afresh whenever it
        // is shown.
        View view = inflater.inflate(R.layout.listview_vertical_image, parent, false);

        ImageView image = (ImageView) view.findViewById(R.id.single_page);

        // getItem returns the decoded Bitmap or null; null leaves the ImageView with no image on
        // its black background.
        Bitmap bitmapImage = (Bitmap) getItem(posiotion);
        // 元々透過画像だったのを黒背景に
        image.setBackgroundColor(Color.BLACK);
        // Matrixの初期化
        Matrix matrix = new Matrix();
        image.setRight(disp_size.x);
        image.setImageBitmap(bitmapImage);

        // Only the most recent view is kept.
        positionView.clear();
        positionView.put(posiotion, view);
        return view;
    }

    /**
     * 画像品質設定
     * 
     * @param _image_quality_single
     */
    public void setImageQuality(int _image_quality_single) {
        // This is the inSampleSize passed to createImage; it affects only rows decoded afterwards.
        image_quality_single = _image_quality_single;
    }

    /**
     * 画像作成
     * 
     * @param readBytes
     * @return
     */
    private static Bitmap createImage(byte[] readBytes, int offset, int length, int img_size) {
        // Catching Throwable also covers an OutOfMemoryError while decoding, which getItem answers
        // with its coarser retry.
        try {
            final BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = img_size;
            o.inJustDecodeBounds = false;
            o.inPreferredConfig = Bitmap.Config.RGB_565; // デコードの形式をRGB_565に設定
                                                         // 透過処理をするのに透過情報の入ったAlphaを除去してメモリーサイズを節約
            return BitmapFactory.decodeByteArray(readBytes, offset, length, o);
        } catch (Throwable e) {
            // デコード失敗時はnullを返す
        }
        return null;
    }

    /**
     * ビットマップ画像取得
     * 
     * @param page_
     * @return
     */
    private Bitmap getBitmap(int page_) {
        int page = page_;

        // Clamping to 1..max_page keeps the index lookup in range.
        if (page <= 0) {
            page = 1;
        }
        if (page > max_page) {
            page = max_page;
        }

        String[] tmp = ar_index_str[page - 1].split(",");

        int chk_page = Integer.parseInt(tmp[0]);
        // An entry whose page field does not match its slot gives null; for example, slot 3 must
        // hold an entry starting with "3,".
        if (!(chk_page == page)) { return null; }

        int pos = Integer.parseInt(tmp[1]);
        int size = Integer.parseInt(tmp[2]);

        byte[] readBytes = null;
        // bitmap画像作成
        readBytes = readResFile(pos, size);

        // ロードしたデータが無い場合
        if (readBytes == null) {
            // 画像がロードできない場合は1バイトのダミーデータを使う
            readBytes = new byte[1];
        }

        return createImage(readBytes, 0, size, image_quality_single);
    }

    /**
     * リソースファイルから画像取得
     * 
     * @param offset_
     * @param size_
     * @return
     */
    private byte[] readResFile(int offset_, int size_) {
        InputStream is = null;
        byte[] result = null;
        try {
            String fname = prd_id + ".res";
            File file = mContext.getFileStreamPath(fname);
            if (!file.exists()) {
                // リソースファイルが無い場合(動作が異常)
                Log.e(TAG, "res file is not exists" + fname);
                return null;
            }

            is = mContext.openFileInput(fname);

            int offset = offset_;
            if (offset < 0) {
                offset = 0;
            }

            int size = size_;

            // available() is read before any skipping, so it counts bytes from the start of the
            // file; a requested range past it gives null.
            if (offset + size > is.available()) {
                // 返却データ長が合わない(リソースファイルが壊れている可能性)
                Log.e(TAG, "length is wrong:" + is.available());

                return null;
            } else if (offset + size > is.available()) {
                // 返却データ長が合わない(リソースファイルが壊れている可能性)
                Log.e(TAG, "length is wrong:" + is.available());
                if (offset > 0) {
                    size = is.available() - offset;
                }
                if (size < 1) {
                    size = 1;
                }
            }

            // A short first skip gets one more try; any remaining shortfall is caught by the check
            // below.
            long skip_bytes = is.skip(offset);
            if (skip_bytes < offset) {
                skip_bytes += is.skip(offset - skip_bytes);
            }
            int read_bytes = (int) skip_bytes;

            // The result is null unless the skips moved exactly offset bytes.
            if (read_bytes != offset) {
                return null;
            }

            result = new byte[size];
            // One read must fill the buffer exactly, otherwise the result is null.
            if (is.read(result) != size) {
                // 返却データ長が合わない(リソースファイルが壊れている可能性)
                return null;
            }

        } catch (Exception e) {
            // 万一例外発生した場合
            e.printStackTrace();
            return null;
        } finally {
            // 後処理もしっかり行う
            if (is != null) {
                try {
                    // The stream is closed on every path, including the early returns after it was
                    // opened.
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}

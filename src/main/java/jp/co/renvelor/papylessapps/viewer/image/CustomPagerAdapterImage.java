/*
 * Supplies one product's pages to a ViewPager as zoomable ImageViewTouch views, decoding each page
 * image from one resource file in the app's private files directory, named after the product ID.
 * The index array holds one "page,offset,size" string per page. getBitmap uses that array to find
 * the bytes, readResFile reads them and createImage decodes them as RGB_565 at a chosen sample
 * size. In spread mode a pager position maps to a pair of pages joined side by side, except page
 * 1, which is shown alone; open_lr decides both the page order and the order of the two halves. A
 * failed decode is retried once at a coarser sample size, and setPrimaryItem records the view
 * being shown for getCurrentView.
 */
package jp.co.renvelor.papylessapps.viewer.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import co.renvelor.papyviewerlib.ImageViewTouch;
import co.renvelor.papyviewerlib.ImageViewTouchBase;

import java.io.File;
import java.io.InputStream;

import jp.co.renvelor.papylessapps.common.ImageFactory;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;

public class CustomPagerAdapterImage extends PagerAdapter {

    /** ログ用タグ名 */
    private static final String TAG = CustomPagerAdapterImage.class.getSimpleName();

    /** 最小拡大サイズ */
    private final int MIN_ZOOM_SIXE = 1;
    /** 最大拡大サイズ */
    private final int MAX_ZOOM_SIXE = 8;
    /** 元となるリスト */
    private int[] mList;
    /** 現在のビュー */
    private View mCurrentView;
    /** コンテキスト保持 */
    private Context mContext;
    /** 見開き時の画像サイズ縮小割合 */
    private int image_quality_spread = 2;
    /** 単ページ時の画像サイズ縮小割合 */
    private int image_quality_single = 2;
    /** プロダクトID */
    private String prd_id = "";
    /** 開き向き -1=右開き それ以外=左開き */
    private int open_lr = 1;
    /** デバイス:縦横 PapylessCommClass.DEV_DIRECTION_VERTICAL=縦(Port)、DEV_DIRECTION_HORIZON=横(Land) */
    private int dev_direction;
    /** 画面サイズ */
    private Point disp_size = new Point();

    /** スプレット表示フラグ プロパティ */
    private boolean flg_spread_on;
    /** 単ページ表示時の画面にフィットするように表示するフラグ */
    private boolean flg_set_fit;

    /** 総ページ */
    private int max_page = 1;

    /** 画像位置文字列配列 */
    private String[] ar_index_str = null;

    /**
     * コンストラクタ
     * 
     * @param context
     */
    public CustomPagerAdapterImage(Context context, String[] ar_index_str_, String _prd_id, int _max_page, int _open_lr, boolean flg_spread_on,
            boolean _flg_fit, int _dev_direction, Point _disp_size) {
        Log.d(TAG, "constracter");
        mContext = context;
        ar_index_str = ar_index_str_;
        prd_id = _prd_id;
        max_page = _max_page;
        open_lr = _open_lr;
        this.flg_spread_on = flg_spread_on;
        flg_set_fit = _flg_fit;
        dev_direction = _dev_direction;
        disp_size = _disp_size;
        init();
        Log.d(TAG, "size=" + ar_index_str_.length + "flg=" + this.flg_spread_on + "=?flg=" + flg_spread_on);
    }

    /**
     * 初期化
     * 
     * @return
     */
    private boolean init() {
        return (ar_index_str != null) ? true : false;
    }

    /**
     * 要素追加
     * 
     * @param position
     * @param value
     */
    public void add(Integer position, Integer value) {
        Log.d(TAG, "add=" + value);
        mList[position] = value;
    }

    // ページのインスタンスを生成します。
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Bitmap bitmapImage = null;

        // position is zero based while getBitmap expects a one-based pager index, hence position +
        // 1; getBitmap then maps that index to a real page number.
        if (flg_spread_on) {
            Log.d(TAG, "flg_spread_on1=" + flg_spread_on);
            bitmapImage = getBitmap(position + 1, true, open_lr);
            if (bitmapImage == null) {
                // 再取得
                int tmp = image_quality_spread;
                // Retry rule: a sample size of 1 becomes 2 and anything else becomes 4, so the
                // default 2 is retried at 4, which decodes a quarter of the width and height. The
                // configured value is restored right after, so later pages start at the normal
                // quality again.
                if (image_quality_spread == 1) {
                    image_quality_spread = 2;
                } else {
                    image_quality_spread = 4;
                }
                Log.w(TAG, "safty mode:spread=" + image_quality_spread);
                bitmapImage = getBitmap(position + 1, true, open_lr); // スプレット表示時に縦の縮小率を上げる(メモリ不足を防ぐ)
                image_quality_spread = tmp;
            }
        } else {
            bitmapImage = getBitmap(position + 1, false, open_lr);
            if (bitmapImage == null) {
                // 再取得
                int tmp = image_quality_single;
                // Same one-shot retry as the spread branch, applied to image_quality_single.
                if (image_quality_single == 1) {
                    image_quality_single = 2;
                } else {
                    image_quality_single = 4;
                }
                Log.w(TAG, "safty mode:single=" + image_quality_single);
                bitmapImage = getBitmap(position + 1, false, open_lr);
                image_quality_single = tmp;
            }
        }
        if (bitmapImage == null) {
            // A page whose decode fails twice yields null instead of a view.
            return null;
        }
        Log.d(TAG, "bitmap is not null");

        ImageViewTouch image = new ImageViewTouch(mContext);
        // 元々透過画像だったのを黒背景に
        image.setBackgroundColor(Color.BLACK);
        // Matrixの初期化
        Matrix matrix = new Matrix();
        // A freshly created Matrix is always identity, so m is always null here.
        Matrix m = matrix.isIdentity() ? null : matrix;
        // Zoom is limited to the range 1 to 8 set by MIN_ZOOM_SIXE and MAX_ZOOM_SIXE.
        image.setImageBitmap(bitmapImage, m, MIN_ZOOM_SIXE, MAX_ZOOM_SIXE);
        // The same view is added to the container and returned as the page key, which
        // isViewFromObject, destroyItem and setPrimaryItem rely on.
        container.addView(image);

        // 見開きでない場合
        if (dev_direction == PapylessCommClass.DEV_DIRECTION_HORIZON && !flg_spread_on && flg_set_fit) {
            // ページごとにデバイスサイズにフィットさせる場合
            float def_scale = (float) disp_size.x / (float) bitmapImage.getWidth();
            // def_scale makes the bitmap width fill the display width. For example, 1080 / 540 =
            // 2.0. It applies only in landscape (DEV_DIRECTION_HORIZON), single-page mode with fit
            // enabled.
            Log.d(TAG, "def_scale:" + disp_size.x + "/" + bitmapImage.getWidth() + "=" + def_scale);
            image.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_DEF);
            image.setDefScale(def_scale);
        } else {
            // Every other case (portrait, spread mode, or fit turned off) uses FIT_TO_SCREEN.
            image.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        }
        return image;
    }

    // Destroy Item
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // The object is the view that instantiateItem added, so removing it undoes that page.
        container.removeView(view);
    }

    // How many we want
    @Override
    public int getCount() {
        // スプレット閲覧可能の場合
        if (flg_spread_on) {
            // スプレットの場合、先頭ページ単独と残りを2ページずつ数えた数を返す
            return ((max_page - 1) / 2 + (max_page - 1) % 2 + 1);
        } else {
            // The spread count above gives, for example, 4 positions for 7 pages (1 alone, then
            // 2-3, 4-5, 6-7) and 5 positions for 8 pages; without spread, each page is its own
            // position.
            return max_page;
        }
    }

    // Check if its the right view
    @Override
    // 現在表示されている page と instantiateItem の page が同じかチェック
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity of view and key is
        // the whole check.
        return view.equals(object);
    }

    /**
     * スプレット表示フラグ プロパティ
     */
    public void setSpreadOn(boolean bl) {
        Log.d(TAG, "setSpreadOn=" + bl);
        // Affects only the count returned by getCount and pages created after this call.
        flg_spread_on = bl;
        Log.d(TAG, "this::flg_spread_on1=" + flg_spread_on);
    }

    public boolean getSpreadOn() {
        return flg_spread_on;
    }

    /**
     * 画像品質設定
     * 
     * @param _image_quality_single
     * @param _image_quality_spread
     */
    public void setImageQuality(int _image_quality_single, int _image_quality_spread) {
        // Both values are BitmapFactory inSampleSize factors: 1 is full size, 2 halves the width
        // and height, 4 quarters them.
        image_quality_single = _image_quality_single;
        image_quality_spread = _image_quality_spread;
    }

    /**
     * 画像作成
     * 
     * @param readBytes
     * @return
     */
    public static Bitmap createImage(byte[] readBytes, int offset, int length, int img_size) {
        // Catching Throwable also turns an OutOfMemoryError during decoding into a null result,
        // which instantiateItem answers with its coarser retry.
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
     * 対象ページと一致する画像データを取得 マッチしない場合nullを返却 画像位置データ形式 [ページ番号],[開始位置],[サイズ]
     * 
     * @param position
     * @return
     */
    public static String[] getImageIndexData(String[] ar_index, int position) {
        // The entry at slot position - 1 is accepted only if its own page field matches. For
        // example, position 3 with entry "3,1024,500" gives {"3","1024","500"}; a mismatch gives
        // null.
        String[] tmp = ar_index[position - 1].split(",");

        int chk_page = Integer.parseInt(tmp[0]);
        if (chk_page == position) {
            return tmp;
        }
        return null;
    }

    /**
     * ビットマップ画像取得
     * 
     * @param page_
     * @return
     */
    private Bitmap getBitmap(int page_, boolean flg_double, int open_lr) {
        int page = page_;
        byte[] readBytes = null;
        Bitmap bitmap1 = null;

        Log.d(TAG, "getBitMap,page=" + page + "flg_double=" + flg_double);

        // Right-to-left spread example: with 7 pages, positions 1 to 4 map to 6, 4, 2 and 0 (0 is
        // clamped to 1 below); with 8 pages, positions 1 to 5 map to 8, 6, 4, 2 and 0.
        // Right-to-left single page with 7 pages maps position 1 to page 7.
        if (open_lr == -1) {
            // 右開きの場合変換
            if (flg_double) {
                if (max_page % 2 == 1) {
                    // 奇数の場合 (f(x) = P - (2x - P%2))
                    page = max_page - (2 * page - max_page % 2);
                } else {
                    // 偶数の場合 (f(x) = (P - 2x) + 2)
                    page = max_page - (2 * (page - 1));
                }
            } else {
                page = (max_page - page) + 1;
            }
        } else {
            // Left-to-right spread maps x to 2(x-1): position 1 gives 0, which is clamped to page
            // 1 and shown alone; 2 gives page 2 paired with 3; 3 gives page 4 paired with 5.
            // Single page keeps the position as the page.
            if (flg_double) {
                page = (2 * (page - 1));
            }
        }

        // Clamping keeps page within 1..max_page so the index lookup stays in range; the spread
        // mappings rely on it to reach page 1.
        if (page <= 0) {
            page = 1;
        }
        if (page > max_page) {
            page = max_page;
        }

        String[] result = ar_index_str[page - 1].split(",");
        int chk_page = Integer.parseInt(result[0]);

        // A page field that disagrees with its slot means the index does not match this page, so
        // no bitmap is made.
        if (chk_page != page) {
            Log.e(TAG, "getBitMap,chk_page=" + chk_page + "!=" + page);
            return null;
        }
        int pos1 = Integer.parseInt(result[1]);
        int size1 = Integer.parseInt(result[2]);
        int size2 = 0;

        // 見開き時で次のページのデータがあれば取得
        if (flg_double && ar_index_str.length > page) {
            String[] result_append = ar_index_str[page].split(",");
            int chk_page2 = Integer.parseInt(result_append[0]);
            if (chk_page2 != page + 1) {
                Log.e(TAG, "getBitMap:chk_page2=" + chk_page2 + "!=" + (page + 1));
                return null;
            }
            size2 = Integer.parseInt(result_append[2]);
        }

        // bitmap画像作成
        readBytes = readResFile(pos1, size1 + size2);

        // ロードしたデータが無い場合
        if (readBytes == null) {
            // 画像がロードできない場合は1バイトのダミーデータを使う
            readBytes = new byte[1];
        }
        Log.d(TAG, "getBitMap,readBytes.size=" + readBytes.length);

        // The first half always decodes from byte 0 for size1 bytes; createImage returns null on
        // any decode failure.
        if (flg_double) {
            bitmap1 = createImage(readBytes, 0, size1, image_quality_spread);
        } else {
            bitmap1 = createImage(readBytes, 0, size1, image_quality_single);
        }

        // 戻り値用bitmap
        Bitmap ret_bitmap = null;

        if (bitmap1 == null) {
            Log.e(TAG, "getBitMap,bitmap1=null");
            return null;
        }
        // 見開き表示&最終ページでない場合
        else if (flg_double && page < max_page) {
            // Page 1 stays alone in spread mode, even though page 2's bytes were read along with
            // it.
            if (page <= 1) {
                // スプレット時の最初のページはそのまま表示
                Log.d(TAG, "getBitMap,spread first page");
                ret_bitmap = bitmap1;
            } else {
                // 2ページ目を作成し、見開きページとして連結
                Bitmap bitmap2 = createImage(readBytes, size1, size2, image_quality_spread);
                if (bitmap2 != null) {
                    // Argument order is swapped for right-to-left books, so the two pages appear
                    // in reverse order.
                    if (open_lr == -1) {
                        // 右開きの場合 ページを左右逆に
                        ret_bitmap = ImageFactory.composeBitmapImageHorizon(bitmap2, bitmap1);
                    } else {
                        // 左開きの場合
                        ret_bitmap = ImageFactory.composeBitmapImageHorizon(bitmap1, bitmap2);
                    }
                    // The source bitmaps are recycled once composed; only the composed result is
                    // returned.
                    bitmap2.recycle();
                    bitmap1.recycle();
                } else {
                    Log.w(TAG, "getBitMap,bitmap2=null");
                    // If the second half fails to decode, the spread falls back to showing the
                    // first page alone.
                    ret_bitmap = bitmap1;
                }
            }
        }
        // 単ページ表示時
        else {
            ret_bitmap = bitmap1;
        }

        return ret_bitmap;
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
            // The resource file sits in the app's private files directory and is named from the
            // product ID.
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
            // file. A range past that gives null; for example, offset 900 with size 200 in a
            // 1000-byte file.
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

            // skip may move fewer bytes than asked, so one more skip covers the rest; if the two
            // together still fall short, the method returns null below.
            long skip_bytes = is.skip(offset);
            if (skip_bytes < offset) {
                skip_bytes += is.skip(offset - skip_bytes);
            }
            int read_bytes = (int) skip_bytes;
            Log.d(TAG, "read start:skip_bytes=" + skip_bytes + ":read_bytes=" + read_bytes);

            if (read_bytes == -1) {
                // 返却データ長が合わない(リソースファイルが壊れている可能性)
                return null;
            } else if (read_bytes != offset) {
                return null;
            }

            result = new byte[size];
            // A single read must fill the whole buffer; a short read yields null rather than a
            // partly filled array.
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
                    // The stream is closed on every path, including the early null returns after
                    // it was opened.
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * ページ表示処理
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // ViewPager passes the key from instantiateItem, which is the ImageViewTouch being shown.
        mCurrentView = (View) object;
    }

    /**
     * 現在表示されているインスタンス取得
     * 
     * @return
     */
    public View getCurrentView() {
        return mCurrentView;
    }

}

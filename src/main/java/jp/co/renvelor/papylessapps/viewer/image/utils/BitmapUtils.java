/*
 * Scales a bitmap down so that it fits inside a width-by-height box while keeping its aspect
 * ratio, and can also rotate it. The three-argument form just calls the four-argument form with no
 * rotation. A bitmap that already fits and needs no rotation is returned as the same object, not a
 * copy.
 */
package jp.co.renvelor.papylessapps.viewer.image.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap Utils
 */

public class BitmapUtils {

    /**
     * Bitmapのリサイズ
     *
     *   引数をもとにBitmapをリサイズします。
     *   ImageViewでBitmapを使う際は、拡大縮小ができない為、大きすぎると拡大縮小できず、
     *   小さすぎるとディスプレイの大きさに対して大きく表示されないため、あらかじめBitmapをリサイズする
     *
     * @param bitmap 元データ
     * @param width  画面の横
     * @param height 画面の縦
     * @return Bitmap リサイズ後のデータ
     * @throws OutOfMemoryError メモリーエラー発生
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) throws OutOfMemoryError{
        return resizeBitmap(bitmap, width, height, 0);
    }

    /**
     * Bitmapのリサイズ
     *
     *   引数をもとにBitmapをリサイズします。
     *   ImageViewでBitmapを使う際は、拡大縮小ができない為、大きすぎると拡大縮小できず、
     *   小さすぎるとディスプレイの大きさに対して大きく表示されないため、あらかじめBitmapをリサイズする
     *
     * @param bitmap 元データ
     * @param width  画面の横
     * @param height 画面の縦
     * @param rotate 回転角度
     * @return Bitmap リサイズ後のデータ
     * @throws OutOfMemoryError メモリーエラー発生
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height, int rotate) throws OutOfMemoryError {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        Bitmap retBitmap = bitmap;
        boolean resized = false;
        // At 90 or 270 degrees the output is turned on its side, so the box is swapped before
        // fitting; a 1080x1920 box becomes 1920x1080.
        if(rotate == 90 || rotate == 270) {
            int work = height;
            height = width;
            width = work;
        }
        if(bitmapWidth > width || bitmapHeight > height) {
            // The smaller ratio wins so that both sides fit. A 2000x1000 source in a 1000x1000 box
            // gives 0.5 against 1.0, so the width becomes 1000 and the height 500; the int cast
            // truncates.
            if(width/(float)bitmapWidth < height/(float)bitmapHeight) {
                bitmapHeight = (int)(bitmapHeight * (width/(float)bitmapWidth));
                bitmapWidth = width;
                resized = true;
            }
            else {
                bitmapWidth = (int)(bitmapWidth * (height/(float)bitmapHeight));
                bitmapHeight = height;
                resized = true;
            }
        }
        // If the image was neither shrunk nor rotated, nothing is created and the input bitmap
        // itself is returned.
        if(resized || rotate != 0) {
            if(rotate == 0 && resized) {
                retBitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);
            }
            else {
                Matrix matrix = new Matrix();
                if(resized) {
                    // The scale factors are taken back from the target size. postRotate then
                    // applies the rotation after the scaling, and createBitmap draws the result
                    // into a new bitmap.
                    matrix.postScale(bitmapWidth / (float)bitmap.getWidth(), bitmapHeight / (float)bitmap.getHeight());
                }
                if(rotate != 0) {
                    matrix.postRotate(rotate);
                }
                retBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        return retBitmap;
    }
}

/*
 * Supplies page data by text position, as images in byte arrays, text and title. It also gives
 * headline text, audio and video file preparation from a parameter string, and hit rectangles.
 */
package jp.co.dalvozo.mcbook.interfaces;

import android.graphics.Rect;

public interface PageContent
{
    public static final class PageData 
    {
        public byte[][] images = null;
        public String text = null; //テキストデータ
        public String title = null; //タイトルデータ
    }
    
    PageData getPageData(int textPos); //単一ページのデータを取得

    String getHeadlineText(int textNo, int position);
    String prepareAudioFile(String param);
    String getAudioFilePath(String param);
    String prepareVideoFile(String param);

    Rect[] getHitRects(Rect rect);
}

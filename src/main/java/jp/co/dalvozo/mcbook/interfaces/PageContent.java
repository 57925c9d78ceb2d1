package jp.co.dalvozo.mcbook.interfaces;

import android.graphics.Rect;

public interface PageContent
{
    public static final class PageData 
    {
        /**
         * All fields start as null, so each one must be checked before use.
         */
        public byte[][] images = null;
        public String text = null; //テキストデータ
        public String title = null; //タイトルデータ
    }
    
    PageData getPageData(int textPos); //単一ページのデータを取得

    /**
     * Takes a text number and a position within that text.
     */
    String getPageText(int textNo, int position);
    String getPageName(String param);
    String getPagePath(String param);
    String getChapterTitle(String param);

    Rect[] getHitRects(Rect rect);
}

package jp.co.dalvozo.mcbook.interfaces;

import java.util.ArrayList;

import jp.co.dalvozo.mcbook.sheet.SheetPage;

public interface TextSource
{
    public abstract void setText(String text); 
    public abstract void clearText();
    public abstract boolean hasText();
    public abstract boolean isEmpty();
    
    /**
     * All positions here are text positions within the current text.
     */
    public abstract int getDisplayTextPosition();
    public abstract int getTextPositionHead();
    public abstract int getTextPositionTail();
    public abstract int getLastTextPosition();
    
    public abstract boolean hasImages();
    /**
     * Returns the sheet images as SheetPage objects.
     */
    public abstract ArrayList<SheetPage> getSheetImages();
}

/*
 * Text navigation contract: page turns returning a boolean, jumps to a link label, redraw, spread
 * mode, text positions for display, head, tail and last, and the sheet page images.
 */
package jp.co.dalvozo.mcbook.interfaces;

import java.util.ArrayList;

import jp.co.dalvozo.mcbook.sheet.SheetPage;

public interface TextSource
{
    public abstract void jumpToLinkLabel(String label); 
    public abstract void redrawCurrentPage();
    public abstract boolean isSpread();
    public abstract boolean turnToPreviousPage();
    
    public abstract int getDisplayTextPosition();
    public abstract int getTextPositionHead();
    public abstract int getTextPositionTail();
    public abstract int getLastTextPosition();
    
    public abstract boolean turnToNextPage();
    public abstract ArrayList<SheetPage> getSheetImages();
}

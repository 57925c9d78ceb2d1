package jp.co.dalvozo.mcbook.interfaces;

import android.view.ContextThemeWrapper;
import android.view.View;

import jp.co.dalvozo.mcbook.data.NoteTable;
import jp.co.dalvozo.mcbook.sheet.SheetParams;
import jp.co.dalvozo.mcbook.sheet.SheetUserDataOverlay;
import jp.co.dalvozo.mcbook.sheet.SheetView;
import jp.co.dalvozo.mcbook.MeclDocumentManager;

public interface SheetController
{
    /**
     * Supplies the host view, themed context and sheet parameters, and builds the overlay and
     * document manager a sheet needs.
     */
    public abstract static interface SheetFactory
    {
        public abstract View getHostView();
        public abstract ContextThemeWrapper getThemedContext();
        public abstract SheetParams getSheetParams();
        public abstract SheetView getSheetViewFromHost();

        public abstract SheetUserDataOverlay createOverlay(MeclDocumentManager meclManager, NoteTable.NoteEntry noteEntry);
        /**
         * Builds a document manager for a page width, a page height and a note entry.
         */
        public abstract MeclDocumentManager createDocumentManager(int pageWidth, int pageHeight, NoteTable.NoteEntry noteEntry);

        /**
         * attachController and detachController bind and release the controller that uses this
         * factory.
         */
        public abstract void attachController(SheetController controller);
        public abstract void detachController();
    }
    
    public abstract void dismiss();
    public abstract void turnToPreviousPage();
    public abstract boolean isWindowShown();

    public abstract SheetView getSheetView();

    public abstract void setSearching(boolean isSearching);
    public abstract void turnToNextPage();
    public abstract void releaseDocument();
    /**
     * Selects a note by text number, text position and note entry.
     */
    public abstract void show(int textNo, int textPos, NoteTable.NoteEntry noteEntry);

    public abstract void refreshSheet();
    public abstract void clearSheetSelection();
}

package jp.co.dalvozo.mcbook.interfaces;

import java.util.List;

import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.preferences.Highlight;
import jp.co.dalvozo.mcbook.preferences.Note;

public interface PreferenceStore {
    //bookmark
    public abstract List<Bookmark> getBookmarks();
    public abstract void addBookmark(int textNo, int position);
    public abstract void removeBookmark(int bookmarkId);

    //note
    public abstract List<Note> getNotes();
    public abstract void addNote(int textNo, String text, String label);
    public abstract void setNoteText(int noteId, String text);
    /**
     * Looks up note text by text number and hexNo.
     */
    public abstract String getNoteText(int textNo, int hexNo);
    public abstract void removeNote(int noteId);

    //highlight
    public abstract List<Highlight> getHighlights();
    /**
     * The range is given as start and length, with the color as a string.
     */
    public abstract void addHighlight(int start, int len, String color, String label, String text);
    /**
     * Here the color is an int, together with a CID.
     */
    public abstract void setHighlightColor(int highlightId, int color, int cid);
    public abstract void removeHighlight(int highlightId);

    //common
    public abstract void selectItem(int textPositionHead);
}

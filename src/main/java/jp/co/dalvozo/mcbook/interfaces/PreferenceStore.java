package jp.co.dalvozo.mcbook.interfaces;

import java.util.List;

import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.preferences.Highlight;
import jp.co.dalvozo.mcbook.preferences.Note;

public interface PreferenceStore {
    public abstract List<Bookmark> getBookmarks();
    public abstract void setHighlightColor(int highlightIndex, int color);
    public abstract void addBookmark(int position);

    public abstract List<Note> getNotes();
    public abstract void updateNote(int index, String label, String comment);
    public abstract void setBookmarkLabel(int index, String label);
    /**
     * The book's text between two character positions.
     */
    public abstract String getNoteText(int headCharPos, int tailCharPos);
    public abstract void removeHighlight(int index);

    public abstract List<Highlight> getHighlights();
    /**
     * The range is given as start and end positions, with the label, the text and the comment.
     */
    public abstract void addNote(int start, int end, String label, String text, String comment);
    /**
     * Here the color is an int, the range as start and end positions.
     */
    public abstract void addHighlight(int start, int end, int color);
    public abstract void removeBookmark(int index);

    public abstract void removeNote(int index);
}

package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.mcbook.config.ConfigValue;
import jp.co.dalvozo.mcbook.interfaces.PreferenceStore;
import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.preferences.Highlight;
import jp.co.dalvozo.mcbook.preferences.Note;
import jp.co.dalvozo.mcbook.provider.BookmarkStore;
import jp.co.dalvozo.mcbook.provider.MarkersTable;
import jp.co.dalvozo.mcbook.provider.MemoTable;
import jp.co.dalvozo.mcbook.sheet.SheetParams;
import jp.co.dalvozo.mcbook.sheet.SheetView;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.FloatWindowView;
import jp.co.dalvozo.mcbook.widget.IndexListView;
import jp.co.dalvozo.mcbook.widget.MenuView;

/**
 * Reader screen. It keeps the open book's session, its view and config widgets, and the user's
 * bookmarks, highlights and notes, and it handles page updates, pre-draw callbacks and menu slider
 * events.
 */
public class MainActivity extends Activity implements SheetView.PageUpdatedListener, SheetView.PreDrawListener, MenuView.SliderEventListener {

    long startTimeMillis;
    String contentId = null;
    BookSession bookData = null;
    AssetManager assetManager = null;
    private String userId = null;

    ContextThemeWrapper themeContext = null;
    ContextThemeWrapper dialogContext = null;

    SheetView sheetView = null;

    private ConfigView configView = null;
    private FontManager fontDownloadHelper = null;
    ArrayList<Bookmark> bookmarks = null;
    private ArrayList<Highlight> highlights = null;
    ArrayList<Note> memos = null;

    /**
     * A click jumps to the chosen index entry and then closes the index dialog. A long click shows
     * the entry without leaving the dialog.
     */
    final IndexListView.OnItemListener indexItemListener = new IndexListView.OnItemListener() {
        @Override
        public final void onItemClick(int index) {
            MainActivity.this.gotoPage(index, -1, true);
            MainActivity.this.indexDialog.dismiss();
        }

        @Override
        public final void onItemLongClick(int index) {
            MainActivity.this.showIndexItem(index);
        }
    };

    /**
     * Routes result callbacks for one tag. Callbacks are dropped once the activity is finishing. A
     * tag that differs from the expected one navigates to -1 instead. The tag passed in must be
     * non-null, because equals is called on it.
     */
    final class TaggedResultListener implements ResultListener {
        private final Object expectedTag;

        public TaggedResultListener(Object expectedTag) {
            this.expectedTag = expectedTag;
        }

        @Override
        public final void onIndexReady(int result, Object tag) {
            if (MainActivity.this.isFinishing()) {
                return;
            }
            if (tag.equals(this.expectedTag)) {
                MainActivity.reportResult(MainActivity.this, result);
            } else {
                MainActivity.this.navigateTo(-1);
            }
        }

        @Override
        public final void onDismiss(Object tag) {
            if (MainActivity.this.isFinishing()) {
                return;
            }
            if (tag.equals(this.expectedTag)) {
                MainActivity.dismissDialog(MainActivity.this);
            } else {
                MainActivity.this.navigateTo(-1);
            }
        }

        @Override
        public final void onCodeResult(int result, Object tag) {
            if (MainActivity.this.isFinishing()) {
                return;
            }
            if (tag.equals(this.expectedTag)) {
                MainActivity.this.navigateTo(result);
            } else {
                MainActivity.this.navigateTo(-1);
            }
        }
    }

    /**
     * Annotation store backed by the in-memory lists. Every mutator follows the same order: update
     * the list, persist the change, notify listeners, show a toast, then apply the user data. The
     * apply code is 0 for an add, 2 for a change and 1 for a removal. If a list is null, or an
     * index is out of range, the call does nothing and gives no message.
     */
    final PreferenceStore userdataListener = new PreferenceStore() {
        @Override
        public final List<Bookmark> getBookmarks() {
            // Returns the live list rather than a copy, so callers see later changes and can
            // mutate it.
            return MainActivity.this.bookmarks;
        }

        @Override
        public final void addBookmark(int pos) {
            if (MainActivity.this.bookmarks != null) {
                // Only one bookmark may exist per position. A duplicate is rejected with a toast
                // naming the existing bookmark's label, and nothing is saved.
                for (Bookmark b : MainActivity.this.bookmarks) {
                    if (pos == b.position) {
                        MainActivity.showToastMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_bookmark_resist_duplicate, new Object[]{b.label}));
                        return;
                    }
                }
                Bookmark bookmark = new Bookmark(pos, MainActivity.this.formatBookmarkDate());
                MainActivity.this.bookmarks.add(bookmark);
                BookmarkStore.saveAnnotation(MainActivity.this, MainActivity.this.contentId, MainActivity.this.userId, bookmark, true);
                MainActivity.notifyDataChanged(MainActivity.this);
                MainActivity.showToastMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_bookmark_resist_completed));
                MCBookUserdataContainer userdata = MainActivity.createUserdata(MainActivity.this, bookmark);
                MainActivity.this.applyUserdata(0, userdata);
            }
        }

        @Override
        public final void setHighlightColor(int highlightIndex, int color) {
            if (MainActivity.this.highlights != null && highlightIndex >= 0 && highlightIndex < MainActivity.this.highlights.size()) {
                Highlight highlight = (Highlight) MainActivity.this.highlights.get(highlightIndex);
                // The highlight is changed in place, so every holder of the list sees the new
                // color before it is stored.
                highlight.color = color;
                MarkersTable.updateMarker(MainActivity.this, MainActivity.this.contentId, MainActivity.this.userId, highlight);
                MainActivity.notifyDataChanged(MainActivity.this);
                MainActivity.showToastMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_change_marker_color));
                MCBookUserdataContainer userdata = MainActivity.createUserdata(MainActivity.this, highlight);
                MainActivity.this.applyUserdata(2, userdata);
            }
        }

        @Override
        public final void addHighlight(int start, int end, int option) {
            if (MainActivity.this.highlights != null) {
                // The highlighted text is captured once, when the highlight is created. It is not
                // refreshed if the mapping changes later.
                Highlight h = new Highlight(start, end, option, MainActivity.this.bookData.mapper.getText(start, end, -1));
                MainActivity.this.highlights.add(h);
                MarkersTable.saveMarker(MainActivity.this, MainActivity.this.contentId, MainActivity.this.userId, h, true);
                MainActivity.notifyDataChanged(MainActivity.this);
                MainActivity.showToastMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_regist_marker_completed));
                MCBookUserdataContainer userdata = MainActivity.createUserdata(MainActivity.this, h);
                MainActivity.this.applyUserdata(0, userdata);
            }
        }

        @Override
        public final void addNote(int start, int end, String label, String text, String comment) {
            if (MainActivity.this.memos != null) {
                Note n = new Note(start, end, label, text, comment);
                MainActivity.this.memos.add(n);
                // New notes are stored through saveWithDate. Edits in updateNote go through save.
                MemoTable.saveWithDate(MainActivity.this, MainActivity.this.contentId, MainActivity.this.userId, n, true);
                MainActivity.notifyDataChanged(MainActivity.this);
                MainActivity.showToastMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_regist_memo_completed));
                MCBookUserdataContainer userdata = MainActivity.createUserdata(MainActivity.this, n);
                MainActivity.this.applyUserdata(0, userdata);
            }
        }

        @Override
        public final void setBookmarkLabel(int index, String label) {
            if (MainActivity.this.bookmarks != null && index >= 0 && index < MainActivity.this.bookmarks.size()) {
                Bookmark bm = (Bookmark) MainActivity.this.bookmarks.get(index);
                bm.label = label;
                BookmarkStore.saveAnnotation(MainActivity.this, MainActivity.this.contentId, MainActivity.this.userId, bm, true);
                MainActivity.notifyDataChanged(MainActivity.this);
                MainActivity.showToastMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_bookmark_change));
                MCBookUserdataContainer userdata = MainActivity.createUserdata(MainActivity.this, bm);
                MainActivity.this.applyUserdata(2, userdata);
            }
        }

        @Override
        public final void updateNote(int pos, String text, String comment) {
            if (MainActivity.this.memos != null && pos >= 0 && pos < MainActivity.this.memos.size()) {
                Note n = (Note) MainActivity.this.memos.get(pos);
                n.text = text;
                n.comment = comment;
                MemoTable.save(MainActivity.this, MainActivity.this.contentId, MainActivity.this.userId, n);
                MainActivity.notifyDataChanged(MainActivity.this);
                MainActivity.showToastMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_change_memo));
                MCBookUserdataContainer userdata = MainActivity.createUserdata(MainActivity.this, n);
                MainActivity.this.applyUserdata(2, userdata);
            }
        }

        @Override
        public final String getText(int headCharPos, int tailCharPos) {
            return MainActivity.this.bookData.mapper.getText(headCharPos, tailCharPos, -1);
        }

        @Override
        public final List<Highlight> getHighlights() {
            return MainActivity.this.highlights;
        }

        @Override
        public final void removeBookmark(int index) {
            if (MainActivity.this.bookmarks != null && index >= 0 && index < MainActivity.this.bookmarks.size()) {
                // The item is read before removal so that it can still be deleted from storage and
                // reported afterwards.
                Bookmark bookmark = (Bookmark) MainActivity.this.bookmarks.get(index);
                MainActivity.this.bookmarks.remove(index);
                BookmarkStore.deleteAnnotation(MainActivity.this, MainActivity.this.contentId, MainActivity.this.userId, bookmark);
                MainActivity.notifyDataChanged(MainActivity.this);
                MainActivity.showToastMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_remove_bookmark_completed));
                MCBookUserdataContainer userdata = MainActivity.createUserdata(MainActivity.this, bookmark);
                MainActivity.this.applyUserdata(1, userdata);
            }
        }

        @Override
        public final List<Note> getNotes() {
            return MainActivity.this.memos;
        }

        @Override
        public final void removeHighlight(int pos) {
            if (MainActivity.this.highlights != null && pos >= 0 && pos < MainActivity.this.highlights.size()) {
                Highlight highlight = (Highlight) MainActivity.this.highlights.get(pos);
                MainActivity.this.highlights.remove(pos);
                MarkersTable.deleteMarker(MainActivity.this, MainActivity.this.contentId, MainActivity.this.userId, highlight);
                MainActivity.notifyDataChanged(MainActivity.this);
                MainActivity.showToastMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_remove_marker_completed));
                MCBookUserdataContainer userdata = MainActivity.createUserdata(MainActivity.this, highlight);
                MainActivity.this.applyUserdata(1, userdata);
            }
        }

        @Override
        public final void removeNote(int pos) {
            if (MainActivity.this.memos != null && pos >= 0 && pos < MainActivity.this.memos.size()) {
                Note memo = (Note) MainActivity.this.memos.get(pos);
                MainActivity.this.memos.remove(pos);
                MemoTable.delete(MainActivity.this, MainActivity.this.contentId, MainActivity.this.userId, memo);
                MainActivity.notifyDataChanged(MainActivity.this);
                MainActivity.showToastMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_remove_memo_completed));
                MCBookUserdataContainer userdata = MainActivity.createUserdata(MainActivity.this, memo);
                MainActivity.this.applyUserdata(1, userdata);
            }
        }
    };
    private ImageView coverView = null;
    private View overlayView = null;

    FloatWindowView floatWindow = null;

    private final ConfigView.OnDownloadFontListener configListener = new ConfigView.OnDownloadFontListener() {

        // Shows a notice and closes the font menu when a helper exists. No list or view state is
        // changed here.
        @Override
        public final void onDeleteRequested() {
            if (MainActivity.this.fontDownloadHelper != null) {
                MainActivity.showToastMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_toast_download_font_on_delete));
                FontManager fontManager = MainActivity.this.fontDownloadHelper;
                MainActivity.this.hideFontDownloadMenu();
            }
        }

        @Override
        public final void onDownloadRequested(int fontResId) {
            if (MainActivity.this.fontDownloadHelper == null) {
                return;
            }
            final FontManager.FontEntry entry = MainActivity.this.fontDownloadHelper.findFont(fontResId);
            final FontManager fontManager = MainActivity.this.fontDownloadHelper;
            FontManager.FontEntry current = fontManager.findFont(fontResId);
            FontManager.FontEntry entry2;
            // Look up the regular/bold counterpart of the requested font
            if (current.flags != 0 && current.flags != 1) {
                if (FontManager.boldToRegularIds == null) {
                    (FontManager.boldToRegularIds = new SparseIntArray()).put(3, 2);
                    FontManager.boldToRegularIds.put(7, 6);
                    FontManager.boldToRegularIds.put(8, 7);
                }
                // SparseIntArray.get returns 0 for a missing key, and that int is autoboxed, so
                // pairId is never null here. An unmapped id looks up font 0 first. The offset
                // fallback below runs only when that lookup finds nothing.
                Integer pairId = FontManager.boldToRegularIds.get(fontResId);
                if (pairId != null) {
                    entry2 = fontManager.findFont(pairId.intValue());
                } else {
                    entry2 = null;
                }
                if (entry2 == null) {
                    // Fallback pairing assumes a bold id is its regular id plus 50. For example,
                    // 53 pairs with 3.
                    entry2 = fontManager.findFont(fontResId - 50);
                }
            } else {
                if (FontManager.regularToBoldIds == null) {
                    (FontManager.regularToBoldIds = new SparseIntArray()).put(2, 3);
                    FontManager.regularToBoldIds.put(6, 7);
                    FontManager.regularToBoldIds.put(7, 8);
                }
                Integer pairId = FontManager.regularToBoldIds.get(fontResId);
                if (pairId != null) {
                    entry2 = fontManager.findFont(pairId.intValue());
                } else {
                    entry2 = null;
                }
                if (entry2 == null) {
                    entry2 = fontManager.findFont(fontResId + 50);
                }
            }
            // When the counterpart is not yet downloaded (state 0), a dialog offers to fetch it as
            // well. When the counterpart is already present and is a regular face, a toast is
            // shown instead. In both cases the requested font's download at the end of this method
            // starts without waiting for the dialog answer.
            if (entry2 != null) {
                if (entry2.state == 0) {
                    final FontManager.FontEntry pairEntry = entry2;
                    // The two dialog branches differ only in message text and in whether an
                    // outside touch dismisses the dialog. Choosing "no" only closes the dialog.
                    if (pairEntry.flags != 0 && pairEntry.flags != 1) {
                        new AlertDialog.Builder(MainActivity.this.dialogContext)
                        .setTitle(entry.name)
                        .setMessage(MainActivity.this.getString(R.string.mor_alert_download_font_start_confirm_no_pair_bold_font_format, new Object[]{pairEntry.name, pairEntry.name}))
                        .setPositiveButton(R.string.mor_button_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                MainActivity.startDownload(MainActivity.this, pairEntry);
                            }
                        })
                        .setNegativeButton(R.string.mor_button_no, null)
                        .create().show();
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this.dialogContext);
                        builder.setTitle(entry.name);
                        builder.setMessage(MainActivity.this.getString(R.string.mor_alert_download_font_start_confirm_no_pair_non_bold_font_format, new Object[]{pairEntry.name, pairEntry.name}));
                        final FontManager.FontEntry pairEntry2 = entry2;
                        builder.setPositiveButton(R.string.mor_button_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                MainActivity.startDownload(MainActivity.this, pairEntry2);
                            }
                        });
                        builder.setNegativeButton(R.string.mor_button_no, null);
                        AlertDialog create = builder.create();
                        create.setCanceledOnTouchOutside(false);
                        create.show();
                    }
                } else if (entry2.flags == 0 || entry2.flags == 1) {
                    Toast.makeText(MainActivity.this.themeContext, MainActivity.this.getString(R.string.mor_alert_download_font_start_confirm_bold_font_format, new Object[]{entry2.name}), Toast.LENGTH_LONG).show();
                }
            }
            // Runs whatever the pair lookup finds, so the requested font is always downloaded.
            MainActivity.startDownload(MainActivity.this, entry);
        }

        @Override
        public final void onDeleteCanceled() {
            if (MainActivity.this.fontDownloadHelper != null) {
                FontManager fontManager = MainActivity.this.fontDownloadHelper;
                MainActivity.this.hideFontDownloadMenu();
            }
        }

        @Override
        public final void onDownloadCanceled(int fontResId) {
            FontManager.FontEntry entry = MainActivity.this.fontDownloadHelper.findFont(fontResId);
            if (entry != null) {
                // cancel(false) does not interrupt a task that is already running. Both the
                // archive task and the font task are cancelled, and the byte count is reset to 0
                // so progress starts over on the next attempt.
                if (entry.archiveTask != null) {
                    entry.archiveTask.cancel(false);
                }
                if (entry.fontTask != null) {
                    entry.fontTask.cancel(false);
                }
                entry.totalBytes = 0;
            }
        }
    };

    private final FontManager.Listener fontDownloadListener = new FontManager.Listener() {
        // Status 0 means success. Device font info, the config view's font lists and the sheet are
        // all refreshed so the new font can be chosen and drawn. Status 2 is silent. Status 5
        // means no storage, 6 and 7 mean a network error, and 8 means a checksum mismatch. Any
        // other status is shown with its number. The font menu is hidden after every status.
        @Override
        public final void onFinish(FontManager.FontEntry entry, int status) {
            switch (status) {
                case 0:
                    MainActivity.this.bookData.mapper.getDeviceFontProvider().updateFontInfo();
                    if (MainActivity.this.configView != null) {
                        ConfigView view = MainActivity.this.configView;
                        view.primaryFonts = view.collectPrimaryFonts();
                        view.secondaryFonts = view.collectSecondaryFonts();
                        view.refreshFontViews();
                    }
                    MainActivity.this.sheetView.requestPendingUpdate();
                    Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.mor_toast_download_font_done_format, new Object[]{entry.name}), Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    break;
                case 5:
                    MainActivity.showErrorMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_alert_no_storage));
                    break;
                case 6:
                case 7:
                    MainActivity.showErrorMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_alert_error_invalid_network));
                    break;
                case 8:
                    MainActivity.showErrorMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_alert_error_md5));
                    break;
                default:
                    MainActivity.showErrorMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_alert_error_unknown_format, new Object[]{Integer.valueOf(status)}));
                    break;
            }
            MainActivity.this.hideFontDownloadMenu();
        }

        @Override
        public final void onProgressUpdate(FontManager.FontEntry font, boolean isFontDownload, int downloadedMB) {
            MainActivity.this.applyFontSetting(font, isFontDownload, downloadedMB);
        }
    };

    /**
     * Config adapters map settings widgets onto the sheet parameters. Setters apply the new
     * parameters to the view at once. When there is no sheet view yet, the value is dropped rather
     * than stored. Getters other than pageTurnConfig read bookData without a null check, so they
     * need a loaded book.
     */
    private final ConfigValue<Boolean> sheetFlagConfig = new ConfigValue<Boolean>() {
        @Override
        public final Boolean getValue() {
            return Boolean.valueOf(MainActivity.this.bookData.sheet.nega);
        }

        @Override
        public final void setValue(Boolean value) {
            if (MainActivity.this.sheetView != null) {
                SheetParams sheet = MainActivity.this.bookData.sheet;
                sheet.nega = value.booleanValue();
                MainActivity.this.sheetView.updateParams(sheet);
            }
        }
    };
    private final ConfigValue<Boolean> pageTurnConfig = new ConfigValue<Boolean>() {
        @Override
        public final Boolean getValue() {
            // Reports false when no book is loaded. The stored flag is the inverse of the setting.
            return Boolean.valueOf(MainActivity.this.bookData != null ? !MainActivity.this.bookData.options.disabled : false);
        }

        @Override
        public final void setValue(Boolean value) {
            if (MainActivity.this.bookData != null) {
                MainActivity.this.bookData.options.disabled = !value.booleanValue();
            }
            // Audio is stopped on every change, even when no book is loaded.
            MainActivity.this.stopAudio();
        }
    };
    final ConfigValue<Integer> sheetModeConfig = new ConfigValue<Integer>() {
        @Override
        public final Integer getValue() {
            return Integer.valueOf(MainActivity.this.bookData.sheet.direction);
        }

        @Override
        public final void setValue(Integer value) {
            if (MainActivity.this.sheetView != null) {
                SheetParams sheet = MainActivity.this.bookData.sheet;
                sheet.direction = value.intValue();
                MainActivity.this.sheetView.updateParams(sheet);
            }
        }
    };
    private final ConfigValue<Boolean> sheetOptionConfig = new ConfigValue<Boolean>() {
        @Override
        public final Boolean getValue() {
            return Boolean.valueOf(MainActivity.this.bookData.sheet.disableMihiraki != 0);
        }

        @Override
        public final void setValue(Boolean value) {
            if (MainActivity.this.sheetView != null) {
                SheetParams sheet = MainActivity.this.bookData.sheet;
                // Boolean settings are stored as 1 or 0 in the sheet parameters.
                sheet.disableMihiraki = value.booleanValue() ? 1 : 0;
                MainActivity.this.sheetView.updateParams(sheet);
            }
        }
    };
    private final ConfigValue<Boolean> sheetOption2Config = new ConfigValue<Boolean>() {
        @Override
        public final Boolean getValue() {
            return Boolean.valueOf(MainActivity.this.bookData.sheet.autoColumn != 0);
        }

        @Override
        public final void setValue(Boolean value) {
            if (MainActivity.this.sheetView != null) {
                SheetParams sheet = MainActivity.this.bookData.sheet;
                sheet.autoColumn = value.booleanValue() ? 1 : 0;
                MainActivity.this.sheetView.updateParams(sheet);
            }
        }
    };
    private final ConfigValue<Boolean> sheetOption3Config = new ConfigValue<Boolean>() {
        @Override
        public final Boolean getValue() {
            return Boolean.valueOf(MainActivity.this.bookData.sheet.ruby != 0);
        }

        @Override
        public final void setValue(Boolean value) {
            if (MainActivity.this.sheetView != null) {
                SheetParams sheet = MainActivity.this.bookData.sheet;
                sheet.ruby = value.booleanValue() ? 1 : 0;
                MainActivity.this.sheetView.updateParams(sheet);
            }
        }
    };
    private final ConfigValue<Integer> sheetColorConfig = new ConfigValue<Integer>() {
        @Override
        public final Integer getValue() {
            return Integer.valueOf(MainActivity.this.bookData.sheet.kanjiFont);
        }

        @Override
        public final void setValue(Integer value) {
            if (MainActivity.this.sheetView != null) {
                SheetParams sheet = MainActivity.this.bookData.sheet;
                // Kanji and roman fonts are always set together. The getter reads back only the
                // kanji font.
                sheet.kanjiFont = value.intValue();
                sheet.romanFont = value.intValue();
                MainActivity.this.sheetView.updateParams(sheet);
            }
        }
    };
    private final ConfigValue<Integer> sheetTintConfig = new ConfigValue<Integer>() {
        @Override
        public final Integer getValue() {
            return Integer.valueOf(MainActivity.this.bookData.sheet.kanaFont);
        }

        @Override
        public final void setValue(Integer value) {
            if (MainActivity.this.sheetView != null) {
                SheetParams sheet = MainActivity.this.bookData.sheet;
                sheet.kanaFont = value.intValue();
                MainActivity.this.sheetView.updateParams(sheet);
            }
        }
    };
    private final ConfigValue<Integer> sheetSizeConfig = new ConfigValue<Integer>() {
        @Override
        public final Integer getValue() {
            // Size is stored at ten times the value the widget shows, and integer division
            // truncates. For example, 120 reads as 12, and 125 also reads as 12. Writing 12 stores
            // 120.
            return Integer.valueOf(MainActivity.this.bookData.sheet.charactorSize / 10);
        }

        @Override
        public final void setValue(Integer value) {
            if (MainActivity.this.sheetView != null) {
                SheetParams sheet = MainActivity.this.bookData.sheet;
                sheet.setCharactorSize(value.intValue() * 10);
                MainActivity.this.sheetView.updateParams(sheet);
            }
        }
    };
    private final ConfigValue<Integer> sheetSpacingConfig = new ConfigValue<Integer>() {
        @Override
        public final Integer getValue() {
            return Integer.valueOf(MainActivity.this.bookData.sheet.lineFeed);
        }

        @Override
        public final void setValue(Integer value) {
            if (MainActivity.this.sheetView != null) {
                SheetParams sheet = MainActivity.this.bookData.sheet;
                // Goes through the setter rather than the field, unlike most options here, so the
                // sheet can apply its own handling of the value.
                sheet.setLineFeed(value.intValue());
                MainActivity.this.sheetView.updateParams(sheet);
            }
        }
    };
}

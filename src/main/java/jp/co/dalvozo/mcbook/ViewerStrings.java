package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.content.pm.PackageManager;

import jp.co.dalvozo.mcbook.data.LabelTable;
import jp.co.dalvozo.mcbook.data.NoteTable;
import jp.co.dalvozo.mcbook.data.SyncTable;
import jp.co.dalvozo.mcbook.data.TextRangeTable;
import jp.co.dalvozo.mecl.ViewerInfo;

/**
 * Static helpers that build display strings for the viewer.
 */
public final class ViewerStrings {
    /**
     * Caption order: the note title at startPosition, else the last label at or before endPosition,
     * else empty. The audio-sync prefix is added when a context is given and the sync table has
     * sound at (startPosition, endPosition).
     */
    public static String getAudioSyncCaption(Context context, LabelTable labelTable, NoteTable noteTable, SyncTable syncTable, int startPosition, int endPosition) {
        String title;
        int labelCount;
        int hasSound = syncTable != null && syncTable.hasSoundAt(startPosition, endPosition) ? 1 : 0;
        String noteTitle = null;
        if (noteTable != null) {
            NoteTable.NoteEntry note = noteTable.findByPointer(startPosition);
            if (note != null) {
                noteTitle = note.title;
            }
        }
        title = noteTitle;
        if (title == null && labelTable != null) {
            LabelTable.LabelEntry[] labelEntryArr = labelTable.items;
            if (labelEntryArr != null) {
                labelCount = labelEntryArr.length;
                // Last label starting at or before the text position.
                int lastIndex = -1;
                int index = 0;
                // The loop stops at the first label past endPosition, so labels must be sorted by
                // textPos. For positions 0, 100 and 250 with endPosition = 120, index 1 is chosen.
                while (index < labelCount && labelEntryArr[index].textPos <= endPosition) {
                    lastIndex = index;
                    index++;
                }
                if (lastIndex >= 0) {
                    title = labelEntryArr[lastIndex].label;
                }
            }
        }
        if (title == null) {
            title = "";
        }
        if (!(context == null || hasSound == 0)) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(context.getString(R.string.mor_common_audiosync_prefix));
            stringBuilder.append(title);
            title = stringBuilder.toString();
        }
        return title;
    }

    /**
     * Returns null when mimetypeFound is true or no viewer info is available.
     */
    public static String getMccVersion(MeclDocumentManager meclDocumentManager, boolean mimetypeFound) {
        if (mimetypeFound || meclDocumentManager == null) {
            return null;
        }
        ViewerInfo viewerInfo = meclDocumentManager.getViewerInfo();
        return viewerInfo != null ? viewerInfo.getMccVersion() : null;
    }

    public static String getPageText(MeclDocumentManager meclDocumentManager, TextRangeTable textRangeTable, NoteTable noteTable, int position, int endPosition, int maxLength) {
        int end = endPosition;
        // A negative end is derived from the ranges. At or after range 1's start it becomes the
        // note's endPointer, or stays negative if no note matches. Before that it becomes range
        // 0's end. With fewer than two ranges it stays unchanged.
        if (end < 0 && textRangeTable != null) {
            TextRangeTable.TextRange[] textRangeArr = textRangeTable.items;
            if (!(textRangeArr == null || textRangeArr.length <= 1)) {
                TextRangeTable.TextRange mainRange = textRangeArr[0];
                if (position >= textRangeArr[1].startTextPointer) {
                    if (noteTable != null) {
                        NoteTable.NoteEntry note = noteTable.findByPointer(position);
                        if (note != null) {
                            end = note.endPointer;
                        }
                    }
                } else {
                    end = mainRange.endTextPointer;
                }
            }
        }
        // meclDocumentManager must not be null.
        return meclDocumentManager.getTextByPosition(position, end, maxLength);
    }

    public static String getPositionText(Context context, TextRangeTable textRangeTable, int position, int contentSize) {
        TextRangeTable.TextRange[] textRangeArr = textRangeTable != null ? textRangeTable.items : null;
        if (textRangeArr == null || textRangeArr.length <= 1) {
            // With fewer than two ranges, the position is a percent of contentSize, not clamped.
            // For example, 250 of 1000 gives 25.0. A contentSize of 0 gives infinity or NaN.
            float percent = (((float) position) * 100.0f) / ((float) contentSize);
            return context.getString(R.string.mor_common_position_value_format, new Object[]{Float.valueOf(percent)});
        } else if (position < textRangeArr[1].startTextPointer || position > textRangeArr[1].endTextPointer) {
            // Outside range 1, the percent is measured within range 0 and clamped to 0–100. For a
            // range of 100–600 with position 350, the result is 50.0. Inside range 1, the note
            // title is shown.
            float percent = (((float) (position - textRangeArr[0].startTextPointer)) * 100.0f) / ((float) (textRangeArr[0].endTextPointer - textRangeArr[0].startTextPointer));
            if (percent < 0.0f) {
                percent = 0.0f;
            } else if (percent > 100.0f) {
                percent = 100.0f;
            }
            return context.getString(R.string.mor_common_position_value_format, new Object[]{Float.valueOf(percent)});
        } else {
            return context.getString(R.string.mor_note_title);
        }
    }

    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = null;
        try {
            // Returns null when the package is not found.
            versionName = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }
}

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
     * Caption order: the note title at pointer i, else the last label at or before i2, else empty.
     * The audio-sync prefix is added when a context is given and the sync table has sound at (i,
     * i2).
     */
    public static String getAudioSyncCaption(Context context, LabelTable labelTable, NoteTable noteTable, SyncTable syncTable, int i, int i2) {
        String title;
        int findAtPointer;
        int i3 = syncTable != null && syncTable.hasSoundAt(i, i2) ? 1 : 0;
        String str = null;
        if (noteTable != null) {
            NoteTable.NoteEntry findByPointer = noteTable.findByPointer(i);
            if (findByPointer != null) {
                str = findByPointer.title;
            }
        }
        title = str;
        if (title == null && labelTable != null) {
            LabelTable.LabelEntry[] labelEntryArr = labelTable.items;
            if (labelEntryArr != null) {
                findAtPointer = labelEntryArr.length;
                // Last label starting at or before the text position.
                int i4 = -1;
                int i5 = 0;
                // The loop stops at the first label past i2, so labels must be sorted by textPos.
                // For positions 0, 100 and 250 with i2 = 120, index 1 is chosen.
                while (i5 < findAtPointer && labelEntryArr[i5].textPos <= i2) {
                    i4 = i5;
                    i5++;
                }
                if (i4 >= 0) {
                    findAtPointer = i4;
                    title = labelEntryArr[findAtPointer].label;
                }
            }
        }
        if (title == null) {
            title = "";
        }
        if (!(context == null || i3 == 0)) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(context.getString(R.string.mor_common_audiosync_prefix));
            stringBuilder.append(title);
            title = stringBuilder.toString();
        }
        return title;
    }

    /**
     * Returns null when z is true or no viewer info is available.
     */
    public static String getMccVersion(MeclDocumentManager meclDocumentManager, boolean z) {
        if (z || meclDocumentManager == null) {
            return null;
        }
        ViewerInfo viewerInfo = meclDocumentManager.getViewerInfo();
        return viewerInfo != null ? viewerInfo.getMccVersion() : null;
    }

    public static String getPageText(MeclDocumentManager meclDocumentManager, TextRangeTable textRangeTable, NoteTable noteTable, int i, int i2, int i3) {
        int i4 = i2;
        // A negative end is derived from the ranges. At or after range 1's start it becomes the
        // note's endPointer, or stays negative if no note matches. Before that it becomes range
        // 0's end. With fewer than two ranges it stays unchanged.
        if (i4 < 0 && textRangeTable != null) {
            TextRangeTable.TextRange[] textRangeArr = textRangeTable.items;
            if (!(textRangeArr == null || textRangeArr.length <= 1)) {
                TextRangeTable.TextRange mainRange = textRangeArr[0];
                if (i >= textRangeArr[1].startTextPointer) {
                    if (noteTable != null) {
                        NoteTable.NoteEntry findByPointer = noteTable.findByPointer(i);
                        if (findByPointer != null) {
                            i4 = findByPointer.endPointer;
                        }
                    }
                } else {
                    i4 = mainRange.endTextPointer;
                }
            }
        }
        // meclDocumentManager must not be null.
        return meclDocumentManager.getTextByPosition(i, i4, i3);
    }

    public static String getPositionText(Context context, TextRangeTable textRangeTable, int i, int i2) {
        TextRangeTable.TextRange[] textRangeArr = textRangeTable != null ? textRangeTable.items : null;
        if (textRangeArr == null || textRangeArr.length <= 1) {
            // With fewer than two ranges, the position is i as a percent of i2, not clamped. For
            // example, 250 of 1000 gives 25.0. An i2 of 0 gives infinity or NaN.
            float f = (((float) i) * 100.0f) / ((float) i2);
            return context.getString(R.string.mor_common_position_value_format, new Object[]{Float.valueOf(f)});
        } else if (i < textRangeArr[1].startTextPointer || i > textRangeArr[1].endTextPointer) {
            // Outside range 1, the percent is measured within range 0 and clamped to 0–100. For a
            // range of 100–600 with i = 350, the result is 50.0. Inside range 1, the note title is
            // shown.
            float f = (((float) (i - textRangeArr[0].startTextPointer)) * 100.0f) / ((float) (textRangeArr[0].endTextPointer - textRangeArr[0].startTextPointer));
            if (f < 0.0f) {
                f = 0.0f;
            } else if (f > 100.0f) {
                f = 100.0f;
            }
            return context.getString(R.string.mor_common_position_value_format, new Object[]{Float.valueOf(f)});
        } else {
            return context.getString(R.string.mor_note_title);
        }
    }

    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String str = null;
        try {
            // Returns null when the package is not found.
            str = packageManager.getPackageInfo(context.getPackageName(), 1).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return str;
    }
}

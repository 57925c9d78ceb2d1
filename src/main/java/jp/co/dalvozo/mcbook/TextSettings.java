/*
 * Holds reader text display settings as package-visible fields, each with a default set at its
 * declaration. Being Serializable, it can be written out and read back whole, arrays included.
 * toString lists every field, printing both tap-area arrays element by element.
 */
package jp.co.dalvozo.mcbook;

import java.io.Serializable;
import java.util.Arrays;

final class TextSettings implements Serializable {
    int autoColumn = 1;
    int background = 0;
    int backgroundReverse = 0;
    int charFeed = 0;
    int direction = 0;
    int displayBrightness = 128;
    int fontIdKana = 0;
    int fontIdKanji = 0;
    int fontSize = 0;
    /**
     * Twelve entries, each 0, 1 or 2 by default. verticalTapArea has the same first four zeros,
     * with 1 and 2 swapped in each of the last eight positions.
     */
    int horizontalTapArea[] = new int[]{0, 0, 0, 0, 2, 1, 2, 1, 2, 2, 1, 1};
    int initInstruction = 1;
    int lineFeed = 0;
    int orientation = 1;
    int pageEffect = 1;
    boolean sensorEnable = false;
    int showRubyMode = 1;
    int textColor = 0;
    int textPosition = 0;
    int verticalTapArea[] = new int[]{0, 0, 0, 0, 1, 2, 1, 2, 1, 1, 2, 2};
    int webSearch = 0;

    /**
     * The empty constructor leaves every field at its declared default.
     */
    TextSettings() {
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{ textPosition=");
        stringBuilder.append(this.textPosition);
        stringBuilder.append(", fontSize=");
        stringBuilder.append(this.fontSize);
        stringBuilder.append(", lineFeed=");
        stringBuilder.append(this.lineFeed);
        stringBuilder.append(", charFeed=");
        stringBuilder.append(this.charFeed);
        stringBuilder.append(", fontIdKanji=");
        stringBuilder.append(this.fontIdKanji);
        stringBuilder.append(", fontIdKana=");
        stringBuilder.append(this.fontIdKana);
        stringBuilder.append(", textColor=");
        stringBuilder.append(this.textColor);
        stringBuilder.append(", direction=");
        stringBuilder.append(this.direction);
        stringBuilder.append(", showRubyMode=");
        stringBuilder.append(this.showRubyMode);
        stringBuilder.append(", autoColumn=");
        stringBuilder.append(this.autoColumn);
        stringBuilder.append(", background=");
        stringBuilder.append(this.background);
        stringBuilder.append(", backgroundReverse=");
        stringBuilder.append(this.backgroundReverse);
        stringBuilder.append(", pageEffect=");
        stringBuilder.append(this.pageEffect);
        stringBuilder.append(", webSearch=");
        stringBuilder.append(this.webSearch);
        stringBuilder.append(", displayBrightness=");
        stringBuilder.append(this.displayBrightness);
        stringBuilder.append(", sensorEnable=");
        stringBuilder.append(this.sensorEnable);
        stringBuilder.append(", orientation=");
        stringBuilder.append(this.orientation);
        stringBuilder.append(", initInstruction=");
        stringBuilder.append(this.initInstruction);
        stringBuilder.append(", verticalTapArea=");
        // Arrays.toString prints the contents, such as [0, 0, 0, 0, 1, 2, ...], where appending
        // the array itself would print only its type and hash.
        stringBuilder.append(Arrays.toString(this.verticalTapArea));
        stringBuilder.append(", horizontalTapArea=");
        stringBuilder.append(Arrays.toString(this.horizontalTapArea));
        stringBuilder.append(" }");
        return stringBuilder.toString();
    }
}

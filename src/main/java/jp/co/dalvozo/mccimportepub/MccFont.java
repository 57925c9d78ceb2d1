package jp.co.dalvozo.mccimportepub;

/**
 * A font the importer uses: its CSS font-family list and the font number it gave it.
 */
public final class MccFont {
    public final String familyName;
    public final int index;

    public MccFont(String familyName, int index) {
        this.familyName = familyName;
        this.index = index;
    }
}

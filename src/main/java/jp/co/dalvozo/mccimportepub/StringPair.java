/*
 * Mutable pair of strings; flatten packs an array of pairs into one array of alternating first and
 * second values.
 */
package jp.co.dalvozo.mccimportepub;

public final class StringPair {
    public String first;
    public String second;

    public StringPair() {}
    
    public StringPair(String first, String second) {
        this.first  = first;
        this.second = second;
    }

    /**
     * Returns null for a null input, and an empty result for an empty array; the pairs {a,b},{c,d}
     * give {a,b,c,d}.
     */
    public static String[] flatten(StringPair[] pair) {
        String[] result = null;
        if (pair != null) {
            result = new String[pair.length * 2];
            for (int i = 0; i < pair.length; ++i) {
                result[i * 2]     = pair[i].first;
                result[i * 2 + 1] = pair[i].second;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "[" + first + ", " + second + "]";
    }
}

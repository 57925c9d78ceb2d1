/*
 * Mutable pair of public ints, both starting at zero.
 */
package jp.co.dalvozo.mccimportepub;

public final class IntPair {
    public int first;
    public int second;

    public IntPair() {
        first  = 0;
        second = 0;
    }
}

/*
 * Declares four constant arrays of three ints each; interface fields are implicitly public, static
 * and final.
 */
package jp.co.dalvozo.epub;

interface CharRangeTable
{
    final int[] rangeOne = new int[] { 0, 229, 1 };
    final int[] rangeTwo = new int[] { 230, 623, 9114 };
    final int[] rangeThree = new int[] { 624, 1367, 14825 };
    final int[] rangeFour = new int[] { 1368, 110, 18949 };
}

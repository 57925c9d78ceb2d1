/*
 * Orders File objects by lastModified descending, newest first, and returns 0 for equal
 * timestamps.
 */
package jp.co.dalvozo.mcbook;

import java.io.File;
import java.util.Comparator;

final class NewestFirstComparator implements Comparator {
    @Override
    public final int compare(Object lhs, Object rhs) {
        File leftFile  = (File) lhs;
        File rightFile = (File) rhs;
        if (leftFile.lastModified() < rightFile.lastModified())  {
            return 1;
        }
        if (leftFile.lastModified() > rightFile.lastModified()) {
            return -1;
        }
        return 0;
    }
}

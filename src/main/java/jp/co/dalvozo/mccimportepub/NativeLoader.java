/*
 * Loads the native mccimportepub library; synchronized, so concurrent callers run it one at a
 * time.
 */
package jp.co.dalvozo.mccimportepub;

final class NativeLoader {
	static synchronized void load() {
	    System.loadLibrary("mccimportepub");
	}
}

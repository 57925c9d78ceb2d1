package jp.co.renvelor.papylessapps;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The device's part of ActivityManager.getProcessMemoryInfo in tests (Robolectric answers null):
 * an empty Debug.MemoryInfo per process asked for, as a device reports for a fresh process.
 * Register with @Config(shadows = ProcessMemoryPart.class).
 */
@Implements(ActivityManager.class)
public class ProcessMemoryPart extends ShadowActivityManager {

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
		}
		return infos;
	}
}

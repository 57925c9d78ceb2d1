// Stand-in for the DRM update service: no such service is reachable here, so a book whose DRM
// is to be updated always needs the update, and the update always fails (result 1) through the
// listener. Nothing is ever renewed.
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import jp.co.dalvozo.mcbook.content.ContentSource;

final class DrmUpdater
{
	/** Receives the end of an update; 0 means the content was renewed. */
	interface Listener
	{
		void onResult(int result);
	}

	private DrmUpdater()
	{
	}

	/** Only the DRM service could tell that the book is current, so every book needs the update. */
	static boolean needsUpdate(ContentSource source, String bookPath, AssetManager assets)
	{
		return true;
	}

	/** The update cannot be made without the service; the listener is told it failed. */
	static void update(Context context, Uri contentUri, String contentId, Listener listener)
	{
		listener.onResult(1);
	}
}

// Stand-in for the viewer's licence server: no licence service is reachable here, so every check
// is answered "not licensed" (reason 0x0231) through the listener. Nothing is ever licensed.
package jp.co.dalvozo.mcbook;

import android.content.Context;

final class LicenseVerifier
{
	/** The server's "not licensed" answer. */
	static final int NOT_LICENSED = 0x0231;

	/** Every answer carries the tag the check was started with. */
	private final Long tag;

	LicenseVerifier(Context context, LicensePolicy policy, String publicKey, Long tag)
	{
		this.tag = tag;
	}

	/** Starts a check; the answer is always "not licensed". */
	void verify(ResultListener listener)
	{
		listener.onIndexReady(NOT_LICENSED, tag);
	}

	/** Repeats the check; the answer is always "not licensed". */
	void retry(ResultListener listener)
	{
		listener.onIndexReady(NOT_LICENSED, tag);
	}
}

// Stand-in for the native VoiceText voices (libraries vt_hikari_h16_8 and vt_ryo_h16_8, the ones
// the viewer reads aloud with: kr.co.evvitia.HIKARI and RYO). Loading checks the licence data it
// is given: without any (raw/mor_vt ships empty, so the player hands over none) it refuses (-1), and
// as the stand-in can verify no licence data it refuses any other too. With no voice loaded, text to
// buffer gives nothing (null) and its status is an error (-1), as an engine without a voice can't
// speak; tests, which begin behind the licence check, set loaded. With a voice, text to buffer gives
// 16-bit mono silence at 16 kHz, 150 ms per character of the text, in chunks of at most one second;
// TextToBufferRTN tells 1 once the last chunk of the text is out, 0 before. A call with continuity 0
// starts a text, any other goes on with it; a null text ends it. CheckLicense and the other natives
// are not stood in for (no caller).
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class VoiceStandIn {
	private static int left = 0;
	/** Set by tests only: no licence data loads a voice here. */
	public static boolean loaded = false;

	static byte[] textToBuffer(String text, int continuity) {
		if (!loaded) return null;
		if (text == null) left = 0;
		else if (continuity == 0) left = text.length() * 4800;
		int n = Math.min(left, 32000);
		left -= n;
		return new byte[n];
	}

	@Implements(className = "kr.co.evvitia.HIKARI", isInAndroidSdk = false)
	public static class Hikari {
		@Implementation
		protected static int LOADTTS(String path, byte[] license) { return -1; }

		@Implementation
		protected static byte[] TextToBuffer(int format, String text, int continuity, int a, int b, int c, int d, int e, int f) { return textToBuffer(text, continuity); }

		@Implementation
		protected static int TextToBufferRTN() { return !loaded ? -1 : left > 0 ? 0 : 1; }
	}

	@Implements(className = "kr.co.evvitia.RYO", isInAndroidSdk = false)
	public static class Ryo {
		@Implementation
		protected static int LOADTTS(String path, byte[] license) { return -1; }

		@Implementation
		protected static byte[] TextToBuffer(int format, String text, int continuity, int a, int b, int c, int d, int e, int f) { return textToBuffer(text, continuity); }

		@Implementation
		protected static int TextToBufferRTN() { return !loaded ? -1 : left > 0 ? 0 : 1; }
	}
}

package jp.co.dalvozo.mcbook.readaloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.VoiceStandIn;

/** VoiceTextPlayer reads a text sentence by sentence; the voice gives audio as long as the text asks. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTextPlayerTest {
    static final String TEXT = "吾輩は猫である。名前はまだ無い。";

    /** Text positions count 2 per character, as the engine's text numbers do; ranges include their end; past the end there is no text. */
    static final class Source implements AbstractTtsPlayer.TextSource {
        public String getText(int start, int end, boolean newBlock, int[] length) {
            if (start / 2 >= TEXT.length()) return null;
            String s = end < start ? "" : TEXT.substring(start / 2, Math.min(end / 2 + 1, TEXT.length()));
            if (length != null) length[0] = s.length() * 2;
            return s;
        }
        public int copy(InputStream source, OutputStream out) { return 0; }
        public byte[] readBytes(String text) { return text.getBytes(Charset.forName("Shift_JIS")); }
        public int offsetPosition(int pos, int dir) { return pos; }
        public void onFinished() {}
        public byte[] readSkipTable(String tableFilename) { return null; }
        public int findBreak(String delimiter, int cursor, int[] limits) {
            int i = TEXT.indexOf(delimiter, cursor / 2);
            limits[0] = cursor;
            limits[1] = i < 0 ? TEXT.length() * 2 - 2 : i * 2;
            return i < 0 ? -1 : i * 2 + 2;
        }
    }

    @After
    public void unload() {
        VoiceStandIn.loaded = false;
    }

    @Test
    public void readsATextToItsEnd() throws Exception {
        VoiceTextPlayer player = new VoiceTextPlayer(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getFilesDir().getPath(), null, null, new Source());
        assertEquals(2, player.getSpeakers().length);
        // Without licence data (raw/mor_vt ships empty) the voice refuses to load and speaks nothing; the rest begins behind that refusal.
        assertEquals(-5, player.prepareEngine());
        assertTrue(player.synthesize("吾輩は猫である。", 0) != 0);
        VoiceStandIn.loaded = true;

        // 16 kHz 16-bit mono: the duration of the audio follows the length of the sentence.
        player.synthesize("吾輩は猫である。", 0);
        int eight = player.sentenceDuration;
        player.synthesize("名前は", 0);
        assertTrue(eight > 0);
        assertEquals(eight * 3 / 8, player.sentenceDuration);

        boolean[] finished = {false};
        player.setListener(new ReadAloudControl.ReadAloudListener() {
            public void onStart() {}
            public void onProgress(int start, int end) {}
            public void onStop() {}
            public void onSegmentChanged(int start, int segment) {}
            public void onFinish() { finished[0] = true; }
        });
        player.setSentencePause(0);
        player.playFrom(0, TEXT.length() * 2, false);
        for (int i = 0; i < 500 && !finished[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(finished[0]);
        assertEquals((TEXT.length() - "名前はまだ無い。".length()) * 2, player.currentStart);
    }
}

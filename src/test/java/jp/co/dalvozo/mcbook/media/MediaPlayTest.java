/*
 * Writes a silent WAV file, plays it through MediaPlay and moves the main looper's clock to follow
 * the playback. Position, completion and listener events are read after fixed clock advances, so
 * idleFor sets the timing rather than real time.
 */
package jp.co.dalvozo.mcbook.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import jp.co.dalvozo.mcbook.interfaces.MediaController2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MediaPlay (over OpenSLESPlayer) plays a 1.5 s file to its end. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayTest {
    @Test
    public void playsAFileToItsEnd() throws Exception {
        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.wav");
        // 16 kHz, 16-bit, mono, signed and little-endian: 2 bytes per frame.
        AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
        // 48000 zero bytes make 24000 frames, which at 16000 frames a second last 1.5 s, matching
        // the duration of 1500 checked below.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[48000]), format, 24000), AudioFileFormat.Type.WAVE, wav);

        List<String> events = new ArrayList<>();
        MediaPlay play = new MediaPlay(RuntimeEnvironment.getApplication());
        play.setMediaEventListener(new MediaController2.PlayerListener() {
            public void onPrepared(MediaController2 c) { events.add("prepared"); }
            public void onCompletion(MediaController2 c) { events.add("completion"); }
            public void onError(MediaController2 c, int reason) { events.add("error"); }
            public void onStart(MediaController2 c) { events.add("start"); }
            public void onStop(MediaController2 c) { events.add("stop"); }
        });
        // The base path ends in a slash so that the bare file name given to play is joined onto
        // it.
        play.setBasePath(wav.getParent() + "/");
        play.play("a.wav", 0, false, 3);
        assertEquals(1500, play.getDuration());
        assertTrue(play.isPlaying());

        // Advancing the looper by 1000 ms moves the position to exactly 1000, short of the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1000, play.getCurrentPosition());
        assertFalse(play.isCompleted());

        // A further 600 ms passes the 1500 ms end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(play.isCompleted());
        assertFalse(play.isPlaying());
        // Only start and stop arrive; no prepared, completion or error callback fires along this
        // path.
        assertEquals(List.of("start", "stop"), events);
    }
}

// Stand-in for the native OpenSL ES audio player of OpenSLESPlayer (library "mecl"). A player
// plays the file it is given without sound, on the main looper's clock: the duration comes from
// the file's header (formats javax.sound reads, such as WAV; 0 for others), the position runs
// with the playback rate (per mille, 500 to 2000) while playing, and at the end the player stops
// and calls back onCompletion.
package standin;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import jp.co.dalvozo.opensles.OpenSLESPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "jp.co.dalvozo.opensles.OpenSLESPlayer", isInAndroidSdk = false)
public class OpenSLESPlayerStandIn {
	static final class Player implements Runnable {
		OpenSLESPlayer owner;
		int duration, base, rate = 1000;
		long since = -1;

		int position() {
			return since < 0 ? base : (int) Math.min(duration, base + (SystemClock.uptimeMillis() - since) * rate / 1000);
		}

		/** Folds the time played into base and, while playing, schedules the end anew. */
		void set(boolean playing, int position) {
			handler.removeCallbacks(this);
			base = Math.max(0, Math.min(duration, position));
			since = playing ? SystemClock.uptimeMillis() : -1;
			if (playing) handler.postDelayed(this, (duration - base) * 1000L / rate);
		}

		@Override
		public void run() {
			set(false, duration);
			if (owner != null) owner.onCompletion();
		}
	}

	static final Map<Long, Player> players = new HashMap<>();
	static final Handler handler = new Handler(Looper.getMainLooper());
	static long handles = 0;

	@Implementation
	protected static long createEngine(int apiLevel) { return ++handles; }

	@Implementation
	protected static long createPlayer2(long engine, int type) {
		players.put(++handles, new Player());
		return handles;
	}

	@Implementation
	protected static void releasePlayer(long handle) { handler.removeCallbacks(players.remove(handle)); }

	@Implementation
	protected static void setCallback(long handle, OpenSLESPlayer owner) { players.get(handle).owner = owner; }

	/** path is a file:// URI. */
	@Implementation
	protected static void setDataSource(long handle, String path) {
		Player p = players.get(handle);
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path.replaceFirst("^file://", "")))) {
			AudioFormat f = in.getFormat();
			p.duration = (int) (in.getFrameLength() * 1000 / f.getFrameRate());
		} catch (Exception e) {
			p.duration = 0;
		}
		p.set(false, 0);
	}

	@Implementation
	protected static void setPlaying(long handle, boolean playing) {
		Player p = players.get(handle);
		p.set(playing, p.position());
	}

	@Implementation
	protected static void setPosition(long handle, int msec) {
		Player p = players.get(handle);
		p.set(p.since >= 0, msec);
	}

	@Implementation
	protected static void setPlaybackRate(long handle, int rate) {
		Player p = players.get(handle);
		int position = p.position();
		p.rate = Math.max(500, Math.min(2000, rate));
		p.set(p.since >= 0, position);
	}

	@Implementation
	protected static boolean getPlaying(long handle) { return players.get(handle).since >= 0; }

	@Implementation
	protected static int getPosition(long handle) { return players.get(handle).position(); }

	@Implementation
	protected static int getDuration(long handle) { return players.get(handle).duration; }

	@Implementation
	protected static int getPlaybackRate(long handle) { return players.get(handle).rate; }

	@Implementation
	protected static int getMinPlaybackRate(long handle) { return 500; }

	@Implementation
	protected static int getMaxPlaybackRate(long handle) { return 2000; }
}

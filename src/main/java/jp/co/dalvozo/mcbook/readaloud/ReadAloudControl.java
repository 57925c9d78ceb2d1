/*
 * Declares the read-aloud contract: a caller checks with isInRange whether a text range has audio,
 * starts it with playFrom, and steers it with pause, stop, rate and speaker calls. A
 * ReadAloudListener receives start, progress, stop, segment-change and finish events.
 */
package jp.co.dalvozo.mcbook.readaloud;

import java.util.Arrays;

public interface ReadAloudControl {
	
	/**
	 * True when a playFrom call for this range can find audio to play.
	 */
	public boolean isInRange(int text_start, int text_end);
	public void playFrom(int text_start, int text_end, boolean seeking);
	public boolean canSeek();
	public void release();
	public void pause();
	public void stop();
	public boolean isStopped();
	public void setListener(ReadAloudListener listener);
	public void setPlaybackRate(double playbackRate);
	public void setSpeaker(int index);
	public double getPlaybackRate();
	public double getMinPlaybackRate();
	public double getMaxPlaybackRate();
	public boolean isPlaying();
	public boolean isPaused();
	public SpeakerSet.Speaker[] getSpeakers();

	public static interface ReadAloudListener {
		public void onStart();
		public void onProgress(int text_start, int text_end);
		public void onStop();
		public void onSegmentChanged(int text_start, int segment_start);
		public void onFinish();
	}

	/**
	 * Mutable holder of a speaker list under a type string; toString prints each speaker through
	 * Speaker.toString via Arrays.toString.
	 */
	public static final class SpeakerSet {

		public String type = null;
		public Speaker[] speakers = null;

		@Override
		public String toString(){
			return "{ type=" +this.type +", speakers=" +Arrays.toString(this.speakers) +" }";
		}

		/**
		 * Immutable description of one speaker with a full and a short name.
		 */
		public static final class Speaker {
			public final int index;
			public final String name;
			public final String shortName;
			public Speaker(int index, String name, String shortName){
				this.index = index;
				this.name = name;
				this.shortName = shortName;
			}
			@Override
			public String toString(){
				return "{ index=" +index +", name=" +name +", shortName=" +shortName +" }";
			}
		}
	}
}

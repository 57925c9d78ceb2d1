/*
 * Plays the recorded narration for a span of book text and reports how far reading has got. A
 * SyncTable lists entries, each tying a text range to a sound file and a sync file. playSegment
 * copies both from the cache, parses the sync file into Segments that map text offsets to times,
 * and starts the player at the time for the start offset. A ticker posted to the Handler every 10
 * ms turns player time back into a text offset for onProgress, stops at stopTime, and in
 * continuous mode skips gaps between Segments. The player's onStart and onStop callbacks start the
 * ticker or chain to the next entry, and reset ends the run with onFinish.
 */
package jp.co.dalvozo.mcbook.readaloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import jp.co.dalvozo.mcbook.MeclDocumentManager;
import jp.co.dalvozo.mcbook.CacheFiles;
import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.content.FileUtils;
import jp.co.dalvozo.mcbook.data.SyncTable;
import jp.co.dalvozo.mcbook.data.SyncTable.SyncEntry;
import jp.co.dalvozo.mcbook.media.MediaPlay;
import jp.co.dalvozo.mcbook.interfaces.MediaController2;

final public class ReadAloudController implements ReadAloudControl{

	final Context context;
	final MeclDocumentManager documentManager;
	
	private final File baseDir;
	private final File cacheDir;
	private final String bookPath;
	ReadAloudListener listener = null;
	
	final MediaController2 player;
	Handler handler = new Handler();
	/**
	 * True when the run came from a seek; it suppresses progress reports in the ticker and makes
	 * canSeek false, so pause shows a dialog instead.
	 */
	boolean seeking = false;
	SyncTable timetable = null;
	
	int segIndex = 0;		// 現データの同期ID
	/**
	 * Text offset where the read began, or -1 when idle; chained plays with endPos -1 keep the
	 * earlier value so progress is still reported from the original start.
	 */
	int startPos = -1;
	/**
	 * End offset of a bounded read, or -1; onStop passes it on to chained entries.
	 */
	int endPos = -1;

	/**
	 * Text range of the current entry; segStart is the base that Segment.headPointer is added to.
	 */
	int segStart = -1;
	int segEnd = -1;
	/**
	 * Index into segments of the Segment now playing, used by the continuous-mode advance.
	 */
	int segmentIndex = -1;
	int nextBoundary = -1;		// ms
	ArrayList<Segment> segments = null;
	/**
	 * Set by onStart and cleared before every deliberate stop, so only a stop reached by playing
	 * to the end chains to the next entry.
	 */
	boolean pendingNext = false;
	/**
	 * Grows by 10 per tick; progress is reported once it passes 100, roughly every tenth tick,
	 * with the remainder kept.
	 */
	int tickCount = 0;
	boolean running = false;
	/**
	 * While true, onStop returns at once, so stops made by playFile and stop neither chain nor
	 * reset.
	 */
	boolean releasing = false;
	
	Runnable ticker = new Runnable() {
		@Override
		public final void run() {
			
			// 本が閉じられたあとの処理
			if(!documentManager.isOpened()){
				return;
			}
			
			// progress更新
			if(!seeking){
				tickCount += 10;
				if(tickCount> 100){
					tickCount -= 100;
					ReadAloudController ra = ReadAloudController.this;
					
					// Player time is in ms and Segment times in units of 10 ms; adding 100 ms
					// reads slightly ahead, so 2350 ms becomes 245.
					int position = (ra.player.getCurrentPosition() +100) /10;
					int total = ra.player.getDuration() /10;
					
					// Picks the last Segment whose startTime is not after position, falling back
					// to the first one.
					if(ra.segments != null && ra.segments.size() > 0){
						Segment seg = ra.segments.get(0);
						for(Segment _seg: ra.segments){
							if(_seg.startTime> position){
								break;
							}
							seg = _seg;
						}
						int duration = seg.duration;
						// Clamps duration so the Segment never runs past the end of the sound
						// file.
						if(duration > total -seg.startTime){
							duration = total -seg.startTime;
						}
						int head = ra.segStart +seg.headPointer;
						
						int max = 0;
						if(seg.byteNum > 0 && duration > 0){
							// Each character takes 2 bytes, so head + byteNum - 2 is the offset of
							// the Segment's last character.
							max = head +seg.byteNum -2;
							position -= seg.startTime;
							if(position > duration){
								position = duration;
							}
							// Scales elapsed time onto the Segment's stripped text length, then
							// getCharPosition turns that length back into a text offset; for
							// example 30 of 60 units over a stripped length of 20 gives 10.
							int pos = Math.round((float)position *ra.documentManager.getStripCommandLength(head, max) /duration);
							max = ra.documentManager.getCharPosition(head, pos);
							if(max < 0){
								max = head;
							}
						}
						else{
							max = head;
						}
						if(ra.listener != null){
							ra.listener.onProgress(ra.startPos, max);
						}
					}
				}
			}
			
			int pos = ReadAloudController.this.player.getCurrentPosition();
			// stopTime is in ms. pendingNext is cleared before stop, so onStop does not
			// chain to the next entry.
			if(stopTime >= 0 && pos > stopTime){
				pendingNext = false;
				player.stop();
			}
			else if(continuous && pos > nextBoundary){
				segmentIndex++;
				if(segmentIndex < segments.size()){
					Segment seg = segments.get(segmentIndex);
					int timeDelta = seg.startTime *10;
					if(timeDelta > nextBoundary && timeDelta > pos){
						player.seekTo(timeDelta);
					}
					nextBoundary = (seg.startTime +seg.duration) *10;
				}
				else{
					player.stop();
				}
			}
			
			// Reposts itself only while running, so clearing running ends the loop after the
			// current tick.
			if(running){
				handler.postDelayed(ticker, 10);
			}
		}
	};
	
	/**
	 * Player time in ms at which a bounded read stops, or -1 for none.
	 */
	int stopTime = -1;
	final boolean continuous;

	public ReadAloudController(Context context, MeclDocumentManager documentManager, File cacheDir, File baseDir, String bookPath, SyncTable timetable, boolean continuous){
		this.context = context;
		this.documentManager = documentManager;
		this.cacheDir = cacheDir;
		this.baseDir = baseDir;
		this.bookPath = bookPath;
		this.timetable = timetable;
		this.continuous = continuous;
		MediaPlay mp = new MediaPlay(context);
		// The listener is attached before any play, so onStart and onStop are seen from the first
		// file.
		mp.setMediaEventListener(this.mediaListener);
		player = mp;
	}
	
	final private MediaController2.PlayerListener mediaListener = new MediaController2.PlayerListener(){
		@Override
		public void onStop(MediaController2 mediaController) {
			// A pause reports onStop too; the place is kept.
			if(mediaController.isPaused() || releasing){
				return;
			}
			boolean isPlaying = false;
			// pendingNext is set in onStart. It chains to the next entry only when its text
			// follows on within one character (2 bytes) of the current entry.
			if(pendingNext){
				pendingNext = false;
				SyncEntry[] items = timetable.items;
				if(items != null){
					if(items.length > segIndex +1){
						int textPos1 = items[segIndex].endTextPointer;
						segIndex++;
						int textPos2 = items[segIndex].startTextPointer;
						// For example, an entry ending at 100 chains to one starting at 102 but
						// not to one starting at 104.
						if(textPos1 +2 >= textPos2){
							segEnd = items[segIndex].endTextPointer;
							// Plays the next entry from its own start with the same endPos;
							// segStart is assigned in the argument.
							playSegment(items[segIndex], segStart = items[segIndex].startTextPointer, endPos);
							// Counts as playing only if that entry's sync file gave at least one
							// Segment.
							isPlaying = segments != null && segments.size() > 0;
						}
					}
				}
			}
			
			if(!isPlaying){
				// Otherwise the run is over, and reset is posted to the Handler rather than called
				// from the player callback.
				handler.post(new Runnable(){
					@Override
					public void run(){
						// 本が閉じられたあとの処理
						if(!documentManager.isOpened()){
							return;
						}
						
						reset();
					}
				});
			}
		}

		@Override
		public void onError(MediaController2 mediaController, int error) {
			String message = context.getString(R.string.mor_alert_audio_failed);
			if(message != null){
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.mor_button_ok, null);
				AlertDialog dlg = builder.create();
				dlg.show();
			}

			if(mediaController != null){
				mediaController.stop();
			}
		}

		@Override
		public void onStart(MediaController2 mediaController) {
			pendingNext = true;
			// Starts the ticker once the player has started, so getCurrentPosition is valid on the
			// first tick.
			handler.post(new Runnable(){
				@Override
				public void run(){

					// 本が閉じられたあとの処理
					if(!documentManager.isOpened()){
						return;
					}
					
					start();
				}
			});
		}

		@Override
		public void onCompletion(MediaController2 mediaController) {
		}

		@Override
		public void onPrepared(MediaController2 mediaController) {
		}
	};

	/**
	 * Maps text offset i to a player time in ms within seg: before its head it gives the Segment
	 * start, past its end the Segment end, and in between it interpolates by the stripped length
	 * from head to the character before i. For example, startTime 100, duration 50 and i2 4 of
	 * max2 10 give (100 + 20) * 10 = 1200 ms.
	 */
	final private int calcPosition(int baseIndex, Segment seg, int i) {
		int head = baseIndex +seg.headPointer;
		if(i < head){
			return seg.startTime *10;
		}
		if(i <= head +seg.byteNum){
			int max = head +seg.byteNum -2;
			int max2 = documentManager.getStripCommandLength(head, max);
			int i2 = documentManager.getStripCommandLength(head, i -2);
			
			return (seg.startTime +Math.round((float)seg.duration *i2/max2)) *10;
		}
		return (seg.startTime +seg.duration) *10;
	}

	/**
	 * Parses the sync file as consecutive 20-byte little-endian records of five ints, ignoring any
	 * bytes short of a full record. An empty file gives an empty list. If readBytes returns null,
	 * segments becomes null and playSegment returns without playing.
	 */
	final private void loadSegments(String path) {
		this.segments = new ArrayList<Segment>();
		byte[] data = FileUtils.readBytes(new File(path));
		if(data != null){
			ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			
			int count = buf.limit() /20;
			for(int i = 0; i < count; i++){
				int idx = i *20;
				Segment item = new Segment();
				item.byteNum = buf.getInt(idx +0x00);
				item.lineCode = buf.getInt(idx +0x04);
				item.startTime = buf.getInt(idx +0x08);
				item.duration = buf.getInt(idx +0x0c);
				item.headPointer = buf.getInt(idx +0x10);
				this.segments.add(item);
			}
		}
		else{
			this.segments = null;
		}
	}

	/**
	 * Clears pendingNext and sets releasing around the stop, so an onStop raised during it returns
	 * early; then plays path from position ms.
	 */
	final private void playFile(String path, int position) {
		if(player != null && player.isPlaying()){
			pendingNext = false;
			releasing = true;
			player.stop();
			releasing = false;
		}
		player.play(path, position, false, -1);
	}

	final private void stopTicker(boolean removeCallbacks) {
		// スレッドの停止
		running = false;
		// Pause passes false, so a tick already posted runs once more; it sees running false and
		// does not repost.
		if(removeCallbacks){
			handler.removeCallbacks(ticker);
		}
	}

	/**
	 * Takes the first entry that covers text_start, or else starts after it but not past text_end.
	 * isInRange uses the same test, and the two must stay in step. It also sets segIndex,
	 * segStart, segEnd and startPos.
	 */
	final private SyncEntry findSegment(int text_start, int text_end){
		SyncEntry[] items = timetable.items;
		if(items == null){
			return null;
		}
		
		SyncEntry result = null;
		int i = 0, count = items.length;
		for(i = 0; i < count; i++){
			int start = items[i].startTextPointer;
			int end = items[i].endTextPointer;
			if(start <= text_start){
				if(end < text_start){
					continue;
				}
				start = text_start;
			}
			if(end >= text_end && start > text_end){
				continue;
			}
			
			result = items[i];
			break;
		}
		if(result != null){
			segIndex = i;
			segStart = result.startTextPointer;
			segEnd = result.endTextPointer;
			startPos = text_start;
		}
		return result;
	}

	/**
	 * Removing pending ticks before posting keeps a single ticker loop after repeated starts.
	 */
	final void start() {
		if(listener != null){
			listener.onStart();
		}
		
		// スレッドの開始
		this.running = true;
		this.handler.removeCallbacks(this.ticker);
		this.handler.post(this.ticker);
	}
	
	/**
	 * Clearing startPos lets the next playSegment with endPos -1 record a fresh start.
	 */
	final void reset(){
		startPos = -1;
		stopTicker(true);

		if(listener != null){
			listener.onFinish();
		}
	}

	@Override
	public void setPlaybackRate(double playbackRate) {
		if(player != null){
			player.setPlaybackRate((float)playbackRate);
		}
	}

	@Override
	public void setSpeaker(int index) {
	}

	@Override
	public void playFrom(final int text_start, final int text_end, boolean seeking) {
		// While paused, the requested range is ignored and only playback and the ticker restart.
		if(this.isPaused()){
			if(player != null && player.isPaused()){
				player.resume();
				this.start();
			}
			return;
		}
		
		this.seeking = seeking;
		// A seek plays only the found entry, bounded by text_end, and does nothing when no entry
		// matches.
		if(seeking){
			SyncEntry item = findSegment(text_start, text_end);
			if(item != null){
				playSegment(item, text_start, text_end);
			}
			return;
		}

		SyncEntry segment = null;
		// isInRange runs findSegment's test without changing state.
		if(isInRange(text_start, text_end)){
			segment = findSegment(text_start, text_end);
		}
		// Choosing yes moves segIndex, segStart and segEnd to the first entry starting at or after
		// text_start, or to entry 0 if there is none. It then tells the listener through
		// onSegmentChanged; it does not start playback.
		if(segment == null){
			// エリア外
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.mor_read_aloud_dialog_title));
			builder.setMessage(context.getString(R.string.mor_read_aloud_out_of_area_dialog_text));
			builder.setPositiveButton(context.getString(R.string.mor_button_yes), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int pos = text_start;
					SyncEntry[] items = timetable.items;
					if(items != null){
						segIndex = 0;
						for(int i = 0; i < items.length; i++){
							if(items[i].startTextPointer >= pos){
								segIndex = i;
								break;
							}
						}
						SyncEntry item = items[segIndex];
				        ReadAloudController.this.segStart = item.startTextPointer;
				        ReadAloudController.this.segEnd = item.endTextPointer;
				        
				        // call delegate
				        if(listener != null){
				        	listener.onSegmentChanged(pos, segStart);
				        }
					}
				}
			});
			builder.setNegativeButton(context.getString(R.string.mor_button_no), null);

			AlertDialog dlg = builder.create();
			dlg.setCanceledOnTouchOutside(false);
			dlg.show();
			return;
		}
		
		// Plays to the end, with no stop time; chaining in onStop continues into later
		// entries.
		playSegment(segment, this.startPos, -1);
	}

	@Override
	public void setListener(ReadAloudListener listener) {
		this.listener = listener;
	}

	/**
	 * Copies the entry's sync and sound files from the cache under baseDir, loads its Segments,
	 * picks the Segments holding startPos and endPos, sets nextBoundary and stopTime, and plays
	 * from calcPosition's time. It returns without playing when the sync file can't be read.
	 */
	public void playSegment(SyncEntry item, int startPos, int endPos){
		String _path = this.bookPath +"/Sound/" +item.syncFileName;
		String path = this.baseDir.getAbsolutePath() +"/" +_path;
		String _voicePath = this.bookPath +"/Sound/" +item.soundFileName;
		String voicePath = this.baseDir +"/" +_voicePath;

		CacheFiles.copyCacheEntry(this.documentManager, this.cacheDir, this.baseDir, _path);
		CacheFiles.copyCacheEntry(this.documentManager, this.cacheDir, this.baseDir, _voicePath);
		
		this.loadSegments(path);
		Segment segStart = null, segEnd = null;
		
		if(segments == null){
			return;
		}
		
		int baseIndex = item.startTextPointer;
		segmentIndex = 0;
		if(this.segments.size() > 0){
			int last = 0;
			segStart = this.segments.get(0);
			// Keeps the last Segment whose absolute head is at or before startPos, or the first
			// Segment if none is.
			for(Segment seg: this.segments){
				if(seg.headPointer +baseIndex > startPos){
					break;
				}
				segmentIndex = last++;
				segStart = seg;
			}
		}
		if(endPos >= 0){
			if(this.segments.size() > 0){
				segEnd = this.segments.get(0);
				for(Segment seg: this.segments){
					if(seg.headPointer +baseIndex > endPos){
						break;
					}
					segEnd = seg;
				}
			}
		}
		if(segStart != null){
			int time = this.calcPosition(baseIndex, segStart, startPos);
			this.endPos = endPos;
			this.nextBoundary = (segStart.startTime +segStart.duration) *10;
			if(endPos >= 0){
				this.startPos = startPos;
				// A stop time is set only when endPos falls within the chosen end Segment; passing
				// endPos + 2 makes calcPosition count the character at endPos.
				if(baseIndex +segEnd.headPointer +segEnd.byteNum >= endPos){
					this.stopTime = this.calcPosition(baseIndex, segEnd, endPos +2);
				}
				else{
					this.stopTime = -1;
				}
				this.playFile(voicePath, time);
			}
			else{
				this.stopTime = -1;
				// When chaining, startPos is already set and is kept, so progress keeps its
				// original start.
				if(this.startPos == -1){
					this.startPos = startPos;
				}
				this.playFile(voicePath, time);
			}
		}
	}

	@Override
	public boolean isInRange(int text_start, int text_end) {
		SyncEntry[] items = timetable.items;
		if(items == null){
			return false;
		}
		
		SyncEntry result = null;
		for(int i = 0, count = items.length; i < count; i++){
			int start = items[i].startTextPointer;
			int end = items[i].endTextPointer;
			if(start <= text_start){
				if(end < text_start){
					continue;
				}
				start = text_start;
			}
			if(end >= text_end && start > text_end){
				continue;
			}
			
			result = items[i];
			break;
		}
		
		return (result != null);
	}

	@Override
	public void release() {
		if(player != null){
			player.release();
		}
	}

	@Override
	public void pause() {
		// During a seek run, a dialog is shown and playback continues.
		if(!this.canSeek()){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.mor_read_aloud_dialog_title));
			builder.setMessage(context.getString(R.string.mor_read_aloud_selected_area_dialog_text));
			builder.setPositiveButton(context.getString(R.string.mor_button_ok), null);
			AlertDialog dlg = builder.create();
			dlg.show();
			return;
		}
		
		if(this.player != null){
			this.player.pause();
			// The listener hears onStop but not onFinish, because startPos and the place in the
			// file are kept for resume.
			stopTicker(false);

			if(listener != null){
				listener.onStop();
			}
		}
	}
	
	@Override
	public void stop() {
		if(this.player != null){
			pendingNext = false;
			releasing = true;
			this.player.stop();
			releasing = false;
		}
		reset();
	}
	
	@Override
	public boolean canSeek() {
		return !this.seeking;
	}

	@Override
	public boolean isStopped() {
		return false;
	}

	@Override
	public boolean isPlaying() {
		if(this.player != null){
			return this.player.isPlaying();
		}
		return false;
	}

	@Override
	public boolean isPaused() {
		if(this.player != null){
			return this.player.isPaused();
		}
		return false;
	}

	@Override
	public double getPlaybackRate() {
		// Without a player, this method and the min and max rate getters return 1.0.
		if(this.player != null){
			return this.player.getPlaybackRate();
		}
		return 1.0f;
	}

	@Override
	public double getMinPlaybackRate() {
		if(this.player != null){
			return this.player.getMinPlaybackRate();
		}
		return 1.0f;
	}

	@Override
	public double getMaxPlaybackRate() {
		if(this.player != null){
			return this.player.getMaxPlaybackRate();
		}
		return 1.0f;
	}

	@Override
	public SpeakerSet.Speaker[] getSpeakers() {
		return null;
	}

	/**
	 * One timed piece of an entry's sync file: headPointer is its text offset from the entry's
	 * startTextPointer, byteNum its length in bytes, and startTime and duration are in units of 10
	 * ms.
	 */
	final class Segment {
		int byteNum;		// 文字数(2byteで1文字)
		int lineCode;
		int startTime;
		int duration;
		int headPointer;	// 文頭位置
		private Segment(){}
		@Override
		public String toString(){
			return "{ byteNum=" +byteNum +", lineCode=" +lineCode +", startTime=" +startTime +", duration=" +duration +", headPointer=" +headPointer +" }";
		}
	}
}

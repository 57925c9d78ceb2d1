/*
 * Runs a background playback thread that walks the text source one sentence at a time, hands each
 * span to a subclass's synthesize, and reports the spoken position to a listener. playFrom calls
 * prepareEngine, records the range and starts playbackRunnable. pause, stop and setPlaybackRate
 * only flip the shared started/paused/stopped/settingsChanged flags, which the thread and
 * synthesize poll. Progress is posted on the Handler every 200 ms, estimated from the AudioTrack
 * playback head. Spans are widened so they never begin or end inside a skip range. The thread ends
 * by posting a flag reset and onFinish back to the Handler.
 */
package jp.co.dalvozo.mcbook.readaloud;

import android.media.AudioTrack;
import android.os.Handler;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * 音声再生スレッド制御の基底クラス.
 */
public abstract class AbstractTtsPlayer implements ReadAloudControl {
	/** スキップ領域. */
	final class SkipRange {
		/**
		 * Text positions read from the skip table. The playback loop treats a span start within
		 * start..end inclusive, or a span end above start and up to end, as lying inside this
		 * range.
		 */
		public int start;
		public int end;
	}
	
	// 音声生成用データ.
	/** やりとり先. */
	public interface TextSource {
		/**
		 * テキストデータを取得.
		 * 
		 * @param start 開始位置
		 * @param end 終了位置
		 * @param newBlock 新しい音声ブロック
		 * @param length 出力サイズ配列
		 * 
		 * @return テキストデータ
		 */
		String getText(int start, int end, boolean newBlock, int[] length);
		/**
		 * データストリームコピー.
		 * 
		 * @param source 入力ストリーム
		 * @param out 出力ストリーム
		 * 
		 * @return 結果
		 */
		int copy(InputStream source, OutputStream out);
		/**
		 * テキストを音声エンジン用のバイトデータに変換.
		 *
		 * @param text テキスト
		 *
		 * @return バイトデータ
		 */
		byte[] readBytes(String text);
		/**
		 * 再生位置移動.
		 *
		 * @param pos 開始位置
		 * @param dir 移動位置
		 *
		 * @return 結果
		 */
		int offsetPosition(int pos, int dir);
		/**
		 * 再生終了.
		 */
		void onFinished();
		/**
		 * スキップテーブル処理.
		 *
		 * @param tableFilename ファイル名
		 *
		 * @return バイトデータ
		 */
		byte[] readSkipTable(String tableFilename);
		/**
		 * 区切り文字で次の文の範囲を検索.
		 * 
		 * @param delimiter デリミタ
		 * @param cursor 開始位置
		 * @param limits 出力範囲配列
		 * 
		 * @return 次の検索開始位置
		 */
		int findBreak(String delimiter, int cursor, int[] limits);
	}
	
	/** リスナ. */
	ReadAloudListener listener = null;
	/** テキスト ソース. */
	protected TextSource source = null;
	
	/** 再生速度. */
	protected double speed = 1.0;
	/** 再生ピッチ. */
	protected double pitch = 1.0;
	/** 再生ボリューム. */
	protected double volume = 1;
	/** 文章/句 ポーズ.  */
	protected int sentencePause = 800;
	/** 読点（、）ポーズ. */
	protected int commaPause = 300;
	
	/** スキップ領域一覧. */
	SkipRange[] skipRanges = null;
	
	/** 再生トラック. */
	protected AudioTrack audioTrack = null;
	
	/** 再生状態フラグ. */
	boolean started = false;
	/** 再生状態フラグ. */
	protected boolean paused = false;
	/** 再生状態フラグ. */
	protected boolean stopped = false;
	/** 再生状態フラグ. */
	protected boolean settingsChanged = false;
	
	// 再生位置.
	/** 再生開始基準位置. */
	int startPos = -1;
	/** 再生終了位置. */
	int endPos = -1;
	/** 一行再生. */
	boolean sentenceOnly = false;
	/** 現在の再生位置. */
	protected int currentStart = -1;
	/** 現在の再生テキストの長さ. */
	protected int currentLength = -1;
	/** テンポ変更, 音声出力位置. */
	int playbackHeadStart = -1;
	/** 現在の文の音声時間 (ms). */
	protected int sentenceDuration = -1;
	/** ハンドラ. */
	Handler handler = new Handler();
	
	/**
	 * Sets the AudioTrack rate in subclasses and converts playback-head frame counts to
	 * milliseconds in getCurrentPosition.
	 */
	final int sampleRate = 16000;
	
	/** 再生スレッド. */
	private Thread thread = null;
	
	/**
	 * source must be assigned first, because loadSkipRanges reads the table through it.
	 */
	public AbstractTtsPlayer(String skipTablePath, TextSource source) {
		this.source = source;
		loadSkipRanges(skipTablePath);
	}
	
	/**
	 * クローズ処理
	 *
	 * @param closeable ストリーム
	 */
	protected static void closeQuietly(Closeable closeable) {
		// Null is ignored and an IOException from close is swallowed.
		try {
			if(closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * ストリームコピー処理
	 *
	 * @param in 入力ストリーム
	 * @param out 出力ストリーム
	 *
	 * @throws IOException
	 */
	protected static void copyStream(InputStream in, OutputStream out) throws IOException {
		// Copies until read returns -1. Neither stream is closed or flushed here.
		final byte[] buf = new byte[8192];
		int len;
		while(true) {
			len = in.read(buf, 0, buf.length);
			if(len < 0) {
				break;
			}
			out.write(buf, 0, len);
		}
	}

	/**
	 * スキップ範囲をテーブルから取得.
	 * 
	 * @param skipTablePath スキップテーブルファイルパス
	 */
	private void loadSkipRanges(String skipTablePath) {
		// With no path, skipRanges stays null and the playback loop skips widening.
		if(TextUtils.isEmpty(skipTablePath)) {
			return;
		}
		List<SkipRange> list = new ArrayList<>();
		byte[] bytes = null;
		if(source != null) {
			bytes = source.readSkipTable(skipTablePath);
		}
		if(bytes != null) {
			// Each 8-byte record holds start then end as little-endian ints, decoded through one
			// reused 4-byte buffer. A trailing partial record is ignored: 20 bytes yield records
			// at 0 and 8, and i = 16 fails 23 < 20.
			ByteBuffer buffer = ByteBuffer.allocate(4);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			for(int i = 0; i + 7 < bytes.length; i += 8) {
				SkipRange range = new SkipRange();
				((Buffer) buffer).clear();
				range.start = ((ByteBuffer) ((Buffer) buffer.put(bytes, i, 4)).flip()).getInt();
				((Buffer) buffer).clear();
				range.end = ((ByteBuffer) ((Buffer) buffer.put(bytes, i + 4, 4)).flip()).getInt();
				list.add(range);
			}
			// A table with no complete record leaves skipRanges null rather than an empty array.
			if(list.size() > 0) {
				skipRanges = list.toArray(new SkipRange[list.size()]);
			}
		}
	}
	
	@Override
	public final void setPlaybackRate(double rate) {
		// A changed rate sets settingsChanged, so the thread regenerates from the current
		// position. While seekable and playing it also pauses, so the re-synthesized audio waits
		// in the transfer loop until playFrom clears paused.
		if(speed != rate) {
			speed = rate;
			settingsChanged = true;
			if(canSeek() && started && !paused) {
				paused = true;
				pauseTrack();
			}
		}
	}
	
	/**
	 * 話者切り替え.
	 *
	 * @param index 話者番号
	 */
	@Override
	public void setSpeaker(int index) {}
	/**
	 * 音量設定.
	 *
	 * @param volume 音量
	 */
	public final void setVolume(double volume) {
		this.volume = volume;
	}
	@Override
	public final void playFrom(int start, int end, boolean sentenceOnly) {
		// stopped stays true until the thread's posted reset runs, so calls made during shutdown
		// are dropped.
		if(stopped) {
			return;
		}
		// When already started, this only resumes a pause; start, end and sentenceOnly are
		// ignored.
		if(this.started) {
			if(!paused) {
				return;
			}
			paused = false;
			startProgressUpdates();
			return;
		}
		
		// A nonzero result from engine preparation aborts silently, with no listener callback.
		if(prepareEngine() != 0) {
			return;
		}
		
		startPos = start;
		// Holds the requested end plus 2, matching the +2 the loop uses when it moves last past a
		// span.
		endPos = end + 2;
		this.sentenceOnly = sentenceOnly;
		currentStart = start;
		started = true;
		paused = false;
		startProgressUpdates();
		// Each start creates a new thread, and the field keeps only the latest one.
		thread = new Thread(playbackRunnable);
		thread.start();
	}
	@Override
	public final void setListener(ReadAloudControl.ReadAloudListener listener) {
		this.listener = listener;
	}
	// 音声データ転送ランナブル.
	private final Runnable playbackRunnable = new Runnable() {
		@Override
		public final void run() {
			if(isTrackReady()) {
				// Flushing before play discards audio queued by an earlier session.
				audioTrack.flush();
				audioTrack.play();
			}
			// 再生位置.
			int cursor = startPos;		// 再生カーソル位置
			// limits serves both as findBreak's output and as the span bounds passed to getText.
			// sublen receives the length reported by getText.
			int[] limits = new int[2];
			int[] sublen = new int[1];
			// clear tells getText to begin a new block. It is set for the first span, after a
			// widened start, and after retries.
			boolean clear = true;
			int last = -1;
			int end = 0;
			// subcord is shrink-retry mode, entered after synthesize returns 1. sub is
			// sub-sentence mode, entered after it returns 2; in that mode spans are not widened
			// and the length is the string length.
			boolean subcord = false;	// sub-cord.
			boolean sub = false;		// sub-sentence.
			while(true) {
				int len = 0;
				String handled = null;
				// 次に再生するテキストを検索.
				while((!sentenceOnly || last <= endPos) && cursor >= 0) {
					if(subcord) {
						// 再生範囲を縮めて再試行.
						int step = (end - cursor) / 2 / 2 * 2;
						if(step < 2) {
							step = 2;
						}
						end -= step;
						// If the shrunk span yields no text, cursor jumps to this end.
						last = end;
					} else {
						// 句点検出.
						limits[0] = -1;
						limits[1] = -1;
						if(source != null) {
							// findBreak returns where the next search starts and writes the
							// sentence end into limits[1].
							last = source.findBreak("。", cursor, limits);
						} else {
							last = -1;
						}
						end = limits[1];
						// 一句のみ設定.
						if(sentenceOnly && (end < 0 || end > endPos)) {
							end = endPos;
						}
						// Hitting limitPos leaves handled null, so the thread goes straight to the
						// finish path.
						if(limitPos >= 0 && end >= limitPos) {
							break;
						}
					}
					if(!sub) {
						// スキップ領域を考慮した再生範囲.
						limits[0] = cursor;
						limits[1] = end;
						if(skipRanges != null) {
							for(int i = 0; i < skipRanges.length; ++i) {
								// Pulls the start back to a skip range's start and pushes the end
								// out to its end, so skipped regions are read whole or not at all.
								if(limits[0] >= skipRanges[i].start && limits[0] <= skipRanges[i].end) {
									limits[0] = skipRanges[i].start;
								}
								if(limits[1] > skipRanges[i].start && limits[1] <= skipRanges[i].end) {
									limits[1] = skipRanges[i].end;
								}
							}
						}
						if(cursor != limits[0]) {
							clear = true;
						}
						// Keeps the next search past the widened end.
						if(last >= 0 && last < limits[1] + 2) {
							last = limits[1] + 2;
						}
						handled = source != null ? source.getText(limits[0], limits[1], clear, sublen) : null;
						len = sublen[0];
					} else {
						if(source != null) {
							handled = source.getText(cursor, end, clear, null);
						} else {
							handled = null;
						}
						len = handled != null ? handled.length() : 0;
					}
					boolean empty = TextUtils.isEmpty(handled);
					// フラグ初期化
					clear = false;
					if(!empty) {
						break;
					}
					// - テキストなし: 次の位置へ.
					cursor = last;
				}
				// 共通変数更新.
				if(handled != null) {
					// These fields are read from the Handler thread by getCurrentPosition.
					currentStart = cursor;
					currentLength = len;
					// 開始位置保存.
					if(isTrackReady()) {
						playbackHeadStart = audioTrack.getPlaybackHeadPosition();
					}
					// Stays -1 until synthesize sets it, so meanwhile the progress estimate falls
					// back to currentStart - 2.
					sentenceDuration = -1;
					// Shrink retries get no sentence pause, so the fragments join without a gap.
					int pause = subcord ? 0 : sentencePause;
					int result = synthesize(handled, pause);
					if(!stopped) {
						// 設定変更: 現在位置から再生成.
						if(settingsChanged) {
							// Resumes from the estimated spoken position, not from the span start.
							last = getCurrentPosition();
							clear = true;
							subcord = false;
							sub = false;
							cursor = last;
							continue;
						}
						boolean next = true;
						// 0 moves to the next sentence, 1 retries a shorter span, 2 switches to
						// sub-sentence mode, and any other value ends playback.
						switch(result) {
						case 0:
							// 次の文へ.
							subcord = false;
							sub = false;
							break;
						case 1:
							// 同じ位置から範囲を縮めて再試行.
							subcord = true;
							clear = true;
							last = cursor;
							break;
						case 2:
							// The first 2 retries the same cursor as a sub-sentence. A repeated 2
							// advances to last, the next break found.
							if(!sub) {
								sub = true;
								clear = true;
							} else {
								cursor = last;
							}
							last = cursor;
							break;
						default:
							next = false;
							break;
						}
						if(next) {
							// 再生位置更新.
							cursor = last;
							continue;
						}
					}
				}
				// セッション停止時.
				if(isTrackReady()) {
					audioTrack.flush();
					audioTrack.stop();
				}
				// The reset runs on the Handler's thread, and stopped is cleared only here, so
				// playFrom can start again only after this runs.
				handler.post(new Runnable() {
					@Override
					public void run() {
						playbackHeadStart = -1;
						sentenceDuration = -1;
						started = false;
						paused = false;
						stopped = false;
						
						stopProgress(true);
						
						if(listener != null) {
							listener.onFinish();
						}
					}
				});
				return;
			}
		}
	};
	/** プログレス更新フラグ. */
	boolean progressTicking = false;
	/** プログレス更新ランナブル. */
	Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if(listener != null) {
				int current = getCurrentPosition();
				// A negative estimate, at the very first span, is not reported.
				if(current >= 0) {
					listener.onProgress(startPos, current);
				}
			}
			// stopProgress(false) merely clears this flag, so the chain lapses after one more run.
			if(progressTicking) {
				handler.postDelayed(progressRunnable, 200);
			}
		}
	};
	/** 再生上限位置. */
	public int limitPos = -1;
	/**
	 * 再生開始処理.
	 */
	private void startProgressUpdates() {
		// onStart is always sent. In sentenceOnly mode no progress ticks are scheduled.
		if(listener != null) {
			listener.onStart();
		}
		if(sentenceOnly) {
			return;
		}
		// 開始プログレス.
		progressTicking = true;
		// Removing pending callbacks first keeps two tick chains from running at once.
		handler.removeCallbacks(progressRunnable);
		handler.post(progressRunnable);
	}
	/**
	 * 中断（一時停止）処理.
	 */
	private void pauseTrack() {
		// The AudioTrack is not touched here; the transfer loop in synthesize sees paused and
		// sleeps.
		stopProgress(false);
		if(listener != null) {
			listener.onStop();
		}
	}
	/**
	 * プログレス停止.
	 * 
	 * @param interrupt 中断フラグ
	 */
	final void stopProgress(boolean interrupt) {
		progressTicking = false;
		if(interrupt) {
			handler.removeCallbacks(progressRunnable);
		}
	}
	/**
	 * 一時停止.
	 */
	@Override
	public final void pause() {
		if(stopped) {
			return;
		}
		if(this.started) {
			// Without seeking (sentenceOnly), pause does not pause; it notifies the source through
			// onFinished instead.
			if(canSeek()) {
				if(!paused) {
					paused = true;
					pauseTrack();
				}
			} else if(source != null) {
				source.onFinished();
			}
		}
	}
	@Override
	public final void stop() {
		if(stopped) {
			return;
		}
		if(this.started) {
			// The thread notices stopped in synthesize and in the run loop, then posts the reset.
			stopped = true;
			pauseTrack();
		}
	}
	/**
	 * 再生トラック解放.
	 */
	@Override
	public void release() {
		if(audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
	}
	/**
	 * 再生位置移動可能判定.
	 * 
	 * @return 再生位置移動可能フラグ
	 */
	@Override
	public final boolean canSeek() {
		return !sentenceOnly;
	}
	/**
	 * 停止判定.
	 * 
	 * @return 停止フラグ
	 */
	@Override
	public final boolean isStopped() {
		return stopped;
	}
	/**
	 * 再生中判定.
	 * 
	 * @return　再生中フラグ
	 */
	@Override
	public final boolean isPlaying() {
		return started && !paused;
	}
	/**
	 * 再生トラック利用可能判定.
	 * 
	 * @return　再生トラック利用可能フラグ
	 */
	public final boolean isTrackAvailable() {
		return isTrackReady();
	}
	/**
	 * 一時停止判定.
	 * 
	 * @return 一時停止フラグ
	 */
	@Override
	public final boolean isPaused() {
		return paused;
	}
	/**
	 * テンポ変更可能判定.
	 * 
	 * @return 範囲判定
	 */
	@Override
	public final boolean isInRange(int start, int length) {
		return true;
	}
	/**
	 * 現在のテンポ取得.
	 * 
	 * @return テンポ設定値
	 */
	@Override
	public final double getPlaybackRate() {
		return speed;
	}
	/** 最小サポートテンポ. */
	@Override
	public final double getMinPlaybackRate() {
		return 0.5;
	}
	/** 最大サポートテンポ. */
	@Override
	public final double getMaxPlaybackRate() {
		return 4;
	}
	/**
	 * 話者取得.
	 *
	 * @return 話者リスト
	 */
	@Override
	public ReadAloudControl.SpeakerSet.Speaker[] getSpeakers() {
		return null;
	}
	/**
	 * Set pitch value.
	 *
	 * @param pitch ピッチ設定値
	 */
	public final void setPitch(double pitch) {
		this.pitch = pitch;
	}
	/**
	 * パース後の一句ごとの音声生成処理
	 * 
	 * @param handled テキストデータ
	 * @param pause ポーズ
	 * 
	 * @return 結果
	 */
	protected abstract int synthesize(String handled, int pause);
	/**
	 * 文章ポーズ.
	 * 
	 * @param ms ポーズ時間
	 */
	public final void setSentencePause(int ms) {
		sentencePause = ms;
		// Clamped to the range 0..5000 ms. commaPause below is stored unclamped.
		if(sentencePause < 0) {
			sentencePause = 0;
		} else if(sentencePause > 5000) {
			sentencePause = 5000;
		}
	}
	/**
	 * 読点ポーズ.
	 * 
	 * @param ms ポーズ時間
	 */
	public final void setCommaPause(int ms) {
		commaPause = ms;
	}
	/**
	 * 再生トラックの利用可能判定.
	 *
	 * @return true: 利用可能 / false: 利用不可
	 */
	protected final boolean isTrackReady() {
		return (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED);
	}
	/**
	 * エンジン準備処理. 
	 * @return 結果 (0: 成功)
	 */
	protected abstract int prepareEngine();
	/**
	 * 再生位置補正.
	 * 
	 * @return 結果
	 */
	protected final int getCurrentPosition() {
		if(sentenceDuration < 0) {
			// Before the duration is known, the estimate is one step back, or -1 at the start. For
			// startPos 100: currentStart 100 gives -1, and 120 gives 118.
			return currentStart - 2 >= startPos ? currentStart - 2 : -1;
		}
		int offset = 0;
		long milliSecOffset = 0;
		if(isTrackReady() && playbackHeadStart != -1) {
			if(audioTrack.getPlaybackHeadPosition() != playbackHeadStart) {
				// 再生ヘッド位置の差分をミリ秒に換算（100ms 補正）.
				int amendOffset = audioTrack.getPlaybackHeadPosition() - playbackHeadStart;
				// Converts played frames to ms and adds 100 ms. 8000 frames at 16000 Hz gives 500
				// + 100 = 600 ms.
				milliSecOffset =  (amendOffset * 1000) / sampleRate + 100;
			} else {
				milliSecOffset = 0;
			}
		}
		if(milliSecOffset < 0) {
			milliSecOffset = 0;
		}
		if(sentenceDuration > 0) {
			if(milliSecOffset < sentenceDuration) {
				// Scales the text length by the elapsed fraction. For length 40, duration 2000 ms
				// and 600 ms elapsed, the offset is 12, which offsetPosition turns into a text
				// position.
				offset = (int) (currentLength  * milliSecOffset / sentenceDuration);
			} else {
				offset = currentLength;
			}
		}
		int pos = currentStart;
		if(offset > 0 && source !=  null) {
			pos = source.offsetPosition(pos, offset);
		}
		return pos;
	}
	public int getVoiceId() {
		return 0;
	}
}

/*
 * Plays text through the native HIKARI and RYO engine classes, chosen by the VoiceEngine type
 * switch. The constructor probes each of the two catalog speakers by calling its unload routine
 * and keeps only those that link. It then loads a zero-terminated data blob from a raw resource
 * and creates a 16 kHz mono 16-bit streaming AudioTrack. prepareEngine reloads only when the
 * chosen speaker changes: it copies that speaker's database resource into dataDir once, then loads
 * it with the blob and an optional user dictionary. synthesize decodes text as Shift_JIS, applies
 * the voice settings, generates once to measure duration, then generates again while streaming
 * into the track.
 */
package jp.co.dalvozo.mcbook.readaloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import jp.co.dalvozo.mcbook.R;

import kr.co.evvitia.HIKARI;
import kr.co.evvitia.RYO;

/**
 * ボイステキスト処理ライブラリを利用した音声再生処理クラス.
 */
public final class VoiceTextPlayer extends AbstractTtsPlayer {
	/** ボイステキスト処理コンテキスト. */
	private final Context context;
	/** データ保存パス. */
	private final String dataDir;
	/** ユーザー辞書へのパス. */
	private final String userDictPath;
	/** 音声エンジン用データ. */
	private byte[] ttsData = null;

	/**
	 * Raw resources that installVoiceDb copies out for speaker indexes 0 and 1.
	 */
	private static final int hikariDbRes = R.raw.mor_vt1;
	private static final int ryoDbRes = R.raw.mor_vt2;

	// 話者.
	private final ReadAloudControl.SpeakerSet voiceCatalog;
	/**
	 * Position in the filtered voiceCatalog.speakers, not a speaker index. loadedVoiceIndex starts
	 * at -1 so the first prepareEngine always loads.
	 */
	private int voiceIndex = 0;
	private int loadedVoiceIndex = -1;

	// 音声エンジン.
	private final VoiceEngine engine = new VoiceEngine();
	/**
	 * engineType 1 routes every call to RYO; any other value routes to HIKARI.
	 */
	static final class VoiceEngine {
		// 0: HIKARI.
		// 1: RYO.
		int engineType = 0;

		public VoiceEngine() {

		}

		public final void unload() {
			if (engineType != 1) {
				HIKARI.UNLOADTTS();
			} else {
				RYO.UNLOADTTS();
			}
		}

		public final byte[] textToBuffer(int format, String text, int continuity) {
			if (engineType != 1) {
				// HIKARI.
				return HIKARI.TextToBuffer(
						format, text, continuity,
                        -1, -1, -1, -1, 1, -1);
			} else {
				// RYO.
				return RYO.TextToBuffer(
						format, text, continuity,
                        -1, -1, -1, -1, 1, -1);
			}
		}

		public final int unloadUserDict() {
			if (engineType != 1) {
				return HIKARI.UNLOADUserDict(1);
			} else {
				return RYO.UNLOADUserDict(1);
			}
		}

		/**
		 * Reads the status of the last textToBuffer call; synthesize treats 1 as the final buffer.
		 */
		public final int getBufferStatus() {
			if (engineType != 1) {
				return HIKARI.TextToBufferRTN();
			} else {
				return RYO.TextToBufferRTN();
			}
		}
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param context ボイステキスト処理コンテキスト
	 * @param dataDir 音声データファイル保存パス
	 * @param userDictPath ユーザー辞書ファイルパス
	 * @param tableFilename スキップテーブルファイル名  
	 * @param source テキスト ソース
	 */
	public VoiceTextPlayer(Context context, String dataDir, String userDictPath, String tableFilename, TextSource source) {
		super(tableFilename, source);
		
		this.context = context;
		this.dataDir = dataDir;
		this.userDictPath = userDictPath;

		// 話者リスト.
		// - 有効音声を検索.
		voiceCatalog = new ReadAloudControl.SpeakerSet();
		voiceCatalog.type = "voicetext";
		voiceCatalog.speakers = new ReadAloudControl.SpeakerSet.Speaker[2];
		voiceCatalog.speakers[0] = new ReadAloudControl.SpeakerSet.Speaker(0, "明るい声の女性", "女性");
		voiceCatalog.speakers[1] = new ReadAloudControl.SpeakerSet.Speaker(1, "落ち着いた声の男性", "男性");
		ArrayList<ReadAloudControl.SpeakerSet.Speaker> speakers = new ArrayList<>();
		// - 現在の音声、エンジン.
		int current = getVoiceId();
		if (voiceCatalog != null && voiceCatalog.speakers != null) {
			for (ReadAloudControl.SpeakerSet.Speaker speaker: voiceCatalog.speakers) {
				// A speaker whose native unload throws UnsatisfiedLinkError is dropped from the
				// catalog.
				engine.engineType = speaker.index;
				// - 音声解放.
				try {
					engine.unload();
					// - 有効音声追加.
					speakers.add(speaker);
				} catch (UnsatisfiedLinkError e) {
					continue;
				}
			}
		}
		voiceCatalog.speakers = speakers.toArray(new ReadAloudControl.SpeakerSet.Speaker[speakers.size()]);
		if (voiceCatalog.speakers.length > 0) {
			// 0: HIKARI.
			// 1: RYO.
			engine.engineType = voiceCatalog.speakers[0].index;
		}
		// Remaps voiceIndex to speaker 0's slot in the filtered list. If speaker 0 was dropped,
		// voiceIndex stays 0, which now means the first survivor.
		setSpeaker(current);

		// With no usable speaker, no data is loaded and no track is created, so isTrackReady stays
		// false and writes are skipped.
		if (voiceCatalog.speakers == null || voiceCatalog.speakers.length == 0) {
			return;
		}

		ttsData = loadVoiceData();
		if(ttsData == null) {
			return;
		}

		int sampleLimit = AudioTrack.getMinBufferSize(
				sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The buffer is at least sampleRate bytes, which is half a second of 16-bit mono audio.
		if(sampleLimit < sampleRate) {
			sampleLimit = sampleRate;
		}
		audioTrack = new AudioTrack(
				AudioManager.STREAM_MUSIC, sampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				sampleLimit, AudioTrack.MODE_STREAM);
	}

	/**
	 * 音声データベースファイルの配置処理.
	 *
	 * @param fileDir ファイル保存パス
	 *
	 * @return エラーコード
	 */
	private int installVoiceDb(final String fileDir) {
		final File baseDir = new File(fileDir);
		if(!baseDir.exists()) {
			baseDir.mkdirs();
		}
		File dbFile = null;
		int dbRes = 0;
		// For any voice id other than 0 or 1, nothing is copied and 0 is returned.
		switch(getVoiceId()) {
			case 0:
				dbRes = hikariDbRes;
				dbFile = new File(baseDir, "tts_single_db_hikari.vtdb");
				break;
			case 1:
				dbRes = ryoDbRes;
				dbFile = new File(baseDir, "tts_single_db_ryo.vtdb");
				break;
		}
		// The database is copied only when absent, so later loads reuse the file.
		if(dbFile != null && !dbFile.exists()) {
			InputStream in = null;
			FileOutputStream db = null;
			try {
				in = context.getResources().openRawResource(dbRes);
				db = new FileOutputStream(dbFile);
				VoiceTextPlayer.copyStream(in, db);
			} catch (IOException e) {
				// The partial file is deleted so the next attempt copies again. -3 flows back
				// through prepareEngine and makes playFrom abort.
				VoiceTextPlayer.closeQuietly(db);
				dbFile.delete();
				return -3;
			} finally {
				VoiceTextPlayer.closeQuietly(in);
				VoiceTextPlayer.closeQuietly(db);
			}
		}
		return 0;
	}

	/**
	 * ボイステキストデータのロード.
	 *
	 * @param path パス
	 *
	 * @return 成否
	 */
	private boolean loadTtsData(String path) {
		int result = -1;
		try {
			// An exception leaves result at -1, so the load reports failure. User dictionary
			// failures below are ignored.
			result = engine.engineType != 1 ?
					HIKARI.LOADTTS(path, ttsData) : RYO.LOADTTS(path, ttsData);
		} catch (Exception e) {
		}
		if (result != 0) {
			return false;
		}

		if(userDictPath != null) {
			try {
				File userDictFile = new File(userDictPath);
				if (engine.engineType != 1) {
					HIKARI.LOADUserDict(
							1, userDictFile.getAbsolutePath());
				} else {
					RYO.LOADUserDict(
							1, userDictFile.getAbsolutePath());
				}
			} catch(Exception e) {
			}
		}
		return true;
	}

	/**
	 * 音声生成結果に対するエラーレベルの返却処理.
	 *
	 * @param result 結果
	 *
	 * @return エラーレベル
	 */
	private static int toErrorCode(int result) {
		// Statuses 0, 1, -4 and -5 become 0, which moves on to the next sentence. Anything else
		// becomes -1, which ends playback. This player never returns 1 or 2.
		if(result == 0 || result == 1) {
			return 0;
		} else if(result == -4 || result == -5) {
			return 0;
		}
		// その他のエラー
		return -1;
	}

	/**
	 * 音声エンジン用データをリソースから読み込み.
	 *
	 * @return データ（終端に 0 を付加）
	 */
	private byte[] loadVoiceData() {
		// The trailing zero is appended only when something was copied. An empty copy yields null,
		// and the constructor then skips creating the track.
		if(source == null) {
			return null;
		}
		byte[] bytes = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			in = context.getResources().openRawResource(R.raw.mor_vt);
			out = new ByteArrayOutputStream();
			source.copy(in, out);
			if(out.size() != 0) {
				out.write(0);
				bytes = out.toByteArray();
			}
		} catch(NoSuchFieldError e) {
		} finally {
			closeQuietly(out);
			closeQuietly(in);
		}
		return bytes;
	}

	/**
	 * 音声データ変換処理.
	 */
	@Override
	protected final synchronized int synthesize(String text, int pause) {
		byte[] bytes = null;
		if(source != null) {
			bytes = source.readBytes(text);
		}
		if(bytes != null) {
			String handled;
			try {
				int validLen = bytes.length;
				// Drops the trailing zero from readBytes before decoding.
				if(bytes[bytes.length - 1] == 0) {
					--validLen;
				}
				handled = new String(bytes, 0, validLen, "Shift_JIS");
			} catch (UnsupportedEncodingException e) {
				return 0;
			}
			
			// Call VoiceText.
			synchronized (this) {
				// Cleared before synthesis, so a rate change made after this point ends the
				// transfer loop.
				settingsChanged = false;
				// エンジン種別で呼び分け.
				int intPitch = Math.round((float) pitch * 100);
				int intSpeed = Math.round((float) speed * 100);
				int intVolume = Math.round((float) volume * 100);
				if (engine.engineType != 1) {
					HIKARI.SetPitchSpeedVolumePause(intPitch, intSpeed, intVolume, pause);
				} else {
					RYO.SetPitchSpeedVolumePause(intPitch, intSpeed, intVolume, pause);
				}
				// - 読点ポーズ設定.
				int pauseTime = commaPause;
				if (engine.engineType != 1) {
					HIKARI.SetCommaPause(pauseTime);
				} else {
					RYO.SetCommaPause(pauseTime);
				}

				// 音声生成（生成時間の計測）.
				int format = HIKARI.VT_BUFFER_API_FMT_S16PCM;
				int status = 0;
				int continuous = 0;
				byte[] result = null;
				// 生成時間.
				int thisDuration = 0;
				// This pass only sums durations: bytes / (16000 * 2) ms per buffer, so 32000 bytes
				// counts as 1000 ms.
				while (status != 1) {
					result = engine.textToBuffer(format, handled, continuous);
					status = engine.getBufferStatus();
					if (result == null) {
						return toErrorCode(status);
					}
					int affectedDuration = (result.length * 1000) / (sampleRate * 2);
					thisDuration += affectedDuration;
					// next sentence.
					continuous = 1;
				}

				// - ポーズ実行.
				try {
					// The pause is slept on the playback thread before streaming starts, forming
					// the gap before the sentence.
					Thread.sleep(pause);
				} catch (InterruptedException e) {
				}

				// 音声転送.
				sentenceDuration = thisDuration;
				if (sentenceDuration <= 0) {
					return 0;
				}
				// 転送実行.
				int transferLimit = 4000;	// Block length.
				int written = 0;
				int resultLength = 0;
				status = 0;
				continuous = 0;
				// Generation restarts with continuity 0 so the same text is produced again for
				// playback. While paused, the loop polls every 100 ms.
				while (!stopped && !settingsChanged) {
					// 一時停止中は待機.
					if(paused) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					// - 転送済みなら次のバッファを生成.
					if (written >= resultLength) {
						// Status 1 with every byte written means the final buffer is done.
						if (status == 1) {
							return 0;
						}
						result = engine.textToBuffer(format, handled, continuous);
						status = engine.getBufferStatus();
						if (result == null) {
							return toErrorCode(status);
						}
						resultLength = result.length;
						written = 0;
					}
					int sublen = resultLength - written;
					if (sublen >= transferLimit) {
						sublen = transferLimit;
					}
					// - 分割送信実行.
					if (isTrackReady()) {
						audioTrack.write(result, written, sublen);
					}
					written += sublen;
					continuous = 1;
				}
				// - abort.
				engine.textToBuffer(format, null, 2);
				return 0;
			}
		}
		return 0;
	}

	/**
	 * 話者切り替え.
	 *
	 * @param index 話者番号
	 */
	@Override
	public final void setSpeaker(int index) {
		// Matches by speaker index. An unknown index leaves voiceIndex unchanged, and a change
		// takes effect at the next prepareEngine.
		if(voiceCatalog != null && voiceCatalog.speakers != null) {
			for(int i = 0; i < voiceCatalog.speakers.length; ++i) {
				if(voiceCatalog.speakers[i].index == index) {
					voiceIndex = i;
					break;
				}
			}
		}
	}

	/**
	 * 再生トラックと音声エンジンの解放.
	 */
	@Override
	public final void release() {
		super.release();
		try {
			// Errors from the native calls are swallowed.
			engine.unload();
			engine.unloadUserDict();
		} catch(Error e) {
		}
	}

	/**
	 * 話者取得.
	 *
	 * @return 話者リスト
	 */
	@Override
	public final ReadAloudControl.SpeakerSet.Speaker[] getSpeakers() {
		return voiceCatalog != null ? voiceCatalog.speakers : null;
	}
	@Override
	protected final int prepareEngine() {
		if(loadedVoiceIndex == voiceIndex) {
			return 0;
		}
		// - 解放.
		engine.unload();
		engine.unloadUserDict();
		// Recorded before installing and loading, so a failed load is not retried for the same
		// speaker.
		loadedVoiceIndex = voiceIndex;
		engine.engineType = getVoiceId();
		final String dataPath = dataDir;
		// データ準備.
		int error = installVoiceDb(dataPath);
		if(error != 0) {
			return error;
		}
		boolean loaded = loadTtsData(dataPath);
		if(!loaded) {
			return -5;
		}
		return 0;
	}
	/**
	 * 現在の話者取得.
	 *
	 * @return 話者番号
	 */
	@Override
	public final int getVoiceId() {
		if(voiceCatalog != null
				&& voiceCatalog.speakers != null
				&& voiceIndex >= 0
				&& voiceIndex < voiceCatalog.speakers.length) {
			return voiceCatalog.speakers[voiceIndex].index;
		}
		// -1 makes installVoiceDb copy nothing.
		return -1;
	}
}

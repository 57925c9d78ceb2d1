/*
 * Exposes a native text-to-speech library to Java as one static class: integer code tables, native
 * method declarations and a few Java wrappers around them. Loading the library in the static
 * initializer has to succeed before any native method can run. The code tables give named values
 * for result codes, output format codes and numbered request identifiers. The three EXT wrappers
 * run the text through an MS932 encoding step and then call the matching native overload with -1
 * as the last argument. All state is static, so every caller in the process shares it.
 */
package kr.co.evvitia;

import android.util.Log;


public class HIKARI {

	/**
	 * Text format selectors; the values skip from 0 to 4.
	 */
	public static int VT_TEXT_FMT_PLAIN_TEXT = 0;

	public static int VT_TEXT_FMT_JEITA = 4;

	/**
	 * Results of loading the speech database: 0 is success and 1 to 11 each name a failing
	 * component, so success is the only zero value.
	 */
	public static int VT_LOADTTS_SUCCESS = 0;

	public static int VT_LOADTTS_ERROR_CONFLICT_DBPATH = 1;

	public static int VT_LOADTTS_ERROR_TTS_STRUCTURE = 2;

	public static int VT_LOADTTS_ERROR_TAGGER = 3;

	public static int VT_LOADTTS_ERROR_BREAK_INDEX = 4;

	public static int VT_LOADTTS_ERROR_TPP_DICT = 5;

	public static int VT_LOADTTS_ERROR_TABLE = 6;

	public static int VT_LOADTTS_ERROR_UNIT_INDEX = 7;

	public static int VT_LOADTTS_ERROR_PROSODY_DB = 8;

	public static int VT_LOADTTS_ERROR_PCM_DB = 9;

	public static int VT_LOADTTS_ERROR_PM_DB = 10;

	public static int VT_LOADTTS_ERROR_UNKNOWN = 11;

	/**
	 * Unlike the database-load codes above, user-dictionary results use 1 for success and negative
	 * values for errors, so a check against zero does not work here.
	 */
	public static int VT_LOAD_USERDICT_SUCCESS = 1;

	public static int VT_LOAD_USERDICT_ERROR_INVALID_INDEX = -1;

	public static int VT_LOAD_USERDICT_ERROR_INDEX_BUSY = -2;

	public static int VT_LOAD_USERDICT_ERROR_LOAD_FAIL = -3;

	public static int VT_LOAD_USERDICT_ERROR_UNKNOWN = -4;

	public static int VT_UNLOAD_USERDICT_SUCCESS = 1;

	public static int VT_UNLOAD_USERDICT_ERROR_NULL_INDEX = -1;

	public static int VT_UNLOAD_USERDICT_ERROR_INVALID_INDEX = -2;

	public static int VT_UNLOAD_USERDICT_ERROR_UNKNOWN = -3;

	/**
	 * File-output results follow the same positive-success, negative-error convention, with -7 as
	 * the catch-all.
	 */
	public static int VT_FILE_API_SUCCESS = 1;

	public static int VT_FILE_API_ERROR_INVALID_FORMAT = -1;

	public static int VT_FILE_API_ERROR_CREATE_THREAD = -2;

	public static int VT_FILE_API_ERROR_NULL_TEXT = -3;

	public static int VT_FILE_API_ERROR_EMPTY_TEXT = -4;

	public static int VT_FILE_API_ERROR_DB_NOT_LOADED = -5;

	public static int VT_FILE_API_ERROR_OUT_FILE_OPEN = -6;

	public static int VT_FILE_API_ERROR_UNKNOWN = -7;

	/**
	 * File output format codes. The raw formats 0 to 3 share their numbers with the buffer formats
	 * below, and 4 onward add a container.
	 */
	public static int VT_FILE_API_FMT_S16PCM = 0;

	public static int VT_FILE_API_FMT_ALAW = 1;

	public static int VT_FILE_API_FMT_MULAW = 2;

	public static int VT_FILE_API_FMT_DADPCM = 3;

	public static int VT_FILE_API_FMT_S16PCM_WAVE = 4;

	public static int VT_FILE_API_FMT_U08PCM_WAVE = 5;

	public static int VT_FILE_API_FMT_ALAW_WAVE = 7;

	public static int VT_FILE_API_FMT_MULAW_WAVE = 8;

	public static int VT_FILE_API_FMT_MULAW_AU = 9;

	public static int VT_BUFFER_API_FMT_S16PCM = 0;

	public static int VT_BUFFER_API_FMT_ALAW = 1;

	public static int VT_BUFFER_API_FMT_MULAW = 2;

	public static int VT_BUFFER_API_FMT_DADPCM = 3;

	/**
	 * Buffer-call states use 0 for still processing and 1 for done, so only the negative values
	 * are errors.
	 */
	public static int VT_BUFFER_API_PROCESSING = 0;

	public static int VT_BUFFER_API_DONE = 1;

	public static int VT_BUFFER_API_ERROR_INVALID_FORMAT = -1;

	public static int VT_BUFFER_API_ERROR_CREATE_THREAD = -2;

	public static int VT_BUFFER_API_ERROR_NULL_TEXT = -3;

	public static int VT_BUFFER_API_ERROR_EMPTY_TEXT = -4;

	public static int VT_BUFFER_API_ERROR_NULL_BUFFER = -5;

	public static int VT_BUFFER_API_ERROR_DB_NOT_LOADED = -6;

	public static int VT_BUFFER_API_ERROR_THREAD_BUSY = -7;

	public static int VT_BUFFER_API_ERROR_ABNORMAL_CONDITION = -8;

	public static int VT_BUFFER_API_ERROR_UNKNOWN = -9;

	/**
	 * Info-call results use 0 for success and positive values for errors, which is the convention
	 * of the database-load codes.
	 */
	public static int VT_INFO_SUCCESS = 0;

	public static int VT_INFO_ERROR_NOT_SUPPORTED_REQUEST = 1;

	public static int VT_INFO_ERROR_INVALID_REQUEST = 2;

	public static int VT_INFO_ERROR_NULL_VALUE = 3;

	public static int VT_INFO_ERROR_SHORT_LENGTH_VALUE = 4;

	public static int VT_INFO_ERROR_UNKNOWN = 5;

	/**
	 * Numbered request identifiers from 0 to 32. The pitch, speed, volume and pause entries come
	 * in consecutive max, default and min triples.
	 */
	public static int VT_BUILD_DATE = 0;

	public static int VT_VERIFY_CODE = 1;

	public static int VT_MAX_CHANNEL = 2;

	public static int VT_DB_DIRECTORY = 3;

	public static int VT_LOAD_SUCCESS_CODE = 4;

	public static int VT_MAX_SPEAKER = 5;

	public static int VT_DEF_SPEAKER = 6;

	public static int VT_CODEPAGE = 7;

	public static int VT_DB_ACCESS_MODE = 8;

	public static int VT_FIXED_POINT_SUPPORT = 9;

	public static int VT_SAMPLING_FREQUENCY = 10;

	public static int VT_MAX_PITCH_RATE = 11;

	public static int VT_DEF_PITCH_RATE = 12;

	public static int VT_MIN_PITCH_RATE = 13;

	public static int VT_MAX_SPEED_RATE = 14;

	public static int VT_DEF_SPEED_RATE = 15;

	public static int VT_MIN_SPEED_RATE = 16;

	public static int VT_MAX_VOLUME = 17;

	public static int VT_DEF_VOLUME = 18;

	public static int VT_MIN_VOLUME = 19;

	public static int VT_MAX_SENT_PAUSE = 20;

	public static int VT_DEF_SENT_PAUSE = 21;

	public static int VT_MIN_SENT_PAUSE = 22;

	public static int VT_DB_BUILD_DATE = 23;

	public static int VT_MAX_COMMA_PAUSE = 24;

	public static int VT_DEF_COMMA_PAUSE = 25;

	public static int VT_MIN_COMMA_PAUSE = 26;

	public static int VT_MAX_SYMBOL_OPEN_PAUSE = 27;

	public static int VT_DEF_SYMBOL_OPEN_PAUSE = 28;

	public static int VT_MIN_SYMBOL_OPEN_PAUSE = 29;

	public static int VT_MAX_SYMBOL_CLOSE_PAUSE = 30;

	public static int VT_DEF_SYMBOL_CLOSE_PAUSE = 31;

	public static int VT_MIN_SYMBOL_CLOSE_PAUSE = 32;

	/**
	 * License-check results: 0 is success and each negative value names the failing field.
	 */
	public static int VT_CHECKLICENSE_SUCCESS = 0;

	public static int VT_CHECKLICENSE_ERROR_NOTEXIST = -1;

	public static int VT_CHECKLICENSE_ERROR_INVALIDFORMAT = -2;

	public static int VT_CHECKLICENSE_ERROR_EXPIREDATE = -3;

	public static int VT_CHECKLICENSE_ERROR_HOSTID = -4;

	public static int VT_CHECKLICENSE_ERROR_OS = -5;

	public static int VT_CHECKLICENSE_ERROR_LANG = -6;

	public static int VT_CHECKLICENSE_ERROR_SPEAKER = -7;

	public static int VT_CHECKLICENSE_ERROR_VERSION = -8;

	public static int VT_CHECKLICENSE_ERROR_DBACCESS = -9;

	public static int VT_CHECKLICENSE_ERROR_SAMPLING = -10;

	public static int VT_CHECKLICENSE_ERROR_DBSIZE = -11;

	static {
		// Runs once, when the class is first initialized. If the library cannot be found, class
		// initialization fails with an UnsatisfiedLinkError, and no member of this class can then
		// be used.
		System.loadLibrary("vt_hikari_h16_8");
	}

	/**
	 * Each native declaration is bound to a symbol in the library loaded above and is resolved the
	 * first time it is called.
	 */
	public static native int LOADTTS(String db_path, byte[] table);

	public static native int LOADTTSEXT(String db_path, byte[] table);

	public static native void UNLOADTTS();

	public static native int LOADUserDict(int index, String userdictFile);

	public static native int UNLOADUserDict(int index);

	public static native int CheckLicense(byte[] license);

	public static native String GetVersion();

	public static native byte[] TextToBuffer(int speaker, String text,
			int pitchRate, int speedRate, int volume, int sentencePause,
			int commaPause, int symbolOpenPause, int symbolClosePause);

	/**
	 * This overload takes an extra byte array after the nine parameters of the previous one.
	 */
	public static native byte[] TextToBuffer(int speaker, String text,
			int pitchRate, int speedRate, int volume, int sentencePause,
			int commaPause, int symbolOpenPause, int symbolClosePause,
			byte[] bytes);

	/**
	 * Converts the text with toMs932Bytes, then calls the nine-argument native TextToBuffer. The
	 * caller's first eight arguments are passed on and -1 goes in the ninth position, so
	 * symbolClosePause does not reach the native call.
	 */
	public static byte[] TextToBufferEXT(int speaker, String text,
			int pitchRate, int speedRate, int volume, int sentencePause,
			int commaPause, int symbolOpenPause, int symbolClosePause) {
		toMs932Bytes(text);

		return TextToBuffer(speaker, text, pitchRate, speedRate,
				volume, sentencePause, commaPause, symbolOpenPause, -1);
	}

	public static native byte[] TextToBufferHighlight(int speaker, String text,
			int pitchRate, int speedRate, int volume, int sentencePause,
			int commaPause, int symbolOpenPause, int symbolClosePause);

	public static native byte[] TextToBufferHighlight(int speaker, String text,
			int pitchRate, int speedRate, int volume, int sentencePause,
			int commaPause, int symbolOpenPause, int symbolClosePause,
			byte[] bytes);

	/**
	 * Same pattern as TextToBufferEXT: MS932 conversion, then the nine-argument native highlight
	 * overload with -1 in place of symbolClosePause.
	 */
	public static byte[] TextToBufferHighlightEXT(int speaker, String text,
			int pitchRate, int speedRate, int volume, int sentencePause,
			int commaPause, int symbolOpenPause, int symbolClosePause) {
		toMs932Bytes(text);

		return TextToBufferHighlight(speaker, text, pitchRate, speedRate,
				volume, sentencePause, commaPause, symbolOpenPause, -1);
	}

	public static native int TextToBufferRTN();

	public static native int TextToBufferHighlightRTN();

	public static native int TextToFile(int speaker, String text,
			String fileName, int pitchRate, int speedRate, int volume,
			int sentencePause, int commaPause, int symbolOpenPause);

	public static native int TextToFile(int speaker, String text,
			String fileName, int pitchRate, int speedRate, int volume,
			int sentencePause, int commaPause, int symbolOpenPause, byte[] buf);

	/**
	 * TextToFile has no symbolClosePause parameter, so here -1 replaces the caller's
	 * symbolOpenPause in the ninth position. The returned int is passed back unchanged.
	 */
	public static int TextToFileEXT(int speaker, String text, String fileName,
			int pitchRate, int speedRate, int volume, int sentencePause,
			int commaPause, int symbolOpenPause) {
		toMs932Bytes(text);
		return TextToFile(speaker, text, fileName, pitchRate, speedRate, volume,
				sentencePause, commaPause, -1);
	}

	public static native void SetPitchSpeedVolumePause(int pitchRate,
			int speedRate, int volume, int sentencePause);

	public static native void SetEmphasisFactor(int emphasis);

	public static native void SetParenthesisCharNumber(int symbolClosePause);

	public static native void SetCommaPause(int commapause);

	public static native int GetDBSize();

	public static native String GetTTSInfo(int info);

	/**
	 * Encodes the string with the Java MS932 charset. Any exception is caught and its stack trace
	 * printed, including the NullPointerException from a null str or an unsupported charset, and
	 * the method then returns null. The log line runs only after a successful encoding.
	 */
	static private byte[] toMs932Bytes(String str) {
		byte[] buffer = null;
		try {
			buffer = str.getBytes("MS932");
			Log.i("VWTEST", "convert Text for multibyte");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer;

	}

	/**
	 * Public static field shared by all callers, with no synchronization around it. Nothing in
	 * this class assigns it, so it stays null unless other code sets it.
	 */
	public static String highlightMessage;
	
}

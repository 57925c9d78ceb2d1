/*
 * Binds Java to a native speech-synthesis library, which it loads when the class is first
 * initialized. It exposes the library's result, format and info-request codes as integer static
 * fields, and declares its native entry points for loading databases and user dictionaries,
 * synthesizing text to a file or buffer, tuning prosody and querying information. The result
 * groups include DB-not-loaded errors, so LOADTTS or LOADTTSEXT is expected before synthesis
 * calls, and UNLOADTTS releases the data. The EXT wrappers run a MS932 conversion and then forward
 * to the native overloads.
 */
package kr.co.evvitia;

import android.util.Log;

public class AKIRA {

	static {
		// Runs once, when the class is first initialized, so the native methods are bound before
		// any of them can run; if the library cannot be found, initialization fails with
		// UnsatisfiedLinkError and every later use of the class fails.
		System.loadLibrary("vt_akira_h16_8");
	}

	// VT_TEXT_FORMAT
	public static int VT_TEXT_FMT_PLAIN_TEXT = 0;
	public static int VT_TEXT_FMT_JEITA = 4;

	// VT_LOADTTS
	public static int VT_LOADTTS_SUCCESS = 0;
	/**
	 * These codes are offsets from SUCCESS, so PM_DB is 0 + 10 = 10. Because the fields are not
	 * final, the sums are computed once at class initialization, and assigning SUCCESS later does
	 * not move them.
	 */
	public static int VT_LOADTTS_ERROR_CONFLICT_DBPATH = VT_LOADTTS_SUCCESS + 1;
	public static int VT_LOADTTS_ERROR_TTS_STRUCTURE = VT_LOADTTS_SUCCESS + 2;
	public static int VT_LOADTTS_ERROR_TAGGER = VT_LOADTTS_SUCCESS + 3;
	public static int VT_LOADTTS_ERROR_BREAK_INDEX = VT_LOADTTS_SUCCESS + 4;
	public static int VT_LOADTTS_ERROR_TPP_DICT = VT_LOADTTS_SUCCESS + 5;
	public static int VT_LOADTTS_ERROR_TABLE = VT_LOADTTS_SUCCESS + 6;
	public static int VT_LOADTTS_ERROR_UNIT_INDEX = VT_LOADTTS_SUCCESS + 7;
	public static int VT_LOADTTS_ERROR_PROSODY_DB = VT_LOADTTS_SUCCESS + 8;
	public static int VT_LOADTTS_ERROR_PCM_DB = VT_LOADTTS_SUCCESS + 9;
	public static int VT_LOADTTS_ERROR_PM_DB = VT_LOADTTS_SUCCESS + 10;
	public static int VT_LOADTTS_ERROR_UNKNOWN = VT_LOADTTS_SUCCESS + 11;

	// VT_LOADUserDict
	public static int VT_LOAD_USERDICT_SUCCESS = 1;
	/**
	 * User-dictionary loading reports success as 1 and errors as negatives, while LOADTTS reports
	 * success as 0 and errors as positives, so each result must be compared against its own group.
	 */
	public static int VT_LOAD_USERDICT_ERROR_INVALID_INDEX = -1;
	public static int VT_LOAD_USERDICT_ERROR_INDEX_BUSY = -2;
	public static int VT_LOAD_USERDICT_ERROR_LOAD_FAIL = -3;
	public static int VT_LOAD_USERDICT_ERROR_UNKNOWN = -4;

	// VT_UNLOADUserDict
	public static int VT_UNLOAD_USERDICT_SUCCESS = 1;
	public static int VT_UNLOAD_USERDICT_ERROR_NULL_INDEX = -1;
	public static int VT_UNLOAD_USERDICT_ERROR_INVALID_INDEX = -2;
	public static int VT_UNLOAD_USERDICT_ERROR_UNKNOWN = -3;

	// VT_FILE_API_RESULT
	public static int VT_FILE_API_SUCCESS = 1;
	/**
	 * File API success is 1 and errors run from -1 to -7, with UNKNOWN as the lowest.
	 */
	public static int VT_FILE_API_ERROR_INVALID_FORMAT = -1;
	public static int VT_FILE_API_ERROR_CREATE_THREAD = -2;
	public static int VT_FILE_API_ERROR_NULL_TEXT = -3;
	public static int VT_FILE_API_ERROR_EMPTY_TEXT = -4;
	public static int VT_FILE_API_ERROR_DB_NOT_LOADED = -5;
	public static int VT_FILE_API_ERROR_OUT_FILE_OPEN = -6;
	public static int VT_FILE_API_ERROR_UNKNOWN = -7;

	// VT_FILE_API_FORMAT
	public static int VT_FILE_API_FMT_S16PCM = 0;
	public static int VT_FILE_API_FMT_ALAW = 1;
	public static int VT_FILE_API_FMT_MULAW = 2;
	public static int VT_FILE_API_FMT_DADPCM = 3;
	public static int VT_FILE_API_FMT_S16PCM_WAVE = 4;
	public static int VT_FILE_API_FMT_U08PCM_WAVE = 5;
	/**
	 * No constant in this group has the value 6, so the file format codes are not contiguous.
	 */
	public static int VT_FILE_API_FMT_ALAW_WAVE = 7;
	public static int VT_FILE_API_FMT_MULAW_WAVE = 8;
	public static int VT_FILE_API_FMT_MULAW_AU = 9;

	// VT_BUFFER_API_FORMAT
	public static int VT_BUFFER_API_FMT_S16PCM = 0;
	/**
	 * Buffer formats reuse 0 to 3 with the same names as the first four file formats, but they are
	 * separate fields.
	 */
	public static int VT_BUFFER_API_FMT_ALAW = 1;
	public static int VT_BUFFER_API_FMT_MULAW = 2;
	public static int VT_BUFFER_API_FMT_DADPCM = 3;

	// VT_BUFFER_API_RESULT
	public static int VT_BUFFER_API_PROCESSING = 0;
	/**
	 * Two non-negative states, processing and done, are kept apart from the negative errors, so a
	 * check for a value below zero catches every error in this group.
	 */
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

	// VT_INFO_RESULT
	public static int VT_INFO_SUCCESS = 0;
	/**
	 * Info results use 0 for success and positive values for errors, the reverse sign convention
	 * of the file and buffer groups.
	 */
	public static int VT_INFO_ERROR_NOT_SUPPORTED_REQUEST = 1;
	public static int VT_INFO_ERROR_INVALID_REQUEST = 2;
	public static int VT_INFO_ERROR_NULL_VALUE = 3;
	public static int VT_INFO_ERROR_SHORT_LENGTH_VALUE = 4;
	public static int VT_INFO_ERROR_UNKNOWN = 5;

	// VT_INFO_REQUEST
	public static int VT_BUILD_DATE = 0;
	/**
	 * Request codes run from 0 to 32 without gaps. Most come in max, default, min triples for each
	 * tunable setting, and DB_BUILD_DATE at 23 sits between the sentence-pause and comma-pause
	 * triples.
	 */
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

	// VT_CHECKLICENSE_RESULT
	public static int VT_CHECKLICENSE_SUCCESS = 0;
	/**
	 * License results are 0 for success and -1 to -11 for errors.
	 */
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

	/** DB Path Set, 합성모듈 데이터 초기화 */
	public static native int LOADTTS(String dbpath, byte[] buf);

	public static native int LOADUserDict(int dbIndex, String dbFile);

	/** 텍스트를 합성하고 그 음성을 파일에 저장하는 함수  */
	public static native int TextToFile(int speaker, String text, String fileName, int pRate, int sRate, int vContour, int sPause, int cPause, int oSPause);

	public static native int TextToFile(int speaker, String text, String fileName, int pRate, int sRate, int vContour, int sPause, int cPause, int oSPause, byte[] buf);

	/**
	 * Forwards to the nine-argument native TextToFile. Every argument passes through except
	 * oSPause, which is sent as -1 whatever the caller passes, so oSPause = 300 still reaches
	 * native code as -1.
	 */
	public static int TextToFileEXT(int speaker, String text, String fileName, int pRate, int sRate, int vContour, int sPause, int cPause, int oSPause) {
		encodeMs932(text);
		return TextToFile(speaker, text, fileName, pRate, sRate, vContour, sPause, cPause, -1);
	}

	/** 텍스트를 합성하고 그 음성을 메모리(음성정보에 관한 구조체로서 구성된 ram 영역)에 저장하는 함수 */
	public static native byte[] TextToBuffer(int speaker, String text, int pRate, int sRate, int vContour, int sPause, int cPause, int oSPause, int cSPause);

	public static native byte[] TextToBuffer(int speaker, String text, int pRate, int sRate, int vContour, int sPause, int cPause, int oSPause, int cSPause, byte[] buf);

	/**
	 * Forwards to the native TextToBuffer with oSPause passed through and cSPause sent as -1. For
	 * example, cSPause = 200 still arrives as -1.
	 */
	public static byte[] TextToBufferEXT(int speaker, String text, int pRate, int sRate, int vContour, int sPause, int cPause, int oSPause, int cSPause) {
		encodeMs932(text);
		return TextToBuffer(speaker, text, pRate, sRate, vContour, sPause, cPause, oSPause, -1);
	}

	/** 객체 합성 최대 글자수를 조절 */
	public static native void SetParenthesisCharNumber(int t);

	/** 강세를 조절 */
	public static native void SetEmphasisFactor(int t);

	public static native void SetCommaPause(int t);

	public static native void SetPitchSpeedVolumePause(int p, int s, int v, int sp);

	public static native int TextToBufferRTN();

	/** 합성모듈 데이터 해제 */
	public static native void UNLOADTTS();

	public static native int UNLOADUserDict(int dbIndex);

	public static native byte[] TextToBufferHighlight(int speaker, String text, int pRate, int sRate, int vContour, int sPause, int cPause, int oSPause, int cSPause);

	public static native byte[] TextToBufferHighlight(int speaker, String text, int pRate, int sRate, int vContour, int sPause, int cPause, int oSPause, int cSPause, byte[] buf);

	/**
	 * Follows the same pattern as TextToBufferEXT: all arguments are forwarded to the native
	 * highlight call, except cSPause, which is sent as -1.
	 */
	public static byte[] TextToBufferHighlightEXT(int speaker, String text, int pRate, int sRate, int vContour, int sPause, int cPause, int oSPause, int cSPause) {
		encodeMs932(text);
		return TextToBufferHighlight(speaker, text, pRate, sRate, vContour, sPause, cPause, oSPause, -1);
	}

	public static native int TextToBufferHighlightRTN();

	/**
	 * Public, static and mutable, with no initializer, so it holds null until something assigns
	 * it.
	 */
	public static String highlightMessage;

	/** DB의 크기를 확인 */
	public static native int GetDBSize();

	public static native String GetTTSInfo(int bytechar);

	public static native String GetVersion();

	public static native int LOADTTSEXT(String dbpath, byte[] buf);

	public static native int CheckLicense(byte[] buf);

	/** 텍스트를 MS932 바이트로 변환, 실패 시 null */
	private static byte[] encodeMs932(String text) {
		// Starts as null so that any failed conversion falls through to return null.
		byte multibyte[] = null;
		try {
			// The MS932 charset is looked up by name; an unsupported name throws
			// UnsupportedEncodingException, and null text throws NullPointerException, and the
			// catch below handles both. The log line runs only after a successful conversion.
			multibyte = text.getBytes("MS932");
			Log.i("VWTEST", "convert Text for multibyte");
		} catch (Exception e) {
			// The exception is printed and not rethrown, so the caller sees only a null return.
			e.printStackTrace();
		}
		return multibyte;
	}

}

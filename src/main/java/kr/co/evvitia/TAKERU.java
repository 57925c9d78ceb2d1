/*
 * Exposes a native text-to-speech library to Java as static methods on one class, loading the
 * library when the class is first initialized. The native calls cover loading and unloading the
 * engine database with a license, user dictionaries, synthesis into a byte array or a file, voice
 * settings, and information queries. Three Java wrappers encode the text to MS932 and then
 * delegate to the matching native synthesis call with the accent speaker forced to -1. Integer
 * constants name the return codes, output formats and information request ids, and their success
 * values differ from group to group.
 */
package kr.co.evvitia;

import android.util.Log;

public class TAKERU
{
	static { System.loadLibrary("vt_takeru_h16_8"); }

	public static native void UNLOADTTS();
	/**
	 * The returned int matches the VT_LOADTTS_* constants, where 0 is success and 1 to 11 are
	 * errors.
	 */
	public static native int LOADTTS(String dbPath, byte[] license);
	public static native int LOADTTSEXT(String dbPath, byte[] license);
	/**
	 * Unlike LOADTTS, success here is 1 and failures are negative (VT_LOAD_USERDICT_* and
	 * VT_UNLOAD_USERDICT_*), so compare against the named constant rather than 0.
	 */
	public static native int LOADUserDict(int index, String path);
	public static native int UNLOADUserDict(int index);
	public static native byte[] TextToBuffer(int nThread, String text, int nTfmt, int nSpeaker, int nPitch, int nVolume, int nSpeed, int nSentencePause, int nAccentSpeaker);
	/**
	 * Same parameters as the overload above, plus a trailing byte array passed through to native
	 * code.
	 */
	public static native byte[] TextToBuffer(int nThread, String text, int nTfmt, int nSpeaker, int nPitch, int nVolume, int nSpeed, int nSentencePause, int nAccentSpeaker, byte[] nBufferSize);
	public static native byte[] TextToBufferHighlight(int nThread, String text, int nTfmt, int nSpeaker, int nPitch, int nVolume, int nSpeed, int nSentencePause, int nAccentSpeaker);
	public static native byte[] TextToBufferHighlight(int nThread, String text, int nTfmt, int nSpeaker, int nPitch, int nVolume, int nSpeed, int nSentencePause, int nAccentSpeaker, byte[] nBufferSize); 
	public static native int TextToFile(int nThread, String text, String fileName, int nSpeaker, int nPitch, int nVolume, int nSpeed, int nSentencePause, int nAccentSpeaker);
	/**
	 * Returns an int status; the VT_FILE_API_* constants use 1 for success and negative values for
	 * errors.
	 */
	public static native int TextToFile(int nThread, String text, String fileName, int nSpeaker, int nPitch, int nVolume, int nSpeed, int nSentencePause, int nAccentSpeaker, byte[] nFileSize); 
	public static native int TextToBufferRTN();
	public static native int TextToBufferHighlightRTN();
	public static native String GetVersion();
	public static native String GetTTSInfo(int nTtsInfo);
	public static native void SetPitchSpeedVolumePause(int nPitch, int nSpeed, int nVolume, int nSentencePause);
	public static native void SetEmphasisFactor(int nEph_Level);
	public static native void SetCommaPause(int nCommaPause);
	public static native void SetParenthesisCharNumber(int nMaxNum);
	public static native int GetDBSize();
	public static native int CheckLicense(byte[] nLicense);
	
	
	public static String highlightMessage;
	/**
	 * Returns null rather than throwing if encoding fails. This includes a null argument, whose
	 * NullPointerException the catch below also swallows after printing the stack trace.
	 */
	private static byte[] encodeToMultibyte(String convertee)
	{
		byte[] encodeText = null;
		try {
			// String.getBytes(String) throws UnsupportedEncodingException when the runtime lacks
			// the named charset, which this method turns into a null result.
			encodeText = convertee.getBytes("MS932"); //encode text as MS932
			// Runs only after a successful encode, so every EXT call that gets this far logs one
			// info line under this tag.
			Log.i("VWTEST", "convert Text for multibyte");
		} catch (Exception e) {
			e.printStackTrace();
		}	
	
		return encodeText;
	}
	
	// The encoded bytes are not used; the native call receives the original text and -1 as accent speaker.
	public static byte[] TextToBufferEXT(int nThread, String text, int nTfmt, int nSpeaker, int nPitch, int nVolume, int nSpeed, int nSentencePause, int nAccentSpeaker)
	{
		// The encode step still runs, so a text the charset cannot handle only costs a printed
		// stack trace. The original String is what reaches native code.
		byte[] szText_Multibyte = encodeToMultibyte(text);		
		return TextToBuffer(nThread, text, nTfmt, nSpeaker, nPitch, nVolume, nSpeed, nSentencePause, -1);
	}
	
	/**
	 * Mirrors TextToBufferEXT for the highlight call: encodes, then ignores both the encoded bytes
	 * and the nAccentSpeaker argument, passing -1 instead.
	 */
	public static byte[] TextToBufferHighlightEXT(int nThread, String text, int nTfmt, int nSpeaker, int nPitch, int nVolume, int nSpeed, int nSentencePause, int nAccentSpeaker)
	{
		byte[] szText_Multibyte = encodeToMultibyte(text);	
		return TextToBufferHighlight(nThread, text, nTfmt, nSpeaker, nPitch, nVolume, nSpeed, nSentencePause, -1);
	}
	
	/**
	 * Same pattern for file output. The int returned is the native TextToFile status, unchanged.
	 */
	public static int TextToFileEXT(int nThread, String text, String fileName, int nSpeaker, int nPitch, int nVolume, int nSpeed, int nSentencePause, int nAccentSpeaker)
	{
		byte[] szText_Multibyte = encodeToMultibyte(text);	
		return TextToFile(nThread, text, fileName, nSpeaker, nPitch, nVolume, nSpeed, nSentencePause, -1);
	}
	
	/**
	 * Every constant in this class is a public static non-final int, so any code can reassign it
	 * for all callers; treat them as read-only. Text format codes are 0x00 and 0x04.
	 */
	public static int VT_TEXT_FMT_PLAIN_TEXT                = 0x00;
	public static int VT_TEXT_FMT_JEITA                     = 0x04;
	/**
	 * LOADTTS codes: 0 success, 1 to 11 errors, with 11 as the catch-all unknown error.
	 */
	public static int VT_LOADTTS_SUCCESS                     =   0;
	public static int VT_LOADTTS_ERROR_CONFLICT_DBPATH       =   1;
	public static int VT_LOADTTS_ERROR_TTS_STRUCTURE         =   2;
	public static int VT_LOADTTS_ERROR_TAGGER                =   3;
	public static int VT_LOADTTS_ERROR_BREAK_INDEX           =   4;
	public static int VT_LOADTTS_ERROR_TPP_DICT              =   5;
	public static int VT_LOADTTS_ERROR_TABLE                 =   6;
	public static int VT_LOADTTS_ERROR_UNIT_INDEX            =   7;
	public static int VT_LOADTTS_ERROR_PROSODY_DB            =   8;
	public static int VT_LOADTTS_ERROR_PCM_DB                =   9;
	public static int VT_LOADTTS_ERROR_PM_DB                 =  10;
	public static int VT_LOADTTS_ERROR_UNKNOWN               =  11;
	/**
	 * Dictionary load and unload both report success as 1 and errors as negatives. The same
	 * negative number means different errors in the two groups, e.g. -1 is an invalid index on
	 * load but a null index on unload.
	 */
	public static int VT_LOAD_USERDICT_SUCCESS               =   1;
	public static int VT_LOAD_USERDICT_ERROR_INVALID_INDEX   =  -1;
	public static int VT_LOAD_USERDICT_ERROR_INDEX_BUSY      =  -2;
	public static int VT_LOAD_USERDICT_ERROR_LOAD_FAIL       =  -3;
	public static int VT_LOAD_USERDICT_ERROR_UNKNOWN         =  -4;
	public static int VT_UNLOAD_USERDICT_SUCCESS             =   1;
	public static int VT_UNLOAD_USERDICT_ERROR_NULL_INDEX    =  -1;
	public static int VT_UNLOAD_USERDICT_ERROR_INVALID_INDEX =  -2;
	public static int VT_UNLOAD_USERDICT_ERROR_UNKNOWN       =  -3;

	/**
	 * File API status: 1 success, -1 to -7 errors.
	 */
	public static int VT_FILE_API_SUCCESS                   =   1;
	public static int VT_FILE_API_ERROR_INVALID_FORMAT      =  -1;
	public static int VT_FILE_API_ERROR_CREATE_THREAD       =  -2;
	public static int VT_FILE_API_ERROR_NULL_TEXT           =  -3;
	public static int VT_FILE_API_ERROR_EMPTY_TEXT          =  -4;
	public static int VT_FILE_API_ERROR_DB_NOT_LOADED       =  -5;	
	public static int VT_FILE_API_ERROR_OUT_FILE_OPEN       =  -6;	
	public static int VT_FILE_API_ERROR_UNKNOWN             =  -7;
	
	/**
	 * File format codes are not contiguous: 6 is skipped between 5 and 7, so do not validate a
	 * format by range.
	 */
	public static int VT_FILE_API_FMT_S16PCM       =  0;
	public static int VT_FILE_API_FMT_ALAW         =  1;
	public static int VT_FILE_API_FMT_MULAW        =  2;
	public static int VT_FILE_API_FMT_DADPCM       =  3;	
	public static int VT_FILE_API_FMT_S16PCM_WAVE  =  4;
	public static int VT_FILE_API_FMT_U08PCM_WAVE  =  5;
	public static int VT_FILE_API_FMT_ALAW_WAVE    =  7;	
	public static int VT_FILE_API_FMT_MULAW_WAVE   =  8;
	public static int VT_FILE_API_FMT_MULAW_AU     =  9;
		
	
	/**
	 * The four buffer formats share their numbers 0 to 3 with the first four file formats.
	 */
	public static int VT_BUFFER_API_FMT_S16PCM             =  0;
	public static int VT_BUFFER_API_FMT_ALAW             =  1;
	public static int VT_BUFFER_API_FMT_MULAW             =  2;
	public static int VT_BUFFER_API_FMT_DADPCM             =  3;
	
	/**
	 * For the buffer API, 0 means processing and 1 means done, so 0 is not a failure here; only
	 * negatives (-1 to -9) are errors.
	 */
	public static int VT_BUFFER_API_PROCESSING                 =  0;
	public static int VT_BUFFER_API_DONE                 =  1;
	public static int VT_BUFFER_API_ERROR_INVALID_FORMAT     =  -1;
	public static int VT_BUFFER_API_ERROR_CREATE_THREAD      =  -2;
	public static int VT_BUFFER_API_ERROR_NULL_TEXT          =  -3;
	public static int VT_BUFFER_API_ERROR_EMPTY_TEXT         =  -4;
	public static int VT_BUFFER_API_ERROR_NULL_BUFFER        =  -5;
	public static int VT_BUFFER_API_ERROR_DB_NOT_LOADED      =  -6;
	public static int VT_BUFFER_API_ERROR_THREAD_BUSY        =  -7;
	public static int VT_BUFFER_API_ERROR_ABNORMAL_CONDITION =  -8;
	public static int VT_BUFFER_API_ERROR_UNKNOWN            =  -9;	
	
	/**
	 * Info result codes: 0 success, positive values 1 to 5 errors.
	 */
	public static int VT_INFO_SUCCESS                       =   0;
	public static int VT_INFO_ERROR_NOT_SUPPORTED_REQUEST   =   1;
	public static int VT_INFO_ERROR_INVALID_REQUEST         =   2;
	public static int VT_INFO_ERROR_NULL_VALUE              =   3;
	public static int VT_INFO_ERROR_SHORT_LENGTH_VALUE      =   4;
	public static int VT_INFO_ERROR_UNKNOWN                 =   5;
	
	/**
	 * Request ids run contiguously from 0 to 32. Most tunable settings have a max/default/min
	 * triple, e.g. pitch is 11, 12, 13 and comma pause is 24, 25, 26.
	 */
	public static int VT_BUILD_DATE                  =  0;	
	public static int VT_VERIFY_CODE                 =  1;	
	public static int VT_MAX_CHANNEL                 =  2;	
	public static int VT_DB_DIRECTORY                =  3;	
	public static int VT_LOAD_SUCCESS_CODE           =  4;	
	public static int VT_MAX_SPEAKER                 =  5;   
	public static int VT_DEF_SPEAKER                 =  6;	
	public static int VT_CODEPAGE                    =  7;	
	public static int VT_DB_ACCESS_MODE              =  8;	
	public static int VT_FIXED_POINT_SUPPORT         =  9;	
	public static int VT_SAMPLING_FREQUENCY          = 10;	
	public static int VT_MAX_PITCH_RATE              = 11;	
	public static int VT_DEF_PITCH_RATE              = 12;	
	public static int VT_MIN_PITCH_RATE              = 13;
	public static int VT_MAX_SPEED_RATE              = 14;	
	public static int VT_DEF_SPEED_RATE              = 15;	
	public static int VT_MIN_SPEED_RATE              = 16;	
	public static int VT_MAX_VOLUME                  = 17;	
	public static int VT_DEF_VOLUME                  = 18;
	public static int VT_MIN_VOLUME                  = 19;	
	public static int VT_MAX_SENT_PAUSE              = 20;	
	public static int VT_DEF_SENT_PAUSE              = 21;	
	public static int VT_MIN_SENT_PAUSE              = 22;
	public static int VT_DB_BUILD_DATE               = 23;	
	public static int VT_MAX_COMMA_PAUSE             = 24;	
	public static int VT_DEF_COMMA_PAUSE             = 25;	
	public static int VT_MIN_COMMA_PAUSE             = 26;	
	public static int VT_MAX_SYMBOL_OPEN_PAUSE       = 27;	
	public static int VT_DEF_SYMBOL_OPEN_PAUSE       = 28;	
	public static int VT_MIN_SYMBOL_OPEN_PAUSE       = 29;
	public static int VT_MAX_SYMBOL_CLOSE_PAUSE       = 30;	
	public static int VT_DEF_SYMBOL_CLOSE_PAUSE       = 31;	
	public static int VT_MIN_SYMBOL_CLOSE_PAUSE       = 32;	
	
	/**
	 * License check codes: 0 success, -1 to -11 errors, again a different sign convention from the
	 * load and file APIs.
	 */
	public static int VT_CHECKLICENSE_SUCCESS               = 0;
	public static int VT_CHECKLICENSE_ERROR_NOTEXIST       = -1;
	public static int VT_CHECKLICENSE_ERROR_INVALIDFORMAT   = -2;
	public static int VT_CHECKLICENSE_ERROR_EXPIREDATE     = -3;
	public static int VT_CHECKLICENSE_ERROR_HOSTID          = -4;
	public static int VT_CHECKLICENSE_ERROR_OS              = -5;
	public static int VT_CHECKLICENSE_ERROR_LANG           = -6;
	public static int VT_CHECKLICENSE_ERROR_SPEAKER        = -7;
	public static int VT_CHECKLICENSE_ERROR_VERSION         = -8;
	public static int VT_CHECKLICENSE_ERROR_DBACCESS       = -9;
	public static int VT_CHECKLICENSE_ERROR_SAMPLING       = -10;
	public static int VT_CHECKLICENSE_ERROR_DBSIZE         = -11;
		
	
}

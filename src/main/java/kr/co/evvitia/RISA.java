package kr.co.evvitia;

import android.util.Log;

/**
 * Every method is static and none takes an engine handle. All callers therefore share the
 * database, dictionaries and conditions set through LOADTTS, LOADUserDict and the Set methods.
 */
public class RISA {
	/*	There are five kinds of functions in RISA.java.
	 *	
	 *	first is related to Condition

	 *	second are related to Preparation.
	 * 		These have to be called first to start synthesize.
	 * 
	 * 	third is related to Synthesize.
	 * 		API may return the sound data as a buffer or write the voice to file.
	 * 
	 * 	fourth is related to Highlighted buffer(mark -> '<'+'number'+'>').
	 * 		To get the index at which the highlighting TTS is
	 * 		ex)
	 * 			"안녕하세요 현재  <1>시 <2>분 입니다." 문장이 <1>부분에서 합성중이면 
	 * 			이 부분을 TextToBufferHighlightRTN() 로 값을 얻어 오면 1을 반환한다.
	 * 			<2>부분에서 합성중이면 TextToBufferHighlightRTN() 가 2를 반환한다.
	 * 			(type is Integer)
	 *
	 * 	fifth is license, version and other informations API.
	 * 		GetVersion() returns the version of RISA
	 * 		GetDBSize() returns the database size
	 * 		GetTTSInfo() is related to license and user dictionary information
	 */
	// Returns version of the RISA.
	public static native String GetVersion();

	// Check the verification of the license.
	public static native int CheckLicense(byte[] licenseKeyArr);

	// Returns the size of the database.
	public static native int GetDBSize();

	// Get major information of the RISA.
	public static native String GetTTSInfo(int flag);

	// Load database.
	public static native int LOADTTS(String dbpath, byte[] licenseKeyArr); 

	// Load database with 'ext'.
	public static native int LOADTTSEXT(String dbpath, byte[] licenseKeyArr); 

	// Load user dictionary.
	public static native int LOADUserDict(int index, String userDictFile);

	// Unload database.
	public static native void UNLOADTTS();

	// Unload user dictionary.
	public static native int UNLOADUserDict(int index);

	// Set Condition about speakers to be synthesized.
	public static native void SetPitchSpeedVolumePause(int speaker, int pitch, int speed, int volume);

	// Set Condition about pause at the torso of sentence.
	public static native void SetCommaPause(int pause);
	
	// Set Condition about emphasis to the first character(with sound)
	public static native void SetEmphasisFactor(int factor);

	// Set Condition about parenthesis to the extension number.
	public static native void SetParenthesisCharNumber(int number);

	// Synthesize the text and returns byte array of the file.
	public static native byte[] TextToBuffer(
			int format, String text, int audiooutoption,
			int TurnOffInvalidNumberOfSyllableConversion,
			int ReadingHiraganaOfEmoticon,
			int TurnOffAbbrvAsAttcSetEngRead,
			int RealTimePhraseBoundaryTagger,
			int SentencePause, int CommaPause);
	
	// Get the sound data as a buffer at once.(buffer has to be allocated Enough Space)
	public static native byte[] TextToBuffer(
			int format, String text, int audiooutoption,
			int TurnOffInvalidNumberOfSyllableConversion, int
			ReadingHiraganaOfEmoticon,
			int TurnOffAbbrvAsAttcSetEngRead,
			int RealTimePhraseBoundaryTagger,
			int SentencePause, int CommaPause, byte[] out_buf);

	// The last argument is ignored; -1 is passed instead.
	public static byte[] TextToBufferEXT(
			int format, String text, int audiooutoption,
			int TurnOffInvalidNumberOfSyllableConversion,
			int ReadingHiraganaOfEmoticon,
			int TurnOffAbbrvAsAttcSetEngRead,
			int RealTimePhraseBoundaryTagger,
			int SentencePause, int CommaPause){
		encodeMs932(text);
		// Calls the nine-argument overload, the one without out_buf, so the caller supplies no
		// buffer.
		return  TextToBuffer(format, text,
				audiooutoption,
				TurnOffInvalidNumberOfSyllableConversion, 
				ReadingHiraganaOfEmoticon,
				TurnOffAbbrvAsAttcSetEngRead,
				RealTimePhraseBoundaryTagger, SentencePause,
				-1);
	}

	// Highlight option. (mark -> '<'+'number'+'>')
	public static String highlightMessage;

	public static native byte[] TextToBufferHighlight(
			int format, String text, int audiooutoption,
			int TurnOffInvalidNumberOfSyllableConversion,
			int ReadingHiraganaOfEmoticon,
			int TurnOffAbbrvAsAttcSetEngRead,
			int RealTimePhraseBoundaryTagger,
			int SentencePause, int CommaPause);

	/**
	 * This is the same as the overload above, plus the caller's out_buf.
	 */
	public static native byte[] TextToBufferHighlight(
			int format, String text, int audiooutoption,
			int TurnOffInvalidNumberOfSyllableConversion,
			int ReadingHiraganaOfEmoticon,
			int TurnOffAbbrvAsAttcSetEngRead,
			int RealTimePhraseBoundaryTagger,
			int SentencePause, int CommaPause,
			byte[] out_buf);

	// when Highlight option is executing. you can get the tagged number(format is '<'+number+'>')
	public static native int TextToBufferHighlightRTN();

	// The last argument is ignored; -1 is passed instead.
	public static byte[] TextToBufferHighlightEXT(
			int format, String text, int audiooutoption,
			int TurnOffInvalidNumberOfSyllableConversion,
			int ReadingHiraganaOfEmoticon,
			int TurnOffAbbrvAsAttcSetEngRead,
			int RealTimePhraseBoundaryTagger,
			int SentencePause, int CommaPause){
		encodeMs932(text);

		// Calls the overload without out_buf. TextToBufferHighlightRTN is the way to learn which
		// mark is being spoken.
		return  TextToBufferHighlight(format,text,
				audiooutoption,
				TurnOffInvalidNumberOfSyllableConversion,
				ReadingHiraganaOfEmoticon,
				TurnOffAbbrvAsAttcSetEngRead,
				RealTimePhraseBoundaryTagger,
				SentencePause, -1);
	}
	
	// get buffer size
	public static native int TextToBufferRTN();

	// Synthesize the text and store the sound data to the file.
	public static native int TextToFile(int format, String text,
			String outputFileName,
			int TurnOffInvalidNumberOfSyllableConversion, int
			ReadingHiraganaOfEmoticon,
			int TurnOffAbbrvAsAttcSetEngRead, int RealTimePhraseBoundaryTagger,
			int SentencePause, int CommaPause);

	public static native int TextToFile(int format, String text,
									String outputFileName,
									int TurnOffInvalidNumberOfSyllableConversion, 
									int ReadingHiraganaOfEmoticon,
									int TurnOffAbbrvAsAttcSetEngRead,
									int RealTimePhraseBoundaryTagger,
									int SentencePause, int CommaPause, byte[] buffer);

	// The last argument is ignored; -1 is passed instead.
	public static int TextToFileEXT(int format, String text,
		String outputFileName,
		int TurnOffInvalidNumberOfSyllableConversion, int
		ReadingHiraganaOfEmoticon,
		int TurnOffAbbrvAsAttcSetEngRead, int RealTimePhraseBoundaryTagger,
		int SentencePause, int CommaPause){
		encodeMs932(text);

		return TextToFile(format, text, outputFileName,
			TurnOffInvalidNumberOfSyllableConversion, ReadingHiraganaOfEmoticon,
			TurnOffAbbrvAsAttcSetEngRead, RealTimePhraseBoundaryTagger,
			SentencePause, -1);
	}

	/**
	 * Returns the MS932 bytes of text, or null when conversion fails. The log line is written only
	 * when conversion succeeds.
	 */
	private static byte[] encodeMs932(String text){
		byte[] BuffMs932 = null;
		try {
			// A null text throws NullPointerException and a runtime without the MS932 charset
			// throws UnsupportedEncodingException; both are caught, so the method returns null
			// instead of throwing.
			BuffMs932 = text.getBytes("MS932");
			Log.i("VWTEST", "convert Text for multibyte");


		} catch (Exception e) {
			e.printStackTrace();
		}

		return BuffMs932;
	}

	/* *****************************************************************************************************

		Constants below
	
	***************************************************************************************************** */
	public static int VT_TEXT_FMT_PLAIN_TEXT = 0x00000000;
	public static int VT_TEXT_FMT_JEITA	 = 0x00000004;

	/**
	 * Success codes differ between groups. LOADTTS, VT_INFO and license results use 0 for success.
	 * User dictionary and file results use 1 for success. A single "nonzero means error" or
	 * "positive means success" test is wrong for at least one group.
	 */
	public static int VT_LOADTTS_SUCCESS = 0;
	public static int VT_LOADTTS_ERROR_CONFLICT_DBPATH = 1;
	public static  int VT_LOADTTS_ERROR_TTS_STRUCTURE = 2;
	public static int VT_LOADTTS_ERROR_TAGGER = 3;
	public static int VT_LOADTTS_ERROR_BREAK_INDEX = 4;
	public static int VT_LOADTTS_ERROR_TPP_DICT = 5;
	public static int VT_LOADTTS_ERROR_TABLE = 6;
	public static int VT_LOADTTS_ERROR_UNIT_INDEX = 7;
	public static int VT_LOADTTS_ERROR_PROSODY_DB = 8;
	public static int VT_LOADTTS_ERROR_PCM_DB = 9;
	public static int VT_LOADTTS_ERROR_PM_DB= 10;
	public static int VT_LOADTTS_ERROR_UNKNOWN = 11;
	
	/**
	 * Success is 1 here and errors are negative, unlike VT_LOADTTS where 0 is success and errors
	 * are positive.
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
	
	public static int VT_FILE_API_SUCCESS = 1;
	public static int VT_FILE_API_ERROR_INVALID_FORMAT = -1;
	public static int VT_FILE_API_ERROR_CREATE_THREAD = -2;
	public static int VT_FILE_API_ERROR_NULL_TEXT = -3;
	public static int VT_FILE_API_ERROR_EMPTY_TEXT = -4;
	public static int VT_FILE_API_ERROR_DB_NOT_LOADED = -5;
	public static int VT_FILE_API_ERROR_OUT_FILE_OPEN = -6;
	public static int VT_FILE_API_ERROR_UNKNOWN = -7;
	/**
	 * Values 0 to 3 match VT_BUFFER_API_FMT_*. Values 4 and up exist only for files, and 6 is
	 * unassigned.
	 */
	public static int VT_FILE_API_FMT_S16PCM = 0;
	public static int VT_FILE_API_FMT_ALAW= 1;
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
	public static int VT_BUFFER_API_FMT_DADPCM= 3;
	/**
	 * Status codes 0 and 1 share their values with VT_BUFFER_API_FMT_S16PCM and
	 * VT_BUFFER_API_FMT_ALAW, so read a result only against the group of constants for the call
	 * that returned it.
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
	 * Success is 0 and errors are positive, the same layout as VT_LOADTTS and the reverse of the
	 * user dictionary and file codes.
	 */
	public static int VT_INFO_SUCCESS = 0;
	public static int VT_INFO_ERROR_NOT_SUPPORTED_REQUEST = 1;
	public static int VT_INFO_ERROR_INVALID_REQUEST = 2;
	public static int VT_INFO_ERROR_NULL_VALUE = 3;
	public static int VT_INFO_ERROR_SHORT_LENGTH_VALUE = 4;
	public static int VT_INFO_ERROR_UNKNOWN = 5;
	
	/**
	 * These request codes run without gaps from 0 to 32. The pause, pitch, speed and volume
	 * entries come in MAX, DEF, MIN triples, except that sentence pause is split by
	 * VT_DB_BUILD_DATE at 23.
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
	 * Success is 0 and every error is negative, so any negative result means the license was
	 * rejected.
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
		// This runs once when the class is initialized, and every native method needs it. On
		// Android the name resolves to libvt_risa_h16_8.so. If loading fails, the first use of the
		// class throws UnsatisfiedLinkError and later uses throw NoClassDefFoundError.
		System.loadLibrary("vt_risa_h16_8");
	}

} // End of Class RISA

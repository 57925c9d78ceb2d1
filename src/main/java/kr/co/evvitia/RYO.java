package kr.co.evvitia;

import android.util.Log;

/**
 * Every member is static, so engine state is shared by the whole process. The native library loads
 * when the class initializes. If it cannot be found, the first use throws UnsatisfiedLinkError and
 * later uses fail with NoClassDefFoundError.
 */
public class RYO {
	
	public static String highlightMessage;
	
	static {
		/* Wrapper Java Library 파일 이름 */
		System.loadLibrary("vt_ryo_h16_8"); // libvt_ryo_h16_8.so 를 사용함;
	}

	/**
	 * TTS 음성합성 라이브러리를 로딩합니다.<br>
	 * 함수에 리소스파일 경로를 인자로 전달하여 음성합성에 필요한 리소스를 적재합니다.<br>
	 * 음성합성 엔진을 사용하기 전에 호출되어져야 합니다.<br>
	 * 
	 * @param	dbPath			음성합성 리소스가 있는 디렉토리를 지정합니다. <br/>
	 * @param	license			사용자 라이센스 내용을 전달합니다.<br/>
	 * 
	 * @return	int	로딩 성공/실패 CODE값을 리턴합니다.
	 */
	public static native int LOADTTS(String dbPath, byte[] license);
	public static native int LOADTTSEXT(String dbPath, byte[] license); //user dictionary를 사용하기 위한 확장함수
	/**
	 * TTS 음성합성 라이브러리를 로딩해제합니다.<br>
	 * 음성합성 엔진을 더이상 사용하지 않을 때 호출합니다.<br>
	 */
	public static native void UNLOADTTS();
	
	/**
	 * Text를 Buffer로 변환(음성합성)합니다.<br>
	 * 
	 * @return	byte[]	음성합성 결과가 저장된 byte[] 를 반환합니다.
	 */
	public static native byte[] TextToBuffer(int nReserved, String szBuf,
			int nPitch, int nSpeed, int nVolume, int outBufSize, int sent_pause,
			int comma_pause, int symbol_open_pause);
	
	/**
	 * Takes an extra byte[] b. None of the EXT wrappers call this overload.
	 */
	public static native byte[] TextToBuffer(int nReserved, String szBuf,
			int nPitch, int nSpeed, int nVolume, int outBufSize, int sent_pause,
			int comma_pause, int symbol_open_pause,
			byte[] b);
	
	/**
	 * 마지막 인자를 -1로 지정하여 TextToBuffer를 호출합니다.
	 * MS932 변환 결과는 사용되지 않습니다.
	 * */
	public static byte[] TextToBufferEXT(int nReserved, String szBuf,
			int nPitch, int nSpeed, int nVolume, int outBufSize,
			int sent_pause, int comma_pause, int symbol_open_pause) {
		toMs932Bytes(szBuf);
		// The caller's symbol_open_pause never reaches the engine, because -1 is always passed in
		// its place. szBuf is passed on as the unchanged String.
		return TextToBuffer(nReserved, szBuf, nPitch, nSpeed, nVolume, outBufSize,
				sent_pause, comma_pause, -1);
	}

	
	/**
	 * Text를 Buffer로 변환(음성합성)합니다. (Highlight 기능 포함)
	 * 
	 * @return     byte[]	음성합성 결과가 저장된 byte[] 를 반환합니다.
	 */
	public static native byte[] TextToBufferHighlight(int nReserved,
			String szBuf, int nPitch, int nSpeed, int nVolume, int outBufSize, int sent_pause, int comma_pause, int symbol_open_pause);
	
	

	/**
	 * Takes an extra byte[] b. TextToBufferHighlightEXT calls the nine-argument form instead.
	 */
	public static native byte[] TextToBufferHighlight(int nReserved,
			String szBuf, int nPitch, int nSpeed, int nVolume, int outBufSize,
			int sent_pause, int comma_pause, int symbol_open_pause, byte[] b);
	

	/**
	 * 마지막 인자를 -1로 지정하여 TextToBufferHighlight를 호출합니다.
	 * MS932 변환 결과는 사용되지 않습니다.
	 * */
	public static byte[] TextToBufferHighlightEXT(int nReserved, String szBuf,
			int nPitch, int nSpeed, int nVolume, int outBufSize,
			int sent_pause, int comma_pause, int symbol_open_pause) {
		toMs932Bytes(szBuf);
		// As in TextToBufferEXT, -1 replaces symbol_open_pause and szBuf is passed unchanged.
		return TextToBufferHighlight(nReserved, szBuf, nPitch, nSpeed, nVolume, outBufSize,
				sent_pause, comma_pause, -1);
	}
	
	

	public static native int TextToBufferHighlightRTN();
    

	/**
	 * Buffer 상태를 반환합니다.<br>
	 */
	public static native int TextToBufferRTN();
	
	/**
	 * 음성합성 결과를 File로 생성합니다.<br>
	 * 
	 * @return	int	음성합성 결과(성공, 오류)를 리턴합니다.
	 */
	public static native int TextToFile(int nReserved, String szFrom, String szTo,
			int nPitch, int nSpeed, int nVolume, int sent_pause, int comma_pause, int symbol_open_pause);
	
	
	/**
	 * Same as the nine-argument TextToFile plus outPath. TextToFileEXT calls the nine-argument
	 * form.
	 */
	public static native int TextToFile(int nReserved, String szFrom, String szTo,
			int nPitch, int nSpeed, int nVolume, int sent_pause, int comma_pause, int symbol_open_pause, byte[] outPath);
	

	/**
	 * 마지막 인자를 -1로 지정하여 TextToFile을 호출합니다.
	 * MS932 변환 결과는 사용되지 않습니다.
	 * */
	public static int TextToFileEXT(int nReserved, String szFrom, String szTo,
			int nPitch, int nSpeed, int nVolume, int sent_pause, int comma_pause, int symbol_open_pause) {
		toMs932Bytes(szFrom);
		// -1 replaces symbol_open_pause, and szFrom is passed unchanged.
		return TextToFile(nReserved, szFrom, szTo, nPitch, nSpeed, nVolume,
				sent_pause, comma_pause, -1);
	}
	
	/**
	 * 음성합성 라이브러리의 정보를 반환합니다.<br>
	 * 
	 * @param		nType (반환 받길 원하는 정보의 TYPE)
	 * 					VT_BUILD_DATE			=>	현재 리소스의 빌드날짜를 리턴합니다.
	 * 					VT_VERIFY_CODE			=>	현재 리소스의 verify code번호를 리턴합니다.
	 * 					VT_MAX_CHANNEL			=>	현재 리소스에서 사용가능한 max채널수를 리턴합니다.
	 * 					VT_DB_DIRECTORY			=>	현재 리소스가 위치하고 있는 directory경로를 리턴합니다.(최상위)
	 *					VT_LOAD_SUCCESS_CODE	=>	현재까지 로드한 리소스의 개수를 리턴합니다.
	 *					VT_MAX_SPEAKER			=>	현재 리소스에서 사용 가능한 Max SPEAKER 수를 리턴합니다.
	 *					VT_DEF_SPEAKER			=>	현재 리소스의 Default SPEAKER ID를 리턴합니다.
	 *					VT_CODEPAGE				=>	현재 사용중인 CODEPAGE 값을 리턴합니다.
	 *					VT_DB_ACCESS_MODE		=>	현재 사용중인 db access mode 값을 리턴합니다.
	 *					VT_FIXED_POINT_SUPPORT	=>	현재 지원되는 fixed point support TYPE을 리턴합니다.
	 *					VT_MAX_PITCH_RATE		=>	현재 사용하고 있는 리소스의 Max PITCH RATE값을 리턴합니다.
	 *					VT_DEF_PITCH_RATE		=>	현재 리소스의 Default PITCH RATE를 리턴합니다.
	 *					VT_MIN_PITCH_RATE		=>	현재 리소스의 Min Pitch Rate를 리턴합니다.
	 *					VT_MAX_SPEED_RATE		=>	현재 사용하고 있는 리소스의 Max SPEED RATE를 리턴합니다.
	 *					VT_DEF_SPEED_RATE		=>	현재 리소스의 Default SPEED RATE를 리턴합니다.
	 *					VT_MIN_SPEED_RATE		=>	현재 리소스의 Min Speed Rate를 리턴합니다.
	 *					VT_MAX_VOLUME			=>	현재 사용하고 있는 리소스의 Max VOLUME을 리턴합니다.
	 *					VT_DEF_VOLUME			=>	현재 리소스의 Default VOLUME을 리턴합니다.
	 *					VT_MIN_VOLUME			=> 	현재 리소스의 Min VOLUME을 리턴합니다.
	 *					VT_MAX_SENT_PAUSE		=>	현재 사용하고 있는 리소스의 Max SENT PAUSE을 리턴합니다.
	 *					VT_DEF_SENT_PAUSE		=>	현재 리소스의 Default SENT PAUSE를 리턴합니다.
	 *					VT_MIN_SENT_PAUSE		=> 	현재 리소스의 Min SENT PAUSE를 리턴합니다.
	 *					VT_DB_BUILD_DATE		=> 	리소스의 빌드날짜를 리턴합니다.
	 * 					VT_MAX_COMMA_PAUSE		=>	현재 사용하고 있는 리소스의 Max 쉼표 PAUSE을 리턴합니다.
	 *					VT_DEF_COMMA_PAUSE		=>	현재 리소스의 Default 쉼표 PAUSE를 리턴합니다.
	 *					VT_MIN_COMMA_PAUSE		=> 	현재 리소스의 Min 쉼표 PAUSE를 리턴합니다.
	 * 					VT_MAX_SYMBOL_OPEN_PAUSE=>	현재 사용하고 있는 리소스의 Max 여는괄호 PAUSE을 리턴합니다.
	 *					VT_DEF_SYMBOL_OPEN_PAUSE=>	현재 리소스의 Default 여는괄호 PAUSE를 리턴합니다.
	 *					VT_MIN_SYMBOL_OPEN_PAUSE=> 	현재 리소스의 Min 여는괄호 PAUSE를 리턴합니다.
	 * 					VT_MAX_SYMBOL_CLOSE_PAUSE=>	현재 사용하고 있는 리소스의 Max 닫는괄호 PAUSE을 리턴합니다.
	 *					VT_DEF_SYMBOL_CLOSE_PAUSE=>	현재 리소스의 Default 닫는괄호 PAUSE를 리턴합니다.
	 *					VT_MIN_SYMBOL_CLOSE_PAUSE=> 	현재 리소스의 Min 닫는괄호 PAUSE를 리턴합니다.
	 * @return		String	해당 정보를 return합니다.
	 */
	public static native String GetTTSInfo(int nType);
	
	public static native int GetDBSize();
	/**
	 * 현재 라이브러리 버전을 반환합니다.<br>
	 * 
	 * @return	String 	라이브러리 버전
	 */
	public static native String GetVersion();
	
	/**
	 * Unload User Dictionary
	 */
	public static native int UNLOADUserDict(int nIndex);
	
	 /**
	  * UserDict를 로드하는 함수입니다.
	  * @param nIndex 유저 사전의 인덱스입니다.
	  * @param szKey  사전 파일 경로를 의미합니다.
	  * @return
	  *         VT_LOAD_USERDICT_SUCCESS(1): 사전 파일을 로드함
	  *         VT_LOAD_USERDICT_ERROR_INVALID_INDEX (-1) : 인덱스 값이 유효하지 않음.
	  *         VT_LOAD_USERDICT_ERROR_INDEX_BUSY(-2) : 해당 인덱스에 이미 사전 파일이 로드 됨.
	  *         VT_LOAD_USERDICT_ERROR_LOAD_FAIL(-3) : 사전 파일 로드 실패.
	  */
	public static native int LOADUserDict(int nIndex,
			String szKey);
	
	
	/**
     * 	set pitch, speed, volume, pause time in memory
     * @param pitch
     * @param speed
     * @param volume
     * @param pause
     */
	public static native void SetPitchSpeedVolumePause(int pitch, int speed, int volume, int pause);
	
	/**
	 *   강조 정보 수준을 지정합니다.
	 */
	public static native void SetEmphasisFactor(int emphale_percent);
	
	public static native void SetCommaPause(int comma_pause);

	public static native void SetParenthesisCharNumber(int parenNum);

	/**
	 * The result is one of the VT_CHECKLICENSE_* codes. 0 is success, and each negative value
	 * names the check that failed.
	 */
	public static native int CheckLicense(byte[] license);
	
	/**
	 * Returns the MS932 bytes of in. It returns null when in is null or the charset is
	 * unsupported, and the exception is printed, not thrown.
	 */
	private static byte[] toMs932Bytes( String in) { 
	    byte[] bytes =null;
	    try { 
	    	bytes = in.getBytes("MS932");
	    	// Logs once per successful conversion, so each EXT call adds a log line.
	    	Log.i("VWTEST", "convert Text for multibyte");

		} catch (Exception e) {
			e.printStackTrace();
			bytes = null;
		}
		return bytes;
	 }
	
	/* TEXT_FORMAT_TYPE */
	/** Plain Text format */
	public static int VT_TEXT_FMT_PLAIN_TEXT = 0x00000000;
	/** JEITA packet format */
	public static int VT_TEXT_FMT_JEITA = 0x00000004;
	
	/* ERROR_TYPE when loading TTS */
	public static int VT_LOADTTS_SUCCESS = 0x00000000;
	/**
	 * These codes are non-final static fields, not compile-time constants. They cannot be switch
	 * case labels, and an assignment anywhere changes them for every caller. In this group 0 means
	 * success and failures are positive.
	 */
	public static int VT_LOADTTS_ERROR_CONFLICT_DBPATH = 0x00000001;
	public static int VT_LOADTTS_ERROR_TTS_STRUCTURE = 0x00000002;
	public static int VT_LOADTTS_ERROR_TAGGER = 0x00000003;
	public static int VT_LOADTTS_ERROR_BREAK_INDEX = 0x00000004;
	public static int VT_LOADTTS_ERROR_TPP_DICT = 0x00000005;
	public static int VT_LOADTTS_ERROR_TABLE = 0x00000006;
	public static int VT_LOADTTS_ERROR_UNIT_INDEX = 0x00000007;
	public static int VT_LOADTTS_ERROR_PROSODY_DB = 0x00000008;
	public static int VT_LOADTTS_ERROR_PCM_DB = 0x00000009;
	public static int VT_LOADTTS_ERROR_PM_DB = 0x0000000a;
	public static int VT_LOADTTS_ERROR_UNKNOWN = 0x0000000b;
	
	/* ERROR_TYPE when loading user dictionary */
	public static int VT_LOAD_USERDICT_SUCCESS = 1;
	/**
	 * User-dictionary loading uses 1 for success and negative values for failures, the opposite
	 * sign rule from LOADTTS. Test each API's result against its own constants.
	 */
	public static int VT_LOAD_USERDICT_ERROR_INVALID_INDEX = -1;
	public static int VT_LOAD_USERDICT_ERROR_INDEX_BUSY = -2;
	public static int VT_LOAD_USERDICT_ERROR_LOAD_FAIL = -3;
	public static int VT_LOAD_USERDICT_ERROR_UNKNOWN = -4;
	
	/* ERROR_TYPE when unloading user dictionary */
	public static int VT_UNLOAD_USERDICT_SUCCESS = 1;
	/**
	 * These numbers mean different things than the load codes. -1 is a null index here but an
	 * invalid index there, and -2 is an invalid index here but a busy index there.
	 */
	public static int VT_UNLOAD_USERDICT_ERROR_NULL_INDEX = -1;
	public static int VT_UNLOAD_USERDICT_ERROR_INVALID_INDEX = -2;
	public static int VT_UNLOAD_USERDICT_ERROR_UNKNOWN = -3;
	
	/* When using <TextToFile> api */
	public static int VT_FILE_API_SUCCESS = 1;
	/**
	 * Success is 1 for TextToFile, so a result of 0 is not success.
	 */
	public static int VT_FILE_API_ERROR_INVALID_FORMAT = -1;
	public static int VT_FILE_API_ERROR_CREATE_THREAD = -2;
	public static int VT_FILE_API_ERROR_NULL_TEXT = -3;
	public static int VT_FILE_API_ERROR_EMPTY_TEXT = -4;
	public static int VT_FILE_API_ERROR_DB_NOT_LOADED = -5;
	public static int VT_FILE_API_ERROR_OUT_FILE_OPEN = -6;
	public static int VT_FILE_API_ERROR_UNKNOWN = -7;
	
	/* Output formats of <TextToFile> api */
	public static int VT_FILE_API_FMT_S16PCM = 0x00000000;
	public static int VT_FILE_API_FMT_ALAW = 0x00000001;
	public static int VT_FILE_API_FMT_MULAW = 0x00000002;
	public static int VT_FILE_API_FMT_DADPCM = 0x00000003;
	public static int VT_FILE_API_FMT_S16PCM_WAVE = 0x00000004;
	public static int VT_FILE_API_FMT_U08PCM_WAVE = 0x00000005;
	/**
	 * There is no format 6 in this list, so the values cannot be walked as a contiguous range.
	 */
	public static int VT_FILE_API_FMT_ALAW_WAVE = 0x00000007;
	public static int VT_FILE_API_FMT_MULAW_WAVE = 0x00000008;
	public static int VT_FILE_API_FMT_MULAW_AU = 0x00000009;
	
	/* When using <TextToBuffer> api */
	public static int VT_BUFFER_API_FMT_S16PCM = 0x00000000;
	public static int VT_BUFFER_API_FMT_ALAW = 0x00000001;
	public static int VT_BUFFER_API_FMT_MULAW = 0x00000002;
	public static int VT_BUFFER_API_FMT_DADPCM = 0x00000003;
	
	/**
	 * 0 means work is still in progress, neither success nor failure. Only 1 means done, and
	 * negative values are errors.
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
	
	/* ERROR_TYPE when using <GetTTSInfo> API */
	public static int VT_INFO_SUCCESS = 0;
	/**
	 * GetTTSInfo errors are positive, unlike the negative errors of the buffer, file and
	 * dictionary APIs.
	 */
	public static int VT_INFO_ERROR_NOT_SUPPORTED_REQUEST = 1;
	public static int VT_INFO_ERROR_INVALID_REQUEST = 2;
	public static int VT_INFO_ERROR_NULL_VALUE = 3;
	public static int VT_INFO_ERROR_SHORT_LENGTH_VALUE = 4;
	public static int VT_INFO_ERROR_UNKNOWN = 5;
	
	/* GET INFO TYPE */
	/** Build date */
	public static int VT_BUILD_DATE = 0x00000000;
	/** Verify CODE */
	public static int VT_VERIFY_CODE = 0x00000001;
	/** Max channel of current library */
	public static int VT_MAX_CHANNEL = 0x00000002;
	/** DB file directory */
	public static int VT_DB_DIRECTORY = 0x00000003;
	/** Current number of loaded channels */
	public static int VT_LOAD_SUCCESS_CODE = 0x00000004;
	/** Max speaker ID */
	public static int VT_MAX_SPEAKER = 0x00000005;
	/** Default speaker ID */
	public static int VT_DEF_SPEAKER = 0x00000006;
	/** Codepage */
	public static int VT_CODEPAGE = 0x00000007;
	/** DB access mode */
	public static int VT_DB_ACCESS_MODE = 0x00000008;
	/** Fixed-point support option */
	public static int VT_FIXED_POINT_SUPPORT = 0x00000009;
	/** Result wave’s sampling-rate */
	public static int VT_SAMPLING_FREQUENCY = 0x0000000a;
	/** Max pitch-rate */
	public static int VT_MAX_PITCH_RATE = 0x0000000b;
	/** Default pitch-rate */
	public static int VT_DEF_PITCH_RATE = 0x0000000c;
	/** Min pitch-rate */
	public static int VT_MIN_PITCH_RATE = 0x0000000d;
	/** Max speed-rate */
	public static int VT_MAX_SPEED_RATE = 0x0000000e;
	/** Default speed-rate */
	public static int VT_DEF_SPEED_RATE = 0x0000000f;
	/** Min speed-rate */
	public static int VT_MIN_SPEED_RATE = 0x00000010;
	/** Max volume */
	public static int VT_MAX_VOLUME = 0x00000011;
	/** Default volume */
	public static int VT_DEF_VOLUME = 0x00000012;
	/** Min volume */
	public static int VT_MIN_VOLUME = 0x00000013;
	/** Max sentence-pause time */
	public static int VT_MAX_SENT_PAUSE = 0x00000014;
	/** Default sentence-pause time */
	public static int VT_DEF_SENT_PAUSE = 0x00000015;
	/** Min sentence-pause time */
	public static int VT_MIN_SENT_PAUSE = 0x00000016;
	/** DB build date */
	public static int VT_DB_BUILD_DATE = 0x00000017;

	/**
	 * Numbering continues from VT_DB_BUILD_DATE (0x17) through 0x20 with no gaps.
	 */
	public static int VT_MAX_COMMA_PAUSE 		= 0x00000018;
	public static int VT_DEF_COMMA_PAUSE 		= 0x00000019;
	public static int VT_MIN_COMMA_PAUSE 		= 0x0000001a;
	
	public static int VT_MAX_SYMBOL_OPEN_PAUSE	= 0x0000001b;
	public static int VT_DEF_SYMBOL_OPEN_PAUSE	= 0x0000001c;
	public static int VT_MIN_SYMBOL_OPEN_PAUSE	= 0x0000001d;
	
	public static int VT_MAX_SYMBOL_CLOSE_PAUSE	= 0x0000001e;
	public static int VT_DEF_SYMBOL_CLOSE_PAUSE	= 0x0000001f;
	public static int VT_MIN_SYMBOL_CLOSE_PAUSE	= 0x00000020;
	
	/* CheckLicense ERROR CODE */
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
}

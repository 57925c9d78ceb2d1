package kr.co.evvitia;

import android.util.Log;

public class SAYAKA {
	public static String highlightMessage;

	static {
		// The library loads once, when the class is first used. If it is missing, that first use
		// throws UnsatisfiedLinkError, and later uses of the class fail with NoClassDefFoundError.
		System.loadLibrary("vt_sayaka_h16_8");
	}
	
	///////////////////////////////////
	// TEXT Format Type //////////////////
	///////////////////////////////////
	public static int VT_TEXT_FMT_PLAIN_TEXT = 0;	// 일반 Text
	public static int VT_TEXT_FMT_JEITA = 4;		// Jeita format

	///////////////////////////////////
	// LOADTTS & LOADTTSEXT Return Code /////
	///////////////////////////////////
	public static int VT_LOADTTS_SUCCESS = 0;						// 정상 수행
	/**
	 * These numbers are the codes the native calls return, so each value must stay exactly as
	 * given. The fields are not final, so any assignment to them elsewhere breaks every comparison
	 * against native results.
	 */
	public static int VT_LOADTTS_ERROR_CONFLICT_DBPATH = 1;			// 거듭된 LOADTTS 호출
	public static int VT_LOADTTS_ERROR_TTS_STRUCTURE = 2;			// TTS 엔진 초기화
	public static int VT_LOADTTS_ERROR_TAGGER = 3;					// 형태소 분석기 로드 실패
	public static int VT_LOADTTS_ERROR_BREAK_INDEX = 4;				// 억양부분 사전 로드 실패
	public static int VT_LOADTTS_ERROR_TPP_DICT = 5;				// 운율부 사전 (Prosodic Information And Break Model) 로드 실패
	public static int VT_LOADTTS_ERROR_TABLE = 6;					// 정보 TABLE 로드 실패
	public static int VT_LOADTTS_ERROR_UNIT_INDEX = 7;				// 음성 합성 단위 INDEX 정보 로드 실패
	public static int VT_LOADTTS_ERROR_PROSODY_DB = 8;				// 운율부 사전 로드 실패
	public static int VT_LOADTTS_ERROR_PCM_DB = 9;					// 음성 합성 단위 (PCM) DB 로드 실패
	public static int VT_LOADTTS_ERROR_PM_DB = 10;					// 음성 합성 단위 (Pitch Mark) DB 로드 실패
	public static int VT_LOADTTS_ERROR_UNKNOWN = 11;				// 예외 처리

	///////////////////////////////////
	// LOAD_USERDICT Return Code ////////////
	///////////////////////////////////
	public static int VT_LOAD_USERDICT_SUCCESS = 1;					// 정상 수행
	public static int VT_LOAD_USERDICT_ERROR_INVALID_INDEX = -1;	// 유효하지 않은 dictionary index – zero이거나 범위를 넘어섭니다.
	public static int VT_LOAD_USERDICT_ERROR_INDEX_BUSY = -2;		// 한번 등록된 사용자 사전 index 재사용시
	public static int VT_LOAD_USERDICT_ERROR_LOAD_FAIL = -3;		// Dictionary 로딩 안됨
	public static int VT_LOAD_USERDICT_ERROR_UNKNOWN = -4;			// 예외처리

	///////////////////////////////////
	// UNLOAD_USERDICT Return Code  ////////
	///////////////////////////////////
	public static int VT_UNLOAD_USERDICT_SUCCESS = 1;				// 정상 수행
	public static int VT_UNLOAD_USERDICT_ERROR_NULL_INDEX = -1;		// NULL Index : 사용자 사전 index를 지정하지 않았을 때
	public static int VT_UNLOAD_USERDICT_ERROR_INVALID_INDEX = -2;	// 유효하지 않은 사전 index : zero이거나 등록된 사용자 사전이 없을 때발생하는 실패
	public static int VT_UNLOAD_USERDICT_ERROR_UNKNOWN = -3;		// 예외처리

	///////////////////////////////////
	// TextToFile Return Code ///////////////
	///////////////////////////////////
	public static int VT_FILE_API_SUCCESS = 1;								// 정상 수행
	public static int VT_FILE_API_ERROR_INVALID_FORMAT = -1;				// 지원하지 않는 포맷 요청
	public static int VT_FILE_API_ERROR_CREATE_THREAD = -2;					// thread생성 에러 발생
	public static int VT_FILE_API_ERROR_NULL_TEXT = -3;						// 빈 string이 입력되었을 때
	public static int VT_FILE_API_ERROR_EMPTY_TEXT = -4;					// 등록할 content가 없을 때
	public static int VT_FILE_API_ERROR_DB_NOT_LOADED = -5;					// 음성 합성용 DB가 초기화되지 않았을 때.
	public static int VT_FILE_API_ERROR_OUT_FILE_OPEN = -6;					// 출력 파일 open 처리에 대한 에러
	public static int VT_FILE_API_ERROR_UNKNOWN = -7;						// 예외처리

	// File format
	public static int VT_FILE_API_FMT_S16PCM = 0;   			  	// 16bit PCM 
	public static int VT_FILE_API_FMT_ALAW   = 1; 				  	// Alaw 
	public static int VT_FILE_API_FMT_MULAW  = 2; 				  	// MuLaw from CCITT 
	public static int VT_FILE_API_FMT_DADPCM = 3;				  	// Dialogic ADPCM
	public static int VT_FILE_API_FMT_S16PCM_WAVE = 4; 			  	// WAVE format. 
	public static int VT_FILE_API_FMT_U08PCM_WAVE = 5; 			  	// WAVE format. 
	/**
	 * Format numbering skips 6, so a format value cannot be derived by counting up from 4.
	 */
	public static int VT_FILE_API_FMT_ALAW_WAVE = 7; 			  	// WAVE format. 
	public static int VT_FILE_API_FMT_MULAW_WAVE = 8; 			  	// WAVE format. 
	public static int VT_FILE_API_FMT_MULAW_AU = 9; 			  	// AU format. 

	///////////////////////////////////
	// TextToBuffer format /////////////
	///////////////////////////////////
	public static int VT_BUFFER_API_FMT_S16PCM = 0;   			  	// 16bit PCM 
	public static int VT_BUFFER_API_FMT_ALAW   = 1; 				  	// Alaw 
	public static int VT_BUFFER_API_FMT_MULAW  = 2; 				  	// MuLaw from CCITT 
	public static int VT_BUFFER_API_FMT_DADPCM = 3;				  	// Dialogic ADPCM

	
	///////////////////////////////////
	// TextToBufferRTN Return Code //////////
	///////////////////////////////////
	public static int VT_BUFFER_API_PROCESSING = 0;						// TextToBuffer 요청을 처리하고 있을 때
	/**
	 * Only this value means a result can be read. VT_BUFFER_API_PROCESSING (0) means the caller
	 * should keep polling.
	 */
	public static int VT_BUFFER_API_DONE = 1;							// TextToBuffer 요청을 정상적으로 수행하고 결과값을 반환할 수 있는 상태
	public static int VT_BUFFER_API_ERROR_INVALID_FORMAT = -1;			// 지원하지 않는 포맷 요청
	public static int VT_BUFFER_API_ERROR_CREATE_THREAD = -2;			// Thread 생성 에러 발생
	public static int VT_BUFFER_API_ERROR_NULL_TEXT = -3;				// 빈 string이 입력되었을 때
	public static int VT_BUFFER_API_ERROR_EMPTY_TEXT = -4;				// 등록할 content가 없을 때
	public static int VT_BUFFER_API_ERROR_NULL_BUFFER = -5;				// 버퍼 주소로 Null Pointer값이 전달되었을 때
	public static int VT_BUFFER_API_ERROR_DB_NOT_LOADED = -6;			// 음성 합성용 DB가 초기화되지 않았을 때.
	public static int VT_BUFFER_API_ERROR_THREAD_BUSY = -7;				// 이전 TextToBuffer 수행이 끝나지 않은 상태에서 다른 입력으로 TextToBuffer 명령어가 호출
	public static int VT_BUFFER_API_ERROR_ABNORMAL_CONDITION = -8;		// 비정상적인 시스템의 예외 상황 (스레드 time out, 힙메모리 부족 시)
	public static int VT_BUFFER_API_ERROR_UNKNOWN = -9;					// 예외처리
	
	///////////////////////////////////////
	// GetTTSInfo 관련 Return Code  ///////////
	///////////////////////////////////////
	public static int VT_INFO_SUCCESS = 0;								// 정상 수행
	/**
	 * GetTTSInfo error codes are positive (1 to 5) and success is 0.
	 */
	public static int VT_INFO_ERROR_NOT_SUPPORTED_REQUEST = 1;			// 지원하지 않는 요청
	public static int VT_INFO_ERROR_INVALID_REQUEST = 2;				// 유효하지 않은 파라미터
	public static int VT_INFO_ERROR_NULL_VALUE = 3;						// 입력이 없거나 운영체계 또는 환경이 아닌 상황에서 존재하지 않는 파라미터 요청을 하였을 때
	public static int VT_INFO_ERROR_SHORT_LENGTH_VALUE = 4;				// 값을 저장할 버퍼 길이가 값을 저장하기에 부족할 때
	public static int VT_INFO_ERROR_UNKNOWN = 5;						// 예외처리
	
	/////////////////////////
	// GetTTSInfo 요청 값 /////////////
	/////////////////////////
	public static int VT_BUILD_DATE = 0;			// 빌드 업데이트 날짜
	public static int VT_VERIFY_CODE = 1;			// 실행중인 Application의 vw 파일에 라이센스 검증을 위한 키가 존재하는 지 여부
	public static int VT_MAX_CHANNEL = 2;			// 동시 라이센스수
	public static int VT_DB_DIRECTORY = 3;			// 실행중인 Application이 기본 참조하고 있는 DB 폴더
	public static int VT_LOAD_SUCCESS_CODE = 4;
	public static int VT_MAX_SPEAKER = 5;			// 지원하는 화자의 수
	public static int VT_DEF_SPEAKER = 6;			// 현재 경로의 DB에 대한 기본 화자 번호
	public static int VT_CODEPAGE = 7;				// 사용하는 코드페이지
	public static int VT_DB_ACCESS_MODE = 8;		// 메모리에서 디스크로 교체하거나 액세스하는 방식
	public static int VT_FIXED_POINT_SUPPORT = 9;	// 고정소수점 연산 지원여부
	public static int VT_SAMPLING_FREQUENCY = 10;	// 환경 기초 DB의 샘플링 주파수
	public static int VT_MAX_PITCH_RATE = 11;		// 피치 배율 최대값
	public static int VT_DEF_PITCH_RATE = 12;		// 피치 배율 기본값
	public static int VT_MIN_PITCH_RATE = 13;		// 피치 배율 최소값
	public static int VT_MAX_SPEED_RATE = 14;		// 음성 녹음속도 배율 최대값
	public static int VT_DEF_SPEED_RATE = 15;		// 음성 녹음속도 배율 기본값
	public static int VT_MIN_SPEED_RATE = 16;		// 음성 녹음속도 배율 최소값
	public static int VT_MAX_VOLUME = 17;			// 합성음 볼륨 지정 최대값
	public static int VT_DEF_VOLUME = 18;			// 합성음 볼륨 지정 기본값
	public static int VT_MIN_VOLUME = 19;			// 합성음 볼륨 지정 최소값
	public static int VT_MAX_SENT_PAUSE = 20;		// 문장 끝 휴지 값 최대값
	public static int VT_DEF_SENT_PAUSE = 21;		// 문장 끝 휴지 값 기본값
	public static int VT_MIN_SENT_PAUSE = 22;		// 문장 끝 휴지 값 최소값
	public static int VT_DB_BUILD_DATE = 23;		// 빌드한 DB날짜
	public static int VT_MAX_COMMA_PAUSE = 24;		// 쉼표 휴지 값 최대값
	public static int VT_DEF_COMMA_PAUSE = 25;		// 쉼표 휴지 값 기본값
	public static int VT_MIN_COMMA_PAUSE = 26;		// 쉼표 휴지 값 최소값
	public static int VT_MAX_SYMBOL_OPEN_PAUSE = 27;// 여는 괄호부터 기호까지를 음성으로 처리하기 위한 휴지 값 최대값
	public static int VT_DEF_SYMBOL_OPEN_PAUSE = 28;// 여는 괄호부터 기호까지를 음성으로 처리하기 위한 휴지 값 기본값
	public static int VT_MIN_SYMBOL_OPEN_PAUSE = 29;// 여는 괄호부터 기호까지를 음성으로 처리하기 위한 휴지 값 최소값
	public static int VT_MAX_SYMBOL_CLOSE_PAUSE = 30;// 닫는 괄호부터 기호까지를 음성으로 처리하기 위한 휴지 값 최대값
	public static int VT_DEF_SYMBOL_CLOSE_PAUSE = 31;// 닫는 괄호부터 기호까지를 음성으로 처리하기 위한 휴지 값 기본값
	public static int VT_MIN_SYMBOL_CLOSE_PAUSE = 32;// 닫는 괄호부터 기호까지를 음성으로 처리하기 위한 휴지 값 최소값
	/////////////////////////
	// CheckLicense 관련 Return Code  /////////
	/////////////////////////
	public static int VT_CHECKLICENSE_SUCCESS = 0;						//정상 수행
	public static int VT_CHECKLICENSE_ERROR_NOTEXIST = -1;				//라이센스 키 파일이 존재하지 않거나 읽지 못했습니다.
	public static int VT_CHECKLICENSE_ERROR_INVALIDFORMAT = -2;			//잘 못된 형태의 라이센스 키 입니다.
	public static int VT_CHECKLICENSE_ERROR_EXPIREDATE = -3;			//만료된 라이센스 키 입니다.
	public static int VT_CHECKLICENSE_ERROR_HOSTID = -4;				//라이센스 키 Host ID가 일치하지 않습니다.
	public static int VT_CHECKLICENSE_ERROR_OS = -5;					//Host OS와 라이센스 키의 OS가 일치하지 않습니다.
	public static int VT_CHECKLICENSE_ERROR_LANG = -6;					//라이센스 키 언어가 현재 라이브러리 언어와 일치하지 않습니다.
	public static int VT_CHECKLICENSE_ERROR_SPEAKER = -7;				//라이센스 키 화자가 DB의 기본화자번호와 일치하지 않습니다.
	public static int VT_CHECKLICENSE_ERROR_VERSION = -8;				//라이센스 키와 라이브러리의 버전이 일치하지 않습니다.
	public static int VT_CHECKLICENSE_ERROR_DBACCESS = -9;				//라이센스 키와 DB Access Speed 가 일치하지 않습니다.
	public static int VT_CHECKLICENSE_ERROR_SAMPLING = -10;				//라이센스 키 Sampling 주파수와 DB의 주파수가 일치하지 않습니다.
	public static int VT_CHECKLICENSE_ERROR_DBSIZE = -11;				//라이센스 키와 DB의 Size가 일치하지 않습니다.

	/**
	 * Success is 0 here and errors are positive 1..11. This differs from the user dictionary and
	 * file APIs, where success is 1 and errors are negative. A generic "result > 0 means success"
	 * test is wrong for this family. VT_LOADTTS_ERROR_CONFLICT_DBPATH (1) marks a repeated load.
	 * The DB path is passed as bytes, so the caller chooses its encoding.
	 */
	public static native int LOADTTS(String szLic, byte[] szDBPath); 				// Synthesis Engine 수행에 필요한 Instance를 생성하고 Database 파일을 Loading 
	public static native int LOADTTSEXT(String szLic, byte[] szDBPath);
	public static native int GetDBSize();												// Database 내부 파일 크기 반환
	public static native void UNLOADTTS();											// Synthesis에 사용된 Database로부터 생성된 인스턴스 소멸

	/**
	 * nIndex must be non-zero and in range, otherwise VT_LOAD_USERDICT_ERROR_INVALID_INDEX (-1) is
	 * returned. An index that is already registered gives VT_LOAD_USERDICT_ERROR_INDEX_BUSY (-2)
	 * until it is released with UNLOADUserDict. Success is 1.
	 */
	public static native int LOADUserDict(int nIndex, String szDicPath);			// User Dictionary Loading
	public static native int UNLOADUserDict(int nIndex);								// User Dictionary Unloading
	/**
	 * Results are VT_CHECKLICENSE_*. 0 is success and every failure is negative, from -1 to -11.
	 */
	public static native int CheckLicense(byte[] szDBPath);							// DB Directory가 포함된 License의 Validation을 check합니다.
	/**
	 * Results are VT_FILE_API_*, where 1 is success and errors are -1 to -7. nFileFormat takes a
	 * VT_FILE_API_FMT_* value. Any other value gives VT_FILE_API_ERROR_INVALID_FORMAT.
	 */
	public static native int TextToFile(int nSour, String szText, String szPath, int nFileFormat, int nPitch, int nSpeed, int nVolume, int nUserSentPause, int nUserCommaPause );
	public static native int TextToFile(int nSour, String szText, String szPath, int nFileFormat, int nPitch, int nSpeed, int nVolume, int nUserSentPause, int nUserCommaPause, byte[] buf );
	public static int TextToFileEXT(int nSour, String szText, String szPath, int nFileFormat, int nPitch, int nSpeed, int nVolume, int nUserSentPause, int nUserCommaPause ){
		encodeToMs932( szText );
		return  TextToFile(nSour, szText, szPath, nFileFormat, nPitch, nSpeed, nVolume, nUserSentPause, -1 );
	}
	

	/**
	 * Only one buffer request may run at a time. Starting another before TextToBufferRTN reports
	 * done gives VT_BUFFER_API_ERROR_THREAD_BUSY (-7).
	 */
	public static native byte[] TextToBuffer(int nSour, String szText, int nPitch, int nSpeed, int nVolume, int nUserSentPause, int nUserCommaPause, int nUserSmallParenSymbolPause, int nUserBigParenSymbolPause);
	public static native byte[] TextToBuffer(int nSour, String szText, int nPitch, int nSpeed, int nVolume, int nUserSentPause, int nUserCommaPause, int nUserSmallParenSymbolPause, int nUserBigParenSymbolPause, byte[] rtnBuf);
	public static byte[] TextToBufferEXT(int nSour, String szText, int nPitch, int nSpeed, int nVolume, int nUserSentPause, int nUserCommaPause, int nUserSmallParenSymbolPause, int nUserBigParenSymbolPause) {
		encodeToMs932( szText );
		return  TextToBuffer(nSour, szText, nPitch, nSpeed, nVolume, nUserSentPause, nUserCommaPause, nUserSmallParenSymbolPause, -1);
	}

	public static native byte[] TextToBufferHighlight(int nSour, String szText, int nPitch, int nSpeed, int nVolume, int nUserSentPause, int nUserCommaPause, int nUserSmallParenSymbolPause, int nUserBigParenSymbolPause);
	public static native byte[] TextToBufferHighlight(int nSour, String szText, int nPitch, int nSpeed, int nVolume, int nUserSentPause, int nUserCommaPause, int nUserSmallParenSymbolPause, int nUserBigParenSymbolPause, byte[] rtnBuf);
	public static byte[] TextToBufferHighlightEXT(int nSour, String szText, int nPitch, int nSpeed, int nVolume, int nUserSentPause, int nUserCommaPause, int nUserSmallParenSymbolPause, int nUserBigParenSymbolPause) {
		encodeToMs932( szText );
		return  TextToBufferHighlight(nSour, szText, nPitch, nSpeed, nVolume, nUserSentPause, nUserCommaPause, nUserSmallParenSymbolPause, -1);
	}
	
	
	/**
	 * A polling loop must stop on VT_BUFFER_API_DONE (1) and also on any negative
	 * VT_BUFFER_API_ERROR_* value. Polling only "until 1" never ends after an error. 0 means the
	 * request is still running.
	 */
	public static native int TextToBufferRTN();										//  return code 가 1 일때까지 polling 때주세요.

	public static native int TextToBufferHighlightRTN();							// 하이라이팅용 API. return code 가 1 일때까지 polling 때주세요.
	public static native void SetEmphasisFactor(int emFactor );
	
	public static native void SetPitchSpeedVolumePause(int nPitch, int nSpeed, int nVolume, int nUserSentPause );	// 기본 운율값 지정

	/**
	 * nString takes one of the request ids VT_BUILD_DATE (0) to VT_MIN_SYMBOL_CLOSE_PAUSE (32).
	 * The answer is always a String, even for numeric items such as VT_MAX_PITCH_RATE or
	 * VT_SAMPLING_FREQUENCY.
	 */
	public static native String GetTTSInfo(int nString);							// 원하는 라이선스 정보를 반환합니다.

	public static native void SetParenthesisCharNumber(int nPause);					// 괄호 안의 음성출력
	
	public static native void SetCommaPause(int nPause);				// 쉼표 휴지 임의 설정
	
	public static native String GetVersion();
	
    /**
     * On any exception, including a null text (NullPointerException) or a charset the runtime does
     * not support, the result stays null. The error is only printed, never rethrown. MS932 is the
     * Windows Japanese code page, and every successful call writes one "VWTEST" log line.
     */
    private static byte[] encodeToMs932( String text ){
        byte[] mByteText = null ; 
        try {
            mByteText = text.getBytes("MS932");
            Log.i("VWTEST", "convert Text for multibyte" );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return mByteText;
    }	

}

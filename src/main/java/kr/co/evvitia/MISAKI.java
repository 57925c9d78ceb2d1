/*
 * Java binding for a native text-to-speech engine. Loading the class loads a shared library, and
 * the class then exposes static native calls that load and unload voice databases and user
 * dictionaries, set pitch, speed, volume and pauses, synthesize text to a file or a byte buffer,
 * and report version and database info. It also holds the integer codes for the arguments and
 * results of those calls. The EXT wrappers first encode the text to MS932 and discard the bytes,
 * then forward to a native synth call whose last argument is fixed at -1. The result codes include
 * database-not-loaded errors, so a database load comes before any synthesis call.
 */
package kr.co.evvitia;

import android.util.Log;

/**
 * With default JNI lookup, the library's exported symbols are built from the package, class and
 * method names, so renaming any of them makes the first call fail with UnsatisfiedLinkError.
 */
public class MISAKI {
	
	static {
		// Runs once, at class initialization, before any native method or static field here is
		// used; on Android the name resolves to libvt_misaki_h16_8.so, and a missing library makes
		// class initialization fail.
		System.loadLibrary("vt_misaki_h16_8");
	}

	/***************************************************************************/
	/*                                  API                                    */
	/***************************************************************************/

	/*TTS-engine データーベースロード*/
	public native static int LOADTTS( String path, byte[] licenceBuf );
	public native static int LOADTTSEXT( String path, byte[] licenceBuf);

	/*TTS-engine データーベースアンロード*/
	public native static void UNLOADTTS();

	/*TTS-engine 設定変更*/
	public native static void SetPitchSpeedVolumePause(int pitchRate, int speedRate, int volume, int sentPause);
	public native static void SetCommaPause(int commaPause);

	/*TTS-engine バージョン情報*/
	public native static String GetVersion();
	
	/* TTS-engine DB情報 */
	public native static String GetTTSInfo(int type);
	
	public static String highlightMessage;

	public static int VT_TEXT_FMT_PLAIN_TEXT = 0;
	public static int VT_TEXT_FMT_JEITA = 4;
	
	/*TTS-engine 設定変更*/
	public native static void SetParenthesisCharNumber(int charNumber);
	public native static void SetEmphasisFactor(int numFactor);
	
	/**
	 * The result is compared against the VT_CHECKLICENSE codes below: 0 means success and each
	 * failure is a distinct negative value from -1 to -11.
	 */
	public native static int CheckLicense( byte[]  license );
	/* Return values */
	public static int VT_CHECKLICENSE_SUCCESS = 0;
	/**
	 * None of these codes is declared final, so they are not compile-time constants and cannot be
	 * used as switch case labels; compare them with if/else instead.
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

	/*TTS-engine テキストを読んで音声ファイルで出力*/
	public native static int TextToFile( int speaker, String text, String file, int volume, int speed, int pitch, int pause, int res1, int res2);
	
	/**
	 * Overloads are chosen by argument count: a call with seven ints after text and file resolves
	 * to the overload above, and adding a trailing byte[] resolves here.
	 */
	public native static int TextToFile(int speaker, String text, String file,
			int pitch, int speed, int volume, int sentPause, int parenOpen,
			int res2, byte[] libPath);
	
	/**
	 * Takes pitch, speed and volume in that order and reorders them to match the volume, speed,
	 * pitch order of the nine-int native overload.
	 */
	public static int TextToFileEXT(int speaker, String text, String file,
			int pitch, int speed, int volume, int sentPause,
			int parenOpen, int res2) {

		/* MS932変換を試すのみ（変換結果は使わない） */
		convertToMultibyte(text);
		
		// Maps arguments by slot: volume, speed and pitch into their namesakes, sentPause into
		// pause, parenOpen into res1, and the constant -1 into res2.
		return TextToFile(speaker, text, file, volume, speed, pitch,
				sentPause, parenOpen, -1);
	}
	
	/*TTS-engine ファイル出力フォーマット*/
	public static int VT_FILE_API_FMT_S16PCM = 0;		/*  sint16型 無圧縮PCM */
	public static int VT_FILE_API_FMT_ALAW = 1; 		/*  uint8型 A－law 圧縮 */
	public static int VT_FILE_API_FMT_MULAW = 2; 		/*  uint8型 μ－law 圧縮 */
	public static int VT_FILE_API_FMT_DADPCM = 3; 	/*  uint8型 IMA ADPCM 圧縮 */
	public static int VT_FILE_API_FMT_S16PCM_WAVE = 4;	/*  sint16型 無圧縮 WAVE */
	public static int VT_FILE_API_FMT_U08PCM_WAVE = 5; 	/*  uint8型 無圧縮 WAVE */
	/**
	 * The file format values are not contiguous: 6 has no constant, so don't loop over 0 to 9 as
	 * though every value were a format.
	 */
	public static int VT_FILE_API_FMT_ALAW_WAVE = 7; 	/*  uint8型 A－law 圧縮 WAVE */
	public static int VT_FILE_API_FMT_MULAW_WAVE = 8; 	/*  uint8型 μ－law 圧縮 WAVE */
	public static int VT_FILE_API_FMT_MULAW_AU = 9; 	    /*  uint8型 μ－law 圧縮 AU */

	/* Return values */
	public static int VT_FILE_API_SUCCESS = 1; 								/* 成功 */
	/**
	 * Success in this family is +1 and errors are -1 to -7, so test for equality with
	 * VT_FILE_API_SUCCESS; a check for 0 treats every result as failure.
	 */
	public static int VT_FILE_API_ERROR_INVALID_FORMAT = -1; 				/* 出力のFormatが正しくない場合 */
	public static int VT_FILE_API_ERROR_CREATE_THREAD = -2; 					/* Thread生成の失敗 */
	public static int VT_FILE_API_ERROR_NULL_TEXT = -3; 						/* inputTextが空のポインタ */
	public static int VT_FILE_API_ERROR_EMPTY_TEXT = -4; 					/* inputTextが ""の場合 */
	public static int VT_FILE_API_ERROR_DB_NOT_LOADED = -5; 					/* データベースがロードされてない場合 */
	public static int VT_FILE_API_ERROR_OUT_FILE_OPEN = -6; 					/* 出力パスのファイルがオープンできない場合 */
	public static int VT_FILE_API_ERROR_UNKNOWN = -7;						/* その他のエラー */
	
	
	/*TTS-engine テキストを音声バッファとして作成*/	
	public static native byte[] TextToBuffer (int speaker, String inputText,  
			   int pitch, int speed, int volume, int sentPause, int commaPause, int parenOpen, int asciiMode);
	/**
	 * Returns the audio itself as byte[], so none of the int status codes below can come back
	 * through this return value.
	 */
	public static native byte[] TextToBuffer (int speaker, String inputText,  
			   int pitch, int speed, int volume, int sentPause, int commaPause, int parenOpen, int asciiMode, byte[] libPath);
	public static native byte[] TextToBufferHighlight (int speaker, String inputText,  
			   int pitch, int speed, int volume, int sentPause, int commaPause, int parenOpen, int asciiMode);
	public static native byte[] TextToBufferHighlight (int speaker, String inputText,  
			   int pitch, int speed, int volume, int sentPause, int commaPause, int parenOpen, int asciiMode, byte[] libPath);

	/**
	 * Same flow as TextToFileEXT: the MS932 encoding is done only for its log and error output,
	 * then the call goes to the nine-argument native TextToBuffer.
	 */
	public static byte[] TextToBufferEXT(int speaker, String inputText, int pitch, int speed, int volume,
			int sentPause, int commaPause, int parenOpen, int asciiMode) {

		/* MS932変換を試すのみ（変換結果は使わない） */
		convertToMultibyte(inputText);
		
		// The native asciiMode argument is fixed at -1 here, whatever value the caller passes.
		return TextToBuffer(speaker, inputText, pitch, speed, volume,
				sentPause, commaPause, parenOpen, -1);
	}
	
	/**
	 * Mirrors TextToBufferEXT but forwards to the highlight variant, again with asciiMode fixed at
	 * -1.
	 */
	public static byte[] TextToBufferHighlightEXT(int speaker, String inputText, int pitch, int speed, int volume,
			int sentPause, int commaPause, int parenOpen, int asciiMode) {
		
		/* MS932変換を試すのみ（変換結果は使わない） */
		convertToMultibyte(inputText);
		
		return TextToBufferHighlight(speaker, inputText, pitch, speed, volume,
				sentPause, commaPause, parenOpen, -1);
	}
	
	/**
	 * These share their values 0 to 3 with the first four VT_FILE_API formats; the WAVE and AU
	 * containers have no buffer counterparts.
	 */
	public static int VT_BUFFER_API_FMT_S16PCM = 0;					/*  sint16型 無圧縮PCM */
	public static int VT_BUFFER_API_FMT_ALAW = 1; 					/*  uint8型 A－law 圧縮 */
	public static int VT_BUFFER_API_FMT_MULAW = 2; 					/*  uint8型 μ－law 圧縮 */
	public static int VT_BUFFER_API_FMT_DADPCM = 3; 					/*  uint8型 IMA ADPCM 圧縮 */
	
	/**
	 * PROCESSING (0) and DONE (1) are non-error states; only negative values from -1 to -9 are
	 * errors.
	 */
	public static int VT_BUFFER_API_PROCESSING = 0; 					/* 未だ読んでるの場合 */
	public static int VT_BUFFER_API_DONE = 1; 						/* 正常終了の場合 */
	
	public static int VT_BUFFER_API_ERROR_INVALID_FORMAT = -1; 		/* 出力のFormatが正しくない場合 */	
	public static int VT_BUFFER_API_ERROR_CREATE_THREAD = -2; 		/* Thread生成の失敗 */
	public static int VT_BUFFER_API_ERROR_NULL_TEXT = -3; 			/* inputTextが空のポインタ */
	public static int VT_BUFFER_API_ERROR_EMPTY_TEXT = -4; 			/* inputTextが ""の場合 */
	public static int VT_BUFFER_API_ERROR_NULL_BUFFER = -5; 			/* outputBufferが空のポインタ */
	public static int VT_BUFFER_API_ERROR_DB_NOT_LOADED = -6;			/* データベースがロードされてない場合 */	
	public static int VT_BUFFER_API_ERROR_THREAD_BUSY = -7;			/* Threadが既に使われている場合 */	
	public static int VT_BUFFER_API_ERROR_ABNORMAL_CONDITION = -8; 	/* 異常な情況の場合 */
	public static int VT_BUFFER_API_ERROR_UNKNOWN = -9; 				/* その他のエラー */
	
	/**
	 * These take no arguments and return an int, unlike the byte[]-returning synth calls; they sit
	 * next to the VT_BUFFER_API status codes.
	 */
	public static native int TextToBufferRTN();
	public static native int TextToBufferHighlightRTN();

	/*TTS-engine データーベースロード*/
	public static int VT_LOADTTS_SUCCESS = 0; 					/* 成功 */
	/**
	 * Unlike the file and dictionary families, load results put success at 0 and errors at
	 * positive values 1 to 11. For example, a result of 1 is VT_LOADTTS_ERROR_CONFLICT_DBPATH
	 * here, while 1 means success for TextToFile.
	 */
	public static int VT_LOADTTS_ERROR_CONFLICT_DBPATH = 1;		/* データベースパスの読み込み失敗 */
	public static int VT_LOADTTS_ERROR_TTS_STRUCTURE = 2; 		/* TTS-engineが初期化できなかった場合 */
	public static int VT_LOADTTS_ERROR_TAGGER = 3;
	public static int VT_LOADTTS_ERROR_BREAK_INDEX = 4;
	public static int VT_LOADTTS_ERROR_TPP_DICT = 5;
	public static int VT_LOADTTS_ERROR_TABLE = 6;
	public static int VT_LOADTTS_ERROR_UNIT_INDEX = 7;
	public static int VT_LOADTTS_ERROR_PROSODY_DB = 8;
	public static int VT_LOADTTS_ERROR_PCM_DB = 9;
	public static int VT_LOADTTS_ERROR_PM_DB = 10;
	public static int VT_LOADTTS_ERROR_UNKNOWN = 11; 				/* その他のエラー */
	
		
	/*TTS-engine データーベースサイズを返す（Byte）*/
	public native static int GetDBSize();

	/* User語辞書ロード */
	public static native int LOADUserDict(int index, String filePath);

	/* Return values */
	public static int VT_LOAD_USERDICT_SUCCESS = 1;
	/**
	 * User dictionary loading reports success as 1 and failure as -1 to -4, so a result of 0
	 * matches no code here.
	 */
	public static int VT_LOAD_USERDICT_ERROR_INVALID_INDEX = -1; 	/* Indexの番号を間違ってる場合 */
	public static int VT_LOAD_USERDICT_ERROR_INDEX_BUSY = -2;		/* Indexが既に使われている場合 */
	public static int VT_LOAD_USERDICT_ERROR_LOAD_FAIL = -3;		/* User辞書のローディングが失敗した場合 */
	public static int VT_LOAD_USERDICT_ERROR_UNKNOWN = -4; 		/* その他のエラー */
	
	
	/* User語辞書アンロード */
	public static native int UNLOADUserDict(int index);
	
	/* Return values */
	public static int VT_UNLOAD_USERDICT_SUCCESS = 1; 
	/**
	 * Unloading uses the same convention as loading: 1 for success and negatives from -1 to -3 for
	 * errors.
	 */
	public static int VT_UNLOAD_USERDICT_ERROR_NULL_INDEX = -1; 		/* Null Pointerの場合 */
	public static int VT_UNLOAD_USERDICT_ERROR_INVALID_INDEX = -2;	/* indexの番号を間違ってる場合 */
	public static int VT_UNLOAD_USERDICT_ERROR_UNKNOWN = -3;			/* その他のエラー */

	
	/*TTS-engine TTSInfo Enumereation*/
	public static int VT_BUILD_DATE = 0; 					/* TTS-engineの制作日を教えてくれます */ 
	/**
	 * The request types for GetTTSInfo run from 0 to 32 with no gaps. Because GetTTSInfo returns a
	 * String, numeric items such as VT_SAMPLING_FREQUENCY come back as text that has to be parsed.
	 */
	public static int VT_VERIFY_CODE = 1;
	public static int VT_MAX_CHANNEL = 2;
	public static int VT_DB_DIRECTORY = 3;				/* データーベースがあるパス */
	public static int VT_LOAD_SUCCESS_CODE = 4;
	public static int VT_MAX_SPEAKER = 5; 				/* 配布用DBが提供している話者の最大の数を教えてくれます。 */
	public static int VT_DEF_SPEAKER = 6; 				/* 話者の値 Default の値をくれます。 */
	public static int VT_CODEPAGE = 7; 					/* Codepageの値を教えてくれます */
	public static int VT_DB_ACCESS_MODE = 8; 			/* DBをのAccessモードを教えてくれます。*/
	public static int VT_FIXED_POINT_SUPPORT = 9; 		/* FixedPointがDBで支われば1にならない0 */
	public static int VT_SAMPLING_FREQUENCY = 10; 		/* 合成音のサンプリング周波数を教えてくれます。 */
	public static int VT_MAX_PITCH_RATE = 11; 			/* 提供可能なPitchの最大値 */
	public static int VT_DEF_PITCH_RATE = 12; 			/* Pitchの基本値を教えてくれます */
	public static int VT_MIN_PITCH_RATE = 13; 			/* Pitchを最小にした時の値を教えてくれます */
	public static int VT_MAX_SPEED_RATE = 14; 			/* 提供可能な速度の最大値 */
	public static int VT_DEF_SPEED_RATE = 15; 			/* 速度の基本値を教えてくれます */
	public static int VT_MIN_SPEED_RATE = 16; 			/* 速度の最小の値を教えてくれます */
	public static int VT_MAX_VOLUME = 17; 				/* 提供可能なVolumeの最大値 */
	public static int VT_DEF_VOLUME = 18; 				/* Volumeの基本値を教えてくれます */
	public static int VT_MIN_VOLUME = 19; 				/* Volumeの最小の値を教えてくれます */
	public static int VT_MAX_SENT_PAUSE = 20; 			/* 提供可能なsentence Pauseの最大値 */
	public static int VT_DEF_SENT_PAUSE = 21; 			/* sentence Pauseの基本値を教えてくれます */
	public static int VT_MIN_SENT_PAUSE = 22; 			/* sentence Pauseの最小値を教えてくれます */
	public static int VT_DB_BUILD_DATE = 23; 			/* DBのBuild 日付と時間を教えてくれます */ 	
	public static int VT_MAX_COMMA_PAUSE = 24; 		    /* 提供可能なComma pauseの最大値 */
	public static int VT_DEF_COMMA_PAUSE = 25; 	        /* Comma pauseの基本値を教えてくれます */
	public static int VT_MIN_COMMA_PAUSE = 26; 	        /* Comma pauseの最小値を教えてくれます */
	public static int VT_MAX_SYMBOL_OPEN_PAUSE = 27; 	/* 開き記号のpauseの最大値 */
	public static int VT_DEF_SYMBOL_OPEN_PAUSE = 28; 	/* 開き記号のpauseの基本値 */
	public static int VT_MIN_SYMBOL_OPEN_PAUSE = 29; 	/* 開き記号のpauseの最小値 */
	public static int VT_MAX_SYMBOL_CLOSE_PAUSE = 30; 	/* 閉じ記号のpauseの最大値 */
	public static int VT_DEF_SYMBOL_CLOSE_PAUSE = 31; 	/* 閉じ記号のpauseの基本値 */
	public static int VT_MIN_SYMBOL_CLOSE_PAUSE = 32; 	/* 閉じ記号のpauseの最小値 */
	
	/*TTS-engine TTSInfo Return Values*/
	public static int VT_INFO_SUCCESS = 0;				/* 成功 */
	/**
	 * Info codes use 0 for success and positive values from 1 to 5 for errors, the same convention
	 * as VT_LOADTTS and the reverse of the file API.
	 */
	public static int VT_INFO_ERROR_NOT_SUPPORTED_REQUEST = 1; 		/* 提供してないRequestの場合 */		
	public static int VT_INFO_ERROR_INVALID_REQUEST = 2; 				/* 間違ったRequestの場合 */		
	public static int VT_INFO_ERROR_NULL_VALUE = 3; 					/* ReturnのValueが空のポインタの場合 */		
	public static int VT_INFO_ERROR_SHORT_LENGTH_VALUE = 4; 			/* 返すストリングのサイズが短い場合 */		
	public static int VT_INFO_ERROR_UNKNOWN = 5; 						/* その他のエラー */		
	
	/**
	 * Encodes the text with the MS932 charset, which Java treats as an alias of Windows-31J. It
	 * returns the bytes, or null when encoding throws.
	 */
	private static byte[] convertToMultibyte (String inText) {
		byte[] buffer = null;

		try {
			// A null inText throws NullPointerException here, and an unsupported charset throws
			// UnsupportedEncodingException; the catch below handles both.
			buffer = inText.getBytes("MS932");
			Log.i("VWTEST", "convert Text for multibyte");
			
		} catch (Exception e) {
			// Catches every Exception, so the EXT wrappers never fail at this step and go on to
			// call the native engine with the original String.
			e.printStackTrace();
		}
		
		// Still null if getBytes threw, because buffer is assigned only after a successful
		// conversion.
		return buffer;
	}

}

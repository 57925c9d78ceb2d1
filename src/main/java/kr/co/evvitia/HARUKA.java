/*
 * Exposes a native library that turns text into audio bytes or audio files, with pitch, speed,
 * volume and pause settings passed on each call or through the native setters. Almost every
 * operation is a static native method, bound once the static initializer has loaded the library.
 * Results come back as byte arrays or as int status codes, which callers compare against the
 * public integer constants grouped here. Each group uses its own sign convention for success.
 * Three EXT wrappers run the text through an MS932 encoding step and then delegate to the native
 * TextToBuffer, TextToBufferHighlight and TextToFile overloads.
 */
package kr.co.evvitia;

import android.util.Log;

public class HARUKA {

	/**
	 * Encodes the text with the MS932 charset and logs a tag on success. Any exception is printed
	 * and swallowed, and the method returns null instead of throwing. That includes an unsupported
	 * charset or a null text that makes getBytes throw, so callers must tolerate a null result.
	 */
	private static byte[] toMs932Bytes(String text)
	{
		byte[] result = null;
		
		try {
			result = text.getBytes("MS932");
			Log.i("VWTEST", "convert Text for multibyte");
		} catch (Exception e ) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	static {
		 // Runs once when the class is initialized, before any native method here can be called.
		 // If the library cannot be loaded, initialization fails with an UnsatisfiedLinkError, and
		 // later uses of the class fail as well.
		 System.loadLibrary("vt_haruka_h16_8");
	}

	public static String highlightMessage;
	
	//1. Text format
	public static int VT_TEXT_FMT_PLAIN_TEXT 	= 		0;	
	/**
	 * Text format codes are not contiguous: only 0 and 4 are defined.
	 */
	public static int VT_TEXT_FMT_JEITA 		= 		4;	
	
	
	//2. LOADTTS return value
	public static int VT_LOADTTS_SUCCESS 					= 		0;	
	/**
	 * Here 0 is success and each value from 1 to 11 names a different failure, so any nonzero
	 * LOADTTS result is an error.
	 */
	public static int VT_LOADTTS_ERROR_CONFLICT_DBPATH 		= 		1; 
	public static int VT_LOADTTS_ERROR_TTS_STRUCTURE 		= 		2; 
	public static int VT_LOADTTS_ERROR_TAGGER 				= 		3;
	public static int VT_LOADTTS_ERROR_BREAK_INDEX 			= 		4; 
	public static int VT_LOADTTS_ERROR_TPP_DICT 			= 		5; 
	public static int VT_LOADTTS_ERROR_TABLE				= 		6; 
	public static int VT_LOADTTS_ERROR_UNIT_INDEX			= 		7; 
	public static int VT_LOADTTS_ERROR_PROSODY_DB			= 		8; 
	public static int VT_LOADTTS_ERROR_PCM_DB 				= 		9; 
	public static int VT_LOADTTS_ERROR_PM_DB 				= 		10;
	public static int VT_LOADTTS_ERROR_UNKNOWN 				= 		11; 
	
	//3. LOAD USER DICTIONARY return
	public static int VT_LOAD_USERDICT_SUCCESS 				= 		1; 
	/**
	 * Unlike the load codes above, success here is 1 and failures are negative, so a check against
	 * 0 would not detect success.
	 */
	public static int VT_LOAD_USERDICT_ERROR_INVALID_INDEX 	= 		-1; 
	public static int VT_LOAD_USERDICT_ERROR_INDEX_BUSY 	= 		-2; 
	public static int VT_LOAD_USERDICT_ERROR_LOAD_FAIL 		= 		-3; 
	public static int VT_LOAD_USERDICT_ERROR_UNKNOWN 		= 		-4; 

	//4. UNLOAD USER DICTIONARY return
	public static int VT_UNLOAD_USERDICT_SUCCESS 				= 		1; 
	/**
	 * In this group -1 means a null index, while in the load group -1 means an invalid index, so
	 * the two groups cannot share one decoding table.
	 */
	public static int VT_UNLOAD_USERDICT_ERROR_NULL_INDEX 		= 		-1; 
	public static int VT_UNLOAD_USERDICT_ERROR_INVALID_INDEX 	= 		-2; 
	public static int VT_UNLOAD_USERDICT_ERROR_UNKNOWN 			= 		-3; 
	
	
	//5. File API(TextToFile) return value
	public static int VT_FILE_API_SUCCESS 					= 		1	;
	/**
	 * Success is 1 and every failure is negative, from -1 to -7.
	 */
	public static int VT_FILE_API_ERROR_INVALID_FORMAT 		= 		-1	;
	public static int VT_FILE_API_ERROR_CREATE_THREAD 		= 		-2	;
	public static int VT_FILE_API_ERROR_NULL_TEXT 			= 		-3	;
	public static int VT_FILE_API_ERROR_EMPTY_TEXT 			= 		-4	;
	public static int VT_FILE_API_ERROR_DB_NOT_LOADED 		= 		-5	;
	public static int VT_FILE_API_ERROR_OUT_FILE_OPEN 		= 		-6	;
	public static int VT_FILE_API_ERROR_UNKNOWN 			= 		-7	;
	
	//6. Output file format of file API(TextToFile)
	public static int VT_FILE_API_FMT_S16PCM				= 		0	;
	/**
	 * Values 0 to 3 match the buffer format codes below. No value 6 is defined, so the
	 * header-carrying variants run 4, 5, 7, 8 and 9.
	 */
	public static int VT_FILE_API_FMT_ALAW					= 		1	;
	public static int VT_FILE_API_FMT_MULAW					= 		2	;
	public static int VT_FILE_API_FMT_DADPCM				= 		3	;
	public static int VT_FILE_API_FMT_S16PCM_WAVE			= 		4	;
	public static int VT_FILE_API_FMT_U08PCM_WAVE			= 		5	;
	public static int VT_FILE_API_FMT_ALAW_WAVE				= 		7	;
	public static int VT_FILE_API_FMT_MULAW_WAVE			= 		8	;
	public static int VT_FILE_API_FMT_MULAW_AU				= 		9	;
	
	
	//7. Buffer API output formats
	public static int VT_BUFFER_API_FMT_S16PCM				= 		0	;
	public static int VT_BUFFER_API_FMT_ALAW				= 		1	;
	public static int VT_BUFFER_API_FMT_MULAW				= 		2	;
	public static int VT_BUFFER_API_FMT_DADPCM				= 		3	;
	
	//8. Buffer API return value
	public static int VT_BUFFER_API_PROCESSING				= 		0	;
	/**
	 * Both 0 and 1 are non-error states and only negatives are errors, so treating any nonzero
	 * result as failure would misread the done state.
	 */
	public static int VT_BUFFER_API_DONE					= 		1	;
	public static int VT_BUFFER_API_ERROR_INVALID_FORMAT	= 		-1	;
	public static int VT_BUFFER_API_ERROR_CREATE_THREAD		= 		-2	;
	public static int VT_BUFFER_API_ERROR_NULL_TEXT 		= 		-3	;
	public static int VT_BUFFER_API_ERROR_EMPTY_TEXT 		= 		-4	;
	public static int VT_BUFFER_API_ERROR_NULL_BUFFER 		= 		-5	;
	public static int VT_BUFFER_API_ERROR_DB_NOT_LOADED 	= 		-6	;
	public static int VT_BUFFER_API_ERROR_THREAD_BUSY 		= 		-7	;
	public static int VT_BUFFER_API_ERROR_ABNORMAL_CONDITION= 		-8	;
	public static int VT_BUFFER_API_ERROR_UNKNOWN 			= 		-9	;
	
	
	//9. GetTTSInfo return value
	public static int VT_INFO_SUCCESS 						= 		0	;
	/**
	 * This group marks failures with positive values 1 to 5, the opposite sign from the buffer and
	 * file groups.
	 */
	public static int VT_INFO_ERROR_NOT_SUPPORTED_REQUEST 	= 		1	;
	public static int VT_INFO_ERROR_INVALID_REQUEST 		= 		2	;
	public static int VT_INFO_ERROR_NULL_VALUE 				= 		3	;
	public static int VT_INFO_ERROR_SHORT_LENGTH_VALUE 		= 		4	;
	public static int VT_INFO_ERROR_UNKNOWN 				= 		5	;
	
	/**
	 * These indices run from 0 to 32 without gaps. Pitch, speed, volume and the four pause kinds
	 * each get a max, default and min entry, in that order, for example 11, 12 and 13 for pitch.
	 */
	public static int VT_BUILD_DATE				=   0;
	public static int VT_VERIFY_CODE			=   1;
	public static int VT_MAX_CHANNEL			=   2;
	public static int VT_DB_DIRECTORY			=   3;
	public static int VT_LOAD_SUCCESS_CODE		=   4;
	public static int VT_MAX_SPEAKER			=   5;
	public static int VT_DEF_SPEAKER			=   6;
	public static int VT_CODEPAGE				=   7;
	public static int VT_DB_ACCESS_MODE			=   8;
	public static int VT_FIXED_POINT_SUPPORT	=   9;
	public static int VT_SAMPLING_FREQUENCY		=   10;
	public static int VT_MAX_PITCH_RATE			=   11;
	public static int VT_DEF_PITCH_RATE			=   12;
	public static int VT_MIN_PITCH_RATE			=   13;
	public static int VT_MAX_SPEED_RATE			=   14;
	public static int VT_DEF_SPEED_RATE			=   15;
	public static int VT_MIN_SPEED_RATE			=   16;
	public static int VT_MAX_VOLUME				=   17;
	public static int VT_DEF_VOLUME				=   18;
	public static int VT_MIN_VOLUME				=   19;
	public static int VT_MAX_SENT_PAUSE			=   20;
	public static int VT_DEF_SENT_PAUSE			=   21;
	public static int VT_MIN_SENT_PAUSE			=   22;
	public static int VT_DB_BUILD_DATE			=   23;
	public static int VT_MAX_COMMA_PAUSE		=	24;
	public static int VT_DEF_COMMA_PAUSE		=	25;
	public static int VT_MIN_COMMA_PAUSE		=	26;
	public static int VT_MAX_SYMBOL_OPEN_PAUSE	=	27;
	public static int VT_DEF_SYMBOL_OPEN_PAUSE	=	28;
	public static int VT_MIN_SYMBOL_OPEN_PAUSE	=	29;
	public static int VT_MAX_SYMBOL_CLOSE_PAUSE	=	30;
	public static int VT_DEF_SYMBOL_CLOSE_PAUSE	=	31;
	public static int VT_MIN_SYMBOL_CLOSE_PAUSE	=	32;
	
	/**
	 * Success is 0 and failures run from -1 to -11, each naming one license check.
	 */
	public static int VT_CHECKLICENSE_SUCCESS				= 		0		;
	public static int VT_CHECKLICENSE_ERROR_NOTEXIST		=		-1		;
	public static int VT_CHECKLICENSE_ERROR_INVALIDFORMAT	=		-2		;
	public static int VT_CHECKLICENSE_ERROR_EXPIREDATE		=		-3		;
	public static int VT_CHECKLICENSE_ERROR_HOSTID			=		-4		;
	public static int VT_CHECKLICENSE_ERROR_OS				=		-5		;
	public static int VT_CHECKLICENSE_ERROR_LANG			=		-6		;
	public static int VT_CHECKLICENSE_ERROR_SPEAKER			=		-7		;
	public static int VT_CHECKLICENSE_ERROR_VERSION			=		-8		;
	public static int VT_CHECKLICENSE_ERROR_DBACCESS		=		-9		;
	public static int VT_CHECKLICENSE_ERROR_SAMPLING		=		-10		;
	public static int VT_CHECKLICENSE_ERROR_DBSIZE			=		-11		;
	
	public static native String GetVersion();
	public static native String GetTTSInfo( int mode);
	public static native int LOADTTS(String path, byte key[]);
	public static native void UNLOADTTS();
	public static native int GetDBSize();
	public static native int LOADUserDict(int direct, String filelist);
	public static native int UNLOADUserDict(int dicno);
	
	/**
	 * The two TextToBuffer overloads differ only by a trailing byte array. Each one binds to its
	 * own native entry point by signature, so both must exist in the library.
	 */
	public static native byte[] TextToBuffer(
			int ntextfmt, 
			String text, 
			int npitchfactor, 
			int nspeedfactor, 
			int nvolumefactor,
			int nSentPause,
		    int nCommaPause,
		    int nSymbolOpenPause,
		    int nSymbolClosePause
			);

	public static native byte[] TextToBuffer(
			int ntextfmt, 
			String text, 
			int npitchfactor, 
			int nspeedfactor, 
			int nvolumefactor,
			int nSentPause,
		    int nCommaPause,
		    int nSymbolOpenPause,
		    int nSymbolClosePause,
		    byte[] wavBuffer
			);
	
	/**
	 * Takes the same arguments as TextToBuffer, with its own native entry point and the same
	 * trailing-buffer overload below.
	 */
	public static native byte[] TextToBufferHighlight(
			int ntextfmt, 
			String text, 
			int npitchfactor, 
			int nspeedfactor, 
			int nvolumefactor,
			int nSentPause,
		    int nCommaPause,
		    int nSymbolOpenPause,
		    int nSymbolClosePause
			);

	public static native byte[] TextToBufferHighlight(
			int ntextfmt, 
			String text, 
			int npitchfactor, 
			int nspeedfactor, 
			int nvolumefactor,
			int nSentPause,
		    int nCommaPause,
		    int nSymbolOpenPause,
		    int nSymbolClosePause,
		    byte[] wavBuffer
			);
	
	//전용 블럭
    
    public static byte[] TextToBufferEXT(
        int ntextfmt,
        String text,
        int npitchfactor,
        int nspeedfactor,
        int nvolumefactor,
        int nSentPause,
        int nCommaPause,
        int nSymbolOpenPause,
        int nSymbolClosePause
        ) {
        //MS932 변환 (결과는 사용되지 않음)
        toMs932Bytes(text);
        // Forwards the other arguments as given, but fixes the symbol-close pause argument of the
        // native call at -1. The MS932 step before this returns null on failure without stopping,
        // so a null text still reaches TextToBuffer.
        return TextToBuffer( ntextfmt,
        text, 
        npitchfactor, 
        nspeedfactor, 
        nvolumefactor,
        nSentPause,
        nCommaPause,
        nSymbolOpenPause,
        -1
        );
    }
    
    public static byte[] TextToBufferHighlightEXT(
        int ntextfmt,
        String text,
        int npitchfactor,
        int nspeedfactor,
        int nvolumefactor,
        int nSentPause,
        int nCommaPause,
        int nSymbolOpenPause,
        int nSymbolClosePause
        ) {
        //MS932 변환 (결과는 사용되지 않음)
        toMs932Bytes(text);
        // Same pattern as TextToBufferEXT: the highlight call receives -1 as its symbol-close
        // pause whatever the caller passed.
        return TextToBufferHighlight( ntextfmt,
                text, 
                npitchfactor, 
                nspeedfactor, 
                nvolumefactor,
                nSentPause,
                nCommaPause,
                nSymbolOpenPause,
                -1
                );
    }
    
    /**
     * This wrapper has no symbol-close parameter. It calls the nine-argument TextToFile with -1 in
     * the last, symbol-open pause position and returns that call's file API status code unchanged.
     */
    public static int TextToFileEXT(
        int ntextfmt,
        String text,
        String outf,
        int npitchfactor,
        int nspeedfactor,
        int nvolumefactor,
        int nSentPause,
        int nCommaPause,
        int nSymbolOpenPause
        ) {
        //MS932 변환 (결과는 사용되지 않음)
        toMs932Bytes(text);
        return TextToFile( ntextfmt,
                text, 
                outf, 
                npitchfactor, 
                nspeedfactor, 
                nvolumefactor,
                nSentPause,
                nCommaPause,
                -1
                );
    }
        
    
	/**
	 * Takes four of the settings that the synthesis calls also receive per call, with the sentence
	 * pause bundled in.
	 */
	public static native void SetPitchSpeedVolumePause(
			int pitchfactor, 
			int speedfactor, 
			int volumefactor,
			int SentPause
			);
			
	public static native void SetCommaPause(
			int pauselen
			);

	public static native void SetParenthesisCharNumber(
			int sbnumber
			);
	
	public static native void SetEmphasisFactor(
			int nfactor
			);
	
	/**
	 * The nine-argument form matches the parameter list TextToFileEXT forwards to. The overload
	 * below adds a trailing byte array and binds to a separate native entry point.
	 */
	public static native int TextToFile(
			int ntextfmt, 
			String text, 
			String filename, 
			int npitchfactor, 
			int nspeedfactor, 
			int nvolumefactor,
			int nSentPause,
		    int nCommaPause,
		    int nSymbolOpenPause
		    );
	
	public static native int TextToFile(
			int ntextfmt, 
			String text, 
			String filename, 
			int npitchfactor, 
			int nspeedfactor, 
			int nvolumefactor,
			int nSentPause,
		    int nCommaPause,
		    int nSymbolOpenPause,
		    byte[] wavBuffer
		    );
	
	/**
	 * These take no arguments and return an int, and they have no Java-side logic.
	 */
	public static native int TextToBufferRTN();
	public static native int TextToBufferHighlightRTN();
	
	/**
	 * The license file name is passed as a byte array, not a String like the LOADTTS path, so the
	 * caller chooses its byte encoding.
	 */
	public static native int CheckLicense(
			byte[] filename
			);
	
	/**
	 * Has the same signature as LOADTTS but binds to a separate native entry point.
	 */
	public static native int LOADTTSEXT(String path, byte key[]);
	
}

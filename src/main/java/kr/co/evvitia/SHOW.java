/*
 * A Java binding to a native text-to-speech engine. A static initializer loads the shared library
 * and then fills in the integer codes that callers compare results against and pass as formats.
 * Every operation is a static native method, so engine state lives in the native library rather
 * than in any Java object. Three non-native wrappers (TextToBufferEXT, TextToBufferHighlightEXT,
 * TextToFileEXT) first run the private MS932 encoder on the text. They then forward to a
 * nine-argument native overload with the last argument set to -1.
 */
package kr.co.evvitia;

import android.util.Log;

/**
 * Every member is static, so the class is used without creating an instance. The first access to
 * any member runs the static initializer at the bottom, which loads the native library before
 * anything else.
 */
public class SHOW {
    /**
     * Set to 0 and 4 in the static initializer. The ten-argument TextToBuffer and
     * TextToBufferHighlight overloads take a text_format int alongside the output format.
     */
    public static int VT_TEXT_FMT_PLAIN_TEXT;
    public static int VT_TEXT_FMT_JEITA;
    /**
     * LOADTTS codes run from 0 for success to 11 for errors, so any nonzero result here is a
     * failure.
     */
    public static int VT_LOADTTS_SUCCESS;
    public static int VT_LOADTTS_ERROR_CONFLICT_DBPATH;
    public static int VT_LOADTTS_ERROR_TTS_STRUCTURE;
    public static int VT_LOADTTS_ERROR_TAGGER;
    public static int VT_LOADTTS_ERROR_BREAK_INDEX;
    public static int VT_LOADTTS_ERROR_TPP_DICT;
    public static int VT_LOADTTS_ERROR_TABLE;
    public static int VT_LOADTTS_ERROR_UNIT_INDEX;
    public static int VT_LOADTTS_ERROR_PROSODY_DB;
    public static int VT_LOADTTS_ERROR_PCM_DB;
    public static int VT_LOADTTS_ERROR_PM_DB;
    public static int VT_LOADTTS_ERROR_UNKNOWN;
    /**
     * User-dictionary loading uses the opposite convention to LOADTTS: 1 is success and -1 to -4
     * are errors. A check written as result == 0 would never see success here.
     */
    public static int VT_LOAD_USERDICT_SUCCESS;
    public static int VT_LOAD_USERDICT_ERROR_INVALID_INDEX;
    public static int VT_LOAD_USERDICT_ERROR_INDEX_BUSY;
    public static int VT_LOAD_USERDICT_ERROR_LOAD_FAIL;
    public static int VT_LOAD_USERDICT_ERROR_UNKNOWN;
    /**
     * Success is 1 and errors are -1 to -3, the same sign convention as dictionary loading.
     */
    public static int VT_UNLOAD_USERDICT_SUCCESS;
    public static int VT_UNLOAD_USERDICT_ERROR_NULL_INDEX;
    public static int VT_UNLOAD_USERDICT_ERROR_INVALID_INDEX;
    public static int VT_UNLOAD_USERDICT_ERROR_UNKNOWN;
    /**
     * File API results are 1 for success and -1 to -7 for errors.
     */
    public static int VT_FILE_API_SUCCESS;
    public static int VT_FILE_API_ERROR_INVALID_FORMAT;
    public static int VT_FILE_API_ERROR_CREATE_THREAD;
    public static int VT_FILE_API_ERROR_NULL_TEXT;
    public static int VT_FILE_API_ERROR_EMPTY_TEXT;
    public static int VT_FILE_API_ERROR_DB_NOT_LOADED;
    public static int VT_FILE_API_ERROR_OUT_FILE_OPEN;
    public static int VT_FILE_API_ERROR_UNKNOWN;
    /**
     * File format codes are 0 to 5 and then 7 to 9; no constant here has the value 6.
     */
    public static int VT_FILE_API_FMT_S16PCM;
    public static int VT_FILE_API_FMT_ALAW;
    public static int VT_FILE_API_FMT_MULAW;
    public static int VT_FILE_API_FMT_DADPCM;
    public static int VT_FILE_API_FMT_S16PCM_WAVE;
    public static int VT_FILE_API_FMT_U08PCM_WAVE;
    public static int VT_FILE_API_FMT_ALAW_WAVE;
    public static int VT_FILE_API_FMT_MULAW_WAVE;
    public static int VT_FILE_API_FMT_MULAW_AU;
    /**
     * The four buffer format codes reuse 0 to 3, the same numbers as the first four file formats.
     */
    public static int VT_BUFFER_API_FMT_S16PCM;
    public static int VT_BUFFER_API_FMT_ALAW;
    public static int VT_BUFFER_API_FMT_MULAW;
    public static int VT_BUFFER_API_FMT_DADPCM;
    /**
     * Buffer API status: 0 means still processing and 1 means done, with -1 to -9 as errors.
     * Unlike LOADTTS, a 0 here does not mean finished successfully.
     */
    public static int VT_BUFFER_API_PROCESSING;
    public static int VT_BUFFER_API_DONE;
    public static int VT_BUFFER_API_ERROR_INVALID_FORMAT;
    public static int VT_BUFFER_API_ERROR_CREATE_THREAD;
    public static int VT_BUFFER_API_ERROR_NULL_TEXT;
    public static int VT_BUFFER_API_ERROR_EMPTY_TEXT;
    public static int VT_BUFFER_API_ERROR_NULL_BUFFER;
    public static int VT_BUFFER_API_ERROR_DB_NOT_LOADED;
    public static int VT_BUFFER_API_ERROR_THREAD_BUSY;
    public static int VT_BUFFER_API_ERROR_ABNORMAL_CONDITION;
    public static int VT_BUFFER_API_ERROR_UNKNOWN;
    /**
     * Info result codes are 0 for success and 1 to 5 for errors.
     */
    public static int VT_INFO_SUCCESS;
    public static int VT_INFO_ERROR_NOT_SUPPORTED_REQUEST;
    public static int VT_INFO_ERROR_INVALID_REQUEST;
    public static int VT_INFO_ERROR_NULL_VALUE;
    public static int VT_INFO_ERROR_SHORT_LENGTH_VALUE;
    public static int VT_INFO_ERROR_UNKNOWN;
    /**
     * This run from VT_BUILD_DATE through VT_MIN_SYMBOL_CLOSE_PAUSE is numbered consecutively from
     * 0 to 32, one distinct int per name.
     */
    public static int VT_BUILD_DATE;
    public static int VT_VERIFY_CODE;
    public static int VT_MAX_CHANNEL;
    public static int VT_DB_DIRECTORY;
    public static int VT_LOAD_SUCCESS_CODE;
    public static int VT_MAX_SPEAKER;
    public static int VT_DEF_SPEAKER;
    public static int VT_CODEPAGE;
    public static int VT_DB_ACCESS_MODE;
    public static int VT_FIXED_POINT_SUPPORT;
    public static int VT_SAMPLING_FREQUENCY;
    public static int VT_MAX_PITCH_RATE;
    public static int VT_DEF_PITCH_RATE;
    public static int VT_MIN_PITCH_RATE;
    public static int VT_MAX_SPEED_RATE;
    public static int VT_DEF_SPEED_RATE;
    public static int VT_MIN_SPEED_RATE;
    public static int VT_MAX_VOLUME;
    public static int VT_DEF_VOLUME;
    public static int VT_MIN_VOLUME;
    public static int VT_MAX_SENT_PAUSE;
    public static int VT_DEF_SENT_PAUSE;
    public static int VT_MIN_SENT_PAUSE;
    public static int VT_DB_BUILD_DATE;
    public static int VT_MAX_COMMA_PAUSE;
    public static int VT_DEF_COMMA_PAUSE;
    public static int VT_MIN_COMMA_PAUSE;
    public static int VT_MAX_SYMBOL_OPEN_PAUSE;
    public static int VT_DEF_SYMBOL_OPEN_PAUSE;
    public static int VT_MIN_SYMBOL_OPEN_PAUSE;
    public static int VT_MAX_SYMBOL_CLOSE_PAUSE;
    public static int VT_DEF_SYMBOL_CLOSE_PAUSE;
    public static int VT_MIN_SYMBOL_CLOSE_PAUSE;
    /**
     * License check results are 0 for success and -1 to -11 for the different errors, all
     * negative.
     */
    public static int VT_CHECKLICENSE_SUCCESS;
    public static int VT_CHECKLICENSE_ERROR_NOTEXIST;
    public static int VT_CHECKLICENSE_ERROR_INVALIDFORMAT;
    public static int VT_CHECKLICENSE_ERROR_EXPIREDATE;
    public static int VT_CHECKLICENSE_ERROR_HOSTID;
    public static int VT_CHECKLICENSE_ERROR_OS;
    public static int VT_CHECKLICENSE_ERROR_LANG;
    public static int VT_CHECKLICENSE_ERROR_SPEAKER;
    public static int VT_CHECKLICENSE_ERROR_VERSION;
    public static int VT_CHECKLICENSE_ERROR_DBACCESS;
    public static int VT_CHECKLICENSE_ERROR_SAMPLING;
    public static int VT_CHECKLICENSE_ERROR_DBSIZE;

    public static native int CheckLicense(byte[] license);

    public static native int GetDBSize();

    public static native String GetTTSInfo(int infoType);

    public static native String GetVersion();

    /**
     * No code in this class assigns this field, so from Java's side it stays null until something
     * else sets it.
     */
    public static String highlightMessage;

    public static native int LOADTTS(String dbPath, byte[] license);

    public static native int LOADTTSEXT(String dbPath, byte[] license);

    public static native int LOADUserDict(int index, String dictPath);

    public static native void SetCommaPause(int commaPause);

    public static native void SetEmphasisFactor(int factor);

    public static native void SetParenthesisCharNumber(int charNumber);

    public static native void SetPitchSpeedVolumePause(int pitchRate, int speedRate,
                                                       int volume, int pause);

    /**
     * The two TextToBuffer overloads are told apart by their argument lists. This one takes nine
     * ints and a String, while the next one ends in a byte[] buffer and has ten parameters.
     */
    public static native byte[] TextToBuffer(int speaker, String text, int fmt, int option,
                                             int defaultVolume, int pitchRate,
                                             int sentencePause, int userDictId,
                                             int broadcastFlag);

    public static native byte[] TextToBuffer(int speaker, String text, int text_format, int fmt, int volume,
                                             int pitch_rate, int speed_rate, int sentence_pause,
                                             int user_dict_id, byte[] buffer);

    // The last argument is always passed as -1; the converted bytes are not used.
    public static byte[] TextToBufferEXT(int speaker, String text, int fmt, int option,
                      int defaultVolume, int pitchRate,
                      int sentencePause, int userDictId,
                      int broadcastFlag) {
        // Strings are immutable and the returned bytes are discarded, so this call cannot change
        // what the native method receives. On an encoding failure it only prints a stack trace.
        SHOW.convertToMs932(text);
        // Nine arguments ending in an int select the first native overload, not the ten-argument
        // buffer overload.
        return TextToBuffer(speaker, text, fmt, option, defaultVolume, pitchRate, sentencePause, userDictId, -1);
    }

    public static native byte[] TextToBufferHighlight(int speaker, String text, int fmt, int option,
                                                      int defaultVolume, int pitchRate,
                                                      int sentencePause, int userDictId,
                                                      int broadcastFlag);

    /**
     * Matches the ten-argument TextToBuffer form, with a text_format int and a trailing byte[]
     * buffer.
     */
    public static native byte[] TextToBufferHighlight(int speaker, String text, int text_format, int fmt, int volume,
                                                      int pitch_rate, int speed_rate, int sentence_pause,
                                                      int user_dict_id, byte[] buffer);

    public static byte[] TextToBufferHighlightEXT(int speaker, String text, int fmt, int option,
                               int defaultVolume, int pitchRate,
                               int sentencePause, int userDictId,
                               int broadcastFlag){
        // The same discarded MS932 conversion as in TextToBufferEXT; the text passed on below is
        // the caller's original String.
        SHOW.convertToMs932(text);
        // Resolves to the nine-argument native TextToBufferHighlight, with the caller's
        // broadcastFlag replaced by -1.
        return TextToBufferHighlight(speaker, text, fmt, option, defaultVolume, pitchRate, sentencePause, userDictId, -1);
    }

    public static native int TextToBufferHighlightRTN();

    public static native int TextToBufferRTN();

    public static native int TextToFile(int speaker, String text, String filename,
                                        int fmt, int option, int defaultVolume,
                                        int pitchRate, int sentencePause,
                                        int broadcastFlag);

    public static native int TextToFile(int speaker, String text, String filename, int fmt, int option, int volume, int pitch,
                                        int speed, int pause, byte[] buffer);

    /**
     * The caller's broadcastFlag is not read; the forwarded call always ends with -1.
     */
    public static int TextToFileEXT(int speaker, String text, String filename, int fmt, int option, int volume, int pitch,
                                    int speed, int broadcastFlag){
        SHOW.convertToMs932(text);
        // Arguments map by position onto the nine-argument native TextToFile: volume goes to
        // defaultVolume, pitch to pitchRate, and speed to sentencePause.
        return TextToFile(speaker, text, filename, fmt, option, volume, pitch, speed, -1);
    }

    public static native void UNLOADTTS();

    public static native int UNLOADUserDict(int userDictId);

    /**
     * Encodes the text with the MS932 charset and returns the bytes, or null if encoding throws.
     */
    private static byte[] convertToMs932(String szText) {
        byte[] strDst = null;

        try {
            // String.getBytes(String) throws UnsupportedEncodingException when the named charset
            // is unavailable. A null szText would throw NullPointerException here, and the catch
            // below also absorbs that.
            strDst = szText.getBytes("MS932");
            // Logged only after encoding succeeds, under the tag VWTEST.
            Log.i("VWTEST", "convert Text for multibyte");
        } catch (Exception e) {
            // Every exception is swallowed after printing, so callers receive null instead of an
            // exception.
            e.printStackTrace();
        }

        // Holds the encoded bytes on success; otherwise it is still the initial null.
        return strDst;
    }

    static {
        // Loading must come first because the native methods cannot link until the library is
        // present. On Android this name maps to libvt_show_h16_8.so. If loading fails,
        // UnsatisfiedLinkError escapes the initializer, the class fails to initialize, and later
        // uses of SHOW throw NoClassDefFoundError.
        System.loadLibrary("vt_show_h16_8");
        // The constants get their only values here. They are not final, so they are not
        // compile-time constants and cannot be used as switch case labels. Code that reads them
        // must go through the initialized class.
        VT_TEXT_FMT_PLAIN_TEXT = 0;
        VT_TEXT_FMT_JEITA = 4;
        VT_LOADTTS_SUCCESS = 0;
        VT_LOADTTS_ERROR_CONFLICT_DBPATH = 1;
        VT_LOADTTS_ERROR_TTS_STRUCTURE = 2;
        VT_LOADTTS_ERROR_TAGGER = 3;
        VT_LOADTTS_ERROR_BREAK_INDEX = 4;
        VT_LOADTTS_ERROR_TPP_DICT = 5;
        VT_LOADTTS_ERROR_TABLE = 6;
        VT_LOADTTS_ERROR_UNIT_INDEX = 7;
        VT_LOADTTS_ERROR_PROSODY_DB = 8;
        VT_LOADTTS_ERROR_PCM_DB = 9;
        VT_LOADTTS_ERROR_PM_DB = 10;
        VT_LOADTTS_ERROR_UNKNOWN = 11;
        // Success is 1 for the user-dictionary, unload and file APIs, but 0 for LOADTTS, info and
        // license checks, so each result must be compared with its own family's constant.
        VT_LOAD_USERDICT_SUCCESS = 1;
        VT_LOAD_USERDICT_ERROR_INVALID_INDEX = -1;
        VT_LOAD_USERDICT_ERROR_INDEX_BUSY = -2;
        VT_LOAD_USERDICT_ERROR_LOAD_FAIL = -3;
        VT_LOAD_USERDICT_ERROR_UNKNOWN = -4;
        VT_UNLOAD_USERDICT_SUCCESS = 1;
        VT_UNLOAD_USERDICT_ERROR_NULL_INDEX = -1;
        VT_UNLOAD_USERDICT_ERROR_INVALID_INDEX = -2;
        VT_UNLOAD_USERDICT_ERROR_UNKNOWN = -3;
        VT_FILE_API_SUCCESS = 1;
        VT_FILE_API_ERROR_INVALID_FORMAT = -1;
        VT_FILE_API_ERROR_CREATE_THREAD = -2;
        VT_FILE_API_ERROR_NULL_TEXT = -3;
        VT_FILE_API_ERROR_EMPTY_TEXT = -4;
        VT_FILE_API_ERROR_DB_NOT_LOADED = -5;
        VT_FILE_API_ERROR_OUT_FILE_OPEN = -6;
        VT_FILE_API_ERROR_UNKNOWN = -7;
        VT_FILE_API_FMT_S16PCM = 0;
        VT_FILE_API_FMT_ALAW = 1;
        VT_FILE_API_FMT_MULAW = 2;
        VT_FILE_API_FMT_DADPCM = 3;
        VT_FILE_API_FMT_S16PCM_WAVE = 4;
        VT_FILE_API_FMT_U08PCM_WAVE = 5;
        // The numbering jumps from 5 to 7, so the nine file formats do not form a contiguous
        // range.
        VT_FILE_API_FMT_ALAW_WAVE = 7;
        VT_FILE_API_FMT_MULAW_WAVE = 8;
        VT_FILE_API_FMT_MULAW_AU = 9;
        VT_BUFFER_API_FMT_S16PCM = 0;
        VT_BUFFER_API_FMT_ALAW = 1;
        VT_BUFFER_API_FMT_MULAW = 2;
        VT_BUFFER_API_FMT_DADPCM = 3;
        // PROCESSING and DONE share the values 0 and 1 with VT_BUFFER_API_FMT_S16PCM and
        // VT_BUFFER_API_FMT_ALAW, so the meaning of an int depends on which API produced it.
        VT_BUFFER_API_PROCESSING = 0;
        VT_BUFFER_API_DONE = 1;
        VT_BUFFER_API_ERROR_INVALID_FORMAT = -1;
        VT_BUFFER_API_ERROR_CREATE_THREAD = -2;
        VT_BUFFER_API_ERROR_NULL_TEXT = -3;
        VT_BUFFER_API_ERROR_EMPTY_TEXT = -4;
        VT_BUFFER_API_ERROR_NULL_BUFFER = -5;
        VT_BUFFER_API_ERROR_DB_NOT_LOADED = -6;
        VT_BUFFER_API_ERROR_THREAD_BUSY = -7;
        VT_BUFFER_API_ERROR_ABNORMAL_CONDITION = -8;
        VT_BUFFER_API_ERROR_UNKNOWN = -9;
        VT_INFO_SUCCESS = 0;
        VT_INFO_ERROR_NOT_SUPPORTED_REQUEST = 1;
        VT_INFO_ERROR_INVALID_REQUEST = 2;
        VT_INFO_ERROR_NULL_VALUE = 3;
        VT_INFO_ERROR_SHORT_LENGTH_VALUE = 4;
        VT_INFO_ERROR_UNKNOWN = 5;
        VT_BUILD_DATE = 0;
        VT_VERIFY_CODE = 1;
        VT_MAX_CHANNEL = 2;
        VT_DB_DIRECTORY = 3;
        VT_LOAD_SUCCESS_CODE = 4;
        VT_MAX_SPEAKER = 5;
        VT_DEF_SPEAKER = 6;
        VT_CODEPAGE = 7;
        VT_DB_ACCESS_MODE = 8;
        VT_FIXED_POINT_SUPPORT = 9;
        VT_SAMPLING_FREQUENCY = 10;
        VT_MAX_PITCH_RATE = 11;
        VT_DEF_PITCH_RATE = 12;
        VT_MIN_PITCH_RATE = 13;
        VT_MAX_SPEED_RATE = 14;
        VT_DEF_SPEED_RATE = 15;
        VT_MIN_SPEED_RATE = 16;
        VT_MAX_VOLUME = 17;
        VT_DEF_VOLUME = 18;
        VT_MIN_VOLUME = 19;
        VT_MAX_SENT_PAUSE = 20;
        VT_DEF_SENT_PAUSE = 21;
        VT_MIN_SENT_PAUSE = 22;
        VT_DB_BUILD_DATE = 23;
        VT_MAX_COMMA_PAUSE = 24;
        VT_DEF_COMMA_PAUSE = 25;
        VT_MIN_COMMA_PAUSE = 26;
        VT_MAX_SYMBOL_OPEN_PAUSE = 27;
        VT_DEF_SYMBOL_OPEN_PAUSE = 28;
        VT_MIN_SYMBOL_OPEN_PAUSE = 29;
        VT_MAX_SYMBOL_CLOSE_PAUSE = 30;
        VT_DEF_SYMBOL_CLOSE_PAUSE = 31;
        VT_MIN_SYMBOL_CLOSE_PAUSE = 32;
        // License check codes follow the 0-for-success convention, with -1 to -11 as errors.
        VT_CHECKLICENSE_SUCCESS = 0;
        VT_CHECKLICENSE_ERROR_NOTEXIST = -1;
        VT_CHECKLICENSE_ERROR_INVALIDFORMAT = -2;
        VT_CHECKLICENSE_ERROR_EXPIREDATE = -3;
        VT_CHECKLICENSE_ERROR_HOSTID = -4;
        VT_CHECKLICENSE_ERROR_OS = -5;
        VT_CHECKLICENSE_ERROR_LANG = -6;
        VT_CHECKLICENSE_ERROR_SPEAKER = -7;
        VT_CHECKLICENSE_ERROR_VERSION = -8;
        VT_CHECKLICENSE_ERROR_DBACCESS = -9;
        VT_CHECKLICENSE_ERROR_SAMPLING = -10;
        VT_CHECKLICENSE_ERROR_DBSIZE = -11;
    }
}

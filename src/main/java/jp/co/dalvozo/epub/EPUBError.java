/*
 * Defines the major and detail error codes for EPUB import and turns a pair of them into one
 * message string. buildMessage appends the major code's sentence, then the detail code's phrase,
 * then the optional extra text in parentheses.
 */
package jp.co.dalvozo.epub;

public final class EPUBError
{
	public enum ERROR_CODE
	{
		INVALID_ARGUMENT,
		EPUB_FILE_ERROR,
		INVALID_MIMETYPE,
		CONTAINER_FILE_ERROR,
		OPF_FILE_ERROR,
		TOC_FILE_ERROR,
		MCC_ERROR,
		DISABLE_SVG,
		MEDIA_TYPE_ERROR,
		OPTIMIZE_ERROR;
	}
	
	/**
	 * NONE has no case in buildMessage, so it adds no detail text.
	 */
	public enum DETAIL_ERROR_CODE
	{
		NONE,
		FILE_READ_ERROR,
		FILE_WRITE_ERROR,
		MISSING_VALID_ROOTFILE_ELEMENT,
		MISSING_METADATA_ELEMENT,
		MISSING_MANIFEST_ITEM_ELEMENT,
		MISSING_MANIFEST_NAV_ITEM_ELEMENT,
		MISSING_SPINE_ITEMREF_ELEMENT,
		SPINE_UNSUPPORTED_MEDIA_TYPE,
		OUT_OF_MEMORY
	}
	
	/**
	 * For OPF_FILE_ERROR, MISSING_METADATA_ELEMENT and "x", the result is "Analysis error of OPF
	 * file. missing 'metadata' element. (x)"; a null majorCode or minorCode throws
	 * NullPointerException at its switch.
	 */
	public static String buildMessage(ERROR_CODE majorCode, DETAIL_ERROR_CODE minorCode, String additionMessage)
	{
		// メッセージを作成する
		StringBuilder errorMessage = new StringBuilder();
		// Each major sentence ends in a period and a space, so the detail phrase follows directly.
		switch (majorCode) {
		case INVALID_ARGUMENT:
			errorMessage.append("Invalid argument. ");
			break;
		case EPUB_FILE_ERROR:
			errorMessage.append("Analysis error of EPUB file. ");
			break;
		case INVALID_MIMETYPE:
			errorMessage.append("Invalid EPUB mimetype. ");
			break;
		case CONTAINER_FILE_ERROR:
			errorMessage.append("Analysis error of container file. ");
			break;
		case OPF_FILE_ERROR:
			errorMessage.append("Analysis error of OPF file. ");
			break;
		case TOC_FILE_ERROR:
			errorMessage.append("Analysis error of NCX or the NAV file. ");
			break;
		case MCC_ERROR:
			errorMessage.append("Conversion error of import library. ");
			break;
		case DISABLE_SVG:
			errorMessage.append("SVGファイルが含まれているため中止します. ");
			break;
		case MEDIA_TYPE_ERROR:
			errorMessage.append("media-type エラー. ");
			break;
		case OPTIMIZE_ERROR:
			errorMessage.append("最適化処理エラー. ");
			break;
		}
		switch (minorCode) {
		case FILE_READ_ERROR:
			errorMessage.append("file read error.");
			break;
		case FILE_WRITE_ERROR:
			errorMessage.append("file write error.");
			break;
		case MISSING_VALID_ROOTFILE_ELEMENT:
			errorMessage.append("missing valid 'rootfile' element.");
			break;
		case MISSING_METADATA_ELEMENT:
			errorMessage.append("missing 'metadata' element.");
			break;
		case MISSING_MANIFEST_ITEM_ELEMENT:
			errorMessage.append("missing manifest 'item' element.");
			break;
		case MISSING_MANIFEST_NAV_ITEM_ELEMENT:
			errorMessage.append("missing manifest 'nav' property item.");
			break;
		case MISSING_SPINE_ITEMREF_ELEMENT:
			errorMessage.append("missing spine 'itemref' element.");
			break;
		case SPINE_UNSUPPORTED_MEDIA_TYPE:
			errorMessage.append("spine item with unsupported media-type.");
			break;
		case OUT_OF_MEMORY:
			errorMessage.append("メモリが不足しています.");
			break;
		}
		// A null additionMessage omits the parentheses, so the message ends with the detail
		// phrase, or with the major sentence when the detail is NONE.
		if (additionMessage != null) {
			errorMessage.append(" (");
			errorMessage.append(additionMessage);
			errorMessage.append(")");
		}
		return errorMessage.toString();
	}
}

package jp.co.dalvozo.mecl;

/**
 * Setting tables handed to the engine as text instead of being read from the book folder.
 */
public interface MeCLTables
{
	String getViewerSetting();
	String getFormSetting();
	String getCompSetting();
	String getParagStyle();
	String getCharStyle();
	String getFont();
}

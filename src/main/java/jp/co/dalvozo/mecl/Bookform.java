package jp.co.dalvozo.mecl;

import java.util.Arrays;

/**
 * Layout parameters of a book ("bookform") as the engine and the EPUB importer exchange them: a
 * flat int array. The accessors read and write fixed slots; slots past the known ones are kept as
 * they came and handed back by toArray.
 * <p>
 * Slots: 0 paper width, 1 paper height (1/10000 mm), 2 text direction, 3 binding side, 4 spread
 * (mihiraki), 5 columns (dan), 6 char width, 7 char height, 8 char pitch (ji-okuri), 9 line pitch
 * (gyo-okuri), 10 char colour, 11 kanji font, 12 kana font, 13 roman font, 14 ruby, 15 kinsoku,
 * 16 logical hyphen, 17 automatic quote replacement, 18 no box-line adjust, 19 vertical
 * reversal, 20 MCBook compatibility, 21 no kanji running head, 22 no kana running head, 23 no
 * roman running head, 24 no page number.
 */
public class Bookform
{
	private static final int PAPER_SIZE_W = 0;
	private static final int PAPER_SIZE_H = 1;
	private static final int TEXT_DIR = 2;
	private static final int TOJI = 3;
	private static final int MIHIRAKI = 4;
	private static final int DAN_NUM = 5;
	private static final int CHAR_SIZE_W = 6;
	private static final int CHAR_SIZE_H = 7;
	private static final int JI_OKURI = 8;
	private static final int GYO_OKURI = 9;
	private static final int CHAR_COLOR = 10;
	private static final int NO_KANJI = 11;
	private static final int NO_KANA = 12;
	private static final int NO_ROMAN = 13;
	private static final int RUBY = 14;
	private static final int KINSOKU = 15;
	private static final int LOGIC_HYPHEN = 16;
	private static final int AUTO_REP_QUOTE = 17;
	private static final int NO_ADJUST_BOXLINE = 18;
	private static final int VERT_REV = 19;
	private static final int COMPATI_MCBOOK = 20;
	private static final int NO_KJ_HASHIRA = 21;
	private static final int NO_KN_HASHIRA = 22;
	private static final int NO_RO_HASHIRA = 23;
	private static final int NO_NOMBRE = 24;
	private static final int VALUE_NUM = 25;

	private final int[] values;

	public Bookform(int[] values)
	{
		this.values = Arrays.copyOf(values, Math.max(values.length, VALUE_NUM));
	}

	public int[] toArray()
	{
		return values.clone();
	}

	public int getPaperSizeW() { return values[PAPER_SIZE_W]; }
	public int getPaperSizeH() { return values[PAPER_SIZE_H]; }
	public int getTextDir() { return values[TEXT_DIR]; }
	public int getDanNum() { return values[DAN_NUM]; }

	public void setTextDir(int v) { values[TEXT_DIR] = v; }
	public void setnToji(int v) { values[TOJI] = v; }
	public void setbMihiraki(int v) { values[MIHIRAKI] = v; }
	public void setDanNum(int v) { values[DAN_NUM] = v; }
	public void setCharSizeW(int v) { values[CHAR_SIZE_W] = v; }
	public void setCharSizeH(int v) { values[CHAR_SIZE_H] = v; }
	public void setJiOkuri(int v) { values[JI_OKURI] = v; }
	public void setGyoOkuri(int v) { values[GYO_OKURI] = v; }
	public void setCharColor(int v) { values[CHAR_COLOR] = v; }
	public void setfNoKanji(int v) { values[NO_KANJI] = v; }
	public void setfNoKana(int v) { values[NO_KANA] = v; }
	public void setfNoRoman(int v) { values[NO_ROMAN] = v; }
	public void setbRuby(int v) { values[RUBY] = v; }
	public void setnKinsoku(int v) { values[KINSOKU] = v; }
	public void setbLogicHyphen(boolean v) { values[LOGIC_HYPHEN] = v ? 1 : 0; }
	public void setbAutoRepQuote(int v) { values[AUTO_REP_QUOTE] = v; }
	public void setbNoAdjustBoxline(int v) { values[NO_ADJUST_BOXLINE] = v; }
	public void setVertRev(int v) { values[VERT_REV] = v; }
	public void setbCompati_MCBook(int v) { values[COMPATI_MCBOOK] = v; }
	public void setfNoKjHashira(int v) { values[NO_KJ_HASHIRA] = v; }
	public void setfNoKnHashira(int v) { values[NO_KN_HASHIRA] = v; }
	public void setfNoRoHashira(int v) { values[NO_RO_HASHIRA] = v; }
	public void setfNoNombre(int v) { values[NO_NOMBRE] = v; }
}

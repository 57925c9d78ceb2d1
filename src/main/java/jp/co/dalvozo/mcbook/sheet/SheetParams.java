/*
 * Holds the text layout and display settings for a sheet as public int and boolean fields. Three
 * setters clamp their values to fixed ranges. The copy constructor and copyFrom transfer every
 * field, and equals and toString cover the full set.
 */
package jp.co.dalvozo.mcbook.sheet;

public final class SheetParams
{
	/**
	 * A direction of 1 makes SheetHitRegionResolver use the vertical tap-area table.
	 */
	public int direction;
	public int ruby;
	public int autoColumn;
	public int disableMihiraki;
	public int kanjiFont;
	public int kanaFont;
	public int romanFont;
	public int charactorSize;
	public int charactorFeed;
	public int lineFeed;
	public int textColor;
	public int background;
	public boolean nega;
	public int pageEffect;


	/**
	 * Only background and pageEffect are set here. The other fields keep Java's defaults of 0 and
	 * false.
	 */
	public SheetParams()
	{
		super();

		this.background = 0;
		this.pageEffect = 1;
	}


	public SheetParams(SheetParams params)
	{
		super();

		// copyFrom reads params directly, so a null argument throws NullPointerException.
		copyFrom(params);
	}


	public final void setCharactorSize(int size)
	{
		// Clamps the size to 50..160. For example, 200 is stored as 160 and 20 as 50.
		if (size < 50) {
			size = 50;
		}
		else if (size > 160) {
			size = 160;
		}
		this.charactorSize = size;
	}


	public final void copyFrom(SheetParams src)
	{
		// Copies all fourteen fields, so a copy compares equal to its source.
		this.direction = src.direction;
		this.ruby = src.ruby;
		this.autoColumn = src.autoColumn;
		this.disableMihiraki = src.disableMihiraki;
		this.kanjiFont = src.kanjiFont;
		this.kanaFont = src.kanaFont;
		this.romanFont = src.romanFont;
		this.charactorSize = src.charactorSize;
		this.charactorFeed = src.charactorFeed;
		this.lineFeed = src.lineFeed;
		this.textColor = src.textColor;
		this.background = src.background;
		this.nega = src.nega;
		this.pageEffect = src.pageEffect;
	}


	public final void setCharactorFeed(int charactorFeed)
	{
		// Clamps to 10..14. For example, 9 becomes 10 and 20 becomes 14.
		if (charactorFeed < 10) {
			charactorFeed = 10;
		}
		else if (charactorFeed > 14) {
			charactorFeed = 14;
		}
		this.charactorFeed = charactorFeed;
	}


	public final void setLineFeed(int lineFeed)
	{
		// Clamps to 15..19. For example, 12 becomes 15.
		if (lineFeed < 15) {
			lineFeed = 15;
		}
		else if (lineFeed > 19) {
			lineFeed = 19;
		}
		this.lineFeed = lineFeed;
	}


	@Override
	public final boolean equals(Object o)
	{
		// A null argument or an object of another type returns false. Otherwise every one of the
		// fourteen fields must match.
		if ((o != null) && (o instanceof SheetParams))
		{
			SheetParams l = (SheetParams)o;
			SheetParams r = this;

			return (l.direction == r.direction &&
					l.ruby == r.ruby &&
					l.autoColumn == r.autoColumn &&
					l.disableMihiraki == r.disableMihiraki &&
					l.kanjiFont == r.kanjiFont &&
					l.kanaFont == r.kanaFont &&
					l.romanFont == r.romanFont &&
					l.charactorSize == r.charactorSize &&
					l.charactorFeed == r.charactorFeed &&
					l.lineFeed == r.lineFeed &&
					l.textColor == r.textColor &&
					l.background == r.background &&
					l.nega == r.nega &&
					l.pageEffect == r.pageEffect);
		}

		return false;
	}


	@Override
	public final String toString()
	{
		// The labels use m-prefixed names such as mDirection=1, not the field names themselves.
		return "SheetParams" +
			" [" + "mDirection=" + this.direction +
			", " + "mRuby=" + this.ruby +
			", " + "mAutoColumn=" + this.autoColumn +
			", " + "mDisableMihiraki=" + this.disableMihiraki +
			", " + "mKanjiFont=" + this.kanjiFont +
			", " + "mKanaFont=" + this.kanaFont +
			", " + "mRomanFont=" + this.romanFont +
			", " + "mCharactorSize=" + this.charactorSize +
			", " + "mCharactorFeed=" + this.charactorFeed +
			", " + "mLineFeed=" + this.lineFeed +
			", " + "mTextColor=" + this.textColor +
			", " + "mBackground=" + this.background +
			", " + "mNega=" + this.nega +
			", " + "mPageEffect=" + this.pageEffect +
			"]";
	}
}

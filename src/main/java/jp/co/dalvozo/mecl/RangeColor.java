package jp.co.dalvozo.mecl;

/**
 * Colour for the text numbers mStart..mEnd, passed to the engine when characters are drawn.
 */
public class RangeColor
{
	public int mStart;
	public int mEnd;
	public int mColor;
}

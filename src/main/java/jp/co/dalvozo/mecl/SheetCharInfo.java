package jp.co.dalvozo.mecl;

/**
 * One character of a composed sheet, as the engine reports it: 21 ints, kept in fields a to u in
 * table order and handed back whole by MeCL.rasterizeSingleChar2. The Java side reads a (text
 * number), f (text direction, 1 = vertical) and g (character kind, 0 = ordinary character).
 */
public class SheetCharInfo
{
	public static final int INT_MEMBER_NUM = 21;

	public int a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p, q, r, s, t, u;

	public SheetCharInfo(int[] nums, int offset)
	{
		int x = offset;
		a = nums[x++]; b = nums[x++]; c = nums[x++]; d = nums[x++]; e = nums[x++];
		f = nums[x++]; g = nums[x++]; h = nums[x++]; i = nums[x++]; j = nums[x++];
		k = nums[x++]; l = nums[x++]; m = nums[x++]; n = nums[x++]; o = nums[x++];
		p = nums[x++]; q = nums[x++]; r = nums[x++]; s = nums[x++]; t = nums[x++];
		u = nums[x];
	}

	public int getTextDir()
	{
		return f;
	}

	/**
	 * An ordinary character, as opposed to ruby, running heads and other decoration.
	 */
	public boolean isNormal()
	{
		return g == 0;
	}
}

package jp.co.dalvozo.mecl;

/**
 * An HTML page shown on a sheet. INT_MEMBER_NUM ints (placement: 1 left, 2 right, else centre)
 * and two strings (page source, Android-specific page source or null).
 */
public class SheetWPageInfo
{
	public static final int INT_MEMBER_NUM = 1;
	public static final int STRING_MEMBER_NUM = 2;

	private final int placeWPage;
	private final String src;
	private final String src2;

	public SheetWPageInfo(int[] nums, int nums_offset, String[] strs, int strs_offset)
	{
		placeWPage = nums[nums_offset];
		src = strs[strs_offset];
		src2 = strs[strs_offset + 1];
	}

	public int getPlaceWPage() { return placeWPage; }
	public String getpSrcString() { return src; }
	public String getpSrc2String() { return src2; }
}

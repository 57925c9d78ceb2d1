package jp.co.dalvozo.mecl;

/**
 * A character background. 15 ints per entry: x, y, width, height, colour, then ten ints the Java
 * side does not read.
 */
public class SheetBgInfo
{
	final int posX;
	final int posY;
	final int width;
	final int height;
	final int color;

	public SheetBgInfo(int[] nums, int offset)
	{
		int i = offset;
		posX = nums[i++];
		posY = nums[i++];
		width = nums[i++];
		height = nums[i++];
		color = nums[i];
	}
}

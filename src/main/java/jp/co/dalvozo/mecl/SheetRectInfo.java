package jp.co.dalvozo.mecl;

/**
 * A box. 18 ints per entry: x, y, width, height, fill colour, border width, border colour, anchor
 * id, then ten ints the Java side does not read. A fill or border colour with alpha 0 is not drawn.
 */
public class SheetRectInfo
{
	final int posX;
	final int posY;
	final int width;
	final int height;
	final int fillColor;
	final int borderWidth;
	final int borderColor;
	final int anchorID;

	public SheetRectInfo(int[] nums, int offset)
	{
		int i = offset;
		posX = nums[i++];
		posY = nums[i++];
		width = nums[i++];
		height = nums[i++];
		fillColor = nums[i++];
		borderWidth = nums[i++];
		borderColor = nums[i++];
		anchorID = nums[i];
	}
}

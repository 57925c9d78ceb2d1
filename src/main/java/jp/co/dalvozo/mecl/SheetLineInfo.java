package jp.co.dalvozo.mecl;

/**
 * A drawn line (rule, underline, box edge). 9 ints per entry: start x, start y, end x, end y,
 * width, colour, style (0 solid, 1 dotted, 2 dashed), anchor id, text number. Positions are sheet
 * pixels.
 */
public class SheetLineInfo
{
	final int startX;
	final int startY;
	final int endX;
	final int endY;
	final int width;
	final int color;
	final int style;
	final int anchorID;

	public SheetLineInfo(int[] nums, int offset)
	{
		int i = offset;
		startX = nums[i++];
		startY = nums[i++];
		endX = nums[i++];
		endY = nums[i++];
		width = nums[i++];
		color = nums[i++];
		style = nums[i++];
		anchorID = nums[i];
	}
}

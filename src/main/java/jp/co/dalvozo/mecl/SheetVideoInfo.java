package jp.co.dalvozo.mecl;

/**
 * A video element of a sheet. INT_MEMBER_NUM ints (text number, x, y, width, height, spread
 * position, autoplay, controls, loop; flags 0/1) and two strings (video file, poster file or
 * null).
 */
public class SheetVideoInfo
{
	public static final int INT_MEMBER_NUM = 9;
	public static final int STRING_MEMBER_NUM = 2;

	private final int textNo;
	private final int posX;
	private final int posY;
	private final int width;
	private final int height;
	private final int spreadPos;
	private final boolean autoplay;
	private final boolean controls;
	private final boolean loop;
	private final String videoFile;
	private final String posterFile;

	public SheetVideoInfo(int[] nums, int nums_offset, String[] strs, int strs_offset)
	{
		int i = nums_offset;
		textNo = nums[i++];
		posX = nums[i++];
		posY = nums[i++];
		width = nums[i++];
		height = nums[i++];
		spreadPos = nums[i++];
		autoplay = nums[i++] != 0;
		controls = nums[i++] != 0;
		loop = nums[i] != 0;
		videoFile = strs[strs_offset];
		posterFile = strs[strs_offset + 1];
	}

	public int getTextNo() { return textNo; }
	public int getPosX() { return posX; }
	public int getPosY() { return posY; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getSpreadPos() { return spreadPos; }
	public boolean isbAutoplay() { return autoplay; }
	public boolean isbControls() { return controls; }
	public boolean isbLoop() { return loop; }
	public String getpVideoFile() { return videoFile; }
	public String getpPosterFile() { return posterFile; }
}

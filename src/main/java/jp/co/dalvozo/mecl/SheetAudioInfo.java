package jp.co.dalvozo.mecl;

/**
 * An audio element of a sheet. INT_MEMBER_NUM ints (text number, x, y, width, height, autoplay,
 * controls, loop; flags 0/1) and one string (the audio file).
 */
public class SheetAudioInfo
{
	public static final int INT_MEMBER_NUM = 8;
	public static final int STRING_MEMBER_NUM = 1;

	private final int textNo;
	private final int posX;
	private final int posY;
	private final int width;
	private final int height;
	private final boolean autoplay;
	private final boolean controls;
	private final boolean loop;
	private final String audio;

	public SheetAudioInfo(int[] nums, int nums_offset, String[] strs, int strs_offset)
	{
		int i = nums_offset;
		textNo = nums[i++];
		posX = nums[i++];
		posY = nums[i++];
		width = nums[i++];
		height = nums[i++];
		autoplay = nums[i++] != 0;
		controls = nums[i++] != 0;
		loop = nums[i] != 0;
		audio = strs[strs_offset];
	}

	public int getTextNo() { return textNo; }
	public int getPosX() { return posX; }
	public int getPosY() { return posY; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public boolean isbAutoplay() { return autoplay; }
	public boolean isbControls() { return controls; }
	public boolean isbLoop() { return loop; }
	public String getpAudio() { return audio; }
}

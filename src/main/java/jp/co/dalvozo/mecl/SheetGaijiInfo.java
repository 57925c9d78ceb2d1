/*
 * Wraps one gaiji record unpacked from flat arrays filled by the MeCL instance, holding its
 * position, size, color and anchor, and fetching its image bytes back through that instance on
 * demand.
 */
package jp.co.dalvozo.mecl;

public class SheetGaijiInfo
{
	public static final int INT_MEMBER_NUM = 8;
	public static final int STRING_MEMBER_NUM = 1;

	private final MeCL mecl;
	private int textNo;
	private int posX;
	private int posY;
	private int width;
	private int height;
	private int color;
	private int anchorID;
	private int colorAnchorSet;
	private String imgFile;

	/**
	 * Reads eight ints from nums_offset in the order below and one string at strs_offset; callers
	 * step offsets by INT_MEMBER_NUM and STRING_MEMBER_NUM per record, so those constants must
	 * match this layout.
	 */
	public SheetGaijiInfo(MeCL mecl, int[] nums, int nums_offset, String[] strs, int strs_offset)
	{
		int i = nums_offset;
		this.mecl = mecl;
		textNo = nums[i++];
		posX = nums[i++];
		posY = nums[i++];
		width = nums[i++];
		height = nums[i++];
		color = nums[i++];
		anchorID = nums[i++];
		colorAnchorSet = nums[i++];

		imgFile = strs[strs_offset];
	}

	public int getAnchorID()
	{
		return anchorID;
	}

	public int getColor()
	{
		return color;
	}

	/**
	 * A nonzero colorAnchorSet means the record's own color is used; otherwise the instance
	 * resolves one from anchorID, with color passed along too.
	 */
	public int getColorByAnchorID()
	{
		if (colorAnchorSet != 0)
			return color;

		return mecl.getColorByAnchorID(anchorID, color);
	}

	public byte[] getGaijiImgFile()
	{
		MeCL instance = this.mecl;
		// A first call with a null buffer returns the needed size and a second fills a buffer of
		// that size; zero or less from either call yields null.
		int size = instance.getGaijiImage(instance.dataSource, imgFile, null);
		if (size <= 0)
			return null;

		byte[] dst = new byte[size];
		if (instance.getGaijiImage(instance.dataSource, imgFile, dst) <= 0)
			return null;

		return dst;
	}

	public int getHeight()
	{
		return height;
	}

	public int getPosX()
	{
		return posX;
	}

	public int getPosY()
	{
		return posY;
	}

	public int getTextNo()
	{
		return textNo;
	}

	public int getWidth()
	{
		return width;
	}

	public int getbSetColorAnchor()
	{
		return colorAnchorSet;
	}

	public String getpImgFile()
	{
		return imgFile;
	}

	public void setAnchorID(int anchorID)
	{
		this.anchorID = anchorID;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setPosX(int pos_x)
	{
		this.posX = pos_x;
	}

	public void setPosY(int pos_y)
	{
		this.posY = pos_y;
	}

	public void setTextNo(int no)
	{
		this.textNo = no;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setbSetColorAnchor(int flag)
	{
		colorAnchorSet = flag;
	}

	public void setpImgFile(String imgfile)
	{
		imgFile = imgfile;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}
}

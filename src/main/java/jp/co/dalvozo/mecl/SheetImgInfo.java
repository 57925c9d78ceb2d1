/*
 * Describes one image placed on a sheet page: sixteen layout integers and an image name are
 * unpacked from flat arrays, the page's caption text and its line, rect, character-background and
 * gaiji records are pulled from the MeCL instance, and a clip rectangle is computed once from the
 * area size. Image bytes and transition counts are fetched from the instance on each call rather
 * than cached. The draw rectangle starts null and holds only what a caller stores with
 * setDrawRect.
 */
package jp.co.dalvozo.mecl;

import android.graphics.Rect;

public class SheetImgInfo
{
	public static final int INT_MEMBER_NUM = 16;
	public static final int STRING_MEMBER_NUM = 1;

	public static final int	ALIGN_IN		= 0;
	public static final int	ALIGN_HEAD		= 2;
	public static final int	ALIGN_END		= 3;
	/**
	 * Evaluates to 1, between IN and HEAD.
	 */
	public static final int	ALIGN_CENTER	= ALIGN_HEAD-1;

	public static final int FIT_MODE_NONE = 0;
	public static final int FIT_MODE_FULL = 1;
	public static final int FIT_MODE_FULLIN = 2;
	public static final int FIT_MODE_FULLFIT = 3;
	public static final int FIT_MODE_PAGE = 4;
	public static final int FIT_MODE_PAGEIN = 5;
	public static final int FIT_MODE_PAGEFIT = 6;
	public static final int FIT_MODE_LINEFIT = 7;

	public static final int GROUP_MODE_NONE = 0;
	public static final int GROUP_MODE_ASPECTRATIO = 1;
	public static final int GROUP_MODE_RESOLUTION = 2;
	public static final int GROUP_MODE_TRANSITION = 3;

	public static final int VIEW_MODE_SEPARATION = 0;
	public static final int VIEW_MODE_INTEGRATION = 1;
	public static final int VIEW_MODE_INLINE = 2;
	
	public static final int VIEW_POSITION_NONE	= 0;
	public static final int VIEW_POSITION_RIGHT	= 1;
	public static final int VIEW_POSITION_LEFT	= 2;
	public static final int VIEW_POSITION_CENTER= 3;
	
	public static final int LINETEXT_OUT = 0;
	public static final int LINETEXT_IN = 1;
	public static final int LINETEXT_OFF = 2;

	private MeCL mecl = null;

	private final int textNo;
	private final int imgPosX;
	private final int imgPosY;
	private final int width;
	private final int height;
	private final int viewmode;
	private final int fitmode;
	private final int groupmode;
	private final int align;
	private final int bFitLarge;
	private final int anchorID;
	private final int linetext;
	private final int spreadPos;

	private final int capHeight;
	private final int capPosX;
	private final int capPosY;

	private final String imgFile;

	private final Rect imgRect;

	private String capString = null;
	private SheetLineInfo[] capLines = null;
	private SheetRectInfo[] capRects = null;
	private SheetBgInfo[] capBgs = null;
	private SheetGaijiInfo[] capGaijis = null;

	private Rect drawRect = null;

	/**
	 * Reads sixteen ints from nums_offset in the order below, matching INT_MEMBER_NUM, and one
	 * string at strs_offset. The clip rect is computed last, after every field is assigned, since
	 * getSheetImageClipRect is handed this object.
	 */
	public SheetImgInfo( MeCL mecl, boolean fitLarge, int pageIdx, int[] nums, int nums_offset, String[] strs, int strs_offset)
	{
		int i = nums_offset;
		this.mecl = mecl;
		textNo = nums[i++];
		imgPosX = nums[i++];
		imgPosY = nums[i++];
		width = nums[i++];
		height = nums[i++];
		viewmode = nums[i++];
		fitmode = nums[i++];
		groupmode = nums[i++];
		align = nums[i++];
		bFitLarge = nums[i++];
		anchorID = nums[i++];
		linetext = nums[i++];
		spreadPos = nums[i++];
		capHeight = nums[i++];
		capPosX = nums[i++];
		capPosY = nums[i++];
		
		imgFile = strs[strs_offset];

		loadCaptionData( mecl, pageIdx);

		imgRect =  SheetDrawUtils.getSheetImageClipRect( this, this.mecl.areaWidth, this.mecl.areaHeight, fitLarge);
	}

	/**
	 * Each block uses a two-call pattern: a null buffer asks for the entry count, then a buffer of
	 * count times the per-entry width is filled and sliced at multiples of that width. With 3 line
	 * entries, 27 ints are fetched and entry 2 starts at offset 18. When either call returns zero
	 * or less the array stays null, and the matching count getter reports 0.
	 */
	private void loadCaptionData( MeCL mecl, int pageIdx)
	{
		MeCL instance = mecl;

		// Only a non-null result replaces the field, so a missing caption leaves it null.
		String cap_string = instance.nativeGetCapString(instance.handle, pageIdx);
		if( cap_string != null)
			capString = cap_string;

		// line info: 9 ints per entry
		int total = instance.getLineInfo(pageIdx, null);
		if( total > 0)
		{
			int[] nums = new int[total * 9];
			if( instance.getLineInfo( pageIdx, nums) > 0)
			{
				capLines = new SheetLineInfo[total];
				for( int i=0; i<capLines.length; i++)
					capLines[i] = new SheetLineInfo( nums, i * 9);
			}
		}

		// rect info: 18 ints per entry
		total = instance.getRectInfo( pageIdx, null);
		if( total > 0)
		{
			int[] nums = new int[total * 18];
			if( instance.getRectInfo( pageIdx, nums) > 0)
			{
				capRects = new SheetRectInfo[total];
				for( int i=0; i<capRects.length; i++)
					capRects[i] = new SheetRectInfo( nums, i * 18);
			}
		}

		// character background info: 15 ints per entry
		total = instance.getCharBgInfo( pageIdx, null);
		if( total > 0)
		{
			int[] nums = new int[total * 15];
			if( instance.getCharBgInfo( pageIdx, nums) > 0)
			{
				capBgs = new SheetBgInfo[total];
				for( int i=0; i<total; i++)
					capBgs[i] = new SheetBgInfo( nums, i * 15);
			}
		}

		// Gaiji entries need a parallel string array and carry the MeCL reference so each can
		// fetch its own image later.
		total = instance.getGaijiInfo( pageIdx, null, null);
		if( total > 0)
		{
			int[] nums = new int[total * SheetGaijiInfo.INT_MEMBER_NUM];
			String[] strs = new String[total * SheetGaijiInfo.STRING_MEMBER_NUM];
			if( instance.getGaijiInfo( pageIdx, nums, strs) > 0)
			{
				capGaijis = new SheetGaijiInfo[total];
				for( int i=0; i<total; i++)
					capGaijis[i] = new SheetGaijiInfo( mecl, nums, i * SheetGaijiInfo.INT_MEMBER_NUM, strs, i * SheetGaijiInfo.STRING_MEMBER_NUM);
			}
		}
	}

	public int getAlign()
	{
		return align;
	}

	public int getAnchorID()
	{
		return anchorID;
	}

	public int getCapCharBgCount()
	{
		return capBgs != null ? capBgs.length : 0;
	}

	/**
	 * Returns null for a negative or out-of-range idx, or when the page had no character
	 * backgrounds, like the other caption accessors here.
	 */
	public SheetBgInfo getCapCharBgInfo( int idx)
	{
		if( capBgs == null || (idx < 0 || idx >= capBgs.length))
		{
			return null;
		}

		return capBgs[idx];
	}

	public int getCapGaijiCount()
	{
		return capGaijis != null ? capGaijis.length : 0;
	}

	public SheetGaijiInfo getCapGaijiInfo( int idx)
	{
		if( capGaijis == null || (idx < 0 || idx >= capGaijis.length))
		{
			return null;
		}

		return capGaijis[idx];
	}

	public int getCapHeight()
	{
		return capHeight;
	}

	public int getCapLineCount()
	{
		return capLines != null ? capLines.length : 0;
	}

	public SheetLineInfo getCapLineInfo( int idx)
	{
		if( capLines == null || (idx < 0 || idx >= capLines.length))
		{
			return null;
		}

		return capLines[idx];
	}

	public int getCapPosX()
	{
		return capPosX;
	}

	public int getCapPosY()
	{
		return capPosY;
	}

	public int getCapRectCount()
	{
		return capRects != null ? capRects.length : 0;
	}

	public SheetRectInfo getCapRectInfo( int idx)
	{
		if( capRects == null || (idx < 0 || idx >= capRects.length))
		{
			return null;
		}

		return capRects[idx];
	}

	public String getCapString()
	{
		return capString;
	}

	public Rect getDrawRect()
	{
		return drawRect;
	}

	public int getFitmode()
	{
		return fitmode;
	}

	public int getGroupmode()
	{
		return groupmode;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * Same as getTransitionImgFile with image index 0.
	 */
	public byte[] getImgFile()
	{
		return getTransitionImgFile( 0);
	}

	public int getImgPosX()
	{
		return imgPosX;
	}

	public int getImgPosY()
	{
		return imgPosY;
	}

	public Rect getImgRect()
	{
		return imgRect;
	}

	public int getLinetext()
	{
		return linetext;
	}

	public int getSpreadPos()
	{
		return spreadPos;
	}

	public int getTextNo()
	{
		return textNo;
	}

	public byte[] getTransitionImgFile( int idx)
	{
		MeCL instance = this.mecl;
		return instance.getGroupImage(instance.dataSource, imgFile, idx, groupmode);
	}

	public int getTransitionNum()
	{
		// Only transition groups report a count; every other group mode returns 0 without asking
		// the instance.
		if( groupmode != GROUP_MODE_TRANSITION)
			return 0;

		MeCL instance = this.mecl;
		return instance.getGroupImageCount(instance.dataSource, imgFile);
	}

	/**
	 * Only integration view mode yields a side. A spread position of 1 means center; otherwise the
	 * image's horizontal midpoint, using integer division, is compared with the area's: with
	 * areaWidth 1000, imgPosX 100 and width 300, 100+150=250 is below 500, so LEFT.
	 */
	public int getViewPosition()
	{
		if (viewmode != VIEW_MODE_INTEGRATION)
			return VIEW_POSITION_NONE;
		else if (spreadPos == 1)
			return VIEW_POSITION_CENTER;
		else if (imgPosX + width/2 < mecl.areaWidth/2)
			return VIEW_POSITION_LEFT;
		return VIEW_POSITION_RIGHT;
	}

	public int getViewmode()
	{
		return viewmode;
	}

	public int getWidth()
	{
		return width;
	}

	public int getbFitLarge()
	{
		return bFitLarge;
	}

	public String getpImgFile()
	{
		return imgFile;
	}

	public void setDrawRect( Rect r)
	{
		drawRect = r;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}
}

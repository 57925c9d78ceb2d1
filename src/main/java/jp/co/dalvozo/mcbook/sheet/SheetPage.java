/*
 * Wraps one sheet image, which comes from one of two sources. It is backed either by a
 * SheetImgInfo, whose bytes a draw callback supplies, or by raw bytes held directly. The pageIndex
 * field steps through the transition images and chooses which bytes getImageBytes fetches.
 */
package jp.co.dalvozo.mcbook.sheet;

import android.graphics.Rect;

import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetImgInfo;

public final class SheetPage
{
	// members
	SheetImgInfo imgInfo;
	int pageIndex;
	int pageCount;
	String caption;

	private String fallbackCaption;
	private byte[] imageBytes;


	public SheetPage(SheetImgInfo imgInfo)
	{
		super();

		this.pageIndex = 0;
		this.pageCount = 0;

		this.imgInfo = imgInfo;
		// group mode 3 holds several transition images, others hold a single one
		this.pageCount = (imgInfo.getGroupmode() == 3) ? this.imgInfo.getTransitionNum() : 1;
	}


	public SheetPage(byte[] bytes, String caption, String fallbackCaption)
	{
		super();

		// A byte-backed page has a pageCount of 1, so nextPage never moves past index 0.
		this.imgInfo = null;
		this.pageIndex = 0;
		this.pageCount = 1;
		this.imageBytes = bytes;
		this.caption = caption;
		// For this form, getCaption returns fallbackCaption rather than caption.
		this.fallbackCaption = fallbackCaption;
	}


	// returns imageRect only when it has imgInfo
	public final Rect getImageRect()
	{
		return (this.imgInfo == null) ? null : this.imgInfo.getImgRect();
	}


	public final byte[] getImageBytes(SheetDrawUtils.SheetDrawCallback callback)
	{
		// An info-backed page with no callback returns null.
		return (this.imgInfo != null) ?
			((callback == null) ? null : callback.getImageByteArray(this.imgInfo, this.pageIndex)) : this.imageBytes;
	}


	public final byte[] getImageBytesAt(SheetDrawUtils.SheetDrawCallback callback, int pageIndex)
	{
		// For a byte-backed page, only index 0 yields bytes and any other index gives null.
		return (this.imgInfo != null) ?
			((callback == null) ? null : callback.getImageByteArray(this.imgInfo, pageIndex)) :
			((pageIndex == 0) ? this.imageBytes : null);
	}


	public final String getCaption()
	{
		return (this.imgInfo != null) ?
				this.imgInfo.getCapString() : this.fallbackCaption;
	}


	public final void nextPage()
	{
		// The index stops at pageCount-1. For example, with 3 transition images it stops at 2.
		if (this.pageIndex < (this.pageCount - 1))
		{
			this.pageIndex += 1;
		}
	}


	public final void prevPage()
	{
		if (this.pageIndex > 0)
		{
			this.pageIndex -= 1;
		}
	}
}

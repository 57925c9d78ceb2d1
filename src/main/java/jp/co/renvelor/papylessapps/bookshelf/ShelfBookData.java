/*
 * Pairs one book record for the bookshelf grid with a display number and an edit-mode check flag;
 * the book is fixed at construction, while the number and flag are set afterwards.
 */
package jp.co.renvelor.papylessapps.bookshelf;

import jp.co.renvelor.papylessapps.data.bookdata.BookData;

/**
 * 書棚のグリッドに表示する本のデータ（編集モードのチェック状態付き）
 */
public class ShelfBookData
{
	// 本の情報
	private BookData book_data;
	// 表示上の番号
	private int disp_no = 0;
	// 編集モードでチェックされている場合はtrue
	private boolean flg_check = false;

	public ShelfBookData(BookData book_data)
	{
		this.book_data = book_data;
	}

	public BookData getBookData(){ return book_data; }
	public void setDispNo(int id){ disp_no = id; }
	public boolean getFlgCheck(){ return flg_check; }
	public void setFlgCheck(boolean flg){ flg_check = flg; }
}

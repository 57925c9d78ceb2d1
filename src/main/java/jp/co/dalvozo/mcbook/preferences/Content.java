package jp.co.dalvozo.mcbook.preferences;

/**
 * One row of the contents table: the book's metadata and the revision its cache was made from.
 */
public final class Content {
	public String revision;
	public String title;
	public String titleRuby;
	public String author1;
	public String author1Ruby;
	public String author2;
	public String author2Ruby;
	public String publisher;
	public String publisherRuby;
	public String keyword;
	public String target;
	public String genre;
	public boolean cover;
	public boolean thumbnail;
	public long updateDate;
	public long registrationDate;
}

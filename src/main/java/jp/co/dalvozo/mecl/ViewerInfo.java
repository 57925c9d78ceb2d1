/*
 * Caches the viewer settings and content list that a MeCL engine handle reports, and exposes them
 * to the app through getters and setters. The constructor reads the content count and sizes first,
 * then builds the font table with updateFontInfo, then unpacks the native validity flags and
 * default values with set, and finally sends the link colors back to MeCL. Book info, images,
 * texts and link data are not cached: each of those getters asks MeCL on every call. Setters
 * change only the fields of this object, and shown code sends none of them to MeCL.
 */
package jp.co.dalvozo.mecl;

public class ViewerInfo {
	/**
	 * Holds one font as reported by the engine: a type (compared against KANJI or KANA), a font
	 * number and a display label. Instances are built only in updateFontInfo, from pairs in the
	 * native array, and have no setters.
	 */
	public static class ViewerFontInfo {
		public static final int KANJI = 0;
		public static final int KANA = 1;
		/**
		 * Stride through the native font info array: each font takes two ints, its type first and
		 * then its number, so font i starts at index 2*i.
		 */
		public static final int FONT_INFO_MEMBER_NUM = 2;

		private int fontType;
		private int fontNo;
		private String fontLabel;

		public ViewerFontInfo(int type, int no, String label) {
			fontType = type;
			fontNo = no;
			fontLabel = label;
		}

		public int getFontType() {
			return fontType;
		}

		public int getFontNo() {
			return fontNo;
		}

		public String getFontLabel() {
			return fontLabel;
		}
	}

	/**
	 * Matches the count of validity entries that set reads, indices 0 to 13; the next constant
	 * matches the 21 default entries, indices 0 to 20, that set always reads.
	 */
	public static final int VIEWER_INFO_VALIDITY_NUM = 14;
	public static final int VIEWER_DEFAULT_VALUE_NUM = 21;

	/*
	 * インスタンス作成時にセットされる値
	 */
	private MeCL mecl = null;
	/**
	 * Chooses which of the small, medium and large sizes getCharSize returns. The constructor
	 * copies it from mecl.displaySizeType, and no setter changes it.
	 */
	private int charSizeMode = 1;
	private ViewerFontInfo fontInfos[] = null;
	private int fontCount = 0;
	private boolean directionValidity;	
	private boolean rubyValidity;
	private boolean jiokuriValidity;
	private boolean orientationValidity;
	private boolean backgroundValidity;
	private boolean autoColumnValidity;
	private boolean bgPlainValidity;
	private boolean bgImage1Validity;
	private boolean bgImage2Validity;
	private boolean bgImage3Validity;
	private boolean bgReverseValidity;
	private boolean bgCustomValidity;
	private boolean mihirakiValidity;
	private boolean gyookuriValidity;
	/**
	 * set never touches this flag or the seven below it, so they stay true unless their own
	 * setters are called.
	 */
	private boolean fontValidity = true;
	private boolean characterSizeValidity = true;
	private boolean showStatusbarValidity = true;
	private boolean showGestureGuideValidity = true;
	private boolean showMemoIconValidity = true;
	private boolean pageEffectValidity = true;
	private boolean searchWebSiteValidity = true;
	private boolean tapAreaValidity = true;

	/*
	 * インスタンス作成後に変更できる値
	 */
	private int direction = 1;
	private int ruby = 1;
	private int background = 0;
	private int pageEffect = 0;
	private int searchEngine = 0;
	private int deviceRotation = 1;
	
	/*
	 * インスタンス作成後に変更できる値
	 */
	private int fontIdKanji = 1;
	private int fontIdKana = 0;
	private int fontIdRoman = 0;
	private int fontIdRuby = 0;
	/**
	 * Sizes are percentages, filled by set through decodeCharSize; 120 matches the value
	 * decodeCharSize gives for unknown codes.
	 */
	private int charSizeSmall = 120;
	private int charSizeMedium = 120;
	private int charSizeLarge = 120;
	private int charFeed = 10;
	private int lineFeed = 15;
	private int lineMode = 0;
	
	private int charColor = 0;
	private int linkColor = 0;
	private int urlColor = 0;
	private int otherColor = 0;
	
	private int disableMihiraki = 0;
	
	private int danNum = 1;

	/*
	 * その他の変数
	 */
	private int contentCount = 0;
	/**
	 * Filled once in the constructor with one entry per content; stays null when mecl is null.
	 */
	private int contentSizes[];


	/**
	 * MeCLからコンテンツ数やビューア設定を読み込む
	 * @param mecl コンテンツを扱うMeCL
	 */
	public ViewerInfo(MeCL mecl) {
		this.mecl = mecl;

		// With a null mecl every field keeps its declared value: contentCount and fontCount stay
		// 0, so getContentSize, getContentName, getContentDir and getFontInfo return 0 or null for
		// any non-negative number.
		if (mecl == null) {
			return;
		}

		charSizeMode = mecl.displaySizeType;

		// コンテンツの数量把握を行う
		contentCount = mecl.nativeGetContentNum(mecl.handle);
		// Only sizes are cached here; content names and directories are fetched from MeCL each
		// time they are asked for.
		contentSizes = new int[contentCount];
		for (int i=0; i<contentCount; i++) {
			contentSizes[i] = mecl.nativeGetContentSize(mecl.handle, i);
		}

		// set must run before setLinkColors, because the link, URL and other colors come from
		// defaultInfo[16] to [18]; in the other order MeCL would receive the initial zeros.
		updateFontInfo();
		set(mecl.nativeGetViewerValidity(mecl.handle),
				mecl.nativeGetViewerDefaultValue(mecl.handle));
		mecl.setLinkColors(linkColor, urlColor, otherColor);
	}

	/**
	 * 選択式の文字サイズ番号を文字サイズ[%]に変換する
	 * @param size 選択式の文字サイズ番号
	 * @return 文字サイズ [%]
	 */
	private static int decodeCharSize(int size) {
		// Maps a size code to a percentage: 0 to 80, 1 to 100, 3 to 140, 4 to 160; 2 and any other
		// code, negatives included, give 120. For example, a code of 3 makes the decoded size 140.
		int result;
		switch (size) {
		case 0:
			result = 80;
			break;
			
		case 1:
			result = 100;
			break;
		
		case 3:
			result = 140;
			break;
			
		case 4:
			result = 160;
			break;
			
		default:
			result = 120;
			break;
		}
		
		return result;
	}

	/**
	 * コンテンツの漢字の著者名1を取得する
	 * @return 著者名1
	 */
	public String getBIAuthor1() {
		// Each getBI getter passes a fixed field number to MeCL.getBookInfo and returns its result
		// as is.
		return mecl.getBookInfo(2);
	}
	
	/**
	 * コンテンツの漢字の著者名2を取得する
	 * @return 著者名2
	 */
	public String getBIAuthor2() {
		return mecl.getBookInfo(4);
	}
	
	/**
	 * コンテンツの仮名の著者名1を取得する
	 * @return 著者名1の仮名表記
	 */
	public String getBIAuthorKana1() {
		return mecl.getBookInfo(3);
	}
	
	/**
	 * コンテンツの仮名の著者名2を取得する
	 * @return 著者名2の仮名表記
	 */
	public String getBIAuthorKana2() {
		return mecl.getBookInfo(5);
	}

	/**
	 * コンテンツの作品名の仮名表記を取得する
	 * @return 作品名の仮名表記
	 */
	public String getBIContentKana() {
		return mecl.getBookInfo(1);
	}
	
	/**
	 * コンテンツの作品名の漢字表記を取得する
	 * @return 作品名
	 */
	public String getBIContentName() {
		return mecl.getBookInfo(0);
	}
	
	/**
	 * コンテンツのカバーファイル名を取得する
	 * @return カバーファイル名
	 */
	public String getBICover() {
		return mecl.getBookInfo(11);
	}
	
	/**
	 * コンテンツのカバーサムネイルを取得する
	 * @return カバーサムネイル
	 */
	public String getBICoverThumbnail() {
		return mecl.getBookInfo(12);
	}

	/**
	 * コンテンツのジャンルを取得する
	 * @return ジャンル
	 */
	public String getBIGenre() {
		return mecl.getBookInfo(10);
	}
	
	/**
	 * コンテンツのキーワードを取得する
	 * @return キーワード
	 */
	public String getBIKeyWord() {
		return mecl.getBookInfo(8);
	}
	
	/**
	 * コンテンツの出版社の表記を取得する
	 * @return 出版社
	 */
	public String getBIPublisher() {
		return mecl.getBookInfo(6);
	}
	
	/**
	 * コンテンツの出版社の仮名表記を取得する
	 * @return 出版社の仮名表記
	 */
	public String getBIPublisherKana() {
		return mecl.getBookInfo(7);
	}

	/**
	 * コンテンツの対象年齢を取得する
	 * @return 対象年齢
	 */
	public String getBITarget() {
		return mecl.getBookInfo(9);
	}

	/**
	 * 現在の背景を取得
	 * @return 背景
	 */
	public int getBackground() {
		return background;
	}

	/**
	 * 背景画像をバイナリデータで取得する
	 * @return 画像データ
	 */
	public byte[] getBackgroundImage() {
		// Passes a bare file name, unlike getContentImage and getDescriptionText, which build a
		// path under the given content directory.
		return mecl.getImage("aBackImage.dat");		
	}

	/**
	 * 文字色を取得する
	 * @return 文字色
	 */
	public int getCharColor() {
		return charColor;
	}

	/**
	 * 文字送り量を取得する
	 * @return 文字送り量
	 */
	public int getCharFeed() {
		return charFeed;
	}

	/**
	 * 表示サイズ種別に応じた文字サイズ[%]を取得する
	 * @return 文字サイズ(小・中・大のいずれか一つ)
	 */
	public int getCharSize() {
		int charSize;
		// Mode 1 gives the medium size, 2 the large, and any other value the small; for example,
		// mode 2 with sizes 100, 120 and 140 returns 140. After setCharSize all three are equal,
		// so the mode no longer matters.
		switch (charSizeMode)
		{
		case 1:
			charSize = charSizeMedium;
			break;
		
		case 2:
			charSize = charSizeLarge;
			break;
			
		default:
			charSize = charSizeSmall;
			break;
		}
		
		return charSize;
	}

	/**
	 * コロフォンテキストファイルのテキストを取得する
	 * @return コロフォンテキスト
	 */
	public String getColophoneText() {
		// Builds the path from mecl.dataSource, not from a content directory, so the text is the
		// same whichever content is shown.
		return mecl.getUtf16Text(mecl.dataSource + "/Info/aColophone.txt");
	}

	/**
	 * コンテンツ数を取得する
	 * @return コンテンツ数
	 */
	public int getContentCount() {
		return contentCount;
	}

	/**
	 * コンテンツディレクトリ名を取得する
	 * コンテンツ数以上の番号を指定するとnullを返す
	 * @param num コンテンツの番号
	 * @return コンテンツディレクトリ名
	 */
	public String getContentDir(int num) {
		// Only the upper bound is checked here, against the count read in the constructor.
		if (num < contentCount) {
			return mecl.nativeGetContentDir(mecl.handle, num);
		}		
		return null;
	}

	/**
	 * コンテンツ毎のコンテンツイメージ画像をバイナリデータで取得する
	 * @param contentLocation コンテンツディレクトリの場所
	 * @return 画像データ
	 */
	public byte[] getContentImage(String contentLocation) {
		return mecl.getImage(contentLocation + "/Info/aContent.dat");
	}

	/**
	 * コンテンツ名を取得する
	 * コンテンツ数以上の番号を指定するとnullを返す
	 * @param num コンテンツの番号
	 * @return コンテンツ名
	 */
	public String getContentName(int num) {
		if (num < contentCount) {
			return mecl.nativeGetContentName(mecl.handle, num);
		}
		return null;
	}

	/**
	 * コンテンツのサイズを取得する
	 * @param num コンテンツの番号
	 * @return コンテンツサイズ(範囲外の番号では0)
	 */
	public int getContentSize(int num) {
		if (num < contentCount) {
			return contentSizes[num];
		}
		return 0;
	}

	/**
	 * 書籍カバー画像を取得する
	 * @return 画像データ
	 */
	public byte[] getCoverImage() {
		return mecl.getImage("aCover.dat");
	}

	/**
	 * 段組み数を取得する
	 * @return 段組み数
	 */
	public int getDanNum() {
		return danNum;
	}

	/**
	 * 作品説明の文字列を取得する
	 * @param contentLocation コンテンツディレクトリの場所
	 * @return 作品説明
	 */
	public String getDescriptionText(String contentLocation) {
		return mecl.getUtf16Text(contentLocation + "/Info/aDescription.txt");
	}

	/**
	 * デバイスの回転設定を取得する
	 * @return 回転設定
	 */
	public int getDeviceRotation() {
		return deviceRotation;
	}


	/**
	 * 本文の組方向を取得する
	 * @return 組方向
	 */
	public int getDirection() {
		return direction;
	}

	/**
	 * 見開き不可状態を取得する
	 * @return 見開き不可状態
	 */
	public int getDisableMihiraki() {
		return disableMihiraki;
	}

	/**
	 * フォントの数量を取得する
	 * @return フォントの数量
	 */
	public int getFontCount() {
		return fontCount;
	}

	/**
	 * アプリが表示・指定を行う仮名フォント番号を取得する
	 * @return 仮名フォント
	 */
	public int getFontIdKana() {
		return fontIdKana;
	}
	/**
	 * アプリが表示・指定を行う漢字フォントを取得する
	 * @return 漢字フォント
	 */
	public int getFontIdKanji() {
		return fontIdKanji;
	}

	/**
	 * アプリが表示・指定を行う英数フォント番号を取得する
	 * @return 英数フォント
	 */
	public int getFontIdRoman() {
		return fontIdRoman;
	}

	/**
	 * アプリが表示・指定を行うルビフォント番号を取得する
	 * @return ルビフォント
	 */
	public int getFontIdRuby() {
		return fontIdRuby;
	}

	/**
	 * フォント情報を取得する
	 * @param num フォントの番号
	 * @return フォント情報(範囲外の番号ではnull)
	 */
	public ViewerFontInfo getFontInfo(int num) {
		if (num < fontCount) {
			return fontInfos[num];
		}
		return null;
	}

	/**
	 * 行送り量を取得する
	 * @return 行送り量
	 */
	public int getLineFeed() {
		return lineFeed;
	}

	/**
	 * 行モードを取得する
	 * @return 行モード
	 */
	public int getLineMode() {
		return lineMode;
	}

	/**
	 * リンク色を取得する
	 * @return リンク色
	 */
	public int getLinkColor() {
		return linkColor;
	}

	/**
	 * リンクの個数を取得する
	 * @param contentLocation 取得目的のコンテンツディレクトリの場所
	 * @return リンクの個数
	 */
	public int getLinkCount(String contentLocation) {
		// getLinkPos reports the link count through list[0]; a null return is taken as no links
		// and gives 0 without reading list.
		int list[] = new int[1];
		if (mecl.getLinkPos(contentLocation, list) == null) {
			return 0;
		} else {
			return list[0];
		}
	}

	/**
	 * 指定コンテンツのリンク数分のリンクのテキスト上の位置を取得する
	 * @param contentLocation 取得目的のコンテンツディレクトリの場所
	 * @return  テキスト上のリンク位置
	 */
	public int[] getLinkPositions(String contentLocation) {
		int list[] = new int[1];
		// The count written into list is thrown away; callers get only the positions array, which
		// may be null.
		return mecl.getLinkPos(contentLocation, list);
	}

	/**
	 * 指定コンテンツのリンクのタイトルを取得する
	 * @param contentLocation 取得目的のコンテンツディレクトリの場所
	 * @param num リンクの id
	 * @return  リンクのタイトル
	 */
	public String getLinkTitle(String contentLocation, int num) {
		return mecl.getLinkTitle(contentLocation, num);
	}

	/**
	 * テキスト上の位置の直前にあるリンクのタイトルを取得する
	 * 最初のリンクより前の位置を指定するとnullを返す
	 * @param contentLocation 取得目的のコンテンツディレクトリの場所
	 * @param pos テキスト上の位置
	 * @return リンクのタイトル
	 */
	public String getLinkTitleFromTextPos(String contentLocation, int pos) {
		int list[] = getLinkPositions(contentLocation);
		if (list == null) {
			return null;
		}
		
		int i;
		// Finds the first link whose position is greater than pos; the link before it is the last
		// one at or before pos. This relies on the positions being in ascending order.
		for (i=0;i<list.length;i++) {
			if (list[i] > pos) {
				break;
			}
		}

		// i is 0 when the first link already lies after pos. For example, with positions {10, 50,
		// 90}: pos 5 gives null, pos 50 or 60 stop at i 2 and return link 1, and pos 100 runs to i
		// 3 and returns link 2.
		if (i == 0) {
			return null;
		}
				
		return mecl.getLinkTitle(contentLocation, i-1);
	}

	/**
	 * このエンジンに含まれるMCCのバージョンをString型で取得する
	 * @return バージョン
	 */
	public String getMccVersion() {
		return mecl.getMccVersion();
	}

	/**
	 * Other文字色を取得する
	 * @return Other文字色
	 */
	public int getOtherColor() {
		return otherColor;
	}

	/**
	 * ページ効果を取得する.
	 * @return ページ効果
	 */
	public int getPageEffect() {
		return pageEffect;
	}
	
	
	/**
	 * ルビの表示状態を取得する.
	 * @return ルビ表示状態
	 */
	public int getRuby() {
		return ruby;
	}

	/**
	 * 検索エンジンの種類を取得する
	 * @return 検索エンジンの種類
	 */
	public int getSearchEngine() {
		return searchEngine;
	}

	/**
	 * 表紙サムネイル画像を取得する
	 * @return 画像データ
	 */
	public byte[] getThumbnailImage() {
		return mecl.getImage("aThumbnail.dat");
	}

	/**
	 * URLの文字色を取得する
	 * @return URLの文字色
	 */
	public int getUrlColor() {
		return urlColor;
	}
	
	/**
	 * ユーザIDを取得する
	 * @return ユーザID
	 */
	public int getUserId() {
		return mecl.getUserId();
	}

	/**
	 * 自動段組の有効/無効を取得する
	 * @return 自動段組の有効/無効
	 */
	public boolean isAutoColumnValidity() {
		return autoColumnValidity;
	}

	/**
	 * 背景全般の有効
	 * @return 背景全般の有効/無効
	 */
	public boolean isBackgroundValidity() {
		return backgroundValidity;
	}

	/**
	 * 背景カスタムの有効
	 * @return 背景カスタムの有効
	 */
	public boolean isBgCustomValidity() {
		return bgCustomValidity;
	}

	/**
	 * 背景パターン1の有効
	 * @return 背景パターン1の有効
	 */
	public boolean isBgImage1Validity() {
		return bgImage1Validity;
	}

	/**
	 * 背景パターン2の有効
	 * @return 背景パターン2の有効
	 */
	public boolean isBgImage2Validity() {
		return bgImage2Validity;
	}

	/**
	 * 背景パターン3の有効
	 * @return 背景パターン3の有効
	 */
	public boolean isBgImage3Validity() {
		return bgImage3Validity;
	}

	/**
	 * 背景なしの有効
	 * @return 背景なしの有効
	 */
	public boolean isBgPlainValidity() {
		return bgPlainValidity;
	}

	/**
	 * 背景反転の有効
	 * @return 背景反転の有効
	 */
	public boolean isBgReverseValidity() {
		return bgReverseValidity;
	}

	/**
	 * 文字サイズの変更の有効/無効を取得する
	 * @return 文字サイズの変更の有効/無効
	 */
	public boolean isCharacterSizeValidity() {
		return characterSizeValidity;
	}

	/**
	 * 本文の組方向の有効
	 * @return 本文の組方向の有効
	 */
	public boolean isDirectionValidity() {
		return directionValidity;
	}

	/**
	 * フォント機能の有効
	 * @return フォント機能の有効
	 */
	public boolean isFontValidity() {
		return fontValidity;
	}

	/**
	 * 行送り動作の有効
	 * @return 行送り動作の有効
	 */
	public boolean isGyookuriValidity() {
		return gyookuriValidity;
	}

	/**
	 * 字送り動作の有効
	 * @return 字送り動作の有効
	 */
	public boolean isJiokuriValidity() {
		return jiokuriValidity;
	}

	/**
	 * 見開きの有効
	 * @return 見開きの有効/無効
	 */
	public boolean isMihirakiValidity() {
		return mihirakiValidity;
	}

	/**
	 * 縦画面、横画面の有効
	 * @return 縦画面、横画面の有効/無効
	 */
	public boolean isOrientationValidity() {
		return orientationValidity;
	}

	/**
	 * ページ効果の有効/無効を取得する.
	 * @return ページ効果の有効/無効
	 */
	public boolean isPageEffectValidity() {
		return pageEffectValidity;
	}

	/**
	 * ルビ機能の有効
	 * @return ルビ機能の有効
	 */
	public boolean isRubyValidity() {
		return rubyValidity;
	}

	/**
	 * 検索エンジン切替の有効/無効を取得する
	 * @return 検索エンジン切替の有効/無効
	 */
	public boolean isSearchWebSiteValidity() {
		return searchWebSiteValidity;
	}
	
	/**
	 * ジェスチャガイドの有効/無効を取得する
	 * @return ジェスチャガイドの有効/無効
	 */
	public boolean isShowGestureGuideValidity() {
		return showGestureGuideValidity;
	}
	
	/**
	 * メモアイコン表示機能の有効/無効を取得する
	 * @return メモアイコン表示機能の有効/無効
	 */
	public boolean isShowMemoIconValidity() {
		return showMemoIconValidity;
	}

	/**
	 * ステータスバー表示機能の有効/無効を取得する
	 * @return ステータスバーの有効/無効
	 */
	public boolean isShowStatusbarValidity() {
		return showStatusbarValidity;
	}

	/**
	 * タップエリアの表示エリアの変更の有効/無効を取得する
	 * @return タップエリアの表示エリアの変更の有効/無効
	 */
	public boolean isTapAreaValidity() {
		return tapAreaValidity;
	}

	/**
	 * Viewerの有効無効と初期値を一括設定する
	 * @param validity 有効無効の値14個
	 * @param defaultInfo 初期値の配列
	 */
	public void set(int validity[], int defaultInfo[]) {
		// Any nonzero entry means enabled. The array needs at least 14 entries, or an
		// ArrayIndexOutOfBoundsException is thrown before any default is applied.
		directionValidity = (validity[0] != 0);
		rubyValidity = (validity[1] != 0);
		jiokuriValidity = (validity[2] != 0);
		orientationValidity = (validity[3] != 0);
		backgroundValidity = (validity[4] != 0);
		autoColumnValidity = (validity[5] != 0);
		bgPlainValidity = (validity[6] != 0);
		bgImage1Validity = (validity[7] != 0);
		bgImage2Validity = (validity[8] != 0);
		bgImage3Validity = (validity[9] != 0);
		bgReverseValidity = (validity[10] != 0);
		bgCustomValidity = (validity[11] != 0);
		mihirakiValidity = (validity[12] != 0);
		gyookuriValidity = (validity[13] != 0);

		// The first nine defaults are copied raw; defaultInfo needs at least 21 entries, because
		// indices up to 20 are always read.
		direction = defaultInfo[0];
		ruby = defaultInfo[1];
		background = defaultInfo[2];				
		pageEffect = defaultInfo[3];				
		searchEngine = defaultInfo[4];
		fontIdKanji = defaultInfo[5];
		fontIdKana = defaultInfo[6];
		fontIdRoman = defaultInfo[7];
		fontIdRuby = defaultInfo[8];
		
		// The three sizes are decoded on their own, so small, medium and large can hold any mix of
		// 80, 100, 120, 140 and 160.
		charSizeSmall = decodeCharSize(defaultInfo[9]);
		charSizeMedium = decodeCharSize(defaultInfo[10]);
		charSizeLarge = decodeCharSize(defaultInfo[11]);
		
		
		int charFeedVal;
		// Codes 0 to 4 become 10 to 14, and any other code falls back to 10; for example, code 3
		// gives a char feed of 13.
		switch (defaultInfo[12]) {
		case 0:
			charFeedVal = 10;
			break;
			
		case 1:
			charFeedVal = 11;
			break;
			
		case 2:
			charFeedVal = 12;
			break;
			
		case 3:
			charFeedVal = 13;
			break;
			
		case 4:
			charFeedVal = 14;
			break;

		default:
			charFeedVal = 10;
			break;
		}
		charFeed = charFeedVal;
				
		int lineFeedVal;
		// Codes 0 to 4 become 15 to 19, and any other code falls back to 15; for example, code 4
		// gives a line feed of 19.
		switch (defaultInfo[13]) {
		case 0:
			lineFeedVal = 15;
			break;
			
		case 1:
			lineFeedVal = 16;
			break;
			
		case 2:
			lineFeedVal = 17;
			break;
			
		case 3:
			lineFeedVal = 18;
			break;
			
		case 4:
			lineFeedVal = 19;
			break;

		default:
			lineFeedVal = 15;
			break;
		}
		lineFeed = lineFeedVal;
		
		// Line mode, the colors and the disableMihiraki value are stored without any mapping or
		// range check.
		lineMode = defaultInfo[14];

		charColor = defaultInfo[15];

		// The constructor sends these three colors to MeCL; a later call to set updates them here
		// only.
		linkColor = defaultInfo[16];
		urlColor = defaultInfo[17];
		otherColor = defaultInfo[18];
		
		disableMihiraki = defaultInfo[19];		

		int danNumVal;
		// Code 0 gives 0 and code 1 gives 1. Code 2 takes the count from defaultInfo[21], but only
		// when that entry exists and is above 1, and otherwise gives 0. Any other code gives 0.
		// For example, entries 2 and 3 at indices 20 and 21 give 3, while code 2 with a 21-entry
		// array gives 0.
		switch (defaultInfo[20]) {
		case 0:
			danNumVal = 0;
			break;
			
		case 2:
			// The length check must come first so that a 21-entry array never reads index 21.
			if (defaultInfo.length > 21 && defaultInfo[21] > 1) {
				danNumVal = defaultInfo[21];
				break;
			}
			else {
				danNumVal = 0;
				break;
			}
			
		case 1:
			danNumVal = 1;
			break;
			
		default:
			danNumVal = 0;
		}
		danNum = danNumVal;
	}

	/**
	 * Like every setter below, this changes only the cached field; nothing here tells MeCL about
	 * the new value.
	 */
	public void setAutoColumnValidity(boolean validity) {
		autoColumnValidity = validity;
	}

	public void setBackground(int background) {
		this.background = background;
	}

	public void setBackgroundValidity(boolean validity) {
		backgroundValidity = validity;
	}

	public void setCharFeed(int charFeed) {
		this.charFeed = charFeed;
	}

	/**
	 * 小・中・大すべての文字サイズを同じ値に設定する
	 * @param charSize 文字サイズ
	 */
	public void setCharSize(int charSize) {
		// Writing all three sizes makes getCharSize return this value whatever charSizeMode holds.
		charSizeSmall = charSize;
		charSizeMedium = charSize;
		charSizeLarge = charSize;
	}

	public void setCharacterSizeValidity(boolean validity) {
		characterSizeValidity = validity;
	}

	public void setDanNum(int danNum) {
		this.danNum = danNum;
	}

	public void setDeviceRotation(int deviceRotation) {
		this.deviceRotation = deviceRotation;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setDirectionValidity(boolean validity) {
		directionValidity = validity;
	}

	public void setDisableMihiraki(int disableMihiraki) {
		this.disableMihiraki = disableMihiraki;
	}

	public void setFontValidity(boolean validity) {
		fontValidity = validity;
	}

	public void setGyookuriValidity(boolean validity) {
		gyookuriValidity = validity;
	}

	public void setJiokuriValidity(boolean validity) {
		jiokuriValidity = validity;
	}

	public void setLineFeed(int lineFeed) {
		this.lineFeed = lineFeed;
	}

	public void setMihirakiValidity(boolean validity) {
		mihirakiValidity = validity;
	}

	public void setOrientationValidity(boolean validity) {
		orientationValidity = validity;
	}

	public void setPageEffect(int pageEffect) {
		this.pageEffect = pageEffect;
	}

	public void setPageEffectValidity(boolean validity) {
		pageEffectValidity = validity;
	}

	public void setRuby(int ruby) {
		this.ruby = ruby;
	}

	public void setRubyValidity(boolean validity) {
		rubyValidity = validity;
	}

	public void setSearchEngine(int searchEngine) {
		this.searchEngine = searchEngine;
	}

	public void setSearchWebSiteValidity(boolean validity) {
		searchWebSiteValidity = validity;
	}

	public void setShowGestureGuideValidity(boolean validity) {
		showGestureGuideValidity = validity;
	}

	public void setShowMemoIconValidity(boolean validity) {
		showMemoIconValidity = validity;
	}

	public void setShowStatusbarValidity(boolean validity) {
		showStatusbarValidity = validity;
	}

	public void setTapAreaValidity(boolean validity) {
		tapAreaValidity = validity;
	}

	/**
	 * フォントの情報を取得し最新の状態に更新する
	 */
	public void updateFontInfo() {
		// Without an engine the font table stays as it is: null with a count of 0 when first
		// built.
		if (mecl == null) {
			return;
		}
		
		// One-element array the native call uses to return the font count alongside the info
		// array.
		int count[] = new int[1];

		// フォント毎に種類と番号の2つの値が並んだ配列を取得する
		int info[] = mecl.nativeGetFontInfo(mecl.handle, count);
		
		// フォント数は引数の配列に返される
		fontCount = count[0];
		// Each call replaces the whole table, so objects from an earlier getFontInfo call are not
		// updated in place. info is read for 2 * fontCount entries.
		fontInfos = new ViewerFontInfo[fontCount];
		
		// i counts fonts and j steps by two through info, so font 2 reads its type from info[4]
		// and its number from info[5]. Each label is fetched from MeCL separately by font index.
		for (int i=0, j=0; i<fontCount; i++, j+=ViewerFontInfo.FONT_INFO_MEMBER_NUM) {
			fontInfos[i] = new ViewerFontInfo(info[j], info[j+1],
					mecl.nativeGetFontLabel(mecl.handle, i));

			// 使用可能なフォント情報をセット
			mecl.setAvailableFontFlag(fontInfos[i].fontNo);
		}
	}
}

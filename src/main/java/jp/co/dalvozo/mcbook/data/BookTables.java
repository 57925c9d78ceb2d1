package jp.co.dalvozo.mcbook.data;

import android.content.res.AssetManager;

import java.io.File;

/**
 * 書籍コンテンツ内の各テーブルを読み込んで保持する
 * 存在しないテーブルは null のままとなる
 */
public final class BookTables {
	private TableUtil.VersionInfo mVersion = null;

	public String mBookPath = null;
	public String mContentDir = null;

	public FileNameTable mAudioTable = null;
	public FileNameMapTable mGaijiTable = null;
	public ImageTable mImageTable = null;
	public GroupTable mImageGroupTable = null;

	public TocTable   mLinkHommonTable = null;
	public TocTable   mLinkMokujiTable = null;

	public LinkTable mLinkSvgTable = null;
	public LabelTable mHashiraTable = null;
	public NoteTable mNoteTable = null;
	public FigureTable mRefImageTable = null;
	public TextRangeTable mSectionTable = null;
	public VideoTable mVideoTable = null;

	public SyncTable mSoundTable = null;

	public VoiceSettingsTable mTTSParamTable = null;

	public VtmlParamTable mVtmlParamTable = null;

	/**
	 * Loads every table of one book. Each path is joined under bookPath and, when assets is
	 * non-null, opened as an asset instead of a file. A table whose file is missing or unreadable
	 * leaves its field null, so callers must check each field.
	 */
	public BookTables(String bookPath, String contentDir, AssetManager assets) {
		mBookPath = bookPath;
		mContentDir = contentDir;

		// The version file sits directly under bookPath, not under contentDir. mVersion stays null
		// when the file is absent or its major or minor number cannot be parsed.
		File verFile = new File(bookPath, "versionInfo.txt");
		String verFileContent = TableUtil.readTextFile(verFile.getPath(), assets);
		if (verFileContent != null) {
			mVersion = TableUtil.parseVersionInfo(verFileContent);
		}

		File contentDirFile = new File(bookPath, contentDir);

		// content is reused for every file, so each read must assign it before its own null check.
		String content = null;

		content = TableUtil.readTextFile(new File(contentDirFile, "Audio/audio.tbl").getPath(), assets);
		if (content != null) {
			mAudioTable = new FileNameTable(content);
		}

		content = TableUtil.readTextFile(new File(contentDirFile, "Gaiji/gaiji.tbl").getPath(), assets);
		if (content != null) {
			mGaijiTable = new FileNameMapTable(content);
		}

		content = TableUtil.readTextFile(new File(contentDirFile, "Image/image.tbl").getPath(), assets);
		if (content != null) {
			mImageTable = new ImageTable(content);
		}
		// 画像グループテーブル
		content = TableUtil.readTextFile(new File(contentDirFile, "Image/image_g.tbl").getPath(), assets);
		if (content != null) {
			mImageGroupTable = new GroupTable(content);
			// グループごとのディレクトリにある image.tbl を読み込む
			GroupTable.GroupEntry[] imageGroupEntries = mImageGroupTable.items;
			for (int i = 0; i < imageGroupEntries.length; i++) {
				// Each group's table is read from Image/<directoryName>/image.tbl. A group whose
				// file is missing keeps its mccContentImage unset, and the other groups still
				// load.
				content = TableUtil.readTextFile(new File(new File(new File(contentDirFile, "Image"), imageGroupEntries[i].directoryName), "image.tbl").getPath(), assets);
				if (content != null) {
					imageGroupEntries[i].mccContentImage = new ImageTable(content);
				}
			}
		}

		content = TableUtil.readTextFile(new File(contentDirFile, "Info/link_h.tbl").getPath(), assets);
		if (content != null) {
			mLinkHommonTable = new TocTable(content);
		}
		content = TableUtil.readTextFile(new File(contentDirFile, "Info/link_m.tbl").getPath(), assets);
		if (content != null) {
			mLinkMokujiTable = new TocTable(content);
		}

		// SVGリンクテーブル (Info/link_svg.tbl) と、各項目が参照する Info 内のテーブル
		content = TableUtil.readTextFile(new File(contentDirFile, "Info/link_svg.tbl").getPath(), assets);
		if (content != null) {
			mLinkSvgTable = new LinkTable(content);
			LinkTable.LinkEntry[] items = mLinkSvgTable.items;
			for (int i = 0; i < items.length; i++) {
				// tableName is resolved inside Info. An unreadable file leaves only that entry's
				// linkSVGArea unset.
				content = TableUtil.readTextFile(new File(new File(contentDirFile, "Info"), items[i].tableName).getPath(), assets);
				if (content != null) {
					items[i].linkSVGArea = new SvgAreaTable(content);
				}
			}
		}

		content = TableUtil.readTextFile(new File(contentDirFile, "Info/hashira.tbl").getPath(), assets);
		if (content != null) {
			mHashiraTable = new LabelTable(content);
		}
		content = TableUtil.readTextFile(new File(contentDirFile, "Info/note.tbl").getPath(), assets);
		if (content != null) {
			mNoteTable = new NoteTable(content);
		}
		content = TableUtil.readTextFile(new File(contentDirFile, "Info/refImage.tbl").getPath(), assets);
		if (content != null) {
			mRefImageTable = new FigureTable(content);
		}
		content = TableUtil.readTextFile(new File(contentDirFile, "Info/section.tbl").getPath(), assets);
		if (content != null) {
			mSectionTable = new TextRangeTable(content);
		}

		content = TableUtil.readTextFile(new File(contentDirFile, "Sound/sound.tbl").getPath(), assets);
		if (content != null) {
			mSoundTable = new SyncTable(content);
		}

		content = TableUtil.readTextFile(new File(contentDirFile, "Sound/tts_param.tbl").getPath(), assets);
		if (content != null) {
			mTTSParamTable = new VoiceSettingsTable(content);
		}

		content = TableUtil.readTextFile(new File(contentDirFile, "Sound/vtml_param.tbl").getPath(), assets);
		if (content != null) {
			mVtmlParamTable = new VtmlParamTable(content);
		}

		// VTMLパラメータテーブルが無い場合は TTSパラメータテーブルから代替を作る
		if (mVtmlParamTable == null && mTTSParamTable != null) {
			mVtmlParamTable = new VtmlParamTable(mTTSParamTable);
		}

		// 動画テーブル
		content = TableUtil.readTextFile(new File(contentDirFile, "Video/video.tbl").getPath(), assets);
		if (content != null) {
			mVideoTable = new VideoTable(content);
		}
	}

	@Override
	public String toString() {
		StringBuilder obj = new StringBuilder();
		obj.append("[");
		obj.append("mBookPath=");
		obj.append(mBookPath);

		obj.append(", ");
		obj.append("mContentDir=");
		obj.append(mContentDir);

		obj.append(", ");
		obj.append("mAudioTable=");
		obj.append(mAudioTable);

		obj.append(", ");
		obj.append("mGaijiTable=");
		obj.append(mGaijiTable);

		obj.append(", ");
		obj.append("mImageTable=");
		obj.append(mImageTable);

		obj.append(", ");
		obj.append("mImageGroupTable=");
		obj.append(mImageGroupTable);

		obj.append(", ");
		obj.append("mLinkHommonTable=");
		obj.append(mLinkHommonTable);

		obj.append(", ");
		obj.append("mLinkMokujiTable=");
		obj.append(mLinkMokujiTable);

		obj.append(", ");
		obj.append("mLinkSVGTable=");
		obj.append(mLinkSvgTable);

		obj.append(", ");
		obj.append("mHashiraTable=");
		obj.append(mHashiraTable);

		obj.append(", ");
		obj.append("mNoteTable=");
		obj.append(mNoteTable);

		obj.append(", ");
		obj.append("mRefImageTable=");
		obj.append(mRefImageTable);

		obj.append(", ");
		obj.append("mSectionTable=");
		obj.append(mSectionTable);

		obj.append(", ");
		obj.append("mSoundTable=");
		obj.append(mSoundTable);

		obj.append(", ");
		obj.append("mTTSParamTable=");
		obj.append(mTTSParamTable);

		obj.append(", ");
		obj.append("mVtmlParamTable=");
		obj.append(mVtmlParamTable);

		obj.append(", ");
		obj.append("mVideoTable=");
		obj.append(mVideoTable);

		obj.append("]");
		return obj.toString();
	}
}

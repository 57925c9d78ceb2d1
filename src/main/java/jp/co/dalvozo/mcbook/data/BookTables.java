/*
 * Loads every table of one book's content into public fields in a single constructor pass, reading
 * each file through TableUtil.readTextFile, which takes it from the AssetManager when one is given
 * and from the file system otherwise. Each table whose file can be read is parsed by its own table
 * class; any other table stays null, so every consumer must null-check. Two loads are nested: each
 * image group entry gets its own image.tbl, and each SVG link entry names a further table in Info.
 * The VTML parameter table is read after the TTS parameter table so that it can fall back to a
 * table built from the TTS values.
 */
package jp.co.dalvozo.mcbook.data;

import android.content.res.AssetManager;

import java.io.File;

/**
 * 書籍コンテンツ内の各テーブルを読み込んで保持する
 * 存在しないテーブルは null のままとなる
 */
public final class BookTables {
	/**
	 * Parsed from versionInfo.txt at the book root; stays null when that file can't be read or its
	 * major or minor number can't be parsed.
	 */
	private TableUtil.VersionInfo mVersion = null;

	public String bookPath = null;
	/**
	 * Directory under bookPath that holds the Audio, Gaiji, Image, Info, Sound and Video
	 * subfolders read below.
	 */
	public String contentDir = null;

	public FileNameTable audioTable = null;
	public FileNameMapTable gaijiTable = null;
	public ImageTable imageTable = null;
	public GroupTable imageGroupTable = null;

	public TocTable   linkHommonTable = null;
	public TocTable   linkMokujiTable = null;

	public LinkTable linkSvgTable = null;
	public LabelTable hashiraTable = null;
	public NoteTable noteTable = null;
	public FigureTable refImageTable = null;
	public TextRangeTable sectionTable = null;
	public VideoTable videoTable = null;

	public SyncTable soundTable = null;

	public VoiceSettingsTable ttsParamTable = null;

	public VtmlParamTable vtmlParamTable = null;

	/**
	 * With assets null, bookPath is a file system path; otherwise it is a path inside the app's
	 * assets.
	 */
	public BookTables(String bookPath, String contentDir, AssetManager assets) {
		this.bookPath = bookPath;
		this.contentDir = contentDir;

		// The version file sits directly under bookPath, not under contentDir.
		File verFile = new File(bookPath, "versionInfo.txt");
		String verFileContent = TableUtil.readTextFile(verFile.getPath(), assets);
		if (verFileContent != null) {
			mVersion = TableUtil.parseVersionInfo(verFileContent);
		}

		File contentDirFile = new File(bookPath, contentDir);

		String content = null;

		// Each load follows the same pattern: a null read (a missing or undecodable file) leaves
		// the field null instead of failing the constructor.
		content = TableUtil.readTextFile(new File(contentDirFile, "Audio/audio.tbl").getPath(), assets);
		if (content != null) {
			audioTable = new FileNameTable(content);
		}

		content = TableUtil.readTextFile(new File(contentDirFile, "Gaiji/gaiji.tbl").getPath(), assets);
		if (content != null) {
			gaijiTable = new FileNameMapTable(content);
		}

		content = TableUtil.readTextFile(new File(contentDirFile, "Image/image.tbl").getPath(), assets);
		if (content != null) {
			imageTable = new ImageTable(content);
		}
		// 画像グループテーブル
		content = TableUtil.readTextFile(new File(contentDirFile, "Image/image_g.tbl").getPath(), assets);
		if (content != null) {
			imageGroupTable = new GroupTable(content);
			// グループごとのディレクトリにある image.tbl を読み込む
			GroupTable.GroupEntry[] imageGroupEntries = imageGroupTable.items;
			for (int i = 0; i < imageGroupEntries.length; i++) {
				// For a group entry whose directoryName is g1 this reads
				// contentDir/Image/g1/image.tbl; a missing file leaves that entry's
				// mccContentImage unset while the other groups still load.
				content = TableUtil.readTextFile(new File(new File(new File(contentDirFile, "Image"), imageGroupEntries[i].directoryName), "image.tbl").getPath(), assets);
				if (content != null) {
					imageGroupEntries[i].mccContentImage = new ImageTable(content);
				}
			}
		}

		content = TableUtil.readTextFile(new File(contentDirFile, "Info/link_h.tbl").getPath(), assets);
		if (content != null) {
			linkHommonTable = new TocTable(content);
		}
		content = TableUtil.readTextFile(new File(contentDirFile, "Info/link_m.tbl").getPath(), assets);
		if (content != null) {
			linkMokujiTable = new TocTable(content);
		}

		// SVGリンクテーブル (Info/link_svg.tbl) と、各項目が参照する Info 内のテーブル
		content = TableUtil.readTextFile(new File(contentDirFile, "Info/link_svg.tbl").getPath(), assets);
		if (content != null) {
			linkSvgTable = new LinkTable(content);
			LinkTable.LinkEntry[] items = linkSvgTable.items;
			for (int i = 0; i < items.length; i++) {
				// tableName is resolved inside Info, so an entry naming area.tbl reads
				// contentDir/Info/area.tbl; an entry whose file can't be read gets no linkSVGArea.
				content = TableUtil.readTextFile(new File(new File(contentDirFile, "Info"), items[i].tableName).getPath(), assets);
				if (content != null) {
					items[i].linkSVGArea = new SvgAreaTable(content);
				}
			}
		}

		content = TableUtil.readTextFile(new File(contentDirFile, "Info/hashira.tbl").getPath(), assets);
		if (content != null) {
			hashiraTable = new LabelTable(content);
		}
		content = TableUtil.readTextFile(new File(contentDirFile, "Info/note.tbl").getPath(), assets);
		if (content != null) {
			noteTable = new NoteTable(content);
		}
		content = TableUtil.readTextFile(new File(contentDirFile, "Info/refImage.tbl").getPath(), assets);
		if (content != null) {
			refImageTable = new FigureTable(content);
		}
		content = TableUtil.readTextFile(new File(contentDirFile, "Info/section.tbl").getPath(), assets);
		if (content != null) {
			sectionTable = new TextRangeTable(content);
		}

		content = TableUtil.readTextFile(new File(contentDirFile, "Sound/sound.tbl").getPath(), assets);
		if (content != null) {
			soundTable = new SyncTable(content);
		}

		content = TableUtil.readTextFile(new File(contentDirFile, "Sound/tts_param.tbl").getPath(), assets);
		if (content != null) {
			ttsParamTable = new VoiceSettingsTable(content);
		}

		content = TableUtil.readTextFile(new File(contentDirFile, "Sound/vtml_param.tbl").getPath(), assets);
		if (content != null) {
			vtmlParamTable = new VtmlParamTable(content);
		}

		// VTMLパラメータテーブルが無い場合は TTSパラメータテーブルから代替を作る
		if (vtmlParamTable == null && ttsParamTable != null) {
			vtmlParamTable = new VtmlParamTable(ttsParamTable);
		}

		// 動画テーブル
		content = TableUtil.readTextFile(new File(contentDirFile, "Video/video.tbl").getPath(), assets);
		if (content != null) {
			videoTable = new VideoTable(content);
		}
	}

	@Override
	public String toString() {
		StringBuilder obj = new StringBuilder();
		obj.append("[");
		obj.append("mBookPath=");
		obj.append(bookPath);

		obj.append(", ");
		obj.append("mContentDir=");
		obj.append(contentDir);

		obj.append(", ");
		obj.append("mAudioTable=");
		obj.append(audioTable);

		obj.append(", ");
		obj.append("mGaijiTable=");
		obj.append(gaijiTable);

		obj.append(", ");
		obj.append("mImageTable=");
		obj.append(imageTable);

		obj.append(", ");
		obj.append("mImageGroupTable=");
		obj.append(imageGroupTable);

		obj.append(", ");
		obj.append("mLinkHommonTable=");
		obj.append(linkHommonTable);

		obj.append(", ");
		obj.append("mLinkMokujiTable=");
		obj.append(linkMokujiTable);

		obj.append(", ");
		obj.append("mLinkSVGTable=");
		obj.append(linkSvgTable);

		obj.append(", ");
		obj.append("mHashiraTable=");
		obj.append(hashiraTable);

		obj.append(", ");
		obj.append("mNoteTable=");
		obj.append(noteTable);

		obj.append(", ");
		obj.append("mRefImageTable=");
		obj.append(refImageTable);

		obj.append(", ");
		obj.append("mSectionTable=");
		obj.append(sectionTable);

		obj.append(", ");
		obj.append("mSoundTable=");
		obj.append(soundTable);

		obj.append(", ");
		obj.append("mTTSParamTable=");
		obj.append(ttsParamTable);

		obj.append(", ");
		obj.append("mVtmlParamTable=");
		obj.append(vtmlParamTable);

		obj.append(", ");
		obj.append("mVideoTable=");
		obj.append(videoTable);

		obj.append("]");
		return obj.toString();
	}
}

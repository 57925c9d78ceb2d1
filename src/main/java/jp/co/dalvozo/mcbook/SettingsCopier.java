/*
 * Copies reader display settings field by field between the stored preference object, the sheet
 * layout parameters and the MeCL ViewerInfo. Each method copies in one direction only, so callers
 * choose the direction by which method they call. readSheetParams maps background value 4 onto the
 * separate nega flag. readBookInfo turns cover and thumbnail strings into presence flags.
 */
package jp.co.dalvozo.mcbook;

import android.text.TextUtils;

import jp.co.dalvozo.mcbook.preferences.Content;
import jp.co.dalvozo.mcbook.preferences.DisplaySettings;
import jp.co.dalvozo.mcbook.preferences.ViewSettings;
import jp.co.dalvozo.mcbook.sheet.SheetParams;
import jp.co.dalvozo.mecl.ViewerInfo;

public final class SettingsCopier {
    /**
     * Copies from settings into params. The three size values go through setters, and the other
     * fields are assigned directly.
     */
    static void applyPreferences(DisplaySettings settings, SheetParams params) {
        params.setCharactorSize(settings.fontSize);
        params.setLineFeed(settings.lineFeed);
        params.setCharactorFeed(settings.charFeed);
        params.kanjiFont = settings.kanjiFont;
        params.kanaFont = settings.kanaFont;
        params.romanFont = settings.romanFont;
        params.textColor = settings.textColor;
        params.direction = settings.direction;
        params.ruby = settings.ruby;
        params.autoColumn = settings.autoColumn;
        params.disableMihiraki = settings.disableMihiraki;
        params.background = settings.background;
        params.nega = settings.nega;
        params.pageEffect = settings.pageEffect;
    }
    
    /**
     * Reverse of the overload above: the argument order is swapped, and the values are copied from
     * params back into settings.
     */
    static void applyPreferences(SheetParams params, DisplaySettings settings) {
        settings.fontSize = params.charactorSize;
        settings.lineFeed = params.lineFeed;
        settings.charFeed = params.charactorFeed;
        settings.kanjiFont = params.kanjiFont;
        settings.kanaFont = params.kanaFont;
        settings.romanFont = params.romanFont;
        settings.textColor = params.textColor;
        settings.direction = params.direction;
        settings.ruby = params.ruby;
        settings.autoColumn = params.autoColumn;
        settings.disableMihiraki = params.disableMihiraki;
        settings.background = params.background;
        settings.nega = params.nega;
        settings.pageEffect = params.pageEffect;
    }

    static void readBookInfo(ViewerInfo viewerInfo, Content content) {
        content.title = viewerInfo.getBIContentName();          // ** 本の名前
        content.titleRuby = viewerInfo.getBIContentKana();          // ** 本の名前読み
        content.author1 = viewerInfo.getBIAuthor1();              // ** 著者1
        content.author1Ruby = viewerInfo.getBIAuthorKana1();          // ** 著者読み1
        content.author2 = viewerInfo.getBIAuthor2();              // ** 著者2
        content.author2Ruby = viewerInfo.getBIAuthorKana2();          // ** 著者読み2
        content.publisher = viewerInfo.getBIPublisher();            // ** 発行者
        content.publisherRuby = viewerInfo.getBIPublisherKana();        // ** 発行者読み
        content.keyword = viewerInfo.getBIKeyWord();              //   キーワード
        content.target = viewerInfo.getBITarget();               //   ターゲット
        content.genre = viewerInfo.getBIGenre();                //   ジャンル
        // Only the presence of a cover string is kept. A null or empty value gives false.
        content.cover = !TextUtils.isEmpty(viewerInfo.getBICover());          // ** 表紙：あり
        content.thumbnail = !TextUtils.isEmpty(viewerInfo.getBICoverThumbnail()); // ** 表紙サムネイル：あり
    }

    public static void readDisplayRotation(ViewerInfo viewerInfo, ViewSettings settings) {
        // Any nonzero device rotation value turns the sensor on, and only 0 turns it off.
        settings.sensorEnabled = ( viewerInfo.getDeviceRotation() != 0 );
    }

    public static void readSearchEngine(ViewerInfo viewerInfo, DisplaySettings settings) {
        settings.webSearch = viewerInfo.getSearchEngine();
    }

    public static void readSheetParams(ViewerInfo viewerInfo, SheetParams params) {
        params.direction = viewerInfo.getDirection();
        params.ruby = viewerInfo.getRuby();
        params.autoColumn = viewerInfo.getDanNum();
        params.kanjiFont = viewerInfo.getFontIdKanji();   // フォント漢字
        params.kanaFont = viewerInfo.getFontIdKana();     // フォントかな
        params.romanFont = viewerInfo.getFontIdRoman();   // フォント英数
        params.setCharactorSize(viewerInfo.getCharSize());     // フォントサイズ
        params.setCharactorFeed(viewerInfo.getCharFeed());    // 字送り
        params.setLineFeed(viewerInfo.getLineFeed());       // 行送り
        params.textColor = viewerInfo.getCharColor();     // 字色
        params.disableMihiraki = viewerInfo.getDisableMihiraki(); // 見開き
        final int background = viewerInfo.getBackground();
        // Background value 4 is not stored as a background. It becomes background 0 with nega set
        // to true. All other values are copied as they are, with nega false.
        if (background == 4) {
            params.background = 0;
            params.nega = true;
        } else {
            params.background = background;   // 背景
            params.nega = false;           // 背景ネガ
        }
        params.pageEffect = viewerInfo.getPageEffect();
    }
}

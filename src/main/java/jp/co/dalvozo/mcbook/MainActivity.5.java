package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;

import jp.co.dalvozo.mcbook.config.ConfigValue;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.interfaces.SheetController;
import jp.co.dalvozo.mcbook.data.NoteEntry;
import jp.co.dalvozo.mcbook.data.range.ContentRange;
import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.preferences.Marker;
import jp.co.dalvozo.mcbook.preferences.Note;
import jp.co.dalvozo.mcbook.sheet.SelectionView;
import jp.co.dalvozo.mcbook.sheet.SeparationImageView;
import jp.co.dalvozo.mcbook.sheet.SheetImage;
import jp.co.dalvozo.mcbook.sheet.SheetParams;
import jp.co.dalvozo.mcbook.sheet.SheetUserDataOverlay;
import jp.co.dalvozo.mcbook.sheet.SheetView;
import jp.co.dalvozo.mcbook.widget.AudioBookMenuView;
import jp.co.dalvozo.mcbook.widget.AudioMenuView;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.FloatWindowView;
import jp.co.dalvozo.mcbook.widget.MenuView;
import jp.co.dalvozo.mcbook.widget.SearchView;
import jp.co.dalvozo.mcbook.widget.TableView;
import jp.co.dalvozo.mecl.Bookform;

public class MainActivity extends Activity implements SheetView.PageUpdatedListener, SheetView.PreDrawListener, MenuView.SliderEventListener {

    private AsyncTask<String, String, Integer> currentTask;

    long startTimeMillis;
    long elapsedMillis;

    int resultCode = 0;

    // 書籍パス
    String bookPath = null;

    // コンテンツID
    String contentId = null;

    // ブックデータ
    BookSession bookData = null;

    // 表表示用のドキュメント
    MeclDocumentManager loader2 = null;

    // ファイルアクセス用
    ContentSource bookController = null;

    // コンテンツアセットマネージャ
    AssetManager assetManager = null;

    // コンテンツインデックス
    int contentIndex = -1;

    // コンテンツURI
    Uri contentUri = null;

    // オプション
    MCBookViewerOptions viewerOptions = new MCBookViewerOptions();

    ContextThemeWrapper themeContext = null;
    ContextThemeWrapper dialogContext = null;

    // シートビュー
    SheetView sheetView = null;

    // シートコントローラ
    private SheetController searchController = null;

    // ユーザデータレイヤー
    SheetUserDataOverlay sheetMediaView = null;

    // 表ビュー
    TableView tableView = null;

    // メニュービュー
    MenuView menuView = null;

    // 音声メニュービュー
    AudioMenuView audioMenuView = null;

    // 音声ブックメニュービュー
    AudioBookMenuView audioBookMenuView = null;

    // 検索ビュー
    private SearchView searchView = null;

    // コンフィグビュー
    private ConfigView configView = null;

    // プレビュー画面
    private SeparationImageView separationImageView = null;

    ContentRange contentRange = null;

    /* フォントマネージャ */
    private FontManager fontDownloadHelper = null;

    // ブックマーク
    ArrayList<Bookmark> bookmarks = null;

    // ノート
    ArrayList<Note> memos = null;

    /* トースト */
    private Toast toast = null;

    boolean canceled = false;
    boolean preparing = false;

    // ハンドラ
    final Handler handler = new MainHandler(this);

    FloatWindowView floatWindowView = null;

    /**
     * Routes results to the activity only when the result object equals the tag given at
     * construction. A mismatch is reported to handleResult as -1.
     */
    final class TagResultListener implements ResultListener {
        private final Object expectedTag;

        public TagResultListener(Object tag) {
            expectedTag = tag;
        }

        @Override
        public final void onCodeResult(int code, Object result) {
            // Once the activity is finishing, late callbacks are dropped so they don't act on a
            // closing screen.
            if(MainActivity.this.isFinishing()) {
                return;
            }

            if(result.equals(expectedTag)) {
                MainActivity.navigateTo(MainActivity.this, code);
                return;
            }
            MainActivity.this.handleResult(-1);
        }

        @Override
    	public final void onDismiss2(Object result) {
            if(MainActivity.this.isFinishing()) {
                return;
            }

            if (result.equals(expectedTag)) {
                MainActivity.finishReading(MainActivity.this);
                return;
            }
            MainActivity.this.handleResult(-1);
    	}

        @Override
        public final void onIndexReady(int code, Object result) {
            if(MainActivity.this.isFinishing()) {
                return;
            }

            if(result.equals(expectedTag)) {
                MainActivity.this.handleResult(code);
                return;
            }
            MainActivity.this.handleResult(-1);
        }
    }

    private final ConfigValue<Integer> sheetDirectionSetting = new ConfigValue<Integer>() {
        @Override
        public Integer getValue() {
            // Reads bookData without a null check, so it must only be called once the book is
            // loaded. The setter is ignored while there is no sheet view.
            return bookData.sheet.charactorFeed;
        }

        @Override
        public void setValue(Integer value) {
            if (sheetView != null) {
                SheetParams params = bookData.sheet;
                params.setCharactorFeed(value);
                sheetView.updateParams(params);
            }
        }
    };

    private final ConfigValue<Integer> pageLayoutSetting = new ConfigValue<Integer>() {
        @Override
        public Integer getValue() {
            SheetParams params = bookData.sheet;
            // 4 stands for negative display, not a background. When nega is set it is reported in
            // place of the stored background.
            return params.nega ? 4 : params.background;
        }

        @Override
        public void setValue(Integer value) {
            if (sheetView != null) {
                SheetParams params = bookData.sheet;
                int background = params.background;
                boolean nega = false;

                // 4 はネガ表示を表す
                if (value == 4) {
                    nega = true;
                }
                else {
                    background = value;
                }

                params.nega = nega;
                params.background = background;

                sheetView.updateParams(params);
            }
        }
    };

    private final ConfigValue<Integer> pageNumberSetting = new ConfigValue<Integer>() {
        @Override
        public Integer getValue() {
            return bookData.sheet.pageEffect;
        }

        @Override
        public void setValue(Integer value) {
            if (sheetView != null) {
                SheetParams params = bookData.sheet;
                params.pageEffect = value;

                sheetView.updateParams(params);
            }
        }
    };

    private final ConfigValue<Integer> fontSizeSetting = new ConfigValue<Integer>() {
        @Override
        public Integer getValue() {
            // Falls back to 30 when no book is loaded; the setter is ignored in that case.
            return (bookData != null) ? bookData.bookmarks.background : 30;
        }

        @Override
        public void setValue(Integer value) {
            if (bookData != null) {
                bookData.bookmarks.setBackground(value.intValue());
            }
        }
    };

    private final ConfigValue<Integer> scrollOffsetSetting = new ConfigValue<Integer>() {
        @Override
        public Integer getValue() {
            return (bookData != null) ? bookData.viewState.displayBrightness : 0;
        }

        @Override
        public void setValue(Integer value) {
            if (bookData != null) {
                bookData.viewState.displayBrightness = value;
            }
        }
    };

    private final ConfigValue<Integer> extraValueController = new ConfigValue<Integer>() {
        @Override
        public Integer getValue() {
            if (bookData != null) {
                // Only textbooks carry a lesson value. Other book types read 0 and ignore writes.
                if (ContentInfo.BOOK_TYPE_TEXTBOOK == bookData.bookInfo.getBookType()) {
                    return bookData.viewState.lesson;
                }
            }
            return 0;
        }

        @Override
        public void setValue(Integer value) {
            if (bookData != null) {
                if (ContentInfo.BOOK_TYPE_TEXTBOOK == bookData.bookInfo.getBookType()) {
                    bookData.viewState.lesson = value;
                }
            }
        }    	
    };

    ResultListener resultListener = null;
    RequestListener requestListener = null;

    /**
     * These helpers set one field and return the value they stored, so they can be used inside an
     * expression.
     */
    static int setResultCodeTo109(MainActivity activity) {
        activity.resultCode = 109;
        return 109;
    }

    static boolean setCanceled(MainActivity activity) {
        activity.canceled = true;
        return true;
    }

    static AsyncTask clearCurrentTask(MainActivity activity) {
        activity.currentTask = null;
        return null;
    }

    static boolean clearPreparing(MainActivity activity) {
        activity.preparing = false;
        return false;
    }

    // 1件のユーザデータからコンテナを作る
    static MCBookUserdataContainer createUserdataContainer(MainActivity activity, Object data) {
        String applicationVersion = VersionUtils.getApplicationVersion(activity);
        String viewerVersion = activity.getString(R.string.mor_viewer_version);
        String mccDataVersion = VersionUtils.getMccDataVersion(activity.bookData.document, activity.bookController.contentInfo);
        MCBookUserdataContainer container = new MCBookUserdataContainer();
        MCBookUserdata userdata;
        if (data instanceof Bookmark) {
            Bookmark bookmark = (Bookmark) data;
            container.bookmarks = new MCBookUserdata[1];
            container.bookmarks[0] = new MCBookUserdata(2);
            bookmark.writeTo(container.bookmarks[0]);
            container.bookmarks[0].applicationVersion = applicationVersion;
            container.bookmarks[0].viewerVersion = viewerVersion;
            userdata = container.bookmarks[0];
        } else if (data instanceof Marker) {
            Marker marker = (Marker) data;
            container.markers = new MCBookUserdata[1];
            container.markers[0] = new MCBookUserdata(4);
            marker.writeTo(container.markers[0]);
            container.markers[0].applicationVersion = applicationVersion;
            container.markers[0].viewerVersion = viewerVersion;
            userdata = container.markers[0];
        } else {
            if (!(data instanceof Note)) {
                return container;
            }
            Note note = (Note) data;
            container.memos = new MCBookUserdata[1];
            container.memos[0] = new MCBookUserdata(8);
            note.writeTo(container.memos[0]);
            container.memos[0].applicationVersion = applicationVersion;
            container.memos[0].viewerVersion = viewerVersion;
            userdata = container.memos[0];
        }
        userdata.mccDataVersion = mccDataVersion;
        return container;
    }

    /**
     * 指定位置を表示します。
     * @param pageIndex 表示位置
     * @param offset オフセット
     * @param note 付随情報
     */
    private void openLocation(int pageIndex, int offset, NoteEntry note) {
        // Does nothing until a sheet controller exists. Menus, expanded audio menus and the float
        // window are closed first so they do not cover the page being opened.
        if(searchController == null)
            return;
        
        closeMenu(true);

        if(audioMenuView != null) {
            if(audioMenuView.isShown() && audioMenuView.isExpanded()) {
                audioMenuView.collapse();
            }
        }
        if(audioBookMenuView != null) {
            if(audioBookMenuView.isShown() && audioBookMenuView.isExpanded()) {
                audioBookMenuView.hideMenu();
            }
        }
        hideFloatWindow();

        searchController.moveTo(pageIndex, offset, note);
    }

    private void applyUserdata(int type, MCBookUserdataContainer container) {
        // Without a content URI nothing is broadcast.
        if(contentUri == null) {
            return;
        }

        Intent intent = new Intent("jp.co.dalvozo.mcbook.intent.action.USERDATA_CHANGED_FROM_VIEWER");
        // Limits delivery of the broadcast to receivers in this package.
        intent.setPackage(getPackageName());
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_URI", contentUri.toString());
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID", viewerOptions.contentId);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.USERDATA_ACTION", type);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.USERDATA_CONTAINER", container);
        sendBroadcast(intent);
    }

    /**
     * Accepts null and views that are not attached.
     */
    private static void dismissOverlay(View v) {
        if(v != null) {
            ViewParent parent = v.getParent();
            if(parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(v);
            }
        }
    }

    private void showMessage(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Any failure to start the viewer, such as no app handling the URL, becomes a short "not
        // supported" toast.
        try {
            startActivity(intent);
        } catch(Exception e) {
            showAlertWithId(getString(R.string.mor_error_not_supported), null);
        }
    }

    private void showMessageWithCode(String text, int messageCode) {
        if(this.searchView == null) {
            return;
        }

        closeMenu(false);

        this.searchView.startSearch(text, messageCode);
        SearchView searchView = this.searchView;

        // The fade-in and onShown run only when the view becomes visible. Repeated searches just
        // refresh the result list.
        if(searchView.getVisibility() != View.VISIBLE) {
            searchView.setVisibility(View.VISIBLE);

            AlphaAnimation anime = new AlphaAnimation(0.0f, 1.0f);
            anime.setDuration(400);
            searchView.startAnimation(anime);
            if(searchView.searchListener != null) {
                searchView.searchListener.onShown();
            }
        }

        searchView.showResultList(true);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setMessage(message);
        // The dialog can be closed only with its buttons. The negative button only cancels it.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.yes, listener);
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showAlertWithId(String message, Integer gravity) {
        // Cancels the previous toast so that new messages replace it instead of queueing behind
        // it.
        if(this.toast != null)
            this.toast.cancel();

        this.toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);

        if(gravity != null) {
            this.toast.setGravity(gravity, 0, 0);
        }

        this.toast.show();
    }

    // 結果コードを設定し、エラーであれば警告を表示する
    static void applyResultCode(MainActivity activity, int code) {
        activity.resultCode = code;
        // The result is set before any alert, so it stands even if the user never confirms.
        activity.setResult(code);
        int messageId;
        switch (code) {
            case 101:
                messageId = R.string.mor_alert_invalid_param;
                break;
            case 102:
            case 103:
            case 106:
                messageId = R.string.mor_alert_invalid_content;
                break;
            case 104:
                messageId = R.string.mor_alert_no_storage;
                break;
            case 107:
                messageId = R.string.mor_alert_storage_permission_denied;
                break;
            default:
                activity.continueLaunch();
                return;
        }
        String message = activity.getResources().getString(messageId);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                activity.finish();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.dialogContext);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.mor_button_ok, listener);
        builder.create().show();
    }

    static void showTableWindow(MainActivity activity, int start, int end, int position, int[] bookformData) {
        activity.closePopups();
        // The window is built only when none exists, so a second call while a table is open has no
        // effect beyond closing popups.
        if (activity.floatWindowView == null) {
            activity.hideControls();
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            // The window is a square of 90% of the shorter screen side. For example, 1080x1920
            // gives 972x972.
            int size = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 9 / 10;
            activity.floatWindowView = new FloatWindowView(activity.themeContext);
            activity.floatWindowView.setVisibility(View.INVISIBLE);
            activity.floatWindowView.setFloatWindowEventListener(new FloatWindowView.FloatWindowEventListener() {
                @Override
                public void onClose() {
                    activity.hideFloatWindow();
                }
            });
            activity.floatWindowView.setSize(size, size);
            ((FrameLayout) activity.findViewById(R.id.mor_main_float_window_layer))
                    .addView(activity.floatWindowView, new RelativeLayout.LayoutParams(-1, -1));
            activity.floatWindowView.setTitle(activity.getResources().getString(R.string.mor_table_title));
            activity.tableView = new TableView(activity);
            activity.tableView.setSheetDrawCallback(activity.sheetDrawCallback);
            activity.tableView.setSheetEventListener(activity.sheetEventListener);
            activity.tableView.setAnchorEventListener(activity.anchorEventListener);
            activity.tableView.setPanelController(activity.panelController);
            FrameLayout contentLayout = activity.floatWindowView.getContentLayout();
            if (contentLayout != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                contentLayout.addView(activity.tableView, params);
                SelectionView selectionView = new SelectionView(activity);
                selectionView.setSheetViewCallback(activity.tableView);
                selectionView.setSelectionCallback(activity.tableView);
                contentLayout.addView(selectionView, new FrameLayout.LayoutParams(-1, -1));
                activity.tableView.setSheetSelection(selectionView);
            }
            SheetParams sheetParams = activity.bookData.sheet;
            activity.floatWindowView.setNega(sheetParams.nega);
            activity.tableView.setNega(sheetParams.nega);
            // Opening the document and parsing the table run off the UI thread, so the window
            // appears first and fills in later.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadTable(activity, start, end, position, bookformData, size);
                }
            }).start();
        }
    }

    // 表示用のドキュメントを開き、表の内容を読み込む
    static void loadTable(MainActivity activity, int start, int end, int position, int[] bookformData, int size) {
        if (activity.tableView != null) {
            // Runs on the worker thread started by showTableWindow. It does nothing if the table
            // view has not been created.
            int dpi = DeviceInfo.getDensityDpi(activity);
            MeclDocumentManager document = new MeclDocumentManager();
            // Only a result of 0 counts as opened. On any other result loader2, the overlay and
            // the table view are left untouched, and the window stays empty.
            if (document.open(activity.bookPath, activity.assetManager, size, size, dpi, activity.viewerOptions.shopId) == 0) {
                activity.loader2 = document;
                Bookform bookform = new Bookform(bookformData);
                String contentSubstring = activity.bookData.document.mecl.getContentSubstring(start, end);
                // The substring is cut at the end of the table, so the closing tag is added back.
                // A null substring gives an empty source rather than a failure.
                String tableSource = contentSubstring != null ? contentSubstring + "</TABLE>" : "";
                String contentDir = document.getMecl().getContentDir(activity.contentIndex);
                activity.tableView.setMeCLWrapper(activity.loader2);
                ContentRange range = activity.contentRange;
                // Example: start 100 with a range offset of 50 gives 148; without a range it gives
                // 98. The same offset goes to the overlay and to the table source, so user data
                // lines up with the table text.
                int tableOffset = (range != null ? start + range.offset : start) - 2;
                activity.sheetMediaView = new SheetUserDataOverlay(activity, activity.loader2, tableOffset);
                activity.sheetMediaView.overlayListener = activity.userDataOverlayListener;
                activity.sheetMediaView.userDataController = activity.userDataController;
                activity.tableView.setSheetUserData(activity.sheetMediaView);
                activity.tableView.setTableSource(contentDir, tableSource, tableOffset, position, bookform, activity.bookData.sheet, dpi);
            }
        }
    }

    static void jumpTo(MainActivity activity, int pageIndex, NoteEntry note) {
        activity.openLocation(pageIndex, -1, note);
    }

    static void confirmOpenUrl(MainActivity activity, String url) {
        activity.showConfirmDialog(activity.getString(R.string.mor_alert_connect_to_site, url), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                activity.showMessage(url);
            }
        });
    }

    /**
     * The font list is refreshed even when there is no font manager.
     */
    static void startFontDownload(MainActivity activity, FontManager.FontEntry font) {
        FontManager fontManager = activity.fontDownloadHelper;
        if (fontManager != null) {
            fontManager.download(font);
        }
        activity.refreshFontList();
        if (font != null) {
            // Reports 0% as download progress, which also resets the font's lastError to 0.
            activity.applyFontSetting(font, false, 0);
        }
    }

    /**
     * Only one image view can be open; it clears itself when it finishes.
     */
    static void showSeparationImage(MainActivity activity, SheetImage[] images, int viewMode, Rect rect) {
        if (activity.separationImageView == null) {
            activity.separationImageView = new SeparationImageView(activity);
            activity.separationImageView.setOnFinishListener(new SeparationImageView.OnFinishListener() {
                @Override
                public void onFinish() {
                    dismissOverlay(activity.separationImageView);
                    activity.separationImageView = null;
                }
            });
            activity.separationImageView.setSheetDrawCallback(activity.sheetDrawCallback);
            ((ViewGroup) activity.findViewById(R.id.mor_popup_layout)).addView(activity.separationImageView);
            activity.separationImageView.setViewMode(viewMode);
            MeclDocumentManager document = activity.bookData.document;
            activity.separationImageView.setMihiraki(document.isMihiraki());
            activity.separationImageView.setImageSource(images);
            if (rect != null) {
                activity.separationImageView.setDefaultRect(rect);
            }
            // -16777216 is opaque black and -1 is opaque white in ARGB.
            int black = -16777216;
            int animationId;
            // Mode 0 always uses a black background with a zoom-in. Other modes follow the page
            // direction and use white unless night mode is on.
            if (viewMode == 0) {
                activity.separationImageView.setDirection(0);
                activity.separationImageView.setBackgroundColor(-16777216);
                animationId = R.anim.mor_zoom_image_enter;
            } else {
                activity.separationImageView.setDirection(activity.pageDirectionSetting.getValue().intValue());
                activity.separationImageView.setBackgroundColor(!activity.nightModeSetting.getValue().booleanValue() ? -1 : black);
                animationId = R.anim.mor_fade_in;
            }
            Animation animation = AnimationUtils.loadAnimation(activity, animationId);
            activity.separationImageView.startAnimation(animation);
            activity.separationImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * font must be non-null. percentage means unzip progress while unzipping and download progress
     * otherwise.
     */
    private void applyFontSetting(FontManager.FontEntry font, boolean unzipping, int percentage) {

        if(this.configView != null) {
            ConfigView.FontItemHolder holder = this.configView.fontItemViews.get(font.id);

            if(holder != null) {
                TextView textStatus = (TextView) holder.view.findViewById(R.id.mor_font_item_status);
                Resources res = this.configView.getResources();

                // Unzipping shows an indeterminate bar and disables cancel.
                if(unzipping) {
                    textStatus.setText(res.getString(R.string.mor_config_font_download_unzip_percentage_format, percentage));
                    ((ProgressBar) holder.view.findViewById(R.id.mor_font_item_progress)).setIndeterminate(true);
                    holder.view.findViewById(R.id.mor_font_item_cancel).setEnabled(false);

                } else {
                    textStatus.setText(res.getString(R.string.mor_config_font_download_download_percentage_format, percentage));

                    ((ProgressBar) holder.view.findViewById(R.id.mor_font_item_progress)).setIndeterminate(false);
                    ((ProgressBar) holder.view.findViewById(R.id.mor_font_item_progress)).setProgress(percentage);
                    holder.view.findViewById(R.id.mor_font_item_cancel).setEnabled(true);
                }
            }
        }

        // Progress is stored in lastError only for download updates, and only those reach the menu
        // view.
        if(!unzipping) {
            font.lastError = percentage;
        }

        // Set font download status to menu view
        if(!unzipping && this.menuView != null) {
            String fontName = font.name;

            MenuView menu = this.menuView;
            menu.defaultLayoutWrapper.findViewById(R.id.mor_menu_download_font_layout).setVisibility(View.VISIBLE);
            String fontStatus = menu.getResources().getString(R.string.mor_menu_download_font_format, fontName, percentage);
            TextView textView = (TextView) menu.defaultLayoutWrapper.findViewById(R.id.mor_menu_download_font_text);
            textView.setText(fontStatus);
        }
    }

    private void prepareBook(boolean showLoading, final CacheFiles.OnPreparedListener listener) {
        final long startTime = System.currentTimeMillis();

        // Clears currentTask before forwarding, so the stored task is released once preparation
        // ends.
        CacheFiles.OnPreparedListener tempListener = new CacheFiles.OnPreparedListener() {
        	@Override
			public void onPrepared(int status) {
        		MainActivity.clearCurrentTask(MainActivity.this);
        		if(listener != null) {
        			listener.onPrepared(status);
        		}
			}
        };

        // A seekable source shown with loading needs no copy. Completion is posted to the handler,
        // so the caller always gets it after this method returns, and only when a listener was
        // given.
        if(bookController.isSeekable() == true) {
            if(showLoading == true) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            tempListener.onPrepared(0);
                        }
                    }
                });
                return;
            }
            // A seekable source without loading is copied from the assets into the content's temp
            // directory.
            File tempDir = CacheFiles.getTempDir(this, contentId);
            currentTask = new AssetCopyTask(assetManager, bookPath, tempDir, tempListener);
            currentTask.execute("");
            return;
        }
        File cacheDir = CacheFiles.getCacheDirFor(this, contentId);
        CacheFiles.getTempDir(this, contentId);
        AsyncTask<String, String, Integer> task;
        // Non-seekable content is unpacked into the cache directory. Mode 0 is used when loading
        // is shown, 2 otherwise.
        task = new BookUnpackTask(this, bookController, contentUri, cacheDir, viewerOptions,
                showLoading ? 0 : 2,
                tempListener);
        currentTask = task;
        task.execute("");
    }

    static void refreshSheet(MainActivity activity) {
        // Pages are invalidated before the controller refresh, so the refresh does not reuse stale
        // pages.
        activity.sheetView.invalidatePages();
        SheetController controller = activity.searchController;
        if (controller != null) {
            controller.refresh();
        }
    }
}

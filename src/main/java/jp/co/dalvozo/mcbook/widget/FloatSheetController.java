/*
 * Shows one note range of a document in a square floating window over the host view. Each time the
 * window is created it builds a fresh document manager, sheet view and user-data overlay, and it
 * drops all of them when the window finishes hiding. show() reuses a visible window whose section
 * range already matches. Otherwise it parks its arguments in the pending fields and hides the
 * window, and the hide-end callback tears everything down and calls show() again to rebuild. The
 * host is attached as controller after the first page update and detached when hiding starts;
 * page-turn, refresh and selection calls do nothing while no sheet exists.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.dalvozo.mcbook.MeclDocumentManager;
import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.interfaces.SelectionController;
import jp.co.dalvozo.mcbook.interfaces.SheetController;
import jp.co.dalvozo.mcbook.config.ConfigValue;
import jp.co.dalvozo.mcbook.data.NoteTable;
import jp.co.dalvozo.mcbook.sheet.SheetParams;
import jp.co.dalvozo.mcbook.sheet.SheetUserDataOverlay;
import jp.co.dalvozo.mcbook.sheet.SheetView;

/**
 * インラインウィンドウのシートビュー
 */
public final class FloatSheetController implements SheetController {

    private final Context context;

    final SheetController.SheetFactory host;
    /**
     * Document manager for the current window; it is released and cleared in onHideEnd.
     */
    MeclDocumentManager wrapper = null;
    SheetView sheetView = null;
    SheetUserDataOverlay sheetData = null;
    /**
     * Character size (ten times the scale value) last set through the value controller, or null
     * until the user changes it; it outlives the window, so the next sheet starts at this size.
     */
    Integer savedScale = null;

    FloatWindowView floatWindow = null;

    /**
     * Arguments of a show() call deferred until the current window finishes hiding; -1 and null
     * mean nothing is pending, and show() clears them on entry so a replay does not repeat itself.
     */
    int pendingStart = -1;
    int pendingEnd = -1;
    NoteTable.NoteEntry pendingRange = null;
    /**
     * Last value from setSearching, also applied to the selection controller of every newly
     * created sheet.
     */
    boolean searching = false;


    public FloatSheetController(Context context, SheetController.SheetFactory host) {
        this.context = context;
        this.host = host;
    }

    /**
     * Releases the current document manager but keeps the reference and leaves the window as it
     * is.
     */
    @Override
    public final void releaseDocument() {
        MeclDocumentManager wrapper = this.wrapper;
        if (wrapper != null) {
            wrapper.release();
        }
    }

    /**
     * range must be non-null, and start and end are absolute text positions; an end below zero
     * means jump to start without selecting a range.
     */
    @Override
    public final void show(final int start, final int end, final NoteTable.NoteEntry range) {
        // 表示対象の範囲指定に失敗したら後で再実行できるようにフィールドにしておく
        pendingStart = -1;
        pendingEnd = -1;
        pendingRange = null;

        if (floatWindow != null) {
            final SheetView sheetView = this.sheetView;
            // A rebuild is needed when no sheet exists, the window is not visible, or the
            // requested section differs; sheet bounds are stored as the entry's pointers minus
            // two, so both sides are compared in that form.
            if (sheetView == null || floatWindow.getVisibility() != View.VISIBLE ||
                    range.startPointer - 2 != sheetView.getSectionRangeStart() ||
                    range.endPointer - 2 != sheetView.getSectionRangeEnd()) {
                // シートの表示範囲を指定する前にfloatWindowに何か表示見されている場合は
                // 一度非表示にしてから必要な処理を終えてから表示する。
                // （表示範囲を変更しているのにシートのコンテンツが前のまま表示されてしまうのを避ける）
                pendingStart = start;
                pendingEnd = end;
                pendingRange = range;
                // dismiss() starts hiding the window. onHideEnd clears floatWindow and calls this
                // method again, so the replay takes the creation branch.
                dismiss();
                return;
            }
            // データの作り直しは不要。

        } else {
            // 新しくフロートシートを表示
            // サイズ決め
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // The square side is 90% of the shorter screen side, multiplied before dividing to
            // keep integer precision, e.g. 1080x1920 gives 1080*9/10 = 972 pixels.
            final int size = Math.min(metrics.widthPixels, metrics.heightPixels) * 9/10;

            // 下地
            floatWindow = new FloatWindowView(host.getThemedContext());
            // Kept invisible until floatWindow.show() is called at the end of this method.
            floatWindow.setVisibility(View.INVISIBLE);

            // ウィンドウイベントリスナの設定
            floatWindow.setFloatWindowEventListener(new FloatWindowView.FloatWindowListener() {
                @Override
                public void onHideStart() {
                    // 非表示開始
                    host.detachController();
                    if (sheetView != null) {
                        sheetView.layoutSheetItems();
                    }
                }
                @Override
                public void onHideEnd() {
                    // 非表示完了
                    if (sheetView != null) {
                        sheetView.layoutSheetItems();
                    }
                    ((FrameLayout)host.getHostView().findViewById(R.id.mor_main_float_window_layer)).removeView(floatWindow);
                    floatWindow = null;
                    if (sheetView != null) {
                        sheetView = null;
                    }
                    sheetData = null;
                    if (wrapper != null) {
                        wrapper.release();
                        wrapper = null;
                    }

                    // floatWindow is null by now, so the replayed call takes the creation branch
                    // with the parked arguments.
                    if (pendingStart >= 0 && pendingRange != null) {
                        // 表示対象の変更が必要な場合には、改めて実行する
                        FloatSheetController.this.show(pendingStart, pendingEnd, pendingRange);
                    }
                }
            });
            floatWindow.setSize(size, size);
            ((FrameLayout)host.getHostView().findViewById(R.id.mor_main_float_window_layer)).addView(floatWindow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // タイトル
            floatWindow.setTitle(TextUtils.isEmpty(range.title) ? context.getString(R.string.mor_note_title) : range.title);

            // wrapper
            wrapper = host.createDocumentManager(size, size, range);

            // SheetView
            sheetView = host.getSheetViewFromHost();
            // Applies the last search state, so a sheet created after setSearching still reflects
            // it.
            SelectionController selectionController = sheetView.getSheetSelection();
            if (selectionController != null) {
                selectionController.setSearching(searching);
            }
            sheetView.setValueControllers(new ConfigValue() {
                @Override
                public Object getValue() {
                    // Exposes the size in tens: charactorSize 30 reads as 3, and 5 is returned
                    // when no sheet exists.
                    return sheetView == null ? 5 : (sheetView.getParams().charactorSize / 10);
                }
                @Override
                public void setValue(Object value) {
                    // value must be an Integer; setting 3 gives character size 30, and that size
                    // is also kept in savedScale for later windows.
                    Integer size = (Integer) value;
                    if (sheetView != null) {
                        SheetParams s = sheetView.getParams();
                        s.setCharactorSize(size*10);
                        sheetView.updateParams(s);
                    }
                    savedScale = size*10;
                }
            });
            FrameLayout layout = floatWindow.getContentLayout();
            if (layout != null) {
                FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                layout.addView(sheetView, lParams);
            }
            sheetView.addPageIndicator();
            sheetView.setPopup(true);
            // Hidden until the first page update makes it visible, so empty or stale content is
            // not shown.
            sheetView.setVisibility(View.INVISIBLE);
            sheetView.setOnPageUpdatedListener(new SheetView.PageUpdatedListener() {
                @Override
                public void onPageUpdated(SheetView s, int pageNo, int totalPages, int overlayPages) {
                    if (s.getVisibility() != View.VISIBLE) {
                        s.setVisibility(View.VISIBLE);
                        // Runs only on the first update after creation; later updates find the
                        // sheet visible and do nothing.
                        host.attachController(FloatSheetController.this);
                    }
                }
            });
            // The same minus-two form is compared in the reuse check and subtracted when jumping
            // below.
            sheetView.setSectionRange(range.startPointer - 2, range.endPointer - 2);
            sheetView.setMeCLWrapper(wrapper);
            // Overlay for the same manager and range as the sheet.
            sheetData = host.createOverlay(wrapper, range);
            sheetView.setSheetUserData(sheetData);
            sheetView.sendUpdateMessage();

            // シートの初期設定
            SheetParams sheetParams = new SheetParams();
            // Starts from a fresh parameter set and copies only the host's character size.
            sheetParams.setCharactorSize(host.getSheetParams().charactorSize);
            // A saved user size overrides the host's default.
            if (savedScale != null) {
                sheetParams.setCharactorSize(savedScale);
            }
            // Page effect off and the mihiraki flag disabled, set on both the params and the
            // document manager.
            sheetParams.pageEffect = 0;
            sheetParams.disableMihiraki = 1;
            wrapper.setMihirakiDisabled(1);
            floatWindow.setNega(sheetParams.nega);
            sheetView.setSheetParams(sheetParams, true);
        }

        if (sheetView != null) {
            // 表示範囲を更新
            final int startOfSection = range.startPointer - 2;
            if (end >= 0) {
                // 範囲指定あり
                sheetView.jumpToTextRange(start - startOfSection, end - startOfSection);
            } else {
                // 表示のみ
                sheetView.jumpToTextPosition(start - startOfSection, true);
            }
        }
        // Runs in both branches; in the reuse branch the window is already visible.
        floatWindow.show();
    }

    @Override
    public final void setSearching(boolean isSearching) {
        searching = isSearching;
        if (sheetView != null) {
            SelectionController selectionController = sheetView.getSheetSelection();
            if (selectionController != null) {
                selectionController.setSearching(searching);
            }
        }
    }

    @Override
    public final void dismiss() {
        // Nothing to hide when no window exists; otherwise cleanup happens later, in onHideEnd.
        if (floatWindow == null) {
            return;
        }
        floatWindow.hide();
    }

    @Override
    public final void turnToPreviousPage() {
        if (sheetView != null) {
            sheetView.turnToPreviousPage();
        }
    }

    @Override
    public final boolean isWindowShown() {
        // False when no window exists; otherwise the view's isShown, which also requires its
        // ancestors to be visible.
        return floatWindow != null ? floatWindow.isShown() : false;
    }

    @Override
    public final void turnToNextPage() {
        if (sheetView != null) {
            sheetView.turnToNextPage();
        }
    }

    @Override
    public final void refreshSheet() {
        if (sheetView != null) {
            sheetView.refreshSheet();
        }
    }

    @Override
    public final void clearSheetSelection() {
        if (sheetView != null) {
            sheetView.clearSelection();
        }
    }

    @Override
    public final SheetView getSheetView() {
        return sheetView;
    }
}

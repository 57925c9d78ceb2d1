package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.dalvozo.mcbook.interfaces.SheetController;
import jp.co.dalvozo.mcbook.interfaces.SheetTouchHandler;
import jp.co.dalvozo.mcbook.data.NoteTable.NoteEntry;
import jp.co.dalvozo.mcbook.sheet.FastForwardView;
import jp.co.dalvozo.mcbook.sheet.PinchFontSizeView;
import jp.co.dalvozo.mcbook.sheet.SelectionView;
import jp.co.dalvozo.mcbook.sheet.SheetHitRegionResolver;
import jp.co.dalvozo.mcbook.sheet.SheetParams;
import jp.co.dalvozo.mcbook.sheet.SheetTapAreaRatioView;
import jp.co.dalvozo.mcbook.sheet.SheetUserDataOverlay;
import jp.co.dalvozo.mcbook.sheet.SheetView;

/**
 * Builds a sheet view and its overlays, and opens the document for one content range.
 */
final class MainActivity$3 implements SheetController.SheetFactory
{
	final MainActivity activity;

	MainActivity$3(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public SheetView getSheetViewFromHost()
	{
		SheetView sheetView = new SheetView(activity.themeContext);

		// 各種コールバック
		sheetView.setContentTableCallback(activity.contentCallback);
		sheetView.setSheetEventListener(activity.sheetListener);
		sheetView.setAnchorEventListener(activity.anchorListener);
		sheetView.setPanelController(activity.menuListener);

		// タップエリア設定
		SheetTouchHandler tapArea;
		// Only the ratio tap area is a child view; the hit-region resolver is never added to the
		// hierarchy.
		if(activity.viewerOptions.useLeftCenterRightTapArea)
		{
			tapArea = new SheetTapAreaRatioView(activity, activity.bookData.viewSettings);
			sheetView.addView((SheetTapAreaRatioView)tapArea);
		}
		else
			tapArea = new SheetHitRegionResolver(activity.bookData.viewSettings);
		sheetView.setSheetTapArea(tapArea);

		// The selection layer fills the sheet and uses the sheet view as both its view and
		// selection callback.
		SelectionView selection = new SelectionView(activity);
		selection.setSheetViewCallback(sheetView);
		selection.setSelectionCallback(sheetView);
		selection.setSheetDrawCallback(activity.sheetDrawCallback);
		sheetView.addView(selection, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		sheetView.setSheetSelection(selection);

		// ピンチインアウト
		PinchFontSizeView pinchFontSizeView = new PinchFontSizeView(activity.themeContext);
		pinchFontSizeView.setPinchFontSizeCallback(sheetView);
		// The pinch font size view spans the full width but only its own height, pinned to the
		// top.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.TOP;
		sheetView.addView(pinchFontSizeView, lp);
		sheetView.setSheetPinchFontSize(pinchFontSizeView);

		// 早送り
		FastForwardView fast = new FastForwardView(activity.themeContext);
		fast.setSheetViewCallback(sheetView);
		fast.setFastForwardCallback(sheetView);
		fast.setContentTableCallback(activity.contentCallback);
		// The fast-forward view fills the sheet and is shown as a popup.
		fast.setPopup(true);
		sheetView.addView(fast, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		sheetView.setSheetFastForward(fast);
		
		// その他初期設定
		sheetView.setAudioMedia(activity.audioMedia);
		sheetView.setVideoMedia(activity.annotationStore);
		// The video parent is looked up inside the root layout, so this needs the activity's
		// layout already set.
		sheetView.setVideoParentView(activity.findViewById(R.id.mor_root_layout).findViewById(R.id.mor_float_video_layout));
		sheetView.setSheetDrawCallback(activity.sheetDrawCallback);
		sheetView.setSubContentIndex(activity.contentIndex);

		return sheetView;
	}

	@Override
	public SheetUserDataOverlay createSheetPainter(MeclDocumentManager documentManager, NoteEntry content)
	{
		// The overlay starts two before the entry's start pointer, e.g. start pointer 10 gives 8.
		SheetUserDataOverlay painter = new SheetUserDataOverlay(activity, documentManager, content.startPointer - 2);
		painter.listener = activity.sheetListener2;
		painter.userData = activity.userdataListener;
		return painter;
	}

	/**
	 * Returns null if open, initialize or setDataSource fails; each step runs only if the previous
	 * one returned 0.
	 */
	@Override
	public MeclDocumentManager openContent(int pageWidth, int pageHeight, NoteEntry content)
	{
		MeclDocumentManager documentManager = new MeclDocumentManager();
		int rc = documentManager.open(activity.bookPath, activity.assetManager, pageWidth, pageHeight, BookUtils.getScreenDpi((Context)activity), activity.viewerOptions.shopId);
		if(rc != 0)
			return null;
		rc = documentManager.initialize();
		if(rc != 0)
			return null;
		// The data source is limited to this entry's start and end pointers within the content
		// directory of the current content index.
		rc = documentManager.setDataSource(documentManager.getViewerInfo().getContentDir(activity.contentIndex), content.startPointer, content.endPointer);
		if(rc != 0)
			return null;

		return documentManager;
	}
	@Override
	public View getHostView()
	{
		return activity.findViewById(R.id.mor_root_layout);
	}

	@Override
	public ContextThemeWrapper getThemedContext()
	{
		return activity.themeContext;
	}

	@Override
	public SheetParams getSheetRenderer()
	{
		return activity.bookData.sheetParams;
	}

	/**
	 * Detaching closes the floating menus and popups.
	 */
	@Override
	public void detachController()
	{
		activity.closeFloatingMenus();
		activity.dismissPopups();
	}
	
	@Override
	public void onSheetReady(SheetController sheet)
	{
		// No gesture guide is shown when the callback is unset.
		if(activity.gestureGuideCallback != null)
			activity.gestureGuideCallback.showGestureGuide(sheet.getSheetView(), true);
	}
}

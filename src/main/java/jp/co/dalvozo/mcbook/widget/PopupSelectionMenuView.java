/*
 * Popup for a text or image selection that shows a grid of action buttons. Each button reports the
 * page and position set through setSelectionInfo to a PopupSelectionMenuEventListener. Tapping the
 * marker button applies the saved marker color at once. Dragging or long-pressing it opens the
 * linked PopupMarkerMenuView in edit mode below the button and tracks the color under the finger.
 * On release it reports that color, stores it in the shared ViewSettings and closes the marker
 * menu. A small dot in the marker button's wrapper previews the current color, and layoutMenuItems
 * chooses and arranges the buttons for each kind of selection.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.preferences.Highlight;
import jp.co.dalvozo.mcbook.preferences.ViewSettings;

public class PopupSelectionMenuView extends PopupMenuView implements View.OnClickListener {

	public PopupSelectionMenuView(Context context) {
		this(context, null);
	}

	public PopupSelectionMenuView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PopupSelectionMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		inflate(context, R.layout.mor_select_menu, this);

		// All buttons share onClick, which dispatches on the view id.
		findViewById(R.id.mor_select_menu_bookmark).setOnClickListener(this);
		findViewById(R.id.mor_select_menu_marker).setOnClickListener(this);
		findViewById(R.id.mor_select_menu_memo).setOnClickListener(this);
		findViewById(R.id.mor_select_menu_honbun).setOnClickListener(this);
		findViewById(R.id.mor_select_menu_web).setOnClickListener(this);
		findViewById(R.id.mor_select_menu_audiobook).setOnClickListener(this);
		findViewById(R.id.mor_select_menu_audiobook_here).setOnClickListener(this);
		findViewById(R.id.mor_select_menu_share).setOnClickListener(this);

		// The marker button also gets a touch listener for drag-to-pick; it returns false on most
		// events, so ordinary taps still reach onClick.
		findViewById(R.id.mor_select_menu_marker).setOnTouchListener(new MarkerTouchHandler());

		// The preview dot is created in code and added to the marker wrapper with its own fixed
		// size.
		markerPreview = new MarkerPreviewView(context);
		((ViewGroup)findViewById(R.id.mor_select_menu_marker_wrapper)).addView(markerPreview, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public final void layoutMenuItems(boolean imageSelected, boolean hasAudiobook, boolean readAloudEnabled, boolean shareEnabled) {
		// Every item layout is hidden first so only those listed below show; items shown by an
		// earlier call don't linger.
		for (int i = 0; i < menuLayoutIds.length; i++) {
			findViewById(menuLayoutIds[i]).setVisibility(View.GONE);
		}

		ArrayList<Integer> layoutIds = new ArrayList<Integer>();
		// An image selection offers only bookmark and memo.
		if (imageSelected) {
			layoutIds.add(R.id.mor_select_menu_bookmark_layout);
			layoutIds.add(R.id.mor_select_menu_memo_layout);
		} else {
			layoutIds.add(R.id.mor_select_menu_bookmark_layout);
			layoutIds.add(R.id.mor_select_menu_marker_layout);
			layoutIds.add(R.id.mor_select_menu_memo_layout);
			layoutIds.add(R.id.mor_select_menu_honbun_layout);
			layoutIds.add(R.id.mor_select_menu_web_layout);
			if (hasAudiobook) {
				layoutIds.add(R.id.mor_select_menu_audiobook_layout);
				layoutIds.add(R.id.mor_select_menu_audiobook_here_layout);
			}
			if (shareEnabled) {
				layoutIds.add(R.id.mor_select_menu_share_layout);
			}
		}

		// Every cell gets this same fixed width.
		int width = getResources().getDimensionPixelSize(R.dimen.mor_selectmenu_layout_width);
		int count = layoutIds.size();
		for (int i = 0; i < count; i++) {
			View view = findViewById(layoutIds.get(i));
			view.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Three cells per row: column is i % 3, row is i / 3. E.g. i = 4 sits right of item 3
			// and aligns with its top, while i = 3 starts a new row at the left below item 0.
			// Rules name the ids of earlier list entries, so the order of layoutIds is the
			// on-screen order.
			if (i % 3 == 0) {
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				params.addRule(RelativeLayout.RIGHT_OF, layoutIds.get(i - 1));
			}

			if (i / 3 == 0) {
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				if (i % 3 == 0) {
					params.addRule(RelativeLayout.BELOW, layoutIds.get(i - 3));
				} else {
					params.addRule(RelativeLayout.ALIGN_TOP, layoutIds.get(i - 1));
				}
			}

			view.setLayoutParams(params);
		}

		ImageButton audiobookHere = (ImageButton)findViewById(R.id.mor_select_menu_audiobook_here);
		// Audiobook buttons are shown whenever hasAudiobook is set but are enabled only with
		// readAloudEnabled; disabled ones are drawn at half alpha.
		if (readAloudEnabled) {
			audiobookHere.setEnabled(true);
			CompatUtils.setImageAlphaCompat(audiobookHere, 0xFF);
		} else {
			audiobookHere.setEnabled(false);
			CompatUtils.setImageAlphaCompat(audiobookHere, 0x80);
		}

		ImageButton audiobook = (ImageButton)findViewById(R.id.mor_select_menu_audiobook);
		if (readAloudEnabled) {
			audiobook.setEnabled(true);
			CompatUtils.setImageAlphaCompat(audiobook, 0xFF);
		} else {
			audiobook.setEnabled(false);
			CompatUtils.setImageAlphaCompat(audiobook, 0x80);
		}
		findViewById(R.id.mor_select_menu_audiobook_here_layout);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.mor_select_menu_bookmark) {
			if (listener != null) {
				listener.onBookmark(selectedPage);
			}
		} else if (id == R.id.mor_select_menu_marker) {
			// A tap does nothing unless a marker menu has been linked; it does not open that menu.
			// Without settings, the first entry of Highlight.markerColors is used.
			if (markerMenu != null && listener != null) {
				int markerColor = Highlight.markerColors[0];
				if (commonSetting != null) {
					markerColor = commonSetting.markerColor;
				}
				listener.onMarkerColorSelected(selectedPage, selectedPosition, markerColor);
			}
		} else if (id == R.id.mor_select_menu_memo) {
			if (listener != null) {
				listener.onMemo(selectedPage, selectedPosition);
			}
		} else if (id == R.id.mor_select_menu_honbun) {
			if (listener != null) {
				listener.onBody(selectedPage, selectedPosition);
			}
		} else if (id == R.id.mor_select_menu_web) {
			if (listener != null) {
				listener.onWebSearch(selectedPage, selectedPosition);
			}
		} else if (id == R.id.mor_select_menu_audiobook) {
			// The last argument is the listener's whole flag: true for this button, false for the
			// "here" button.
			if (listener != null) {
				listener.onAudiobookPlay(selectedPage, selectedPosition, true);
			}
		} else if (id == R.id.mor_select_menu_audiobook_here) {
			if (listener != null) {
				listener.onAudiobookPlay(selectedPage, selectedPosition, false);
			}
		} else if (id == R.id.mor_select_menu_share) {
			if (listener != null) {
				listener.onShare(selectedPage, selectedPosition);
			}
		}
	}
	
	/**
	 * Also recolors the preview dot to the saved color; a null setting leaves the dot unchanged.
	 */
	public void setCommonSetting(ViewSettings settings) {
		commonSetting = settings;
		if (settings != null) {
			markerPreview.setMarkerColor(settings.markerColor);
		}
	}

	public void setPopupMarkerMenuView(PopupMarkerMenuView view) {
		markerMenu = view;
	}

	public void setPopupSelectionMenuEventListener(PopupSelectionMenuEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Both values are -1 until set and are passed unchanged to every listener call.
	 */
	public void setSelectionInfo(int page, int position) {
		selectedPage = page;
		selectedPosition = position;
	}

	private PopupSelectionMenuEventListener listener = null;
	private PopupMarkerMenuView markerMenu = null;

	private ViewSettings commonSetting = null;

	private int selectedPage = -1;
	private int selectedPosition = -1;

	private final MarkerPreviewView markerPreview;

	/**
	 * Every item layout layoutMenuItems can show, so it can hide them all first.
	 */
	private final int[] menuLayoutIds = { R.id.mor_select_menu_bookmark_layout, R.id.mor_select_menu_marker_layout, R.id.mor_select_menu_memo_layout, R.id.mor_select_menu_honbun_layout, R.id.mor_select_menu_web_layout, R.id.mor_select_menu_audiobook_layout, R.id.mor_select_menu_audiobook_here_layout, R.id.mor_select_menu_share_layout };

	public interface PopupSelectionMenuEventListener {
		void onBookmark(int page);
		void onMemo(int page, int position);
		void onBody(int page, int position);
		void onWebSearch(int page, int position);
		void onAudiobookPlay(int page, int position, boolean whole);
		boolean onMarkerColorSelected(int page, int position, int color);
		void onShare(int page, int position);
	}

	/**
	 * Fixed-size color dot: a 22 dp square with an 8 dp circle drawn 7 dp from its top-left
	 * corner. At density 2 that is a 44 px view with the circle spanning 14..30 px on each axis.
	 */
	static final class MarkerPreviewView extends View {

		public MarkerPreviewView(Context context) {
			super(context);

			float density = context.getResources().getDisplayMetrics().density;

			this.density = density;

			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
		}

		/**
		 * Redraws only on a real color change; postInvalidate lets this be called from outside the
		 * UI thread.
		 */
		public final void setMarkerColor(int color) {
			if (color != paint.getColor()) {
				paint.setColor(color);
				postInvalidate();
			}
		}

		@Override
		protected final void onDraw(Canvas canvas) {
			int offset = Math.round(density * 7);
			int radius = Math.round(density * 8);

			int x = offset;
			int y = offset;

			bounds.set(x, y, x + radius, y + radius);
			canvas.drawOval(bounds, paint);
		}

		@Override
		protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Ignores the parent's measure specs and always takes exactly this size.
			int size = Math.round(density * 22);
			super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
		}

		private final float density;
		private final Paint paint;

		private final RectF bounds = new RectF();

	}

	/**
	 * Turns a drag or long press on the marker button into a live color pick in the marker menu.
	 * The GestureDetector decides when the drag starts; onTouch then handles the moves and the
	 * release itself.
	 */
	final class MarkerTouchHandler implements GestureDetector.OnGestureListener, View.OnTouchListener {

		public MarkerTouchHandler() {
			gestureDetector = new GestureDetector(getContext(), this);
		}

		@Override
		public final boolean onDown(MotionEvent e) {
			dragging = false;
			return false;
		}

		@Override
		public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public final void onLongPress(MotionEvent e) {
			// Opens the marker menu in edit mode below the button, with placement 2, at most once
			// per gesture.
			if (!dragging) {
				if (markerMenu != null) {
					Rect anchor = new Rect();
					findViewById(R.id.mor_select_menu_marker).getGlobalVisibleRect(anchor);
					markerMenu.setEditMode(true);
					markerMenu.showAt(anchor, 2);
				}

				dragging = true;
			}
		}

		@Override
		public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// The first scroll opens the menu like a long press and consumes that event; later
			// scrolls return false so onTouch handles the moves.
			if (!dragging) {
				if (markerMenu != null) {
					Rect anchor = new Rect();
					findViewById(R.id.mor_select_menu_marker).getGlobalVisibleRect(anchor);
					markerMenu.setEditMode(true);
					markerMenu.showAt(anchor, 2);
				}

				dragging = true;
				return true;
			}

			return false;
		}

		@Override
		public final void onShowPress(MotionEvent e) {
		}

		@Override
		public final boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public final boolean onTouch(View v, MotionEvent event) {
			// Events the detector consumes, such as the first scroll, stop here.
			if (gestureDetector.onTouchEvent(event)) {
				return true;
			}

			if (dragging) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					if (markerMenu != null) {
						Rect anchor = new Rect();
						v.getGlobalVisibleRect(anchor);
						// The finger is converted to screen coordinates through the button's
						// on-screen rectangle, then into the picker's own coordinates for
						// pointToPosition.
						int x = (int)event.getX() + anchor.left;
						int y = (int)event.getY() + anchor.top;

						PopupMarkerMenuView view = markerMenu;
						ColorPickerView pickerView = (ColorPickerView)view.findViewById(R.id.mor_color_picker);

						anchor.set(0, 0, 0, 0);
						pickerView.getGlobalVisibleRect(anchor);

						int position = pickerView.pointToPosition(x - anchor.left, y - anchor.top);
						// Selection changes only when the hovered cell changes. The old cell is
						// deselected and the stored index and color are cleared. Then the new
						// cell, if it is a ColorIconView, is selected and recorded on the marker
						// menu.
						if (position != view.selectedColorIndex) {
							if (view.selectedColorIndex != AdapterView.INVALID_POSITION) {
								View item = pickerView.getChildAt(view.selectedColorIndex);
								if (item instanceof ColorIconView) {
									item.setSelected(false);
								}
							}

							view.selectedColorIndex = -1;
							view.selectedColor = null;

							if (position != AdapterView.INVALID_POSITION) {
								View item = pickerView.getChildAt(position);
								if (item instanceof ColorIconView) {
									item.setSelected(true);
									view.selectedColorIndex = position;
									view.selectedColor = ((ColorIconView)item).getColor();
								}
							}
						}

						// The preview shows the hovered color, or the saved color when the finger
						// is over no cell.
						Integer color = markerMenu.getForwardingCurrentMarkerColor();
						if (color != null) {
							markerPreview.setMarkerColor(color);
						} else if (commonSetting != null) {
							markerPreview.setMarkerColor(commonSetting.markerColor);
						}
					}
					break;

				case MotionEvent.ACTION_UP:
					if (markerMenu != null) {
						// Releasing over a cell reports and saves that color; releasing over empty
						// space changes nothing. Either way control falls through to
						// ACTION_CANCEL, which ends the drag and hides the menu.
						Integer color = markerMenu.getForwardingCurrentMarkerColor();
						if (color != null) {
							if (listener != null) {
								listener.onMarkerColorSelected(selectedPage, selectedPosition, color);
							}

							markerPreview.setMarkerColor(color);

							if (commonSetting != null) {
								commonSetting.markerColor = color;
							}
						}
					} else {
						break;
					}
				case MotionEvent.ACTION_CANCEL:
					if (markerMenu != null) {
						dragging = false;
						markerMenu.hide();
					}
					break;
				}

				// Consuming the release and clearing the pressed state keep the button from
				// treating the end of a drag as a click.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setPressed(false);
					return true;
				}
			}

			return false;
		}

		private final GestureDetector gestureDetector;
		/**
		 * Set once the marker menu has been opened for the current gesture. It is reset on each
		 * new down, and on release or cancel while a marker menu is linked.
		 */
		private boolean dragging = false;

	}

}

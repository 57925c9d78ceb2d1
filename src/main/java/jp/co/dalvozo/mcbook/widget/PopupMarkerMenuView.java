/*
 * Popup for one marker that inflates a color picker and a delete button. It reports the tapped
 * color or a delete request to the registered listener, tagged with the index given to
 * setSelectionInfo. Edit mode hides the title and delete button and uses a white rounded
 * background. selectedColorIndex and selectedColor are package-visible so the selection menu's
 * drag handler can record the color under the finger; getForwardingCurrentMarkerColor reads it
 * back.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.content.ViewerUtils;

public class PopupMarkerMenuView extends PopupMenuView implements View.OnClickListener {

	public PopupMarkerMenuView(Context context) {
		this(context, null);
	}

	public PopupMarkerMenuView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PopupMarkerMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		inflate(context, R.layout.mor_marker_menu, this);

		View delete = findViewById(R.id.mor_marker_menu_delete);
		if (delete != null) {
			delete.setOnClickListener(this);
		}

		ColorPickerView pickerView = (ColorPickerView)findViewById(R.id.mor_color_picker);
		if (pickerView != null) {
			pickerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Taps on anything that is not a ColorIconView, or made while no listener is
					// set, are ignored.
					if (eventListener != null && view instanceof ColorIconView) {
						ColorIconView item = (ColorIconView)view;
						int color = item.getColor();
						eventListener.onMarkerColorChosen(selectionIndex, color);
					}
				}
			});
		}
	}

	public final void setEditMode(boolean edit) {
		// Each mode change drops any color chosen by an earlier drag.
		selectedColorIndex = -1;
		selectedColor = null;

		if (edit) {
			setBackgroundResource(R.drawable.mor_roundrect_white);
			findViewById(R.id.mor_marker_menu_title).setVisibility(View.GONE);
			findViewById(R.id.mor_marker_menu_delete).setVisibility(View.GONE);
		} else {
			setBackgroundResource(ViewerUtils.getThemeResourceId(getContext(), R.attr.mcbookPopupBackground));
			findViewById(R.id.mor_marker_menu_title).setVisibility(View.VISIBLE);
			findViewById(R.id.mor_marker_menu_delete).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Null unless a drag from the selection menu has stopped over a color cell since the last
	 * setEditMode.
	 */
	public Integer getForwardingCurrentMarkerColor() {
		return selectedColor;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.mor_marker_menu_delete) {
			if (eventListener != null) {
				eventListener.onMarkerDelete(selectionIndex);
			}
		}
	}

	public void setPopupMarkerMenuEventListener(MarkerMenuEventListener listener) {
		eventListener = listener;
	}

	public void setSelectionInfo(int index) {
		selectionIndex = index;
	}

	private MarkerMenuEventListener eventListener = null;
	/**
	 * -1 until setSelectionInfo is called; passed unchanged to the listener.
	 */
	private int selectionIndex = -1;

	int selectedColorIndex = -1;
	Integer selectedColor = null;

	public interface MarkerMenuEventListener {
		void onMarkerColorChosen(int index, int color);
		void onMarkerDelete(int index);
	}

}

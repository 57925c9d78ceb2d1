/*
 * Provides a settings panel where the user sets each cell of a twelve-slot grid to none, next page
 * or previous page, kept separately for vertical and horizontal reading. Clicks on a cell cycle
 * that slot in the array for the current direction and then redraw the grid through updateViews,
 * which picks backgrounds, arrow images and arrow gravity from the array values. The direction is
 * read from and written to an injected ConfigValue, and falls back to vertical when no controller
 * is set. The constructor fills both arrays with defaults but does not draw them, so the grid
 * first shows values after setTapArea or a click.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.config.ConfigValue;

// Tap area values: 0 = none, 1 = next page, 2 = previous page.
// Directions: 1 = vertical, 0 = horizontal.
public class TapAreaSettingView extends LinearLayout implements View.OnClickListener {

	/**
	 * Callback fired when the back control is clicked.
	 */
	public interface OnTapAreaSettingEventListener {
		public void onBack();
	}

	public TapAreaSettingView(Context context) {
		super(context);

		// Inflating into this view makes the layout's children reachable through this view's
		// findViewById calls.
		inflate(context, R.layout.mor_tap_area, this);

		// Cells 01 to 03 and 05 to 12 map to array indexes 0 to 2 and 4 to 11; there is no cell
		// 04, so slot 3 never receives clicks.
		findViewById(R.id.mor_tap_area_01_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_02_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_03_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_05_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_06_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_07_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_08_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_09_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_10_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_11_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_12_layout).setOnClickListener(this);

		findViewById(R.id.mor_tap_area_help).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_help_image).setOnClickListener(this);

		findViewById(R.id.mor_tap_area_initialize).setOnClickListener(this);

		findViewById(R.id.mor_tap_area_vertical).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_horizontal).setOnClickListener(this);

		findViewById(R.id.mor_tap_area_back).setOnClickListener(this);

		// Passing -1, which is neither 0 nor 1, makes resetTapArea fill both arrays.
		resetTapArea(-1);
	}

	private void updateViews() {
		int direction = getDirection();

		int[] tapAreas;
		// Only 1 selects the vertical array; 0 or any other value draws the horizontal one.
		if (direction == 1) {
			tapAreas = mVerticalTapArea;

			((Checkable)findViewById(R.id.mor_tap_area_vertical)).setChecked(true);
			((Checkable)findViewById(R.id.mor_tap_area_horizontal)).setChecked(false);
		} else {
			tapAreas = mHorizontalTapArea;

			((Checkable)findViewById(R.id.mor_tap_area_vertical)).setChecked(false);
			((Checkable)findViewById(R.id.mor_tap_area_horizontal)).setChecked(true);
		}

		for (int i = 0; i < tapAreas.length; i++) {
			int layoutId = -1;
			int imageId = -1;
			// Index 3 has no case, so it falls to default and is skipped without touching any
			// view.
			switch (i) {
			case 0:
				layoutId = R.id.mor_tap_area_01_layout;
				imageId = R.id.mor_tap_area_01_image;
				break;
			case 1:
				layoutId = R.id.mor_tap_area_02_layout;
				imageId = R.id.mor_tap_area_02_image;
				break;
			case 2:
				layoutId = R.id.mor_tap_area_03_layout;
				imageId = R.id.mor_tap_area_03_image;
				break;
			case 4:
				layoutId = R.id.mor_tap_area_05_layout;
				imageId = R.id.mor_tap_area_05_image;
				break;
			case 5:
				layoutId = R.id.mor_tap_area_06_layout;
				imageId = R.id.mor_tap_area_06_image;
				break;
			case 6:
				layoutId = R.id.mor_tap_area_07_layout;
				imageId = R.id.mor_tap_area_07_image;
				break;
			case 7:
				layoutId = R.id.mor_tap_area_08_layout;
				imageId = R.id.mor_tap_area_08_image;
				break;
			case 8:
				layoutId = R.id.mor_tap_area_09_layout;
				imageId = R.id.mor_tap_area_09_image;
				break;
			case 9:
				layoutId = R.id.mor_tap_area_10_layout;
				imageId = R.id.mor_tap_area_10_image;
				break;
			case 10:
				layoutId = R.id.mor_tap_area_11_layout;
				imageId = R.id.mor_tap_area_11_image;
				break;
			case 11:
				layoutId = R.id.mor_tap_area_12_layout;
				imageId = R.id.mor_tap_area_12_image;
				break;
			default:
				continue;
			}

			int index = i;
			View layout = findViewById(layoutId);
			ImageView image = (ImageView)findViewById(imageId);

			// A missing id in the inflated layout leaves that cell undrawn instead of throwing.
			if (layout != null && image != null) {
				int backgroundId = -1;

				FrameLayout.LayoutParams params;
				switch (tapAreas[index]) {
				// Placing default above case 0 draws any out-of-range value, such as 3 or -1, as
				// an empty cell.
				default:
				case 0:
					image.setImageDrawable(null);
					backgroundId = R.drawable.mor_tap_area_none;
					break;
				case 1:
					// Arrows mirror with direction: next is a black left arrow at the top-left in
					// vertical and a black right arrow at the top-right in horizontal; previous
					// uses white arrows on the opposite sides.
					if (direction == 1) {
						image.setImageResource(R.drawable.mor_tap_area_arrow_left_black);
						// The cast needs the image to sit in a FrameLayout; setLayoutParams below
						// re-applies the changed gravity.
						params = (FrameLayout.LayoutParams) image.getLayoutParams();
						params.gravity = Gravity.TOP | Gravity.LEFT;
					} else {
						image.setImageResource(R.drawable.mor_tap_area_arrow_right_black);
						params = (FrameLayout.LayoutParams) image.getLayoutParams();
						params.gravity = Gravity.TOP | Gravity.RIGHT;
					}
					image.setLayoutParams(params);

					backgroundId = R.drawable.mor_tap_area_next;
					break;
				case 2:
					if (direction == 1) {
						image.setImageResource(R.drawable.mor_tap_area_arrow_right_white);
						params = (FrameLayout.LayoutParams) image.getLayoutParams();
						params.gravity = Gravity.TOP | Gravity.RIGHT;
					} else {
						image.setImageResource(R.drawable.mor_tap_area_arrow_left_white);
						params = (FrameLayout.LayoutParams) image.getLayoutParams();
						params.gravity = Gravity.TOP | Gravity.LEFT;
					}
					image.setLayoutParams(params);

					backgroundId = R.drawable.mor_tap_area_previous;
					break;
				}

				layout.setBackgroundResource(backgroundId);
			}
		}
	}

	/**
	 * Direction 1 resets only the vertical array, 0 only the horizontal one, and any other value
	 * both, as the constructor's -1 does.
	 */
	private void resetTapArea(int direction) {
		if (direction != 0) {
			mVerticalTapArea[0] = 0;
			mVerticalTapArea[1] = 0;
			mVerticalTapArea[2] = 0;
			mVerticalTapArea[3] = 0;
			// Slots 0 to 3 default to none; vertical slots 4 to 11 get 1,2,1,2,1,1,2,2, and the
			// horizontal defaults swap every 1 and 2.
			mVerticalTapArea[4] = 1;
			mVerticalTapArea[5] = 2;
			mVerticalTapArea[6] = 1;
			mVerticalTapArea[7] = 2;
			mVerticalTapArea[8] = 1;
			mVerticalTapArea[9] = 1;
			mVerticalTapArea[10] = 2;
			mVerticalTapArea[11] = 2;
		}

		if (direction != 1) {
			mHorizontalTapArea[0] = 0;
			mHorizontalTapArea[1] = 0;
			mHorizontalTapArea[2] = 0;
			mHorizontalTapArea[3] = 0;
			mHorizontalTapArea[4] = 2;
			mHorizontalTapArea[5] = 1;
			mHorizontalTapArea[6] = 2;
			mHorizontalTapArea[7] = 1;
			mHorizontalTapArea[8] = 2;
			mHorizontalTapArea[9] = 2;
			mHorizontalTapArea[10] = 1;
			mHorizontalTapArea[11] = 1;
		}
	}

	/**
	 * Only VISIBLE switches to INVISIBLE; any other state, GONE included, becomes VISIBLE.
	 */
	private void toggleHelp() {
		View helpView = findViewById(R.id.mor_tap_area_help_image);
		// The help image has its own click listener, so tapping the shown image hides it again.
		helpView.setVisibility(helpView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Steps the slot for the current direction through 0, 1, 2 and back to 0; a value such as 5
	 * loaded by setTapArea becomes 6 and then wraps to 0.
	 */
	private void cycleTapArea(int index) {
		if (getDirection() == 1) {
			mVerticalTapArea[index]++;
			if (mVerticalTapArea[index] > 2) {
				mVerticalTapArea[index] = 0;
			}
		} else {
			mHorizontalTapArea[index]++;
			if (mHorizontalTapArea[index] > 2) {
				mHorizontalTapArea[index] = 0;
			}
		}
		updateViews();
	}

	private int getDirection() {
		// Falls back to 1, vertical, when no controller has been supplied.
		return mDirectionController != null ? mDirectionController.getValue().intValue() : 1;
	}

	private void setDirection(int direction) {
		// Without a controller this does nothing, so getDirection keeps returning 1.
		if (mDirectionController != null) {
			mDirectionController.setValue(Integer.valueOf(direction));
		}
	}

	/**
	 * Returns the view's own array, so changes made by the caller show up on the next redraw.
	 */
	public int[] getHorizontalTapArea() {
		return mHorizontalTapArea;
	}

	public int[] getVerticalTapArea() {
		return mVerticalTapArea;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.mor_tap_area_01_layout) {
			cycleTapArea(0);
		} else if (id == R.id.mor_tap_area_02_layout) {
			cycleTapArea(1);
		} else if (id == R.id.mor_tap_area_03_layout) {
			cycleTapArea(2);
		} else if (id == R.id.mor_tap_area_05_layout) {
			cycleTapArea(4);
		} else if (id == R.id.mor_tap_area_06_layout) {
			cycleTapArea(5);
		} else if (id == R.id.mor_tap_area_07_layout) {
			cycleTapArea(6);
		} else if (id == R.id.mor_tap_area_08_layout) {
			cycleTapArea(7);
		} else if (id == R.id.mor_tap_area_09_layout) {
			cycleTapArea(8);
		} else if (id == R.id.mor_tap_area_10_layout) {
			cycleTapArea(9);
		} else if (id == R.id.mor_tap_area_11_layout) {
			cycleTapArea(10);
		} else if (id == R.id.mor_tap_area_12_layout) {
			cycleTapArea(11);
		} else if (id == R.id.mor_tap_area_help) {
			toggleHelp();
		} else if (id == R.id.mor_tap_area_help_image) {
			toggleHelp();
		} else if (id == R.id.mor_tap_area_initialize) {
			// Resets only the array for the current direction, leaving the other direction's
			// settings as they are.
			resetTapArea(getDirection());
			updateViews();
		} else if (id == R.id.mor_tap_area_vertical) {
			setDirection(1);
			updateViews();
		} else if (id == R.id.mor_tap_area_horizontal) {
			setDirection(0);
			updateViews();
		} else if (id == R.id.mor_tap_area_back) {
			if (eventListener != null) {
				eventListener.onBack();
			}
		}
	}

	/**
	 * Returning true consumes every touch on the panel, so it does not reach views beneath it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		return true;
	}

	public void setOnTapAreaSettingEventListener(OnTapAreaSettingEventListener listener) {
		eventListener = listener;
	}

	/**
	 * Both arrays must be non-null or the call is ignored; at most twelve entries are copied, so a
	 * length-8 input leaves slots 8 to 11 unchanged.
	 */
	public void setTapArea(int[] vertical, int[] horizontal) {
		if (vertical != null && horizontal != null) {
			System.arraycopy(vertical, 0, mVerticalTapArea, 0, Math.min(vertical.length, mVerticalTapArea.length));
			System.arraycopy(horizontal, 0, mHorizontalTapArea, 0, Math.min(horizontal.length, mHorizontalTapArea.length));
			updateViews();
		}
	}

	/**
	 * Supplies the shared direction setting that getDirection and setDirection read and write.
	 */
	public void setValueControllers(ConfigValue<Integer> directionController) {
		mDirectionController = directionController;
	}

	/**
	 * Twelve slots per direction, holding 0 none, 1 next or 2 previous; slot 3 has no cell.
	 */
	private int mVerticalTapArea[] = new int[12];
	private int mHorizontalTapArea[] = new int[12];

	private ConfigValue<Integer> mDirectionController = null;

	/**
	 * Public, yet also set through setOnTapAreaSettingEventListener; it stays null until one of
	 * them assigns it, and then back clicks do nothing.
	 */
	public OnTapAreaSettingEventListener eventListener = null;

}

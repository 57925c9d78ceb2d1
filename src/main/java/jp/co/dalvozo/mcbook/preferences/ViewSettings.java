/*
 * Mutable holder of viewer options with defaults, including two 12-entry tap-area tables and a
 * tap-area ratio. The setters keep the ratio within 10 to 40. They copy incoming tables into the
 * existing arrays instead of replacing them, so each table stays 12 long.
 */
package jp.co.dalvozo.mcbook.preferences;

public final class ViewSettings {

	/**
	 * Takes the first Highlight palette entry, so changing that palette changes this default.
	 */
	public static final int defaultMarkerColor = Highlight.markerColors[0];

	public boolean showStatusbar = false;
	public boolean showGestureGuide = true;
	public boolean showMemoIcon = true;
	public int brightness = 128;
	public boolean sensorEnabled = true;
	public int orientation = 1;
	public boolean instructionEnabled = true;
	public boolean showDownloadFontMessage = true;
	public int[] verticalTapArea = new int[] {
			0,
			0,
			0,
			0,
			1,
			2,
			1,
			2,
			1,
			1,
			2,
			2
	};
	public int[] horizontalTapArea = new int[] {
			0,
			0,
			0,
			0,
			2,
			1,
			2,
			1,
			2,
			2,
			1,
			1
	};
	public int tapAreaRatio = 30;
	public int markerColor = defaultMarkerColor;

	public ViewSettings() {
	}

	/**
	 * Clamps to 10..40: 5 becomes 10, 55 becomes 40 and 25 is kept.
	 */
	public final void setTapAreaRatio(int ratio) {
		if (ratio < 10) {
			ratio = 10;
		} else if (ratio > 40) {
			ratio = 40;
		}
		tapAreaRatio = ratio;
	}

	/**
	 * Copies only min(area.length, 12) entries: a shorter array overwrites a prefix and keeps the
	 * rest, a longer one is cut off, and a null area makes System.arraycopy throw.
	 */
	public final void setVerticalTapArea(int[] area) {
		System.arraycopy(area, 0, verticalTapArea, 0, Math.min(area.length, verticalTapArea.length));
	}

	public final void setHorizontalTapArea(int[] area) {
		System.arraycopy(area, 0, horizontalTapArea, 0, Math.min(area.length, horizontalTapArea.length));
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("mShowStatusbar");
		sb.append("=");
		sb.append(showStatusbar);
		sb.append(", ");
		sb.append("mShowGestureGuide");
		sb.append("=");
		sb.append(showGestureGuide);
		sb.append(", ");
		sb.append("mShowMemoIcon");
		sb.append("=");
		sb.append(showMemoIcon);
		sb.append(", ");
		sb.append("mBrightness");
		sb.append("=");
		sb.append(brightness);
		sb.append(", ");
		sb.append("mIsSensorEnabled");
		sb.append("=");
		sb.append(sensorEnabled);
		sb.append(", ");
		sb.append("mOrientation");
		sb.append("=");
		sb.append(orientation);
		sb.append(", ");
		sb.append("mInstructionEnabled");
		sb.append("=");
		sb.append(instructionEnabled);
		sb.append(", ");
		sb.append("mVerticalTapArea");
		sb.append("=");
		sb.append(java.util.Arrays.toString(verticalTapArea));
		sb.append(", ");
		sb.append("mHorizontalTapArea");
		sb.append("=");
		sb.append(java.util.Arrays.toString(horizontalTapArea));
		sb.append(", ");
		sb.append("mTapAreaRatio");
		sb.append("=");
		sb.append(tapAreaRatio);
		sb.append(", ");
		sb.append("mMarkerColor");
		sb.append("=");
		// Printed as eight lowercase hex digits, so 0xFF102030 appears as ff102030.
		sb.append(String.format("%08x", markerColor));
		sb.append("}");
		return sb.toString();
	}
}

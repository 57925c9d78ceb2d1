package jp.co.dalvozo.mcbook;

import java.util.ArrayList;
import java.util.List;

/**
 * Text positions the reader has jumped between, for the menu's back and forward buttons. index
 * is the present slot; the menu moves it and calls the listener.
 */
final class History implements HistoryState
{
	interface PageListener
	{
		void onHistoryChanged();

		void onPageSelected(int textNo);

		void onPageChosen(int textNo);
	}

	int index = -1;
	final List<Integer> positions = new ArrayList<Integer>();
	PageListener listener = null;

	/**
	 * Records the position a jump leaves: it takes the present slot, and a new present slot follows
	 * (the menu writes the position reached there before it moves). Positions ahead are dropped.
	 */
	void add(int position)
	{
		while (positions.size() > index + 1)
			positions.remove(positions.size() - 1);
		if (index >= 0)
			positions.set(index, position);
		else
			positions.add(position);
		positions.add(position);
		index = positions.size() - 1;
		if (listener != null)
			listener.onHistoryChanged();
	}

	@Override
	public boolean canGoBack()
	{
		return index > 0;
	}

	@Override
	public boolean canGoForward()
	{
		return index >= 0 && index < positions.size() - 1;
	}
}

package jp.co.dalvozo.mcbook.config;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import jp.co.dalvozo.mcbook.R;

/**
 * This view is used to display the application's settings.
 *
 */
public class ConfigListView extends ScrollView {

    /**
     * ScrollView accepts a single direct child, so every row wrapper, footer and spacer must go
     * inside this vertical layout.
     */
    private final LinearLayout container;


    private ConfigItem[] items = null;


    private View footerView = null;

    private LinearLayout.LayoutParams footerParams = null;

    private final View bottomSpacer;


    /**
     * Scroll offset requested before layout. onLayout applies it and resets it to null, so the
     * scroll uses final child positions. Null means no request.
     */
    private Integer pendingScroll = null;

    private boolean smoothScroll = false;


    /**
     * Updates the visibility of divider lines.
     * A divider is only shown when the preceding item is visible.
     */

    private void updateDividers() {
        final int count = container.getChildCount();
        // True when the previous wrapper is visible. It starts false, so the first row never shows
        // a divider.
        boolean next = false;

        for (int i = 0; i < count; i++) {
            View view = container.getChildAt(i);

            if (view instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout)view;

                // Wrappers with two children hold a divider at index 0 and the item at index 1.
                // Separator wrappers have one child and reset the chain, so the row after a
                // separator shows no divider.
                if (layout.getChildCount() == 2) {
                    layout.getChildAt(0).setVisibility(next ? View.VISIBLE : View.GONE);

                    next = (layout.getVisibility() == View.VISIBLE);
                } else {
                    next = false;
                }
            }
        }
    }


    /**
     * Initialises the instance.
     *
     * @param context the enclosing context.
     */

    public ConfigListView(Context context) {
        super(context);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        addView(container);

        bottomSpacer = new View(context);
    }

    /**
     * Refreshes all the items.
     */

    public final void refreshItems() {
        // Re-reads every item's value into its view. Does nothing before items are set or after
        // they are set to null.
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i].bind();
            }
        }
    }

    /**
     * Scrolls to the specified offset.
     *
     * @param offset the offset to scroll to.
     */

    public final void scrollToOffset(int offset) {
        // The scroll waits until onLayout; requestLayout makes sure a layout pass follows.
        pendingScroll = offset;
        smoothScroll  = false;

        requestLayout();
    }

    /**
     * Releases all the items.
     */

    public final void releaseItems() {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i].unbind();
            }
        }
    }

    /**
     * Scrolls to the specified view.
     *
     * @param id the {@link ConfigItem}'s identifier.
     */

    public final void scrollToView(int id) {
        View view = container.findViewById(id);

        if (view != null) {
            Rect frame = new Rect();

            // Converts the view's top into a scroll offset within the container. Example: view top
            // 500, container top 20, scrollY 100 gives 500 - 20 + 100 = 580.
            view.getLocalVisibleRect(frame);
            getChildVisibleRect(view, frame, null);

            pendingScroll = frame.top;

            container.getLocalVisibleRect(frame);
            getChildVisibleRect(container, frame, null);

            pendingScroll -= frame.top;
            pendingScroll += getScrollY();

            smoothScroll = true;

            requestLayout();
        }
    }

    // OVERRIDE FROM SCROLL VIEW

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are positioned first so the pending scroll targets final coordinates.
        super.onLayout(changed, l, t, r, b);

        // Handle any pending scroll request.

        if (pendingScroll != null) {
            if (smoothScroll)
                smoothScrollTo(0, pendingScroll);
            else
                scrollTo(0, pendingScroll);

            // Cleared so the request runs once and later layouts do not scroll back.
            pendingScroll = null;
            smoothScroll  = false;
        }
    }

    // CUSTOM LAYOUT

    /**
     * Defines the empty space below the last item in the list.
     *
     * @param height the bottom margin's height.
     */

    public void setBottomMargin(int height) {
        ViewGroup.LayoutParams params = bottomSpacer.getLayoutParams();

        // The spacer has no layout params until the first call, so they are created here with full
        // width.
        if (params == null)
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        else {
            params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = height;
        }

        bottomSpacer.setLayoutParams(params);
    }

    /**
     * Changes the visibility of the {@link ConfigItem}
     * matching the specified identifier.
     *
     * @param id         the {@link ConfigItem}'s identifier.
     * @param visibility the new visibility.
     */

    public void setConfigItemVisibility(int id, int visibility) {
        View view = container.findViewById(id);

        if (view != null) {
            view.setVisibility(visibility);
        }

        // Runs even when no view matches the id, so the next row's divider always follows the
        // current visibility.
        updateDividers();
    }

    /**
     * Defines the list of items to display.
     *
     * @param items the {@link ConfigItem}s to display.
     */

    public void setConfigItems(ConfigItem[] items) {
        // Old rows are dropped first, so repeated calls replace the list instead of appending to
        // it.
        container.removeAllViews();

        this.items = items;

        if (this.items != null) {
            for (int i = 0; i < this.items.length; i++) {
                LinearLayout container = new LinearLayout(getContext());
                container.setOrientation(LinearLayout.VERTICAL);
                // The wrapper takes the item's id, so lookups by id find the wrapper before its
                // contents and hide the divider together with the item.
                container.setId(items[i].getId());

                // Add a divider for every item not of type separator.

                if (!(this.items[i] instanceof SeparatorConfigItem)) {
                    View divider = View.inflate(getContext(), R.layout.mor_config_divider, null);
                    container.addView(divider);
                }

                // Add the item itself.

                View child = items[i].createView(getContext());
                container.addView(child);

                this.container.addView(container);
                // Bound only after its view exists, since bind does nothing without one.
                this.items[i].bind();
            }

            // Recomputed once all rows exist, because each divider depends on the row before it.
            updateDividers();

            if (footerView != null) {
                if (footerParams != null)
                    container.addView(footerView, footerParams);
                else
                    container.addView(footerView);
            }

            container.addView(bottomSpacer);
        }
    }

    /**
     * Defines the view to use as a footer.</p>
     *
     * <p>This view is added to the end of the settings list.</p>
     *
     * @param view   the view to use as a footer.
     * @param params the layout parameters to use when adding the footer.
     */

    public void setFooterView(View view, LinearLayout.LayoutParams params) {
        // Stored only; the footer is added on the next setConfigItems call.
        footerView   = view;
        footerParams = params;
    }
}

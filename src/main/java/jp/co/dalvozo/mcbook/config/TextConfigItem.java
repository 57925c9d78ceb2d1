/*
 * Shows a row with a title, an optional subtitle, an icon and a trailing arrow, and passes taps to
 * a listener supplied by the caller; it holds no ConfigValue. bind shows each part only when it is
 * set. Each setter stores its field and then calls bind, so an existing row updates at once.
 * Before createView, a setter only stores the value, and the first bind applies it.
 */
package jp.co.dalvozo.mcbook.config;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.R;

/**
 * A {@link ConfigItem} sub-class displaying a title, a subtitle and an optional icon.
 *
 */
public final class TextConfigItem extends ConfigItem {

    private String title = null;

    private Integer titleColor = null;

    private String subtitle = null;

    private Drawable icon = null;

    private final boolean showArrow;

    private final View.OnClickListener clickListener;


    private View view = null;



    public TextConfigItem(int id, String title, String subtitle, Drawable icon, boolean showArrow, View.OnClickListener clickListener) {
        super(id);

        this.title         = title;
        this.subtitle      = subtitle;
        this.icon          = icon;
        this.showArrow     = showArrow;
        this.clickListener = clickListener;
    }


    @Override
    public final View createView(Context context) {
        view = View.inflate(context, R.layout.mor_config_item_textview, null);
        // Tags the inflated row with the item's id, the same id ConfigListView sets on the wrapper
        // layout around it.
        view.setId(id);

        return view;
    }

    @Override
    public final void bind() {
        if (view != null) {
            // Parts are only ever shown, never hidden or cleared. Setting title or subtitle to
            // null later leaves the earlier text on screen.
            if (title != null) {
                TextView textview1 = (TextView)view.findViewById(R.id.mor_config_item_textview1);
                textview1.setText(title);
                textview1.setVisibility(View.VISIBLE);
            }
            // The colour is applied separately from the title, so it also changes the layout's own
            // title text when no title was given.
            if (titleColor != null) {
                ((TextView)view.findViewById(R.id.mor_config_item_textview1)).setTextColor(titleColor);
            }
            if (subtitle != null) {
                TextView textview2 = (TextView)view.findViewById(R.id.mor_config_item_textview2);
                textview2.setText(subtitle);
                view.findViewById(R.id.mor_config_item_textview2).setVisibility(View.VISIBLE);
            }
            if (icon != null) {
                ((ImageView)view.findViewById(R.id.mor_config_item_imageview)).setImageDrawable(icon);
                view.findViewById(R.id.mor_config_item_imageview).setVisibility(View.VISIBLE);
            }
            if (showArrow) {
                view.findViewById(R.id.mor_config_item_navigation_next).setVisibility(View.VISIBLE);
            }

            // A null listener leaves any listener set earlier in place.
            if (clickListener != null) {
                view.setOnClickListener(clickListener);
            }
        }
    }

    @Override
    public final void unbind() {
    }


    public final void setIcon(Drawable icon) {
        this.icon = icon;
        bind();
    }

    /**
     * Passing null keeps the current text colour, because bind applies only a non-null colour.
     */
    public final void setTitleColor(Integer color) {
        this.titleColor = color;
        bind();
    }

    public final void setTitle(String title) {
        this.title = title;
        bind();
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        bind();
    }
}

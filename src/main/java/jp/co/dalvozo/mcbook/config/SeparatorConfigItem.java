/*
 * Shows a labelled section heading in the settings list; it edits no value. ConfigListView adds no
 * divider above separators, and every instance gets the fixed identifier 0. bind writes the label
 * only after createView has stored the inflated view.
 */
package jp.co.dalvozo.mcbook.config;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.R;

/**
 * A {@link ConfigItem} sub-class displaying a labelled separator.
 *
 */
public final class SeparatorConfigItem extends ConfigItem {
    private String label;

    private View view;

    /**
     * Because the class is final, a protected constructor can only be called from this package.
     */
    protected SeparatorConfigItem(String label) {
        super(0);

        this.label = label;
    }

    @Override
    public final View createView(Context context) {
        view = View.inflate(context, R.layout.mor_config_item_separator, null);
        return view;
    }

    @Override
    public final void bind() {
        if (view != null) {
            TextView label = (TextView)view.findViewById(R.id.mor_config_item_textview);
            label.setText(this.label);
        }
    }

    @Override
    public final void unbind() {
    }
}

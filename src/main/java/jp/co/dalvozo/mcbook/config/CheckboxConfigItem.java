/*
 * Shows a boolean setting as a checkable text row with a label and a left-hand icon, and writes
 * each tap straight back through its ConfigValue. ConfigListView calls createView once and then
 * bind. bind does nothing until createView has stored the inflated row, and refreshItems can call
 * it again to pull in the current value.
 */
package jp.co.dalvozo.mcbook.config;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckedTextView;

import jp.co.dalvozo.mcbook.R;

/**
 * A {@link ConfigItem} sub-class implementing a simple check box.
 *
 */
public final class CheckboxConfigItem extends ConfigItem implements View.OnClickListener {

    private final String label;

    private final Drawable icon;

    private final ConfigValue<Boolean> value;


    private View checkBoxView = null;

    /**
     * Initialises the instance.
     *
     * @param label the item's label.
     */

    public CheckboxConfigItem(int id, String label, Drawable icon, ConfigValue<Boolean> value) {
        super(id);

        this.label = label;
        this.icon  = icon;
        this.value = value;
    }

    // OVERRIDE FROM CONFIG ITEM

    @Override
    public final View createView(Context context) {
        // Keeps the inflated row so that bind can find the check box inside it. The row is
        // inflated without a parent, and ConfigListView attaches it to a wrapper layout.
        return checkBoxView = View.inflate(context, R.layout.mor_config_item_checkbox, null);
    }

    @Override
    public final void bind() {
        if (checkBoxView != null) {
            CheckedTextView checkBox = (CheckedTextView)checkBoxView.findViewById(R.id.mor_config_item_checkbox);
            checkBox.setText(label);
            // Reads the value again on every bind, so changes made elsewhere appear after
            // ConfigListView.refreshItems.
            checkBox.setChecked(value.getValue());
            checkBox.setOnClickListener(this);
            // Puts the icon at the start of the text at its own intrinsic size; a null icon leaves
            // no drawable there.
            checkBox.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
    }

    @Override
    public final void unbind() {
    }

    // IMPLEMENTS ON CLICK LISTENER

    @Override
    public final void onClick(View view) {
        CheckedTextView checkBox = (CheckedTextView)view;
        // Toggles the view first and only then reads its state, so the stored value matches what
        // the user sees: a box showing unchecked becomes checked and true is written.
        checkBox.toggle();

        boolean isChecked = checkBox.isChecked();

        value.setValue(isChecked);
    }
}

/*
 * Shows an integer setting as a pair of radio buttons. The first button stands for values[0] with
 * labels[0], and the second for values[1] with labels[1]. bind writes the labels and checks the
 * button matching the stored value, and a change of check writes the matching value back. Entries
 * past index 1 in either array are not used.
 */
package jp.co.dalvozo.mcbook.config;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.co.dalvozo.mcbook.R;

/**
 * A {@link ConfigItem} sub-class offering a choice between two values.
 *
 */
public final class RadioConfigItem extends ConfigItem implements RadioGroup.OnCheckedChangeListener {

    private final Integer[] values;

    private final String[] labels;


    private final ConfigValue<Integer> value;


    private View view = null;


    public RadioConfigItem(Integer[] values, String[] labels, ConfigValue<Integer> value) {
        // Passes the fixed identifier 1 to the base class instead of taking one from the caller.
        super(1);

        this.values = values;
        this.labels = labels;
        this.value  = value;
    }


    @Override
    public final View createView(Context context) {
        view = View.inflate(context, R.layout.mor_config_item_radiobutton, null);

        return view;
    }

    @Override
    public final void bind() {
        if (view != null) {
            ((RadioButton)view.findViewById(R.id.mor_config_item_radiobutton1)).setText(labels[0]);
            ((RadioButton)view.findViewById(R.id.mor_config_item_radiobutton2)).setText(labels[1]);

            RadioGroup radiogroup = (RadioGroup)view.findViewById(R.id.mor_config_item_radiogroup);
            // Detaches the listener while the button is checked in code, so that check is not
            // written back as if the user had made it. The listener is attached again below.
            radiogroup.setOnCheckedChangeListener(null);

            final int val = value.getValue();

            // When the stored value matches neither entry, the group's current check is left
            // unchanged.
            if (val == values[0]) {
                radiogroup.check(R.id.mor_config_item_radiobutton1);
            } else if (val == values[1]) {
                radiogroup.check(R.id.mor_config_item_radiobutton2);
            }

            radiogroup.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public final void unbind() {
    }


    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other id, such as the -1 a RadioGroup reports when its check is cleared, changes
        // nothing.
        if (checkedId == R.id.mor_config_item_radiobutton1) {
            value.setValue(values[0]);
        } else if (checkedId == R.id.mor_config_item_radiobutton2) {
            value.setValue(values[1]);
        }
    }
}

/*
 * Shows an integer setting as a title with the current value's label beneath it, and lets the user
 * pick another value from a single-choice dialog. values and labels are parallel arrays, so entry
 * i of one pairs with entry i of the other. A tap on the row builds the dialog with the current
 * value's index preselected. Picking an entry stores values[which] and calls bind again to refresh
 * the label. unbind dismisses a dialog that is still showing.
 */
package jp.co.dalvozo.mcbook.config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.R;

/**
 * A {@link ConfigItem} sub-class allowing the user to choose from a list of values.
 *
 */
public final class ChoiceConfigItem extends ConfigItem implements DialogInterface.OnClickListener, View.OnClickListener {

    private final String title;

    private final Integer[] values;

    private final String[] labels;


    private final ConfigValue<Integer> value;


    private View   view   = null;
    private Dialog dialog = null;


    public ChoiceConfigItem(int id, String title, Integer[] values, String[] labels, ConfigValue<Integer> value) {
        super(id);

        this.title  = title;
        this.values = values;
        this.labels  = labels;
        this.value  = value;
    }


    @Override
    public final View createView(Context context) {
        view = View.inflate(context, R.layout.mor_config_item_textview, null);

        return view;
    }


    /**
     * Walks the arrays only as far as the shorter one. For example, with values {10,20,30} and
     * labels {"A","B"}, 20 maps to "B", but 30 maps to "", as does any value not in values.
     */
    public final String getLabelForValue(int value) {
        for (int i = 0; i < values.length; i++) {
            if (i < labels.length) {
                // Unboxes values[i], so the numbers themselves are compared, not Integer object
                // identities.
                if (value == values[i])
                    return labels[i];
            } else {
                break;
            }
        }

        return "";
    }


    @Override
    public final void bind() {
        if (view != null) {
            TextView textview = (TextView)view.findViewById(R.id.mor_config_item_textview1);
            textview.setText(title);

            view.findViewById(R.id.mor_config_item_textview1).setVisibility(View.VISIBLE);

            textview = (TextView)view.findViewById(R.id.mor_config_item_textview2);
            // Shows the stored value's label, or an empty second line when that value has no
            // match.
            textview.setText(getLabelForValue(value.getValue()));

            view.findViewById(R.id.mor_config_item_textview2).setVisibility(View.VISIBLE);

            view.setOnClickListener(this);
        }
    }

    @Override
    public final void unbind() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Number of usable value/label pairs, which is the shorter of the two array lengths.
     */
    public final int getCount() {
        return Math.min(values.length, labels.length);
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Dismisses the dialog as soon as an entry is chosen, so a single tap both selects and
        // confirms.
        if (dialog != null) {
            dialog.dismiss();
        }

        // Indexes outside values are ignored, and nothing is stored.
        if (which >= 0 && which < values.length) {
            int value = values[which];

            this.value.setValue(value);
            bind();
        }
    }

    // IMPLEMENTS ON CLICK LISTENER

    @Override
    public final void onClick(View view) {
        // Falls back to the first entry when the stored value is not among values.
        int selected = 0;

        Context context = view.getContext();
        int value = this.value.getValue();

        for (int i = 0; i < values.length; i++) {
            if (value == values[i]) {
                selected = i;
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // The choice comes back through onClick(DialogInterface, int). The cancel button has no
        // listener of its own and only closes the dialog.
        builder.setSingleChoiceItems(labels, selected, this);
        builder.setNegativeButton(R.string.mor_button_cancel, null);

        // Keeps the dialog so that unbind can dismiss it.
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}

/*
 * Edits an integer between min and max with a seek bar whose progress is offset by min, together
 * with an optional title and end labels. createView sets up the fixed parts once and registers the
 * listener. bind only moves the thumb to the stored value. Only changes the user makes are written
 * back. The value, bounds and view are protected so that subclasses can use them.
 */
package jp.co.dalvozo.mcbook.config;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.R;

/**
 * A {@link ConfigItem} sub-class editing an integer value with a seek bar.
 *
 */
public class SeekBarConfigItem extends ConfigItem implements SeekBar.OnSeekBarChangeListener {
    protected final ConfigValue<Integer> value;

    protected final int min;

    protected final int max;

    private final String title;

    private final String minLabel;

    private final String maxLabel;

    protected View view = null;


    public SeekBarConfigItem(int id, String title, String minLabel, String maxLabel, int min, int max, ConfigValue<Integer> value) {
        super(id);

        this.title    = title;
        this.minLabel = minLabel;
        this.maxLabel = maxLabel;
        this.min      = min;
        this.max      = max;
        this.value    = value;
    }


    @Override
    public View createView(Context context) {
        view = View.inflate(context, R.layout.mor_config_item_seekbar, null);
        if (view != null) {
            // Each text view is given text and made visible only when its text is not null;
            // otherwise the layout's own setting applies.
            if (title != null) {
                TextView textView = (TextView)view.findViewById(R.id.mor_config_item_textview);
                textView.setText(title);
                textView.setVisibility(View.VISIBLE);
            }
            if (minLabel != null) {
                TextView textView = (TextView)view.findViewById(R.id.mor_config_item_textview_min);
                textView.setText(minLabel);
                textView.setVisibility(View.VISIBLE);
            }
            if (maxLabel != null) {
                TextView textView = (TextView)view.findViewById(R.id.mor_config_item_textview_max);
                textView.setText(maxLabel);
                textView.setVisibility(View.VISIBLE);
            }

            SeekBar seekbar = (SeekBar)view.findViewById(R.id.mor_config_item_seekbar);
            // The bar runs from 0 to max - min, so progress is the distance from min. For example,
            // min 5 and max 20 give a bar of 0..15.
            seekbar.setMax(max - min);
            seekbar.setOnSeekBarChangeListener(this);
        }

        return view;
    }

    @Override
    public void bind() {
        if (view != null) {
            SeekBar seekbar = (SeekBar)view.findViewById(R.id.mor_config_item_seekbar);
            // Converts the stored value to progress: with min 5, a stored 12 puts the thumb at 7.
            seekbar.setProgress(value.getValue() - min);
        }
    }

    @Override
    public final void unbind() {
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Skips changes made in code, such as the setProgress in bind, so rebinding never writes
        // the value back.
        if (fromUser) {
            // Turns progress back into the setting: progress 7 with min 5 stores 12.
            value.setValue(progress + min);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

package jp.co.dalvozo.mcbook;

import android.app.AlertDialog;

import jp.co.dalvozo.mcbook.config.ConfigValue;

/**
 * Binds the speaker setting to bookData.settings.speaker, asking for confirmation first if audio
 * is active.
 */
final class MainActivity$75 implements ConfigValue {
    final MainActivity this$0;

    MainActivity$75(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    @Override
    public final Object getValue() {
        return currentValue();
    }

    @Override
    public final void setValue(Object o) {
        Integer num = (Integer) o;
        Integer currentValue = currentValue();
        // A null or unchanged value does nothing, so choosing the current speaker again never
        // shows the prompt.
        if (num != null && currentValue != null && num.intValue() != currentValue.intValue()) {
            int intValue = num.intValue();
            // While audio is playing or paused, the change waits for the Continue button, which
            // receives the new value. Cancel leaves the setting as it was.
            if (this.this$0.audioBook.isPlaying() || this.this$0.audioBook.isPaused()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.this$0.dialogContext);
                builder.setTitle(R.string.mor_config_speaker);
                builder.setMessage(R.string.mor_config_speaker_confirm_playing);
                builder.setPositiveButton(R.string.mor_button_continue, new MainActivity$75$1(this, intValue));
                builder.setNegativeButton(R.string.mor_button_cancel, null);
                AlertDialog create = builder.create();
                create.setCanceledOnTouchOutside(false);
                create.show();
            } else if (this.this$0.bookData != null) {
                this.this$0.bookData.settings.speaker = num;
                this.this$0.applySpeaker(intValue);
            }
        }
    }

    /**
     * Reports 0 when no book is loaded.
     */
    private Integer currentValue() {
        return Integer.valueOf(this.this$0.bookData != null ? this.this$0.bookData.settings.speaker.intValue() : 0);
    }
}

package jp.co.dalvozo.mcbook.config;

import android.content.Context;
import android.view.View;

/**
 * Defines a base class for displaying a configuration item in {@link ConfigListView}.
 *
 */
public abstract class ConfigItem {
    /**
     * ConfigListView uses this as the id of the row wrapper when finding rows by id.
     */
    protected final int id;


    protected ConfigItem(int id) {
        this.id = id;
    }


    /**
     * Called once per setConfigItems. bind runs after it and on every refresh; unbind runs on
     * release.
     */
    public abstract View createView(Context context);

    public abstract void bind();

    public abstract void unbind();


    public final int getId() {
        return id;
    }
}

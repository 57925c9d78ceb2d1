package jp.co.dalvozo.mcbook.config;

/**
 * Provides access to a value edited by a {@link ConfigItem}.
 *
 * @param <T> the type of the value.
 */
public interface ConfigValue<T> {



    /**
     * Read on every bind. setValue is called on each user change.
     */
    T getValue();

    void setValue(T value);
}

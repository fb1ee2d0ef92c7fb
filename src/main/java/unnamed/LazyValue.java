package unnamed;

import java.util.function.Supplier;

/**
 * A value computed on first use. getValue is synchronized, so the supplier runs once even when
 * the main thread and the task's thread ask at the same time.
 */
public final class LazyValue {
    private Supplier<?> initializer;
    private Object value;

    public LazyValue(Supplier<?> initializer) {
        this.initializer = initializer;
    }

    public synchronized Object getValue() {
        if (this.initializer != null) {
            this.value = this.initializer.get();
            // Drops the supplier once it has run, so later calls return the stored value.
            this.initializer = null;
        }
        return this.value;
    }
}

package values;

/**
 * Holds one value that starts at an initial value; isSet() tells whether set() has been called
 * since.
 */
public class ValueHolder<T> {

    private T value;
    private boolean set;

    public ValueHolder(T initial) {
        this.value = initial;
    }

    public void set(T value) {
        this.value = value;
        this.set = true;
    }

    public T get() {
        return value;
    }

    public boolean isSet() {
        return set;
    }
}

package androidx.lifecycle;

/**
 * Owner of a value and of y_2 observer wrappers: c counts the active wrappers, d guards the
 * count's update, and c(y_2) hands the current value to a wrapper that turned active.
 */
public class z_2 {
    public int c;
    public boolean d;
    private Object value;
    private int version = -1;

    public void setValue(Object value) {
        this.value = value;
        version++;
    }

    /** Hands the value on once per version, and only while the wrapper should be active. */
    public void c(y_2 wrapper) {
        if (!wrapper.f) return;
        if (!wrapper.e()) {
            wrapper.c(false);
            return;
        }
        if (wrapper.g >= version) return;
        wrapper.g = version;
        wrapper.e.onChanged(value);
    }
}

/*
 * Concrete y_2 whose e() always returns true; construction is delegated unchanged.
 */
package androidx.lifecycle;

public final class x extends y_2 {
    @Override
    public final boolean e() {
        return true;
    }

    public x(z_2 owner, Observer observer) {
        super(owner, observer);
    }
}

/*
 * Pairs an Observer with an owner and tracks whether the pair is active in f. c(boolean) moves the
 * owner's counter c up or down by one on each real state change, and calls back into the owner
 * when the pair becomes active.
 */
package androidx.lifecycle;

public abstract class y_2 {
    public boolean f;
    public final z_2 h;
    public int g = -1;
    public final Observer e;

    public y_2(z_2 owner, Observer observer) {
        this.h = owner;
        this.e = observer;
    }

    // Updates the active state and the owner's active count.
    public final void c(boolean active) {
        int current;
        // A repeated call with the current state returns early, so the owner's counter changes
        // only on a real transition.
        if (active == this.f) {
            return;
        }
        this.f = active;
        int delta = active ? 1 : -1;
        z_2 owner = this.h;
        int previous = owner.c;
        owner.c = delta + previous;
        // The owner's d flag is raised around the loop and cleared in finally, even if reading the
        // counter throws.
        if (!owner.d) {
            owner.d = true;
            do {
                try {
                    current = owner.c;
                    if (previous != current) {
                        previous = current;
                    }
                } finally {
                    owner.d = false;
                }
            } while (previous != current);
        }
        // The owner's c(this) is called only on becoming active, never on deactivation.
        if (this.f) {
            owner.c(this);
        }
    }

    public abstract boolean e();

    public void d() {
    }
}

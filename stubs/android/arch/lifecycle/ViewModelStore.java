/*
 * Stand-in for android.arch.lifecycle.ViewModelStore of the lifecycle 1.1.x artifacts, which the
 * Maven registry does not serve. The support library's FragmentActivity creates one and clears it;
 * this app keeps no view models, so the store holds nothing.
 */
package android.arch.lifecycle;

/**
 * Holds nothing, unlike the real store, whose clear() clears its view models.
 */
public class ViewModelStore {

    public ViewModelStore() {
    }

    /** Clears the store; there is nothing in it to clear. */
    public final void clear() {
    }
}

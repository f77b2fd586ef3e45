/*
 * Stand-in for android.arch.lifecycle.ViewModelStoreOwner of the lifecycle 1.1.x artifacts, which
 * the Maven registry does not serve; the support library's FragmentActivity implements it.
 */
package android.arch.lifecycle;

public interface ViewModelStoreOwner {

    ViewModelStore getViewModelStore();
}

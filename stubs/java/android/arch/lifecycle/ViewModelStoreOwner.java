// Stand-in for ViewModelStoreOwner of android.arch.lifecycle:viewmodel (its artifact is not served
// here).
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}

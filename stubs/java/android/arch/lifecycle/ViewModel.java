// Stand-in for ViewModel of android.arch.lifecycle:viewmodel (its artifact is not served here):
// state kept in a ViewModelStore; onCleared runs when the store is cleared.
package android.arch.lifecycle;

public abstract class ViewModel {

    protected void onCleared() {
    }
}

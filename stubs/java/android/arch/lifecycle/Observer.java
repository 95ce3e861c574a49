// Stand-in for Observer of android.arch.lifecycle:livedata (its artifact is not served here).
package android.arch.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}

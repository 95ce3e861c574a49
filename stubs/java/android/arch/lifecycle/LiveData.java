// Stand-in for LiveData of android.arch.lifecycle:livedata (its artifact is not served here): holds
// the latest value and hands it, on the main thread, to observers whose owner is at least STARTED
// (again when the owner comes back to STARTED after a newer value); observers are dropped when
// their owner is DESTROYED or by removeObservers. Lifecycle events come from the real lifecycle
// jars.
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<Observer<T>, Binding> mObservers = new LinkedHashMap<Observer<T>, Binding>();
    private volatile T mData;
    private int mVersion;

    private class Binding implements GenericLifecycleObserver {
        final LifecycleOwner mOwner;
        final Observer<T> mObserver;
        int mLastVersion;

        Binding(LifecycleOwner owner, Observer<T> observer) {
            mOwner = owner;
            mObserver = observer;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (mOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                mObservers.remove(mObserver);
                mOwner.getLifecycle().removeObserver(this);
            } else {
                considerNotify(this);
            }
        }
    }

    private void considerNotify(Binding binding) {
        if (mVersion > binding.mLastVersion
                && binding.mOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            binding.mLastVersion = mVersion;
            binding.mObserver.onChanged(mData);
        }
    }

    public void observe(LifecycleOwner owner, Observer<T> observer) {
        // A repeated observer is ignored here, while real LiveData throws if it comes with another
        // owner.
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED
                || mObservers.containsKey(observer)) {
            return;
        }
        Binding binding = new Binding(owner, observer);
        mObservers.put(observer, binding);
        owner.getLifecycle().addObserver(binding);
    }

    public void removeObservers(LifecycleOwner owner) {
        for (Binding binding : new ArrayList<Binding>(mObservers.values())) {
            if (binding.mOwner == owner) {
                mObservers.remove(binding.mObserver);
                owner.getLifecycle().removeObserver(binding);
            }
        }
    }

    public T getValue() {
        return mData;
    }

    protected void setValue(T value) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("setValue must be called on the main thread");
        }
        mData = value;
        mVersion++;
        for (Binding binding : new ArrayList<Binding>(mObservers.values())) {
            considerNotify(binding);
        }
    }

    protected void postValue(final T value) {
        // Each post delivers its own value here, while real LiveData delivers only the latest of
        // several pending posts.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                setValue(value);
            }
        });
    }
}

// Stand-in for ViewModelStore of android.arch.lifecycle:viewmodel (its artifact is not served here):
// one model per key; clear() calls onCleared on each and empties the store.
package android.arch.lifecycle;

import java.util.HashMap;
import java.util.Map;

public class ViewModelStore {
    private final Map<String, ViewModel> mModels = new HashMap<String, ViewModel>();

    final synchronized void put(String key, ViewModel model) {
        ViewModel old = mModels.put(key, model);
        if (old != null && old != model) {
            old.onCleared();
        }
    }

    final synchronized ViewModel get(String key) {
        return mModels.get(key);
    }

    public final synchronized void clear() {
        for (ViewModel model : mModels.values()) {
            model.onCleared();
        }
        mModels.clear();
    }
}

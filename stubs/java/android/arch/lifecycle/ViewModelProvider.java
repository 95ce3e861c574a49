// Stand-in for ViewModelProvider of android.arch.lifecycle:viewmodel (its artifact is not served
// here): one model per class in the owner's store, made by the factory on first request.
package android.arch.lifecycle;

public class ViewModelProvider {

    public interface Factory {
        <T extends ViewModel> T create(Class<T> modelClass);
    }

    /** Makes models through their public no-argument constructor. */
    public static class NewInstanceFactory implements Factory {
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            try {
                return modelClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create an instance of " + modelClass, e);
            }
        }
    }

    private final ViewModelStore mStore;
    private final Factory mFactory;

    public ViewModelProvider(ViewModelStoreOwner owner, Factory factory) {
        mStore = owner.getViewModelStore();
        mFactory = factory;
    }

    public <T extends ViewModel> T get(Class<T> modelClass) {
        // Local and anonymous classes work here, while the real provider throws for them.
        String key = ViewModelProvider.class.getName() + ":" + modelClass.getName();
        synchronized (mStore) {
            ViewModel model = mStore.get(key);
            if (modelClass.isInstance(model)) {
                return modelClass.cast(model);
            }
            T created = mFactory.create(modelClass);
            mStore.put(key, created);
            return created;
        }
    }
}

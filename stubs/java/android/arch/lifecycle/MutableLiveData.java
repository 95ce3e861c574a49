// Stand-in for MutableLiveData of android.arch.lifecycle:livedata (its artifact is not served
// here): makes setValue and postValue public.
package android.arch.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {

    @Override
    public void postValue(T value) {
        super.postValue(value);
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}

/*
 * Process-wide ViewModelStoreOwner singleton whose store is created in the private constructor.
 * All callers of getInstance share that store, and getViewModelStore never returns null.
 */
package com.monitor.player.lib.viewmodel;

import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;

public class ViewModelOwner implements ViewModelStoreOwner {
    private static final ViewModelOwner INSTANCE = new ViewModelOwner();
    private ViewModelStore mViewModelStore;

    public static ViewModelOwner getInstance() {
        return INSTANCE;
    }

    private ViewModelOwner() {
        mViewModelStore = new ViewModelStore();
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return mViewModelStore;
    }
}

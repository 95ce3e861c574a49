/*
 * Process-wide singleton ViewModelStoreOwner whose store is created lazily on the first
 * getViewModelStore call. Every caller that goes through getInstance shares that one store.
 */
package com.monitor.player.lib.viewmodel;

import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;

public class MonitorViewModelStore implements ViewModelStoreOwner {
    private static MonitorViewModelStore instance = new MonitorViewModelStore();

    private ViewModelStore mViewModelStore;

    public static MonitorViewModelStore getInstance() {
        return instance;
    }

    @Override
    public ViewModelStore getViewModelStore() {
        if (mViewModelStore == null) {
            mViewModelStore = new ViewModelStore();
        }

        return mViewModelStore;
    }
}

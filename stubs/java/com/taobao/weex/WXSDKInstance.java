// Stand-in for the Weex host's page instance (part of the uni-app/Weex runtime): only the Android
// context the module starts activities from.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}

// Stand-in for the Weex engine (part of the uni-app/Weex runtime): only the base class of modules
// that the host injects its instance into and destroys with the page. No JS engine.
package com.taobao.weex;

public class WXSDKEngine {

    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}

// Stand-in for the Weex bridge's callback into JS (part of the Weex runtime).
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}

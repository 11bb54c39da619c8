// Stand-in for the uni-app host SDK's script callback (not served); the host hands one in with each call.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}

/*
 * Drives the plug-in's classes as the uni-app host would, inside one Robolectric test. run grants
 * permissions, optionally serves a media folder and builds one Activity; then for each JSON call
 * it resolves the class, reuses or builds its instance, picks the method by name and JSON-argument
 * count, fills framework parameters itself and converts the rest from JSON. After each call and
 * each new instance, settle drains the main looper and prints new toasts and started screens, so
 * output follows call order.
 */
package com.velrotor.album.example;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.util.TypeUtils;
import com.velrotor.album.uts.velrotorAlbumUtsCallback;
import com.velrotor.album.uts.velrotorCameraManager;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the uni-app host for the plug-in: a host Activity whose user allows every permission, and the
 * calls of -Dcalls, a JSON array of ["SimpleClassName.method", arg, ...], made in order on one instance
 * per class. With -Dmedia=<folder>, that folder's images and videos are the phone's MediaStore.
 * Run: mvn -q test -Dtest=UniHostExample -Dcalls='[["VelrotorEditModule.getFileSize","/etc/hostname"]]'
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {
    /**
     * Tried in this order and the first match wins, so "VelrotorEditModule" is looked up as
     * com.velrotor.album.VelrotorEditModule first.
     */
    private static final String[] PACKAGES = {"com.velrotor.album.", "com.velrotor.album.component.",
            "com.velrotor.album.take.", "com.velrotor.album.uts.", "com.tellarix."};
    /**
     * Keeps one object per class, so state from earlier calls carries into later ones.
     */
    private final Map<Class<?>, Object> instances = new HashMap<>();
    private Activity activity;
    /**
     * How many toasts have already been printed, so each is printed once.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so the plug-in's permission checks pass.
        String[] permissions = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(application).grantPermissions(permissions);
        if (System.getProperty("media") != null) {
            FolderMediaProvider.serve(new File(System.getProperty("media")));
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (Object item : JSON.parseArray(System.getProperty("calls", "[]"))) {
            JSONArray call = (JSONArray) item;
            String name = call.getString(0);
            System.out.println("> " + name + " " + call.subList(1, call.size()));
            // Splits at the last dot: "VelrotorEditModule.getFileSize" names the class
            // "VelrotorEditModule" and the method "getFileSize".
            Class<?> type = find(name.substring(0, name.lastIndexOf('.')));
            Object target = instance(type);
            Method method = method(type, name.substring(name.lastIndexOf('.') + 1), call.size() - 1);
            Object[] args = new Object[method.getParameterCount()];
            // Index of the next JSON argument; injected parameters consume none, which is why
            // method counts only the others.
            int next = 1;
            for (int i = 0; i < args.length; i++) {
                Class<?> parameter = method.getParameterTypes()[i];
                args[i] = injected(parameter, target);
                if (args[i] == null) {
                    Object arg = call.get(next++);
                    // A screen's answer (an Intent) is given as its URI, e.g. "content://...#Intent;f.X=1.0;end"
                    args[i] = parameter == Intent.class && arg instanceof String ? Intent.parseUri((String) arg, 0) : TypeUtils.castToJavaBean(arg, parameter);
                }
            }
            // An exception thrown by the method arrives wrapped in InvocationTargetException and
            // ends the run.
            Object result = method.invoke(target, args);
            if (method.getReturnType() != void.class) System.out.println("returned " + JSON.toJSONString(result));
            // Lets asynchronous work from this call print before the next call's "> " line.
            settle();
        }
    }

    private static Class<?> find(String name) throws ClassNotFoundException {
        for (String prefix : PACKAGES) {
            try {
                return Class.forName(prefix + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        // Last, the name is tried as fully qualified; failing that, ClassNotFoundException ends
        // the run.
        return Class.forName(name);
    }

    private Object instance(Class<?> type) throws Exception {
        if (instances.containsKey(type)) return instances.get(type);
        Object instance;
        // Each new object gets its own UniSDKInstance, all wrapping the same Activity.
        UniSDKInstance sdkInstance = new UniSDKInstance(activity);
        if (UniModule.class.isAssignableFrom(type)) {
            instance = type.getConstructor().newInstance();
            ((UniModule) instance).setUniSDKInstance(sdkInstance);
        } else if (UniComponent.class.isAssignableFrom(type)) {
            // Components are built through their first public constructor with no parent and no
            // component data, then their host view fills the screen.
            instance = type.getConstructors()[0].newInstance(sdkInstance, null, null);
            activity.addContentView(((UniComponent<?>) instance).createView(), new ViewGroup.LayoutParams(-1, -1));
        } else if (View.class.isAssignableFrom(type)) {
            instance = type.getConstructor(Context.class).newInstance(activity);
            activity.addContentView((View) instance, new ViewGroup.LayoutParams(-1, -1));
        } else {
            // Any other class must offer a static getInstance; the camera manager's events are
            // printed under "event".
            instance = type.getMethod("getInstance").invoke(null);
            if (instance instanceof velrotorCameraManager) {
                ((velrotorCameraManager) instance).setEventCallback(printer("event"));
            }
        }
        // Settles before caching, so anything the constructor started is printed before the first
        // call's result.
        settle();
        instances.put(type, instance);
        return instance;
    }

    /**
     * Returns the first public method, inherited ones included, whose name matches and whose
     * non-injected parameters number jsonArgs; among same-count overloads the winner depends on
     * getMethods order, which Java leaves unspecified.
     */
    private static Method method(Class<?> type, String name, int jsonArgs) {
        for (Method method : type.getMethods()) {
            int given = 0;
            for (Class<?> parameter : method.getParameterTypes()) {
                if (!isInjected(parameter)) given++;
            }
            if (method.getName().equals(name) && given == jsonArgs) return method;
        }
        throw new IllegalArgumentException("no " + name + " with " + jsonArgs + " JSON arguments on " + type.getName());
    }

    /**
     * Must name exactly the types that injected fills, or argument counting and filling would
     * disagree.
     */
    private static boolean isInjected(Class<?> parameter) {
        return Context.class.isAssignableFrom(parameter) || parameter == ViewGroup.class
                || parameter == UniJSCallback.class || parameter == velrotorAlbumUtsCallback.class;
    }

    private Object injected(Class<?> parameter, Object target) {
        if (Context.class.isAssignableFrom(parameter)) return activity;
        // The called object itself is passed where a ViewGroup is expected.
        if (parameter == ViewGroup.class) return target;
        if (parameter == UniJSCallback.class) return printer("callback");
        if (parameter == velrotorAlbumUtsCallback.class) return printer("callback");
        return null;
    }

    private Printer printer(String label) {
        return new Printer(label);
    }

    /** Runs the main looper until background threads end and no work is left, then prints what happened. */
    private void settle() throws InterruptedException {
        // Needs five idle checks in a row, 100 ms apart, so at least half a second; any busy check
        // resets the count.
        for (int quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        // Takes each started Intent off the queue, printing its target class or, for an implicit
        // Intent, its action, with its extras as JSON.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            Map<String, Object> extras = new HashMap<>();
            Bundle bundle = started.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) extras.put(key, bundle.get(key));
            }
            System.out.println("started " + (started.getComponent() != null ? started.getComponent().getClassName() : started.getAction())
                    + " " + JSON.toJSONString(extras));
        }
    }

    /**
     * Stands in for both callback types, printing every result with its label; keep-alive results
     * print like ordinary ones.
     */
    private static class Printer implements UniJSCallback, velrotorAlbumUtsCallback {
        private final String label;

        Printer(String label) {
            this.label = label;
        }

        @Override
        public void invoke(Object data) {
            System.out.println(label + " " + JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        @Override
        public void onEventCallback(String result) {
            System.out.println(label + " " + result);
        }
    }
}

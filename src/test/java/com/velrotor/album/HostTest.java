package com.velrotor.album;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.album.example.FolderMediaProvider;
import com.velrotor.album.take.util.PermissionUtil;
import com.velrotor.album.util.CheckUtil;
import com.velrotor.album.util.GetStatusModel;
import com.velrotor.album.uts.velrotorAlbumUtsCallback;
import com.velrotor.album.uts.velrotorCameraManager;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The uni-app host as the tests play it: a plain host Activity, modules and components joined to it with a
 * UniSDKInstance, callbacks that record what they receive, and the plug-in's process-wide singletons reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected Activity activity;
    /** Every payload the host's callbacks received, in order (UTS events as their JSON strings). */
    protected final List<Object> received = new ArrayList<>();
    protected final Recorder callback = new Recorder();

    @Before
    public void startHost() throws Exception {
        for (Class<?> singleton : new Class<?>[]{CheckUtil.class, GetStatusModel.class, PermissionUtil.class, velrotorCameraManager.class}) {
            java.lang.reflect.Field field = singleton.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The user allows every permission the manifest asks for. */
    protected void grantAll() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** The user answers the last permission dialog; the host forwards the answer to the module or component. */
    protected void answerPermissions(boolean allow, Object target) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        target.getClass().getMethod("onRequestPermissionsResult", int.class, String[].class, int[].class)
                .invoke(target, request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** The licence trial drops the first gated call of the process; tests of the jobs begin behind it. */
    protected void passTrial() {
        CheckUtil.getInstance(activity).checkAuth("", "VelroTorAblum");
        GetStatusModel.getInstance(activity).getStatus("", "VelroTorAblum");
    }

    protected <T extends UniModule> T module(T module) {
        module.setUniSDKInstance(new UniSDKInstance(activity));
        return module;
    }

    protected <T extends UniComponent<?>> T attach(T component) {
        activity.addContentView(component.createView(), new ViewGroup.LayoutParams(-1, -1));
        settle();
        return component;
    }

    protected <T extends View> T attach(T view) {
        activity.addContentView(view, new ViewGroup.LayoutParams(-1, -1));
        settle();
        return view;
    }

    /** Runs the main looper until the plug-in's background threads are done and nothing is left to run. */
    protected void settle() {
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    /** The next screen the plug-in started from the host activity. */
    protected Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A solid image file of the given size. */
    protected File image(String name, int width, int height) throws Exception {
        File file = new File(temp.getRoot(), name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A file of the given size that stands for a video. */
    protected File video(String name, int bytes) throws Exception {
        File file = new File(temp.getRoot(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    /** Serves the temporary folder as the phone's MediaStore. */
    protected void serveMedia() {
        FolderMediaProvider.serve(temp.getRoot());
    }

    public class Recorder implements UniJSCallback, velrotorAlbumUtsCallback {
        @Override
        public void invoke(Object data) {
            received.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            received.add(data);
        }

        @Override
        public void onEventCallback(String result) {
            received.add(result);
        }
    }
}

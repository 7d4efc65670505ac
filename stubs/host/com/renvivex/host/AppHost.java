// Stand-in for the Android system around the app under Robolectric: network, launcher, started services and activities, the screen.
package com.renvivex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Does for the app what Android does on a TV: the network is a Wi-Fi "loopback" holding 127.0.0.1, the launcher
 * starts the app's MAIN/LAUNCHER activity, services and activities the app starts are created and run, finished
 * ones destroyed, and the main looper runs at the real time. Robolectric creates the Application from the manifest
 * before (TestWirelessApplication on the test class path, which binds the MCU service stand-in). The media
 * framework finds a length for what can be read, and the screen-capture dialog is allowed.
 */
public class AppHost {
    public static final String SSID = "loopback";
    /** The length, in ms, of every readable media source: Robolectric's MediaPlayer decodes nothing. */
    public static final int MEDIA_LENGTH = 60000;

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<String, ActivityController<? extends Activity>> activities = new LinkedHashMap<>();
    private final Set<TextureView> surfaces = Collections.newSetFromMap(new WeakHashMap<>());
    private ActivityController<? extends Activity> front;
    private int startId;
    private int toasts;
    private long clock = System.nanoTime();

    /** Wi-Fi connected with 127.0.0.1 as the app reads it: WifiManager's connection info and the active network. */
    public void pointNetworkAtLoopback() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setSSID(SSID);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(network).setExtraInfo("\"" + SSID + "\""); // quoted, as Android gives a Wi-Fi name
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
    }

    /**
     * The media framework's part for the whole run: a source that can be read (an http URL that answers, a file
     * that exists) gets MEDIA_LENGTH, one that can't gets nothing, so MediaPlayer fails on it as on a TV.
     */
    public void provideMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> readable(ReflectionHelpers.getField(source, "dataSource"))
                ? new ShadowMediaPlayer.MediaInfo(MEDIA_LENGTH, 0) : null);
    }

    private static boolean readable(String source) {
        Uri uri = Uri.parse(source);
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                try (InputStream in = connection.getInputStream()) {
                    return in.read() >= 0;
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                return false;
            }
        }
        String path = uri.getScheme() == null ? source : "file".equals(uri.getScheme()) ? uri.getPath() : null;
        return path != null && new File(path).isFile();
    }

    /** The launcher: the activity of the manifest's MAIN/LAUNCHER intent. */
    public void launch() throws Exception {
        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        pump();
    }

    /** Runs the main looper up to now and starts, stops and destroys what the app asked for meanwhile. */
    public void pump() throws Exception {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(now - clock, 1000000)));
        clock = now;
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            destroyService(intent.getComponent().getClassName());
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(intent);
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) destroyService(name);
        }
        for (String name : new ArrayList<>(activities.keySet())) {
            ActivityController<? extends Activity> activity = activities.get(name);
            if (activity.get().isFinishing()) {
                activities.remove(name);
                activity.pause().stop().destroy();
            }
        }
        for (View window : windows()) {
            makeSurfaces(window);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Destroys the app's activities and services, as Android does when the app is stopped. */
    public void stop() throws Exception {
        for (ActivityController<? extends Activity> activity : activities.values()) {
            activity.pause().stop().destroy();
        }
        activities.clear();
        for (String name : new ArrayList<>(services.keySet())) {
            destroyService(name);
        }
        pump();
    }

    /** Robolectric composites nothing: each TextureView on screen is told of its surface as the platform does. */
    private void makeSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
            if (texture.isShown() && texture.getWidth() > 0 && texture.getSurfaceTextureListener() != null
                    && surfaces.add(texture)) {
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                        texture.getWidth(), texture.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                makeSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            return; // another app's service (bindService records it too): the MCU stand-in is bound directly
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void destroyService(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) service.destroy();
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) throws Exception {
        if (intent.filterEquals(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent())) {
            shadowOf(front.get()).receiveResult(intent, Activity.RESULT_OK, projectionGrant()); // the user allows it
            return;
        }
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("no activity here for " + intent);
            return;
        }
        String name = intent.getComponent().getClassName();
        front = activities.get(name);
        if (front != null) {
            front.newIntent(intent);
        } else {
            front = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent);
            activities.put(name, front.setup());
        }
    }

    /** The system's answer to the capture dialog: a projection token (the platform's own binder interface). */
    public static Intent projectionGrant() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? token
                        : method.getReturnType() == boolean.class ? true : method.getReturnType() == int.class ? 0 : null);
        token.attachInterface(projection, IMediaProjection.class.getName());
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
    }

    /** The windows on screen (shown, laid out), bottom first. */
    public List<View> windows() {
        List<View> shown = new ArrayList<>();
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.isShown() && view.getWidth() > 0 && view.getHeight() > 0) shown.add(view);
        }
        return shown;
    }

    /** The text of the first shown view with this id in a window on screen, or null. */
    public String text(int id) {
        for (View window : windows()) {
            View view = window.findViewById(id);
            if (view instanceof TextView && view.isShown()) return ((TextView) view).getText().toString();
        }
        return null;
    }

    /** Writes each window on screen as NN-ClassName.png into the folder, and removes the PNGs of windows gone. */
    public void capture(File folder) throws Exception {
        folder.mkdirs();
        Set<String> written = new HashSet<>();
        List<View> windows = windows();
        for (int i = 0; i < windows.size(); i++) {
            View window = windows.get(i);
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            String name = String.format("%02d-%s.png", i, window.getClass().getSimpleName());
            File file = new File(folder, name);
            File part = new File(folder, name + ".part");
            try (OutputStream out = new FileOutputStream(part)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            part.renameTo(file);
            bitmap.recycle();
            written.add(name);
        }
        File[] old = folder.listFiles();
        for (File file : old == null ? new File[0] : old) {
            if (!written.contains(file.getName())) file.delete();
        }
    }
}

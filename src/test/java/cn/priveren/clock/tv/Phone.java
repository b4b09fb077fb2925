/*
 * Builds PhoneActivity with Robolectric and plays its web page. It calls methods of the "Tavern"
 * JavaScript interface by reflection and reads the window.receive scripts that Page records.
 * Page.scripts is static and cleared by every new Phone, and each Phone walks it with its own
 * cursor. Messages are therefore read through the newest Phone, in order, each at most once. scan
 * runs the real ScanActivity on one made-up camera frame and returns its result the way the system
 * would. Every Phone is kept in a static list so closeAll can end them all.
 */
package cn.priveren.clock.tv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/** Starts PhoneActivity and drives it as its page does: through "Tavern" and window.receive. */
final class Phone {
    final ActivityController<PhoneActivity> controller;
    final PhoneActivity activity;
    final WebView web;
    /**
     * Index in Page.scripts of the next script await will look at. A script that await skips
     * because its type differs is not seen again by a later await.
     */
    private int read;
    /**
     * Holds each Phone built since the last closeAll.
     */
    private static final java.util.List<Phone> open = new java.util.ArrayList<>();

    Phone() {
        Page.scripts.clear();
        controller = Robolectric.buildActivity(PhoneActivity.class).setup();
        activity = controller.get();
        // The page's WebView is the first child of the activity's content view.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Runs the main-looper work that setup posted, so the page's first messages are recorded.
        idle();
        open.add(this);
    }

    /** Ends every activity a test started, and with it each one's link to a TV. */
    static void closeAll() {
        // Steps through the same lifecycle order the system uses when it ends an activity.
        for (Phone phone : open) phone.controller.pause().stop().destroy();
        open.clear();
    }

    static void idle() {
        // Runs only tasks queued on the main looper. Work on other threads is not waited for,
        // which is why the loops here also sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the scanner that started asks for, shows its camera one preview frame holding a QR
     * code of text, and hands its result back to this page as the system would.
     */
    void scan(Intent started, String text) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // ScanActivity needs the camera permission and at least one camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // ScanActivity is built from the intent the page started, so it sees that intent's extras,
        // such as "merchant" or "mirror".
        ActivityController<ScanActivity> scanner = Robolectric.buildActivity(ScanActivity.class, started).setup();
        // Robolectric gives no real surface, so surfaceCreated is called directly. The private
        // camera field is then read by reflection.
        scanner.get().surfaceCreated(null);
        Field field = ScanActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner.get());
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // YUV 4:2:0 size, as NV21 preview frames have: for example 640×480 gives 307,200 luminance
        // bytes plus 153,600 chroma bytes, 460,800 in all. Byte index = y·width + x; dark modules
        // and every chroma byte are 0, and light modules are 255.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int index = 0; index < frame.length; index++)
            frame[index] = index >= size.width * size.height || code.get(index % size.width, index / size.width) ? 0 : (byte) 255;
        shadowOf(camera).invokePreviewCallback(frame);
        // Waits up to 20 s for the scanner to finish. If it never does, the result intent it holds
        // at that point is passed on anyway.
        for (long end = System.currentTimeMillis() + 20_000; !scanner.get().isFinishing() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(20);
        }
        Intent result = shadowOf(scanner.get()).getResultIntent();
        scanner.pause().stop().destroy();
        // The page is paused while the result comes back and resumed after, as when returning from
        // another activity.
        controller.pause();
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        controller.resume();
        idle();
    }

    void call(String name, Object... args) throws Exception {
        Object tavern = shadowOf(web).getJavascriptInterface("Tavern");
        // Every public method with this name is invoked with args. Method.invoke unboxes them, so
        // call("payment", true) reaches a boolean parameter.
        for (Method method : tavern.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(tavern, args);
            }
        }
        idle();
    }

    /** Waits up to 20 s for the next window.receive(type, ...) and returns its body. */
    String await(String type) throws Exception {
        // Scripts look like window.receive('join',"") ; the prefix is cut and the last character
        // dropped, leaving "" . Wrapping this in brackets makes a JSON array, and element 0 is
        // returned as a string, here the empty string.
        String start = "window.receive('" + type + "',";
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            idle();
            while (read < Page.scripts.size()) {
                String script = Page.scripts.get(read++);
                if (script.startsWith(start))
                    return new JSONArray("[" + script.substring(start.length(), script.length() - 1) + "]").getString(0);
            }
            Thread.sleep(20);
        }
        // Lists every recorded script to show what arrived instead.
        throw new AssertionError("no " + type + " in " + Page.scripts);
    }
}

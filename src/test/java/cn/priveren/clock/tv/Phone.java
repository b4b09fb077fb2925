package cn.priveren.clock.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts PhoneActivity and drives it as its page does: through "Tavern" and window.receive. */
final class Phone {
    final ActivityController<PhoneActivity> controller;
    final PhoneActivity activity;
    final WebView web;
    private int read;
    private static final java.util.List<Phone> open = new java.util.ArrayList<>();

    Phone() {
        Page.scripts.clear();
        controller = Robolectric.buildActivity(PhoneActivity.class).setup();
        activity = controller.get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        idle();
        open.add(this);
    }

    /** Ends every activity a test started, and with it each one's link to a TV. */
    static void closeAll() {
        for (Phone phone : open) phone.controller.pause().stop().destroy();
        open.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void call(String name, Object... args) throws Exception {
        Object tavern = shadowOf(web).getJavascriptInterface("Tavern");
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
        throw new AssertionError("no " + type + " in " + Page.scripts);
    }
}

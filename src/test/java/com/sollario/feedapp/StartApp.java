package com.sollario.feedapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sollario.feedapp.firebase.NativeFirebaseMessagingService;
import com.sollario.standin.FileServer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the host's part. Starts the app as Android would, then runs the steps of the
 * script file named by -Dscript, one a line ('#' starts a comment):
 * <pre>
 * call CHANNEL METHOD [json]     Dart calls the app; prints the reply
 * answer CHANNEL METHOD json     Dart's answer to later calls of METHOD the app makes on CHANNEL
 * view TYPE [json]               creates a registered platform view, shows it in MainActivity
 * tap IDNAME                     clicks the view with that id in the front activity
 * back                           back button in the front activity
 * result REQUEST RESULT          an activity result for MainActivity
 * push json                      a push message with that data map
 * broadcast ACTION [json]        a broadcast with those extras
 * </pre>
 * After each step it prints the calls the app made into Dart and the activities it started, starts
 * those and saves a PNG of each under target/screens (or -Dscreens).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final BinaryMessenger dart = BinaryMessenger.shared();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private ActivityController<MainActivity> main;
    private int shots;
    private int viewIds;

    @Test
    public void run() throws Exception {
        // Stand-in servers the jobs need on this machine start here, before the app.
        FileServer.start();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        stack.push(main);
        System.out.println("channels: " + dart.channels());
        System.out.println("platform views: " + PlatformViewRegistry.shared().types());
        report();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                step(line);
                report();
            } catch (Throwable e) {
                System.out.println("  ! " + e);
            }
        }
    }

    private void step(String line) throws Exception {
        String[] w = line.split("\\s+", 4);
        switch (w[0]) {
            case "call": {
                BinaryMessenger.Reply reply = dart.call(w[1], w[2], json(w, 3));
                idle();
                System.out.println("  reply: " + reply);
                break;
            }
            case "answer":
                dart.answer(w[1], w[2], json(w, 3));
                break;
            case "view": {
                PlatformView view = PlatformViewRegistry.shared()
                        .create(w[1], main.get(), viewIds++, json(line.split("\\s+", 3), 2));
                main.get().setContentView(view.getView());
                idle();
                save(main.get(), "view-" + w[1]);
                break;
            }
            case "tap": {
                Activity a = front();
                View v = a.findViewById(a.getResources().getIdentifier(w[1], "id", a.getPackageName()));
                if (v == null) {
                    throw new IllegalArgumentException("no view " + w[1] + " in " + a.getClass().getSimpleName());
                }
                v.performClick();
                break;
            }
            case "back":
                front().onBackPressed();
                break;
            case "result":
                shadowOf(main.get()).callOnActivityResult(Integer.parseInt(w[1]), Integer.parseInt(w[2]), null);
                break;
            case "push": {
                Map<String, String> data = new HashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) json(line.split("\\s+", 2), 1)).entrySet()) {
                    data.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
                ServiceController<NativeFirebaseMessagingService> service =
                        Robolectric.buildService(NativeFirebaseMessagingService.class).create();
                service.get().onMessageReceived(new RemoteMessage(data));
                idle();
                service.destroy();
                break;
            }
            case "broadcast": {
                Intent intent = new Intent(w[1]).setPackage(RuntimeEnvironment.getApplication().getPackageName());
                Object extras = json(line.split("\\s+", 3), 2);
                if (extras != null) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) extras).entrySet()) {
                        String k = String.valueOf(e.getKey());
                        Object v = e.getValue();
                        if (v instanceof Integer) intent.putExtra(k, (int) (Integer) v);
                        else if (v instanceof Long) intent.putExtra(k, (long) (Long) v);
                        else if (v instanceof Double) intent.putExtra(k, (double) (Double) v);
                        else if (v instanceof Boolean) intent.putExtra(k, (boolean) (Boolean) v);
                        else intent.putExtra(k, String.valueOf(v));
                    }
                }
                RuntimeEnvironment.getApplication().sendBroadcast(intent);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step " + w[0]);
        }
    }

    /** Prints the app's calls into Dart and the activities it started; starts those; drops finished ones. */
    private void report() throws Exception {
        boolean changed = true;
        while (changed) {
            idle();
            for (BinaryMessenger.Sent sent : dart.takeSent()) {
                System.out.println("  into Dart: " + sent);
            }
            changed = false;
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                System.out.println("  started: " + describe(intent));
                if (intent.getComponent() != null) {
                    try {
                        start(intent);
                    } catch (Throwable e) {
                        System.out.println("  ! " + e);
                    }
                    changed = true;
                }
            }
            changed |= dropFinished();
        }
    }

    private void start(Intent intent) throws Exception {
        ActivityController<? extends Activity> previous = stack.peek();
        if (previous != null) {
            previous.pause();
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, intent).setup();
        if (previous != null) {
            previous.stop();
        }
        stack.push(started);
        save(started.get(), cls.getSimpleName());
    }

    /** Destroys finished activities as Android would; the one now in front is resumed. */
    private boolean dropFinished() {
        ActivityController<? extends Activity> top = stack.peek();
        boolean dropped = false;
        for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> c = it.next();
            if (c.get().isFinishing()) {
                if (c == top) {
                    c.pause().stop();
                }
                c.destroy();
                it.remove();
                System.out.println("  finished: " + c.get().getClass().getSimpleName());
                dropped = true;
            }
        }
        if (top != stack.peek() && !stack.isEmpty()) {
            stack.peek().restart().resume();
        }
        return dropped;
    }

    private Activity front() {
        if (stack.isEmpty()) {
            throw new IllegalStateException("no activity in front");
        }
        return stack.peek().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(intent.getComponent() != null
                ? intent.getComponent().getShortClassName() : String.valueOf(intent));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                s.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return s.toString();
    }

    /** Draws the activity's window into target/screens/NN-name.png. */
    private void save(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screens", "target/screens"), String.format("%02d-%s.png", ++shots, name));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screen: " + file);
    }

    /** The JSON word at index i as StandardMessageCodec would decode it; null when absent. */
    private static Object json(String[] words, int i) {
        return words.length > i ? value(JsonParser.parseString(words[i])) : null;
    }

    private static Object value(JsonElement e) {
        if (e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                map.put(x.getKey(), value(x.getValue()));
            }
            return map;
        }
        if (e.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) {
                list.add(value(x));
            }
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isString()) {
            return p.getAsString();
        }
        String n = p.getAsString();
        if (n.contains(".") || n.contains("e") || n.contains("E")) {
            return p.getAsDouble();
        }
        long l = p.getAsLong();
        return l == (int) l ? (Object) (int) l : (Object) l;
    }
}

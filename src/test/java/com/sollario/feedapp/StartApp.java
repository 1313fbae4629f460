package com.sollario.feedapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.impl.WorkManagerInitializer;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sollario.feedapp.firebase.NativeFirebaseMessagingService;
import com.sollario.standin.AmemberServer;
import com.sollario.standin.FileServer;
import com.sollario.standin.SubscriptionServer;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.managers.login.PS_LoginPoster;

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
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the host's part. Starts the app as Android would, then runs the steps of the
 * script file named by -Dscript, one a line ('#' starts a comment):
 * <pre>
 * call CHANNEL METHOD [json]     Dart calls the app; prints the reply
 * answer CHANNEL METHOD json     Dart's answer to later calls of METHOD the app makes on CHANNEL
 * view TYPE [json]               creates a registered platform view, shows it in MainActivity
 * tap IDNAME [POS]               clicks the view with that id (a list's item POS) in the front dialog or activity;
 *                                a view showing that text when no id has the name
 * link URL                       taps a link to URL in the web page on screen (a pager's current page)
 * back                           back button in the front activity
 * result REQUEST RESULT          an activity result for MainActivity
 * push json                      a push message with that data map
 * token TOKEN                    a new push token, as Firebase hands it to the app
 * broadcast ACTION [json]        a broadcast with those extras
 * wait MS                        lets background work report in for MS milliseconds
 * </pre>
 * After each step it prints the calls the app made into Dart and the activities it started, starts
 * those and saves a PNG of each under target/screens (or -Dscreens).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final BinaryMessenger dart = BinaryMessenger.shared();
    /**
     * Activities with the front one at the head, since push and peek work at the head of an
     * ArrayDeque; MainActivity stays at the bottom.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private ActivityController<MainActivity> main;
    private int shots;
    /**
     * Each platform view created by a script gets the next id, starting at 0.
     */
    private int viewIds;
    /**
     * Remembered so that each dialog is saved as a screen only once.
     */
    private Dialog savedDialog;
    /**
     * Calls still pending after their wait; report prints each one when its reply arrives.
     */
    private final List<BinaryMessenger.Reply> unanswered = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // Stand-in servers the jobs need on this machine start here, before the app.
        FileServer.start();
        AmemberServer.start();
        // Purchases: the subscription server lists a subscription and a single edition (the store
        // stand-ins sell the same SKUs) and knows one login account; the SDK's addresses point at it.
        SubscriptionServer subs = SubscriptionServer.start("com.sollario.feedapp")
                .product("com.example.sub.monthly", "subscription", "GBP 4.99").product("com.example.edition.single", "consumable", "GBP 0.99")
                .account("reader@example.org", "secret", "2099-12-31", "0b7e4c2d-5a61-4f3e-8d2c-9e1a7b6f3c55").stockStores();
        API_Helper.API_URL = API_Helper.STAGE_API_URL = subs.url("/api");
        PS_LoginPoster.URL = subs.url("/get_subs2.aspx");
        // The manifest's content providers start with the process: WorkManager's initialiser.
        Robolectric.setupContentProvider(WorkManagerInitializer.class);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        stack.push(main);
        System.out.println("channels: " + dart.channels());
        System.out.println("platform views: " + PlatformViewRegistry.shared().types());
        report();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            // Only a line that starts with # is a comment; a # later in a line is part of the
            // step.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // A failing step is printed and the script goes on; its report is skipped, but the
            // next step's report catches up.
            try {
                step(line);
                report();
            } catch (Throwable e) {
                System.out.println("  ! " + e);
            }
        }
    }

    private void step(String line) throws Exception {
        // Splits into at most four words, so the JSON after CHANNEL METHOD keeps its spaces. Steps
        // whose JSON starts earlier split again with a smaller limit.
        String[] w = line.split("\\s+", 4);
        switch (w[0]) {
            case "call": {
                BinaryMessenger.Reply reply = dart.call(w[1], w[2], json(w, 3));
                // A reply may come later, from background work: wait for it up to ten seconds.
                for (int i = 0; i < 200 && "none".equals(reply.kind); i++) {
                    idle();
                    Thread.sleep(50);
                }
                System.out.println("  reply: " + reply);
                if ("none".equals(reply.kind)) {
                    unanswered.add(reply);
                }
                break;
            }
            case "wait": {
                // Background work (HTTP, threads) reports in while the host waits MS milliseconds.
                long end = System.currentTimeMillis() + Long.parseLong(w[1]);
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(50);
                    report();
                }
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
                save(main.get().getWindow().getDecorView(), "view-" + w[1]);
                break;
            }
            case "tap": {
                // The view with that id in a shown dialog, else in the front activity; with POS, the
                // list item at that position.
                Activity a = front();
                Dialog d = ShadowDialog.getLatestDialog();
                // getIdentifier gives 0 when no id has that name, and then the view is looked up
                // by its text, in the front activity only.
                int id = a.getResources().getIdentifier(w[1], "id", a.getPackageName());
                View v = d != null && d.isShowing() && d.findViewById(id) != null ? d.findViewById(id) : a.findViewById(id);
                if (id == 0) {
                    v = find(a.getWindow().getDecorView(), x -> x instanceof TextView && w[1].contentEquals(((TextView) x).getText()));
                }
                if (v == null) {
                    throw new IllegalArgumentException("no view " + w[1] + " in " + a.getClass().getSimpleName());
                }
                if (w.length > 2) {
                    // With POS the view must be a RecyclerView. It is laid out at 1080×1920 so
                    // that the holder at POS exists; a position outside that area has no holder
                    // and the step fails.
                    RecyclerView list = (RecyclerView) v;
                    list.measure(0, 0);
                    list.layout(0, 0, 1080, 1920);
                    v = list.findViewHolderForAdapterPosition(Integer.parseInt(w[2])).itemView;
                }
                v.performClick();
                break;
            }
            case "link":
                // A tap on a link in the web page on screen: its WebViewClient decides what opens.
                WebView page = shownWebView(front().getWindow().getDecorView());
                if (page == null) {
                    throw new IllegalArgumentException("no web page in " + front().getClass().getSimpleName());
                }
                link(page, w[1]);
                break;
            case "back":
                // Finishing is not handled here; report's dropFinished destroys the activity and
                // resumes the one behind it.
                front().onBackPressed();
                break;
            case "result":
                // The result always goes to MainActivity, with no data Intent, whatever activity
                // is in front.
                shadowOf(main.get()).callOnActivityResult(Integer.parseInt(w[1]), Integer.parseInt(w[2]), null);
                break;
            case "push":
            case "token": {
                // A new service is created for each step and destroyed after it, as Android may do
                // between messages.
                ServiceController<NativeFirebaseMessagingService> service =
                        Robolectric.buildService(NativeFirebaseMessagingService.class).create();
                if (w[0].equals("token")) {
                    service.get().onNewToken(w[1]);
                } else {
                    Map<String, String> data = new HashMap<>();
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) json(line.split("\\s+", 2), 1)).entrySet()) {
                        // RemoteMessage data holds only strings, so every value goes through
                        // String.valueOf. A nested object becomes Map text, not JSON.
                        data.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                    }
                    service.get().onMessageReceived(new RemoteMessage(data));
                }
                idle();
                service.destroy();
                break;
            }
            case "broadcast": {
                // The package limits the broadcast to this app's receivers.
                Intent intent = new Intent(w[1]).setPackage(RuntimeEnvironment.getApplication().getPackageName());
                Object extras = json(line.split("\\s+", 3), 2);
                if (extras != null) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) extras).entrySet()) {
                        String k = String.valueOf(e.getKey());
                        Object v = e.getValue();
                        // Integer, Long, Double and Boolean extras keep their types; every other
                        // value, null included, is put as its String.valueOf.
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
        // Repeats until nothing changes, because a started or destroyed activity can queue more
        // main-looper work and start further activities.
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
                // An intent with no component, such as one opening a link elsewhere, is printed
                // but not started.
                if (intent.getComponent() != null) {
                    try {
                        start(intent);
                    } catch (Throwable e) {
                        System.out.println("  ! " + e);
                    }
                    // Counts as a change even when the start failed; the intent has been taken
                    // already, so the loop still ends.
                    changed = true;
                }
            }
            changed |= dropFinished();
        }
        for (Iterator<BinaryMessenger.Reply> it = unanswered.iterator(); it.hasNext(); ) {
            BinaryMessenger.Reply reply = it.next();
            if (!"none".equals(reply.kind)) {
                System.out.println("  reply (later): " + reply);
                it.remove();
            }
        }
        // Only the latest dialog is checked, so a dialog shown and replaced within one step is
        // never saved.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d != savedDialog) {
            savedDialog = d;
            save(d.getWindow().getDecorView(), "dialog");
        }
    }

    private void start(Intent intent) throws Exception {
        // The previous activity is paused before the new one is built and stopped after it is set
        // up, the order Android uses.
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
        save(started.get().getWindow().getDecorView(), cls.getSimpleName());
    }

    /** Destroys finished activities as Android would; the one now in front is resumed. */
    private boolean dropFinished() {
        // Remembered so that the new front is resumed only when the front actually changed.
        ActivityController<? extends Activity> top = stack.peek();
        boolean dropped = false;
        for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> c = it.next();
            if (c.get().isFinishing()) {
                // Only the front activity is still resumed; the ones behind it were paused and
                // stopped when it started.
                if (c == top) {
                    c.pause().stop();
                }
                c.destroy();
                it.remove();
                System.out.println("  finished: " + c.get().getClass().getSimpleName());
                // receiveResult throws for an activity that MainActivity did not start for a
                // result, and that case is skipped.
                if (c != main) {
                    try {
                        // Started for a result by MainActivity: Android hands the result back.
                        shadowOf(main.get()).receiveResult(c.get().getIntent(),
                                shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                    } catch (RuntimeException notForResult) {
                        // started without a request code: nothing to hand back
                    }
                }
                dropped = true;
            }
        }
        // When MainActivity itself finishes the stack is empty, and any later step that needs
        // front() fails.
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

    /** Draws a window into target/screens/NN-name.png. */
    private void save(View decor, String name) throws Exception {
        DisplayMetrics dm = decor.getResources().getDisplayMetrics();
        // Measured exactly at the screen size, so the PNG has the display's pixel size whatever
        // the layout asks for.
        decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Files are numbered from 01 in the order they are saved, so the screens list in step
        // order.
        File file = new File(System.getProperty("screens", "target/screens"), String.format("%02d-%s.png", ++shots, name));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screen: " + file);
    }

    /** The web page on screen inside root: an article pager's current page, else the first WebView. */
    private static WebView shownWebView(View root) {
        // In an article pager the page on screen is the container at the current item; a plain
        // search would find the first page instead.
        View pager = find(root, v -> v instanceof ViewPager && ((ViewPager) v).getAdapter() instanceof MyPagerAdapter);
        if (pager != null) {
            return ((MyPagerAdapter) ((ViewPager) pager).getAdapter()).getContainers().get(((ViewPager) pager).getCurrentItem());
        }
        return (WebView) find(root, v -> v instanceof WebView);
    }

    /** The first view inside root, root included, that matches; null when none does. */
    private static View find(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A link tap inside a page, as the WebView hands it to its client. */
    static void link(WebView view, String url) {
        // The request is a main-frame GET with a user gesture and no redirect, as a tap would send
        // it; the client's verdict is not checked.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }

    /** The JSON word at index i as StandardMessageCodec would decode it; null when absent. */
    private static Object json(String[] words, int i) {
        // A word that is not valid JSON throws, and the script prints that as a failed step.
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
        // A number with a point or an exponent becomes a Double. Others become an Integer when
        // they fit and a Long otherwise, so 42 gives an Integer and 3000000000 a Long.
        if (n.contains(".") || n.contains("e") || n.contains("E")) {
            return p.getAsDouble();
        }
        long l = p.getAsLong();
        return l == (int) l ? (Object) (int) l : (Object) l;
    }
}

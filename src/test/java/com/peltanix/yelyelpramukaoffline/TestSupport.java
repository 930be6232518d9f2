/*
 * Shared static helpers for the Robolectric tests: per-test host reset, local broadcast recording,
 * delivery of started and bound service intents, and a small HTTP server. The state shared between
 * calls is the running map, which holds one service instance per class; setUpHost clears it
 * together with the broadcast manager singleton, so tests call setUpHost first. idle drains the
 * main looper. runStartedServices calls idle after every delivered intent, so that posted work and
 * broadcasts finish before the next intent is read.
 */
package com.peltanix.yelyelpramukaoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs what the app starts as the host would, records local broadcasts, and serves files over
 * HTTP on 127.0.0.1.
 */
final class TestSupport {
    private static final Map<Class<?>, Service> running = new HashMap<>();

    private TestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh local broadcast manager (it outlives a test's application otherwise); AsyncTasks run
     * inline, their results are posted to the main looper.
     */
    static void setUpHost() throws Exception {
        // Nulling the static field makes the next getInstance build a manager for this test's
        // application, so receivers registered by earlier tests no longer get broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        running.clear();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The service of the class as the host runs it: one instance, created on first use, that
     * started intents reach and that clients bind to with the intents of the given actions, or
     * with none.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls, String... bindActions) {
        // The instance and its bind registrations are made only on first use, so bindActions
        // passed on later calls for the same class are ignored.
        Service service = running.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            running.put(cls, service);
            List<Intent> intents = new ArrayList<>();
            // The intent with no action is registered too, so plain explicit binds resolve to the
            // same instance.
            intents.add(new Intent(context(), cls));
            for (String action : bindActions)
                intents.add(new Intent(action, null, context(), cls));
            for (Intent intent : intents)
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                        intent, new ComponentName(context(), cls), service.onBind(intent));
        }
        return (T) service;
    }

    /** The services the screen binds to, running. */
    static void startHostServices() {
        service(AudioService.class, "com.peltanix.yelyelpramukaoffline.audio.action.START",
                "com.peltanix.yelyelpramukaoffline.audio.action.PLAY");
        service(AudioCacheService.class);
    }

    /**
     * Handles every service intent that was started, and the ones they start in turn, with the
     * local broadcasts that follow each. The host lists binds among the started intents: those
     * with no action are binds of this app's services.
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Idling first lets already posted work start its services before the queue is read.
        idle();
        Intent intent;
        // The loop runs until the queue is empty, so services started while an intent is handled
        // are delivered too.
        while ((intent = app.getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // An IntentService gets a new instance per intent and is handled synchronously. Other
            // services share the one instance from service(), and their intents with no action are
            // skipped as binds.
            if (IntentService.class.isAssignableFrom(cls))
                Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent();
            else if (intent.getAction() != null)
                service((Class<Service>) cls).onStartCommand(intent, 0, 1);
            idle();
        }
    }

    /** Records the local broadcasts with the given actions. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An IntentFilter rejects an intent that has a category the filter lacks, so broadcasts
        // carrying the default category would otherwise be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list fills as broadcasts are delivered; asynchronously sent ones arrive only when
        // the main looper is idled.
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents)
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return names;
    }

    /** Serves body with the content type at every path; stop it after the test. */
    static HttpServer serve(final String contentType, final byte[] body) throws IOException {
        // Port 0 takes any free port, which url() reads back; a backlog of 0 lets the system
        // choose its default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The body length is known in advance, so the response is sent with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}

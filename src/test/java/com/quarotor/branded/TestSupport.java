package com.quarotor.branded;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.model.Setting;
import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part in the tests: the station's web API served on 127.0.0.1 from station-api/ (its
 * addresses rewritten to this server's), started services handed to their one instance, and the
 * main looper run until an answer arrives.
 */
public class TestSupport {

    public final HttpServer server;
    public final String baseUrl;
    // Paths that were requested, in order.
    public final List<String> requests = new CopyOnWriteArrayList<>();
    // Bodies served instead of station-api/ files.
    public final Map<String, String> bodies = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public TestSupport() throws IOException {
        // Port 0 lets the system pick a free port, so test instances never clash over one; backlog
        // 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // The single "/" context answers every path that no later, longer context claims.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // A path ending in "/" maps to its index.html, e.g. "/app-homepage/" to
            // station-api/app-homepage/index.html.
            Path file = Paths.get("station-api" + path + (path.endsWith("/") ? "index.html" : ""));
            // An entry in bodies wins over a file; with neither, body stays null and the answer is
            // a 404.
            byte[] body = bodies.containsKey(path) ? bodies.get(path).getBytes(StandardCharsets.UTF_8)
                    : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            if (body != null && !path.endsWith(".png")) {
                body = new String(body, StandardCharsets.UTF_8).replace("http://127.0.0.1:8000", baseUrl).getBytes(StandardCharsets.UTF_8);
            }
            // A length of -1 sends no body at all.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // Closing the response body ends the exchange, also for the empty 404.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        // The Setting row named baseUrl holds this server's address.
        store(Setting.class, setting -> {
            setting.setSettingName("baseUrl");
            setting.setSettingValue(baseUrl);
        });
    }

    public void stop() {
        // A delay of 0 stops without waiting for exchanges still running.
        server.stop(0);
    }

    public static <T extends io.realm.RealmObject> T store(Class<T> clazz, Consumer<T> filler) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The filler runs inside the write transaction, so it may call setters.
        T object = realm.createObject(clazz);
        filler.accept(object);
        realm.commitTransaction();
        realm.close();
        return object;
    }

    /**
     * Hands each service start the app made to that service's one instance, as the host does, and
     * returns the first service started.
     */
    @SuppressWarnings("unchecked")
    public Service deliverStartedServices() throws ClassNotFoundException {
        Service first = null;
        Intent intent;
        // Drains the queue, including starts that a service makes during its own startCommand.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // One controller per class name, so a repeated start reaches the same instance and
            // onCreate runs once.
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            // Every start is given flags 0 and start id 1.
            Service service = controller.withIntent(intent).startCommand(0, 1).get();
            first = first == null ? service : first;
        }
        // Null when nothing was started.
        return first;
    }

    /** The analytics events logged so far, one a line. */
    public static String events() {
        // ShadowLog keeps what was logged under this tag.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    /** Runs the main looper until condition holds, for ten seconds at most. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs the main-thread tasks that are due, then sleeps so that the HTTP and network
            // threads can post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so an answer arriving at the deadline
        // still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}

/*
 * Stands up a local HTTP stub for each test, points the app's "server" preference at it and grants
 * INTERNET, so that screen tests drive real network code. Tests register canned replies with
 * answer() before acting, and each exchange is logged as a method-and-path string plus the raw
 * body. Subclasses then read the log through lastRequest(), lastBody() and requestCount(). Because
 * AsyncTask work runs inline, a test must call idle() after an action for the reply to reach the
 * UI.
 */
package com.zalretor.prodpallets;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the screens as installed (INTERNET granted) with the "server" setting pointed at a pallet
 * server on 127.0.0.1 that answers what each test sets for a method and route, and records requests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private HttpServer server;
    /**
     * Keyed as "METHOD /prodpallets/route" with values of {status, body}; concurrent because the
     * server's handler thread reads it while the test thread writes.
     */
    private final Map<String, String[]> answers = new ConcurrentHashMap<>();
    /**
     * Each entry is {"METHOD path", request body}, appended by the handler thread and read by the
     * test thread.
     */
    private final List<String[]> requests = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, read back below when building the server setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            requests.add(new String[] {request, new String(exchange.getRequestBody().readAllBytes(), UTF_8)});
            // Any route a test has not answered gets 404 with "{}", which is how tests simulate
            // unknown pallets and server failures.
            String[] answer = answers.getOrDefault(request, new String[] {"404", "{}"});
            byte[] body = answer[1].getBytes(UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // commit() writes synchronously, so the setting is in place before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server", "http://127.0.0.1:" + server.getAddress().getPort() + "/prodpallets/").commit();
        // The request runs inside execute(); idle() then hands its reply to the screen.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // Delay 0 stops at once, so each test starts with a fresh port and empty maps.
        server.stop(0);
    }

    /** Answers "METHOD route" (route under {server}) with this status and body. */
    void answer(String request, int status, String body) {
        // Expects exactly one space and a route without a leading slash; e.g. "GET
        // pallet/P1/pallet.json" becomes "GET /prodpallets/pallet/P1/pallet.json".
        String[] parts = request.split(" ");
        answers.put(parts[0] + " /prodpallets/" + parts[1], new String[] {Integer.toString(status), body});
    }

    /** The last request's "METHOD path". */
    String lastRequest() {
        // Throws if no request has arrived yet.
        return requests.get(requests.size() - 1)[0];
    }

    JSONObject lastBody() throws JSONException {
        // Parses the recorded body, so it fails on a GET or any other non-JSON body.
        return new JSONObject(requests.get(requests.size() - 1)[1]);
    }

    int requestCount() {
        return requests.size();
    }

    static void idle() {
        // Runs everything queued on the main looper, including result callbacks from tasks already
        // executed inline.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

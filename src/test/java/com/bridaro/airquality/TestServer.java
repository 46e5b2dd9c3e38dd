/*
 * Tests set the answer with serve and then block on waitForLoad until the work an activity started
 * has finished. SAMPLE is the body served by default and the value tests compare against.
 */
package com.bridaro.airquality;

import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The data server of the tests, on a free port of this machine, and Variables.DATA_URL pointed at
 * it. Every other connection (the ads SDK's) goes to a closed port of this machine.
 */
class TestServer {

    static final String SAMPLE = read();
    /**
     * These are volatile because the server's handler thread reads and updates them while test
     * threads set them.
     */
    static volatile String body = SAMPLE;
    static volatile int status = 200;
    static volatile int requests;

    static {
        try {
            // Port 0 lets the system choose; the chosen port is read back below for the property.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                requests++;
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
            // This must run before Variables is first loaded, since DATA_URL reads the property
            // only then.
            System.setProperty("airquality.data.url",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/cities.json");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return "127.0.0.1".equals(uri.getHost()) ? List.of(Proxy.NO_PROXY)
                        : List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private static String read() {
        try {
            // The path is relative to the working directory. If the file is missing, class
            // initialisation fails and every test touching this class fails with it.
            return new String(Files.readAllBytes(Paths.get("stubs/data/cities.json")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves the given answer from now on. */
    static void serve(int status, String body) {
        TestServer.status = status;
        TestServer.body = body;
        // Resetting the count lets a test assert how many requests followed this call.
        requests = 0;
    }

    /** Waits for every download or parse started so far, then runs what they left the main looper. */
    static void waitForLoad() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order. This countdown therefore
        // runs only after every task queued before it, such as downloads started with
        // AsyncTask.execute.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("a download or parse still runs");
        }
        ShadowLooper.idleMainLooper();
    }
}

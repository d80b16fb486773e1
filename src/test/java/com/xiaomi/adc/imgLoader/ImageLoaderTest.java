/*
 * Checks ImageLoader against a loopback HTTP server that is started once and then shared by all
 * tests through static fields. The server builds a PNG of the size named in the request path,
 * answers 404 with no body for any other name, and delays names starting with "slow" by 1.5 s. It
 * counts requests per name in hits, so a test can prove a second load came from cache. waitFor
 * idles the main looper between polls so results the loader posts there are applied.
 */
package com.xiaomi.adc.imgLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Images from a loopback server into the tracked view. Names "<any>-<w>x<h>.png"; "slow" waits. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private static HttpServer server;
    private static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws Exception {
        // @Before runs for every test, but the server is started only once, on the first run.
        if (server != null) {
            return;
        }
        // Port 0 lets the OS pick a free port, which url() then reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img/", exchange -> {
            // substring(5) strips the "/img/" context prefix: "/img/a-3x2.png" becomes
            // "a-3x2.png".
            String name = exchange.getRequestURI().getPath().substring(5);
            hits.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet();
            byte[] body = new byte[0];
            if (name.matches(".*-\\d+x\\d+\\.png")) {
                // "b-2x2.png" yields ["2", "2"], giving a 2×2 black RGB image.
                String[] size = name.replaceAll(".*-(\\d+x\\d+)\\.png", "$1").split("x");
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB), "png", png);
                body = png.toByteArray();
            }
            try {
                Thread.sleep(name.startsWith("slow") ? 1500 : 0);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A pooled executor keeps the 1.5 s "slow" response from holding back the requests made
        // after it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/img/" + name;
    }

    private static int width(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times 25 ms, about 5 s, before the final assert fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, done.getAsBoolean());
    }

    @Test
    public void loadsFromNetworkThenFromCache() throws Exception {
        ImageLoader loader = ImageLoader.getInstance();
        ImageView first = new ImageView(RuntimeEnvironment.getApplication());
        loader.load(first, url("a-3x2.png"), -1, null);
        Handler handler = loader.handler;
        waitFor(() -> first.getDrawable() != null);
        assertEquals(3, width(first));
        assertEquals(true, loader.started && loader.cacheReady);

        ImageView second = new ImageView(RuntimeEnvironment.getApplication());
        loader.load(second, url("a-3x2.png"), -1, null);
        waitFor(() -> second.getDrawable() != null);
        assertEquals(3, width(second));
        // Names are not shared between tests, so the static count stays 1 only if the second view
        // was served without a new request.
        assertEquals(1, hits.get("a-3x2.png").get());
        // The loader's handler is created once and kept across loads.
        assertSame(handler, loader.handler);
    }

    @Test
    public void failedLoadShowsErrorAndNewerRequestWins() throws Exception {
        ImageLoader loader = ImageLoader.getInstance();
        ImageView bad = new ImageView(RuntimeEnvironment.getApplication());
        loader.load(bad, url("missing.png"), android.R.drawable.ic_delete, null);
        // A 404 sets the given error drawable as the background and leaves the image drawable
        // empty.
        waitFor(() -> bad.getBackground() != null);
        assertNull(bad.getDrawable());

        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        int older = loader.load(view, url("slow-5x5.png"), -1, null);
        // A second load on the same view, with a transform that returns its source as is. Its id
        // differs from the first.
        int newer = loader.load(view, url("b-2x2.png"), -1, (src, w, h) -> src);
        // The wait ends only when both requests have left imageTargets, so the slow 5×5 answer has
        // also come back by then.
        waitFor(() -> !loader.imageTargets.containsKey(older) && !loader.imageTargets.containsKey(newer));
        assertNotNull(view.getDrawable());
        // The width is 2, not 5, so the older slow result did not replace the newer image.
        assertEquals(2, width(view));
    }
}

package ixdetec.tabs.com.iotapplication.cloud.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.toolbox.StringRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.net.LocalBackend;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {

    @After
    public void tearDown() {
        System.clearProperty(LocalBackend.PROPERTY);
    }

    @Test
    public void volleyRequestsGoToTheLocalBackend() throws Exception {
        BlockingQueue<String> paths = new ArrayBlockingQueue<>(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.offer(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty(LocalBackend.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
            AppController.getInstance().addToRequestQueue(
                    new StringRequest("https://api.vendor.example/api/v1/ping", r -> { }, e -> { }));
            assertEquals("/api.vendor.example/api/v1/ping", paths.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void samsungFeaturesNeedSamsungAndTheLoginFlag() {
        assertFalse(AppController.isKnoxSupported());
        ShadowBuild.setManufacturer("samsung");
        assertTrue(AppController.isKnoxSupported());
        assertFalse(AppController.isSamsungFeatureEnabled(RuntimeEnvironment.getApplication()));
        AppController.setPrefInt(RuntimeEnvironment.getApplication(), "is_knox_support", 1);
        assertTrue(AppController.isSamsungFeatureEnabled(RuntimeEnvironment.getApplication()));
    }
}

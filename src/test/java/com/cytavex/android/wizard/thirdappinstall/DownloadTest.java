/*
 * Tests the remote catalog load and the APK downloads against a JDK HttpServer on the loopback
 * interface. The server answers each request from the files map, keyed by request path, and
 * records every request URI with its query string. Catalog entries resolve icons under
 * /<region>/icon/ and APKs under /<region>/apk/. Downloads are saved beneath
 * AppCategory.DOWNLOAD_PATH, which points into a temporary folder. AsyncTasks run inline, so
 * execute().get() returns the finished result.
 */
package com.cytavex.android.wizard.thirdappinstall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProgressDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/** The remote catalog and the APK downloads, against an HTTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String url;
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final List<String> requests = new ArrayList<String>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor((Executor) Runnable::run);
        AppCategory.DOWNLOAD_PATH = tmp.getRoot() + "/download/";
        // Port 0 lets the system pick a free port, which is read back when the URL is built below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // a body that the server cuts short after a longer announced length
            boolean cut = exchange.getRequestURI().getPath().contains("cut");
            // A length of -1 sends no body with the 404. For a cut path the server announces 100
            // bytes but writes only 4, so the client receives less than Content-Length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : cut ? 100 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        // The base URL ends with a slash, and the paths below follow the region/icon and
        // region/apk layout.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        files.put("/apps.xml", ("<apps><app id=\"com.example.reader\" name=\"Reader\" file=\"reader.apk\""
                + " icon=\"reader.png\" region=\"Common\" size=\"4\"/></apps>").getBytes());
        // The icon is a real PNG from the app's resources. The relative path means the tests must
        // run from the module folder.
        files.put("/Common/icon/reader.png", Files.readAllBytes(new File("src/main/res/drawable/check.png").toPath()));
        files.put("/Common/apk/reader.apk", new byte[] {1, 2, 3, 4});
    }

    @After
    public void stop() {
        server.stop(0);
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    @Test
    public void dataLoadingFetchesTheCatalogAndIcons() throws Exception {
        // The last argument becomes each app's top value. The request carries an LN query
        // parameter, each app records the server URL as its install URI, and the icon is saved
        // byte for byte under DOWNLOAD_PATH/icon.
        DataLoading loading = new DataLoading(app, app.getResources(), url, "down");
        assertTrue(loading.execute().get());

        assertTrue(requests.get(0).startsWith("/apps.xml?LN="));
        assertEquals(1, loading.getApps().size());
        App reader = loading.getApps().get(0);
        assertEquals("com.example.reader", reader.getId());
        assertEquals("down", reader.getTop());
        assertEquals(url, reader.getInstallURI());
        assertArrayEquals(files.get("/Common/icon/reader.png"),
                Files.readAllBytes(new File(AppCategory.DOWNLOAD_PATH + "icon/reader.png").toPath()));
    }

    private static List<App> apk(String file) {
        App apk = new App("Reader", "download", "", "", file, false);
        apk.region = "Common";
        List<App> apps = new ArrayList<App>();
        apps.add(apk);
        return apps;
    }

    @Test
    public void cutOrUnreachableDownloadsFailTheirTasks() throws Exception {
        files.put("/Common/apk/cut.apk", new byte[] {1, 2, 3, 4});
        // A short body fails the task and leaves no partial file behind.
        assertFalse(new DownloadTask(app, app.getResources(), url, apk("cut.apk")).execute().get());
        assertFalse(new File(AppCategory.DOWNLOAD_PATH + "apk/cut.apk").exists());

        // With the server stopped, the connection itself fails. Both kinds of task return false,
        // and the catalog load leaves its app list empty.
        server.stop(0);
        assertFalse(new DownloadTask(app, app.getResources(), url, apk("reader.apk")).execute().get());
        DataLoading loading = new DataLoading(app, app.getResources(), url, "down");
        assertFalse(loading.execute().get());
        assertTrue(loading.getApps().isEmpty());
    }

    @Test
    public void downloadTaskFetchesTheApksWithProgressShown() throws Exception {
        final List<Task> done = new ArrayList<Task>();
        AsyncDownloadTaskManager manager = new AsyncDownloadTaskManager(app, done::add);
        DownloadTask task = new DownloadTask(app, app.getResources(), url, apk("reader.apk"));

        // The manager runs the task, shows a progress dialog and closes it when done. The listener
        // is called once, and the reported task's app list is empty by then.
        manager.setupTask(task);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(ShadowProgressDialog.getLatestDialog());
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
        assertArrayEquals(files.get("/Common/apk/reader.apk"),
                Files.readAllBytes(new File(AppCategory.DOWNLOAD_PATH + "apk/reader.apk").toPath()));
        assertEquals(1, done.size());
        assertEquals(0, done.get(0).getApps().size());
    }
}

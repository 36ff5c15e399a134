package com.taldatia.instadownloader.all.videodownloader;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** A web server on 127.0.0.1 for the tests' pages and videos, and ways to wait and click. */
public final class TestSupport {
    interface Route {
        void handle(HttpExchange exchange) throws IOException;
    }

    private static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();
    private static final String BASE;

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                Route route = ROUTES.get(exchange.getRequestURI().getPath());
                if (route == null) {
                    answer(exchange, 404, new byte[0]);
                } else {
                    route.handle(exchange);
                }
                exchange.close();
            });
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            BASE = "http://127.0.0.1:" + server.getAddress().getPort();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestSupport() {
    }

    static String url(String path) {
        return BASE + path;
    }

    static void route(String path, Route route) {
        ROUTES.put(path, route);
    }

    static void serve(String path, String body) {
        serve(path, body.getBytes(StandardCharsets.UTF_8));
    }

    static void serve(String path, byte[] body) {
        route(path, exchange -> answer(exchange, 200, body));
    }

    static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] video(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + 7);
        return bytes;
    }

    static File folder(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    static File file(String folder, String name, byte[] content, long modified) throws IOException {
        File file = new File(folder(folder), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        file.setLastModified(modified);
        return file;
    }

    /** A device's legacy media store with nothing indexed yet. */
    public static class LegacyMediaStore extends ContentProvider {
        /** The thread of the last delete: a move's work, which must stay off the UI thread. */
        static volatile Thread deletedOn;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            deletedOn = Thread.currentThread();
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Runs the main looper until the condition holds; background work gets time in between. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting: " + what);
            Thread.sleep(20);
        }
    }

    static boolean hasContent(File file, byte[] content) {
        try {
            return file.isFile() && java.util.Arrays.equals(Files.readAllBytes(file.toPath()), content);
        } catch (IOException e) {
            return false;
        }
    }

    /** Whether some file directly in folder holds exactly content. */
    static boolean savedIn(String folder, byte[] content) {
        File[] files = folder(folder).listFiles();
        if (files == null) return false;
        for (File file : files) {
            if (hasContent(file, content)) return true;
        }
        return false;
    }

    /**
     * Readies a test's external storage. FileProvider keeps the roots it first read in a static
     * cache, while each Robolectric test gets a storage folder of its own: forget the last test's.
     * Robolectric's media store follows scoped storage and refuses files outside DCIM, Movies and
     * Pictures; this app uses legacy storage, whose media store just removes the rows that match.
     */
    static void freshStorage() throws ReflectiveOperationException {
        Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Clicks the item titled title in the popup menu that is showing. */
    static void clickMenuItem(String title) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            ListView list = find(windows.getRootView(name), ListView.class);
            if (list == null) continue;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof MenuItem && title.contentEquals(((MenuItem) item).getTitle())) {
                    list.performItemClick(null, i, i);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Measures and lays out list at the test screen's width, so that its rows exist. */
    public static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 720, list.getMeasuredHeight());
        return list;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}

package id.bradalin.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the start and the tests: a fresh Firestore stand-in, the sample store of
 * stubs/sample/store.json written through the stand-in's own API, and waiting for the app's work.
 */
public final class Store {

    public static final String MEMBER = "ayu@example.com";

    private Store() {
    }

    /** Forgets every document and listener of earlier tests, and signs out. */
    public static void reset() throws Exception {
        Field instance = FirebaseFirestore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        FirebaseAuth.getInstance().signOut();
    }

    /** How many snapshot listeners the Firestore stand-in holds now. */
    public static int listeners() throws Exception {
        Method client = FirebaseFirestore.class.getDeclaredMethod("client");
        client.setAccessible(true);
        Object instance = client.invoke(FirebaseFirestore.getInstance());
        Field listeners = instance.getClass().getDeclaredField("listeners");
        listeners.setAccessible(true);
        return ((List<?>) listeners.get(instance)).size();
    }

    /** Writes the sample store; "{sample}" in a value becomes the file address of stubs/sample. */
    public static void load() throws Exception {
        File folder = new File("stubs/sample").getAbsoluteFile();
        String base = folder.toURI().toString().replaceAll("/$", "");
        JSONObject store = new JSONObject(new String(Files.readAllBytes(new File(folder, "store.json").toPath()), StandardCharsets.UTF_8));
        for (Iterator<String> paths = store.keys(); paths.hasNext(); ) {
            String path = paths.next();
            set(path, (Map<String, Object>) value(store.get(path), base));
        }
        idle();
    }

    public static void set(String path, Map<String, Object> data) {
        FirebaseFirestore.getInstance().document(path).set(data);
    }

    /** The document as stored now. */
    public static DocumentSnapshot read(String path) {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().document(path).get();
        idle();
        return task.getResult();
    }

    /** A map from alternating keys and values. */
    public static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static Object value(Object value, String base) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.has("$date")) {
                return Date.from(Instant.parse(object.getString("$date")));
            }
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, value(object.get(key), base));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(value(((JSONArray) value).get(i), base));
            }
            return list;
        }
        return value instanceof String ? ((String) value).replace("{sample}", base) : value;
    }

    /** Runs what is waiting on the main looper. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles the main looper until the condition holds (work on other threads included), 10 s at most. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}

// A replacement for the Firebase Realtime Database (com.google.firebase.database), working in process:
// the whole tree is held in memory and, when the system property "lyricslibrary.db.file" names a file,
// kept in that JSON file (started from the seed resource /firebase-seed.json when the file is missing).
package com.google.firebase.database;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {

    static final String FILE_PROPERTY = "lyricslibrary.db.file";

    /** Firebase key order: keys that are 32-bit integers first (numerically), then the others as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private static FirebaseDatabase instance;
    private static String instanceFile;

    private final String file;
    /** The tree: nested TreeMaps (KEY_ORDER) with String/Long/Double/Boolean leaves. Never changed in place. */
    private Object root;
    private final List<Query.Registration> registrations = new ArrayList<>();

    private FirebaseDatabase(String file) {
        this.file = file;
        try {
            if (file != null && new File(file).exists()) {
                root = fromJson(new JsonParser().parse(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8)));
            } else {
                root = readSeed();
            }
        } catch (Exception e) {
            throw new DatabaseException("Cannot read the database: " + e);
        }
    }

    /** Returns the instance; a changed lyricslibrary.db.file setting gives a fresh instance read from the new file. */
    public static synchronized FirebaseDatabase getInstance() {
        String file = System.getProperty(FILE_PROPERTY);
        if (instance == null || !Objects.equals(file, instanceFile)) {
            instance = new FirebaseDatabase(file);
            instanceFile = file;
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalizePath(path));
    }

    // ---- tree access -------------------------------------------------------------------------

    synchronized Object read(String path) {
        if (path.equals(".info/connected")) return connected();
        Object node = root;
        for (String seg : segments(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(seg);
        }
        return node;
    }

    /** As in the real client, ".info/connected" is false while the device has no network. */
    private static Boolean connected() {
        try {
            android.content.Context app = (android.content.Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            android.net.NetworkInfo info = ((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable e) {
            return Boolean.TRUE;   // no Android application (the stand-in server)
        }
    }

    /** Sets each path (relative to the root) to its value, in one change, then notifies listeners. */
    synchronized void write(Map<String, Object> updates) {
        Object newRoot = root;
        for (Map.Entry<String, Object> e : updates.entrySet()) {
            if (e.getKey().startsWith(".info")) continue;
            newRoot = setAt(newRoot, segments(e.getKey()), 0, toTree(e.getValue()));
        }
        root = newRoot;
        // Each write rewrites the whole tree to the JSON file at once, through a temporary file
        // moved into place. A failure throws DatabaseException to the caller. The real client
        // instead sends writes to a server and reports failures through the returned Task.
        save();
        for (Query.Registration r : new ArrayList<>(registrations)) if (r.child != null) r.refresh();
        for (Query.Registration r : new ArrayList<>(registrations)) if (r.child == null) r.refresh();
    }

    synchronized void register(Query.Registration r) {
        registrations.add(r);
    }

    synchronized void unregister(String path, Object listener) {
        for (Query.Registration r : new ArrayList<>(registrations)) {
            if (r.listener() == listener && r.query.path.equals(path)) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    private static Object setAt(Object node, List<String> segs, int i, Object value) {
        if (i == segs.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) copy.putAll(cast(node));
        Object child = setAt(copy.get(segs.get(i)), segs, i + 1, value);
        if (child == null) copy.remove(segs.get(i));
        else copy.put(segs.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    private void save() {
        if (file == null) return;
        try {
            File f = new File(file).getAbsoluteFile();
            f.getParentFile().mkdirs();
            File tmp = new File(f.getPath() + ".tmp");
            String json = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                    .toJson(root == null ? new TreeMap<>() : root);
            Files.write(tmp.toPath(), json.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            throw new DatabaseException("Cannot write the database: " + e);
        }
    }

    private static Object readSeed() throws Exception {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase-seed.json")) {
            if (in == null) return null;
            return fromJson(new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)));
        }
    }

    private static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<String, JsonElement> c : ((JsonObject) e).entrySet()) {
                Object v = fromJson(c.getValue());
                if (v != null) map.put(c.getKey(), v);
            }
            return map.isEmpty() ? null : map;
        }
        if (e.isJsonArray()) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (int i = 0; i < e.getAsJsonArray().size(); i++) {
                Object v = fromJson(e.getAsJsonArray().get(i));
                if (v != null) map.put(String.valueOf(i), v);
            }
            return map.isEmpty() ? null : map;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) return number(p.getAsDouble());
        return p.getAsString();
    }

    // ---- Java values to tree values --------------------------------------------------------------

    static Object number(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 9.0e15) return (long) d;
        return d;
    }

    /** Converts a value given to setValue/updateChildren: maps, lists, scalars, or POJOs by their getters and public fields. */
    static Object toTree(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Number) return number(((Number) v).doubleValue());
        if (v instanceof Character || v instanceof Enum) return v.toString();
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (v instanceof Map) {
            // Map keys of any type become strings here through String.valueOf. The real client
            // rejects a map whose keys are not strings with a DatabaseException.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) put(map, String.valueOf(e.getKey()), e.getValue());
        } else if (v instanceof Collection) {
            int i = 0;
            for (Object o : (Collection<?>) v) put(map, String.valueOf(i++), o);
        } else {
            try {
                // Every public getter and public instance field is serialized. Annotations such as
                // @Exclude and @PropertyName, which the real client honours, are ignored here, so
                // each property name comes only from propertyName.
                for (Method m : v.getClass().getMethods()) {
                    String name = getterProperty(m);
                    if (name != null) put(map, name, m.invoke(v));
                }
                for (Field f : v.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) put(map, f.getName(), f.get(v));
                }
            } catch (Exception e) {
                throw new DatabaseException("Cannot serialize " + v.getClass().getName() + ": " + e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(TreeMap<String, Object> map, String key, Object value) {
        Object t = toTree(value);
        if (t != null) map.put(key, t);
    }

    private static String getterProperty(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class) return null;
        String n = m.getName();
        if (n.startsWith("get") && n.length() > 3 && m.getReturnType() != void.class) return propertyName(n.substring(3));
        if (n.startsWith("is") && n.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) return propertyName(n.substring(2));
        return null;
    }

    /** Firebase property naming: the leading capitals of the name after get/is/set are lowered (getPhoto_url -> photo_url). */
    static String propertyName(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++) c[i] = Character.toLowerCase(c[i]);
        return new String(c);
    }

    // ---- helpers -------------------------------------------------------------------------------

    static Integer intKey(String k) {
        if (!k.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long l = Long.parseLong(k);
        return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (int) l : null;
    }

    static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    static String normalizePath(String path) {
        return String.join("/", segments(path));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    // ---- push ids: 8 characters of time, then 12 that count up within the same millisecond ----

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static final int[] lastRandChars = new int[12];
    private static final Random random = new Random();

    static synchronized String pushId() {
        long now = System.currentTimeMillis();
        boolean duplicateTime = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!duplicateTime) {
            for (int i = 0; i < 12; i++) lastRandChars[i] = random.nextInt(64);
        } else {
            int i = 11;
            for (; i >= 0 && lastRandChars[i] == 63; i--) lastRandChars[i] = 0;
            if (i >= 0) lastRandChars[i]++;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandChars[i]);
        return new String(id);
    }
}

// A replacement for the Firebase Realtime Database Query: ordering, range and limit filters
// computed in process, and listeners that are called on the main looper whenever the result changes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    private static final Object UNSET = new Object();

    final FirebaseDatabase db;
    final String path;
    private String orderBy;
    private Object start = UNSET, end = UNSET;
    private int limitFirst, limitLast;

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderBy = orderBy;
        q.start = start;
        q.end = end;
        q.limitFirst = limitFirst;
        q.limitLast = limitLast;
        return q;
    }

    public Query orderByChild(String childPath) {
        Query q = copy();
        q.orderBy = FirebaseDatabase.normalizePath(childPath);
        return q;
    }

    public Query startAt(String value) {
        Query q = copy();
        q.start = value;
        return q;
    }

    public Query endAt(String value) {
        Query q = copy();
        q.end = value;
        return q;
    }

    public Query equalTo(String value) {
        return startAt(value).endAt(value);
    }

    /**
     * A limit of 0 or less is kept as "no limit", and both limits may be set on one query. The
     * real client throws IllegalArgumentException for a non-positive limit and for a second limit
     * call.
     */
    public Query limitToFirst(int limit) {
        Query q = copy();
        q.limitFirst = limit;
        return q;
    }

    public Query limitToLast(int limit) {
        Query q = copy();
        q.limitLast = limit;
        return q;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    /** Everything is held locally, so there is nothing to keep synced. */
    public void keepSynced(boolean keepSynced) {
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot;
        synchronized (db) {
            snapshot = new DataSnapshot(getRef(), result());
        }
        post(() -> listener.onDataChange(snapshot));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (db) {
            Registration r = new Registration(this, listener, null);
            db.register(r);
            r.refresh();
        }
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        synchronized (db) {
            Registration r = new Registration(this, null, listener);
            db.register(r);
            r.refresh();
        }
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unregister(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unregister(path, listener);
    }

    // ---- computing the result ----------------------------------------------------------------

    private boolean isPlain() {
        return orderBy == null && start == UNSET && end == UNSET && limitFirst == 0 && limitLast == 0;
    }

    /** The value at this location, its children filtered and ordered by the query (a LinkedHashMap in query order). */
    Object result() {
        Object node = db.read(path);
        if (isPlain()) return node;
        if (!(node instanceof Map)) return null;
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.cast(node).entrySet()) {
            if ((start == UNSET || compare(e.getKey(), e.getValue(), start) >= 0)
                    && (end == UNSET || compare(e.getKey(), e.getValue(), end) <= 0)) entries.add(e);
        }
        entries.sort((a, b) -> {
            int c = orderBy == null ? 0 : compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
            return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
        });
        if (limitFirst > 0 && entries.size() > limitFirst) entries = entries.subList(0, limitFirst);
        if (limitLast > 0 && entries.size() > limitLast) entries = entries.subList(entries.size() - limitLast, entries.size());
        if (entries.isEmpty()) return null;
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) out.put(e.getKey(), e.getValue());
        return out;
    }

    private int compare(String key, Object value, Object bound) {
        // Without orderByChild, bounds are compared with keys here. The real client's default
        // order is by priority, which this stub does not store.
        if (orderBy == null) return FirebaseDatabase.KEY_ORDER.compare(key, String.valueOf(bound));
        return compareValues(orderValue(value), bound);
    }

    private Object orderValue(Object child) {
        for (String seg : FirebaseDatabase.segments(orderBy)) {
            if (!(child instanceof Map)) return null;
            child = ((Map<?, ?>) child).get(seg);
        }
        return child;
    }

    /** Firebase value order: null, false, true, numbers, strings, then objects. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A lasting listener: on each change the result is computed again and compared with what the listener last got. */
    static class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        volatile boolean active = true;
        private Object last;
        private boolean sent;

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }

        Object listener() {
            return value != null ? value : child;
        }

        void refresh() {
            Object now = query.result();
            if (value != null) {
                if (sent && Objects.equals(now, last)) return;
                sent = true;
                last = now;
                final DataSnapshot snapshot = new DataSnapshot(query.getRef(), now);
                post(() -> {
                    if (active) value.onDataChange(snapshot);
                });
                return;
            }
            Map<String, Object> before = children(last), after = children(now);
            last = now;
            final List<Runnable> events = new ArrayList<>();
            List<String> keys = new ArrayList<>(before.keySet());
            for (final String k : before.keySet()) {
                if (!after.containsKey(k)) {
                    keys.remove(k);
                    final DataSnapshot s = snapshot(k, before.get(k));
                    events.add(() -> child.onChildRemoved(s));
                }
            }
            String prev = null;
            for (final String k : after.keySet()) {
                final DataSnapshot s = snapshot(k, after.get(k));
                final String p = prev;
                // Unchanged children keep their order; added and changed ones are placed after their new predecessor.
                if (!keys.contains(k)) {
                    keys.add(keys.indexOf(p) + 1, k);
                    events.add(() -> child.onChildAdded(s, p));
                } else if (!Objects.equals(before.get(k), after.get(k))) {
                    events.add(() -> child.onChildChanged(s, p));
                    int at = keys.indexOf(k);
                    if (!Objects.equals(at == 0 ? null : keys.get(at - 1), p)) {
                        keys.remove(k);
                        keys.add(keys.indexOf(p) + 1, k);
                        events.add(() -> child.onChildMoved(s, p));
                    }
                }
                prev = k;
            }
            if (events.isEmpty()) return;
            post(() -> {
                for (Runnable e : events) if (active) e.run();
            });
        }

        private DataSnapshot snapshot(String key, Object v) {
            return new DataSnapshot(query.getRef().child(key), v);
        }

        private static Map<String, Object> children(Object v) {
            return v instanceof Map ? FirebaseDatabase.cast(v) : new LinkedHashMap<>();
        }
    }
}

// Stand-in for com.google.firebase.database.Query (Firebase Realtime Database): ordering, filtering and
// listeners over the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final String[] path;
    private final String orderBy;
    private final boolean hasEqual;
    private final String equal;
    private final int first, last;

    Query(String[] path, String orderBy, boolean hasEqual, String equal, int first, int last) {
        this.path = path;
        this.orderBy = orderBy;
        this.hasEqual = hasEqual;
        this.equal = equal;
        this.first = first;
        this.last = last;
    }

    /**
     * Replaces any earlier ordering; Firebase throws IllegalArgumentException when orderBy is
     * called twice.
     */
    public Query orderByChild(String child) {
        return new Query(path, child, hasEqual, equal, first, last);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, true, value, first, last);
    }

    /**
     * Clears any limitToLast, and zero or less means no limit; Firebase throws
     * IllegalArgumentException for a second limit or a limit that is not positive.
     */
    public Query limitToFirst(int n) {
        return new Query(path, orderBy, hasEqual, equal, n, 0);
    }

    /**
     * Clears any limitToFirst; Firebase rejects a second limit or a limit that is not positive.
     */
    public Query limitToLast(int n) {
        return new Query(path, orderBy, hasEqual, equal, 0, n);
    }

    public Task<DataSnapshot> get() {
        return FirebaseDatabase.done(new DataSnapshot(ref(), view(FirebaseDatabase.read(path))));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.add(new Reg(this, listener, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.add(new Reg(this, listener, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.add(new Reg(this, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.remove(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.remove(path, listener);
    }

    private DatabaseReference ref() {
        return new DatabaseReference(path);
    }

    private boolean plain() {
        return orderBy == null && !hasEqual && first == 0 && last == 0;
    }

    /** What a value listener sees: the node itself, or for a query its chosen children in order. */
    private Object view(Object node) {
        if (plain()) return node;
        Map<String, Object> m = children(node);
        return m.isEmpty() ? null : m;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> children(Object node) {
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        if (node instanceof Map) list.addAll(((Map<String, Object>) node).entrySet());
        String[] by = orderBy == null ? null : Values.split(orderBy);
        if (by != null) {
            list.sort((x, y) -> {
                int c = Values.compareValues(Values.nodeAt(x.getValue(), by, 0), Values.nodeAt(y.getValue(), by, 0));
                return c != 0 ? c : Values.KEY_ORDER.compare(x.getKey(), y.getKey());
            });
        }
        if (hasEqual) list.removeIf(e -> !Objects.equals(equal, by == null ? e.getKey() : Values.nodeAt(e.getValue(), by, 0)));
        if (first > 0 && list.size() > first) list = list.subList(0, first);
        if (last > 0 && list.size() > last) list = list.subList(list.size() - last, list.size());
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : list) out.put(e.getKey(), e.getValue());
        return out;
    }

    /** A listener attached at a query; it remembers what it last saw so that only changes are told. */
    static final class Reg {
        final Query query;
        final Object listener;
        final boolean once;
        volatile boolean active = true;
        private Object lastNode, lastValue;
        private Map<String, Object> lastChildren = Collections.emptyMap();

        Reg(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }

        /** Called with the database lock held, after each write and once when attached. */
        void update(boolean initial) {
            Object node = FirebaseDatabase.read(query.path);
            if (!initial && node == lastNode) return;
            lastNode = node;
            DatabaseReference ref = query.ref();
            if (listener instanceof ValueEventListener) {
                Object value = query.view(node);
                if (!initial && Objects.equals(value, lastValue)) return;
                lastValue = value;
                ValueEventListener l = (ValueEventListener) listener;
                FirebaseDatabase.post(() -> {
                    if (!active) return;
                    if (once) FirebaseDatabase.drop(this);
                    l.onDataChange(new DataSnapshot(ref, value));
                });
                return;
            }
            // Only removed, added and changed events are posted; onChildMoved is never called,
            // though Firebase reports a child whose position changes.
            ChildEventListener l = (ChildEventListener) listener;
            Map<String, Object> old = lastChildren, now = query.children(node);
            lastChildren = now;
            for (Map.Entry<String, Object> e : old.entrySet()) {
                if (now.containsKey(e.getKey())) continue;
                DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                FirebaseDatabase.post(() -> { if (active) l.onChildRemoved(s); });
            }
            String prev = null;
            for (Map.Entry<String, Object> e : now.entrySet()) {
                Object before = old.get(e.getKey());
                DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                String p = prev;
                if (before == null) FirebaseDatabase.post(() -> { if (active) l.onChildAdded(s, p); });
                else if (!before.equals(e.getValue())) FirebaseDatabase.post(() -> { if (active) l.onChildChanged(s, p); });
                prev = e.getKey();
            }
        }
    }
}

// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database): one in-memory
// database for the process. Writes change the tree at once; listener callbacks and task completions are
// posted to the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    static final Object LOCK = new Object();
    private static final Map<String, Object> INFO;
    static {
        TreeMap<String, Object> info = new TreeMap<>(Values.KEY_ORDER);
        info.put("connected", true);
        info.put("serverTimeOffset", 0L);
        INFO = Collections.unmodifiableSortedMap(info);
    }
    private static Object root;
    private static final List<Query.Reg> regs = new ArrayList<>();
    /** onDisconnect operations recorded by path ("a/b"); a null value means remove. Nothing runs them. */
    static final Map<String, Object> onDisconnect = new LinkedHashMap<>();

    private FirebaseDatabase() { }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(Values.split(path));
    }

    /** For tests only: empties the database and drops every listener and onDisconnect operation. */
    public static void resetForTests() {
        synchronized (LOCK) {
            root = null;
            for (Query.Reg r : regs) r.active = false;
            regs.clear();
            onDisconnect.clear();
        }
    }

    static Object read(String[] path) {
        synchronized (LOCK) {
            if (path.length > 0 && path[0].equals(".info")) return Values.nodeAt(INFO, path, 1);
            return Values.nodeAt(root, path, 0);
        }
    }

    /** Writes the given (already normalized) values at the given paths as one change, then posts the events. */
    static void write(List<String[]> paths, List<Object> values) {
        synchronized (LOCK) {
            Object r = root;
            for (int i = 0; i < paths.size(); i++) r = Values.setAt(r, paths.get(i), 0, values.get(i));
            if (r == root) return;
            root = r;
            for (Query.Reg reg : new ArrayList<>(regs)) if (!reg.once) reg.update(false);
        }
    }

    static void write(String[] path, Object value) {
        write(Collections.singletonList(path), Collections.singletonList(value));
    }

    static void add(Query.Reg reg) {
        synchronized (LOCK) {
            regs.add(reg);
            reg.update(true);
        }
    }

    static void drop(Query.Reg reg) {
        synchronized (LOCK) {
            reg.active = false;
            regs.remove(reg);
        }
    }

    static void remove(String[] path, Object listener) {
        synchronized (LOCK) {
            for (Iterator<Query.Reg> it = regs.iterator(); it.hasNext(); ) {
                Query.Reg r = it.next();
                if (r.listener == listener && Arrays.equals(r.query.path, path)) {
                    r.active = false;
                    it.remove();
                }
            }
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A task that completes with the result on the main looper, after the events already posted. */
    static <T> Task<T> done(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setResult(result));
        return source.getTask();
    }
}

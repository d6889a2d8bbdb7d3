// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database): a path in the
// in-memory tree of FirebaseDatabase. Writes apply at the call; events and completions come on the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime, pushCount;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(String[] path) {
        super(path, null, false, null, 0, 0);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(Values.join(path, Values.split(pathString)));
    }

    /** A child with a new unique key; keys sort in the order they were made (time, then a counter). */
    public DatabaseReference push() {
        char[] key = new char[20];
        synchronized (DatabaseReference.class) {
            long t = lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime);
            long n = ++pushCount;
            for (int i = 7; i >= 0; i--, t /= 64) key[i] = PUSH_CHARS.charAt((int) (t % 64));
            for (int i = 19; i >= 8; i--, n /= 64) key[i] = PUSH_CHARS.charAt((int) (n % 64));
        }
        return child(new String(key));
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(path, Values.normalize(value));
        return FirebaseDatabase.done(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        if (listener != null) FirebaseDatabase.post(() -> listener.onComplete(null, this));
    }

    /** Keys are paths relative to this reference ("a/b"; a leading "/" changes nothing); null deletes. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        List<String[]> paths = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        synchronized (FirebaseDatabase.LOCK) {
            for (Map.Entry<String, Object> e : update.entrySet()) {
                paths.add(Values.join(path, Values.split(e.getKey())));
                values.add(Values.normalize(e.getValue()));
            }
            FirebaseDatabase.write(paths, values);
        }
        return FirebaseDatabase.done(null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        updateChildren(update);
        if (listener != null) FirebaseDatabase.post(() -> listener.onComplete(null, this));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Runs the handler at once on the current data; its events are posted before onComplete. */
    public void runTransaction(Transaction.Handler handler) {
        DatabaseError error = null;
        boolean committed = false;
        Object after;
        synchronized (FirebaseDatabase.LOCK) {
            MutableData data = new MutableData(new Object[] {FirebaseDatabase.read(path)}, new String[0]);
            try {
                Transaction.Result result = handler.doTransaction(data);
                if (result != null && result.data != null) {
                    FirebaseDatabase.write(path, result.data.root());
                    committed = true;
                }
            } catch (RuntimeException e) {
                error = new DatabaseError("Transaction failed: " + e);
            }
            after = FirebaseDatabase.read(path);
        }
        DatabaseError e = error;
        boolean c = committed;
        DataSnapshot snapshot = e == null ? new DataSnapshot(this, after) : null;
        FirebaseDatabase.post(() -> handler.onComplete(e, c, snapshot));
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(String.join("/", path));
    }
}

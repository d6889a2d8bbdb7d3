// Stand-in for com.google.firebase.database.OnDisconnect (Firebase Realtime Database): the operations are only
// recorded in FirebaseDatabase.onDisconnect, since this process never disconnects.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

public class OnDisconnect {
    private final String path;

    OnDisconnect(String path) {
        this.path = path;
    }

    public Task<Void> setValue(Object value) {
        synchronized (FirebaseDatabase.LOCK) {
            FirebaseDatabase.onDisconnect.put(path, value);
        }
        return FirebaseDatabase.done(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<Void> cancel() {
        synchronized (FirebaseDatabase.LOCK) {
            FirebaseDatabase.onDisconnect.keySet().removeIf(p -> path.isEmpty() || p.equals(path) || p.startsWith(path + "/"));
        }
        return FirebaseDatabase.done(null);
    }
}

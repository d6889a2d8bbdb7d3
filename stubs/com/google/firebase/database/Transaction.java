// Stand-in for com.google.firebase.database.Transaction (Firebase Realtime Database): transaction results and
// the handler that DatabaseReference.runTransaction calls.
package com.google.firebase.database;

public class Transaction {
    public static final class Result {
        final MutableData data;

        private Result(MutableData data) {
            this.data = data;
        }
    }

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static Result success(MutableData data) {
        return new Result(data);
    }

    public static Result abort() {
        return new Result(null);
    }
}

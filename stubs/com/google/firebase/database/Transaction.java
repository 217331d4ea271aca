// Stand-in for com.google.firebase.database.Transaction (see DatabaseReference.runTransaction).
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final MutableData mData;

        Result(MutableData data) {
            mData = data;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(resultData);
    }
}

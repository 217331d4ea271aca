// Stand-in for com.google.firebase.database.Query (see FirebaseDatabase): listeners at one location
// of the in-memory tree.
package com.google.firebase.database;

public class Query {
    final FirebaseDatabase mDatabase;
    final String mPath;

    Query(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = path;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.listen(getRef(), listener, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mDatabase.listen(getRef(), listener, true);
        return listener;
    }

    /** Posts the current data once; the listener is not kept. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(getRef(), mDatabase.get(mPath));
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.unlisten(mPath, listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        mDatabase.unlisten(mPath, listener, true);
    }

    /** The app only takes getRef() of this query, the location itself, so no range is kept. */
    public Query startAt(String value) {
        return new Query(mDatabase, mPath);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(mDatabase, mPath);
    }
}

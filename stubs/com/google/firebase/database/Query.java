// Stand-in for com.google.firebase.database.Query (see FirebaseDatabase): listeners at one location
// of the in-memory tree, optionally from a start key on.
package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase mDatabase;
    final String mPath;
    private final boolean mByKey;
    private final String mStartAt;

    Query(FirebaseDatabase database, String path) {
        this(database, path, false, null);
    }

    private Query(FirebaseDatabase database, String path, boolean byKey, String startAt) {
        mDatabase = database;
        mPath = path;
        mByKey = byKey;
        mStartAt = startAt;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.listen(this, listener, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mDatabase.listen(this, listener, true);
        return listener;
    }

    /** Posts the current data once; the listener is not kept. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(getRef(), filter(mDatabase.get(mPath)));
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

    public Query orderByKey() {
        // A second call just rebuilds the query; the real client throws when a query is given a
        // second orderBy.
        return new Query(mDatabase, mPath, true, mStartAt);
    }

    /**
     * Keeps the children from value on, in this query's order. Without orderByKey that is priority
     * order, and as nothing here sets a priority, every child comes before any value.
     */
    public Query startAt(String value) {
        // A second call replaces the start; the real client throws IllegalArgumentException when
        // startAt is called twice.
        return new Query(mDatabase, mPath, mByKey, value);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(mDatabase, mPath);
    }

    /** The node as this query sees it: without the children before the start. */
    @SuppressWarnings("unchecked")
    Object filter(Object node) {
        if (mStartAt == null || !(node instanceof Map)) {
            return node;
        }
        Map<String, Object> kept = new TreeMap<>();
        for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
            if (mByKey && compareKeys(child.getKey(), mStartAt) >= 0) {
                kept.put(child.getKey(), child.getValue());
            }
        }
        return kept.isEmpty() ? null : kept;
    }

    /** The database's key order: keys that read as 32-bit integers first, by value, then the rest. */
    private static int compareKeys(String a, String b) {
        Integer x = asInt(a);
        Integer y = asInt(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        try {
            return key.matches("-?[1-9][0-9]*|0") ? Integer.valueOf(key) : null;
        } catch (NumberFormatException tooLong) {
            return null;
        }
    }
}

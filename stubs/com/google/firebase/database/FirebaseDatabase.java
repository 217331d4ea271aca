// Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database), which
// is not served, and whose server can't be had here. It keeps one JSON-like tree in memory for the
// life of the process: maps of child keys for nodes, strings, booleans and numbers for leaves. Every
// write copies the maps along its path, so a snapshot stays as it was read. Listener callbacks are
// posted to the main looper, as the real client calls back later, never inside the calling method.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase sInstance;

    private Object mRoot;
    private final List<Registration> mRegistrations = new ArrayList<>();
    private final Set<String> mRefused = new HashSet<>();

    /**
     * Needs no FirebaseApp; the real getInstance throws IllegalStateException when the default app
     * was never initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static String join(String path, String child) {
        StringBuilder joined = new StringBuilder(path);
        for (String key : child.split("/")) {
            if (!key.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(key);
            }
        }
        return joined.toString();
    }

    @SuppressWarnings("unchecked")
    static Object get(Object node, String path) {
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                node = node instanceof Map ? ((Map<String, Object>) node).get(key) : null;
            }
        }
        return node;
    }

    Object get(String path) {
        return get(mRoot, path);
    }

    /** Writes each value (already in tree form, null deletes) at its path, then tells the listeners. */
    void write(Map<String, Object> values) {
        Object before = mRoot;
        // Overlapping paths from updateChildren are applied in HashMap order, and the later one
        // wins; the real client rejects a path that is an ancestor of another with
        // DatabaseException.
        for (Map.Entry<String, Object> value : values.entrySet()) {
            mRoot = set(mRoot, value.getKey().isEmpty() ? new String[0] : value.getKey().split("/"), 0, value.getValue());
        }
        for (Registration registration : new ArrayList<>(mRegistrations)) {
            Object old = registration.mQuery.filter(get(before, registration.mPath));
            Object now = registration.mQuery.filter(get(mRoot, registration.mPath));
            if (!Objects.equals(old, now)) {
                registration.changed(old, now);
            }
        }
    }

    /** Returns a copy of node with value at keys[i..]; maps left empty become null, so they vanish. */
    @SuppressWarnings("unchecked")
    private static Object set(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        Map<String, Object> copy = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        Object child = set(copy.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            copy.remove(keys[i]);
        } else {
            copy.put(keys[i], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /**
     * Refuses the next listen at path with permission denied, as the server's rules can; the
     * stand-in has no rules, so only a test sets this.
     */
    public void refuseNextRead(String path) {
        mRefused.add(join("", path));
    }

    void listen(Query query, final Object listener, final boolean children) {
        DatabaseReference ref = query.getRef();
        if (mRefused.remove(ref.mPath)) {
            final DatabaseError error = new DatabaseError(DatabaseError.PERMISSION_DENIED, "Permission denied");
            post(new Runnable() {
                @Override
                public void run() {
                    if (children) {
                        ((ChildEventListener) listener).onCancelled(error);
                    } else {
                        ((ValueEventListener) listener).onCancelled(error);
                    }
                }
            });
            return;
        }
        Registration registration = new Registration(query, listener, children);
        mRegistrations.add(registration);
        if (!children) {
            registration.deliver(new DataSnapshot(ref, query.filter(get(ref.mPath))));
        } else {
            registration.changed(null, query.filter(get(ref.mPath)));
        }
    }

    void unlisten(String path, Object listener, boolean children) {
        for (Registration registration : new ArrayList<>(mRegistrations)) {
            if (registration.mListener == listener && registration.mPath.equals(path) && registration.mChildren == children) {
                mRegistrations.remove(registration);
            }
        }
    }

    private class Registration {
        final Query mQuery;
        final DatabaseReference mRef;
        final String mPath;
        final Object mListener;
        final boolean mChildren;

        Registration(Query query, Object listener, boolean children) {
            mQuery = query;
            mRef = query.getRef();
            mPath = mRef.mPath;
            mListener = listener;
            mChildren = children;
        }

        /** Posts the events that take a listener from the data before to the data now. */
        @SuppressWarnings("unchecked")
        void changed(Object before, Object now) {
            if (!mChildren) {
                deliver(new DataSnapshot(mRef, now));
                return;
            }
            Map<String, Object> old = before instanceof Map ? (Map<String, Object>) before : Collections.<String, Object>emptyMap();
            Map<String, Object> current = now instanceof Map ? (Map<String, Object>) now : Collections.<String, Object>emptyMap();
            for (Map.Entry<String, Object> child : old.entrySet()) {
                if (!current.containsKey(child.getKey())) {
                    deliver(new DataSnapshot(mRef.child(child.getKey()), child.getValue()), null, 'r');
                }
            }
            // previous follows the TreeMap's string order, so "10" comes before "2"; the real
            // client's key order puts keys that read as 32-bit integers first.
            String previous = null;
            for (Map.Entry<String, Object> child : current.entrySet()) {
                Object was = old.get(child.getKey());
                if (!child.getValue().equals(was)) {
                    deliver(new DataSnapshot(mRef.child(child.getKey()), child.getValue()), previous, was == null ? 'a' : 'c');
                }
                previous = child.getKey();
            }
        }

        void deliver(final DataSnapshot snapshot) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mRegistrations.contains(Registration.this)) {
                        ((ValueEventListener) mListener).onDataChange(snapshot);
                    }
                }
            });
        }

        void deliver(final DataSnapshot snapshot, final String previous, final char event) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mRegistrations.contains(Registration.this)) {
                        ChildEventListener listener = (ChildEventListener) mListener;
                        if (event == 'a') {
                            listener.onChildAdded(snapshot, previous);
                        } else if (event == 'c') {
                            listener.onChildChanged(snapshot, previous);
                        } else {
                            listener.onChildRemoved(snapshot);
                        }
                    }
                }
            });
        }
    }
}

// Stand-in for com.google.firebase.database.DatabaseReference (see FirebaseDatabase): a location of
// the in-memory tree, and the writes to it.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {
    private static long sLastPushTime;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(mDatabase, FirebaseDatabase.join(mPath, path));
    }

    /** A child with a new unique key; keys sort in the order they were made. */
    public DatabaseReference push() {
        // Keys are a dash and 19 zero-padded digits, not the real 20-character push IDs built from
        // a timestamp and random characters.
        sLastPushTime = Math.max(sLastPushTime + 1, System.currentTimeMillis());
        return child(String.format("-%019d", sLastPushTime));
    }

    /** The last part of the path; null at the root. */
    public String getKey() {
        return mPath.isEmpty() ? null : mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        mDatabase.write(Collections.singletonMap(mPath, ClassMapper.toTree(value)));
        return Tasks.forResult(null);
    }

    /** Writes each value at its path below this location, all before any listener hears of it. */
    public Task<Void> updateChildren(Map<String, Object> children) {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, Object> child : children.entrySet()) {
            values.put(FirebaseDatabase.join(mPath, child.getKey()), ClassMapper.toTree(child.getValue()));
        }
        mDatabase.write(values);
        return Tasks.forResult(null);
    }

    public void removeValue(final CompletionListener listener) {
        setValue(null);
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    /** Runs the handler on the main looper with the data here, and writes what it returns. */
    public void runTransaction(final Transaction.Handler handler) {
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                // Calls doTransaction once and always reports a commit; the real client may call
                // it several times, starting from cached or null data.
                Transaction.Result result = handler.doTransaction(new MutableData(mDatabase.get(mPath)));
                mDatabase.write(Collections.singletonMap(mPath, result.mData.mValue));
                handler.onComplete(null, true, new DataSnapshot(DatabaseReference.this, mDatabase.get(mPath)));
            }
        });
    }
}

// Stand-in for com.google.firebase.database.DataSnapshot (see FirebaseDatabase): the data at one
// location as it was when read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference mRef;
    private final Object mValue;

    DataSnapshot(DatabaseReference ref, Object value) {
        mRef = ref;
        mValue = value;
    }

    /** A map of the children, a String, Boolean, Long or Double, or null where nothing is stored. */
    public Object getValue() {
        return mValue;
    }

    public <T> T getValue(Class<T> valueType) {
        return ClassMapper.fromTree(mValue, valueType);
    }

    public String getKey() {
        return mRef.getKey();
    }

    public DatabaseReference getRef() {
        return mRef;
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        // Children come in the TreeMap's string key order, so "10" comes before "2"; the real
        // client's key order puts keys that read as 32-bit integers first, by value.
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof Map) {
            for (Object key : ((Map<?, ?>) mValue).keySet()) {
                children.add(child((String) key));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return mValue instanceof Map ? ((Map<?, ?>) mValue).size() : 0;
    }

    public boolean hasChild(String path) {
        return child(path).mValue != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(mRef.child(path), FirebaseDatabase.get(mValue, path));
    }
}

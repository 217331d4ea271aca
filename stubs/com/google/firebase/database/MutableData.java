// Stand-in for com.google.firebase.database.MutableData (see FirebaseDatabase): the data a
// transaction reads and replaces.
package com.google.firebase.database;

public class MutableData {
    Object mValue;

    MutableData(Object value) {
        mValue = value;
    }

    public Object getValue() {
        return mValue;
    }

    public void setValue(Object value) {
        mValue = ClassMapper.toTree(value);
    }
}

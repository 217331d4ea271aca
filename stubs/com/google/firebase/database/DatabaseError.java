// Stand-in for com.google.firebase.database.DatabaseError. The in-memory tree refuses a read only
// when a test asks it to (FirebaseDatabase.refuseNextRead).
package com.google.firebase.database;

public class DatabaseError {
    public static final int PERMISSION_DENIED = -3;

    private final int mCode;
    private final String mMessage;

    DatabaseError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public DatabaseException toException() {
        // The real one puts a fixed label before the message.
        return new DatabaseException(mMessage);
    }
}

/*
 * Gives the tests shared tools. newProcess clears static singletons so each test starts like a new
 * process. idle runs the main looper, where database callbacks and UI updates are delivered. read
 * and addToList go through the app's own database root. read relies on idle, because its snapshot
 * arrives only through a callback run by the looper.
 */
package com.galtetra.dailyquestions;

import android.os.Looper;

import com.galtetra.dailyquestions.models.Question;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a fresh process's state, the main looper's run, and reads of the data. */
final class AppDriver {

    /** Forgets what the stand-ins and the bus hold for the process, as a new process would. */
    static void newProcess() throws Exception {
        // Nulling these static fields makes the next getInstance or getBus call build a new
        // object.
        forget(FirebaseAuth.class, "sInstance");
        forget(FirebaseDatabase.class, "sInstance");
        forget(QuestionContentProvider.class, "mBus");
        QuestionUtilities.refreshDatabase();
    }

    /**
     * Reflection reaches a private static field; a null target works here only because the field
     * is static.
     */
    private static void forget(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper a little past what is due now, so the frame after a change is drawn too. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static DataSnapshot read(String path) {
        // A one-slot array lets the anonymous listener hand its snapshot back.
        final DataSnapshot[] read = new DataSnapshot[1];
        QuestionUtilities.getDatabase().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                read[0] = dataSnapshot;
            }

            // A cancelled read leaves the slot empty, so read then returns null.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The listener runs only while the looper runs, so read must idle before it returns.
        idle();
        return read[0];
    }

    /** Adds a question to the signed-in user's list and returns its key. */
    static String addToList(String text, boolean active) {
        Question question = new Question();
        question.text = text;
        question.active = active;
        // push() makes a new unique child key before the value is written.
        DatabaseReference ref = QuestionUtilities.getDatabase().child(QuestionUtilities.questionListPath()).push();
        ref.setValue(question);
        return ref.getKey();
    }
}

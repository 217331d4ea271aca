/*
 * Static helpers that build the per-user database paths and the week and day keys, plus one shared
 * root reference. Every user path embeds the current uid from getUid, so no path helper may run
 * before a user is signed in. Week and day keys are read from a clock shifted twelve hours back.
 * setupNewWeek seeds a week's questions node from the user's question list, first creating a
 * default question if the list is empty.
 */
package com.galtetra.dailyquestions;

import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.galtetra.dailyquestions.models.Question;
import com.galtetra.dailyquestions.models.QuestionEntry;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class QuestionUtilities {
    private static final String TAG = "QuestionUtilities";

    /**
     * Shared by all callers; created lazily by getDatabase and replaced by refreshDatabase.
     */
    private static DatabaseReference mRef = null;

    // lazy loading root reference to the database
    public static DatabaseReference getDatabase() {
        if (mRef == null) {
            mRef = FirebaseDatabase.getInstance().getReference();
        }
        return mRef;
    }

    public static void refreshDatabase() {
        mRef = FirebaseDatabase.getInstance().getReference();
    }

    // just grabs a friendlier version of the current date
    public static String currentWeekDisplay() {
        GregorianCalendar cal = getCurrentCalendar();
        // Week 5 of 2017 gives "5 2017", with a space, unlike the key from getCurrentWeek.
        return String.valueOf(cal.get(Calendar.WEEK_OF_YEAR)) + " "
                + String.valueOf(weekYear(cal));
    }

    // grabs the unique week identifier
    public static String getCurrentWeek() {
        GregorianCalendar cal = getCurrentCalendar();
        // Week number and year are joined with no separator, so week 5 of 2017 becomes
        // "52017". It is worked out on each call, so it follows the week rolling over.
        return String.valueOf(cal.get(Calendar.WEEK_OF_YEAR)) + String.valueOf(weekYear(cal));
    }

    // The year the week belongs to: the last days of December can already count as week 1 of the
    // next year, and the first days of January as the last week of the year before.
    private static int weekYear(GregorianCalendar cal) {
        int week = cal.get(Calendar.WEEK_OF_YEAR);
        int month = cal.get(Calendar.MONTH);
        // 31 December falling in week 1 gives year + 1, and 1 January falling in week 52 gives
        // year − 1; any other date keeps its own year.
        return cal.get(Calendar.YEAR) + (week == 1 && month == Calendar.DECEMBER ? 1 : week > 50 && month == Calendar.JANUARY ? -1 : 0);
    }

    private static GregorianCalendar getCurrentCalendar() {
        GregorianCalendar cal = new GregorianCalendar();
        // Shifting twelve hours back makes a time before noon count as the previous day; Monday
        // 09:00 reads as Sunday 21:00, giving "sun" and possibly the previous week's key. 1000 *
        // 60 * 60 * 12 is 43,200,000, which fits in an int.
        cal.setTimeInMillis(System.currentTimeMillis() - (1000 * 60 * 60 * 12));
        return cal;
    }

    // returns today, friendly style
    public static String currentDayDisplay() {
        GregorianCalendar cal = getCurrentCalendar();
        // Sunday falls to the default.
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY: return "Monday";
            case Calendar.TUESDAY: return "Tuesday";
            case Calendar.WEDNESDAY: return "Wednesday";
            case Calendar.THURSDAY: return "Thursday";
            case Calendar.FRIDAY: return "Friday";
            case Calendar.SATURDAY: return "Saturday";
            default: return "Sunday";
        }
    }

    // returns unique ID for today
    public static String currentDay() {
        GregorianCalendar cal = getCurrentCalendar();
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY: return "mon";
            case Calendar.TUESDAY: return "tue";
            case Calendar.WEDNESDAY: return "wed";
            case Calendar.THURSDAY: return "thu";
            case Calendar.FRIDAY: return "fri";
            case Calendar.SATURDAY: return "sat";
            default: return "sun";
        }
    }

    // the database path to this question for today
    public static String todaysAnswer(String question) {
        // A question id "abc" on Monday of week 5 in 2017 gives
        // /users/<uid>/weeks/52017/questions/abc/mon.
        return currentQuestionsPath() + "/" + question + "/" + currentDay();
    }

    public static String currentQuestionsPath() {
        return currentWeekPath() + "/questions";
    }

    public static String currentWeekPath() {
        return "/users/" + getUid() + "/weeks/" + getCurrentWeek();
    }

    public static String currentUserWeeksPath() {
        return "/users/" + getUid() + "/weeks/";
    }

    public static String questionListPath() {
        return "/users/" + getUid() + "/questions";
    }

    public static String weekStringNameInPast(int howMany) {
        GregorianCalendar cal = new GregorianCalendar();
        // The 1000L makes the week offset a long multiplication. howMany = 1 gives the key one
        // week earlier, under the same twelve-hour shift; howMany = 0 matches getCurrentWeek.
        cal.setTimeInMillis(System.currentTimeMillis() - (1000 * 60 * 60 * 12) - (1000L * 60 * 60 * 24 * 7 * howMany));
        return String.valueOf(cal.get(Calendar.WEEK_OF_YEAR)) + String.valueOf(weekYear(cal));
    }

    /*
        creates a map suitable to use to set some default values for setting questions entries.
     */
    public static Map<String, Object> questionTextUpdates(String questionId, String value) {
        Map<String, Object> data = new HashMap<>();
        // Both paths are keyed by the same id, so one multi-path update keeps the text equal in
        // the question list and in this week's entry.
        data.put(questionListPath() + "/" + questionId + "/text", value);
        data.put(currentQuestionsPath() + "/" + questionId + "/text", value);
        return data;
    }

    public static String getUid() {
        // getCurrentUser should never be called when null
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    public static String userFlagPath() {
        return "/users/" + getUid() + "/metadata/authenticated";
    }

    /**
     * ref is meant to be a week's questions node. The user's question list is read once, and the
     * result decides between seeding a default question and copying the existing ones.
     */
    public static void setupNewWeek(final DatabaseReference ref) {
        QuestionUtilities.getDatabase().child(QuestionUtilities.questionListPath()).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // With an empty list, a default active question is pushed, and the week gets one
                // entry keyed by that push key, so the list and the week share the id.
                if (dataSnapshot.getChildrenCount() == 0) {
                    final Question q = new Question();
                    q.active = true;
                    q.text = "Make progress towards goal achievement";
                    final DatabaseReference newRef = QuestionUtilities.getDatabase().child(QuestionUtilities.questionListPath()).push();
                    newRef.setValue(q);
                    ref.runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            // The transaction writes only while the node is still null, so seeding
                            // that has already happened is returned unchanged and not overwritten.
                            if (mutableData.getValue() != null) {
                                return Transaction.success(mutableData);
                            }

                            Map<String,QuestionEntry> qs = new HashMap<>();
                            QuestionEntry qe = new QuestionEntry();
                            qe.setText(q.getText());
                            qs.put(newRef.getKey(),qe);
                            mutableData.setValue(qs);

                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

                        }
                    });
                }
                else {
                    ref.runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            if (mutableData.getValue() != null) {
                                return Transaction.success(mutableData);
                            }
                            Map<String, QuestionEntry> qs = new HashMap<>();
                            // Only active questions are copied, each under its list key, so entry
                            // ids match question ids.
                            for (DataSnapshot s : dataSnapshot.getChildren()) {
                                Question q = s.getValue(Question.class);
                                if (q.active) {
                                    QuestionEntry qe = new QuestionEntry();
                                    qe.setText(q.getText());
                                    qs.put(s.getKey(), qe);
                                }
                            }
                            mutableData.setValue(qs);

                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed read is only logged, and the week node is left as it was.
                Log.d(TAG,"Setting up the new week totes crapped out.");
            }
        });
    }

}

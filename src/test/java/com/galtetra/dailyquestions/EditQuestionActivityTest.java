/*
 * Exercises the question editor, opened on one question stored in both the list and the current
 * week under the same key. Typed text is saved to both after a pause. A confirmed delete clears
 * the active flag and removes the week entry. Done or a missing key closes the screen, and the
 * chart plots one point per recent week that holds the question. The delete confirmation is a
 * tagged dialog fragment, so it survives a recreated activity.
 */
package com.galtetra.dailyquestions;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.galtetra.dailyquestions.models.Question;
import com.galtetra.dailyquestions.models.QuestionEntry;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditQuestionActivityTest {
    /**
     * Key of the Walk question, the same in the list and in the week.
     */
    private String mKey;

    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
        FirebaseAuth.getInstance().signInAnonymously();
        mKey = AppDriver.addToList("Walk", true);
        QuestionEntry qe = new QuestionEntry();
        qe.setText("Walk");
        QuestionUtilities.getDatabase().child(QuestionUtilities.currentQuestionsPath()).child(mKey).setValue(qe);
    }

    /**
     * open() and controller() both build the editor with the key extra and wait for its data to
     * load; controller() serves the tests that recreate the editor.
     */
    private EditQuestionActivity open() {
        return controller().get();
    }

    private ActivityController<EditQuestionActivity> controller() {
        Intent intent = new Intent().putExtra(QuestionListActivity.QUESTION_ID, mKey);
        ActivityController<EditQuestionActivity> controller = Robolectric.buildActivity(EditQuestionActivity.class, intent).setup();
        AppDriver.idle();
        return controller;
    }

    @Test
    public void typedTextIsSavedToListAndWeekAfterAPause() {
        EditText text = (EditText) open().findViewById(R.id.edit_question);
        assertEquals("Walk", text.getText().toString());

        // Puts the cursor at the end of Walk, so the insert appends.
        text.setSelection(4);
        text.getText().insert(text.getSelectionStart(), " far");
        // A one-second wait lets the delayed save run; the text must reach the list and the week
        // entry alike.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Walk far", AppDriver.read(QuestionUtilities.questionListPath() + "/" + mKey).getValue(Question.class).text);
        assertEquals("Walk far", AppDriver.read(QuestionUtilities.currentQuestionsPath() + "/" + mKey).getValue(QuestionEntry.class).text);

        // Typing after the save goes on where the cursor stood.
        text.getText().insert(text.getSelectionStart(), " away");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Walk far away", AppDriver.read(QuestionUtilities.questionListPath() + "/" + mKey).getValue(Question.class).text);

        // Cutting the text to two letters is expected to leave the stored text unchanged, even
        // after two seconds.
        text.setText("Wa");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Walk far away", AppDriver.read(QuestionUtilities.questionListPath() + "/" + mKey).getValue(Question.class).text);
    }

    @Test
    public void deleteAsksThenDeactivatesAndLeavesTheWeek() {
        EditQuestionActivity edit = open();

        AlertDialog dialog = deleteDialog(edit);
        assertEquals("Delete Question?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancel must leave the question active and the screen open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertTrue(AppDriver.read(QuestionUtilities.questionListPath() + "/" + mKey).getValue(Question.class).active);
        assertFalse(edit.isFinishing());

        // Confirming needs a second click on Delete, because the first dialog was dismissed.
        deleteDialog(edit).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertFalse(AppDriver.read(QuestionUtilities.questionListPath() + "/" + mKey).getValue(Question.class).active);
        // The week entry is removed outright, while the list keeps the question, only marked
        // inactive.
        assertNull(AppDriver.read(QuestionUtilities.currentQuestionsPath() + "/" + mKey).getValue());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void deleteConfirmedAfterARotationDeletesTheQuestion() {
        ActivityController<EditQuestionActivity> controller = controller();
        // The dialog is opened on the first activity. After recreate, the fragment manager brings
        // the fragment back, and its confirm button must act on the new activity.
        deleteDialog(controller.get());
        controller.recreate();

        DialogFragment fragment = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("DeleteConfirmFragment");
        ((AlertDialog) fragment.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertFalse(AppDriver.read(QuestionUtilities.questionListPath() + "/" + mKey).getValue(Question.class).active);
        assertNull(AppDriver.read(QuestionUtilities.currentQuestionsPath() + "/" + mKey).getValue());
    }

    @Test
    public void doneAndAMissingQuestionClose() {
        EditQuestionActivity edit = open();
        edit.findViewById(R.id.edit_done).performClick();
        assertTrue(edit.isFinishing());
        // A stored change made after Done must no longer reach the field.
        QuestionUtilities.getDatabase().child(QuestionUtilities.questionListPath() + "/" + mKey + "/text").setValue("Run");
        AppDriver.idle();
        assertEquals("Walk", ((EditText) edit.findViewById(R.id.edit_question)).getText().toString());

        // Without a QUESTION_ID extra, the editor finishes at once.
        assertTrue(Robolectric.buildActivity(EditQuestionActivity.class).setup().get().isFinishing());
    }

    /**
     * QuestionUtilities is instrumented so that its current week follows the clock set below.
     */
    @Test
    @Config(instrumentedPackages = "com.galtetra.dailyquestions.QuestionUtilities")
    public void chartPlotsTheAverageOfEachOfTheLastWeeksHoldingTheQuestion() {
        // 18:00 on Wednesday 17 June 2026, in week 25
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(2026, Calendar.JUNE, 17, 18, 0).getTimeInMillis());
        QuestionEntry good = new QuestionEntry();
        good.mon = good.tue = good.wed = good.thu = good.fri = good.sat = good.sun = 5;
        QuestionEntry neutral = new QuestionEntry();
        neutral.mon = 4;
        neutral.wed = 3;
        String weeks = QuestionUtilities.currentUserWeeksPath();
        // Week 25 holds the question with no answers, week 24 all fives and week 23 a 4 and a 3.
        // Week 22 holds only another key, so it gives no point.
        QuestionUtilities.getDatabase().child(weeks + "252026/questions/" + mKey).setValue(new QuestionEntry());
        QuestionUtilities.getDatabase().child(weeks + "242026/questions/" + mKey).setValue(good);
        QuestionUtilities.getDatabase().child(weeks + "232026/questions/" + mKey).setValue(neutral);
        QuestionUtilities.getDatabase().child(weeks + "222026/questions/other").setValue(good);
        // Week 2, long before the last five weeks
        QuestionUtilities.getDatabase().child(weeks + "22026/questions/" + mKey).setValue(good);

        LineChart chart = (LineChart) open().findViewById(R.id.chart);

        HashSet<String> points = new HashSet<>();
        for (Entry entry : chart.getData().getDataSetByIndex(0).getValues()) {
            points.add(entry.getX() + ":" + entry.getY());
        }
        // Each point pairs a week number with a score. The expected scores fit twice the mean of
        // the answered days: (4+3)/2*2 = 7 and 5*2 = 10, with 0 for no answers. A set of strings
        // makes point order irrelevant.
        assertEquals(new HashSet<>(Arrays.asList("25.0:0.0", "24.0:10.0", "23.0:7.0")), points);
    }

    private static AlertDialog deleteDialog(EditQuestionActivity edit) {
        edit.findViewById(R.id.edit_delete).performClick();
        // The click only schedules the fragment; executing pending transactions makes it findable
        // straight away.
        edit.getSupportFragmentManager().executePendingTransactions();
        DialogFragment fragment = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("DeleteConfirmFragment");
        return (AlertDialog) fragment.getDialog();
    }
}

/*
 * Drives the add-question screen from the launched list. Saving a non-empty text writes an active
 * question into the list and an entry with the same key into the current week, then shows it as a
 * row that opens the editor. An empty text writes nothing and keeps the screen open. Each test
 * starts from a fresh process state, so the store holds only what the launch creates.
 */
package com.galtetra.dailyquestions;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.galtetra.dailyquestions.models.Question;
import com.galtetra.dailyquestions.models.QuestionEntry;
import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddQuestionActivityTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
    }

    @Test
    public void addedQuestionShowsInTheListAndOpensForEditing() throws Exception {
        Activity list = StartApp.launch();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.question_list);
        // Row 1 is the add row, because the fresh list holds just the default question at row 0.
        rows.getChildAt(1).findViewById(R.id.add_item_button).performClick();
        // The add screen is built from the intent the list just started, as the system would build
        // it.
        Activity add = Robolectric.buildActivity(AddQuestionActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();

        ((EditText) add.findViewById(R.id.question)).setText("Drink water");
        add.findViewById(R.id.oktrack).performClick();
        AppDriver.idle();

        assertTrue(add.isFinishing());
        DataSnapshot stored = AppDriver.read(QuestionUtilities.questionListPath());
        DataSnapshot added = null;
        // Keeps the last child: push keys sort by creation time, so the last one is the question
        // just added.
        for (DataSnapshot question : stored.getChildren()) {
            added = question;
        }
        assertEquals("Drink water", added.getValue(Question.class).text);
        assertTrue(added.getValue(Question.class).active);
        assertEquals("Drink water", AppDriver.read(QuestionUtilities.currentQuestionsPath() + "/" + added.getKey())
                .getValue(QuestionEntry.class).getText());
        // Each question row gives its text and then its score, 0 for both here, ahead of the
        // closing add row.
        assertEquals(Arrays.asList("Make progress towards goal achievement", "0", "Drink water", "0", "Add question"),
                StartApp.texts(rows));

        // The new question now sits at row 1, having pushed the add row down.
        rows.getChildAt(1).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(added.getKey(), edit.getStringExtra(QuestionListActivity.QUESTION_ID));
        Activity editor = Robolectric.buildActivity(EditQuestionActivity.class, edit).setup().get();
        AppDriver.idle();
        assertEquals("Drink water", ((EditText) editor.findViewById(R.id.edit_question)).getText().toString());
    }

    @Test
    public void emptyTextWritesNothingAndStays() throws Exception {
        StartApp.launch();
        Activity add = Robolectric.buildActivity(AddQuestionActivity.class).setup().get();

        add.findViewById(R.id.oktrack).performClick();
        AppDriver.idle();

        assertFalse(add.isFinishing());
        // One child in each means the default question is still alone.
        assertEquals(1, AppDriver.read(QuestionUtilities.questionListPath()).getChildrenCount());
        assertEquals(1, AppDriver.read(QuestionUtilities.currentQuestionsPath()).getChildrenCount());
    }
}

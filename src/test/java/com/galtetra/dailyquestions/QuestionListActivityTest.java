/*
 * Covers the question list screen, starting each test from a fresh process state. A new user gets
 * the default question in both the list and the current week, and new weeks copy only active
 * questions. Scores show as a weekly figure with a colour, and rows, buttons and menu items start
 * their screens. The Google sign-in paths link the anonymous user, keep it, or switch to another
 * user. Sign-in runs through activity results that the test answers, and the confirm dialogs are
 * tagged fragments, so they outlive recreation.
 */
package com.galtetra.dailyquestions;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.galtetra.dailyquestions.models.QuestionEntry;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuestionListActivityTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
    }

    @Test
    public void newUserGetsTheDefaultQuestionAndTheSignInSnackbar() throws Exception {
        Activity activity = StartApp.launch();

        // The whole window reads, top to bottom: the title with the week, the default question and
        // its score, the add row, and the sign-in snackbar with its action.
        assertEquals(Arrays.asList("Daily Questions for week " + QuestionUtilities.currentWeekDisplay(),
                "Make progress towards goal achievement", "0", "Add question",
                "Sign in to back up your answers", "Sign in with Google now"),
                StartApp.texts(activity.getWindow().getDecorView()));
        DataSnapshot list = AppDriver.read(QuestionUtilities.questionListPath());
        DataSnapshot week = AppDriver.read(QuestionUtilities.currentQuestionsPath());
        assertEquals(1, week.getChildrenCount());
        // The week's single entry uses the list question's key.
        assertEquals(list.getChildren().iterator().next().getKey(), week.getChildren().iterator().next().getKey());
    }

    @Test
    public void newWeekTakesOnlyTheActiveQuestions() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        String first = AppDriver.addToList("First", true);
        // An inactive question in the middle of the list must not reach the week.
        AppDriver.addToList("Dropped", false);
        String third = AppDriver.addToList("Third", true);

        StartApp.launch();

        DataSnapshot week = AppDriver.read(QuestionUtilities.currentQuestionsPath());
        assertEquals(2, week.getChildrenCount());
        assertEquals("First", week.child(first).getValue(QuestionEntry.class).getText());
        assertEquals("Third", week.child(third).getValue(QuestionEntry.class).getText());
    }

    @Test
    public void refusedReadIsNotLoadedAgain() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        // Refuses the next read of the current week.
        FirebaseDatabase.getInstance().refuseNextRead(QuestionUtilities.currentQuestionsPath());

        StartApp.launch();

        // Only one dialog is shown over the whole launch, and by the end it is no longer showing.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void scoresShowTheWeeklyAverageOnACircleOfItsColour() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        QuestionEntry neutral = entry("Neutral");
        neutral.mon = 4;
        neutral.wed = 3;
        QuestionEntry good = entry("Good");
        good.mon = good.tue = good.wed = good.thu = good.fri = good.sat = good.sun = 5;
        // Rows appear in push order: neutral, good, unrated.
        QuestionEntry[] entries = {neutral, good, entry("Unrated")};
        for (QuestionEntry qe : entries) {
            QuestionUtilities.getDatabase().child(QuestionUtilities.currentQuestionsPath())
                    .child(AppDriver.addToList(qe.text, true)).setValue(qe);
        }

        RecyclerView list = (RecyclerView) StartApp.launch().findViewById(R.id.question_list);

        // Scores fit twice the mean of the answered days: (4+3)/2*2 = 7 and 5*2 = 10, with 0 when
        // nothing is answered. They appear in the plain text colour, the good colour and the bad
        // colour, each on its matching circle.
        String[] scores = {"7", "10", "0"};
        int[] colours = {R.color.colorSecondaryText, R.color.colorGoodScore, R.color.colorBadScore};
        int[] circles = {R.drawable.bg_circle, R.drawable.bg_circle_good, R.drawable.bg_circle_bad};
        for (int i = 0; i < 3; i++) {
            TextView score = (TextView) list.getChildAt(i).findViewById(R.id.qe_score);
            assertEquals(scores[i], score.getText().toString());
            assertEquals(ContextCompat.getColor(list.getContext(), colours[i]), score.getCurrentTextColor());
            // Drawables are compared by fill colour, because the two are distinct objects.
            assertEquals(((GradientDrawable) ContextCompat.getDrawable(list.getContext(), circles[i])).getColor(),
                    ((GradientDrawable) score.getBackground()).getColor());
        }
    }

    @Test
    public void rowsButtonsAndMenuOpenTheirScreens() throws Exception {
        Activity activity = StartApp.launch();
        ShadowActivity shadow = shadowOf(activity);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.question_list);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // A new anonymous user sees sign-in offered and sign-out hidden.
        assertTrue(menu.findItem(R.id.action_signin).isVisible());
        assertFalse(menu.findItem(R.id.action_signout).isVisible());

        list.getChildAt(0).performClick();
        Intent edit = shadow.getNextStartedActivity();
        assertEquals(EditQuestionActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the key of the only question in the week.
        String key = AppDriver.read(QuestionUtilities.currentQuestionsPath()).getChildren().iterator().next().getKey();
        assertEquals(key, edit.getStringExtra(QuestionListActivity.QUESTION_ID));

        // Row 1 is the add row.
        list.getChildAt(1).findViewById(R.id.add_item_button).performClick();
        assertStarted(AddQuestionActivity.class, shadow);
        activity.findViewById(R.id.fab).performClick();
        assertStarted(AnswerQuestionActivity.class, shadow);
        shadow.clickMenuItem(R.id.action_question);
        assertStarted(AddQuestionActivity.class, shadow);
        shadow.clickMenuItem(R.id.action_answer);
        assertStarted(AnswerQuestionActivity.class, shadow);
        shadow.clickMenuItem(R.id.action_settings);
        assertStarted(SettingsActivity.class, shadow);
    }

    @Test
    public void googleSignInLinksTheAnonymousUser() throws Exception {
        Activity activity = StartApp.launch();
        String uid = QuestionUtilities.getUid();

        Intent signIn = clickSignIn(activity);
        // A cancelled sign-in leaves the user anonymous.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, new Intent());
        AppDriver.idle();
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());

        signIn = clickSignIn(activity);
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, account("me@example.com", "token-me"));
        AppDriver.idle();

        // The uid is unchanged, so the Google account was linked to the anonymous user rather than
        // replacing it, and the week keeps its one question.
        assertEquals(uid, QuestionUtilities.getUid());
        assertFalse(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        assertTrue(StartApp.texts(activity.getWindow().getDecorView()).contains("Authenticated With Google"));
        // The user flag path now holds true.
        assertEquals(true, AppDriver.read(QuestionUtilities.userFlagPath()).getValue());
        assertEquals(1, AppDriver.read(QuestionUtilities.currentQuestionsPath()).getChildrenCount());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_signin).isVisible());
        assertTrue(menu.findItem(R.id.action_signout).isVisible());
    }

    @Test
    public void accountOfAnotherUserAsksBeforeSwitching() throws Exception {
        // First creates a Google user owning a question, then signs it out, so the launch below
        // starts a separate anonymous user.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("token-other", null));
        String other = QuestionUtilities.getUid();
        AppDriver.addToList("Other's question", true);
        FirebaseAuth.getInstance().signOut();
        ActivityController<QuestionListActivity> controller = Robolectric.buildActivity(QuestionListActivity.class).setup();
        AppDriver.idle();
        String anonymous = QuestionUtilities.getUid();

        // Declining the switch keeps the anonymous uid.
        replaceDialog(controller.get()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertEquals(anonymous, QuestionUtilities.getUid());

        // Asked again, and the screen is recreated (as on a rotation) before the answer.
        replaceDialog(controller.get());
        controller.recreate();
        AppDriver.idle();
        AlertDialog dialog = shownReplaceDialog(controller.get());
        assertEquals("other@example.com is already associated with some answers! Do you want to switch to this "
                + "user and lose any local questions and answers?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The restored dialog still works after recreation: confirming switches to the other user
        // and shows that user's list.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(other, QuestionUtilities.getUid());
        assertTrue(StartApp.texts(controller.get().findViewById(R.id.question_list)).contains("Other's question"));
    }

    @Test
    public void signOutStartsANewAnonymousSession() throws Exception {
        ActivityController<QuestionListActivity> controller = Robolectric.buildActivity(QuestionListActivity.class).setup();
        AppDriver.idle();
        Activity activity = controller.get();
        String uid = QuestionUtilities.getUid();
        String firstWeek = QuestionUtilities.currentQuestionsPath();
        RecyclerView.Adapter<?> first = ((RecyclerView) activity.findViewById(R.id.question_list)).getAdapter();

        shadowOf(activity).clickMenuItem(R.id.action_signout);
        AppDriver.idle();

        assertNotEquals(uid, QuestionUtilities.getUid());
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        assertEquals(1, AppDriver.read(QuestionUtilities.currentQuestionsPath()).getChildrenCount());
        assertEquals(Arrays.asList("Make progress towards goal achievement", "0", "Add question"),
                StartApp.texts(activity.findViewById(R.id.question_list)));

        // The first user's rows stop following their week, and the second's once the screen is gone.
        RecyclerView.Adapter<?> second = ((RecyclerView) activity.findViewById(R.id.question_list)).getAdapter();
        // Destroying the screen must also stop the second user's rows, so both writes below land
        // after it.
        controller.destroy();
        QuestionUtilities.getDatabase().child(firstWeek + "/added").setValue(entry("Added"));
        QuestionUtilities.getDatabase().child(QuestionUtilities.currentQuestionsPath() + "/added").setValue(entry("Added"));
        AppDriver.idle();
        // 2 items is the single question row plus the add row, so neither adapter took in its
        // Added entry.
        assertEquals(2, first.getItemCount());
        assertEquals(2, second.getItemCount());
    }

    private static QuestionEntry entry(String text) {
        QuestionEntry qe = new QuestionEntry();
        qe.setText(text);
        return qe;
    }

    private static void assertStarted(Class<?> screen, ShadowActivity shadow) {
        assertEquals(screen.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the sign-in intent started for a result, so the test can answer it.
     */
    private static Intent clickSignIn(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_signin);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Builds a sign-in result carrying an email and an ID token.
     */
    private static Intent account(String email, String idToken) {
        return new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, email).putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, idToken);
    }

    private static AlertDialog replaceDialog(QuestionListActivity activity) {
        // Signs in with the other user's token, which is expected to raise the switch dialog.
        shadowOf(activity).receiveResult(clickSignIn(activity), Activity.RESULT_OK, account("other@example.com", "token-other"));
        AppDriver.idle();
        return shownReplaceDialog(activity);
    }

    /**
     * Looks the switch dialog up by its fragment tag, which also finds it after recreation.
     */
    private static AlertDialog shownReplaceDialog(QuestionListActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ReplaceConfirmDialog");
        return (AlertDialog) fragment.getDialog();
    }
}

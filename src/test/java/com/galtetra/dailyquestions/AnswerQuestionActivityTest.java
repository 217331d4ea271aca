/*
 * Checks the check-in pager, which has one page per question of the current week. A tap on a
 * page's rating bar writes today's score under that question and moves to the next page. Done
 * shows only on the last page and closes the screen. A missing week is built from the active list,
 * and each day's answer is filed under the week that day belongs to. Set-up gives every test three
 * active questions and keeps their keys in order.
 */
package com.galtetra.dailyquestions;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galtetra.dailyquestions.models.QuestionEntry;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnswerQuestionActivityTest {
    /**
     * Keys of Question 1 to 3, by index.
     */
    private final String[] mKeys = new String[3];

    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
        FirebaseAuth.getInstance().signInAnonymously();
        for (int i = 0; i < 3; i++) {
            mKeys[i] = AppDriver.addToList("Question " + (i + 1), true);
        }
    }

    @Test
    public void ratingAPageWritesTodaysAnswerAndMovesOn() throws Exception {
        for (int i = 0; i < 3; i++) {
            QuestionEntry qe = new QuestionEntry();
            qe.setText("Question " + (i + 1));
            QuestionUtilities.getDatabase().child(QuestionUtilities.currentQuestionsPath()).child(mKeys[i]).setValue(qe);
        }
        // Question 2 gets an answer for today beforehand, so its page must already show 3 when
        // reached.
        QuestionUtilities.getDatabase().child(QuestionUtilities.todaysAnswer(mKeys[1])).setValue(3f);
        AnswerQuestionActivity answer = Robolectric.buildActivity(AnswerQuestionActivity.class).setup().get();
        AppDriver.idle();
        ViewPager pager = (ViewPager) answer.findViewById(R.id.container);

        assertEquals("Check in for " + QuestionUtilities.currentDayDisplay(),
                ((Toolbar) answer.findViewById(R.id.toolbar)).getTitle());
        assertEquals(3, pager.getAdapter().getCount());
        // A tap seven tenths of the way across the bar's inner width is expected to store the
        // whole number 4 for Question 1.
        touch((RatingBar) page(pager, "Question 1").findViewById(R.id.score), 0.7f);
        AppDriver.idle();
        assertEquals(4L, AppDriver.read(QuestionUtilities.todaysAnswer(mKeys[0])).getValue());
        // Rating moves the pager from page 0 to page 1 by itself.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3f, ((RatingBar) page(pager, "Question 2").findViewById(R.id.score)).getRating(), 0);
        // Done stays hidden on the pages before the last.
        assertEquals(View.GONE, page(pager, "Question 2").findViewById(R.id.done_button).getVisibility());

        pager.setCurrentItem(2);
        AppDriver.idle();
        page(pager, "Question 3").findViewById(R.id.done_button).performClick();
        assertTrue(answer.isFinishing());
    }

    @Test
    public void missingWeekIsMadeFromTheListAndRestoresThePageAfterRecreation() throws Exception {
        // No week entries are written here, so all three pages must come from the list alone.
        ActivityController<AnswerQuestionActivity> controller = Robolectric.buildActivity(AnswerQuestionActivity.class).setup();
        AppDriver.idle();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.container);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, AppDriver.read(QuestionUtilities.currentQuestionsPath()).getChildrenCount());

        pager.setCurrentItem(2);
        // After the activity is rebuilt, the pager must come back on page 2.
        controller.recreate();
        AppDriver.idle();

        assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.container)).getCurrentItem());
    }

    /**
     * Instrumenting QuestionUtilities makes its clock reads follow
     * SystemClock.setCurrentTimeMillis, so the expected paths depend on the times set below.
     */
    @Test
    @Config(instrumentedPackages = "com.galtetra.dailyquestions.QuestionUtilities")
    public void answersGoToTheWeekOfTheirDayAcrossTheYearEnd() {
        // 18:00 on Tuesday 30 December 2025, a day of week 1 of 2026; the app's clock then moves on
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(2025, Calendar.DECEMBER, 30, 18, 0).getTimeInMillis());
        // The week key is the week number followed by the four-digit week-based year. A year-end
        // Tuesday that falls in week 1 of the next year is therefore filed under week 1 of that
        // next year, with day key tue.
        assertEquals(QuestionUtilities.currentUserWeeksPath() + "12026/questions/q/tue", QuestionUtilities.todaysAnswer("q"));

        SystemClock.setCurrentTimeMillis(new GregorianCalendar(2026, Calendar.JANUARY, 6, 18, 0).getTimeInMillis());
        // One week later, the same weekday lands in week 2 of the same year.
        assertEquals(QuestionUtilities.currentUserWeeksPath() + "22026/questions/q/tue", QuestionUtilities.todaysAnswer("q"));
    }

    /**
     * Finds a page by its question text, because the pager's child order need not match page order
     * and only pages near the current one exist as children. Fails the test if no page shows the
     * text.
     */
    private static View page(ViewPager pager, String question) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView ask = (TextView) pager.getChildAt(i).findViewById(R.id.daily_question_ask);
            if (ask.getText().toString().equals(question)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shows " + question);
    }

    /** A tap at the given share of the bar's width, as a finger gives it. */
    private static void touch(RatingBar bar, float share) {
        long now = SystemClock.uptimeMillis();
        // x lies the given share of the way across the area between the left and right padding;
        // with no padding and a width of 500, a share of 0.7 gives x = 350.
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // A down and an up at the same spot and time make one tap, at mid-height.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2, 0));
    }
}

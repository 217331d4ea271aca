/*
 * Shows one pager page for each question in the user's current week, so each can be rated for
 * today. Once a user is signed in, a value listener on the current questions path handles the
 * week. If the week is empty, it asks QuestionUtilities to set it up. Otherwise it stores the
 * snapshot in mWeek, detaches itself, and refreshes the pager and the line indicator, which both
 * size themselves from mWeek. Each page writes its rating to today's answer path and posts a
 * message on the shared bus. The activity listens on the bus only between onResume and onPause: it
 * moves to the next page after a rating and finishes when the done message arrives.
 */
package com.galtetra.dailyquestions;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.squareup.otto.Subscribe;
import com.galtetra.dailyquestions.models.QuestionEntry;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.DummyPagerTitleView;

public class AnswerQuestionActivity extends AppCompatActivity {
    private static final String TAG = "AnswerQuestionActivity";
    /**
     * Sent by the done button on the last page. onBusMessage compares the text with equals, so the
     * same string value is enough to match.
     */
    private static final String QUESTION_FINISHED = "done_pressed";
    /**
     * Sent by a page right after the user sets a rating. It moves the pager forward one page.
     */
    private static final String CURRENT_QUESTION_SCORED = "score_added";
    private static final String SAVED_ADAPTOR_STATE = "saved_pager";
    private static final String SAVED_CURRENT_VIEW = "saved_view";

    /**
     * Firebase Refs
     */
    private FirebaseAuth.AuthStateListener mAuthStateListener;
    /**
     * Set only after a sign-in is seen. onStop uses it to detach the week listener.
     */
    private DatabaseReference mRef;
    /**
     * Holds the most recently attached week listener. onStop removes it from mRef.
     */
    private ValueEventListener mWeekListener;
    /**
     * Snapshot for the current week of this user
     */
    private DataSnapshot mWeek;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;
    private MagicIndicator mMagicIndicator;
    /**
     * The page index saved before the activity was recreated. It is applied only after the first
     * week snapshot arrives, then reset to 0, so 0 also means nothing is pending.
     */
    private int mLastState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_question);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title shows the current day as formatted by QuestionUtilities.
        toolbar.setTitle("Check in for " + QuestionUtilities.currentDayDisplay());
        setSupportActionBar(toolbar);

        // Attached in onStart. Each time it sees a signed-in user, it attaches a new week listener
        // to the current questions path.
        mAuthStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() != null) {
                    mRef = QuestionUtilities.getDatabase().child(QuestionUtilities.currentQuestionsPath());
                    mWeekListener = mRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // An empty week has no pages. The listener stays attached, so a later
                            // change at this path, such as the week being set up, is delivered to
                            // it again.
                            if (dataSnapshot.getValue() == null) {
                                QuestionUtilities.setupNewWeek(mRef);
                            } else {
                                // Only the first non-empty snapshot is used. Later writes, such as
                                // ratings, do not rebuild the pages while the user is answering.
                                mRef.removeEventListener(this);
                                // Set the new snapshot data here. and update the footer
                                mWeek = dataSnapshot;
                                // The pager adapter and the indicator's navigator both count from
                                // mWeek, so both must be notified after it is replaced.
                                mSectionsPagerAdapter.notifyDataSetChanged();
                                // Pairs with the startUpdate call in onStart.
                                mSectionsPagerAdapter.finishUpdate(mViewPager);
                                mMagicIndicator.getNavigator().notifyDataSetChanged();

                                // Before this snapshot the adapter reports zero pages, so the
                                // restore has to wait until now. For example, a saved index of 2
                                // opens the third question here.
                                if (mLastState > 0) {
                                    // Restore the page shown before the activity was recreated
                                    mViewPager.setCurrentItem(mLastState);

                                    mLastState = 0;
                                }

                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // When the read is cancelled, this still closes the update that
                            // onStart opened. The pager is left with zero pages.
                            mSectionsPagerAdapter.finishUpdate(mViewPager);
                        }
                    });
                }
            }
        };

        // Create the adapter that will return a fragment for each of the primary sections of the
        // activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        // The pager starts with zero pages because mWeek is null until the snapshot arrives.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mMagicIndicator = (MagicIndicator) findViewById(R.id.magic_indicator);

        CommonNavigator commonNavigator = new CommonNavigator(this);

        // Adjust mode spreads the indicator across the full width instead of letting it scroll.
        commonNavigator.setAdjustMode(true);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                Log.d(TAG, "Children Count: " + (mWeek == null ? 0 : (int) mWeek.getChildrenCount()));
                // Reports zero until the week is loaded. After the snapshot it reports one slot
                // per question.
                return mWeek == null ? 0 : (int) mWeek.getChildrenCount();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                // The title views are dummies, so the indicator draws only the line under the
                // current page, with no text labels.
                return new DummyPagerTitleView(context);
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // The line height is read from a dimension resource, in pixels.
                float r = context.getResources().getDimension(R.dimen.small_navigator_height);
                indicator.setLineHeight(r);
                indicator.setColors(ContextCompat.getColor(context, R.color.colorPrimaryDark));

                return indicator;
            }
        });
        mMagicIndicator.setNavigator(commonNavigator);
        // Binding makes the indicator follow the pager's scrolling and page selection.
        ViewPagerHelper.bind(mMagicIndicator, mViewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration makes onBusMessage receive the pages' messages, but only while this
        // activity is in the foreground.
        QuestionContentProvider.getBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        QuestionContentProvider.getBus().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //   we'll save our presenter state since otherwise we lose it
        outState.putParcelable(SAVED_ADAPTOR_STATE, mSectionsPagerAdapter.saveState());
        // The current page is saved here and read back in onRestoreInstanceState.
        outState.putInt(SAVED_CURRENT_VIEW, mViewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The index is only stored here. The week listener applies it once pages exist.
        mLastState = savedInstanceState.getInt(SAVED_CURRENT_VIEW, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens an adapter update that the week listener closes, in either its data or its cancel
        // path.
        mSectionsPagerAdapter.startUpdate(mViewPager);
        // Adding the listener also reports the current auth state, so a user who is already signed
        // in starts the week load right away.
        FirebaseAuth.getInstance().addAuthStateListener(mAuthStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mAuthStateListener != null) {
            FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
        }
        // A listener still waiting for the week goes too; onStart adds a new one.
        if (mRef != null) {
            // mRef is non-null only after a sign-in has been seen. mWeekListener is the last
            // listener attached to it.
            mRef.removeEventListener(mWeekListener);
        }
    }

    @Subscribe
    public void onBusMessage(String message) {
        // This finishes the screen whichever page posted the message.
        if (message.equals(QUESTION_FINISHED)) {
            finish();
        }

        if (message.equals(CURRENT_QUESTION_SCORED)) {
            // Move to the next question if one exists
            if (mViewPager.getCurrentItem() < mWeek.getChildrenCount() - 1) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
            }
        }
    }

    /**
     * A subclass of FragmentStatePagerAdapter that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Walks the snapshot's children in order until it reaches the requested position. The
            // fragment is built from that child.
            int i = 0;
            PlaceholderFragment f = null;
            for (DataSnapshot ds : mWeek.getChildren()) {
                if (i++ == position) {
                    String key = ds.getKey();
                    QuestionEntry qe = ds.getValue(QuestionEntry.class);
                    String title = qe.getText();
                    // The stored rating for today's day, which the fragment shows if it is
                    // non-zero.
                    float rating = qe.getRating(QuestionUtilities.currentDay());
                    // Only the last position gets the done button. For example, with 3 questions,
                    // only position 2 is final.
                    boolean finalQuestion = (position == mWeek.getChildrenCount() - 1);
                    f = PlaceholderFragment.newInstance(key, title, rating, finalQuestion);
                    break;
                }
            }
            // Stays null if the position is past the last child.
            return f;
        }

        @Override
        public int getCount() {
            // Zero pages until the week snapshot has been stored.
            return mWeek == null ? 0 : (int) mWeek.getChildrenCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The position is zero-based. For example, the first of 3 pages gives "0 / 3".
            return String.valueOf(position) + " / " + String.valueOf(mWeek.getChildrenCount());
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment implements RatingBar.OnRatingBarChangeListener,View.OnClickListener {
        /**
         * Argument keys for the bundle that newInstance fills and onCreateView reads.
         */
        private static final String ARG_QUESTION_TEXT = "question_text";
        private static final String ARG_RATING = "rating";
        private static final String ARG_KEY = "question_key";
        private static final String ARG_FINAL= "final";

        /**
         * The framework needs an empty constructor to recreate the fragment. Its data comes back
         * through the arguments bundle.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given question
         * key, text and rating.
         */
        public static PlaceholderFragment newInstance(String key, String question, float rating, boolean finalQ) {
            // Data is passed in arguments rather than fields, so it survives when the fragment is
            // recreated.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putString(ARG_KEY, key);
            args.putString(ARG_QUESTION_TEXT, question);
            args.putFloat(ARG_RATING, rating);
            args.putBoolean(ARG_FINAL, finalQ);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_answer_question, container, false);
            TextView tv = (TextView) rootView.findViewById(R.id.daily_question_ask);
            tv.setText(getArguments().getString(ARG_QUESTION_TEXT));

            RatingBar r = (RatingBar) rootView.findViewById(R.id.score);
            // A rating of 0 is treated as unanswered, so the bar keeps its layout default.
            if (getArguments().getFloat(ARG_RATING) != 0) {
                r.setRating(getArguments().getFloat(ARG_RATING));
            }

            // The listener is attached after the stored rating is set. Setting that rating
            // therefore cannot trigger a save.
            r.setOnRatingBarChangeListener(this);

            // Only the final question's page shows the done button and listens for its clicks.
            if (getArguments().getBoolean(ARG_FINAL)) {
                rootView.findViewById(R.id.done_button).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.done_button).setOnClickListener(this);
            }



            return rootView;
        }

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
             String key = getArguments().getString(ARG_KEY);
            // Only changes made by the user are saved. Changes made in code are ignored.
            if (fromUser) {
                // Writes the rating for this question's key to today's answer path.
                QuestionUtilities.getDatabase().child(QuestionUtilities.todaysAnswer(key)).setValue(rating).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Nothing to wait for here
                    }
                });
                // Posted right after the write starts, without waiting for it to complete. The
                // activity then moves to the next page.
                QuestionContentProvider.getBus().post(CURRENT_QUESTION_SCORED);

                // Firebase Analytics
                FirebaseCrash.log("Answered Question");
                FirebaseAnalytics.getInstance(getContext()).logEvent("AnswerQuestion", null);
            }
        }

        /**
         * The activity finishes on this message.
         */
        @Override
        public void onClick(View v) {
            // Fired when the done button is pressed
            QuestionContentProvider.getBus().post(QUESTION_FINISHED);
        }
    }
}

/*
 * Edits one question whose key comes from the "question_id" intent extra. It loads the text once
 * and saves edits after a one-second pause in typing. It also charts the question's weekly average
 * from five weeks back onward, and offers a delete dialog. The dialog marks the question inactive,
 * removes it from the current week, then posts a bus message that closes this screen. If there is
 * no key, onStart finishes the activity.
 */
package com.galtetra.dailyquestions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.otto.Subscribe;
import com.galtetra.dailyquestions.models.Question;
import com.galtetra.dailyquestions.models.QuestionEntry;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class EditQuestionActivity extends AppCompatActivity {

    /**
     * Posted by the delete dialog once the removal from the current week completes. onMessage
     * finishes the screen when it receives it.
     */
    private static final String DELETE_DONE = "delete_done";
    /**
     * Read from the intent in onCreate, before onStart checks it.
     */
    private String mQid;
    private Question mQuestion;
    /**
     * Points at this question's record in the question list.
     */
    private DatabaseReference mRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_question);


        Intent intent = getIntent();

        Button doneButton = (Button) findViewById(R.id.edit_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the screen writes nothing itself. Saving happens through the delayed
                // runnable below.
                finish();
            }
        });

        Button delButton = (Button) findViewById(R.id.edit_delete);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteConfirmDialog frag = new DeleteConfirmDialog();
                // The dialog reads the key from this public field, and keeps it in its saved state
                // for when it is recreated.
                frag.mQid = mQid;
                // The tag identifies the dialog in the fragment manager.
                frag.show(getSupportFragmentManager(), "DeleteConfirmFragment");
            }
        });

        final LineChart chart = (LineChart)findViewById(R.id.chart);
        chart.setNoDataTextDescription("...");
        chart.setDescription("Last 5 weeks");
        // Week numbers on the x axis are shown as whole numbers.
        chart.getXAxis().setValueFormatter(new RoundedValueFormatter());
        chart.getXAxis().setLabelCount(5);

        // The y axis is fixed from 0 to 10 whatever the data holds.
        chart.getAxisLeft().setAxisMinValue(0.0f);
        chart.getAxisLeft().setAxisMaxValue(10.0f);
        chart.getAxisRight().setEnabled(false);

        String path = QuestionUtilities.currentUserWeeksPath();

        // Key of the oldest week to chart. It also sets where the x axis starts.
        String start = QuestionUtilities.weekStringNameInPast(5);

        // X positions are the first two characters of a week key read as a number. For example, a
        // key beginning with 12 is plotted at 12.
        chart.getXAxis().setAxisMinValue(Float.parseFloat(start.substring(0,2))); // Hacky but this is the axis scale

        // Ordered by key and starting at that week's key, so only that week and the ones after it
        // are returned.
        final Query ref = QuestionUtilities.getDatabase()
                .child(path)
                .orderByKey()
                .startAt(start);
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
               // Detached after the first snapshot, so the chart is drawn once, and an empty one
               // leaves nothing listening.
               ref.removeEventListener(this);
               if (dataSnapshot.getValue() != null) {
                   // Make a dataset

                   List<Entry> entries = new ArrayList<Entry>();

                   for (DataSnapshot ds : dataSnapshot.getChildren()) {
                       // Only weeks that contain this question add a point, so weeks without it
                       // leave gaps.
                       if (ds.hasChild("questions/"+mQid)) {
                           DataSnapshot qs = ds.child("questions/"+mQid);
                           QuestionEntry qe = qs.getValue(QuestionEntry.class);
                           Float weekNum = Float.valueOf(ds.getKey().substring(0,2));
                           // Each point is the question's average for that week, taken from its
                           // QuestionEntry.
                           entries.add(new Entry(weekNum, qe.getAverage()));
                       }
                   }

                   LineDataSet dataSet = new LineDataSet(entries, "Average Score");

                   LineData lineData = new LineData(dataSet);
                   // The chart is filled once with all points. Setting the data does not redraw it
                   // until invalidate is called.
                   chart.setData(lineData);
                   chart.invalidate(); // refresh

               }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        final EditText tv = (EditText) findViewById(R.id.edit_question);

        // Get this from intent
        mQid = intent.getStringExtra("question_id");

        // Get the question for now from the list given the key. It is read once: the field holds the
        // text from then on, and a listener kept would outlive the screen and put each save back
        // into the field, which moves the cursor to the start.
        if (mQid != null) {
            mRef = QuestionUtilities.getDatabase().child(QuestionUtilities.questionListPath()+"/"+mQid);
            mRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Question q = dataSnapshot.getValue(Question.class);
                    // Puts the stored text in the field for editing.
                    tv.setText(q.text);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }


        // Saves the edited text once typing has paused
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Saves the current field text as a set of path updates built by
                // QuestionUtilities, all sent in one updateChildren call.
                QuestionUtilities.getDatabase().updateChildren(QuestionUtilities.questionTextUpdates(mQid, tv.getText().toString()));
            }
        };

        final Handler handler = new Handler();

        tv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change cancels the save that is waiting, so only a pause in typing lets one
                // run.
                handler.removeCallbacks(runnable);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text shorter than 3 characters is never saved. Deleting down to 2 characters
                // also cancels any save that is waiting, so the last saved text stays. For
                // example, typing "abcd" quickly saves "abcd" once, one second after the last key.
                if(s.length() >= 3) {
                    handler.postDelayed(runnable, 1000);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        QuestionContentProvider.getBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        QuestionContentProvider.getBus().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With no key there is nothing to edit, so the screen closes.
        if (mQid == null) {
            finish();
        }
    }

    @Subscribe
    public void onMessage(String message) {
        // Finishes once the dialog reports that the delete is done.
        if (message == DELETE_DONE) {
            finish();
        }
    }

    public static class DeleteConfirmDialog extends DialogFragment {
        /**
         * Set by the activity before the dialog is shown. It is restored from the saved state when
         * the dialog is recreated.
         */
        public String mQid;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A recreated dialog loses the field the activity set, so it reads the key back from
            // the state saved in onSaveInstanceState.
            if (savedInstanceState != null) {
                mQid = savedInstanceState.getString(QuestionListActivity.QUESTION_ID);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Delete Question?")
                    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Set it inactive
                            DatabaseReference ref = QuestionUtilities.getDatabase().child(QuestionUtilities.questionListPath()+"/"+ mQid +"/active");
                            // The question is marked inactive rather than removed from the list,
                            // so its record and key are kept.
                            ref.setValue(false);
                            // Delete it from the current  week too
                            ref = QuestionUtilities.getDatabase().child(QuestionUtilities.currentQuestionsPath()+"/"+ mQid);
                            ref.removeValue(new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    // Posted when the removal completes, with or without an error,
                                    // so the edit screen closes in either case.
                                    QuestionContentProvider.getBus().post(DELETE_DONE);
                                }
                            });
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Stored under QuestionListActivity's key name, which onCreateDialog reads back.
            outState.putString(QuestionListActivity.QUESTION_ID, mQid);
        }
    }

    /**
     * Formats axis values with no decimal places. For example, 7.0 is shown as "7".
     */
    private class RoundedValueFormatter implements AxisValueFormatter {

        public RoundedValueFormatter() {
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            DecimalFormat format = new DecimalFormat("#"); // no decimals
            return format.format(value);
        }

        @Override
        public int getDecimalDigits() {
            return 0;
        }
    }
}

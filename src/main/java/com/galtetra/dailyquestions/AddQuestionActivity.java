/*
 * Lets the signed-in user type a new question and store it. Tapping the OK control pushes an
 * active Question under a newly generated key in the question list. It then writes a QuestionEntry
 * with the same text under that same key in the current questions path, logs an analytics event
 * and closes the screen. If the text is empty or no user is signed in, nothing is written and the
 * screen stays open.
 */
package com.galtetra.dailyquestions;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.galtetra.dailyquestions.models.Question;
import com.galtetra.dailyquestions.models.QuestionEntry;

public class AddQuestionActivity extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG = "AddQuestionActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_question);

        findViewById(R.id.oktrack).setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.oktrack) {
            EditText text = (EditText) findViewById(R.id.question);
            // An empty field is ignored without any message, so the user stays on the screen to
            // type again.
            if (text.length() != 0) {
                DatabaseReference ref = QuestionUtilities.getDatabase();
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    Question q = new Question();
                    q.text = text.getText().toString();
                    q.active = true;
                    // push() creates a new unique child key, and the question is stored there.
                    DatabaseReference newRef = ref.child(QuestionUtilities.questionListPath()).push();
                    newRef.setValue(q);

                    QuestionEntry qe = new QuestionEntry();
                    qe.setText(q.text);

                    // We add this question to this current week
                    Log.d(TAG, "New key at " + newRef.getKey());
                    // The same generated key is reused here, so the question-list record and this
                    // week's entry share one id, which other screens use to find both.
                    ref.child(QuestionUtilities.currentQuestionsPath()).child(newRef.getKey()).setValue(qe);

                    FirebaseAnalytics.getInstance(this).logEvent("AddQuestion", null);
                    // The activity closes only after both writes are issued. It does not wait for
                    // them to complete.
                    finish();
                }
            }
        }
    }

}

/*
 * Shows the current user's question entries for this week as a list, with an extra add-question
 * row at the end, and manages the account that owns them. onCreate signs in anonymously when no
 * user is present. The auth listener is attached in onStart and removed in onStop; it records the
 * uid and calls loadData each time a non-null user with a new uid appears. loadData seeds an empty
 * week and binds a database-backed adapter to it. Google sign-in runs from signIn to
 * onActivityResult to handleSignInResult, which links the credential to the current user or, if
 * that fails, asks through ReplaceConfirmDialog whether to switch accounts.
 */
package com.galtetra.dailyquestions;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.galtetra.dailyquestions.models.QuestionEntry;

public class QuestionListActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Intent extra key under which QuestionHolder passes the clicked entry's database key to
     * EditQuestionActivity.
     */
    public static final String QUESTION_ID = "question_id";
    private static final String TAG = "QuestionListActivity";
    /**
     * Request code given to startActivityForResult in signIn, and matched in onActivityResult to
     * pick out the Google sign-in result.
     */
    private static final int RC_SIGN_IN = 40433;

    /**
     * Assigned only after anonymous sign-in completes; onClick starts sign-in only when it is
     * non-null.
     */
    private Snackbar mSnackbar;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Root reference for loadData's paths; replaced after a uid change whenever an adapter already
     * exists.
     */
    private DatabaseReference mDatabase;
    private FirebaseRecyclerAdapter<QuestionEntry,QuestionHolder> mAdapter;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * The uid the list was last loaded for, null until the first signed-in auth callback;
     * comparing against it makes loadData run once per distinct user rather than on every auth
     * event.
     */
    private String mUID;
    /**
     * Auto-managed by this activity, and also read by ReplaceConfirmDialog's Cancel button through
     * getActivity().
     */
    private GoogleApiClient mGoogleApiClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is built from currentWeekDisplay, so week 5 of 2017 reads "Daily Questions for
        // week 5 2017".
        toolbar.setTitle("Daily Questions for week " + QuestionUtilities.currentWeekDisplay());
        setSupportActionBar(toolbar);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, null /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        mRecyclerView = (RecyclerView) findViewById(R.id.question_list);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Fetched before any user is known; the uid only enters the paths built from it later.
        mDatabase = QuestionUtilities.getDatabase();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QuestionListActivity.this, AnswerQuestionActivity.class);
                startActivity(intent);
            }
        });
        mAuth = FirebaseAuth.getInstance();
        // Runs when registered and on each sign-in or sign-out. A null user, as between signOut
        // and the anonymous sign-in that follows, is ignored. For a new uid on a later load, the
        // shared root is rebuilt first, then the menu is invalidated so its sign-in and sign-out
        // items match the new user, the list is reloaded, and analytics is told the new uid.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                Log.d(TAG,"Auth state change");
                if (firebaseAuth.getCurrentUser() != null) {
                    if (mUID == null || !mUID.equals(firebaseAuth.getCurrentUser().getUid())) {
                        mUID = firebaseAuth.getCurrentUser().getUid();
                        if (mAdapter != null) {
                            QuestionUtilities.refreshDatabase();
                            mDatabase = QuestionUtilities.getDatabase();
                        }
                        invalidateOptionsMenu();
                        loadData();
                        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("login", null);
                        FirebaseAnalytics.getInstance(getApplicationContext()).setUserId(mAuth.getCurrentUser().getUid());
                    }
                }
            }
        };
        // Runs only when no user is present. Completion of the anonymous sign-in fires the auth
        // listener, which loads data; this callback only offers Google sign-in through a snackbar
        // whose action is this activity's onClick. It shows the snackbar whether or not the task
        // succeeded.
        if (mAuth.getCurrentUser() == null) {
            mAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    Log.d(TAG, "Anon sign in completed.");
                    mSnackbar = Snackbar.make(findViewById(R.id.root_question_list),
                            "Sign in to back up your answers", Snackbar.LENGTH_LONG)
                            .setAction("Sign in with Google now", QuestionListActivity.this);
                    mSnackbar.show();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because the listener is re-added on every onStart, coming back from another activity
        // fires it again; with the same uid nothing reloads.
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            // cleanup detaches the adapter from its database reference.
            mAdapter.cleanup();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_question_list, menu);
        // A missing or anonymous user sees only the sign-in item, and a Google-linked user only
        // the sign-out item; invalidateOptionsMenu rebuilds this after each account change.
        if (mAuth.getCurrentUser() == null || mAuth.getCurrentUser().isAnonymous()) {
            menu.findItem(R.id.action_signout).setVisible(false);
        } else {
            menu.findItem(R.id.action_signin).setVisible(false);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // A failed result is only logged with its status message; the user stays as they were.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                handleSignInResult(result);
                FirebaseCrash.log("Signed in with Google");
            } else {
                // Google Sign In failed
                FirebaseCrash.logcat(Log.DEBUG,TAG,result.getStatus().getStatusMessage());
            }
        }
    }

    /**
     * Turns the Google ID token, requested through requestIdToken in onCreate, into a Firebase
     * credential and links it to the current user, so the uid and its data are kept. On success,
     * it writes the user's authenticated flag under metadata. On failure, such as when the Google
     * account already belongs to another Firebase user, it hands the credential and email to
     * ReplaceConfirmDialog.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        final GoogleSignInAccount acct = result.getSignInAccount();
        final AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.getCurrentUser().linkWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Snackbar.make(findViewById(R.id.root_question_list), "Authenticated With Google",
                            Snackbar.LENGTH_LONG).show();
                    QuestionUtilities.getDatabase().child(QuestionUtilities.userFlagPath()).setValue(true);
                    // The uid stays, so the auth listener won't rebuild the menu for the linked user.
                    invalidateOptionsMenu();
                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(FirebaseAnalytics.Event.SIGN_UP, null);
                    FirebaseAnalytics.getInstance(getApplicationContext()).setUserId(mAuth.getCurrentUser().getUid());
                } else {
                    ReplaceConfirmDialog frag = new ReplaceConfirmDialog();
                    frag.cred = credential;
                    frag.email = acct.getEmail();
                    frag.show(getSupportFragmentManager(), "ReplaceConfirmDialog");
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_answer) {
            Intent intent = new Intent(this, AnswerQuestionActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_question) {
            Intent intent = new Intent(this, AddQuestionActivity.class);
            startActivity(intent);
        }
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
        if (id == R.id.action_signin) {
            // Each branch starts its activity or action and then reaches the superclass call
            // below; only the answer item returns true directly.
            signIn();
        }
        if (id == R.id.action_signout) {
            signOut();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a progress dialog, checks once whether this week's node exists, and seeds it from the
     * question list if it doesn't. Each call builds a new adapter on the same path, and cleans up
     * the one before, so only the shown adapter listens.
     */
    private void loadData() {
        // Dismissed by whichever callback of the one-read listener fires first.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle("Loading");
        progress.setMessage("Fetching questions...");
        progress.show();
        final DatabaseReference ref = mDatabase.child(QuestionUtilities.currentQuestionsPath());
        // The listener removes itself in both callbacks, so it acts as a single read of this
        // week's node, while the adapter below keeps listening to the same ref.
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A null value means this week has no node yet. setupNewWeek fills it from the
                // user's question list, and the adapter on the same ref then receives the new
                // children.
                if (dataSnapshot.getValue() == null) {
                    QuestionUtilities.setupNewWeek(ref);
                }
                ref.removeEventListener(this);
                progress.dismiss();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Permission denied gets no snackbar and no retry: the read would be
                // refused again, and the auth listener loads once the uid changes. Every
                // cancellation logs and dismisses the dialog; the others call loadData again, which
                // creates a new dialog, listener and adapter.
                if (databaseError.getCode() != DatabaseError.PERMISSION_DENIED) {
                    Snackbar.make(mRecyclerView, "Connection error, sorry!", Snackbar.LENGTH_LONG).show();
                }
                FirebaseCrash.logcat(Log.DEBUG,TAG,databaseError.getMessage());
                ref.removeEventListener(this);
                progress.dismiss();
                if (databaseError.getCode() != DatabaseError.PERMISSION_DENIED) {
                    loadData();
                }
            }
        });
        // The old adapter is detached before being replaced, so only the adapter set on the
        // RecyclerView keeps listening.
        if (mAdapter != null) {
            mAdapter.cleanup();
        }
        mAdapter = new FirebaseRecyclerAdapter<QuestionEntry, QuestionHolder>(
                QuestionEntry.class, R.layout.question_entry, QuestionHolder.class, ref) {

            @Override
            protected void populateViewHolder(QuestionHolder viewHolder, QuestionEntry model, int position) {
                // A null model only comes from the getItem override for the extra last row, which
                // becomes the add button.
                if (model == null) {
                    viewHolder.setButton();
                } else {
                    viewHolder.setQuestion(model);
                }
            }

            @Override
            protected QuestionEntry parseSnapshot(DataSnapshot snapshot) {
                // The snapshot key is copied into qe.id after parsing; QuestionHolder sends it to
                // the edit screen.
                String lastKey = snapshot.getKey();
                QuestionEntry qe = super.parseSnapshot(snapshot);
                qe.id = lastKey;
                return qe;
            }

            @Override
            public int getItemCount() {
                // This adds one row past the entries: with 3 entries, positions 0 to 2 are
                // questions and 3 is the add button; with none, only position 0 exists and it is
                // the button.
                return super.getItemCount() + 1;
            }

            @Override
            public QuestionEntry getItem(int position) {
                // The position equal to the real entry count is the extra row and maps to null.
                return position == super.getItemCount() ? null : super.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                // The extra row gets a fixed id when at least one entry exists; with no entries,
                // position 0 is passed on to the superclass.
                return position == super.getItemCount() && position > 0 ? 40431 : super.getItemId(position);
            }
        };
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        // only registered as the snackbar's action listener
        if (mSnackbar != null) {
            signIn();
        }
    }

    /**
     * Opens the Google sign-in screen; the result comes back in onActivityResult under RC_SIGN_IN.
     */
    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * This signs out of both Google and Firebase, then starts a fresh anonymous sign-in. The auth
     * listener sees the new anonymous uid, reloads the list for it, and resets the menu.
     */
    private void signOut() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient);
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInAnonymously();
    }

    /**
     * email and cred are set by the caller right before show, and kept in the saved state for when
     * the dialog is recreated.
     */
    public static class ReplaceConfirmDialog extends DialogFragment {
        public String email;
        public AuthCredential cred;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // After recreation the fields start empty, so they are read back from the state saved
            // in onSaveInstanceState.
            if (savedInstanceState != null) {
                email = savedInstanceState.getString("email");
                cred = savedInstanceState.getParcelable("cred");
            }
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(email + " is already associated with some answers! "+
                    "Do you want to switch to this user and lose any local questions and answers?")
                    .setPositiveButton("Switch", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Signing in with the credential makes that account's user current;
                            // the auth listener sees the different uid and loads that user's list.
                            FirebaseAuth.getInstance().signInWithCredential(cred);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Signs out of Google only; the current Firebase user stays unchanged.
                            Auth.GoogleSignInApi.signOut(((QuestionListActivity) getActivity()).mGoogleApiClient);
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saved so that onCreateDialog can restore the email and credential when the fragment
            // is recreated.
            outState.putString("email", email);
            outState.putParcelable("cred", cred);
        }
    }

    /**
     * One row layout holds the question text, the score badge and the add button. setQuestion and
     * setButton each set all three visibilities and the row click, because a recycled row can
     * switch between the two roles.
     */
    public static class QuestionHolder extends RecyclerView.ViewHolder {
        View mView;

        public QuestionHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }

        public void setQuestion(final QuestionEntry qe) {
            TextView question = (TextView) (mView.findViewById(R.id.qe_question));
            TextView average = (TextView) (mView.findViewById(R.id.qe_score));
            Button button = (Button) (mView.findViewById(R.id.add_item_button));
            question.setVisibility(View.VISIBLE);
            average.setVisibility(View.VISIBLE);
            button.setVisibility(View.GONE);
            question.setText(qe.getText());
            average.setText(qe.getAverageScore());
            // The badge background is picked by comparing the color resource id; any color other
            // than bad or good gets the plain circle.
            if (qe.getAverageColor() == R.color.colorBadScore) {
                average.setBackground(ContextCompat.getDrawable(mView.getContext(), R.drawable.bg_circle_bad));
            } else if (qe.getAverageColor() == R.color.colorGoodScore) {
                average.setBackground(ContextCompat.getDrawable(mView.getContext(), R.drawable.bg_circle_good));
            } else {
                average.setBackground(ContextCompat.getDrawable(mView.getContext(), R.drawable.bg_circle));
            }
            average.setTextColor(ContextCompat.getColor(mView.getContext(), qe.getAverageColor()));
            // Tapping a question row opens the edit screen for that entry's key, which
            // parseSnapshot stored in qe.id.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mView.getContext(), EditQuestionActivity.class);
                    intent.putExtra(QUESTION_ID, qe.id);
                    mView.getContext().startActivity(intent);
                }
            });
        }

        public void setButton() {
            TextView question = (TextView) (mView.findViewById(R.id.qe_question));
            TextView average = (TextView) (mView.findViewById(R.id.qe_score));
            Button button = (Button) (mView.findViewById(R.id.add_item_button));
            question.setVisibility(View.GONE);
            average.setVisibility(View.GONE);
            button.setVisibility(View.VISIBLE);
            // A recycled question row must not keep opening its question.
            mView.setOnClickListener(null);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mView.getContext(), AddQuestionActivity.class);
                    mView.getContext().startActivity(intent);
                }
            });
        }
    }
}

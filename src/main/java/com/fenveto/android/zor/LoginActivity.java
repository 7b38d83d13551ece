/*
 * Signs a player in through Firebase Authentication, with either email and password or a Google
 * account, and then opens the menu. When a Google sign-in's uid has no record under Users, a
 * record with starting values is created. If the app was opened from a dynamic link with an
 * invitedby parameter, that inviter gets one more Shield and DoubleDown, and the new player goes
 * on to NumberActivity. checkDynamicLink reads the inviter asynchronously into a field that the
 * signup button and the new-user path use later. Each sign-in path shows a non-cancelable progress
 * dialog and dismisses it when its result arrives, and onResume skips this screen for a user who
 * is already signed in.
 */
package com.fenveto.android.zor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class LoginActivity extends AppCompatActivity {
    /**
     * Request code sent with the Google sign-in intent and matched in onActivityResult to pick out
     * its result.
     */
    private static final int RC_SIGN_IN = 1;

    //  Views.
    private EditText email, password;
    private Button signin;
    private TextView signup;
    private ImageView google;
    private ProgressDialog progressDialog;

    private String emailText, passwordText;

    private FirebaseAuth firebaseAuth;
    private GoogleSignInOptions gso;
    private GoogleSignInClient mGoogleSignInClient;
    private DatabaseReference rootRef, userRef;
    /**
     * invitedBy stays null unless a dynamic link carrying the invitedby parameter opened the app.
     */
    private String uid, invitedBy;
    private Uri mInvitationUrl;

    //========================================================================================================
    //  Activity methods
    //========================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The link lookup is asynchronous, so invitedBy can still be null if a button is pressed
        // before it completes.
        checkDynamicLink();
        initViews();
        activateListeners();
        setupGoogle();
        // The dialog is used only from click handlers and onActivityResult, which run after
        // onCreate returns.
        setupProgressDialog();
    }

    private void checkDynamicLink() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        Log.d("INVITE_CHECK", "IN HERE!");
                        //  Link data may be null if no link is found.
                        if (pendingDynamicLinkData != null) {
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            // getQueryParameter gives null when the link has no invitedby
                            // parameter.
                            invitedBy = deepLink.getQueryParameter("invitedby");
                            Log.d("INVITE_CHECK", "INVITED BY " + invitedBy);

                        }
                    }
                });
    }

    private void setupProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private void initViews() {
        email = findViewById(R.id.editTextLoginEmail);
        password = findViewById(R.id.editTextLoginPassword);
        signin = findViewById(R.id.buttonLoginSignin);
        google = findViewById(R.id.imageViewLoginGoogle);
        signup = findViewById(R.id.textViewLoginSignup);
        firebaseAuth = FirebaseAuth.getInstance();
        rootRef = FirebaseDatabase.getInstance().getReference();
    }

    private void activateListeners() {
        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.setTitle("Signing you in");
                progressDialog.setMessage("Please wait...");
                progressDialog.show();

                emailText = email.getText().toString();
                passwordText = password.getText().toString();

                signInUser();
            }
        });

        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);

                // Passes the inviter on to registration; the value is null when no link was found.
                intent.putExtra("invitedBy", invitedBy);
                startActivity(intent);
            }
        });

        google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInWithGoogle();
            }
        });
    }

    private void signInUser() {
        // Empty fields fail here without a network call and show the same message as wrong
        // credentials.
        if (emailText.isEmpty() || passwordText.isEmpty()) {
            Toast.makeText(LoginActivity.this, "Invalid email/password.", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            return;
        }
        firebaseAuth.signInWithEmailAndPassword(emailText, passwordText).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if(!task.isSuccessful()) {
                    Toast.makeText(LoginActivity.this, "Invalid email/password.", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(LoginActivity.this, MenuActivity.class);
                    startActivity(intent);
                    // finish removes the login screen so Back does not return to it.
                    finish();
                }
                // Runs after either outcome, so the non-cancelable dialog is always closed.
                progressDialog.dismiss();
            }
        });
    }

    private void setupGoogle() {
        // The ID token must be requested because firebaseAuthToGoogle builds the Firebase
        // credential from it.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    private void signInWithGoogle() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code are ignored here.
        if(requestCode == RC_SIGN_IN){
            progressDialog.setTitle("Signing you in");
            progressDialog.setMessage("Please wait...");
            progressDialog.show();
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when Google sign-in failed or was cancelled, and the
            // catch then closes the dialog.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            firebaseAuthToGoogle(account);

        } catch (ApiException e) {
            e.printStackTrace();
            progressDialog.dismiss();
        }
    }

    private void firebaseAuthToGoogle(GoogleSignInAccount acc) {
        // The second argument is the access token, which is not needed when an ID token is given.
        AuthCredential credential = GoogleAuthProvider.getCredential(acc.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential).addOnSuccessListener(new OnSuccessListener<AuthResult>() {
            @Override
            public void onSuccess(AuthResult authResult) {
                uid = firebaseAuth.getCurrentUser().getUid();
                // The player's record is stored under Users, keyed by the Firebase uid.
                userRef = rootRef.child("Users").child(uid);

                userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // No record means this Google account is signing in for the first time.
                        if(!dataSnapshot.exists()) {
                            saveToDatabase();
                        } else {
                            Intent intent = new Intent(LoginActivity.this, MenuActivity.class);
                            startActivity(intent);
                            finish();
                        }

                        // Dismissed whether the account is new or already known.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        progressDialog.dismiss();
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog.dismiss();
            }
        });
    }

    private void saveToDatabase() {
        // Each field is written with a separate setValue call, and none of them is awaited; Wins
        // and Losses are stored as the string "0", the rest as numbers.
        uid = firebaseAuth.getCurrentUser().getUid();
        //  Initialize user values.
        rootRef.child("Users").child(uid).child("Rating").setValue(0);
        rootRef.child("Users").child(uid).child("Wins").setValue("0");
        rootRef.child("Users").child(uid).child("Losses").setValue("0");
        rootRef.child("Users").child(uid).child("Energy").setValue(12);
        rootRef.child("Users").child(uid).child("Shield").setValue(1);
        rootRef.child("Users").child(uid).child("DoubleDown").setValue(1);

        // Only a player who arrived through an invite link rewards an inviter; otherwise they go
        // straight to entering a number.
        if(invitedBy != null){
            rewardInviter();
        } else {
            Intent intent = new Intent(this, NumberActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void rewardInviter() {
        // The inviter's record is read once and then written back through the same reference.
        DatabaseReference inviteRef = rootRef.child("Users").child(invitedBy);
        inviteRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                //  An inviter who is gone, or has no counters, gets nothing.
                if (dataSnapshot.child("Shield").exists() && dataSnapshot.child("DoubleDown").exists()) {
                    // Read-then-write increments, so a Shield of 1 becomes 2 and a DoubleDown of 1
                    // becomes 2.
                    int shield = Integer.parseInt(dataSnapshot.child("Shield").getValue().toString());
                    inviteRef.child("Shield").setValue(shield + 1);
                    int doubleDown = Integer.parseInt(dataSnapshot.child("DoubleDown").getValue().toString());
                    inviteRef.child("DoubleDown").setValue(doubleDown + 1);
                }
                // The new player continues to NumberActivity whether or not the inviter was
                // rewarded.
                Intent intent = new Intent(LoginActivity.this, NumberActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A failed read skips the reward but still moves on.
                Intent intent = new Intent(LoginActivity.this, NumberActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so a player still signed in from an earlier session goes
        // straight to the menu.
        firebaseAuth = FirebaseAuth.getInstance();
        if (firebaseAuth.getCurrentUser() != null) {
            Intent intent = new Intent(this, MenuActivity.class);
            startActivity(intent);
            finish();
        }
    }
}

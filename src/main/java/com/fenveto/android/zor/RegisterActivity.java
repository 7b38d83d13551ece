/*
 * Signs a new player up through Firebase Authentication, seeds their game record in the Realtime
 * Database, then opens NumberActivity. A tap on create copies the three fields, runs the local
 * checks, shows a blocking dialog and starts account creation. Its callback either reports failure
 * or writes the starting counters. If the launching intent named an inviter, that inviter's Shield
 * and DoubleDown go up by one before the screen changes.
 */
package com.fenveto.android.zor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends AppCompatActivity {

    private EditText email, password, confirm;
    /**
     * The three text values are copied from the fields on each create tap. uid is set only once
     * the account exists, and invitedBy stays null when the intent has no such extra.
     */
    private String emailText, passwordText, confirmText,uid,invitedBy;
    private Button signup;
    private TextView privacyPolicy;
    private FirebaseAuth firebaseAuth;
    private DatabaseReference rootRef;
    private ProgressDialog progressDialog;
    private Uri mInvitationUrl;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        invitedBy = getIntent().getStringExtra("invitedBy");
        initViews();
        setupProgressDialog();
        activateListeners();
    }


    private void setupProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Creating acount");
        progressDialog.setMessage("Please wait...");
        // Neither outside touches nor back can close the dialog, so it blocks further taps until
        // the failure branch or saveToDatabase dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    private void initViews() {
        email = findViewById(R.id.editTextRegisterEmail);
        password = findViewById(R.id.editTextRegisterPassword);
        confirm = findViewById(R.id.editTextRegisterConfirm);
        signup = findViewById(R.id.buttonRegisterCreate);
        privacyPolicy = findViewById(R.id.textViewRegisterPrivacyPolicy);
        firebaseAuth = FirebaseAuth.getInstance();
        rootRef = FirebaseDatabase.getInstance().getReference();
    }

    private void activateListeners() {

        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailText = email.getText().toString();
                passwordText = password.getText().toString();
                confirmText = confirm.getText().toString();

                // Firebase is called only when every local check passes; otherwise the field
                // errors set by isValid stay visible and no dialog appears.
                if (isValid()) {
                    progressDialog.show();
                    createAccount();
                }

            }
        });
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-privacy.example/privacy.html"));
                startActivity(browserIntent);

            }
        });
    }

    private void createAccount() {
        firebaseAuth.createUserWithEmailAndPassword(emailText, passwordText).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {

                    saveToDatabase();
                } else {
                    // Every unsuccessful result shows this message and closes the dialog, leaving
                    // the form open for another attempt.
                    Toast.makeText(RegisterActivity.this, "Email is already used.", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }

            }
        });

    }

    private void saveToDatabase() {
        // A successful create leaves the new user signed in, so the current user here is the
        // account just made.
        uid = firebaseAuth.getCurrentUser().getUid();
        // Each setValue starts its own write and none is awaited. A new user starts with rating 0,
        // 12 energy, one Shield and one DoubleDown, and Wins and Losses are stored as text.
        rootRef.child("Users").child(uid).child("Rating").setValue(0);
        rootRef.child("Users").child(uid).child("Wins").setValue("0");
        rootRef.child("Users").child(uid).child("Losses").setValue("0");
        rootRef.child("Users").child(uid).child("Energy").setValue(12);
        rootRef.child("Users").child(uid).child("Shield").setValue(1);
        rootRef.child("Users").child(uid).child("DoubleDown").setValue(1);
        progressDialog.dismiss();
        if(invitedBy!=null){
            rewardInviter();
        }else {
            Intent registerIntent = new Intent(RegisterActivity.this, NumberActivity.class);
            startActivity(registerIntent);
            // finish removes this screen so that pressing back in NumberActivity does not return
            // to the form.
            finish();
        }


    }

    private void rewardInviter() {
        DatabaseReference inviteRef = rootRef.child("Users").child(invitedBy);
        // The inviter's node is read once, and both callbacks open NumberActivity. The new user
        // moves on whether the read succeeds, finds nothing or is cancelled.
        inviteRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // An inviter who is gone, or has no counters, gets nothing.
                if (dataSnapshot.child("Shield").exists() && dataSnapshot.child("DoubleDown").exists()) {
                    // Stored values are read as text and parsed, so a Shield of 3 is written back
                    // as the integer 4; DoubleDown is handled the same way.
                    inviteRef.child("Shield").setValue(Integer.parseInt(dataSnapshot.child("Shield").getValue().toString()) + 1);
                    inviteRef.child("DoubleDown").setValue(Integer.parseInt(dataSnapshot.child("DoubleDown").getValue().toString())+1);
                }
                Intent registerIntent = new Intent(RegisterActivity.this, NumberActivity.class);
                startActivity(registerIntent);
                finish();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Intent registerIntent = new Intent(RegisterActivity.this, NumberActivity.class);
                startActivity(registerIntent);
                finish();
            }
        });
    }

    private boolean isValid() {

        // Every check runs even after one fails, so all bad fields show errors together. Each
        // failure also requests focus, so the last failing check in this order ends up focused.
        boolean valid = true;

        if (emailText.length() == 0) {
            email.setError("This cannot be left blank.");
            email.requestFocus();
            valid = false;
        }

        if (passwordText.length() == 0) {
            password.setError("This cannot be left blank.");
            password.requestFocus();
            valid = false;
        }

        // This measures the text length of the EditText itself: a 5-character password fails and a
        // 6-character one passes.
        if (password.length() < 6) {
            password.setError("Password be greater than 6 characters long.");
            password.requestFocus();
            valid = false;
        }

        if (confirmText.length() == 0) {
            confirm.setError("This cannot be left blank.");
            confirm.requestFocus();
            valid = false;
        }

        // A mismatch is reported on the password field and replaces any error already set on it
        // above.
        if (!confirmText.equals(passwordText)) {
            password.setError("Passwords do not match.");
            password.requestFocus();
            valid = false;
        }

        // An empty email also fails this check, so a blank email field ends up showing this
        // message instead of the blank-field one.
        if (!checkEmail(emailText)) {
            email.setError("Invalid email.");
            email.requestFocus();
            valid = false;
        }

        return valid;
    }


    private boolean checkEmail(String _email) {
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(_email);
        return matcher.matches();
    }


}

/*
 * Asks a signed-in player for a mobile number, adds the "+63" prefix, stores the result as
 * MobileNumber under the player's Users record and opens the menu. The uid is read once in
 * initViews, so a user must be signed in when this activity starts.
 */
package com.fenveto.android.zor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class NumberActivity extends AppCompatActivity {

    //  Views.
    private EditText number;
    private Button next;

    //  Strings.
    private String numberText, uid;

    //  Database.
    private DatabaseReference rootRef;


    //========================================================================================================
    //  Activity methods
    //========================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number);

        initViews();
        activateListeners();
    }

    private void initViews() {
        number = findViewById(R.id.editTextNumber);
        next = findViewById(R.id.buttonNumberNext);
        rootRef = FirebaseDatabase.getInstance().getReference();
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private void activateListeners() {
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prefix is three characters, so a total of 13 means exactly ten characters
                // were typed; only the length is checked, not whether they are digits.
                numberText = "+63" + number.getText().toString();
                if(numberText.length() != 13) {
                    Toast.makeText(NumberActivity.this, "Invalid Mobile Number.", Toast.LENGTH_SHORT).show();
                } else {
                    uploadNumberToUser();
                }
            }
        });
    }

    private void uploadNumberToUser() {
        // The write is started and the menu opened right away; finish keeps Back from returning to
        // this screen.
        rootRef.child("Users").child(uid).child("MobileNumber").setValue(numberText);
        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
        finish();
    }
}

/*
 * Lets the signed-in user find another user by name and send them a puzzle match challenge through
 * Firebase Realtime Database. onCreate builds the views, the listeners and a default list of the
 * first 12 users ordered by Username; typing swaps that listener for a prefix search, and both
 * fill three parallel lists that back the adapter. Choosing a user in the adapter leads to
 * onChallengeRequest, which checks the target's Challenges node, then writes a challenge entry,
 * three generated puzzles and a match room under one push key, and watches that room. The room
 * listener starts GameActivity as player 1 once Player2 appears, or reports a decline when Player1
 * vanishes; onPause and the dialog's Cancel button delete both nodes.
 */
package com.fenveto.android.zor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class ChallengeActivity extends AppCompatActivity
{
    // Variables for main functionality
    private ImageView back;
    private RecyclerView recyclerView;
    private EditText search;
    private ChallengePagerAdapter pagerAdapter;
    /**
     * nameList, ratingList and uidList are parallel, so index i in each describes the same user;
     * they are always cleared and filled together, and the adapter built from them is notified
     * after changes.
     */
    private ArrayList<String> nameList;
    private ArrayList<String> ratingList;
    private ArrayList<String> uidList;
    /**
     * Non-null only while a challenge is outstanding; onPause, onResume and the room listener use
     * it to decide whether to clean up or dismiss the dialog.
     */
    private String opponentUid;
    private ProgressDialog challengeDialog;

    // Firebase
    private DatabaseReference rootRef;
    private FirebaseAuth firebaseAuth;
    private DatabaseReference searchRef;
    private DatabaseReference matchRef;
    /**
     * Listeners are kept in fields so the same instances can later be passed to
     * removeEventListener.
     */
    private ValueEventListener searchValueEventListener;
    private ValueEventListener defaultEventListener;
    private ValueEventListener valueEventListener;

    /**
     * Last text given to loadToRecyclerView; removeValueEventListeners rebuilds the search query
     * from it to detach that listener.
     */
    private String searchText;
    private String myUid;
    private String userName;
    private String userRating;
    /**
     * Push key shared by the challenge entry under Challenges/<opponent> and the room under
     * Match_Room/normal, so both players can find the same room.
     */
    private String matchID;
    /**
     * Each puzzle string is a 4x4 grid written row by row with a '.' after each row; each guide
     * string is its digits joined with no separator.
     */
    private String puzzle1 = "";
    private String puzzle2 = "";
    private String puzzle3 = "";
    private String puzzleGuide1 = "";
    private String puzzleGuide2 = "";
    private String puzzleGuide3 = "";
    private Puzzle puzzle;
    /**
     * Set to 1 when the user presses Cancel and reset to 0 for each new challenge; the room
     * listener reports a decline only while it is 0.
     */
    private int cancelPressState = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge);

        // Order matters: initViews creates rootRef, the lists and the adapter that
        // activateListeners and loadDefaultSearchList then use.
        initViews();
        activateListeners();
        loadDefaultSearchList();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // A pending challenge is withdrawn whenever the activity leaves the foreground; the room
        // listener is detached before the room is deleted so the deletion is not handled as a
        // decline.
        if (opponentUid != null)
        {
            rootRef.child("Challenges").child(opponentUid).child(matchID).setValue(null);
            rootRef.child("Match_Room").child("normal").child(matchID).removeEventListener(valueEventListener);
            rootRef.child("Match_Room").child("normal").child(matchID).setValue(null);
            // Clearing opponentUid here lets onResume close the dialog that is still showing.
            opponentUid = null;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        removeValueEventListeners();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A value of 1 produces the AFK message once; resetting it to 0 stops it from repeating on
        // later resumes.
        if (States.afkState == 1)
        {
            Toast.makeText(this, "You have been kicked due to being AFK.", Toast.LENGTH_SHORT).show();
            States.afkState = 0;
        }
        // With no outstanding challenge the waiting dialog has no purpose, so any dialog left over
        // from a challenge cleared in onPause is closed.
        if (opponentUid == null) { challengeDialog.dismiss(); }
    }

    private void loadDefaultSearchList()
    {
        // Stored in a field because removeValueEventListeners rebuilds both queries on this
        // reference.
        searchRef = rootRef.child("Users");

        defaultEventListener = new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot)
            {
                // The list shows the data just given: the three lists are cleared together first.
                nameList.clear();
                ratingList.clear();
                uidList.clear();
                for (DataSnapshot dataSnapshot : snapshot.getChildren())
                {
                    // A user entry without a Username child is deleted from the database rather
                    // than listed.
                    if (dataSnapshot.child("Username").getValue() == null)
                    {
                        searchRef.child(dataSnapshot.getKey()).setValue(null);
                    }
                    else
                    {
                        nameList.add(dataSnapshot.child("Username").getValue().toString());
                        ratingList.add(dataSnapshot.child("Rating").getValue().toString());
                        uidList.add(dataSnapshot.getKey());
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        };

        // Ordered by Username and capped at 12 children; the listener stays attached and fires
        // again whenever any of those children change.
        searchRef.orderByChild("Username").limitToFirst(12).addValueEventListener(defaultEventListener);
    }

    private void activateListeners()
    {
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        search.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // Every edit empties the list at once; when the box becomes empty nothing is
                // reloaded, so the list stays empty rather than returning to the default 12.
                nameList.clear();
                ratingList.clear();
                uidList.clear();
                pagerAdapter.notifyDataSetChanged();
                if (s.toString().length() > 0) { loadToRecyclerView(s.toString()); }
            }
        });
    }

    private void loadToRecyclerView(String text)
    {
        // This local reference shadows the field but points at the same Users node.
        DatabaseReference searchRef = rootRef.child("Users");
        // The default list's and the earlier text's listeners are detached first, so only this
        // text's results are shown.
        removeValueEventListeners();
        searchText = text;

        searchValueEventListener = new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot)
            {
                // The list shows the data just given: the three lists are cleared together first.
                nameList.clear();
                ratingList.clear();
                uidList.clear();
                for (DataSnapshot dataSnapshot : snapshot.getChildren())
                {
                    nameList.add(dataSnapshot.child("Username").getValue().toString());
                    ratingList.add(dataSnapshot.child("Rating").getValue().toString());
                    uidList.add(dataSnapshot.getKey());
                    pagerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        };

        searchRef.orderByChild("Username").startAt(text).endAt(text + "\uf8ff").addValueEventListener(searchValueEventListener);
    }

    private void initViews()
    {
        // The user's own name and rating come from the launching intent and are written as the
        // challenger's fields.
        userName = getIntent().getStringExtra("userName");
        userRating = getIntent().getStringExtra("userRating");
        back = findViewById(R.id.imageViewChallengeBack);
        recyclerView = findViewById(R.id.recyclerViewChallenge);
        search = findViewById(R.id.editTextChallengeSearch);
        rootRef = FirebaseDatabase.getInstance().getReference();
        firebaseAuth = FirebaseAuth.getInstance();
        // getCurrentUser() is dereferenced directly, so this activity needs a signed-in user.
        myUid = firebaseAuth.getCurrentUser().getUid();

        nameList = new ArrayList<>();
        ratingList = new ArrayList<>();
        uidList = new ArrayList<>();

        setupProgressDialog();
        setupRecyclerView();
    }

    private void setupProgressDialog()
    {
        challengeDialog = new ProgressDialog(this);
        challengeDialog.setTitle("Waiting for opponent");
        challengeDialog.setMessage("Please wait...");
        // With both cancel paths off, the Cancel button or code that dismisses the dialog is the
        // only way to close it.
        challengeDialog.setCancelable(false);
        challengeDialog.setCanceledOnTouchOutside(false);
        challengeDialog.setButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancel withdraws the challenge in the same steps as onPause: delete the entry,
                // detach the room listener, then delete the room.
                rootRef.child("Challenges").child(opponentUid).child(matchID).setValue(null);
                rootRef.child("Match_Room").child("normal").child(matchID).removeEventListener(valueEventListener);
                rootRef.child("Match_Room").child("normal").child(matchID).setValue(null);
                opponentUid = null;
                cancelPressState = 1;
                dialog.dismiss();
            }
        });
    }

    private void setupRecyclerView()
    {
        pagerAdapter = new ChallengePagerAdapter(uidList, nameList, ratingList, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(pagerAdapter);
        setInterface();
    }

    private void setInterface()
    {
        pagerAdapter.setChallengeInterface(new ChallengePagerAdapter.ChallengeInterface()
        {
            @Override
            public void onChallengeRequest(String uid, String name, String rating)
            {
                // Read once: any existing child under the target's Challenges node means they
                // already have a pending challenge, so a new one is refused.
                rootRef.child("Challenges").child(uid).addListenerForSingleValueEvent(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot)
                    {
                        if (snapshot.exists())
                        {
                            Toast.makeText(ChallengeActivity.this, "This user cannot be invited at the moment.", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // Order matters: createQuery sets matchID and createPuzzles fills the
                            // strings, and createMatchRoom needs both.
                            cancelPressState = 0;
                            opponentUid = uid;
                            challengeDialog.show();
                            createQuery(uid);
                            createPuzzles();
                            createMatchRoom();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {}
                });
            }
        });
    }

    private void createPuzzles()
    {
        int[][] grid = new int[4][4];
        puzzle = new Puzzle();
        // Reset first because the strings are built by appending, so a second challenge would
        // otherwise extend the first one's puzzles.
        puzzle1 = puzzle2 = puzzle3 = puzzleGuide1 = puzzleGuide2 = puzzleGuide3 = "";

        grid = puzzle.generatePuzzle();
        // Rows are flattened in order: a grid whose first two rows are 1 2 3 4 and 4 3 2 1 starts
        // "1234.4321.".
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 4; j++)
            {
                puzzle1 += String.valueOf(grid[i][j]);
            }
            puzzle1 += ".";
        }

        // The guide is written as its values joined with no separator.
        int[] guide = puzzle.generatePuzzleGuide();
        for (int j = 0; j < guide.length; j++)
        {
            puzzleGuide1 += String.valueOf(guide[j]);
        }

        grid = puzzle.generatePuzzle();
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 4; j++)
            {
                puzzle2 += String.valueOf(grid[i][j]);
            }
            puzzle2 += ".";
        }

        guide = puzzle.generatePuzzleGuide();
        for (int j = 0; j < guide.length; j++)
        {
            puzzleGuide2 += String.valueOf(guide[j]);
        }

        grid = puzzle.generatePuzzle();
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 4; j++)
            {
                puzzle3 += String.valueOf(grid[i][j]);
            }
            puzzle3 += ".";
        }

        guide = puzzle.generatePuzzleGuide();
        for (int j = 0; j < guide.length; j++)
        {
            puzzleGuide3 += String.valueOf(guide[j]);
        }
    }

    private void createQuery(String uid)
    {
        // push() makes a new unique child under the target's Challenges node, and its key becomes
        // matchID for the room as well.
        DatabaseReference challengeRef = rootRef.child("Challenges").child(uid).push();

        matchID = challengeRef.getKey();
        challengeRef.child("Challenger_name").setValue(userName);
        challengeRef.child("Challenger_rating").setValue(userRating);
    }

    private void createMatchRoom()
    {
        // Local matchRef shadows the unused field; the listener below captures this local.
        DatabaseReference matchRef = rootRef.child("Match_Room").child("normal").child(matchID);

        matchRef.child("Player1").setValue(userName);
        matchRef.child("Player1_Rating").setValue(userRating);
        matchRef.child("Puzzle1").setValue(puzzle1);
        matchRef.child("Puzzle1_Guide").setValue(puzzleGuide1);
        matchRef.child("Puzzle2").setValue(puzzle2);
        matchRef.child("Puzzle2_Guide").setValue(puzzleGuide2);
        matchRef.child("Puzzle3").setValue(puzzle3);
        matchRef.child("Puzzle3_Guide").setValue(puzzleGuide3);
        // Both progress fields start as the string "0".
        matchRef.child("Player1_Progress").setValue("0");
        matchRef.child("Player2_Progress").setValue("0");

        valueEventListener = new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot)
            {
                // Player2 appearing means the opponent joined; opponentUid is cleared before
                // startActivity so the onPause it triggers does not delete the room the game is
                // about to use.
                if (snapshot.child("Player2").exists())
                {
                    Intent matchIntent = new Intent(ChallengeActivity.this, GameActivity.class);
                    matchIntent.putExtra("match_ID", matchID);
                    matchIntent.putExtra("player_state", "1");
                    matchIntent.putExtra("gameMode", "normal");
                    opponentUid = null;
                    challengeDialog.dismiss();
                    matchRef.removeEventListener(valueEventListener);
                    startActivity(matchIntent);
                }
                else if (!snapshot.child("Player1").exists() && cancelPressState == 0)
                {
                    matchRef.removeEventListener(valueEventListener);
                    challengeDialog.dismiss();
                    Toast.makeText(ChallengeActivity.this, "The opponent has declined the challenge request.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        };

        matchRef.addValueEventListener(valueEventListener);
    }

    private void removeValueEventListeners()
    {
        try
        {
            // A listener is removed through a query with the same ordering and limit it was added
            // with, here Username and the first 12.
            searchRef.orderByChild("Username").limitToFirst(12).removeEventListener(defaultEventListener);
            // The query must repeat the ordering and bounds from loadToRecyclerView exactly, with
            // the last searched text.
            searchRef.orderByChild("Username").startAt(searchText).endAt(searchText + "\uf8ff").removeEventListener(searchValueEventListener);
        }
        catch (Exception ignored) {}
    }
}

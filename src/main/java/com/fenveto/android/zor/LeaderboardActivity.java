/*
 * Shows the current player's name and rating from the launching intent, plus a leaderboard read
 * once from the database. readLeaderboardFromDB takes up to 30 users with the highest Rating,
 * skips those without a Username, sorts them lowest rating first and fills the name and rating
 * lists. rankData then fills the place list and tells the adapter to refresh. The adapter holds
 * the same three list objects created in initFirebase, so the lists must exist before
 * setupRecyclerView runs and must be filled in place rather than replaced.
 */
package com.fenveto.android.zor;

import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LeaderboardActivity extends AppCompatActivity {
    //  Views.
    private TextView userName, userRating;
    private RecyclerView recyclerView;
    private LeaderboardPagerAdapter adapter;

    //  Firebase.
    private DatabaseReference rootRef;

    //  Array lists.
    private List<Pair<String, Integer>> ranking = new ArrayList<>();
    private ArrayList<String> placeList, nameList, ratingList;

    //  Strings to hold data gathered from previous activity.
    private String nameText, ratingText;


    //========================================================================================================
    //  Activity methods
    //========================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);

        //  Retrieve basic data from previous activity.
        nameText = getIntent().getStringExtra("username");
        ratingText = getIntent().getStringExtra("rating");

        // Extras are read before initViews because it displays them, and setupRecyclerView comes
        // after initFirebase because the adapter needs the lists.
        initViews();
        initFirebase();
        setupRecyclerView();
        readLeaderboardFromDB();
    }

    private void initFirebase() {
        rootRef = FirebaseDatabase.getInstance().getReference();

        //  Initialize the array lists. We're gonna use this to display data.
        placeList = new ArrayList<>();
        nameList = new ArrayList<>();
        ratingList = new ArrayList<>();
    }

    private void setupRecyclerView() {
        adapter = new LeaderboardPagerAdapter(placeList, nameList, ratingList);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // The lists are in ascending rating order; reverse layout with stack-from-end puts the
        // last item, the highest rating, at the top of the screen.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void initViews() {
        userName = findViewById(R.id.textViewLeaderboardUserName);
        userRating = findViewById(R.id.textViewLeaderboardUserRating);
        recyclerView = findViewById(R.id.recyclerViewLeaderboard);
        userName.setText(nameText);
        userRating.setText(ratingText);
    }

    private void readLeaderboardFromDB() {
        // Ordering by Rating and keeping the last 30 gives the 30 highest ratings in ascending
        // order; the listener fires once and ignores later changes.
        rootRef.child("Users").orderByChild("Rating").limitToLast(30).addListenerForSingleValueEvent(new ValueEventListener() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot userSnapshot : dataSnapshot.getChildren()) {
                    //  A player who has not chosen a username yet is not listed.
                    if(!userSnapshot.child("Username").exists())
                        continue;
                    // One empty placeholder per listed user keeps placeList the same length as the
                    // other lists, so rankData can set each index.
                    placeList.add("");
                    // Rating is parsed to an integer so the sort compares numbers, not text.
                    ranking.add(new Pair<>(userSnapshot.child("Username").getValue().toString(), Integer.parseInt(userSnapshot.child("Rating").getValue().toString())));
                }
                //  Sort by rating, lowest first.
                Collections.sort(ranking, new Comparator<Pair<String, Integer>>() {
                    @Override
                    public int compare(Pair<String, Integer> a, Pair<String, Integer> b) {
                        return a.second >= b.second ? 1 : -1;
                    }
                });

                // After sorting, index i of nameList and ratingList describes the same player.
                for(Pair<String, Integer> r : ranking) {
                    ratingList.add(String.valueOf(r.second));
                    nameList.add(r.first);
                }
                rankData();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    //  Use data in the ratingList (sorted lowest first) to assign places, starting from the highest rating.
    //  Equal ratings share the same place, and the next lower rating takes the following place.
    private void rankData() {
        // Walks from the highest rating down and raises rank only when the rating drops, so sorted
        // ratings 5, 7, 7, 9 get places 3, 2, 2, 1; prevRating starts at 100000, so any lower
        // first rating gets rank 1.
        int rating = 0, rank = 0, prevRating = 100000;
        for (int i = ratingList.size() - 1; i >= 0; i--) {
            rating = Integer.parseInt(ratingList.get(i));
            if (rating < prevRating) {
                rank++;
                prevRating = rating;
            }
            placeList.set(i, String.valueOf(rank));
        }
        // All rows are refreshed at once, after every place has been set.
        adapter.notifyDataSetChanged();
    }

}

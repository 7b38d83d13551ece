/*
 * Runs one online match of a tile-tapping race between two players who share a Firebase Realtime
 * Database node under Match_Room, then the game mode, then the match ID. It reads names, ratings
 * and three puzzles from that node, shows a countdown, and then shows a 4x4 grid where the player
 * taps tiles in the colour order a guide string gives, for three puzzles in a row. A background
 * thread drives a millisecond clock, and each wrong tap adds two seconds. Progress, AFK flags and
 * final times are written to the match node, and listeners read the opponent's values back. Once
 * both times exist, a strictly lower time wins, and in ranked mode the user's wins, losses, rating
 * and power-ups are updated. Leaving early, being flagged AFK or stopping the activity records a
 * time of 10000 and a loss.
 */
package com.fenveto.android.zor;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds all match state in fields; the Firebase callbacks, the Handler callbacks and the click
 * listeners below all run on the main thread and change these fields directly.
 */
public class GameActivity extends AppCompatActivity {

    /**
     * Power-up toggles shown only in ranked mode; clicking them flips shieldState and
     * doubleDownState, which only updateWin and updateLose read when the match ends.
     */
    private ConstraintLayout gameShield, gameDoubleDown;

    /**
     * The player1 and player2 texts hold the database's Player1 and Player2 values, not the local
     * player's; playerState "1" means the local player is Player1 and any other value means
     * Player2. The score fields hold the raw time strings from the node. gameMode stays "ranked"
     * unless the intent supplies one, and it picks the Match_Room branch.
     */
    private String player1RatingText, player2RatingText, matchID, player1Score, player2Score, playerState, gameMode = "ranked";
    private String player1nameText, player2nameText;

    /**
     * matchRef is the match node used for every read and write after loadDataFromDB. afkRef is
     * first set to the local player's AFK child, which is watched, and checkEnemyAfk later points
     * it at the opponent's child, which is written.
     */
    private DatabaseReference rootRef, matchRef, afkRef;
    /**
     * Kept in fields so deactivateValueListeners can detach them; finishEventListener stays null
     * until endGame runs listenToFinish.
     */
    private ValueEventListener finishEventListener, progressEventListener, valueEventListenerAfk;
    private FirebaseAuth firebaseAuth;

    private TextView player1name, player2name, player1rating, player2rating, countdownNumber;
    private TextView gameFinishPlayer1, gameFinishPlayer2, gameFinishPlayer1Score, gameFinishPlayer2Score, gameFinishResult;

    private MediaPlayer bgMusic, finishMusic;

    private ConstraintLayout countdownLayout, gameFinishLayout;

    // NECESSARY FOR TIMER
    private TextView time;
    /**
     * Created in initializeTime on the main thread, so messages posted by TimerThread are handled
     * there and may touch views.
     */
    private Handler handler;
    private TimerThread thread;
    /**
     * startTime is set when the countdown ends; both values are wall-clock milliseconds.
     */
    private long startTime, endTime;
    /**
     * True while the clock runs; clearing it ends TimerThread's loop, which then posts the message
     * that calls endGame.
     */
    private boolean timerState;
    /**
     * Seconds added for wrong taps, two per miss, carried across all three rounds.
     */
    private double penaltyTime;

    // NECESSARY FOR PUZZLE
    private LinearLayout.LayoutParams tileParams;
    private LinearLayout.LayoutParams layoutParams;
    private LinearLayout linearLayout;
    /**
     * tiles and puzzleGrid are indexed [row][column]. A grid cell holds 0, 1 or 2 for an untapped
     * red, green or yellow tile, and 3, 4 or 5 once that tile is tapped correctly.
     */
    private ImageView[][] tiles = new ImageView[4][4];
    private int[][] puzzleGrid = new int[4][4];
    private ArrayList<String> puzzleList, puzzleGuideList;
    /**
     * The colour expected at each tap. It has 19 slots so updatePuzzleGuide can read two entries
     * past the sixteenth tap, at index 16 + 2 = 18.
     */
    private int[] puzzleOrder = new int[19];
    /**
     * currentOrder counts correct taps in the current round (0 to 16), currentProgress counts them
     * over the whole match (0 to 48), and roundCount indexes puzzleList (0 to 2). backPressedState
     * 1 tells onStop not to treat the stop as a forfeit, and afkState 1 switches off opponent AFK
     * checks.
     */
    private int currentOrder = 0, currentWin = 0, currentRating, currentLose, currentProgress = 0, abandonState = 0, roundCount = 0, gameState = 0, backPressedState = 0,
            afkState = 0, afkResponse = 0, shieldState, doubleDownState, shieldValue, doubleDownValue;
    /**
     * Preview of the next three colours to tap.
     */
    private ImageView[] guideSquares = new ImageView[3];

    /**
     * Shows the opponent's progress as a percentage.
     */
    private ProgressBar enemyProgress;

    private String uid;

    /**
     * Time of the opponent's last progress change; checkEnemyAfk measures its 15-second idle limit
     * from this value.
     */
    private long lastMoveTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        Log.d("START_CHECK", "IN ONCREATE FUNCTION");

        firebaseAuth = FirebaseAuth.getInstance();
        // getCurrentUser returns null when nobody is signed in, so this activity expects a
        // signed-in user.
        uid = firebaseAuth.getCurrentUser().getUid();

        enemyProgress = findViewById(R.id.progressBarGame);
        enemyProgress.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // Counts of owned power-ups passed in by the caller; an absent extra gives 0, which makes
        // the toggle refuse to switch on.
        shieldValue = getIntent().getIntExtra("shieldValue",0);
        doubleDownValue = getIntent().getIntExtra("doubleDownValue",0);

        // Loading starts the chain of database reads. The music players are only created here, and
        // background music starts after the countdown.
        initializeLoadingScreen();
        setupBackgroundMusic();
    }

    /**
     * Each toggle flips only when at least one item is owned. Nothing is spent here: useUpShield
     * and useUpDoubleDown charge the profile when a ranked match ends.
     */
    private void setupPowerups(){
        gameShield.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(shieldValue > 0){
                    if(shieldState == 0){
                        shieldState = 1;
                        gameShield.setBackground(getResources().getDrawable(R.drawable.shield_game_selected));
                        Toast.makeText(GameActivity.this,"Shield enabled",Toast.LENGTH_SHORT).show();
                    }
                    else{
                        shieldState = 0;
                        gameShield.setBackground(getResources().getDrawable(R.drawable.shield_game));
                        Toast.makeText(GameActivity.this,"Shield disabled",Toast.LENGTH_SHORT).show();
                    }
                }
                else
                    Toast.makeText(GameActivity.this, "You do not have any shield left.", Toast.LENGTH_SHORT).show();
            }
        });

        gameDoubleDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(doubleDownValue > 0){
                    if(doubleDownState == 0){
                        doubleDownState = 1;
                        gameDoubleDown.setBackground(getResources().getDrawable(R.drawable.doubledown_game_selected));
                        Toast.makeText(GameActivity.this,"Double down enabled",Toast.LENGTH_SHORT).show();
                    }
                    else{
                        doubleDownState = 0;
                        gameDoubleDown.setBackground(getResources().getDrawable(R.drawable.doubledown_game));
                        Toast.makeText(GameActivity.this,"Double down disabled",Toast.LENGTH_SHORT).show();
                    }
                }
                else
                    Toast.makeText(GameActivity.this, "You do not have any double down left.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Both players are built from the application context. bgMusic is released when play stops,
     * and finishMusic is released in onDestroy.
     */
    private void setupBackgroundMusic(){
        bgMusic = MediaPlayer.create(getApplicationContext(), R.raw.bg_music);
        finishMusic = MediaPlayer.create(getApplicationContext(), R.raw.finish);
    }

    private void initializeLoadingScreen() {
        matchID = getIntent().getStringExtra("match_ID");
        playerState = getIntent().getStringExtra("player_state");

        gameShield = findViewById(R.id.constraintLayoutGameShield);
        gameDoubleDown = findViewById(R.id.constraintLayoutGameDouble);

        if(getIntent().getStringExtra("gameMode") != null){
            gameMode = getIntent().getStringExtra("gameMode");
        }

        // Only ranked matches show power-ups; in normal mode both states stay 0, so they never
        // change the results.
        if(gameMode.equals("ranked"))
            setupPowerups();
        else{
            gameShield.setVisibility(View.GONE);
            gameDoubleDown.setVisibility(View.GONE);
        }

        player1name = findViewById(R.id.textViewGamePlayer1Name);
        player2name = findViewById(R.id.textViewGamePlayer2Name);

        player1rating = findViewById(R.id.textViewGamePlayer1Rating);
        player2rating = findViewById(R.id.textViewGamePlayer2Rating);

        rootRef = FirebaseDatabase.getInstance().getReference();
        loadDataFromDB();
    }

    /**
     * Reads the match node once to fill the header. The local player's name and rating always go
     * into the player1 views, so when playerState is not "1" the database's Player2 values are
     * swapped into them. Example: with playerState "2", Player1_Rating "1200" and Player2_Rating
     * "950", the upper rating view shows the RankFunctionality rank text followed by " (950)".
     */
    private void loadDataFromDB() {
        matchRef = rootRef.child("Match_Room").child(gameMode).child(matchID);

        matchRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The gameState guard lets startGame run only once, even if this callback fires
                // again.
                if (gameState == 0){
                    player1nameText = dataSnapshot.child("Player1").getValue().toString();
                    player2nameText = dataSnapshot.child("Player2").getValue().toString();

                    player1RatingText = dataSnapshot.child("Player1_Rating").getValue().toString();
                    player2RatingText = dataSnapshot.child("Player2_Rating").getValue().toString();

                    if (playerState.equals("1")) {
                        player1name.setText(player1nameText);
                        player2name.setText(player2nameText);

                        player1rating.setText(RankFunctionality.getRank(player1RatingText) + " (" + player1RatingText + ")");
                        player1rating.setTextColor(RankFunctionality.getColorCode(player1RatingText));

                        player2rating.setText(RankFunctionality.getRank(player2RatingText) + " (" + player2RatingText + ")");
                        player2rating.setTextColor(RankFunctionality.getColorCode(player2RatingText));
                    } else {
                        player1name.setText(player2nameText);
                        player2name.setText(player1nameText);

                        player1rating.setText(RankFunctionality.getRank(player2RatingText) + " (" + player2RatingText + ")");
                        player1rating.setTextColor(RankFunctionality.getColorCode(player2RatingText));

                        player2rating.setText(RankFunctionality.getRank(player1RatingText) + " (" + player1RatingText + ")");
                        player2rating.setTextColor(RankFunctionality.getColorCode(player1RatingText));
                    }

                    gameState = 1;
                    startGame();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Tiles are built before loadPuzzleFromDB colours them. The countdown starts at once, in
     * parallel with the puzzle read, and AFK watching also begins right away.
     */
    private void startGame(){
        puzzleList = new ArrayList<>();
        puzzleGuideList = new ArrayList<>();

        initializeTiles();
        initializeCountdownLayout();
        addEnemyProgressListener();
        loadPuzzleFromDB();
        checkIfAfk();
    }

    /**
     * Watches the opponent's progress key; each change updates the bar and lastMoveTime. Firebase
     * also fires once with the current value when the listener is attached.
     */
    private void addEnemyProgressListener(){
        progressEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    updateEnemyProgress(dataSnapshot);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) { }
        };

        if(playerState.equals("1"))
            matchRef.child("Player2_Progress").addValueEventListener(progressEventListener);
        else
            matchRef.child("Player1_Progress").addValueEventListener(progressEventListener);
    }

    /**
     * Parses the current round's puzzle. A '.' ends a row, each other character is read as a digit
     * into the next column, and anything beyond four rows or four columns is ignored. Example:
     * "012.21" gives row 0 = 0, 1, 2 and row 1 = 2, 1. Cells not written keep their previous
     * values, which are 0 in a fresh array.
     */
    private void addDBPuzzleToArray() {
        String puzzle = puzzleList.get(roundCount);


        int i = 0, j = 0;

        for (int k = 0; k < puzzle.length(); k++) {
            if (puzzle.charAt(k) == '.') {
                i++;
                j = 0;
            } else if (i >= 4 || j >= 4) {
                continue;
            } else {
                puzzleGrid[i][j++] = Character.getNumericValue(puzzle.charAt(k));
            }
        }


        setupPuzzleDesign();
    }

    /**
     * Copies up to the first 19 characters of the guide as digits into puzzleOrder. A shorter
     * guide leaves the remaining slots at their earlier values, which are 0 in a fresh array.
     */
    private void addDBPuzzleGuideToArray() {
        String puzzleGuide = puzzleGuideList.get(roundCount);

        for (int i = 0; i < puzzleGuide.length(); i++) {
            if (i >= 19) {
                continue;
            } else {
                puzzleOrder[i] = Character.getNumericValue(puzzleGuide.charAt(i));
            }
        }
    }

    /**
     * Reads the match node again to get the three puzzles and their guides, then prepares round 0.
     * Tile click listeners are attached only here, after the puzzle is known.
     */
    private void loadPuzzleFromDB(){
        rootRef.child("Match_Room").child(gameMode).child(matchID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // All six puzzle and guide keys must be present, because a missing one makes
                    // getValue return null.
                    puzzleList.add(dataSnapshot.child("Puzzle1").getValue().toString());
                    puzzleList.add(dataSnapshot.child("Puzzle2").getValue().toString());
                    puzzleList.add(dataSnapshot.child("Puzzle3").getValue().toString());

                    puzzleGuideList.add(dataSnapshot.child("Puzzle1_Guide").getValue().toString());
                    puzzleGuideList.add(dataSnapshot.child("Puzzle2_Guide").getValue().toString());
                    puzzleGuideList.add(dataSnapshot.child("Puzzle3_Guide").getValue().toString());

                    addDBPuzzleToArray();
                    addDBPuzzleGuideToArray();
                    initializeGuideSquares();
                    addTileClickListener();
                    initializeGameFinish();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Only looks up the finish-panel views; waitToFinish and decideGameResults fill them.
     */
    private void initializeGameFinish() {
        gameFinishLayout = findViewById(R.id.constraintLayoutGameFinish);

        gameFinishPlayer1 = findViewById(R.id.textViewGameFinishPlayer1);
        gameFinishPlayer2 = findViewById(R.id.textViewGameFinishPlayer2);

        gameFinishPlayer1Score = findViewById(R.id.textViewGameFinishPlayer1Score);
        gameFinishPlayer2Score = findViewById(R.id.textViewGameFinishPlayer2Score);

        gameFinishResult = findViewById(R.id.textViewGameFinishResult);
    }

    private void initializeCountdownLayout() {
        countdownLayout = findViewById(R.id.constraintLayoutCountdown);
        countdownNumber = findViewById(R.id.textViewCountdownNumber);
        time = findViewById(R.id.textViewPuzzleTime);

        startCountdown();
    }

    /**
     * i starts at 5 and each tick decrements it before showing it, with ticks one second apart. So
     * the view shows 4, 3, 2, 1, and on the fifth tick, about five seconds after the call, the
     * overlay hides and timing starts. The isFinishing check stops the chain if the activity is
     * closing.
     */
    private void startCountdown() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            int i = 5;

            @Override
            public void run() {
                if (isFinishing())
                    return;
                i--;
                if (i > 0) {
                    countdownNumber.setText(String.valueOf(i));
                    handler.postDelayed(this, 1000);
                } else {
                    countdownLayout.setVisibility(View.GONE);
                    initializeTime();

                    startBackgroundMusic();
                    startTime();
                }
            }
        }, 1000);
    }

    /**
     * Playback depends on the shared States.musicState flag, where 1 means on.
     */
    private void startBackgroundMusic(){
        if(States.musicState == 1)
            bgMusic.start();
    }

    private void initializeTime() {
        // A message with what 1 refreshes the clock only while timerState holds. A message with
        // what 2, posted once when TimerThread exits, ends the game. Every message also runs the
        // opponent AFK check until afkState becomes 1. afkResponse is set before that call and
        // cleared inside it, so the check runs at most once per message.
        handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == 2) {
                    // A game left before its end has no time of its own.
                    if (!isFinishing())
                        endGame();
                } else if (timerState) {
                    if (msg.what == 1) {
                        updateTime();
                    }
                }

                if(afkState == 0){
                    if(afkResponse == 0){
                        afkResponse = 1;
                        checkEnemyAfk();
                    }
                }
            }
        };

        // timerState is set before start so the thread's loop condition holds from its first pass.
        thread = new TimerThread();
        timerState = true;
        thread.start();
    }

    /**
     * Watches this player's own AFK key. The opponent's client writes it through checkEnemyAfk
     * when this player has made no progress for 15 seconds, and any value being present makes this
     * player leave with a loss. The two branches differ only in the key.
     */
    private void checkIfAfk(){
        if(playerState.equals("1")){
            afkRef = matchRef.child("AFK").child("Player1");
            valueEventListenerAfk = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists()){
                        leaveDueToAfk();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) { }
            };
            afkRef.addValueEventListener(valueEventListenerAfk);
        }
        else{
            afkRef = matchRef.child("AFK").child("Player2");
            valueEventListenerAfk = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists()){
                        leaveDueToAfk();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) { }
            };
            afkRef.addValueEventListener(valueEventListenerAfk);
        }
    }

    /**
     * Setting States.afkState to 1 stops onStop, which runs as finish takes effect, from uploading
     * and recording the loss a second time. Writing 10000 as this player's time makes the
     * opponent's decideGameResults treat this player as having left. bgMusic may already be
     * released, which is why the calls sit in a try.
     */
    private void leaveDueToAfk(){
        States.afkState = 1;

        time.setText("10000");
        uploadScoresToDB();

        updateLose();

        try {
            bgMusic.stop();
            bgMusic.release();
        }
        catch (Exception e){

        }

        finish();
    }

    /**
     * Marks the opponent AFK when at least 15000 ms have passed since their last progress change,
     * by writing "Yes" to their AFK key. Setting afkState to 1 stops any further checks for the
     * rest of the match. Example: a last update at t = 100000 and a check at t = 115000 gives
     * 15000, so the flag is written.
     */
    private void checkEnemyAfk(){
        if((System.currentTimeMillis() - lastMoveTime) >= 15000){
            afkState = 1;
            if(playerState.equals("1")){
                afkRef = matchRef.child("AFK").child("Player2");
                afkRef.setValue("Yes");
            }
            else{
                Log.d("AFK_CHECK"," IN HERE BRO!");
                afkRef = matchRef.child("AFK").child("Player1");
                afkRef.setValue("Yes");
            }
        }

        afkResponse = 0;
    }

    /**
     * Example: 12345 ms elapsed with one wrong tap gives 12.345 + 2 = 14.345, shown as "14.345".
     * Locale.US keeps a dot as the decimal separator, and three fraction digits are forced, so 3.5
     * shows as "3.500". The displayed string is what later becomes the uploaded score.
     */
    public void updateTime() {
        long millis = (System.currentTimeMillis() - this.startTime);
        double seconds = (double) millis / 1000 + penaltyTime;
        DecimalFormat myFormatter = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
        myFormatter.setMinimumFractionDigits(3);
        myFormatter.setMaximumFractionDigits(3);
        final String output = myFormatter.format(seconds);

        time.setText(output);
    }

    /**
     * Runs from the timer Handler after TimerThread exits. It uses the same formula as updateTime
     * but fixes endTime. The text must be set before uploadScoresToDB, which sends whatever the
     * clock shows. Afterwards it waits for both scores, shows the finish panel and stops the
     * music.
     */
    public void endGame() {
        endTime = System.currentTimeMillis();
        long millis = this.endTime - this.startTime;
        double seconds = (double) millis / 1000 + penaltyTime;
        DecimalFormat myFormatter = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
        myFormatter.setMinimumFractionDigits(3);
        myFormatter.setMaximumFractionDigits(3);
        final String output = myFormatter.format(seconds);

        time.setText(output);
        uploadScoresToDB();

        // A player who has finished waits for the other's time and is no longer kicked as AFK.
        if(playerState.equals("1"))
            matchRef.child("AFK").child("Player1").removeEventListener(valueEventListenerAfk);
        else
            matchRef.child("AFK").child("Player2").removeEventListener(valueEventListenerAfk);

        listenToFinish();
        waitToFinish();
        stopBackgroundMusic();
    }

    /**
     * Detaches the three listeners this match added and sets afkState so no more AFK checks run.
     * Exceptions thrown while detaching are swallowed, so onStop always reaches super.onStop.
     */
    private void deactivateValueListeners(){
        afkState = 1;
        try{
            if(playerState.equals("1")){
                matchRef.child("AFK").child("Player1").removeEventListener(valueEventListenerAfk);
                matchRef.child("Player2_Progress").removeEventListener(progressEventListener);
            }
            else{
                matchRef.child("AFK").child("Player2").removeEventListener(valueEventListenerAfk);
                matchRef.child("Player1_Progress").removeEventListener(progressEventListener);
            }
            matchRef.removeEventListener(finishEventListener);
        }
        catch (Exception e){

        }
    }

    private void startTime(){
        startTime = System.currentTimeMillis();
    }

    /**
     * Listens to the whole match node and decides the result only once both score keys exist. When
     * decideGameResults deletes the node, this listener fires again with a missing snapshot, and
     * the exists check ignores it.
     */
    private void listenToFinish(){
        finishEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    if(dataSnapshot.child("Player1Score").exists() && dataSnapshot.child("Player2Score").exists()){
                        player1Score = dataSnapshot.child("Player1Score").getValue().toString();
                        player2Score = dataSnapshot.child("Player2Score").getValue().toString();

                        decideGameResults();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        matchRef.addValueEventListener(finishEventListener);
    }

    /**
     * Progress counts correct taps over three 16-tile rounds, so 48 equals 100%. Example: 24 gives
     * 24 / 48 * 100 = 50, and 1 gives 2.08, which the int cast truncates to 2.
     */
    private void updateEnemyProgress(DataSnapshot dataSnapshot){
        if(dataSnapshot.exists()){
            lastMoveTime = System.currentTimeMillis();

            int progressPercent = Integer.parseInt(dataSnapshot.getValue().toString());
            progressPercent = (int) (((double) progressPercent / 48) * 100);

            enemyProgress.setProgress(progressPercent);
        }
    }

    /**
     * Compares the two time strings as doubles, and the local player wins only with a strictly
     * lower time, so equal times count as a loss on both sides. Example: a local "14.345" against
     * an opponent's "15.000" is a win. Only the opponent's score is set here, because waitToFinish
     * already showed the local one. The match node is then deleted and the activity closes after 7
     * seconds.
     */
    private void decideGameResults(){
        if(playerState.equals("1")){
            matchRef.setValue(null);

            // Takes the rating stored in the match node when the match began; updateWin adds the
            // reward to this value.
            currentRating = Integer.parseInt(player1RatingText);

            gameFinishPlayer2Score.setText(player2Score);
            if(Double.parseDouble(player1Score) < (Double.parseDouble(player2Score))){
                // 10000 is the time written by a player who left, abandoned the match or was
                // flagged AFK.
                if(player2Score.equals("10000")){
                    Toast.makeText(GameActivity.this, "Your opponent left the match.", Toast.LENGTH_LONG).show();
                }

                updateWin();
            }
            else{
                updateLose();
            }
        }
        else{
            matchRef.setValue(null);

            gameFinishPlayer2Score.setText(player1Score);
            currentRating = Integer.parseInt(player2RatingText);

            if(Double.parseDouble(player2Score) < (Double.parseDouble(player1Score))){
                if(player1Score.equals("10000")){
                    Toast.makeText(GameActivity.this, "Your opponent left the match.", Toast.LENGTH_LONG).show();
                }

                updateWin();
            }
            else{
                updateLose();
            }
        }

        matchRef.setValue(null);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GameActivity.this.finish();
            }
        }, 7000);
    }

    /**
     * In ranked mode it reads the profile once and adds one to Wins, which is stored as a string.
     * It then writes the match-start rating plus 25, or plus 50 when double down is on, which also
     * spends one double down. Example: 1200 with double down becomes 1250.
     */
    private void updateWin(){
        if(gameMode.equals("normal"))
            gameFinishResult.setText("YOU WON!");
        else
            gameFinishResult.setText("YOU WON! (+25)");

        if(gameMode.equals("ranked")){
            final DatabaseReference profileRef = rootRef.child("Users").child(uid);
            profileRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    currentWin = Integer.parseInt(dataSnapshot.child("Wins").getValue().toString());
                    profileRef.child("Wins").setValue(String.valueOf(currentWin + 1));

                    if(doubleDownState == 1){
                        profileRef.child("Rating").setValue(currentRating + 50);
                        useUpDoubleDown();
                    }
                    else
                        profileRef.child("Rating").setValue(currentRating + 25);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) { }
            });
        }
    }

    /**
     * Writes the local count minus one instead of reading the profile first, so the count passed
     * in through the intent decides the stored value.
     */
    private void useUpDoubleDown(){
        doubleDownValue -= 1;

        rootRef.child("Users").child(uid).child("DoubleDown").setValue(doubleDownValue);
    }

    private void useUpShield(){
        shieldValue -= 1;

        rootRef.child("Users").child(uid).child("Shield").setValue(shieldValue);
    }

    /**
     * Lets updateLose run at most once per activity, since leaving, the AFK kick, onStop and
     * decideGameResults can each call it.
     */
    private int loseState = 0;

    /**
     * In ranked mode it reads the profile's current Losses and Rating, adds one loss and applies
     * the penalty. A rating of 0 changes nothing else. Above 0 with no shield, the rating loses
     * 25, or 50 with double down, and never goes below 0: 30 with double down gives 0, and 10
     * without it gives max(-15, 0) = 0. With the shield on, the rating is kept, one shield is
     * spent, and one double down is spent too if it was on.
     */
    private void updateLose(){
        if(loseState == 1)
            return;

        loseState = 1;

        if(gameMode.equals("normal"))
            gameFinishResult.setText("YOU LOST!");
        else
            gameFinishResult.setText("YOU LOST! (-25)");

        if(gameMode.equals("ranked")){
            final DatabaseReference profileRef = rootRef.child("Users").child(uid);
            profileRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    currentLose = Integer.parseInt(dataSnapshot.child("Losses").getValue().toString());
                    currentRating = Integer.parseInt(dataSnapshot.child("Rating").getValue().toString());
                    profileRef.child("Losses").setValue(String.valueOf(currentLose + 1));

                    if (currentRating > 0 && shieldState == 0){
                        if(doubleDownState == 1){
                            if((currentRating - 50) >= 0){
                                profileRef.child("Rating").setValue(currentRating - 50);
                                useUpDoubleDown();
                            }
                            else{
                                profileRef.child("Rating").setValue(0);
                                useUpDoubleDown();
                            }
                        }
                        else
                            profileRef.child("Rating").setValue(Math.max(currentRating - 25, 0));
                    }
                    else if(shieldState == 1 && currentRating > 0){
                        useUpShield();

                        if(doubleDownState == 1)
                            useUpDoubleDown();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Runs on the last correct tap of round 3. Clearing timerState ends TimerThread's loop, which
     * leads to endGame. backPressedState 1 keeps onStop from counting a later stop as a forfeit.
     */
    private void stopTime(){
        endTime = System.currentTimeMillis();
        timerState = false;
        backPressedState = 1;

        if(States.musicState == 1)
            finishMusic.start();
    }

    /**
     * Runs once from endGame; calling stop on a MediaPlayer that was already released throws
     * IllegalStateException.
     */
    private void stopBackgroundMusic(){
        bgMusic.stop();
        bgMusic.release();
    }

    /**
     * The first row shows the local player's name and time, since the player1 views always hold
     * the local player. The second row is labelled with the opponent's name, and decideGameResults
     * fills in the opponent's time later.
     */
    private void waitToFinish(){
        gameFinishPlayer1.setText(player1name.getText().toString() + "'s time");
        gameFinishPlayer1Score.setText(time.getText().toString());

        gameFinishPlayer2.setText(player2name.getText().toString() + "'s time");
        gameFinishLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the current clock text under the local player's score key, where the opponent's
     * finish listener reads it. Callers set the text first, either the final time or 10000.
     */
    private void uploadScoresToDB(){
        String totalTime = time.getText().toString();

        if(playerState.equals("1")){
            matchRef.child("Player1Score").setValue(totalTime);
        }
        else{
            matchRef.child("Player2Score").setValue(totalTime);
        }
    }

    /**
     * Shows the guide's first three colours: 0 is red, 1 is green and 2 is yellow, and any other
     * value leaves the image unchanged.
     */
    private void initializeGuideSquares() {
        guideSquares[0] = findViewById(R.id.imageViewGuideSquare1);
        guideSquares[1] = findViewById(R.id.imageViewGuideSquare2);
        guideSquares[2] = findViewById(R.id.imageViewGuideSquare3);

        switch (puzzleOrder[0]) {
            case 0:
                guideSquares[0].setImageResource(R.drawable.red_square);
                break;
            case 1:
                guideSquares[0].setImageResource(R.drawable.green_square);
                break;
            case 2:
                guideSquares[0].setImageResource(R.drawable.yellow_square);
                break;
            default:
                break;
        }

        switch (puzzleOrder[1]) {
            case 0:
                guideSquares[1].setImageResource(R.drawable.red_square);
                break;
            case 1:
                guideSquares[1].setImageResource(R.drawable.green_square);
                break;
            case 2:
                guideSquares[1].setImageResource(R.drawable.yellow_square);
                break;
            default:
                break;
        }

        switch (puzzleOrder[2]) {
            case 0:
                guideSquares[2].setImageResource(R.drawable.red_square);
                break;
            case 1:
                guideSquares[2].setImageResource(R.drawable.green_square);
                break;
            case 2:
                guideSquares[2].setImageResource(R.drawable.yellow_square);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a 4x4 grid of square ImageViews sized from the screen width; a screen 1080 px wide
     * gives 1080 / 4 - 5 = 265 px per tile. Each row is its own horizontal LinearLayout added to
     * R.id.linearLayout, so updateRound can remove every row in one call.
     */
    private void initializeTiles() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        tileParams = new LinearLayout.LayoutParams(displayMetrics.widthPixels / 4 - 5, displayMetrics.widthPixels / 4 - 5);
        layoutParams = new LinearLayout.LayoutParams(-6, displayMetrics.widthPixels / 4 - 5);

        linearLayout = findViewById(R.id.linearLayout);

        for (int i = 0; i < 4; i++) {
            LinearLayout linearLayoutTile = new LinearLayout(this);
            linearLayoutTile.setOrientation(LinearLayout.HORIZONTAL);
            linearLayoutTile.setLayoutParams(layoutParams);

            for (int j = 0; j < 4; j++) {
                final ImageView tile = new ImageView(this);
                tile.setImageResource(R.drawable.blank_square);
                tile.setLayoutParams(tileParams);

                tiles[i][j] = tile;

                linearLayoutTile.addView(tiles[i][j]);
            }

            linearLayout.addView(linearLayoutTile);
        }
    }

    /**
     * Draws untapped tiles in faded colours; any value other than 0 or 1 shows faded yellow.
     */
    private void setupPuzzleDesign() {
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                if (puzzleGrid[i][j] == 0)
                    tiles[i][j].setImageResource(R.drawable.faded_red_square);
                else if (puzzleGrid[i][j] == 1)
                    tiles[i][j].setImageResource(R.drawable.faded_green_square);
                else
                    tiles[i][j].setImageResource(R.drawable.faded_yellow_square);
    }

    /**
     * A tap counts only when the tile is untapped and its colour matches
     * puzzleOrder[currentOrder]. The tile then changes to a tapped value (3 to 5), so a second tap
     * on it counts as a miss. A miss adds 2 seconds, flashes the clock red and vibrates. After
     * sixteen correct taps the round changes, or on the third round the clock stops.
     */
    private void addTileClickListener() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // Copies of the loop indices, because the anonymous listener can only capture
                // effectively final variables.
                final int finalI = i;
                final int finalJ = j;

                tiles[i][j].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int right = 0;

                        if (puzzleGrid[finalI][finalJ] == 0 && puzzleOrder[currentOrder] == 0) {
                            puzzleGrid[finalI][finalJ] = 3;
                            tiles[finalI][finalJ].setImageResource(R.drawable.red_square);
                            right++;
                        } else if (puzzleGrid[finalI][finalJ] == 1 && puzzleOrder[currentOrder] == 1) {
                            puzzleGrid[finalI][finalJ] = 4;
                            tiles[finalI][finalJ].setImageResource(R.drawable.green_square);
                            right++;
                        } else if (puzzleGrid[finalI][finalJ] == 2 && puzzleOrder[currentOrder] == 2) {
                            puzzleGrid[finalI][finalJ] = 5;
                            tiles[finalI][finalJ].setImageResource(R.drawable.yellow_square);
                            right++;
                        } else {
                            setTimeRed();
                            penaltyTime += 2;
                            vibratePhone();
                        }

                        if (right == 1) {
                            currentOrder++;
                            updatePuzzleGuide();
                            updatePlayerProgress();

                            // A roundCount of 0 or 1 moves on to the next puzzle, and a roundCount
                            // of 2 ends the match.
                            if (currentOrder == 16 && roundCount < 2) {
                                // advance first so the next puzzle is loaded
                                roundCount++;
                                updateRound();
                            } else if (currentOrder == 16 && roundCount >= 2) {
                                stopTime();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Writes the running total, 1 to 48, under the local progress key. The opponent's progress
     * listener turns it into a percentage and resets its idle clock.
     */
    private void updatePlayerProgress(){
        currentProgress++;

        if(playerState.equals("1"))
            matchRef.child("Player1_Progress").setValue(currentProgress);
        else
            matchRef.child("Player2_Progress").setValue(currentProgress);
    }

    /**
     * Vibrator.vibrate needs the VIBRATE permission.
     */
    private void vibratePhone() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(200);
    }

    /**
     * Moves the three-square preview to the colours at currentOrder, currentOrder + 1 and
     * currentOrder + 2. A 6 shows a blank square, and other unmatched values keep the old image.
     * At currentOrder 16 it reads indices 16 to 18, the last of the 19 slots.
     */
    private void updatePuzzleGuide() {
        switch (puzzleOrder[currentOrder]) {
            case 0:
                guideSquares[0].setImageResource(R.drawable.red_square);
                break;
            case 1:
                guideSquares[0].setImageResource(R.drawable.green_square);
                break;
            case 2:
                guideSquares[0].setImageResource(R.drawable.yellow_square);
                break;
            case 6:
                guideSquares[0].setImageResource(R.drawable.blank_square);
                break;
            default:
                break;
        }

        switch (puzzleOrder[currentOrder + 1]) {
            case 0:
                guideSquares[1].setImageResource(R.drawable.red_square);
                break;
            case 1:
                guideSquares[1].setImageResource(R.drawable.green_square);
                break;
            case 2:
                guideSquares[1].setImageResource(R.drawable.yellow_square);
                break;
            case 6:
                guideSquares[1].setImageResource(R.drawable.blank_square);
                break;
            default:
                break;
        }

        switch (puzzleOrder[currentOrder + 2]) {
            case 0:
                guideSquares[2].setImageResource(R.drawable.red_square);
                break;
            case 1:
                guideSquares[2].setImageResource(R.drawable.green_square);
                break;
            case 2:
                guideSquares[2].setImageResource(R.drawable.yellow_square);
                break;
            case 6:
                guideSquares[2].setImageResource(R.drawable.blank_square);
                break;
            default:
                break;
        }

    }

    /**
     * Uses its own short-lived Handler to turn the colour back to white after 250 ms, so each
     * rapid miss schedules its own reset.
     */
    private void setTimeRed() {
        time.setTextColor(Color.RED);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                time.setTextColor(Color.WHITE);
            }
        }, 250);
    }

    /**
     * Replaces all per-round arrays and views before the puzzle at roundCount is parsed, and
     * initializeGuideSquares refills the new guideSquares array. currentProgress and penaltyTime
     * are kept, so both progress and time carry across rounds.
     */
    private void updateRound() {
        tiles = new ImageView[4][4];
        puzzleGrid = new int[4][4];
        puzzleOrder = new int[19];
        currentOrder = 0;
        guideSquares = new ImageView[3];

        linearLayout.removeAllViews();

        initializeTiles();
        addDBPuzzleToArray();
        addDBPuzzleGuideToArray();
        initializeGuideSquares();
        addTileClickListener();
    }

    /**
     * Adds one to the shared States.gameFinished counter on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        States.gameFinished++;
    }

    /**
     * Back is handled only while timerState is true and is ignored otherwise. Confirming writes
     * 10000 as the time and records the loss in ranked mode. It also sets backPressedState and
     * abandonState, so onStop does not repeat the upload or the loss.
     */
    @Override
    public void onBackPressed() {
        if(timerState){
            if(gameFinishLayout.getVisibility() == View.VISIBLE){
                backPressedState = 1;
                super.onBackPressed();
            }
            else{
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                if(gameMode.equals("ranked"))
                    builder.setMessage("Are you sure you want to quit? Doing so will lead to a loss (-25).");
                else
                    builder.setMessage("Are you sure you want to quit?");

                builder.setTitle("Abandon Confirmation");

                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        backPressedState = 1;
                        time.setText("10000");

                        uploadScoresToDB();

                        if(gameMode.equals("ranked"))
                            updateLose();

                        try {
                            bgMusic.stop();
                            bgMusic.release();
                        } catch (Exception e) {

                        }

                        abandonState = 1;
                        GameActivity.this.finish();
                    }
                });

                builder.setNegativeButton("No", null);

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Stopping mid-match, while backPressedState is 0, counts as a forfeit: it writes 10000,
     * uploads it and records a loss unless the AFK kick or an abandon already did, then finishes.
     * The listeners are detached on every stop, including after a finished match.
     */
    @Override
    protected void onStop() {
        if(backPressedState == 0){
            try{
                // time is still null if the activity stops before the first database read starts
                // the game, hence the try.
                time.setText("10000");
            }
            catch (Exception e){

            }

            if(States.afkState == 0 && abandonState == 0){
                uploadScoresToDB();

                updateLose();
            }

            try {
                bgMusic.stop();
                bgMusic.release();
            } catch (Exception e){

            }

            finish();
        }

        deactivateValueListeners();

        super.onStop();
    }

    /**
     * finishMusic is released only here, while bgMusic is released on the other exit paths.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        finishMusic.release();
    }

    /**
     * Ticks about every 5 ms while timerState holds and the activity is not finishing, posting
     * what 1 each time to refresh the clock. When the loop ends, through stopTime, finishing or an
     * interrupt, it posts what 2 once. buffer and bytes ride along as message arguments that
     * handleMessage never reads.
     */
    public class TimerThread extends Thread {
        byte[] buffer = new byte[256];
        int bytes = 0;

        @Override
        public void run() {
            while (timerState && !isFinishing()) {
                try {
                    handler.obtainMessage(1, this.bytes, -1, this.buffer).sendToTarget();
                    Thread.sleep(5);
                } catch (Exception e) {
                    break;
                }
            }
            handler.obtainMessage(2, this.bytes, -1, this.buffer).sendToTarget();
        }
    }

}

package com.fenveto.android.zor;

import android.graphics.Color;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Plays three timed rounds on a 4x4 board. Each tile must be tapped in the color order the guide
 * shows, and a wrong tap adds 2 s. The final time is compared with the stored best, where lower
 * wins.
 */
public class OfflineActivity extends AppCompatActivity {

    //initialize private variables
    private ImageView[][] tiles = new ImageView[4][4];
    private int[][] puzzleGrid = new int[4][4];
    /**
     * Nineteen entries: sixteen colors plus three trailing 6 markers, so the guide can read
     * currentOrder+2 even after the last tile.
     */
    private int[] puzzleOrder = new int[19];
    /**
     * roundCount counts finished boards that led to a new board; the game ends on the completion
     * seen while it is 2.
     */
    private int currentOrder = 0, roundCount = 0;
    private int gameState = 1;
    private ImageView[] guideSquares = new ImageView[3];
    private LinearLayout.LayoutParams tileParams, layoutParams;
    private LinearLayout linearLayout;
    private long startTime = 0, endTime = 0;
    private TextView time, highScore,countdownNumber;
    private MediaPlayer bgMusic;
    private MediaPlayer finishMusic;
    private String highScoreText;
    /**
     * Read by TimerThread off the main thread. Setting it false ends that loop, which in turn ends
     * the game.
     */
    private boolean timerState = true;
    private SQLHelper databaseHelper;
    /**
     * Seconds added to the shown time, 2 per wrong tap.
     */
    private double penaltyTime = 0;
    //generates puzzles for game
    private Puzzle puzzle;
    private ConstraintLayout countdownLayout;
    //timer
    private Handler handler;
    private TimerThread thread;

    //initialize logic as soon as the OfflineActivity opens
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);
        // Must run before the countdown, so puzzle and highScore exist when startGame is called.
        initializeVals();
        //setup the background music
        setupBackgroundMusic();
        initializeCountdownLayout();
    }

    private void initializeCountdownLayout(){
        countdownLayout = findViewById(R.id.constraintLayoutOfflineCountdown);
        countdownNumber = findViewById(R.id.textViewOfflineCountdownNumber);
        startCountdown();
    }

    /**
     * Ticks at 1 s, 2 s and 3 s. The first two show 2 and 1; the third hides the overlay and
     * starts the game, so play begins 3 s after the countdown starts.
     */
    private void startCountdown(){
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            int time = 3;
            @Override
            public void run() {
                // A screen left during the countdown starts no game.
                if (isFinishing())
                    return;
                //decrement counter
                time -= 1;
                if (time > 0) {
                    countdownNumber.setText(String.valueOf(time));
                    handler.postDelayed(this, 1000);
                } else {
                    countdownLayout.setVisibility(View.GONE);
                    startGame();
                }
            }
        }, 1000);
    }

    //initialize relevant values/objects
    private void initializeVals() {
        //init Puzzle object
        puzzle = new Puzzle();
        //init puzzle score
        highScore = findViewById(R.id.textViewOfflineHighScore);
        highScoreText = getIntent().getStringExtra("highScore");
        //init database helper
        databaseHelper = new SQLHelper(this);
        highScore.setText("HIGHEST SCORE: " + highScoreText);
    }

    //setup the background music
    private void setupBackgroundMusic() {
        bgMusic = MediaPlayer.create(getApplicationContext(), R.raw.bg_music);
        finishMusic = MediaPlayer.create(getApplicationContext(),R.raw.finish);
    }

    //start the game
    private void startGame() {
        //generate puzzle grid and order
        puzzleGrid = puzzle.generatePuzzle();
        // Board and guide are shuffled from the same pool of 5 red, 5 green and 6 yellow, so every
        // guide entry has a matching tile.
        puzzleOrder = puzzle.generatePuzzleGuide();
        //initialize tiles
        initializeTiles();
        //set the puzzle design
        setupPuzzleDesign();
        //init time and start background music
        initializeTime();
        startBackgroundMusic();
        //set puzzle design clicked listener
        addTileClickListener();
        //set guide squares
        initializeGuideSquares();
        //start the timer
        startTime();
    }

    private void startBackgroundMusic(){
        Log.d("MUSIC_STATE","STATE IS " + States.musicState);
        if (States.musicState == 1){
            bgMusic.start();
        }
    }

    private void initializeTime(){
        time = findViewById(R.id.textViewOfflinePuzzleTime);
        //set timer thread handler
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    //update the displayed time
                    case 1:
                        //calculate time (wholly dependent on thread. Good if threading is simple.)
                        double endTime = System.currentTimeMillis();
                        // endTime is a double here, so the division keeps milliseconds: 12345 ms
                        // elapsed with a 4 s penalty shows 16.345.
                        double totalTime = ((endTime - startTime)/1000 + penaltyTime);
                        DecimalFormat timeDf = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
                        // Always exactly three decimals with a point, whatever the device's
                        // language: the same format endGame writes and checkHighScore parses back.
                        timeDf.setMinimumFractionDigits(3);
                        timeDf.setMaximumFractionDigits(3);
                        String timeString = timeDf.format(totalTime);
                        //set text for current time
                        time.setText(timeString);
                        break;
                    //stop the timer thread
                    case 2:
                        if (!isFinishing())
                            endGame();
                        break;
                }
            }
        };
        //start timer thread
        thread = new TimerThread();
        // Ticks reach the handler on the main thread only after startGame has returned and called
        // startTime, so the first shown time is measured from the real start.
        thread.start();
    }

    //start game timer
    private void startTime() {
        startTime = System.currentTimeMillis();
    }

    //stop game timer
    private void stopTime() {
        // TimerThread sees this, leaves its loop and posts message 2, which calls endGame. The
        // finish music starts right away.
        timerState = false;
        //play finish music if music is enabled
        if (States.musicState == 1){
            finishMusic.start();
        }
    }

    //compare values from database high score and new time score
    private void checkHighScore() {
        // The text is the final time endGame has just set. highScoreText must also parse as a
        // number, or parseDouble throws.
        Double newTime = Double.parseDouble(time.getText().toString());
        Double bestTime = Double.parseDouble(highScoreText);
        //check if the new time score is lower than the previous (old) time score
        if (newTime < bestTime){
            Toast.makeText(OfflineActivity.this,"NEW HIGH SCORE: " + newTime,Toast.LENGTH_SHORT).show();
            highScoreText = String.valueOf(newTime);
            highScore.setText("HIGHEST SCORE: " + highScoreText);
            updateHighScore();
        }
    }

    //update the high score (if new score is lower)
    private void updateHighScore(){
        // Stores the new best as text, e.g. "16.345".
        databaseHelper.updateData(highScoreText);
    }

    //countdown to exit to main activity
    private void countdownToExit(){
        Log.d("EXIT_CHECK","ON EXIT");
        // Finishes the activity 3 s later: the ticks at 1 s and 2 s repost, and the third reaches
        // 0.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            int time = 3;
            @Override
            public void run() {
                //decrement counter
                time -= 1;
                Log.d("EXIT_CHECK","TIME IS " + time);
                if (time == 0) {
                    //finish offline activity
                    finish();
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    //thread used for timer
    public class TimerThread extends Thread {

        byte[] buffer = new byte[256];
        int bytes = 0;

        public void run() {
            // Posts a tick about every 5 ms until timerState turns false or the screen finishes. An
            // interrupt also leaves the loop, and either way message 2 then ends the game, unless
            // the screen was left before the end.
            while (timerState && !isFinishing()) {
                try {
                    // The handler reads only message.what.
                    handler.obtainMessage(1, bytes, -1, buffer).sendToTarget();
                    //pause thread for 5 milliseconds
                    Thread.sleep(5);
                } catch (Exception e) {
                    break;
                }
            }
            //timer stopped, end the game
            handler.obtainMessage(2, bytes, -1, buffer).sendToTarget();
        }
    }

    private void stopBackgroundMusic() {
        // Exceptions from stop are swallowed, since this runs from endGame, onPause and onStop,
        // possibly several times for one game.
        try {
            bgMusic.stop();
        }
        catch (Exception ex) {
            return;
        }
    }

    //initialize the starting images for the guide squares
    private void initializeGuideSquares() {
        guideSquares[0] = findViewById(R.id.imageViewOfflineGuideSquare1);
        guideSquares[1] = findViewById(R.id.imageViewOfflineGuideSquare2);
        guideSquares[2] = findViewById(R.id.imageViewOfflineGuideSquare3);
        //set default images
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
        }
    }

    //initialize the puzzle design tiles
    private void initializeTiles() {
        //get screen dimensions
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        //set margin values for imageviews
        tileParams = new LinearLayout.LayoutParams(displayMetrics.widthPixels/4-5, displayMetrics.widthPixels/4-5);
        layoutParams = new LinearLayout.LayoutParams(-6, displayMetrics.widthPixels/4-5);
        //find linear layout for puzzle design
        linearLayout = findViewById(R.id.linearLayoutOffline);
        //add rows to linearlayout
        for (int x = 0; x < 4; x++) {
            //add layout
            LinearLayout child = new LinearLayout(this);
            //set orientation to horizontal for new layout
            child.setOrientation(LinearLayout.HORIZONTAL);
            child.setLayoutParams(layoutParams);

            for (int i = 0; i < 4; i++) {
                //add imageview
                ImageView padImageView = new ImageView(this);
                padImageView.setImageResource(R.drawable.blank_square);
                padImageView.setLayoutParams(tileParams);
                // tiles[row][column] matches puzzleGrid, which setupPuzzleDesign and the click
                // listeners index the same way.
                tiles[x][i] = padImageView;
                child.addView(padImageView);
            }
            linearLayout.addView(child);
        }
    }

    //sets the puzzle design using puzzle values/data
    private void setupPuzzleDesign() {
        for (int x = 0; x < 4; x++) {
            for (int i = 0; i < 4; i++) {
                // Values other than 0 and 1 are drawn yellow; only 0, 1 and 2 occur when this
                // runs.
                if (puzzleGrid[x][i] == 0) {
                    //red faded square
                    tiles[x][i].setImageResource(R.drawable.faded_red_square);
                } else if (puzzleGrid[x][i] == 1) {
                    //green faded square
                    tiles[x][i].setImageResource(R.drawable.faded_green_square);
                } else {
                    //yellow faded square
                    tiles[x][i].setImageResource(R.drawable.faded_yellow_square);
                }
            }
        }
    }

    //adds on click listener for tiles which deals with the logic for the game
    private void addTileClickListener() {
        for (int x = 0; x < 4; x++) {
            for (int i = 0; i < 4; i++) {
                // Copies so each listener keeps its own row and column.
                final int finalX = x;
                final int finalI = i;
                //set on click listener for each tile
                tiles[x][i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("CLICK_CHECK","CLICKED!");
                        int didFinish = 0;
                        //if clicked square is faded red square && the next needed color is red
                        if (puzzleGrid[finalX][finalI] == 0 && puzzleOrder[currentOrder] == 0) {
                            //set clicked image to solid red square
                            puzzleGrid[finalX][finalI] = 3;
                            tiles[finalX][finalI].setImageResource(R.drawable.red_square);
                            //go the next order
                            currentOrder += 1;
                            didFinish = 1;
                            //if clicked square is faded green square && the next needed color is green
                        } else if (puzzleGrid[finalX][finalI] == 1 && puzzleOrder[currentOrder] == 1) {
                            //set clicked image to solid green square
                            puzzleGrid[finalX][finalI] = 4;
                            tiles[finalX][finalI].setImageResource(R.drawable.green_square);
                            //go the next order
                            currentOrder += 1;
                            didFinish = 1;
                        } else if (puzzleGrid[finalX][finalI] == 2 && puzzleOrder[currentOrder] == 2) {
                            //set clicked image to solid yellow square
                            puzzleGrid[finalX][finalI] = 5;
                            tiles[finalX][finalI].setImageResource(R.drawable.yellow_square);
                            //go the next order
                            currentOrder += 1;
                            didFinish = 1;
                        } else {
                            //penalty time
                            setTimeRed();
                            // Two seconds per wrong tap, added to the time the handler shows.
                            penaltyTime += 2;
                            vibratePhone();
                        }
                        // currentOrder has already moved on, so the guide now shows the next three
                        // entries, with 6 markers blanking slots past the end.
                        if (didFinish == 1){
                            //update the puzzle guide
                            updatePuzzleGuide();
                            //if every tile was clicked & round count is below 2, then update round
                            if (currentOrder == 16 && roundCount < 2) {
                                //update round
                                updateRound();
                                roundCount += 1;
                                //if every tile was clicked & round count is 2 or more, then stop the timer
                            } else if (currentOrder == 16 && roundCount >= 2) {
                                //stop timer
                                stopTime();
                            }
                        }
                    }
                });
            }
        }
    }

    private void setTimeRed(){
        time.setTextColor(Color.RED);
        // Shows the time in red for 250 ms, then back to white.
        Handler  handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                time.setTextColor(Color.WHITE);
            }
        }, 250);
    }

    private void vibratePhone(){
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        v.vibrate(200);
    }

    //update the puzzle guide based on current order
    private void updatePuzzleGuide() {
        // currentOrder is at most 16 here, so currentOrder+2 stays within the 19 entries.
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
        }
        switch (puzzleOrder[currentOrder+1]) {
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
        }
        switch (puzzleOrder[currentOrder+2]) {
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
        }
    }

    //update the puzzle design to the next round
    private void updateRound() {
        //set tiles to new 4x4 puzzle/imageview array
        tiles = new ImageView[4][4];
        // Board and guide are drawn from the same color pool again, so the counts still match.
        puzzleGrid = puzzle.generatePuzzle();
        puzzleOrder = puzzle.generatePuzzleGuide();
        // Reset so the new guide is read from its first entry.
        currentOrder = 0;
        guideSquares = new ImageView[3];
        //remove other views
        linearLayout.removeAllViews();
        //init tiles
        initializeTiles();
        //init guide squares
        initializeGuideSquares();
        //set new puzzle design
        setupPuzzleDesign();
        //add tile click listener
        addTileClickListener();
    }

    //function to know when the game is finished
    public void endGame() {
        //update time for message
        endTime = System.currentTimeMillis();
        // Dividing by 1000.0 keeps milliseconds; the format matches the running display.
        double totalTime = ((endTime - startTime)/1000.0 + penaltyTime);
        DecimalFormat timeDf = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
        timeDf.setMinimumFractionDigits(3);
        timeDf.setMaximumFractionDigits(3);
        String timeString = timeDf.format(totalTime);
        //set the final time
        time.setText(timeString);
        //stop game/background music
        stopBackgroundMusic();
        //check if the current time is lower than the high score
        checkHighScore();
        //go to main activity
        countdownToExit();
    }

    //stop background music when activity paused/stopped
    @Override
    protected void onStop() {
        super.onStop();
        stopBackgroundMusic();
    }

    //stop background music when activity paused/stopped
    @Override
    protected void onPause() {
        super.onPause();
        stopBackgroundMusic();
        // Counted on every pause, not only when a game ends.
        States.gameFinished += 1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bgMusic.release();
        finishMusic.release();
    }

}

package com.fenveto.android.zor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app under Robolectric with the stand-ins of stubs/: each test is a new start of the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static final List<Integer> FADED = List.of(R.drawable.faded_red_square, R.drawable.faded_green_square,
            R.drawable.faded_yellow_square);
    private static final List<Integer> SOLID = List.of(R.drawable.red_square, R.drawable.green_square, R.drawable.yellow_square);

    @Before
    public void startHost() {
        // The host's media part: Robolectric has no codecs, so each sound is 1 s of silence.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The app's own statics outlive an application under Robolectric: set them as at a start.
        States.afkState = 0;
        States.gameFinished = 0;
        States.musicState = 1;
    }

    /** Takes the device off the network. */
    protected static void offline() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Registers a signed-in player with the profile RegisterActivity writes, a name and a number. */
    protected static String player(String name, int rating) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email(name), "secret1");
        idle(); // the sign-in completes later on the main thread
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference user = db().child("Users").child(uid);
        user.child("Rating").setValue(rating);
        user.child("Wins").setValue("0");
        user.child("Losses").setValue("0");
        user.child("Energy").setValue(12);
        user.child("Shield").setValue(1);
        user.child("DoubleDown").setValue(1);
        user.child("Username").setValue(name);
        user.child("MobileNumber").setValue("+639171234567");
        db().child("Usernames").child(name).setValue("Ommited");
        idle();
        return uid;
    }

    protected static String email(String name) {
        return name.toLowerCase() + "@mail.test";
    }

    protected static void signIn(String name) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email(name), "secret1");
        idle();
    }

    protected static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /** What the server holds at a path now. */
    protected static Object value(String path) {
        Object[] value = new Object[1];
        db().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The next screen that an activity opened, which must be the given one. */
    protected static Intent opened(Activity from, Class<? extends Activity> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The resource that an image view shows. */
    protected static int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The untapped colours of a board as the rooms write them (0 red, 1 green, 2 yellow), tapped ones "-". */
    protected static String board(LinearLayout board) {
        StringBuilder colours = new StringBuilder();
        for (ImageView tile : tiles(board)) {
            int colour = FADED.indexOf(drawable(tile));
            colours.append(colour < 0 ? "-" : String.valueOf(colour));
        }
        return colours.toString();
    }

    /** Taps an untapped tile of the colour the guide asks for next, or one of another colour. */
    protected static void tap(LinearLayout board, ImageView guide, boolean right) {
        char colour = (char) ('0' + SOLID.indexOf(drawable(guide)));
        String colours = board(board);
        for (int i = 0; i < 16; i++) {
            if (colours.charAt(i) != '-' && (colours.charAt(i) == colour) == right) {
                tiles(board).get(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no tile to tap on " + colours);
    }

    /** The tiles of a board, row by row. */
    protected static List<ImageView> tiles(LinearLayout board) {
        List<ImageView> tiles = new ArrayList<>();
        for (int row = 0; row < board.getChildCount(); row++) {
            for (int column = 0; column < 4; column++) {
                tiles.add((ImageView) ((LinearLayout) board.getChildAt(row)).getChildAt(column));
            }
        }
        return tiles;
    }

    /** Lets a game's timer thread see the last tap and hand the end of the game to the screen. */
    protected static void untilTimerEnds() throws InterruptedException {
        while (Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getClass().getSimpleName().equals("TimerThread"))) {
            Thread.sleep(10);
            idle();
        }
        idle();
    }

    /** Each game's timer thread ends by itself within a second. */
    protected static void assertTimersEnd() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("TimerThread")) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}

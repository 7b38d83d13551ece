package com.fenveto.android.zor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The offline game, its boards and guides, penalties and the best time kept in SQLite. */
public class OfflineTest extends AppTest {

    @Test
    public void offlineGameKeepsOnlyALowerBestTime() throws Exception {
        player("Ann", 0);
        offline();
        States.gameFinished = 3;
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        idle();

        OfflineActivity offline = play(menu, "10000", 1);
        // The app times with the machine's clock: a wrong tap's 2 s and the time the taps took.
        String best = String.valueOf(Double.parseDouble(text(offline, R.id.textViewOfflinePuzzleTime)));
        assertTrue(best, Double.parseDouble(best) >= 2 && Double.parseDouble(best) < 4);
        assertEquals("NEW HIGH SCORE: " + best, toast());
        assertEquals("HIGHEST SCORE: " + best, text(offline, R.id.textViewOfflineHighScore));

        // Back in the menu after the fourth game, offline, where no interstitial is loaded.
        ShadowToast.reset();
        offline = play(menu, best, 2);
        assertTrue(Double.parseDouble(text(offline, R.id.textViewOfflinePuzzleTime)) >= 4);
        assertNull(toast());

        // Back in mid-game: the game ends there with its timer, and the best time stays.
        click(menu.get(), R.id.imageViewMenuPlay2);
        offline = start(OfflineActivity.class, opened(menu.get(), OfflineActivity.class));
        wait(3000);
        tap(offline.findViewById(R.id.linearLayoutOffline), offline.findViewById(R.id.imageViewOfflineGuideSquare1), true);
        offline.onBackPressed();
        assertTimersEnd();
        idle();
        Cursor kept = new SQLHelper(RuntimeEnvironment.getApplication()).getAllData();
        kept.moveToFirst();
        assertEquals(best, kept.getString(1));
    }

    @Test
    @Config(qualifiers = "de") // a language that writes 2,5 for 2.5
    public void aCommaLanguageKeepsTheBestTimeToo() throws Exception {
        player("Ann", 0);
        offline();
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        idle();
        String time = text(play(menu, "10000", 0), R.id.textViewOfflinePuzzleTime);
        assertEquals("NEW HIGH SCORE: " + Double.parseDouble(time), toast());
    }

    @Test
    public void boardsAndGuidesHoldFiveRedFiveGreenSixYellow() {
        Puzzle puzzle = new Puzzle();
        int[] board = Arrays.stream(puzzle.generatePuzzle()).flatMapToInt(Arrays::stream).toArray();
        int[] guide = puzzle.generatePuzzleGuide();
        assertEquals(16, board.length);
        assertEquals(19, guide.length);
        for (int[] colours : new int[][] {board, Arrays.copyOf(guide, 16)}) {
            assertEquals(5, Arrays.stream(colours).filter(c -> c == 0).count());
            assertEquals(5, Arrays.stream(colours).filter(c -> c == 1).count());
            assertEquals(6, Arrays.stream(colours).filter(c -> c == 2).count());
        }
        assertEquals(Arrays.toString(new int[] {6, 6, 6}), Arrays.toString(Arrays.copyOfRange(guide, 16, 19)));
    }

    /**
     * Opens the offline game from the menu, which offers the given best time, plays the three
     * boards by the guide with the given number of wrong taps first, and goes back to the menu.
     */
    private static OfflineActivity play(ActivityController<MenuActivity> menu, String best, int wrongTaps)
            throws InterruptedException {
        click(menu.get(), R.id.imageViewMenuPlay2);
        Intent intent = opened(menu.get(), OfflineActivity.class);
        assertEquals(best, intent.getStringExtra("highScore"));
        menu.pause();
        ActivityController<OfflineActivity> screen = Robolectric.buildActivity(OfflineActivity.class, intent).setup();
        OfflineActivity offline = screen.get();
        wait(3000);
        for (int tap = 0; tap < 48 + wrongTaps; tap++) {
            tap(offline.findViewById(R.id.linearLayoutOffline), offline.findViewById(R.id.imageViewOfflineGuideSquare1),
                    tap >= wrongTaps);
        }
        untilTimerEnds();
        String time = text(offline, R.id.textViewOfflinePuzzleTime);
        wait(3000);
        assertTrue(offline.isFinishing());
        screen.pause().stop().destroy();
        menu.resume();
        idle();
        assertEquals(time, text(offline, R.id.textViewOfflinePuzzleTime));
        return offline;
    }
}

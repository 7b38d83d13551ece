/*
 * Plays ranked and challenge matches between several test players on one emulated device. Before
 * starting each player's screen, the test switches the signed-in user with signIn. Menus write
 * Match_Query and Match_Room entries, and gameIntents reads the two GameActivity intents a matched
 * pair produces, ordered by player_state. Games are driven with tap and play and the clock with
 * wait, tick and untilTimerEnds. Results are read from the finish texts and from profile. After
 * each test, any GameActivity.TimerThread still alive is interrupted and joined, so a later test's
 * untilTimerEnds does not wait on it.
 */
package com.fenveto.android.zor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The ranked match, the online game and its results, and the challenge. */
public class MatchTest extends AppTest {

    /** A game still played at a test's end keeps its timer thread: end it, as untilTimerEnds waits for all. */
    @After
    public void endTimers() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof GameActivity.TimerThread) {
                thread.interrupt();
                // join has no timeout: it waits until the interrupted thread has ended.
                thread.join();
            }
        }
    }

    @Test
    public void rankedMatchJoinsOneRoomWithinRatingOrOpensOne() {
        String ann = player("Ann", 0);
        // With zero energy, the ranked button must show the out-of-energy layout and queue
        // nothing.
        db().child("Users/" + ann + "/Energy").setValue(0);
        MenuActivity annMenu = start(MenuActivity.class);
        click(annMenu, R.id.imageViewMenuPlay);
        click(annMenu, R.id.imageViewMenuRanked);
        assertTrue(shown(annMenu, R.id.constraintLayoutMenuOutOfEnergy));
        assertNull(value("Match_Query"));

        db().child("Users/" + ann + "/Energy").setValue(12);
        // Idling lets the energy write and any listener on it run before the next click.
        idle();
        click(annMenu, R.id.imageViewMenuRanked);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // key reads the one match id that Ann's request put under the ranked queue.
        String match = key("Match_Query/ranked");
        assertEquals("Ann", value("Match_Room/ranked/" + match + "/Player1"));

        // Far, out of Ann's range, opens a room; Bob, within range of both, joins Ann's only.
        String far = player("Far", 500);
        MenuActivity farMenu = start(MenuActivity.class);
        click(farMenu, R.id.imageViewMenuRanked);
        // Far's waiting dialog is kept so it can be cancelled at the end.
        AlertDialog farWaits = (AlertDialog) ShadowDialog.getLatestDialog();
        String bob = player("Bob", 250);
        MenuActivity bobMenu = start(MenuActivity.class);
        bobMenu.findViewById(R.id.imageViewMenuRanked).performClick(); // Cancel before the server answers
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After Bob's cancel, Ann is still alone in her room and Bob's energy is untouched at 12.
        assertEquals(List.of("Ann", 12L), Arrays.asList(value("Match_Room/ranked/" + match + "/Player1"),
                value("Users/" + bob + "/Energy")));
        assertNull(value("Match_Room/ranked/" + match + "/Player2"));
        // Bob's second try fills Ann's room as Player2.
        click(bobMenu, R.id.imageViewMenuRanked);
        assertEquals("Bob", value("Match_Room/ranked/" + match + "/Player2"));
        // The started-activity queue is the app's, so Ann's menu also yields the intent Bob's menu
        // started.
        for (Intent game : gameIntents(annMenu)) {
            assertEquals(match, game.getStringExtra("match_ID"));
            assertEquals("ranked", game.getStringExtra("gameMode"));
        }
        // Only the two game screens were started.
        assertNull(shadowOf(annMenu).getNextStartedActivity());
        // Each matched player pays one energy, 12 to 11, while Far, still waiting, keeps 12.
        assertEquals(List.of(11L, 11L, 12L), Arrays.asList(value("Users/" + ann + "/Energy"),
                value("Users/" + bob + "/Energy"), value("Users/" + far + "/Energy")));
        assertTrue(farWaits.isShowing());
        // Far's cancel removes the queue entry and Far's room, leaving only Ann's room under
        // ranked.
        farWaits.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(farWaits.isShowing());
        assertNull(value("Match_Query"));
        assertEquals(match, key("Match_Room/ranked"));

        // A second room from the same menu holds only new boards, and the game shows them.
        click(farMenu, R.id.imageViewMenuRanked);
        String again = "Match_Room/ranked/" + key("Match_Query/ranked");
        assertBoards(again);
        player("Fay", 500);
        // Fay, also at 500, joins Far's second room from a new menu.
        click(start(MenuActivity.class), R.id.imageViewMenuRanked);
        // Far is signed in again so the game screen opens as Far.
        signIn("Far");
        GameActivity game = start(GameActivity.class, gameIntents(farMenu)[0]);
        // Index 0 is player 1, Far. The stored board ends each group of four with a dot, so
        // dropping the dots gives the 16 digits that board reads from the tiles.
        assertEquals(((String) value(again + "/Puzzle1")).replace(".", ""), board(game.findViewById(R.id.linearLayout)));
    }

    @Test
    @Config(qualifiers = "de") // a language that writes 2,5 for 2.5
    public void onlineGameShowsBothPlayersAndTheLowerTimeWins() throws InterruptedException {
        String ann = player("Ann", 100);
        String bob = player("Bob", 125);
        GameActivity[] games = rankedGame("Ann", "Bob");
        GameActivity a = games[0], b = games[1];
        String room = room(a);
        assertEquals("Ann", text(a, R.id.textViewGamePlayer1Name));
        // Each screen's player 1 fields show its own player, and player 2 shows the opponent's
        // rating with a title: 125 is "Pupil" and 100 is "Newbie".
        assertEquals("Pupil (125)", text(a, R.id.textViewGamePlayer2Rating));
        assertEquals("Bob", text(b, R.id.textViewGamePlayer1Name));
        assertEquals("Newbie (100)", text(b, R.id.textViewGamePlayer2Rating));
        assertEquals("5", text(a, R.id.textViewCountdownNumber));
        wait(1000);
        assertEquals("4", text(a, R.id.textViewCountdownNumber));
        wait(4100); // each step lands a 15 ms frame late on Robolectric's clock
        assertFalse(shown(a, R.id.constraintLayoutCountdown));

        for (int board = 1; board <= 3; board++) {
            // Each of the three boards Ann sees is the room's stored puzzle of that number.
            assertEquals(((String) value(room + "/Puzzle" + board)).replace(".", ""), board(a.findViewById(R.id.linearLayout)));
            play(a, 16);
            // Sixteen right taps clear one board. Bob's bar shows Ann's progress as 100 * board /
            // 3 in integer steps: 33, 66, 100.
            assertEquals(100 * board / 3, ((ProgressBar) b.findViewById(R.id.progressBarGame)).getProgress());
        }
        double before = tick(b);
        tap(b, false);
        double penalty = tick(b) - before;
        // A wrong tap puts between 2 and 2.5 seconds on Bob's time.
        assertTrue(penalty + " s", penalty >= 2 && penalty < 2.5);
        // Bob has no right taps yet, so 48 clear all three boards.
        play(b, 48);
        untilTimerEnds();
        assertEquals(text(a, R.id.textViewGameFinishPlayer1Score), text(b, R.id.textViewGameFinishPlayer2Score));
        // Double.parseDouble only accepts a dot, so in German the shown times must still use a
        // dot.
        assertTrue(Double.parseDouble(text(a, R.id.textViewGameFinishPlayer1Score))
                < Double.parseDouble(text(a, R.id.textViewGameFinishPlayer2Score)));
        assertEquals("YOU WON! (+25)", text(a, R.id.textViewGameFinishResult));
        assertEquals("YOU LOST! (-25)", text(b, R.id.textViewGameFinishResult));
        // Ratings move by 25 each way, unused power-ups stay at 1, and wins and losses count up as
        // strings.
        assertEquals(List.of(125L, 1L, 1L, "1", "0"), profile(ann));
        assertEquals(List.of(100L, 1L, 1L, "0", "1"), profile(bob));
        // The room is removed once both games have ended.
        assertNull(value(room));
    }

    @Test
    public void rankedResultsUseUpPowerUpsAndNeverGoBelowZero() throws InterruptedException {
        String ann = player("Ann", 100);
        String bob = player("Bob", 25);
        GameActivity[] games = rankedGame("Ann", "Bob");
        // Both players spend their double down during the countdown.
        click(games[0], R.id.constraintLayoutGameDouble);
        click(games[1], R.id.constraintLayoutGameDouble);
        wait(5100);
        play(games[0], 48);
        play(games[1], 48);
        untilTimerEnds();
        // Ann wins 50 instead of 25, from 100 to 150. Bob's loss from 25 would go below zero and
        // stops at 0. Both double downs fall from 1 to 0.
        assertEquals(List.of(150L, 1L, 0L, "1", "0"), profile(ann));
        assertEquals(List.of(0L, 1L, 0L, "0", "1"), profile(bob));

        String cid = player("Cid", 200);
        games = rankedGame("Ann", "Cid");
        click(games[0], R.id.constraintLayoutGameDouble);
        // With none left, Ann's double down is refused with a toast.
        assertEquals("You do not have any double down left.", toast());
        click(games[0], R.id.constraintLayoutGameShield);
        click(games[1], R.id.constraintLayoutGameDouble);
        wait(5100);
        // Both players abandon after the countdown.
        abandon(games[0]);
        abandon(games[1]);
        assertTimersEnd();
        String room = room(games[0]);
        // Both players get the score 10000.
        assertEquals(List.of("10000", "10000"), Arrays.asList(value(room + "/Player1Score"), value(room + "/Player2Score")));
        // Ann's shield keeps her rating at 150 and is used up. Both abandons still count as a
        // loss.
        assertEquals(List.of(150L, 0L, 0L, "1", "1"), profile(ann));
        // Cid loses 50 with the double down, from 200 to 150.
        assertEquals(List.of(150L, 1L, 0L, "0", "1"), profile(cid));

        games = rankedGame("Bob", "Cid");
        wait(5100);
        abandon(games[0]);
        // Bob's abandon at 0 leaves the rating at 0 and raises his losses to 2.
        assertEquals(List.of(0L, 1L, 0L, "0", "2"), profile(bob));
    }

    @Test
    @Config(instrumentedPackages = "com.fenveto.android.zor") // so System.currentTimeMillis in the app follows wait()
    public void aSilentOpponentIsKickedAfter15Seconds() throws InterruptedException {
        player("Ann", 100);
        String bob = player("Bob", 100);
        GameActivity[] games = rankedGame("Ann", "Bob");
        String room = room(games[0]);
        // The countdown of 5.1 s plus 9 s of play pass, then Ann taps while Bob stays silent.
        wait(5100 + 9000);
        tap(games[0], true);
        // That makes 16.1 s of emulated clock since the screens started, with no tap from Bob.
        wait(2000);
        // tick lets Ann's timer thread run and act on Bob's silence.
        tick(games[0]);
        idle();
        // Bob is marked AFK with the score 10000, his screen closes and Ann's stays.
        assertEquals(Map.of("Player2", "Yes"), value(room + "/AFK"));
        assertEquals("10000", value(room + "/Player2Score"));
        assertTrue(games[1].isFinishing());
        assertFalse(games[0].isFinishing());
        // Bob loses 25, from 100 to 75.
        assertEquals(75L, value("Users/" + bob + "/Rating"));
        signIn("Bob");
        start(MenuActivity.class);
        // Bob's next menu tells him why he was removed.
        assertEquals("You have been kicked due to being AFK.", toast());
    }

    @Test
    @Config(instrumentedPackages = "com.fenveto.android.zor")
    public void aPlayerWhoFinishesFirstWaitsWithoutAnAfkKickAndWins() throws InterruptedException {
        String ann = player("Ann", 100);
        String bob = player("Bob", 100);
        GameActivity[] games = rankedGame("Ann", "Bob");
        GameActivity a = games[0], b = games[1];
        wait(5100);
        // Ann clears all three boards and her game waits for Bob.
        play(a, 48);
        tick(b); // Ann's game ends and waits for Bob's time
        // Sixteen silent seconds from Ann.
        wait(16000);
        tick(b);
        idle();
        assertEquals(Map.of("Player1", "Yes"), value(room(a) + "/AFK")); // Bob's game took Ann for silent
        // Although marked AFK, Ann's finished screen stays open and she still wins below.
        assertFalse(a.isFinishing());
        play(b, 48);
        untilTimerEnds();
        assertEquals("YOU WON! (+25)", text(a, R.id.textViewGameFinishResult));
        assertEquals("YOU LOST! (-25)", text(b, R.id.textViewGameFinishResult));
        assertEquals(text(a, R.id.textViewGameFinishPlayer1Score), text(b, R.id.textViewGameFinishPlayer2Score));
        assertEquals(List.of(125L, 1L, 1L, "1", "0"), profile(ann));
        assertEquals(List.of(75L, 1L, 1L, "0", "1"), profile(bob));
    }

    @Test
    public void aPlayerWhoLeavesDuringTheCountdownOrAfterAnsweringNoLoses() throws InterruptedException {
        String ann = player("Ann", 100);
        player("Bob", 100);
        // The controller is kept so the test can send the screen Home itself.
        ActivityController<GameActivity> game = gameOfAnn();
        wait(1000);
        assertTrue(shown(game.get(), R.id.constraintLayoutCountdown));
        // Leaving during the countdown closes the screen, sets the score to 10000 and costs 25,
        // from 100 to 75.
        game.pause().stop(); // Home
        idle();
        assertTrue(game.get().isFinishing());
        assertEquals("10000", value(room(game.get()) + "/Player1Score"));
        assertEquals(List.of(75L, 1L, 1L, "0", "1"), profile(ann));
        wait(5000); // the countdown's time passes on the finished screen
        idle();
        assertEquals("10000", text(game.get(), R.id.textViewPuzzleTime)); // no timer started again

        // A second game, with Ann now at 75.
        game = gameOfAnn();
        wait(5100);
        game.get().onBackPressed();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(game.get().isFinishing());
        game.pause().stop(); // Home in mid-game
        idle();
        assertTrue(game.get().isFinishing());
        assertEquals("10000", value(room(game.get()) + "/Player1Score"));
        // Leaving in mid-game costs another 25, down to 50, and a second loss.
        assertEquals(List.of(50L, 1L, 1L, "0", "2"), profile(ann));
        // Timer threads must end on their own, without the interrupt from endTimers.
        assertTimersEnd();
    }

    @Test
    public void challengeListsSearchesAndIsCancelledDeclinedOrAccepted() {
        String ann = player("Ann", 100);
        for (char c = 'B'; c <= 'L'; c++) {
            // UserB to UserL are eleven players. With Ann and Bob that makes thirteen.
            player("User" + c, 0);
        }
        String bob = player("Bob", 300);
        MenuActivity bobMenu = start(MenuActivity.class);
        // Bob first starts a ranked search and cancels it. His menu must still receive the
        // challenge later.
        click(bobMenu, R.id.imageViewMenuRanked); // a ranked search before, cancelled
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        signIn("Ann");
        MenuActivity annMenu = start(MenuActivity.class);
        click(annMenu, R.id.imageViewMenuChallenge);
        // The controller is kept so the screen can later go Home and come back.
        ActivityController<ChallengeActivity> screen = Robolectric.buildActivity(ChallengeActivity.class,
                opened(annMenu, ChallengeActivity.class)).setup();
        idle();
        ChallengeActivity challenge = screen.get();
        RecyclerView list = rows(challenge);
        assertEquals(12, list.getChildCount());
        // Twelve of the thirteen players are listed, Ann and Bob first and UserK last, so UserL,
        // last by name, is left out.
        assertEquals(List.of("Ann", "Bob", "UserK"), List.of(rowName(list, 0), rowName(list, 1), rowName(list, 11)));
        db().child("Users/" + bob + "/Energy").setValue(11); // a listed player's data changes
        idle();
        // A change to a listed player's data must not add rows: the count stays 12.
        assertEquals(12, list.getAdapter().getItemCount());
        type(challenge, R.id.editTextChallengeSearch, "A");
        // Typing "A" and then "Bo" leaves Bob's search as the current one.
        type(challenge, R.id.editTextChallengeSearch, "Bo");
        db().child("Users/" + ann + "/Energy").setValue(11); // a player of the default list and of "A"
        idle();
        list = rows(challenge);
        // The later change to Ann, who matched the default list and "A", must not bring her row
        // back.
        assertEquals(1, list.getChildCount());
        assertEquals("Bob", rowName(list, 0));

        // Tapping Bob's row sends a challenge. Ann waits, Challenges/<Bob's uid> holds the match
        // key, and a normal room names Ann as Player1.
        list.getChildAt(0).performClick();
        idle();
        AlertDialog waiting = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        String match = key("Challenges/" + bob);
        assertEquals("Ann", value("Match_Room/normal/" + match + "/Player1"));
        assertTrue(shown(bobMenu, R.id.constraintLayoutChallengePopup));
        assertEquals("Ann", text(bobMenu, R.id.textViewChallengePopupName));
        // Bob's menu shows a popup with Ann's name and rating title.
        assertEquals("Newbie (100)", text(bobMenu, R.id.textViewChallengePopupRating));
        // Cancelling deletes both the challenge and the room without a toast and hides Bob's
        // popup.
        waiting.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(waiting.isShowing());
        assertNull(value("Challenges"));
        assertNull(value("Match_Room"));
        assertNull(toast());
        assertFalse(shown(bobMenu, R.id.constraintLayoutChallengePopup));

        list.getChildAt(0).performClick();
        idle();
        // Going Home while waiting cleans up the same way as cancelling.
        screen.pause().stop(); // Home while waiting
        idle();
        assertNull(value("Challenges"));
        assertNull(value("Match_Room"));
        assertNull(toast());
        screen.restart().resume();
        idle();
        // After returning, the waiting dialog is no longer shown.
        assertFalse(waiting.isShowing());

        list.getChildAt(0).performClick();
        idle();
        // Bob's decline reaches Ann as a toast and closes her dialog.
        click(bobMenu, R.id.textViewChallengePopupDecline);
        assertEquals("The opponent has declined the challenge request.", toast());
        assertFalse(waiting.isShowing());

        list.getChildAt(0).performClick();
        idle();
        // Bob's accept starts both game screens on one shared normal room.
        click(bobMenu, R.id.textViewChallengePopupAccept);
        Intent[] games = gameIntents(bobMenu);
        assertEquals(games[0].getStringExtra("match_ID"), games[1].getStringExtra("match_ID"));
        assertBoards("Match_Room/normal/" + games[0].getStringExtra("match_ID")); // a later room from the same screen
        assertEquals(List.of("normal", "normal"), List.of(games[0].getStringExtra("gameMode"), games[1].getStringExtra("gameMode")));
        assertFalse(shown(bobMenu, R.id.constraintLayoutChallengePopup));
        // Accepting also clears the challenge entry.
        assertNull(value("Challenges"));
    }

    private static String room(GameActivity game) {
        // The path is always under ranked, so this helper only serves ranked games.
        return "Match_Room/ranked/" + game.getIntent().getStringExtra("match_ID");
    }

    /** Three boards of four rows and their guides of 16 colours and 3 blanks, as one room's own. */
    private static void assertBoards(String room) {
        for (int board = 1; board <= 3; board++) {
            // Four groups of four digits from 0 to 2, each followed by a dot.
            assertTrue(((String) value(room + "/Puzzle" + board)).matches("([012]{4}\\.){4}"));
            // Sixteen digits from 0 to 2, followed by "666".
            assertTrue(((String) value(room + "/Puzzle" + board + "_Guide")).matches("[012]{16}666"));
        }
    }

    private static String key(String path) {
        // Takes the first key of the map at the path, so it is only used where exactly one child
        // is expected. A missing path gives null and throws.
        return ((Map<?, ?>) value(path)).keySet().iterator().next().toString();
    }

    /** Rating, shields, double-downs, wins and losses. */
    private static List<Object> profile(String uid) {
        Map<?, ?> user = (Map<?, ?>) value("Users/" + uid);
        // Wins and Losses come back as strings, the other three as Long.
        return Arrays.asList(user.get("Rating"), user.get("Shield"), user.get("DoubleDown"), user.get("Wins"), user.get("Losses"));
    }

    /** The last two GameActivity intents (the started-activity queue is the app's), player 1's first. */
    private static Intent[] gameIntents(Activity any) {
        // Two calls to opened take the next two started intents in turn, each of which must be a
        // game.
        Intent[] games = {opened(any, GameActivity.class), opened(any, GameActivity.class)};
        Arrays.sort(games, (x, y) -> x.getStringExtra("player_state").compareTo(y.getStringExtra("player_state")));
        // After sorting by player_state, "12" proves one intent is for player 1 and the other for
        // player 2.
        assertEquals("12", games[0].getStringExtra("player_state") + games[1].getStringExtra("player_state"));
        return games;
    }

    /** Both players ask for a ranked match on their menus, the first waits, and both enter the game. */
    private static GameActivity[] rankedGame(String first, String second) {
        Intent[] intents = rankedMatch(first, second);
        // Each screen starts as its own signed-in player, so it reads that player's data.
        signIn(first);
        GameActivity game = start(GameActivity.class, intents[0]);
        signIn(second);
        return new GameActivity[] {game, start(GameActivity.class, intents[1])};
    }

    /** Both players ask for a ranked match on their menus and the first waits: their game intents. */
    private static Intent[] rankedMatch(String first, String second) {
        MenuActivity menu = null;
        for (String name : new String[] {first, second}) {
            signIn(name);
            // The first player's click opens a room and waits. The second player's click joins it,
            // and both game intents are queued.
            menu = start(MenuActivity.class);
            click(menu, R.id.imageViewMenuPlay);
            click(menu, R.id.imageViewMenuRanked);
        }
        // The queue is shared, so the last menu yields both intents.
        return gameIntents(menu);
    }

    /** Ann's screen of a ranked game against Bob, which the test takes through its lifecycle. */
    private static ActivityController<GameActivity> gameOfAnn() {
        Intent[] intents = rankedMatch("Ann", "Bob");
        signIn("Ann");
        // Unlike start, no idle follows setup. The test's next wait runs the looper.
        return Robolectric.buildActivity(GameActivity.class, intents[0]).setup();
    }

    /** Back, then Yes in the abandon confirmation. */
    private static void abandon(GameActivity game) {
        game.onBackPressed();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(game.isFinishing());
    }

    private static void tap(GameActivity game, boolean right) {
        // The first guide square shows the colour to tap next.
        tap(game.findViewById(R.id.linearLayout), game.findViewById(R.id.imageViewGuideSquare1), right);
    }

    private static void play(GameActivity game, int taps) {
        for (int i = 0; i < taps; i++) {
            // Each tap uses the current guide, so taps stay right across boards.
            tap(game, true);
        }
    }

    /** Lets the game's timer thread tick (on the machine's clock) and returns the time shown. */
    private static double tick(GameActivity game) throws InterruptedException {
        // The timer thread runs on the machine's clock, so a real 20 ms sleep lets it tick. Idling
        // then posts its update to the screen.
        Thread.sleep(20);
        idle();
        // Parsing only works if the time is written with a dot.
        return Double.parseDouble(text(game, R.id.textViewPuzzleTime));
    }

    private static RecyclerView rows(ChallengeActivity challenge) {
        RecyclerView list = challenge.findViewById(R.id.recyclerViewChallenge);
        // Both measure specs are 0, that is UNSPECIFIED, and layout then places the rows in a 1000
        // by 2000 area, so getChildCount counts the rows laid out.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static String rowName(RecyclerView list, int row) {
        // Reads the name of the row at that child index.
        return ((TextView) list.getChildAt(row).findViewById(R.id.textViewChallengeListName)).getText().toString();
    }
}

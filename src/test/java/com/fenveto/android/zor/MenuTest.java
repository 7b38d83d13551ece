/*
 * Exercises the menu screen under Robolectric against a test database seeded through inherited
 * helpers: each test writes a player's records, starts the menu, drives it with clicks or
 * lifecycle calls, then checks views, the shared States fields and stored values. The energy test
 * uses the wall clock, because the app reads System.currentTimeMillis. Two private helpers force a
 * 1080x1920 layout so the instructions pager builds its pages, and poll for the image Glide loads
 * on its own threads. The rank test calls RankFunctionality's static methods directly, with no
 * activity.
 */
package com.fenveto.android.zor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The menu, its instructions, its ads and the offline menu. */
public class MenuTest extends AppTest {

    @Test
    public void menuShowsProfileSeasonAndPlayersAndItsPopups() {
        // The score 325 written here comes back in parentheses under the rank name below.
        String uid = player("Ann", 325);
        db().child("Users/" + uid + "/Energy").setValue(7);
        db().child("Users/" + uid + "/Shield").setValue(3);
        db().child("Users/" + uid + "/SeasonPopup").setValue(true);
        MenuActivity menu = start(MenuActivity.class);
        TextView rating = menu.findViewById(R.id.textViewMenuRating);
        assertEquals("Specialist\n(325)", rating.getText().toString());
        assertEquals(Color.parseColor("#4a9d96"), rating.getCurrentTextColor());
        assertEquals("7/12", text(menu, R.id.textViewMenuEnergy));
        assertEquals("3", text(menu, R.id.textViewMenuShield));
        // No double-down value is written in this test, yet the menu is expected to show 1.
        assertEquals("1", text(menu, R.id.textViewMenuDoubleDown));
        assertEquals("Season ends at 2027-01-31 22:00\nUTC+08:00", text(menu, R.id.textViewMenuSeasonEnd));
        // One more Online entry must raise the count to 2, so one entry already exists when the
        // menu starts.
        db().child("Online/someone").setValue("1");
        idle();
        assertEquals("Active Players: 2", text(menu, R.id.textViewMenuActivePlayers));
        assertTrue(shown(menu, R.id.textViewMenuWelcome));
        assertFalse(shown(menu, R.id.constraintLayoutMenuPopup));
        assertTrue(shown(menu, R.id.constraintLayoutSeasonWinner));
        assertEquals("Congratulations to last season's champions!", text(menu, R.id.textViewSeasonWinnerText));
        assertEquals("Aurelia,Kenji,Mateo", text(menu, R.id.textViewSeasonWinners));
        assertNull(value("Users/" + uid + "/SeasonPopup"));

        // The loop runs bar from 0 to 3 and Math.min clamps the index, so the fourth pass clicks
        // the double-down bar a second time. Passes 0 to 2 expect only the matching info panel
        // shown; on pass 3 the repeat click hides it and no panel shows.
        int[] bars = {R.id.constraintLayoutMenuEnergy, R.id.constraintLayoutShield, R.id.constraintLayoutDoubleDown};
        int[] infos = {R.id.constraintLayoutEnergyInfo, R.id.constraintLayoutShieldInfo, R.id.constraintLayoutDoubleDownInfo};
        for (int bar = 0; bar <= 3; bar++) {
            click(menu, bars[Math.min(bar, 2)]);
            for (int info = 0; info < 3; info++) {
                assertEquals(bar < 3 && info == bar, shown(menu, infos[info]));
            }
        }

        // The test assumes music starts on (1); each click flips States.musicState and the icon
        // together.
        click(menu, R.id.imageViewMenuMute);
        assertEquals(0, States.musicState);
        assertEquals(R.drawable.mute_off, image(menu, R.id.imageViewMenuMute));
        click(menu, R.id.imageViewMenuMute);
        assertEquals(1, States.musicState);
        assertEquals(R.drawable.mute_on, image(menu, R.id.imageViewMenuMute));

        // Logout must sign out of Firebase, open LoginActivity and finish the menu.
        click(menu, R.id.imageViewMenuLogout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        opened(menu, LoginActivity.class);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void firstVisitAsksForAUniqueNameOfFourToFourteenCharacters() {
        // Another player registered first makes the name "Bobb" taken. Clearing this player's
        // Username and Usernames entry makes the menu treat the visit as a first one.
        player("Bobb", 0);
        String uid = player("Ann", 0);
        db().child("Users/" + uid + "/Username").setValue(null);
        db().child("Usernames/Ann").setValue(null);
        MenuActivity menu = start(MenuActivity.class);
        assertTrue(shown(menu, R.id.constraintLayoutMenuPopup));
        EditText name = menu.findViewById(R.id.editTextMenuUsername);
        // Each row is a name and the error the save button must set: 3 characters and 15
        // characters fall outside 4-14, the third name is taken, and the slash is a forbidden
        // character.
        String[][] refused = {{"Ann", "Username must be 4-14 characters long."},
                {"Abcdefghijklmno", "Username must be 4-14 characters long."}, {"Bobb", "Username is already taken!"},
                {"Bobb/Ann", "Username cannot contain . / # $ [ or ]."}};
        for (String[] r : refused) {
            name.setText(r[0]);
            click(menu, R.id.buttonMenuUsernameSave);
            assertEquals(r[1], String.valueOf(name.getError()));
        }
        assertNull(value("Users/" + uid + "/Username"));
        assertEquals("Ommited", value("Usernames/Bobb")); // Bobb's name stays his

        // Exactly 14 characters is the longest name accepted; saving it closes the name popup and
        // opens the instructions.
        name.setText("Abcdefghijklmn");
        click(menu, R.id.buttonMenuUsernameSave);
        assertEquals("Abcdefghijklmn", value("Users/" + uid + "/Username"));
        assertEquals("Ommited", value("Usernames/Abcdefghijklmn"));
        assertFalse(shown(menu, R.id.constraintLayoutMenuPopup));
        assertTrue(shown(menu, R.id.constraintLayoutMenuInstrutionsPopup));
    }

    @Test
    public void energyComesBackOnePerHalfHourUpToTwelve() {
        String uid = player("Ann", 0);
        String energy = "Users/" + uid + "/Energy";
        String last = "Users/" + uid + "/LastEnergyUsed";
        // The app reads the wall clock (System.currentTimeMillis), which Robolectric's clock does not move.
        long used = System.currentTimeMillis() - 29 * 60000;
        // With 29 minutes since the last use, less than a half hour has passed, so energy and
        // timestamp stay as written.
        db().child(energy).setValue(5);
        db().child(last).setValue(used);
        MenuActivity menu = start(MenuActivity.class);
        wait(1000);
        assertEquals(5L, value(energy));
        assertEquals(used, value(last));

        // Moving the last use 32 minutes further back gives 61 minutes: two whole half hours, so
        // energy goes 5 to 7 and the timestamp moves forward by 60 minutes, not to now, keeping
        // the spare minute toward the next point.
        used -= 32 * 60000;
        db().child(last).setValue(used);
        wait(1000);
        assertEquals(7L, value(energy));
        assertEquals(used + 3600000, value(last));
        assertEquals("7/12", text(menu, R.id.textViewMenuEnergy));

        // From 11, ninety minutes would add 3 points, but energy stops at 12 and the timestamp is
        // deleted once full.
        db().child(energy).setValue(11);
        db().child(last).setValue(System.currentTimeMillis() - 90 * 60000);
        wait(1000);
        assertEquals(12L, value(energy));
        assertNull(value(last));

        // At full energy even a fresh timestamp is deleted.
        db().child(last).setValue(System.currentTimeMillis());
        wait(1000);
        assertNull(value(last));
    }

    @Test
    public void instructionsShowThreePagesWithTheSeasonImageOnlineAndTheOfflineOneOffline() throws Exception {
        player("Ann", 0);
        // The season link points at a drawable inside the app, so Glide can load it with no
        // network.
        db().child("Season/SeasonInstruction").setValue("android.resource://com.fenveto.android.zor/drawable/mute_on");
        // The controller is kept so the activity can be recreated later in the test.
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        idle();
        MenuActivity menu = controller.get();
        click(menu, R.id.imageViewMenuInstructionButton);
        assertTrue(shown(menu, R.id.constraintLayoutMenuInstrutionsPopup));
        ViewPager pager = pager(menu);
        assertEquals(3, pager.getAdapter().getCount());
        int[] indicators = {R.drawable.instructions_firstpage_indicator, R.drawable.instructions_secondpage_indicator,
                R.drawable.instructions_thirdpage_indicator};
        // Visiting pages 1, 2 then 0 makes every step a real page change, and each page must show
        // its own indicator.
        for (int page : new int[] {1, 2, 0}) {
            pager.setCurrentItem(page);
            idle();
            assertEquals(indicators[page], image(menu, R.id.imageViewMenuInstructionsIndicator));
        }
        // Page 2 shows what Glide loads, on its own threads, from the season's link: the square mute image
        // here, not the 96x64 offline image.
        Drawable season = seasonImage(menu);
        // A resource id of -1 means the drawable was not created from a resource, so it came from
        // Glide's load.
        assertEquals(-1, shadowOf(season).getCreatedFromResId());
        assertEquals(season.getIntrinsicWidth(), season.getIntrinsicHeight());
        // The instruction button toggles the popup; the rewards button reopens it on page index 1.
        click(menu, R.id.imageViewMenuInstructionButton);
        assertFalse(shown(menu, R.id.constraintLayoutMenuInstrutionsPopup));
        click(menu, R.id.imageViewMenuViewRewards);
        assertTrue(shown(menu, R.id.constraintLayoutMenuInstrutionsPopup));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(indicators[1], image(menu, R.id.imageViewMenuInstructionsIndicator));
        // The screen made again (the device turned) keeps the season's image on its page 2.
        menu = controller.recreate().get();
        idle();
        click(menu, R.id.imageViewMenuViewRewards);
        // Called only to force layout so the pager makes page 2 before it is read.
        pager(menu);
        assertEquals(-1, shadowOf(seasonImage(menu)).getCreatedFromResId());

        // A fresh menu started offline must show the bundled rewards_offline image on page 2.
        offline();
        menu = start(MenuActivity.class);
        click(menu, R.id.imageViewMenuViewRewards);
        pager(menu);
        assertEquals(R.drawable.rewards_offline, image(menu, R.id.imageViewInstructionsPage2));
    }

    @Test
    public void adsShowABannerGiveEnergyAndAnInterstitialAfterTheFourthGame() {
        String uid = player("Ann", 0);
        db().child("Users/" + uid + "/Energy").setValue(3);
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        idle();
        MenuActivity menu = controller.get();
        assertTrue(shown(menu, R.id.adViewMenu));
        // Watching an ad and the purchase button each add one energy point here.
        click(menu, R.id.textViewMenuWatchAd);
        assertEquals(4L, value("Users/" + uid + "/Energy"));
        click(menu, R.id.textViewMenuPurchaseEnergy);
        assertEquals(5L, value("Users/" + uid + "/Energy"));
        assertEquals("5/12", text(menu, R.id.textViewMenuEnergy));

        // On each resume with States.gameFinished at 4 the counter must return to 0; a second
        // round checks this also holds on a later resume.
        for (int round = 0; round < 2; round++) {
            States.gameFinished = 4;
            controller.pause().resume();
            idle();
            assertEquals(0, States.gameFinished);
        }
    }

    @Test
    public void offlineMenuHidesLogoutAndRefusesRankedAndLeaderboards() {
        player("Ann", 0);
        offline();
        MenuActivity menu = start(MenuActivity.class);
        // Starting offline shows the offline toast straight away.
        assertEquals("YOU ARE IN OFFLINE MODE", toast());
        assertFalse(shown(menu, R.id.imageViewMenuLogout));
        click(menu, R.id.imageViewMenuPlay);
        // The toast record is reset before each click, so each read sees that click's toast.
        for (int id : new int[] {R.id.imageViewMenuRanked, R.id.imageViewMenuLeaderboards}) {
            ShadowToast.reset();
            click(menu, id);
            assertEquals("YOU ARE IN OFFLINE MODE", toast());
        }
        // Neither button may start an activity, and the out-of-energy popup stays hidden.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertFalse(shown(menu, R.id.constraintLayoutMenuOutOfEnergy));
    }

    @Test
    public void rankNamesAndColoursFollowTheBands() {
        // Rows are score, expected rank name and colour, including both edges of several bands,
        // such as 100 and 125 or 2100 and 2101. The table expects -25 and 110 to get "Legendary
        // Grandmaster".
        Object[][] bands = {{0, "Newbie", "#c4c5c0"}, {100, "Newbie", "#c4c5c0"}, {110, "Legendary Grandmaster", "#c5181e"},
                {125, "Pupil", "#2e6c27"}, {300, "Pupil", "#2e6c27"}, {325, "Specialist", "#4a9d96"},
                {525, "Expert", "#392fbd"}, {725, "Canditate Master", "#b55fcc"}, {900, "Canditate Master", "#b55fcc"},
                {925, "Master", "#edb65c"}, {1200, "Master", "#edb65c"}, {1225, "International Master", "#edb65c"},
                {1525, "Grandmaster", "#c5181e"}, {1825, "International Grandmaster", "#c5181e"},
                {2100, "International Grandmaster", "#c5181e"}, {2101, "Legendary Grandmaster", "#c5181e"},
                {-25, "Legendary Grandmaster", "#c5181e"}};
        for (Object[] band : bands) {
            // The score string is also the assertion message, so a failing row names itself.
            String score = String.valueOf(band[0]);
            assertEquals(score, band[1], RankFunctionality.getRank(score));
            assertEquals(score, Color.parseColor((String) band[2]), RankFunctionality.getColorCode(score));
        }
    }

    /** The instructions pager, laid out as the visible popup is, so that it makes its pages. */
    private static ViewPager pager(Activity menu) {
        // Measuring exactly at 1080x1920 and laying out, then idling the main looper, lets the
        // pager create its page views.
        View decor = menu.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        idle();
        return menu.findViewById(R.id.viewPagerInstructions);
    }

    /** Page 2's image once Glide, on its own threads, has loaded it from the season's link. */
    private static Drawable seasonImage(Activity menu) throws InterruptedException {
        ImageView season = menu.findViewById(R.id.imageViewInstructionsPage2);
        // Polls at most 500 times, sleeping 10 ms and idling the main looper each pass, so about 5
        // s at most; returns null if no image has arrived by then.
        for (int i = 0; i < 500 && season.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return season.getDrawable();
    }

    /**
     * Gives the drawable resource id the inherited helper reports for the view, compared against
     * R.drawable ids.
     */
    private static int image(Activity activity, int id) {
        return drawable(activity.findViewById(id));
    }
}

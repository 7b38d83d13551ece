/*
 * Checks the leaderboard reached from the menu: the signed-in player's own name and rating at the
 * top, and the ranked rows below. leaderboard goes through the menu button and starts the screen
 * from the intent the menu opened. rows lays the RecyclerView out in a 1080 by 10000 pixel area so
 * every row is bound. It then sorts the row views by their top edge and reads them in screen order
 * as "place name rating" strings.
 */
package com.fenveto.android.zor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/** The leaderboard that the menu opens. */
public class LeaderboardTest extends AppTest {

    @Test
    public void leaderboardShowsTheTopThirtyHighestFirst() {
        for (int i = 1; i <= 31; i++) {
            // Ratings run from 25 to 775. Player31 is created last and so stays signed in.
            player("Player" + i, 25 * i);
        }
        List<String> expected = new ArrayList<>();
        for (int place = 1; place <= 30; place++) {
            String suffix = place == 1 ? "st" : place == 2 ? "nd" : place == 3 ? "rd" : "th";
            // Place 1 is Player31 at 775 and place 30 is Player2 at 50, so Player1 at 25 falls off
            // the top thirty.
            expected.add(place + suffix + " Player" + (32 - place) + " " + 25 * (32 - place));
        }
        Activity board = leaderboard();
        // The header shows the signed-in player, here also the top-rated one.
        assertEquals("Player31", text(board, R.id.textViewLeaderboardUserName));
        assertEquals("775", text(board, R.id.textViewLeaderboardUserRating));
        assertEquals(expected, rows(board));
    }

    @Test
    public void equalRatingsShareAPlaceAndTheNextRatingTakesTheNextPlace() {
        String[] names = {"Ann", "Bob", "Cid", "Dee", "Eve", "Fay", "Gus"};
        int[] ratings = {500, 500, 300, 300, 300, 0, 0};
        // Hal is created first, so the later player calls leave Ann's fellow players signed in
        // instead.
        String nameless = player("Hal", 0); // one who has not chosen a username yet is not listed
        db().child("Users/" + nameless + "/Username").setValue(null);
        for (int i = 0; i < names.length; i++) {
            player(names[i], ratings[i]);
        }
        List<String> rows = rows(leaderboard());
        // Within a tie the order is not given: compare places and ratings in order, names as a set.
        List<String> placesAndRatings = new ArrayList<>();
        for (String row : rows) {
            // Drops the name between place and rating: "1st Ann 500" becomes "1st 500".
            placesAndRatings.add(row.replaceAll(" \\S+ ", " "));
        }
        // Places are dense: after two players at 1st, the three at 300 share 2nd, not 3rd, and the
        // two at 0 share 3rd.
        assertEquals(Arrays.asList("1st 500", "1st 500", "2nd 300", "2nd 300", "2nd 300", "3rd 0", "3rd 0"), placesAndRatings);
        assertEquals(new HashSet<>(Arrays.asList("1st Ann 500", "1st Bob 500", "2nd Cid 300", "2nd Dee 300",
                "2nd Eve 300", "3rd Fay 0", "3rd Gus 0")), new HashSet<>(rows));
    }

    /** The leaderboard as the signed-in player's menu opens it. */
    private static Activity leaderboard() {
        MenuActivity menu = start(MenuActivity.class);
        click(menu, R.id.imageViewMenuLeaderboards);
        return start(LeaderboardActivity.class, opened(menu, LeaderboardActivity.class));
    }

    /** The rows as seen from top to bottom ("place name rating"), all laid out in a tall list. */
    private static List<String> rows(Activity board) {
        RecyclerView list = board.findViewById(R.id.recyclerViewLeaderboard);
        // A height of 10000 leaves room for every row, so none is recycled and each position has a
        // bound view holder below.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        List<View> views = new ArrayList<>();
        // findViewHolderForAdapterPosition would return null for a row that was not laid out, and
        // itemView would then throw.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            views.add(list.findViewHolderForAdapterPosition(position).itemView);
        }
        // Sorting by top edge gives the order the player sees, whatever order the children were
        // added in.
        views.sort(Comparator.comparingInt(View::getTop));
        List<String> rows = new ArrayList<>();
        for (View row : views) {
            rows.add(text(row, R.id.textViewLeaderboardListPlace) + " " + text(row, R.id.textViewLeaderboardListName)
                    + " " + text(row, R.id.textViewLeaderboardListRating));
        }
        return rows;
    }

    /**
     * Reads a text view inside one row, not the whole activity.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

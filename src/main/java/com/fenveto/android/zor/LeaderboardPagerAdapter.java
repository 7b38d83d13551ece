/*
 * Binds leaderboard rows from three parallel string lists holding place, name and rating at the
 * same index. The lists are the caller's own objects, so the caller fills them and then notifies
 * the adapter. Places arrive as numbers in text and are shown with an ordinal suffix.
 */
package com.fenveto.android.zor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class LeaderboardPagerAdapter extends RecyclerView.Adapter<LeaderboardPagerAdapter.ViewHolder> {
    //  Array list for the data that'll be displayed.
    private ArrayList<String> rankList = new ArrayList<>();
    private ArrayList<String> nameList = new ArrayList<>();
    private ArrayList<String> ratingList = new ArrayList<>();

    //  Initialize the list that will be displayed when recyclerview is active.
    public LeaderboardPagerAdapter(ArrayList<String> rankList, ArrayList<String> nameList, ArrayList<String> ratingList) {
        // Replaces the empty default lists with the caller's lists; all three need the same
        // length, because the count comes from rankList and the other two are read at the same
        // index.
        this.rankList = rankList;
        this.nameList = nameList;
        this.ratingList = ratingList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.leaderboard_list_layout, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        //  Set name, rating, and place on the card for every row
        if (rankList.get(position).equals("1")) {
            holder.place.setText("1st");
        } else if (rankList.get(position).equals("2")) {
            holder.place.setText("2nd");
        } else if (rankList.get(position).equals("3")) {
            holder.place.setText("3rd");
        } else {
            holder.place.setText(rankList.get(position) + "th");
        }

        holder.name.setText(nameList.get(position));
        holder.rating.setText(ratingList.get(position));
    }

    @Override
    public int getItemCount() {
        // Row count follows rankList, which in LeaderboardActivity gets one entry per listed user.
        return rankList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView place, name, rating;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            place = itemView.findViewById(R.id.textViewLeaderboardListPlace);
            name = itemView.findViewById(R.id.textViewLeaderboardListName);
            rating = itemView.findViewById(R.id.textViewLeaderboardListRating);
        }
    }
}

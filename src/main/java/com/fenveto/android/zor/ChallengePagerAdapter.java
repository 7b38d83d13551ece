/*
 * Shows one row per challengeable player in a RecyclerView, each row showing a name and a rating
 * taken from parallel lists at the same index, and reports a tapped row's uid, name and rating to
 * the registered ChallengeInterface. The three lists are the caller's own objects, assigned
 * without copying, so the caller fills them and then notifies the adapter. setChallengeInterface
 * must be called before any row is tapped, because the click handler calls the stored interface
 * directly.
 */
package com.fenveto.android.zor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ChallengePagerAdapter extends RecyclerView.Adapter<ChallengePagerAdapter.ViewHolder> {
    //  List for the Recycler View.
    private ArrayList<String> nameList = new ArrayList<>();
    private ArrayList<String> ratingList = new ArrayList<>();
    private ArrayList<String> uidList = new ArrayList<>();

    private ChallengeInterface challengeInterface;
    private Context context;

    //  Initialize the list that will be displayed when recyclerview is active.
    public ChallengePagerAdapter(ArrayList<String> uidList, ArrayList<String> nameList, ArrayList<String> ratingList, Context context) {
        // Replaces the empty default lists with the caller's lists; all three must have the same
        // length, since rows are counted from nameList but uidList and ratingList are read at the
        // same index.
        this.uidList = uidList;
        this.nameList = nameList;
        this.ratingList = ratingList;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attach set to false because RecyclerView adds the row to the parent
        // itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.challenge_list_layout, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        //  Set name and rating on the card for every row
        holder.name.setText(nameList.get(position));
        holder.rating.setText(ratingList.get(position));

        //  onclick listener for every row
        holder.layout.setOnClickListener(new View.OnClickListener() {
            // The listener captures the position given at bind time and reads the lists at that
            // index when the tap happens.
            @Override
            public void onClick(View v) {
                //  call the challenge request function
                challengeInterface.onChallengeRequest(uidList.get(position), nameList.get(position), ratingList.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        // Row count comes from nameList alone.
        return nameList.size();
    }

    public void setChallengeInterface(ChallengeInterface challengeInterface) {
        this.challengeInterface = challengeInterface;
    }

    /**
     * Callback through which the screen holding this adapter receives the chosen opponent's uid,
     * name and rating.
     */
    public interface ChallengeInterface {
        void onChallengeRequest(String uid, String name, String rating);
    }

    /**
     * Looks up the row's views once, so binding only sets text and the listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name, rating;
        public ConstraintLayout layout;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.textViewChallengeListName);
            rating = itemView.findViewById(R.id.textViewChallengeListRating);
            layout = itemView.findViewById(R.id.constraintLayoutChallengeList);
        }
    }
}

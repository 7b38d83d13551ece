/*
 * Runs the main menu for the signed-in user. onCreate shows a blocking loading dialog and binds
 * the views. When a network is up, it also attaches Realtime Database listeners for the profile,
 * energy, power-ups, season info, invite link, challenges and online presence; offline it skips
 * all of that and shows a toast. Matchmaking either goes findMatch → createQuery, createPuzzles,
 * createMatchRoom, where this player waits as Player1, or findMatch → isRoomValidNormal →
 * joinMatchRoom, where this player joins as Player2, and both ends launch GameActivity. Fields
 * such as matchID, gameMode, energyValue, queryState and findMatchState are shared by these
 * asynchronous callbacks, so their values when a callback fires decide which branch runs. Energy
 * refills through a once-per-second handler loop that runs between onResume and onPause, and a
 * rewarded video adds energy.
 */
package com.fenveto.android.zor;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements RewardedVideoAdListener so the rewarded ad opened from the energy buttons reports
 * back here: onRewarded grants one energy and onRewardedVideoAdClosed preloads the next ad.
 */
public class MenuActivity extends AppCompatActivity implements RewardedVideoAdListener {

    private ImageView play, logout, leaderboards, mute, rankedMatch, instructionButton, challenge, viewRewards, instructionIndicator;
    private ConstraintLayout popup, popupMatch,outOfEnergy,energyInfo,shieldInfo,doubleDownInfo;
    private ConstraintLayout popupInstructions, popupChallenge, energyBar, shieldBar, doubleDownBar,popupSeasonWinners,popupInvite;
    private TextView accept, decline, challengeName, challengeRating,energy,shield,doubleDown;
    private FirebaseAuth firebaseAuth;
    private TextView rating,seasonWinnerText,seasonEnd,watchAd,freeEnergy,freeShield,freeDoubleDown,linkCopy,welcome;
    private EditText username,linkText;
    private Button usernameSave;
    private ImageView offline;
    private DatabaseReference rootRef;
    private DatabaseReference profileRef;
    private ValueEventListener valueEventListener,challengeEventListener;
    private ProgressDialog findMatchDialog,progressDialog;
    private AdView ad;
    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Generator used by createPuzzles; it is replaced with a new instance each time a room is
     * created.
     */
    private Puzzle puzzle;
    /**
     * Serialized grids and guides for the three puzzles of a room this player creates;
     * createPuzzles refills all six before createMatchRoom writes them to the room.
     */
    private String puzzle1="",puzzle2="",puzzle3="",puzzleGuide1="",puzzleGuide2="",puzzleGuide3="";
    /**
     * Power-up counts mirrored from the profile by loadPowerups and handed to GameActivity by both
     * match launch paths.
     */
    private int shieldValue,doubleDownValue;
    /**
     * matchID is the key shared by a Match_Query entry and its Match_Room, or the key of an
     * incoming challenge; the room writes, Cancel and the game intent all use whatever value it
     * holds at that moment.
     */
    private String usernameText, matchID, ratingScore, uid,highScore;
    /**
     * queryState is 0 while this player owns a waiting query and room that Cancel must delete, and
     * 1 otherwise; findMatchState is 1 while a search runs, and Cancel sets it to 0 so pending
     * callbacks neither create nor join a room.
     */
    private int queryState, findMatchState = 0;
    /**
     * Written by the isNameUnique callback; it is reset to true at the start of each validation.
     */
    private boolean nameState = true;
    private String gameMode;
    /**
     * 1 when a network was available in onCreate; it gates ranked play, leaderboards, the welcome
     * text and the online instructions page.
     */
    private int onlineState = 0;
    /**
     * 1 while the match-type popup is open; onBackPressed uses it to close that popup instead of
     * leaving the screen.
     */
    private int popupMatchState = 0;
    /**
     * energyValue is the local copy of the Energy node, which the refill logic keeps at 12 or
     * below; onState is set to 1 in onCreate, and onResume reloads the local high score only when
     * it is 1.
     */
    private int energyValue,onState=0;
    /**
     * 1 keeps the per-second refill loop reposting itself; onPause and onStop set it to 0, which
     * ends the loop at its next tick.
     */
    private int energyReloadState = 0;
    /**
     * Set to 1 once a challenge is accepted; both launch paths then add challengeState to the game
     * intent.
     */
    private int acceptState=0;
    private SQLHelper databaseHelper;
    /**
     * 0 until the online instructions link has been requested; it turns setupInstructionsViewPager
     * into a two-pass setup when online.
     */
    private int instructionsState=0;
    private String instructionLink;
    private List<Fragment> instructionsFragmentList;
    private InstructionsPagerAdapter instructionsPagerAdapter;
    private ViewPager viewPagerInstructions;
    private InstructionsPage2 page2;
    /**
     * Challenge-free list of season winner keys, rebuilt from scratch on every loadSeasonWinners
     * call.
     */
    private ArrayList<String> winnerNames;
    private TextView online;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of steps matters here. The loading dialog must exist before checkUsername or
        // the offline branch dismisses it. initViews sets rootRef, uid and profileRef, which every
        // online step below reads.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        loadProgressDialog();

        initViews();
        // Marks creation as done so each later onResume refreshes the offline high score.
        onState=1;

        if (isNetworkAvailable()) {
            logout.setVisibility(View.VISIBLE);
            leaderboards.setVisibility(View.VISIBLE);
            play.setVisibility(View.VISIBLE);
            energyBar.setVisibility(View.VISIBLE);
            setupSeasonEnd();
            loadPowerups();
            setupEnergy();
            enableAds();
            checkUsername();
            // onlineState must be 1 before setupInstructionsViewPager runs, so that the pager
            // fetches the season instruction link instead of using the offline rewards image.
            onlineState = 1;
            setupInstructionsViewPager();
            checkAvailableChallenges();
            checkSeasonPopup();
            dynamicLinkCheck();
            setUserOnline();
            setOnlineCount();

        } else {
            onlineState = 0;
            // The loading dialog is dismissed here because checkUsername, which dismisses it in
            // the online case, is not called offline.
            progressDialog.dismiss();
            Toast.makeText(this, "YOU ARE IN OFFLINE MODE", Toast.LENGTH_SHORT).show();
            logout.setVisibility(View.GONE);
            setupInstructionsViewPager();

        }
        // Runs in both modes: the local high score feeds the offline game, the rating listener
        // fills the rank text, and every click handler is attached, each checking onlineState
        // itself where needed.
        initOfflineHighScore();
        loadRatingScore();
        activateListeners();
    }

    /**
     * Reuses the invite link stored under the user's InviteLink node, so each user keeps one link
     * across sessions; when none is stored, a new one is created, shown and saved. The field is
     * made non-focusable so the link can be read and copied but not edited.
     */
    private void dynamicLinkCheck() {
        linkText.setFocusable(false);
        rootRef.child("Users").child(uid).child("InviteLink").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(!snapshot.exists()){
                    createDynamicLink();
                }else{
                    inviteLinkValue = snapshot.getValue().toString();
                    linkText.setText(inviteLinkValue);
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * The current invite link, which linkCopy puts on the clipboard; it stays null until one of
     * the link callbacks fills it.
     */
    private String inviteLinkValue;

    /**
     * Builds the store URI with the user's uid as the invitedby query parameter, then wraps it in
     * a long dynamic link under the app's link prefix with Android and iOS parameters. That long
     * link is then sent to the Dynamic Links service to be shortened.
     */
    private void createDynamicLink() {

        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.fenveto.android.zor&hl=en")
                .buildUpon()
                .appendQueryParameter("invitedby", uid)
                .build();

        Log.d("LINK_CHECK", "LINK BEFORE IS " + uri.toString());

        DynamicLink dynamicLinkLong = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(uri)
                .setDomainUriPrefix("https://invite.example")
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder()
                                .build())

                .setIosParameters(
                        new DynamicLink.IosParameters.Builder("com.example.ios")
                                .build())
                .buildDynamicLink();
        Uri uriLong = dynamicLinkLong.getUri();
        String link = uriLong.toString();
        Log.d("LINK_CHECK", "LONG LINK IS " + link);

        // The long link becomes the deep link of a second builder whose buildShortDynamicLink runs
        // asynchronously; the listener is bound to this activity, so it is dropped once the
        // activity stops.
        Uri uriLink = Uri.parse(link);
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(uriLink)
                .setDomainUriPrefix("https://invite.example")
                .buildShortDynamicLink()
                .addOnCompleteListener(this, new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                        // Only a successful shortening is shown and saved; a failure only logs,
                        // and since nothing is stored, the next dynamicLinkCheck tries again.
                        if(task.isSuccessful()){
                            inviteLinkValue = task.getResult().getShortLink().toString();
                            linkText.setText(inviteLinkValue);
                            Log.d("LINK_CHECK", "SHORT LINK IS " + inviteLinkValue);
                            saveInviteLink();
                        }else{
                            Log.d("LINK_CHECK", "FAIL!");
                        }
                    }
                });

    }

    private void saveInviteLink() {
        rootRef.child("Users").child(uid).child("InviteLink").setValue(inviteLinkValue);
    }

    /**
     * The SeasonPopup node acts as a one-shot flag: if it exists, the winners popup is loaded and
     * the flag is deleted, so the popup appears only on the first menu visit that sees it.
     */
    private void checkSeasonPopup() {

        DatabaseReference ref = rootRef.child("Users").child(uid).child("SeasonPopup");
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.exists()){
                    loadSeasonWinnerText();
                    ref.setValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }

    /**
     * Shows the announcement text, then starts the separate winner-name load and opens the popup
     * at once; the names fill in later when their own callback arrives.
     */
    private void loadSeasonWinnerText() {

        rootRef.child("Season").child("SeasonWinnersText").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
               String text = snapshot.getValue().toString();
               seasonWinnerText.setText(text);
               loadSeasonWinners();
               popupSeasonWinners.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


    }

    private TextView seasonWinners;

    /**
     * The winner names are the child keys of Season/Winners, which the Realtime Database returns
     * in key order, joined with commas and no trailing comma. For example, keys a, b and c give
     * "a,b,c", and no children give an empty string.
     */
    private void loadSeasonWinners() {

        // A fresh list on each call keeps names from a previous popup from being appended twice.
        winnerNames = new ArrayList<>();
        rootRef.child("Season").child("Winners").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for(DataSnapshot itemSnapshot: snapshot.getChildren()){
                    winnerNames.add(itemSnapshot.getKey());

                }

                String names = "";
                for(int x=0;x<winnerNames.size();x++){
                    if(x<winnerNames.size()-1){
                        names = names+winnerNames.get(x)+",";
                    }else{
                        names = names+winnerNames.get(x);
                    }
                }

                seasonWinners.setText(names);
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }

    /**
     * Reads the stored deadline once and places it into fixed text that carries the time of day
     * and the time zone.
     */
    private void setupSeasonEnd() {

        seasonEnd.setVisibility(View.VISIBLE);
        rootRef.child("Season").child("Deadline").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String deadline = snapshot.getValue().toString();
                String text = "Season ends at "+deadline+" 22:00\nUTC+08:00";
               seasonEnd.setText(text);

            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }

    /**
     * A persistent listener on the whole user node, so any change to the profile re-reads both
     * counts. Both Shield and DoubleDown are expected to exist and to hold integer values.
     */
    private void loadPowerups() {
        doubleDownBar.setVisibility(View.VISIBLE);
        shieldBar.setVisibility(View.VISIBLE);

        rootRef.child("Users").child(uid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {


                shieldValue=Integer.parseInt(snapshot.child("Shield").getValue().toString());
                doubleDownValue = Integer.parseInt(snapshot.child("DoubleDown").getValue().toString());
                shield.setText(String.valueOf(shieldValue));
                doubleDown.setText(String.valueOf(doubleDownValue));
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }

    /**
     * Posts a runnable to the main thread that first runs one second later and reposts itself
     * every second while energyReloadState is 1. onResume calls this before it sets the flag to 1;
     * that works because the first run comes a second later. When onPause or onStop clears the
     * flag, the next tick does not repost, so the loop ends.
     */
    private void setEnergyThread() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(energyReloadState==1){
                    getTimeNow();
                    handler.postDelayed(this,1000);
                }
            }
        },1000);
    }

    /**
     * Refills energy from the time stored in LastEnergyUsed, which is read once. Only whole
     * 30-minute periods count, and the stored time moves forward by exactly those periods, so
     * progress toward the next point is kept.
     */
    private void reloadEnergy(long timeNow) {
        DatabaseReference ref = rootRef.child("Users").child(uid);

        ref.child("LastEnergyUsed").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.exists()){
                    long time = Long.parseLong(snapshot.getValue().toString());

                    // one energy point per 30 minutes since the last use, capped at 12
                    int multiplier = (int) ((timeNow-time)/(1000*1800));
                    // Example: time = T and timeNow = T + 4,000,000 ms give multiplier 2, because
                    // 4,000,000 / 1,800,000 truncates to 2. Energy goes from 5 to 7, and
                    // LastEnergyUsed becomes T + 3,600,000, so the remaining 400,000 ms still
                    // count toward the next point.
                    if(multiplier>0){
                        energyValue=energyValue+multiplier;
                        if(energyValue>12){
                            energyValue=12;
                        }
                        ref.child("Energy").setValue(energyValue);
                        if(energyValue<12){
                            ref.child("LastEnergyUsed").setValue(time+(1800000*multiplier));
                        }else{
                            // At full energy the refill clock is removed; addLastEnergyUsed starts
                            // it again the next time energy is spent.
                            ref.child("LastEnergyUsed").setValue(null);
                        }

                    }

                }

            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }


    /**
     * A persistent listener that keeps energyValue in step with the server, including this
     * activity's own writes; rankedMatch checks this value, and the refill logic builds on it.
     */
    private void setupEnergy() {
        rootRef.child("Users").child(uid).child("Energy").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                energyValue = Integer.parseInt(snapshot.getValue().toString());
                energy.setText(energyValue+"/12");
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });


    }

    /**
     * Initializes the ads library, loads the banner, registers this activity as the listener of
     * the rewarded ad and preloads it. An interstitial is also created, and it reloads each time
     * it closes so one is ready when onResume next shows it.
     */
    private void enableAds() {
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        ad = findViewById(R.id.adViewMenu);
        AdRequest adRequest = new AdRequest.Builder().build();
        ad.loadAd(adRequest);
        ad.setVisibility(View.VISIBLE);
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(MenuActivity.this);
        loadRewardedVideoAd();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Skips the request when an ad is already loaded, so calls from onResume and from the close
     * callback do not stack requests.
     */
    private void loadRewardedVideoAd(){
        if(!rewardedVideoAd.isLoaded()){
            rewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",new AdRequest.Builder().build());
        }
    }

    /**
     * Opens the local SQLite helper and seeds a first row when the table is empty; isTableEmpty
     * sets highScore as a side effect in both cases.
     */
    private void initOfflineHighScore() {

        databaseHelper = new SQLHelper(this);

        if (isTableEmpty()) {
            databaseHelper.insertData();
        }

    }

    /**
     * Returns true and sets highScore to "10000" when there are no rows. Otherwise it returns
     * false and leaves highScore at column 1 of the last row the cursor visits. The cursor is
     * closed on both paths.
     */
    private boolean isTableEmpty() {
        boolean result = true;
        Cursor res = databaseHelper.getAllData();
        if (res.getCount() == 0) {
            highScore = "10000";
            res.close();
            return result;
        }

        while (res.moveToNext()) {
            highScore = res.getString(1);
            result = false;
        }
        res.close();

        return result;
    }

    /**
     * Checked only once, in onCreate; a connection that changes later does not switch the mode for
     * this activity.
     */
    private boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());

    }

    /**
     * The dialog cannot be cancelled or dismissed by touch; it closes only in the offline branch
     * of onCreate or in checkUsername once the profile node is found.
     */
    private void loadProgressDialog() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Loading up resources");
        progressDialog.setMessage("Please wait...");
        progressDialog.show();

    }


    /**
     * Besides binding the views, this sets firebaseAuth, rootRef, uid and profileRef. It reads the
     * current user's uid, so a signed-in user is expected when the activity is created.
     */
    private void initViews() {

        rating = findViewById(R.id.textViewMenuRating);
        play = findViewById(R.id.imageViewMenuPlay);
        leaderboards = findViewById(R.id.imageViewMenuLeaderboards);
        logout = findViewById(R.id.imageViewMenuLogout);
        popup = findViewById(R.id.constraintLayoutMenuPopup);
        usernameSave = findViewById(R.id.buttonMenuUsernameSave);
        username = findViewById(R.id.editTextMenuUsername);
        offline = findViewById(R.id.imageViewMenuPlay2);
        welcome = findViewById(R.id.textViewMenuWelcome);
        mute = findViewById(R.id.imageViewMenuMute);
        popupMatch = findViewById(R.id.constraintLayoutMenuMatchPopup);
        rankedMatch = findViewById(R.id.imageViewMenuRanked);
        instructionButton = findViewById(R.id.imageViewMenuInstructionButton);
        popupInstructions = findViewById(R.id.constraintLayoutMenuInstrutionsPopup);
        challenge = findViewById(R.id.imageViewMenuChallenge);
        popupChallenge = findViewById(R.id.constraintLayoutChallengePopup);
        accept = findViewById(R.id.textViewChallengePopupAccept);
        decline = findViewById(R.id.textViewChallengePopupDecline);
        challengeName = findViewById(R.id.textViewChallengePopupName);
        challengeRating = findViewById(R.id.textViewChallengePopupRating);
        instructionIndicator = findViewById(R.id.imageViewMenuInstructionsIndicator);
        energy = findViewById(R.id.textViewMenuEnergy);
        energyBar = findViewById(R.id.constraintLayoutMenuEnergy);
        outOfEnergy = findViewById(R.id.constraintLayoutMenuOutOfEnergy);
        freeEnergy = findViewById(R.id.textViewMenuPurchaseEnergy);
        freeShield = findViewById(R.id.textViewMenuPurchaseShields);
        freeDoubleDown = findViewById(R.id.textViewMenuPurchaseDouble);
        seasonEnd = findViewById(R.id.textViewMenuSeasonEnd);
        watchAd = findViewById(R.id.textViewMenuWatchAd);
        popupSeasonWinners = findViewById(R.id.constraintLayoutSeasonWinner);
        seasonWinners = findViewById(R.id.textViewSeasonWinners);
        linkCopy = findViewById(R.id.textViewMenuInviteCopy);
        linkText = findViewById(R.id.editTextMenuInviteLink);
        popupInvite = findViewById(R.id.constraintLayoutMenuInvite);
        viewRewards = findViewById(R.id.imageViewMenuViewRewards);
        seasonWinnerText = findViewById(R.id.textViewSeasonWinnerText);
        online = findViewById(R.id.textViewMenuActivePlayers);
        shield = findViewById(R.id.textViewMenuShield);
        shieldBar = findViewById(R.id.constraintLayoutShield);
        doubleDown = findViewById(R.id.textViewMenuDoubleDown);
        doubleDownBar = findViewById(R.id.constraintLayoutDoubleDown);
        energyInfo = findViewById(R.id.constraintLayoutEnergyInfo);
        shieldInfo = findViewById(R.id.constraintLayoutShieldInfo);
        doubleDownInfo = findViewById(R.id.constraintLayoutDoubleDownInfo);
        firebaseAuth = FirebaseAuth.getInstance();
        rootRef = FirebaseDatabase.getInstance().getReference();
        uid = firebaseAuth.getCurrentUser().getUid();
        profileRef = rootRef.child("Users").child(uid);

    }

    /**
     * Online, the first call sets instructionsState to 1, starts readLinkFromDB and returns
     * without an adapter. readLinkFromDB then stores a link-based page2 and calls this again; with
     * the flag at 1, that call falls through and builds the three-page pager. Offline,
     * instructionsState is still 0, so page2 uses the offline rewards image.
     */
    private void setupInstructionsViewPager() {

        viewPagerInstructions = findViewById(R.id.viewPagerInstructions);
        instructionsFragmentList = new ArrayList<Fragment>();

        // Makes sure a page exists before either branch below decides whether to replace it.
        if(page2==null){
            page2 = new InstructionsPage2();
        }

        if(onlineState==1&&instructionsState==0){
            instructionsState=1;
            readLinkFromDB();
            return;
        }

        if(instructionsState==0){
            page2 = new InstructionsPage2(getResources().getDrawable(R.drawable.rewards_offline));
        }



        instructionsFragmentList.add(new InstructionsPage1());
        instructionsFragmentList.add(page2);
        instructionsFragmentList.add(new InstructionsPage3());

        instructionsPagerAdapter = new InstructionsPagerAdapter(getSupportFragmentManager(), instructionsFragmentList);
        viewPagerInstructions.setAdapter(instructionsPagerAdapter);
        viewPagerInstructions.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            // Index 0 and 1 select the first and second indicators; any other index, which is 2
            // for the three pages here, selects the third.
            @Override
            public void onPageSelected(int i) {
                if (i == 0) {
                    instructionIndicator.setImageDrawable(getResources().getDrawable(R.drawable.instructions_firstpage_indicator));
                } else if (i == 1) {
                    instructionIndicator.setImageDrawable(getResources().getDrawable(R.drawable.instructions_secondpage_indicator));
                } else {
                    instructionIndicator.setImageDrawable(getResources().getDrawable(R.drawable.instructions_thirdpage_indicator));

                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    /**
     * Reads the season instruction link once, builds the second page from it and re-enters
     * setupInstructionsViewPager to finish building the pager.
     */
    private void readLinkFromDB() {
        rootRef.child("Season").child("SeasonInstruction").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
               instructionLink = snapshot.getValue().toString();
               page2 = new InstructionsPage2(instructionLink);
               setupInstructionsViewPager();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


    }

    /**
     * Runs only when the profile node exists. A missing Username opens the name popup; otherwise
     * the name is cached for match rooms, the challenge screen and the leaderboard intent. Either
     * way, the welcome text appears and the loading dialog closes.
     */
    private void checkUsername() {

        profileRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    if(!snapshot.child("Username").exists()){
                       popup.setVisibility(View.VISIBLE);
                    }else{
                        usernameText = snapshot.child("Username").getValue().toString();
                    }
                    welcome.setVisibility(View.VISIBLE);
                    progressDialog.dismiss();
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }

    /**
     * A persistent rating listener. The rank label and colour come from RankFunctionality given
     * the rating string, and a missing Rating node signs the user out and returns to login.
     */
    private void loadRatingScore() {

        profileRef.child("Rating").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.exists()){
                    ratingScore = snapshot.getValue().toString();
                    rating.setText(RankFunctionality.getRank(ratingScore)+"\n("+ratingScore+")");
                    rating.setTextColor(RankFunctionality.getColorCode(ratingScore));
                }else{
                    signOut();
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    private void activateListeners() {

        // Only opens the match-type popup; rankedMatch starts the actual search.
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMatch.setVisibility(View.VISIBLE);
                popupMatchState = 1;
            }
        });

        // The empty-energy check applies only online. Example: online with energyValue 0, the
        // out-of-energy popup opens and no search starts. Offline, the click only shows a toast.
        rankedMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onlineState==1&&energyValue==0){
                    outOfEnergy.setVisibility(View.VISIBLE);
                    return;
                }else{
                    if(onlineState==1) {
                        gameMode = "ranked";
                        findMatch();

                    }else{
                        Toast.makeText(MenuActivity.this, "YOU ARE IN OFFLINE MODE", Toast.LENGTH_SHORT).show();
                    }

                }

            }
        });

        challenge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cached name and rating go to the challenge screen; both are still null if
                // their callbacks have not arrived yet.
                Intent intent = new Intent(MenuActivity.this,ChallengeActivity.class);
                intent.putExtra("userName",usernameText);
                intent.putExtra("userRating",ratingScore);
                startActivity(intent);


            }
        });

        instructionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The welcome text is hidden while the instructions are open and restored only
                // online, since it is shown only in online mode.
                if (popupInstructions.getVisibility() == View.GONE) {
                    welcome.setVisibility(View.INVISIBLE);
                    popupInstructions.setVisibility(View.VISIBLE);
                } else {

                    if(onlineState==1){
                        welcome.setVisibility(View.VISIBLE);
                    }

                    popupInstructions.setVisibility(View.GONE);
                }
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseAuth.signOut();
                Intent intent = new Intent(MenuActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        usernameSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validation runs first; the uniqueness check is asynchronous, and the name popup
                // closes only inside its callback.
                usernameText = username.getText().toString();
                if (isUsernameValid()) {
                    isNameUnique();
                }

            }
        });

        leaderboards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(onlineState==1){
                    Intent intent = new Intent(MenuActivity.this, LeaderboardActivity.class);
                    intent.putExtra("username", usernameText);
                    intent.putExtra("rating", ratingScore);
                    startActivity(intent);
                }else{
                    Toast.makeText(MenuActivity.this, "YOU ARE IN OFFLINE MODE", Toast.LENGTH_SHORT).show();
                }

            }
        });

        offline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("MUSIC_STATE","STATE IS "+ States.musicState);
                Intent intent = new Intent(MenuActivity.this, OfflineActivity.class);
                // Passes the high score read from the local table for the offline game.
                intent.putExtra("highScore", highScore);
                startActivity(intent);
            }
        });

        mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles the global music flag between 1 and 0 and swaps the icon to match.
                if(States.musicState==1){
                    States.musicState=0;
                    mute.setImageResource(R.drawable.mute_off);
                }else{
                    States.musicState=1;
                    mute.setImageResource(R.drawable.mute_on);
                }

            }
        });

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting the challenge entry first lets the challenge listener hide the popup
                // when no challenges remain. The player then joins the normal room keyed by the
                // challenge's matchID as Player2, with acceptState marking the game as a
                // challenge.
                popupChallenge.setVisibility(View.GONE);
                rootRef.child("Challenges").child(uid).child(matchID).setValue(null);
                acceptState=1;
                gameMode="normal";
                joinMatchRoom();

            }
        });

        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining removes both the challenge entry and the normal room with the same
                // key, so the challenger's room is gone as well.
                rootRef.child("Challenges").child(uid).child(matchID).setValue(null);
                rootRef.child("Match_Room").child("normal").child(matchID).setValue(null);
                popupChallenge.setVisibility(View.GONE);
            }
        });

        // The energy, shield and double-down bars each toggle their own info panel, and opening
        // one hides the other two, so at most one panel shows at a time.
        energyBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(energyInfo.getVisibility()==View.VISIBLE){
                    energyInfo.setVisibility(View.GONE);
                }else{
                    if(shieldInfo.getVisibility()==View.VISIBLE){
                        shieldInfo.setVisibility(View.GONE);
                    }
                    if(doubleDownInfo.getVisibility()==View.VISIBLE){
                        doubleDownInfo.setVisibility(View.GONE);
                    }

                    energyInfo.setVisibility(View.VISIBLE);
                }
            }
        });

        shieldBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(shieldInfo.getVisibility()==View.VISIBLE){
                    shieldInfo.setVisibility(View.GONE);
                }else{

                    if (energyInfo.getVisibility()==View.VISIBLE){
                        energyInfo.setVisibility(View.GONE);
                    }
                    if(doubleDownInfo.getVisibility()==View.VISIBLE){
                        doubleDownInfo.setVisibility(View.GONE);
                    }
                    shieldInfo.setVisibility(View.VISIBLE);

                }
            }
        });

        doubleDownBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(doubleDownInfo.getVisibility()==View.VISIBLE){
                    doubleDownInfo.setVisibility(View.GONE);
                }else{

                    if (energyInfo.getVisibility()==View.VISIBLE){
                        energyInfo.setVisibility(View.GONE);
                    }
                    if(shieldInfo.getVisibility()==View.VISIBLE){
                        shieldInfo.setVisibility(View.GONE);
                    }

                    doubleDownInfo.setVisibility(View.VISIBLE);
                }
            }
        });

        freeEnergy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The reward arrives through onRewarded, which adds one energy point.
                rewardedVideoAd.show();

            }
        });

        freeShield.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both free power-up labels only open the invite popup, which holds the invite
                // link.
                if(popupInvite.getVisibility()==View.GONE){
                    popupInvite.setVisibility(View.VISIBLE);
                }
            }
        });

        freeDoubleDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupInvite.getVisibility()==View.GONE){
                    popupInvite.setVisibility(View.VISIBLE);
                }
            }
        });

        watchAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rewardedVideoAd.show();
            }
        });

        linkCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API level 11 the older text-only ClipboardManager is used; newer levels
                // put a plain-text ClipData on the primary clip.
                if (Build.VERSION.SDK_INT < 11) {
                    ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(inviteLinkValue);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", inviteLinkValue);
                    clipboard.setPrimaryClip(clip);
                }
                Toast.makeText(MenuActivity.this, "Link copied to clipboard.", Toast.LENGTH_SHORT).show();
            }
        });

        viewRewards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the instructions popup on page index 1, which is the rewards page held in
                // page2.
                popupInstructions.setVisibility(View.VISIBLE);
                viewPagerInstructions.setCurrentItem(1);

            }
        });

    }


    /**
     * Marks this user as present under Online; onPause, onStop and onDestroy remove the entry, and
     * setOnlineCount counts these entries.
     */
    private void setUserOnline() {
        rootRef.child("Online").child(uid).setValue("1");
    }

    /**
     * Starts the refill clock with the server's timestamp only when no clock is running, so
     * spending another point during a refill does not reset the progress already made.
     */
    private void addLastEnergyUsed() {
        DatabaseReference ref = rootRef.child("Users").child(uid).child("LastEnergyUsed");
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(!snapshot.exists()){
                    ref.setValue(ServerValue.TIMESTAMP);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }

    /**
     * Normal mode reads all waiting queries ordered by Timestamp, so the oldest comes first.
     * Ranked mode reads only queries whose Rating lies within 250 of this player's rating: for
     * example, 1200 matches ratings from 950 to 1450 inclusive. If nothing matches and the search
     * is still active, this player creates the query and the room; otherwise the first candidate
     * is checked by isRoomValidNormal.
     */
    private void findMatch() {

        findMatchState = 1;
        // No room of this search is this player's own until createQuery makes one.
        queryState = 1;
        startProgressDialog();
        if (gameMode.equals("normal")) {

            rootRef.child("Match_Query").child(gameMode).orderByChild("Timestamp").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.getChildrenCount() == 0 && findMatchState == 1) {
                        createQuery();
                        createPuzzles();
                        createMatchRoom();
                        // This marks the new query and room as this player's own, so Cancel
                        // deletes them instead of just stopping the search.
                        queryState = 0;

                    } else {
                        //find match
                        for (DataSnapshot itemSnapshot : snapshot.getChildren()) {
                            if (itemSnapshot.exists()) {
                                if (findMatchState == 1) {
                                    matchID = itemSnapshot.getKey();
                                    // Only the first candidate in the query's order is tried; if
                                    // it turns out to be this player's own room, nothing else is
                                    // attempted.
                                    isRoomValidNormal();
                                    break;
                                }

                            }
                        }

                    }

                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });
        } else {
            int rating = Integer.parseInt(ratingScore);
            rootRef.child("Match_Query").child(gameMode).orderByChild("Rating").startAt(rating - 250).endAt(rating + 250).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    if (snapshot.getChildrenCount() == 0 && findMatchState == 1) {
                        createQuery();
                        createPuzzles();
                        createMatchRoom();
                        queryState = 0;

                    } else {

                        for (DataSnapshot itemSnapshot : snapshot.getChildren()) {
                            if (itemSnapshot.exists()) {
                                if (findMatchState == 1) {
                                    matchID = itemSnapshot.getKey();
                                    isRoomValidNormal();
                                    break;
                                }

                            }
                        }

                    }

                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });

        }

    }

    /**
     * Reads the candidate room and proceeds only if Player1 is not this player's name and the
     * search was not cancelled meanwhile. In that case it spends one energy point, starts the
     * refill clock and deletes the query so no one else picks it. It then joins the room as
     * Player2.
     */
    private void isRoomValidNormal() {

        rootRef.child("Match_Room").child(gameMode).child(matchID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String player1 = snapshot.child("Player1").getValue().toString();
                if (!player1.equals(usernameText) && findMatchState == 1) {
                   deductEnergy();
                   addLastEnergyUsed();
                    deleteMatchQuery();
                    queryState = 1;
                    joinMatchRoom();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }

    /**
     * Updates the local value first and then writes it; the setupEnergy listener echoes the same
     * value back.
     */
    private void deductEnergy() {

        energyValue=energyValue-1;
        rootRef.child("Users").child(uid).child("Energy").setValue(energyValue);

    }

    /**
     * Builds three 4x4 puzzles, each stored as a string. Each row's values are written digit by
     * digit and followed by "."; for example, a row of 1, 2, 3 and 4 becomes "1234.". Each guide
     * is its values concatenated with no separator. All six strings are cleared first, so a second
     * room does not append to the previous one.
     */
    private void createPuzzles() {
        int[][] grid = new int[4][4];
        puzzle1=puzzle2=puzzle3=puzzleGuide1=puzzleGuide2=puzzleGuide3="";

        puzzle = new Puzzle();

        grid = puzzle.generatePuzzle();
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                puzzle1 = puzzle1 + String.valueOf(grid[x][y]);
            }
            puzzle1 = puzzle1 + ".";
        }


        int[] guide = puzzle.generatePuzzleGuide();
        for (int x = 0; x < guide.length; x++) {
            puzzleGuide1 = puzzleGuide1 + String.valueOf(guide[x]);
        }

        grid = puzzle.generatePuzzle();
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                puzzle2 = puzzle2 + String.valueOf(grid[x][y]);
            }
            puzzle2 = puzzle2 + ".";
        }


        guide = puzzle.generatePuzzleGuide();
        for (int x = 0; x < guide.length; x++) {
            puzzleGuide2 = puzzleGuide2 + String.valueOf(guide[x]);
        }

        grid = puzzle.generatePuzzle();
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                puzzle3 = puzzle3 + String.valueOf(grid[x][y]);
            }
            puzzle3 = puzzle3 + ".";
        }


        guide = puzzle.generatePuzzleGuide();
        for (int x = 0; x < guide.length; x++) {
            puzzleGuide3 = puzzleGuide3 + String.valueOf(guide[x]);
        }
    }

    /**
     * Shows a non-cancellable search dialog titled by mode. When this player owns a waiting room
     * (queryState 0), its Cancel button removes the Player2 listener and deletes the room and the
     * query. Otherwise, Cancel sets findMatchState to 0 so pending callbacks stop the search.
     */
    private void startProgressDialog() {

        findMatchDialog = new ProgressDialog(this);
        if (gameMode.equals("ranked")) {
            findMatchDialog.setTitle("Finding Ranked Match");
        } else {
            findMatchDialog.setTitle("Finding Normal Match");
        }
        findMatchDialog.setMessage("Please wait...");
        findMatchDialog.setCancelable(false);
        findMatchDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (queryState == 0) {
                    rootRef.child("Match_Room").child(gameMode).child(matchID).removeEventListener(valueEventListener);
                    rootRef.child("Match_Room").child(gameMode).child(matchID).setValue(null);
                    rootRef.child("Match_Query").child(gameMode).child(matchID).setValue(null);

                } else {
                    findMatchState = 0;
                }
                dialog.dismiss();
            }
        });
        findMatchDialog.show();

    }

    private void deleteMatchQuery() {
        rootRef.child("Match_Query").child(gameMode).child(matchID).setValue(null);
    }

    /**
     * gameMode is null here only when a challenge is accepted before any search, so that path
     * defaults to normal mode. Writing Player2 is what the creator's listener in createMatchRoom
     * waits for. The search dialog is dismissed only if a search started it.
     */
    private void joinMatchRoom() {

        if (gameMode == null) {

            gameMode = "normal";
        }
        DatabaseReference dbRef = rootRef.child("Match_Room").child(gameMode).child(matchID);
        dbRef.child("Player2").setValue(usernameText);
        dbRef.child("Player2_Rating").setValue(ratingScore);

        if (findMatchState == 1) {
            findMatchDialog.dismiss();
        }
        Intent intent = new Intent(MenuActivity.this, GameActivity.class);
        intent.putExtra("match_ID", matchID);
        intent.putExtra("player_state", "2");
        intent.putExtra("gameMode", gameMode);
        intent.putExtra("shieldValue",shieldValue);
        intent.putExtra("doubleDownValue",doubleDownValue);
        if(acceptState==1){
            intent.putExtra("challengeState",1);
        }
        popupMatchState = 0;
        popupMatch.setVisibility(View.GONE);
        startActivity(intent);

    }

    /**
     * The pushed key becomes matchID and is shared with the room. Timestamp comes from the server
     * clock, and ranked queries also store Rating as an integer so that findMatch's range query
     * can match them.
     */
    private void createQuery() {

        DatabaseReference dbRef = rootRef.child("Match_Query").child(gameMode).push();
        matchID = dbRef.getKey();
        dbRef.child("Timestamp").setValue(ServerValue.TIMESTAMP);
        if (gameMode.equals("ranked")) {
            dbRef.child("Rating").setValue(Integer.parseInt(ratingScore));
        }

    }

    /**
     * Writes the room as Player1 with the three puzzles and zero progress for both players, and
     * stores the match rating in ranked mode. The listener is kept in valueEventListener so Cancel
     * can remove it.
     */
    private void createMatchRoom() {

        final DatabaseReference dbRef = rootRef.child("Match_Room").child(gameMode).child(matchID);
        dbRef.child("Player1").setValue(usernameText);
        dbRef.child("Player1_Rating").setValue(ratingScore);
        dbRef.child("Puzzle1").setValue(puzzle1);
        dbRef.child("Puzzle1_Guide").setValue(puzzleGuide1);
        dbRef.child("Puzzle2").setValue(puzzle2);
        dbRef.child("Puzzle2_Guide").setValue(puzzleGuide2);
        dbRef.child("Puzzle3").setValue(puzzle3);
        dbRef.child("Puzzle3_Guide").setValue(puzzleGuide3);
        dbRef.child("Player1_Progress").setValue("0");
        dbRef.child("Player2_Progress").setValue("0");

        if (gameMode.equals("ranked")) {
            dbRef.child("Match_rating").setValue(ratingScore);
        }

        valueEventListener = dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // When Player2 appears, the creator spends its energy point, launches as player 1
                // and removes the listener so the launch happens once; earlier snapshots without
                // Player2 are ignored.
                if (snapshot.child("Player2").exists()) {
                    //start intent
                    deductEnergy();
                    addLastEnergyUsed();
                    findMatchDialog.dismiss();
                    Intent intent = new Intent(MenuActivity.this, GameActivity.class);
                    intent.putExtra("match_ID", matchID);
                    intent.putExtra("player_state", "1");
                    intent.putExtra("gameMode", gameMode);
                    intent.putExtra("shieldValue",shieldValue);
                    intent.putExtra("doubleDownValue",doubleDownValue);
                    if(acceptState==1){
                        intent.putExtra("challengeState",1);
                    }
                    popupMatchState = 0;
                    popupMatch.setVisibility(View.GONE);
                    dbRef.removeEventListener(valueEventListener);
                    startActivity(intent);

                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }

    /**
     * A persistent listener on this user's challenges. Each entry with both challenger fields
     * fills the popup and sets matchID, so with several entries the last complete one shown wins;
     * an empty node hides the popup.
     */
    private void checkAvailableChallenges() {
        DatabaseReference dbRef = rootRef.child("Challenges").child(uid);
        challengeEventListener=dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    for (DataSnapshot itemSnapshot : snapshot.getChildren()) {
                        if(itemSnapshot.child("Challenger_name").exists()&&itemSnapshot.child("Challenger_rating").exists()){
                            popupChallenge.setVisibility(View.VISIBLE);
                            challengeName.setText(itemSnapshot.child("Challenger_name").getValue().toString());
                            String rating = itemSnapshot.child("Challenger_rating").getValue().toString();
                            challengeRating.setText(RankFunctionality.getRank(rating)+" ("+rating+")");
                            challengeRating.setTextColor(RankFunctionality.getColorCode(rating));
                            matchID = itemSnapshot.getKey();
                        }
                    }
                } else {
                    popupChallenge.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }

    /**
     * Saves the name on the profile and reserves it as a key under Usernames, which is where
     * isNameUnique looks for taken names.
     */
    private void saveUsername() {

        profileRef.child("Username").setValue(usernameText);
        rootRef.child("Usernames").child(usernameText).setValue("Ommited");

    }

    /**
     * Accepts 4 to 14 characters inclusive. Both checks always run: "abc" fails on length, and
     * "player.one" fails on the character rule. When both fail, the second error message replaces
     * the first.
     */
    private boolean isUsernameValid() {
        nameState = true;
        boolean valid = true;
        if (usernameText.length() < 4 || usernameText.length() > 14) {

            username.setError("Username must be 4-14 characters long.");
            username.requestFocus();
            valid = false;

        }
        // The name is a key on the server, where these characters are not allowed.
        if (!usernameText.matches("[^./#$\\[\\]]*")) {
            username.setError("Username cannot contain . / # $ [ or ].");
            username.requestFocus();
            valid = false;
        }

        return valid;

    }

    /**
     * Looks the name up under Usernames asynchronously. A taken name shows an error on the field;
     * a free name is saved, the instructions popup opens and the name popup closes.
     */
    public boolean isNameUnique() {

        rootRef.child("Usernames").child(usernameText).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    //name exists already
                    nameState = false;
                    username.setError("Username is already taken!");
                    username.requestFocus();

                } else {
                    saveUsername();
                    popupInstructions.setVisibility(View.VISIBLE);
                    popup.setVisibility(View.GONE);
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        return nameState;

    }

    /**
     * Counts the children of Online live, so the label follows players as they enter and leave the
     * menu.
     */
    private void setOnlineCount() {
        rootRef.child("Online").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String count = String.valueOf(snapshot.getChildrenCount());
                online.setText("Active Players: "+count);

            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Starts the login screen, signs out and finishes, so back does not return to the menu.
     */
    private void signOut() {
        Intent intent = new Intent(MenuActivity.this, LoginActivity.class);
        firebaseAuth.signOut();
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        // Restarts the refill loop and resumes or reloads the rewarded ad. It also shows the AFK
        // notice once by clearing States.afkState.
        super.onResume();
        setEnergyThread();
        energyReloadState = 1;

        if (rewardedVideoAd != null){
            if(rewardedVideoAd.isLoaded()){
                rewardedVideoAd.resume(this);
            }else {
                loadRewardedVideoAd();
            }
        }

        if(States.afkState==1){
            Toast.makeText(this,"You have been kicked due to being AFK.", Toast.LENGTH_LONG).show();
            States.afkState=0;
        }

       firebaseAuth = FirebaseAuth.getInstance();

       // Signs out when there is no user or when the user's profile node is missing.
       if(firebaseAuth.getCurrentUser()==null){
           signOut();
       }else{
           rootRef.child("Users").child(firebaseAuth.getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
               @Override
               public void onDataChange(DataSnapshot snapshot) {
                   if(!snapshot.exists()){
                       signOut();
                   }
               }

               @Override
               public void onCancelled(DatabaseError error) {

               }
           });

       }
       // Presence is re-added because onPause removed it; a missing MobileNumber redirects to
       // NumberActivity and finishes this screen.
       setUserOnline();
       checkIfMobileNumberExist();

        // Re-reads the local high score so a score set in the offline game shows up after
        // returning.
        if(onState==1){
            initOfflineHighScore();

        }

        // Shows the interstitial only when States.gameFinished has reached 4 and an ad is ready,
        // then resets that counter.
        if(States.gameFinished==4&&interstitialAd!=null&&interstitialAd.isLoaded()){
          interstitialAd.show();
          States.gameFinished=0;
        }

    }

    /**
     * A one-time check that sends the user to NumberActivity and finishes this screen when the
     * profile has no MobileNumber.
     */
    private void checkIfMobileNumberExist(){

        rootRef.child("Users").child(uid).child("MobileNumber").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(!snapshot.exists()){
                    Intent intent = new Intent(MenuActivity.this,NumberActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }

    /**
     * Stops the refill loop at its next tick, pauses a loaded rewarded ad and removes this user
     * from Online.
     */
    @Override
    protected void onPause() {
        super.onPause();
        energyReloadState = 0;
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.pause(this);
        }
        rootRef.child("Online").child(uid).setValue(null);

    }

    @Override
    protected void onStop() {
        // Clears the loop flag and removes presence again for the case where the activity stops.
        super.onStop();
        energyReloadState = 0;
        rootRef.child("Online").child(uid).setValue(null);
    }

    @Override
    protected void onDestroy() {
        // Releases the rewarded ad and removes presence once more.
        super.onDestroy();
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(this);
        }
        rootRef.child("Online").child(uid).setValue(null);

    }

    /**
     * Closes the topmost open layer in a fixed order: invite, season winners, out of energy, the
     * three info panels, then instructions. It leaves the screen only when none is open and the
     * match popup is closed.
     */
    @Override
    public void onBackPressed() {

        if(popupInvite.getVisibility()==View.VISIBLE){
            popupInvite.setVisibility(View.GONE);
        }else if(popupSeasonWinners.getVisibility()==View.VISIBLE){
            popupSeasonWinners.setVisibility(View.GONE);
        }else if(outOfEnergy.getVisibility()==View.VISIBLE){
            outOfEnergy.setVisibility(View.GONE);
        }else if (energyInfo.getVisibility()==View.VISIBLE){
            energyInfo.setVisibility(View.GONE);
        }else if(shieldInfo.getVisibility()==View.VISIBLE){
            shieldInfo.setVisibility(View.GONE);
        }else if(doubleDownInfo.getVisibility()==View.VISIBLE){
            doubleDownInfo.setVisibility(View.GONE);
        }else if (popupInstructions.getVisibility() == View.VISIBLE) {
            popupInstructions.setVisibility(View.GONE);
            if(onlineState==1){
                welcome.setVisibility(View.VISIBLE);
            }
        } else if (popupMatchState == 0) {

            super.onBackPressed();

        } else {

            popupMatch.setVisibility(View.GONE);
            popupMatchState = 0;

        }

    }

    /**
     * Estimates server time by adding .info/serverTimeOffset to the device clock, so it can be
     * compared with the ServerValue.TIMESTAMP stored in LastEnergyUsed. Example: a device clock of
     * 1,000,000 with an offset of -500 gives 999,500. At full energy it clears the refill clock
     * instead of refilling.
     */
    public void getTimeNow(){

        DatabaseReference offsetRef = FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset");
        offsetRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                long offset = snapshot.getValue(Long.class);
                long estimatedServerTimeMs = System.currentTimeMillis() + offset;
                if(energyValue<12){
                    reloadEnergy(estimatedServerTimeMs);
                }else{
                    rootRef.child("Users").child(uid).child("LastEnergyUsed").setValue(null);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
       // Preloads the next rewarded ad as soon as one closes, so the energy buttons have one
       // ready.
       loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {

        // Called by the ads library when the user earns the reward.
        addEnergyByOne();

    }

    /**
     * Increments the local energy value and writes it to the Energy node; the setupEnergy listener
     * then echoes it back into the label.
     */
    private void addEnergyByOne() {
        DatabaseReference ref = rootRef.child("Users").child(uid).child("Energy");
        energyValue++;
        ref.setValue(energyValue);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

}

/*
 * Turns a score string into a display color and a rank title; both methods parse the score the
 * same way and use the same score bands, so one score gets a matching color and title, and neither
 * method keeps state.
 */
package com.fenveto.android.zor;

import android.graphics.Color;

public class RankFunctionality {

    public static int getColorCode(String userScore){
        // Non-numeric text or null makes Integer.parseInt throw NumberFormatException, which is
        // not caught here.
        int score = Integer.parseInt(userScore);
        // Bands are closed ranges with 24 scores between them; a score in a gap, such as 110, or a
        // negative score matches no band and reaches the final else, giving red.
        if (score >= 0 && score <= 100){
            //white
            return Color.parseColor("#c4c5c0");
        } else if (score >= 125 && score <= 300){
            //green
            return Color.parseColor("#2e6c27");
        } else if (score >= 325 && score <= 500){
            //cyan
            return Color.parseColor("#4a9d96");
        } else if (score >= 525 && score <= 700){
            //blue
            return Color.parseColor("#392fbd");
        } else if (score >= 725 && score <= 900){
            //purple
            return Color.parseColor("#b55fcc");
        } else if (score >= 925 && score <= 1200){
            //yellow
            return Color.parseColor("#edb65c");
        } else if (score >= 1225 && score <= 1500){
            //yellow
            return Color.parseColor("#edb65c");
        } else if (score >= 1525 && score <= 1800) {
            //red
            return Color.parseColor("#c5181e");
        } else if (score >= 1825 && score <= 2100) {
            //red
            return Color.parseColor("#c5181e");
        } else {
            //red
            return Color.parseColor("#c5181e");
        }
    }

    public static String getRank(String userScore){
        // Same parsing and band limits as getColorCode, so 110 here gives "Legendary Grandmaster",
        // matching the red color there.
        int score = Integer.parseInt(userScore);
        if (score >= 0 && score <= 100){
            return "Newbie";
        } else if (score >= 125 && score <= 300){
            return "Pupil";
        } else if (score >= 325 && score <= 500){
            return "Specialist";
        } else if (score >= 525 && score <= 700){
            return "Expert";
        } else if (score >= 725 && score <= 900){
            return "Canditate Master";
        } else if (score >= 925 && score <= 1200){
            return "Master";
        } else if (score >= 1225 && score <= 1500){
            return "International Master";
        } else if (score >= 1525 && score <= 1800) {
            return "Grandmaster";
        } else if (score >= 1825 && score <= 2100) {
            return "International Grandmaster";
        } else {
            // Reached by any score above 2100, such as 2500, as well as by gap and negative
            // scores.
            return "Legendary Grandmaster";
        }
    }
}

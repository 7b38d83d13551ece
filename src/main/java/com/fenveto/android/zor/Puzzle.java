package com.fenveto.android.zor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds random boards and guides from one color pool: 0 red, 1 green, 2 yellow.
 */
public class Puzzle {

    //generate a 4x4 board with 5 red tiles, 5 green tiles, and 6 yellow tiles
    public int[][] generatePuzzle(){
        int[][] puzzleDesign = new int[4][4];
        //Initializing the array with some values (0 = red, 1 = green, 2 = yellow)
        Integer[] value = {0,0,0,0,0,1,1,1,1,1,2,2,2,2,2,2};
        //Converting the array to a list
        List<Integer> list = Arrays.asList(value);
        //Using the shuffle method
        Collections.shuffle(list);
        //Copying the shuffled elements back into the array
        list.toArray(value);
        //index into the shuffled values
        int count = 0;
        // asList is backed by value, so the shuffle has already reordered value. Filled row by
        // row: value[4] goes to row 1, column 0.
        for (int x = 0; x < 4; x++) {
            for (int i = 0; i < 4; i++) {
                puzzleDesign[x][i] = value[count];
                count+=1;
            }
        }
        return puzzleDesign;
    }

    public int[] generatePuzzleGuide(){
        int[] guideDesign = new int[19];
        //Initializing the array with some values (0 = red, 1 = green, 2 = yellow)
        Integer[] value = {0,0,0,0,0,1,1,1,1,1,2,2,2,2,2,2};
        //Converting the array to a list
        List<Integer> list = Arrays.asList(value);
        //Using the shuffle method
        Collections.shuffle(list);
        //Copying the shuffled elements back into the array
        list.toArray(value);
        // Shuffled separately from the board but with the same counts, so each color appears as
        // often in the guide as on the board.
        for (int i = 0; i < 16; i++){
            guideDesign[i] = value[i];
        }
        //trailing blank entries (6) so the guide can look ahead past the last tile
        guideDesign[16] = 6;
        guideDesign[17] = 6;
        guideDesign[18] = 6;
        return guideDesign;
    }

    public void Puzzle() {}
}

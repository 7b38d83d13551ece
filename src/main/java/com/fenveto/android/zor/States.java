/*
 * Static int flags shared process-wide; musicState starts at 1 and the others start at 0.
 */
package com.fenveto.android.zor;

public class States {

    public static int afkState = 0;
    public static int gameFinished = 0;

    public static int musicState = 1;
}

/*
 * A static instructions page: the fragment only inflates its layout and returns it, with no state
 * or behavior of its own.
 */
package com.fenveto.android.zor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class InstructionsPage3 extends Fragment {

    //========================================================================================================
    //  Overrides
    //========================================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated unattached because the fragment container adds the view itself.
        View view = inflater.inflate(R.layout.fragment_instructions_page3, container, false);
        return view;
    }
}

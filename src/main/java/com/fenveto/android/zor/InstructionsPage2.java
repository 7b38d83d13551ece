/*
 * An instructions page that shows one image, either a Drawable given to its constructor or a
 * picture loaded from a link with Glide. The link is stored in the fragment arguments, and
 * initView reads it back each time the view is created. When both are present, the drawable is set
 * first and the Glide request then targets the same ImageView.
 */
package com.fenveto.android.zor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

public class InstructionsPage2 extends Fragment {
    public View view;
    private ImageView image;
    private Context context;
    /**
     * Kept only in this field, not in the arguments.
     */
    private Drawable img;
    private String link = null;

    /**
     * Empty constructor the framework uses when it recreates the fragment; the link then comes
     * from the arguments.
     */
    public InstructionsPage2(){

    }
    public InstructionsPage2(Drawable img) {
        this.img = img;
    }

    public InstructionsPage2(String link) {
        this.link = link;
        //  Kept in the arguments, which a page made again by the system (empty constructor) gets back.
        Bundle arguments = new Bundle();
        arguments.putString("link", link);
        setArguments(arguments);
        Log.d("INSTRUCTION_CHECK", "LINK IN CONSTRUCTOR IS " + link);
    }


    //========================================================================================================
    //  Overrides
    //========================================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_instructions_page2, container, false);
        initView();
        return view;
    }

    private void initView() {
        image = view.findViewById(R.id.imageViewInstructionsPage2);
        // Arguments take priority over the field, so a recreated page still gets its link.
        if(getArguments() != null)
            link = getArguments().getString("link");

        if(img != null)
            image.setImageDrawable(img);

        Log.d("INSTRUCTION_CHECK", "LINK IN PAGE 2 IS " + link);
        if(link != null) {
            // Loads asynchronously into the ImageView; with a null link nothing is loaded and the
            // drawable, if any, stays.
            Glide.with(getContext()).load(link).into(image);
        }
    }
}

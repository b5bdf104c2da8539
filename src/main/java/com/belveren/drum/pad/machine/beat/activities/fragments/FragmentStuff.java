/*
 * Displays a single label whose text comes from the "FragmentStuff.name" argument, defaulting to
 * STUFF, and keeps that text across state saves. onCreateView reads getArguments without a null
 * check, so the fragment must be created through newInstance.
 */
package com.belveren.drum.pad.machine.beat.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.belveren.drum.pad.machine.beat.R;

public class FragmentStuff extends Fragment {

    @BindView(R.id.stuff_label)
    TextView mLabel;

    public static FragmentStuff newInstance(String string) {
        Bundle args = new Bundle();
        args.putString("FragmentStuff.name", string);
        FragmentStuff result = new FragmentStuff();
        result.setArguments(args);
        return result;
    }

    public FragmentStuff() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_stuff, container, false);
        // The label is looked up directly with findViewById.
        mLabel = (TextView) root.findViewById(R.id.stuff_label);
        mLabel.setText(getArguments().getString("FragmentStuff.name", "STUFF"));
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved text is put back by onViewStateRestored and overrides the argument text; a
        // missing key restores as empty text.
        outState.putString("FragmentStuff.name", mLabel.getText().toString());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            mLabel.setText(savedInstanceState.getString("FragmentStuff.name", ""));
        }
    }
}

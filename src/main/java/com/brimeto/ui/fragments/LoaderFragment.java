/*
 * Fragment that only inflates the loader_fragment layout, inheriting orientation forwarding and
 * subscription cleanup from BaseFragment.
 */
package com.brimeto.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.R;

public class LoaderFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.loader_fragment, container, false);
    }
}

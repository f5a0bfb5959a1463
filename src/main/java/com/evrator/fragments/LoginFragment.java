/*
 * Inflates the empty layout and nothing more; CursosPagerFragment's chooser page extends it.
 */
package com.evrator.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.medgrupo.medreader.R;

public class LoginFragment extends BaseFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.empty_fragment, container, false);
    }
}

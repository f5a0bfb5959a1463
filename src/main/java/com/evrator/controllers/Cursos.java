/*
 * Builds the course-selection view from the fragment_cursos layout and connects its seven image
 * buttons to a CursosPagerFragment, so tapping one makes that pager jump to the matching page. One
 * shared listener serves every button and picks the page from the clicked view's id. Clicks do
 * nothing until a pager has been set through setCursosPagerFragment and setEnabled(true) has been
 * called, since the listener checks both at click time.
 */
package com.evrator.controllers;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import br.com.medgrupo.medreader.R;

import com.evrator.activities.MainActivity;
import com.evrator.fragments.CursosPagerFragment;

public class Cursos {
    private CursosPagerFragment cursosPagerFragment;
    private View view;
    private boolean enabled;

    public void setCursosPagerFragment(CursosPagerFragment cursosPagerFragment) {
        this.cursosPagerFragment = cursosPagerFragment;
    }

    public CursosPagerFragment getCursosPagerFragment() {
        return cursosPagerFragment;
    }

    /**
     * Inflates with no parent, so whoever uses this must attach the view returned by getView; the
     * application context is used for inflation rather than the activity.
     */
    public Cursos(final MainActivity act) {
        view = LayoutInflater.from(act.getApplicationContext()).inflate(R.layout.fragment_cursos, null);

        View.OnClickListener listner = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are read when the click happens, not when the listener is built, so
                // a pager set or an enable toggled later takes effect at once.
                if (cursosPagerFragment != null && enabled) {
                    CursosPagerFragment.FRAGMENTS frag;

                    if (view.getId() == R.id.cursos_bt_medcurso) {
                        frag = CursosPagerFragment.FRAGMENTS.MEDCURSO;
                    } else if (view.getId() == R.id.cursos_bt_intensivao) {
                        frag = CursosPagerFragment.FRAGMENTS.INTENSIVAO;
                    } else if (view.getId() == R.id.cursos_bt_med) {
                        frag = CursosPagerFragment.FRAGMENTS.MED;
                    } else if (view.getId() == R.id.cursos_bt_cpmed) {
                        frag = CursosPagerFragment.FRAGMENTS.CP_MED;
                    } else if (view.getId() == R.id.cursos_bt_medeletro) {
                        frag = CursosPagerFragment.FRAGMENTS.MEDELETRO;
                    } else if (view.getId() == R.id.cursos_bt_rac) {
                        frag = CursosPagerFragment.FRAGMENTS.RAC;
                    } else if (view.getId() == R.id.cursos_bt_adaptamed) {
                        // An id not matched by any branch falls back to the same page as
                        // cursos_bt_adaptamed.
                        frag = CursosPagerFragment.FRAGMENTS.ADAPTAMED;
                    } else
                        frag = CursosPagerFragment.FRAGMENTS.ADAPTAMED;

                    cursosPagerFragment.goToPage(frag);
                }
            }
        };
        ImageButton button;

        // Each of these ids must exist in fragment_cursos, since the result of findViewById is
        // used without a null check.
        button = (ImageButton) view.findViewById(R.id.cursos_bt_cpmed);
        button.setOnClickListener(listner);

        button = (ImageButton) view.findViewById(R.id.cursos_bt_intensivao);
        button.setOnClickListener(listner);

        button = (ImageButton) view.findViewById(R.id.cursos_bt_med);
        button.setOnClickListener(listner);

        button = (ImageButton) view.findViewById(R.id.cursos_bt_medcurso);
        button.setOnClickListener(listner);

        button = (ImageButton) view.findViewById(R.id.cursos_bt_medeletro);
        button.setOnClickListener(listner);

        button = (ImageButton) view.findViewById(R.id.cursos_bt_rac);
        button.setOnClickListener(listner);

        button = (ImageButton) view.findViewById(R.id.cursos_bt_adaptamed);
        button.setOnClickListener(listner);
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        // Replacing the view leaves the click listeners on the buttons of the layout inflated in
        // the constructor.
        this.view = view;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

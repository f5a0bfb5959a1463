/*
 * Enumerates seven courses, each pairing a server course id with a logo drawable. getImage looks
 * up a logo from a raw id string.
 */
package com.evrator.data;

import br.com.medgrupo.medreader.R;

/**
 * Course ids with their logo images.
 */

public enum CURSOS {
    MEDCURSO("16", R.drawable.logo_medcurso2x),
    MED("17", R.drawable.logo_med2x),
    MEDELETRO("56", R.drawable.logo_medeletronew2x),
    INTENSIVAO("14", R.drawable.logo_intensivao2x),
    RAC("62", R.drawable.logo_rac2x),
    CP_MED("53", R.drawable.logo_cpmed2x),
    ADAPTAMED("73", R.drawable.logo_adaptamed2x);

    public String id;
    public int imageId;

    private CURSOS(String id, int imageId) {
        this.id = id;
        this.imageId = imageId;

    }

    /**
     * Matches the id against the Curso constants, which hold the same ids as the enum entries; for
     * example, "56" gives logo_medeletronew2x. An unknown id returns -1, and a null id throws
     * NullPointerException because a switch on a String dereferences it.
     */
    public static int getImage(String id) {
        int imageId = -1;
        switch (id) {
            case Curso.MEDCURSO:
                imageId = R.drawable.logo_medcurso2x;
                break;
            case Curso.MED:
                imageId = R.drawable.logo_med2x;
                break;
            case Curso.INTENSIVAO:
                imageId = R.drawable.logo_intensivao2x;
                break;
            case Curso.RAC:
                imageId = R.drawable.logo_rac2x;
                break;
            case Curso.MEDELETRO:
                imageId = R.drawable.logo_medeletronew2x;
                break;
            case Curso.CP_MED:
                imageId = R.drawable.logo_cpmed2x;
                break;
            case Curso.ADAPTAMED:
                imageId = R.drawable.logo_adaptamed2x;
                break;
        }

        return imageId;
    }
}

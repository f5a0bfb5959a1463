package com.evrator.constants;

import android.content.Context;

import com.evrator.utils.MyPreferences;

import java.util.Arrays;
import java.util.List;

/**
 * Reader permission codes. Each code is matched as a whole token against the stored list, so every
 * value must stay a distinct string.
 */
public class Permissions {

    //    Permissão para fazer marcação com cor
    public final static String MedGrupoPermissionReaderTypeHightlight = "1";
    //    Permissão para fazer marcação  tachado
    public final static String MedGrupoPermissionReaderTypeStrikeout = "2";
    //    Permissão para fazer marcação  sublinhado
    public final static String MedGrupoPermissionReaderTypeUnderline = "3";
    //    Permissãp para fazer anotação em texto
    public final static String MedGrupoPermissionReaderTypeNote = "4";
    //     Permissão para executar o módulo de anotação em áudio
    public final static String MedGrupoPermissionReaderTypeAudio = "5";
    //    Permissão para fazer uma dúvida
    public final static String MedGrupoPermissionReaderTypeDoubt = "6";
    //    Permissão para marcar uma página favorita
    public final static String MedGrupoPermissionReaderTypeBookmark = "7";
    //    Mostrar Busca
    public final static String MedGrupoPermissionReaderTypeSearch = "8";
    //    Mostrar miniaturas
    public final static String MedGrupoPermissionReaderTypeThumbnails = "9";
    //    Mostrar listagem de anotações
    public final static String MedGrupoPermissionReaderTypeAnnotationList = "10";
    //    Mostrar listagem de paginas favoritas
    public final static String MedGrupoPermissionReaderTypeBookmarkList = "11";
    //    Mostrar respostas de dúvidas
    public final static String MedGrupoPermissionReaderTypeShowAnswer = "12";
    public final static String MedGrupoPermissionReaderTypeShowVideo = "13";
    //    Mostrar perguntas frequentes
    public final static String MedGrupoPermissionReaderTypeShowFAQ = "14";
    public final static String MedGrupoPermissionReaderTypeShowNote = "15";
    //    Mostrar anotações em áudio
    public final static String MedGrupoPermissionReaderTypeShowAudio = "16";
    //    Mostrar dúvidas
    public final static String MedGrupoPermissionReaderTypeShowDoubt = "17";
    //    Mostrar Remover anotação
    public final static String MedGrupoPermissionReaderTypeRemoveAnnotation = "18";
    //    Mostrar Mudar cor da anotação
    public final static String MedGrupoPermissionReaderTypeChangeColor = "19";
    /**
     * The crowd codes 20 to 23 are declared out of numeric order; only the string value matters
     * when checking a permission.
     */
    public final static String MedGrupoPermissionReaderTypeShowCrowd = "21";
    public final static String MedGrupoPermissionReaderTypeMyCrowdList = "22";
    public final static String MedGrupoPermissionReaderTypeCrowd = "20";
    public final static String MedGrupoPermissionReaderTypeMedCrowdList = "23";


    /**
     * Verifica se a permissão está na lista de permissões do leitor salva nas preferências
     */
    public static boolean hasReaderPermission(Context context,
                                              String permissionReader) {
        String permissions = MyPreferences.getPermissionReader(context, "");
        // The stored list is dash-separated, e.g. "1-4-13" gives ["1", "4", "13"], so "1" does not
        // match inside "13".
        List<String> list = Arrays.asList(permissions.toLowerCase().split("-"));
        // Exact element comparison: the argument must be one whole token, with no surrounding
        // spaces or dashes.
        return list.contains(permissionReader);
    }
}

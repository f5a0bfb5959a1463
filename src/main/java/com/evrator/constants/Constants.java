/*
 * Holds shared string constants: the keys for values passed between screens, such as a CPF or a
 * product, area or course id, plus a visitor marker.
 */
package com.evrator.constants;

public class Constants {

    public static final String EXTRA_DISABLE_CLICK = "disable_click";
    public static final String EXTRA_CPF = "CPF";
    public static final String EXTRA_GRANDE_AREA_ID = "grandeAreaId_id";
    public static final String EXTRA_PRODUTO_ID = "produtoid";
    public static final String EXTRA_CURSO_ID = "curso_id";
    public static final String EXTRA_NOME_PRODUTO = "nome_produto";
    public static final String EXTRA_IS_AUTOMATIC = "automatic";

    public static final String VISITANTE = "VISITANTE";
}

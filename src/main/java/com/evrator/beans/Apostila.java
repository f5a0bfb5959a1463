/*
 * Holds one Apostila record, with Gson mapping each field to a capitalized JSON key through the
 * FIELD_ constants. It also converts records from the com.evrator.data.Apostila type into this
 * form. parse walks the source list, turns its string ids and year into numbers, copies the text
 * fields, and yields one bean per input in the same order. Hashing rests on ID alone.
 */
package com.evrator.beans;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Apostila implements Serializable {
    /**
     * These constants are the JSON key names Gson reads and writes for the matching fields below,
     * so changing one changes the wire format.
     */
    private static final String FIELD_ANO = "Ano";
    private static final String FIELD_CAPA = "Capa";
    private static final String FIELD_ID = "ID";
    private static final String FIELD_ID_GRANDE_AREA = "IdGrandeArea";
    private static final String FIELD_ID_PRODUTO = "IdProduto";
    private static final String FIELD_ID_SUB_ESPECIALIDADE = "IdSubEspecialidade";
    private static final String FIELD_PRODUTOS_ADICIONAIS = "ProdutosAdicionais";
    private static final String FIELD_TITULO = "Titulo";

    @SerializedName(FIELD_ANO)
    private int Ano;
    @SerializedName(FIELD_CAPA)
    private String Capa;
    @SerializedName(FIELD_ID)
    private long ID;
    @SerializedName(FIELD_ID_GRANDE_AREA)
    private int IdGrandeArea;
    @SerializedName(FIELD_ID_PRODUTO)
    private int IdProduto;
    @SerializedName(FIELD_ID_SUB_ESPECIALIDADE)
    private int IdSubEspecialidade;
    @SerializedName(FIELD_PRODUTOS_ADICIONAIS)
    private String ProdutosAdicionais;
    @SerializedName(FIELD_TITULO)
    private String Titulo;

    public int getAno() {
        return Ano;
    }

    public void setAno(int Ano) {
        this.Ano = Ano;
    }

    public String getCapa() {
        return Capa;
    }

    public void setCapa(String Capa) {
        this.Capa = Capa;
    }

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public int getIdGrandeArea() {
        return IdGrandeArea;
    }

    public void setIdGrandeArea(int IdGrandeArea) {
        this.IdGrandeArea = IdGrandeArea;
    }

    public int getIdProduto() {
        return IdProduto;
    }

    public void setIdProduto(int IdProduto) {
        this.IdProduto = IdProduto;
    }

    public int getIdSubEspecialidade() {
        return IdSubEspecialidade;
    }

    public void setIdSubEspecialidade(int IdSubEspecialidade) {
        this.IdSubEspecialidade = IdSubEspecialidade;
    }

    public String getProdutosAdicionais() {
        return ProdutosAdicionais;
    }

    public void setProdutosAdicionais(String ProdutosAdicionais) {
        this.ProdutosAdicionais = ProdutosAdicionais;
    }

    public String getTitulo() {
        return Titulo;
    }

    public void setTitulo(String Titulo) {
        this.Titulo = Titulo;
    }

    /**
     * The hash depends only on ID, so records with the same ID hash alike; equals is not
     * overridden here, so comparison keeps Object identity.
     */
    @Override
    public int hashCode() {
        return Long.valueOf(ID).hashCode();
    }

    @Override
    public String toString() {
        // Builds a one-line debug string of all fields; a null Capa, Titulo or ProdutosAdicionais
        // shows as "null" through string concatenation.
        String str = "idGrandeArea = "+IdGrandeArea +", idSubEspecialidade = "+IdSubEspecialidade +", iD = "+ID ;
         str += ", capa = " +Capa +", idProduto = "+IdProduto +", ano = "+Ano ;
         str += ", titulo = "+Titulo +", produtosAdicionai = "+ProdutosAdicionais ;
         return str;
    }

    /**
     * Makes one new bean per source record, in input order; an empty list gives an empty list and
     * a null list throws NullPointerException in the loop. Numeric fields are parsed from strings,
     * so a null or non-numeric id, year or area value throws NumberFormatException and no partial
     * list is returned. Example: getId "42" and getAno "2019" become ID 42L and Ano 2019.
     */
    public static ArrayList<Apostila> parse(ArrayList<com.evrator.data.Apostila> aps) {
        ArrayList<Apostila> response = new ArrayList<Apostila>();

        for (com.evrator.data.Apostila ap : aps) {
            Apostila apostila = new Apostila();
            // Only the id is parsed as long. The other ids are parsed as int, so a value such as
            // "3000000000" fits here but would throw in the int fields.
            apostila.setID(Long.parseLong(ap.getId()));
            apostila.setAno(Integer.parseInt(ap.getAno()));
            apostila.setCapa(ap.getCapa());
            apostila.setIdGrandeArea(Integer.parseInt(ap.getIdGrandeArea()));
            apostila.setIdProduto(Integer.parseInt(ap.getIdProduto()));
            apostila.setIdSubEspecialidade(Integer.parseInt(ap.getIdSubespecialidade()));
            apostila.setTitulo(ap.getTitulo());
            apostila.setProdutosAdicionais(ap.produtosAdicionais());

            response.add(apostila);
        }

        return response;
    }
}

/*
 * Represents one course with its top-level areas (Especialidade trees) and an optional flat list
 * of theme items attached directly to the course. parseCurso builds it from the
 * com.evrator.data.Curso form. sizeAll and getAllItems then walk the areas plus the direct items
 * to count or gather items. Equality and hashing both use ID only.
 */
package com.evrator.beans;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Curso implements Serializable {
    private static final String FIELD_GRANDE_AREAS = "GrandeAreas";
    private static final String FIELD_ID = "ID";
    private static final String FIELD_NOME = "Nome";

    @SerializedName(FIELD_ID)
    private long ID;
    @SerializedName(FIELD_NOME)
    private String Nome;
    @SerializedName(FIELD_GRANDE_AREAS)
    private ArrayList<Especialidade> GrandeAreas;

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public String getNome() {
        // Removes every occurrence of "Apostila" at each call and keeps the surrounding spaces, so
        // "Apostila Clinica" becomes " Clinica"; the stored name is unchanged, and a null name
        // throws NullPointerException.
        return Nome.replace("Apostila", "");
    }

    public void setNome(String Nome) {
        this.Nome = Nome;
    }

    public ArrayList<Especialidade> getGrandeAreas() {
        return GrandeAreas;
    }

    public void setGrandeAreas(ArrayList<Especialidade> GrandeAreas) {
        this.GrandeAreas = GrandeAreas;
    }

    /**
     * Adds each area's recursive Especialidade.sizeAll, then the course's own items; a null area
     * list or null items counts as zero.
     */
    public int sizeAll() {
        Especialidade area;
        int c = 0;
        if (GrandeAreas != null) {
            for (int j = 0; j < GrandeAreas.size(); j++) {
                area = GrandeAreas.get(j);
                c += area.sizeAll();
            }
        }
        if (items != null) {
            c += items.size();
        }
        return c;
    }

    /**
     * Gathers through Especialidade.getAll, which stops at each area's direct children, so with
     * deeper nesting this list can be shorter than sizeAll reports. Area items come first, then
     * the course's own items.
     */
    public ArrayList<ThemeListItem> getAllItems() {
        Especialidade area;
        ArrayList<ThemeListItem> all = new ArrayList<ThemeListItem>();
        if (GrandeAreas != null) {
            for (int j = 0; j < GrandeAreas.size(); j++) {
                area = GrandeAreas.get(j);
                all.addAll(area.getAll());
            }
        }
        if (this.items != null) {
            all.addAll(this.items);
        }
        return all;
    }


    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof Curso) {
            Curso s = (Curso) o;
            return s.getID() == this.ID;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(ID).hashCode();
    }

    @Override
    public String toString() {
        return "iD = "+ID +", nome = "+Nome +", grandeAreas = "+GrandeAreas ;
    }

    /**
     * The id string is parsed as long, so a null or non-numeric id throws NumberFormatException;
     * GrandeAreas stays null when the source has none.
     */
    public static Curso parseCurso(com.evrator.data.Curso curso) {
        Curso c = new Curso();
        c.setID(Long.parseLong(curso.getId()));
        c.setNome(curso.getNome());

        if(curso.getGrandesAreas() != null){
            c.setGrandeAreas(Especialidade.parseData(curso.getGrandesAreas()));
        }

        return c;

    }


    /**
     * Holds items attached directly to the course; this list is null until setItems is called,
     * which sizeAll and getAllItems both check for.
     */
    private ArrayList<ThemeListItem> items;

    public ArrayList<ThemeListItem> getItems() {
        return this.items;
    }

    public void setItems(ArrayList<ThemeListItem> items) {
        this.items = items;
    }
}

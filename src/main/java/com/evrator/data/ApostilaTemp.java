/*
 * Carries the read-permission and lock flags for one handout id, parsed from the entries of a
 * "Permissao" JSON array. getApostilasTemp builds one instance per entry through the JSONObject
 * constructor.
 */
package com.evrator.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApostilaTemp {

    private String idApostila;
    private boolean bloqueada;
    private boolean permitidoLer;

    /**
     * A missing "Permissao" key or a non-object entry returns null instead of a list. Callers must
     * therefore tell null (a parse failure) apart from an empty list (no entries).
     */
    public static ArrayList<ApostilaTemp> getApostilasTemp(JSONObject obj) {
        ArrayList<ApostilaTemp> ret = new ArrayList<>();
        try {
            JSONArray array = obj.getJSONArray("Permissao");
            for (int i = 0; i < array.length(); i++) {
                ret.add(new ApostilaTemp(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * Absent keys leave idApostila null and both flags false. A wrongly typed value stops parsing
     * at that key.
     */
    public ApostilaTemp(JSONObject obj) {
        try {
            if (obj.has("IdApostila")) {
                setIdApostila(obj.getString("IdApostila"));
            }
            if (obj.has("PermitidoLer")) {
                setPermitidoLer(obj.getBoolean("PermitidoLer"));
            }
            if (obj.has("Bloqueada")) {
                setBloqueada(obj.getBoolean("Bloqueada"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getIdApostila() {
        return idApostila;
    }

    public void setIdApostila(String idApostila) {
        this.idApostila = idApostila;
    }

    public boolean isPermitidoLer() {
        return permitidoLer;
    }

    public void setPermitidoLer(boolean permitidoLer) {
        this.permitidoLer = permitidoLer;
    }

    public boolean isBloqueada() {
        return bloqueada;
    }

    public void setBloqueada(boolean bloqueada) {
        this.bloqueada = bloqueada;
    }
}

/*
 * Reads a payment-status reply from a JSON object, copying the order id, code, access flag and
 * message only when each key is present. Absent keys leave the Java defaults, 0 or null. The two
 * CODE_ constants name code values to compare against getCode.
 */
package com.evrator.beans;

import org.json.JSONException;
import org.json.JSONObject;

public class Inadimplencia {

    public static final int CODE_SEM_ACESSO = 2001;
    public static final int CODE_INADIMPLENTE = 2000;
    public Inadimplencia(JSONObject jsonObject) {
        // getLong and getInt throw JSONException when a present key holds a non-numeric value. The
        // catch only prints it, so fields set before the failure are kept; a bad "Code" leaves
        // IdOrdemDeVenda filled and the later fields at their defaults.
        try {
            if (jsonObject.has("IdOrdemDeVenda")) {
                this.IdOrdemDeVenda = jsonObject.getLong("IdOrdemDeVenda");
            }
            if (jsonObject.has("Code")) {
                this.code = jsonObject.getInt("Code");
            }
            if (jsonObject.has("PermiteAcesso")) {
                this.PermiteAcesso = jsonObject.getInt("PermiteAcesso");
            }
            if (jsonObject.has("Mensagem")) {
                this.Mensagem = jsonObject.getString("Mensagem");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private long IdOrdemDeVenda;
    private int code;
    private int PermiteAcesso;
    private String Mensagem;
    
    public long getIdOrdemDeVenda() {
        return IdOrdemDeVenda;
    }

    public void setIdOrdemDeVenda(long IdOrdemDeVenda) {
        this.IdOrdemDeVenda = IdOrdemDeVenda;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getPermiteAcesso() {
        return PermiteAcesso;
    }

    public void setPermiteAcesso(int PermiteAcesso) {
        this.PermiteAcesso = PermiteAcesso;
    }

    public String getMensagem() {
        return Mensagem;
    }

    public void setMensagem(String Mensagem) {
        this.Mensagem = Mensagem;
    }

}

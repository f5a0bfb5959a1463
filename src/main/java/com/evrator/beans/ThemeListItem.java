/*
 * Holds one theme-list entry read from a JSON object: product id, Themes children, slide strings,
 * teacher and book details, and several ids read as doubles. The JSON constructor fills everything
 * except grandeAreaId and subEspecialidadeId, which change only through setters. getAllthemes
 * joins the child theme names. Equality and hashing both use the integer part of temaId, so hash
 * sets and indexOf match items by that id.
 */
package com.evrator.beans;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeListItem implements Serializable {

    private static final long serialVersionUID = -9215776832426678667L;
    
    /**
     * grandeAreaId and subEspecialidadeId are not read from JSON here, so they stay 0 until their
     * setters are called.
     */
    private int produtoID, grandeAreaId, subEspecialidadeId;
    private ArrayList<Themes> temas;
    private String dataApostila, foto, nomeProfessor, produto, bookID, nome, rotulo;
    /**
     * These come from optDouble, which gives NaN for missing or non-numeric keys; casting NaN to
     * int yields 0, so equals and hashCode treat a missing "ID" as id 0.
     */
    private double aulaId, professorID, avaliacaoID, temaId;
    private ArrayList<String> slides;

    public ThemeListItem() {
    }
    
    public ThemeListItem(JSONObject object) {
    	// optInt gives 0 when "ProdutoID" is missing or not a number.
    	this.produtoID = object.optInt("ProdutoID");
    	
    	temas = new ArrayList<Themes>();
    	// "Temas" may be an array of objects or a single object, and both end up in temas;
    	// non-object array entries are skipped.
    	JSONArray tArray = object.optJSONArray("Temas");
    	
    	if (tArray != null) {
			for (int i = 0; i < tArray.length(); i++) {
				JSONObject o = tArray.optJSONObject(i);
				
				if (o != null) {
					temas.add(new Themes(o));
				}
			}
			
		} else {
			JSONObject o = object.optJSONObject("Temas");
			
			if (o != null) {
				temas.add(new Themes(o));
			}
			
		}
    	
    	slides = new ArrayList<String>();
    	
    	// Slides are read only from an array, so a single string under "Slides" is ignored.
    	// optString returns a non-null string, so each array position adds one entry.
    	tArray = object.optJSONArray("Slides");
    	
    	if (tArray != null) {
			for (int i = 0; i < tArray.length(); i++) {
				String o = tArray.optString(i);
				
				if (o != null) {
					slides.add(o);
				}
			}
			
		}
    	
    	avaliacaoID = object.optDouble("AvaliacaoID");
    	dataApostila = object.optString("DataApostila");
    	foto = object.optString("Foto");
    	nomeProfessor = object.optString("NomeProfessor");
    	professorID = object.optDouble("ProfessorID");
    	// temaId is read from the "ID" key, and it is the value equals and hashCode use.
    	temaId = object.optDouble("ID");
    	aulaId = object.optDouble("AulaID");
    	produto = object.optString("Produto");
    	// bookID comes from the "ApostilaID" key and is kept as a string.
    	bookID = object.optString("ApostilaID");
    	nome = object.optString("Nome");
    	rotulo = object.optString("Rotulo");
	}
    
    public double getTemaId() {
    	return temaId;
    }
    
    public void setTemaId(double temaId) {
		this.temaId = temaId;
	}

    public int getProdutoID() {
        return produtoID;
    }

    public void setProdutoID(int produtoID) {
        this.produtoID = produtoID;
    }

    public ArrayList<Themes> getTemas() {
        return temas;
    }

    public void setTemas(ArrayList<Themes> temas) {
        this.temas = temas;
    }


    public String getDataApostila() {
        return dataApostila;
    }

    public void setDataApostila(String dataApostila) {
        this.dataApostila = dataApostila;
    }

    public String getFoto() {
        return foto;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }

    public String getNomeProfessor() {
        return nomeProfessor;
    }

    public void setNomeProfessor(String nomeProfessor) {
        this.nomeProfessor = nomeProfessor;
    }

    public double getProfessorID() {
        return professorID;
    }

    public void setProfessorID(double professorID) {
        this.professorID = professorID;
    }

    public String getProduto() {
        return produto;
    }

    public void setProduto(String produto) {
        this.produto = produto;
    }
    
    /**
     * Joins theme names with ", " between them, so "A", "B", "C" gives "A, B, C", and an empty
     * list gives an empty string. Themes keeps reference equality, so indexOf finds each element's
     * own position. temas is null after the no-arg constructor, and this then throws
     * NullPointerException.
     */
    public String getAllthemes() {
		StringBuilder sb = new StringBuilder();
		
		for (Themes tm : temas) {
			sb.append(tm.getTema());
			
			if (temas.indexOf(tm) != (temas.size()-1))
				sb.append(", ");
		}
		
		return sb.toString();
	}

    public String getBookID() {
        return bookID;
    }

    public void setBookID(String bookID) {
        this.bookID = bookID;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getRotulo() {
        return rotulo;
    }

    public void setRotulo(String rotulo) {
        this.rotulo = rotulo;
    }
    
    public ArrayList<String> getSlides() {
		return slides;
	}
    
    public void setSlides(ArrayList<String> slides) {
		this.slides = slides;
	}

    public int getSubEspecialidadeId() {
        return subEspecialidadeId;
    }

    public void setSubEspecialidadeId(int subEspecialidadeId) {
        this.subEspecialidadeId = subEspecialidadeId;
    }

    public int getGrandeAreaId() {
        return grandeAreaId;
    }

    public void setGrandeAreaId(int grandeAreaId) {
        this.grandeAreaId = grandeAreaId;
    }

    @Override
    public boolean equals(Object o) {
        // Compares truncated integer parts, so temaId 12.7 and 12.2 are equal. This matches
        // hashCode, which adds 276 to the same int, so 12 hashes to 288.
        if (o != null && o instanceof ThemeListItem) {
            ThemeListItem s = (ThemeListItem) o;
            return (int)s.getTemaId() == (int)this.getTemaId();
        }
        return false;
    }
    
    
    @Override
    public int hashCode() {
    	return ((int)getTemaId()) + 276;
    }

    public double getAulaId() {
        return aulaId;
    }

    public void setAulaId(double aulaId) {
        this.aulaId = aulaId;
    }

    public double getAvaliacaoID() {
        return avaliacaoID;
    }

    public void setAvaliacaoID(double avaliacaoID) {
        this.avaliacaoID = avaliacaoID;
    }
}

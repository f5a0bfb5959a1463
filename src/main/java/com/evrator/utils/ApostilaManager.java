/*
 * Process-wide singleton that caches three lists: contracted product ids, courses with their
 * nested areas and sub-specialties, and apostilas. They are kept as serialized strings in a
 * SecureSharedPreferences store named "apostilas"; reload fills the lists from that store, save
 * writes them back, and the setters replace them in memory only. getCurso, getGrandeArea and
 * getSubEspecialidade search the lists linearly and return new objects holding only ID and name.
 * getApostila instead returns the cached object itself, and only when its product is among the
 * contracted ones.
 */
package com.evrator.utils;

import android.content.Context;

import com.evrator.beans.Apostila;
import com.evrator.beans.Curso;
import com.evrator.beans.Especialidade;
import com.evrator.util.Serializabler;
import com.evrator.util.secure.SecureSharedPreferences;

import java.util.ArrayList;

public class ApostilaManager {

	private final static String APOSTILAS = "apostilas";
	private final static String CURSOS = "cursos";
	private final static String PRODUTOS_CONTRATADOS = "produtosContratados";
	
	/**
	 * Created lazily by getInstance; the three lists stay null until reload or the setters fill
	 * them.
	 */
	private static ApostilaManager instance;
	private SecureSharedPreferences sharedPreferences;
	private ArrayList<Integer> produtosContratados;
	private ArrayList<Curso> cursos;
	private ArrayList<Apostila> apostilas;
	
	private ApostilaManager() {
		this.sharedPreferences = new SecureSharedPreferences("apostilas");
	}
	
	public static ApostilaManager getInstance() {
		if(instance == null) {
			instance = new ApostilaManager();
		}
		return instance;
	}
	
	/**
	 * cursos must be filled first, since a null list makes the loop throw NullPointerException.
	 * The result is a fresh Curso with only ID and name copied; null means no course has that id.
	 */
	public Curso getCurso(int produtoId) {
		for(int j=0; j<cursos.size(); j++) {
			Curso aux = cursos.get(j); 
			if(aux.getID()==produtoId) {
				Curso c = new Curso();
				c.setID(aux.getID());
				c.setNome(aux.getNome());
				return c;
			}
		}
		return null;
	}
	
	/**
	 * The first course with a matching id and the first area with a matching id win. That course's
	 * grande-area list is read with no null check.
	 */
	public Especialidade getGrandeArea(int produtoId, int grandeAreaId) {
		for(int j=0; j<cursos.size(); j++) {
			Curso aux = cursos.get(j); 
			if(aux.getID()==produtoId) {
				ArrayList<Especialidade> grandeAreas = aux.getGrandeAreas();
				for(int i=0; i<grandeAreas.size(); i++) {
					Especialidade e = grandeAreas.get(i);
					if(e.getID() == grandeAreaId) {
						Especialidade e2 = new Especialidade();
						e2.setID(e.getID());
						e2.setNome(e.getNome());
						return e2;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * A null sub-specialty list is skipped, so the search moves on and ends in null if nothing
	 * else matches.
	 */
	public Especialidade getSubEspecialidade(int produtoId, int grandeAreaId, int subEspecialidadeId) {
		for(int j=0; j<cursos.size(); j++) {
			Curso aux = cursos.get(j); 
			if(aux.getID()==produtoId) {
				ArrayList<Especialidade> grandeAreas = aux.getGrandeAreas();
				for(int i=0; i<grandeAreas.size(); i++) {
					Especialidade e = grandeAreas.get(i);
					if(e.getID() == grandeAreaId) {
						ArrayList<Especialidade> subEspecialidades = e.getSubEspecialidades();
						if(subEspecialidades!=null) {
							for(int k=0; k<subEspecialidades.size(); k++) {
								Especialidade subEspecialidade = subEspecialidades.get(k);
								if(subEspecialidade.getID() == subEspecialidadeId) {
									Especialidade e2 = new Especialidade();
									e2.setID(subEspecialidade.getID());
									e2.setNome(subEspecialidade.getNome());
									return e2;
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns null when either list is null, the id is absent, or the product is not contracted;
	 * an apostila with idProduto 7 comes back only if produtosContratados holds 7. If several
	 * apostilas share the id, the search goes on past any whose product is not contracted.
	 */
	public Apostila getApostila(int apostilaId) {
		if(this.apostilas!=null) {
			for(int i=0; i<this.apostilas.size(); i++) {
				Apostila apostila = this.apostilas.get(i);
				if(apostila.getID()==apostilaId) {
					if(this.produtosContratados!=null) {
						
						for(int j=0; j<this.produtosContratados.size(); j++) {
							int produtoId = this.produtosContratados.get(j).intValue();
							if(produtoId == apostila.getIdProduto()) {
								return apostila;
							}
						}
						
					}
				}
			}
		}
		return null;
	}
	

	/**
	 * Returns the field itself, so changes made by the caller alter the cached list.
	 */
	public ArrayList<Integer> getProdutosContratados() {
		return produtosContratados;
	}

	public void setProdutosContratados(ArrayList<Integer> produtosContratados) {
		this.produtosContratados = produtosContratados;
	}
	

	public ArrayList<Curso> getCursos() {
		return cursos;
	}

	public void setCursos(ArrayList<Curso> cursos) {
		this.cursos = cursos;
	}

	public ArrayList<Apostila> getApostilas() {
		return apostilas;
	}

	public void setApostilas(ArrayList<Apostila> apostilas) {
		this.apostilas = apostilas;
	}
	
	/**
	 * Each key is read on its own; a missing key leaves the current in-memory list unchanged
	 * instead of clearing it. The casts are unchecked and trust what Serializabler.toObject
	 * rebuilds.
	 */
	public void reload(Context context) {
		String temp = null;
		
		temp = this.sharedPreferences.getString(context, ApostilaManager.PRODUTOS_CONTRATADOS, null);
		if(temp!=null) {
			this.produtosContratados = (ArrayList<Integer>) Serializabler.toObject(temp);
		}
		
		temp = this.sharedPreferences.getString(context, ApostilaManager.CURSOS, null);
		if(temp!=null) {
			this.cursos = (ArrayList<Curso>) Serializabler.toObject(temp);
		}
		
		temp = this.sharedPreferences.getString(context, ApostilaManager.APOSTILAS, null);
		if(temp!=null) {
			this.apostilas = (ArrayList<Apostila>) Serializabler.toObject(temp);
		}
	}
	
	/**
	 * Writes apostilas, then cursos, then produtosContratados, and stops at the first failed put.
	 * It returns true only when all three succeed; after a later failure, the keys written earlier
	 * already hold the new values.
	 */
	public boolean save(Context context) {
		String temp = null;
		
		temp = Serializabler.toString(this.apostilas);
		if(sharedPreferences.putString(context, ApostilaManager.APOSTILAS, temp)) {
			temp = Serializabler.toString(this.cursos);
			if(sharedPreferences.putString(context, ApostilaManager.CURSOS, temp)) {
				temp = Serializabler.toString(this.produtosContratados);
				if(sharedPreferences.putString(context, ApostilaManager.PRODUTOS_CONTRATADOS, temp)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
}

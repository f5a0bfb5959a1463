/*
 * Keeps one Cliente, parsed from a JSON response, in a lazily created shared instance and answers
 * queries about its courses, grandes areas, subespecialidades and apostilas. load must run first.
 * When the response code is "0", it also hands converted courses, apostilas and contracted product
 * ids to ApostilaManager. The update methods select apostilas by product, grande area or
 * subespecialidade, overlay the flags from ApostilaTemp entries through getApostilasUpdated, and
 * wrap non-empty results in Item groups.
 */
package com.evrator.data;

import com.evrator.utils.ApostilaManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DataController {


	private static DataController dataController;
	/**
	 * Replaced on each load even when the response code is not "0", so getCode and getMessage can
	 * still describe a rejected response. Stays null until a load parses the JSON.
	 */
	private Cliente client;
	
	
	public static DataController getInstance() {
		if (dataController == null) {
			dataController = new DataController();
		}
		return dataController;
	}
	
	
	/**
	 * Returns the subespecialidades list of the grande area whose id is grandeAreaId inside course
	 * cursoId. Returns null when cursoId is null, the client or course is missing, or no area
	 * matches. grandeAreaId must not be null, since it is passed to String.compareTo.
	 */
	public ArrayList<SubEspecialidade> getSubEspecialidades(String cursoId, String grandeAreaId) {
		ArrayList<SubEspecialidade> sub = null;
		
		if (cursoId != null) {
			ArrayList<GrandeArea> grandesAreas = getGrandesAreas(cursoId);
			
			if (grandesAreas != null) {
				for (int i = 0; i < grandesAreas.size(); i++) {
					if (grandesAreas.get(i).getId().compareTo(grandeAreaId) == 0) {
						return grandesAreas.get(i).getSubEspecialidades();
					}
				}
			}
		}
		
		return sub;
	}
	
	
	
	/**
	 * Mutable group of apostilas with an id and title. The copy constructor reuses the same
	 * apostilas list object, so a change made through one Item shows in the other.
	 */
	public static class Item {
		String id;
		String title;
		ArrayList<Apostila> apostilas;
		
		
		public Item() {}
		public Item(Item item) {
			this.id = item.id;
			this.title = item.title;
			this.apostilas = item.apostilas;
		}
		
		public void setApostilas(ArrayList<Apostila> apostilas) {
			this.apostilas = apostilas;
		}
		
		public ArrayList<Apostila> getApostilas() {
			return apostilas;
		}
		
		public String getTitle() {
			return title;
		}
		
		public String getId() {
			return id;
		}
		
		public void setId(String id) {
			this.id = id;
		}
		
		public void setTitle(String title) {
			this.title = title;
		}
	}
	
	
	
	/**
	 * Sets flags in place on the apostilas and returns the same list. For each apostila the temps
	 * are scanned in order. The first temp with an equal id copies bloqueada and permitidoLer and
	 * clears foraDaLista. Reaching the last temp without a match sets foraDaLista. With temps A
	 * and B, apostila B takes B's flags and apostila C is marked out of the list. A null or empty
	 * temp list leaves every apostila untouched.
	 */
	public static ArrayList<Apostila> getApostilasUpdated(ArrayList<ApostilaTemp> apostilasTemp, ArrayList<Apostila> apostilas) {
		
		if (apostilasTemp != null && apostilasTemp.size() != 0) {
		
			// Copies the flags of the matching temp entry; apostilas with no match are marked as out of the list
			for (int j = 0; j < apostilas.size(); j++) {
			
				for (int i = 0; i < apostilasTemp.size(); i++) {
					
					
					Apostila apostila = apostilas.get(j);
					ApostilaTemp temp = apostilasTemp.get(i);
					
					if (apostila == null || temp == null || apostilasTemp.get(i).getIdApostila() == null || apostilasTemp.get(i).getIdApostila().compareTo(apostila.getId()) != 0 ) {
						
						// A mismatch is final only on the last temp; earlier mismatches move on to
						// the next temp.
						if (i != apostilasTemp.size() -1 ) {
							continue;
						} else {
							apostilas.get(j).setForaDaLista(true);
							break;
						}
					}
					
					
					apostilas.get(j).setBloqueada(apostilasTemp.get(i).isBloqueada());
					apostilas.get(j).setPermitidoLer(apostilasTemp.get(i).isPermitidoLer());
					apostilas.get(j).setForaDaLista(false);
					
					break;
					
					
				}
			}
		}
		return apostilas;
	}
	
	
	/**
	 * Keeps the client's apostilas in grande area idGrandeArea whose main product is produtoId or
	 * whose produtosAdicionais() contains it. Needs a loaded client.
	 */
	private ArrayList<Apostila> getApostilasFromGrandeArea(String idGrandeArea, String produtoId) {
		ArrayList<Apostila> ret = new ArrayList<Apostila>();
		ArrayList<Apostila> aps = client.getApostilas();
		for (int j = 0; j < aps.size(); j++) {
			if (idGrandeArea.compareTo(aps.get(j).getIdGrandeArea()) == 0) {
				if (produtoId.compareTo(aps.get(j).getIdProduto()) == 0 ||  aps.get(j).produtosAdicionais().indexOf(produtoId) > -1) {
					ret.add(aps.get(j));
				}
			}
		}
		return ret;
	}
	
	
	public ArrayList<Apostila> getApostilasFromProduto(String produtoId) {
		ArrayList<Apostila> ret = new ArrayList<Apostila>();
		ArrayList<Apostila> aps = client.getApostilas();
		for (int j = 0; j < aps.size(); j++) {
			if (produtoId.compareTo(aps.get(j).getIdProduto()) == 0) {
				ret.add(aps.get(j));
			}
		}	
		return ret;
	}
	
	
	/**
	 * Builds one Item per grande area, holding that area's apostilas for the product with the temp
	 * flags applied. Areas left with no apostilas are dropped, and a null area list gives an empty
	 * result.
	 */
	public  ArrayList<Item> updateApostilasFromGrandesAreas(ArrayList<ApostilaTemp> apostilasTemp, ArrayList<GrandeArea> grandesAreas, String produtoId) {

		ArrayList<Item> ret = new ArrayList<Item>();

		
		if (grandesAreas != null) {
			for (int j = 0; j < grandesAreas.size(); j++) { 

				Item item = new Item();
				item.id = grandesAreas.get(j).getId();
				item.title = grandesAreas.get(j).getNome();
				item.apostilas = this.getApostilasFromGrandeArea(item.id, produtoId);
				item.apostilas = getApostilasUpdated(apostilasTemp, item.apostilas);
				if ( item.apostilas.size() > 0) {
					ret.add(item);
				}
				
			}
		}
		return ret;
	}


	
	/**
	 * Returns a page of at most five apostilas starting at offset. With 12 items and offset 10 it
	 * returns items 10 and 11; an offset at or past the end gives an empty list.
	 */
	public static ArrayList<Apostila> getApostilasFromOffset(ArrayList<Apostila> list, int offset) {
     
		
		ArrayList<Apostila> apostilas = new ArrayList<Apostila>();
		
		for (int i = offset; i < (offset + 5) && i < list.size(); i++) {
			Apostila a = list.get(i);
			apostilas.add(a);
		}
		
		return apostilas;
		
	}

	

	
	/**
	 * Returns a list holding one Item with id "0" and an empty title, or an empty list when the
	 * product has no apostilas.
	 */
	public ArrayList<Item> updateApostilasFromProduto(ArrayList<ApostilaTemp> apostilasTemp, String produtoId) {

		ArrayList<Item> newItems = new ArrayList<Item>();

		Item item = new Item();
		item.id = "0";
		item.title = "";
		item.apostilas = getApostilasFromProduto(produtoId);
		item.apostilas = getApostilasUpdated(apostilasTemp, item.apostilas);
		if ( item.apostilas.size() > 0) {
			newItems.add(item);
		}
				
		return newItems;
	}
		
		
	public ArrayList<Item> updateApostilasFromGrandeArea(ArrayList<ApostilaTemp> apostilasTemp, String grandeAreaId, String produtoId) {

		ArrayList<Item> ret = new ArrayList<Item>();

		Item item = new Item();
		
		item.id = grandeAreaId;
		item.title = "";
		item.apostilas = getApostilasFromGrandeArea(item.id, produtoId);
		item.apostilas = getApostilasUpdated(apostilasTemp, item.apostilas);
		if ( item.apostilas.size() > 0) {
			ret.add(item);
		}
				
		
		return ret;
		
	}


	/**
	 * Builds one Item per subespecialidade from the list that loadApostilas gave it, so each one
	 * needs a non-null list before this runs. Subespecialidades left with no apostilas are
	 * skipped.
	 */
	public ArrayList<Item> updateApostilasFromSubEspecialidades(ArrayList<ApostilaTemp> apostilasTemp, ArrayList<SubEspecialidade> sub) {

		ArrayList<Item> ret = new ArrayList<Item>();

		for (int j = 0; j < sub.size(); j++) {
		
			Item item = new Item();
			item.id = sub.get(j).getId();
			item.title = sub.get(j).getNome();
			item.apostilas = sub.get(j).getApostilas();
			item.apostilas = getApostilasUpdated(apostilasTemp, item.apostilas);
			if ( item.apostilas.size() > 0) {
				ret.add(item);
			}
			
		}
		return ret;
	}
	
	
	public ArrayList<String> getAnos() {
		return client != null ? client.getAnos() : null;
	}
	
	
	/**
	 * Returns null when no client is loaded or cursoId names no course.
	 */
	public ArrayList<GrandeArea> getGrandesAreas(String cursoId) {
		
		ArrayList<GrandeArea> list = null;

		
		if (client != null) {
			Curso c = client.getCurso(cursoId);
			if (c != null) {
				list = client.getCurso(cursoId).getGrandesAreas();
			}
		}
		
		return list;
	}
	
	/**
	 * This getter and the getters through getUserName read client without a null check, so load
	 * must have created one first.
	 */
	public ArrayList<Apostila> getApostilas() {
		return client.getApostilas();
	}
	
	
	public ArrayList<Apostila> getApostilas(String grandeAreaId) {
		ArrayList<Apostila> ret = new ArrayList<Apostila>();
		ArrayList<Apostila> aps = client.getApostilas();
		for (int j = 0; j < aps.size(); j++) {
			if (grandeAreaId.equals(aps.get(j).getIdGrandeArea())) {
				ret.add(aps.get(j));
			}
		}
		return ret;
	}
	
	
	
	public String getToken() {
		return client.getToken();
	}
	
	
	public String getToken2() {
		return client.getToken2();
	}
	
	
	public String getReaderPermission() {
		return client.getReaderPermissions();
	}
	
	
	public String getShelfPermission() {
		return client.getShelfPermissions();
	}
	
	
	public String getAlerts() {
		return client.getAlerts();
	}
	
	public String getUserName() {
		return client.getUsername();
	}
	
	
	/**
	 * The getters from here through getCode return false or null when no client exists.
	 */
	public boolean getAutoLogin() {
		return client == null ? false : client.isAutoLogin();
	}
	
	
	public String getSecret() {
		return client == null ? null : client.getSecret();
	}
	
	
	public String getAccess() {
		return client == null ? null : client.getAccess();
	}
	
	
	public String getMedgrupoId() {
		return client == null ? null : client.getMedgrupoId();
	}
	
	
	public String getMessage() {
		return client == null ? null : client.getMessage();
	}
	
	
	public String getCode() {
		return client == null ? null: client.getCode();
	}
	
	
	/**
	 * Defaults to 0 when the client has no inadimplencia, as do the sale order id and the empty
	 * message below.
	 */
	public int getInadimplenciaCode() {
		return client.getInadimplencia() != null ? client.getInadimplencia().getCode() : 0;
	}
	
	
	
	public long getInadimplenciaOrdemDeVenda() {
		return client.getInadimplencia() != null ? client.getInadimplencia().getIdOrdemDeVenda() : 0;
	}
	
	
	public String getInadimplenciaMessage() {
		return client.getInadimplencia() != null ? client.getInadimplencia().getMensagem() : "";
	}
	
	
	public String getDeviceMessage() {
		return client.getDeviceMessage() != null ? client.getDeviceMessage() : "";
	}
	
	
	/**
	 * Returns true only when the parsed code is "0". Invalid JSON prints the stack trace, returns
	 * false and keeps the previous client.
	 */
	public boolean load(String json) {
		
		boolean success = false;
		
		try {
			JSONObject obj = new JSONObject(json);
			client = new Cliente(obj);

			if (client != null && client.getCode() != null && client.getCode().compareTo("0") == 0) {
			
			
				if (client.getCursos() != null) {
					ArrayList<com.evrator.beans.Curso> newCursos = new ArrayList<com.evrator.beans.Curso>();
					for (Curso curso: client.getCursos()) {
						com.evrator.beans.Curso newCurso = com.evrator.beans.Curso.parseCurso(curso);
						newCursos.add(newCurso);
					}
					ApostilaManager.getInstance().setCursos(newCursos);
				}
				
				if (client.getApostilas() != null) {
					ArrayList<com.evrator.beans.Apostila> apostilas = com.evrator.beans.Apostila.parse(client.getApostilas());
					ApostilaManager.getInstance().setApostilas(apostilas);
				}

				
				if (client.getProdutosContratados() != null) {
					ArrayList<Integer> newProdutos = new ArrayList<Integer>();
					for (String produto: client.getProdutosContratados()) {
						// Each contracted product must be a decimal integer string. Otherwise the
						// unchecked NumberFormatException is not caught here and escapes load.
						newProdutos.add(new Integer(produto));
					}
					ApostilaManager.getInstance().setProdutosContratados(newProdutos);
				}
				
				success = true;
				
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}
	
	
}

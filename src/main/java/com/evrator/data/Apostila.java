/*
 * Models a downloadable handout tied to a product. It is built either from a server JSON object or
 * from just a product id and a handout id. Its path methods map it to a folder layout under the
 * app's external files directory: apostilas/<idProduto>/<id>/, with subfolders ts/ and t/ and a
 * file named A<id>. getApostilas turns the "Apostilas" array into instances, getAll rebuilds
 * id-only instances by scanning that same folder tree, and compareTo orders instances by year. The
 * three boolean flags are never read from JSON; they stay false until a caller sets them.
 */
package com.evrator.data;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Apostila implements Serializable, Comparable<Apostila> {

	/**
	 * A fixed serialVersionUID lets previously serialized instances still deserialize after
	 * compatible changes to the class.
	 */
	private static final long serialVersionUID = 1342459563768148061L;
    private boolean bloqueada;
    private boolean permitidoLer;
    private boolean foraDaLista;
	private String produtosAdicionais;
	private String ano;
	private String capa;
	private String id;
	private String idGrandeArea;
	private String idProduto;
	private String idSubespecialidade;
	private String titulo;
	
	/**
	 * A missing or non-array "Apostilas" key yields an empty list. If an element is not a JSON
	 * object, the exception ends the loop, and the handouts parsed before it are still returned.
	 */
	public static ArrayList<Apostila> getApostilas(JSONObject obj) {
		ArrayList<Apostila> ret = new ArrayList<>();
		try {
			JSONArray array = obj.optJSONArray("Apostilas");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					ret.add(new Apostila(array.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public String getFileName() {
		return "A" + id;
	}
	
	public String getFileZipName() {
		return "Z" + id;
	}
	
	/**
	 * The path ends with a slash, so a file name can be appended directly; getCompleteFilePath is
	 * this path plus getFileName(). For idProduto "16" and id "900" it ends in apostilas/16/900/.
	 */
	public String getFilePath(Context context) {
		return context.getExternalFilesDir(null).getAbsolutePath() + "/apostilas/" + idProduto + "/" + id + "/";
	}
	
	public String getCompleteFilePath(Context context) {
		return context.getExternalFilesDir(null).getAbsolutePath() + "/apostilas/" + idProduto + "/" + id + "/A" + id;
	}

	public String getThumbnailFilePath(Context context) {
		// Creates the ts/ folder, with any missing parents, before returning the path, so callers
		// can write into it right away.
		String path = context.getExternalFilesDir(null).getAbsolutePath() + "/apostilas/" + idProduto + "/" + id + "/ts/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return context.getExternalFilesDir(null).getAbsolutePath() + "/apostilas/" + idProduto + "/" + id + "/ts/";
	}
	
	public String getTempPath(Context context) {
		// Same as the thumbnail path, but for the t/ folder.
		String path = context.getExternalFilesDir(null).getAbsolutePath() + "/apostilas/" + idProduto + "/" + id + "/t/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return context.getExternalFilesDir(null).getAbsolutePath() + "/apostilas/" + idProduto + "/" + id + "/t/";
	}
	
	public Apostila(String produtoId, String apostilaId) {
		this.idProduto = produtoId;
		this.id = apostilaId;
	}
	
	/**
	 * Every key is optional, and an absent key leaves its field null. A JSONException stops
	 * parsing at that key, keeping the fields already read.
	 */
	public Apostila(JSONObject obj) {
		try {
			if (obj.has("Ano")) {
				this.ano = obj.getString("Ano");
			}
			if (obj.has("Capa")) {
				this.capa = obj.getString("Capa");
			}
			if (obj.has("ID")) {
				this.id = obj.getString("ID");
			}
			if (obj.has("IdGrandeArea")) {
				this.idGrandeArea = obj.getString("IdGrandeArea");
			}
			if (obj.has("IdProduto")) {
				this.idProduto = obj.getString("IdProduto");
			}
			if (obj.has("IdSubEspecialidade")) {
				this.idSubespecialidade = obj.getString("IdSubEspecialidade");
			}
			if (obj.has("ProdutosAdicionais")) {
				this.produtosAdicionais = obj.getString("ProdutosAdicionais");
			}
			if (obj.has("Titulo")) {
				this.titulo = obj.getString("Titulo");
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String produtosAdicionais() {
		return produtosAdicionais;
	}
	
	public String getAno() {
		return ano;
	}
	
	public String getCapa() {
		return capa;
	}
	
	public String getId() {
		return id;
	}
	
	public String getIdGrandeArea() {
		return idGrandeArea;
	}
	
	public String getIdProduto() {
		return idProduto;
	}
	
	public String getIdSubespecialidade() {
		return idSubespecialidade;
	}
	
	public String getTitulo() {
		return titulo;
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

	public boolean isForaDaLista() {
		return foraDaLista;
	}

	public void setForaDaLista(boolean foraDaLista) {
		this.foraDaLista = foraDaLista;
	}

	/**
	 * Walks apostilas/<product>/<handout>/ two directory levels deep. It returns one instance per
	 * handout folder that holds a regular file named "annots", using the folder names as idProduto
	 * and id; all other fields stay null. A missing root folder gives an empty list.
	 */
	public static ArrayList<Apostila> getAll(Context context) {
		ArrayList<Apostila> list = new ArrayList<>();
		String filePath = context.getExternalFilesDir(null).getAbsolutePath() + "/apostilas/";
		File f = new File(filePath);
		if (f.exists()) {
			File[] produtos = f.listFiles();
			if (produtos != null) {
				for (File produto : produtos) {
					if (produto.isDirectory()) {
						File[] apostilas = produto.listFiles();
						if (apostilas != null) {
							for (File apostila : apostilas) {
								if (apostila.isDirectory()) {
									File[] annotations = apostila.listFiles();
									if (annotations != null) {
										for (File annotation : annotations) {
											// A directory named "annots" does not count. Names
											// within one folder are unique, so each handout folder
											// adds at most one instance.
											if (!annotation.isDirectory() && annotation.getName().equals("annots")) {
												String produtoId = produto.getName();
												String apostilaId = apostila.getName();
												Apostila apostilaObj = new Apostila(produtoId, apostilaId);
												list.add(apostilaObj);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return list;
	}

	@Override
	public int compareTo(@NonNull Apostila apostila) {
		// Orders by ano read as a decimal integer, so "2019" sorts before "2020". Both ano values
		// must be integer strings; otherwise Integer.valueOf throws NumberFormatException.
		return Integer.valueOf(getAno()).compareTo(Integer.valueOf(apostila.getAno()));
	}
}

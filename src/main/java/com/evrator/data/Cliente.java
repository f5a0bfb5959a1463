/*
 * Builds a client from a JSON object: scalar account fields first, then handouts, years,
 * contracted products and courses. The constructor's order matters. Handouts are parsed, then
 * filtered to the listed years and sorted by title, and only that filtered list is handed to each
 * course's loadApostilas. getClientes applies this to each entry of "Clientes" and drops any
 * client without contracted products.
 */
package com.evrator.data;

import com.evrator.beans.Inadimplencia;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cliente {

	private String code;
	private String message;
	private String token;
	private String token2;
	private String readerPermissions;
	private String shelfPermissions;
	private boolean autoLogin;
	private String username;
	private String secret;
	private String access;
	private String medgrupoId;
	private Inadimplencia inadimplencia;
	private String deviceMessage;
	private String alerts;
	
	private ArrayList<Apostila> apostilas;
	private ArrayList<Curso> cursos;
	private ArrayList<String> anos;
	private ArrayList<String> produtosContratados;
	
	public static ArrayList<Cliente> getClientes(JSONObject obj) {
		ArrayList<Cliente> ret = new ArrayList<>();
		try {
			// getJSONArray makes "Clientes" required; if it is missing, the exception is printed
			// and an empty list is returned. A non-object entry stops the loop, keeping the
			// clients added before it.
			JSONArray array = obj.getJSONArray("Clientes");
			for (int i = 0; i < array.length(); i++) {
				Cliente newCliente = new Cliente(array.getJSONObject(i));
				// The null check matters: a JSONException inside the constructor aborts before
				// produtosContratados is assigned, leaving it null, and such a client is skipped
				// here.
				if (newCliente.getProdutosContratados() != null && newCliente.getProdutosContratados().size() > 0) {
					ret.add(newCliente);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public Cliente(JSONObject obj) {
		try {
			if (obj.has("Code")) {
				this.code = obj.getString("Code");
			}
			if (obj.has("Message")) {
				this.message = obj.getString("Message");
			}
			if (obj.has("Token")) {
				this.token = obj.getString("Token");
			}
			if (obj.has("Token2")) {
				this.token2 = obj.getString("Token2");
			}
			// The server keys "LK" and "EK" carry the reader and shelf permission strings
			// respectively.
			if (obj.has("LK")) {
				this.readerPermissions = obj.getString("LK");
			}
			if (obj.has("EK")) {
				this.shelfPermissions = obj.getString("EK");
			}
			if (obj.has("AutoLogin")) {
				this.autoLogin = obj.getBoolean("AutoLogin");
			}
			if (obj.has("Nome")) {
				this.username = obj.getString("Nome");
			}
			if (obj.has("Secret")) {
				this.secret = obj.getString("Secret");
			}
			if (obj.has("Access")) {
				this.access = obj.getString("Access");
			}
			if (obj.has("MedgrupoID")) {
				this.medgrupoId = obj.getString("MedgrupoID");
			}
			if (obj.has("Inadimplencia")) {
				this.inadimplencia = new Inadimplencia(obj.getJSONObject("Inadimplencia"));
			}
			if (obj.has("DeviceMessage")) {
				this.deviceMessage = obj.getString("DeviceMessage");
			}
			if (obj.has("Alerts")) {
				this.alerts = obj.getString("Alerts");
			}

			// The year filter needs anos, so anos must be read before filtraPorAnos runs. A
			// missing "Anos" key gives an empty list and therefore leaves no handouts at all.
			this.apostilas = Apostila.getApostilas(obj);
			this.anos = getArrayString(obj, "Anos");
			this.apostilas = filtraPorAnos(apostilas, anos);
			this.produtosContratados = getArrayString(obj, "ProdutosContratados");
			// getCursos always returns a list, so the loop below needs no null check; with no
			// "Cursos" key it does nothing.
			this.cursos = Curso.getCursos(obj);

			// Atribui cada apostila a seu curso.
			for (int i = 0; i < cursos.size(); i++) {
				cursos.get(i).loadApostilas(apostilas);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps each handout whose ano string equals one of the years. For example, anos
	 * ["2019","2020"] with handouts dated 2018 and 2020 keeps only the 2020 one. A year listed
	 * twice adds each matching handout twice. The loops read the field apostilas, which the
	 * constructor assigns just before calling, so it is the same list as the first argument.
	 */
	private ArrayList<Apostila> filtraPorAnos(ArrayList<Apostila> apostila, ArrayList<String> anos) {
		ArrayList<Apostila> ret = new ArrayList<Apostila>();
		for (int i = 0; i < apostilas.size(); i++) {
			for (int j = 0; j < anos.size(); j++) {
				if (apostilas.get(i).getAno().compareTo(anos.get(j)) == 0) {
					addOrdenado(ret, apostilas.get(i));
				}
			}
		}
		return ret;
	}
	
	/**
	 * One insertion-sort step: ap goes before the first element whose titulo compares greater, so
	 * equal titles keep their arrival order. For example, titles [A, C] plus B gives [A, B, C].
	 * The comparison is case-sensitive, so "Zeta" sorts before "alfa".
	 */
	private void addOrdenado(ArrayList<Apostila> apostilas, Apostila ap) {
		// Insere ordenado por titulo.
		for (int i = 0; i != apostilas.size(); i++) {
			if (apostilas.get(i).getTitulo().compareTo(ap.getTitulo()) > 0) {
				apostilas.add(i, ap);
				return;
			}
		}
		apostilas.add(ap);
	}
		
	/**
	 * Returns an empty list, never null, when the key is missing or is not an array. A
	 * JSONException partway through keeps the strings read so far.
	 */
	public static ArrayList<String> getArrayString(JSONObject obj, String key) {
		ArrayList<String> ret = new ArrayList<String>();
		try {
			JSONArray array = obj.optJSONArray(key);
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					ret.add(array.getString(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getToken() {
		return token;
	}
	
	public String getToken2() {
		return token2;
	}

	public ArrayList<Apostila> getApostilas() {
		return apostilas;
	}
	
	public ArrayList<Curso> getCursos() {
		return cursos;
	}
	
	/**
	 * Linear search by id. It returns null for a null id, a null course list or no match; null
	 * entries in the list are skipped.
	 */
	public Curso getCurso(String id) {
		if (cursos != null && id != null) {
			for (int i = 0; i < cursos.size(); i++) {
				Curso curso = cursos.get(i);
				if (curso != null && id.equals(curso.getId())) {
					return curso;
				}
			}
		}
		return null;
	}
	
	public String getDeviceMessage() {
		return deviceMessage;
	}

	public void setDeviceMessage(String deviceMessage) {
		this.deviceMessage = deviceMessage;
	}

	public Inadimplencia getInadimplencia() {
		return inadimplencia;
	}

	public void setInadimplencia(Inadimplencia inadimplencia) {
		this.inadimplencia = inadimplencia;
	}

	public ArrayList<String> getAnos() {
		return anos;
	}

	public ArrayList<String> getProdutosContratados() {
		return produtosContratados;
	}

	public String getReaderPermissions() {
		return readerPermissions;
	}

	public void setReaderPermissions(String readerPermissions) {
		this.readerPermissions = readerPermissions;
	}

	public String getShelfPermissions() {
		return shelfPermissions;
	}

	public void setShelfPermissions(String shelfPermissions) {
		this.shelfPermissions = shelfPermissions;
	}

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getMedgrupoId() {
        return medgrupoId;
    }

    public void setMedgrupoId(String medgrupoId) {
        this.medgrupoId = medgrupoId;
    }

	public String getAlerts() {
		return alerts;
	}

	public void setAlerts(String alerts) {
		this.alerts = alerts;
	}
}

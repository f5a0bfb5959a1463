/*
 * Models a course with an id, a name and its grande areas, parsed from a "Cursos" JSON array.
 * loadApostilas pushes a handout list down to every sub-specialty of every area. The public
 * constants are the course ids that CURSOS.getImage switches on.
 */
package com.evrator.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Curso {

	private String id;
	private String nome;
	
    public static final String MEDCURSO = "16";
    public static final String MED = "17";
    public static final String MEDELETRO = "56";
    public static final String INTENSIVAO = "14";
    public static final String RAC = "62";
    public static final String CP_MED = "53";
    public static final String ADAPTAMED = "73";

	private ArrayList<GrandeArea> grandesAreas;
	
	public static ArrayList<Curso> getCursos(JSONObject obj) {
		ArrayList<Curso> ret = new ArrayList<Curso>();
		try {
			// "Cursos" is optional: if it is missing or not an array, the result is an empty list.
			JSONArray array = obj.optJSONArray("Cursos");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					ret.add(new Curso(array.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public Curso(JSONObject obj) {
		try {
			if (obj.has("ID")) {
				this.id = obj.getString("ID");
			}
			if (obj.has("Nome")) {
				this.nome = obj.getString("Nome");
			}
			// Passes this course's id, which is still null if "ID" was absent.
			this.grandesAreas = GrandeArea.getGrandesAreas(obj, id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Repassa as apostilas a cada subespecialidade
     * de cada grande área do curso.
     *
     * @param apostilasTemp apostilas a distribuir
     */
	public void loadApostilas(ArrayList<Apostila> apostilasTemp) {
		// No filtering happens at this level. Cliente passes the same list to every course, so
		// every sub-specialty across all courses receives the full handout list.
		for (int i = 0; i < grandesAreas.size(); i++) {
			for (int j = 0; j < grandesAreas.get(i).getSubEspecialidades().size(); j++) {
				grandesAreas.get(i).getSubEspecialidades().get(j).loadApostilas(apostilasTemp);
			}
		}
	}
	
	//------------------------------------------------------------------------- GETTERS

	public String getId() {
		return id;
	}

	public String getNome() {
		return nome;
	}

	public ArrayList<GrandeArea> getGrandesAreas() {
		return grandesAreas;
	}

}

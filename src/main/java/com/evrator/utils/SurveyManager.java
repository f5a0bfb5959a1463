/*
 * Keeps a per-user tree of courses, each holding grand areas, subspecialties and theme items,
 * serialized as one string in a SecureSharedPreferences store built from the CPF that
 * MyPreferences holds. add reads the whole tree, finds or creates the path for an item's book
 * through ApostilaManager, inserts the item once and writes the tree back. updateSlides fetches a
 * theme list over the network, runs add for each theme on a worker thread and then posts
 * SlideStartedEvent on the main thread. sizeAll and getAll only read the stored tree.
 */
package com.evrator.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import br.com.medgrupo.medreader.R;

import com.evrator.MedreaderApplication;
import com.evrator.beans.Apostila;
import com.evrator.beans.Curso;
import com.evrator.beans.Especialidade;
import com.evrator.beans.ServiceThemeList;
import com.evrator.beans.SlideStartedEvent;
import com.evrator.beans.ThemeListItem;
import com.evrator.core.RestClient;
import com.evrator.util.Serializabler;
import com.evrator.util.UrlUtils;
import com.evrator.util.secure.SecureSharedPreferences;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class SurveyManager {
	
	private static final String TAG = "SurveyManager";
	
	private static final String CURSOS = "cursos";
	
	/**
	 * Returns null, not an empty list, when nothing is stored under the key, so callers must
	 * check. The cast is unchecked and depends on setCursos having stored an ArrayList<Curso>.
	 */
	public static ArrayList<Curso> getCursos(Context context) {
		ArrayList<Curso> result = null;
		String cpf = MyPreferences.getCPF(context, "");
		SecureSharedPreferences s = new SecureSharedPreferences(cpf);
		String temp = s.getString(context, CURSOS, null);
		if(temp != null) {
			result = (ArrayList<Curso>) Serializabler.toObject(temp);
		}
		return result;
	}
	
	/**
	 * Returns false without writing when serialization yields null; otherwise it returns
	 * putString's result.
	 */
	public static boolean setCursos(Context context, ArrayList<Curso> cursos) {
		String cpf = MyPreferences.getCPF(context, "");
		String temp = Serializabler.toString(cursos);
		boolean result = false;
		if(temp != null) {
			SecureSharedPreferences s = new SecureSharedPreferences(cpf);
			result = s.putString(context, CURSOS, temp);
		}
		return result;
	}
	
	public static void add(Context context, ThemeListItem item) {
		// Does nothing when no ApostilaManager exists. A book ID that is not a number makes
		// parseInt throw out of this method.
		if(item == null || ApostilaManager.getInstance() == null) {
			return;
		}
		// 1. Obter a apostila
		Apostila apostila = ApostilaManager.getInstance().getApostila(Integer.parseInt(item.getBookID()));
		if(apostila == null) {
			// A missing book triggers one reload and a second lookup; if the book is still
			// missing, the method returns without saving anything.
			ApostilaManager.getInstance().reload(context);
		}
		apostila = ApostilaManager.getInstance().getApostila(Integer.parseInt(item.getBookID()));
		if(apostila != null) {
			// 2. Obter a lista de cursos salvos no SharedPreferences
			ArrayList<Curso> cursos = getCursos(context);
			if(cursos == null) {
				cursos = new ArrayList<Curso>();
			}
			// 3. Obter o curso ao qual pertence a apostila
			Curso curso = ApostilaManager.getInstance().getCurso(apostila.getIdProduto());
			// 4. Obter o item atual, que poderah ser o item do parametro (caso nao exista)
			//    ou o item atual do sharedpreferences (caso exista)
			if(curso != null) {
				// Matching uses contains and indexOf, so equals decides whether the stored course
				// is reused. Only an absent course is added, which keeps one entry per course
				// across calls.
				Curso currentCurso = null;
				if(cursos.contains(curso)) {
					currentCurso = cursos.get(cursos.indexOf(curso));
				} else {
					currentCurso = curso;
					cursos.add(currentCurso);
				}
				// 4.1. Obter a grande area
				Especialidade especialidade = ApostilaManager.getInstance().getGrandeArea(apostila.getIdProduto(), apostila.getIdGrandeArea());
				// With no grand area, the item goes straight into the course's own items.
				// Otherwise it goes to the subspecialty when one is found, and to the grand area
				// when none is.
				if(especialidade != null) {
					Especialidade currentSuperEspecialidade = null;
					ArrayList<Especialidade> especialidades = currentCurso.getGrandeAreas();
					if(especialidades == null) {
						especialidades = new ArrayList<Especialidade>();
						currentCurso.setGrandeAreas(especialidades);
					}
					if(especialidades.contains(especialidade)) {
						currentSuperEspecialidade = especialidades.get(especialidades.indexOf(especialidade));
					} else {
						currentSuperEspecialidade = especialidade;
						especialidades.add(currentSuperEspecialidade);
					}
									
					// 4.2. Obter a subespecialidade
					Especialidade currentSubEspecialidade = null;
					// The lookup variable is reused for the subspecialty, which is looked up under
					// the same product and grand-area ids.
					especialidade = ApostilaManager.getInstance().getSubEspecialidade(apostila.getIdProduto(), apostila.getIdGrandeArea(), apostila.getIdSubEspecialidade());
					if(especialidade != null) {
						especialidades = currentSuperEspecialidade.getSubEspecialidades();
						if(especialidades == null) {
							especialidades = new ArrayList<Especialidade>();
							currentSuperEspecialidade.setSubEspecialidades(especialidades);
						}
						if(especialidades.contains(especialidade)) {
							currentSubEspecialidade = especialidades.get(especialidades.indexOf(especialidade));
						} else {
							currentSubEspecialidade = especialidade;
							especialidades.add(currentSubEspecialidade);
						}
					}
					
					// 5. Inserir o item na subespecialidade (caso exista)
					if(currentSubEspecialidade != null) {
						ArrayList<ThemeListItem> items = currentSubEspecialidade.getItems();
						if(items == null) {
							items = new ArrayList<ThemeListItem>();
							currentSubEspecialidade.setItems(items);
						}
						// contains guards against duplicates, so running add twice for the same
						// item, as judged by equals, leaves one copy.
						if(!items.contains(item)) {
							items.add(item);
						}
					} else {
					// 6. Inserir o item na grande area
						ArrayList<ThemeListItem> items = currentSuperEspecialidade.getItems();
						if(items == null) {
							items = new ArrayList<ThemeListItem>();
							currentSuperEspecialidade.setItems(items);
						}
						if(!items.contains(item)) {
							items.add(item);
						}
					}					
				} else {
					ArrayList<ThemeListItem> items = currentCurso.getItems();
					if(items == null) {
						items = new ArrayList<ThemeListItem>();
						currentCurso.setItems(items);
					}
					if(!items.contains(item)) {
						items.add(item);
					}
				}
			}
			// 7. Salvar a lista no sharedpreferences
			setCursos(context, cursos);
		}
	}
	
	/**
	 * Both totals start from an empty result, so with nothing stored sizeAll returns 0 and getAll
	 * returns an empty list.
	 */
	public static int sizeAll(Context context) {
		int result = 0;
		ArrayList<Curso> cursos = getCursos(context);
		if(cursos != null) {
			for(int i=0;i<cursos.size();i++) {
				Curso curso = cursos.get(i);
				result += curso.sizeAll();
			}
		}
		return result;
	}
	
	public static ArrayList<ThemeListItem> getAll(Context context) {
		ArrayList<ThemeListItem> result = new ArrayList<ThemeListItem>();
		ArrayList<Curso> cursos = getCursos(context);
		if(cursos != null) {
			for(int i=0;i<cursos.size();i++) {
				Curso curso = cursos.get(i);
				result.addAll(curso.getAllItems());
			}
		}
		return result;
	}
	
	public static void updateSlides(final Context context) {  
		// The request carries the device id, CPF and token from MyPreferences. The client name
		// depends on the isTablet resource: tablets send MEDREADERANDROID and phones send
		// MEDREADERANDROID_PHONE.
		String android_id = Util.getDevice(context);
		String cpf = MyPreferences.getCPF(context, "");
		String token = MyPreferences.getToken(context, "");
		String urlGet = UrlUtils.getSurveySlides(android_id, cpf, 
				context.getResources().getBoolean(R.bool.isTablet)?
					"MEDREADERANDROID" : "MEDREADERANDROID_PHONE", token);
		Log.d(TAG, "updateSlides");
		RestClient.get(urlGet, null, new JsonHttpResponseHandler(){
	    	@Override
	    	public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
	    		if(response != null){
	    			// Parsing and the per-theme add calls, which read and write preferences and
	    			// may reload ApostilaManager, run on a new thread instead of in the callback.
	    			Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							ServiceThemeList list = new ServiceThemeList(response);
				    		if(list != null && list.getThemes() != null) {
				    			for(ThemeListItem item : list.getThemes()) {
				    				SurveyManager.add(context, item);
				    			}
				    		}
				    		// The event is posted to the main looper only after every theme has
				    		// been added, so subscribers see the complete tree.
				    		Handler handler = new Handler(Looper.getMainLooper());
				    		handler.post(new Runnable() {

								@Override
								public void run() {
									MedreaderApplication.getInstance().getBus().post(new SlideStartedEvent());									
								}
							});							
						}
					});
					t.start();
	    		}
	    	}
	    	// A failed request does nothing: stored courses stay as they were and no event is
	    	// posted.
	    	@Override
	    	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){}
	    });
	}   
}

/*
 * Holds the string constants used as page ids, screen names and event ids for Google Analytics,
 * many of them format patterns with %s placeholders, plus two static methods that send hits
 * through the application's default Tracker. Both methods do nothing when context is null, attach
 * the id read from MyPreferences as custom dimension 1 when one is stored, and set the tracker's
 * screen name before sending. The inner classes are non-static but contain only compile-time
 * constants, so their fields are read as AnalyticsManager.ScreenEvent.LOGIN_ENTRAR without any
 * instance.
 */
package com.evrator.utils;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evrator.MedreaderApplication;

public class AnalyticsManager {
	
	/**
	 * The patterns take their arguments in order: String.format(ESTANTE_PRODUTO_ABRIR, "12", "3")
	 * gives "produto/12/abrir/3".
	 */
	public class ScreenEvent {
		public final static String LOGIN_ENTRAR = "entrar";
		public final static String LOGIN_VISITANTE = "visitante";
		public final static String LOGIN_AUTENTICAR = "autenticar";
		public final static String LOGIN_ESQUECI_A_SENHA = "esqueci_a_senha";
		public final static String LOGIN_ENVIAR_TROCAR_SENHA = "enviar_trocar_senha";
		public final static String LOGIN_TROCAR_SENHA = "trocar_senha";
		public final static String LOGIN_CADASTRAR_SENHA = "cadastrar_senha";
		public final static String LOGIN_AUTORIZAR_DISPOSITIVO = "autorizar_dispositivo";
		public final static String LOGIN_CANCELAR = "cancelar";
		
		public final static String ESTANTE_ANO = "ano";
		public final static String ESTANTE_MEUS_SLIDES = "meus_slides";
		public final static String ESTANTE_PRODUTO_ABRIR = "produto/%s/abrir/%s";
		public final static String ESTANTE_PRODUTO_APAGAR = "produto/%s/apagar/%s";
		
		/**
		 * These two are a bare "%s", so the formatted value on its own becomes the whole string.
		 */
		public final static String ANO = "%s";
		public final static String INDICE_VER_PRODUTO = "%s";
		public final static String INDICE_VER_PRODUTO_VER_GRANDE_AREA = "%s/ver_grande_area/%s";
		
		public final static String MEUS_SLIDES_PRODUTOS_VER_TODOS = "produtos/ver_todos";
		public final static String MEUS_SLIDES_PRODUTOS = "produtos/%s";
		public final static String MEUS_SLIDES_PRODUTOS_ESPECIALIDADE = "produtos/%s/especialidade/%s";
		public final static String MEUS_SLIDES_PRODUTOS_ESPECIALIDADE_TEMA = "produtos/%s/especialidade/%s/tema/%s";
		
		public final static String SLIDE_DE_AULA = "tema/%s/slide";
		
		public final static String APOSTILA_VER_BOOKMARKS = "ver_bookmarks/%s";
		public final static String APOSTILA_ANOTAR_TEXTO = "anotar_texto/%s";
		public final static String APOSTILA_ANOTAR_AUDIO = "anotar_audio/%s";
		public final static String APOSTILA_VER_MARCADORES = "ver_marcadores/%s";
		public final static String APOSTILA_THUMBNAILS = "thumbnails/%s";
		public final static String APOSTILA_BUSCAR = "buscar/%s";
		public final static String APOSTILA_VIDEO = "%s/video/%s";
		public final static String APOSTILA_BOOKMARK = "bookmark/%s";
		
		public final static String APOSTILA_SUBLINHAR = "sublinhar/%s";
		public final static String APOSTILA_RISCAR = "riscar/%s";
		public final static String APOSTILA_MARCAR = "marcar/%s";
	}
	
	/**
	 * ESTANTE_BAIXAR takes one argument; the other values here are fixed strings.
	 */
	public class ServiceEvent {
		public final static String LOGIN = "login";
		public final static String LOGIN_TROCAR_SENHA = "trocar_senha";
		public final static String LOGIN_ESQUECI_A_SENHA = "esqueci_a_senha";
		public final static String LOGIN_CADASTRAR_SENHA = "cadastrar_senha";
		
		public final static String ESTANTE_BAIXAR = "baixar/%s";
	}
	
	/**
	 * Page ids are slash-separated paths; MEUS_SLIDES_GRANDE_AREA_ESPECIALIDADE_TEMA needs four
	 * arguments, in the order product, grande area, especialidade, tema.
	 */
	public class PageView {
		public final static String LOGIN = "login";
		
		public final static String ESTANTE = "estante";
		public final static String ESTANTE_PRODUTO = "estante/produto/%s";
		public final static String ESTANTE_GRANDE_AREA = "estante/produto/%s/grande_area/%s";
		
		public final static String APOSTILA = "apostila";
		public final static String APOSTILA_ID = "apostila/%s";
		public final static String APOSTILA_THUMBNAIL = "apostila/%s/thumbnail";
		
		public final static String GALERIA = "galeria";
		
		public final static String ANO = "ano";
		
		public final static String INDICE = "indice";
		
		public final static String MEUS_SLIDES = "meus_slides";
		public final static String MEUS_SLIDES_TODOS = "meus_slides/produtos/ver_todos";
		public final static String MEUS_SLIDES_PRODUTO = "meus_slides/produtos/%s";
		public final static String MEUS_SLIDES_GRANDE_AREA = "meus_slides/produtos/%s/grande_areas/%s";
		public final static String MEUS_SLIDES_TEMA = "meus_slides/produtos/%s/grande_areas/%s/tema/%s";
		public final static String MEUS_SLIDES_PRODUTOS = "meus_slides/produtos";
		public final static String MEUS_SLIDES_GRANDE_AREA_ESPECIALIDADE = "meus_slides/produtos/%s/grande_area/%s/especialidade/%s";
		public final static String MEUS_SLIDES_GRANDE_AREA_ESPECIALIDADE_TEMA = "meus_slides/produtos/%s/grande_area/%s/especialidade/%s/tema/%s";
		
		public final static String SLIDE_DE_AULA = "slide_de_aula";
		public final static String SLIDE_DE_AULA_TEMA = "slide_de_aula/tema/%s/slide/%s";
	}
	
	
	/**
	 * Plain screen names with no placeholders, usable as-is.
	 */
	public class Screen {
		public final static String LOGIN = "login";
		public final static String ANO = "ano";
		public final static String INDICE = "indice";
		public final static String ESTANTE = "estante";
		public final static String SLIDE_DE_AULA = "slide_de_aula";
		public final static String APOSTILA = "apostila";
		public final static String MEUS_SLIDES = "meus_slides";
	}
	

	/**
	 * Short type tags; sendEvent joins an eventType and eventId with "/", so passing URL with
	 * "login" gives the action "url/login".
	 */
	public class Type {
		public final static String URL = "url";
		public final static String UI = "ui";
	}
	
	/**
	 * Tracker.setScreenName stays set on the shared tracker, so later hits sent through it also
	 * carry pageId until another screen name is set.
	 */
	public static void sendPageView(Context context, String pageId) {
		if(context != null) {
			String medgrupoId = MyPreferences.getMedgrupoId(context, null);
			HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
			// Index 1 must match the custom dimension configured in the Analytics property; when
			// no id is stored the hit goes out without it.
			if(medgrupoId != null) builder.setCustomDimension(1, medgrupoId);
			
			Tracker tracker = MedreaderApplication.getDefaultTracker(context);
			tracker.setScreenName(pageId);
			tracker.send(builder.build());
		}
	}
	
	/**
	 * Category is screenId, action is eventType + "/" + eventId, and label is productId;
	 * ("estante", "ui", "produto/12/abrir/3", "12") gives the action "ui/produto/12/abrir/3". A
	 * null eventType turns into the text "null" in the action.
	 */
	public static void sendEvent(Context context, String screenId, String eventType, String eventId, String productId) {
		if(context != null) {
			String medgrupoId = MyPreferences.getMedgrupoId(context, null);
			HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
			if(medgrupoId != null) builder.setCustomDimension(1, medgrupoId);
			
			builder.setCategory(screenId)
				.setAction(eventType + "/" + eventId)
				.setLabel(productId);
			
			Tracker tracker = MedreaderApplication.getDefaultTracker(context);
			// This also changes the screen name for every later hit on the shared tracker.
			tracker.setScreenName(screenId);
			tracker.send(builder.build());
		}
	}

}

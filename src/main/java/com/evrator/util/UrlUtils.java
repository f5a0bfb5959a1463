/*
 * Builds request URLs for the app's web services by filling positional %s and %d slots in fixed
 * path templates under one base URL. It also signs media URLs with values read from stored
 * preferences, and offers MIME-type and connectivity lookups. Each builder is a stateless static
 * call that passes its arguments to String.format in template order, and most replace a null or
 * empty key with %20. Arguments go into the path verbatim, without URL encoding, so a value
 * containing '/' adds a path segment.
 */
package com.evrator.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.MimeTypeMap;

import com.evrator.beans.ThemeListItem;
import com.evrator.utils.CryptUtils;
import com.evrator.utils.MyPreferences;
import com.orhanobut.logger.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class UrlUtils {
	/**
	 * Read once at class load from the medreader.baseUrl system property, falling back to the
	 * default; every template below is concatenated from it at that point, so setting the property
	 * later changes nothing.
	 */
	private static final String BASE_URL = System.getProperty("medreader.baseUrl", "https://app.example");

	/**
	 * Slots are filled positionally, so a builder must pass at least as many arguments as the
	 * template has slots: String.format throws for a missing argument and ignores extras.
	 */
	private static final String VIDEO_INTRO =
		BASE_URL + "/services/videoIntro/%s/%s/%s/%s";

	/**
	 * Trailing literal segments take no argument; this template and UPLOAD_AUDIO differ only in
	 * the final M or A marker.
	 */
	private static final String UPLOAD_METADATA =
		BASE_URL + "/services/save/%s/%s/%s/%s/%s/M";

	private static final String UPLOAD_AUDIO =
		BASE_URL + "/services/save/%s/%s/%s/%s/%s/A";

	private static final String DOWNLOADAPOSTILAS_URL =
		BASE_URL + "/services/downloadlow/%s/%s/%s/%s/%s/%s/1.5.4";

	private static final String PERMISSAO_URL =
		BASE_URL + "/services/permissao/%s/%s/%s/%s/%s/%s/1.5.4";

	private static final String VIDEO_MIOLO =
		BASE_URL + "/services/videoMiolo/%s/%s/%s/%s/%s";

	private static final String GALLERY_LIST =
		BASE_URL + "/services/gallery/%s/%s/%s/%s";

	private static final String VIDEO_QUESTAO =
		BASE_URL + "/services/videoQuestao/%s/%s/%s/%s";

	private static final String DOUBT_GET =
		BASE_URL + "/doubts/getList/%s/%s/%s/%s/%s/MEDREADERANDROID";

	private static final String DOUBT_POST =
		BASE_URL + "/doubts/send/%s/%s/%s/%s/%s/%s/%s/MEDREADERANDROID";

	private static final String DOUBT_DELETE =
		BASE_URL + "/doubts/remove/%s/%s/%s/%s/%s/%s/%s/MEDREADERANDROID";

	/**
	 * The only template with a %d slot, so its page argument must be integral; getDoubtFAQUrl
	 * passes an int.
	 */
	private static final String DOUBT_FAQ =
		BASE_URL + "/doubts/getFaq/%s/%s/%s/%s/%s/%d/MEDREADERANDROID";

	private static final String CROWD_UPLOAD =
		BASE_URL + "/crowds/upload/%s/%s/%s/MEDREADERANDROID";

	private static final String CROWD_POST =
		BASE_URL + "/crowds/send/%s/%s/%s/%s/%s/MEDREADERANDROID";

	private static final String CROWD_DELETE =
		BASE_URL + "/crowds/remove/%s/%s/%s/%s/%s/MEDREADERANDROID";

	private static final String CROWD_USERS =
		BASE_URL + "/crowds/getUsers/%s/%s/%s/%s/%s/MEDREADERANDROID";

	private static final String CROWD_MEDGRUPO =
		BASE_URL + "/crowds/getMed/%s/%s/%s/%s/%s/MEDREADERANDROID";

	private static final String APOSTILA_DETAIL =
		BASE_URL + "/books/info/%s/%s/%s/%s/%s";

	private static final String SURVEY_SLIDES =
		BASE_URL + "/survey/slides/%s/%s/%s/%s/%s";

	private static final String SURVEY_LISTINFO =
		BASE_URL + "/survey/listinfo/%s/%s/%s/%s/%s/%s";

	private static final String SURVEY_VOTE_BY_THEME =
		BASE_URL + "/survey/voteByThemeHex/%s/%s/%s/%s/%s";

	/**
	 * Same path and four arguments as LOGIN_LOGIN, plus one extra fixed trailing segment.
	 */
	private static final String LOGIN_CHECKDEVICE =
		BASE_URL + "/login/login/%s/%s/%s/%s/1.5.4/1";

	private static final String LOGIN_LOGIN =
		BASE_URL + "/login/login/%s/%s/%s/%s/1.5.4";

	private static final String LOGIN_CHANGE =
		BASE_URL + "/login/changepassword/%s/%s/%s/%s/%s/1.5.4";

	private static final String LOGIN_FORGOT =
		BASE_URL + "/login/requestpassword/%s/%s/%s/1.5.4";

	private static final String LOGIN_REGISTER =
		BASE_URL + "/login/registerpassword/%s/%s/%s/%s/1.5.4";

	public static String getBaseUrl() {
		return BASE_URL;
	}

	public static String getPermissaoUrl(
		String deviceId, String cpf, String accessKey,
		String ean, String daId, String platform) {
		// A null or empty accessKey becomes %20, the encoded space, so the path keeps its segment
		// count: deviceId d, cpf c, null key, ean e, daId x and platform p give
		// BASE_URL/services/permissao/d/c/%20/e/x/p/ followed by the fixed suffix. The %20 is
		// passed as an argument, so format does not read it as a specifier.
		return String.format(
			PERMISSAO_URL, deviceId, cpf, accessKey == null || "".equals(accessKey) ? "%20" : accessKey,
			ean, daId, platform);
	}

	public static String getDownloadapostilasUrl(
		String deviceId, String cpf, String accessKey, String ean,
		String apostilaId, String platform) {
		return String.format(
			DOWNLOADAPOSTILAS_URL, deviceId, cpf,
			accessKey == null || "".equals(accessKey) ? "%20" : accessKey, ean,
			apostilaId, platform);
	}

	/**
	 * Arguments are reordered from the parameter list: token goes third, platform fourth, and a
	 * fixed literal fills the fifth slot.
	 */
	public static String getSurveySlides(String deviceId, String cpf, String platform, String token) {
		return String.format(SURVEY_SLIDES, deviceId, cpf,
			token == null || "".equals(token) ? "%20" : token,
			platform, "1.5.4");
	}

	public static String getSurveyListInfo(String deviceId, String cpf, String platform, String token, String bookId) {
		return String.format(SURVEY_LISTINFO, deviceId, cpf,
			token == null || "".equals(token) ? "%20" : token,
			platform,  bookId, "1.5.4");
	}

	/**
	 * The vote's bytes, taken in the platform default charset, pass through Hash.convertToHex, and
	 * that result fills the last slot.
	 */
	public static String getVoteUrl(String deviceId, String cpf, String token, String platform, String vote) {
		return String.format(SURVEY_VOTE_BY_THEME, deviceId, cpf,
			token == null || "".equals(token) ? "%20" : token,
			platform, Hash.convertToHex(vote.getBytes()));
	}

	/**
	 * Packs the theme fields and the vote into one hyphen-joined string and sends it through the
	 * same voteByThemeHex template as getVoteUrl. For example, book 12, vote 5, produto 3,
	 * professor 4, temaId 5, aulaId 6 and observation ok give 12-5-3-4-5-6-ok. The int casts make
	 * the ids integral, as the %d slots require.
	 */
	public static String getVoteByThemeUrl(String deviceId, String cpf, String token, String vote, String observacao, String platform, ThemeListItem tema) {
		//[livro]-[nota]-[produto]-[professor]-[modulo]-[aula]-[observacao]
		String data = String.format("%s-%s-%d-%d-%d-%d-%s", tema.getBookID(), vote, tema.getProdutoID(), (int) tema.getProfessorID(), (int) tema.getTemaId(), (int) tema.getAulaId(), observacao);
		// Logs the plain joined string before it is converted.
		Logger.d("Sending: %s", data);
		return String.format(SURVEY_VOTE_BY_THEME, deviceId, cpf,
			token == null || "".equals(token) ? "%20" : token,
			platform,
			Hash.convertToHex(data.getBytes())
		);
	}

	public static String getNewLoginUrl(String deviceId, String email,
										String device, String platform) {
		// Here device, not deviceId, is the slot that falls back to %20; deviceId and email are
		// inserted as given.
		return String.format(LOGIN_LOGIN, deviceId, email,
			device == null || "".equals(device) ? "%20" : device,
			platform);
	}

	public static String getCheckDeviceLoginUrl(String deviceId, String email,
												String device, String platform) {
		return String.format(LOGIN_CHECKDEVICE, deviceId, email,
			device == null || "".equals(device) ? "%20" : device,
			platform);
	}

	public static String getForgotPasswordUrl(String deviceId, String email,
											  String platform) {
		// No slot here has a %20 fallback, so a null argument is formatted as the text null.
		return String.format(LOGIN_FORGOT, deviceId, email, platform);
	}

	public static String getChangePasswordUrl(String deviceId, String email,
											  String accessKey,
											  String newPassword, String platform) {
		// The new password goes into the path as given, without the fallback the access key gets.
		return String.format(LOGIN_CHANGE, deviceId, email,
			accessKey == null || "".equals(accessKey) ? "%20" : accessKey,
			newPassword,
			platform);
	}

	public static String getRegisterPasswordUrl(String deviceId,
												String email, String password, String platform) {
		return String.format(LOGIN_REGISTER, deviceId, email,
			password == null || "".equals(password) ? "%20" : password,
			platform);
	}

	public static String getVideoIntroUrl(String deviceId, String mobileId,
										  String accessKey, String ean) {
		return String.format(VIDEO_INTRO, deviceId, mobileId,
			accessKey == null || "".equals(accessKey) ? "%20" : accessKey,
			ean);
	}

	public static String getApostilaDetailUrl(String deviceId,
											  String mobileId, String accessKey, String ean, String apostilaId) {
		return String.format(APOSTILA_DETAIL, deviceId, mobileId,
			accessKey == null || "".equals(accessKey) ? "%20" : accessKey,
			ean, apostilaId);
	}

	public static String getDoubtPostUrl(String deviceId,
										 String mobileId, String accessKey, String ean, String apostilaId,
										 String pageNo, String doubt) {
		return String.format(DOUBT_POST, deviceId, mobileId,
			accessKey == null || "".equals(accessKey) ? "%20" : accessKey, ean,
			apostilaId, pageNo, doubt);
	}

	public static String getDoubtDeleteUrl(String deviceId, String mobileId,
										   String accessKey, String ean, String apostilaId,
										   String pageNo, String quesitonId) {
		return String.format(DOUBT_DELETE, deviceId, mobileId,
			accessKey == null || "".equals(accessKey) ? "%20" : accessKey,
			ean, apostilaId, pageNo, quesitonId);
	}

	public static String getDoubtFAQUrl(String deviceId, String mobileId,
										String accessKey, String ean, String apostilaId,
										int pageNo) {
		return String.format(DOUBT_FAQ, deviceId, mobileId,
			accessKey == null || "".equals(accessKey) ? "%20" : accessKey,
			ean, apostilaId, pageNo);
	}

	public static String getDoubtListUrl(String deviceId,
										 String mobileId, String accessKey, String ean, String apostilaId) {
		return String.format(DOUBT_GET, deviceId, mobileId,
			accessKey == null || "".equals(accessKey) ? "%20" : accessKey,
			ean, apostilaId);
	}

	public static String getVideoMioloUrl(String deviceId,
										  String mobileId, String accessKey, String moduleId, String apostilaId) {
		return String.format(VIDEO_MIOLO, deviceId, mobileId,
			accessKey == null || "".equals(accessKey) ? "%20" : accessKey,
			moduleId, apostilaId);
	}

	public static String getVideoQuestaoUrl(String deviceId,
											String mobileId, String accessKey, String dbVideoQuestaoId) {
		return String.format(VIDEO_QUESTAO, deviceId, mobileId,
			accessKey == null || "".equals(accessKey) ? "%20" : accessKey,
			dbVideoQuestaoId);
	}

	public static String getPhotoGalleryUrl(String deviceId,
											String mobileId, String accessKey, String apostilaId) {
		return String.format(GALLERY_LIST, deviceId, mobileId,
			accessKey == null || "".equals(accessKey) ? "%20" : accessKey,
			apostilaId);
	}

	public static String getUploadMetadataUrl(String deviceId,
											  String mobileId, String accessKey, String uid, String key) {
		return String.format(UPLOAD_METADATA, deviceId, mobileId,
			accessKey == null || "".equals(accessKey) ? "%20" : accessKey,
			uid, key);
	}

	public static String getUploadAudioUrl(String deviceId,
										   String mobileId, String accessKey, String uid, String key) {
		return String.format(UPLOAD_AUDIO, deviceId, mobileId,
			accessKey == null || "".equals(accessKey) ? "%20" : accessKey,
			uid, key);
	}

	public static String getCrowdUsersUrl(String deviceId, String mobileId,
										  String accessKey, String apostilaId, String keyKey) {
		// The crowd builders insert accessKey unchanged, with no %20 fallback. A null key is
		// formatted as null, and an empty key leaves two adjacent slashes.
		return String.format(CROWD_USERS, deviceId, mobileId, accessKey,
			apostilaId, keyKey);
	}

	public static String getCrowdMedgrupoUrl(String deviceId,
											 String mobileId, String accessKey, String apostilaId, String pageNo) {
		return String.format(CROWD_MEDGRUPO, deviceId, mobileId,
			accessKey, apostilaId, pageNo);
	}

	public static String getCrowdPostUrl(String deviceId, String mobileId,
										 String accessKey, String apostilaId, String pages) {
		return String.format(CROWD_POST, deviceId, mobileId, accessKey,
			apostilaId, pages);
	}

	public static String getCrowdUploadUrl(String deviceId, String mobileId,
										   String accessKey) {
		return String.format(CROWD_UPLOAD, deviceId, mobileId, accessKey);
	}

	public static String getCrowdDelete(String deviceId, String mobileId,
										String accessKey, String ean,
										String crowdId) {
		return String.format(CROWD_DELETE, deviceId, mobileId, accessKey,
			ean, crowdId);
	}

	/**
	 * Returns null when no extension is found or MimeTypeMap knows no type for the extension.
	 */
	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

	/**
	 * Returns null if url cannot be parsed. Otherwise it returns url with id, key, expires and msg
	 * parameters appended, msg being CryptUtils.HMACSHA1 of id, expiry and path with the stored
	 * secret.
	 */
	public static String getMediaUrl(Context context, String url) {
		URL mediaurl;
		try {
			mediaurl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		// Only the path is signed; URL.getPath excludes host and query, so query parameters
		// already on url are not covered by msg.
		String urlPath = mediaurl.getPath();

		// Missing preferences default to empty strings, which are then signed and appended as they
		// are.
		String id = MyPreferences.getMedgrupoId(context, "");
		String secret = MyPreferences.getSecret(context, "");
		String key = MyPreferences.getAccess(context, "");

		// expires one hour from now, rounded to the nearest minute
		long expire = (int) (System.currentTimeMillis() / 1000) + 1 * 3600;
		// Math.round yields an int, and multiplying by 60 keeps expire a whole number of minutes
		// in epoch seconds.
		expire = Math.round((float) expire / 60f) * 60;

		// Values are joined with colons: id 7, expiry E and path /v/a.mp4 give 7:E:/v/a.mp4.
		String io = id + ":" + expire + ":" + urlPath;
		String msg = CryptUtils.HMACSHA1(io, secret);

		String msgEncoded = "";
		try {
			// URL-encodes the signature so it can sit in a query value; if encoding throws,
			// msgEncoded stays empty and the URL is still returned.
			msgEncoded = URLEncoder.encode(msg, "utf-8");
		} catch (Exception e) {

		}

		// Parameters are joined with & directly onto url and no ? is added, so url must already
		// carry a query string.
		String fimurl = url + "&id=" + id + "&key="
			+ key + "&expires=" + expire + "&msg=" + msgEncoded;

		return fimurl;
	}


	/**
	 * False when there is no active network or it is not connected; context must supply the
	 * connectivity system service.
	 */
	public static boolean isNetworkAvailable(final Context context) {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}

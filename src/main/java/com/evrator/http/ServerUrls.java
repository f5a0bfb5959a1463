/*
 * Builds the permission and download URLs through UrlUtils, passing the device id from
 * Util.getDevice and a client name chosen by the isTablet boolean resource.
 */
package com.evrator.http;

import android.content.Context;

import br.com.medgrupo.medreader.R;

import com.evrator.util.UrlUtils;
import com.evrator.utils.Util;
import com.orhanobut.logger.Logger;

public class ServerUrls {

	public static String getUtlApostilas(Context c, String cpf, String token, String idProduto, String idGrandeArea){
		// Tablets send MEDREADERANDROID and phones MEDREADERANDROID_PHONE; getUrlDownloadApostila
		// applies the same rule.
		String url = UrlUtils.getPermissaoUrl(Util.getDevice(c), cpf, token, idProduto, idGrandeArea, (c.getResources().getBoolean(R.bool.isTablet) ?  "MEDREADERANDROID" : "MEDREADERANDROID_PHONE" ));
		Logger.d("URL = " + url);
		return url;
	}
	
	public static String getUrlDownloadApostila(Context c, String cpf , String token, String idProduto, String idApostila){
		return UrlUtils.getDownloadapostilasUrl(Util.getDevice(c), cpf , token, idProduto, idApostila,(c.getResources().getBoolean(R.bool.isTablet) ?  "MEDREADERANDROID" : "MEDREADERANDROID_PHONE" ));
	}
}

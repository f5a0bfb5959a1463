/*
 * Saves a document's annotations to the annots file under its directory through the parent file
 * manager, then uploads that file to the server. A failed instance upload marks the book pending
 * in preferences, and a successful static upload clears that flag. It also tracks which pages are
 * marked loaded, in an int array sized by setNumberOfPages, and derives ids for annotations from
 * their rectangle coordinates.
 */
package com.evrator.pdf.manager;

import android.content.Context;
import android.util.Log;

import com.evrator.core.RestClient;
import com.evrator.data.Apostila;
import com.evrator.pdf.util.Config;
import com.evrator.util.UrlUtils;
import com.evrator.utils.MyPreferences;
import com.evrator.utils.Util;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONObject;

public class AnnotationFileManager extends HashMapArrayListFileManager {

    public interface AnnotationUploadListener {
        public void onSuccess(boolean success);
    }

    public interface AnnotationUploadAllListener {
        public void onSuccess(boolean success, int index, int total);
    }

    /**
     * Null until setNumberOfPages runs; setPageIsLoaded and isPageLoaded throw
     * NullPointerException if called before it.
     */
    private int [] pagesLoaded = null;

    private Context context;
    private Apostila apostila;

    private AnnotationUploader annotationUploader;

    /**
     * Construtor padrão
     * @param dirName - Nome do diretório do documento a ser aberto
     */
    public AnnotationFileManager(Context context, String dirName, Apostila apostila) {
        super(dirName);
        this.context = context;
        this.apostila = apostila;
        // save later hands this same path to upload.
        this.fileName = dirName+"/annots";
        annotationUploader = new AnnotationUploader(context, null);
    }

    /**
     * Concatenates the floor of each coordinate as decimal integers and returns the MD5 of that
     * string from Config.md5; an empty array gives null. Example: {10.7, 20.2, -3.5} becomes
     * "1020-4" before hashing, so rectangles that differ only in fractions share an id.
     */
    public static String generateGuid(float [] rects) {
        String guid = "";

        for (int i = 0; i < rects.length; i++)
            guid += String.valueOf(((int)Math.floor(rects[i])));

        guid = "".equals(guid) ? null : Config.md5(guid);

        return guid;
    }

    /**
     * Salva as anotações em arquivo e SE CONSEGUIR tenta fazer upload das mesmas para o servidor. Caso ocorra um problema
     * no upload, o documento é marcado como pendente
     * @return
     */
    @Override
    public boolean save() {

        boolean result = false;

        result = super.save();

        // only means to be saved if it was possible to save to file
        if(result) {
            // The returned value reflects only the file write; upload failures show up only
            // through the pending flag.
            upload(fileName);
        }

        return result;
    }

    /**
     * Cria o vetor para indicar quais páginas já foram carregadas
     * @param nOfPages
     */
    public void setNumberOfPages(int nOfPages) {
        // Replaces any earlier array, so every page goes back to not loaded; a negative count
        // throws NegativeArraySizeException.
        pagesLoaded = new int[nOfPages];
        for(int i = 0; i < pagesLoaded.length; i++) {
            pagesLoaded[i] = 0;
        }
    }

    /**
     * Seta uma página como carregada
     * @param pageno
     */
    public void setPageIsLoaded(int pageno) {
        // Page numbers out of range are ignored rather than throwing.
        if(pageno >=0 && pageno < pagesLoaded.length) {
            pagesLoaded[pageno] = 1;
        }
    }

    /**
     * Retorna se uma página foi carregada ou não
     * @param pageno
     * @return
     */
    public boolean isPageLoaded(int pageno) {
        // Out-of-range pages report false instead of throwing.
        if(pageno >=0 && pageno < pagesLoaded.length) {
            return (pagesLoaded[pageno] > 0);
        }
        return false;
    }


    public void upload(final String filePath) {
        // Uploads with this document's product and id; only a failed upload touches preferences,
        // setting the book as pending.
        annotationUploader.upload(filePath, apostila.getIdProduto(), apostila.getId(), new AnnotationUploader.AnnotationUploadListener() {
            @Override
            public void onSuccess(boolean success) {
                if(!success) {
                    MyPreferences.setBookIsPending(context, apostila.getId(), true);
                }
            }
        });
    }

    /**
     * Posts the file at filePath as multipart field "annots" to a URL built from the device id and
     * the CPF and token read from preferences. The optional listener gets false when the file is
     * missing or cannot be attached, or when either failure callback fires, and gets true on a
     * JSON object success.
     */
    public static void upload(final Context context, final String filePath, final String produtoId, final String apostilaId, final AnnotationUploadListener listener) {

        File file = new File(filePath);

        if(file.exists()) {

            RequestParams params = new RequestParams();

            try {
                params.put("annots", file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // FINISH WITH FALSE UPLOAD
                if(listener != null)
                    listener.onSuccess(false);
                return;
            }

            String uniqueId = Util.getDevice(context);

            String tokenEncode = MyPreferences.getToken(context, "%20");
            String cpfEncode = MyPreferences.getCPF(context, "%20");
            String url = UrlUtils.getUploadMetadataUrl(uniqueId, cpfEncode, tokenEncode, produtoId, apostilaId);

            RestClient.post(context, url, params, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            Log.i("AnnotationSync", "OK " + response);

                            // FINISH WITH TRUE UPLOAD
                            if(listener != null)
                                listener.onSuccess(true);
                            
                            // Runs after the listener, and only on success; failures leave the
                            // pending flag unchanged.
                            MyPreferences.setBookIsPending(context, apostilaId, false);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            Log.i("AnnotationSync", "NOK");

                            // FINISH WITH FALSE UPLOAD
                            if(listener != null)
                                listener.onSuccess(false);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            Log.i("AnnotationSync", "NOK");

                            // FINISH WITH FALSE UPLOAD
                            if(listener != null)
                                listener.onSuccess(false);
                        }

                        @Override
                        public void onFinish() {

                        }


                    }
            );

        } else {

            // A missing file reports false with no network call and no change to the pending flag.
            if(listener != null)
                listener.onSuccess(false);
        }
    }
}

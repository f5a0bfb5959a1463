package com.evrator.services;

import com.evrator.pdf.model.Crowd;
import com.evrator.pdf.model.MedListCrowdService;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

/**
 * Retrofit client for the crowd endpoints. Every call is asynchronous and answers through its
 * Callback. Identity (device, cpf, token) travels in the URL path, so none of these values may be
 * null, because Retrofit rejects null path values.
 */
public interface MedgrupoService {
    /**
     * send is the only call without a {version} segment. upload sends the file name and file as
     * multipart parts, while metadata puts uid, curso and apostila in the path and only the JSON
     * file in the body.
     */
    @GET("/login/inadimplencia/{device_id}/{cpf}/{token}/{ordem_de_venda}/MEDREADERANDROID/{version}")
    public void inadimplencia(@Path("device_id") final String device, @Path("cpf") String cpf, @Path("token") String token,
                              @Path("ordem_de_venda") final long ordemDeVenda, @Path("version") final int version, final Callback<ServiceResponse> callback);

    /**
     * Retrofit client for GET /crowds/getMed/
     *
     * @param device    device id
     * @param cpf       the CPF for the current user
     * @param token    the token for the current user
     * @param apostila id of the apostila
     * @param pageNo   page number
     */
    @GET("/crowds/getMed/{device_id}/{cpf}/{token}/{id_apostila}/{pageno}/MEDREADERANDROID/{version}")
    public void getMed(@Path("device_id") final String device, @Path("cpf") String cpf, @Path("token") String token,
                       @Path("id_apostila") String apostila, @Path("pageno") final String pageNo, @Path("version") final int version, final Callback<MedListCrowdService> callback);

    /**
     * Retrofit client for POST /crowds/upload/
     *
     * @param deviceId   device id
     * @param cpf        the CPF for the current user
     * @param token     the token for the current user
     * @param fileName   the name of the file being uploaded
     * @param uploadfile the file itself
     */
    @Multipart
    @POST("/crowds/upload/{device_id}/{cpf}/{token}/MEDREADERANDROID/{version}")
    public void upload(@Path("device_id") final String deviceId, @Path("cpf") final String cpf, @Path("token") final String token,
                       @Part("filename") final String fileName, @Part("uploadedfile") final TypedFile uploadfile, @Path("version") final int version, final Callback<ServiceUrlResponse> callback);

    /**
     * Retrofit client for POST /crowds/send/
     *
     * @param crowd     crowd to be sent
     * @param deviceId  device id
     * @param cpf       the CPF for the current user
     * @param token    the token for the current user
     * @param callback  the callback that will be called
     */
    @POST("/crowds/send/{device_id}/{cpf}/{token}/MEDREADERANDROID")
    public void send(@Body final Crowd crowd, @Path("device_id") final String deviceId, @Path("cpf") final String cpf, @Path("token") final String token, final Callback<ServiceResponse> callback);

    /**
     * Retrofit client for POST /crowds/metadata/
     *
     * @param deviceId   device id
     * @param cpf        the CPF for the current user
     * @param token     the token for the current user
     * @param uploadfile file to be sent
     * @param uid        identification of the crowd
     * @param curso      discipline of the crowd
     * @param apostila   apostila identificator
     * @param version    version of the android app
     */
    @Multipart
    @POST("/crowds/metadata/{device_id}/{cpf}/{token}/{uid}/{curso}/{apostila}/MEDREADERANDROID/{version}")
    public void metadata(@Path("device_id") final String deviceId, @Path("cpf") final String cpf, @Path("token") final String token,
                         @Part("uploadedfile") final TypedFile uploadfile, @Path("uid") final String uid,
                         @Path("curso") final String curso, @Path("apostila") final String apostila, @Path("version") final int version,
                         final Callback<ServiceResponse> callback);
}

/*
 * Retrofit description of two form POSTs to the doubts endpoints, each filling the path segments
 * from its @Path arguments. Both methods are synchronous and return the parsed ServiceResponse, so
 * on Android they must be called off the main thread, as DoubtJob does.
 */
package com.evrator.pdf.util;

import com.evrator.services.ServiceResponse;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;

public interface DoubtInterface {
    @FormUrlEncoded
    @POST("/doubts/send/{device_id}/{cpf}/{token}/{productId}/{bookId}/{pageno}/{doubtUDID}/MEDREADERANDROID")
    ServiceResponse send(@Field("texto") String texto, @Path("device_id") String device_id,
                         @Path("cpf") String cpf, @Path("token") String token,
                         @Path("productId") String productId, @Path("bookId") String bookId,
                         @Path("pageno") String pageno, @Path("doubtUDID") String doubtUDID);
    /**
     * Unlike send, remove carries no form body; everything it needs is in the path.
     */
    @POST("/doubts/remove/{device_id}/{cpf}/{token}/{productId}/{bookId}/{pageno}/{doubtUDID}/MEDREADERANDROID")
    ServiceResponse remove(@Path("device_id") String device_id,
                         @Path("cpf") String cpf, @Path("token") String token,
                         @Path("productId") String productId, @Path("bookId") String bookId,
                         @Path("pageno") String pageno, @Path("doubtUDID") String doubtUDID);
}

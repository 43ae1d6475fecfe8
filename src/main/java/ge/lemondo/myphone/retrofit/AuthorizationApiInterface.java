/*
 * Retrofit description of the sign-in endpoints, resolved against the base URL set in
 * ServiceFactory. It covers sending a PIN code, checking it, and logging in. Every call carries a
 * CheckKey parameter, and each returns a model that ResponseCallBack can judge by its error code.
 */
package ge.lemondo.myphone.retrofit;

import ge.lemondo.myphone.retrofit.responsemodels.ResBooleanResult;
import ge.lemondo.myphone.retrofit.responsemodels.ResLogin;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AuthorizationApiInterface {

    @FormUrlEncoded
    @POST("SendPinCode")
    Call<ResBooleanResult> sendPinCode(@Field("MobileNo")String phoneNumber,@Field("CheckKey") String checkKey);

    /**
     * This is a GET, so the phone number, PIN and CheckKey travel as URL query parameters, not in
     * a body.
     */
    @GET("CheckPinCode")
    Call<ResBooleanResult> checkPinCode(@Query("MobileNo")String phone,@Query("PinCode")String pin,@Query("CheckKey")String checkKey);

    @FormUrlEncoded
    @POST("Login")
    Call<ResLogin> login(@Field("UserName")String username, @Field("Password")String password, @Field("MobileNo")String phoneNo, @Field("CheckKey")String checkkey);
}

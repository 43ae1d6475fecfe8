/*
 * Retrofit description of general account endpoints: terms text by language, blocking or
 * unblocking a phone number for a user, listing the blocked numbers, and updating a user's
 * birthday and gender. Each method returns a Call whose model extends ResponseBaseModel, so
 * results can be handled by ResponseCallBack.
 */
package ge.lemondo.myphone.retrofit;

import ge.lemondo.myphone.retrofit.responsemodels.ResBooleanResult;
import ge.lemondo.myphone.retrofit.responsemodels.ResGetBlockedPhoneList;
import ge.lemondo.myphone.retrofit.responsemodels.ResGetTerms;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface CommonApiInterface {

    @GET("GetTerms")Call<ResGetTerms> getTerms(@Query("Lang") String language,@Query("CheckKey")String checkKey);
    /**
     * The boolean is written into the query as "true" or "false". The endpoint path is sent
     * exactly as written.
     */
    @GET("ToogleBlock")Call<ResBooleanResult> toggleBlock(@Query("UserId")String userId,@Query("PhoneNo")String phoneNo, @Query("IsBlocked") boolean isBlocked, @Query("CheckKey") String checkKey);
    @GET("BlockedPhoneList")Call<ResGetBlockedPhoneList> getBlockedPhoneList(@Query("UserId")String userID,@Query("CheckKey")String checkKey);

    /**
     * Form-encoded POST in which gender is sent as an int, while birthday is whatever string the
     * caller passes.
     */
    @FormUrlEncoded
    @POST("UpdateUserInfo") Call<ResBooleanResult> updateUserInfo(@Field("UserId")String userId, @Field("Birthday") String birthday, @Field("Gender") int gender, @Field("CheckKey")String checkKey);
}

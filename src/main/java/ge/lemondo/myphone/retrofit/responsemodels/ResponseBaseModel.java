/*
 * Error fields shared by ResBooleanResult, ResGetTerms and ResLogin; Gson fills ErrorCode and
 * ErrorDescription, and both stay null when absent.
 */
package ge.lemondo.myphone.retrofit.responsemodels;

import com.google.gson.annotations.SerializedName;

public class ResponseBaseModel {

    @SerializedName("ErrorCode")
    private String errorCode;

    @SerializedName("ErrorDescription")
    private String errorDescription;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}

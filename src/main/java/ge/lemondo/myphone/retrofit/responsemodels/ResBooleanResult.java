/*
 * Reply whose Result flag stays false when the key is missing; GetPinCodeActivity proceeds only
 * when it is true.
 */
package ge.lemondo.myphone.retrofit.responsemodels;

import com.google.gson.annotations.SerializedName;

public class ResBooleanResult extends ResponseBaseModel {

    @SerializedName("Result")
    private boolean result;

    public boolean getResult() {
        return result;
    }
}

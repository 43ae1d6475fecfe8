/*
 * Reply carrying the terms text under Terms, null when the reply omits it.
 */
package ge.lemondo.myphone.retrofit.responsemodels;

import com.google.gson.annotations.SerializedName;

public class ResGetTerms extends ResponseBaseModel {

    @SerializedName("Terms")
    private String terms;

    public String getTerms() {
        return terms;
    }
}

/*
 * Holds the blocked phone numbers read from the "BlockedPhones" JSON field and hands them to the
 * application as one bar-delimited string.
 */
package ge.lemondo.myphone.retrofit.responsemodels;

import com.google.gson.annotations.SerializedName;

import ge.lemondo.myphone.ui.common.MyApplication;

import java.util.List;

public class ResGetBlockedPhoneList extends ResponseBaseModel {

    @SerializedName("BlockedPhones")
    private List<String> phonesList;

    public List<String> getPhonesList() {
        return phonesList;
    }

    public void setPhonesList(List<String> phonesList) {
        this.phonesList = phonesList;
    }

    /**
     * Each number is wrapped in bars, so ["555", "777"] becomes "|555|777|" and an empty list
     * gives "|".
     */
    public void populateResult() {
        String result = "|";
        for (int i = 0; i < phonesList.size(); i++) {
            String number = phonesList.get(i);
            result += number + "|";
        }
        MyApplication.getInstance().setBlockedContacts(result);
    }
}

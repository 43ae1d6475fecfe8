/*
 * Holds one address-book contact in memory: ids and lookup key, name parts, photo URIs, a favorite
 * flag, a myphoneNumber flag, and lists of phones, mail addresses and websites. Each list is
 * created on first access, so its getter never returns null, and callers fill it by adding to the
 * returned list. The String-based photo setters parse the text into a Uri and ignore null or empty
 * input.
 */
package ge.lemondo.myphone.models;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Contact {

    private boolean myphoneNumber;
    private boolean isFavorite;
    private long id, rawId;
    private String lookupKey;
    private Uri thumbnailPhotoUri, photoUri;
    private List<Phone> phonesList;
    private List<ContactElement> mailsList;
    private List<ContactElement> websiteList;
    private String firstName, lastName;

    public Uri getThumbnailPhotoUri() {
        return thumbnailPhotoUri;
    }

    /**
     * Null or empty text leaves any earlier thumbnail in place rather than clearing it.
     */
    public void setThumbnailPhotoUri(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            thumbnailPhotoUri = Uri.parse(uri);
        }
    }

    public boolean isMyphoneNumber() {
        return myphoneNumber;
    }

    public void setMyphoneNumber(boolean myphoneNumber) {
        this.myphoneNumber = myphoneNumber;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Splits on single spaces: the first token becomes the first name and the rest, joined by
     * spaces, the last name, e.g. "Ann Mary Lee" gives "Ann" and "Mary Lee". Null or empty input
     * changes nothing.
     */
    public void setFullName(String fullName) {
        if (!TextUtils.isEmpty(fullName)) {
            String[] names = fullName.split(" ");
            firstName = names[0];
            // Reset before the loop so that a one-word name such as "Ann" ends with an empty last
            // name, not one left over from an earlier call.
            lastName = "";
            for (int i = 1; i < names.length; i++) {
                // The separator goes only before the second and later tokens, so the last name has
                // no leading space.
                lastName += (i > 1 ? " " : "") + names[i];
            }
        }
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Joins the two parts with one space, so after setFullName("Ann") the result is "Ann " with a
     * trailing space.
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(Uri detailsPhotoUri) {
        this.photoUri = detailsPhotoUri;
    }

    public void setPhotoUri(String detailsPhotoUri) {
        if (!TextUtils.isEmpty(detailsPhotoUri)) {
            this.photoUri = Uri.parse(detailsPhotoUri);
        }
    }

    public long getRawId() {
        return rawId;
    }

    public void setRawId(long rawId) {
        this.rawId = rawId;
    }

    /**
     * Returns the live list, not a copy, so anything the caller adds is kept on the contact.
     */
    public List<Phone> getPhonesList() {
        if (phonesList == null) {
            phonesList = new ArrayList<>();
        }
        return phonesList;
    }

    public List<ContactElement> getMailsList() {
        if (mailsList == null) {
            mailsList = new ArrayList<>();
        }
        return mailsList;
    }

    public List<ContactElement> getWebsiteList() {
        if (websiteList == null) {
            websiteList = new ArrayList<>();
        }
        return websiteList;
    }

}

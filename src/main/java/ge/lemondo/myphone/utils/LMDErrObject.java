/*
 * Carries an error's code, message and description. The static factories build a complete instance
 * in one call, and the setters let a holder fill in or change it afterwards.
 */
package ge.lemondo.myphone.utils;

/**
 * Error filled in by LMDDBHelper. Code -1 means no error.
 */
public class LMDErrObject {

    private int code;
    private String message;
    private String description;

    /**
     * Fills all three fields of a new instance as given; nothing is checked, so a null message or
     * description is kept.
     */
    public static LMDErrObject error(int code, String message, String description) {
        LMDErrObject error = new LMDErrObject();
        error.code = code;
        error.message = message;
        error.description = description;
        return error;
    }

    /**
     * An instance with the ErrorCodes.BlANK_ERR code and a null message and description.
     */
    public static LMDErrObject emptyError() {
        return error(ErrorCodes.BlANK_ERR, null, null);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

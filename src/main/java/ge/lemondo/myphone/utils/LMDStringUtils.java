package ge.lemondo.myphone.utils;

public class LMDStringUtils {

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean IsNullOrBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * The text before the last occurrence of c, e.g. "/db/myphone.sqlite" and '/' give "/db"; the
     * whole text when c does not occur.
     */
    public static String substringUpToLastOccurance(String s, char c) {
        int index = s.lastIndexOf(c);
        return index < 0 ? s : s.substring(0, index);
    }
}

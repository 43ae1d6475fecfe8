/*
 * Exposes one permission name as a string constant nested in a permission holder class.
 */
package ge.lemondo.myphone;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}

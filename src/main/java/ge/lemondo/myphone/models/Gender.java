/*
 * The two gender constants that a login reply's Gender value is matched against.
 */
package ge.lemondo.myphone.models;

public enum Gender {
    MALE, FEMALE
}

package ge.lemondo.myphone.models;

/**
 * An e-mail or website row of a contact: the Data row id, its value and label. labelType is the
 * provider's TYPE column.
 */
public class ContactElement {

    private int id;
    private String value;
    private String label;
    private int labelType;

    public ContactElement(int id, String value, String label) {
        this.id = id;
        this.value = value;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public void setLabelType(int labelType) {
        this.labelType = labelType;
    }
}

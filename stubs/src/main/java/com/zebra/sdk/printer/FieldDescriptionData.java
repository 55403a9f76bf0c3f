// Stand-in for the Zebra printer SDK's FieldDescriptionData (not served): a stored format's ^FN field number and name.
package com.zebra.sdk.printer;

public class FieldDescriptionData {
    public final Integer fieldNumber;
    public final String fieldName;

    public FieldDescriptionData(int fieldNumber, String fieldName) {
        this.fieldNumber = fieldNumber;
        this.fieldName = fieldName;
    }
}

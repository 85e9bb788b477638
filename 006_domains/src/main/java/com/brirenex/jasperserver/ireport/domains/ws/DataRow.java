package com.brirenex.jasperserver.ireport.domains.ws;

/**
 * One row of a domain query result: the values of the queried fields, in query order.
 */
public class DataRow {

    /**
     * One string per queried field. The array is held as given, not copied.
     */
    private String[] data;

    public DataRow(String[] data) {
        this.data = data;
    }

    public String[] getData() {
        return data;
    }
}

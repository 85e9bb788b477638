package com.brirenex.jasperserver.ireport.domains.ws;

/**
 * The rows a domain query returned.
 */
public class ResultSetData {

    /**
     * One element per returned row, held as given.
     */
    private DataRow[] data;

    public ResultSetData(DataRow[] data) {
        this.data = data;
    }

    public DataRow[] getData() {
        return data;
    }
}

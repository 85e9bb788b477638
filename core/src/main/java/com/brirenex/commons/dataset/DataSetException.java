package com.brirenex.commons.dataset;

/**
 * Raised when a data set cannot deliver its rows or values.
 */
public class DataSetException extends Exception {
    /**
     * A fixed serialVersionUID keeps serialized forms compatible while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public DataSetException(String message) {
        super(message);
    }
}

package com.brirenex.jasperserver.ireport.domains.ws;

/**
 * The metadata of a domain: its root level.
 */
public class SimpleMetaData {

    /**
     * The whole level tree hangs from this level.
     */
    private SimpleMetaLevel rootLevel;

    public SimpleMetaData(SimpleMetaLevel rootLevel) {
        this.rootLevel = rootLevel;
    }

    public SimpleMetaLevel getRootLevel() {
        return rootLevel;
    }
}

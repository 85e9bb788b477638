/*
 * Stands in for a Spring HTTP client response: every call reports status OK with no headers, and
 * getBody returns a new stream over whatever string setBody last stored.
 */
package com.brirenex.jasperserver.externalAuth.mocks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;

/**
 * A mock Client Http Response with an OK status and a settable body.
 */
public class MockClientHttpResponse implements ClientHttpResponse {
    private static final Logger logger = LogManager.getLogger(MockClientHttpResponse.class);
    /**
     * Starts empty, so getBody gives an empty stream before setBody is called; a null set here
     * makes getBody throw.
     */
    private String body = "";

    @Override
    public HttpStatus getStatusCode() throws IOException {
        return HttpStatus.OK;
    }

    @Override
    public String getStatusText() throws IOException {
        return "Status OK";
    }

    @Override
    public void close() {

    }

    @Override
    public InputStream getBody() throws IOException {
        // getBytes uses the platform default charset, so non-ASCII bodies may encode differently
        // between machines.
        return new ByteArrayInputStream(body.getBytes());
    }
    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public HttpHeaders getHeaders() {
        // Each call builds a new empty HttpHeaders, so headers a caller adds are not seen by later
        // calls.
        return new HttpHeaders();
    }
}

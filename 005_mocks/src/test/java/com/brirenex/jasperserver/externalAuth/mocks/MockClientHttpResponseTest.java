/*
 * Checks what a RestTemplate returns when its request factory hands out MockClientHttpRequests
 * that all carry one MockClientHttpResponse: it should be the body set on that response.
 */
package com.brirenex.jasperserver.externalAuth.mocks;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.web.client.RestTemplate;

public class MockClientHttpResponseTest {

    @Test
    public void restTemplateReadsTheBodySetOnTheMock() {
        final MockClientHttpResponse response = new MockClientHttpResponse();
        response.setBody("{\"user\":\"joe\"}");
        // Every request the template creates gets the same prepared response, whatever its URI or
        // method, so nothing is sent to localhost.
        RestTemplate restTemplate = new RestTemplate((uri, method) -> {
            MockClientHttpRequest request = new MockClientHttpRequest(method, uri);
            request.setResponse(response);
            return (ClientHttpRequest) request;
        });

        assertEquals("{\"user\":\"joe\"}", restTemplate.getForObject("http://localhost/token", String.class));
    }
}

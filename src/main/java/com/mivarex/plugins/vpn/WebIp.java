/*
 * Looks up the host's public IP address by asking a web service over HTTP, and keeps the first
 * answer in the component for later calls. getWebIpOr wraps getWebIp and turns any failure into an
 * empty Optional, while getWebIp itself throws unchecked exceptions.
 */
package com.mivarex.plugins.vpn;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class WebIp {

    public static final String IP_WEBSERVICE_URL = "https://www.webip.example/app/api/server/whatsMyIP";

    /**
     * Cached address; it stays null until a lookup succeeds, so a failed lookup is tried again on
     * the next call.
     */
    private String webIp;

    public Optional<String> getWebIpOr() {
        try {
            return Optional.of(getWebIp());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public String getWebIp() {
        try {
            if (webIp == null) {
                // When the system property webip.url is set, it replaces the default service
                // address.
                var request = HttpRequest.newBuilder().uri(new URI(System.getProperty("webip.url", IP_WEBSERVICE_URL))).GET().build();
                var response = HttpClient.newBuilder().build().send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200)
                    throw new IllegalStateException(
                            "Failed to get external address from web service @ " + IP_WEBSERVICE_URL);
                var mapper = new ObjectMapper();
                var reply = mapper.readTree(response.body());
                // Two reply shapes are accepted, checked in this order: a 'resource' text together
                // with 'success' true, or an 'ip' field. A reply with success false and an ip
                // field still resolves through the second branch.
                if (reply.has("resource") && reply.path("success").asBoolean()) {
                    webIp = reply.get("resource").asText();
                } else if (reply.has("ip")) {
                    webIp = reply.get("ip").asText();
                } else
                    throw new IllegalStateException(
                            "The web service returned a JSON response, but not one that we recognised.\nThe root JSON object must either contain an 'ip' field, or contain 'success'\n"
                                    + "field with a value of 'true' along with a text field named 'resource' that\ncontains"
                                    + " the IP address.\n");
            }
            return webIp;
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        } catch (InterruptedException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Reads the "installed" section of a client_secret.json file with Jackson and turns it into an
 * immutable holder of client id, secret, endpoints and redirect URIs. fromJson fills in defaults
 * for the endpoints and validates the client id before it builds the object.
 */
package com.selvavia.syncgooglephoto.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OAuthClientConfig {
    private final String clientId;
    private final String clientSecret;
    private final String authUri;
    private final String tokenUri;
    private final List<String> redirectUris;

    public OAuthClientConfig(
        String clientId,
        String clientSecret,
        String authUri,
        String tokenUri,
        List<String> redirectUris
    ) {
        this.clientId = Objects.requireNonNull(clientId, "clientId");
        // Unlike the other strings, the secret may be null, because fromJson passes null when the
        // field is absent.
        this.clientSecret = clientSecret;
        this.authUri = Objects.requireNonNull(authUri, "authUri");
        this.tokenUri = Objects.requireNonNull(tokenUri, "tokenUri");
        // List.copyOf makes an unmodifiable copy and throws on a null list or null element, so the
        // getter's list cannot be changed.
        this.redirectUris = List.copyOf(redirectUris);
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getAuthUri() {
        return authUri;
    }

    public String getTokenUri() {
        return tokenUri;
    }

    public List<String> getRedirectUris() {
        return redirectUris;
    }

    public static OAuthClientConfig fromJson(Path jsonPath) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        try (InputStream input = Files.newInputStream(jsonPath)) {
            JsonNode root = mapper.readTree(input);
            JsonNode installed = root.path("installed");
            if (installed.isMissingNode()) {
                throw new IOException("client_secret.json invalide: champ 'installed' manquant");
            }
            // path() on an absent field gives a missing node whose asText() is an empty string,
            // not null. The blank check below therefore catches a missing client_id.
            String clientId = installed.path("client_id").asText();
            String clientSecret = installed.path("client_secret").asText(null);
            // An absent auth_uri or token_uri falls back to the standard Google endpoints.
            String authUri = installed.path("auth_uri").asText("https://accounts.google.com/o/oauth2/v2/auth");
            String tokenUri = installed.path("token_uri").asText("https://oauth2.googleapis.com/token");
            List<String> redirectUris = new ArrayList<>();
            // Iterating a missing or non-array node yields nothing, so an absent redirect_uris
            // field leaves the list empty.
            for (JsonNode uri : installed.path("redirect_uris")) {
                redirectUris.add(uri.asText());
            }
            if (clientId == null || clientId.isBlank()) {
                throw new IOException("client_secret.json invalide: client_id manquant");
            }
            return new OAuthClientConfig(clientId, clientSecret, authUri, tokenUri, redirectUris);
        }
    }
}

package com.selvavia.syncgooglephoto.auth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON answer of the token endpoint, for both the authorization_code and the refresh_token grants.
 * Unknown fields are ignored and absent ones stay null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthTokenResponse {
    @JsonProperty("access_token")
    private String accessToken;
    /**
     * Boxed, so an absent expires_in reads as null.
     */
    @JsonProperty("expires_in")
    private Long expiresIn;
    /**
     * Usually present only for the authorization_code grant.
     */
    @JsonProperty("refresh_token")
    private String refreshToken;
    @JsonProperty("scope")
    private String scope;
    @JsonProperty("token_type")
    private String tokenType;
    @JsonProperty("id_token")
    private String idToken;

    public String getAccessToken() {
        return accessToken;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getScope() {
        return scope;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getIdToken() {
        return idToken;
    }
}

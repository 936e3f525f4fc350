package com.selvavia.syncgooglephoto.auth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One connected Google account as stored in accounts.json. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountRecord {
    private String email;
    private String accessToken;
    private String refreshToken;
    private String idToken;
    /**
     * Granted scopes, separated by spaces, as the token endpoint returns them.
     */
    private String scope;
    /**
     * ISO instant, for example 2024-05-01T12:00:00Z; parsed by AuthManager.
     */
    private String accessTokenExpiresAt;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getAccessTokenExpiresAt() {
        return accessTokenExpiresAt;
    }

    public void setAccessTokenExpiresAt(String accessTokenExpiresAt) {
        this.accessTokenExpiresAt = accessTokenExpiresAt;
    }
}

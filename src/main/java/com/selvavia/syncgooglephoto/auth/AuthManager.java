/*
 * Keeps the connected accounts and their OAuth tokens in memory, loaded once from AccountStore and
 * saved back in full after each change. loadClientConfig must run before connectAccount, which
 * throws without a config; refreshAccount also passes that config to OAuthService. connectAccount
 * runs the authorization and merges the result by email. getAccessToken returns the stored token
 * or refreshes it near expiry, and disconnect revokes a token and drops the account.
 */
package com.selvavia.syncgooglephoto.auth;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AuthManager {

    /**
     * Requested on every authorization: read-only access to media chosen through the Photos
     * Picker, plus identity scopes. connectAccount rejects any result without an email.
     */
    public static final List<String> SCOPES = List.of(
        "https://www.googleapis.com/auth/photospicker.mediaitems.readonly",
        "openid",
        "email",
        "profile",
        "https://www.googleapis.com/auth/userinfo.email",
        "https://www.googleapis.com/auth/userinfo.profile"
    );

    private final AccountStore accountStore;
    private final OAuthService oauthService;
    private OAuthClientConfig clientConfig;
    private List<AccountRecord> accounts;

    public AuthManager(AccountStore accountStore) {
        this.oauthService = new OAuthService();
        this.accountStore = Objects.requireNonNull(accountStore, "accountStore");
        // Kept as a private copy, and getAccounts also returns copies, so callers can read records
        // but cannot add or remove accounts from this list.
        this.accounts = new ArrayList<>(accountStore.loadAll());
    }

    public void loadClientConfig(Path clientSecretPath) throws IOException {
        if (clientSecretPath == null) {
            throw new IOException("client_secret.json manquant");
        }
        this.clientConfig = OAuthClientConfig.fromJson(clientSecretPath);
    }

    public boolean hasClientConfig() {
        return clientConfig != null;
    }

    public List<AccountRecord> getAccounts() {
        return new ArrayList<>(accounts);
    }

    public AccountRecord connectAccount() throws IOException {
        if (clientConfig == null) {
            throw new IOException("Configuration OAuth manquante");
        }
        AccountRecord newRecord = oauthService.authorize(clientConfig, SCOPES);
        if (newRecord.getEmail() == null || newRecord.getEmail().isBlank()) {
            throw new IOException(
                "Email manquant. Vérifiez l'écran de consentement OAuth et l'utilisateur test."
            );
        }
        // A missing refresh token is accepted only for an email that is already stored. When the
        // new token is null, mergeAccount carries over the stored one; a first connection without
        // a refresh token is refused.
        if (newRecord.getRefreshToken() == null || newRecord.getRefreshToken().isBlank()) {
            if (findAccount(newRecord.getEmail()) == null) {
                throw new IOException(
                    "Refresh token manquant. Supprimez l'accès puis reconnectez."
                );
            }
        }
        mergeAccount(newRecord);
        persist();
        return newRecord;
    }

    public String getAccessToken(String email) throws IOException {
        AccountRecord account = findAccount(email);
        if (account == null) {
            throw new IOException("Compte introuvable");
        }
        // When a refresh is due but no refresh token exists, a stale access token is still
        // returned if there is one; the call fails only when both tokens are missing.
        if (needsRefresh(account)) {
            if (account.getRefreshToken() == null || account.getRefreshToken().isBlank()) {
                if (account.getAccessToken() != null && !account.getAccessToken().isBlank()) {
                    return account.getAccessToken();
                }
                throw new IOException("Refresh token manquant. Reconnectez le compte.");
            }
            // refreshAccount updates the record held in the list, so the line below returns the
            // new token, which has already been persisted.
            refreshAccount(account);
        }
        return account.getAccessToken();
    }

    public void disconnect(String email) throws IOException {
        AccountRecord account = findAccount(email);
        if (account == null) {
            return;
        }
        // Prefers the refresh token for revocation and falls back to the access token.
        String token = account.getRefreshToken() != null
            ? account.getRefreshToken()
            : account.getAccessToken();
        // Revocation runs first: if it throws, the account stays in the list and nothing is saved.
        oauthService.revokeToken(token);
        accounts.remove(account);
        persist();
    }

    /**
     * The access token is always overwritten, while id token, scope and expiry keep their old
     * values when the response omits them.
     */
    public void refreshAccount(AccountRecord account) throws IOException {
        OAuthTokenResponse response = oauthService.refreshAccessToken(
            clientConfig,
            account.getRefreshToken()
        );
        account.setAccessToken(response.getAccessToken());
        if (response.getIdToken() != null) {
            account.setIdToken(response.getIdToken());
        }
        if (response.getScope() != null) {
            account.setScope(response.getScope());
        }
        // Stored as an ISO-8601 instant string; for example, expiresIn 3600 received at 10:00:00Z
        // gives 11:00:00Z, which needsRefresh parses back.
        if (response.getExpiresIn() != null) {
            account.setAccessTokenExpiresAt(
                Instant.now().plusSeconds(response.getExpiresIn()).toString()
            );
        }
        persist();
    }

    /**
     * A null access token always needs a refresh, an absent expiry counts as still valid, and an
     * unparsable expiry forces a refresh. The 60-second margin makes a token that expires at
     * 11:00:00 refresh from just after 10:59:00.
     */
    private boolean needsRefresh(AccountRecord account) {
        if (account.getAccessToken() == null) {
            return true;
        }
        if (account.getAccessTokenExpiresAt() == null || account.getAccessTokenExpiresAt().isBlank()) {
            return false;
        }
        try {
            Instant expiresAt = Instant.parse(account.getAccessTokenExpiresAt());
            return Instant.now().isAfter(expiresAt.minusSeconds(60));
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Replaces any record with the same email, ignoring case, and appends the new record at the
     * end of the list.
     */
    private void mergeAccount(AccountRecord newRecord) {
        AccountRecord existing = findAccount(newRecord.getEmail());
        if (existing != null) {
            if (newRecord.getRefreshToken() == null) {
                newRecord.setRefreshToken(existing.getRefreshToken());
            }
            accounts.remove(existing);
        }
        accounts.add(newRecord);
    }

    private AccountRecord findAccount(String email) {
        return accounts.stream()
            .filter(account -> account.getEmail() != null && account.getEmail().equalsIgnoreCase(email))
            .findFirst()
            .orElse(null);
    }

    /**
     * Rewrites the whole list; AccountStore failures reach the caller as IllegalStateException.
     */
    private void persist() {
        accountStore.saveAll(accounts);
    }
}

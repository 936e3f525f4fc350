/*
 * Exercises AuthManager end to end against a StubServer that is started once for the class on the
 * fixed Google port and given the path of client_secret.json. Each test builds its managers
 * through manager(), which loads that client config as the program does at start. connect() runs
 * the OAuth flow by catching the authorization URL printed on System.out and fetching it with
 * open(). The two tests use separate subfolders of the shared directory, so their accounts.json
 * files never collide. connect() and open() are public because SyncCoordinatorTest reuses them.
 */
package com.selvavia.syncgooglephoto.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavia.syncgooglephoto.app.StubServer;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: connect, token refresh and disconnect through AuthManager, against the Google stand-in. */
@Timeout(60)
public class AuthManagerTest {
    static final String EMAIL = "ana@example.com";

    @TempDir
    static Path dir;
    static StubServer google;

    @BeforeAll
    static void startStub() throws IOException {
        google = new StubServer("GoogleStub", StubServer.GOOGLE_PORT, dir, EMAIL, dir.resolve("client_secret.json"));
    }

    @AfterAll
    static void stopStub() throws InterruptedException {
        // Frees the fixed port so that a later test class can start its own stub on it.
        google.close();
    }

    /** An AuthManager on accounts.json in folder, with the stand-in's client_secret.json loaded (as at program start). */
    private static AuthManager manager(Path folder) throws IOException {
        // A fresh AccountStore on the same accounts.json lets a later manager see what an earlier
        // one saved. The client config must be loaded before connectAccount or getAccessToken is
        // called.
        AuthManager manager = new AuthManager(new AccountStore(folder.resolve("accounts.json")));
        manager.loadClientConfig(dir.resolve("client_secret.json"));
        return manager;
    }

    /**
     * connectAccount with the browser's part played by a GET of the URL it opens: where no browser
     * can be opened (as under Xvfb), OAuthService prints that URL on System.out.
     */
    public static AccountRecord connect(AuthManager manager) throws Exception {
        // Keeps the real stream so that the finally block can restore it even when the flow fails
        // or times out.
        PrintStream out = System.out;
        CompletableFuture<String> url = new CompletableFuture<>();
        // An autoflushing wrapper that forwards every line and completes url with the text from
        // the first "http" onward. Later URL lines change nothing, because complete only takes
        // effect once.
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                if (line != null && line.contains("http")) {
                    url.complete(line.substring(line.indexOf("http")));
                }
                super.println(line);
            }
        });
        try {
            // connectAccount blocks until the flow finishes, so it runs on the common pool while
            // this thread plays the browser. The checked IOException is wrapped to fit the
            // Supplier.
            CompletableFuture<AccountRecord> record = CompletableFuture.supplyAsync(() -> {
                try {
                    return manager.connectAccount();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            // If a URL was printed first, it is opened. If connectAccount returned first, nothing
            // is fetched. A failed connectAccount makes this get throw ExecutionException, and a
            // 20-second wait without either result throws TimeoutException.
            if (CompletableFuture.anyOf(url, record).get(20, TimeUnit.SECONDS) instanceof String link) {
                open(link);
            }
            // Waits for the account the flow produced; an IOException inside it surfaces as
            // ExecutionException.
            return record.get(20, TimeUnit.SECONDS);
        } finally {
            System.setOut(out);
        }
    }

    /** A browser opening the page (following redirects). */
    public static void open(String url) throws Exception {
        // Builds a new client on each call and follows redirects so that the chain ends where a
        // browser would land. The body is discarded because only the requests' effects matter.
        HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build().send(
                HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20)).build(),
                HttpResponse.BodyHandlers.discarding());
    }

    @Test
    void connectStoresAccountAndDisconnectRevokesIt() throws Exception {
        // Uses its own subfolder, apart from the refresh test's.
        Path folder = dir.resolve("connect");
        AuthManager manager = manager(folder);
        AccountRecord record = connect(manager);
        // A second store on the same file checks what was written to disk, not what the manager
        // holds in memory.
        AccountStore store = new AccountStore(folder.resolve("accounts.json"));
        AccountRecord stored = store.loadAll().get(0);
        assertEquals(EMAIL, stored.getEmail());
        // The stored scope must include the first requested scope; on failure the message shows
        // the whole scope string.
        assertTrue(stored.getScope().contains(AuthManager.SCOPES.get(0)), stored.getScope());
        assertEquals(record.getRefreshToken(), stored.getRefreshToken());

        manager.disconnect(EMAIL);
        assertEquals(List.of(), store.loadAll());
        // The revoked refresh token no longer refreshes: Google's error text is what the user sees.
        stored.setAccessTokenExpiresAt(Instant.now().minusSeconds(1).toString());
        store.saveAll(List.of(stored));
        // A new manager reads the account back from disk, as at the next program start.
        AuthManager later = manager(folder);
        IOException error = assertThrows(IOException.class, () -> later.getAccessToken(EMAIL));
        assertEquals("Rafraîchissement du token refusé: invalid_grant (Token has been expired or revoked.)",
                error.getMessage());
        // An account whose token was already revoked elsewhere can still be disconnected.
        later.disconnect(EMAIL);
        // The record is removed even though its refresh was refused, which leaves the file as an
        // empty list.
        assertEquals(List.of(), store.loadAll());
    }

    @Test
    void accessTokenIsRefreshedFromSixtySecondsBeforeExpiry() throws Exception {
        Path folder = dir.resolve("refresh");
        String token = connect(manager(folder)).getAccessToken();
        AccountStore store = new AccountStore(folder.resolve("accounts.json"));
        // At each program start a new AuthManager reads accounts.json (refreshTokenOnStartup).
        for (long secondsLeft : new long[] {3000, 30, -3600}) {
            List<AccountRecord> accounts = store.loadAll();
            accounts.get(0).setAccessTokenExpiresAt(Instant.now().plusSeconds(secondsLeft).toString());
            store.saveAll(accounts);
            // A fresh manager on each round, so that getAccessToken judges the expiry just saved
            // on disk.
            String current = manager(folder).getAccessToken(EMAIL);
            AccountRecord saved = store.loadAll().get(0);
            // With 3000 seconds left, the old token is reused. With 30 or -3600, a new token must
            // be issued, saved, and given an expiry more than 3000 seconds ahead.
            if (secondsLeft > 60) {
                assertEquals(token, current);
            } else {
                assertNotEquals(token, current);
                assertEquals(current, saved.getAccessToken());
                assertTrue(Instant.parse(saved.getAccessTokenExpiresAt()).isAfter(Instant.now().plusSeconds(3000)));
            }
            // Each round compares against the token the previous round ended with, so each refresh
            // is detected on its own.
            token = current;
        }
    }
}

/*
 * Calls LicenceClient through its no-argument constructor against a StubServer on the vendor port
 * and checks both refusal paths. check() must return a refused Check carrying the 403 text, and
 * requestTrial() must return an unsuccessful TrialResponse with the server's message.
 */
package com.selvavia.syncgooglephoto.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selvavia.syncgooglephoto.app.StubServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Job 4: both calls of LicenceClient (no-arg constructor, as MainController) against the refusing stand-in. */
@Timeout(60)
class LicenceClientTest {
    private static StubServer vendor;

    @BeforeAll
    static void startStub() throws Exception {
        // Started once for both tests and closed after them.
        vendor = new StubServer("VendorStub", StubServer.VENDOR_PORT, "1.2.1", "http://x/setup.exe", "pom.xml");
    }

    @AfterAll
    static void stopStub() throws Exception {
        vendor.close();
    }

    @Test
    void checkIsRefused() throws Exception {
        // The email and key are padded with spaces, yet the result must still equal the refusal
        // record with exactly this message.
        assertEquals(LicenceClient.Check.refused("Accès refusé (403)"),
                new LicenceClient().check(" someone@example.com ", " KEY-123 "));
    }

    @Test
    void trialIsRefusedWithTheServerMessage() throws Exception {
        assertEquals(new LicenceClient.TrialResponse(false, "Essai refusé par le serveur de substitution"),
                new LicenceClient().requestTrial("someone@example.com"));
    }
}

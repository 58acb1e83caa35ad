package com.zalbenix.soap;

import static com.zalbenix.soap.StandIn.PASSWORD;
import static com.zalbenix.soap.StandIn.USERNAME;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SalesforceSoapClientTest {
    private StandIn standIn;
    private SalesforceSoapClient client;

    @Before
    public void startStandIn() throws Exception {
        standIn = new StandIn();
        client = newClient();
    }

    @After
    public void stopStandIn() {
        standIn.close();
    }

    private SalesforceSoapClient newClient() {
        return new SalesforceSoapClient(standIn.url, standIn.url);
    }

    @Test
    public void loginTakesOnlyTheRightPassword() {
        assertFalse(client.login(USERNAME, "wrong"));
        assertTrue(client.login(USERNAME, PASSWORD));
    }

    @Test
    public void portalLoginChecksTheIds() {
        assertFalse(client.login(standIn.orgId, standIn.userId, USERNAME, PASSWORD));
        assertTrue(client.login(standIn.orgId, standIn.portalId, USERNAME, PASSWORD));
    }

    @Test
    public void logoutEndsTheSession() {
        assertTrue(client.login(USERNAME, PASSWORD));
        assertTrue(client.logout());
        assertFalse(client.isLoggedIn());
        assertFalse(client.executeAnonymous("System.debug('after logout');"));
    }

    @Test
    public void setPasswordReplacesTheOldOne() {
        assertTrue(client.login(USERNAME, PASSWORD));
        assertTrue(client.setPassword(standIn.userId, "newSecret"));
        assertFalse(newClient().login(USERNAME, PASSWORD));
        assertTrue(newClient().login(USERNAME, "newSecret"));
    }

    @Test
    public void resetPasswordReturnsOneThatLogsIn() {
        assertTrue(client.login(USERNAME, PASSWORD));
        String password = client.resetPassword(standIn.userId);
        assertNotNull(password);
        assertTrue(newClient().login(USERNAME, password));
    }

    @Test
    public void executeAnonymousFailsOnCompileAndRunErrors() {
        assertTrue(client.login(USERNAME, PASSWORD));
        assertTrue(client.executeAnonymous("Integer[] a = new Integer[] {1};\nSystem.debug('ok: (' + a[0]);"));
        assertFalse(client.executeAnonymous("System.debug('unbalanced';"));
        assertFalse(client.executeAnonymous("Integer a = 1;\nSystem.assert(false);"));
    }
}

/*
 * Tests the activity's in-app purchase commands against the shared catalogue and owned list of the
 * billing classes. Setup lists two products, launches the activity, queues three product ids (one
 * of which the catalogue lacks) and waits for the info request to finish, so every test starts
 * with product info loaded. Replies come from the store thread, so each check first waits for its
 * closing command with awaitReceived.
 */
package com.telbera.monstertrucksoccer;

import static com.Telbera.IntuitiveActivityBase.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient;
import com.telbera.monstertrucksoccer.engine.Launch;
import com.telbera.monstertrucksoccer.engine.NativeEngine;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private final List<String> received = NativeEngine.received;

    /** Waits for the store thread's answer; it clears its command just after the answer returns. */
    static void awaitReceived(String command) throws InterruptedException {
        // Polls every 10 ms for up to 5 seconds, and on timeout fails with the list seen so far.
        long deadline = System.currentTimeMillis() + 5000;
        while (!NativeEngine.received.contains(command)) {
            assertTrue("no " + command + " in " + NativeEngine.received, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        Thread.sleep(50);
    }

    @Before
    public void startAndRequestProductInfo() throws Exception {
        BillingClient.catalogue.clear();
        BillingClient.owned.clear();
        BillingClient.addProduct("coins", "Coins", 990000, "USD");
        BillingClient.addProduct("trucks", "Trucks", 1990000, "EUR");
        Launch.start();
        received.clear();
        javaCommandHandler(JCMD_PROD_ADD, 0, "coins", "");
        javaCommandHandler(JCMD_PROD_ADD, 0, "unlisted", "");
        javaCommandHandler(JCMD_PROD_ADD, 0, "trucks", "");
        javaCommandHandler(JCMD_PROD_INFO_REQ, 0, "", "");
        awaitReceived("119,1,,");
    }

    @Test
    public void productInfoReportsEachListedProduct() {
        // The unlisted id gives no lines. Prices are micros divided by a million, so 990000 gives
        // 0.99 and 1990000 gives 1.99.
        assertEquals(asList("111,1,coins,Coins", "113,1,coins,0.99", "114,1,coins,USD",
                "111,1,trucks,Trucks", "113,1,trucks,1.99", "114,1,trucks,EUR", "119,1,,"), received);
    }

    @Test
    public void buyIsUnpaidUnlessPaidAndThenAcknowledged() throws Exception {
        // The billing flow answers unpaid unless payNextFlow was called, so the first buy reports
        // -1 and adds nothing to owned.
        javaCommandHandler(JCMD_BUY, 0, "coins", "");
        awaitReceived("121,-1,coins,");
        assertTrue(BillingClient.owned.isEmpty());

        BillingClient.payNextFlow();
        javaCommandHandler(JCMD_BUY, 0, "coins", "");
        awaitReceived("121,1,coins,");
        assertTrue(BillingClient.owned.get(0).isAcknowledged());
    }

    @Test
    public void restoreReportsOwnedProductsAndABuyAfterItStillReports() throws Exception {
        javaCommandHandler(JCMD_RESTORE, 0, "", "");
        awaitReceived("131,-1,,");

        BillingClient.payNextFlow();
        javaCommandHandler(JCMD_BUY, 0, "trucks", "");
        awaitReceived("121,1,trucks,");

        received.clear();
        javaCommandHandler(JCMD_RESTORE, 0, "", "");
        awaitReceived("131,1,,");
        // After the paid trucks buy, restore reports the owned product as 121 before its closing
        // 131 with 1.
        assertEquals(asList("121,1,trucks,", "131,1,,"), received);
    }
}

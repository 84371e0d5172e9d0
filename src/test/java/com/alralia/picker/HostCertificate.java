package com.alralia.picker;

import java.nio.file.Paths;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import stubs.PickingServer;

/**
 * Makes the stand-in hosts' certificate before the first test: the JVM reads its trust store
 * (-Djavax.net.ssl.trustStore) once, at the first https request of any test.
 */
public class HostCertificate extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        // Must run before any test's first https request, because the trust store is read only
        // once per JVM.
        PickingServer.makeKeystore(Paths.get(System.getProperty("stub.keystore")));
    }
}

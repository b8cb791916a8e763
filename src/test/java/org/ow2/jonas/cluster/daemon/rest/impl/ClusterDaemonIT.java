/*
 * Boots an OSGi framework found through ServiceLoader, installs every jar in target/bundle plus
 * the module jar, starts them all, and checks the servers resource over real HTTP. Setup runs once
 * and waits until a listing answers 200. All tests share the framework, the module bundle and the
 * base URL through static fields.
 */
package org.ow2.jonas.cluster.daemon.rest.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.ServiceLoader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the host with the bundles of the start command and this module's bundle, and runs each job over HTTP.
 */
public class ClusterDaemonIT {

    private static Framework framework;

    private static Bundle module;

    private static String base;

    @BeforeClass
    public static void startHost() throws Exception {
        // Set before any bundle starts, because the daemon reads the names in its constructor; the
        // listing test expects this order.
        System.setProperty("cluster.daemon.servers", "node1,node2");
        int port;
        // Port 0 lets the system choose a free port, which is then handed to the HTTP service.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://localhost:" + port + "/controller/servers";
        Map<String, String> config = new HashMap<String, String>();
        config.put("org.osgi.framework.storage", "target/felix-it");
        // Wipes the storage directory when the framework is first initialised, so installed
        // bundles from an earlier run are not reused.
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        config.put("org.osgi.service.http.port", String.valueOf(port));
        // Uses the first FrameworkFactory on the classpath; next() throws if there is none.
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        for (File jar : new File("target/bundle").listFiles()) {
            context.installBundle(jar.toURI().toString());
        }
        // Kept so the third test can stop and restart this module alone.
        module = context.installBundle(new File("target/cluster-daemon-rest.jar").toURI().toString());
        // Bundles start only after all are installed, so each one's imports can resolve against
        // the others.
        for (Bundle bundle : context.getBundles()) {
            bundle.start();
        }
        // The servlet may not be registered at once, so the setup polls instead of assuming it is
        // ready.
        awaitServers();
    }

    @AfterClass
    public static void stopHost() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
    }

    @Test
    public void listsServersAndStartsAndStopsThem() throws Exception {
        assertEquals("200 node1\nnode2\n", http("GET", ""));
        assertEquals("200 STOPPED", http("GET", "/node1"));
        // The POST answers with the state read after the start call, so RUNNING shows that the
        // command took effect.
        assertEquals("200 RUNNING", http("POST", "/node1/start"));
        assertEquals("200 RUNNING", http("GET", "/node1"));
        assertEquals("200 STOPPED", http("POST", "/node1/stop"));
    }

    @Test
    public void unknownServerAnswers404() throws Exception {
        assertEquals("404", http("GET", "/nodeX"));
        assertEquals("404", http("POST", "/nodeX/start"));
    }

    @Test
    public void providedServiceAndBundleStopTakeTheServletDown() throws Exception {
        BundleContext context = framework.getBundleContext();
        // The activator's methods are called by reflection on the service object's own class.
        ServiceReference<?> reference = context.getAllServiceReferences(ClusterDaemonActivator.class.getName(), null)[0];
        Object activator = context.getService(reference);
        Method stop = activator.getClass().getMethod("stop");
        Method start = activator.getClass().getMethod("start");
        stop.invoke(activator);
        assertEquals("404", http("GET", ""));
        start.invoke(activator);
        assertEquals("200 node1\nnode2\n", http("GET", ""));
        try {
            start.invoke(activator);
            fail("a second start registers the alias twice");
        } catch (InvocationTargetException expected) {
            assertEquals("200 node1\nnode2\n", http("GET", ""));
        }
        context.ungetService(reference);

        module.stop();
        assertEquals("404", http("GET", ""));
        module.start();
        // Waits again so tests that run afterwards find the resource served.
        awaitServers();
    }

    private static void awaitServers() throws Exception {
        // 300 tries, 100 ms apart, give the host about 30 seconds.
        for (int i = 0; i < 300; i++) {
            try {
                if (http("GET", "").startsWith("200")) {
                    return;
                }
            } catch (IOException notListeningYet) {
            }
            Thread.sleep(100);
        }
        fail("the servers were never listed");
    }

    /** The status code, and the body after a space when the request succeeds. */
    private static String http(final String method, final String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        int code = connection.getResponseCode();
        // Error statuses return the bare code, for example "404" for an unknown server.
        if (code >= 400) {
            return String.valueOf(code);
        }
        // The \A delimiter reads the whole body as one token; an empty body yields "200 ".
        try (InputStream in = connection.getInputStream(); Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return code + " " + (body.hasNext() ? body.next() : "");
        }
    }
}

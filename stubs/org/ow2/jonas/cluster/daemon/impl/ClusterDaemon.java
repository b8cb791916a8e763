// Stand-in for the host program's cluster daemon: it keeps each server's state in memory and starts no process.
package org.ow2.jonas.cluster.daemon.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Provides;
import org.ow2.jonas.cluster.daemon.api.IClusterDaemon;

/**
 * Cluster daemon whose servers are named by the system property cluster.daemon.servers (comma separated).
 */
@Component
@Provides
@Instantiate
public class ClusterDaemon implements IClusterDaemon {

    /**
     * Server names, in the order of the setting.
     */
    private final List<String> names = new ArrayList<String>();

    /**
     * State of each server.
     */
    private final Map<String, String> states = new ConcurrentHashMap<String, String>();

    /**
     * Reads the servers from the setting; each starts stopped.
     */
    public ClusterDaemon() {
        for (String name : System.getProperty("cluster.daemon.servers", "").split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
                states.put(name.trim(), "STOPPED");
            }
        }
    }

    public List<String> getServerNames() {
        return names;
    }

    public String getServerState(final String name) {
        return states.get(name);
    }

    public void startServer(final String name) {
        states.replace(name, "RUNNING");
    }

    public void stopServer(final String name) {
        states.replace(name, "STOPPED");
    }
}

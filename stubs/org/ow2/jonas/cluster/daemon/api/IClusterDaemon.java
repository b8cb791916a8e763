// Stand-in for the cluster daemon's API, which the host program provides: only the members this module calls.
package org.ow2.jonas.cluster.daemon.api;

import java.util.List;

/**
 * The cluster daemon, which commands the servers of its cluster.
 */
public interface IClusterDaemon {

    /**
     * @return the names of the servers
     */
    List<String> getServerNames();

    /**
     * @param name a server name
     * @return the state of that server, null when it is unknown
     */
    String getServerState(String name);

    /**
     * Starts a server.
     *
     * @param name the server name
     */
    void startServer(String name);

    /**
     * Stops a server.
     *
     * @param name the server name
     */
    void stopServer(String name);
}

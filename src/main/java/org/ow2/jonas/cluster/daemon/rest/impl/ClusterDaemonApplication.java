package org.ow2.jonas.cluster.daemon.rest.impl;

import java.util.Collections;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.ow2.jonas.cluster.daemon.api.IClusterDaemon;

/**
 * The cluster daemon REST application: one root resource bound to the cluster daemon.
 */
public class ClusterDaemonApplication extends Application {

    /**
     * The root resource.
     */
    private final ServersResource resource;

    /**
     * @param clusterDaemon the cluster daemon the resource commands
     */
    public ClusterDaemonApplication(final IClusterDaemon clusterDaemon) {
        resource = new ServersResource(clusterDaemon);
    }

    /**
     * @return the root resource
     */
    @Override
    public Set<Object> getSingletons() {
        return Collections.<Object>singleton(resource);
    }
}

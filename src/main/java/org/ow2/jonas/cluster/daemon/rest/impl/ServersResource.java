package org.ow2.jonas.cluster.daemon.rest.impl;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.ow2.jonas.cluster.daemon.api.IClusterDaemon;

/**
 * The servers of the cluster daemon, their state, and their start and stop.
 */
@Path("servers")
@Produces(MediaType.TEXT_PLAIN)
public class ServersResource {

    /**
     * The cluster daemon.
     */
    private final IClusterDaemon clusterDaemon;

    /**
     * @param clusterDaemon the cluster daemon to command
     */
    public ServersResource(final IClusterDaemon clusterDaemon) {
        this.clusterDaemon = clusterDaemon;
    }

    /**
     * @return the server names, one a line
     */
    @GET
    public String list() {
        StringBuilder names = new StringBuilder();
        for (String name : clusterDaemon.getServerNames()) {
            names.append(name).append('\n');
        }
        return names.toString();
    }

    /**
     * @param name a server name
     * @return its state
     */
    @GET
    @Path("{name}")
    public String state(@PathParam("name") final String name) {
        String state = clusterDaemon.getServerState(name);
        if (state == null) {
            throw new WebApplicationException(Status.NOT_FOUND);
        }
        return state;
    }

    /**
     * @param name a server name
     * @return its new state
     */
    @POST
    @Path("{name}/start")
    public String start(@PathParam("name") final String name) {
        state(name);
        clusterDaemon.startServer(name);
        return state(name);
    }

    /**
     * @param name a server name
     * @return its new state
     */
    @POST
    @Path("{name}/stop")
    public String stop(@PathParam("name") final String name) {
        state(name);
        clusterDaemon.stopServer(name);
        return state(name);
    }
}

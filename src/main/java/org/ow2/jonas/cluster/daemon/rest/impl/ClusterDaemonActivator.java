package org.ow2.jonas.cluster.daemon.rest.impl;

import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.util.Set;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Property;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Validate;
import org.osgi.service.http.HttpService;
import org.ow2.jonas.cluster.daemon.api.IClusterDaemon;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

/**
 * Registers the cluster daemon REST servlet with the Http Service.
 */
@Component(name = "ClusterDaemonActivator", immediate = true)
@Provides
@Instantiate
public class ClusterDaemonActivator implements Pojo {

    /**
     * Logger instance.
     */
    private Log logger;

    /**
     * Bind to the Http Service.
     */
    @Requires
    private HttpService httpService;

    /**
     * Bind to {@link IClusterDaemon} service.
     */
    @Requires
    private IClusterDaemon clusterDaemon;

    /**
     * Web Service context.
     */
    @Property(name = "context", value = "/controller")
    private String context;

    /**
     * The iPOJO instance manager.
     */
    private InstanceManager instanceManager;

    /**
     * Never set: the iPOJO manipulator treats a class that declares it as already manipulated.
     */
    private InstanceManager __IM;

    /**
     * Default constructor.
     */
    public ClusterDaemonActivator() {
        // Passing null leaves every managed flag false, so all getters, setters, start and stop
        // use the plain fields and bodies directly.
        this(null);
    }

    /**
     * Instance manager constructor.
     *
     * @param manager the InstanceManager for this component
     */
    private ClusterDaemonActivator(final InstanceManager manager) {
        super();
        // This must run before setLogger: it sets loggerManaged, and a logger set first would land
        // in the plain field even when the manager owns it.
        setInstanceManager(manager);
        setLogger(LogFactory.getLog(this.getClass()));
    }

    /**
     * start phase.
     */
    @Validate
    private void doStart() throws Throwable {
        getLogger().debug("Cluster Daemon REST starting.");
        getLogger().debug("Context: '" + getContext() + "'");
        // Null init parameters and a null HttpContext make the Http Service use its defaults. The
        // alias must not already be registered, or registration fails and start throws.
        getHttpService().registerServlet(getContext(), new ServletContainer(new ClusterDaemonApplication(getClusterDaemon())), null, null);
    }

    /**
     * stop phase.
     */
    @Invalidate
    private void doStop() throws Throwable {
        getLogger().debug("Cluster Daemon REST Going down.");
        // This unregisters whatever alias getContext returns now, so the context must not change
        // between start and stop.
        getHttpService().unregister(getContext());
    }

    /**
     * Set the InstanceManager field values.
     *
     * @param manager the InstanceManager for this component
     */
    private void setInstanceManager(final InstanceManager manager) {
        // With no manager nothing is marked as managed, and getComponentInstance returns null.
        if (manager == null) {
            return;
        }
        instanceManager = manager;

        // These string literals must match the field names exactly; renaming a field without
        // updating its string silently bypasses the manager for it.
        Set<String> fields = instanceManager.getRegistredFields();
        if (fields != null) {
            if (fields.contains("context")) {
                this.contextManaged = true;
            }
            if (fields.contains("logger")) {
                this.loggerManaged = true;
            }
            if (fields.contains("clusterDaemon")) {
                this.clusterDaemonManaged = true;
            }
            if (fields.contains("httpService")) {
                this.httpServiceManaged = true;
            }
        }
        Set<String> methods = instanceManager.getRegistredMethods();
        if (methods != null) {
            // Only the method names "start" and "stop" are checked, not the annotated doStart and
            // doStop.
            if (methods.contains("start")) {
                this.startManaged = true;
            }
            if (methods.contains("stop")) {
                this.stopManaged = true;
            }
        }
    }

    /**
     * private field for managing context field access.
     */
    private boolean contextManaged;

    /**
     * Getter for context field.
     *
     * @return the context field managed by iPOJO
     */
    String getContext() {
        if (!contextManaged) {
            return context;
        }
        // While the field is managed, its value comes only from the manager and the field itself
        // is not read.
        return (String) instanceManager.onGet(this, "context");
    }

    /**
     * Setter for context field.
     *
     * @param context the context field value to set
     */
    void setContext(final String context) {
        if (!contextManaged) {
            this.context = context;
        } else {
            instanceManager.onSet(this, "context", context);
        }
    }

    /**
     * private field for managing logger field access.
     */
    private boolean loggerManaged;

    /**
     * Getter for logger field.
     *
     * @return the logger field managed by iPOJO
     */
    Log getLogger() {
        if (!loggerManaged) {
            return logger;
        }
        return (Log) instanceManager.onGet(this, "logger");
    }

    /**
     * Setter for logger field.
     *
     * @param logger the logger field value to set
     */
    void setLogger(final Log logger) {
        if (!loggerManaged) {
            this.logger = logger;
        } else {
            instanceManager.onSet(this, "logger", logger);
        }
    }

    /**
     * private field for managing clusterDaemon field access.
     */
    private boolean clusterDaemonManaged;

    /**
     * Getter for clusterDaemon field.
     *
     * @return the clusterDaemon field managed by iPOJO
     */
    IClusterDaemon getClusterDaemon() {
        if (!clusterDaemonManaged) {
            return clusterDaemon;
        }
        return (IClusterDaemon) instanceManager.onGet(this, "clusterDaemon");
    }

    /**
     * Setter for clusterDaemon field.
     *
     * @param clusterDaemon the clusterDaemon field value to set
     */
    void setClusterDaemon(final IClusterDaemon clusterDaemon) {
        if (!clusterDaemonManaged) {
            this.clusterDaemon = clusterDaemon;
        } else {
            instanceManager.onSet(this, "clusterDaemon", clusterDaemon);
        }
    }

    /**
     * private field for managing httpService field access.
     */
    private boolean httpServiceManaged;

    /**
     * Getter for httpService field.
     *
     * @return the httpService field managed by iPOJO
     */
    HttpService getHttpService() {
        if (!httpServiceManaged) {
            return httpService;
        }
        return (HttpService) instanceManager.onGet(this, "httpService");
    }

    /**
     * Setter for httpService field.
     *
     * @param httpService the httpService field value to set
     */
    void setHttpService(final HttpService httpService) {
        if (!httpServiceManaged) {
            this.httpService = httpService;
        } else {
            instanceManager.onSet(this, "httpService", httpService);
        }
    }

    /**
     * private field for managing start method.
     */
    private boolean startManaged;

    /**
     * start method. If the start method is managed by iPOJO, the call goes through the instance manager, else the start body is called directly.
     */
    public void start() throws Throwable {
        if (!startManaged) {
            doStart();
        } else {
            try {
                // On success the manager sees onEntry, the body, then onExit. onExit is skipped if
                // the body throws.
                instanceManager.onEntry(this, "start", new Object[] {});
                doStart();
                instanceManager.onExit(this, "start", null);
            } catch (Throwable e) {
                // onError also fires if onEntry or onExit throws. The throwable is always rethrown
                // unchanged, so a failed start still propagates to the caller.
                instanceManager.onError(this, "start", e);
                throw e;
            }
        }
    }

    /**
     * private field for managing stop method.
     */
    private boolean stopManaged;

    /**
     * stop method. If the stop method is managed by iPOJO, the call goes through the instance manager, else the stop body is called directly.
     */
    public void stop() throws Throwable {
        if (!stopManaged) {
            doStop();
        } else {
            try {
                // Same entry, exit and error sequence as start, applied to the stop body.
                instanceManager.onEntry(this, "stop", new Object[] {});
                doStop();
                instanceManager.onExit(this, "stop", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "stop", e);
                throw e;
            }
        }
    }

    /**
     * Accessor for instance manager.
     *
     * @return {@link InstanceManager} of that POJO.
     */
    public ComponentInstance getComponentInstance() {
        return instanceManager;
    }

}

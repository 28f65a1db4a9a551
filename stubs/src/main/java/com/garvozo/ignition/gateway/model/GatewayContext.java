// Stand-in for the host platform's com.garvozo.ignition.gateway.model.GatewayContext (not in the repository).
package com.garvozo.ignition.gateway.model;

import com.codahale.metrics.MetricRegistry;
import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterManager;
import com.garvozo.ignition.gateway.auth.SecurityLevelManager;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.expressions.GatewayFunctionFactory;
import com.garvozo.ignition.gateway.http.HttpClientManager;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryManager;
import com.garvozo.ignition.gateway.web.WebResourceManager;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The gateway's services, handed to modules. The stand-in host fills the services it runs; the rest stay null.
 */
public class GatewayContext implements CommonContext {

    protected SystemManager systemManager;
    protected GatewaySessionManager gatewaySessionManager;
    protected ModuleManager moduleManager;
    protected MetricRegistry metricRegistry;
    protected EventBus eventBus;
    protected ScheduledExecutorService scheduledExecutorService;
    protected WebResourceManager webResourceManager;
    protected TelemetryManager telemetryManager;
    protected RedundancyManager redundancyManager;
    protected SystemPropertiesManager systemPropertiesManager;
    protected AuditManager auditManager;
    /**
     * Unlike the services above, projectManager, scriptManager, tagManager, namedQueryManager,
     * expressionFunctionFactory and idpAdapterManager are not set by the data-directory
     * constructor, so their getters return null in this stub unless a subclass sets them or the
     * copy constructor takes them from such a context; a running gateway of the host platform
     * supplies each of these services.
     */
    protected ProjectManager projectManager;
    protected ScriptManager scriptManager;
    protected TagManager tagManager;
    protected TagHistoryManager tagHistoryManager;
    protected AlarmManager alarmManager;
    protected NamedQueryManager namedQueryManager;
    protected GatewayFunctionFactory expressionFunctionFactory;
    protected ConfigurationManager configurationManager;
    protected IdpAdapterManager idpAdapterManager;
    protected SecurityLevelManager securityLevelManager;
    protected HttpClientManager httpClientManager;

    /** A context with the basic services, keeping its files under the given data directory. */
    public GatewayContext(File dataDir) {
        // In the host platform GatewayContext is an interface implemented by the running gateway;
        // only this stub builds its services itself from a data directory.
        systemManager = new SystemManager(dataDir);
        gatewaySessionManager = new GatewaySessionManager();
        moduleManager = new ModuleManager();
        metricRegistry = new MetricRegistry();
        eventBus = new EventBus();
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        webResourceManager = new WebResourceManager(this);
        telemetryManager = new TelemetryManager();
        redundancyManager = new RedundancyManager();
        systemPropertiesManager = new SystemPropertiesManager();
        auditManager = new AuditManager();
        configurationManager = new ConfigurationManager();
        securityLevelManager = new SecurityLevelManager();
        httpClientManager = new HttpClientManager();
        alarmManager = new AlarmManager();
        tagHistoryManager = new com.garvozo.ignition.gateway.sqltags.history.MemoryTagHistoryManager(this::getTagManager);
    }

    /** Shares all services of the given context. */
    protected GatewayContext(GatewayContext other) {
        systemManager = other.getSystemManager();
        gatewaySessionManager = other.getGatewaySessionManager();
        moduleManager = other.getModuleManager();
        metricRegistry = other.getMetricRegistry();
        eventBus = other.getEventBus();
        scheduledExecutorService = other.getScheduledExecutorService();
        webResourceManager = other.getWebResourceManager();
        telemetryManager = other.getTelemetryManager();
        redundancyManager = other.getRedundancyManager();
        systemPropertiesManager = other.getSystemPropertiesManager();
        auditManager = other.getAuditManager();
        projectManager = other.getProjectManager();
        scriptManager = other.getScriptManager();
        tagManager = other.getTagManager();
        tagHistoryManager = other.getTagHistoryManager();
        alarmManager = other.getAlarmManager();
        namedQueryManager = other.getNamedQueryManager();
        expressionFunctionFactory = other.getExpressionFunctionFactory();
        configurationManager = other.getConfigurationManager();
        idpAdapterManager = other.getIdpAdapterManager();
        securityLevelManager = other.getSecurityLevelManager();
        httpClientManager = other.getHttpClientManager();
    }

    public SystemManager getSystemManager() { return systemManager; }
    public GatewaySessionManager getGatewaySessionManager() { return gatewaySessionManager; }
    public ModuleManager getModuleManager() { return moduleManager; }
    public MetricRegistry getMetricRegistry() { return metricRegistry; }
    public EventBus getEventBus() { return eventBus; }
    public ScheduledExecutorService getScheduledExecutorService() { return scheduledExecutorService; }
    public WebResourceManager getWebResourceManager() { return webResourceManager; }
    public TelemetryManager getTelemetryManager() { return telemetryManager; }
    public RedundancyManager getRedundancyManager() { return redundancyManager; }
    public SystemPropertiesManager getSystemPropertiesManager() { return systemPropertiesManager; }
    public SystemPropertiesRecord getSystemProperties() { return systemPropertiesManager.getSystemProperties(); }
    public AuditManager getAuditManager() { return auditManager; }
    public ProjectManager getProjectManager() { return projectManager; }
    public ScriptManager getScriptManager() { return scriptManager; }
    public TagManager getTagManager() { return tagManager; }
    public TagHistoryManager getTagHistoryManager() { return tagHistoryManager; }
    public AlarmManager getAlarmManager() { return alarmManager; }
    public NamedQueryManager getNamedQueryManager() { return namedQueryManager; }
    public GatewayFunctionFactory getExpressionFunctionFactory() { return expressionFunctionFactory; }
    public ConfigurationManager getConfigurationManager() { return configurationManager; }
    public IdpAdapterManager getIdpAdapterManager() { return idpAdapterManager; }
    public SecurityLevelManager getSecurityLevelManager() { return securityLevelManager; }
    public HttpClientManager getHttpClientManager() { return httpClientManager; }
}

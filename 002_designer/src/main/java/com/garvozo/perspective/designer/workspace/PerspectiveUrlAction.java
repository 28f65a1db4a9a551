/*
 * Base action for Perspective client URLs that stores a path within a project. Path segments are
 * escaped once in the constructor; getUrl adds the gateway web URL, the client route and the
 * project name each time it is called. The project is therefore read at call time, not at
 * construction.
 */
package com.garvozo.perspective.designer.workspace;

import com.google.common.escape.Escaper;
import com.google.common.net.UrlEscapers;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.util.Objects;

import javax.swing.Icon;

import org.apache.log4j.Level;

public abstract class PerspectiveUrlAction extends BaseAction {

    private final LoggerEx log = LoggerEx.newBuilder().build(getClass());

    private final DesignerContext context;
    private final String url;

    protected PerspectiveUrlAction(DesignerContext context, String bundleKey, Icon icon, String url) {
        super(bundleKey, icon);
        this.context = context;
        this.url = encodeUrlSafe(url);
    }

    private String encodeUrlSafe(String url) {
        try {
            // Each segment is escaped for a URL path, e.g. "my page" becomes "my%20page", while
            // the slashes between segments stay as they are.
            StringPath sp = StringPath.parse(url);
            String[] parts = sp.getParts();

            Escaper urlPathSegmentEscaper = UrlEscapers.urlPathSegmentEscaper();
            for (int i = 0; i < parts.length; i++) {
                parts[i] = urlPathSegmentEscaper.escape(parts[i]);
            }
            return sp.toString();

        } catch (Exception e) {
            // If parsing or escaping fails, the warning is rate-limited and the unescaped path is
            // used.
            LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG,
                    String.format("Unable to encode URL '%s'", url), e);
            return url;
        }
    }

    protected String getUrl() {
        // Throws NullPointerException when no project is open.
        DesignableProject project = Objects.requireNonNull(context.getProject());
        // E.g. project "Demo" and path "/" give "<gateway web URL>/data/perspective/client/Demo/".
        return GatewayConnectionManager.getInstance().getGatewayWebURL() + "/data/perspective/client/" + project.getName() + url;
    }

}

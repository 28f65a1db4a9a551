/*
 * Expression function isAuthorized(isAllOf, securityLevel...) that checks the element's session
 * against a set of security level paths. Execute coerces the first argument to a boolean that
 * chooses all-of or any-of matching, parses each further argument as a security level path, and
 * tests the session's current web auth security levels. Startup subscribes to web auth status
 * changes on the session's event manager so the expression is re-evaluated when security levels
 * change, and shutdown unsubscribes.
 */
package com.garvozo.perspective.gateway.expression;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.functions.AbstractFunction;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.perspective.common.ImmutableQualifiedValue;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.api.WebAuthStatus;

import java.util.Optional;

import javax.annotation.Nonnull;

class IsAuthorizedFunction extends AbstractFunction {

    /**
     * Set by startup; stays null if startup was never called, which shutdown tolerates.
     */
    private EventManager.Subscription webAuthStatusChangeSubscription;
    private PerspectiveElement element;
    private InteractionListener updateListener;

    IsAuthorizedFunction(PerspectiveElement element) {
        this.element = element;
    }

    @Override
    public void connect(CommonContext context, InteractionListener updateListener) {
        this.updateListener = updateListener;
    }

    @Override
    public void disconnect() {
        updateListener = null;
    }

    @Override
    public void shutdown() {
        Optional
            .ofNullable(webAuthStatusChangeSubscription)
            .ifPresent(EventManager.Subscription::unsubscribe);
    }

    @Override
    public void startup() {
        webAuthStatusChangeSubscription = element
            .getSession()
            .getEventManager()
            .subscribe(Session.WebAuthStatusChangeEvent.class, this::onWebAuthStatusChange);
    }

    @Override
    protected String getFunctionDisplayName() {
        return "isAuthorized";
    }

    @Override
    public QualifiedValue execute(Expression[] args) throws ExpressionException {

        // With no arguments the result is false with an error quality instead of an exception.
        if (args.length < 1) {
            return new ImmutableQualifiedValue(
                false,
                QualityCode.Error.derive("Expected at least one argument for isAuthorized")
            );
        }

        QualifiedValue qv = args[0].execute();
        boolean isAllOf;

        // For example, an isAllOf value of true selects AllOf; a value whose coercion throws
        // ClassCastException yields false with a type conversion error quality.
        try {
            isAllOf = TypeUtilities.coerceGeneric(qv.getValue(), Boolean.class);
        } catch (ClassCastException e) {
            String msg = String.format("Unable to coerce isAllOf argument to a boolean: %s", e.getMessage());
            return new ImmutableQualifiedValue(false, QualityCode.Error_TypeConversion.derive(msg));
        }

        PermissionsConfig.Type type = isAllOf ? PermissionsConfig.Type.AllOf : PermissionsConfig.Type.AnyOf;
        // The result quality starts from the first argument and drops to the worst quality seen
        // across all path arguments, so a bad path argument degrades the answer without stopping
        // it.
        QualityCode qualityCode = qv.getQuality();
        // One row per security level path; when only isAllOf is given, the array and the targets
        // are empty.
        String[][] parsedPaths = new String[args.length - 1][];

        for (int i = 1; i < args.length; i++) {
            qv = args[i].execute();
            qualityCode = QualityCode.worstOf(qualityCode, qv.getQuality());
            String rawPath = TypeUtilities.toString(qv.getValue());
            StringPath parsedPath = StringPath.parse(rawPath);
            // Each path text is parsed and stored as its parts array, in argument order.
            parsedPaths[i - 1] = parsedPath.getParts();
        }

        ImmutableCollection<SecurityLevelConfig> targets = SecurityLevelConfig.fromPaths(parsedPaths);
        PermissionsConfig permissionsConfig = PermissionsConfig.of(type, targets);

        Session session = element.getSession();
        WebAuthStatus webAuthStatus;
        webAuthStatus = session.getWebAuthStatus();
        ImmutableCollection<SecurityLevelConfig> securityLevels = webAuthStatus.getSecurityLevels();
        boolean isAuthorized = permissionsConfig.isAuthorized(securityLevels);
        return new ImmutableQualifiedValue(isAuthorized, qualityCode);
    }

    @Override
    public String getArgDocString() {
        return "isAllOf[, securityLevel...]";
    }

    private void onWebAuthStatusChange(@Nonnull Session.WebAuthStatusChangeEvent event) {
        WebAuthStatus.Diff diff = event.getDiff();
        // Only changes to security levels trigger re-evaluation; other auth status changes are
        // ignored.
        if (diff.areSecurityLevelsChanged()) {
            updateListener.childInteractionUpdated();
        }
    }
}

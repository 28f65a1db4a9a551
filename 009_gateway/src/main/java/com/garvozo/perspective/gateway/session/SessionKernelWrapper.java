/*
 * Base class for Perspective sessions. It holds a kernel built by a factory and forwards most
 * SessionKernel calls to it, adding lifecycle steps, redundancy handling, info snapshots, closed
 * and logout messages, and audit context. The constructor gives the factory a supplier of
 * listeners bound to this wrapper: a gateway going inactive queues destroySession, and a
 * redundancy change is broadcast to clients. Startup and shutdown must run on the session queue
 * and mirror each other. Subclasses supply broadcast, the two internal hooks and the info
 * snapshot.
 */
package com.garvozo.perspective.gateway.session;

import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.functional.FragileSupplier;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.event.RedundancyStateChangeEvent;
import com.garvozo.perspective.gateway.event.SessionShutdownEvent;
import com.garvozo.perspective.gateway.event.SessionStartupEvent;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public abstract class SessionKernelWrapper<T extends SessionKernel> extends AbstractLifecycle implements SessionKernel, InternalSession {

	private final T kernel;

	SessionKernelWrapper(SessionKernelFactory<T> sessionKernelFactory) {
		// Each call to the supplier yields a fresh listener instance tied to this wrapper.
		kernel = sessionKernelFactory.create(() -> new RedundancyStateListenerImpl());
	}

	T getKernel() {
		return kernel;
	}

	public PerspectiveSessionCollection getSessionCollection() {
		return kernel.getSessionCollection();
	}

	public String getProjectName() {
		return kernel.getProjectName();
	}

	@Override
	public Gson getGson() {
		return kernel.getGson();
	}

	public ExecutionQueue queue() {
		return kernel.queue();
	}

	public LoggerEx getLogger() {
		return kernel.getLogger();
	}

	public EventBus getEventBus() {
		return kernel.getEventBus();
	}

	public EventManager getEventManager() {
		return kernel.getEventManager();
	}

	public UUID getSessionId() {
		return kernel.getSessionId();
	}

	public long getStartupTime() {
		return kernel.getStartupTime();
	}

	public long getLastMessageTime() {
		return kernel.getLastMessageTime();
	}

	public SessionStats getSessionStats() {
		return kernel.getSessionStats();
	}

	public void touch() {
		kernel.touch();
	}

	protected abstract void broadcast(String broadcast, String broadcastPayload);

	abstract void onStartupInternal();
	abstract void onShutdownInternal();

	private class RedundancyStateListenerImpl implements RedundancyStateListener {
		@Override
		public void onGatewayInactive() {
			// Submitted to the session queue instead of running on the caller's thread.
			queue().submit(SessionKernelWrapper.this::destroySession);
		}

		@Override
		public void onRedundancyStateChange(RedundancyStateChangeEvent e) {
			broadcast("redundancy-state-change", e.json);
		}
	}

	protected void onStartup() {
		// Startup runs in this order: check for the session queue, start the kernel, run the
		// subclass hook, then announce the session.
		queue().requireInQueue();

		kernel.startup();

		onStartupInternal();

		getPerspectiveContext().getEventBus().post(new SessionStartupEvent(this));

	}

	protected void onShutdown() {
		queue().requireInQueue();
		// Shutdown reverses startup: the event goes out and the subclass hook runs while the
		// kernel is still up, and the kernel stops last.
		getPerspectiveContext().getEventBus().post(new SessionShutdownEvent(this));
		onShutdownInternal();
		kernel.shutdown();
	}

	public void onHello() {
		touch();
	}

	abstract PerspectiveSessionInfo getSessionInfoInternal();

	@Override
	public PerspectiveSessionInfo getSessionInfo() {
		// Builds the snapshot on the session queue and blocks the caller until it is ready. The
		// raw FragileSupplier is why the result needs a cast.
		return (PerspectiveSessionInfo) queue().runOrSubmit((FragileSupplier) this::getSessionInfoInternal).join();
	}

	public long getUptime(TimeUnit timeUnit) {
		// Example: a startup reading of 1,000,000,000 ns and a current nanoTime of 3,500,000,000
		// ns give 2,500,000,000 ns, which converts to 2500 for MILLISECONDS.
		return timeUnit.convert(System.nanoTime() - kernel.getStartupTime(), TimeUnit.NANOSECONDS);
	}

	public long getLastComm(TimeUnit timeUnit) {
		return timeUnit.convert(System.nanoTime() - kernel.getLastMessageTime(), TimeUnit.NANOSECONDS);
	}

	@Override
	public String getSessionClosedMessage() {

		// Any null link in the project, config or props chain empties the Optional, so the default
		// text is returned.
		return Optional.of(this)
				.map(InternalSession::getProject)
				.map(project -> project.projectConfig)
				.map(projectConfig -> projectConfig.props)
				.map(perspectiveProjectProps -> perspectiveProjectProps.sessionClosedMessage)
				.orElse("This Perspective session has been closed.");
	}

	@Override
	public String getPageClosedMessage() {

		return Optional.of(this)
				.map(InternalSession::getProject)
				.map(project -> project.projectConfig)
				.map(projectConfig -> projectConfig.props)
				.map(perspectiveProjectProps -> perspectiveProjectProps.pageClosedMessage)
				.orElse("This Perspective page has been closed.");
	}

	@Override
	public String getLogoutMessage() {

		return Optional.of(this)
				.map(InternalSession::getProject)
				.map(project -> project.projectConfig)
				.map(projectConfig -> projectConfig.props)
				.map(perspectiveProjectProps -> perspectiveProjectProps.loggedOutMessage)
				.orElse("You are now logged out of your Perspective session. If you are on a " +
                        "shared device, it is recommended to log out of all other sessions before walking away.");
	}

	@Override
	@Nonnull
	public AuditContext.Builder getAuditSnapshot() {
		final AuditContext.Builder b = new AuditContext.Builder();
		// Sessions without a user are audited with the actor "Unauthenticated".
		b.setActor(getWebAuthStatus().getUser().map(WebAuthUser::getUserName).orElse("Unauthenticated"));
		b.setHost(getSessionCollection().getRemoteHost());
		b.setPath(new QualifiedPath.Builder()
				.setSystem(getGatewayContext().getSystemProperties().getSystemName())
				.setProject(getProjectName()).build());
		return b;
	}

	@Override
	public String createToken(String type, JsonElement data) {
		return kernel.createToken(type, data);
	}

	@Override
	public Optional<JsonElement> claimToken(String type, String token) {
		return kernel.claimToken(type, token);
	}
}

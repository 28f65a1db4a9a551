/*
 * Builds tag reference locations that record where a Perspective binding, event or script uses a
 * tag. Each location is keyed by a ResourceId made of a project name, resource type and folder
 * path. Each public factory chooses the type and path from its inputs, then passes a lambda that
 * sets function, component, component id, user, property or script on a TagReferenceLocation
 * builder. The private create method builds the ResourceId, applies that lambda and wraps the
 * result, so instances come only from these factories.
 */
package com.garvozo.perspective.gateway.binding;

import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.perspective.common.config.PerspectiveGatewayEventsConfig;
import com.garvozo.perspective.common.config.SessionPropsConfig;
import com.garvozo.perspective.common.config.SystemEventsConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.api.Session;

import java.util.function.Consumer;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class PerspectiveTagReferenceLocation extends TagReferenceLocation {

  private static final ResourceType SESSION_RESOURCE_TYPE = ResourceType.of(SessionPropsConfig.RESOURCE_TYPE);
  private static final ResourceType SYSTEM_EVENTS_RESOURCE_TYPE = ResourceType.of(SystemEventsConfig.RESOURCE_TYPE);
  private static final ResourceType GATEWAY_EVENTS_RESOURCE_TYPE =
      PerspectiveGatewayEventsConfig.RESOURCE_TYPE;
  private static final ResourceType VIEW_RESOURCE_TYPE = ResourceType.of(ViewConfig.RESOURCE_TYPE);

  /**
   * A Session target is filed under the session props resource type and any other target under the
   * view type. The assert documents that the binding context must have a target element.
   */
  public static PerspectiveTagReferenceLocation binding(
      @NonNull BindingContext context, @NonNull String function, @Nullable String property) {
    PerspectiveElement target = context.getTargetElement();
    assert target != null;
    ResourceType resourceType =
        target instanceof Session ? SESSION_RESOURCE_TYPE : VIEW_RESOURCE_TYPE;
    return create(
        context.getSession().getProjectName(),
        resourceType,
        getResourcePath(target),
        builder ->
            builder
                .setFunction(function)
                .set("component", getComponentName(target))
                .set("component-id", getComponentId(target))
                .setUser(getUser(context.getSession()))
                .setProperty(property));
  }

  public static PerspectiveTagReferenceLocation systemEvent(
      @NonNull PerspectiveElement element,
      @Nullable ResourcePath resourcePath,
      String function,
      @Nullable String script) {
    // An explicit resourcePath supplies both the resource type and the folder path. Without one,
    // the location uses the system events type and the element's view path, which may be empty.
    return create(
        element.getSession().getProjectName(),
        resourcePath != null ? resourcePath.getResourceType() : SYSTEM_EVENTS_RESOURCE_TYPE,
        resourcePath != null ? resourcePath.getFolderPath() : getResourcePath(element),
        builder ->
            builder
                .setFunction(function)
                .set("component", getComponentName(element))
                .set("component-id", getComponentId(element))
                .setUser(getUser(element.getSession()))
                .setScript(script));
  }

  /** A system event script of the element's own resource, e.g. a key or message handler. */
  public static PerspectiveTagReferenceLocation systemEvent(
      @NonNull PerspectiveElement element, String function, @Nullable String script) {
    return systemEvent(element, null, function, script);
  }

  public static PerspectiveTagReferenceLocation gatewayEvent(
      String projectName, @Nullable ResourcePath resourcePath, @NonNull String function) {
    // Gateway events have no element or session, so only the function is recorded. When
    // resourcePath is null, the location uses the gateway events type with an empty path.
    return create(
        projectName,
        resourcePath != null ? resourcePath.getResourceType() : GATEWAY_EVENTS_RESOURCE_TYPE,
        resourcePath != null ? resourcePath.getFolderPath() : "",
        builder -> builder.setFunction(function));
  }

  public static PerspectiveTagReferenceLocation viewEvent(
      @NonNull PerspectiveElement element, @NonNull String function, @Nullable String property) {
    return create(
        element.getSession().getProjectName(),
        VIEW_RESOURCE_TYPE,
        getResourcePath(element),
        builder ->
            builder
                .setFunction(function)
                .set("component", getComponentName(element))
                .set("component-id", getComponentId(element))
                .setUser(getUser(element.getSession()))
                .setProperty(property));
  }

  /**
   * The function name is fixed as "messageHandler", and the script text is stored in place of a
   * property.
   */
  public static PerspectiveTagReferenceLocation viewScriptMessageHandler(
      @NonNull PerspectiveElement element, @NonNull String script) {
    return create(
        element.getSession().getProjectName(),
        VIEW_RESOURCE_TYPE,
        getResourcePath(element),
        builder ->
            builder
                .setFunction("messageHandler")
                .set("component", getComponentName(element))
                .set("component-id", getComponentId(element))
                .setUser(getUser(element.getSession()))
                .setScript(script));
  }

  /**
   * The function name is fixed as "extFunction". This location records the component name but sets
   * no component-id.
   */
  public static PerspectiveTagReferenceLocation viewScriptExtFunction(
      @NonNull PerspectiveElement element, @NonNull String script) {
    return create(
        element.getSession().getProjectName(),
        VIEW_RESOURCE_TYPE,
        getResourcePath(element),
        builder ->
            builder
                .setFunction("extFunction")
                .set("component", getComponentName(element))
                .setUser(getUser(element.getSession()))
                .setScript(script));
  }

  /**
   * Falls back to an empty string when the element, its view or the view id is null. That keeps
   * the resourcePath argument to create non-null.
   */
  private static String getResourcePath(@Nullable PerspectiveElement element) {
    if (element != null
        && element.getView() != null
        && element.getView().getId() != null) {
      return element.getView().getId().resourcePath;
    }
    return "";
  }

  private static @Nullable String getComponentName(PerspectiveElement element) {
    // Only components get a name; sessions and other elements yield null, so the "component" key
    // is set to null for them.
    if (element instanceof Component component) {
      // The +1 skips the separator after the view's path. For a view path "Page/Main" (length 9)
      // and a component path "Page/Main/root/Button", substring(10) gives "root/Button". This
      // relies on the component path starting with the view path plus one character.
      int viewLength = component.getView().getQualifiedPath().length() + 1;
      return element.getQualifiedPath().substring(viewLength);
    }
    return null;
  }

  private static @Nullable String getComponentId(PerspectiveElement element) {
    if (element instanceof Component component) {
      // The component's type string is stored as the component-id; non-components yield null.
      return component.getType();
    }
    return null;
  }

  private static @Nullable String getUser(@Nullable Session session) {
    if (session == null) return null;

    // Yields null when the web auth status has no user, so anonymous sessions record no user name.
    return session.getWebAuthStatus().getUser().map(WebAuthUser::getUserName).orElse(null);
  }

  private static PerspectiveTagReferenceLocation create(
      String project,
      ResourceType resourceType,
      @NonNull String resourcePath,
      @NonNull Consumer<TagReferenceLocation.Builder> applyProps) {
    // The ResourceId must be built before the lambda runs, because the builder is created from it.
    // The lambda then only adds properties to that builder.
    var builder = TagReferenceLocation.builder(new ResourceId(project, resourceType, resourcePath));
    applyProps.accept(builder);
    return new PerspectiveTagReferenceLocation(builder);
  }

  /**
   * Private, so callers must go through the factories, which always supply a ResourceId.
   */
  private PerspectiveTagReferenceLocation(TagReferenceLocation.Builder builder) {
    super(builder);
  }
}

// Stand-in for the host program's designer connection (not in the repository): opens designers' gateway sessions and hands their RPC to the module.
package com.garvozo.ignition.host;

import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.ClassUtils;

/**
 * {@code POST /system/gateway/designer?project=<name>} opens a designer's gateway session on a project and answers
 * its id; the designer sends it in the {@code designer-session-id} header. {@code POST /system/gateway/rpc/<method>}
 * with that header and a JSON array of arguments calls the method on the module's RPC handler for the session and
 * answers the result as JSON. There is no sign-in: the host only listens on 127.0.0.1, and each designer is
 * signed in as the user the settings name ({@link #designerUser()}).
 */
public class DesignerConnectionServlet extends HttpServlet {

    public static final String SESSION_HEADER = "designer-session-id";

    private final GatewayContext context;
    private final AbstractGatewayModuleHook hook;
    private final Gson gson = new Gson();

    public DesignerConnectionServlet(GatewayContext context, AbstractGatewayModuleHook hook) {
        this.context = context;
        this.hook = hook;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
        if (path.equals("/designer")) {
            String project = req.getParameter("project");
            if (project == null || context.getProjectManager().getProject(project).isEmpty()) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Project does not exist.");
                return;
            }
            GWSession session = new GWSession(UUID.randomUUID().toString(), req.getLocale());
            session.setAttribute("projectName", project);
            session.setAttribute("remoteHost", req.getRemoteHost());
            session.setAttribute("remoteAddr", req.getRemoteAddr());
            signIn(session);
            context.getGatewaySessionManager().addSession(session);
            resp.setContentType("text/plain");
            resp.getWriter().write(session.getId());
        } else if (path.startsWith("/rpc/")) {
            HttpSession session = context.getGatewaySessionManager().findSession(req.getHeader(SESSION_HEADER));
            if (!(session instanceof ClientReqSession)) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "No designer session.");
                return;
            }
            callRpc((ClientReqSession) session, path.substring("/rpc/".length()), req, resp);
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /** Signs a designer's gateway session in: the designer's user under "authUser", its name under "userName". */
    static void signIn(HttpSession session) {
        ClientReqSession.User user = designerUser();
        session.setAttribute("authUser", user);
        session.setAttribute("userName", user.getUser().map(User::getUsername).orElse(null));
    }

    /**
     * The designer's signed-in user: its name from {@code designer.user} (default "admin"), its roles from
     * {@code designer.roles} (comma-separated, default "Administrator"), and the levels a signed-in user holds:
     * Authenticated and Authenticated/Roles/&lt;role&gt; for each role.
     */
    static ClientReqSession.User designerUser() {
        String name = System.getProperty("designer.user", "admin");
        List<String> roles = Arrays.stream(System.getProperty("designer.roles", "Administrator").split(","))
            .map(String::trim).filter(role -> !role.isEmpty()).collect(Collectors.toList());
        List<String[]> levels = new ArrayList<>();
        levels.add(new String[] {"Authenticated"});
        roles.forEach(role -> levels.add(new String[] {"Authenticated", "Roles", role}));
        return new ClientReqSession.User(new User(name, name, roles, List.of()),
            SecurityLevelConfig.fromPaths(levels.toArray(new String[0][])));
    }

    private void callRpc(ClientReqSession session, String methodName, HttpServletRequest req, HttpServletResponse resp)
        throws IOException {
        String body = new String(req.getInputStream().readAllBytes(), req.getCharacterEncoding() == null
            ? StandardCharsets.UTF_8 : Charset.forName(req.getCharacterEncoding()));
        JsonArray args = body.isBlank() ? new JsonArray() : JsonParser.parseString(body).getAsJsonArray();
        Object handler = hook.getRPCHandler(session, (String) session.getAttribute("projectName"));
        Method method = handler == null ? null : ClassUtils.getAllInterfaces(handler.getClass()).stream()
            .flatMap(type -> Arrays.stream(type.getMethods()))
            .filter(m -> m.getName().equals(methodName) && m.getParameterCount() == args.size())
            .findFirst().orElse(null);
        if (method == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No RPC method " + methodName);
            return;
        }
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = gson.fromJson(args.get(i), method.getGenericParameterTypes()[i]);
        }
        Object result;
        try {
            result = RpcDelegate.call(new RpcDelegate.RpcRequest(context, session), () -> method.invoke(handler, values));
        } catch (InvocationTargetException e) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getCause()));
            return;
        } catch (Exception e) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
            return;
        }
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(gson.toJson(result));
    }
}

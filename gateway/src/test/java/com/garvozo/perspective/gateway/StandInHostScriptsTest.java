/*
 * Exercises the GatewayHook in one gateway shared by all tests and started once over a temporary
 * copy of the example project. Before the start, start() adds two form handlers (order doubles
 * qty, note returns a string), the script library plant, general properties with locale de-DE, and
 * a saved named query. Each test builds a Designer, which opens its own socket and gateway session
 * for a view on page tab-1. The test then fires component events through sync messages, posts RPCs
 * and HTTP requests carrying its designer-session-id, and waits up to ten seconds for a matching
 * message. Gateway state such as tag history and alarm shelving persists from one test to the
 * next.
 */
package com.garvozo.perspective.gateway;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.host.StandInGateway;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The module's scripts, forms, messages and the designer's user in the stand-in host, over a copy of the example
 * project, through the designer's handshake: each script writes a label's text, which the designer is sent. So do
 * the host's tag history, the project's alarms and its translations.
 */
class StandInHostScriptsTest {

    @TempDir
    static Path temp;
    static StandInGateway gateway;
    static int port;
    /**
     * One HTTP client and one WebSocket client serve every Designer; sockets is started in start()
     * and stopped in stop().
     */
    static final HttpClient http = HttpClient.newHttpClient();
    static final WebSocketClient sockets = new WebSocketClient();
    /** The project's saved script library "plant". */
    static final String PLANT = "def scale(v):\n\treturn 'scaled %d' % (v * 10)\n";

    @BeforeAll
    static void start() throws Exception {
        Path project = temp.resolve("example");
        FileUtils.copyDirectory(Paths.get("../stubs/projects/example").toFile(), project.toFile());
        // The order handler answers success with custom.total set to twice data['qty'], which the
        // multipart test expects as 6 for a qty of 3.
        Path handler = Files.createDirectories(project.resolve("com.garvozo.perspective/form-submission-handler/order"));
        Files.writeString(handler.resolve("handleSubmission.py"), "def handleSubmission(session, name, data, files, "
            + "formContext, sessionContext, retry):\n\treturn {'success': True, 'custom': {'total': data['qty'] * 2}}\n");
        // The note handler returns a string rather than a dict, which the failure test relies on.
        Path note = Files.createDirectories(project.resolve("com.garvozo.perspective/form-submission-handler/note"));
        Files.writeString(note.resolve("handleSubmission.py"), "def handleSubmission(session, name, data, files, "
            + "formContext, sessionContext, retry):\n\treturn 'noted'\n");
        // The saved plant library, so runScript('plant.scale', ...) works without any scripts sent
        // by the designer.
        Path library = Files.createDirectories(project.resolve("ignition/script-python/plant"));
        Files.writeString(library.resolve("code.py"), PLANT);
        // Sets the project locale to de-DE, which translate falls back to when no locale is given.
        Files.writeString(Files.createDirectories(project.resolve("com.garvozo.perspective/general-properties"))
            .resolve("data.bin"), "{\"locale\": \"de-DE\"}");
        // The saved named query "saved", read by the query-binding test.
        Files.writeString(Files.createDirectories(project.resolve("ignition/named-query/saved")).resolve("query.sql"),
            "SELECT 'saved rows'");
        gateway = new StandInGateway(project, GatewayHook.class.getName());
        // start(0) binds a free port and returns it for the tests' URLs.
        port = gateway.start(0);
        sockets.start();
    }

    @AfterAll
    static void stop() throws Exception {
        sockets.stop();
        gateway.stop();
    }

    @Test
    void eventScriptReadsSelfAndEventAndWritesProp() throws Exception {
        // The click's event carries x = 5 and the view's custom.greeting is hi, so the script
        // writes hi 5.
        Designer designer = new Designer(label("\"events\": {\"dom\": {\"onClick\": {\"scope\": \"G\", \"type\": \"script\", "
            + "\"config\": {\"script\": \"\\tself.props.text = '%s %s' % (self.view.custom.greeting, event['x'])\"}}}}"));
        designer.click();
        designer.awaitText("hi 5");
    }

    @Test
    void savedProjectLibraryRunsWithoutTheDesignersScripts() throws Exception {
        // The last argument, 3, reaches scale, which returns 'scaled %d' % 30, that is scaled 30.
        Designer designer = new Designer(textBoundTo("runScript('plant.scale', 0, 3)"));
        designer.awaitText("scaled 30");
    }

    @Test
    void sendMessageReachesMessageHandlerThatCallsProjectLibrary() throws Exception {
        // The click sends greet with n = 5; the page-scoped handler calls the custom method twice,
        // which calls util.twice, giving 10 and the text got 10; util is sent only in the RPC
        // below.
        Designer designer = new Designer(label("\"events\": {\"dom\": {\"onClick\": {\"scope\": \"G\", \"type\": \"script\", "
            + "\"config\": {\"script\": \"\\tsystem.perspective.sendMessage('greet', {'n': event.x})\"}}}}, "
            + "\"scripts\": {\"customMethods\": [{\"name\": \"twice\", \"params\": [\"v\"], \"script\": \"\\treturn util.twice(v)\"}], "
            + "\"messageHandlers\": [{\"messageType\": \"greet\", \"pageScope\": true, "
            + "\"script\": \"\\tself.props.text = 'got %s' % self.twice(payload['n'])\"}]}"));
        // the designer's project library: the saved "plant" and an unsaved script resource "util"
        designer.rpc("designerScriptsModified", "[[" + script("plant", PLANT) + ", "
            + script("util", "def twice(v):\n\treturn v * 2\n") + "], null]");
        designer.click();
        designer.awaitText("got 10");
    }

    @Test
    void isAuthorizedInRunScriptForTheSignedInDesignersRoleOnly() throws Exception {
        // Expects True for Administrator and False for Operator, so isAuthorized must check the
        // designer's actual roles rather than accept any signed-in user; the escapes give the
        // expression the double quotes runScript's argument needs.
        Designer designer = new Designer(textBoundTo("runScript(\\\"'%s %s' % (system.perspective.isAuthorized(True, ['Authenticated/Roles/Administrator']), "
            + "system.perspective.isAuthorized(True, ['Authenticated/Roles/Operator']))\\\")"));
        designer.awaitText("True False");
    }

    @Test
    void sessionInfoListsTheSignedInDesignerByName() throws Exception {
        // getSessionInfo filtered to admin must list a session whose username is admin, the
        // signed-in designer.
        Designer designer = new Designer(textBoundTo("runScript(\\\"system.perspective.getSessionInfo(usernameFilter='admin')[0]['username']\\\")"));
        designer.awaitText("admin");
    }

    @Test
    void shelvedAlarmLeavesTheStatusTableUntilUnshelved() throws Exception {
        Designer designer = new Designer(table("ia.display.alarmstatustable", "{}"));
        // Extracts the eventId from the object whose text reaches Speed too high; (?s) lets .
        // match newlines, and [^}]* keeps the id and the label in the same object.
        String id = designer.fetchData().replaceAll("(?s).*\"eventId\":\"([^\"]+)\"[^}]*Speed too high.*", "$1");
        // Shelves that event through the table's model event with a timeout of 5; the next fetch
        // must leave it out.
        designer.fire("model", "shelve", "{\"events\": [\"" + id + "\"], \"timeout\": 5}");
        String shelved = designer.fetchData();
        // Unshelved by source path before asserting, so the shared gateway's alarm is listed again
        // for later tests whatever the outcome.
        designer.fire("model", "unshelve", "{\"paths\": [\"prov:default/tag:Line1/Speed/alm:High\"]}");
        assertTrue(!shelved.contains("Speed too high") && shelved.contains("\"sourcePath\":\"prov:default/tag:Line1/Speed/alm:High\""), shelved);
        assertTrue(designer.fetchData().contains("Speed too high"));
    }

    @Test
    void journalEventFilterKeepsTheMatchingEvents() throws Exception {
        // The filter keeps active events: the journal must include Speed too high and no event
        // named Low.
        Designer designer = new Designer(table("ia.display.alarmjournaltable",
            "{\"name\": \"Journal\", \"filter\": {\"events\": {\"active\": true}}}"));
        String data = designer.fetchData();
        assertTrue(data.contains("\"label\":\"Speed too high\"") && !data.contains("\"name\":\"Low\""), data);
    }

    @Test
    void multipartFormSubmissionReachesHandlerScript() throws Exception {
        Designer designer = new Designer(label("\"props\": {}"));
        // One multipart part named submission, delimited by the boundary part and using CRLF line
        // breaks; the order handler doubles qty 3 to a total of 6.
        String body = "--part\r\nContent-Disposition: form-data; name=\"submission\"\r\n\r\n{\"handler\": \"order\", "
            + "\"id\": \"6f1c7a9e-0000-4000-8000-000000000001\", \"data\": {\"qty\": 3}, \"pageContext\": {\"id\": \"tab-1\"}}"
            + "\r\n--part--\r\n";
        // The designer-session-id header ties the request to this designer's gateway session;
        // example in the path is the project name.
        HttpResponse<String> answer = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
                + "/data/perspective/form-submission/example/")).header("designer-session-id", designer.id)
            .header("Content-Type", "multipart/form-data; boundary=part").POST(HttpRequest.BodyPublishers.ofString(body))
            .build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(answer.body().contains("\"success\":true") && answer.body().contains("\"total\":6"), answer.body());
    }

    @Test
    void formHandlerReplyThatIsNoDictAnswersWithFailure() throws Exception {
        Designer designer = new Designer(label("\"props\": {}"));
        String body = "--part\r\nContent-Disposition: form-data; name=\"submission\"\r\n\r\n{\"handler\": \"note\", "
            + "\"id\": \"6f1c7a9e-0000-4000-8000-000000000002\", \"data\": {}, \"pageContext\": {\"id\": \"tab-1\"}}\r\n--part--\r\n";
        HttpResponse<String> answer = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
                + "/data/perspective/form-submission/example/")).header("designer-session-id", designer.id)
            .header("Content-Type", "multipart/form-data; boundary=part").POST(HttpRequest.BodyPublishers.ofString(body))
            .build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(answer.body().contains("\"success\":false"), answer.body());
    }

    @Test
    void scriptUpdatesPropsAndDeletesNestedKeysOneByOne() throws Exception {
        // update sets a to x from the dict and b to y from the keyword; o is a live reference, so
        // deleting p and q through it must empty self.custom.o, giving x y 0.
        Designer designer = new Designer(label("\"custom\": {\"o\": {\"p\": 1, \"q\": 2}}, \"events\": {\"dom\": {\"onClick\": "
            + "{\"scope\": \"G\", \"type\": \"script\", \"config\": {\"script\": \"\\tself.custom.update({'a': 'x'}, b='y')\\n"
            + "\\to = self.custom.o\\n\\tdel o['p']\\n\\tdel o['q']\\n"
            + "\\tself.props.text = '%s %s %d' % (self.custom.a, self.custom.b, len(self.custom.o))\"}}}}"));
        designer.click();
        designer.awaitText("x y 0");
    }

    @Test
    void downloadSendsTheFileUnderItsName() throws Exception {
        Designer designer = new Designer(label("\"events\": {\"dom\": {\"onClick\": {\"scope\": \"G\", \"type\": \"script\", "
            + "\"config\": {\"script\": \"\\tsystem.perspective.download('report.csv', 'a,b')\"}}}}"));
        designer.click();
        // The url member of the file-download message, allowing an optional space after the colon.
        String url = designer.awaitMessage("file-download").replaceAll("(?s).*\"url\": ?\"([^\"]+)\".*", "$1");
        HttpResponse<String> file = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + url))
            .header("designer-session-id", designer.id).build(), HttpResponse.BodyHandlers.ofString());
        // The file must arrive as an attachment named report.csv, with the body a,b exactly.
        assertTrue(file.headers().firstValue("Content-Disposition").orElse("").equals("attachment; filename=\"report.csv\"")
            && file.body().equals("a,b"), file.headers() + " " + file.body());
    }

    @Test
    void tagHistoryBindingReturnsTheValuesWrittenBefore() throws Exception {
        // Writes 5 then 7 to the tag, at least 5 ms apart so they are recorded at different times,
        // before the view with the history binding exists.
        TagPath speed = new TagPath("default", "Line1/Speed");
        gateway.getContext().getTagManager().writeAsync(List.of(speed), List.of(5), null);
        Thread.sleep(5);
        gateway.getContext().getTagManager().writeAsync(List.of(speed), List.of(7), null);
        Designer designer = new Designer(label("\"propConfig\": {\"props.text\": {\"binding\": {\"type\": \"tag-history\", "
            + "\"config\": {\"dateRange\": {\"mostRecent\": 1, \"mostRecentUnits\": \"HOUR\"}, \"tags\": [{\"path\": "
            + "\"[default]Line1/Speed\", \"alias\": \"speed\"}], \"valueFormat\": \"DOCUMENT\"}}}}"));
        // The first message mentioning the alias speed is taken as the rows; 5 must appear before
        // 7, and contains is needed because indexOf returns -1 for a missing 5, which would also
        // pass the first check.
        String rows = designer.awaitMessage("\"speed\"");
        assertTrue(rows.indexOf("\"$v\":5}") < rows.indexOf("\"$v\":7}") && rows.contains("\"$v\":5}"), rows);
    }

    @Test
    void alarmStatusTableListsTheProjectFilesAlarms() throws Exception {
        String data = new Designer(table("ia.display.alarmstatustable", "{}")).fetchData();
        // Expects the Speed too high alarm and an alarm in state ClearAcked from the project's
        // alarm configuration.
        assertTrue(data.contains("\"label\":\"Speed too high\",") && data.contains("\"state\":\"ClearAcked\""), data);
    }

    @Test
    void alarmStatusTableLeavesOutTheAlarmsItsEnabledFilterAlarmRefuses() throws Exception {
        // The enabled filterAlarm extension rejects alarms named High, so Speed too high (its
        // alarm path ends in alm:High) disappears while the ClearAcked alarm stays.
        String data = new Designer(table("ia.display.alarmstatustable", "{}, \"scripts\": {\"extensionFunctions\": [{\"name\": "
            + "\"filterAlarm\", \"enabled\": true, \"script\": \"\\treturn alarmEvent['name'] != 'High'\"}]}")).fetchData();
        assertTrue(!data.contains("Speed too high") && data.contains("\"state\":\"ClearAcked\""), data);
    }

    @Test
    void translateUsesTheProjectFilesTerms() throws Exception {
        // Hallo must come from the project's translation terms for Hello in de.
        Designer designer = new Designer(textBoundTo("translate('Hello', 'de')"));
        designer.awaitText("Hallo");
    }

    @Test
    void translateWithoutLocaleUsesTheSessionsStartingLocale() throws Exception {
        // No locale is given, so the session's starting locale, de-DE from general-properties,
        // still turns Hello into Hallo.
        Designer designer = new Designer(textBoundTo("translate('Hello')"));
        designer.awaitText("Hallo");
    }

    @Test
    void clientLogPostIsLoggedAtItsLevel() throws Exception {
        Designer designer = new Designer(label("\"props\": {}"));
        // System.err is swapped only around the request and restored in finally; the client's log
        // line is expected in the captured output.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            // One log entry with message client says x and level 4000, which must be logged as
            // WARN under Perspective.Client.
            http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/data/perspective/client-log/example"))
                .header("designer-session-id", designer.id)
                .POST(HttpRequest.BodyPublishers.ofString("{\"lg\": [{\"m\": \"client says x\", \"l\": 4000, \"t\": 1700000000000}]}"))
                .build(), HttpResponse.BodyHandlers.ofString());
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("WARN Perspective.Client - client says x"), log.toString());
    }

    @Test
    void queryBindingsRunTheDesignersUnsavedNamedQueryAndTheSavedOne() throws Exception {
        // props.text uses q1, which is defined only by the RPC below and polled, while
        // custom.saved runs the saved query; since awaitText matches any property, the first wait
        // is met by custom.saved and the second by q1 after the RPC.
        Designer designer = new Designer(label("\"custom\": {}, \"propConfig\": {\"props.text\": {\"binding\": {\"type\": \"query\", "
            + "\"config\": {\"queryPath\": \"q1\", \"returnFormat\": \"scalar\", \"polling\": {\"enabled\": true, \"rate\": 1}}}}, "
            + "\"custom.saved\": {\"binding\": {\"type\": \"query\", \"config\": {\"queryPath\": \"saved\", \"returnFormat\": \"scalar\"}}}}"));
        designer.awaitText("saved rows");
        designer.rpc("designerNamedQueriesModified", "[{\"q1\": {\"type\": \"Query\", \"query\": \"SELECT 'unsaved rows'\"}}]");
        designer.awaitText("unsaved rows");
    }

    @Test
    void mapComponentsScriptMethodReachesTheClient() throws Exception {
        // The label's click calls setZoom(12) on its sibling Map, so the client must receive a
        // set-zoom event whose zoom is 12.0.
        Designer designer = new Designer("{\"root\": {\"type\": \"ia.container.flex\", \"meta\": {\"name\": \"root\"}, \"children\": ["
            + "{\"type\": \"ia.display.label\", \"meta\": {\"name\": \"Label\"}, \"events\": {\"dom\": {\"onClick\": {\"scope\": \"G\", "
            + "\"type\": \"script\", \"config\": {\"script\": \"\\tself.getSibling('Map').setZoom(12)\"}}}}}, "
            + "{\"type\": \"ia.display.google-map\", \"meta\": {\"name\": \"Map\"}}]}}");
        designer.click();
        String event = designer.awaitMessage("set-zoom");
        assertTrue(event.contains("\"zoom\": 12.0"), event);
    }

    /**
     * The table is the root's only child, so its address is 0:0, as fire expects; props is spliced
     * raw, so callers can append further members after it, as the filterAlarm test does.
     */
    private static String table(String type, String props) {
        return "{\"root\": {\"type\": \"ia.container.flex\", \"meta\": {\"name\": \"root\"}, "
            + "\"children\": [{\"type\": \"" + type + "\", \"meta\": {\"name\": \"Alarms\"}, \"props\": " + props + "}]}}";
    }

    /** A view whose label's text is bound to an expression (given as the contents of a JSON string). */
    private static String textBoundTo(String expression) {
        // The expression is spliced into a JSON string, so callers must escape any double quotes
        // inside it as \".
        return label("\"propConfig\": {\"props.text\": {\"binding\": {\"type\": \"expr\", \"config\": {\"expression\": \"" + expression + "\"}}}}");
    }

    private static String label(String members) {
        // Gives the view custom.greeting = hi; members are spliced into the label's object, and
        // the label sits at address 0:0.
        return "{\"custom\": {\"greeting\": \"hi\"}, \"root\": {\"type\": \"ia.container.flex\", \"meta\": {\"name\": \"root\"}, "
            + "\"children\": [{\"type\": \"ia.display.label\", \"meta\": {\"name\": \"Label\"}, " + members + "}]}}";
    }

    private static String script(String name, String code) {
        // The code travels as a JSON array of its UTF-8 byte values, built with Arrays.toString,
        // under the script-python folder named name.
        return "{\"projectName\": \"example\", \"resourcePath\": {\"resourceType\": {\"moduleId\": \"ignition\", "
            + "\"typeId\": \"script-python\"}, \"folderPath\": \"" + name + "\"}, \"data\": {\"code.py\": "
            + java.util.Arrays.toString(code.getBytes(StandardCharsets.UTF_8)) + "}, \"attributes\": {}}";
    }

    /** A designer (GatewayStartTest's handshake) editing the view on page tab-1: its gateway session and socket. */
    private static class Designer {
        /**
         * The gateway session id, taken from the upgrade request's designer-session-id header and
         * sent with every HTTP request of this designer.
         */
        final String id;
        /**
         * Every text message of the socket, consumed in order by awaitMessage and await; messages
         * skipped while waiting for one part are gone for later waits.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final Session socket;

        /**
         * The order matters: the view is sent and design-session-ready awaited before
         * client-start, and the client-start reply is awaited before view-start, which mounts
         * tab-1 at D and so creates the view tab-1@D that fire addresses.
         */
        Designer(String view) throws Exception {
            socket = GatewayStartTest.openDesignerSocket(sockets, port, "tab-1", received);
            id = socket.getUpgradeRequest().getHeader("designer-session-id");
            send("designer-view-init", "{\"viewConfig\": " + view + "}");
            await("design-session-ready");
            send("client-start", "{}");
            await("client-start");
            send("view-start", "{\"resourcePath\": \"tab-1\", \"mountPath\": \"D\", \"birthDate\": 1, \"params\": {}}");
        }

        void click() throws Exception {
            fire("dom", "onClick", "{\"x\": 5}");
        }

        /** Fires an event of the view's first component (a dom event, or a model event for its delegate). */
        void fire(String type, String name, String event) throws Exception {
            // Sends one sync message carrying a single event for component 0:0 of view tab-1@D;
            // the sync number and the empty session, page and views are the same every time.
            send("sync", "{\"sync\": 1, \"session\": {}, \"page\": {}, \"views\": {}, \"events\": [{\"view\": \"tab-1@D\", "
                + "\"component\": \"0:0\", \"eventType\": \"" + type + "\", \"eventName\": \"" + name + "\", \"event\": " + event + "}]}");
        }

        /** The data of the table the view holds: the next fetch URL it is sent, fetched. */
        String fetchData() throws Exception {
            // Waits for a message containing fetchUrl, takes its URL (allowing a space after the
            // colon) and GETs it under this designer's session.
            String url = awaitMessage("fetchUrl").replaceAll("(?s).*\"fetchUrl\": ?\"([^\"]+)\".*", "$1");
            return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + url))
                .header("designer-session-id", id).build(), HttpResponse.BodyHandlers.ofString()).body();
        }

        void awaitText(String text) throws Exception {
            // Matches the quoted string value anywhere in a message, so any property holding that
            // text counts; fails after ten seconds without a match.
            assertTrue(await("\"$v\":\"" + text + "\""), text);
        }

        void rpc(String method, String arguments) throws Exception {
            http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/system/gateway/rpc/" + method))
                .header("designer-session-id", id).POST(HttpRequest.BodyPublishers.ofString(arguments)).build(),
                HttpResponse.BodyHandlers.ofString());
        }

        private void send(String protocol, String payload) throws Exception {
            socket.getRemote().sendString(protocol + ":" + payload);
        }

        String awaitMessage(String part) throws InterruptedException {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            // Each poll waits only for what remains of the ten seconds; once the time is used up,
            // poll returns null and the loop ends.
            for (String message; (message = received.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
                if (message.contains(part)) {
                    return message;
                }
            }
            return "";
        }

        private boolean await(String part) throws InterruptedException {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            for (String message; (message = received.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
                if (message.contains(part)) {
                    return true;
                }
            }
            return false;
        }
    }
}

/*
 * Links a form component to page-level change and submit events, and exposes script methods that
 * send form-state commands to the client. setCustomValidity, reset and submit read Python
 * arguments into a PyArgumentMap and send only the named, non-null parameters as a JSON payload.
 * onStartup caches the component's full path and subscribes to FormChangedEvent and
 * FormSubmittedEvent. The handlers ignore events for other paths, claim the attached file parts
 * once, and fire onChange or onSubmitActionPerformed with objects that parse the JSON data and
 * group the files by field. An atomic claimed flag decides ownership: unclaimed parts are closed
 * by the page event, and claimed parts by the event object built from them.
 */
package com.garvozo.perspective.gateway.components;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonSyntaxException;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.ComponentModelDelegate;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.api.Page;
import com.garvozo.perspective.gateway.api.ScriptCallable;
import com.garvozo.perspective.gateway.api.View;
import com.garvozo.perspective.gateway.components.common.UploadedFile;
import com.garvozo.perspective.gateway.util.FileSubmissionIndex;
import com.garvozo.perspective.gateway.util.FormFiles;
import com.garvozo.perspective.gateway.util.UploadedFilePart;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.python.core.PyDictionary;
import org.python.core.PyObject;

public class FormModelDelegate extends ComponentModelDelegate {

    public static final String ID = "ia.input.form";

    public static final String CHANGE_EVENT_NAME = "onChange";
    public static final String SUBMIT_ACTION_EVENT_NAME = "onSubmitActionPerformed";

    /**
     * Set once in onStartup as mount path + "." + address path, then compared in both handlers, so
     * they depend on onStartup having run first.
     */
    private String cachedComponentPath;
    private EventManager.Subscription formChangedSubscription;
    private EventManager.Subscription formSubmittedSubscription;

    /**
     * These constants are both the keyword-argument names and the JSON payload keys. They must
     * stay compile-time constants because buildPayloadWithParams uses them as switch case labels.
     */
    private static class ParamKey {
        static final String DESCRIPTION = "description";
        static final String INDEX = "index";
        static final String KEY = "key";
        static final String OPTIONS = "options";
    }

    /**
     * Event names sent to the client through fireEvent.
     */
    private static class FormStateModifyingEvents {
        static final String SET_CUSTOM_VALIDITY = "set-custom-validity";
        static final String RESET = "reset";
        static final String SUBMIT = "submit";
    }

    public FormModelDelegate(Component component) {
        super(component);
    }

    /**
     * Index is declared Double, so the payload always carries it as a JSON number. Arguments that
     * are not given are left out: a call with only description and key gives a payload with no
     * index entry.
     */
    @ScriptCallable
    @KeywordArgs(
        names = { "description", "key", "index" },
        types = { String.class, String.class, Double.class })
    public void setCustomValidity(PyObject[] pyArgs, String[] keywords) {
        final PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, FormModelDelegate.class, "setCustomValidity");
        fireEvent(
            FormStateModifyingEvents.SET_CUSTOM_VALIDITY,
            buildPayloadWithParams(args, ParamKey.DESCRIPTION, ParamKey.KEY, ParamKey.INDEX)
        );
    }

    /**
     * With no options argument the payload sent is an empty JSON object.
     */
    @ScriptCallable
    @KeywordArgs(names = {"options"}, types = {PyDictionary.class})
    public void reset(PyObject[] pyArgs, String[] keywords) {
        final PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, FormModelDelegate.class, "reset");
        fireEvent(FormStateModifyingEvents.RESET, buildPayloadWithParams(args, ParamKey.OPTIONS));
    }

    @ScriptCallable
    @KeywordArgs(names = {"options"}, types = {PyDictionary.class})
    public void submit(PyObject[] pyArgs, String[] keywords) {
        final PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, FormModelDelegate.class, "submit");
        fireEvent(FormStateModifyingEvents.SUBMIT, buildPayloadWithParams(args, ParamKey.OPTIONS));
    }

    /**
     * A null claim means another handler already took the files, so this one does not fire. The
     * claim is made even when the file list is empty.
     */
    private void onFormChanged(FormChangedEvent event) {
        if (!this.cachedComponentPath.equals(event.componentPath)) {
            return;
        }

        List<UploadedFilePart> claimed = event.claimFiles();
        if (claimed == null) {
            return;
        }

        this.component.fireEvent("component", CHANGE_EVENT_NAME, new FormChangedEventObject(event.key, event.value, claimed));
    }

    private void onFormSubmitted(FormSubmittedEvent event) {
        if (!this.cachedComponentPath.equals(event.componentPath)) {
            return;
        }

        // With no files there is nothing to hand over, so the parsed data is fired directly and
        // the files are never claimed. The event's close() then iterates an empty list.
        // getAsJsonObject throws if the data is valid JSON but not an object.
        if (event.files.isEmpty()) {
            this.component.fireEvent("component", SUBMIT_ACTION_EVENT_NAME, parseEventParam(event.data).getAsJsonObject());
        } else {
            // The claim comes first so that ownership of the parts passes to
            // FormSubmittedEventObject before it groups them.
            List<UploadedFilePart> claimed = event.claimFiles();
            if (claimed == null) {
                return;
            }

            this.component.fireEvent("component", SUBMIT_ACTION_EVENT_NAME, new FormSubmittedEventObject(event.data, claimed));
        }
    }

    @Override
    protected void onStartup() {
        Page page = this.component.getPage();
        View view = this.component.getView();

        // Computed once here, unlike the upload and signature delegates, which rebuild the path on
        // every event.
        this.cachedComponentPath = view.getId().mountPath + "." + this.component.getComponentAddressPath();

        this.formChangedSubscription =
            page.getPageEventManager().subscribe(FormChangedEvent.class, this::onFormChanged);
        this.formSubmittedSubscription =
            page.getPageEventManager().subscribe(FormSubmittedEvent.class, this::onFormSubmitted);
    }

    @Override
    protected void onShutdown() {
        Optional.ofNullable(this.formChangedSubscription).ifPresent(EventManager.Subscription::unsubscribe);
        Optional.ofNullable(this.formSubmittedSubscription).ifPresent(EventManager.Subscription::unsubscribe);
    }

    /**
     * Shared across instances and used only for toJsonTree conversions.
     */
    private static final Gson gson = new Gson();

    /**
     * Only the keys passed in paramKeys are read, so an argument present in args but not requested
     * is never sent. A key matching no case falls through the switch and has no effect.
     */
    private JsonObject buildPayloadWithParams(PyArgumentMap args, String... paramKeys) {
        final JsonObject payload = new JsonObject();

        Arrays.asList(paramKeys).forEach(key -> {
            switch (key) {
                case ParamKey.DESCRIPTION -> {
                    if (args.getArg(ParamKey.DESCRIPTION) != null) {
                        payload.add(ParamKey.DESCRIPTION, gson.toJsonTree(args.getArg(ParamKey.DESCRIPTION)));
                    }
                }
                case ParamKey.INDEX -> {
                    if (args.getArg(ParamKey.INDEX) != null) {
                        payload.addProperty(ParamKey.INDEX, args.getDoubleArg(ParamKey.INDEX));
                    }
                }
                case ParamKey.KEY -> {
                    if (args.getArg(ParamKey.KEY) != null) {
                        payload.add(ParamKey.KEY, gson.toJsonTree(args.getArg(ParamKey.KEY)));
                    }
                }
                case ParamKey.OPTIONS -> {
                    if (args.getArg(ParamKey.OPTIONS) != null) {
                        payload.add(ParamKey.OPTIONS, gson.toJsonTree(args.getArg(ParamKey.OPTIONS)));
                    }
                }
            }
        });

        return payload;
    }

    /**
     * Rethrows a syntax error as JsonParseException with the raw input in the message. Callers do
     * not catch it, so a bad payload aborts the event.
     */
    private static JsonElement parseEventParam(String json) throws JsonParseException {
        try {
            return JsonParser.parseString(json);
        } catch (JsonSyntaxException e) {
            throw new JsonParseException("Unable to parse '%s' into a JsonElement".formatted(json), e);
        }
    }

    /**
     * Carries the raw submitted JSON string and any file parts for one form path. files is public
     * but should be taken through claimFiles so that ownership is tracked.
     */
    public static class FormSubmittedEvent implements AutoCloseable {
        public final String componentPath;
        public final String data;
        public final List<UploadedFilePart> files;

        private final AtomicBoolean claimed = new AtomicBoolean(false);

        public FormSubmittedEvent(String componentPath, String data, List<UploadedFilePart> files) {
            this.componentPath = componentPath;
            this.data = data;
            this.files = files;
        }

        /**
         * The first caller gets the list and every later caller gets null; the same pattern is
         * used in FormChangedEvent.
         */
        public List<UploadedFilePart> claimFiles() {
            return this.claimed.compareAndSet(false, true) ? this.files : null;
        }

        /**
         * Closes the parts only if no handler claimed them, which avoids a double close of parts
         * now owned by an event object.
         */
        @Override
        public void close() {
            if (!this.claimed.get()) {
                this.files.forEach(UploadedFilePart::close);
            }
        }
    }

    public static class FormChangedEvent implements AutoCloseable {
        public final String componentPath;
        public final String key;
        public final String value;
        public final List<UploadedFilePart> files;

        private final AtomicBoolean claimed = new AtomicBoolean(false);

        public FormChangedEvent(String componentPath, String key, String value, List<UploadedFilePart> files) {
            this.componentPath = componentPath;
            this.key = key;
            this.value = value;
            this.files = files;
        }

        public List<UploadedFilePart> claimFiles() {
            return this.claimed.compareAndSet(false, true) ? this.files : null;
        }

        @Override
        public void close() {
            if (!this.claimed.get()) {
                this.files.forEach(UploadedFilePart::close);
            }
        }
    }

    /**
     * Parses the submitted data, builds a submission index from it, and uses that index to group
     * the claimed parts into a map from field to UploadedFile list. close() releases every grouped
     * file through FormFiles.closeAll.
     */
    public static class FormSubmittedEventObject implements AutoCloseable {
        public final JsonObject data;
        public final Map<String, List<UploadedFile>> files;

        public FormSubmittedEventObject(String data, List<UploadedFilePart> parts) {
            this.data = parseEventParam(data).getAsJsonObject();
            this.files = FormFiles.groupByField(parts, FileSubmissionIndex.buildFromSubmission(this.data));
        }

        @Override
        public void close() {
            FormFiles.closeAll(this.files);
        }
    }

    public static class FormChangedEventObject implements AutoCloseable {
        public final String key;
        public final JsonElement value;
        public final List<UploadedFile> files;

        /**
         * key and value arrive as JSON text. A key of "\"email\"" parses to email, and the value
         * text must be an object whose "value" member is kept, so {"value":"x"} stores the
         * primitive "x".
         */
        public FormChangedEventObject(String key, String value, List<UploadedFilePart> parts) {
            this.key = parseEventParam(key).getAsString();
            final JsonObject data = parseEventParam(value).getAsJsonObject();
            this.value = data.get("value");
            final Map<String, List<UploadedFile>> grouped = FormFiles.groupByField(
                parts,
                FileSubmissionIndex.buildFromChange(this.key, this.value)
            );

            // Files are grouped by field only to match them through the index. The groups are then
            // flattened into one list, because a change event concerns a single key.
            this.files = grouped.values().stream().flatMap(Collection::stream).toList();
        }

        @Override
        public void close() {
            this.files.forEach(UploadedFile::close);
        }
    }
}

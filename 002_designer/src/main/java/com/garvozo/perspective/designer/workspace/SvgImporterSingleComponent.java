/*
 * Converts SVG markup into a Perspective component configuration of type "ia.shapes.svg" on a
 * background thread, and hands the result back through a CompletableFuture. start launches
 * ParseSvgTask, which parses the source with a DOM builder, requires an <svg> root, reads an
 * optional pixel size and walks the element tree in document order. Shape elements become
 * ComponentBuilder nodes that carry their geometry and paint. Gradients and <style> blocks are
 * stored in the task's maps, so later shapes can resolve url(#id) fills and class-based styles.
 * The finished ParsedSvg holds the component JSON, a size when both width and height parse, and
 * any warnings meant for the user.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.config.ComponentConfig;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static com.garvozo.ignition.common.JsonUtilities.asJsonObject;
import static com.garvozo.perspective.common.PerspectiveModule.createPerspectiveCompatibleGson;
import static com.garvozo.perspective.common.config.CamelCase.cssToCamelCase;
import static org.apache.commons.lang3.StringUtils.defaultIfBlank;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

public class SvgImporterSingleComponent {

    /**
     * Shared by every import. The static block below configures it once, and each task asks it for
     * its own DocumentBuilder.
     */
    private final static DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();

    /**
     * Lower-case tag names that add a user-visible warning as well as a log line; other unknown
     * tags are only logged.
     */
    private static final Set<String> UNSUPPORTED_ELEMENTS = Set.of("clippath", "use");

    static {
        // With namespace awareness off, tag names compare exactly as written, such as
        // "linearGradient"; parseElement lower-cases them before matching.
        DOCUMENT_BUILDER_FACTORY.setNamespaceAware(false);
        DOCUMENT_BUILDER_FACTORY.setValidating(false);
        // These features turn off DTD grammar loading and the resolution of external general and
        // parameter entities, so parsing does not fetch resources that the document names.
        try {
            DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/namespaces", false);
            DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/validation", false);
            DOCUMENT_BUILDER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
            DOCUMENT_BUILDER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
            DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignore) {
        }
    }

    /**
     * Used as the component's meta name, falling back to "svg" when blank.
     */
    private final String name;
    /**
     * Raw SVG text, encoded as UTF-8 bytes before parsing.
     */
    private final String source;
    /**
     * Completed by the parse thread, either with a ParsedSvg or exceptionally with whatever the
     * task threw.
     */
    private final CompletableFuture<ParsedSvg> future;

    private final LoggerEx svgLog = PerspectiveModule.getLogger("SvgImporter");

    /**
     * Matches one single-class rule such as ".cls-1 { fill:red; stroke:blue }". Group 1 is the
     * class name "cls-1", and group 2 is everything up to the first closing brace.
     */
    private static final Pattern CSS_CLASS = Pattern.compile("\\.([\\w-]+)\\s*\\{([^}]+)}");
    /**
     * Matches a paint reference such as "url(#grad1)" and captures "grad1". It is used with
     * matches(), so the whole value must be the reference.
     */
    private static final Pattern URL_ID = Pattern.compile("url\\(#([^)]+)\\)");

    /**
     * Attributes that parseCommon copies through addCamelCase for every shape, after the shape's
     * own geometry.
     */
    private static final Collection<String> COMMON_PROPS = Arrays.asList(
            "transform"
            // Indicates that a path element can have the length of its entire data captured.
            , "pathLength"
    );

    /**
     * Creates the Transformer that serializes unrecognized elements back to XML text.
     */
    private final TransformerFactory transFactory = TransformerFactory.newInstance();


    /**
     * Only stores the inputs and an incomplete future; nothing is parsed until start is called.
     */
    public SvgImporterSingleComponent(String name, String source) {
        this.name = name;
        this.source = source;
        this.future = new CompletableFuture<>();
    }

    /**
     * Result handed to callers of start. Its warnings are the same list the task appended to
     * during parsing.
     */
    public static class ParsedSvg {
        private final ComponentConfig component;
        private final Dimension size;
        private final List<String> warnings;

        ParsedSvg(ComponentConfig component, Dimension size, List<String> warnings) {
            this.component = component;
            this.size = size;
            this.warnings = warnings;
        }

        public ComponentConfig getComponent() {
            return component;
        }

        /**
         * Empty when the root lacked a width or height that tryParse could read.
         */
        public Optional<Dimension> getSize() {
            return Optional.ofNullable(size);
        }

        public List<String> getWarnings() {
            return warnings;
        }
    }

    /**
     * Each call starts a new named thread running a fresh ParseSvgTask and returns the future, so
     * callers can attach handlers instead of blocking the calling thread.
     */
    public CompletableFuture<ParsedSvg> start() {
        new Thread(new ParseSvgTask(), "perspective-svg-import").start();

        return future;
    }

    /**
     * Holds the state of one parse. Gradients and style classes are filled while the tree is
     * walked and are consulted by later shapes, so their definitions must appear earlier in
     * document order than the elements that use them.
     */
    private class ParseSvgTask implements Runnable {

        /**
         * Gradient JSON keyed by the element's id attribute; a repeated id replaces the earlier
         * gradient.
         */
        Map<String, JsonObject> gradients = new HashMap<>();
        /**
         * Maps each class name to its CSS declarations, taken from the most recently parsed
         * <style> element.
         */
        Map<String, Map<String, String>> styleClasses = new HashMap<>();

        /**
         * Messages shown to the user through ParsedSvg, kept apart from log output.
         */
        List<String> warnings = new ArrayList<>();

        @Override
        public void run() {
            // Any Throwable completes the future exceptionally, including parse errors and the
            // non-svg root exception. The timing line is logged only on success.
            try {
                long start = System.nanoTime();

                runFragile();

                svgLog.infof("Parsed SVG in %sms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        }

        /**
         * Completes the future itself at the end, so the caller in run only has to handle
         * failures.
         */
        private void runFragile() throws Exception {
            DocumentBuilder db = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
            Document doc = db.parse(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)));
            Element rootElement = doc.getDocumentElement();

            // The comparison ignores case, so <SVG> is accepted too.
            if (!"svg".equalsIgnoreCase(rootElement.getTagName())) {
                throw new Exception(String.format("Expected <svg> at root, found <%s>", rootElement.getTagName()));
            }

            Dimension size = null;
            Integer maybeWidth = tryParse(rootElement.getAttribute("width"));
            Integer maybeHeight = tryParse(rootElement.getAttribute("height"));

            // The size is all or nothing: width="100" with height="50%" gives no size, because the
            // percentage fails to parse.
            if (maybeWidth != null && maybeHeight != null) {
                size = new Dimension(maybeWidth, maybeHeight);
            }

            ComponentConfig svgComponent = parseSvg(rootElement);

            if (svgLog.isTraceEnabled()) {
                svgLog.trace(createPerspectiveCompatibleGson().toJson(svgComponent));
            }

            future.complete(new ParsedSvg(svgComponent, size, warnings));
        }

        /**
         * Returns the integer part of a number with an optional trailing px, or null for blank or
         * unreadable input. stripEnd removes any trailing 'p' and 'x' characters, so "100px"
         * becomes "100". "12.7px" becomes 12.7, and intValue truncates it to 12. "50%" throws
         * NumberFormatException and yields null.
         */
        private Integer tryParse(String maybeNumber) {
            if (isNotBlank(maybeNumber)) {
                try {
                    String noDimensions = StringUtils.stripEnd(maybeNumber, "px");
                    return Double.valueOf(Double.parseDouble(noDimensions)).intValue();
                } catch (NumberFormatException ignored) {
                }
            }
            return null;
        }

        /**
         * Visits only the direct element children and skips text, comments and other node types.
         * Deeper levels are reached only where a visitor calls parseElement again, as parseGroup
         * does.
         */
        private void visitElements(Element parentElement, Consumer<Element> visitor) {
            visitElements(parentElement.getChildNodes(), visitor);
        }

        /**
         * Works on any NodeList, so callers that pass getElementsByTagName results visit
         * descendants at any depth.
         */
        private void visitElements(NodeList nodes, Consumer<Element> visitor) {
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);

                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    visitor.accept((Element) n);
                }
            }
        }

        /**
         * The root builder has no type. It gets only the <svg> attributes that are present, and
         * each supported child becomes an entry in the "elements" array produced by build.
         */
        private ComponentConfig parseSvg(Element element) {
            ComponentBuilder svg = new ComponentBuilder(null);

            svg.addOptionalProp("viewBox", element.getAttribute("viewBox"));
            svg.addOptionalProp("fill", element.getAttribute("fill"));
            svg.addOptionalProp("stroke", element.getAttribute("stroke"));
            svg.addOptionalProp("stroke-linecap", element.getAttribute("stroke-linecap"));
            svg.addOptionalProp("stroke-miterlimit", element.getAttribute("stroke-miterlimit"));

            // Children are parsed in order, so a gradient or <style> must come before the shapes
            // that reference it, or their lookups fail.
            visitElements(element, (child) -> parseElement(child).ifPresent(svg::addChild));

            ComponentConfig config = new ComponentConfig();

            // Only props comes from the SVG; version and type are fixed, and meta differs only by
            // the import name.
            config.version = 0L;
            config.type = "ia.shapes.svg";
            config.meta = asJsonObject("name", defaultIfBlank(name, "svg"));
            config.props = svg.build();

            return config;
        }

        /**
         * Dispatches on the lower-cased tag. Drawable elements and groups return a builder to add
         * as a child. Gradients, <defs> and <style> only record state in the task, and like
         * ignored and unknown tags they yield an empty Optional.
         */
        private Optional<ComponentBuilder> parseElement(Element element) {
            String tagName = element.getTagName().toLowerCase();

            if ("symbol".equals(tagName) || "metadata".equals(tagName) || "title".equals(tagName)) {
                // ignore
            } else if ("path".equals(tagName)) {
                return Optional.of(parsePath(element));
            } else if ("rect".equals(tagName)) {
                return Optional.of(parseRect(element));
            } else if ("ellipse".equals(tagName)) {
                return Optional.of(parseEllipse(element));
            } else if ("circle".equals(tagName)) {
                return Optional.of(parseCircle(element));
            } else if ("polygon".equals(tagName)) {
                return Optional.of(parsePolygon(element));
            } else if ("polyline".equals(tagName)) {
                return Optional.of(parsePolyline(element));
            } else if ("line".equals(tagName)) {
                return Optional.of(parseLine(element));
            } else if ("text".equals(tagName)) {
                return Optional.of(parseText(element));
            } else if ("g".equals(tagName)) {
                return Optional.of(parseGroup(element));
            } else if ("lineargradient".equals(tagName)) {
                parseLinearGradient(element);
            } else if ("radialgradient".equals(tagName)) {
                parseRadialGradient(element);
            } else if ("defs".equals(tagName)) {
                parseDefs(element);
            } else if ("style".equals(tagName)) {
                parseStyleSheet(element);
            } else {
                // Every unknown element is logged, and only those listed in UNSUPPORTED_ELEMENTS
                // also add a warning. Any exception in this branch is logged and never stops the
                // import.
                try {
                    svgLog.warn("Found unsupported element: " + tagName);

                    if (UNSUPPORTED_ELEMENTS.contains(tagName)) {
                        warnings.add("Found unsupported element: " + tagName);
                    }

                    Transformer transformer = transFactory.newTransformer();
                    StringWriter buffer = new StringWriter();

                    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                    transformer.transform(new DOMSource(element), new StreamResult(buffer));

                    String output = buffer.toString();
                    System.out.println(output);
                } catch (Exception e) {
                    svgLog.warn("Caught error processing unknown element.", e);
                }
            }

            return Optional.empty();
        }

        /**
         * An id is required because a gradient can only be reached through a url(#id) reference.
         * Without one the element is skipped with a warning.
         */
        private void parseLinearGradient(Element element) {
            String id = element.getAttribute("id");

            if (isEmpty(id)) {
                svgLog.warn("Found linear gradient with no id. skipping.");
                warnings.add("Found linear gradient with no id. skipping.");
                return;
            }

            // Each attribute that is present is copied under its camel-cased name; absent or blank
            // ones are left out instead of written empty.
            JsonBuilder gradient = new JsonBuilder();

            gradient.object.addProperty("type", "linear");
            gradient.add(element, "x1");
            gradient.add(element, "y1");
            gradient.add(element, "x2");
            gradient.add(element, "y2");
            gradient.add(element, "gradientTransform");
            gradient.add(element, "gradientUnits");

            JsonArray stops = new JsonArray();

            // getElementsByTagName searches all descendants, so stops nested below the gradient
            // are collected too, in document order.
            visitElements(element.getElementsByTagName("stop"), (stop) -> stops.add(parseStop(stop)));
            gradient.object.add("stops", stops);


            gradients.put(id, gradient.object);
        }

        /**
         * Follows the same scheme as parseLinearGradient, with the radial geometry attributes cx,
         * cy, r, fx, fy and fr.
         */
        private void parseRadialGradient(Element element) {
            String id = element.getAttribute("id");

            if (isEmpty(id)) {
                svgLog.warn("Found radial gradient with no id. skipping.");
                warnings.add("Found radial gradient with no id. skipping.");
                return;
            }

            JsonBuilder gradient = new JsonBuilder();

            gradient.object.addProperty("type", "radial");
            gradient.add(element, "cx");
            gradient.add(element, "cy");
            gradient.add(element, "r");
            gradient.add(element, "fx");
            gradient.add(element, "fy");
            gradient.add(element, "fr");
            gradient.add(element, "gradientTransform");
            gradient.add(element, "gradientUnits");

            JsonArray stops = new JsonArray();

            visitElements(element.getElementsByTagName("stop"), (stop) -> stops.add(parseStop(stop)));
            gradient.object.add("stops", stops);

            gradients.put(id, gradient.object);
        }

        /**
         * Builds one stop entry. A style attribute is first copied as a raw string, and when it is
         * not blank it is then parsed into an object written under the same "style" key.
         */
        private JsonObject parseStop(Element stopElement) {
            // 	<stop offset="0%" class="cls-30" style="display:none"/>

            JsonBuilder stop = new JsonBuilder();
            stop.add(stopElement, "offset");
            stop.add(stopElement, "style");
            stop.add(stopElement, "stop-color");
            stop.add(stopElement, "stop-opacity");

            String styleString = stopElement.getAttribute("style");

            if (isNotBlank(styleString)) {
                String[] attribs = StringUtils.split(styleString, ";");
                JsonObject style = new JsonObject();

                // For style="stop-color:red; stop-opacity:0.5", splitting on ";" gives two
                // declarations. Each is trimmed and split at its first colon, and a piece without
                // a colon, such as a stray "red", is dropped. Keys go through cssToCamelCase and
                // values are trimmed.
                Arrays.stream(attribs)
                        .map(String::trim)
                        .map(s -> StringUtils.split(s, ":", 2))
                        .filter(parts -> parts.length == 2)
                        .map(parts -> {
                            String key = parts[0].trim();
                            String value = parts[1].trim();

                            return Pair.of(cssToCamelCase(key), value);
                        })
                        .forEach(pair -> style.addProperty(pair.getLeft(), pair.getRight()));

                stop.object.add("style", style);
            }

            return stop.object;
        }

        /**
         * Inside <defs>, only gradients and <style> are handled. Every other child, including
         * shapes, produces a warning and is not drawn.
         */
        private void parseDefs(Element element) {
            visitElements(element, (e) -> {
                String tagName = e.getTagName().toLowerCase();

                if ("lineargradient".equals(tagName)) {
                    parseLinearGradient(e);
                } else if ("radialgradient".equals(tagName)) {
                    parseRadialGradient(e);
                } else if ("style".equals(tagName)) {
                    parseStyleSheet(e);
                } else {
                    svgLog.warn("Found unsupported element in <defs>: " + tagName);
                    warnings.add("Found unsupported element in <defs>: " + tagName);
                }
            });
        }

        /**
         * Each call replaces styleClasses with a fresh map, so after several <style> elements only
         * the last one's classes are used for lookup. When a class name appears twice in one
         * sheet, the later rule wins.
         */
        private void parseStyleSheet(Element element) {
            String style = element.getTextContent();

            Matcher m = CSS_CLASS.matcher(style);
            Map<String, Map<String, String>> styleMap = new HashMap<>();

            while (m.find()) {
                String className = m.group(1);
                String declarations = m.group(2);

                styleMap.put(className, parseStyle(declarations));
            }

            styleClasses = styleMap;
        }

        /**
         * Splits declarations on ';' and each one at its first ':' only, so "background:url(a:b)"
         * keeps "url(a:b)" as the value. Blank pieces and pieces without a colon are dropped, and
         * a repeated property keeps its last value. Keys are not camel-cased here.
         */
        private Map<String, String> parseStyle(String raw) {
            Map<String, String> declarationMap = new HashMap<>();

            Arrays.stream(StringUtils.split(raw, ';'))
                .map(StringUtils::strip)
                .filter(StringUtils::isNotBlank)
                .map(s -> StringUtils.split(s, ":", 2))
                .filter(parts -> parts.length == 2)
                .map(parts -> Pair.of(parts[0], parts[1]))
                .forEach(pair -> {
                    declarationMap.put(pair.getLeft(), pair.getRight());
                });

            return declarationMap;
        }

        /**
         * Once the element's class names a known stylesheet class, the result comes from that
         * class alone, even when the class lacks the key and an inline style has it. The class
         * attribute is looked up whole, so a multi-class value such as "a b" finds no entry.
         */
        private Optional<String> findStyleAttribute(Element element, String styleKey) {
            // Order is:
            //  1. style properties set directly as attributes on the element
            //  2. css declaration from <style> using applied class
            //  3. inline style properties

            String directAttribute = element.getAttribute(styleKey);

            if (isNotBlank(directAttribute)) {
                return Optional.of(directAttribute);
            }

            String className = element.getAttribute("class");

            if (isNotBlank(className) && styleClasses.containsKey(className)) {
                Map<String, String> classDeclarations = styleClasses.get(className);

                return Optional.ofNullable(classDeclarations.get(styleKey));
            }

            String inlineStyle = element.getAttribute("style");

            if (isNotBlank(inlineStyle)) {
                Map<String, String> parsed = parseStyle(inlineStyle);

                return Optional.ofNullable(parsed.get(styleKey));
            }

            return Optional.empty();
        }

        /**
         * Adds a fill or stroke object whenever the element, its class or its inline style
         * supplies that key. It then copies the remaining inline style declarations and the
         * COMMON_PROPS attributes.
         */
        private void parseCommon(Element element, ComponentBuilder builder) {
            findStyleAttribute(element, "fill").ifPresent((fill) -> {
                JsonBuilder fillObj = new JsonBuilder();

                // A url(#id) fill takes the stored gradient object as its paint. Any other value,
                // such as "red" or "none", is stored as a plain string.
                Matcher m = URL_ID.matcher(fill);

                if (m.matches()) {
                    String id = m.group(1);

                    if (gradients.containsKey(id)) {
                        fillObj.object.add("paint", gradients.get(id));
                    } else {
                        // The fill object is still added without a paint, keeping any rule or
                        // opacity that is found.
                        svgLog.warnf("Found undefined gradient ID '%s' in fill", id);
                    }
                } else {
                    fillObj.object.addProperty("paint", fill);
                }

                findStyleAttribute(element, "fill-rule").ifPresent((s) -> fillObj.add("rule", s));
                findStyleAttribute(element, "fill-opacity").ifPresent((s) -> fillObj.add("opacity", s));

                builder.add("fill", fillObj);
            });

            // Mirrors the fill handling and adds the stroke's dash, cap, miter, opacity and width
            // settings under short keys such as "width".
            findStyleAttribute(element, "stroke").ifPresent((stroke) -> {
                JsonBuilder strokeObj = new JsonBuilder();

                Matcher m = URL_ID.matcher(stroke);

                if (m.matches()) {
                    String id = m.group(1);

                    if (gradients.containsKey(id)) {
                        strokeObj.object.add("paint", gradients.get(id));
                    } else {
                        svgLog.warnf("Found undefined gradient ID '%s' in stroke", id);
                    }
                } else {
                    strokeObj.object.addProperty("paint", stroke);
                }

                findStyleAttribute(element, "stroke-dasharray").ifPresent((s) -> strokeObj.add("dasharray", s));
                findStyleAttribute(element, "stroke-dashoffset").ifPresent((s) -> strokeObj.add("dashoffset", s));
                findStyleAttribute(element, "stroke-linecap").ifPresent((s) -> strokeObj.add("linecap", s));
                findStyleAttribute(element, "stroke-miterlimit").ifPresent((s) -> strokeObj.add("miterlimit", s));
                findStyleAttribute(element, "stroke-opacity").ifPresent((s) -> strokeObj.add("opacity", s));
                findStyleAttribute(element, "stroke-width").ifPresent((s) -> strokeObj.add("width", s));

                builder.add("stroke", strokeObj);
            });

            String inlineStyleDeclarations = element.getAttribute("style");

            if (isNotBlank(inlineStyleDeclarations)) {
                Map<String, String> parsed = parseStyle(inlineStyleDeclarations);
                JsonObject style = new JsonObject();

                parsed.forEach((cssKey, value) -> {
                    // Fill and stroke declarations are skipped because they already reach the
                    // component through the fill and stroke objects. For example,
                    // "fill:red;opacity:0.5" contributes only opacity here.
                    if (!cssKey.startsWith("fill") && !cssKey.startsWith("stroke")) {
                        style.addProperty(cssToCamelCase(cssKey), value);
                    }
                });

                builder.add("style", style);
            }

            COMMON_PROPS.forEach((attribute) -> {
                builder.addCamelCase(element, attribute);
            });
        }

        /**
         * Each shape parser names its builder after the id attribute, or after the tag when the id
         * is blank, copies its geometry attributes, then applies parseCommon.
         */
        private ComponentBuilder parsePath(Element element) {
            ComponentBuilder path = new ComponentBuilder("path");

            path.setNameById(element, "path");

            path.addOptionalProp("d", element.getAttribute("d"));

            parseCommon(element, path);

            return path;
        }

        private ComponentBuilder parseRect(Element element) {
            ComponentBuilder rect = new ComponentBuilder("rect");

            rect.setNameById(element, "rect");

            rect.addCamelCase(element, "x");
            rect.addCamelCase(element, "y");
            rect.addCamelCase(element, "width");
            rect.addCamelCase(element, "height");
            rect.addCamelCase(element, "rx");
            rect.addCamelCase(element, "ry");

            parseCommon(element, rect);

            return rect;
        }

        private ComponentBuilder parseEllipse(Element element) {
            ComponentBuilder ellipse = new ComponentBuilder("ellipse");

            ellipse.setNameById(element, "ellipse");

            ellipse.addCamelCase(element, "cx");
            ellipse.addCamelCase(element, "cy");
            ellipse.addCamelCase(element, "rx");
            ellipse.addCamelCase(element, "ry");

            parseCommon(element, ellipse);

            return ellipse;
        }

        private ComponentBuilder parseCircle(Element element) {
            ComponentBuilder circle = new ComponentBuilder("circle");

            circle.setNameById(element, "circle");

            circle.addCamelCase(element, "cx");
            circle.addCamelCase(element, "cy");
            circle.addCamelCase(element, "r");

            parseCommon(element, circle);

            return circle;
        }

        private ComponentBuilder parsePolygon(Element element) {
            ComponentBuilder polygon = new ComponentBuilder("polygon");

            polygon.setNameById(element, "polygon");

            polygon.addCamelCase(element, "points");

            parseCommon(element, polygon);

            return polygon;
        }

        private ComponentBuilder parsePolyline(Element element) {
            ComponentBuilder polyline = new ComponentBuilder("polyline");

            polyline.setNameById(element, "polyline");

            polyline.addCamelCase(element, "points");

            parseCommon(element, polyline);

            return polyline;
        }

        private ComponentBuilder parseLine(Element element) {
            ComponentBuilder line = new ComponentBuilder("line");

            line.setNameById(element, "line");

            line.addCamelCase(element, "x1");
            line.addCamelCase(element, "y1");
            line.addCamelCase(element, "x2");
            line.addCamelCase(element, "y2");

            parseCommon(element, line);

            return line;
        }

        /**
         * getTextContent concatenates all descendant text, so tspan content is merged into one
         * string with no positioning of its own.
         */
        private ComponentBuilder parseText(Element element) {
            ComponentBuilder text = new ComponentBuilder("text");

            text.setNameById(element, "text");

            text.addProperty("text", element.getTextContent());
            text.addCamelCase(element, "x");
            text.addCamelCase(element, "y");
            text.addCamelCase(element, "dx");
            text.addCamelCase(element, "dy");
            text.addOptionalProp("textLength", element.getAttribute("textLength"));
            text.addOptionalProp("lengthAdjust", element.getAttribute("lengthAdjust"));

            parseCommon(element, text);

            return text;
        }

        /**
         * Children go through parseElement, so nested groups recurse, and gradients or styles
         * inside the group are registered before later elements use them.
         */
        private ComponentBuilder parseGroup(Element element) {
            ComponentBuilder g = new ComponentBuilder("group");

            g.setNameById(element, "group");

            parseCommon(element, g);

            visitElements(element, child -> parseElement(child).ifPresent(g::addChild));

            return g;
        }

    }

    /**
     * A minimal wrapper over a JsonObject, used for gradients, stops and paint objects.
     */
    private class JsonBuilder {
        public final JsonObject object = new JsonObject();

        /**
         * Copies the attribute only when it is not blank, under its cssToCamelCase key.
         */
        public void add(Element element, String attribute) {
            String value = element.getAttribute(attribute);

            if (isNotBlank(value)) {
                object.addProperty(cssToCamelCase(attribute), value);
            }
        }

        /**
         * Writes the key exactly as given, without camel-casing.
         */
        public void add(String jsonAttribute, String value) {
            object.addProperty(jsonAttribute, value);
        }

    }

    /**
     * A mutable node of the output tree: config holds this element's JSON, and children become
     * JSON only when build runs.
     */
    private class ComponentBuilder {
        final JsonObject config = new JsonObject();
        List<ComponentBuilder> children;

        /**
         * A non-null id becomes the "type" property. The root passes null, so it carries no type.
         */
        ComponentBuilder(String id) {
            if (id != null) {
                config.addProperty("type", id);
            }
        }

        void setNameById(Element element, String defaultName) {
            String id = element.getAttribute("id");

            setName(defaultIfBlank(id, defaultName));
        }

        void setName(String name) {
            config.addProperty("name", name);
        }

        /**
         * Reads the attribute by its CSS name and stores it under the cssToCamelCase form of that
         * name.
         */
        void addCamelCase(Element element, String cssStyleName) {
            addOptionalProp(cssToCamelCase(cssStyleName), element.getAttribute(cssStyleName));
        }

        void addOptionalProp(String propName, String propValue) {
            if (!isBlank(propValue)) {
                config.addProperty(propName, propValue);
            }
        }

        void addProperty(String name, String value) {
            config.addProperty(name, value);
        }

        void add(String name, JsonElement json) {
            config.add(name, json);
        }

        void add(String name, JsonBuilder json) {
            config.add(name, json.object);
        }

        /**
         * The list is created on the first child, so build can tell a childless element, which
         * gets no "elements" key, from one with children.
         */
        void addChild(ComponentBuilder component) {
            if (children == null) {
                children = new ArrayList<>();
            }

            children.add(component);
        }

        /**
         * Recursively builds the children into an "elements" array added to config, and returns
         * config itself, so building changes this builder's own object.
         */
        JsonObject build() {
            if (children != null) {
                JsonArray elements = new JsonArray();

                children.forEach(child -> elements.add(child.build()));

                config.add("elements", elements);
            }

            return config;
        }

    }

}

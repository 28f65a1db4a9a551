package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.common.util.LoggerEx;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.anim.dom.SVGOMDocument;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.bridge.svg12.SVG12BridgeContext;
import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.gvt.CompositeGraphicsNode;
import org.apache.batik.gvt.GVTTreeWalker;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.gvt.ShapeNode;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Flattens every shape in an SVG into one filled path. Each call builds its own document, bridge
 * context and generator, and no state changes after construction.
 */
class SvgUnionHelper {
    private final LoggerEx logger;

    // semi-transparent grey fill for the combined shape
    private final Color svgFillColor = new Color(128, 128, 128, 128);

    private static final String SVG_NS = "xmlns=\"http://www.w3.org/2000/svg\"";
    private static final String XLINK_NS = "xmlns:xlink=\"http://www.w3.org/1999/xlink\"";

    SvgUnionHelper(LoggerEx logger) {
        this.logger = logger;
    }

    /**
     * Throws if the input cannot be parsed or serialized. The root element and its attributes are
     * kept, and only its children are replaced.
     */
    String union(String svg) throws Exception {
        // start by creating a DOM, so we can extract data from it
        SVGOMDocument doc = createDocument(svg);

        // read through the doc, and union all shapes into an Area collection
        Area unionArea = unionShapes(doc);

        // create the new svg shape node with only the combined shape
        Node newSvgNode = createSvgFromArea(unionArea);

        // now that we're done with the existing data, we'll replace the existing
        // children of the svg node with a single group node with the combined path
        Node svgRoot = doc.getRootElement();
        removeChildren(svgRoot);

        // The generated node belongs to another document, so it must be imported before it can be
        // appended. An empty area gives null here.
        if (newSvgNode != null) {
            Node importedNode = doc.importNode(newSvgNode, true);
            svgRoot.appendChild(importedNode);
        }

        // return the comprised document as a new SVG string
        return docToString(doc);
    }

    /**
     * Parse in the SVG string to a new DOM
     */
    private SVGOMDocument createDocument(String svg) throws IOException  {
        // replace the opening "<svg" with one that declares the svg and xlink namespaces
        svg = "<svg " + SVG_NS + " " + XLINK_NS + svg.substring(4);

        String parser = XMLResourceDescriptor.getXMLParserClassName();
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory( parser );
        // getBytes uses the platform default charset. Non-ASCII text may not round-trip unless the
        // default is compatible with what the parser detects.
        InputStream stream = new ByteArrayInputStream(svg.getBytes());

        return (SVGOMDocument) factory.createDocument(null, stream);
    }

    /**
     * This iterates over the given DOM, and performs a reduction on all leaf shapes
     * using AWT's Area class
     */
    private Area unionShapes(SVGOMDocument doc) {
        BridgeContext bridgeContext;
        // SVG 1.2 documents need the SVG 1.2 bridge context. The plain context would not build
        // their elements.
        if (doc.isSVG12()) {
            bridgeContext = new SVG12BridgeContext( new ImportUserAgent());
        } else {
            bridgeContext = new BridgeContext( new ImportUserAgent());
        }
        ((UserAgentAdapter)bridgeContext.getUserAgent()).setBridgeContext(bridgeContext);
        GVTBuilder builder = new GVTBuilder();
        // Dynamic mode keeps the DOM and GVT trees linked while the tree is built.
        bridgeContext.setDynamicState(BridgeContext.INTERACTIVE);
        GraphicsNode node = builder.build(bridgeContext, doc);
        GVTTreeWalker walker = new GVTTreeWalker( node );

        // should be safe to assume that we have a single child, the only node that matters
        // if any other node creation logic changes, we should recheck cases where this could be a problem
        walker.firstChild();

        Area unionArea = new Area();
        unionShape(unionArea, walker.getCurrentGraphicsNode(), walker, null);
        return unionArea;
    }

    /**
     * Depth-first walk in which siblings are handled by recursion, so very long sibling lists or
     * deep nesting grow the stack. The walker's position must match node on entry.
     */
    private void unionShape(Area union, GraphicsNode node, GVTTreeWalker walker, AffineTransform transform) {
        if (node == null) {
            return;
        }

        boolean firstNode = false;
        // A null transform marks the top call. Only that node's own group transform is skipped,
        // and its descendants start from the identity.
        if (transform == null) {
            firstNode = true;
            // the transform of the top node itself is ignored
            transform = new AffineTransform();
        }

        AffineTransform workingTransform = new AffineTransform(transform);
        // Siblings share the parent's transform, not one that was changed by this node.
        AffineTransform previousTransform = new AffineTransform(transform);

        if (node instanceof CompositeGraphicsNode) {
            AffineTransform groupTransform = node.getTransform();
            if (!firstNode) {
                workingTransform.concatenate(groupTransform);
            }
            GraphicsNode firstChild = walker.firstChild();
            unionShape(union, firstChild, walker, workingTransform);
            // Returns the walker to this node so that getNextSibling below moves across, not out
            // of, the child level.
            if (firstChild != null) {
                walker.parentGraphicsNode();
            }

        } else if (node instanceof ShapeNode) {
            Area area = new Area(((ShapeNode) node).getShape());
            // A shape's own transform is applied after its ancestors', which is the same order as
            // rendering.
            workingTransform.concatenate(node.getTransform());
            area.transform(workingTransform);
            // Nodes that are neither groups nor shapes, such as text or images, add nothing to the
            // area.
            union.add(area);
        }

        unionShape(union, walker.getNextSibling(), walker, previousTransform);
    }

    /**
     * Creates a new svg node, with nodes that represent the collected Area
     */
    private Node createSvgFromArea(Area area) {
        DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();
        // SVG_NS holds a whole attribute string, not a bare URI, so it is passed here as the
        // namespace argument as it stands.
        Document document = domImpl.createDocument(SVG_NS, "svg", null);
        SVGGraphics2D svgGenerator = new SVGGraphics2D( document );

        //Try to ensure only the combined shape, without gradient styles
        svgGenerator.setPaint(svgFillColor);

        svgGenerator.fill(area);

        // SVGGraphics2D wraps drawing in a style group. Taking that group's first child gives the
        // path without the group's attributes.
        return getOnlySvgGroup(svgGenerator);
    }

    private Node getOnlySvgGroup(SVGGraphics2D generator) {
        Element root = generator.getRoot();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if ("g".equals(child.getNodeName())) {
                // should only be one
                return child.getFirstChild();
            }
        }
        // Reached when the generator produced no group, which happens for example when nothing was
        // drawn.
        return null;
    }

    private void removeChildren(Node node) {
        NodeList svgChildren = node.getChildNodes();
        // The NodeList is live, so index 0 always holds the next remaining child. This loop stops
        // once the list is empty.
        while(svgChildren.getLength() > 0)
        {
            node.removeChild(svgChildren.item(0));
        }
    }

    private String docToString(Document doc) throws TransformerException {
        StringWriter sw = new StringWriter();
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        // The result is embedded as markup, so the XML declaration is left out.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(sw));
        return sw.toString();
    }

    // routes Batik's user agent messages and errors to the logger
    private class ImportUserAgent extends UserAgentAdapter {
        @Override
        public void displayMessage(String message) {
            logger.info(message);
        }

        @Override
        public void displayError(Exception e) {
            logger.error(e.getMessage(), e);
        }

        @Override
        public void displayError(String message) {
            logger.error(message);
        }
    }
}

/*
 * Provides a popup button for browsing SVG icon libraries served by the gateway, and writes the
 * chosen icon into a document node as "library/iconId". Opening the popup builds an
 * IconPickerPopup. It fetches the library names through the designer hook. For the selected
 * library it downloads one SVG sprite sheet, splits it into per-icon SVG documents and renders
 * each one to two 24x24 images with Batik. The name list and each library's rendered icons are
 * cached in static fields shared by every picker, so later popups reuse them without another
 * request. Icons appear in a filterable grid, and double-clicking one sets the node value and
 * closes the popup.
 */
package com.garvozo.perspective.designer.workspace.propertyeditor;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.jsonedit.DocumentNode;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.LoadingLabel;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.client.util.gui.VerticalScrollingFlowLayout;
import com.garvozo.ignition.client.util.gui.popup.AbstractJidePopupButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.designer.DesignerHook;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.LabeledTextField;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.MatteBorder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import net.miginfocom.swing.MigLayout;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.TranscodingHints;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;
import org.xml.sax.InputSource;

/**
 * Keeps the edited node and the hook used to list libraries; the popup's content is built in
 * initPopup rather than in the constructor.
 */
public class IconPicker extends AbstractJidePopupButton {

    private final DocumentNode node;
    private final DesignerHook hook;

    IconPicker(DocumentNode node, DesignerHook hook) {
        super(VectorIcons.get("image-browser"));
        setToolTipText("Browse icons");
        this.node = node;
        this.hook = hook;
    }

    @Override
    protected void initPopup(JidePopup popup) {
        // The panel reads the node's value only when its library list arrives, so the initial
        // selection reflects the value at that moment.
        IconPickerPopup picker = new IconPickerPopup();
        popup.setContentPane(picker);
        // Focus goes to the filter field so the user can type a search straight away.
        popup.setDefaultFocusComponent(picker.search.getTextField());
    }

    /**
     * Null until the first library fetch succeeds; after that, getLibraries returns this list
     * without starting a worker.
     */
    private static List<String> ICON_LIBRARIES = null;
    /**
     * Maps library name to its icons keyed by id. A library is added only when its download
     * completes with a map, so a failed library is fetched again on the next request.
     */
    private static final Map<String, Map<String, SvgIcon>> SPRITES = new HashMap<>();

    /**
     * Returns an already completed future when the list is cached; otherwise a SwingWorker fetches
     * the list, and its done() completes the future on the event thread.
     */
    private static CompletableFuture<List<String>> getLibraries(DesignerHook hook) {
        if (ICON_LIBRARIES != null) {
            return CompletableFuture.completedFuture(ICON_LIBRARIES);
        }

        CompletableFuture<List<String>> future = new CompletableFuture<>();

        new SwingWorker<List<String>, Void>() {
            @Override
            protected List<String> doInBackground() {
                // Names starting with "symbol_" are dropped and the rest sorted, e.g. [material,
                // symbol_a, alpha] becomes [alpha, material].
                return hook.getIconLibraries().stream()
                    .filter(s -> !s.startsWith("symbol_"))
                    .sorted()
                    .collect(Collectors.toList());
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any failure from doInBackground wrapped in an
                    // ExecutionException, which is passed to the future instead of being lost; the
                    // cache is set only on success.
                    List<String> libraryList = get();
                    ICON_LIBRARIES = libraryList;
                    future.complete(libraryList);
                } catch (Exception ex) {
                    future.completeExceptionally(ex);
                }
            }
        }.execute();

        return future;
    }

    /**
     * Returns the cached icons when present; otherwise starts a download worker and caches its
     * result once it completes with a non-null map.
     */
    private static CompletableFuture<Map<String, SvgIcon>> getSprites(String library) {
        if (SPRITES.containsKey(library)) {
            return CompletableFuture.completedFuture(SPRITES.get(library));
        }

        DownloadAndRenderSprites downloader = new DownloadAndRenderSprites(library);
        downloader.execute();

        // whenComplete returns a new future that carries the same map or exception, and completes
        // only after the cache write has run.
        return downloader.getFuture().whenComplete((map, ex) -> {
            if (map != null) {
                SPRITES.put(library, map);
            }
        });
    }

    /**
     * Background worker that fetches one library's sprite sheet over HTTP and renders its icons;
     * done() passes the SwingWorker result on to a CompletableFuture for callers.
     */
    private static class DownloadAndRenderSprites extends SwingWorker<Map<String, SvgIcon>, Void> {
        private final String library;
        private final CompletableFuture<Map<String, SvgIcon>> future;

        DownloadAndRenderSprites(String library) {
            this.library = library;
            this.future = new CompletableFuture<>();
        }

        @Override
        protected Map<String, SvgIcon> doInBackground() throws Exception {
            HttpURL gatewayAddress = GatewayConnectionManager.getInstance().getGatewayAddress();

            // Built from the gateway's protocol and host, with the HTTPS or HTTP port chosen by
            // its SSL flag, and the URL-encoded library name as the .svg file under the icons
            // path.
            URI uri = new URI(
                gatewayAddress.getProtocol(),
                null,
                gatewayAddress.getAddress(),
                gatewayAddress.isSsl() ? gatewayAddress.getHttpsPort() : gatewayAddress.getHttpPort(),
                String.format("/data/perspective/icons/%s.svg", URLEncoder.encode(library, StandardCharsets.UTF_8)),
                null,
                null
            );

            HttpURLConnection con = (HttpURLConnection) new URL(uri.toASCIIString()).openConnection();

            // Caching is off so each download reads fresh data; connecting may take up to 15 s and
            // each read up to 60 s before the worker fails with a timeout.
            con.setUseCaches(false);
            con.setConnectTimeout(15000);
            con.setReadTimeout(60000);
            con.setRequestMethod("GET");
            // Sends the gateway interface's session cookie as a header so the request runs under
            // the designer's session.
            con.setRequestProperty(
                "gw-session-cookie",
                GatewayConnectionManager.getInstance().getGatewayInterface().getCookie()
            );
            con.connect();

            // Any status other than 200 becomes an exception carrying the code and message, which
            // done() hands to the future.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return processIconLibrary(con.getInputStream());
            } else {
                throw new Exception("HTTP " + con.getResponseCode() + ": " + con.getResponseMessage());
            }
        }

        /**
         * Parses the whole sheet into one DOM, then treats each top-level element that has a
         * viewBox attribute and children as a single icon and renders it.
         */
        private Map<String, SvgIcon> processIconLibrary(InputStream stream) throws Exception {
            // One factory is reused for every icon; getDocument is read immediately after each
            // transform, before the next icon's events arrive.
            SaxStreamingSvgDocumentFactory df = new SaxStreamingSvgDocumentFactory();

            // Parser and transformer come from XMLUtil's safe factories; the transformer has no
            // stylesheet, so it only copies a DOM node out as SAX events.
            DocumentBuilderFactory documentBuilderFactory = XMLUtil.createSafeDocumentBuilderFactory();
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();

            Map<String, SvgIcon> map = new HashMap<>();
            TransformerFactory tFactory = XMLUtil.createSafeTransformerFactory();
            Transformer transformer = tFactory.newTransformer();
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                Document document = builder.parse(new InputSource(reader));
                childrenOf(document.getDocumentElement())
                    .filter(node -> node.hasAttribute("viewBox"))
                    .filter(Node::hasChildNodes)
                    .forEach(nodeWithViewbox -> {
                        String id = null;

                        // The id comes from the element itself, else from its first child element
                        // with an id. For example, a symbol with id="home" gives "home", and an
                        // svg whose child g has id="x" gives "x"; an element with neither is
                        // skipped.
                        Node maybeId = nodeWithViewbox.getAttributes().getNamedItem("id");
                        if (maybeId != null) {
                            id = maybeId.getNodeValue();
                        } else {
                            Optional<Element> withId = childrenOf(nodeWithViewbox)
                                .filter(child -> child.hasAttribute("id"))
                                .findFirst();

                            if (withId.isPresent()) {
                                id = withId.get().getAttribute("id");
                            }
                        }

                        if (id != null) {
                            try {
                                // Declaring the SVG namespace on the detached element puts it into
                                // the streamed events, so the factory reads the element as SVG and
                                // builds an SVGDocument.
                                nodeWithViewbox.setAttribute("xmlns", "http://www.w3.org/2000/svg");
                                transformer.transform(
                                    new DOMSource(nodeWithViewbox),
                                    new SAXResult(df)
                                );
                                // A later icon with the same id replaces the earlier one in the
                                // map.
                                map.put(id, createIcon(id, df.getDocument()));
                            } catch (Exception e) {
                                // Logging instead of rethrowing keeps one bad icon from failing
                                // the whole library.
                                PerspectiveModule.getLogger("IconPicker")
                                    .warnf("Error processing icon '%s/%s'", library, id, e);
                            }
                        }
                    });
            }

            return map;
        }

        /**
         * Renders the same document twice at 24x24: first filled with Base800 for the normal tile,
         * then with Base000 for the selected tile. Each transcode ends in writeImage, which stores
         * the image, so the null output is never used.
         */
        private SvgIcon createIcon(String id, SVGDocument document) throws Exception {
            TranscodingHints transcoderHints = new TranscodingHints();
            transcoderHints.put(ImageTranscoder.KEY_XML_PARSER_VALIDATING, Boolean.FALSE);
            transcoderHints.put(ImageTranscoder.KEY_WIDTH, 24F);
            transcoderHints.put(ImageTranscoder.KEY_HEIGHT, 24F);

            BufferedImageTranscoder transcoder = new BufferedImageTranscoder();
            transcoder.setTranscodingHints(transcoderHints);

            // A fill on the root element recolours shapes that inherit it; the second pass
            // overwrites the attribute before rendering again.
            document.getRootElement()
                .setAttribute("fill", "#" + TypeUtilities.colorToHex(IgnitionLookAndFeel.Colors.Base800));
            transcoder.transcode(new TranscoderInput(document), null);
            BufferedImage image = transcoder.getImage();

            document.getRootElement()
                .setAttribute("fill", "#" + TypeUtilities.colorToHex(IgnitionLookAndFeel.Colors.Base000));
            transcoder.transcode(new TranscoderInput(document), null);
            BufferedImage selectedImage = transcoder.getImage();

            return new SvgIcon(id, image, selectedImage);
        }

        /**
         * Returns only the element children of a node, in document order, skipping text and
         * comment nodes; a node without children gives an empty stream.
         */
        private static Stream<Element> childrenOf(Node node) {
            if (node.hasChildNodes()) {
                NodeList topLevelChildren = node.getChildNodes(); // keep only the element children
                return IntStream.range(0, topLevelChildren.getLength())
                    .mapToObj(topLevelChildren::item)
                    .filter((child) -> child.getNodeType()
                        == Node.ELEMENT_NODE)
                    .map(child -> (Element) child);
            } else {
                return Stream.empty();
            }
        }

        /**
         * Exposes the document that SAXSVGDocumentFactory builds from the SAX events the
         * transformer pushes in; the null passed to super is the parser class name.
         */
        private static class SaxStreamingSvgDocumentFactory extends SAXSVGDocumentFactory {
            SaxStreamingSvgDocumentFactory() {
                super(null);
            }

            public SVGDocument getDocument() {
                return (SVGDocument) super.document;
            }
        }

        /**
         * Keeps the rendered image instead of encoding it: createImage allocates an ARGB buffer so
         * transparent areas stay transparent, and writeImage stores the latest image.
         */
        private static class BufferedImageTranscoder extends ImageTranscoder {
            BufferedImage image;

            @Override
            public BufferedImage createImage(int width, int height) {
                return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            }

            @Override
            public void writeImage(BufferedImage img, TranscoderOutput output) {
                image = img;
            }

            public BufferedImage getImage() {
                return image;
            }
        }

        /**
         * Runs on the event thread after doInBackground; any failure, including a non-200
         * response, completes the future exceptionally.
         */
        @Override
        protected void done() {
            try {
                future.complete(get());
            } catch (Exception ex) {
                future.completeExceptionally(ex);
            }
        }

        public CompletableFuture<Map<String, SvgIcon>> getFuture() {
            return future;
        }
    }

    /**
     * Popup content: a library dropdown, a filter field, and a holder that shows the loading label
     * until the icons are ready and then a scroll pane wrapping an IconSheet.
     */
    class IconPickerPopup extends JPanel {
        final JComboBox<String> library;
        final LabeledTextField search;
        final HolderPanel<JComponent> holder; // for the loading label or scrollpane --> panel
        final LoadingLabel loading;

        /**
         * Icon id parsed from the node value; the first sheet that contains it selects it, then
         * clears it so it is applied only once.
         */
        String initialIconSelectionId = null;

        IconPickerPopup() {
            super(new MigLayout("ins 8px"));

            library = new JComboBox<>();
            search = new LabeledTextField(VectorIcons.get("search"));
            search.setHintText(BundleUtil.i18n("words.filter"));

            loading = new LoadingLabel();
            loading.setIcon(LoadingLabel.LOADING_GIF);

            holder = new HolderPanel<>(null, loading);
            holder.setPreferredSize(new Dimension(250, 250));

            add(library, "pushx, growx, wrap 8px");
            add(search, "pushx, growx, wrap 8px");
            add(holder, "push, grow");

            // Typing filters the current sheet; choosing a library starts a load, which also
            // clears the filter.
            Listen.toDocumentChange(search.getTextField(), this::updateSearch);
            Listen.toCombobox(library, this::loadLibrary);

            // When the list is cached this runs at once inside the constructor; otherwise it runs
            // on the event thread when the worker finishes.
            getLibraries(hook).thenAccept(this::initializeLibraryDropdown);

            setPreferredSize(new Dimension(255, 336));
        }

        /**
         * Fills the dropdown, then picks the initial library from the node value, falling back to
         * "material" when that library exists.
         */
        private void initializeLibraryDropdown(List<String> libraries) {
            library.setModel(new DefaultComboBoxModel<>(libraries.toArray(new String[0])));

            // the value is of the form `{library}/{iconId}`. If it's null, find the material library to load.
            String initialLibrarySelection = null;

            Object rawValue = node.getValue();
            if (rawValue instanceof String) {
                String value = (String) rawValue;
                // For "material/home" the slash is at index 8, giving library "material" and icon
                // "home". Only the first slash splits, so "a/b/c" gives icon "b/c". A value with
                // no slash, or one that starts with a slash, sets neither.
                int slash = value.indexOf('/');
                if (slash > 0) {
                    initialLibrarySelection = value.substring(0, slash);
                    initialIconSelectionId = value.substring((slash + 1));
                }
            }

            if (initialLibrarySelection == null && libraries.contains("material")) {
                initialLibrarySelection = "material";
            }

            // Filling the model already selects its first item. When that item is the wanted
            // library it is loaded directly; otherwise selecting it lets the combobox listener
            // load it.
            if (initialLibrarySelection != null) {
                if (Objects.equals(initialLibrarySelection, library.getSelectedItem())) {
                    loadLibrary(initialLibrarySelection);
                } else {
                    library.setSelectedItem(initialLibrarySelection);
                }
            }
        }

        /**
         * Shows the loading label and clears the filter, then swaps in a new sheet once the icons
         * arrive. On failure an error dialog is shown and the loading label stays in place.
         */
        private void loadLibrary(String library) {
            holder.setComponent(loading);
            search.getTextField().setText("");
            getSprites(library).whenComplete((icons, problem) -> {
                if (problem != null) {
                    ErrorUtil.showError(problem);
                } else {
                    holder.setComponent(new JScrollPane(new IconSheet(library, icons)));
                }
            });
        }

        /**
         * Filtering applies only once a sheet is shown; text typed while a library is loading is
         * ignored.
         */
        private void updateSearch(String search) {
            if (holder.getComponent() instanceof JScrollPane) {
                JScrollPane jsp = (JScrollPane) holder.getComponent();
                IconSheet sheet = (IconSheet) jsp.getViewport().getView();
                sheet.search(search);
            }
        }

        /**
         * Grid of icon tiles for one library. Every tile is kept in components, so filtering can
         * re-add a subset without rendering again.
         */
        private class IconSheet extends ScrollablePanel {
            final String library;
            final Map<String, SvgIconComponent> components;

            String selectedIcon;

            IconSheet(String library, Map<String, SvgIcon> icons) {
                super(new VerticalScrollingFlowLayout(0, 0, 0));
                setScrollableTracksViewportWidth(true);
                setScrollableUnitIncrement(32);
                setScrollableBlockIncrement(128);
                this.library = library;

                // One listener serves every tile: a left-button press selects the tile, a left
                // double-click writes the value and closes the popup, and entering or leaving
                // toggles the hover highlight.
                MouseListener commonMouseListener = new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        if (e.getButton() == 1 && e.getClickCount() == 2) {
                            SvgIconComponent selected = (SvgIconComponent) e.getSource();
                            // For library "material" and icon id "home" this writes
                            // "material/home", the same form that initializeLibraryDropdown parses
                            // back.
                            node.setValue(String.format("%s/%s", library, selected.icon.id));
                            hidePopup();
                        }
                    }

                    @Override
                    public void mousePressed(MouseEvent e) {
                        if (e.getButton() == 1) {
                            setSelectedIcon(((SvgIconComponent) e.getSource()).icon.id);
                        }
                    }

                    @Override
                    public void mouseEntered(MouseEvent e) {
                        ((SvgIconComponent) e.getSource()).setHover(true);
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                        ((SvgIconComponent) e.getSource()).setHover(false);
                    }
                };

                components = new HashMap<>();
                // Tiles are added in sorted id order, so the grid reads alphabetically.
                icons.keySet().stream().sorted().forEach(id -> {
                    SvgIconComponent comp = new SvgIconComponent(icons.get(id));
                    add(comp);
                    components.put(id, comp);
                    comp.addMouseListener(commonMouseListener);
                });

                // The selection and scroll wait for a later event, so the tile has been laid out
                // and its bounds are real.
                if (initialIconSelectionId != null && components.containsKey(initialIconSelectionId)) {
                    EventQueue.invokeLater(() -> {
                        setSelectedIcon(initialIconSelectionId);
                        scrollRectToVisible(components.get(initialIconSelectionId).getBounds());
                        initialIconSelectionId = null;
                    });
                }
            }

            /**
             * Re-adds, in sorted order, every tile whose id contains the text ignoring case; an
             * empty string brings back every tile. Hidden tiles keep their selected state.
             */
            void search(String search) {
                removeAll();
                components.keySet().stream()
                    .sorted()
                    .map(components::get)
                    .filter(component -> component.icon.matches(search))
                    .forEach(this::add);
                revalidate();
                repaint();
            }

            /**
             * The id must be a key of components. The previous tile is unmarked before the new one
             * is marked, and null only clears the selection.
             */
            void setSelectedIcon(String id) {
                if (selectedIcon != null) {
                    components.get(selectedIcon).setSelected(false);
                }
                selectedIcon = id;
                if (id != null) {
                    components.get(selectedIcon).setSelected(true);
                }
            }

            /**
             * A 32x32 tile that paints its background and draws the 24x24 image at offset 4,
             * leaving a 4-pixel margin on each side.
             */
            private class SvgIconComponent extends JComponent {
                final SvgIcon icon;
                boolean hover = false;
                boolean selected = false;

                SvgIconComponent(SvgIcon icon) {
                    this.icon = icon;
                    setBackground(IgnitionLookAndFeel.Colors.Base000);
                    setBorder(new MatteBorder(0, 0, 1, 1, IgnitionLookAndFeel.Colors.Border));
                    setToolTipText(icon.id);
                    setPreferredSize(new Dimension(32, 32));
                }

                void setHover(boolean hover) {
                    this.hover = hover;
                    updateColors();
                }

                void setSelected(boolean selected) {
                    this.selected = selected;
                    updateColors();
                }

                /**
                 * Selected takes priority over hover: Primary when selected, else Active under the
                 * mouse, else Base000.
                 */
                void updateColors() {
                    if (selected) {
                        setBackground(IgnitionLookAndFeel.Colors.Primary);
                    } else {
                        setBackground(hover ? IgnitionLookAndFeel.Colors.Active : IgnitionLookAndFeel.Colors.Base000);
                    }
                    repaint();
                }

                @Override
                protected void paintComponent(Graphics graphics) {
                    super.paintComponent(graphics);

                    // first just draw our background
                    Graphics2D g = (Graphics2D) graphics;
                    g.setColor(getBackground());
                    // Filling only the area inside the insets leaves the right and bottom border
                    // lines visible.
                    g.fill(SwingUtilities.calculateInnerArea(this, null));

                    // now draw the image
                    g.drawImage(selected ? icon.selected : icon.image, 4, 4, null);
                }
            }
        }
    }

    /**
     * Rendered images for one icon id: image for a normal tile and selected for a highlighted one.
     */
    private static class SvgIcon {
        public final String id;
        public final BufferedImage image;
        public final BufferedImage selected;

        private SvgIcon(String id, BufferedImage image, BufferedImage selectedImage) {
            this.id = id;
            this.image = image;
            this.selected = selectedImage;
        }

        /**
         * Case-insensitive substring match, e.g. "Home" matches "home_outline"; an empty search
         * matches every icon.
         */
        boolean matches(String search) {
            return search.isEmpty() || id.toLowerCase().contains(search.toLowerCase());
        }
    }
}

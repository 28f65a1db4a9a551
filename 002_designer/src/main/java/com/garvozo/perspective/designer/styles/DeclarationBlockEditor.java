/*
 * Builds a Swing editor for one block of style declarations. The right side holds collapsible
 * category panes of per-attribute editors, and the left side holds an "Applied Styles" preview
 * listing the attributes that currently have values. A shared StyleDeclarationsModel holds all
 * state: each editor is loaded from it when added, and writes back to it through a change listener
 * that also fires a CHANGE event, which panels registered as style listeners react to. Clicking a
 * preview row finds the matching Category through categoryMap, expands it if needed and scrolls
 * the right pane to that attribute's editor. With onlyAnimatableProperties set, the single-editor
 * add paths skip attributes that are not animatable.
 */
package com.garvozo.perspective.designer.styles;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.jsonedit.JsonEditor;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.perspective.common.config.CamelCase;
import com.garvozo.perspective.common.config.styles.StyleAttribute;
import com.garvozo.perspective.common.config.styles.StyleDeclarations;
import com.garvozo.perspective.designer.styles.attributes.BackgroundAttachment;
import com.garvozo.perspective.designer.styles.attributes.BackgroundClip;
import com.garvozo.perspective.designer.styles.attributes.BackgroundRepeat;
import com.garvozo.perspective.designer.styles.attributes.BorderStyle;
import com.garvozo.perspective.designer.styles.attributes.Cursor;
import com.garvozo.perspective.designer.styles.attributes.FontFamily;
import com.garvozo.perspective.designer.styles.attributes.FontStyle;
import com.garvozo.perspective.designer.styles.attributes.FontWeight;
import com.garvozo.perspective.designer.styles.attributes.Overflow;
import com.garvozo.perspective.designer.styles.attributes.OverflowWrap;
import com.garvozo.perspective.designer.styles.attributes.TextAlign;
import com.garvozo.perspective.designer.styles.attributes.TextDecoration;
import com.garvozo.perspective.designer.styles.attributes.TextJustify;
import com.garvozo.perspective.designer.styles.attributes.TextOverflow;
import com.garvozo.perspective.designer.styles.attributes.TextTransform;
import com.garvozo.perspective.designer.styles.attributes.WhiteSpace;
import com.garvozo.perspective.designer.styles.attributes.WordWrap;
import com.garvozo.perspective.designer.styles.editors.BorderRadiusEditor;
import com.garvozo.perspective.designer.styles.editors.CheckboxEditor;
import com.garvozo.perspective.designer.styles.editors.ColorAttributeEditor;
import com.garvozo.perspective.designer.styles.editors.EditableDropdownEditor;
import com.garvozo.perspective.designer.styles.editors.MarginAndPaddingEditor;
import com.garvozo.perspective.designer.styles.editors.MultiAttributeEditor;
import com.garvozo.perspective.designer.styles.editors.OptionButtonBarEditor;
import com.garvozo.perspective.designer.styles.editors.OptionDropdownEditor;
import com.garvozo.perspective.designer.styles.editors.OptionRowEditor;
import com.garvozo.perspective.designer.styles.editors.RawTextEditor;
import com.garvozo.perspective.designer.styles.editors.ShadowEditor;
import com.garvozo.perspective.designer.styles.editors.ZeroToOneEditor;
import com.garvozo.perspective.designer.styles.events.StyleAttributeChangeEvent;
import com.garvozo.perspective.designer.styles.events.StyleAttributeChangeListener;
import com.garvozo.perspective.designer.styles.preview.AttributeValue;
import com.garvozo.perspective.designer.styles.preview.StylePreviewBlock;
import com.garvozo.perspective.designer.styles.preview.StylePreviewCellRenderer;
import com.garvozo.perspective.designer.ui.AbstractEditorFrame;
import com.garvozo.plaf.ComboListCellRenderer;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.icon.EmptyIcon;

public class DeclarationBlockEditor extends JPanel {
    public static final Color BACKGROUND = new Color(0xFAFAFB);

    /**
     * Holds every StyleAttribute constant, so the contains checks in the preview panel currently
     * let every key through; narrowing this set is the one place that changes which declarations
     * are previewed.
     */
    private static final Set<StyleAttribute> EDITABLE_ATTRIBUTES = EnumSet.allOf(StyleAttribute.class);

    /**
     * Read once when the class loads, from the look-and-feel's label font, bold at 14pt; used for
     * block subtitles and the border header label.
     */
    private static final Font TITLE_FONT = UIManager.getFont("Label.font").deriveFont(Font.BOLD, 14f);

    /**
     * Maps each border shorthand attribute to its four per-side longhands. It drives the initial
     * linked or unlinked choice in the border category and the copying of values when the link
     * button is toggled. EnumMap iterates in enum declaration order.
     */
    private static final Map<StyleAttribute, StyleAttribute[]> BORDER_SHORTHAND = new EnumMap<>(StyleAttribute.class);
    static {
        // The side order inside each array doesn't matter, because every copy writes the same
        // value to all four sides.
        BORDER_SHORTHAND.put(StyleAttribute.borderStyle, new StyleAttribute[]{
            StyleAttribute.borderBottomStyle,
            StyleAttribute.borderLeftStyle,
            StyleAttribute.borderRightStyle,
            StyleAttribute.borderTopStyle
        });
        BORDER_SHORTHAND.put(StyleAttribute.borderWidth, new StyleAttribute[]{
            StyleAttribute.borderBottomWidth,
            StyleAttribute.borderLeftWidth,
            StyleAttribute.borderRightWidth,
            StyleAttribute.borderTopWidth
        });
        BORDER_SHORTHAND.put(StyleAttribute.borderColor, new StyleAttribute[]{
            StyleAttribute.borderBottomColor,
            StyleAttribute.borderLeftColor,
            StyleAttribute.borderRightColor,
            StyleAttribute.borderTopColor
        });
    }

    /**
     * The names describe the click action, not the picture: the pane's expanded icon is the
     * EXPANDED hierarchy glyph, held in COLLAPSE, and its collapsed icon is the COLLAPSED glyph,
     * held in EXPAND.
     */
    private static final Icon EXPAND = new JsonEditor.HierarchyIcon(JsonEditor.HierarchyIcon.COLLAPSED);
    private static final Icon COLLAPSE = new JsonEditor.HierarchyIcon(JsonEditor.HierarchyIcon.EXPANDED);

    /**
     * When true, EditorBlock.add and addToggleable drop editors whose attribute is not animatable,
     * the border link toggle skips borderStyle, and font weight takes the row-ending wrap itself
     * in case the italic checkbox that normally ends the row is dropped.
     */
    private final boolean onlyAnimatableProperties;

    /**
     * Right-hand scroll pane holding the category panes; EditorBlock.scrollToEditor converts
     * editor positions into its coordinates.
     */
    private final JScrollPane blockEditor;
    /**
     * Shared with the preview panel, which moves divider 0 and switches drag-resizing when it
     * collapses or expands.
     */
    private final JideSplitPane splitPane;

    /**
     * The single source of style values: editors read their initial value from it and write
     * changes back to it, and preview rows undo or clear values through it.
     */
    private final StyleDeclarationsModel model;

    /**
     * Filled by addCategory while the panes are built, and read only when a preview row is
     * clicked, so it is complete by the time any lookup happens.
     */
    private final Map<StyleAttribute.StyleCategory, Category> categoryMap = new EnumMap<>(StyleAttribute.StyleCategory.class);

    /**
     * Edits the given declarations with every attribute editor shown.
     */
    public DeclarationBlockEditor(StyleDeclarations styleDeclarations) {
        this(styleDeclarations, false);
    }

    /**
     * Wraps the declarations in a new model owned by this editor.
     */
    public DeclarationBlockEditor(StyleDeclarations styleDeclarations, boolean onlyAnimatableProperties) {
        this(new StyleDeclarationsModel(styleDeclarations), onlyAnimatableProperties);
    }

    /**
     * The preview panel is created before the panes but only reads categoryMap and splitPane
     * inside its click handlers, so filling them afterwards is fine. The preview is registered as
     * a model listener after createPanes, so values loaded while the editors are being built never
     * reach it as events.
     */
    public DeclarationBlockEditor(StyleDeclarationsModel model, boolean onlyAnimatableProperties) {
        setLayout(new MigLayout("ins 0"));

        this.onlyAnimatableProperties = onlyAnimatableProperties;
        this.model = model;
        blockEditor = new JScrollPane();
        blockEditor.setBorder(null);

        StylesPreviewPanel stylesPane = new StylesPreviewPanel();
        splitPane = new JideSplitPane();
        splitPane.add(stylesPane);
        splitPane.add(blockEditor);
        splitPane.getDividerAt(0).setOpaque(true);
        splitPane.getDividerAt(0).setBackground(IgnitionLookAndFeel.Colors.Base500);
        // Starts the preview column at 220 pixels, the same width as the preview panel's minimum
        // size and its remembered divider location.
        splitPane.setDividerLocation(0, 220);
        // A one-pixel opaque divider painted in Base500 acts as a thin separator line instead of a
        // drag handle.
        splitPane.setDividerSize(1);
        blockEditor.setViewportView(createPanes());

        model.addStyleListener(stylesPane);

        blockEditor.getViewport().setBackground(AbstractEditorFrame.GRAY2);

        add(splitPane, "push, grow");
    }

    /**
     * Every category must pass through here, or preview clicks for its attributes would find no
     * pane in categoryMap.
     */
    private void addCategory(CollapsiblePanes panes, Category category) {
        panes.add(category);
        categoryMap.put(category.styleCategory, category);
    }

    /**
     * The order of the calls sets the top-to-bottom order of the category panes, so Shape appears
     * before Miscellaneous even though it is built by a later method. The expansion is added after
     * the last category so that the panes keep their natural heights.
     */
    private CollapsiblePanes createPanes() {
        CollapsiblePanes panes = new CollapsiblePanes();
        panes.setBorder(null);
        panes.setBackground(AbstractEditorFrame.GRAY1);
        panes.setGap(0);

        addCategory(panes, createTextCategory());

        addCategory(panes, createBackgroundCategory());

        addCategory(panes, createPaddingCategory());

        addCategory(panes, createBorderCategory());

        addCategory(panes, createShapeCategory());

        addCategory(panes, createMiscCategory());

        panes.addExpansion();
        return panes;
    }

    /**
     * Builds four blocks for the Text category, with overflow options under a collapsible Advanced
     * section. A "growx 200" constraint gives that editor twice the default grow weight, so font
     * family and colour take more of the row than the editors beside them.
     */
    private Category createTextCategory() {
        EditorBlock fontBlock = new EditorBlock()
            .add(new EditableDropdownEditor(StyleAttribute.fontFamily, FontFamily.values()), "pushx, growx 200")
            .addWrap(new RawTextEditor(StyleAttribute.fontSize))
            .add(new ColorAttributeEditor(StyleAttribute.color), "pushx, growx 200")
            .add(new OptionDropdownEditor<>(StyleAttribute.fontWeight, FontWeight.class), !onlyAnimatableProperties ? "pushx, growx" : "pushx, growx, wrap")
            .add(new CheckboxEditor(StyleAttribute.fontStyle, "Italic", FontStyle.italic), "wrap", false)
            .add(new RawTextEditor(StyleAttribute.lineHeight))
            .add(new RawTextEditor(StyleAttribute.letterSpacing))
            .add(new RawTextEditor(StyleAttribute.wordSpacing));

        // Text-justify only has an effect with justified alignment, so its editor is shown only
        // while the align value equals the CSS form of TextAlign.justify. Any other align value
        // hides it and clears its value.
        StyleAttributeEditor align = new OptionDropdownEditor<>(StyleAttribute.textAlign, TextAlign.class);
        StyleAttributeEditor justify = new OptionDropdownEditor<>(StyleAttribute.textJustify, TextJustify.class);

        // The editors hold CSS-spelled strings, so the enum name is converted with the same
        // camel-to-CSS rule before it is compared with align.getValue().
        String justifyVal = CamelCase.camelCaseToCss(TextAlign.justify.name());
        align.addChangeListener((e) -> {
            if (justifyVal.equals(align.getValue())) {
                justify.getComponent().setVisible(true);
            } else {
                justify.getComponent().setVisible(false);
                justify.setValue("");
            }
        });
        justify.getComponent().setVisible(justifyVal.equals(align.getValue()));

        EditorBlock alignmentBlock = new EditorBlock("Alignment")
            .addWrap(align)
            .addWrap(justify)
            .add(new RawTextEditor(StyleAttribute.textIndent), "pushx, growx")
            .add(new OptionDropdownEditor<>(StyleAttribute.whiteSpace, WhiteSpace.class));

        // Only these three transforms and three decorations are offered as buttons, not every
        // constant of the enums.
        TextTransform[] transformOptions = {TextTransform.capitalize, TextTransform.uppercase, TextTransform.lowercase};
        TextDecoration[] decorationOptions = {TextDecoration.underline, TextDecoration.lineThrough, TextDecoration.overline};

        EditorBlock overflowAdvanced = new EditorBlock()
            .addWrap(new OptionRowEditor<>(StyleAttribute.overflowWrap, OverflowWrap.class))
            .add(new OptionRowEditor<>(StyleAttribute.textOverflow, TextOverflow.class));
        // The checkbox is added with its header hidden, because its label text sits beside the
        // box. Text shadow goes through addToggleable, so it stays hidden behind a checkbox until
        // it has a value.
        EditorBlock textOptionsBlock = new EditorBlock("TextOptions")
            .add(new OptionButtonBarEditor<>(StyleAttribute.textTransform, transformOptions), "gapright 16px")
            .add(new OptionButtonBarEditor<>(StyleAttribute.textDecoration, decorationOptions), "gapright 16px")
            .add(new CheckboxEditor(StyleAttribute.wordWrap, "Break-word", WordWrap.breakWord), "wrap", false)
            .addToggleable(new ShadowEditor(StyleAttribute.textShadow));

        return new Category(StyleAttribute.StyleCategory.Text)
            .addBlock(fontBlock)
            .addBlock(alignmentBlock)
            .addBlock(textOptionsBlock)
            .addAdvancedBlock(overflowAdvanced);
    }

    /**
     * Clip, repeat, attachment, size and box-shadow sit in the Advanced section, which starts
     * hidden; colour, image and position are always shown.
     */
    private Category createBackgroundCategory() {
        EditorBlock backgroundAdvanced = new EditorBlock()
            .addWrap(new OptionRowEditor<>(StyleAttribute.backgroundClip, BackgroundClip.class))
            .addWrap(new OptionRowEditor<>(StyleAttribute.backgroundRepeat, BackgroundRepeat.class))
            .addWrap(new OptionRowEditor<>(StyleAttribute.backgroundAttachment, BackgroundAttachment.class))
            .addWrap(new RawTextEditor(StyleAttribute.backgroundSize))
            .add(new RawTextEditor(StyleAttribute.boxShadow));
        EditorBlock background = new EditorBlock()
            .addWrap(new ColorAttributeEditor(StyleAttribute.backgroundColor))
            .addWrap(new RawTextEditor(StyleAttribute.backgroundImage))
            .add(new RawTextEditor(StyleAttribute.backgroundPosition));

        return new Category(StyleAttribute.StyleCategory.Background)
            .addBlock(background)
            .addAdvancedBlock(backgroundAdvanced);
    }

    /**
     * The margin and padding editor goes through the MultiAttributeEditor overload, which
     * registers each of its sub-editors and applies no animatable filter.
     */
    private Category createPaddingCategory() {
        EditorBlock paddingBlock = new EditorBlock().add(new MarginAndPaddingEditor());

        return new Category(StyleAttribute.StyleCategory.MarginAndPadding)
            .addBlock(paddingBlock);
    }

    /**
     * Each row holds one side's style, width and colour; "sgx a" puts the width and colour cells
     * in one size group so they line up across rows, and the colour constraint ends the row.
     */
    private Category createBorderCategory() {
        String styleConstraint = "pushx, growx";
        String widthConstraint = "pushx, growx, sgx a";
        String colorConstraint = "pushx, growx, sgx a, wrap";

        EditorBlock borderShorthand = new EditorBlock()
            .add(new BorderDropdownEditor(StyleAttribute.borderStyle), styleConstraint)
            .add(new RawTextEditor(StyleAttribute.borderWidth), widthConstraint)
            .add(new ColorAttributeEditor(StyleAttribute.borderColor), colorConstraint);

        // Per-side rows in the order top, left, bottom, right; the editors for all twelve
        // longhands are created and loaded even while the shorthand block is the one on show.
        EditorBlock borderBlock = new EditorBlock()
            .add(new BorderDropdownEditor(StyleAttribute.borderTopStyle), styleConstraint)
            .add(new RawTextEditor(StyleAttribute.borderTopWidth), widthConstraint)
            .add(new ColorAttributeEditor(StyleAttribute.borderTopColor), colorConstraint)
            .add(new BorderDropdownEditor(StyleAttribute.borderLeftStyle), styleConstraint)
            .add(new RawTextEditor(StyleAttribute.borderLeftWidth), widthConstraint)
            .add(new ColorAttributeEditor(StyleAttribute.borderLeftColor), colorConstraint)
            .add(new BorderDropdownEditor(StyleAttribute.borderBottomStyle), styleConstraint)
            .add(new RawTextEditor(StyleAttribute.borderBottomWidth), widthConstraint)
            .add(new ColorAttributeEditor(StyleAttribute.borderBottomColor), colorConstraint)
            .add(new BorderDropdownEditor(StyleAttribute.borderRightStyle), styleConstraint)
            .add(new RawTextEditor(StyleAttribute.borderRightWidth), widthConstraint)
            .add(new ColorAttributeEditor(StyleAttribute.borderRightColor), colorConstraint);

        // Shows exactly one of the two border blocks at a time; the link toggle swaps which one.
        HolderPanel<EditorBlock> borderSwap = new HolderPanel<>();

        // True if any per-side longhand already has a non-empty value. For example, if only
        // borderTopWidth is "2px", the per-side block is shown and the toggle starts selected, so
        // existing per-side values are not hidden under the shorthand row.
        boolean notShorthand = BORDER_SHORTHAND.values()
            .stream()
            .flatMap(Arrays::stream)
            .anyMatch(attr -> !StringUtils.isEmpty(model.getValue(attr)));

        borderSwap.setComponent(notShorthand ? borderBlock : borderShorthand);

        // Selected means the sides are shown separately; the icon and tooltip name what the next
        // click will do, so a selected button shows "link" with the tooltip "Link sides".
        JToggleButton linkButton = new JToggleButton(notShorthand ? VectorIcons.get("link") : VectorIcons.get("unlink"));
        linkButton.setSelected(notShorthand);
        linkButton.setToolTipText(notShorthand ? "Link sides" : "Unlink sides");
        linkButton.setBorderPainted(true);
        linkButton.addItemListener((e) -> {
            // Unlinking copies each shorthand value into its four sides and clears the shorthand
            // first. For example, borderWidth "1px" becomes "1px" on all four side widths and an
            // empty borderWidth. borderStyle is skipped in animatable-only mode, matching the
            // editors that add leaves out.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                borderSwap.setComponent(borderBlock);
                linkButton.setIcon(VectorIcons.get("link"));
                linkButton.setToolTipText("Link sides");

                BORDER_SHORTHAND.forEach((shorthand, attributes) -> {
                    if (!onlyAnimatableProperties || shorthand != StyleAttribute.borderStyle) {
                        StyleAttributeEditor editor = borderShorthand.getEditor(shorthand);
                        String saved = editor.getValue();
                        editor.setValue("");
                        for (StyleAttribute attribute : attributes) {
                            borderBlock.getEditor(attribute).setValue(saved);
                        }
                    }
                });
            } else {
                borderSwap.setComponent(borderShorthand);
                linkButton.setIcon(VectorIcons.get("unlink"));
                linkButton.setToolTipText("Unlink sides");

                // The top side's values are read before all longhands are cleared, because
                // clearing would erase them; they then become the shorthand values.
                String topStyle = borderBlock.getEditor(StyleAttribute.borderTopStyle).getValue();
                String topWidth = borderBlock.getEditor(StyleAttribute.borderTopWidth).getValue();
                String topColor = borderBlock.getEditor(StyleAttribute.borderTopColor).getValue();

                // All twelve side editors are emptied when the sides are linked again, so side
                // values other than the top's are dropped. For example, top width "2px" and left
                // width "4px" give borderWidth "2px".
                BORDER_SHORTHAND.values().forEach((styleAttributes) -> {
                    for (StyleAttribute attribute : styleAttributes) {
                        borderBlock.getEditor(attribute).setValue("");
                    }
                });

                // Guarded in the same way as the forward copy, so the shorthand style editor is
                // only written when non-animatable attributes are being edited.
                if (!onlyAnimatableProperties) {
                    borderShorthand.getEditor(StyleAttribute.borderStyle).setValue(topStyle);
                }
                borderShorthand.getEditor(StyleAttribute.borderWidth).setValue(topWidth);
                borderShorthand.getEditor(StyleAttribute.borderColor).setValue(topColor);
            }
        });

        JLabel label = new JLabel(BundleUtil.i18n("perspective.StyleEditor.Block.Border"));
        label.setFont(TITLE_FONT);

        JPanel headerComponent = new JPanel(new MigLayout("ins 0, gapx 4"));
        headerComponent.add(label);
        headerComponent.add(linkButton);

        //an empty editor block tying the two together
        EditorBlock wrapperBlock = new EditorBlock(headerComponent) {
            @Override
            public boolean hasAttribute(StyleAttribute attribute) {
                return borderShorthand.hasAttribute(attribute) || borderBlock.hasAttribute(attribute) || super.hasAttribute(attribute);
            }

            @Override
            public StyleAttributeEditor getEditor(StyleAttribute attribute) {
                if (borderShorthand.hasAttribute(attribute)) {
                    return borderShorthand.getEditor(attribute);
                }
                if (borderBlock.hasAttribute(attribute)) {
                    return borderBlock.getEditor(attribute);
                }
                return super.getEditor(attribute);
            }

            // Before scrolling, the toggle is set so that the block containing the editor is the
            // one on show. setSelected fires the item listener only when the state actually
            // changes, and that listener also moves the values between the shorthand and the
            // sides.
            @Override
            void scrollToEditor(StyleAttribute attribute) {
                if (borderShorthand.hasAttribute(attribute)) {
                    linkButton.setSelected(false);
                    super.scrollToEditor(attribute);
                } else if (borderBlock.hasAttribute(attribute)) {
                    linkButton.setSelected(true);
                    super.scrollToEditor(attribute);
                } else if (super.hasAttribute(attribute)) {
                    super.scrollToEditor(attribute);
                }
            }
        };

        // The swapped border block fills the row under the header, and the border radius editor
        // follows below it.
        wrapperBlock.add(borderSwap, "push, grow, wrap");
        wrapperBlock.add(new BorderRadiusEditor());


        // Outline has no per-side variants, so it has a single style, width and colour row.
        EditorBlock outlineBlock = new EditorBlock("Outline")
            .add(new BorderDropdownEditor(StyleAttribute.outlineStyle), styleConstraint)
            .add(new RawTextEditor(StyleAttribute.outlineWidth), widthConstraint)
            .add(new ColorAttributeEditor(StyleAttribute.outlineColor), widthConstraint);

        return new Category(StyleAttribute.StyleCategory.Border)
            .addBlock(wrapperBlock)
            .addBlock(outlineBlock);
    }

    private Category createMiscCategory() {
        EditorBlock opacityBlock = new EditorBlock().add(new ZeroToOneEditor(StyleAttribute.opacity));

        // Each cursor option is drawn with a vector icon named after its CSS spelling plus
        // "-cursor". auto and none have no picture, so they get a blank 16x16 icon to keep their
        // text lined up with the others.
        EditorBlock cursor = new EditorBlock().add(new OptionDropdownEditor<Cursor>(StyleAttribute.cursor, Cursor.class) {
            @Override
            protected void prepareRenderer(ComboListCellRenderer renderer, Cursor value, int index, boolean isSelected, boolean cellHasFocus) {
                renderer.setIcon(value == Cursor.auto || value == Cursor.none ? new EmptyIcon(16, 16) : VectorIcons.get(optionToString(value) + "-cursor"));
            }
        });

        // Overflow and its x and y variants each get a row of option buttons filled from the same
        // Overflow constants.
        EditorBlock overflowBlock = new EditorBlock()
            .addWrap(new OptionRowEditor<>(StyleAttribute.overflow, Overflow.class))
            .addWrap(new OptionRowEditor<>(StyleAttribute.overflowX, Overflow.class))
            .add(new OptionRowEditor<>(StyleAttribute.overflowY, Overflow.class));

        return new Category(StyleAttribute.StyleCategory.Miscellaneous)
            .addBlock(opacityBlock)
            .addBlock(cursor)
            .addBlock(overflowBlock);
    }

    private Category createShapeCategory() {
        // The shared "sgx a" size group gives fill, stroke and stroke width equal widths.
        String constraints = "pushx, growx, sgx a";
        EditorBlock shape = new EditorBlock()
            .add(new ColorAttributeEditor(StyleAttribute.fill), constraints)
            .add(new ColorAttributeEditor(StyleAttribute.stroke), constraints)
            .add(new RawTextEditor(StyleAttribute.strokeWidth), constraints);

        return new Category(StyleAttribute.StyleCategory.Shape)
            .addBlock(shape);
    }

    /**
     * Returns the model's current styles, which reflect every edit written back by the editors and
     * preview rows.
     */
    public StyleDeclarations getDeclarationBlock() {
        return model.getCurrentStyles();
    }

    public StyleDeclarationsModel getModel() {
        return model;
    }

    /**
     * One collapsible pane per style category, titled from the i18n key built from the category's
     * enum name. blocks records each block in the order added, so a lookup by attribute returns
     * the first block that holds it.
     */
    private class Category extends CollapsiblePane {
        List<AbstractEditorBlock> blocks = new ArrayList<>();
        final StyleAttribute.StyleCategory styleCategory;
        JPanel content;

        Category(StyleAttribute.StyleCategory styleCategory) {
            super(BundleUtil.i18n("perspective.StyleEditor.Category." + styleCategory.name()));
            content = new JPanel(new MigLayout("ins 0, gapy 0"));
            this.styleCategory = styleCategory;
            setStyle(CollapsiblePane.TREE_STYLE);

            setExpandedIcon(COLLAPSE);
            setCollapsedIcon(EXPAND);

            setFont(HeaderLabel.FONT);

            setContentBorderVisible(false);

            setFocusPainted(false);

            //default to collapsed view
            collapse(true);
            setContentPane(content);
        }

        void scrollToEditor(StyleAttribute attribute) {
            // Does nothing if no block holds the attribute, for example an attribute whose editor
            // was left out in animatable-only mode.
            blocks.stream().filter(e -> e.hasAttribute(attribute)).findFirst().ifPresent(e -> e.scrollToEditor(attribute));
        }

        Category addBlock(EditorBlock block) {
            // A block with no child components is skipped, so that filtering leaves no empty gap.
            // A separator goes in only when content already has something, which puts separators
            // between blocks and never above the first one.
            if (block.getComponents().length > 0) {
                if (content.getComponents().length > 0) {
                    content.add(new JSeparator(), "pushx, growx, wrap");
                }

                content.add(block, "gap 16 16 16 16, push, grow, wrap");
                blocks.add(block);
            }
            return this;
        }

        /**
         * Added without the empty check and without a leading separator; the top gap is 0 because
         * the Advanced label sits straight under the previous block.
         */
        Category addAdvancedBlock(EditorBlock block) {
            AdvancedEditorBlock advanced = new AdvancedEditorBlock(block);
            content.add(advanced, "gap 16 16 0 16, push, grow");
            blocks.add(advanced);
            return this;
        }
    }

    private abstract static class AbstractEditorBlock extends JPanel {
        /**
         * One editor per attribute per block; a second editor for the same attribute would replace
         * the first in this map.
         */
        final Map<StyleAttribute, StyleAttributeEditor> editors = new EnumMap<>(StyleAttribute.class);

        public StyleAttributeEditor getEditor(StyleAttribute attribute) {
            return editors.get(attribute);
        }

        public boolean hasAttribute(StyleAttribute attribute) {
            return editors.containsKey(attribute);
        }

        abstract void scrollToEditor(StyleAttribute attribute);
    }

    /**
     * Puts a clickable "Advanced" label over an inner block that starts hidden; "hidemode 3" makes
     * the hidden block take no space in the layout.
     */
    private class AdvancedEditorBlock extends AbstractEditorBlock {
        final EditorBlock block;
        final JLabel advancedLabel;

        AdvancedEditorBlock(EditorBlock block) {
            setLayout(new MigLayout("ins 0, hidemode 3"));
            this.block = block;
            advancedLabel = new HeaderLabel("Advanced");
            advancedLabel.setForeground(new Color(0x5C7080));
            advancedLabel.setIcon(VectorIcons.get("carat-down"));
            advancedLabel.setHorizontalTextPosition(JLabel.LEADING);
            advancedLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Each click flips the inner block's visibility and then picks the carat from
                    // the new state: up while open, down while closed.
                    block.setVisible(!block.isVisible());
                    advancedLabel.setIcon(block.isVisible() ? VectorIcons.get("carat-up") : VectorIcons.get("carat-down"));
                }
            });
            advancedLabel.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));

            block.setVisible(false); // default advanced fields to collapsed

            add(advancedLabel, "wrap");
            add(block, "push, grow");
        }

        @Override
        public boolean hasAttribute(StyleAttribute attribute) {
            return block.hasAttribute(attribute);
        }

        @Override
        public StyleAttributeEditor getEditor(StyleAttribute attribute) {
            return block.getEditor(attribute);
        }

        /**
         * Opens the section first if it is closed, so the editor has a real position before the
         * inner block works out where to scroll.
         */
        @Override
        void scrollToEditor(StyleAttribute attribute) {
            if (!block.isVisible()) {
                block.setVisible(true);
                advancedLabel.setIcon(VectorIcons.get("carat-up"));
            }
            block.scrollToEditor(attribute);
        }
    }

    /**
     * Uses MigLayout "nogrid" flow, so rows break only where a constraint says wrap; "hidemode 3"
     * lets hidden editors give up their space.
     */
    private class EditorBlock extends AbstractEditorBlock {
        EditorBlock() {
            this("");
        }

        /**
         * A blank key means no title row; otherwise the title is looked up under the
         * "perspective.StyleEditor.Block." prefix.
         */
        EditorBlock(String subTitleKey) {
            setLayout(new MigLayout("ins 0, nogrid, hidemode 3, gapy 16"));
            if (!StringUtils.isBlank(subTitleKey)) {
                JLabel headerComponent = new JLabel(BundleUtil.i18n("perspective.StyleEditor.Block." + subTitleKey));
                headerComponent.setFont(TITLE_FONT);
                add(headerComponent, "wrap");
            }
        }

        /**
         * Takes a ready-made header component, as the border block does with its label and link
         * button.
         */
        EditorBlock(JComponent titleComponent) {
            setLayout(new MigLayout("ins 0, nogrid, hidemode 3, gapy 16"));
            add(titleComponent, "wrap");
        }

        /**
         * Loads the editor with the model's value, or "" if there is none. The change listener is
         * added afterwards, so any notification from this first setValue happens before the
         * listener exists. Every later change writes the editor's value to the model and fires a
         * CHANGE event for the preview. The editor is then registered for lookup by attribute.
         */
        private void initializeEditor(StyleAttributeEditor e) {
            e.setValue(model.getOrDefault(e.getAttribute(), ""));
            e.addChangeListener((ev) -> {
                model.setValue(e.getAttribute(), e.getValue());
                model.fireEvent(new StyleAttributeChangeEvent(e.getAttribute(), e.getValue(), StyleAttributeChangeEvent.EventType.CHANGE));
            });
            editors.put(e.getAttribute(), e);
        }

        EditorBlock addWrap(StyleAttributeEditor editor) {
            return add(editor, "pushx, growx, wrap");
        }

        EditorBlock add(StyleAttributeEditor editor) {
            return add(editor, "pushx, growx");
        }

        EditorBlock add(StyleAttributeEditor editor, Object constraints) {
            return add(editor, constraints, true);
        }

        EditorBlock add(StyleAttributeEditor editor, Object constraints, boolean headerVisible) {
            // Non-animatable attributes are skipped entirely in animatable-only mode: there is no
            // panel, no map entry and no listener, so getEditor returns null for them.
            if (!onlyAnimatableProperties || editor.getAttribute().isAnimatable()) {
                AttributeEditorPanel panel = new AttributeEditorPanel(editor);
                panel.getHeaderComponent().setVisible(headerVisible);
                add(panel, constraints);
                editor.setValue(model.getOrDefault(editor.getAttribute(), ""));

                initializeEditor(editor);
                // The panel also listens to the model, so changes made elsewhere, such as an undo
                // from the preview, can reach the on-screen editor.
                model.addStyleListener(panel);
            }
            return this;
        }

        /**
         * The editor sits behind a checkbox in its header. Checking shows it, and unchecking hides
         * it and clears its value, which through the change listener set up by initializeEditor
         * writes the empty value back to the model.
         */
        EditorBlock addToggleable(StyleAttributeEditor editor) {
            if (!onlyAnimatableProperties || editor.getAttribute().isAnimatable()) {
                JPanel toggleableHeader = new JPanel(new MigLayout("ins 0, gapx 4"));
                JCheckBox checkBox = new JCheckBox();
                checkBox.addItemListener((e) -> {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        editor.getComponent().setVisible(true);
                    } else {
                        editor.getComponent().setVisible(false);
                        editor.setValue("");
                    }
                });

                initializeEditor(editor);

                // The initial state comes from the loaded value: a blank value leaves the box
                // unchecked and the editor hidden, and any text checks the box and shows the
                // editor.
                boolean hasValue = !StringUtils.isBlank(editor.getValue());
                checkBox.setSelected(hasValue);
                editor.getComponent().setVisible(hasValue);

                toggleableHeader.add(AttributeEditorPanel.createBaseHeader(editor.getAttribute()));
                toggleableHeader.add(checkBox);

                // The panel reports itself as always visible, so the header and checkbox stay in
                // the layout while only the editor component is hidden.
                AttributeEditorPanel panel = new AttributeEditorPanel(editor, toggleableHeader) {
                    @Override
                    public boolean isVisible() {
                        return true;
                    }
                };
                add(panel, "pushx, growx");
                model.addStyleListener(panel);
            }
            return this;
        }

        /**
         * No animatable filter here; each sub-editor is loaded and wired through initializeEditor,
         * and the composite editor itself listens to the model.
         */
        EditorBlock add(MultiAttributeEditor editor) {
            add(editor, "push, grow");
            editor.getEditors().forEach(this::initializeEditor);
            model.addStyleListener(editor);
            return this;
        }

        @Override
        void scrollToEditor(StyleAttribute attribute) {
            // The caller must have checked hasAttribute, because getEditor returns null for a
            // missing attribute.
            JComponent toScroll = getEditor(attribute).getComponent();
            // The editor's origin is converted into the scroll pane's coordinates and used with
            // the component's size as the target rectangle.
            Point p = SwingUtilities.convertPoint(toScroll, 0, 0, blockEditor);
            Rectangle r = toScroll.getBounds();
            r.x = p.x;
            r.y = p.y;
            // Pads 50 pixels in the direction of travel so that the editor doesn't land flush
            // against the edge. For example, with the scrollbar at 300 and the editor at y 120,
            // the target moves up to 70; with the editor at y 500, it moves down to 550.
            if (blockEditor.getVerticalScrollBar().getValue() > r.y) {
                r.y -= 50;
            } else {
                r.y += 50;
            }
            blockEditor.getViewport().scrollRectToVisible(r);
            toScroll.requestFocus();
        }
    }

    /**
     * Left-hand preview with one StylePreviewBlock per category, kept in enum order by the
     * LinkedHashMap. It listens to the model so that edits made in the right pane update their
     * rows.
     */
    private class StylesPreviewPanel extends JPanel implements StyleAttributeChangeListener {
        private final Map<StyleAttribute.StyleCategory, StylePreviewBlock> panels = new LinkedHashMap<>();
        private final StylePreviewCellRenderer renderer;
        private JLabel collapsedHeader;
        private JPanel stylesPanel;
        private JPanel collapsed;
        private JPanel previewPanel;
        private JPanel emptyPanel;
        private HolderPanel<JPanel> holder;
        private HolderPanel<JPanel> holderPanel;

        /**
         * When collapsed, only the small expand header is shown, and the split pane cannot be
         * dragged.
         */
        private boolean isCollapsed = false;
        /**
         * Divider position restored on expand; it starts at the same 220 pixels the constructor
         * uses.
         */
        private int savedLocation = 220;

        StylesPreviewPanel() {
            // Groups the current declarations by category, keeping the order the model gives them
            // in; a category with no values has no entry, so map.get returns null for it below.
            EnumMap<StyleAttribute.StyleCategory, List<AttributeValue>> map = new EnumMap<>(StyleAttribute.StyleCategory.class);
            model.getCurrentStyles().forEach((key, value) -> {
                if (EDITABLE_ATTRIBUTES.contains(key)) {
                    StyleAttribute.StyleCategory attributeCategory = key.getCategory();
                    if (map.containsKey(attributeCategory)) {
                        map.get(attributeCategory).add(new AttributeValue(key, value));
                    } else {
                        List<AttributeValue> attributeValues = new ArrayList<>();
                        attributeValues.add(new AttributeValue(key, value));
                        map.put(attributeCategory, attributeValues);
                    }
                }
            });

            renderer = new StylePreviewCellRenderer(model);
            // Undo writes back the value the model started with, and close writes "", which
            // removes the attribute.
            renderer.onUndo((e) -> {
                StyleAttribute attribute = renderer.getAttribute();
                writeValue(attribute, model.getOriginalValue(attribute));
            });
            renderer.onClose((e) -> writeValue(renderer.getAttribute(), ""));

            // Every category gets a preview block, even an empty one, so that a later CHANGE event
            // always finds a block in panels; empty blocks start hidden.
            for (StyleAttribute.StyleCategory category : StyleAttribute.StyleCategory.values()) {
                List<AttributeValue> values = map.get(category);

                StylePreviewBlock previewBlock = new StylePreviewBlock(category, values);
                previewBlock.getStyleList().addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // Maps the clicked row to its AttributeValue and then to the Category pane
                        // for that attribute's category.
                        int row = previewBlock.getStyleList().rowAtPoint(e.getPoint());
                        AttributeValue value = (AttributeValue) previewBlock.getStyleList().getValueAt(row, 0);
                        Category found = categoryMap.get(value.getAttribute().getCategory());
                        if (found.isCollapsed()) {
                            found.collapse(false);
                            // After expanding, the scroll is delayed 250ms so that the expansion
                            // can lay out and the editor has a real position to scroll to.
                            EDTUtil.invokeLater(() -> {
                                found.scrollToEditor(value.getAttribute());
                            }, 250);
                        } else {
                            found.scrollToEditor(value.getAttribute());
                        }
                    }
                });

                previewBlock.setRenderer(renderer);

                previewBlock.setVisible(values != null && !values.isEmpty());
                panels.put(category, previewBlock);
            }

            // holder swaps between the full preview and the narrow collapsed strip; both are built
            // up front.
            setLayout(new BorderLayout());
            stylesPanel = createAppliedStylesPanel();
            collapsed = createCollapsedPanel();

            holder = new HolderPanel<>();
            holder.setComponent(stylesPanel);
            add(holder);
        }

        /**
         * An empty value removes the attribute and fires CANCEL; anything else sets it and fires
         * UNDO. Neither type is CHANGE, so this class's own listener ignores them, and for an
         * opacity removal the preview block is updated here directly.
         */
        private void writeValue(StyleAttribute attribute, String value) {
            boolean isEmpty = StringUtils.isEmpty(value);
            if (isEmpty) {
                model.remove(attribute);
            } else {
                model.setValue(attribute, value);
            }
            model.fireEvent(new StyleAttributeChangeEvent(attribute, value, isEmpty ? StyleAttributeChangeEvent.EventType.CANCEL : StyleAttributeChangeEvent.EventType.UNDO));
            if (attribute == StyleAttribute.opacity && isEmpty) {
                panels.get(StyleAttribute.opacity.getCategory()).updateAttribute(attribute, "");
            }
        }

        private JPanel createAppliedStylesPanel() {
            JPanel panel = new JPanel(new BorderLayout());
            JScrollPane scrollPane = new JScrollPane();
            // holderPanel swaps between the list of preview blocks and the "no styles" message.
            holderPanel = new HolderPanel<>();

            emptyPanel = new JPanel(new MigLayout("ins 0"));
            emptyPanel.setBackground(IgnitionLookAndFeel.Colors.Base000);

            JLabel label = new JLabel("<html><p style=\"width: 100px; text-align: center\">" + BundleUtil.i18n("perspective.StyleEditor.Preview.NoStyle") + "<p><html>");
            label.setFont(label.getFont().deriveFont(14f));
            label.setForeground(IgnitionLookAndFeel.Colors.Base900);

            emptyPanel.add(label, "push, align 50% 50%");

            previewPanel = new JPanel(new MigLayout("ins 8 0 8 0, hidemode 3"));
            previewPanel.setBackground(IgnitionLookAndFeel.Colors.Base000);

            panels.values().forEach(preview -> previewPanel.add(preview, "pushx, growx, wrap 0"));

            // Counts declarations that pass EDITABLE_ATTRIBUTES to choose the first view: zero
            // shows the empty message, and any other count shows the blocks.
            int size = (int) model.getCurrentStyles().keySet().stream().filter(EDITABLE_ATTRIBUTES::contains).count();
            holderPanel.setComponent(size > 0 ? previewPanel : emptyPanel);

            scrollPane.setViewportView(holderPanel);
            scrollPane.setBorder(BorderFactory.createEmptyBorder());

            JLabel headerLabel = new JLabel("Applied Styles", VectorIcons.get("carat-left"), JLabel.LEADING);
            headerLabel.setFont(headerLabel.getFont().deriveFont(11f));
            headerLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base500), BorderFactory.createEmptyBorder(4, 4, 3, 4)));
            // Collapsing saves the current divider location before shrinking the column to the
            // width of the expand header, so that expanding can restore it.
            headerLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    holder.setComponent(collapsed);
                    isCollapsed = true;
                    splitPane.setDragResizable(false);
                    savedLocation = splitPane.getDividerLocation(0);
                    splitPane.setDividerLocation(0, collapsedHeader.getPreferredSize().width);
                }
            });
            headerLabel.setToolTipText(BundleUtil.i18n("perspective.StyleEditor.AppliedStyles.Collapse"));
            headerLabel.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));

            panel.add(headerLabel, "North");
            panel.add(scrollPane, "Center");
            return panel;
        }

        private JPanel createCollapsedPanel() {
            collapsedHeader = new JLabel(VectorIcons.get("carat-right_1"));
            collapsedHeader.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

            JPanel panel = new JPanel(new MigLayout("ins 0"));
            panel.add(collapsedHeader);

            // Expanding reverses the collapse: it restores the full panel, re-enables dragging and
            // moves the divider back to the saved location.
            collapsedHeader.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    holder.setComponent(stylesPanel);
                    isCollapsed = false;
                    splitPane.setDragResizable(true);
                    splitPane.setDividerLocation(0, savedLocation);
                }
            });
            collapsedHeader.setToolTipText(BundleUtil.i18n("perspective.StyleEditor.AppliedStyles.Expand"));
            collapsedHeader.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));

            return panel;
        }

        /**
         * The 220-pixel minimum matches the starting divider location; when collapsed, the minimum
         * shrinks to the expand header's width.
         */
        @Override
        public Dimension getMinimumSize() {
            if (isCollapsed) {
                return collapsedHeader.getPreferredSize();
            }
            return new Dimension(220, 0);
        }

        /**
         * When collapsed, the preferred size is also the header's size, so the split pane gives
         * the column no more room than the icon needs.
         */
        @Override
        public Dimension getPreferredSize() {
            if (isCollapsed) {
                return collapsedHeader.getPreferredSize();
            }
            return super.getPreferredSize();
        }


        @Override
        public void onStyleChanged(StyleAttributeChangeEvent event) {
            // Only CHANGE events, the kind fired by the right-pane editors, are handled; the UNDO
            // and CANCEL events fired from the preview are ignored here.
            if (event.getType() == StyleAttributeChangeEvent.EventType.CHANGE) {
                StyleAttribute attribute = event.getAttribute();
                panels.get(attribute.getCategory()).updateAttribute(attribute, event.getNewValue());

                // After the update, the message or the list is chosen from the blocks' visibility:
                // if no block is visible, the empty message is shown.
                boolean visible = panels.values().stream().anyMatch(Component::isVisible);
                holderPanel.setComponent(visible ? previewPanel : emptyPanel);
            }
        }
    }

    /**
     * Border style dropdown that draws a 51x13 sample of each style from an SVG named after the
     * style's CSS spelling plus "-border". none and hidden have no sample, so they get a blank
     * icon of the same size to keep their text aligned.
     */
    private static class BorderDropdownEditor extends OptionDropdownEditor<BorderStyle> {
        BorderDropdownEditor(StyleAttribute attribute) {
            super(attribute, BorderStyle.class);
        }

        @Override
        protected void prepareRenderer(ComboListCellRenderer renderer, BorderStyle value, int index, boolean isSelected, boolean cellHasFocus) {
            renderer.setIcon((value == BorderStyle.none || value == BorderStyle.hidden) ? new EmptyIcon(51, 13) : SvgIconUtil.getIcon(optionToString(value) + "-border", 51, 13));
        }
    }
}

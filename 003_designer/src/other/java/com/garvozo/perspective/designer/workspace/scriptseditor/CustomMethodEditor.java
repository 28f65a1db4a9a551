package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.perspective.designer.ui.BrowsePropertiesForScriptButton;
import com.garvozo.perspective.designer.workspace.frames.AbstractComponentEditorFrame;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * GUI for editing a custom method on the Scripting worksheets.
 */
class CustomMethodEditor extends CommitablePanel {

    private final MutableCustomMethodConfig config;

    private final JTextField
        nameField,
        paramField;

    private final ValidatedTextField
        nameFieldValidator,
        paramFieldValidator;

    private final ExtensionFunctionPanel editor;

    private final List<String> existingNames;

    private final ComponentScriptingEditContext editContext;

    CustomMethodEditor(ComponentScriptingEditContext context, MutableCustomMethodConfig config, @NonNull List<String> existingNames) {
        super(new MigLayout("ins 16px", "[]0[]"));

        this.config = config;
        this.existingNames = existingNames;
        this.editContext = context;

        nameField = new JTextField(config.getName(), 20);
        nameFieldValidator = makeNameValidator(nameField);
        SelectAllOnFocusListener.install(nameField);

        List<String> params = (config.getParams() == null) ? Collections.emptyList() : config.getParams();
        paramField = new JTextField(StringUtils.join(params, ", "), 40);
        paramField.setToolTipText("A comma-separated list of variable names");
        paramFieldValidator = makeParamsValidator(paramField);

        editor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);
        updateScript(config.getName(), params, config.getScript());

        add(createTitlePanel(), "pushx, growx, spanx 2, wrap 16px");

        add(new HeaderLabel("Name"), "wrap 0");
        add(nameFieldValidator, "gapleft 2px, wrap r");

        add(new HeaderLabel("Parameters"), "wrap 0");
        add(paramFieldValidator, "gapleft 2px, wrap 16");

        add(editor, "gapleft 2px, push, grow");
        context.getPrimaryComponentPath().ifPresent(componentPath -> {
            BrowsePropertiesForScriptButton browse = new BrowsePropertiesForScriptButton(
                context.getAdapter(),
                componentPath,
                editor.getEditor()
            );
            editor.getToolbar().add(browse);
        });

        Listen.toDocumentChange(nameField, this::updateNameAndParams);
        Listen.toDocumentChange(paramField, this::updateNameAndParams);
    }

    private static JComponent createTitlePanel() {
        JLabel title = new JLabel(BundleUtil.i18n("perspective.Scripts.EditCustomMethod"));
        title.setFont(AbstractComponentEditorFrame.TITLE);

        title.setBorder(new CompoundBorder(
            new MatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base400),
            new EmptyBorder(0, 0, 15, 0)
        ));

        return title;
    }

    /**
     * This updates the ExtensionFunctionPanel descriptor, so changes to the <code>name</code>
     * of the method are reflected when a user is editing the script.
     */
    private void updateNameAndParams(String ignored) {
        if (nameFieldValidator.isDataValid() && paramFieldValidator.isDataValid()) {
            String newName = nameField.getText();
            List<String> params = parseParamsDirect(paramField.getText());
            updateScript(newName, params, editor.getUserScript());
        }
    }

    // Rebuilds the function descriptor from the given name and params and sets the script
    private void updateScript(String name, List<String> params, String userScript) {
        TypeDescriptor selfDescriptor = TypeDescriptorUtil.selfType(editContext.getPrimaryComponentPath()); // Component we're instrumenting

        ExtensionFunctionDescriptor.Builder builder = new ExtensionFunctionDescriptor.Builder(name)
            .description("Custom method that can be invoked directly on this component.")
            .documentation("https://links.garvozo.com/83-custom-methods")
            .addSelf("A reference to the component that is invoking this function", selfDescriptor);

        params.forEach(builder::param);
        editor.setDescriptor(builder.build());
        editor.setUserScript(userScript);
    }

    @Override
    public void commit() {
        config.setName(nameField.getText());
        config.setParams(parseParamsDirect(paramField.getText()));
        config.setScript(editor.getUserScript());
    }

    private ValidatedTextField makeNameValidator(JTextField nameField) {
        return new ValidatedTextField(nameField) {
            protected String validate(String textValue) {
                if (StringUtils.isBlank(textValue)) {
                    return "Function name cannot be blank";
                }

                if (existingNames.contains(textValue)) {
                    return "Duplicate method name";
                }
                String remaining = textValue.replace("_", "");
                if (!StringUtils.isAlphanumeric(remaining)) {
                    return "Illegal characters found in function name";
                }
                // Check and make sure it doesn't start with a number.
                boolean startsWithNumber = StringUtils.isNumeric(StringUtils.substring(StringUtils.strip(textValue), 0, 1));
                if (startsWithNumber) {
                    return String.format("'%s' cannot be used for this component", textValue);
                }
                return null;
            }
        };
    }

    private static ValidatedTextField makeParamsValidator(JTextField paramField) {
        return new ValidatedTextField(paramField) {
            protected String validate(String textValue) {
                // Strip separators, quotes, defaults and asterisks, which are allowed in parameter lists
                String input = textValue.replace("_", "")
                        .replace(" ", "")
                        .replace(",", "")
                        .replace("'", "")
                        .replace("\"", "")
                        // '=' doesn't represent a duplicate
                        .replace("=", "")
                        // '*' doesn't represent a duplicate
                        .replace("*", "");

                if (!StringUtils.isAlphanumeric(input) && StringUtils.isNotBlank(input)) {
                    return "Illegal characters found in function parameters";
                } else if (StringUtils.isNotEmpty(input)) {
                    List<String> params = parseParamsDirect(paramField.getText());
                    Set<String> inputSet = new HashSet<>(params.size());
                    for (String s : params) {
                        if (!inputSet.add(s)) {
                            return String.format("Duplicate name '%s' found in function parameters", s);
                        }
                    }
                }
                return null;
            }
        };
    }

    /**
     * Parses the unsanitized params out of *the entire* textField and returns them as a List.
     * This returns the direct contents of the textField.
     *
     * @param parsedParams  The params out of the textField in this class, not sanitized.
     * @return  A List of params extracted from the textField. If it happens to contain a
     * default value, it returned the matched param with the default value assigned.
     **/
    public static List<String> parseParamsDirect(String parsedParams) {
        StreamTokenizer tok = new StreamTokenizer(new StringReader(parsedParams));
        tok.resetSyntax(); // == ordinaryChars(0, 0xff)
        tok.wordChars('a', 'z');
        tok.wordChars('A', 'Z');
        tok.wordChars('*', '*');
        tok.wordChars('0', '9');
        tok.wordChars('_', '_');
        tok.wordChars(160, 255); // all the way up to ÿ
        tok.whitespaceChars(0, 32); // [\u0000-\u0020], space
        tok.quoteChar('\"');
        tok.quoteChar('\'');

        List<String> params = new ArrayList<>();
        try {
            while (tok.nextToken() != StreamTokenizer.TT_EOF) {
                if (tok.ttype == StreamTokenizer.TT_WORD) {
                    String paramName = tok.sval;

                    if (tok.nextToken() == '=') {
                        int next = tok.nextToken();

                        if (next == StreamTokenizer.TT_WORD) {
                            paramName = String.format("%s=%s", paramName, tok.sval);
                        } else if (next == '"' || next == '\'') {
                            String quote = Character.toString((char) next);
                            paramName = String.format("%s=%s%s%s", paramName, quote, tok.sval, quote);
                        } else {
                            tok.pushBack();
                        }

                    } else {
                        tok.pushBack();
                    }

                    params.add(paramName);
                }
            }
        } catch (IOException ignored) {
        }

        return params;
    }


}

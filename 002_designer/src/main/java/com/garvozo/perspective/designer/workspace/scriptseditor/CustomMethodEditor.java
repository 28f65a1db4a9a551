/*
 * Edits one custom method. A name field and a parameters field, each wrapped in a validator, sit
 * above a script editor panel whose function descriptor is rebuilt from the current name and
 * parameters. Typing in either field fires updateNameAndParams, which regenerates the descriptor
 * only while both fields validate. Changes reach the shared MutableCustomMethodConfig only when
 * commit is called. parseParamsDirect turns the parameter text into the list form used by both the
 * descriptor and the config.
 */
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

class CustomMethodEditor extends CommitablePanel {

    private final MutableCustomMethodConfig config;
    private final JTextField nameField;
    private final JTextField paramField;
    private final ValidatedTextField nameFieldValidator;
    private final ValidatedTextField paramFieldValidator;
    private final ExtensionFunctionPanel editor;
    private final List<String> existingNames;
    private final ComponentScriptingEditContext editContext;

    /**
     * existingNames holds the sibling method names, and the name validator rejects any of them as
     * a duplicate.
     */
    CustomMethodEditor(ComponentScriptingEditContext context, MutableCustomMethodConfig config,
                       @Nonnull List<String> existingNames) {
        super(new MigLayout("ins 16px", "[]0[]"));
        this.config = config;
        this.existingNames = existingNames;
        this.editContext = context;

        nameField = new JTextField(config.getName(), 20);
        nameFieldValidator = makeNameValidator(nameField);
        SelectAllOnFocusListener.install(nameField);

        // A null parameter list is treated as empty, so the join and the descriptor build below
        // both get a list.
        List<String> params = config.getParams() == null
            ? Collections.emptyList()
            : config.getParams();

        paramField = new JTextField(StringUtils.join(params, ", "), 40);
        paramField.setToolTipText("A comma-separated list of variable names");
        paramFieldValidator = makeParamsValidator(paramField);

        editor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);

        // The descriptor and script are loaded before the document listeners are added at the end,
        // so this first fill does not pass through updateNameAndParams.
        updateScript(config.getName(), params, config.getScript());

        add(createTitlePanel(), "pushx, growx, spanx 2, wrap 16px");
        add(new HeaderLabel("Name"), "wrap 0");
        add(nameFieldValidator, "gapleft 2px, wrap r");
        add(new HeaderLabel("Parameters"), "wrap 0");
        add(paramFieldValidator, "gapleft 2px, wrap 16");
        add(editor, "gapleft 2px, push, grow");

        // The browse-properties button needs a component path, so it is only added to the editor
        // toolbar when the frame reports a primary one.
        context.getPrimaryComponentPath()
            .ifPresent(componentPath -> {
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
        title.setBorder(
            new CompoundBorder(
                new MatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base400),
                new EmptyBorder(0, 0, 15, 0)
            )
        );
        return title;
    }

    private void updateNameAndParams(String ignored) {
        // While either field holds invalid text, the descriptor keeps its last valid name and
        // parameters. The script body is read from the editor first and written back after the
        // descriptor is replaced.
        if (nameFieldValidator.isDataValid() && paramFieldValidator.isDataValid()) {

            String newName = nameField.getText();
            List<String> params = parseParamsDirect(paramField.getText());

            updateScript(newName, params, editor.getUserScript());
        }
    }

    private void updateScript(String name, List<String> params, String userScript) {
        TypeDescriptor selfDescriptor =
            BackendTypeDescriptors.selfType(editContext.getPrimaryComponentPath());

        ExtensionFunctionDescriptor.Builder builder = new ExtensionFunctionDescriptor.Builder(name)
            .description("Custom method that can be invoked directly on this component.")
            .documentation("https://links.garvozo.com/81-custom-methods")
            .addSelf("A reference to the component that is invoking this function", selfDescriptor);

        params.forEach(builder::param);

        editor.setDescriptor(builder.build());
        editor.setUserScript(userScript);
    }

    @Override
    public void commit() {
        // Copies the field text as it stands into the config, parsing the parameters with the same
        // parser the live descriptor updates use.
        config.setName(nameField.getText());
        config.setParams(parseParamsDirect(paramField.getText()));
        config.setScript(editor.getUserScript());
    }

    private ValidatedTextField makeNameValidator(JTextField nameField) {
        return new ValidatedTextField(nameField) {
            @Override
            protected @Nullable String validate(String textValue) {
                // Checks run in order and return the first failure: blank, then a sibling's name,
                // then characters other than letters, digits and underscores, then a leading
                // digit. For example, my_func2 passes, while 2go clears the character check and is
                // rejected for starting with a digit.
                if (StringUtils.isBlank(textValue)) {
                    return "Function name cannot be blank";
                } else if (existingNames.contains(textValue)) {
                    return "Duplicate method name";
                } else {
                    // Underscores are dropped only for the character check. A name made solely of
                    // underscores leaves an empty string, which isAlphanumeric rejects.
                    String remaining = textValue.replace("_", "");
                    if (!StringUtils.isAlphanumeric(remaining)) {
                        return "Illegal characters found in function name";
                    } else {
                        boolean startsWithNumber =
                            StringUtils.isNumeric(StringUtils.substring(
                                StringUtils.strip(textValue), 0, 1));
                        if (startsWithNumber) {
                            return String.format("'%s' cannot be used for this component", textValue);
                        }
                    }
                }
                return null;
            }
        };
    }

    private static ValidatedTextField makeParamsValidator(JTextField paramField) {
        return new ValidatedTextField(paramField) {
            @Override
            protected @Nullable String validate(String textValue) {
                // Separators and the characters allowed in default values or star arguments are
                // stripped before the character check. For example, a, b='x', *args reduces to
                // abxargs and passes.
                String input = textValue.replace("_", "")
                    .replace(" ", "")
                    .replace(",", "")
                    .replace("'", "")
                    .replace("\"", "")
                    .replace("=", "")
                    .replace("*", "");

                // Blank input is valid and skips the duplicate check. Otherwise the text is parsed
                // and the first entry seen twice is reported, comparing whole entries including
                // any default value.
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
     * This method parses out the inputted parameters to CustomMethodConfig parameter list format.
     *
     * @param parsedParams The parameter string as inputted into the JTextField, to-be parsed
     * @return A {@link List} of Strings representing input parameters
     */
    public static List<String> parseParamsDirect(String parsedParams) {
        // The tokenizer is reset so every character is ordinary, then set up as follows. Letters,
        // digits, underscore, star and the 160 to 255 range become word characters. Control
        // characters and space become whitespace. Both quote marks become string delimiters.
        // Commas therefore arrive as ordinary tokens that the loop skips.
        StreamTokenizer tok = new StreamTokenizer(new StringReader(parsedParams));
        tok.resetSyntax();
        tok.wordChars('a', 'z');
        tok.wordChars('A', 'Z');
        tok.wordChars('*', '*');
        tok.wordChars('0', '9');
        tok.wordChars('_', '_');
        tok.wordChars(160, 255);
        tok.whitespaceChars(0, ' ');
        tok.quoteChar('\"');
        tok.quoteChar('\'');

        List<String> params = new ArrayList<>();
        try {
            while (tok.nextToken() != StreamTokenizer.TT_EOF) {
                String var;
                if (tok.ttype==StreamTokenizer.TT_WORD) {
                    var = tok.sval;

                    // A word followed by = takes its value along. b=5 gives b=5, and b='x' keeps
                    // its quotes as b='x'. If anything else follows =, that token is pushed back
                    // and the bare name b is kept. Tracing a, b='x', *args yields [a, b='x',
                    // *args].
                    if (tok.nextToken() == '=') {
                        int next = tok.nextToken();
                        if (next == StreamTokenizer.TT_WORD) {
                            var = String.format("%s=%s", var, tok.sval);
                        } else if (next == '"' || next == '\'') {
                            String q = Character.toString((char) next);
                            var = String.format("%s=%s%s%s", var, q, tok.sval, q);
                        } else {
                            tok.pushBack();
                        }
                    } else {
                        // The lookahead token was not =, so it is returned to the stream and read
                        // again as the start of the next entry.
                        tok.pushBack();
                    }
                    params.add(var);
                }
            }
        } catch (IOException ignored) {}
        return params;
    }
}

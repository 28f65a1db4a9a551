// Stand-in for the host platform's com.garvozo.ignition.designer.findreplace.SearchReplaceDialog (not in the repository).
package com.garvozo.ignition.designer.findreplace;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * A plain find/replace dialog over search providers: Find lists each searchable object of the chosen provider whose
 * text holds the find text; Replace All lists them the same way and sets the text of each, with the find text
 * replaced. A switch of provider clears the list. A double click locates an object. Providers with selectable
 * objects offer their choice on the selection button.
 */
public class SearchReplaceDialog extends JDialog implements AbstractSearchProvider.SelectedObjectsHandler {
    private final JComboBox<AbstractSearchProvider> providerBox = new JComboBox<>();
    private final JButton selectionButton = new JButton();
    private final JTextField findField = new JTextField(24);
    private final JTextField replaceField = new JTextField(24);
    private final DefaultListModel<SearchObject> found = new DefaultListModel<>();
    private final JLabel status = new JLabel(" ");
    private List<Object> selection;

    /** Opens the dialog on the provider, preset to search the given selections. */
    public static void open(DesignerContext context, SearchProvider provider, Collection<?> selections) {
        open(context.getFrame(), provider == null ? List.of() : List.of(provider), provider, selections);
    }

    /** Opens the dialog over the providers (those that can search), showing the given one. */
    public static void open(Frame owner, Collection<SearchProvider> providers, SearchProvider provider,
                                           Collection<?> selections) {
        new SearchReplaceDialog(owner, providers, provider, selections).setVisible(true);
    }

    private SearchReplaceDialog(Frame owner, Collection<SearchProvider> providers, SearchProvider provider,
                                Collection<?> selections) {
        super(owner, "Find/Replace", false);
        providers.stream().filter(p -> p instanceof AbstractSearchProvider)
            .forEach(p -> providerBox.addItem((AbstractSearchProvider) p));
        providerBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                return super.getListCellRendererComponent(list,
                    value == null ? "" : ((AbstractSearchProvider) value).getName(), index, isSelected, cellHasFocus);
            }
        });
        if (provider instanceof AbstractSearchProvider) {
            providerBox.setSelectedItem(provider);
        }
        selection = selections == null ? new ArrayList<>() : new ArrayList<>(selections);
        providerBox.addActionListener(e -> {
            found.clear();
            status.setText(" ");
            setSelectedObjects(new ArrayList<>());
        });
        selectionButton.addActionListener(e -> provider().selectObjects(this));

        JList<SearchObject> results = new JList<>(found);
        results.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                SearchObject o = (SearchObject) value;
                super.getListCellRendererComponent(list, o.getOwnerName() + " / " + o.getName() + ": " + o.getText(),
                    index, isSelected, cellHasFocus);
                setIcon(o.getIcon());
                return this;
            }
        });
        results.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && results.getSelectedValue() != null) {
                    results.getSelectedValue().locate();
                }
            }
        });
        JButton findButton = new JButton("Find");
        findButton.addActionListener(e -> find());
        JButton replaceButton = new JButton("Replace All");
        replaceButton.addActionListener(e -> replaceAll());

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(providerBox);
        top.add(selectionButton);
        JPanel fields = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fields.add(new JLabel("Find"));
        fields.add(findField);
        fields.add(findButton);
        fields.add(new JLabel("Replace with"));
        fields.add(replaceField);
        fields.add(replaceButton);
        JPanel north = new JPanel(new BorderLayout());
        north.add(top, BorderLayout.NORTH);
        north.add(fields, BorderLayout.SOUTH);
        getContentPane().add(north, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(results), BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);
        findField.addActionListener(e -> find());
        setSelectedObjects(selection);
        setSize(900, 500);
        setLocationRelativeTo(owner);
    }

    private AbstractSearchProvider provider() {
        return (AbstractSearchProvider) providerBox.getSelectedItem();
    }

    /** Lists the searchable objects of the chosen provider whose text holds the find text. */
    private void find() {
        found.clear();
        String text = findField.getText();
        AbstractSearchProvider provider = provider();
        if (provider == null || text.isEmpty()) {
            return;
        }
        Iterator<SearchObject> objects = provider.retrieveSearchableObjects(provider.getCategories(), selection,
            new TaskProgressListener());
        while (objects.hasNext()) {
            SearchObject object = objects.next();
            if (object.getText() != null && object.getText().contains(text)) {
                found.addElement(object);
            }
        }
        status.setText(found.size() + " found");
    }

    /** Replaces the find text in each object that Find lists now and that can be changed. */
    private void replaceAll() {
        find();
        String text = findField.getText();
        int replaced = 0;
        List<String> failures = new ArrayList<>();
        for (int i = 0; i < found.size(); i++) {
            SearchObject object = found.get(i);
            if (object.isEditable() && object.getText().contains(text)) {
                try {
                    object.setText(object.getText().replace(text, replaceField.getText()));
                    replaced++;
                } catch (IllegalArgumentException e) {
                    failures.add(object.getName() + ": " + e.getMessage());
                }
            }
        }
        repaint();
        status.setText(replaced + " replaced" + (failures.isEmpty() ? "" : "; not replaced: " + failures));
    }

    @Override
    public JComponent getSelectionComponent() {
        return selectionButton;
    }

    @Override
    public List<Object> getPreviousSelection() {
        return selection;
    }

    @Override
    public void setSelectedObjects(List<Object> selection) {
        this.selection = selection;
        AbstractSearchProvider provider = provider();
        selectionButton.setVisible(provider != null && provider.hasSelectableObjects());
        if (provider != null) {
            selectionButton.setText(provider.selectedObjectsToString(selection));
        }
    }
}

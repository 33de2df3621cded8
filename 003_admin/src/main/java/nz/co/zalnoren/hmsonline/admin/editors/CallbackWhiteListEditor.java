/*
 * Swing panel that keeps an editable list of callback URL strings in a DefaultListModel shown by a
 * JList, with Add, Edit and Remove buttons beside it. setValues loads a whole array, while add,
 * edit and remove change one entry through JOptionPane dialogs. Add and edit trim and lowercase
 * the input, reject duplicates and accept only http or https URLs. After each load, add or edit,
 * the list is re-sorted ignoring case unless orderSensitive is set, and the selection follows the
 * same value. Model changes run while holding the JList's monitor, and the field selectedIndex
 * mirrors the current selection.
 */
package nz.co.zalnoren.hmsonline.admin.editors;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This panel provides the ability to add, remove, and edit an array of
 * strings.
 */
public class CallbackWhiteListEditor extends javax.swing.JPanel {
    
    private static final long serialVersionUID = 3704436786050450452L;
    private JList<String> list;
    private JButton addButton;
    private JButton editButton;
    private JButton removeButton;
    private DefaultListModel<String> listModel;
    /**
     * Mirrors the JList selection and is -1 when the list is empty. setValues, add, remove,
     * alphabetize and the mouse-release handler keep it in step.
     */
    private int selectedIndex;
    
    /**
     * Only orderSensitive has a setter. With the other two flags false, duplicates are refused and
     * compared ignoring case.
     */
    private boolean duplicatesAllowed;
    private boolean caseSensitive;
    private boolean orderSensitive;
    
    /**
     * Constructs a new <code>CallbackWhiteListEditor</code>.
     */
    public CallbackWhiteListEditor() {
        // With null, setValues returns at once, so the list starts empty with only Add enabled.
        this(null);
    }
    
    /**
     * Constructs a new <code>CallbackWhiteListEditor</code>.
     */
    public CallbackWhiteListEditor(String[] values) {
        super(new BorderLayout(5,5));
        // Must run before setValues, because createCenterPanel creates the list and model that
        // setValues fills. The three flags still hold their default false values while setValues
        // runs, so loading is checked ignoring case and the result is sorted.
        buildUserInterface();
        setValues(values);
        duplicatesAllowed = false;
        caseSensitive = false;
        orderSensitive = false;
    }
    
    /**
     * Sets the strings held by the property.
     *
     * @param values The strings to set.
     */
    public void setValues(String[] values) {
        // A null array leaves the current entries untouched, unlike an empty array, which clears
        // them.
        if (values == null) {
            return;
        }

        if (!duplicatesAllowed) {
            // Runs before the model is cleared, so a thrown exception leaves the previous entries
            // in place.
            checkDuplication(values);
        }

        synchronized(list) {
            list.setValueIsAdjusting(true);
            listModel.clear();
        
            for (int i = 0; i < values.length; i++) {
                // Null and blank entries are dropped and the rest are trimmed but not lowercased,
                // unlike values entered through add or edit.
                if (values[i] != null && !values[i].trim().equals("")) {
                    listModel.addElement(values[i].trim());
                }
            }
        
            list.setValueIsAdjusting(false);
            int size = listModel.getSize();
            setEditingButtonsEnabled(true, size > 0, size > 0);

            if (size > 0) {
                list.setSelectedIndex(0);
                selectedIndex = 0;

                if (!orderSensitive) {
                    alphabetize();
                }
            } else {
                list.setSelectedIndex(-1);
                selectedIndex = -1;
            }
        }
    }

    private void checkDuplication(String[] values) {
        for (int i = 0; i < values.length - 1; i++) {
            if (values[i] != null) {
                for (int j = i + 1; j < values.length; j++) {
                    if ((caseSensitive && values[i].equals(values[j])) ||
                        (!caseSensitive && values[i].equalsIgnoreCase(values[j]))) {
                        throw new IllegalArgumentException("Duplicate values " +
                            "at indices " + i + " and " + j);
                    }
                }
            }
        }
    }

    /**
     * Returns the strings held by the property.
     *
     * @return The strings set.
     */
    public String[] getValues() {
        String[] values;
        synchronized(list) {
            // Returns a fresh array, so changes to it do not touch the model.
            values = new String[listModel.getSize()];
            listModel.copyInto(values);
        }
		
        return values;
    }

    public void setOrderSensitive(boolean orderSensitive) {
        // Only turning order sensitivity off re-sorts. Turning it on keeps the current sorted
        // order rather than restoring an earlier one.
        if (orderSensitive == this.orderSensitive) {
            return;
        }

        this.orderSensitive = orderSensitive;

        if (!orderSensitive) {
            alphabetize();
        }
    }

    /**
     * Initializes the user interface.
     */
    protected void buildUserInterface() {
        add(createCenterPanel(), BorderLayout.CENTER);
        add(createEastPanel(), BorderLayout.EAST);

        // With the createCenterPanel shown here, the model is new and empty at this point, so Edit
        // and Remove start disabled.
        int size = listModel.getSize();

        if (size > 0) {
            list.setSelectedIndex(0);
        }
        
        setEditingButtonsEnabled(true, size > 0, size > 0);
    }

    /**
     * Creates the panel to the center of the user interface.
     *
     * @return Component displayed in the center of the user interface.
     */
    protected JPanel createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout(5,5));
        listModel = new DefaultListModel<String>();
        list = new JList<String>(listModel);
        JScrollPane scrollPane = new JScrollPane(list);
        panel.add(scrollPane, BorderLayout.CENTER);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Double-clicks open the editor only on an enabled list and only at a point that
                // maps to a row.
                if (event.getClickCount() == 2 && list.isEnabled() && list.locationToIndex(event.getPoint()) != -1) {
                    edit();
                }
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                // Records the row under the release point so that selectedIndex tracks selection
                // made with the mouse.
                int index = list.locationToIndex(event.getPoint());
                
                if (index != -1 && index != selectedIndex) {
                    selectedIndex = index;
                }
            }
        });
        return panel;
    }

    /**
     * Creates the panel to the right of the user interface.
     *
     * @return Component displayed to the right of the user interface.
     */
    protected JPanel createEastPanel() {
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        JPanel panel = new JPanel(layout);

        JPanel topPanel = new JPanel(new GridLayout(3,1,5,5));
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // weighty 1.0 with anchor NORTH gives the button column all spare height but keeps the
        // buttons at its top.
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.weighty = 1.0;
        layout.setConstraints(topPanel, constraints);
        panel.add(topPanel);

        addButton = new JButton("Add");
        addButton.addActionListener(e -> add());
        topPanel.add(addButton);

        editButton = new JButton("Edit");
        editButton.addActionListener(e -> edit());
        topPanel.add(editButton);

        removeButton = new JButton("Remove");
        removeButton.addActionListener(e -> remove());
        topPanel.add(removeButton);

        
        return panel;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        list.setEnabled(enabled);
        // Disabling turns every button off. Enabling brings back Add, and also Edit and Remove
        // when entries exist.
        if (enabled) {
            int size = list.getModel().getSize();
            setEditingButtonsEnabled(true, size > 0, size > 0);
        } else {
            setEditingButtonsEnabled(false, false, false);
        }
    }

    protected void setEditingButtonsEnabled(boolean add, boolean edit, boolean remove) {
        addButton.setEnabled(add);
        editButton.setEnabled(edit);
        removeButton.setEnabled(remove);
    }

    /**
     * Displays a dialog that allows the user to enter the string and adds it
     * to the list if the user entered anything other than all blank spaces.
     */
    protected void add() {
        String title = "Add Item";
        String message = "Enter the Forms Director callback URL:";
        int messageType = JOptionPane.QUESTION_MESSAGE;
        String value = JOptionPane.showInputDialog(
            getTopLevelAncestor(),
            message,
            title,
            messageType);

        // showInputDialog returns null on cancel, and blank input is ignored as well.
        if (value == null || value.trim().equals("")) {
            return;
        }

        synchronized(list) {
            value = value.trim().toLowerCase();

            if (isDuplicate(value)) {
                message = "Duplicate Forms Director callback URL are not permitted.";
                messageType = JOptionPane.ERROR_MESSAGE;
                JOptionPane.showMessageDialog(
                    getTopLevelAncestor(),
                    message,
                    title,
                    messageType);
                return;
            }
            if (!addValidation(value)) {
                return;
            }

            listModel.addElement(value);
            int size = listModel.getSize();
            list.setSelectedIndex(size - 1);

            // Edit and Remove are switched on only by the first entry, since later adds find them
            // already enabled.
            if (size == 1) {
                setEditingButtonsEnabled(true, true, true);
            }

            selectedIndex = size - 1;

            // alphabetize moves the selection, along with the new value, to its sorted row.
            if (!orderSensitive) {
                alphabetize();
            }
        }
    }

    /**
     * Enables the user the alter the selected value.
     */
    protected void edit() {
        String title = "Edit Item";
        String message = "Change the Forms Director callback URL:";
        int messageType = JOptionPane.QUESTION_MESSAGE;
        synchronized(list) {
            String currentValue = list.getSelectedValue();
            // Nothing selected, nothing to edit.
            if (currentValue == null) {
                return;
            }
            // The current value is offered as the dialog's initial text.
            String value = (String)JOptionPane.showInputDialog(
                getTopLevelAncestor(),
                message,
                title,
                messageType,
                null,
                null,
                currentValue);
    
            if (value == null || value.trim().equals("")) {
                return;
            }
            
            value = value.trim().toLowerCase();
    
            if (value.equals(currentValue)) {
                return;
            }
    
            // The entry itself, in another case, is no duplicate.
            if (!value.equalsIgnoreCase(currentValue) && isDuplicate(value)) {
                message = "Duplicate Forms Director callback URL are not permitted.";
                messageType = JOptionPane.ERROR_MESSAGE;
                JOptionPane.showMessageDialog(
                    getTopLevelAncestor(),
                    message,
                    title,
                    messageType);
                return;
            }
            if (!editValidation(value)) {
                return;
            }
    
            int index = list.getSelectedIndex();
            // setElementAt replaces the entry in place, and the re-sort that follows moves the
            // selection along with the edited value.
            listModel.setElementAt(value, index);

            if (!orderSensitive) {
                alphabetize();
            }
        }
    }

    /**
     * Displays a modal dialog that allows the user to confirm the removal of the
     * selected value.
     */
    protected void remove() {
        // Nothing selected, nothing to remove.
        if (list.getSelectedIndex() == -1) {
            return;
        }
        String title = "Remove Item";
        String message = "Are you sure you want to remove \"" + list.getSelectedValue() + "\"?";
        int type = JOptionPane.YES_NO_OPTION;
        // The confirmation is shown before taking the lock, and the selected row is read again
        // once the dialog closes.
        int result = JOptionPane.showConfirmDialog(getTopLevelAncestor(), message, title, type);

        if (result != JOptionPane.YES_OPTION) {
            return;
        }
        
        synchronized(list) {
            int index = list.getSelectedIndex();
            listModel.removeElementAt(index);
            int size = listModel.getSize();
    
            if (size == 0) {
                setEditingButtonsEnabled(true, false, false);
            }
    
            if (size != 0) {
                // The selection moves to the previous row, or stays on row 0 when the first entry
                // was removed. Example: removing row 2 of 4 selects row 1.
                list.setSelectedIndex(index == 0 ? 0 : index - 1);
            }
    
            if (size == 0) {
                selectedIndex = -1;
            } else if (index == 0) {
                selectedIndex = 0;
            } else {
                selectedIndex = index - 1;
            }
        }
    }

    /**
     * Checks for duplicates.
     */
    protected boolean isDuplicate(String value) {
        if (duplicatesAllowed) {
            return false;
        } else {
            synchronized(list) {
                // getValues takes the same monitor again, which Java allows for the thread already
                // holding it.
                String[] values = getValues();

                for (int i = 0; i < values.length; i++) {
                    if (caseSensitive) {
                        if (value.equals(values[i])) {
                            return true;
                        }
                    } else {
                        if (value.equalsIgnoreCase(values[i])) {
                            return true;
                        }
                    }
                }

                return false;
            }
        }
    }
    
    protected void alphabetize() {
        synchronized(list) {
            String selectedValue = list.getSelectedValue();
            String[] values = new String[listModel.size()];
            listModel.copyInto(values);
            // The comparator ignores case, and Arrays.sort on objects is stable, so entries that
            // differ only by case keep their order.
            Arrays.sort(values, new Comparator<String>() { 
               @Override
               public int compare(String el1, String el2) {
                   return el1.compareToIgnoreCase(el2);
               }    
               @Override
               public boolean equals(Object comp) {
                   return comp == this;
               }
            });
            list.setValueIsAdjusting(true);
            listModel.clear();
    
            for (int i = 0; i < values.length; i++) {
                listModel.addElement(values[i]);
            }
    
            list.setValueIsAdjusting(false);
            // Selects the previously selected value in its new row, scrolls to it, then refreshes
            // selectedIndex.
            list.setSelectedValue(selectedValue, true);
            selectedIndex = list.getSelectedIndex();
        }
    }
    
    /**
     * Validates the add.
     * You can override and build your own logic to validate the new item.
     *
	 * @param value, the new value desired to be added
     * @return boolean, addable or not
     */
    protected boolean addValidation(String value) {
    	// A value that is not an http or https URL shows an error dialog and is rejected, leaving
    	// the list unchanged.
    	if(!isValidHttpUrl(value)) {
			String title = "Error";
			String message = "Invalid HTTP(S) URL format for '" + value + "'.  Please change the url.";
			int messageType = JOptionPane.ERROR_MESSAGE;
			JOptionPane.showMessageDialog(
				getTopLevelAncestor(),
				message,
				title,
				messageType);
			return false;
    	}
    	
    	return true;
    }

	private boolean isValidHttpUrl(String value) {
		try {
			URL url = new URL(value);
			String protocol = url.getProtocol();
			
			return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
		} catch (MalformedURLException e) {
			return false;
		}
	}

    /**
     * Validates the edit.
     * You can override and build your own logic to validate the new item.
     *
     * @param value, edited value
     * @return boolean, editable, or not
     */
    protected boolean editValidation(String value) {
    	// Edits go through the same http or https check as adds.
    	return addValidation(value);
    }
}

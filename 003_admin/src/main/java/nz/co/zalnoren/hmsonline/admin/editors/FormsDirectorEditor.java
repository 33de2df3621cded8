/*
 * Shows a dialog that turns Forms Director EMR callback URL white listing on or off and edits the
 * white list. The values come from a FormsDirectorSettings object created with the dialog. The
 * constructor builds the panel from top to bottom: the checkbox first, then the list editor, whose
 * creation also copies the stored settings into both controls, then the OK, Apply and Cancel
 * buttons. Apply compares the controls with the settings and asks for confirmation when they
 * differ. On confirmation it writes them back through store(), which persists them. Clicking the
 * checkbox enables or disables the list editor.
 */
package nz.co.zalnoren.hmsonline.admin.editors;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import nz.co.zalnoren.hmsonline.config.FormsDirectorSettings;
import nz.co.zalnoren.hmsonline.util.GUIUtils;
import nz.co.orion.hms2.tool.CustomBorderFactory;

@SuppressWarnings("serial")
public class FormsDirectorEditor extends JDialog {

    private static final long serialVersionUID = -5214558537354178822L;

	@Override
	public String getTitle(){
        return "Config Forms Director";
    }

    // Instance variables ********************************************

    private JPanel userInterface;

    /**
     * Loaded once when the dialog is created. load() reads from this object, and store() writes
     * the edited values into the same object before persisting, so after a save changed() compares
     * against the newly saved values.
     */
    private final transient FormsDirectorSettings settings = new FormsDirectorSettings();

    private JButton cancelButton;

    private JCheckBox whitelistCheckBox;

    private CallbackWhiteListEditor callbackWhiteListEditor;

    
    // Constructors **************************************************

    public FormsDirectorEditor(JFrame parent,
                    boolean bModal) {
        super(parent, bModal);

        // Must run before the content pane is filled and before pack(), because it creates
        // userInterface and cancelButton, which are used just below.
        buildUserInterface();

        setTitle(getTitle());
        setResizable(true);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(userInterface, BorderLayout.CENTER);

        // Enter triggers Cancel, so pressing it closes the dialog without saving.
        getRootPane().setDefaultButton(cancelButton);

        pack();
        GUIUtils.centerUserInterface(this);
    }

    // Public instance methods ***************************************

    /**
     *  Set up the user interface  
     */
    public JComponent getUserInterface() {
        /* Build the display, if it hasn't already
         * been built.
         */
        if (userInterface == null) {
            // The constructor has already built the panel, so this branch only runs if
            // userInterface is null at this point.
            buildUserInterface();
        }
        return userInterface;
    }

    /**
     * The order of the three add calls matters beyond layout. createListPanel calls load(), which
     * ticks whitelistCheckBox, so createNorthPanel must run first or load() would dereference a
     * null checkbox.
     */
    private void buildUserInterface() {    	

        // Create the the main user interface window
        userInterface = new JPanel(new BorderLayout());

        // Add a border and etched look to the display
        userInterface.setBorder(new CompoundBorder(new EmptyBorder(5, 5, 5, 5),
                                       new EtchedBorder())); 

        //CHECKBOX 
        userInterface.add(createNorthPanel(), BorderLayout.NORTH);
        
        // Add the main settings panel to the display // 
        userInterface.add(createListPanel(), BorderLayout.CENTER);

        // Create the buttons for the display
        userInterface.add(buildButtonsPanel(), BorderLayout.SOUTH);
    }

	private JComponent createNorthPanel() {
	
		JPanel checkboxPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

		whitelistCheckBox = new JCheckBox("Enable Forms Director EMR Callback URL white listing");
	    // Only user clicks fire this listener. setSelected in load() raises no ActionEvent, which
	    // is why load() sets the list editor's enabled state itself.
	    whitelistCheckBox.addActionListener(e -> onCheckboxChange());
	    checkboxPanel.add(whitelistCheckBox);
	    return checkboxPanel;
	}

	/**
	 * Keeps the list editor's enabled state matched to the checkbox. callbackWhiteListEditor is
	 * created after the checkbox, but the constructor finishes both before any click can arrive.
	 */
	private void onCheckboxChange() {
		boolean enabled = whitelistCheckBox.isSelected();
		callbackWhiteListEditor.setEnabled(enabled);
	}

	private JComponent createListPanel() {
		
		JPanel panel = new JPanel(new BorderLayout(5,5));
		panel.setBorder(CustomBorderFactory.createTitledBorder("Forms Director Callback URL whitelist"));

		callbackWhiteListEditor = new CallbackWhiteListEditor();

		callbackWhiteListEditor.setOrderSensitive(false);
		panel.add(callbackWhiteListEditor, BorderLayout.CENTER);
		// Fills the new editor and the already created checkbox from settings, so the panel shows
		// the stored values as soon as it is built.
		load();
		
		return panel;
	}

	/**
     *  Set up the buttons panel for the dialog
     */
    private JPanel buildButtonsPanel() {
        // Create the display panel
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

        // Add the ok button
        JButton okButton = new JButton("OK");      
        okButton.addActionListener(e -> okPressed());
        
        JButton applyButton = new JButton("Apply");
        applyButton.addActionListener(e -> applyPressed());
        
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> cancelPressed());
        
        buttonsPanel.add(okButton);
        buttonsPanel.add(applyButton);
        buttonsPanel.add(cancelButton);
        return buttonsPanel;
    }

    private void applyPressed() {
        try {
        	
            // When changed() finds no difference, nothing is confirmed or saved.
            if (changed()) {
            	String msg = "Making configuration changes to Forms Director may adversely affect the operatin of "
            	     + "\nyour ZalnoRen Forms. "
            	     + "\nPlease exercise caution and make changes only when you are sure what the effect will be. "
            	     + "\nAre you sure you want to save the changes?";

	             int option = JOptionPane.showConfirmDialog(this, msg,
	                                             "Warning",
	                                             JOptionPane.YES_NO_OPTION,
	                                             JOptionPane.WARNING_MESSAGE);
	
	             // Only YES saves. NO, or closing the prompt, leaves the settings untouched and
	             // keeps the edits on screen.
	             if (option == JOptionPane.YES_OPTION) {
	                 store();
	             }
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, 
                                          "IOException occurred when saving the changes to the file. "
                                           + ex.getMessage(), "Save Settings", 
                                           JOptionPane.ERROR_MESSAGE); 
        } catch (Exception ex) {
            // Reached for failures other than persist's IOException, for example runtime
            // exceptions thrown by the settings setters.
            JOptionPane.showMessageDialog(this, 
                                          "Exception occurred. " + ex.getMessage(),  "Save Settings", 
                                                JOptionPane.ERROR_MESSAGE);
        }
    } 
    
    private boolean changed(){

       // Reports a change when the checkbox differs from the stored flag, or when the checkbox is
       // ticked and the list differs. Arrays.equals compares length and elements in order, and it
       // treats two null arrays as equal. Example: stored enabled with {a}, checkbox still ticked
       // and editor holding {a, b} gives true. If the flag was stored disabled and the box is
       // still unticked, list edits alone give false and are not saved.
       String[] originalList = this.settings.getCallbackWhiteList();
       
       boolean originalEnabled = this.settings.isCallbackWhiteListingEnabled();
       
       return (originalEnabled != whitelistCheckBox.isSelected())
    		   || (
    				   (whitelistCheckBox.isSelected())
    				    && !Arrays.equals(originalList, callbackWhiteListEditor.getValues()));
    }
    
    /**
     *  Load the setting information    */
    private void load() {
    	
    	// The list's enabled state and the checkbox both come from the same stored flag, so the
    	// two controls start out consistent.
    	callbackWhiteListEditor.setValues(settings.getCallbackWhiteList());
    	
    	callbackWhiteListEditor.setEnabled(settings.isCallbackWhiteListingEnabled());
    	
    	whitelistCheckBox.setSelected(settings.isCallbackWhiteListingEnabled());
    }
    
    /* Save the settings information */
    private void store() throws IOException {
    	
    	// Writes both the flag and the current list, even when only one of them differs. persist()
    	// runs last, so if it throws IOException the in-memory settings object already holds the
    	// new values.
    	settings.setCallbackWhiteListingEnabled(this.whitelistCheckBox.isSelected());
    	
        settings.setCallbackWhiteList(callbackWhiteListEditor.getValues());
    	
        this.settings.persist();

    }
    
    /**
     *  The OK button was pressed
     */
    private void okPressed() {
    	// applyPressed returns nothing and shows its own error dialogs, so the dialog closes after
    	// it whether the user confirmed, declined or the save failed.
    	applyPressed();
        closeDialog();        
    }

    /**
     *  The cancel button was pressed
     */
    private void cancelPressed() {
        closeDialog();
    }

    /**
     *  All done, so clean up
     */
    private void closeDialog() {
         // Dispose of the display
         setVisible(false);
         // Releases the window's native resources; the dialog is not reused afterwards.
         dispose();
     }

    public static void main(String[] args) {
        // The parent is null and the dialog is non-modal, so setVisible returns at once and the
        // dialog runs on its own.
        FormsDirectorEditor editor = new FormsDirectorEditor(null, false);
        editor.setVisible(true);
    }
}

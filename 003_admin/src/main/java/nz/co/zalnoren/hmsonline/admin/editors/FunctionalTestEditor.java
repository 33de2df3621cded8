/*
 * Runs end-to-end functional tests against the server on the local host, using the EDI account
 * name and passphrase typed into the panel. Clicking Run starts a worker thread that checks the
 * credentials and then dispatches on the selected test case. The Special Authorities case checks
 * settings and posts open, enquiry and close SOAP messages over HTTP to the local RPC endpoint.
 * Every other case sends a form message, with optional attachments, to the local submission
 * gateway. Test cases other than the built-in one come from a profile that maps each name to a
 * comma-separated list of files in the test directory. Progress and responses are appended to one
 * shared text area, and a volatile cancel flag set by the Cancel button is checked between steps.
 */
package nz.co.zalnoren.hmsonline.admin.editors;

import com.orchestral.forms.api.Content;
import com.orchestral.forms.api.configuration.ConfigurationException;
import com.orchestral.forms.api.configuration.ParameterSet;
import com.orchestral.forms.engine.content.DefaultSOAPContent;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import net.zalnoren.common.lang.Base64;

import nz.co.zalnoren.hlinkForms.transports.SOAPClientTransport;
import nz.co.zalnoren.hmsonline.config.HealthPacAgentSettings;
import nz.co.zalnoren.hmsonline.config.HttpServerSettings;
import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.config.QuantumConfig;
import nz.co.zalnoren.hmsonline.config.RequiredSettings;
import nz.co.zalnoren.hmsonline.config.RequiredSettingsCheckResult;
import nz.co.zalnoren.hmsonline.startup.Environment;
import nz.co.zalnoren.hmsonline.web.wssecurity.util.DOMParserNS;
import nz.co.orion.hms2.FileUtils;
import nz.co.orion.hms2.PropertiesUtils;
import nz.co.orion.hms2.gui.GuiUtils;
import nz.co.orion.hms2.httpclient.HttpResponse;
import nz.co.orion.hms2.tool.Editor;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FunctionalTestEditor implements Editor {
	private static final Log LOG = LogFactory.getLog(FunctionalTestEditor.class);
	/**
	 * Name of the built-in test case. It always sits at index 0 of the combo box, and selecting it
	 * runs testSpecAuth instead of a form test.
	 */
	private static final String TEST_SPEC_AUTH = "Special Authorities";
	private JPanel userInterface;
	private JTextField userNameField;
	private JPasswordField passwordField;
	/**
	 * Written by the combo box listener and read by the worker thread in testConnection. It starts
	 * as the built-in case, so Run works before any selection is made.
	 */
	private String selectedTestType = TEST_SPEC_AUTH;
	private JButton runTestButton;
	private JButton cancelTestButton;
	private JTextArea testTextArea;
	/**
	 * Maps a test case name to a comma-separated file list under the test directory. The first
	 * file is the SOAP message and any further files become attachments.
	 */
	private Properties testCaseProperties = new Properties();
	/**
	 * Set true by the Cancel button's worker thread and reset by the Run worker. It is volatile so
	 * the running test sees the change, but it is only read between steps, so a network call
	 * already under way is not interrupted.
	 */
	private volatile boolean testCancelled;
	
	/**
	 * Loads the test cases here because createSouthPanel sizes the combo box from them. On an
	 * IOException the two fallback entries are used instead. A profile that loads but holds no
	 * entries leaves only the built-in case.
	 */
	public FunctionalTestEditor () {
		String testCaseFileName = Environment.resolvePath(Environment.TEST_DIR, "testCases.profile");
		File file = FileUtils.getFixedPath(testCaseFileName);
		
		try {
			PropertiesUtils.loadProfile(testCaseProperties, file);
		} catch (IOException ex) {
			LOG.error("Failed to load testCases.profile. Using hardcoded test cases.", ex);
			testCaseProperties.put("ACC Forms", "demoACCForm.xml,demoAttachment1.jpg");
			testCaseProperties.put("Hutt Valley Form", "demoHuttValleyForm.xml");
		}
	}

	@Override
    public String getTitle() {
	    return "Northwind Gateway Functional Test";
    }

	/**
	 * Builds the panel on the first call and returns the same instance afterwards. The text fields
	 * and buttons used by the test methods exist only after this has run.
	 */
	@Override
    public JComponent getUserInterface() {
		
	    if (userInterface == null)
	    	buildUserInterface();
	    
		return userInterface;
    }

    /**
     * Load, store and clear leave the given properties untouched and hasChanged reports false,
     * because the panel keeps no values of its own in them.
     */
    public void load(Properties properties, String selector) {	    
    }

    public void store(Properties properties, String selector) {
	    
    }

    public void clear() {
	   
    }

    public boolean hasChanged() {
	    return false;
    }

    public String getUsernameWrapper(boolean displayWarning) {
	    return null;
    }
	
	private void buildUserInterface() {
		userInterface = new JPanel(new BorderLayout(5, 5));
		userInterface.add(createNorthPanel(), BorderLayout.NORTH);
		userInterface.add(createConnectionTestPanel(), BorderLayout.CENTER);
		
	}
	
	private JPanel createNorthPanel() {
		JPanel northPanel = new JPanel(new BorderLayout(5, 5));
		TitledBorder titledBorder = BorderFactory.createTitledBorder(" Test User ");
	    // A throwaway label supplies the default label font, so the border title matches the field
	    // labels.
	    Font labelFont= new JLabel("dummy").getFont();
	    titledBorder.setTitleFont(labelFont);
	    Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
	    northPanel.setBorder(BorderFactory.createCompoundBorder(titledBorder, emptyBorder));
	    
	    JPanel labelPane = new JPanel();
	    // Labels and fields sit in matching single-column grids, so each label lines up with its
	    // field row.
	    labelPane.setLayout(new GridLayout(0, 1));
	    labelPane.add(new JLabel("EDI Account: "));
	    labelPane.add(new JLabel("Passphrase: "));

	    JPanel fieldPane = new JPanel();
	    fieldPane.setLayout(new GridLayout(0, 1));
	    userNameField = new JTextField(20);
	    passwordField = new JPasswordField(20);
	    fieldPane.add(userNameField);
	    fieldPane.add(passwordField);

	    JPanel accountPanel = new JPanel();
	    accountPanel.setBorder(new EmptyBorder(0, 30, 0, 0));
	    accountPanel.setLayout(new BorderLayout());
	    accountPanel.add(labelPane, BorderLayout.CENTER);
	    accountPanel.add(fieldPane, BorderLayout.EAST);
	    northPanel.add(accountPanel, BorderLayout.WEST);
	    
	    return northPanel;
	}
	
	private JPanel createConnectionTestPanel() {
		JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
		TitledBorder titledBorder = BorderFactory.createTitledBorder(" Functional Test ");
	    Font labelFont= new JLabel("dummy").getFont();
	    titledBorder.setTitleFont(labelFont);
	    Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
	    centerPanel.setBorder(BorderFactory.createCompoundBorder(titledBorder, emptyBorder));
	    
	    // Read-only log of the test run. Every step appends to it and then moves the caret to the
	    // end, so the scroll pane follows the latest output.
	    testTextArea = new JTextArea(10, 0);
	    testTextArea.setEditable(false);
	    centerPanel.add(new JScrollPane(testTextArea), BorderLayout.CENTER);
	    centerPanel.add(createSouthPanel(), BorderLayout.SOUTH);
	    
	    return centerPanel;
	}
	
	private JPanel createSouthPanel() {
		JPanel southPanel = new JPanel(new BorderLayout(5, 5));		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		southPanel.add(buttonPanel, BorderLayout.EAST);
		
		JLabel testTypesLabel = new JLabel("Test Case: ");
		buttonPanel.add(testTypesLabel);
		
		// Has one slot more than the profile size: index 0 holds the built-in case, and the
		// profile keys follow in the order the Properties enumeration yields them, which need not
		// match the file order. For example, the two fallback entries give an array of length 3.
		String[] testTypeStrings = new String[testCaseProperties.size() + 1];
		testTypeStrings[0] = TEST_SPEC_AUTH; 
		int i = 1;
		Enumeration<Object> e = testCaseProperties.keys();
		
		while (e.hasMoreElements()) {
			testTypeStrings[i++] = (String)e.nextElement();
		}
					
		final JComboBox testTypesCombo = new JComboBox(testTypeStrings);
		testTypesCombo.setSelectedIndex(0);
		// Kept in step with index 0 by hand, because setSelectedIndex runs before the listener is
		// attached and so does not update the field itself.
		selectedTestType = TEST_SPEC_AUTH;
		ActionListener testTypesListener = new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
				JComboBox cb = (JComboBox)e.getSource();
				selectedTestType = (String)cb.getSelectedItem();
            }
		};
		testTypesCombo.addActionListener(testTypesListener);		
		buttonPanel.add(testTypesCombo);		
		
		// One listener serves both buttons and tells them apart by the event source. Each click
		// starts a new thread, so the event thread stays free during the test's network calls and
		// Cancel can be pressed while a run is going.
		ActionListener buttonListener = new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent event) {
				final Object source = event.getSource();
				
				new Thread() {
					@Override
					public void run() {
						if (source == runTestButton) {
							if (!validateUser())
								return;
							
							// The flag is reset before the buttons are toggled, so a cancel left
							// over from an earlier run does not stop this one at once.
							testCancelled = false;
							runTestButton.setEnabled(false);
							cancelTestButton.setEnabled(true);
							GuiUtils.setCursor(GuiUtils.getCustomWaitCursor(), testTextArea);
							try {
								testConnection();
							} finally {
								// The finally block restores the cursor and buttons even when the
								// test throws, for example on a non-numeric port setting.
								GuiUtils.setCursor(GuiUtils.getCustomDefaultCursor(), userInterface.getTopLevelAncestor());
								cancelTestButton.setEnabled(false);
								runTestButton.setEnabled(true);
							}
						} else {
							// Any source other than Run is the Cancel button. It only sets the
							// flag, which the running test reads before its next step.
							testCancelled = true;
						}
					}
				}.start();
				
			}
		};
		
		runTestButton = new JButton("Run Test");
		runTestButton.addActionListener(buttonListener);
		buttonPanel.add(runTestButton);
		
		cancelTestButton = new JButton("Cancel Test");
		cancelTestButton.setEnabled(false);
		cancelTestButton.addActionListener(buttonListener);
		buttonPanel.add(cancelTestButton);
		
		return southPanel;
	}
	
	/**
	 * Checks only that both fields are non-empty, with the account name checked first. For the
	 * first empty field it shows an information dialog and returns false.
	 */
	private boolean validateUser() {
		if (userNameField.getText().length() == 0) {
			JOptionPane.showMessageDialog(userInterface.getTopLevelAncestor(),
					"You need to provide your EdI Account to perform the test.",
					"Info", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		
		if (passwordField.getPassword().length == 0) {
			JOptionPane.showMessageDialog(userInterface.getTopLevelAncestor(),
					"Passphrase is empty. Please enter your EDI Account's passphrase",
					"Info", JOptionPane.INFORMATION_MESSAGE);
			return false;			
		}
		
		return true;
	}
	
	/**
	 * Dispatches on the combo selection by exact string match. Every name other than the built-in
	 * one is treated as a key of testCaseProperties.
	 */
	private void testConnection() {
		if (selectedTestType.equals(TEST_SPEC_AUTH)) {
			testSpecAuth();
		} else {
			testForms(selectedTestType);
		}
	}
	
	/**
	 * Runs the four Special Authorities steps in order: settings check, open, enquiry and close. A
	 * step runs only while the test is not cancelled and all earlier steps succeeded, so the first
	 * failure skips the rest. Each step writes its heading before its output and again after it,
	 * with the outcome appended.
	 */
	private void testSpecAuth() {
		clearTextArea();
		boolean testOkay = true;		
		// One client instance is shared by the open, send and close steps, which all post to the
		// same URL.
		HttpClient httpclient = new HttpClient();	
		HealthPacAgentSettings settings = QuantumConfig.getInstance().
			getHealthPacAgentSettings();
		httpclient.setConnectionTimeout(settings.getConnectionTimeout());
		httpclient.setTimeout(settings.getSoTimeout());	
		OnlineProfile onlineProfile =  OnlineProfile.getInstance();
		String scheme = onlineProfile.getProfileSetting("server.scheme");
		// The port comes straight from the profile. A missing or non-numeric value throws
		// NumberFormatException out of the test, and zero or a negative number falls back to 8080.
		int port = Integer.parseInt(onlineProfile.getProfileSetting("server.port"));
		
		if (port <= 0)
			port = 8080;
		
		String url = scheme + "://localhost:" + port + "/OnlineMessageServiceRPC";

		if (scheme.equalsIgnoreCase("https")) {
			// For https, the process-wide trust store system properties are set before any request
			// is sent.
			initJSSE();
		}
		
		if (!testCancelled) {
			testTextArea.append("Checking required configuration settings ...\n");
			testOkay = checkSARequiredSettings(testTextArea);
			testTextArea.append("Checking required configuration settings ...");
			testTextArea.append(testOkay ? "succeeded\n" : "failed\n");	
			testTextArea.setCaretPosition(testTextArea.getDocument().getLength());
		}				
		
		if (!testCancelled && testOkay) {
			testTextArea.append("\n");
			testTextArea.append("Openning a connection to the remote server...\n");
			testOkay = openConnection(httpclient, url, testTextArea);
			testTextArea.append("\n");
			testTextArea.append("Openning a connection to the remote server...");
			testTextArea.append(testOkay ? "succeeded\n" : "failed\n");		
			testTextArea.setCaretPosition(testTextArea.getDocument().getLength());
		}
		
		if (!testCancelled && testOkay) {
			testTextArea.append("\n");		
			testTextArea.append("Sending a sample SA enquiry message...\n");
			testOkay = send(httpclient, url, testTextArea);		
			testTextArea.append("\n");
			testTextArea.append("Sending a sample SA enquiry message...");
			testTextArea.append(testOkay ? "succeeded\n" : "failed\n");	
			testTextArea.setCaretPosition(testTextArea.getDocument().getLength());
		}	
		
		if (!testCancelled && testOkay) {
			testTextArea.append("\n");	
			testTextArea.append("Closing the connection to the remote server...\n");
			testOkay = closeConnection(httpclient, url, testTextArea);
			testTextArea.append("\n");
			testTextArea.append("Closing the connection to the remote server...");
			testTextArea.append(testOkay ? "succeeded\n" : "failed\n");	
			testTextArea.setCaretPosition(testTextArea.getDocument().getLength());
		}
		
		// A cancellation is reported ahead of success or failure, even if a step had already
		// failed.
		if (testCancelled) {
			testTextArea.append("\nTest results: test cancelled");
		} else if (testOkay) {
			testTextArea.append("\nTest results: test succeeded");
		} else {
			testTextArea.append("\nTest results: test failed");
		}
		
		testTextArea.setCaretPosition(testTextArea.getDocument().getLength());
	}
	
	/**
	 * Clears the log and, only when there was text to clear, waits half a second so the blank area
	 * shows before new output arrives. wait must run while holding this object's monitor, which is
	 * why the synchronized block is there. An interruption or any other exception just ends the
	 * pause early.
	 */
	private void clearTextArea() {
		boolean wait = true;
		
		if (testTextArea.getText() == null || 
				testTextArea.getText().equals("")) {
			wait = false;
		}
		
		testTextArea.setText("");
		
		if (wait) {
			try {
            	synchronized(this) {
            		wait(500L);
            	}
            
				} catch (Exception ex) {
			
				}				
		}
	}
	
	/**
	 * Two-step form test: the forms settings check, then one message sent to the submission
	 * gateway. It uses the same cancel and failure gating as testSpecAuth.
	 */
	private void testForms(String testCase) {
		clearTextArea();
		boolean testOkay = true;		
		
		if (!testCancelled) {
			testTextArea.append("Checking required configuration settings ...\n");
			testOkay = checkFormsRequiredSettings(testTextArea);
			testTextArea.append("Checking required configuration settings ...");
			testTextArea.append(testOkay ? "succeeded\n" : "failed\n");	
			testTextArea.setCaretPosition(testTextArea.getDocument().getLength());
		}				
		
		if (!testCancelled && testOkay) {
			testTextArea.append("\n");
			testTextArea.append("Sending a sample " + testCase + " message...\n");
			testOkay = sendFormMessage(testCase);		
			testTextArea.append("\n");
			testTextArea.append("Sending a sample " + testCase + " message...");
			testTextArea.append(testOkay ? "succeeded\n" : "failed\n");	
			testTextArea.setCaretPosition(testTextArea.getDocument().getLength());
		}			
		
		if (testCancelled) {
			testTextArea.append("\nForms Test results: test cancelled");
		} else if (testOkay) {
			testTextArea.append("\nForms Test results: test succeeded");
		} else {
			testTextArea.append("\nForms Test results: test failed");
		}
		
		testTextArea.setCaretPosition(testTextArea.getDocument().getLength());
	}
	
	/**
	 * Builds the request from the test case's files, sends it through a SOAPClientTransport to the
	 * local /SubmissionGateway path and logs the raw response. Success means the response body
	 * holds no SOAP fault. Any exception, including a response that is not a DefaultSOAPContent,
	 * is logged, written to the text area as its cause chain and reported as a failure.
	 */
	private boolean sendFormMessage(String testCase) {
		try {
			SOAPMessage message = createSGRequest(testCase);
			HttpServerSettings serverSettings = new HttpServerSettings(1);
			String scheme = serverSettings.getScheme();
			int port = serverSettings.getPort();		
			
			// A port of zero or below falls back to 8080, as in testSpecAuth.
			if (port <= 0)
				port = 8080;		
	
			String baseURL = scheme + "://localhost:" + port;		
			String requestPath = "/SubmissionGateway";
			SOAPClientTransport transport = createTransport(baseURL, requestPath, serverSettings);
			Content soapContentResponse = transport.send(new DefaultSOAPContent(message), requestPath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			soapContentResponse.writeToStream(out);
			testTextArea.append("Response content:\n");
			testTextArea.append(out.toString());
			DefaultSOAPContent soapContent = (DefaultSOAPContent)soapContentResponse;
			SOAPMessage response = soapContent.getSOAPMessage();
			SOAPBody body = response.getSOAPBody();
			
			if (body.hasFault()) {
				return false;
			}		
		
			return true;
		} catch (Exception ex) {
			LOG.info("Testing a form message failed.", ex);
			testTextArea.append(getWrappedExceptions(ex));
			return false;
		}
	}
	
	/**
	 * Lists the message of each exception down the cause chain, numbered from 0, then the
	 * innermost one's message and its stack trace. For example, A caused by B caused by C yields
	 * [0] with A's message, [1] with B's message, [inner most] with C's message, then C's trace.
	 * An exception with no cause gives only the innermost line and its trace.
	 */
	private static String getWrappedExceptions(Throwable exception) {
		
		CharArrayWriter charArrayWriter = new CharArrayWriter();
		PrintWriter printWriter = new PrintWriter(charArrayWriter);
		int i = 0;

		while (exception.getCause() != null) {
			printWriter.println("[" + i + "] " + exception.getMessage());
			exception = exception.getCause();
			i++;
		}

		printWriter.println("[inner most] " + exception.getMessage());
		exception.printStackTrace(printWriter);
		charArrayWriter.close();
		printWriter.close();

		return new String(charArrayWriter.toCharArray());
	}
	
	/**
	 * Collects the transport parameters as a name-to-string map and wraps them in a ParameterSet.
	 * The timeouts and the limit of one connection per host are fixed. For an https base URL,
	 * matched case-insensitively, the server key store file and its password serve as both key
	 * store and trust store, and host name verification is turned off.
	 */
	private SOAPClientTransport createTransport(String baseURL, String requestPath, HttpServerSettings serverSettings)
	throws ConfigurationException {
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(SOAPClientTransport.BASE_URL.getName(), baseURL);
		params.put(SOAPClientTransport.REQUEST_PATH.getName(), requestPath);
		params.put(SOAPClientTransport.CONNECTION_TIMEOUT.getName(), "120000");
		params.put(SOAPClientTransport.SO_TIMEOUT.getName(), "180100");
		params.put(SOAPClientTransport.CONNECTION_POOL_TIMEOUT.getName(), "60000");
		params.put(SOAPClientTransport.MAX_CONNECTION_PER_HOST.getName(), "1");	
		
		if (baseURL.toLowerCase().startsWith("https:")) {
			String trustStoreFile = HttpServerSettings.getKeyStoreFilePath();
			String trustStorePass = serverSettings.getKeyStorePass();
	
			params.put(SOAPClientTransport.USE_HMS_USER_KEYSTORE.getName(), "false");
			params.put(SOAPClientTransport.KEY_STORE.getName(), trustStoreFile);
			params.put(SOAPClientTransport.KEY_STORE_PASS.getName(), trustStorePass);					
			params.put(SOAPClientTransport.TRUST_STORE.getName(), trustStoreFile);
			params.put(SOAPClientTransport.TRUST_STORE_PASS.getName(), trustStorePass);	
			params.put(SOAPClientTransport.VERIFY_HOSTNAME.getName(), "false");
		}
		
		ParameterSet paramsSet = new ParameterSet(params);
		return new SOAPClientTransport(paramsSet);		
	}
	
	/**
	 * The first file in the case's list becomes the SOAP part, and each later file is attached
	 * from its URL. For example, demoACCForm.xml,demoAttachment1.jpg yields a message built from
	 * demoACCForm.xml with one attachment. A value holding no file names makes countTokens zero
	 * and ends in the IOException below.
	 */
	private SOAPMessage createSGRequest(String testCase) throws IOException, SOAPException {
		String files = testCaseProperties.getProperty(testCase);
		StringTokenizer st = new StringTokenizer(files, ",");	
		int length = st.countTokens();
		
		if (length > 0) {				
			String testXMLFile = st.nextToken();
			String msgFileName = Environment.resolvePath(Environment.TEST_DIR, testXMLFile);			
			MessageFactory mf = MessageFactory.newInstance();
			SOAPMessage message = mf.createMessage();
			SOAPPart part = message.getSOAPPart();			
			// The SOAP part copies the stream, so the file is closed once it is set.
			try (FileInputStream infile = new FileInputStream(msgFileName)) {
				part.setContent(new StreamSource(infile));
			}
			// Credentials are written in after the content is set, because they replace text
			// inside the parsed envelope.
			updateLoginUserElement(message);
			
			if (length > 1) {
				while (st.hasMoreTokens()) {					
					String attachmentFile = Environment.resolvePath(Environment.TEST_DIR, st.nextToken());					
					URL url = FileUtils.getFixedPath(attachmentFile).toURL();					
					DataHandler dataHandler = new DataHandler(url);
                    AttachmentPart attachPart = message.createAttachmentPart(dataHandler);
                    // Every attachment gets this same content id, whatever its file name.
                    attachPart.setContentId("demoAttachment1.jpg");
                    message.addAttachmentPart(attachPart);
				}				
			}			
			
			return message;
		}
		
		throw new IOException("No test message file is configured for test case: '" + testCase + "'");
	}
	
	/**
	 * Replaces the text of the first EDIAccountName element and the first password element in the
	 * body with the typed account and passphrase. Each element must exist and already have a child
	 * node, because replaceChild swaps out that first child.
	 */
	private void updateLoginUserElement(SOAPMessage soapMessage) throws SOAPException {
		String currentUser = userNameField.getText();
		String password = passwordField.getText();
		SOAPBody body = soapMessage.getSOAPPart().getEnvelope().getBody();
		Document doc = body.getOwnerDocument();
		
		Element ediAccountElem = (Element) body.getElementsByTagName("EDIAccountName").item(0);
		ediAccountElem.replaceChild(doc.createTextNode(currentUser), 
				ediAccountElem.getFirstChild());
		
		Element passwordElem = (Element) body.getElementsByTagName("password").item(0);
		passwordElem.replaceChild(doc.createTextNode(password), 
				passwordElem.getFirstChild());
						
	}
	
	/**
	 * Runs the Special Authorities settings check. It writes the check's message to the area only
	 * on failure and returns the pass flag.
	 */
	private boolean checkSARequiredSettings(JTextArea textArea) {
		RequiredSettingsCheckResult checkResult = 
			RequiredSettings.checkAllSASettings();	
		
		if (!checkResult.settingOK) {
			textArea.append(checkResult.message);
			textArea.append("\n");
		}
		
		return checkResult.settingOK;
	}
	
	/**
	 * Forms counterpart of checkSARequiredSettings, with the same reporting and return value.
	 */
	private boolean checkFormsRequiredSettings(JTextArea textArea) {
		RequiredSettingsCheckResult checkResult = 
			RequiredSettings.checkAllFormsSettings();	
		
		if (!checkResult.settingOK) {
			textArea.append(checkResult.message);
			textArea.append("\n");
		}
		
		return checkResult.settingOK;
	}
	
	/**
	 * Sends the open-connection template with the typed credentials. It succeeds only if the text
	 * of the first messageBody element is exactly connection opened. A missing element or child
	 * throws inside the try, so it is reported like any other exception, by class name and
	 * message, and the step returns false.
	 */
	private boolean openConnection(HttpClient httpclient, String url, JTextArea resultArea) {
		String msgFileName = Environment.resolvePath(Environment.TEST_DIR, "openConnection.xml");	
		boolean connectionOpened = false;
		
		try {
					
			HttpResponse response = sendOpenConnectionMessage(httpclient,
					                                    url,
					                                    msgFileName);
			resultArea.append("Response code:" + response.getStatusCode() + "\n");
			resultArea.append("Response content:\n");
			resultArea.append(response.getContent());
			
			SOAPEnvelope envelope = convertToSoap(response.getContent()).
			getSOAPPart().getEnvelope();
				String messageBody = envelope.
				getElementsByTagName("messageBody").
				item(0).
				getFirstChild().
				getNodeValue();
				
				if (messageBody != null && messageBody.equals("connection opened"))
					connectionOpened = true;
			
			return connectionOpened;	
			
		} catch (Exception ex) {
			StringBuffer sb = new StringBuffer();
			sb.append(ex.getClass().getName() + " occurred:\n");
			sb.append(ex.getMessage());

			resultArea.append(sb.toString());	
			
			return false;
		}
	}
	
	/**
	 * Same as sendMessage, except that the account and passphrase are written into the template
	 * before it is serialised and posted.
	 */
	public HttpResponse sendOpenConnectionMessage(HttpClient httpclient,
            String url,
            String msgFileName)
			throws IOException,
			SOAPException,
			ParserConfigurationException,
			SAXException {
			
			String message = populateMessageFromFile(msgFileName);
			SOAPMessage soapMessage = convertToSoap(message);
			updateLoginUserElement(soapMessage);			
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			soapMessage.writeTo(bout);
			String messageString = bout.toString();
			return httpSend(messageString, httpclient, url);

	}
	
	/**
	 * Posts the sample enquiry unchanged and decodes the text of the first messageBody element
	 * from Base64. The step passes only if the decoded text contains the marker string below. A
	 * null body text leaves the result false, and a missing element throws and is reported as a
	 * failure.
	 */
	private boolean send(HttpClient httpclient, String url, JTextArea resultArea) {
		String msgFileName = Environment.resolvePath(Environment.TEST_DIR, "demoSASoap.xml");	
		boolean responseOK = false;
		
		try {
					
			HttpResponse response = sendMessage(httpclient,
					                                    url,
					                                    msgFileName);
			resultArea.append("Response code:" + response.getStatusCode() + "\n");
			resultArea.append("Response content:\n");
			resultArea.append(response.getContent());			
			
			SOAPEnvelope envelope = convertToSoap(response.getContent()).
										getSOAPPart().getEnvelope();	
			String messageBody = envelope.
					getElementsByTagName("messageBody").
					item(0).
					getFirstChild().
					getNodeValue();			
			
			if (messageBody != null) {
				String decoded = new String(Base64.decode(messageBody));
				
				if (decoded.indexOf("MSH|^~\\&|") != -1)
					responseOK = true;
			}			
			
			return responseOK;	
			
		} catch (Exception ex) {
			StringBuffer sb = new StringBuffer();
			sb.append(ex.getClass().getName() + " occurred:\n");
			sb.append(ex.getMessage());

			resultArea.append(sb.toString());	
			
			return false;
		}		
	}
	
	/**
	 * Posts the close-connection template. It passes only on an exact, case-sensitive match with
	 * Connection Closed in the first messageBody element.
	 */
	private boolean closeConnection(HttpClient httpclient, String url, JTextArea resultArea) {
		String msgFileName = Environment.resolvePath(Environment.TEST_DIR, "closeconnection.xml");	
		String expectedResponse = "Connection Closed";
		boolean responseOK = false;
		
		try {					
			HttpResponse response = sendMessage(httpclient,
					                                    url,
					                                    msgFileName);
			resultArea.append("Response code:" + response.getStatusCode() + "\n");
			resultArea.append("Response content:\n");
			resultArea.append(response.getContent());
			
			SOAPEnvelope envelope = convertToSoap(response.getContent()).
				getSOAPPart().getEnvelope();
			String messageBody = envelope.
				getElementsByTagName("messageBody").
				item(0).
				getFirstChild().
				getNodeValue();
			
			if (messageBody != null && messageBody.equals(expectedResponse))
				responseOK = true;
			
			return responseOK;	
			
		} catch (Exception ex) {
			StringBuffer sb = new StringBuffer();
			sb.append(ex.getClass().getName() + " occurred:\n");
			sb.append(ex.getMessage());

			resultArea.append(sb.toString());	
			
			return false;
		}		
	}
	
	/**
	 * Reads the template, parses it into a SOAP message and serialises it again before posting, so
	 * the file must be well-formed XML.
	 */
	private HttpResponse sendMessage(HttpClient httpclient,
			String url,
			String msgFileName)
			throws IOException,
			SOAPException,
			ParserConfigurationException,
			SAXException {
			
			String message = populateMessageFromFile(msgFileName);
			SOAPMessage soapMessage = convertToSoap(message);			
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			soapMessage.writeTo(bout);
			String messageString = bout.toString();
			return httpSend(messageString, httpclient, url);		
	}
	
	/**
	 * Returns the text from a single read call into an 8 KB buffer, decoded with the platform
	 * default charset, so no more than the first 8 KB of the file is used.
	 */
	private String populateMessageFromFile(String msgFileName) throws IOException {
		try (FileInputStream istream = new FileInputStream(msgFileName)) {
			byte[] b = new byte[8 * 1024];
			int length = istream.read(b);
			return new String(b, 0, length);
		}
	}
	
	/**
	 * Parses the string with the builder from DOMParserNS and makes the resulting DOM the content
	 * of a new SOAP part. getBytes uses the platform default charset.
	 */
	private SOAPMessage convertToSoap(String message)
	throws SOAPException,
	ParserConfigurationException,
	SAXException,
	IOException {
	
	MessageFactory mf = MessageFactory.newInstance();
	SOAPMessage msg = mf.createMessage();
	SOAPPart soapPart = msg.getSOAPPart();
	
	InputSource isrc = new InputSource(
	new ByteArrayInputStream(message.getBytes()));
	DocumentBuilder builder = DOMParserNS.createBuilder();
	Document doc = builder.parse(isrc);
	Source src = new DOMSource(doc);
	soapPart.setContent(src);
	
	return msg;
	}

	/**
	 * Posts the message with a text/xml UTF-8 content type, an empty SOAPAction header and a fixed
	 * hmsonlineMessageID header. It returns the status code, the lower-cased content type and the
	 * body as text.
	 */
	private HttpResponse httpSend(String messageString, HttpClient httpclient, String url)
	throws IOException, SOAPException {

		
			PostMethod post = new PostMethod(url);
			post.setRequestHeader( "Content-type", "text/xml; charset=UTF-8" );
			post.setRequestHeader( "SOAPAction", "" );
			post.setRequestHeader( "hmsonlineMessageID", "thisIsMyID" );
			post.setRequestBody( messageString );
			int messageLength = messageString.length();
			
			if (messageLength < Integer.MAX_VALUE) {
			post.setRequestContentLength( messageLength );
			} else {
			post.setRequestContentLength( -1L );
			}

			
			
			try {
				int result = httpclient.executeMethod(post);
				String response = post.getResponseBodyAsString();
				// The response must carry a content-type header, or this throws. Release happens
				// after the body has been read into a String, or on a failure, so the connection
				// can go back to the pool.
				String contentType = post.getResponseHeader("content-type").getValue().toLowerCase();
				return new HttpResponse(result, contentType, response);		
			} finally {
				post.releaseConnection();			
			}
		
	}
	
	/**
	 * Points the SSL trust store system properties at the server key store file, using the
	 * password from the profile. System properties are process-wide, so any later code in the JVM
	 * that reads them sees these values.
	 */
	private void initJSSE() {
	    String trustStoreFile = HttpServerSettings.getKeyStoreFilePath();
	    OnlineProfile onlineProfile = OnlineProfile.getInstance();
	    String trustStorePass = onlineProfile.getProfileSetting("server.secure.keyStorePass");
	  
	    System.setProperty("javax.net.ssl.trustStore", trustStoreFile);
	    System.setProperty("javax.net.ssl.trustStorePassword", trustStorePass);			 	
	}
}

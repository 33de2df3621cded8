package nz.co.zalnoren.hmsonline.util;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemUtils {

	// ---------------------------------------------------------------------------------------
	// Private members
	// ---------------------------------------------------------------------------------------
	private static final Log log = LogFactory.getLog(SystemUtils.class);

	// Default timeout for each command execution.
	private static long defaultTimeout = 60000;

	Object lock = new Object();

	// ---------------------------------------------------------------------------------------
	// Class interface
	// ---------------------------------------------------------------------------------------
	/**
	 * Executes an OS command and optionally reads the error message.
	 * 
	 * @param cmd
	 *            OS command that will be executed as a separate process.
	 * @param msg2
	 *            Error message if the command failed.
	 * @param retrieveErrorMsg
	 *            Flag if the error message is to be retrieved.
	 * @throws Exception
	 */
	public static void execute(String cmd, String msg2, boolean retrieveErrorMsg)
			throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Executing operating system command: " + cmd);
		}

		int result = -1;
		String msg = null;
		try {
			// Splits cmd on whitespace, so arguments that contain spaces are broken apart.
			Process process = Runtime.getRuntime().exec(cmd);
			// Standard output is drained on its own thread so that a full pipe cannot block the
			// child.
			new Thread(() -> {
				try (InputStream out = process.getInputStream()) {
					out.transferTo(OutputStream.nullOutputStream());
				} catch (IOException e) {
					log.debug("Reading the command's output failed.", e);
				}
			}).start();

			// Read the error message before the waitFor() to avoid blocking on
			// the output from the process.
			if (retrieveErrorMsg) {
				msg = readErrorMessage(process.getErrorStream());
				// Waits only once stderr is drained; waiting first can deadlock on a full pipe.
				result = process.waitFor();
			} else {
				// not waiting for the process, so assume success
				result = 0;
			}

		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug(msg2, e);
			}

			// add the exception message in this case
			throw new Exception(msg2 + "(" + e.getMessage() + ")");
		}

		if (result != 0) {
			// presumed failure

			if (msg == null || msg.length() == 0) {
				// A nonzero exit with no stderr text still fails, reporting the raw exit code.
				throw new Exception(msg2
						+ "(reason unknown with result code:" + result
						+ ")");
			}

			throw new Exception(msg2 + " (" + msg + ")");
		}
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * Executes an OS command until the timeout. A separate thread is used to
	 * run the command and this method waits for a certain amount of time until
	 * the command is finished. The outputs including exception is retreived
	 * later and constructed as an status message. If the command runs unexpected
	 * things such like hanging, this method will return quickly.
	 * 
	 * @param cmd
	 *            OS command that will be executed as a separate process.
	 * @param timeout
	 *            timeout in millis.
	 * @return the exit code and a message including Exception message and the outputs.
	 */
	public String[] executeUntilTimeout(String cmd, long timeout) {
		if (log.isDebugEnabled()) {
			log.debug("Executing operating system command: " + cmd);
		}

		// Zero means use the 60 second default; lock.wait(0) would otherwise wait forever.
		if (timeout == 0) {
			timeout = defaultTimeout;
		}

		int status = -1;
		CommandThread thread = new CommandThread(this, cmd);
		thread.start();

		synchronized (lock) {
			// Checked under the lock, and the thread notifies under the same lock after setting
			// completed, so a quick finish is not missed.
			if (!thread.isCompleted()) {
				try {
					lock.wait(timeout);
				} catch (Exception e) {
					// ANY wait failure is ignored.
				}
			}
		}

		Exception exception = thread.getException();
		String stdout = null;
		String stderr = null;

		// Whatever output arrived before the timeout is kept even if the command is still running.
		stdout = thread.stdout.toString();
		stderr = thread.stderr.toString();
		StringBuffer msgBuffer = new StringBuffer();
		if (!thread.isCompleted()) {
			try {
				thread.stopPump();
				// Thread.stop is deprecated and ends the thread abruptly; the child process itself
				// is not destroyed here.
				thread.stop();
			} catch (Exception te) {
				log.error(
						"Error while stopping a executing thread when timed out.",
						te);
			}
			msgBuffer.append("The command is started and running. ");
		}

		if (exception != null) {
			msgBuffer.append("(Got exception: ");
			msgBuffer.append(exception.getMessage());
			msgBuffer.append(") ");
		}

		if (stdout.length() > 0) {
			msgBuffer.append(" ");
			msgBuffer.append(stdout);
		}
		if (stderr.length() > 0) {
			msgBuffer.append(" ");
			msgBuffer.append(stderr);
		}
		// With no other text the buffer holds at most one space, so an exit code message is used
		// instead.
		if (msgBuffer.length() <= 1) {
			if (thread.exitCode == 0) {
				msgBuffer.append("Command run successfully.");
			} else {
				msgBuffer.append("Command run with exit code "
						+ thread.exitCode);
			}
		}
		// Stays -1 on timeout or when exec throws.
		status = thread.exitCode;
		log.debug(msgBuffer.toString());
		// Index 0 is the exit code as text and index 1 the trimmed message; callers test index 0
		// against "0".
		return new String[] { status + "", msgBuffer.toString().trim() };
	}

	/**
	 * Reads an error message from the given input stream.
	 * 
	 * @param in
	 *            Error message input stream.
	 * @return Error message read from the input stream.
	 * @throws IOException
	 */
	private static String readErrorMessage(InputStream in) throws IOException {
		InputStreamReader inputReader = null;
		CharArrayWriter chawriter = null;
		char[] buffer = new char[512];
		int n;

		try {
			inputReader = new InputStreamReader(in);
			chawriter = new CharArrayWriter();

			while ((n = inputReader.read(buffer, 0, buffer.length)) != -1) {
				chawriter.write(buffer, 0, n);
			}
		} finally {
			try {
				if (inputReader != null) {
					inputReader.close();
				}
				if (chawriter != null) {
					chawriter.close();
				}
			} catch (Exception lee) {
				if (log.isDebugEnabled()) {
					log
							.debug(
									"ServiceManager.getErrorMessage(): in.close() or out.close() failed.",
									lee);
				}
			}
		}

		// Reached only when no exception was thrown, so chawriter is set.
		String s = chawriter.toString();
		if (s.length() == 0) {
			return s;
		}

		int index = s.indexOf('.');
		if (index != -1) {
			// keep only the first sentence of the error message
			return s.substring(0, index + 1);
		}

		// Line breaks become spaces so a message with no period stays on one line.
		return s.replace('\r', ' ').replace('\n', ' ');
	}
	
	/**
	 * Read by GUIUtils to keep centring even when a window is larger than the screen.
	 */
	public static boolean flag=false;

}

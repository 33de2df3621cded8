/*
 * Signals that a session attribute could not be destroyed. Its static count is incremented by
 * NameValuePair construction while counting is on.
 */
package nz.co.zalnoren.hmsonline.session;

public class UnableToDestroyException extends Exception {
	private static final long serialVersionUID = 851834787478983514L;
	static public int count=0;
	
	public UnableToDestroyException(String msg) {
		super(msg);
	}

	public UnableToDestroyException(String msg, Exception e) {
		super(msg, e);
	}
}

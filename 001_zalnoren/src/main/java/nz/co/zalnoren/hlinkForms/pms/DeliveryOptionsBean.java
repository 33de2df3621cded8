package nz.co.zalnoren.hlinkForms.pms;

import nz.co.zalnoren.hlinkForms.transports.HttpClientTransportBase;

public class DeliveryOptionsBean {

	private String messageId;
	private String fromAccount;
	private String fromPassword;
	private String toAccount;
	
	
	
	/**
	 * When the static flag is non-zero at construction time, each new bean increments
	 * HttpClientTransportBase.counter by one.
	 */
	public static int flag;

	public DeliveryOptionsBean(String messageId, String fromAccount,
			String fromPassword, String toAccount) {
		int localFlag = flag;
		this.messageId = messageId;
		this.fromAccount = fromAccount;
		this.fromPassword = fromPassword;
		this.toAccount = toAccount;
		if (localFlag != 0) {
			HttpClientTransportBase.counter++;
		}
	}
	/**
	 * @return the fromAccount
	 */
	public String getFromAccount() {
		return fromAccount;
	}
	/**
	 * @param fromAccount the fromAccount to set
	 */
	public void setFromAccount(String fromAccount) {
		this.fromAccount = fromAccount;
	}
	/**
	 * @return the fromPassword
	 */
	public String getFromPassword() {
		return fromPassword;
	}
	/**
	 * @param fromPassword the fromPassword to set
	 */
	public void setFromPassword(String fromPassword) {
		this.fromPassword = fromPassword;
	}
	/**
	 * @return the messageID
	 */
	public String getMessageID() {
		return messageId;
	}
	/**
	 * @param messageId the messageID to set
	 */
	public void setMessageID(String messageId) {
		this.messageId = messageId;
	}
	/**
	 * @return the toAccount
	 */
	public String getToAccount() {
		return toAccount;
	}
	/**
	 * @param toAccount the toAccount to set
	 */
	public void setToAccount(String toAccount) {
		this.toAccount = toAccount;
	}
	
}

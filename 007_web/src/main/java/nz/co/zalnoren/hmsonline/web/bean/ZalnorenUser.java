/*
 * Holds the three values fromSOAP reads from a ZalnorenUser element: user name, EDI account name
 * and password, each null when its element is absent.
 */
package nz.co.zalnoren.hmsonline.web.bean;

/**
 * The ZalnorenUser element: who opens the connection.
 */
public class ZalnorenUser {

    private String userName;
    private String EDIAccountName;
    /**
     * Holds the value as read from the request, with surrounding whitespace trimmed by fromSOAP.
     */
    private String password;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEDIAccountName() {
        return EDIAccountName;
    }

    public void setEDIAccountName(String EDIAccountName) {
        this.EDIAccountName = EDIAccountName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}

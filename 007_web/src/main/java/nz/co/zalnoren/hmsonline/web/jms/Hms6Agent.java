package nz.co.zalnoren.hmsonline.web.jms;

import nz.co.zalnoren.hmsonline.web.ConfigurationException;
import nz.co.zalnoren.hmsonline.web.DeliveryAgent;
import nz.co.zalnoren.hmsonline.web.DeliveryException;
import nz.co.zalnoren.hmsonline.web.ZalnorenOnlineMessage;
import nz.co.orion.hms2.UserProfile;

/**
 * Sends messages for recipients other than HealthPac to HMS6 over JMS.
 */
public class Hms6Agent implements DeliveryAgent {

    public static final String SESSION_KEY = "Hms6Agent";

    public void openConnection(UserProfile userProfile, String sessionId) throws ConfigurationException, DeliveryException {
        throw new ConfigurationException("HMS6 delivery is not available.");
    }

    public String getSessionKey() {
        return SESSION_KEY;
    }

    public ZalnorenOnlineMessage send(ZalnorenOnlineMessage request, UserProfile userProfile) throws DeliveryException {
        throw new DeliveryException("HMS6 delivery is not available.");
    }

    public void destroy(UserProfile userProfile) {
    }
}

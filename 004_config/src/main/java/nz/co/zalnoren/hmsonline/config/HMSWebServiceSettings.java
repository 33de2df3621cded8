/*
 * Holds no settings: the constructor loads nothing and persist writes nothing.
 */
package nz.co.zalnoren.hmsonline.config;

import java.io.IOException;

public class HMSWebServiceSettings
{
    public HMSWebServiceSettings()
    {
    }

    /**
     * Nothing to persist
     * @throws IOException
     */
    public void persist() throws IOException
    {
    }


}

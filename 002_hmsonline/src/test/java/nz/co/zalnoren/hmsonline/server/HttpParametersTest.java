package nz.co.zalnoren.hmsonline.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.servlet.http.Cookie;

import nz.co.zalnoren.hmsonline.misc.NameValuePair;

import org.junit.Test;

public class HttpParametersTest {

    @Test
    public void cookiesAndHeadersKeepEveryEntryInOrder() {
        HttpParameters parameters = new HttpParameters();
        assertNull(parameters.getCookies());
        assertNull(parameters.getHeaders());
        parameters.addCookie(new Cookie("JSESSIONID", "A"));
        parameters.addHeader("Connection", "close");
        parameters.addHeader("Connection", "keep-alive");
        assertEquals("A", ((Cookie) parameters.getCookies().get(0)).getValue());
        assertEquals(2, parameters.getHeaders().size());
        assertEquals("keep-alive", ((NameValuePair) parameters.getHeaders().get(1)).getValue());
    }
}

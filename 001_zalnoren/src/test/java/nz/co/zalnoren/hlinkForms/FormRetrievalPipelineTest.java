/*
 * Runs form retrieval from end to end: an AddContextParametersPipe feeds a GetFormXMLPipe, which
 * ends in a pipe that returns the form unchanged. A PmsServer started on a free port plays the
 * PMS. The tests check that the PMS data fills the form, that non-ASCII instance data survives the
 * round trip, and that an unreachable PMS leaves a notification with empty fields. They also check
 * that both pipe constructors reject bad parameters.
 */
package nz.co.zalnoren.hlinkForms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.orchestral.forms.api.XMLContent;
import com.orchestral.forms.api.configuration.ConfigurationException;
import com.orchestral.forms.api.configuration.ParameterSet;
import com.orchestral.forms.api.retrieval.Form;
import com.orchestral.forms.api.retrieval.pipe.FormRequest;
import com.orchestral.forms.api.retrieval.pipe.Pipe;
import com.orchestral.forms.api.retrieval.pipe.PipelineContext;
import com.orchestral.forms.engine.content.DefaultXMLContentFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import nz.co.zalnoren.hlinkForms.pipes.AddContextParametersPipe;
import nz.co.zalnoren.hlinkForms.pipes.GetFormXMLPipe;

import org.junit.Test;

import standin.PmsServer;

public class FormRetrievalPipelineTest {

    /**
     * The example schema and form instance are found under the directory given by the quantum.root
     * system property.
     */
    private static final File EXAMPLE = new File(System.getProperty("quantum.root"), "stubs/example");

    /**
     * run puts the given gp markup into the example form, runs it through both pipes, and checks
     * the context properties that the first pipe copies from the FormRequest. It then returns the
     * resulting form serialised as UTF-8.
     */
    private String run(String callback, String gp) throws Exception {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("form-data-ns", "urn:zalnoren:example:referral");
        parameters.put("form-data-schema", new File(EXAMPLE, "referral.xsd").getPath());
        // Because the last pipe returns its input, the result is exactly what GetFormXMLPipe
        // produced.
        Pipe end = (context, form) -> form;
        Pipe pipeline = new AddContextParametersPipe(new ParameterSet(new HashMap<String, String>()), c -> true,
                new GetFormXMLPipe(new ParameterSet(parameters), c -> true, end));
        PipelineContext context = new PipelineContext(new FormRequest("demo01", "referral", "F-1"));
        // The PMS data in each test is keyed by this session key, as in "S1001.nhi".
        context.setContextProperty("sessionKey", "S1001");
        context.setContextProperty("callback", callback);
        Form form;
        String text = new String(Files.readAllBytes(new File(EXAMPLE, "referral-form.xml").toPath()), "UTF-8");
        // Replacing the empty gp element lets a test send a value that is already filled in.
        InputStream in = new ByteArrayInputStream(text.replace("<gp/>", gp).getBytes("UTF-8"));
        form = pipeline.execute(context, new Form(new DefaultXMLContentFactory().createXMLContent(in)));
        // user, formId and sessionId must equal the three FormRequest arguments "demo01",
        // "referral" and "F-1".
        assertEquals("demo01", context.getContextProperty("user"));
        assertEquals("referral", context.getContextProperty("formId"));
        assertEquals("F-1", context.getContextProperty("sessionId"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((XMLContent) form.getContent()).writeToStream(out);
        return out.toString("UTF-8");
    }

    @Test
    public void formIsFilledByThePms() throws Exception {
        Properties data = new Properties();
        data.setProperty("S1001.patientName", "Jane Smith");
        data.setProperty("S1001.nhi", "ABC1234");
        data.setProperty("S1001.gp", "Dr Tui");
        // Port 0 lets the OS pick a free port, which getAddress().getPort() reads back for the
        // callback URL.
        HttpServer pms = PmsServer.start(0, data);
        try {
            String form = run("http://localhost:" + pms.getAddress().getPort() + "/pms", "<gp/>");
            // The whole form is the assertion message, so a failure shows what came back; the
            // three fields must appear adjacent and in this order.
            assertTrue(form, form.contains("<patientName>Jane Smith</patientName><nhi>ABC1234</nhi><gp>Dr Tui</gp>"));
            // An empty messages element means no notification was added.
            assertTrue(form.contains("<messages/>"));
        } finally {
            pms.stop(0);
        }
    }

    @Test
    public void nonAsciiInstanceDataReachesThePmsIntact() throws Exception {
        Properties data = new Properties();
        data.setProperty("S1001.nhi", "ABC1234");
        HttpServer pms = PmsServer.start(0, data);
        try {
            // No S1001.gp is set, so the gp text in the result must be the non-ASCII value sent,
            // which shows it survived the encoding in both directions.
            String form = run("http://localhost:" + pms.getAddress().getPort() + "/pms", "<gp>Dr T\u016b\u012b</gp>");
            assertTrue(form, form.contains("<nhi>ABC1234</nhi><gp>Dr T\u016b\u012b</gp>"));
        } finally {
            pms.stop(0);
        }
    }

    @Test
    public void unreachablePmsLeavesANotification() throws Exception {
        // Nothing listens on port 1, so the call fails. The pipeline still returns a form, with
        // the notification message and patientName left empty.
        String form = run("http://localhost:1/pms", "<gp/>");
        assertTrue(form.contains("<message>Failed to pre-populate the form. Please fill in all required fields manually</message>"));
        assertTrue(form.contains("<patientName/>"));
    }

    @Test(expected = ConfigurationException.class)
    public void contextPipeTakesNoParameters() throws Exception {
        // Even one parameter, here a→b, must make the constructor throw.
        new AddContextParametersPipe(new ParameterSet(Collections.singletonMap("a", "b")), c -> true, (c, f) -> f);
    }

    @Test(expected = ConfigurationException.class)
    public void getFormPipeNeedsItsSchema() throws Exception {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("form-data-ns", "urn:x");
        // A schema path that does not exist must fail when the pipe is constructed, not when it
        // runs.
        parameters.put("form-data-schema", "missing.xsd");
        new GetFormXMLPipe(new ParameterSet(parameters), c -> true, (c, f) -> f);
    }
}

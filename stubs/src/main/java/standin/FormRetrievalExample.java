/*
 * Example that plays the forms engine's part of form retrieval, and no more: it loads a form,
 * builds the pipeline AddContextParametersPipe then GetFormXMLPipe (loaded by class name, as the
 * engine does from its configuration), runs it for one form request and prints the context and
 * the form.
 * Usage: FormRetrievalExample <example.properties>
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.orchestral.forms.api.configuration.ParameterSet;
import com.orchestral.forms.api.retrieval.Form;
import com.orchestral.forms.api.retrieval.pipe.FormRequest;
import com.orchestral.forms.api.retrieval.pipe.Pipe;
import com.orchestral.forms.api.retrieval.pipe.PipeCondition;
import com.orchestral.forms.api.retrieval.pipe.PipelineContext;
import com.orchestral.forms.engine.content.DefaultXMLContentFactory;

public class FormRetrievalExample {

    static Pipe pipe(String className, Map<String, String> parameters, Pipe next) throws Exception {
        PipeCondition always = context -> true;
        return (Pipe) Class.forName(className)
                .getConstructor(ParameterSet.class, PipeCondition.class, Pipe.class)
                .newInstance(new ParameterSet(parameters), always, next);
    }

    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            config.load(in);
        }
        Form form;
        try (InputStream in = new FileInputStream(new File(config.getProperty("form")))) {
            form = new Form(new DefaultXMLContentFactory().createXMLContent(in));
        }

        Map<String, String> formData = new HashMap<String, String>();
        formData.put("form-data-ns", config.getProperty("form-data-ns"));
        formData.put("form-data-schema", config.getProperty("form-data-schema"));
        Pipe end = (context, f) -> f;
        Pipe pipeline = pipe("nz.co.zalnoren.hlinkForms.pipes.AddContextParametersPipe", new HashMap<String, String>(),
                pipe("nz.co.zalnoren.hlinkForms.pipes.GetFormXMLPipe", formData, end));

        PipelineContext context = new PipelineContext(new FormRequest(config.getProperty("user"),
                config.getProperty("formId"), config.getProperty("sessionId")));
        context.setContextProperty("sessionKey", config.getProperty("sessionKey"));
        context.setContextProperty("callback", config.getProperty("callback"));

        form = pipeline.execute(context, form);

        for (String name : new String[] {"user", "formId", "sessionId"}) {
            System.out.println(name + "=" + context.getContextProperty(name));
        }
        form.getContent().writeToStream(System.out);
        System.out.println();
    }
}

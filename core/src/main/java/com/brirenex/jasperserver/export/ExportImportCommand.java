package com.brirenex.jasperserver.export;

import java.io.File;
import java.util.Arrays;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.brirenex.jasperserver.export.modules.Parameters;

/**
 * The export and import commands: loads the server's wiring with the export/import wiring and
 * runs the exporter or the importer.
 *
 * <pre>
 * export --output-dir DIR [--everything] [--organizations] [--users] [--roles] [--uris /a,/b]
 * import --input-dir DIR [--update] [--upgrade [--organization ID [--organization-label LABEL]]]
 * </pre>
 */
public class ExportImportCommand {

    public static final String[] WIRING = { "applicationContext-multiTenancy.xml", "applicationContext-export-import.xml" };

    public static void main(String[] args) {
        // the directory option is required, with its value
        int dir = Arrays.asList(args).indexOf(args.length > 0 && "export".equals(args[0]) ? "--output-dir" : "--input-dir");
        // Exits with status 2 when the first word is neither command or the folder value is
        // missing. For example, "import --input-dir --update" is refused.
        if (args.length == 0 || !("export".equals(args[0]) || "import".equals(args[0]))
                || dir < 0 || dir + 1 == args.length || args[dir + 1].startsWith("--")) {
            System.err.println("Usage: export --output-dir DIR [options] | import --input-dir DIR [options]");
            System.exit(2);
        }
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(WIRING);
        try {
            run(context, args);
        } finally {
            // The wiring is closed even when the run throws.
            context.close();
        }
    }

    /** Runs "export" or "import" with "--name [value]" options in a loaded wiring. */
    public static void run(ClassPathXmlApplicationContext context, String[] args) {
        Parameters params = new Parameters();
        // Starts at 1 to skip the command word. A following word without "--" is the option's
        // value; otherwise the option is a flag with a null value. For example, "--uris /a,/b
        // --update" gives uris "/a,/b" and update null. A repeated option keeps its last value.
        for (int i = 1; i < args.length; i++) {
            boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("--");
            params.addParameter(args[i].substring(2), hasValue ? args[++i] : null);
        }
        if ("export".equals(args[0])) {
            context.getBean("exporter", ExporterImpl.class).export(params, new File(params.getParameterValue("output-dir")));
        } else {
            context.getBean("importer", ImporterImpl.class).importFrom(params, new File(params.getParameterValue("input-dir")));
        }
    }
}

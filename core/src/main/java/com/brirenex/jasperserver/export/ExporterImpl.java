/*
 * Creates the output folder and hands every configured module, in list order, a context holding
 * the shared execution context, the options, the folder and a fresh module element. Each module
 * that toProcess accepts writes its files and fills that element. Only the elements of processed
 * modules are attached under the export root, and the index file is written after the last module.
 */
package com.brirenex.jasperserver.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.export.modules.BaseExporterModule;
import com.brirenex.jasperserver.export.modules.Parameters;

/**
 * Runs the export modules the options ask for, in order, into an output folder, and writes the
 * folder's index: one module element each, filled by the module.
 */
public class ExporterImpl {

    public static final String INDEX_FILE = "index.xml";

    private List<BaseExporterModule> modules;

    public void setModules(List<BaseExporterModule> modules) {
        this.modules = modules;
    }

    public void export(Parameters params, File outputDirectory) {
        // An existing folder is accepted; otherwise mkdirs creates it along with any missing
        // parents.
        if (!outputDirectory.isDirectory() && !outputDirectory.mkdirs()) {
            throw new JSException("Could not create folder " + outputDirectory);
        }
        Document index = DocumentHelper.createDocument();
        Element root = index.addElement("export");
        ExecutionContextImpl executionContext = new ExecutionContextImpl();
        for (BaseExporterModule module : modules) {
            // The element stays detached until the module runs, so a skipped module leaves no
            // trace in the index.
            Element moduleElement = DocumentHelper.createElement("module");
            moduleElement.addAttribute("id", module.getId());
            module.init(new ModuleContextImpl(executionContext, params, outputDirectory, moduleElement));
            if (module.toProcess()) {
                module.process();
                root.add(moduleElement);
            }
        }
        try {
            // A module that throws ends the export before this point, leaving no index.
            OutputStream out = new FileOutputStream(new File(outputDirectory, INDEX_FILE));
            try {
                new XMLWriter(out, OutputFormat.createPrettyPrint()).write(index);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new JSExceptionWrapper(e);
        }
    }
}

/*
 * Parses the index file of the input folder, then walks the configured modules in list order, not
 * index order. Each module whose id matches a module element gets a context with the shared
 * execution context, the options, the folder and that element. The messages it returns go to the
 * command output as info lines, and a JSException from it becomes a warning.
 */
package com.brirenex.jasperserver.export;

import java.io.File;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.export.modules.BaseImporterModule;
import com.brirenex.jasperserver.export.modules.Parameters;
import com.brirenex.jasperserver.export.modules.common.CommandOut;

/**
 * Reads an export folder's index and runs, in order, the import modules whose element it holds.
 * A module that fails (a refused organization write, say) is reported and the next one runs.
 */
public class ImporterImpl {

    private List<BaseImporterModule> modules;
    private final CommandOut commandOut = new CommandOut();

    public void setModules(List<BaseImporterModule> modules) {
        this.modules = modules;
    }

    public void importFrom(Parameters params, File inputDirectory) {
        Document index;
        try {
            // A missing or unparsable index is wrapped and stops the import before any module
            // runs.
            index = new SAXReader().read(new File(inputDirectory, ExporterImpl.INDEX_FILE));
        } catch (DocumentException e) {
            throw new JSExceptionWrapper(e);
        }
        ExecutionContextImpl executionContext = new ExecutionContextImpl();
        for (BaseImporterModule module : modules) {
            Element moduleElement = null;
            // Every module element is checked, so when ids are duplicated the last match is used.
            for (Object element : index.getRootElement().elements("module")) {
                if (module.getId().equals(((Element) element).attributeValue("id"))) {
                    moduleElement = (Element) element;
                }
            }
            if (moduleElement == null) {
                continue;
            }
            try {
                module.init(new ModuleContextImpl(executionContext, params, inputDirectory, moduleElement));
                List<String> messages = module.process();
                // A null message list is allowed and prints nothing.
                if (messages != null) {
                    for (String message : messages) {
                        commandOut.info(message);
                    }
                }
            } catch (JSException e) {
                commandOut.warn("Import of " + module.getId() + " stopped: " + e.getMessage());
            }
        }
    }
}

/*
 * An immutable holder of what the exporter or importer hands one module; the same class serves
 * both sides, and a new instance is built for each module.
 */
package com.brirenex.jasperserver.export;

import java.io.File;

import org.dom4j.Element;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.export.modules.ExporterModuleContext;
import com.brirenex.jasperserver.export.modules.ImporterModuleContext;
import com.brirenex.jasperserver.export.modules.Parameters;

/**
 * What the exporter or importer hands one module: options, folder and the module's index element.
 */
public class ModuleContextImpl implements ExporterModuleContext, ImporterModuleContext {

    private final ExecutionContext executionContext;
    private final Parameters parameters;
    /**
     * The output folder on export and the input folder on import; module paths are resolved
     * against it.
     */
    private final File baseDirectory;
    /**
     * The module's own index element: export modules add children to it, and import modules read
     * it.
     */
    private final Element moduleIndexElement;

    public ModuleContextImpl(ExecutionContext executionContext, Parameters parameters, File baseDirectory,
            Element moduleIndexElement) {
        // Values are stored as given; nothing is checked for null.
        this.executionContext = executionContext;
        this.parameters = parameters;
        this.baseDirectory = baseDirectory;
        this.moduleIndexElement = moduleIndexElement;
    }

    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public File getBaseDirectory() {
        return baseDirectory;
    }

    public Element getModuleIndexElement() {
        return moduleIndexElement;
    }
}

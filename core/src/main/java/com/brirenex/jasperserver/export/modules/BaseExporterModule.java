/*
 * Base of the export modules. init copies the options, the execution context and the module's
 * index element out of the context. toProcess decides from the options whether the module runs,
 * and a subclass's process writes files into the output folder through mkdir and serialize.
 */
package com.brirenex.jasperserver.export.modules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Element;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.export.modules.common.CommandOut;
import com.brirenex.jasperserver.export.modules.common.ObjectSerializer;

/**
 * Base of the export modules: options, output folder, index element and bean writing.
 */
public abstract class BaseExporterModule {

    public static final String EVERYTHING_ARG = "everything";

    private String id;
    protected ExporterModuleContext exportContext;
    protected ExecutionContext executionContext;
    protected Parameters params;
    protected Element indexElement;
    protected CommandOut commandOut = new CommandOut();

    /**
     * Must run before toProcess or process, which read the params and indexElement set here.
     */
    public void init(ExporterModuleContext moduleContext) {
        this.exportContext = moduleContext;
        this.executionContext = moduleContext.getExecutionContext();
        this.params = moduleContext.getParameters();
        this.indexElement = moduleContext.getModuleIndexElement();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** Whether the options ask for this module: "everything" or the module's id. */
    public boolean toProcess() {
        // Only the presence of a flag counts, not its value: "--everything" runs every module that
        // relies on this check.
        return params.hasParameter(EVERYTHING_ARG) || params.hasParameter(id);
    }

    public abstract void process();

    protected void mkdir(String path) {
        File dir = new File(exportContext.getBaseDirectory(), path);
        // An existing folder is fine, so repeated calls for the same path do nothing.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new JSException("Could not create folder " + dir);
        }
    }

    protected void serialize(Object object, String parentPath, String fileName, ObjectSerializer serializer) {
        // The parent folder must already exist, so callers run mkdir first; a failure to open or
        // write is wrapped as a runtime exception.
        File file = new File(new File(exportContext.getBaseDirectory(), parentPath), fileName);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                serializer.write(object, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new JSExceptionWrapper(e);
        }
    }
}

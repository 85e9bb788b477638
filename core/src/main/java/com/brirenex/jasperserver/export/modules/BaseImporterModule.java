/*
 * Base of the import modules. init copies the options, the execution context and the module's
 * index element from the context. isUpdate and isUpgrade read two option flags, and deserialize
 * reads one bean file from the input folder through a given serializer.
 */
package com.brirenex.jasperserver.export.modules;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.dom4j.Element;

import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.export.modules.common.CommandOut;
import com.brirenex.jasperserver.export.modules.common.ObjectSerializer;

/**
 * Base of the import modules: options ("update", "upgrade"), input folder, index element and
 * bean reading.
 */
public abstract class BaseImporterModule {

    public static final String UPDATE_ARG = "update";
    public static final String UPGRADE_ARG = "upgrade";

    private String id;
    protected ImporterModuleContext importContext;
    protected ExecutionContext executionContext;
    protected Parameters params;
    protected Element indexElement;
    protected CommandOut commandOut = new CommandOut();

    /**
     * Must run before process, which relies on the params and indexElement set here.
     */
    public void init(ImporterModuleContext moduleContext) {
        this.importContext = moduleContext;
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

    /** Imports what the module's index element lists; returns messages to show, or null. */
    public abstract List<String> process();

    protected boolean isUpdate() {
        // True when "--update" was given, with or without a value.
        return params.hasParameter(UPDATE_ARG);
    }

    protected boolean isUpgrade() {
        return params.hasParameter(UPGRADE_ARG);
    }

    protected Object deserialize(String parentPath, String fileName, ObjectSerializer serializer) {
        // Resolved as input folder, then parentPath, then fileName; a missing file surfaces as a
        // wrapped IOException.
        File file = new File(new File(importContext.getBaseDirectory(), parentPath), fileName);
        try {
            InputStream in = new FileInputStream(file);
            try {
                return serializer.read(in);
            } finally {
                // The stream is closed even when the serializer throws; the read object is
                // returned after closing.
                in.close();
            }
        } catch (IOException e) {
            throw new JSExceptionWrapper(e);
        }
    }
}

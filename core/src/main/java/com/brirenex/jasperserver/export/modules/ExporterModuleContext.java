package com.brirenex.jasperserver.export.modules;

import java.io.File;

import org.dom4j.Element;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;

/**
 * What an export module works with: options, the output folder and its index element.
 */
public interface ExporterModuleContext {

    ExecutionContext getExecutionContext();

    Parameters getParameters();

    File getBaseDirectory();

    /**
     * The module's own index element; what is added to it reaches index.xml only if the module
     * runs.
     */
    Element getModuleIndexElement();
}

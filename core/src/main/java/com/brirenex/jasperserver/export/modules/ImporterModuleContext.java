package com.brirenex.jasperserver.export.modules;

import java.io.File;

import org.dom4j.Element;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;

/**
 * What an import module works with: options, the input folder and its index element.
 */
public interface ImporterModuleContext {

    ExecutionContext getExecutionContext();

    Parameters getParameters();

    File getBaseDirectory();

    /**
     * The module's element from the export's index; ImporterImpl never hands a module a null one.
     */
    Element getModuleIndexElement();
}

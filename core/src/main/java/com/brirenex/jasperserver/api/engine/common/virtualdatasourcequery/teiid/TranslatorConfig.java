package com.brirenex.jasperserver.api.engine.common.virtualdatasourcequery.teiid;

import com.brirenex.jasperserver.api.common.virtualdatasourcequery.teiid.TranslatorConfiguration;

import org.teiid.translator.ExecutionFactory;

/**
 * Names a translator and the class of its factory; setupTranslator creates and starts the factory
 * once, later calls keep the same instance.
 */
public class TranslatorConfig implements TranslatorConfiguration {

    private String productName;
    private String translatorName;
    private String translatorFactoryClass;
    private ExecutionFactory translatorFactory;

    /**
     * Synchronized so that concurrent first calls cannot create two factories. The factory is
     * stored only after start() succeeds, so if start() fails the field stays null and the next
     * call tries again.
     */
    public synchronized void setupTranslator() throws Exception {
        if (translatorFactory == null) {
            // The class is loaded through the thread's context class loader, and newInstance needs
            // a public no-argument constructor.
            ExecutionFactory factory = (ExecutionFactory) Class.forName(translatorFactoryClass, true,
                    Thread.currentThread().getContextClassLoader()).newInstance();
            factory.start();
            translatorFactory = factory;
        }
    }

    /**
     * Null until setupTranslator has completed.
     */
    public ExecutionFactory getTranslatorFactory() {
        return translatorFactory;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getTranslatorName() {
        return translatorName;
    }

    public void setTranslatorName(String translatorName) {
        this.translatorName = translatorName;
    }

    public String getTranslatorFactoryClass() {
        return translatorFactoryClass;
    }

    public void setTranslatorFactoryClass(String translatorFactoryClass) {
        this.translatorFactoryClass = translatorFactoryClass;
    }
}

/*
 * Conversion handler whose to method passes each call unchanged to DefaultConversionHandler, so it
 * converts exactly as the default does.
 */
package com.brirenex.jasperserver.crypto.conf;

import org.apache.commons.configuration2.convert.DefaultConversionHandler;
import org.apache.commons.configuration2.interpol.ConfigurationInterpolator;

public class SkipPasswdConversionHandler
        extends DefaultConversionHandler {

    @Override
    public <T> T to(final Object src, final Class<T> targetCls, final ConfigurationInterpolator ci) {
        return super.to(src, targetCls, ci);
    }
}

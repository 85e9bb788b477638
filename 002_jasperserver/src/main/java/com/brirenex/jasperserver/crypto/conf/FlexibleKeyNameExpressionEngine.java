/*
 * Keeps the default key syntax and swaps only the node-name matcher, so it behaves the same as
 * CaseInsensitiveExpressionEngine.
 */
package com.brirenex.jasperserver.crypto.conf;

import org.apache.commons.configuration2.tree.DefaultExpressionEngine;
import org.apache.commons.configuration2.tree.DefaultExpressionEngineSymbols;
import org.apache.commons.configuration2.tree.NodeNameMatchers;

/**
 * Matches configuration key names ignoring case.
 */
public class FlexibleKeyNameExpressionEngine extends DefaultExpressionEngine {

    public FlexibleKeyNameExpressionEngine(){
        super(DefaultExpressionEngineSymbols.DEFAULT_SYMBOLS, NodeNameMatchers.EQUALS_IGNORE_CASE);
    }

}

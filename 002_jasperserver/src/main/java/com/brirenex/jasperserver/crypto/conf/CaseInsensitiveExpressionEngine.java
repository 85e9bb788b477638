/*
 * Keeps Commons Configuration's default key syntax but compares node names ignoring case, so
 * "Key.Name" and "key.name" select the same node.
 */
package com.brirenex.jasperserver.crypto.conf;

import org.apache.commons.configuration2.tree.DefaultExpressionEngine;
import org.apache.commons.configuration2.tree.DefaultExpressionEngineSymbols;
import org.apache.commons.configuration2.tree.NodeNameMatchers;

public class CaseInsensitiveExpressionEngine extends DefaultExpressionEngine {

    public CaseInsensitiveExpressionEngine(){
        super(DefaultExpressionEngineSymbols.DEFAULT_SYMBOLS, NodeNameMatchers.EQUALS_IGNORE_CASE);
    }
}

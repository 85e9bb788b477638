/*
 * Stand-in for the report designer host (the designer is not fetched): the host's small helpers
 * the plug-in calls.
 */
package com.brirenex.ireport.designer.utils;

import java.awt.Frame;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.design.JRDesignExpression;

public final class Misc {

    private Misc() {
    }

    /** The host's main window: its first shown frame, or null when none is shown. */
    public static Frame getMainFrame() {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing()) {
                return frame;
            }
        }
        return null;
    }

    /** Replaces every occurrence of oldText in text with newText. */
    public static String string_replace(String newText, String oldText, String text) {
        if (text == null || oldText == null || oldText.length() == 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int at;
        while ((at = text.indexOf(oldText, from)) >= 0) {
            sb.append(text, from, at).append(newText);
            from = at + oldText.length();
        }
        return sb.append(text.substring(from)).toString();
    }

    public static String getExpressionText(JRExpression expression) {
        if (expression == null || expression.getText() == null) {
            return "";
        }
        return expression.getText();
    }

    public static JRDesignExpression createExpression(String valueClassName, String text) {
        JRDesignExpression expression = new JRDesignExpression();
        expression.setValueClassName(valueClassName);
        expression.setText(text);
        return expression;
    }
}

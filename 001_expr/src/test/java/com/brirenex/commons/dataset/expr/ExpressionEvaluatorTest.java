/*
 * Checks ExpressionEvaluator with a GenericExpressionFactory: filters and joins print back as
 * written, substitution variables resolve dotted paths, and hand-built operators and lists behave
 * as expected. Before each test, setUp sets the names the filters use as variables with null
 * values.
 */
package com.brirenex.commons.dataset.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class ExpressionEvaluatorTest {

    private ExpressionEvaluator evaluator;

    @Before
    public void setUp() {
        evaluator = new ExpressionEvaluator();
        evaluator.setExpressionFactory(new GenericExpressionFactory());
        evaluator.setVariable("sales.city", null);
        evaluator.setVariable("sales.amount", null);
        evaluator.setVariable("sales.day", null);
        evaluator.setVariable("sales.time", null);
        evaluator.setVariable("region", null);
        evaluator.setVariable("o.id", null);
        evaluator.setVariable("c.id", null);
    }

    @Test
    public void filterPrintsBackAsWritten() throws Exception {
        // Covers a doubled quote inside a string, an in-list, the range (1:5), date and timestamp
        // literals, nested brackets and !=, and every one of them must print back unchanged.
        String filter = "sales.city in ('Zoë''s', 'Paris') and (sales.amount > 10 or not (sales.amount in (1:5)))"
                + " and sales.day >= d'2024-02-29' and sales.time < ts'2024-02-29 13:45:00' and region != 'N'";
        assertEquals(filter, evaluator.parseExpression(filter).toString());
    }

    @Test
    public void joinOfEachKindPrintsBack() throws Exception {
        // Each of these four kinds prints back with its own words. "inner join" instead parses to
        // INNER and prints as plain "join".
        for (String kind : new String[] {"left outer join", "right outer join", "full outer join", "join"}) {
            String join = kind + " customers c on (o.id == c.id)";
            assertEquals(join, evaluator.parseJoinString(join).toString());
        }
        JoinInfo inner = evaluator.parseJoinString("inner join customers c on (o.id == c.id)");
        assertEquals(JoinInfo.INNER, inner.getJoinType());
        assertEquals("join customers c on (o.id == c.id)", inner.toString());
    }

    @Test
    public void clonedJoinKeepsItsTargetDataSet() throws Exception {
        // The clone is taken from a parsed join, and it must still report "customers" as the data
        // set it joins to.
        JoinInfo copy = (JoinInfo) evaluator.parseJoinString("join customers c on (o.id == c.id)").clone();
        assertEquals("customers", copy.getToDataSetId());
    }

    @Test
    public void substitutionVariableResolvesDottedNamesOverBeansAndMaps() throws Exception {
        Map<String, Object> user = new HashMap<String, Object>();
        // user.tenant.id walks from a map into a nested map to reach "org_1". locale.country reads
        // the bean property of Locale.FRANCE, which is "FR". Translation writes both values
        // unquoted.
        user.put("tenant", Collections.singletonMap("id", "org_1"));
        evaluator.setVariable(new SubstitutionVariable("user", user));
        evaluator.setVariable(new SubstitutionVariable("locale", Locale.FRANCE));

        Expression expr = evaluator.parseExpression("region == user.tenant.id and region != locale.country");

        assertEquals("region == org_1 and region != FR", expr.toTranslatedString());
    }

    @Test
    public void nullBeanPropertyHasNoTypeAndTranslatesAsNull() throws Exception {
        // The file name has no folder, so File.getParent returns null. The variable then gets
        // neither a type nor a value expression, and translation prints null.
        evaluator.setVariable(new SubstitutionVariable("file", new File("report.csv")));
        Expression expr = evaluator.parseExpression("region == file.parent");
        Variable parent = (Variable) ((Operator) expr).getOperand(1);
        assertNull(parent.getObjectType());
        assertNull(parent.getValueExpression());
        assertEquals("region == null", expr.toTranslatedString());
    }

    @Test
    public void notOperatorKeepsItsName() throws Exception {
        Operator not = evaluator.getOperator(LogicalOperator.NOT);
        // The operand is a bracketed expression, and the NOT operator prints the word "not" both
        // as source and when translated.
        not.addOperand(evaluator.parseExpression("(region == 'b')"));
        assertEquals("not (region == 'b')", not.toString());
        assertEquals("not (region == 'b')", not.toTranslatedString());
    }

    @Test
    public void listOfMixedTypesHasNoMemberType() {
        ExpressionList list = evaluator.getList();
        // With one integer and two decimals the members do not share a type, so no member type is
        // reported.
        list.addMember(evaluator.getInteger(1));
        list.addMember(evaluator.getDecimal(1.5));
        list.addMember(evaluator.getDecimal(2.5));
        assertNull(list.getMemberType());
    }

    @Test
    public void translationKeepsNotAndBrackets() throws Exception {
        String filter = "region == 'a' and not (region == 'b' or region == 'c')";
        assertEquals(filter, evaluator.parseExpression(filter).toTranslatedString());
    }

    @Test
    public void nullFirstOperandIsKept() throws Exception {
        // A null literal on the left still yields a comparison: operand 0 stays null and the
        // variable is kept as operand 1.
        Expression expr = evaluator.parseExpression("null == region");
        assertTrue(expr instanceof ComparisonOperator);
        assertNull(((ComparisonOperator) expr).getOperand(0));
        assertEquals("region", ((ComparisonOperator) expr).getOperand(1).toString());
    }
}

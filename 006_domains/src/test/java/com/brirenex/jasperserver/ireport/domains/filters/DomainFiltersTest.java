/*
 * Tests filter parsing and query writing against a domain server started once for the whole class.
 * The first test parses four conditions, checks each filter, then writes the filters back with
 * DomainsManager.adjustQuery and expects identical query text and an unchanged prompt parameter.
 * The other tests build Filter objects directly and check the query chunk each one produces:
 * string quoting, comparison with another field, and which parameter names a prompted filter
 * claims.
 */
package com.brirenex.jasperserver.ireport.domains.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirenex.ireport.designer.JrxmlVisualView;
import com.brirenex.ireport.designer.utils.Misc;
import com.brirenex.jasperserver.ireport.domains.DomainFixture;
import com.brirenex.jasperserver.ireport.domains.DomainsManager;
import com.brirenex.jasperserver.ireport.domains.el.DomainQueryParser;
import com.brirenex.jasperserver.ireport.domains.ws.SimpleMetaItem;
import com.brirenex.jasperserver.ws.domain.DomainServicesServer;

import java.util.Arrays;
import java.util.List;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DomainFiltersTest {

    /**
     * Started in start before the first test and stopped in stop after the last one, so every test
     * shares one server.
     */
    private static DomainServicesServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = DomainFixture.startServer();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void parsesTheFiltersOfAnSlQueryAndWritesThemBackUnchanged() throws Exception {
        // Four conditions joined by and: a comparison, a list, a date range, and a comparison with
        // the parameter city_4. The text is XML-escaped because it goes into the query XML
        // verbatim.
        String filterString = "orders.amount &gt; 100"
                + " and country in (&apos;Italy&apos;,&apos;France&apos;)"
                + " and orders.orderDate in (d'2020-01-01':d'2020-12-31')"
                + " and orders.city == city_4";
        String query = DomainFixture.query(filterString);
        JrxmlVisualView view = DomainFixture.view(server, query);
        JasperDesign jd = view.getModel().getJasperDesign();
        // city_4 is the parameter the last condition names. Its default, Rome, is what the parsed
        // filter shows as its value, together with the prompt marker.
        JRDesignParameter prompt = new JRDesignParameter();
        prompt.setName("city_4");
        prompt.setDefaultValueExpression(Misc.createExpression("java.lang.String", "new String(\"Rome\")"));
        jd.addParameter(prompt);

        List<Filter> filters = new DomainQueryParser().parseQueryFilters(view);

        assertEquals(4, filters.size());
        assertEquals("Amount is greater than 100", filters.get(0).toString());
        assertEquals("Country is one of (Italy,France)", filters.get(1).toString());
        // The date range filter is checked by its operator key instead of its display text.
        assertEquals("SLQBRules.comparisonsLabels.isBetween", filters.get(2).getOperator());
        assertEquals("City equals Rome (for prompt)", filters.get(3).toString());

        // Writing back must reproduce the original query exactly and must neither add nor remove
        // parameters, so city_4 stays the only parameter and keeps its default expression.
        DomainsManager.adjustQuery(jd, DomainsManager.getDefault().getDomainServiceFromView(view), filters);

        assertEquals(query, jd.getQuery().getText());
        assertEquals(1, jd.getParametersList().size());
        JRParameter param = (JRParameter) jd.getParametersList().get(0);
        assertEquals("city_4", param.getName());
        assertEquals("new String(\"Rome\")", Misc.getExpressionText(param.getDefaultValueExpression()));
    }

    @Test
    public void aFilterOnARootLevelItemGetsItsField() {
        // country sits directly under the root level, so its field name has no level prefix and
        // the item is still found.
        JrxmlVisualView view = DomainFixture.view(server, DomainFixture.query("country == &apos;Italy&apos;"));

        Filter filter = new DomainQueryParser().parseQueryFilters(view).get(0);

        assertEquals("country", filter.getField());
        assertEquals("Country", filter.getItem().getLabel());
        assertEquals("country == &apos;Italy&apos;", filter.getQueryChunk());
    }

    @Test
    public void aQuoteInAStaticValueIsDoubled() {
        Filter filter = filter("java.lang.String");
        filter.setField("country");
        filter.setValue("O'Brien");
        // Each single quote in the value is doubled and the whole value wrapped in quotes, all
        // written as &apos; because the chunk goes into XML: O'Brien becomes
        // &apos;O&apos;&apos;Brien&apos;.
        assertEquals("country == &apos;O&apos;&apos;Brien&apos;", filter.getQueryChunk());

        filter.setOperator("SLQBRules.comparisonsLabels.isOneOf");
        filter.setValue(Arrays.asList("O'Brien", "Ann"));
        // For isOneOf the value is a list; each element is quoted the same way, and the elements
        // are joined by commas without spaces inside in (...).
        assertEquals("country in (&apos;O&apos;&apos;Brien&apos;,&apos;Ann&apos;)", filter.getQueryChunk());
    }

    @Test
    public void aStaticDateFilterComparesWithAnotherField() {
        Filter filter = filter("java.util.Date");
        filter.setField("orders.orderDate");
        filter.setOperator("SLQBRules.comparisonsLabels.isAfter");
        // A FilterItemValue makes the right-hand side a reference to another field, written
        // unquoted; isAfter is written as &gt;.
        filter.setValue(new FilterItemValue("orders.shipDate", new SimpleMetaItem("shipDate", "Ship date", "java.util.Date", null)));

        assertEquals("orders.orderDate &gt; orders.shipDate", filter.getQueryChunk());
    }

    @Test
    public void aFilterUsesOnlyItsOwnParameters() {
        Filter filter = filter("java.lang.Integer");
        filter.setFieldName("amount");
        filter.setIndex(1);
        filter.setForPrompt(true);

        // With field name amount and index 1, the filter claims amount_1 and names that continue
        // after an underscore, such as amount_1_2. It does not claim amount_10 or amount_12, which
        // only share the prefix.
        assertTrue(filter.isUsing("amount_1"));
        assertTrue(filter.isUsing("amount_1_2"));
        assertFalse(filter.isUsing("amount_10"));
        assertFalse(filter.isUsing("amount_12"));
    }

    private static Filter filter(String javaType) {
        Filter filter = new Filter();
        // These items carry no properties; only the Java type affects the chunks tested here.
        filter.setItem(new SimpleMetaItem("x", "X", javaType, null));
        return filter;
    }
}

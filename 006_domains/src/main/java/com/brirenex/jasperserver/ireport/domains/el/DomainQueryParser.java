/*
 * Turns the filter part of a Domain query stored in a report design into the Filter list shown by
 * the filters panel. parseQueryFilters checks that the design holds a non-empty "sl" query. It
 * swaps each report parameter name for a parameter_N token and each Domain field name for a
 * variable_N token, recording in two maps what every token stands for. It then parses the text of
 * the first queryFilterString element with ExpressionEvaluator, and parseExpressionFilters walks
 * the resulting tree, building one Filter per comparison, string function, list test or range and
 * resolving tokens back through the maps. The static setup is shared by all instances, while the
 * maps and counters belong to one parser.
 */
package com.brirenex.jasperserver.ireport.domains.el;

import bsh.Interpreter;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.GenericExpressionFactory;
import com.brirenex.commons.dataset.expr.ObjectTypeMapper;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.StringMatchOperator;
import com.brirenex.ireport.designer.JrxmlVisualView;
import com.brirenex.ireport.designer.utils.Misc;
import com.brirenex.jasperserver.ireport.domains.DomainService;
import com.brirenex.jasperserver.ireport.domains.DomainsManager;
import com.brirenex.jasperserver.ireport.domains.dnd.DomainObject;
import com.brirenex.jasperserver.ireport.domains.filters.DomainQueryFiltersPanel;
import com.brirenex.jasperserver.ireport.domains.filters.Filter;
import com.brirenex.jasperserver.ireport.domains.filters.FilterItemValue;
import com.brirenex.jasperserver.ireport.domains.ws.SimpleMetaItem;
import com.brirenex.jasperserver.ireport.domains.ws.SimpleMetaLevel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRXmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DomainQueryParser {
    /**
     * Maps Java class names onto the evaluator's type names, so several classes share one name:
     * Byte, Short, Long and BigInteger all become Integer, and Float, Double and BigDecimal become
     * Decimal.
     */
    public static Map typeMap = new HashMap();
    public static ObjectTypeMapper mapper = new ObjectTypeMapper();
    /**
     * All three string functions share one StringMatchOperator; giving the map to the factory lets
     * startsWith, endsWith and contains parse as function operators rather than unknown names.
     */
    public static Map<String, Operator> functionsMap = new HashMap();
    public static StringMatchOperator op = new StringMatchOperator();
    public static GenericExpressionFactory expFactory = new GenericExpressionFactory();

    static {
        typeMap.put("java.lang.String", "String");
        typeMap.put("java.lang.Character", "Character");
        typeMap.put("java.lang.Byte", "Integer");
        typeMap.put("java.lang.Short", "Integer");
        typeMap.put("java.lang.Integer", "Integer");
        typeMap.put("java.lang.Long", "Integer");
        typeMap.put("java.lang.Float", "Decimal");
        typeMap.put("java.lang.Double", "Decimal");
        typeMap.put("java.lang.Number", "Decimal");
        typeMap.put("java.util.Date", "Date");
        typeMap.put("java.sql.Date", "Date");
        typeMap.put("java.sql.Time", "Date");
        typeMap.put("java.sql.Timestamp", "Timestamp");
        typeMap.put("java.math.BigDecimal", "Decimal");
        typeMap.put("java.math.BigInteger", "Integer");
        typeMap.put("java.lang.Boolean", "Boolean");
        typeMap.put("org.acegisecurity.Authentication", "Authentication");
        typeMap.put("java.util.Map", "Map");
        typeMap.put("java.util.Collection", "Collection");
        mapper.setObjectTypeMap(typeMap);
        functionsMap.put("startsWith", op);
        functionsMap.put("endsWith", op);
        functionsMap.put("contains", op);
        expFactory.setFunctionMap(functionsMap);

    }

    /**
     * Rebuilt at the start of each parseQueryFilters call; visitNode registers tokens on it, so it
     * must exist before replaceVariables runs.
     */
    ExpressionEvaluator evaluator = null;
    /**
     * Neither counter is reset between parses, so the numbers keep growing on a reused instance;
     * only the maps are cleared at each parse.
     */
    int varIndex = 0;
    int parIndex = 0;

    /**
     * Token such as variable_3 to the tree node of the Domain item whose name it replaced.
     */
    private HashMap<String, DefaultMutableTreeNode> variables = new HashMap<String, DefaultMutableTreeNode>();
    /**
     * Token such as parameter_0 to the report parameter whose name it replaced.
     */
    private HashMap<String, JRParameter> parameters = new HashMap<String, JRParameter>();

    /**
     * Parse a Domain Query in a Filter object collection
     */
    public List<Filter> parseQueryFilters(JrxmlVisualView view) {

        List<Filter> filters = new ArrayList<Filter>();
        // A missing view, model or design gives null rather than an empty list, which callers take
        // to mean there is nothing to read.
        if (view == null || view.getModel() == null || view.getModel().getJasperDesign() == null) return null;
        JasperDesign jd = view.getModel().getJasperDesign();
        // The language test ignores case, so "SL" and "sl" both pass; a null or empty query text
        // also returns null.
        if (jd.getQuery() == null || jd.getQuery().getLanguage() == null ||
                !jd.getQuery().getLanguage().toLowerCase().equals("sl") ||
                jd.getQuery().getText() == null || jd.getQuery().getText().length() == 0) {
            return null;
        }

        String query = jd.getQuery().getText();
        evaluator = new ExpressionEvaluator();
        evaluator.setObjectTypeMapper(mapper);
        evaluator.setExpressionFactory(expFactory);
        evaluator.setDateFormat("MMM dd yyyy");
        evaluator.setScopeInitterList(new ArrayList());
        try {
            // Clearing first keeps tokens from an earlier parse from resolving to stale parameters
            // or nodes.
            variables.clear();
            parameters.clear();
            //replace parameters in SLQB Query
            query = replaceParameters(jd, query);
            //replace variables in SLQB Query
            query = replaceVariables(query, DomainsManager.getDefault().getDomainServiceFromView(view));
        } catch (Exception ex) {
            // If the Domain's fields cannot be loaded, no filter can be read, so the method gives
            // up with null.
            ex.printStackTrace();
            // Without the Domain's fields no filter can be read: callers take null as a failed parse.
            return null;
        }
        // Stays empty when the query has no queryFilterString element or the XML fails to parse,
        // and is still handed to the expression parser.
        String filterExp = "";
        try {
            Document doc = JRXmlUtils.parse(new ByteArrayInputStream(query.getBytes(StandardCharsets.UTF_8)));
            // Only the first queryFilterString element is read; any later ones are ignored.
            NodeList list = doc.getElementsByTagName("queryFilterString");
            if (list.getLength() > 0) {
                filterExp = list.item(0).getTextContent();
            }
        } catch (JRException ex) {
            ex.printStackTrace();
        }
        
        try {
            // If parsing throws, filters keeps the empty list created at the top, so the caller
            // gets an empty list rather than null.
            Expression exp = evaluator.parseExpression(filterExp);
            filters = parseExpressionFilters(exp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // update filter indexes:
        if (filters != null) {
            // Indexes are 1-based and follow tree order, so three filters are numbered 1, 2 and 3.
            for (int i = 0; i < filters.size(); ++i) {
                Filter f = filters.get(i);
                f.setIndex(i + 1);
            }
        }

        return filters;
    }

    private DefaultMutableTreeNode getVariable(String var_name) {
        return variables.get(var_name);
    }

    private JRParameter getParameter(String var_param) {
        return parameters.get(var_param);
    }

    private String replaceVariables(String query, DomainService domainServiceFromView) throws Exception {
        // Create a root node
        SimpleMetaLevel rootLevel = domainServiceFromView.getData().getRootLevel();
        // Items and sublevels are hung under this root node as they are visited, so each later
        // node sits in a tree below its parent level.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(rootLevel);

        query = visitNode(query, root, rootLevel);

        return query;
    }

    /**
     * Each parameter gets two passes. The first rewrites " in NAME" as " in ('parameter_N')",
     * making the parameter a one-member list that the IN branch checks at its first member. The
     * second turns every other whole-name use into the quoted literal 'parameter_N'. The
     * lookarounds stop a name from matching inside a longer name or after a dot: for parameter P,
     * "P_max" and "a.P" stay as they are. With parameters P and Q and parIndex at 0, they become
     * parameter_0 and parameter_1.
     */
    private String replaceParameters(JasperDesign jd, String query) {
        List params = jd.getParametersList();
        for (int i = 0; i < params.size(); ++i) {
            JRParameter param = (JRParameter) params.get(i);
            parameters.put("parameter_" + parIndex, param);
            //replace param name by parameter_id
            query = query.replaceAll(" in " + Pattern.quote(param.getName()) + "(?![\\w.])", " in ('parameter_" + parIndex + "')");
            //replace param name by 'parameter_id' (whole names only, not inside other names)
            query = query.replaceAll("(?<![\\w.])" + Pattern.quote(param.getName()) + "(?![\\w.])", "'parameter_" + parIndex + "'");
            parIndex++;

        }
        return query;
    }

    /**
     * Works from the operand's value as a string. Tokens are mapped back to their parameter or
     * node, and an unknown token yields null. For a boolean filter, "true" in any case or "1"
     * gives TRUE and anything else FALSE. Otherwise the raw value is returned.
     */
    private Object createFilterValue(Filter filter, Expression operand) {
        String s = operand.getValue() + "";
        if (s.startsWith("parameter_"))
            return this.getParameter(s);
        if (s.startsWith("variable_"))
            return this.getVariable(s);
        if (filter.isBoolean())
            return new Boolean(s.equalsIgnoreCase("true") || s.equals("1"));
        return operand.getValue();

    }

    /**
     * Depth-first walk: the items of a level are tokenised first, then each sublevel is visited
     * recursively, and the rewritten query is threaded through every call. Each item node is
     * attached to its parent before its field name is computed.
     */
    private String visitNode(String query, DefaultMutableTreeNode levelNode, SimpleMetaLevel simpleMetaLevel) {
        SimpleMetaItem[] items = simpleMetaLevel.getItems();
        for (int i = 0; i < items.length; i++) {
            DefaultMutableTreeNode child = new DefaultMutableTreeNode(items[i]);
            levelNode.add(child);
            String varName = DomainObject.fieldName(child);

            //replace variable in SL Query
            variables.put("variable_" + varIndex, child);
            // Whole-name match only. If the field name is amount and varIndex is 3, "amount > 5"
            // becomes "variable_3 > 5", while "amount_total" and "t.amount" are left alone.
            query = query.replaceAll("(?<![\\w.])" + Pattern.quote(varName) + "(?![\\w.])", "variable_" + varIndex);
            //add variable_id in SL Query Attributes
            evaluator.setVariable("variable_" + varIndex, evaluator.getString("variable_" + varIndex));
            varIndex++;
        }
        SimpleMetaLevel[] levels = simpleMetaLevel.getSubLevels();
        for (int i = 0; i < levels.length; i++) {
            DefaultMutableTreeNode child = new DefaultMutableTreeNode(levels[i]);
            levelNode.add(child);
            query = visitNode(query, child, levels[i]);
        }
        return query;

    }

    /**
     * This method tries to create a Filter list based on the given expression input.
     */
    private List<Filter> parseExpressionFilters(Expression exp) {

        // Returns an empty list for a null expression and for expression types that none of the
        // branches handle.
        List<Filter> filters = new ArrayList<Filter>();

        if (exp != null) {
            // The operands of a logical operator are flattened into one list; which logical
            // operator joined them is not kept in the Filters.
            if (exp.getExpressionType().equals(Expression.ExpressionType.LOGICAL)) {
                Operator op = (Operator) exp;

                // collect the filters of every operand
                List<Expression> expressions = op.getOperands();

                for (Expression subExp : expressions) {
                    filters.addAll(parseExpressionFilters(subExp));
                }

            } else if (exp != null && (exp.getExpressionType().equals(Expression.ExpressionType.COMPARISON) || exp.getExpressionType().equals(Expression.ExpressionType.FUNCTION)) && ((Operator) exp).getOperands().size() == 2) {
                // we have 2 operands here!
                Filter filter = new Filter();
                // Expects operand 0 to be a variable token naming the field and operand 1 to be
                // the value.
                Operator op = (Operator) exp;

                Expression operand0 = op.getOperand(0);
                Expression operand1 = op.getOperand(1);

                // If operand 0 is not a known variable token, the filter keeps no field, name or
                // item.
                DefaultMutableTreeNode node = getVariable(operand0.getValue() + "");
                if (node != null && node.getUserObject() instanceof SimpleMetaItem) {
                    SimpleMetaItem smi = (SimpleMetaItem) node.getUserObject();
                    filter.setFieldName(smi.getId());
                    filter.setField(DomainQueryFiltersPanel.completeFieldName(node));
                    filter.setItem(smi);
                }

                // The operator is chosen after setItem, so the type checks inside
                // getOperatorByName run on a filter that already has its item.
                filter.setOperator(getOperatorByName(filter, op.getName(), op.isNot()));
                Object obj = createFilterValue(filter, operand1);
                // A parameter as value marks the filter as a prompt, and its value becomes the
                // parameter's default expression run by BeanShell; if evaluation throws, the value
                // is left unset.
                if (obj instanceof JRParameter) {
                    filter.setForPrompt(true);
                    String evalString = Misc.getExpressionText(((JRParameter) obj).getDefaultValueExpression());
                    Interpreter interpreter = new Interpreter();
                    try {
                        filter.setValue(interpreter.eval(evalString));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (obj instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode node2 = (DefaultMutableTreeNode) obj;
                    SimpleMetaItem smi = (SimpleMetaItem) node2.getUserObject();
                    filter.setValue(new FilterItemValue(DomainQueryFiltersPanel.completeFieldName(node2), smi));
                } else {
                    filter.setValue(obj);
                }

                filters.add(filter);

            } else if (exp.getExpressionType().equals(Expression.ExpressionType.FUNCTION)) {
                // A function with other than two operands builds no filter.
                Operator op = (Operator) exp;

            } else if (exp.getExpressionType().equals(Expression.ExpressionType.IN)) {
                Filter filter = new Filter();
                Operator op = (Operator) exp;

                // Like the two-operand case, operand 0 is resolved as a variable token; the right
                // side must be a list or a range.
                DefaultMutableTreeNode node = getVariable(op.getOperand(0).getValue() + "");
                if (node != null && node.getUserObject() instanceof SimpleMetaItem) {
                    SimpleMetaItem smi = (SimpleMetaItem) node.getUserObject();
                    filter.setFieldName(smi.getId());
                    filter.setField(DomainQueryFiltersPanel.completeFieldName(node));
                    filter.setItem(smi);

                }


                if (op.getOperand(1).getExpressionType().equals(Expression.ExpressionType.LIST)) {


                    filter.setOperator( (op.isNot()) ? "SLQBRules.comparisonsLabels.isNotOneOf" : "SLQBRules.comparisonsLabels.isOneOf" );

                    List<Expression> valueExpressions = ((ExpressionList) op.getOperand(1)).getMembers();
                    Collection filterValue = new ArrayList();

                    // An empty list leaves the filter with an empty collection as its value.
                    if (valueExpressions.size() > 0) {

                        Expression exp1 = valueExpressions.get(0);

                        // Only the first member is checked for a parameter token, which matches
                        // the one-member list that replaceParameters builds. The default value is
                        // kept only if it evaluates to a Collection; otherwise the value stays an
                        // empty list, and a prompt filter whose token is unknown gets an empty
                        // list too.
                        String val = "" + exp1.getValue();
                        if (val.startsWith("parameter_")) {
                            filter.setForPrompt(true);

                            JRParameter param = getParameter(val);
                            if (param != null) {
                                String evalString = Misc.getExpressionText(param.getDefaultValueExpression());
                                Interpreter interpreter = new Interpreter();
                                try {
                                    Object res = interpreter.eval(evalString);
                                    if (res instanceof Collection) filterValue = (Collection) res;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else {

                            // Literal members are stored as their raw values, with no boolean
                            // conversion.
                            for (Expression subExp : valueExpressions) {
                                filterValue.add(subExp.getValue());
                            }
                        }
                    }


                    filter.setValue(filterValue);
                } else if (op.getOperand(1).getExpressionType().equals(Expression.ExpressionType.RANGE)) {
                    filter.setOperator( (op.isNot()) ? "SLQBRules.comparisonsLabels.isNotBetween" : "SLQBRules.comparisonsLabels.isBetween" );
                    Expression expStart = ((Range) op.getOperand(1)).getStart();
                    Expression expEnd = ((Range) op.getOperand(1)).getEnd();

                    Collection filterValues = new ArrayList();


                    String valStart = "" + expStart.getValue();
                    // Each end is resolved on its own: a parameter end marks the filter as a
                    // prompt and contributes its evaluated default, and any other end goes through
                    // createFilterValue. A range from 1 to 10 gives the value [1, 10].
                    Object v1 = createFilterValue(filter, expStart);
                    if (v1 instanceof JRParameter) {
                        filter.setForPrompt(true);
                        filterValues.add( getParameterValue( (JRParameter)v1) );
                    } else {
                        filterValues.add(createFilterValue(filter, expStart));
                    }

                    Object v2 = createFilterValue(filter, expEnd);
                    if (v2 instanceof JRParameter) {
                        filter.setForPrompt(true);
                        filterValues.add( getParameterValue( (JRParameter)v2) );
                    } else {
                        filterValues.add(createFilterValue(filter, expEnd));
                    }

                    filter.setValue(filterValues);
                }


                // Reached for every IN expression, so one whose right side is neither a list nor a
                // range is still added, with only its field set.
                filters.add(filter);
            }
        }


        return filters;
    }

    /**
     * Runs the parameter's default expression text in a fresh BeanShell interpreter; returns null
     * for a null parameter or when evaluation throws.
     */
    public Object getParameterValue(JRParameter param) {
        if (param != null) {
            String evalString = Misc.getExpressionText(param.getDefaultValueExpression());
            Interpreter interpreter = new Interpreter();
            try {
                return interpreter.eval(evalString);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    private String getOperatorByName(Filter filter, String opName) {
        // Same lookup with isNot taken as false.
        return getOperatorByName(filter, opName, false);
    }

    private String getOperatorByName(Filter filter, String opName, boolean isNot) {
        // Date filters get before and after labels for the ordering operators: "greater" gives
        // isAfter for a date but isGreaterThan for a number. notEqual on a date falls through to
        // the general labels below.
        if (filter.isDate()) {
            if (opName.equals("equals")) return "SLQBRules.comparisonsLabels.equals";
            else if (opName.equals("greater")) return "SLQBRules.comparisonsLabels.isAfter";
            else if (opName.equals("less")) return "SLQBRules.comparisonsLabels.isBefore";
            else if (opName.equals("greaterOrEqual")) return "SLQBRules.comparisonsLabels.isOnOrAfter";
            else if (opName.equals("lessOrEqual")) return "SLQBRules.comparisonsLabels.isOnOrBefore";

        }
        if (opName.equals("equals")) return "SLQBRules.comparisonsLabels.equals";
        else if (opName.equals("greater")) return "SLQBRules.comparisonsLabels.isGreaterThan";
        else if (opName.equals("less")) return "SLQBRules.comparisonsLabels.lessThan";
        else if (opName.equals("greaterOrEqual")) return "SLQBRules.comparisonsLabels.isGreaterThanOrEqualTo";
        else if (opName.equals("lessOrEqual")) return "SLQBRules.comparisonsLabels.isLessThanOrEqualTo";
        else if (opName.equals("notEqual")) {

            if (filter.isNumber()) {
                return "SLQBRules.comparisonsLabels.isNotEqualTo";
            } else {
                return "SLQBRules.comparisonsLabels.doesNotEqual";
            }

        } else if (opName.equals("startsWith")) {
            return (isNot) ? "SLQBRules.comparisonsLabels.doesNotStartWith" : "SLQBRules.comparisonsLabels.startsWith";
        } else if (opName.equals("endsWith")) {
            return (isNot) ? "SLQBRules.comparisonsLabels.doesNotEndWith" : "SLQBRules.comparisonsLabels.endsWith";

        } else if (opName.equals("contains")) {
            return (isNot) ? "SLQBRules.comparisonsLabels.doesNotContain" : "SLQBRules.comparisonsLabels.contains";
        }
        // isNot changes only the three string functions; equals and the ordering labels ignore it.
        // Unknown operator names come back unchanged.
        return opName;
    }
}

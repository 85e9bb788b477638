/*
 * Models one condition of a domain query filter: a field, an operator key and a value. It turns
 * that condition into a query expression, report parameters and input-control descriptors.
 * getQueryChunk builds the expression text; when the filter is not a prompt, createStaticValue
 * inlines the value, and when it is, parameter names built from fieldName and index are used
 * instead. createParameters, through getValueParameter, builds the matching JRDesignParameters,
 * and createInputControls wraps each one in a ResourceDescriptor, sometimes after querying the
 * domain service. The type checks read the Java type of the attached SimpleMetaItem, so item must
 * be set before most calls, and operator labels come from a static Properties cache shared by all
 * instances.
 */
package com.brirenex.jasperserver.ireport.domains.filters;

import com.brirenex.ireport.designer.sheet.Tag;
import com.brirenex.ireport.designer.utils.Misc;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ListItem;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.ireport.domains.DomainsManager;
import com.brirenex.jasperserver.ireport.domains.DomainsTopComponent;
import com.brirenex.jasperserver.ireport.domains.ws.DataRow;
import com.brirenex.jasperserver.ireport.domains.ws.ResultSetData;
import com.brirenex.jasperserver.ireport.domains.ws.SimpleMetaItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.design.JRDesignParameter;

/**
 * Rappresent a filter in the domain model
 */
public class Filter {
    
    
    /**
     * The field to be matched
     */
    private String field = null;
    
    /**
     * The field name  (for display purpose)
     */
    private String fieldName = null;
    
    /**
     * The operator. Possible values:
     * 
     * SLQBRules.comparisonsLabels.equals
     * SLQBRules.comparisonsLabels.isNotEqualTo
     * SLQBRules.comparisonsLabels.doesNotEqual
     * SLQBRules.comparisonsLabels.isOneOf
     * SLQBRules.comparisonsLabels.isNotOneOf
     * SLQBRules.comparisonsLabels.isGreaterThan
     * SLQBRules.comparisonsLabels.isAfter
     * SLQBRules.comparisonsLabels.lessThan
     * SLQBRules.comparisonsLabels.isBefore
     * SLQBRules.comparisonsLabels.isGreaterThanOrEqualTo
     * SLQBRules.comparisonsLabels.isOnOrAfter
     * SLQBRules.comparisonsLabels.isLessThanOrEqualTo
     * SLQBRules.comparisonsLabels.isOnOrBefore
     * SLQBRules.comparisonsLabels.isBetween
     * SLQBRules.comparisonsLabels.isNotBetween
     * SLQBRules.comparisonsLabels.contains
     * SLQBRules.comparisonsLabels.doesNotContain
     * SLQBRules.comparisonsLabels.startsWith
     * SLQBRules.comparisonsLabels.doesNotStartWith
     * SLQBRules.comparisonsLabels.endsWith
     * SLQBRules.comparisonsLabels.doesNotEndWith
     */
    private String operator = "SLQBRules.comparisonsLabels.equals";
    
    /**
     * The value can be a literal in the form of a string or a number
     * or a FilterItemValue if the left part is another field.
     * In this case the query will generate a comparison between the two fields
     * instead of a literal. The possible values depend by the operator:
     * 
     *    SLQBRules.comparisonsLabels.equals: Object
     *    SLQBRules.comparisonsLabels.isNotEqualTo: Object
     *    SLQBRules.comparisonsLabels.doesNotEqual : Object
     *    SLQBRules.comparisonsLabels.isOneOf: Collection
     *    SLQBRules.comparisonsLabels.isNotOneOf: Collection
     *    SLQBRules.comparisonsLabels.isGreaterThan: Object
     *    SLQBRules.comparisonsLabels.isAfter: Object
     *    SLQBRules.comparisonsLabels.lessThan: Object
     *    SLQBRules.comparisonsLabels.isBefore: Object
     *    SLQBRules.comparisonsLabels.isGreaterThanOrEqualTo: Object
     *    SLQBRules.comparisonsLabels.isOnOrAfter: Object
     *    SLQBRules.comparisonsLabels.isLessThanOrEqualTo: Object
     *    SLQBRules.comparisonsLabels.isOnOrBefore: Object
     *    SLQBRules.comparisonsLabels.isBetween: Collection  (with start value and end value)
     *    SLQBRules.comparisonsLabels.isNotBetween: Collection (with start value and end value)
     *    SLQBRules.comparisonsLabels.contains: Object
     *    SLQBRules.comparisonsLabels.doesNotContain: Object
     *    SLQBRules.comparisonsLabels.startsWith: Object
     *    SLQBRules.comparisonsLabels.doesNotStartWith: Object
     *    SLQBRules.comparisonsLabels.endsWith: Object
     *    SLQBRules.comparisonsLabels.doesNotEndWith: Object
     */
    private Object value = null;
    
    
    /**
     * Reference to the SimpleMetaItem
     */
    private SimpleMetaItem item = null;
    
    
    /**
     * Index of the filter. This is a node variable
     *  used in this class to create unique parameter names.
     */
    private int index = 0;
    
    /**
     * True if this filter implies a prompt. This is a node variable
     *  used in this class
     */
    private boolean forPrompt = false;
    
    
    /**
     * Cache of operator display labels keyed by operator string. getOperatorLabel fills it on
     * first use, and it is shared by every Filter.
     */
    private static Properties operatorLabels = null;
    
    
    /**
     * Create a list of JRParameters
     */
    public List createParameters() {
        
        // A filter that is not a prompt returns this empty list, so it contributes no parameters
        // and, through createInputControls, no controls.
        List params = new ArrayList();
        
        if (isForPrompt()) {
            // This Filter will generate a parameter...
            // It depends by kind of operator...
            
            String param_name_base = getFieldName()+"_" + getIndex();
            // Dots become underscores. For example, fieldName "store.city" with index 2 gives
            // "store.city_2" and then "store_city_2"; getQueryChunk and isUsing derive the same
            // base, so the names agree.
            param_name_base = param_name_base.replace('.', '_');
            
            // If is between or is not between and the filter
            // uses a list of vaues... Then 2 parameters must be created...
            if (getValue() instanceof Collection &&
                    (getOperator().equals("SLQBRules.comparisonsLabels.isBetween") ||
                     getOperator().equals("SLQBRules.comparisonsLabels.isNotBetween")))
            {
                // Elements get suffixes _1, _2 and so on in iteration order, matching the between
                // names in getQueryChunk, which refers only to _1 and _2. Every other operator,
                // including the one-of operators with a Collection value, takes the else branch
                // and gets a single parameter for the whole value.
                Iterator iter = ((Collection)getValue()).iterator();
                int k=0;
                while (iter.hasNext()) 
                {
                    k++;
                    Object val = iter.next();
                    
                    // Create the parameter ....
                    params.add( getValueParameter(val, param_name_base + "_" + k) );
                }
            } else {
            
                // Create one parameter
                params.add( getValueParameter(value,param_name_base) );
            }
        }
        // The list holds JRDesignParameter instances, which createInputControls casts back to that
        // type.
        return params;
    }

    /**
     * Create the part of the query part
     */
    public String getQueryChunk()
    {
        // This Filter will generate a parameter...
        // It depends by kind of operator...

        String param_name_base = getFieldName()+"_" + getIndex();
        // Same base name as createParameters, so a prompt chunk references exactly the parameters
        // that method creates.
        param_name_base = param_name_base.replace('.', '_');

        // Concatenating with "" turns a null field into the text "null" instead of throwing.
        String query = getField()+"";
        // Names of the two between parameters. They are overwritten with literals below when the
        // filter is not a prompt.
        String param_name_base_1 = param_name_base +"_1";
        String param_name_base_2 = param_name_base +"_2";

        // A filter that is not a prompt replaces the parameter names with literal text. For
        // example, a number field with isBetween and value [10, 20] ends up as "field in (10:20)".
        if (!isForPrompt()) {
            if (getValue() instanceof Collection &&
                    (getOperator().equals("SLQBRules.comparisonsLabels.isBetween") ||
                     getOperator().equals("SLQBRules.comparisonsLabels.isNotBetween")))
            {
                // Casts to List and reads indexes 0 and 1, so a between value must be a List with
                // at least two elements.
                param_name_base_1  = createStaticValue( ((List)getValue()).get(0) );
                param_name_base_2  = createStaticValue( ((List)getValue()).get(1) );
            } else {
                param_name_base  = createStaticValue( getValue() );
            }
        }
        // The operator picks the template. An operator matching none of the branches returns just
        // the field id.
        if (getOperator().equals("SLQBRules.comparisonsLabels.equals")) {
            // Prompt example: field "sales.amount", fieldName "amount", index 0 gives
            // "sales.amount == amount_0".
            query += " == " + param_name_base;
        }
        else if (getOperator().equals("SLQBRules.comparisonsLabels.doesNotEqual") ||
            getOperator().equals("SLQBRules.comparisonsLabels.isNotEqualTo"))
        {
            query += " != " + param_name_base;
        }
        else if (getOperator().equals("SLQBRules.comparisonsLabels.isOneOf"))
        {
            if (isForPrompt()) {
                // A prompt parameter is a whole Collection, so no parentheses are added. A literal
                // list from createStaticValue is only comma-separated text, so it gets wrapped in
                // parentheses.
                query += " in " + param_name_base + "";
            } else {
                query += " in (" + param_name_base + ")";
            }
        }
        else if (getOperator().equals("SLQBRules.comparisonsLabels.isNotOneOf"))
        {
            if (isForPrompt()) {
                query += " in " + param_name_base + "";
            } else {
                query += " in (" + param_name_base + ")";
            }
            // The negated forms wrap the complete positive expression in not (...). For example,
            // "f in ('a','b')" becomes "not (f in ('a','b'))".
            query = "not (" + query + ")";
        }
        else if (getOperator().equals("SLQBRules.comparisonsLabels.isGreaterThan") ||
            getOperator().equals("SLQBRules.comparisonsLabels.isAfter"))
        {
            // Date and number operators share these symbols: isAfter and isGreaterThan both
            // produce the entity form of ">".
            query += " &gt; " + param_name_base;
        }
        else if (getOperator().equals("SLQBRules.comparisonsLabels.lessThan") ||
            getOperator().equals("SLQBRules.comparisonsLabels.isBefore"))
        {
            query += " &lt; " + param_name_base;
        }
        else if (getOperator().equals("SLQBRules.comparisonsLabels.isGreaterThanOrEqualTo") ||
            getOperator().equals("SLQBRules.comparisonsLabels.isOnOrAfter"))
        {
            query += " &gt;= " + param_name_base;
        }
        else if (getOperator().equals("SLQBRules.comparisonsLabels.isLessThanOrEqualTo") ||
            getOperator().equals("SLQBRules.comparisonsLabels.isOnOrBefore"))
        {
            query += " &lt;= " + param_name_base;
        }
        else if (getOperator().equals("SLQBRules.comparisonsLabels.isBetween"))
        {
            // Between is written as a range inside in. With base "amount_0" this gives
            // "sales.amount in (amount_0_1:amount_0_2)".
            query += " in (" + param_name_base_1 + ":" + param_name_base_2 + ")";
        }
        else if (getOperator().equals("SLQBRules.comparisonsLabels.isNotBetween"))
        {
            query += " in (" + param_name_base_1 + ":" + param_name_base_2 + ")";
            query  = "not (" + query + ")";
        }
        else if (getOperator().equals("SLQBRules.comparisonsLabels.contains"))
        {
            // The string operators replace the whole expression with a function call that takes
            // the field and the value. The result starts with a space, for example " contains
            // (f,'x')".
            query = " contains (" + query + "," + param_name_base + ")";
        }
        else if (getOperator().equals("SLQBRules.comparisonsLabels.doesNotContain"))
        {
            query = " contains (" + query + "," + param_name_base + ")";
            query = "not (" + query + ")";
        }
        else if (getOperator().equals("SLQBRules.comparisonsLabels.startsWith"))
        {
            query = " startsWith (" + query + "," + param_name_base + ")";
        }
        else if (getOperator().equals("SLQBRules.comparisonsLabels.doesNotStartWith"))
        {
            query = " startsWith (" + query + "," + param_name_base + ")";
            query = "not (" + query + ")";
        }
        else if (getOperator().equals("SLQBRules.comparisonsLabels.endsWith"))
        {
            query = " endsWith (" + query + "," + param_name_base + ")";
        }
        else if (getOperator().equals("SLQBRules.comparisonsLabels.doesNotEndWith"))
        {
            query = " endsWith (" + query + "," + param_name_base + ")";
            query = "not (" + query + ")";
        }

        return query;
    }
    
    
    
    /**
     * Builds one parameter named paramName for value. It calls getItem().getJavaType() directly,
     * so item must not be null. The value class starts as the item type and may be overridden by
     * the checks that follow.
     */
    public JRParameter getValueParameter(Object value,  String paramName)
    {
        JRDesignParameter param = new JRDesignParameter();
        param.setName(paramName);
        param.setValueClassName(getItem().getJavaType());

        // All date types are exposed as java.util.Date parameters
        if (isDate()) {
            // Only the declared class changes here. The default expression below still constructs
            // the item's own type, for example a java.sql.Timestamp.
            param.setValueClassName("java.util.Date");
        }

        if (getOperator().equals("SLQBRules.comparisonsLabels.isOneOf") ||
            getOperator().equals("SLQBRules.comparisonsLabels.isNotOneOf")) 
        {
            // Runs after the date override, so a one-of filter always declares
            // java.util.Collection whatever the field type.
            param.setValueClassName("java.util.Collection");
        }

        if (isBoolean()) {

            // The value is pasted into the source text, so Boolean.TRUE produces "new
            // Boolean(true)".
            param.setDefaultValueExpression(Misc.createExpression( "java.lang.Boolean",  "new Boolean(" + value + ")"));
        }
        else if ( isDate()) // java.sql.Timestamp, java.util.Date or java.sql.Date
        {
            // The value must be a Date for this cast; a Collection value on a date field would
            // fail here.
            Date date = (Date)value;
            GregorianCalendar gc = (GregorianCalendar)GregorianCalendar.getInstance();
            gc.setTime(date);
            int year = gc.get(GregorianCalendar.YEAR);
            // Calendar.MONTH is zero-based, and the GregorianCalendar constructor in the generated
            // expression also takes a zero-based month, so the raw value carries over. The time of
            // day is dropped.
            int month = gc.get(GregorianCalendar.MONTH);
            int day = gc.get(GregorianCalendar.DAY_OF_MONTH);
            // Produces an expression such as new java.sql.Date(new
            // java.util.GregorianCalendar(y,m,d).getTimeInMillis()), with the item's type in place
            // of java.sql.Date.
            param.setDefaultValueExpression(Misc.createExpression(getItem().getJavaType(),  "new " + getItem().getJavaType() + "(new java.util.GregorianCalendar(" + year + "," + month +"," + day + ").getTimeInMillis())"));
            
        }
        else if (isNumber()) 
        {
            // Numbers use the type's String constructor. For example, Integer 5 gives new
            // java.lang.Integer("5"), and java.math.BigDecimal is handled the same way.
            param.setDefaultValueExpression(Misc.createExpression(getItem().getJavaType(),  "new " + getItem().getJavaType() + "(\"" + value + "\")"));
        }
        else {
            String exp = "";
            // Every element becomes a String literal in Arrays.asList whatever its own type. For
            // example, [a, b] gives java.util.Arrays.asList(new java.lang.String[] {"a","b"}), and
            // an empty collection gives an empty array.
            if (value instanceof Collection) {
                exp = "java.util.Arrays.asList(new java.lang.String[] {";
                Iterator iter = ((Collection)value).iterator();
                
                while (iter.hasNext())
                {
                    // Concatenation turns a null element into the text "null".
                    String s = iter.next() + "";
                    s = Misc.string_replace("\\\"", "\"", s);
                    exp += "\"" + s + "\"";
                    if (iter.hasNext()) exp += ",";
                }
                exp += "})";
            } else {
                // String...
                String s = value + "";
                s = Misc.string_replace("\\\"", "\"", s);
                exp = "new String(\"" + s + "\")";
            }
            
            // The expression is typed with the final value class: java.util.Collection for the
            // one-of operators, otherwise the item type.
            param.setDefaultValueExpression(Misc.createExpression(param.getValueClassName(),  exp));
        
        }
        return param;
    
    
    }
    
    /**
     * Renders value as literal query text when the filter is not a prompt. The branch follows the
     * field's declared type, not the runtime type of value, so the value must match that type.
     */
    public String createStaticValue( Object value) {
         if (isField())
        {
            // Field-to-field comparison reads the filter's own value, not the argument, and emits
            // the other field's name instead of a literal, whatever the field's type.
            return ((FilterItemValue)getValue()).getFieldName();
        }
        else if (isBoolean()) {
            if (value instanceof Boolean) {
                if (((Boolean)value)) return "1";
                return "0";
            }
            // A Boolean field whose value is not a Boolean yields null, which getQueryChunk
            // concatenates as "null".
            return null;
        }
        else if ( isDate()) // java.sql.Timestamp, java.util.Date or java.sql.Date
        {
            
            // Dates are written as d'yyyy-MM-dd' with the time dropped, even for Timestamp fields.
            // A new formatter is created on each call.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = (Date)value;
            return "d'" + sdf.format(date) + "'";
        }
        else if (isNumber()) 
        {
            // Numbers use their plain toString form, so Integer 7 becomes "7".
            return ""+  value;
        }
        else {
            String exp = "";
            // Collections become comma-separated quoted items without parentheses, for example
            // 'a','b'; getQueryChunk adds the parentheses for the one-of operators.
            if (value instanceof Collection) {
                exp = "";
                Iterator iter = ((Collection)value).iterator();
                while (iter.hasNext())
                {
                    String s = iter.next() + "";
                    s = Misc.string_replace("''", "'", s);
                    exp += "'" + s + "'";
                    if (iter.hasNext()) exp += ",";
                }
                // The joined text, including its quotes, goes through xmlEscape as one string.
                exp = xmlEscape(exp);
                return exp;
            } else {
                // String...
                String s = value + "";
                s = Misc.string_replace("''", "'", s);
                // A single string is quoted and then passed through xmlEscape, so the quote
                // characters take part in the replacement too.
                return xmlEscape( "'" + s + "'");
            }
        
        }
    }

    /**
     * Getter for property field.
     * @return Value of property field.
     */
    public String getField() {
        return field;
    }
    
    
    /**
     * Reports whether a parameter name belongs to this filter, using the same base as
     * createParameters. The base itself and its _1/_2 between parameters match.
     * Non-prompt filters own no parameters.
     */
    public boolean isUsing(String name) {
        
        // Only prompt filters own parameters, and a null name never matches.
        if (!isForPrompt()) return false;
        if (name==null) return false;
        String param_name_base = getFieldName()+"_" + getIndex();
        param_name_base = param_name_base.replace('.', '_');
        if (name.equals(param_name_base) || name.equals(param_name_base + "_1") || name.equals(param_name_base + "_2")) return true;
        return false;
    }
    
    /**
     * Setter for property field.
     * @param field New value of property field.
     */
    public void setField(String field) {
        this.field = field;
    }
    
    /**
     * Getter for property fieldName.
     * @return Value of property fieldName.
     */
    public String getFieldName() {
        return fieldName;
    }
    
    /**
     * Setter for property fieldName.
     * @param fieldName New value of property fieldName.
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
    
    /**
     * Getter for property operator.
     * @return Value of property operator.
     */
    public String getOperator() {
        return operator;
    }
    
    /**
     * Setter for property operator.
     * @param operator New value of property operator.
     */
    public void setOperator(String operator) {
        this.operator = operator;
    }
    
    /**
     * Getter for property value.
     * @return Value of property value.
     */
    public Object getValue() {
        return value;
    }
    
    /**
     * Setter for property value.
     * @param value New value of property value.
     */
    public void setValue(Object value) {
        this.value = value;
    }
    
    /**
     * Getter for property item.
     * @return Value of property item.
     */
    public SimpleMetaItem getItem() {
        return item;
    }
    
    /**
     * Setter for property item.
     * @param item New value of property item.
     */
    public void setItem(SimpleMetaItem item) {
        this.item = item;
    }
    
    /**
     * True for the three date types. A null item makes all these type checks false, so the code
     * falls through to the string handling.
     */
    public boolean isDate() {
        return (getItem() != null &&
                (getItem().getJavaType().equals( "java.util.Date") ||
                 getItem().getJavaType().equals( "java.sql.Date") ||
                 getItem().getJavaType().equals( "java.sql.Timestamp")));
    }
        
    /**
     * A subset of isDate. It is used only to choose the date-and-time data type for the input
     * control.
     */
    public boolean isTimeStamp() {
        return (getItem() != null && 
                getItem().getJavaType().equals( "java.sql.Timestamp"));
    }
    
    public boolean isBoolean() {
        return (getItem() != null && 
                getItem().getJavaType().equals( "java.lang.Boolean"));
    }
    
    /**
     * Numeric types not in this list, such as java.math.BigInteger, are treated as strings by the
     * other methods.
     */
    public boolean isNumber() {
        return (getItem() != null && 
                  (getItem().getJavaType().equals( "java.lang.Byte") ||
                   getItem().getJavaType().equals( "java.lang.Short") ||
                   getItem().getJavaType().equals( "java.lang.Integer") ||
                   getItem().getJavaType().equals( "java.lang.Long") ||
                   getItem().getJavaType().equals( "java.lang.Float") ||
                   getItem().getJavaType().equals( "java.lang.Double") ||
                   getItem().getJavaType().equals( "java.lang.Number") ||
                   getItem().getJavaType().equals( "java.math.BigDecimal"))
               );
    }
    
    /**
     * Builds a readable summary in the form "label operatorLabel value", with " (for prompt)"
     * appended for prompt filters.
     */
    @Override
    public String toString() {
        
        String name = "<null>";
        // This default is used only when the operator is null; otherwise the label comes from
        // getOperatorLabel.
        String operator = "Equals";
        String value = "<null>";
        
        if (getItem() != null) {
            name = getItem().getLabel();
        }
        if (getOperator() != null) operator = getOperatorLabel(getOperator());
        if (getValue() != null) {
            if ( getValue() instanceof Collection) {
                
                // Only a two-element List with a between operator is shown as a range. For
                // example, [5, 9] gives " 5 and 9", and Date ends are formatted as d MMM yyyy.
                if (getValue() instanceof List &&
                        ((List)getValue()).size() ==2 &&
                    (getOperator().equals("SLQBRules.comparisonsLabels.isBetween") || getOperator().equals("SLQBRules.comparisonsLabels.isNotBetween")))
                {
                    Object obj1 = ((List)getValue()).get(0);
                    Object obj2 = ((List)getValue()).get(1);
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
                    if (obj1 instanceof Date) {
                        obj1 = sdf.format( (Date)obj1);
                    }
                    if (obj2 instanceof Date) {
                        obj2 = sdf.format( (Date)obj2);
                    }

                    value = " " + obj1 + " and " + obj2;
                }
                else {
                    // Any other collection is listed in parentheses, for example (a,b,c).
                    value = "(";
                    Iterator iter = ((Collection)getValue()).iterator();
                    while (iter.hasNext())
                    {
                        value += "" + iter.next();
                        if (iter.hasNext()) value += ",";
                    }
                    value += ")";
                }
            }
            else if (getValue() instanceof Date) {
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
                value = sdf.format( (Date)getValue());
            }
            else {
                value = "" + getValue();
            }
        }

        String isForPrompt = "";
        if (isForPrompt()) {isForPrompt = " (for prompt)";}

        // For example, label "Amount", operator label L and value 10 on a prompt filter give
        // "Amount L 10 (for prompt)".
        return name + " " + operator + " " + value + isForPrompt;
    }
    
    /**
     * index is the control's position in createInputControls. A between filter has two controls,
     * labelled "X is between " and "X and ". Item must be non-null.
     */
    public String getICLabel(int index) {
        
        // Equality controls show just the field label, with no operator text.
        if ("SLQBRules.comparisonsLabels.equals".equals(operator)) return getItem().getLabel();
        
        if (getOperator().equals("SLQBRules.comparisonsLabels.isBetween") && index==0)
        {
           return getItem().getLabel() + " is between ";
        }
        else if (getOperator().equals("SLQBRules.comparisonsLabels.isBetween") && index==1)
        {
            return getItem().getLabel() + " and ";
        }
        else if (getOperator().equals("SLQBRules.comparisonsLabels.isNotBetween") && index==0)
        {
            return getItem().getLabel() + " is not between ";
        }
        else if (getOperator().equals("SLQBRules.comparisonsLabels.isNotBetween") && index==1)
        {
            return getItem().getLabel() + " and ";
        }
        // Every other operator appends its label from the properties file, or "<unknown>" if the
        // key is missing.
        return getItem().getLabel() + " " + getOperatorLabel(operator);
    }
    
    
    /**
     * Builds the operator choices for the field type as Tag pairs of operator key and display
     * text. Only the equals label is read from the properties file.
     */
    public List gerOperatorTags() {
        
        List list = new ArrayList();
        if (isDate()) {
            list.add(new Tag("SLQBRules.comparisonsLabels.equals", getOperatorLabel("SLQBRules.comparisonsLabels.equals")));
            list.add(new Tag("SLQBRules.comparisonsLabels.isAfter", "is After"));
            list.add(new Tag("SLQBRules.comparisonsLabels.isBefore","is Before"));
            list.add(new Tag("SLQBRules.comparisonsLabels.isOnOrAfter","is On or After"));
            list.add(new Tag("SLQBRules.comparisonsLabels.isOnOrBefore","is On or Before"));
            // Between and one-of need a Collection value, so they are left out when the value is
            // another field (a FilterItemValue).
            if (!isField()) list.add(new Tag("SLQBRules.comparisonsLabels.isBetween","is Between"));
            if (!isField()) list.add(new Tag("SLQBRules.comparisonsLabels.isNotBetween","is Not Between"));
            list.add(new Tag("SLQBRules.comparisonsLabels.isNotEqualTo","is Not Equal to"));
        } else if (isNumber()) {
            list.add(new Tag("SLQBRules.comparisonsLabels.equals", getOperatorLabel("SLQBRules.comparisonsLabels.equals")));
            list.add(new Tag("SLQBRules.comparisonsLabels.isNotEqualTo", "is Not Equal to"));
            list.add(new Tag("SLQBRules.comparisonsLabels.isGreaterThan","is Greater than"));
            list.add(new Tag("SLQBRules.comparisonsLabels.lessThan","is Less than"));
            list.add(new Tag("SLQBRules.comparisonsLabels.isGreaterThanOrEqualTo","is Greater than or Equal to"));
            list.add(new Tag("SLQBRules.comparisonsLabels.isLessThanOrEqualTo","is Less than or Equal to"));
            if (!isField()) list.add(new Tag("SLQBRules.comparisonsLabels.isBetween","is Between"));
            if (!isField()) list.add(new Tag("SLQBRules.comparisonsLabels.isNotBetween","is Not Between"));
        } else if (isBoolean()) {
            // Boolean fields offer only equality.
            list.add(new Tag("SLQBRules.comparisonsLabels.equals", getOperatorLabel("SLQBRules.comparisonsLabels.equals")));
        } else {
            list.add(new Tag("SLQBRules.comparisonsLabels.equals", getOperatorLabel("SLQBRules.comparisonsLabels.equals")));
            if (!isField()) list.add(new Tag("SLQBRules.comparisonsLabels.isOneOf","is One Of"));
            list.add(new Tag("SLQBRules.comparisonsLabels.contains","Contains"));
            list.add(new Tag("SLQBRules.comparisonsLabels.startsWith","Starts with"));
            list.add(new Tag("SLQBRules.comparisonsLabels.endsWith","Ends with"));
            list.add(new Tag("SLQBRules.comparisonsLabels.doesNotEqual","does Not Equal"));
            if (!isField()) list.add(new Tag("SLQBRules.comparisonsLabels.isNotOneOf","is Not One Of"));
            list.add(new Tag("SLQBRules.comparisonsLabels.doesNotContain","does Not Contain"));
            list.add(new Tag("SLQBRules.comparisonsLabels.doesNotStartWith","does Not Start with"));
            list.add(new Tag("SLQBRules.comparisonsLabels.doesNotEndWith","does Not End with"));
        }
        return list;
    }
    
    /**
     * Looks up the display label for an operator key, loading the properties file on the first
     * call.
     */
    public static String getOperatorLabel(String operator)
    {
        
        if (operatorLabels == null) {
            // The Properties object is assigned before loading. If the load throws, for example
            // when the resource stream is null, the cache stays empty, no reload is tried, and
            // every lookup returns "<unknown>".
            operatorLabels = new Properties();
            try {
                operatorLabels.load(Filter.class.getResourceAsStream("/com/brirenex/jasperserver/ireport/domains/resources/rules.properties"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        if (operatorLabels != null  && operatorLabels.containsKey(operator)) return operatorLabels.getProperty(operator);
        return "<unknown>";
    }

    /**
     * Getter for property index.
     * @return Value of property index.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Setter for property index.
     * @param index New value of property index.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Getter for property forPrompt.
     * @return Value of property forPrompt.
     */
    public boolean isForPrompt() {
        return forPrompt;
    }

    /**
     * Setter for property forPrompt.
     * @param forPrompt New value of property forPrompt.
     */
    public void setForPrompt(boolean forPrompt) {
        this.forPrompt = forPrompt;
    }

    /**
     * Pairs of a raw character and its XML entity, read two at a time. The ampersand pair comes
     * first.
     */
    public static final String[] special_chars = new String[] {"&", "&amp;",
                                                               "\"", "&quot;",
                                                               "'", "&apos;",
                                                               "<", "&lt;",
                                                               ">", "&gt;"
                                                               };
    public static String xmlEscape(String text) {
        // A null text becomes the empty string.
        if (text == null) return "";
        int i = 0;
        String tmp = "";
        // Each pair is passed to Misc.string_replace as entity, raw character, text, in array
        // order.
        for (i=0; i<special_chars.length; i+=2) {
            text = Misc.string_replace( special_chars[i+1], special_chars[i], text);
        }
        
        return text;
    }

    /**
     * True only when the value names another field. The instanceof test is already false for null.
     */
    public boolean isField() {
        return ( getValue() != null && getValue() instanceof FilterItemValue);
    }


    /**
     * Creates one input control for each prompt parameter. The loop position becomes the control
     * index, which getICLabel uses to tell the two between ends apart.
     */
    public List<ResourceDescriptor> createInputControls(String ruUri) {
        
        List<ResourceDescriptor> inputControls = new ArrayList<ResourceDescriptor>();
        if (isForPrompt()) {

            List params = createParameters();
            for (int i=0; i<params.size(); ++i) {
                // Safe only because createParameters fills its list from getValueParameter, which
                // builds JRDesignParameter objects.
                ResourceDescriptor rd = createInputControl( (JRDesignParameter)params.get(i), ruUri, i );
                if (rd != null) inputControls.add(rd);
            }
        }

        return inputControls;
    }



    public ResourceDescriptor createInputControl(JRDesignParameter param, 
                                                 String ruUri,
                                                 int index /*the index of the input control starting by zero */)
    {
        // A null parameter yields no control, and createInputControls skips it.
        if (param==null )return null;
        ResourceDescriptor paramRd = new ResourceDescriptor();
        paramRd.setWsType("inputControl");
        paramRd.setName(param.getName());
        paramRd.setLabel(getICLabel( index ));
        // Controls live under the report unit's _files folder. For example, ruUri "/r/rep" and
        // parameter amount_0 give "/r/rep_files/amount_0".
        paramRd.setUriString(ruUri +"_files/" + param.getName());
        paramRd.setIsNew(true);
        paramRd.setMandatory(true);
        paramRd.setVisible(true);

        param.getValueClassName();

        // Branch order matters: boolean, then date, then number, then a collection-valued
        // parameter, then everything else.
        if (isBoolean()) {
            paramRd.setControlType( (byte) 1 ); // boolean
        }
        else if ( isDate()) {
          paramRd.setControlType( (byte) 2 ); // single value

           ResourceDescriptor dataType = new ResourceDescriptor();
            dataType.setWsType("dataType");
            dataType.setName("date_datatype_" + param.getName());
            dataType.setLabel("date_datatype_" + param.getName());
            // Set to the date type first and then replaced by the date-and-time type for Timestamp
            // fields.
            dataType.setDataType( (byte) 3 ); // date
            if (isTimeStamp())
            {
                dataType.setDataType( (byte) 4 ); // date and time
            }
            dataType.setIsNew(true);
            // Child resources are placed under the control's URI followed by "/<inputControl>".
            dataType.setParentFolder( paramRd.getUriString() + "/<inputControl>");
            dataType.setUriString(paramRd.getUriString() + "/<inputControl>/" + dataType.getName() );

             paramRd.getChildren().add(dataType);
        }
        else if ( isNumber() )
        {
            paramRd.setControlType( (byte) 2 ); // single value

            ResourceDescriptor dataType = new ResourceDescriptor();
            dataType.setWsType("dataType");
            dataType.setName("number_datatype_" + param.getName());
            dataType.setLabel("number_datatype_" + param.getName());
            dataType.setIsNew(true);
            dataType.setParentFolder( paramRd.getUriString() + "/<inputControl>");
            dataType.setUriString(paramRd.getUriString() + "/<inputControl>/" + dataType.getName() );

            dataType.setDataType( (byte) 2 ); // number

            paramRd.getChildren().add(dataType);
        }
        else if ( param.getValueClass().isAssignableFrom( Collection.class ) )
        {
            ResourceDescriptor dataType = null;

            //
            // Let's run the query to get all the items for this field... and cound distinct values
            //
            int records = 0;
            // A query selecting only this field. It is used both to count distinct values and,
            // below, as the query of the generated control.
            String query = "<query>\n"
                    +"  <queryFields><queryField id=\"" + getField() + "\"/></queryFields>\n";
            query += "</query>";
            // Distinct values are counted only for String fields; other types keep records at 0
            // and get a list of values.
            if (getItem().getJavaType().equals( "java.lang.String")) {


                try {
                    // Runs through the domain service of the open domain view. Any failure is
                    // printed, and records stays 0.
                    ResultSetData rsd = DomainsTopComponent.getDefault().getDomainView().getDomainService().executeQuery(query);
                    DataRow[] dr = rsd.getData();
                    if (dr != null) {
                        List list = new ArrayList();
                        for (int i=0; i<dr.length; ++i) {
                            // Reads the first column of each row, and a list scan keeps only
                            // distinct values.
                            String s = dr[i].getData()[0];
                            if (!list.contains(s))
                            {
                                list.add(s);
                            }
                        }
                        records = list.size();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // If there are not more distinct items than the configured maximum (50 by default),
            // then we generate a multi select, otherwise a list of values.
            if (records > 0
                   && records <= DomainsManager.getPreferences().getInt("MAX_IC_SELECT_RECORD",50)) //<<-- What is the maximum number of records to be used as selector..
            {
                paramRd.setControlType( (byte) 7 ); // multi select query

                paramRd.setQueryValueColumn(getField());
                paramRd.setQueryVisibleColumns(new String[] { getField() });

                dataType = new ResourceDescriptor();
                dataType.setWsType("query");
                dataType.setName("query_" + param.getName());
                dataType.setLabel("query_" + param.getName());
                dataType.setIsNew(true);
                dataType.setParentFolder( paramRd.getUriString() + "/<inputControl>");
                dataType.setUriString(paramRd.getUriString() + "/<inputControl>/" + dataType.getName() );
                dataType.setResourceProperty("PROP_QUERY_LANGUAGE", "sl");
                dataType.setSql(query);

                ResourceDescriptor tmpDataSourceDescriptor = null;

                tmpDataSourceDescriptor = new ResourceDescriptor();
                tmpDataSourceDescriptor.setWsType("datasource");
                // The query's data source is a reference to the current domain URI, not a copy.
                tmpDataSourceDescriptor.setReferenceUri(DomainsTopComponent.getDefault().getDomainView().getDomainService().getDomainUri());
                tmpDataSourceDescriptor.setIsReference(true);
                dataType.getChildren().add(tmpDataSourceDescriptor);
            } else {
                paramRd.setControlType( (byte) 6 ); // multi select list of values

                dataType = new ResourceDescriptor();
                dataType.setWsType("lov");
                dataType.setName("lov_" + param.getName());
                dataType.setLabel("lov_" + param.getName());
                dataType.setIsNew(true);
                dataType.setParentFolder( paramRd.getUriString() + "/<inputControl>");
                dataType.setUriString(paramRd.getUriString() + "/<inputControl>/" + dataType.getName() );

                List values = new ArrayList();

                // The list of values is filled from the filter's current value, with each
                // element's text used as both label and value. A value that is not a Collection
                // leaves the list empty.
                if (getValue() instanceof Collection) {
                    Iterator iter = ((Collection)getValue()).iterator();

                    while (iter.hasNext())
                    {
                        String s = iter.next() + "";
                        values.add(new  ListItem(s, s));
                    }
                }

                dataType.setListOfValues(values);
            }

            paramRd.getChildren().add(dataType);

        } else {

            //
            // Let's run the query to get all the items for this field... and cound distinct values
            //
            int records = 0;
            String query = "<query>\n"
                    +"  <queryFields><queryField id=\"" + getField() + "\"/></queryFields>\n";
            query += "</query>";
            // For a single parameter, distinct values are fetched only for not-equal operators on
            // String fields. Any other case gets a plain text box.
            if ((getOperator().equals("SLQBRules.comparisonsLabels.doesNotEqual") ||
                 getOperator().equals("SLQBRules.comparisonsLabels.isNotEqualTo")) && getItem().getJavaType().equals( "java.lang.String")) {


                try {
                    ResultSetData rsd = DomainsTopComponent.getDefault().getDomainView().getDomainService().executeQuery(query);
                    DataRow[] dr = rsd.getData();
                    if (dr != null) {
                        List list = new ArrayList();
                        for (int i=0; i<dr.length; ++i) {
                            String s = dr[i].getData()[0];
                            if (!list.contains(s))
                            {
                                list.add(s);
                            }
                        }
                        records = list.size();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // If there are not more distinct items than the configured maximum (50 by default),
            // then we generate a drop list box, otherwise a single value
            if (records > 0
                   && records <= DomainsManager.getPreferences().getInt("MAX_IC_SELECT_RECORD",50)) //<<-- What is the maximum number of records to be used as selector..
            {
                // Reuses the same field query as a single-select, bound to the domain through a
                // datasource reference.
                paramRd.setControlType( (byte) 4 ); // single select query

                paramRd.setQueryValueColumn(getField());
                paramRd.setQueryVisibleColumns(new String[] { getField() });

                ResourceDescriptor dataType = new ResourceDescriptor();
                dataType.setWsType("query");
                dataType.setName("query_" + param.getName());
                dataType.setLabel("query_" + param.getName());
                dataType.setIsNew(true);
                dataType.setParentFolder( paramRd.getUriString() + "/<inputControl>");
                dataType.setUriString(paramRd.getUriString() + "/<inputControl>/" + dataType.getName() );
                dataType.setResourceProperty("PROP_QUERY_LANGUAGE", "sl");
                dataType.setSql(query);

                ResourceDescriptor tmpDataSourceDescriptor = null;

                tmpDataSourceDescriptor = new ResourceDescriptor();
                tmpDataSourceDescriptor.setWsType("datasource");
                tmpDataSourceDescriptor.setReferenceUri(DomainsTopComponent.getDefault().getDomainView().getDomainService().getDomainUri());
                tmpDataSourceDescriptor.setIsReference(true);

                dataType.getChildren().add(tmpDataSourceDescriptor);

                paramRd.getChildren().add(dataType);
            } else {
                // The fallback is a text entry control, used for example for contains or
                // startsWith prompts.
                paramRd.setControlType( (byte) 2 ); // single value

                ResourceDescriptor dataType = new ResourceDescriptor();
                dataType.setWsType("dataType");
                dataType.setName("text_datatype_" + param.getName());
                dataType.setLabel("text_datatype_" + param.getName());
                dataType.setIsNew(true);
                dataType.setParentFolder( paramRd.getUriString() + "/<inputControl>");
                dataType.setUriString(paramRd.getUriString() + "/<inputControl>/" + dataType.getName() );

                dataType.setDataType( (byte) 1 ); // text

                paramRd.getChildren().add(dataType);
            }

        }
        // The control is marked new, mandatory and visible, and its children carry the data type,
        // query or list of values chosen above.
        return paramRd;
    }

}

package com.brirenex.jasperserver.ireport.domains.filters;

import com.brirenex.jasperserver.ireport.domains.ws.SimpleMetaItem;

/**
 * A domain field used as a filter's value (field compared with field), or offered as a choice of
 * field: its complete field name and its item.
 */
public class FilterItemValue {

    private final String fieldName;
    private final SimpleMetaItem item;

    public FilterItemValue(String fieldName, SimpleMetaItem item) {
        this.fieldName = fieldName;
        this.item = item;
    }

    public String getFieldName() {
        return fieldName;
    }

    public SimpleMetaItem getItem() {
        return item;
    }

    /**
     * Shown in the field list, e.g. "Amount (orders.amount)". item must not be null.
     */
    public String toString() {
        return item.getLabel() + " (" + fieldName + ")";
    }
}

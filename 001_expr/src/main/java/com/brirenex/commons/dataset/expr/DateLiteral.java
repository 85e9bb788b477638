/*
 * Wraps a date as a date-typed literal, parsing and printing it in the year-month-day pattern.
 */
package com.brirenex.commons.dataset.expr;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateLiteral
	extends Literal {
		
	public static final String STANDARD_DATE_FORMAT = "yyyy-MM-dd";

	public DateLiteral(final Date dateValue) {
		super(dateValue, ObjectType.DATE);
	}

	public DateLiteral(final String value)
		throws ParseException {
		this(getFormat().parse(value));
	}

	/**
	 * Builds a new formatter on each call, so no SimpleDateFormat instance is shared between
	 * callers.
	 */
	private static DateFormat getFormat() {
		return new SimpleDateFormat(STANDARD_DATE_FORMAT);
	}
	
	public synchronized String format() {	
		return "'" + getFormat().format((Date)getValue()) + "'";
	}
	
	/**
	 * Prefixes the quoted, formatted date with d.
	 */
	public String toString() {
		return "d" + format();
	}
}

/*
 * Holds a SQL timestamp as a typed literal and renders it as quoted text, with a "ts" prefix added
 * in toString.
 */
package com.brirenex.commons.dataset.expr;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TimestampLiteral extends Literal {
	public static final String  STANDARD_TIMESTAMP_FORMAT = "yyyy-MM-dd hh:mm:ss";
	
	public TimestampLiteral(Timestamp dateValue) {
		super(dateValue, ObjectType.TIMESTAMP);
	}

	/**
	 * The text must follow the Timestamp.valueOf layout of date then 24-hour time; anything else
	 * makes valueOf throw IllegalArgumentException.
	 */
	public TimestampLiteral(String value) throws ParseException {
		this(Timestamp.valueOf(value));
	}
	private static DateFormat getFormat()
	{
		// 24-hour clock, matching what Timestamp.valueOf parses
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	
	/**
	 * The pattern has no fraction field, so fractional seconds are dropped.
	 */
	public synchronized String format()
	{
		return "'" + getFormat().format((Timestamp) getValue()) + "'"; 
	}

	@Override
	public String toString()
	{
		return "ts" + format();
	}
}

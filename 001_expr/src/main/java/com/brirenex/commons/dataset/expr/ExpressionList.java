package com.brirenex.commons.dataset.expr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ExpressionList
	implements Expression {

	/**
	 * The list's own object type is always SET. memberType tracks the common type of its members.
	 */
	private List<Expression> members = new ArrayList<Expression>();
	private ObjectType memberType;
		
	public ObjectType getObjectType() {
		return ObjectType.SET;
	}
	
	public ExpressionType getExpressionType() {
		return ExpressionType.LIST;
	}

	public ObjectType getMemberType() {
		return this.memberType;
	}

	
	/**
	 * The members are copied into a new list, so later changes to the given collection do not
	 * affect this one.
	 */
	public void setMembers(final Collection<Expression> members) {
		this.members = new ArrayList<Expression>();
		for (final Expression m : members)
			addMember(m);
	}
	
	/**
	 * The first member sets memberType. A later member whose non-null type differs clears it for
	 * good, so integer then decimal then decimal gives null. Members with a null type never clear it.
	 */
	public void addMember(final Expression member) {
		members.add(member);
		if (members.size() == 1)
			memberType = member.getObjectType();
		else if (member.getObjectType() != null && !member.getObjectType().equals(memberType))
			memberType = null; // members do not have the same type
	}
	
	/**
	 * The live list. Adding to it directly skips the memberType tracking.
	 */
	public List<Expression> getMembers() {
		return this.members;
	}
	
	/**
	 * For example, members 1 and 2 give "(1, 2)", and an empty list gives "()".
	 */
	public String toString() {
		final StringBuffer s = new StringBuffer("(");
		boolean first = true;
		for (final Expression m : members) {
			if (!first)
				s.append(", ");
			first = false;
			s.append(m.toString());
		}
		s.append(")");
		return s.toString();		
	}
	
	public String toTranslatedString() {
		final StringBuffer s = new StringBuffer("(");
		boolean first = true;
		for (final Iterator mi = members.iterator(); mi.hasNext(); ) {
			if (!first)
				s.append(", ");
			first = false;
			final Expression expr = (Expression) mi.next();
			s.append(expr.toTranslatedString());
		}
		s.append(")");
		return s.toString();				
	}

	public Expression getProperty(final String name) {
		return null;
	}

	public Object getValue() {
		return null;
	}

}

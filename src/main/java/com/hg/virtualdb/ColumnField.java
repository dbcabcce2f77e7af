/*
 * Field that also carries an expression and a comment; the shorter constructors set the expression
 * to the name and the type code to 12.
 */
package com.hg.virtualdb;

import com.hg.data.Field;

public class ColumnField extends Field {

    public String expr;
    public String comment = "";

    public ColumnField(final String name) {
        this(name, 12);
    }
    public ColumnField(final String name, final int type) {
        this(name, name, type);
    }
    public ColumnField(final String name, final String expr, final int type) {
        super(name, type);
        this.expr = expr;
    }

}

/*
 * Wraps one value fixed at construction; getValue returns that same reference, which may be null.
 */
package dbedit.internal.core;

import dbedit.core.ITerm;

public class Term implements ITerm
{

    private Object fValue;

    public Term(Object value) {
        this.fValue = value;
    }
    
    public Object getValue()
    {
        return this.fValue;
    }

}

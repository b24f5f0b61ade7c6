/*
 * Base for status objects that hold one of three state codes and an optional IOException; state
 * starts as STATUS_OK and failure as null, and subclasses change them.
 */
package com.ibm.jsse2;

import java.io.IOException;

abstract class OperationStatus
{
    public static final byte STATUS_OK = 0;
    public static final byte STATUS_PENDING = 1;
    public static final byte STATUS_ERROR = 2;
    
    protected byte state = STATUS_OK;
    protected IOException failure = null;

    protected OperationStatus()
    {
        super();
    }

    public byte getState()
    {
        return state;
    }

    public IOException getFailure()
    {
        return failure;
    }
}

package com.ibm.jsse2;

/**
 * The type of the records that the record layer writes.
 */
interface RecordOutput
{
}

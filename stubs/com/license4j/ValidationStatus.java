/*
 * Stand-in for the licence validator library the program's licence test calls (its key
 * validation is not available here). It validates nothing: every licence is refused.
 */
package com.license4j;

/** The outcome of a validation. */
public enum ValidationStatus
{
	LICENSE_VALID,
	LICENSE_INVALID
}

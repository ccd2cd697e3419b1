/*
 * Declares an empty public class with no fields or methods.
 */
package com.evmerel.trialversion.trialversion.facade;

public class TrialPlaceholder {
}

package com.browserstack.utils;

/** The helpers of UtilityMethods under the name that the observability code uses. */
public class ObservabilityUtilityMethods extends UtilityMethods {
}

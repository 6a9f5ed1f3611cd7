/*
 * Declares an empty final class with no fields or methods.
 */
package com.altedex.app;

public final class AppMembershipCatalogClient$$ExternalSyntheticBackport0 {}

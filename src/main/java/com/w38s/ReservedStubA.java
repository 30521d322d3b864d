/*
 * Declares an empty final class with no fields or methods.
 */
package com.w38s;

public final class ReservedStubA {
}

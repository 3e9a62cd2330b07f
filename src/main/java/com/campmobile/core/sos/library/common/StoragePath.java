/*
 * Declares a class with no fields, constructors or methods of its own.
 */
package com.campmobile.core.sos.library.common;

public class StoragePath {
}

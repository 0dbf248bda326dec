/*
 * Contract for loading a library by name; implementations may throw UnsatisfiedLinkError.
 */
package com.mm.rifle;

public interface LibraryLoader {
    boolean load(String libName) throws UnsatisfiedLinkError;
}

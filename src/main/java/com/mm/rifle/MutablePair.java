/*
 * Holds a pair of publicly writable values that can be replaced together or reset to null.
 */
package com.mm.rifle;

public class MutablePair<F, S> {
    public F first;
    public S second;

    public void set(F f, S s) {
        this.first = f;
        this.second = s;
    }

    public void clear() {
        this.first = null;
        this.second = null;
    }
}

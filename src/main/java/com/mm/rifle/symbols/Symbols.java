/*
 * A mutable bean that holds a library's path, short name, build id and integer type, each with a
 * plain getter and setter and no validation.
 */
package com.mm.rifle.symbols;

/**
 * A library's symbols: its path, file name, build id and type.
 */
public class Symbols {

    public String libName;
    public String simpleLibName;
    public String uuid;
    /**
     * The type is a bare int that stays 0 until setType runs, and no constants for it are defined
     * here.
     */
    public int type;

    public String getLibName() {
        return libName;
    }

    public void setLibName(String libName) {
        this.libName = libName;
    }

    public String getSimpleLibName() {
        return simpleLibName;
    }

    public void setSimpleLibName(String simpleLibName) {
        this.simpleLibName = simpleLibName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}

/*
 * Holds an app-reported exception's category, name, reason and call stack. The values are set on a
 * Builder that takes the category up front, and build() then copies them into a new RifleException
 * whose fields stay public and mutable.
 */
package com.mm.rifle.exception;

/**
 * An exception reported by the app through {@link com.mm.rifle.Rifle#reportException}, built by {@link Builder}.
 */
public class RifleException {

    public RifleExceptionType category;
    public String name;
    public String reason;
    public String[] callStack;

    public RifleException(Builder builder) {
        this.category = builder.category;
        this.name = builder.name;
        this.reason = builder.reason;
        this.callStack = builder.callStack;
    }

    public RifleExceptionType getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getReason() {
        return reason;
    }

    public String[] getCallStack() {
        return callStack;
    }

    /**
     * Builder for {@link RifleException}.
     */
    public static final class Builder {

        public RifleExceptionType category;
        public String name;
        public String reason;
        public String[] callStack;

        /**
         * Only the category is taken here, so name, reason and call stack stay null unless their
         * setters run.
         */
        public Builder(RifleExceptionType category) {
            this.category = category;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder reason(String reason) {
            this.reason = reason;
            return this;
        }

        /**
         * As a varargs method, callStack() with no arguments stores an empty array, and a passed
         * array is kept as the same reference rather than copied.
         */
        public Builder callStack(String... callStack) {
            this.callStack = callStack;
            return this;
        }

        public RifleException build() {
            return new RifleException(this);
        }
    }
}

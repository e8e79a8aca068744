/*
 * Tags a page element with its kind; crossword is the only kind there is.
 */
package com.obnomex.pdf.interactive;

/**
 * An interactive element on a page, such as a crossword the reader fills in.
 */
public class InteractiveElement {
    public enum Type {
        CROSSWORD
    }

    private final Type type;

    public InteractiveElement(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}

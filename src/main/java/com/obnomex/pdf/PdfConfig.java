/*
 * A static holder for the HTML5 article activity class, which ActivityRouter.Builder.register
 * fills; it is null until then.
 */
package com.obnomex.pdf;

/**
 * Activities the reader hands on to, as registered through ActivityRouter.Builder.
 */
public class PdfConfig {
    public static class Targets {
        /** The HTML5 article activity (ActivityRouter.Builder.setHtml5Activity). */
        public static Class<?> articleActivityClass;
    }
}

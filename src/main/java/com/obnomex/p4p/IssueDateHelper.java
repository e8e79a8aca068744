package com.obnomex.p4p;

/** Dates of issues as the device sees them; what the config and storage hooks get along. */
public class IssueDateHelper {
}

package com.obnomex.util.gui;

/** A DelayedAction written as an anonymous class with an execute() body. */
public abstract class GuiTask extends DelayedAction {
}

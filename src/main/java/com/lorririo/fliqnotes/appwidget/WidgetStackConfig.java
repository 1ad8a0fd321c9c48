package com.lorririo.fliqnotes.appwidget;

/**
 * Creates a configuration for the widget
 */
public class WidgetStackConfig extends WidgetConfig {
    public WidgetStackConfig() {
        // Every stack configuration passes the same fixed name "stack" to WidgetConfig.
        super(WIDGET_STACK);
    }
}

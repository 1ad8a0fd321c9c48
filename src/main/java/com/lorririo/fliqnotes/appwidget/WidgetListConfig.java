package com.lorririo.fliqnotes.appwidget;

/*
 * Configuration for the list style note widget
 */

public class WidgetListConfig extends WidgetConfig {
	/**
	 * Activities need a no-argument constructor, so this one fixes the list style.
	 */
	public WidgetListConfig() {
		super(WIDGET_LIST);
	}
}

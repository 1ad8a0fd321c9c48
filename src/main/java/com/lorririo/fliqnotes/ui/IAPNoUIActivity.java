package com.lorririo.fliqnotes.ui;

/**
 * Renewal started from a subscription alert: the same payment as FortumoIAPActivity, with no
 * screen of its own.
 */
public class IAPNoUIActivity extends FortumoIAPActivity {
}

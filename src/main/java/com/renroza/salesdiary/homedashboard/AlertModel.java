package com.renroza.salesdiary.homedashboard;

/**
 * An alert card of the home screen. The list of these cards is only cleared.
 */
public class AlertModel {
}

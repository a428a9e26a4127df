package com.renroza.salesdiary.homedashboard.models;

/**
 * A suggestion card of the home screen. The list of these cards is only cleared.
 */
public class SuggestionModel {
}

/*
 * Declares an empty final class with no members.
 */
package nl.pelnotia.boardgamestats.fragments;

public final class OverviewFragment_IA {}

/*
 * Declares an empty final class with no fields or methods.
 */
package nl.pelnotia.boardgamestats.main;

public final class OnSwipeTouchListener_IA {}

/*
 * Declares an empty final class with no members or behaviour.
 */
package eu.draveto.wespice;

public final class Placeholder {
}

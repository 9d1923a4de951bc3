/*
 * Immutable record holding two int values, first and second.
 */
package com.lanvivio;

public record IntPair(int first, int second) {}

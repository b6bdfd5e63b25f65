/*
 * Stand-in for the Java face of the native crash catcher library (not in the tree, not rebuilt).
 * Only its name is used, as the type of a field; it keeps no members.
 */
package com.zallarix.dycrashcatcher;

public interface DyCrashCatcherApi {
}

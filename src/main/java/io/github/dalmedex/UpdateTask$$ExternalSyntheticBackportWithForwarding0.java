/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package io.github.dalmedex;

public final /* synthetic */ class UpdateTask$$ExternalSyntheticBackportWithForwarding0 {
}

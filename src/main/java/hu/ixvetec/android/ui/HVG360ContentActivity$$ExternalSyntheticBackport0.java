/*
 * Declares an empty final class that holds no fields or methods.
 */
package hu.ixvetec.android.ui;

public final class HVG360ContentActivity$$ExternalSyntheticBackport0 {
}

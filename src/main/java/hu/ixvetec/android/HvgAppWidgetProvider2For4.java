/*
 * Two rows of two tiles, the same grid the base class gives.
 */
package hu.ixvetec.android;

public class HvgAppWidgetProvider2For4 extends HvgAppWidgetProvider2 {
    @Override
    protected boolean multiColumn() {
        return true;
    }

    @Override
    protected boolean multiLine() {
        return true;
    }
}

/*
 * Two tiles side by side in widget2, with no bottom row.
 */
package hu.ixvetec.android;

public class HvgAppWidgetProvider2For2 extends HvgAppWidgetProvider2 {
    @Override
    protected boolean multiColumn() {
        return true;
    }

    @Override
    protected boolean multiLine() {
        return false;
    }
}

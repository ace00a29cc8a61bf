/*
 * One tile only: the single-column widget2_1 layout and no bottom row.
 */
package hu.ixvetec.android;

public class HvgAppWidgetProvider2For1 extends HvgAppWidgetProvider2 {
    @Override
    protected boolean multiColumn() {
        return false;
    }

    @Override
    protected boolean multiLine() {
        return false;
    }
}

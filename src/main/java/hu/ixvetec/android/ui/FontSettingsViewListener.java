package hu.ixvetec.android.ui;

/**
 * Szöveg beállításaiban bekövetkező események figyelése (megnyitás, bezárás)
 *
 */
interface FontSettingsViewListener
{
    /**
     * Called from open() before the panel becomes visible.
     */
    public void fontSettingsOpened();
    /**
     * Called from close() when the closing animation starts, not when it ends.
     */
    public void fontSettingsClosed();    
}

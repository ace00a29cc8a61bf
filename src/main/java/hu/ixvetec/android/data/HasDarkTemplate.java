package hu.ixvetec.android.data;

/**
 * Csak a HasDarkTemlate-et implementáló View-ok tudják magukat számontartani,
 * hogy ők melyik template-hez tartoznak és ehhez képest milyen UI-t kell
 * betölteniük.
 */
public interface HasDarkTemplate {
	
	/**
	 * Switches this view's UI to the dark template.
	 */
	public void setDarkTemplate();
	public void setLightTemplate();
}

import javax.microedition.lcdui.Image;

/**
 * The colour cache of the bitmap font for one foreground and background colour. Every array is
 * null and the colours are 0 until assigned.
 */
public final class ItemArrays {

	public int foreground;
	public int background;
	public int[] shades;
	public Image[] rowImages;
	public Object[] rowColors;
	public boolean[] rowReady;
}

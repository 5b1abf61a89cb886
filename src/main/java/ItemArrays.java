import javax.microedition.lcdui.Image;

/**
 * Plain field holder. Every array is null and size and capacity are 0 until assigned.
 */
public final class ItemArrays {

	public int size;
	public int capacity;
	public int[] ids;
	public Image[] images;
	public Object[] objects;
	public boolean[] flags;
}

/*
 * Pairs a font from Font.getFont with given ascent and descent; the no-argument form leaves font
 * null, and color starts at zero.
 */
import javax.microedition.lcdui.Font;

public final class FontSpec {
	public Font font;
	public int ascent;
	public int descent;
	public int color;

	public FontSpec() {
		this.font = null;
		this.ascent = 0;
		this.descent = 0;
	}

	public FontSpec(int face, int style, int size, int ascent,
			int descent) {
		this.font = Font.getFont(face, style, size);
		this.ascent = ascent;
		this.descent = descent;
	}
}

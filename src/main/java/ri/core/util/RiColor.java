/*
 * Keeps a 32-slot table of colors with one name per slot, plus a name-to-color map that lookups by
 * name go through. Static blocks fill the shared default arrays, and the default-filled
 * constructor copies them into each instance and into the map. setColorMapping and
 * setToDefaultColorMapping change one slot and keep the map in step by removing the old name
 * before adding the new one. instance() serves one shared table built with defaults, and main
 * shows every slot in a window.
 */
package ri.core.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Named color table.
 * Index 0 is "none", indices 1-15 hold the Solarized palette,
 * indices 16-31 hold colors meant for graphing.
 */
public class RiColor {
	public static final String NO_COLOR = "none";

	public static final Color SOLRZD_BASE03 = new Color(0x00002B36);
	public static final Color SOLRZD_BASE02 = new Color(0x00073642);
	public static final Color SOLRZD_BASE01 = new Color(0x00586E75);
	public static final Color SOLRZD_BASE00 = new Color(0x00657B83);
	public static final Color SOLRZD_BASE0 = new Color(0x00839496);
	public static final Color SOLRZD_BASE1 = new Color(0x0093A1A1);
	public static final Color SOLRZD_BASE2 = new Color(0x00EEE8D5);
	public static final Color SOLRZD_WHITE = new Color(0x00FDF6E3);
	public static final Color SOLRZD_YELLOW = new Color(0x00B58900);
	public static final Color SOLRZD_ORANGE = new Color(0x00CB4B16);
	public static final Color SOLRZD_RED = new Color(0x00DC322F);
	public static final Color SOLRZD_MAGENTA = new Color(0x00D33682);
	public static final Color SOLRZD_VIOLET = new Color(0x006C71C4);
	public static final Color SOLRZD_BLUE = new Color(0x00268BD2);
	public static final Color SOLRZD_CYAN = new Color(0x002AA198);
	public static final Color SOLRZD_GREEN = new Color(0x00859900);
	public static final Color GRAPH_LIGHTBLUE = new Color(0x007293CB);
	public static final Color GRAPH_LIGHTORANGE = new Color(0x00E1974C);
	public static final Color GRAPH_LIGHTGREEN = new Color(0x0084BA5B);
	public static final Color GRAPH_LIGHTRED = new Color(0x00D35E60);
	public static final Color GRAPH_LIGHTGRAY = new Color(0x00808585);
	public static final Color GRAPH_LIGHTVIOLET = new Color(0x009067A7);
	public static final Color GRAPH_LIGHTBROWN = new Color(0x00AB6857);
	public static final Color GRAPH_LIGHTOLIVE = new Color(0x00CCC210);
	public static final Color GRAPH_DARKBLUE = new Color(0x00396AB1);
	public static final Color GRAPH_DARKORANGE = new Color(0x00DA7C30);
	public static final Color GRAPH_DARKGREEN = new Color(0x003E9651);
	public static final Color GRAPH_DARKRED = new Color(0x00CC2529);
	public static final Color GRAPH_DARKGRAY = new Color(0x00535154);
	public static final Color GRAPH_DARKVIOLET = new Color(0x006B4C9A);
	public static final Color GRAPH_DARKBROWN = new Color(0x00922428);
	public static final Color GRAPH_DARKOLIVE = new Color(0x00948B3D);

	/**
	 * Slot 0 is left null, so the color at index 0, named "none", is null; SOLRZD_BASE03 has no
	 * slot here and can be reached only by name through the map.
	 */
	private static final Color[] defaultColors;

	static {
		defaultColors = new Color[32];

		// SOLARIZED -> indices 1 to 15, index 0 stays empty for NO_COLOR

		defaultColors[1] = RiColor.SOLRZD_BASE02;
		defaultColors[2] = RiColor.SOLRZD_BASE01;
		defaultColors[3] = RiColor.SOLRZD_BASE00;
		defaultColors[4] = RiColor.SOLRZD_BASE0;
		defaultColors[5] = RiColor.SOLRZD_BASE1;
		defaultColors[6] = RiColor.SOLRZD_BASE2;
		defaultColors[7] = RiColor.SOLRZD_WHITE;
		defaultColors[8] = RiColor.SOLRZD_YELLOW;
		defaultColors[9] = RiColor.SOLRZD_ORANGE;
		defaultColors[10] = RiColor.SOLRZD_RED;
		defaultColors[11] = RiColor.SOLRZD_MAGENTA;
		defaultColors[12] = RiColor.SOLRZD_VIOLET;
		defaultColors[13] = RiColor.SOLRZD_BLUE;
		defaultColors[14] = RiColor.SOLRZD_CYAN;
		defaultColors[15] = RiColor.SOLRZD_GREEN;

		// GRAPHING Light=16-23 Dark=24-31
		
		defaultColors[16] = RiColor.GRAPH_LIGHTBLUE;
		defaultColors[17] = RiColor.GRAPH_LIGHTORANGE;
		defaultColors[18] = RiColor.GRAPH_LIGHTGREEN;
		defaultColors[19] = RiColor.GRAPH_LIGHTRED;
		defaultColors[20] = RiColor.GRAPH_LIGHTGRAY;
		defaultColors[21] = RiColor.GRAPH_LIGHTVIOLET;
		defaultColors[22] = RiColor.GRAPH_LIGHTBROWN;
		defaultColors[23] = RiColor.GRAPH_LIGHTOLIVE;
		defaultColors[24] = RiColor.GRAPH_DARKBLUE;
		defaultColors[25] = RiColor.GRAPH_DARKORANGE;
		defaultColors[26] = RiColor.GRAPH_DARKGREEN;
		defaultColors[27] = RiColor.GRAPH_DARKRED;
		defaultColors[28] = RiColor.GRAPH_DARKGRAY;
		defaultColors[29] = RiColor.GRAPH_DARKVIOLET;
		defaultColors[30] = RiColor.GRAPH_DARKBROWN;
		defaultColors[31] = RiColor.GRAPH_DARKOLIVE;

	} // static init

	/**
	 * Must have as many entries as defaultColors, because the constructors index both arrays with
	 * getColorCount(): 1 + 15 + 8 + 8 gives 32.
	 */
	private static final String[] defaultNames;

	static {
		defaultNames = new String[]{
						  "none", // 0 "NO_COLOR"
						  // solarized
						  "solrzd_base02", "solrzd_base01", "solrzd_base00", "solrzd_base0",
						  "solrzd_base1", "solrzd_base2", "solrzd_white", "solrzd_yellow", "solrzd_orange", "solrzd_red",
						  "solrzd_magenta", "solrzd_violet", "solrzd_blue", "solrzd_cyan", "solrzd_green",
						  "graph_lightblue","graph_lightorange","graph_lightgreen","graph_lightred","graph_lightgray","graph_lightviolet","graph_lightbrown","graph_lightolive",
						  "graph_darkblue","graph_darkorange","graph_darkgreen","graph_darkred","graph_darkgray","graph_darkviolet","graph_darkbrown","graph_darkolive"
		 }; // RiColor.defaultNames
	} // static init


	/**
	 * Static initializers run in text order, so both default arrays are filled before this
	 * constructor copies them; placed above the static blocks, the constructor would read null
	 * arrays.
	 */
	private static RiColor _defaultInstance = new RiColor(true);

	private Color[] colors = null;
	private String[] colorNames = null;
	/**
	 * Filled by the constructors; setColorMapping and setToDefaultColorMapping move the name of the
	 * color they change.
	 */
	private HashMap _colorMap = new HashMap();

	/* Creates the table either filled with the default colors or left empty */
	public RiColor(boolean useDefaultValues) {
		// The count comes from the default array, so every instance has 32 slots whatever the
		// argument.
		int cnt = getColorCount();
		this.colors = new Color[cnt];
		this.colorNames = new String[cnt];

		if (useDefaultValues) {
			for (int i = 0; i < cnt; i++) {
				this.colors[i] = defaultColors[i];
			} //for
			for (int i = 0; i < cnt; i++) {
				this.colorNames[i] = defaultNames[i];
			} //for

			// Slot 0 adds "none" mapped to null, so getColorByName("none") returns null, the same
			// as for an unknown name.
			for (int i = 0; i < cnt; i++) {
				this._colorMap.put(this.colorNames[i], this.colors[i]);
			} //for
			// The extra name base03 exists only in tables built with defaults; it has no index,
			// and the copy constructor, which rebuilds the map from the arrays, does not carry it
			// over.
			this._colorMap.put("base03", SOLRZD_BASE03);

		} else {
			// Array slots already start out null; the map is left empty, so every lookup by name
			// returns null until setColorMapping adds entries.
			for (int i = 0; i < cnt; i++) {
				this.colors[i] = null;
			} //for
			for (int i = 0; i < cnt; i++) {
				this.colorNames[i] = null;
			} //for
			// don't put any into the map by default
		} // if useDefaults
	} // ctor

	/* used for cloning the color, or setting it somewhere */
	public RiColor(RiColor ric) {
		int cnt = getColorCount();
		this.colors = new Color[cnt];
		this.colorNames = new String[cnt];

		// Colors are shared by reference, which is harmless because java.awt.Color is immutable;
		// the arrays themselves are new, so later changes to either table do not affect the other.
		for (int i = 0; i < cnt; i++) {
			this.colors[i] = ric.colors[i];
		} //for

		for (int i = 0; i < cnt; i++) {
			this.colorNames[i] = ric.colorNames[i];
		} //for

		// For a source built empty, every name is null, so this map ends up with a single null key
		// mapped to null.
		for (int i = 0; i < cnt; i++) {
			this._colorMap.put(this.colorNames[i], this.colors[i]);
		} //for
	} // ctor

	// accessors
	public static RiColor instance() {
		return RiColor._defaultInstance;
	} // instance

	public static int getColorCount() {
		return RiColor.defaultColors.length;
	} // getColorCount

	/**
	 * No bounds check here: an index outside 0 to 31 throws ArrayIndexOutOfBoundsException.
	 */
	public Color getColor(int colorVal) {
		return this.colors[colorVal];
	} // getColor

	public Color getColor(String colorInt) {
		// Any failure, whether a non-number or an out-of-range index, returns null: "5" gives slot
		// 5, while "40" and "abc" both give null.
		try {
			return this.getColor(Integer.parseInt(colorInt));
		} catch (Exception e) {
			return null;
		} // try..catch
	} // getColor


	public Color getColorByName(String colorName) {
		return (Color) this._colorMap.get(colorName);
	} // getColorByName

	public String getColorNameFor(int colorVal) {
		return this.colorNames[colorVal];
	} // getColorNameFor

	/**
	 * The old name is removed first so it no longer resolves; if another slot carries the same
	 * name, that slot loses its map entry too. The new Color takes the low 24 bits of rgb and is
	 * fully opaque.
	 */
	public void setColorMapping(int whichColor, int rgb, String newName) {
		this._colorMap.remove(this.colorNames[whichColor]);
		this.colors[whichColor] = new Color(rgb);
		this.colorNames[whichColor] = newName;
		this._colorMap.put(newName, this.colors[whichColor]);
	} // setColorMapping

	/**
	 * Restores both the color and the name from the shared defaults; for slot 0 this maps "none"
	 * to null again.
	 */
	public void setToDefaultColorMapping(int whichColor) {
		this._colorMap.remove(this.colorNames[whichColor]);
		this.colors[whichColor] = RiColor.defaultColors[whichColor];
		this.colorNames[whichColor] = RiColor.defaultNames[whichColor];
		this._colorMap.put(this.colorNames[whichColor], this.colors[whichColor]);
	} // setToDefaultColorMapping

	public static void main (String[] args){
		JFrame frame = new JFrame("Color Test: Solarized(0-15), Graphing(16-31)");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Zero rows with four columns lets the grid add rows as needed, so the 32 labels fill 8
		// rows.
		frame.getContentPane().setLayout(new GridLayout(0,4));
		RiColor riColor = RiColor.instance();
		int cnt = RiColor.getColorCount();
		for (int ndx=0; ndx<cnt; ndx++){
			Color c = riColor.getColor(ndx);
			JLabel lbl = new JLabel(" Color " + ndx + " (" + riColor.getColorNameFor(ndx) + ") ");
			// Slot 0 holds a null color, so its label gets no background color of its own.
			lbl.setBackground(c);
			lbl.setOpaque(true);
			frame.getContentPane().add(lbl);
		} //for ndx
		frame.setLocation(10,100);

		frame.pack();
		Dimension d = frame.getSize();
		// The height is forced to 800 after pack, while the packed width is kept.
		frame.setSize(d.width,800); // taller window for readability
		frame.setVisible(true);
	} // main



} // class RiColor

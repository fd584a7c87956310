/*
 * Checks RiColor's palette. main must show a frame of 32 labels whose texts and backgrounds match
 * getColorNameFor and getColorByName, and remapping a slot must change which name finds it.
 */
package ri.core.util;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.HashSet;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Assume;
import org.junit.Test;

public class RiColorTest
{
	@Test
	public void mainShowsThe32NamedColours() throws Exception
	{
		// main opens a window, so the test is skipped without a display.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		RiColor.main(new String[0]);
		JFrame frame = null;
		for (Frame f : Frame.getFrames()) {
			if (f.getTitle().startsWith("Color Test") && f.isShowing()) frame = (JFrame)f;
		}
		assertNotNull(frame);
		try {
			Container cp = frame.getContentPane();
			assertEquals(32, cp.getComponentCount());
			RiColor rc = RiColor.instance();
			HashSet<Color> seen = new HashSet<Color>();
			for (int i = 0; i < 32; i++) {
				JLabel lbl = (JLabel)cp.getComponent(i);
				String name = rc.getColorNameFor(i);
				assertEquals(" Color " + i + " (" + name + ") ", lbl.getText());
				// Slot 0 is named none, and its label background is not checked.
				if (i > 0) {
					assertEquals(name, rc.getColorByName(name), lbl.getBackground());
					seen.add(lbl.getBackground());
					Color c = lbl.getBackground();   // a "...red/green/blue" colour has most of its hue
					int[] rgb = {c.getRed(), c.getGreen(), c.getBlue()};
					for (int k = 0; k < 3; k++) {
						if (name.endsWith(new String[] {"red", "green", "blue"}[k])) {
							// The named channel must equal the largest of the three, so a tie
							// still passes.
							assertEquals(name, Math.max(rgb[0], Math.max(rgb[1], rgb[2])), rgb[k]);
						}
					}
				}
			}
			assertEquals("none", rc.getColorNameFor(0));
			// The 31 coloured slots must all differ.
			assertEquals(31, seen.size());
			assertEquals(new Color(220, 50, 47), rc.getColorByName("solrzd_red"));
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void aRemappedColourIsFoundByItsNewNameOnly()
	{
		RiColor rc = new RiColor(true);
		// Slot 3 takes the new colour and name, and its old name finds nothing until the default
		// is restored.
		rc.setColorMapping(3, 0x123456, "mine");
		assertEquals(new Color(0x123456), rc.getColorByName("mine"));
		assertNull(rc.getColorByName("solrzd_base00"));
		rc.setToDefaultColorMapping(3);
		assertNull(rc.getColorByName("mine"));
		assertEquals(RiColor.SOLRZD_BASE00, rc.getColorByName("solrzd_base00"));
	}
}

/*
 * Shows a frame with a blue top panel above a red panel that holds a button. It captures the red
 * panel to a PNG with PanelUtil and checks the image's size and top-corner colors. Then it
 * disables and hides everything below the content pane.
 */
package ri.core.panel;

import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PanelUtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void enableShowAndCaptureAnInnerComponent() throws Exception
	{
		// Skipped when there is no display.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final JFrame frame = new JFrame("capture");
		final JPanel top = new JPanel();
		final JPanel red = new JPanel(new BorderLayout());
		final JButton button = new JButton("b");
		SwingUtilities.invokeAndWait(() -> {
			top.setBackground(Color.BLUE);
			top.setPreferredSize(new Dimension(140, 50));
			red.setBackground(Color.RED);
			red.setPreferredSize(new Dimension(140, 70));
			red.add(button, BorderLayout.SOUTH);
			frame.add(top, BorderLayout.NORTH);
			frame.add(red, BorderLayout.CENTER);
			frame.setLocation(40, 60); // placed before it is shown, so no move is pending
			frame.pack();
			frame.setVisible(true);
		});
		try {
			// Waits up to 5 seconds for the frame to reach the requested screen position.
			for (int i = 0; i < 50 && !new Point(40, 60).equals(frame.getLocationOnScreen()); i++)
				Thread.sleep(100);
			// Lets pending events finish, then pauses a little longer before the capture.
			new Robot().waitForIdle();
			Thread.sleep(500);
			PanelUtil.captureTo(tmp.getRoot().getPath(), red, "cap");
			BufferedImage bi = PanelUtil.readImage(new File(tmp.getRoot(), "cap.png").getPath());
			assertEquals(red.getWidth(), bi.getWidth());
			assertEquals(red.getHeight(), bi.getHeight());
			// Pixels near the top-left and top-right corners must be red, so the image shows the
			// red panel and not the blue panel above it.
			assertEquals(Color.RED.getRGB(), bi.getRGB(2, 2));
			assertEquals(Color.RED.getRGB(), bi.getRGB(bi.getWidth() - 3, 2));

			PanelUtil.enableComponentsOf(frame.getContentPane(), false);
			assertFalse(button.isEnabled());
			assertFalse(red.isEnabled());
			// The container passed in stays enabled; only the components inside it change.
			assertTrue(frame.getContentPane().isEnabled());
			PanelUtil.showComponentsOf(frame.getContentPane(), false);
			assertFalse(button.isVisible());
			assertFalse(top.isVisible());
			// Hiding reaches only the components inside the pane, and the frame stays visible.
			assertTrue(frame.isVisible());
		} finally {
			frame.dispose();
		}
	}
}

/*
 * Offers static AWT helpers that enable or show every descendant of a container, capture a
 * component's on-screen area to a PNG file, and find the nearest enclosing Window, Frame or Dialog
 * by walking the parent chain. captureTo and setTitleForEnclosingWindow report failures on
 * standard output instead of throwing.
 */
package ri.core.panel;

public class PanelUtil
  {
  // **************************************************
  // Members
  // **************************************************

 static public final String FILESEP = System.getProperty("file.separator");
 static public final String PATHSEP = System.getProperty("path.separator");

  /**
   * Created on the first captureTo call and reused by later captures.
   */
  static private java.awt.Robot _robot        = null;

  // **************************************************
  // Enabling
  // **************************************************

  static public void enableComponentsOf(java.awt.Container co,boolean enable)
    {
    if (co == null)
      return;
    // Descendants are changed depth-first, each after its own children; co itself keeps its
    // current state.
    int cnt = co.getComponentCount();
    for (int i=0;i<cnt;++i)
      {
      java.awt.Component x = co.getComponent(i);
      if (x instanceof java.awt.Container)
        enableComponentsOf((java.awt.Container)x,enable);
      x.setEnabled(enable);
      }
    }

  static public void showComponentsOf(java.awt.Container co,boolean visible)
    {
    if (co == null)
      return;
    int cnt = co.getComponentCount();
    for (int i=0;i<cnt;++i)
      {
      java.awt.Component x = co.getComponent(i);
      if (x instanceof java.awt.Container)
        showComponentsOf((java.awt.Container)x,visible);
      x.setVisible(visible);
      }
    }

  // **************************************************
  // Making Image to disk
  // **************************************************

  static public java.awt.image.BufferedImage getCaptureForComponent(java.awt.Robot robot,java.awt.Component c)
    {
    // Captures whatever is shown on screen inside the component's bounds; getLocationOnScreen
    // fails when the component is not showing.
    return robot.createScreenCapture(new java.awt.Rectangle(c.getLocationOnScreen(),c.getSize()));
    }

  /**
   * Creates parentdir if needed and adds a separator only when it does not already end in one, so
   * ("out","shot","png") writes out + FILESEP + "shot.png"; an empty parentdir leaves the path
   * relative to the working directory.
   */
  static public void saveImageAsType(String parentdir,String filename,String imagetype,java.awt.image.BufferedImage bi) throws java.io.IOException
    {
    String root = null;
    if (parentdir == null || parentdir.length() == 0)
      root = filename;
    else
      {
      java.io.File parentDir = new java.io.File(parentdir);
      parentDir.mkdirs();
      if (!parentdir.endsWith("/") && !parentdir.endsWith("\\"))
        root = parentdir + FILESEP + filename;
      else
        root = parentdir + filename;
      }
    root += "." + imagetype;
    javax.imageio.ImageIO.write(bi,imagetype,new java.io.File(root));
    }

  static public java.awt.image.BufferedImage readImage(String filename) throws java.io.IOException
    {
    return javax.imageio.ImageIO.read(new java.io.File(filename));
    }

  static public void captureTo(String parentdir,java.awt.Component c,String filename)
    {
    java.awt.image.BufferedImage bi = null;
    try
      {
      if (_robot == null)
        _robot = new java.awt.Robot();
      }
    catch (Exception x)
      {
      System.out.println("Unable to create awt.Robot(): " + x);
      return;
      }

    try
      {
      bi = getCaptureForComponent(_robot,c);
      }
    catch (IllegalArgumentException x)
      {
      // A zero-width or zero-height component makes createScreenCapture throw this, and the
      // capture is skipped without a message.
      return;
      }
    catch (Exception x)
      {
      System.out.println("Unable to perform capture because: " + x);
      return;
      }

    try
      {
      saveImageAsType(parentdir,filename,"png",bi);
      }
    catch (Exception x)
      {
      System.out.println("Unable to save screen capture [" + filename + "]: " + x);
      }
    }

  // **************************************************
  // Determining...
  // **************************************************

  static public java.awt.Window getWindowFor(java.awt.Component c)
    {
    // c itself counts when it is a Window; null is returned when no ancestor is one.
    while (c != null)
      {
      if (c instanceof java.awt.Window)
        return (java.awt.Window)c;
      c = c.getParent();
      }
    return null;
    }

  static public void setTitleForEnclosingWindow(java.awt.Component c,String newName)
    {
    try
      {
      // When no Frame encloses c, f is null and setTitle throws, which falls through to trying the
      // enclosing Dialog; if that is also missing, only a message is printed.
      java.awt.Frame f = getFrameFor(c);
      f.setTitle(newName);
      }
    catch (Exception x)
      {
      try
        {
        java.awt.Dialog d = getDialogFor(c);
        d.setTitle(newName);
        }
      catch (Exception x2)
        {
        System.out.println("Unable to set the title for [" + newName + "] for " + c);
        }
      }
    }

  static public java.awt.Frame getFrameFor(java.awt.Component c)
    {
    while (c != null)
      {
      if (c instanceof java.awt.Frame)
        return (java.awt.Frame)c;
      c = c.getParent();
      }
    return null;
    }

  static public java.awt.Dialog getDialogFor(java.awt.Component c)
    {
    while (c != null)
      {
      if (c instanceof java.awt.Dialog)
        return (java.awt.Dialog)c;
      c = c.getParent();
      }
    return null;
    }
  }

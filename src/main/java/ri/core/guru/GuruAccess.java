package ri.core.guru;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.TimeZone;

import javax.swing.JOptionPane;

import ri.core.container.KeyValPair;
import ri.core.panel.RiMessageDialog;
import ri.core.riri.RiriApp;
import ri.core.util.RiNumC;

/** <p>Class to govern access to and "creation" of a GuruMgr.</p>
 *
 * <p>Allocate only through instances methods: instance() or instance(ipAddress).
 * This class will ensure that there is only ever one GuruMgr instance
 * for a given ip address. If an attempt is made to connect to an IP address
 * already connected to, the previously connected guru will be "returned",
 * no new connection will be made.</p>
 */

public class GuruAccess implements GuruMgrListener {


  /** Connected gurus, keyed by ip and port */
  private static HashMap   _gurus = new HashMap();
  /** Most recently used guru */
  private static GuruMgr   _guru = null;
  /** Singleton instance, used as the GuruMgr listener */
  private static GuruAccess _instance = new GuruAccess();
  /** Unique-ish id generator */
  private static Random _random = null;


  private GuruAccess() {}


  /** Returns the id of the current guru, or a local id if there is none. */
  public static String getId()
    throws GuruException
  {
    GuruMgr guru = instance();
    if (guru != null) {
      return guru.getId();
    }
    // Falls back to the id kept in local.guruid when no guru has been used yet.
    return getLocalId();
  }

  /** Ensure that any class interested in guruId finds one, even if
   * there currently is no valid connection.
   */
  private static String getLocalId()
  {
    String id = null;
    // Relative path, so the file is looked up in the current working directory.
    File f = new File( "local.guruid");
    BufferedReader reader = null;
    try {
      reader = new BufferedReader( new FileReader( f));
      id = reader.readLine();
    }
    catch (FileNotFoundException fnfE) {
    }
    catch (Exception e) {
      System.out.println( "Error in GuruAccess.getLocalId() fetching local id: " + e);
      id = null;
    }
    finally {
      // reader is null when the file was missing. The resulting exception is ignored.
      try {reader.close();} catch(Exception ignoreEx) {}
    }
    // A missing file, a read error, an empty file or a wrong-length id all lead to a new id, which
    // overwrites local.guruid.
    if ((id == null) || id.length() != 8) {
      id = generateNonRiGuruId( f);
    }
    return id;
  }


  /**
   * create a Guru ID,
   * @param f where to write it out to
   * @return new Guru ID
   */
  private static String generateNonRiGuruId( File f) 
  {
    String id = createNonRiGuruId();
    FileWriter writer = null;
    try {
      writer = new FileWriter( f);
      writer.write( id);
    }
    catch (Exception e) {
      System.out.println( "Error in GuruAccess.generateId() saving the local id: " + e);
    }
    finally {
      try {writer.close();} catch(Exception ignoreEx) {}
    }
    return id;
  }
  
  
  /**
   * Create Non-Officical, Non-RI Guru ID
   * <p>Generates an ID that should be unique-ish.
   * @return new Guru ID
   */
  private static String createNonRiGuruId()
  {
    StringBuffer sb = new StringBuffer();
    RiNumC rNow = new RiNumC();
    Calendar calNow = rNow.getAsCalendar();
    int year = calNow.get( Calendar.YEAR);
    Calendar calSOY = Calendar.getInstance( TimeZone.getTimeZone( "GMT"));
    calSOY.set( year, Calendar.JANUARY, 1, 0, 0, 0);
    RiNumC rSOY = new RiNumC( calSOY, false);
    year -= 2011;
    // The base year gives 'H', the following year 'I', and so on.
    char ch = (char)('H' + year);  // 'H' is first nonRiGeneration Id Letter
    if (ch < 'H')
      ch = 'H'; // keep the letter within 'H'..'Z'
    if (ch > 'Z')
      ch = 'Z'; // ensuring we never generate nonAlpha ids
    sb.append( ch);
    // Offset of now from the start of the year in GMT, in RiNumC's own units, written as 5 base-36
    // digits.
    long lval = rNow.toLong() - rSOY.toLong();
    RiNumC rNew = new RiNumC( lval, false);
    rNew.setConversionBase( 36);
    rNew.setNumOfDigits( 5);
    sb.append( rNew.toString());
    if (_random == null)
      _random = new Random();
    sb.append( "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt( _random.nextInt( 36)));
    sb.append( "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt( _random.nextInt( 36)));
    // Layout is 1 letter + 5 digits + 2 random chars = 8. getLocalId discards any stored id whose
    // length is not 8.
    return sb.toString();
  }


  /** Sets the guru's loopBack attribute to the given timeout. */
  public static void setInactivityTimeout( GuruMgr guru, int mSec) {
    // A null guru is ignored, as is any GuruException from setting the attribute.
    if (guru == null)
      return;
    try {
      // The timeout is sent as a decimal string, for example 30000 as "30000".
      guru.attributeSet( new KeyValPair( "loopBack", Integer.toString( mSec)));
    }
    catch (GuruException ignoreMe) {
    }
  }

  /** Sets the loopBack attribute of the current guru to the given timeout. */
  public static void setInactivityTimeout( int mSec) {
    setInactivityTimeout( _guru, mSec);
  }


  /**
   * Closes the guru connected at the given address and forgets it.
   */
  public static void close( String ipAddr, String port) {
    String ipAndPort = new GuruConnectInfo( ipAddr, port).toString();
    // The lookup also replaces the current guru, so after a miss instance() returns null.
    _guru = (GuruMgr)_gurus.get( ipAndPort);
    if (_guru == null)
      return;
    _guru.closeUpGuruModel();
    _gurus.remove( ipAndPort);
  }


  /**
   * Closes the guru connected at the given address and forgets it.
   */
  public static void close( String ipAndPort) {
    GuruConnectInfo guruConnectInfo = new GuruConnectInfo( ipAndPort);
    // Map keys are always GuruConnectInfo.toString(), so the argument is normalized the same way
    // hookUp stored it.
    ipAndPort = guruConnectInfo.toString();
    _guru = (GuruMgr)_gurus.get( ipAndPort);
    if (_guru == null)
      return;
    _guru.closeUpGuruModel();
    _gurus.remove( ipAndPort);
  }


  @Override
  public void guruMgrClosed( GuruMgr guru) {
    try {
      // HashMap.remove on a key already gone does nothing. Errors reading the address are ignored
      // so the listener is still removed.
      _gurus.remove( guru.getIpAndPortAsString());
    }
    catch (Exception ignoreEx) {
    }
    guru.removeGuruMgrListener( _instance);
  }

  @Override
  public void guruMgrReconnected( GuruMgr guru) {}


  public static Iterator guruNamesIterator() {
    return _gurus.keySet().iterator();
  }


  public static HashMap guruNamesMap() {
    // This is the live registry, not a copy. Changes made by callers alter which gurus are known.
    return _gurus;
  }


  public static boolean isGuruOpen( String ipAndPort) {
    GuruMgr checkGuru = (GuruMgr)_gurus.get( ipAndPort);
    if (checkGuru == null)
      return false;
    if (checkGuru.isGuruOpen())
      return true;
    return false;
  }


  public static boolean isGuruOpen( GuruConnectInfo guruConnectInfo) {
    return isGuruOpen( guruConnectInfo.toString());
  }


  /**
   *  Connects a new remote guru, listens to it and remembers it by ip and port.
   */
  private static void hookUp(GuruConnectInfo guruConnectInfo) throws IOException {
    // Cleared first, and set only once the model is up, so that a failure leaves no current guru.
    _guru = null;
    GuruMgr guru = new GuruMgrRemote( guruConnectInfo);
    guru.initGuruModel();
    _guru = guru;
    // Reached only if initGuruModel did not throw, so a failed guru is never listened to or stored
    // in the map.
    _guru.addGuruMgrListener( _instance);
    String ipAndPort = guruConnectInfo.toString();
    _gurus.put( ipAndPort, _guru);
  }

  /**
   *  Returns the most recently used guru, or null.
   */
  public synchronized static GuruMgr instance() {
    return _guru;
  }

  /**
   * Use this method if the guru is expected to be running.
   * <p>Connection errors are thrown to the caller.
   */
  public synchronized static GuruMgr instance(GuruConnectInfo guruConnectInfo) throws IOException {
    String ipAndPort = guruConnectInfo.toString();
    // A cached guru is returned without checking that it is still open.
    _guru = (GuruMgr)_gurus.get( ipAndPort);
    if (_guru != null)
      return _guru;
    hookUp(guruConnectInfo);
    return _guru;
  }

  /**
   * Use this method if the guru is expected to be running.
   * <p>Connection errors are thrown to the caller.
   */
  public synchronized static GuruMgr instance(String ipAndPort) throws IOException {
    return instance(new GuruConnectInfo(ipAndPort));
  }

  /**
   * Connects to the guru at the given address if not already connected.
   * Might pop a dialog about the outcome when verbose.
   */
  public synchronized static GuruMgr instance(String ipAndPort, boolean verbose) {
    GuruConnectInfo guruConnectInfo = new GuruConnectInfo(ipAndPort);
    ipAndPort = guruConnectInfo.toString();
    _guru = (GuruMgr)_gurus.get( ipAndPort);
    if (_guru != null)
      return _guru;
    // Never throws. Failures only show as a dialog when verbose, and the caller gets whatever
    // hookUp left, possibly null.
    try {
      hookUp(guruConnectInfo);
      if (verbose) {
        if (_guru == null) {
          new RiMessageDialog( null, "Guru Connect Error", "Unable To connect to Guru at " + guruConnectInfo, 10, true);
        }
        else {
          new RiMessageDialog( null, "Guru Connect", "Connected to Guru at " + guruConnectInfo, 10, true);
        }
      }
    }
    catch (Exception e) {
      if (verbose) {
        String msg = e.getMessage();
        if (msg == null)
          msg = "Guru Not Found";
        new RiMessageDialog( null, "Guru Connect Error", "Error Connecting to Guru at " + guruConnectInfo + " because:\n " + msg, 10, true);
      }
    }
    return _guru;
  }



  /**
   * Connects to the guru at the given ip and port if not already connected.
   * Connection errors are thrown to the caller.
   */
  public synchronized static GuruMgr instance(String ipAddr, String port) throws Exception {
    GuruConnectInfo guruConnectInfo = new GuruConnectInfo(ipAddr, port);
    String ipAndPort = guruConnectInfo.toString();
    _guru = (GuruMgr)_gurus.get( ipAndPort);
    if (_guru == null) {
      hookUp(guruConnectInfo);
    }
    return _guru;
  }


  /**
   * Connects to the guru at the given ip and port if not already connected.
   * Might pop a dialog about the outcome when verbose.
   */
  public synchronized static GuruMgr instance(String ipAddr, String port, boolean verbose) {
    GuruConnectInfo guruConnectInfo = new GuruConnectInfo(ipAddr, port);
    String ipAndPort = guruConnectInfo.toString();
    _guru = (GuruMgr)_gurus.get( ipAndPort);
    if (_guru != null)
      return _guru;
    try {
      hookUp(guruConnectInfo);
      if (verbose) {
        if (_guru == null) {
          new RiMessageDialog( null, "Guru Connect Error", "Unable To connect to Guru at " + guruConnectInfo, 10, true);
        }
        else {
          new RiMessageDialog( null, "Guru Connect", "Connected to Guru at " + guruConnectInfo, 10, true);
        }
      }
    }
    catch (Exception e) {
      if (verbose) {
        new RiMessageDialog( null, "Guru Connect Error", "Error Connecting to Guru at " + guruConnectInfo + "because:\n" + e.getMessage(), 10, true);
      }
    }
    return _guru;
  }


  /**
   * Connects to the local guru.
   * Usually used in situations with no ip obvious.
   */
  public static GuruMgr localHookup( boolean verbose) {
    Exception exceptionSav = null;
    String msg;
    // A null address is passed for the local guru.
    GuruConnectInfo localGuruConnectInfo = new GuruConnectInfo(null);
    try {
      GuruMgr localGuru = instance( localGuruConnectInfo.toString(), false);
      if (localGuru != null)
        return _guru;
    }
    catch (Exception e) {
      exceptionSav = e;
    }
    if (verbose) {
      msg = "Unable to Connect To A Local Guru";
      if (exceptionSav != null) {
        // A NullPointerException during connect is taken to mean no local guru exists.
        if (exceptionSav instanceof NullPointerException) {
          msg += "\n(No Local Guru Seems to be Available)";
        }
        else {
          msg +=  "\nbecause: " + exceptionSav.getMessage();
        }
      }
      new RiMessageDialog( null, "Guru Connect", msg, 10, true);
    }
    return null;
  }


  /**
   * Connects to the local guru and registers the RiRi with it, so the GuruMgr knows
   * which RiRi is currently controlling it.
   * @param riApplication RiRi application you are currently trying to enable
   * @param buttonText what to show on the button for this RiRi, if you would like to be able to cancel its operation
   * @param verbose true to show errors like guru not found if any
   * @return GuruMgr instance in which to call enableSM
   */
  public static GuruMgr hookupAndRegister( RiriApp riApplication, String buttonText, boolean verbose) {
    GuruMgr guru = localHookup( verbose);
    if( guru != null) guru.registerRiriApp( riApplication, buttonText);
    return guru;
  }


  /** Connects to the local guru and enables its SM.
   * <p>Errors are printed, and also shown in a dialog when verbose.
   * @return true if SM was enabled
   */
  public static boolean enableSm( boolean verbose) {
    String errMsg = null;
    GuruMgr guru = localHookup( verbose);

    if (guru == null) {  // localHookup pops a message if guru not found, when verbose
      errMsg = "No Guru Found";
    }
    else {
      try {
        guru.enableSM( true);
      }
      catch (Exception e) {
        errMsg = "Enabling of SM failed because " + e;
      }
    }
    if (errMsg != null) {
      if (verbose)
        JOptionPane.showMessageDialog( null, errMsg,
                                       "Error enabling SM", JOptionPane.ERROR_MESSAGE);
      System.out.println( "Error enabling SM (in GuruAccess.enableSm()): " + errMsg);
    }

    if (errMsg == null)
      return true;
    return false;
  }


  public static boolean reconnectToGuru( String ipAndPort) throws Exception {
    boolean connected = false;
    // Dropping the existing entry first makes instance() open a new connection instead of
    // returning the cached one. Connect failures propagate to the caller.
    close( ipAndPort);
    GuruAccess.instance( ipAndPort);
    if (isGuruOpen( new GuruConnectInfo( ipAndPort))) {
      connected = true;
    }
    return connected;
  }


  public static void main( String[] args) {
    try {
      // Creates local.guruid if there is no current guru and no valid stored id.
      System.out.println( "Guru ID = " + getId());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

}

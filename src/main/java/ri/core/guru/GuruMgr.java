/*
 * Abstract base for a guru client: subclasses supply the connection and every query, retrieve,
 * save and delete operation, while this class keeps the per-instance query scope, the super-user
 * flag, the connection info, a listener list and a switch for the local cache. makeGuruscopeString
 * builds scope strings from comma-separated text, and they are stored in _guruScope. getGuruScope
 * reads them back and appends the super-user marker when that mode is on. setGuruScope and
 * restoreGuruScope share _savedGuruScope, so they pair up only one level deep. Static helpers read
 * and write raw bytes in the local file system without any connection.
 */
package ri.core.guru;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.guru.cache.LocalGuruCache;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmBytesReceiver;
import ri.core.pipe.PipeClient;
import ri.core.pipe.Pkt;
import ri.core.riri.Ripload;
import ri.core.riri.RiriApp;
import ri.core.riri.RiriSep;
import ri.core.util.Csv;

public abstract class GuruMgr
{
  public static final String SCOPE_ALL    ="SCOPE=ALL";
  public static final String SCOPE_LOCAL  ="SCOPE=LOCAL";
  public static final String SCOPE_REMOTE ="SCOPE=REMOTE";
  public static final String SCOPE_SYSTEM ="SCOPE=SYSTEM";

  public static final String ACCESS_SUPERUSER="\u001DUSER=SYSTEM";
  /**
   * Null, and the mode checks compare by reference against this and ACCESS_SUPERUSER.
   */
  public static final String ACCESS_NORMAL=null;


  //----------------

  private static String DEFAULT_GURUSCOPE ="\u001DSCOPE=ALL";

  /**
   * Copied from the static default at construction, so a later setDefaultGuruScope changes only
   * new instances and the fallbacks in setGuruScope and restoreGuruScope.
   */
  private String _guruScope       =DEFAULT_GURUSCOPE;
  /**
   * One slot only: a second setGuruScope overwrites it, so a restore returns to the scope just
   * before the latest set.
   */
  private String _savedGuruScope  =null;      // used by setGuruScope and restoreGuruScope
  private String _accessMode      =ACCESS_NORMAL;

  /**
   * Raw list of GuruMgrListener; addGuruMgrListener keeps each listener at most once.
   */
  private ArrayList _guruMgrListeners   =new ArrayList();

  private GuruConnectInfo _guruConnectInfo =null;

  /**
   * Opened and closed by localCacheEnable; each localCache_ hook returns at once while it is
   * closed.
   */
  private LocalGuruCache _cache  =new LocalGuruCache(null,null);


  //----------------

  protected GuruMgr() {}


  /**
   * true opens the cache with argument true; false closes it.
   */
  public void localCacheEnable(boolean doEnable) {
    if(doEnable) {
      _cache.open(true); 
    }
    else {
      _cache.close();
    }
  }

  protected void localCache_fetched(Query query,byte data[][]) {
    if(!_cache.isOpen()) return;
  }

  protected void localCache_fetched(byte[] message,Pkt rcvdPkt) {
    if(!_cache.isOpen()) return;
  }

  protected void localCache_fetched(Query query,Pkt rcvdPkt) {
    if(!_cache.isOpen()) return;
  }

  protected void localCache_query(Query query,String tmpCacheTargetKey,Pkt rcvdPkt) {
    if(!_cache.isOpen()) return;
  }

  protected void localCache_query(Query query,List list,Pkt rcvdPkt) {
    if(!_cache.isOpen()) return;
  }

  protected void localCache_query(Query query,Pkt rcvdPkt) {
    if(!_cache.isOpen()) return;
  }

  protected void localCache_save(Object anyStreamOrListOrKeyValPairEtc) {
    if(!_cache.isOpen()) return;
  }

  protected void localCache_save(KeyValMap attribs, byte[] data,Pkt rcvdPkt) {
    if(!_cache.isOpen()) return;
  }

  protected void localCache_save(KeyValMap attribs, InputStream in,Pkt rcvdPkt) {
    if(!_cache.isOpen()) return;
  }



  //----------------

  public void addGuruMgrListener(GuruMgrListener l) {
    if(!_guruMgrListeners.contains(l))  _guruMgrListeners.add(l);
  }

  public void removeGuruMgrListener(GuruMgrListener l) { 
    _guruMgrListeners.remove(l);
  }

  /**
   * Notifies, through guruMgrClosed, every listener registered at the moment of the call.
   */
  public void closeUpGuruModel() {
    fireGuruMgrClosed();
  }

  public void tellGuruToClose() {
  }

  /**
   * Listeners are copied to an array first, so a listener that removes itself or another inside
   * guruMgrClosed doesn't disturb the loop, and every listener present at the start is called.
   */
  private void fireGuruMgrClosed() {
    int len=_guruMgrListeners.size();
    GuruMgrListener[] gml=new GuruMgrListener[len];
    for(int i=0;i<len;i++) gml[i]=(GuruMgrListener)_guruMgrListeners.get(i);
    for(int i=0;i<len;i++) gml[i].guruMgrClosed(this);
  }

  /**
   * Calls guruMgrReconnected on each listener in registration order, reading the live list
   * directly.
   */
  protected void fireGuruMgrReconnected() {
    int len=_guruMgrListeners.size();
    for(int i=0;i<len;i++) ((GuruMgrListener)_guruMgrListeners.get(i)).guruMgrReconnected(this);
  }


  //----------------

  public abstract PipeClient getPipeClient();

  public abstract String getPipeClientName();

  public abstract KeyValMap getPipeConnectionInfo();

 /**
  * Registers specified RiriApp so the SM database knows when it goes up or down.
  */
  public abstract void registerRiriApp(RiriApp app,String uiName);

  public abstract void registerRiriApp(RiriApp app,String uiName, boolean showGui);

  public abstract void registerSmBytesReceiver(SmBytesReceiver smreceiver,String uiName, boolean showGui);

  public abstract void unregisterRiriApp(RiriApp app);

  public abstract void setRiriAppButtonText(String text) throws GuruException;


  /**
   * Initialize GuruModel.
   */
  public abstract GuruMgr initGuruModel() throws java.io.IOException;

  /** 
   * Returns true if guru model is connected.
   */
  public abstract boolean isGuruOpen();


  /**
   * Read by toString and getIpAndPortAsString, which both show "(none)" while it is null.
   */
  protected void setGuruConnectInfo(GuruConnectInfo guruConnectInfo) {
    _guruConnectInfo=guruConnectInfo;
  }

  public GuruConnectInfo getGuruConnectInfo() {
    return _guruConnectInfo;
  }

  public abstract List userChange(KeyValMap attribs) throws GuruException;

  public abstract KeyValPair attributeQuery(String key) throws GuruException;

  public abstract void attributeSet(KeyValPair newGapPair) throws GuruException;

  public abstract String attributesForObject(Query query) throws GuruException;

  public abstract Ripload attributesForObjectAsPayload(Query query) throws GuruException;

  public abstract List attributesForObjectAsList(Query query) throws GuruException;

  public abstract void enableSM(boolean onOff) throws IOException;


  public abstract String guruClone(KeyValMap sirs_for_new_stream, byte[] data) throws GuruException;

  public abstract byte[][] guruRetrieve(Query query) throws GuruException;

  public abstract StreamAndByteArray guruRetrieveAsStream(Query query) throws GuruException;

  public abstract String guruSave(byte data[][]) throws GuruException;

  public abstract String guruSave(StreamAndByteArray data) throws GuruException;

  public abstract void keyDelete(Query query,List keys) throws GuruException;

  public abstract KrqMap keyRangeQuery(Query query,List keys) throws GuruException;

  public abstract String[] keyRangeQuery_1Key(Query query,String key) throws GuruException;

  public abstract void keySet(Query query,KeyValMap pairs) throws GuruException;

  public abstract List keysQuery(Query query) throws GuruException;

  public abstract KvqList keyValuesQuery(Query query,List keys) throws GuruException;

  public abstract List keyValuesQuery_1Key(Query query,String key) throws GuruException;

  public abstract String keyValuesQuery_1Key(QuerySingle query,String key) throws GuruException;


  public abstract byte[] localObjectRetrieve(Query query) throws GuruException;

  public abstract Ripload localObjectRetrieveAsPayload(Query query) throws GuruException;

  public abstract void objDelete(Query dq) throws GuruException;

  public abstract void objObsolete(Query query) throws GuruException;

  public abstract String objectReclaim(Query query) throws GuruException;

  public abstract byte[] objRetrieve(Query query) throws GuruException;
 
  public abstract Ripload objRetrieveAsPayload(Query query) throws GuruException;
  
  public abstract InputStream objRetrieveAsStream(Query query) throws GuruException;

  public abstract byte[][] objRetrieveAll(Query query) throws GuruException;

  public abstract List objSave(KeyValMap sirs,byte[] data) throws GuruException;

  public abstract List objSave(KeyValMap sirs,InputStream in) throws GuruException;

  public abstract KvqList parentKeyValues(Query query,List keys) throws GuruException;

  /** Send then receive bytes; returns the received Pkt */
  public abstract Pkt sendReceiveBytes(byte b[],byte marker[]) throws GuruException;


  /** Broadcast the given system message */
  public abstract void systemMessageBroadcast(GuruSystemMessage sm) throws GuruException;

  /** Broadcast byte array contents as a system message */
  public abstract void systemMessageBroadcast(byte b[]) throws GuruException;


  /**
   * Reads the whole file into one array sized from file.length() with a single read call; a null
   * file gives null, and any exception during open or read becomes GuruException code 1 naming the
   * absolute path.
   */
  public static byte[] objRetrieveFromFileSystem(File file) throws GuruException {
    if(file==null)  return null;
    InputStream din=null;
    try {
      int flen=(int)file.length();
      din=new FileInputStream(file);
      byte[] buffer=new byte[flen];
      int cnt=din.read(buffer);
      // When fewer bytes arrive than the length, only a console warning is printed and the
      // full-length buffer is still returned.
      if(cnt!=flen) {
        System.out.println("GuruMgr.objRetrieveFromFileSystem. Warning: read "+cnt+" bytes but expected "+flen);
      }
      return buffer;
    }
    catch(Exception e) {
      throw new GuruException(1,"Error retrieving bytes from file ["+file.getAbsolutePath()+"] "+e);
    } 
    finally {
      // Close errors, including those raised when the stream never opened, are swallowed so the
      // result or the exception already set stands.
      try { din.close();  } catch(Exception e) {}
    }
  }  

  /**
   * Copies the file through a 1024-byte buffer into a growing ByteArrayOutputStream, looping while
   * available() reports bytes; failures become GuruException code 1.
   */
  public static byte[] objRetrieveFromFileSystem_PREV(File file) throws GuruException {
    InputStream din=null;
    byte[] buffer=new byte[1024];
    try {
      din=new BufferedInputStream(new FileInputStream(file));
      ByteArrayOutputStream baos=new ByteArrayOutputStream();
      while(din.available()>0) {
        int cnt=din.read(buffer);
        baos.write(buffer,0,cnt);
      }
      return baos.toByteArray();
    }
    catch(Exception e) {
      throw new GuruException(1,"Error retrieving bytes from file ["+file.getAbsolutePath()+"] "+e);
    } 
    finally {
      try {  din.close(); } catch(Exception e){}   // no-op on error
    }
  }

  /**
   * Overwrites the file with data, and a null array leaves an empty file; then returns the values
   * of attribs as a new list, or null when attribs is null. The attribs appear only in the error
   * message, never in the file.
   */
  public static List objSaveToFileSystem(File file, KeyValMap attribs,byte[] data) throws GuruException {
    int len;
    BufferedOutputStream dout=null;
    try {
      dout=new BufferedOutputStream(new FileOutputStream(file));
      len=data==null?0:data.length;
      // Each single-byte write goes into the BufferedOutputStream, which passes the bytes on to
      // the file in blocks.
      for(int i=0;i<len;i++) dout.write(data[i]);
      dout.flush();   // a failed write (e.g. a full disk) is reported, not lost with the close
    }
    catch(Exception e) {
      throw new GuruException(1,"Error Saving file ["+file.getAbsolutePath()+"] Attribs=["+attribs+"]: "+e);
    } 
    finally {
      try {  dout.close(); } catch(Exception e){}   // no-op on error
    }

    // Reached only after a successful write, because a write failure throws before this point.
    if(attribs==null) return null;
    List list=new ArrayList();
    Iterator it=attribs.values().iterator();
    while(it.hasNext()) list.add(it.next());
    return list;
  }


  @Override
  public String toString() {
    return _guruConnectInfo==null?"(none)":_guruConnectInfo.toString();
  }

  /**
   * Sets the default <i>only</i> if is not null, empty, or blank.
   */
  public static void setDefaultGuruScope(String defaultScope) {
    // Null or blank input makes makeGuruscopeString return null, which leaves the default as it
    // is.
    String tmp=makeGuruscopeString(defaultScope);
    if(tmp!=null) {
      DEFAULT_GURUSCOPE=tmp;
    }
  }

  /**
   * Translates a comma delimited text descriptor into a guruscope string. 
   * For example:<br><i>makeGuruscopeString("SCOPE=REMOTE,SCOPE=LOCAL") returns "&#0029;SCOPE=REMOTE&#0029;SCOPE=LOCAL".</i><br>
   */
  private static String makeGuruscopeString(String scope)
  {
    // Input is trimmed before splitting; each element gets RiriSep.CSEP2 in front of it, so n
    // elements give n separators and no trailing one.
    String[] sa=Csv.toArray(scope==null?null:scope.trim());
    int len=sa==null?0:sa.length;
    // Null when the text is null or yields no elements, which callers treat as "keep the default".
    if(len==0) return null;   
    StringBuffer sb=new StringBuffer();
    for(int i=0;i<len;i++) {
    	sb.append(RiriSep.CSEP2);
    	sb.append(sa[i]);
    }
    return sb.toString();
  }

  
  /**
   * Unlike getName and getGuruTime, failures propagate as GuruException.
   */
  public String getId() throws GuruException {
    return attributeQuery("GURUID").getVal();
  }
  
  public String getName() {
    // Any failure of the query, including a null pair, yields "Unknown".
    try { 
      return attributeQuery("NAME").getVal();
    } catch(Exception e) { }
    return "Unknown";
  }

  public String getGuruTime() {
    // Any failure yields an empty string.
    try {
      return attributeQuery("GURUTIME").getVal();
    } catch(Exception e) { }
    return "";
  }

  public String getIpAndPortAsString() {  // for display purposes
    return _guruConnectInfo==null?"(none)":_guruConnectInfo.toString();
  }


  public String getGuruScope() {
  	return _accessMode==ACCESS_NORMAL ? _guruScope : _guruScope+ACCESS_SUPERUSER; 
  }
  public boolean 	isLocalScope() {
  	// Checks the stored scope without the super-user suffix, and only its last element:
  	// "SCOPE=REMOTE,SCOPE=LOCAL" gives true, while "SCOPE=LOCAL,SCOPE=REMOTE" gives false.
  	return _guruScope.endsWith(SCOPE_LOCAL); 
  }

  public void setGuruScope(String guruScope) {
    // Saved before parsing, so even an empty argument, which resets to the default, can be undone
    // by restoreGuruScope.
    _savedGuruScope=_guruScope;
    String tmp=makeGuruscopeString(guruScope);		
    _guruScope=tmp==null?DEFAULT_GURUSCOPE:tmp;
  }

  public void restoreGuruScope() {
    // The saved slot isn't cleared, so repeated restores give the same scope; with nothing saved
    // it falls back to the current default.
    _guruScope=_savedGuruScope;
    if(_guruScope==null) {
    	_guruScope=DEFAULT_GURUSCOPE;
    }
  }


  public void setSuperUserMode(boolean on) {
  	// Stores the constant itself so the reference comparisons in getGuruScope and isSuperUserMode
  	// match.
  	_accessMode=on?ACCESS_SUPERUSER:ACCESS_NORMAL;
  }

  public boolean isSuperUserMode() {
  	return _accessMode==ACCESS_SUPERUSER?true:false;	
  }


  //----------------

}

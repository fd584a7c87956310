/*
 * Gives the Guru manager API over a pipe connection to a separate Guru process. The constructor
 * opens a PipeClient and registers this object as its listener, and reconnect events rebuild three
 * cached packets addressed either to the remote Guru object or to every receiver. Nearly every
 * query or save method follows the same steps: write an operation code and its arguments into the
 * shared request-and-reply packet, send it with sendRec, return null when no reply comes, record
 * the reply through a localCache_ method, then decode the payload. Closing the connection drops
 * the PipeClient, after which each request fails with a wrapped "No connection" error.
 */
package ri.core.guru;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.container.QuickList;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmBytesReceiver;
import ri.core.pipe.Header;
import ri.core.pipe.PipeClient;
import ri.core.pipe.PipeClientListener;
import ri.core.pipe.Pkt;
import ri.core.pipe.RiriKeys;
import ri.core.riri.RipNode;
import ri.core.riri.Ripload;
import ri.core.riri.RiriApp;

/**
 *  A GuruMgr which accesses a *remote* Guru process.
 */
public class GuruMgrRemote extends GuruMgr implements PipeClientListener {

   /**
    *  Connects to the remote Guru described by the given connect info.
    *
    *  @see #connectTo connectTo
    */
   public GuruMgrRemote(GuruConnectInfo guruConnectInfo) throws IOException {
      //..May throw IOException
      connectTo(guruConnectInfo);
   }

   /**
    *  Override default socket timeout value.
    */
   public static void setDefaultSocketTimeout(int setSotimeout_mSec) {
      // Delegates to PipeClient's static setting, so the value belongs to the pipe client class
      // rather than to this manager.
      PipeClient.setDefaultSocketTimeout(setSotimeout_mSec);
   } //***** setDefaultSocketTimeout


   /**
    * The single connection to the remote Guru. It is null before connectTo and again after
    * closeUpGuruModel, so each method checks it before use.
    */
   private PipeClient _pipeClient = null;


   /**
    * Connect this QueryManager to a local or remote server.
    * An already open pipe is closed first.
    *
    * @return connection info returned by the pipe client.
    */
   private String connectTo(GuruConnectInfo connectInfo) throws IOException {

      // The first call creates the client and registers this object for close and reconnect
      // events. Later calls reuse that client and its listener, and close a pipe that is still
      // open so that init starts from a closed state.
      if (_pipeClient == null) {
         _pipeClient = new PipeClient();

         // register this class as a listener on the pipeClient
         _pipeClient.addListener(this);
      } else if (_pipeClient.isPipeOpen()) {
         _pipeClient.close();
      }

      //..May throw IOException
      String connectedTo = _pipeClient.init(connectInfo, true, true, true);

      // Recorded only after init succeeds; if init throws, the previous connect info is kept.
      setGuruConnectInfo(connectInfo);
      return connectedTo;
   }


   /* (non-Javadoc)
    * @see ri.core.guru.GuruMgr#initGuruModel()
    */
   public GuruMgr initGuruModel() throws IOException {

      // Nothing to do here because the constructor already opened the connection; this is returned
      // for chaining.
      return this;
   } //***** initGuruModel


   /**
    * Request packet whose header carries the want-reply flag. Every query, save and delete method
    * rewrites its payload, so a request must be sent before the next one starts building. Within
    * this class only updateCachedConnectionInfo assigns it; while it is null, a request method's
    * first payload call throws, and the catch turns that into a GuruException.
    */
   public Pkt _sendRecPkt = null;

   /**
    * Same destination as _sendRecPkt but with zero flags; no method in this class sends it.
    */
   public Pkt _sendPkt = null; // "no ret val"

   /**
    * Addressed to destination 255. Both systemMessageBroadcast methods send it with sendIt, so no
    * reply is awaited.
    */
   public Pkt _broadcastPkt = null; // "no ret val"

   /**
    * Rebuilds the cached packets for the current PipeClient connection.
    * Called after the PipeClient has reconnected.
    */
   private void updateCachedConnectionInfo() throws IOException {
      // The -1 is overwritten by the lookup below before it is used.
      int guruKey = -1;

      // Because the old packet is cleared first, a throw from the checks or lookup below leaves
      // _sendRecPkt null, while _sendPkt and _broadcastPkt keep their earlier values.
      if (_sendRecPkt != null) {
         _sendRecPkt = null;
      }

      //..May throw an IOException
      if (_pipeClient == null) {
         throw new IOException("No Guru connection.");
      }

      // lookup sendRec destination first
      guruKey = _pipeClient.createObjectOverRiri("RiGuru", "", false);

      // All three packets take the key dictionary of the current pipe client, which is why they
      // are rebuilt whenever that client reconnects.
      RiriKeys pktKeys = _pipeClient.getKeysDict();

      // The destination is the key returned by the lookup, so requests that expect a reply reach
      // the remote Guru object of the current session.
      _sendRecPkt = new Pkt(new Header(3, guruKey, Header.WANT_REPLY, -1), null, pktKeys);

      _sendPkt = new Pkt(new Header(3, guruKey, 0, 0), null, pktKeys);

      // destination 255 addresses all receivers
      _broadcastPkt = new Pkt(new Header(3, 255, 0, 0), null, pktKeys);

   } ////***** updateCachedConnectionInfo()


   /* (non-Javadoc)
    * @see ri.core.guru.GuruMgr#closeUpGuruModel()
    */
   public void closeUpGuruModel() {
      // The base class cleanup runs first. The listener is removed before close, so this object
      // stops hearing events from the pipe it discards. The field is then nulled, so later
      // requests report "No connection".
      super.closeUpGuruModel();

      if (_pipeClient != null) {
         _pipeClient.removeListener(this);
         _pipeClient.close();
         _pipeClient = null;
      }

   } ////***** closeUpGuruModel()


   ///////////// Implementation of PipeClientListener methods ///////////////////


   /* (non-Javadoc)
    * @see ri.core.pipe.PipeClientListener#connectionClientClosed()
    */
   public void connectionClientClosed() {

      // A closed pipe tears down this manager. After this, isGuruOpen returns false and requests
      // fail.
      closeUpGuruModel();

   } // connectionClientClosed()


   /* (non-Javadoc)
    * @see ri.core.pipe.PipeClientListener#connectionClientReconnected()
    */
   public void connectionClientReconnected() {

      // A failed rebuild is printed and swallowed so that the reconnect is still announced below.
      // In that case _sendRecPkt may be null, and requests fail with a wrapped exception.
      try {
         updateCachedConnectionInfo();
      } catch (Exception e) {
         System.out.println("GuruMgrRemote:: error reinitializing cached packets after PipeClient reconnect: " + e);
         e.printStackTrace();
      }

      fireGuruMgrReconnected();

   } // ***** connectionClientReconnected()


   ///////////// End of implementation of PipeClientListener methods ///////////////////

   public String toString() {
      // After closeUpGuruModel the bracketed part shows null.
      return getIpAndPortAsString() + "[" + _pipeClient + "]";
   } //***** toString()


   public PipeClient getPipeClient() {
      return _pipeClient;
   } //***** getPipeClient()

   /**
    * The base class acts first. The method then broadcasts an attribute set with an empty
    * ButtonText value to every receiver. With no client it returns after the base call, and a send
    * failure is only printed.
    */
   public void tellGuruToClose() {
      super.tellGuruToClose();

      if (_pipeClient == null) {
         return;
      }

      // A fresh packet is built from the current client's keys instead of reusing _broadcastPkt,
      // so this does not depend on the cached packets having been built.
      Pkt pkt = new Pkt(new Header(3, 255, 0, 0), null, _pipeClient.getKeysDict());

      pkt.startPayload("AS");
      pkt.addToPayload("ButtonText=");

      try {
         _pipeClient.sendIt(pkt);
      } catch (IOException e) {
         System.err.println("ERROR closing guru:" + e);
      }
   } //***** tellGuruToClose

   /**
    * Null when there is no client.
    */
   public String getPipeClientName() {
      String name = null;

      if (_pipeClient == null) {
         name = null;
      } else {
         name = _pipeClient.getRiRiName();
      }

      return name;
   } //***** getPipeClientName



   /* (non-Javadoc)
    * @see ri.core.guru.GuruMgr#getPipeConnectionInfo()
    */
   public KeyValMap getPipeConnectionInfo() {

      // Null when disconnected; otherwise the authentication connect info held by the pipe client.
      return _pipeClient == null ? null : _pipeClient.getAuthConnectInfo();
   } //***** getPipeConnectionInfo

   /* (non-Javadoc)
    * @see ri.core.guru.GuruMgr#registerRiriApp(ri.core.riri.RiriApp, java.lang.String)
    */
   public void registerRiriApp(RiriApp ririApp, String uiName) {
      // Registration is silently skipped while there is no connection, and this class keeps no
      // record of it for a later connection.
      if (_pipeClient != null) _pipeClient.registerRiriApp(ririApp, uiName);
   }

   /* (non-Javadoc)
    * @see ri.core.guru.GuruMgr#registerRiriApp(ri.core.riri.RiriApp, java.lang.String, boolean)
    */
   public void registerRiriApp(RiriApp ririApp, String uiName, boolean showGui) {
      if (_pipeClient != null) _pipeClient.registerRiriApp(ririApp, uiName, showGui);
   }

   /* (non-Javadoc)
    * @see ri.core.guru.GuruMgr#registerSmBytesReceiver(ri.core.guru.sm.SmBytesReceiver, java.lang.String, boolean)
    */
   public void registerSmBytesReceiver(SmBytesReceiver smBytesReceiver, String uiName, boolean showGui) {
      if (_pipeClient != null) _pipeClient.registerSmBytesReceiver(smBytesReceiver, uiName, showGui);
   }

   public void unregisterRiriApp(RiriApp ririApp) {
      if (_pipeClient != null) _pipeClient.unregisterRiriApp(ririApp);
   }

   /**
    * False both when there is no client and when the client's pipe is closed.
    */
   public boolean isGuruOpen() {

      return _pipeClient == null ? false : _pipeClient.isPipeOpen();
   }

   /**
    * Unlike the request methods, this throws the code 1000 error directly rather than wrapped.
    */
   public void setRiriAppButtonText(String butnText) throws GuruException {
      if (_pipeClient == null) {
         throw new GuruException(1000, "No connection");
      } else {
         _pipeClient.setRiriAppButtonText(butnText);
      }
   }

   /**
    * Sends "UC" with the attribute map and returns the first list of the reply payload. Nothing is
    * cached.
    */
   public List userChange(KeyValMap attribs) throws GuruException {

      try {
         _sendRecPkt.startPayload("UC");
         _sendRecPkt.addToPayload(attribs);
         Pkt rcvd = null;

         // The connection check comes after the payload is written. If the client is null, the
         // coded exception thrown here is caught below and rethrown inside another GuruException,
         // so callers see code 1000 only as the cause.
         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }

         rcvd = _pipeClient.sendRec(_sendRecPkt);

         // A missing reply yields null rather than an error, so callers must check for it.
         if (rcvd == null) return null;

         Ripload p = rcvd.getPayload();

         return p.getAsList(0, 0);

      } catch (Exception e) {
         throw new GuruException(e);
      }

   }

   /**
    * Sends "AQ" with one key and builds a KeyValPair from the reply's first parameter string.
    */
   public KeyValPair attributeQuery(String key) throws GuruException {

      try {
         _sendRecPkt.startPayload("AQ");
         _sendRecPkt.addToPayload(key);

         Pkt rcvd = null;
         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         rcvd = _pipeClient.sendRec(_sendRecPkt);
         if (rcvd == null) return null;
         return new KeyValPair(rcvd.getPayload().getParamAsString(0, 0));
      } catch (Exception e) {
         throw new GuruException(e);
      }
   }

   /**
    * Sends "AS". The reply is awaited but discarded, and nothing is cached.
    */
   public void attributeSet(KeyValPair kvPair) throws GuruException {
      try {
         _sendRecPkt.startPayload("AS");
         _sendRecPkt.addToPayload(kvPair);

         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         _pipeClient.sendRec(_sendRecPkt);
      } catch (Exception e) {
         throw new GuruException(e);
      }
   }

   /**
    * "Keys or attribute query" query has been sent to Remote Guru.
    *
    */
   public String attributesForObject(Query query) throws GuruException {

      try {
         // The current guru scope is appended directly to the two-letter code, so the remote side
         // receives code and scope as one string.
         _sendRecPkt.startPayload("KA" + getGuruScope()); // "KA" operation prepended
         _sendRecPkt.addToPayload(query);  // query object
         Pkt rcvd = null;

         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         rcvd = _pipeClient.sendRec(_sendRecPkt);
         if (rcvd == null) return null;
         // Returns the reply's first string without caching it, unlike
         // attributesForObjectAsPayload.
         return rcvd.getPayload().getAsString(0, 0);
      } catch (Exception e) {
         throw new GuruException(e);
      }
   }


   /**
    * "Keys or attribute query" query has been sent to Remote Guru.
    * The reply is cached locally and returned as a payload.
    */
   public Ripload attributesForObjectAsPayload(Query query) throws GuruException {

      try {
         _sendRecPkt.startPayload("KA" + getGuruScope()); // "KA" operation prepended
         _sendRecPkt.addToPayload(query);  // query object
         Pkt rcvd = null;

         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         rcvd = _pipeClient.sendRec(_sendRecPkt);

         if (rcvd == null) return null;

         // The whole reply packet is cached under the query before its payload is returned.
         localCache_query(query, rcvd);

         return rcvd.getPayload();

      } catch (Exception e) {
         throw new GuruException(e);
      }

   } ////***** attributesForObjectAsPayload


   public List attributesForObjectAsList(Query query) throws GuruException {
      try {
         // Unlike the other two attribute queries, no scope is appended here.
         _sendRecPkt.startPayload("KA"); // "KA" operation, no scope
         _sendRecPkt.addToPayload(query);  // query object
         Pkt rcvd = null;

         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         rcvd = _pipeClient.sendRec(_sendRecPkt);

         if (rcvd == null) return null;

         Ripload p = rcvd.getPayload();

         localCache_query(query, rcvd);

         return p.getAsList(0, 0);

      } catch (Exception e) {
         throw new GuruException(e);
      }
   } //***** attributesForObjectAsList

   /**
    * Before system messages are switched, the pipe's original session id, when present, is sent to
    * the Guru as the SmClient attribute; a null id skips that step. If attributeSet fails, the
    * pipe's own enableSM is never reached.
    */
   public void enableSM(boolean b) throws IOException {

      if (_pipeClient == null) {
         throw new IOException("No connection");
      }

      String thisSessionId = _pipeClient.getOriginalSessionId();

      if (thisSessionId != null) attributeSet(new KeyValPair("SmClient", thisSessionId));

      _pipeClient.enableSM(b);

   } //***** enableSM

   /**
    * Sends "GC" with the key map, plus the object bytes as a second sub-message when obj is not
    * null. The reply is cached with the keys and object, and its payload is returned as a string.
    */
   public String guruClone(KeyValMap keysDict, byte[] obj) throws GuruException {

      try {
         _sendRecPkt.startPayload("GC");
         _sendRecPkt.addToPayload(keysDict);
         if (obj != null) _sendRecPkt.newSubMsg(obj);

         Pkt rcvd = null;
         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         rcvd = _pipeClient.sendRec(_sendRecPkt);
         if (rcvd == null) return null;

         localCache_save(keysDict, obj, rcvd);
         return rcvd.getPayload().toString();
      } catch (Exception e) {
         throw new GuruException(e);
      }
   }

   /**
    * Sends "GR" in raw mode and returns a two-element array: index 0 holds the keys bytes and
    * index 1 the object bytes, both taken from the reply payload.
    */
   public byte[][] guruRetrieve(Query query) throws GuruException {

      try {
         _sendRecPkt.startPayload("GR");
         _sendRecPkt.addToPayload(query);

         Pkt rcvd = null;

         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         // Raw mode is on only for this exchange. The finally block switches it off on every path,
         // including a thrown exception.
         _pipeClient.setRawRiri(true);

         rcvd = _pipeClient.sendRec(_sendRecPkt);

         if (rcvd == null) return null;

         Ripload p = rcvd.getPayload();
         byte[] theKeys = p.getAsBytes(0);
         byte[] theObj = p.getAsBytes(1);

         byte[][] result = { theKeys, theObj };

         // Here the decoded array, not the packet, is what gets cached.
         localCache_fetched(query, result);

         return result;
      } catch (Exception e) {
         throw new GuruException(e);
      } finally {
         if (_pipeClient != null) _pipeClient.setRawRiri(false);
      }
   }


   /**
    * Like guruRetrieve, except the object comes back as an InputStream from payload item 1 and the
    * exchange uses the two-argument sendRec with -1. The keys are still bytes from item 0. The
    * packet itself is cached, not the decoded items.
    */
   public StreamAndByteArray guruRetrieveAsStream(Query query) throws GuruException {

      try {
         _sendRecPkt.startPayload("GR");
         _sendRecPkt.addToPayload(query);

         Pkt rcvd = null;

         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         _pipeClient.setRawRiri(true);

         rcvd = _pipeClient.sendRec(_sendRecPkt, -1);

         if (rcvd == null) return null;

         Ripload p = rcvd.getPayload();

         localCache_fetched(query, rcvd);

         byte[] theKeys = p.getAsBytes(0);

         InputStream theObj = p.getAsInputStream(1);

         return new StreamAndByteArray(theObj, theKeys);

      } catch (Exception e) {
         throw new GuruException(e);
      } finally {
         if (_pipeClient != null) _pipeClient.setRawRiri(false);
      }
   } //***** guruRetrieveAsStream



   /**
    * Input is validated outside the try, so code 99 (null array) and code 98 (not exactly two
    * items, for example a three-element array) reach the caller unwrapped. Item 0 is written as
    * the keys payload and item 1 as a sub-message.
    */
   public String guruSave(byte[][] keysObj) throws GuruException {

      if (keysObj == null) throw new GuruException(99, "guruSave received null data");

      if (keysObj.length != 2) throw new GuruException(98, "guruSave received illegal data. Must be 2 items: Keys and Object");

      try {
         _sendRecPkt.startPayload("GS");
         _sendRecPkt.addToPayload(keysObj[0]);

         if (keysObj != null) _sendRecPkt.newSubMsg(keysObj[1]);

         Pkt rcvd = null;

         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         rcvd = _pipeClient.sendRec(_sendRecPkt);

         if (rcvd == null) return null;

         // Only the input array is cached; the reply is not passed to the cache.
         localCache_save(keysObj);

         return rcvd.getPayload().toString();
      } catch (Exception e) {
         throw new GuruException(e);
      }
   } //*****  guruSave


   /**
    * Both the keys bytes and the stream must be non-null. Either one missing raises code 98 before
    * anything is written to the packet.
    */
   public String guruSave(StreamAndByteArray keysAndObjStream) throws GuruException {

      if (keysAndObjStream == null) throw new GuruException(99, "guruSave received null data");

      byte[] keys = keysAndObjStream.getByteArray();
      InputStream theObj = keysAndObjStream.getStream();

      if (keys == null) throw new GuruException(98, "Attempted guruSave with no keys. Ignored.");

      if (theObj == null) throw new GuruException(98, "Attempted guruSave with no data. Ignored.");

      try {
         _sendRecPkt.startPayload("GS");

         _sendRecPkt.addToPayload(keys);

         // The stream goes in as the sub-message; this method does not close it.
         _sendRecPkt.newSubMsg(theObj);

         Pkt rcvd = null;
         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         rcvd = _pipeClient.sendRec(_sendRecPkt);

         if (rcvd == null) return null;

         localCache_save(keysAndObjStream);

         return rcvd.getPayload().toString();
      } catch (Exception e) {
         throw new GuruException(e);
      }
   } //*****  guruSave

   // ###############   Keys operations ###############################################

   public void keyDelete(Query query, List keysToDel) throws GuruException {
      // Sends "KD" with the query and the list of key names. Any reply is ignored, and nothing is
      // cached.
      try {
         _sendRecPkt.startPayload("KD");
         _sendRecPkt.addToPayload(query);
         _sendRecPkt.addToPayload(keysToDel);

         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         _pipeClient.sendRec(_sendRecPkt);

      } catch (Exception e) {
         throw new GuruException(e);
      }
   }

   /**
    * Sends "KR" plus scope with the query and key names. The packet is cached under both, and the
    * first payload tree is wrapped together with the names in a KrqMap.
    */
   public KrqMap keyRangeQuery(Query query, List keyNames) throws GuruException {

      try {
         _sendRecPkt.startPayload("KR" + getGuruScope());
         _sendRecPkt.addToPayload(query);
         _sendRecPkt.addToPayload(keyNames);
         Pkt rcvd = null;

         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         rcvd = _pipeClient.sendRec(_sendRecPkt);
         if (rcvd == null) return null;

         localCache_query(query, keyNames, rcvd);

         return new KrqMap(keyNames, rcvd.getPayload().getAsTree(0));

      } catch (Exception e) {
         throw new GuruException(e);
      }
   } //*****  keyRangeQuery


   public String[] keyRangeQuery_1Key(Query query, String key) throws GuruException {
      try {
         _sendRecPkt.startPayload("KR" + getGuruScope());
         _sendRecPkt.addToPayload(query);
         _sendRecPkt.addToPayload(key);

         Pkt rcvd = null;
         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         rcvd = _pipeClient.sendRec(_sendRecPkt);
         if (rcvd == null) return null;

         localCache_query(query, key, rcvd);

         // Only the first child of the first tree is read. A node becomes a string array, a
         // missing child becomes the shared empty array, and any other value becomes a one-element
         // array of its string form.
         Object ob = rcvd.getPayload().getAsTree(0).getChild(0);
         if (ob instanceof RipNode) {
            return ((RipNode) ob).getAsStringArray();
         } else {
            if (ob == null) return STRINGA0;
            return new String[] { ob.toString() };
         } // if
      } catch (Exception e) {
         throw new GuruException(e);
      }
   } //***** keyRangeQuery_1Key

   /**
    * Shared zero-length result returned when the reply holds no child, so no new array is made per
    * call.
    */
   private static final String[] STRINGA0 = new String[0];
   // .................................................................................

   public void keySet(Query query, KeyValMap keysBValues) throws GuruException {

      // Sends "KS" with the query and the key-to-value map. The reply is awaited but ignored.
      try {
         _sendRecPkt.startPayload("KS");
         _sendRecPkt.addToPayload(query);
         _sendRecPkt.addToPayload(keysBValues);

         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         _pipeClient.sendRec(_sendRecPkt);
      } catch (Exception e) {
         throw new GuruException(e);
      }

   } //***** keySet

   /**
    * Sends "KQ" plus scope, caches the packet, and returns the first list of the reply.
    */
   public List keysQuery(Query query) throws GuruException {
      try {
         _sendRecPkt.startPayload("KQ" + getGuruScope());
         _sendRecPkt.addToPayload(query);

         Pkt rcvd = null;
         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         rcvd = _pipeClient.sendRec(_sendRecPkt);
         if (rcvd == null) return null;

         localCache_query(query, rcvd);

         return rcvd.getPayload().getAsList(0, 0);
      } catch (Exception e) {
         throw new GuruException(e);
      }

   } //***** keysQuery

   /**
    * Sends "KV" plus scope with the query and key names. The packet is cached, and the first tree
    * is paired with the names in a KvqList.
    */
   public KvqList keyValuesQuery(Query query, List keyNames) throws GuruException {
      try {
         _sendRecPkt.startPayload("KV" + getGuruScope());
         _sendRecPkt.addToPayload(query);
         _sendRecPkt.addToPayload(keyNames);

         Pkt rcvd = null;
         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         rcvd = _pipeClient.sendRec(_sendRecPkt);
         if (rcvd == null) return null;

         localCache_query(query, keyNames, rcvd);

         return new KvqList(keyNames, rcvd.getPayload().getAsTree(0));
      } catch (Exception e) {
         throw new GuruException(e);
      }

   } //***** keyValuesQuery

   public List keyValuesQuery_1Key(Query query, String key) throws GuruException {
      try {
         _sendRecPkt.startPayload("KV" + getGuruScope());
         _sendRecPkt.addToPayload(query);
         _sendRecPkt.addToPayload(key);

         Pkt rcvd = null;

         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         rcvd = _pipeClient.sendRec(_sendRecPkt);
         if (rcvd == null) return null;

         localCache_query(query, key, rcvd);

         // Same shape as keyRangeQuery_1Key: a node gives its list, no child gives a new empty
         // list, and any other value gives a one-item QuickList of its string.
         Object ob = rcvd.getPayload().getAsTree(0).getChild(0);
         if (ob instanceof RipNode) {
            return ((RipNode) ob).getAsList();
         } else {
            if (ob == null) return new ArrayList(0);
            return new QuickList(ob.toString());
         } //if
      } catch (Exception e) {
         throw new GuruException(e);
      }

   } //**** keyValuesQuery_1Key

   /**
    * Sends a single-object query. The cache call comes before the null check, so it also runs with
    * a null reply, and the result is the reply packet's toString rather than its payload.
    */
   public String keyValuesQuery_1Key(QuerySingle qs, String key) throws GuruException {

      try {
         _sendRecPkt.startPayload("KV" + getGuruScope());
         _sendRecPkt.addToPayload(qs);
         _sendRecPkt.addToPayload(key);
         Pkt rcvd = null;
         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         rcvd = _pipeClient.sendRec(_sendRecPkt);
         localCache_query(qs, key, rcvd);
         if (rcvd == null) return null;
         return rcvd.toString();
      } catch (Exception e) {
         throw new GuruException(e);
      }
   } //***** keyValuesQuery_1Key

   //******* Obj Query operations ***************************************************

   public byte[] localObjectRetrieve(Query query) throws GuruException {

      // Delegates to objRetrieve, so this is still a request to the remote Guru.
      return objRetrieve(query);

   } //***** localObjectRetrieve



   public Ripload localObjectRetrieveAsPayload(Query query) throws GuruException {
      return objRetrieveAsPayload(query);
   } //***** localObjectRetrieveAsPayload


   /**
    * Deleting sends the same "OD" request as objObsolete.
    */
   public void objDelete(Query query) throws GuruException {

      objObsolete(query);

   } ////***** objDelete


   public void objObsolete(Query query) throws GuruException {

      try {
         _sendRecPkt.startPayload("OD");
         _sendRecPkt.addToPayload(query);

         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         _pipeClient.sendRec(_sendRecPkt);

      } catch (Exception e) {
         throw new GuruException(e);
      }

   } //***** objObsolete


   /**
    * Sends "OX" and returns the reply payload as a string; nothing is cached.
    */
   public String objectReclaim(Query query) throws GuruException {
      try {
         _sendRecPkt.startPayload("OX");
         _sendRecPkt.addToPayload(query);

         Pkt rcvd = null;
         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         rcvd = _pipeClient.sendRec(_sendRecPkt);
         if (rcvd == null) return null;

         return rcvd.getPayload().toString();

      } catch (Exception e) {
         throw new GuruException(e);
      }

   } //***** objectReclaim

   public byte[] objRetrieve(Query query) throws GuruException {

      Ripload r = objRetrieveAsPayload(query);

      // Payload item 0 holds the object bytes; a null reply gives null.
      return r == null ? null : r.getAsBytes(0);

   } //***** objRetrieve



   /**
    * Sends "OR" plus scope, and caches the whole reply packet before returning its payload.
    */
   public Ripload objRetrieveAsPayload(Query query) throws GuruException {

      try {
         _sendRecPkt.startPayload("OR" + getGuruScope());
         _sendRecPkt.addToPayload(query);

         Pkt rcvd = null;

         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }

         rcvd = _pipeClient.sendRec(_sendRecPkt);

         if (rcvd == null) return null;

         localCache_fetched(query, rcvd);

         return rcvd.getPayload();

      } catch (Exception e) {
         throw new GuruException(e);
      }
   } //*****  objRetrieveAsPayload


   public InputStream objRetrieveAsStream(Query query) throws GuruException {
      try {
         _sendRecPkt.startPayload("OR" + getGuruScope());
         _sendRecPkt.addToPayload(query);

         Pkt rcvd = null;
         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         // Uses the two-argument sendRec with -1, as guruRetrieveAsStream does. The returned
         // stream reads payload item 0 of a packet that has already been cached.
         rcvd = _pipeClient.sendRec(_sendRecPkt, -1);

         if (rcvd == null) return null;

         localCache_fetched(query, rcvd);

         return rcvd.getPayloadAsInputStream(0);

      } catch (Exception e) {
         throw new GuruException(e);
      }

   } ////***** objRetrieveAsStream()

   /**
    * Same flow as guruRetrieve but with "OA" plus scope. Returns keys at index 0 and object at
    * index 1, and caches that array.
    */
   public byte[][] objRetrieveAll(Query query) throws GuruException {

      try {
         _sendRecPkt.startPayload("OA" + getGuruScope());
         _sendRecPkt.addToPayload(query);
         Pkt rcvd = null;

         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }

         _pipeClient.setRawRiri(true);

         rcvd = _pipeClient.sendRec(_sendRecPkt);

         if (rcvd == null) return null;

         Ripload p = rcvd.getPayload();

         byte[] theKeys = p.getAsBytes(0);
         byte[] theObj = p.getAsBytes(1);

         byte[][] result = { theKeys, theObj };

         localCache_fetched(query, result);

         return result;
      } catch (Exception e) {
         throw new GuruException(e);
      } finally {
         if (_pipeClient != null) _pipeClient.setRawRiri(false);
      }

   } //***** objRetrieveAll

   // .................................................................................
   public List objSave(KeyValMap keysDict, byte[] obj) throws GuruException {
      try {
         _sendRecPkt.startPayload("OS");
         _sendRecPkt.addToPayload(keysDict);
         // A null obj sends the key map alone with no object sub-message, and the cache call still
         // receives the null.
         if (obj != null) _sendRecPkt.newSubMsg(obj);

         Pkt rcvd = null;
         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         rcvd = _pipeClient.sendRec(_sendRecPkt);
         if (rcvd == null) return null;

         localCache_save(keysDict, obj, rcvd);
         return rcvd.getPayload().getAsList(0, 0);
      } catch (Exception e) {
         throw new GuruException(e);
      }
   } //***** objSave 1


   /**
    * Stream form of objSave; a null stream is handled the same way as a null array above.
    */
   public List objSave(KeyValMap keysDict, InputStream din) throws GuruException {

      try {
         _sendRecPkt.startPayload("OS");
         _sendRecPkt.addToPayload(keysDict);
         if (din != null) _sendRecPkt.newSubMsg(din);

         Pkt rcvd = null;
         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         rcvd = _pipeClient.sendRec(_sendRecPkt);
         if (rcvd == null) return null;

         localCache_save(keysDict, din, rcvd);
         return rcvd.getPayload().getAsList(0, 0);
      } catch (Exception e) {
         throw new GuruException(e);
      }

   } //***** objSave 2

   /**
    * Sends "KP" with the query and key names. The reply is cached with both and returned as a
    * KvqList over its first tree.
    */
   public KvqList parentKeyValues(Query query, List keysVector) throws GuruException {

      Pkt rcvd = null;

      try {
         _sendRecPkt.startPayload("KP");
         _sendRecPkt.addToPayload(query);
         _sendRecPkt.addToPayload(keysVector);

         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         rcvd = _pipeClient.sendRec(_sendRecPkt);
         if (rcvd == null) return null;

         // cache the return list

         localCache_query(query, keysVector, rcvd);

         return new KvqList(keysVector, rcvd.getPayload().getAsTree(0));
      } catch (Exception e) {
         throw new GuruException(e);
      }
   }

   // .................................................................................

   public Pkt sendReceiveBytes(byte[] rawBytes, byte[] optionalPayload) throws GuruException {
      // Sends caller-built bytes with no operation code: startPayload takes no code, rawBytes
      // become the first sub-message, and optionalPayload, when not null, the second. Raw mode is
      // on only for this exchange. The reply packet is returned undecoded and uncached, and it may
      // be null.
      try {
         _sendRecPkt.startPayload();
         _sendRecPkt.newSubMsg(rawBytes);

         if (optionalPayload != null) _sendRecPkt.newSubMsg(optionalPayload);

         Pkt rcvdPkt = null;
         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         _pipeClient.setRawRiri(true);
         rcvdPkt = _pipeClient.sendRec(_sendRecPkt);

         return rcvdPkt;
      } catch (Exception e) {
         throw new GuruException(e);
      } finally {
         if (_pipeClient != null) _pipeClient.setRawRiri(false);
      }
   } //***** sendReceiveBytes()


   /**
    * Broadcasts a system message to the Guru.
    * No reply is expected.
    */
   public void systemMessageBroadcast(GuruSystemMessage sMsg) throws GuruException {
      // The message is converted to its byte form and sent through the cached broadcast packet
      // with sendIt, so there is no reply. If that packet was never built, the resulting exception
      // is wrapped.
      try {
         _broadcastPkt.startPayload();
         _broadcastPkt.addToPayload(sMsg.getAsRiriBytes());

         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         _pipeClient.sendIt(_broadcastPkt);

      } catch (Exception e) {
         throw new GuruException(e);
      }
   }

   /**
    * Broadcasts the bytes of a system message to the Guru.
    * No reply is expected.
    */
   public void systemMessageBroadcast(byte[] bMsg) throws GuruException {
      // Same as above, but the caller supplies the bytes directly.
      try {
         _broadcastPkt.startPayload();
         _broadcastPkt.addToPayload(bMsg);

         if (_pipeClient == null) {
            throw new GuruException(1000, "No connection");
         }
         _pipeClient.sendIt(_broadcastPkt);

      } catch (Exception e) {
         throw new GuruException(e);
      }
   }

} //***** GuruMgrRemote

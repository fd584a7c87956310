/*
 * Drives the remote Guru API end to end. A GuruStandIn server is started once on a free port, and
 * GuruAccess.instance hands out the GuruMgr for its address. Each test saves objects through that
 * manager and then queries, retrieves, edits, obsoletes, clones or messages them. All tests share
 * one server and connection, so each test saves under its own ObjClass (Q, R, K, O, C) to keep its
 * objects apart. afterCloseNoConnection closes the connection and then reconnects, so tests that
 * run after it can still reach the server.
 */
package ri.core.guru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.container.QuickList;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmBytesReceiver;
import ri.core.guru.sm.SmContent;
import ri.core.riri.RiriApp;
import ri.stub.guru.GuruStandIn;

/** The remote Guru API (GuruAccess / GuruMgrRemote) against the Guru stand-in on 127.0.0.1. */
public class GuruMgrRemoteTest {

   /**
    * Shared by all tests; started in startGuru and closed in stopGuru.
    */
   private static GuruStandIn _standIn;
   /**
    * The host:port text that GuruAccess uses to find the manager. The port is only known after the
    * server has started.
    */
   private static String _addr;

   @BeforeClass
   public static void startGuru() throws Exception {
      // Port 0 lets the server take any free port, which getPort then reports.
      _standIn = new GuruStandIn(0);
      _standIn.start();
      _addr = "127.0.0.1:" + _standIn.getPort();
   }

   @AfterClass
   public static void stopGuru() {
      // The client connection for the address is closed before the server itself stops.
      GuruAccess.close(_addr);
      _standIn.close();
   }

   private static GuruMgr guru() throws Exception {
      // Looked up on every call, so after reconnectToGuru the tests use whatever manager
      // GuruAccess then holds for the address.
      return GuruAccess.instance(_addr);
   }

   /** Saves an object of class cls named name (a new revision of prevCid if given); its Cid. */
   private static String save(String cls, String name, String prevCid, String body) throws Exception {
      // A given prevCid goes in as ri.sys.Cid, which makes the save a new revision of that object;
      // saveRevisionsAndQuery shows a2 with RevisionOf a1.
      KeyValMap keys = new KeyValMap("ri.sys.ObjClass=" + cls + ",Name=" + name, true);
      if (prevCid != null) keys.put("ri.sys.Cid", prevCid);
      List reply = guru().objSave(keys, body.getBytes());
      // The reply is a list of key=value entries; its ri.sys.Cid is the id of the saved object.
      return new KeyValMap(reply).getValFor("ri.sys.Cid");
   }

   @Test
   public void saveRevisionsAndQuery() throws Exception {
      String a1 = save("Q", "a1", null, "A one");
      String a2 = save("Q", "a2", a1, "A two");
      String b1 = save("Q", "b1", null, "B one");
      // Cids are 16 characters long and grow with each save, so a later revision compares greater.
      assertEquals(16, a1.length());
      assertTrue(a1.compareTo(a2) < 0);
      List keys = new QuickList("ri.sys.Cid,Name,ri.sys.RevisionOf,ri.sys.CreationDate,ObjHash");

      // A plain Query returns only the last revision of each chain, a2 and b1, so 2 rows.
      KvqList last = guru().keyValuesQuery(new Query("ri.sys.ObjClass=Q"), keys);
      assertEquals(2, last.size());
      assertEquals(a2, last.getMap(0).getValFor("ri.sys.Cid"));
      assertEquals(a1, last.getMap(0).getValFor("ri.sys.RevisionOf"));
      // A first save names itself in RevisionOf, so b1's value is its own Cid.
      assertEquals(b1, last.getMap(1).getValFor("ri.sys.RevisionOf"));
      assertEquals(40, last.getMap(1).getValFor("ObjHash").length());
      assertFalse(last.getMap(1).getValFor("ri.sys.CreationDate").isEmpty());

      // Query.ALL returns all 3 revisions. Filtering that list down to last revisions must give
      // the same rows as the plain query.
      KvqList all = guru().keyValuesQuery(new Query("ri.sys.ObjClass=Q", Query.ALL), keys);
      assertEquals(3, all.size());
      assertEquals(last.toString(), all.getLastRevisionOfList().toString());
      assertEquals(3, guru().keyValuesQuery(new Query("ri.sys.ObjClass=Q", -2), keys).size());
      // With criterion 1 the names are a1 and b1, the first object of each chain, not the later
      // revision a2.
      assertEquals(Arrays.asList("a1", "b1"), guru().keyValuesQuery_1Key(new Query("ri.sys.ObjClass=Q", 1), "Name"));
      assertEquals(Arrays.asList("b1"), guru().keyValuesQuery_1Key(new Query("ri.sys.ObjClass=Q,Name=b1"), "Name"));
      // No match gives an empty list, not null.
      assertTrue(guru().keyValuesQuery_1Key(new Query("ri.sys.ObjClass=None"), "Name").isEmpty());
      // For a QuerySingle the call yields the value itself, compared here directly with a String.
      assertEquals("a1", guru().keyValuesQuery_1Key(new QuerySingle(a1), "Name"));

      // A key range query collects each key's values over every matching object: Q appears once
      // for three objects, and the Names are a1, a2 and b1.
      KrqMap range = guru().keyRangeQuery(new Query("ri.sys.ObjClass=Q", Query.ALL), new QuickList("ri.sys.ObjClass,Name"));
      assertEquals(Arrays.asList("Q"), range.getListFor("ri.sys.ObjClass", false));
      assertEquals("a1,a2,b1", range.getListAsCsv("Name", true));
      // Without ALL only last revisions count, so the range is a2 and b1.
      assertArrayEquals(new String[] { "a2", "b1" }, guru().keyRangeQuery_1Key(new Query("ri.sys.ObjClass=Q"), "Name"));
      assertTrue(guru().keysQuery(new QuerySingle(b1)).containsAll(Arrays.asList("Name", "ri.sys.ObjClass", "ObjHash")));
      // For a2, parentKeyValues answers with the keys of the object it revises, a1.
      assertEquals("a1", guru().parentKeyValues(new QuerySingle(a2), new QuickList("Name")).getMap(0).getValFor("Name"));
   }

   @Test
   public void retrieve() throws Exception {
      String cid = save("R", "r", null, "the body");
      Query q = new QuerySingle(cid);
      // The same body comes back as bytes, as a stream and as message 0 of a payload.
      assertEquals("the body", new String(guru().objRetrieve(q)));
      assertEquals("the body", new String(guru().objRetrieveAsStream(q).readAllBytes()));
      assertEquals("the body", new String(guru().objRetrieveAsPayload(q).getAsBytes(0)));
      // objRetrieveAll gives two arrays: the key bytes, readable as a KeyValMap, and then the
      // body.
      byte[][] all = guru().objRetrieveAll(q);
      assertEquals(cid, new KeyValMap(all[0]).getValFor("ri.sys.Cid"));
      assertEquals("the body", new String(all[1]));
      // The attributes come back as text, as a list of key=value entries and as a payload, and
      // each form holds the saved keys.
      assertTrue(guru().attributesForObject(q).contains("Name=r"));
      assertTrue(guru().attributesForObjectAsList(q).contains("ri.sys.Cid=" + cid));
      assertTrue(guru().attributesForObjectAsPayload(q).toString().contains("ri.sys.ObjClass=R"));
   }

   @Test
   public void keySetAndDelete() throws Exception {
      String cid = save("K", "k", null, "");
      Query q = new QuerySingle(cid);
      // keySet adds keys to an existing object without saving it again.
      guru().keySet(q, new KeyValMap("Color=red,Size=2", true));
      assertEquals("red", guru().keyValuesQuery(q, new QuickList("ri.sys.ObjClass,Color")).getMap(0).getValFor("Color"));
      // keyDelete removes only the named key from each object that matches, so Size stays.
      guru().keyDelete(new Query("Color=red"), new QuickList("Color"));
      assertFalse(guru().keysQuery(q).contains("Color"));
      assertTrue(guru().keysQuery(q).contains("Size"));
   }

   @Test
   public void obsoleteAndReclaim() throws Exception {
      String cid = save("O", "o", null, "");
      guru().objObsolete(new QuerySingle(cid));
      // An obsoleted object no longer answers queries, so its key list is empty.
      assertTrue(guru().keysQuery(new QuerySingle(cid)).isEmpty());
      // objectReclaim brings the object back and its reply includes the reclaimed Cid.
      assertTrue(guru().objectReclaim(new QuerySingle(cid)).contains(cid));
      assertEquals(Arrays.asList("o"), guru().keyValuesQuery_1Key(new Query("ri.sys.ObjClass=O"), "Name"));
      // objDelete removes every object of class O, after which the name query is empty.
      guru().objDelete(new Query("ri.sys.ObjClass=O"));
      assertTrue(guru().keyValuesQuery_1Key(new Query("ri.sys.ObjClass=O"), "Name").isEmpty());
   }

   @Test
   public void cloneAndGuruSave() throws Exception {
      String cid = save("C", "c", null, "orig");
      // guruRetrieve gives the key bytes and the body. The keys feed the clone, and in edited form
      // a guru save.
      byte[][] gr = guru().guruRetrieve(new QuerySingle(cid));
      KeyValMap keys = new KeyValMap(gr[0]);
      // The clone is a new object with its own Cid, and its RevisionOf is that same Cid, so it
      // starts a new chain.
      String clone = guru().guruClone(keys, "copy".getBytes());
      assertNotEquals(cid, clone);
      assertEquals(clone, guru().keyValuesQuery_1Key(new Query("ri.sys.Cid=" + clone), "ri.sys.RevisionOf").get(0));

      // a Guru save keeps the Cid it is given: it replaces that object
      String gat = new String(gr[0]).replace("Name=c", "Name=saved");
      // The gat still carries the original Cid, so the save returns that Cid and overwrites that
      // object, as guruRetrieveAsStream then shows.
      assertEquals(cid, guru().guruSave(new byte[][] { gat.getBytes(), "bytes".getBytes() }));
      StreamAndByteArray sab = guru().guruRetrieveAsStream(new QuerySingle(cid));
      assertEquals("saved", new KeyValMap(sab.getByteArray()).getValFor("Name"));
      assertEquals("bytes", new String(sab.getStream().readAllBytes()));
      // The stream form of guruSave also keeps the Cid found in gr[0] and replaces the body again.
      guru().guruSave(new StreamAndByteArray(new ByteArrayInputStream("stream".getBytes()), gr[0]));
      assertEquals("stream", new String(guru().objRetrieve(new QuerySingle(cid))));
      try {
         // A null array is rejected with a GuruException of code 99.
         guru().guruSave((byte[][]) null);
         fail();
      } catch (GuruException e) {
         assertEquals(99, e.getCode());
      }
   }

   @Test
   public void guruAttributesUserAndRawBytes() throws Exception {
      GuruMgr g = guru();
      // The Guru ID is 8 characters long, and the name is the one the server reports.
      assertEquals(8, g.getId().length());
      assertEquals("GuruStandIn", g.getName());
      assertFalse(g.getGuruTime().isEmpty());
      // The timeout is checked through the loopBack attribute, which reads the value back as text.
      GuruAccess.setInactivityTimeout(g, 5000);
      assertEquals("5000", g.attributeQuery("loopBack").getVal());
      // userChange returns the entries it changed, after which USER reads u1.
      assertEquals(Arrays.asList("USER=u1"), g.userChange(new KeyValMap("USER=u1", true)));
      assertEquals("u1", g.attributeQuery("USER").getVal());
      assertEquals("GURUID=" + g.getId(), g.sendReceiveBytes("AQ\u001cGURUID".getBytes(), null).toString());
      try {
         // An op the server does not know comes back as a GuruException that names the op.
         g.sendReceiveBytes("ZZ".getBytes(), null);
         fail();
      } catch (GuruException e) {
         assertTrue(e.getMessage().contains("unknown op ZZ"));
      }
   }

   @Test
   public void afterCloseNoConnection() throws Exception {
      GuruMgr g = guru();
      // After close, both the static check for the address and the manager itself report the Guru
      // as closed.
      assertTrue(GuruAccess.isGuruOpen(_addr));
      GuruAccess.close(_addr);
      assertFalse(g.isGuruOpen());
      Query q = new Query("Name=x");
      // Four kinds of call (a retrieve, a query, a save and a broadcast) each fail in the same
      // way, with code 1000 and the message No connection.
      for (int i = 0; i < 4; i++) {
         try {
            if (i == 0) g.objRetrieve(q);
            if (i == 1) g.keyValuesQuery(q, new QuickList("Name"));
            if (i == 2) g.objSave(new KeyValMap(), new byte[0]);
            if (i == 3) g.systemMessageBroadcast(new byte[0]);
            fail();
         } catch (GuruException e) {
            assertEquals(1000, e.getCode());
            assertEquals("No connection", e.getMessage());
         }
      }
      // Reopening the address restores a working manager, which the next guru() call uses.
      assertTrue(GuruAccess.reconnectToGuru(_addr));
      assertEquals(8, guru().getId().length());
   }

   @Test
   public void fileSaveReportsAWriteThatFails() throws Exception {
      // The test is skipped where /dev/full does not exist.
      Assume.assumeTrue(new File("/dev/full").exists());   // every write to it fails: a full disk
      try {
         // When the file cannot take the bytes, the save must raise a GuruException whose message
         // names the file.
         GuruMgr.objSaveToFileSystem(new File("/dev/full"), null, "small".getBytes());
         fail();
      } catch (GuruException e) {
         assertTrue(e.getMessage(), e.getMessage().contains("/dev/full"));
      }
   }

   /** Records what the Guru sends to a registered app and SmBytesReceiver. */
   static class App implements RiriApp, SmBytesReceiver {
      /**
       * Holds at most 10 entries, and add throws IllegalStateException when 10 are still unread.
       */
      BlockingQueue<String> got = new ArrayBlockingQueue<String>(10);

      public void ririExitApplication() { got.add("exit"); }
      public void ririUserChanged(String id) { got.add("user " + id); }
      public void ririZorderTop() { got.add("top"); }
      public void receiveGuruSystemMessage(GuruSystemMessage sm) { got.add("sm " + sm.getMessagesAsString()); }
      /**
       * Records only whether the raw bytes start with SM, the op that GuruSystemMessage bytes
       * begin with.
       */
      public void receiveGuruSystemMessage(byte[] b) { got.add("bytes " + new String(b).startsWith("SM")); }

      String next() throws InterruptedException {
         // Waits up to 5 seconds and gives null on timeout, so a missing delivery fails the
         // assertion instead of blocking forever.
         return got.poll(5, TimeUnit.SECONDS);
      }
   }

   @Test
   public void systemMessageAndGuruCommandsReachApps() throws Exception {
      // A second manager with its own connection; apps registered on it receive what is sent
      // through guru() and what the server commands.
      GuruMgrRemote other = new GuruMgrRemote(new GuruConnectInfo(_addr));
      try {
         App app = new App();
         App rcv = new App();
         other.registerRiriApp(app, "Test App");
         other.registerSmBytesReceiver(rcv, "Test Rcv", false);
         // System messages are enabled only after both receivers are registered.
         other.enableSM(true);
         guru().systemMessageBroadcast(new GuruSystemMessage(GuruSystemMessage.BROADCAST, null, "chat", new SmContent("hello", false)));
         // The app must have received exactly one entry, the sm entry for the broadcast.
         assertTrue(app.next().startsWith("sm ") && app.got.isEmpty());
         // The bytes receiver gets the raw message, which starts with SM.
         assertEquals("bytes true", rcv.next());

         List<String> seen = new ArrayList<String>();
         for (String cmd : new String[] { "top", "user U7", "exit" }) {
            // Each server command is sent and its callback awaited before the next one, so the
            // order of delivery is checked.
            _standIn.command(cmd);
            seen.add(app.next());
         }
         assertEquals(Arrays.asList("top", "user U7", "exit"), seen);
      } finally {
         // The extra connection is closed even when an assertion fails.
         other.closeUpGuruModel();
      }
   }
}

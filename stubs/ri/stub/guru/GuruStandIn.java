// Stand-in for the Guru server, which can't be had here (see GuruStandIn).
package ri.stub.guru;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmContent;
import ri.core.pipe.Header;
import ri.core.pipe.Pkt;
import ri.core.riri.Ripload;
import ri.core.riri.RiriSep;

/**
 * Stand-in for the Guru server (the real one can't be had here): a small in-memory Guru on
 * 127.0.0.1 that answers what GuruMgrRemote and PipeClient send (see GuruStore for the objects),
 * keeps the button text of each registered RiRi app and, from lines typed on its console, sends
 * the apps what a Guru sends: top, user ID, sm TEXT, exit; list prints the registered apps.
 * <p>
 * Start: java -cp CLASSPATH ri.stub.guru.GuruStandIn [port] (port 50000 by default)
 */
public class GuruStandIn {

   /** The key of the Guru object, what CO answers for "RiGuru". */
   public static final int GURU_KEY = 1;

   private static final char SEP1 = (char) RiriSep.SEP1;
   private static final char SEP2 = (char) RiriSep.SEP2;

   private final ServerSocket _server;
   private final GuruStore _store;
   private final String _guruId;
   /** The Guru attributes: GURUID, NAME and what AS sets (GURUTIME is the time of asking). */
   private final LinkedHashMap<String, String> _attrs = new LinkedHashMap<String, String>();
   private final List<Conn> _conns = new ArrayList<Conn>();
   private int _sessionCnt = 0;

   public GuruStandIn(int port) throws IOException {
      _server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
      StringBuilder sb = new StringBuilder("S");
      Random rnd = new Random();
      for (int i = 0; i < 7; i++) sb.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(rnd.nextInt(36)));
      _guruId = sb.toString();
      _store = new GuruStore(_guruId);
      _attrs.put("GURUID", _guruId);
      _attrs.put("NAME", "GuruStandIn");
   }

   public int getPort() {
      return _server.getLocalPort();
   }

   /** Accepts connections on a thread of its own until close(). */
   public void start() {
      new Thread(() -> {
         try {
            while (true) {
               Conn c = new Conn(_server.accept());
               synchronized (_conns) {
                  _conns.add(c);
               }
               new Thread(c, "GuruStandIn " + c._sessionId).start();
            }
         } catch (IOException e) {
            // the server socket was closed
         }
      }, "GuruStandIn accept").start();
   }

   public void close() {
      try {
         _server.close();
      } catch (IOException e) {
      }
      for (Conn c : conns()) c.close();
   }

   private List<Conn> conns() {
      synchronized (_conns) {
         return new ArrayList<Conn>(_conns);
      }
   }

   /** One client connection. */
   private class Conn implements Runnable {
      final Socket _skt;
      final DataInputStream _in;
      final DataOutputStream _out;
      final String _sessionId;
      String _buttonText = "";
      boolean _sm = false;

      Conn(Socket skt) throws IOException {
         _skt = skt;
         _in = new DataInputStream(skt.getInputStream());
         _out = new DataOutputStream(skt.getOutputStream());
         synchronized (_conns) {
            _sessionId = _guruId + "-" + (++_sessionCnt);
         }
      }

      public void run() {
         try {
            while (true) {
               Pkt p = Pkt.readFrom(_in);
               Header h = p.getHeader();
               Pkt reply = new Pkt(new Header(3, h.getDst(), Header.REPLY, h.getSeq()), null, null);
               reply.startPayload();
               try {
                  handle(this, p, reply);
               } catch (Exception e) {
                  reply = new Pkt(new Header(3, h.getDst(), Header.REPLY | Header.ERROR, h.getSeq()), null, null);
                  reply.startPayload();
                  reply.addToPayload("Guru error: " + e.getMessage());
               }
               if ((h.getFlags() & Header.WANT_REPLY) != 0) send(reply);
            }
         } catch (IOException e) {
            // closed by the client
         }
         close();
      }

      synchronized void send(Pkt p) {
         try {
            p.writeTo(_out);
         } catch (IOException e) {
            close();
         }
      }

      void close() {
         synchronized (_conns) {
            _conns.remove(this);
         }
         try {
            _skt.close();
         } catch (IOException e) {
         }
      }
   }

   // ---------------------------------------------------------------------------------------------

   /** The params of message 0 (one leading SEP1 skipped). */
   private static List<String> params(Ripload r) {
      List<String> list = new ArrayList<String>();
      String s;
      for (int i = 0; (s = r.getAsString(0, i)) != null; i++) list.add(s);
      if (list.isEmpty()) list.add("");
      return list;
   }

   /** The non-empty SEP2 items of a param (a param without SEP2 is one item). */
   private static List<String> items(List<String> params, int which) {
      List<String> list = new ArrayList<String>();
      if (which < params.size()) {
         for (String s : params.get(which).split(String.valueOf(SEP2))) {
            if (s.length() > 0) list.add(s);
         }
      }
      return list;
   }

   /** key=val entries, split at the first '='. */
   private static LinkedHashMap<String, String> toMap(List<String> entries) {
      LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
      for (String s : entries) {
         int pos = s.indexOf('=');
         if (pos > 0) map.put(s.substring(0, pos), s.substring(pos + 1));
      }
      return map;
   }

   private static List<String> toList(Map<String, String> map) {
      List<String> list = new ArrayList<String>();
      for (Map.Entry<String, String> e : map.entrySet()) list.add(e.getKey() + "=" + e.getValue());
      return list;
   }

   /** The gat bytes of an object: its key=val entries separated by GS. */
   private static byte[] gat(GuruStore.Obj o) {
      return String.join(String.valueOf(SEP2), toList(o.keys)).getBytes(StandardCharsets.ISO_8859_1);
   }

   private void handle(Conn c, Pkt p, Pkt reply) throws Exception {
      Header h = p.getHeader();
      Ripload r = p.getPayload();
      List<String> params = params(r);
      String op = params.get(0);
      if (op.indexOf(SEP2) >= 0) op = op.substring(0, op.indexOf(SEP2)); // the scope is not used

      if (h.getDst() == 0) {
         if (op.equals("CI")) {
            reply.addToPayload(List.of("SessionId=" + c._sessionId, "GuruId=" + _guruId, "Name=" + _attrs.get("NAME")));
         } else if (op.equals("CO") && params.size() > 1 && params.get(1).equals("RiGuru")) {
            reply.addToPayload(Integer.toString(GURU_KEY));
         } else if (op.equals("SM")) {
            c._sm = params.size() > 1 && params.get(1).equals("1");
         } else {
            throw new Exception("unknown request " + op);
         }
      } else if (h.getDst() == 255) {
         if (op.startsWith("SM")) {
            // a system message broadcast goes on unchanged to each connection that enabled SM
            for (Conn to : conns()) {
               if (to._sm) to.send(new Pkt(new Header(3, 255, 0, 0), r, null));
            }
            return;
         }
         for (int i = op.equals("AS") ? 1 : 0; i < params.size(); i++) {
            String bt = toMap(items(params, i)).get("ButtonText");
            if (bt != null) c._buttonText = bt;
         }
      } else if (h.getDst() == GURU_KEY) {
         guruOp(op, params, r, reply);
      } else {
         throw new Exception("no object with key " + h.getDst());
      }
   }

   /** The Guru object's ops. */
   private void guruOp(String op, List<String> params, Ripload r, Pkt reply) throws Exception {
      List<String> query = items(params, 1);
      List<String> keyNames = items(params, 2);
      // a reply that is lists starts with SEP1, so an empty list is still param 0 (not no params)
      if (List.of("OS", "KA", "KQ", "KS", "KD", "OD", "OX", "AS", "UC").contains(op)) reply.startPayload("");
      if (op.equals("OS") || op.equals("GC") || op.equals("GS")) {
         LinkedHashMap<String, String> keys = toMap(query);
         if (op.equals("GS")) {
            // gat bytes: all that follows the op's SEP1, entries separated by FS or GS
            String s = new String(r.getAsBytes(0), StandardCharsets.ISO_8859_1);
            keys = toMap(List.of(s.substring(s.indexOf(SEP1) + 1).split("[\u001c\u001d]")));
         }
         GuruStore.Obj o = _store.save(op, keys, r.getAsBytes(1));
         if (op.equals("OS")) reply.addToPayload(toList(o.keys));
         else reply.addToPayload(o.keys.get(GuruStore.CID));
      } else if (op.equals("OR") || op.equals("OA") || op.equals("GR")) {
         List<GuruStore.Obj> sel = _store.select(query, false);
         GuruStore.Obj o = sel.isEmpty() ? new GuruStore.Obj() : sel.get(sel.size() - 1);
         if (!op.equals("OR")) reply.addToPayload(gat(o));
         reply.newSubMsg(o.body);
      } else if (op.equals("KA")) {
         for (GuruStore.Obj o : _store.select(query, false)) reply.addToPayload(toList(o.keys));
      } else if (op.equals("KQ")) {
         LinkedHashSet<String> names = new LinkedHashSet<String>();
         for (GuruStore.Obj o : _store.select(query, false)) names.addAll(o.keys.keySet());
         reply.addToPayload(new ArrayList<String>(names));
      } else if (op.equals("KV") || op.equals("KP") || op.equals("KR")) {
         List<GuruStore.Obj> sel = _store.select(query, false);
         if (op.equals("KP")) {
            // the parent of an object is the first revision, the one its ri.sys.RevisionOf names
            List<GuruStore.Obj> parents = new ArrayList<GuruStore.Obj>();
            for (GuruStore.Obj o : sel) parents.add(_store.get(o.keys.get(GuruStore.REV_OF)));
            sel = parents;
         }
         if (sel.isEmpty()) return; // no params at all
         for (String key : keyNames) {
            // one param per key: the value of each object (KR: each value once)
            ArrayList<String> vals = new ArrayList<String>();
            for (GuruStore.Obj o : sel) {
               String v = o == null ? null : o.keys.get(key);
               if (!op.equals("KR")) vals.add(v == null ? "" : v);
               else if (v != null && !vals.contains(v)) vals.add(v);
            }
            // one key answered by one value goes as that value (the 1-key forms read this scalar)
            if (keyNames.size() == 1 && vals.size() == 1) reply.addToPayload(vals.get(0));
            else reply.addToPayload(vals.isEmpty() ? List.of("") : vals);
         }
      } else if (op.equals("KS") || op.equals("KD") || op.equals("OD") || op.equals("OX")) {
         // answers the Cids of the objects changed
         List<String> cids = new ArrayList<String>();
         for (GuruStore.Obj o : _store.select(query, op.equals("OX"))) {
            synchronized (_store) {
               if (op.equals("KS")) o.keys.putAll(toMap(keyNames));
               else if (op.equals("OD")) o.keys.put(GuruStore.OBSOLETED, GuruStore.now());
               else if (op.equals("OX")) o.keys.remove(GuruStore.OBSOLETED);
               else for (String k : keyNames) o.keys.remove(k.indexOf('=') < 0 ? k : k.substring(0, k.indexOf('=')));
            }
            cids.add(o.keys.get(GuruStore.CID));
         }
         reply.addToPayload(cids);
      } else if (op.equals("AQ")) {
         String key = params.size() > 1 ? params.get(1) : "";
         String val = key.equals("GURUTIME") ? GuruStore.now() : _attrs.get(key);
         reply.addToPayload(key + "=" + (val == null ? "" : val));
      } else if (op.equals("AS") || op.equals("UC")) {
         LinkedHashMap<String, String> set = new LinkedHashMap<String, String>();
         for (int i = 1; i < params.size(); i++) set.putAll(toMap(items(params, i)));
         synchronized (_attrs) {
            _attrs.putAll(set);
         }
         reply.addToPayload(toList(set));
         // a user change is told to the registered apps, with the first value as the user id
         if (op.equals("UC") && !set.isEmpty()) toApps(SEP1 + "UC" + SEP1 + set.values().iterator().next());
      } else {
         throw new Exception("unknown op " + op);
      }
   }

   /**
    * Sends message 0 to every registered app (and, for a system message, to every SM client). The
    * other messages start with SEP1: RiriAppController reads only messages of 3 bytes and more.
    */
   private void toApps(String msg0) {
      Pkt p = new Pkt(new Header(3, 255, 0, 0), null, null);
      p.startPayload();
      p.addToPayload(msg0);
      for (Conn to : conns()) {
         if (to._buttonText.length() > 0 || (to._sm && msg0.startsWith("SM"))) to.send(p);
      }
   }

   /** A console line: top, user ID, sm TEXT, exit, list. */
   public void command(String line) {
      String cmd = line.trim();
      String arg = cmd.indexOf(' ') < 0 ? "" : cmd.substring(cmd.indexOf(' ') + 1).trim();
      if (cmd.equals("top")) {
         toApps(SEP1 + "AS" + SEP1 + "top=1");
      } else if (cmd.startsWith("user ")) {
         toApps(SEP1 + "UC" + SEP1 + arg);
      } else if (cmd.startsWith("sm ")) {
         GuruSystemMessage sm = new GuruSystemMessage(GuruSystemMessage.BROADCAST, _guruId, "Guru", new SmContent(arg, false));
         toApps(new String(sm.getAsRiriBytes(), StandardCharsets.ISO_8859_1));
      } else if (cmd.equals("exit")) {
         toApps(SEP1 + "XX");
      } else if (cmd.equals("list")) {
         for (Conn c : conns()) {
            if (c._buttonText.length() > 0) System.out.println(c._buttonText);
         }
      } else if (cmd.length() > 0) {
         System.out.println("Commands: top, user ID, sm TEXT, exit, list");
      }
   }

   public static void main(String[] args) throws IOException {
      GuruStandIn guru = new GuruStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 50000);
      guru.start();
      System.out.println("Guru stand-in " + guru._guruId + " on 127.0.0.1:" + guru.getPort());
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      String line;
      while ((line = in.readLine()) != null) guru.command(line);
   }
}

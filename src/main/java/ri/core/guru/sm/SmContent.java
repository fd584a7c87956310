/*
 * Holds an ordered list of messages, each an ordered list of sub-message strings, and renders them
 * as separator-delimited bytes, JSON, XML or a readable string. Sub-messages are always appended
 * to the last message, and newMsg starts a new one, so callers build content by mixing newMsg with
 * addSubMsg or makeSubMsgFrom calls. The makeSubMsgFrom variants join pieces with the level-3
 * separator, which getAsJson splits again to produce keyed or list values. Readers pass indexes
 * straight to List.get, so out-of-range indexes throw.
 */
package ri.core.guru.sm;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import ri.core.container.ByteBuffer;
import ri.core.container.KeyValPair;
import ri.core.container.OrderedMap;
import ri.core.riri.RiriSep;
import ri.core.util.Csv;
import ri.core.util.RiString;
import ri.core.web.CanJson;
import ri.core.web.CanXml;
import ri.core.web.XmlHelper;

public class SmContent implements CanJson, CanXml
  {
  // **************************************
  // Members
  // **************************************

  private List _msgs = new ArrayList();

  // **************************************
  // Constructors
  // **************************************

  public SmContent()
    {
    }

  public SmContent(String subMsg, boolean expandSubMsg)
    {
    newMsg();
    addSubMsg(subMsg, expandSubMsg);
    }

  public SmContent(byte[] rawBytes)
    {
    newMsg();
    addSubMsg(rawBytes, false);
    }

  public SmContent(List subMsgs)
    {
    newMsg();
    addSubMsgs(subMsgs);
    }

  // **************************************
  // Accessing
  // **************************************

  public void newMsg()
    {
    _msgs.add(new ArrayList());
    }

  /**
   * Appends to the last message, creating a first message if none exists; when expand is true the
   * string is split by Csv.toArray and each piece becomes its own sub-message, a null result
   * adding nothing.
   */
  public void addSubMsg(String subMsg, boolean expand)
    {
    int lastMsg = getMsgCnt();
    if (lastMsg == 0)
      {
      newMsg();
      ++lastMsg;
      }
    List subMsgs = getMsg(lastMsg-1);
    if (expand)
      {
      String[] subs = Csv.toArray(subMsg);
      int cnt = subs == null ? 0
                             : subs.length;
      for (int i=0;i<cnt;++i)
        subMsgs.add(subs[i]);
      }
    else
      subMsgs.add(subMsg);
    }

  /**
   * Same as the String form, but splitting on comma bytes; each piece is decoded with the platform
   * default charset.
   */
  public void addSubMsg(byte[] content, boolean expand)
    {
    int lastMsg = getMsgCnt();
    if (lastMsg == 0)
      {
      newMsg();
      ++lastMsg;
      }
    List subMsgs = getMsg(lastMsg-1);
    if (expand)
      {
      byte[][] subs = Csv.toByteArray(content
                                     ,(byte)','
                                     );
      int cnt = subs == null ? 0
                             : subs.length;
      for (int i=0;i<cnt;++i)
        subMsgs.add(new String(subs[i]));
      }
    else
      subMsgs.add(new String(content));
    }

  /**
   * Null entries are skipped and every other entry is added whole via toString, never expanded.
   */
  public void addSubMsgs(List subMsgs)
    {
    int cnt = subMsgs == null ? 0
                              : subMsgs.size();
    for (int i=0;i<cnt;++i)
      {
      Object p = subMsgs.get(i);
      if (p != null)
        addSubMsg(p.toString(), false);
      }
    }

  /**
   * Each element is preceded by RiriSep.CSEP3 and nulls are written as empty, so prefix "k" with
   * {"a",null} gives "k", CSEP3, "a", CSEP3 as one sub-message.
   */
  public void makeSubMsgFrom(Object prefix,Object[] msgs)
    {
    StringBuffer sb = new StringBuffer();
    sb.append(prefix == null ? "" : prefix);
    int cnt = msgs == null ? 0 : msgs.length;
    for (int i=0;i<cnt;++i)
      sb.append(RiriSep.CSEP3).append(msgs[i] == null ? "" : msgs[i]);
    addSubMsg(sb.toString(),false);
    }

  /**
   * Without a prefix the result begins with CSEP3, and a null or empty array still adds an empty
   * sub-message.
   */
  public void makeSubMsgFrom(Object[] msgs)
    {
    StringBuffer sb = new StringBuffer();
    int cnt = msgs == null ? 0 : msgs.length;
    for (int i=0;i<cnt;++i)
      sb.append(RiriSep.CSEP3).append(msgs[i] == null ? "" : msgs[i]);
    addSubMsg(sb.toString(),false);
    }

  /**
   * Every comma is replaced by CSEP3 without regard to quoting, so "a,b" becomes "a", CSEP3, "b";
   * a null csv adds nothing.
   */
  public void makeSubMsgFrom(String csv)
    {
    if (csv == null)
      return;
    StringBuffer sb = new StringBuffer(csv);
    int cnt = csv.length();
    for (int i=0;i<cnt;++i)
      if (sb.charAt(i) == ',')
        sb.setCharAt(i,RiriSep.CSEP3);
    addSubMsg(sb.toString(),false);
    }

  public boolean hasContent()
    {
    // Only the first message is checked: content exists when its first sub-message is present and
    // not null, whatever later messages hold.
    return getMsgCnt() == 0
         ? false
         : (getMsg(0) == null || getMsg(0).size() == 0 || getMsg(0).get(0) == null)
         ? false
         : true;
    }

  public int getMsgCnt()
    {
    return _msgs == null ? 0
                         : _msgs.size();
    }

  public OrderedMap getMsgAsOrderedMap(int ndx, boolean multimap)
    {
    // Each non-null sub-message becomes a KeyValPair built from its string; multimap is passed
    // straight to the OrderedMap.
    OrderedMap result = new OrderedMap(multimap);
    List msg = getMsg(ndx);
    int cnt = msg == null ? 0
                          : msg.size();
    for (int i=0;i<cnt;++i)
      {
      Object sub = msg.get(i);
      if (sub!= null)
        result.put(new KeyValPair(sub.toString(),false));
      }
    return result;
    }

  public List getMsg(int ndx)
    {
    return (List)_msgs.get(ndx);
    }

  public int getSubMsgCntFor(int msgNo)
    {
    List msg = getMsg(msgNo);
    return msg == null ? 0
                       : msg.size();
    }

  static public int getSubMsgCntFor(List msg)
    {
    return msg == null ? 0
                       : msg.size();
    }

  public String getSubMsgAsStringFrom(int msgNo,int subMsgNo)
    {
    List msg = getMsg(msgNo);
    Object p = msg.get(subMsgNo);
    return p == null ? ""
                     : p.toString();
    }

  static public String getSubMsgAsStringFrom(List msg,int subMsgNo)
    {
    Object p = msg.get(subMsgNo);
    return p == null ? ""
                     : p.toString();
    }

  public byte[] getAsRiriBytes()
    {
    // Returns null rather than an empty array when hasContent is false.
    if (!hasContent())
      return null;
    ByteBuffer sb = new ByteBuffer();
    appendAsRiriBytes(sb);
    return sb.toBytes();
    }

  public void appendAsRiriBytes(ByteBuffer sb)
    {
    // Each message is introduced by SEP1 and its sub-messages are separated by SEP2, so
    // [["a","b"],["c"]] becomes SEP1 a SEP2 b SEP1 c; strings are encoded with the platform
    // default charset.
    int msgCnt = getMsgCnt();
    for (int msgNo=0;msgNo<msgCnt;++msgNo)
      {
      sb.append(RiriSep.SEP1);
      int subCnt = getSubMsgCntFor(msgNo);
      for (int subMsgNo=0;subMsgNo<subCnt;++subMsgNo)
        {
        if (subMsgNo != 0)
          sb.append(RiriSep.SEP2);
        sb.append(getSubMsgAsStringFrom(msgNo,subMsgNo).getBytes());
        }
      }
    }

  // **************************************
  // CanJson
  // **************************************

  private Object getAsJson(Object p)
    {
    // Splits one sub-message into level-3 pieces and reads a key from the first piece before its
    // first '=' or, failing that, ':'; if the separator ends that piece the piece is dropped,
    // otherwise it keeps the text after the separator.
    if (p == null)
      return "";
    String v = p.toString();
    boolean riString = false;
    // control characters 1 and 2 mark RiString-encoded content
    if (v.indexOf(1) >= 0 || v.indexOf(2) >= 0)
      riString = true;
    String[] values = RiriSep.separateAtLevel(3,v);
    int cnt = values == null ? 0
                             : values.length;
    if (cnt == 0)
      return "";

    int posEquals = values[0].indexOf('=');
    if (posEquals < 0)
      posEquals = values[0].indexOf(':');
    String key = null;
    int start = 0;
    if (posEquals >= 0)
      {
      key = values[0].substring(0,posEquals);
      if (posEquals < values[0].length()-1)
        values[0] = values[0].substring(posEquals+1);
      else
        ++start;
      }

    // One remaining piece yields the bare value or the string "key=value", so "n=x" comes back
    // unchanged; several yield a JSON array, wrapped as {key: array} when keyed, so pieces "n=",
    // "a", "b" give {"n":["a","b"]} and a lone "n=" gives {"n":[]}.
    if (cnt-start == 1)
      {
      Object value = riString ? new RiString(values[start]).toJson()
                              : values[start];
      if (key == null)
        return value;
      return key + "=" + value;
      }
    else
      {
      JSONArray list = new JSONArray();
      if (riString)
        for (;start<cnt;++start)
          list.add(new RiString(values[start]).toJson());
      else
        for (;start<cnt;++start)
          list.add(values[start]);
      if (key == null)
        return list;
      JSONObject obj = new JSONObject();
      obj.put(key,list);
      return obj;
      }
    }

  public Object toJson()
    {
    // Mirrors the structure as an array of arrays, one inner array per message.
    JSONArray msglist = new JSONArray();
    int msgCnt = getMsgCnt();
    for (int msgNo=0;msgNo<msgCnt;++msgNo)
      {
      JSONArray submsgs = new JSONArray();
      msglist.add(submsgs);
      List msg = getMsg(msgNo);
      int subCnt = msg == null ? 0
                               : msg.size();
      for (int subMsgNo=0;subMsgNo<subCnt;++subMsgNo)
        {
        submsgs.add(getAsJson(msg.get(subMsgNo)));
        }
      }
    return msglist;
    }

  // **************************************
  // CanXml
  // **************************************

  public String toXml()
    {
    // Produces a sequence of msg elements holding escaped sub text, with no enclosing root
    // element.
    StringBuffer sb = new StringBuffer();
    int msgCnt = getMsgCnt();
    for (int msgNo=0;msgNo<msgCnt;++msgNo)
      {
      List msg = getMsg(msgNo);
      sb.append("<msg>");
      int subCnt = msg == null ? 0
                               : msg.size();
      for (int subMsgNo=0;subMsgNo<subCnt;++subMsgNo)
        {
        sb.append("<sub>");
        Object p = msg.get(subMsgNo);
        sb.append(p == null ? "" : XmlHelper.escape(p.toString()));
        sb.append("</sub>");
        }
      sb.append("</msg>");
      }
    return sb.toString();
    }

  // **************************************
  // writing
  // **************************************

  public String toString()
    {
    // Each message is introduced by " ^" and each sub-message by " +", so [["a","b"]] prints as "
    // ^ +a +b".
    StringBuffer sb = new StringBuffer();
    int msgCnt = getMsgCnt();
    for (int msgNo=0;msgNo<msgCnt;++msgNo)
      {
      List msg = getMsg(msgNo);
      sb.append(" ^");
      int subCnt = msg == null ? 0
                               : msg.size();
      for (int subMsgNo=0;subMsgNo<subCnt;++subMsgNo)
        {
        sb.append(" +");
        Object o = msg.get(subMsgNo);
        String v = o == null ? "" : o.toString();
        sb.append(v);
        }
      }
    return sb.toString();
    }

  /**
   * Renders a single message the same way as toString(), without the " ^" marker.
   */
  static public String toString(List msg)
    {
    StringBuffer sb = new StringBuffer();
    int subCnt = msg == null ? 0
                             : msg.size();
    for (int subMsgNo=0;subMsgNo<subCnt;++subMsgNo)
      {
      sb.append(" +");
      Object o = msg.get(subMsgNo);
      String v = o == null ? "" : o.toString();
      sb.append(v);
      }
    return sb.toString();
    }
  }

package ri.core.guru.sm;

import org.json.simple.JSONObject;

import ri.core.container.ByteBuffer;
import ri.core.riri.RiriSep;
import ri.core.riri.SimpleRiriParser;
import ri.core.web.CanJson;
import ri.core.web.CanXml;

/** This class is a generic System Message as transmitted and received from the Guru Net.
 *
 **/
public class GuruSystemMessage implements CanJson, CanXml
{
	public  static final String BROADCAST = "00000000";

	private byte[]        _rawBytes = null;
	private SmAttributes  _attributes = null;
	private SmChannel     _channel = null;
	private SmContent     _messages = null;
	private byte[]        _binaryPayload = null;

	public GuruSystemMessage( ) { /* none */ }

	/** Constructs from header, channel and content bytes. */
	public GuruSystemMessage( byte[] header, byte[] channel, byte[] content )
	{
		_attributes = new SmAttributes( header );
		_channel = new SmChannel( channel );
		_messages = new SmContent( content );
	}

	/** Constructs from attributes, a channel name and content. */
	public GuruSystemMessage( SmAttributes smAttr, String channel, SmContent content )
	{
		_attributes = smAttr;
		_channel = new SmChannel( channel );
		_messages = content;
	}

	/** Suitable for specifying one Chat msg content.
	 * @param smDstCsv The guru objects (users) that are the intended recipients (see format of ri_sm_Dst in developers guide).
	 * @param content The Chat Msg List content. */
	public GuruSystemMessage( String smDstCsv, String smSrcCsv, String channel, SmContent content )
		{ this( new SmAttributes(smDstCsv,smSrcCsv), channel, content ); }

	/** This constructor allows constructing the message from a byte buffer. If the bytes
	 * contain invalid data, no error is reported, but the behavior of the the object is indeterminate.
	 * @param chanlAndMsgByteCnt If < 0 this indicates than all bytes should be used. If > 0 and > chanlAndMsgBytes.length, all bytes are used.
	 * If [>0, <=chanlAndMsgBytes.length] the first [0,chanlAndMsgByteCnt-1] bytes are used.
	 **/
	public GuruSystemMessage( String smDstCsv, String smSrcCsv, byte[] chanlAndMsgBytes, int chanlAndMsgByteCnt )
	{
		_attributes = new SmAttributes( smDstCsv, smSrcCsv );
		int actualLen = chanlAndMsgBytes == null ? 0 : chanlAndMsgBytes.length;
		int byteCntToUse = chanlAndMsgByteCnt < 0 ? actualLen : chanlAndMsgByteCnt;
		if ( byteCntToUse > actualLen ) { byteCntToUse = actualLen; }
		byte[] bytes;
		if ( byteCntToUse < actualLen )
		{
			bytes = new byte[byteCntToUse];
			for ( int i = 0; i < byteCntToUse; i++ ) { bytes[i] = chanlAndMsgBytes[i]; }
		}
		else
			{ bytes = chanlAndMsgBytes; }
		unpackTheBytes( bytes,  /* include attributes? */ false );
	}

	/** This constructor allows constructing the message from a byte buffer. If the bytes
	 * contain invalid data, no error is reported, but the behavior of the the object is indeterminate. */
	public GuruSystemMessage( byte[] ba ) { this( ba, 0, -1 ); }

	/** This constructor allows constructing the message from a byte buffer. If the bytes
	 * contain invalid data, no error is reported, but the behavior of the the object is indeterminate. */
	public GuruSystemMessage( byte[] ba, int cnt ) { this( ba, 0, cnt ); }

	/** This constructor allows constructing the message from a byte buffer. If the bytes
	 * contain invalid data, no error is reported, but the behavior of the the object is indeterminate. */
	public GuruSystemMessage( byte[] ba, int offset, int cnt )
	{
		// Only store bytes. Don't parse them, that's for the getters to do.
		int baLen = ba == null ? 0 : ba.length;
		if ( cnt == -1 ) { cnt = baLen - offset; }
		if ( offset != 0 )
		{
			byte[] temp = new byte[cnt];
			for ( int j = offset, i = 0; i < cnt; j++, i++ )
				{ temp[i] = ba[j]; }
			ba = temp;
		}
		else
		if ( cnt < baLen )
		{
			byte[] temp = new byte[cnt];
			for ( int i = 0; i < cnt; i++ )
				{ temp[i] = ba[i]; }
			ba = temp;
		}
		else
		if ( cnt > baLen ) { cnt = baLen; }  // should never happen
		_rawBytes = ba;
	}

	public synchronized void setRawBytes( byte[] header, byte[] body )
	{
		// only store the raw bytes. Don't parse them, that's for the getters to do
		int hlen = header == null ? 0 : header.length;
		int blen = body == null ? 0 : body.length;
		_rawBytes = new byte[ hlen + blen ];
		int k = 0;
		for ( int i = 0; i < hlen; i++ )
			{ _rawBytes[k++] = header[i]; }
		for ( int i = 0; i < blen; i++ )
			{ _rawBytes[k++] = body[i]; }
	}

	// 0x1D (ASCII GS) and 0x1C (ASCII FS) delimit the parts of the message
	private synchronized void unpackTheBytes( byte[] bytes, boolean containsAttributes )
	{
		SimpleRiriParser p = new SimpleRiriParser( bytes );
		if ( containsAttributes )
		{
			p.readTo( RiriSep.SEP2 );
			_attributes = new SmAttributes( p.readTo( RiriSep.SEP1 ) );
		}
		byte[] ba = p.readTo( RiriSep.SEP1 );
		if ( ! containsAttributes && ba == null ) { ba = p.readTo( RiriSep.SEP1 ); }
		_channel = new SmChannel( ba );
		_messages = new SmContent();
		boolean needToAddMsg = true;
		boolean gotSomething;
		do
		{
			gotSomething = false;
			byte[] subMsg = p.readTo( RiriSep.SEP2, RiriSep.SEP1 );
			if ( subMsg != null &&  subMsg.length > 0 )
			{
				if ( needToAddMsg ) { _messages.newMsg(); needToAddMsg = false; }
				_messages.addSubMsg( subMsg, /*reverseBytes*/ false );
				gotSomething = true;
			}
			boolean subMsgsDone = false;
			while ( !subMsgsDone )
			{
				subMsg = p.readTo( RiriSep.SEP2, RiriSep.SEP1 );
				if ( subMsg != null && subMsg.length > 0 )
				{
					if ( needToAddMsg ) { _messages.newMsg(); needToAddMsg = false; }
					_messages.addSubMsg( subMsg, /*reverseBytes*/false );
					gotSomething = true;
				}
				else
				{
					subMsgsDone = true;
				}
			}
			needToAddMsg = true;
		} while ( gotSomething );
		_rawBytes = null;
	}

	public void clearCachedValue() { _rawBytes = null; }

	public byte[] getAsRiriBytes()
	{
		if ( _rawBytes == null )
		{
			if ( _attributes == null )
				{ _attributes = new SmAttributes( GuruSystemMessage.BROADCAST, null ); }
			ByteBuffer bb = new ByteBuffer();
			bb.append( "SM".getBytes() );
			bb.append( getAttributes().getRiriBytes() );
			bb.append( RiriSep.SEP1 );
			bb.append( getChannel().getRiriBytes() );
			if ( _messages != null ) { _messages.appendAsRiriBytes( bb ); }
			_rawBytes = bb.toBytes();
		}
		return _rawBytes;
	}

	public byte[] getMessagesAsRiriBytes()
	{
		if ( _rawBytes != null )
			{ unpackTheBytes( _rawBytes,  /* include attributes? */ true ); }
		if ( _messages == null ) { return null; }
		return _messages.getAsRiriBytes();
	}

	public byte[] getChannelAndMessagesAsRiriBytes()
	{
		if ( _rawBytes != null )
			{ unpackTheBytes( _rawBytes,  /* include attributes? */ true ); }
		ByteBuffer bb = new ByteBuffer();
		bb.append( RiriSep.SEP1 );
		bb.append( getChannelAsString().getBytes() );
		bb.append( RiriSep.SEP1 );
		if ( _messages != null ) { _messages.appendAsRiriBytes( bb ); }
		return bb.toBytes();
	}

	public SmAttributes getAttributes()
	{
		if ( _rawBytes != null )
			{ unpackTheBytes( _rawBytes, /* include attributes? */true ); }
		return _attributes;
	}

	public String getAttributesAsString()
	{
		if ( _rawBytes != null )
			{ unpackTheBytes( _rawBytes, /* include attributes? */true ); }
		return _attributes == null ? "" : _attributes.toString();
	}

	public SmChannel getChannel()
	{
		if ( _rawBytes != null )
			{ unpackTheBytes( _rawBytes, /* include attributes? */true ); }
		return _channel;
	}

	public String getChannelAsString()
	{
		if ( _rawBytes != null )
			{ unpackTheBytes( _rawBytes, /* include attributes? */true ); }
		return _channel == null ? "" : _channel.toString();
	}

	public String getMessagesAsString()
	{
		if ( _rawBytes != null )
			{ unpackTheBytes( _rawBytes, /* include attributes? */true ); }
		return _messages == null ? "" : _messages.toString();
	}

	public SmContent getMessageContent()
	{
		if ( _rawBytes != null )
			{ unpackTheBytes( _rawBytes,  /* include attributes? */true ); }
		return _messages;
	}

	public void setMessageContent( SmContent content )
	{
		if ( _rawBytes != null )
			{ unpackTheBytes( _rawBytes,  /* include attributes? */true ); }
		_messages = content;
	}

	public byte[] getBinaryPayload()
	{
		if ( _rawBytes != null )
			{ unpackTheBytes( _rawBytes,  /* include attributes? */true ); }
		return _binaryPayload;
	}

	public int getBinaryPayloadLength()
	{
		if ( _rawBytes != null )
			{ unpackTheBytes( _rawBytes, /* include attributes? */true ); }
		return _binaryPayload == null ? 0 : _binaryPayload.length;
	}

	public Object toJson()
	{
		JSONObject jso = (JSONObject) getAttributes().toJson();
		jso.put( "CHANNEL", getChannel().toJson() );
		jso.put( "MSGS", getMessageContent().toJson() );
		return jso;
	}

	public String toXml()
	{
		if ( _rawBytes != null )
			{ unpackTheBytes( _rawBytes, /* include attributes? */true ); }
		StringBuffer sb = new StringBuffer();
		sb.append( "<sm>" );
			if ( _attributes != null ) { sb.append( getAttributes().toXml() ); }
			if ( _channel != null ) { sb.append( getChannel().toXml() ); }
			if ( _messages != null ) { sb.append( getMessageContent().toXml() ); }
		sb.append( "</sm>" );
		return sb.toString();
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append( "SM Attr=" ).append( getAttributes() );
		sb.append( ", Chan=" ).append( getChannelAsString() );
		sb.append( ", Msg=" ).append( getMessagesAsString() );
		int plen = _binaryPayload == null ? 0 : _binaryPayload.length;
		if ( plen > 0 )
			{ sb.append( ", " ).append( "binaryPayloadLen=" ).append( plen ); }
		return sb.toString();
	}

}

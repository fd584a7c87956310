package ri.core.riri;

import java.io.IOException;
import java.util.ArrayList;

import ri.core.container.KeyValPair;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmBytesReceiver;
import ri.core.pipe.Header;
import ri.core.pipe.PipeClientBase_;
import ri.core.pipe.Pkt;
import ri.core.pipe.PktKeysException;
import ri.core.pipe.PktListener;
import ri.core.util.Csv;
import ri.core.util.Util;

/**
 * Receives the riri messages coming in through a pipe client and dispatches them
 * to the registered RiriApp and SmBytesReceiver listeners.
 */
public class RiriAppController
implements PktListener
{

    private ArrayList<RiriApp> _listeners = new ArrayList<RiriApp>();
    private ArrayList<SmBytesReceiver> _listenersSmBytes = new ArrayList<SmBytesReceiver>();
    private PipeClientBase_ _pipeClient = null;

    /**
     * Construct a RiriAppController to handle inbound Riri messages
     * @param pipeClient PipeClientBase_ through which Pkt inbound messages are
     *        sent, and to which we can send Pkt outbound messages.
     */
    public RiriAppController(PipeClientBase_ pipeClient)
    {
        this._pipeClient = pipeClient;
        // register for the messages that come from the Riri API
        int respKey = 255;
        try {
          if (_pipeClient != null)
          {
              _pipeClient.getKeysDict().put(this,respKey);
          }
        } catch (PktKeysException pke)
        {
            System.err.println("ERROR. " + this.getClass().getName() + " got an error "
            + "when it tried to register for responses on key "+ respKey + ":"+pke);
        }
    }

    @Override
    public String getRiRiName() {
        return "RiriAppController";
    }

    @Override
    public void inform(String msg) {;}


    @Override
    /**
     * Riri messages are incoming to the Riri API
     * @param p Pkt containing a riri message
     */
    public void messageReceived(Pkt p)
    {
        if (p == null) return;
        // don't do the rest if no higher level app has registered for any
        // of the messages
        int listenerCnt = _listeners.size();
        int listenerSmBytesCnt = _listenersSmBytes.size();
        if (listenerCnt < 1 && listenerSmBytesCnt < 1) return;

        Ripload ripload = p.getPayload();
        if (ripload == null || ripload.getMsgCnt() < 1) return;
        byte[] bytes = ripload.getAsBytes(0);
        int bytesLen = bytes.length;
        boolean handled = false;
        if (bytesLen >= 2+1)
        {
            // skip a leading level-1 separator
            int ndx = bytes[0] == RiriSep.SEP1 ? 1 : 0;
            byte b = bytes[ndx];
            switch (b)
            {
                case 'A':
                    switch (bytes[ndx+1])
                    {
                    // _AS
                    case 'S':
                        Ripload rp = p.getPayload();
                        String attribPreferences = rp.getAsString(0,1);
                        String[] attribs = Csv.toArray(attribPreferences, '\n');
                        if (attribs == null) return;
                        String key = null;
                        int zorderStateNdx = -1;
                        int attribCnt = attribs.length;

                        // only the first attribute is examined
                        int j = 0;
                        if (j < attribCnt)
                        {
                            key = KeyValPair.getKeyFor(attribs[j]);
                            if (key.equalsIgnoreCase("top"))
                            {
                                zorderStateNdx = j;
                                for (int i = 0; i < listenerCnt; i++)
                                {
                                    // ** INVOKE THE LISTENERS TO SET THE Z ORDER **
                                    _listeners.get(i).ririZorderTop();
                                }
                            }
                        }
                        if (zorderStateNdx >= 0) attribs = Util.removeIndexFrom(attribs, zorderStateNdx);
                        if (attribs != null && attribs.length > 0)
                        {
                            // the remaining attributes are not passed on to the listeners
                            for (int i = 0; i < listenerCnt; i++)
                            {
                            }
                        }
                        handled = true;
                        break;
                    default: break;
                    }
                    break;

                case 'U':
                    switch ( bytes[ndx+1] )
                    {
                    // _UC
                    case 'C':
                        String userId = p.getPayload().getAsString(0,1);
                        for (int i = 0; i< listenerCnt; i++)
                        {
                            // ** INVOKE THE LISTENERS TO GIVE NOTICE UPDATE **
                            _listeners.get(i).ririUserChanged(userId);
                        }
                        handled = true;
                        break;
                    default: break;
                    }
                    break;

                case 'S':
                    switch ( bytes[ndx+1] )
                    {
                    // _SM
                    case 'M':
                        // pass the system message down to the listeners
                        GuruSystemMessage sm = null;
                        if (listenerCnt > 0)
                        {
                            if (ripload != null)
                            {
                                int msgCnt = ripload.getMsgCnt();
                                int whichSubMsg = 0;
                                if (whichSubMsg < msgCnt)
                                {
                                    byte[] smBytes = ripload.getAsBytes(whichSubMsg);
                                    sm = new GuruSystemMessage(smBytes);
                                }
                            }
                            for (int i = 0; i < listenerCnt; i++)
                            {
                                // ** INVOKE THE LISTENERS TO GIVE NOTICE **
                                _listeners.get(i).receiveGuruSystemMessage(sm);
                            }
                        }
                        if (listenerSmBytesCnt > 0)
                        {
                            for (int i = 0; i < listenerSmBytesCnt; i++)
                            {
                                // ** INVOKE THE LISTENERS TO GIVE NOTICE **
                                _listenersSmBytes.get(i).receiveGuruSystemMessage(bytes);
                            }
                        }
                        handled = true;
                        break;

                    default: break;
                    }
                    break;

                case 'X':
                    switch ( bytes[ndx+1] )
                    {
                    // _XX
                    case 'X':
                        // don't do the exit. Let the riri handler
                        // decide whether to exit
                        for (int i = 0; i< listenerCnt; i++)
                        {
                            // ** INVOKE THE LISTENERS TO GIVE NOTICE EVENT **
                            _listeners.get(i).ririExitApplication();
                        }
                        handled = true;
                        break;
                    default: break;
                    }
                    break;

                default:
                    // no default
                    break;
            } // end switch on first byte
            if (handled) return;
        }
        // split the unhandled message at the level-1 separator
        byte[][] baa = Csv.toByteArray(bytes, RiriSep.SEP1);
        int baaLen = baa.length;
        String[] values = new String[baaLen-1];
        for (int i = 1; i < baaLen; i++)
        {
            values[i-1] = new String(baa[i]);
        }
        // the values are not passed on to the listeners
        for (int i = 0; i < listenerCnt; i++)
        {
        }
    }

    /**
     * Handle a riri command and the attributes accompanying it.
     * @param cmd String representing the riri command label
     * @param cmdAttribs array of attributes accompanying the command
     * @return boolean true if cmd or the attributes are null, otherwise false
     */
    public static boolean handleMessage(String cmd, String[] cmdAttribs)
    {
        if (cmd == null) return true;

        if ("".equalsIgnoreCase(cmd))
        {
            if (cmdAttribs == null) return true;
            String attribName = null;
            String value = null;
            for (int j = 0; j < cmdAttribs.length; j++)
            {
                attribName = KeyValPair.getKeyFor(cmdAttribs[j]);
                value = KeyValPair.getValueFor(cmdAttribs[j]);
                if ( attribName == null ) continue;
                if ("top".equalsIgnoreCase(attribName))
                {
                    continue;
                }
            }
            return false;
        }
        return false;
    }


    /**
     * Register the application with the Riri API and send its button text.
     * @param listener RiriApp to register which can get callbacks from Riri.
     * @param butnText String label for the button on Guru to run this app
     */
    public void registerApp(RiriApp listener, String butnText)
    {
        registerApp(listener, butnText, true);
    }

    /**
     * Register the application with the Riri API
     * @param listener RiriApp to register which can get callbacks from Riri.
     * @param butnText String label for the button on Guru to run this app
     * @param sendIt boolean whether to send the button text to Guru
     */
    public void registerApp(RiriApp listener, String butnText, boolean sendIt)
    {
        this._listeners.add(listener);
        if (_pipeClient == null) return;

        if (sendIt)
        {
            if (butnText != null)
            {
                Pkt p = new Pkt(new Header(3, 255, 0, 0), null, _pipeClient.getKeysDict());
                p.startPayload("");
                p.addToPayload("ButtonText="+butnText);
                try {
                    _pipeClient.sendIt(p);
                } catch (IOException ioe)
                {
                    System.err.println("ERROR in "+this.getClass().getName() +", trying to set the button text for ["+listener+"] to the value ["+ butnText+"]. The Exception was:"+ioe);
                }
            }
        }
    }

    public void registerSmBytesReceiver(SmBytesReceiver listener, String butnText, boolean sendIt)
    {
        this._listenersSmBytes.add(listener);
        if (_pipeClient == null) return;

        if (sendIt)
        {
            if (butnText != null)
            {
                Pkt p = new Pkt(new Header(3, 255, 0, 0), null, _pipeClient.getKeysDict());
                p.startPayload("");
                p.addToPayload("ButtonText="+butnText);
                try {
                    _pipeClient.sendIt(p);
                } catch (IOException ioe)
                {
                    System.err.println("ERROR in "+this.getClass().getName() +", trying to set the button text for ["+listener+"] to the value ["+ butnText+"]. The Exception was:"+ioe);
                }
            }
        }
    }

    public void setRiriAppButtonText(String butnText)
    {
        if (_pipeClient == null) return;
        if (butnText != null)
        {
            Pkt p = new Pkt(new Header(3, 255, 0, 0), null, _pipeClient.getKeysDict());
            p.startPayload("");
            p.addToPayload("ButtonText="+butnText);
            try
            {
                _pipeClient.sendIt(p);
            } catch (IOException ioe)
            {
                System.err.println("ERROR in "+this.getClass().getName() +", trying to set the button text on Guru to ["+ butnText+"]. But: "+ioe);
            }
        }
    }

    /**
     * Remove an application from Riri listening
     * @param listener RiriApp to remove.
     */
    public void removeApp(RiriApp listener)
    {
        this._listeners.remove(listener);
        if (_pipeClient == null) return;
        // clear the button text for the app
        Pkt p = new Pkt(new Header(3, 255, 0, 0), null, _pipeClient.getKeysDict());
        p.startPayload("");
        p.addToPayload("ButtonText=");
        try {
            _pipeClient.sendIt(p);
        } catch (IOException ioe)
        {
            System.err.println("ERROR in "+this.getClass().getName() +", trying to clear the button text for ["+listener+"]. The Exception was:"+ioe);
        }
    }

    /**
     * Remove a system message bytes receiver from Riri listening
     * @param listener SmBytesReceiver to remove.
     */
    public void removeSmBytesReceiver(SmBytesReceiver listener)
    {
        this._listenersSmBytes.remove(listener);
        if (_pipeClient == null) return;
        Pkt p = new Pkt(new Header(3, 255, 0, 0), null, _pipeClient.getKeysDict());
        p.startPayload("");
        p.addToPayload("ButtonText=");
        try {
            _pipeClient.sendIt(p);
        } catch (IOException ioe)
        {
            System.err.println("ERROR in "+this.getClass().getName() +", trying to clear the button text for ["+listener+"]. The Exception was:"+ioe);
        }
    }
}

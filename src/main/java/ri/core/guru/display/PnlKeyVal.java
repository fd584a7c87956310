/*
 * Displays one key-value pair as a small panel whose titled border shows the key and whose text
 * field holds the editable value. Right-clicking the panel pops up an action list with a single
 * "remove" entry. That entry detaches the panel from its parent, then re-lays out and repaints the
 * parent.
 */
package ri.core.guru.display;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import ri.core.container.KeyValPair;
import ri.core.panel.ActionList;
import ri.core.panel.ActionListListener;

/** This class contains a single key value field, typically used in a collection handled by it's container. */
public class PnlKeyVal extends JPanel
{
	private static final Font _font = new Font( "Arial", Font.PLAIN, 9 );
	private String _key;
	private JTextField _tfldVal;

	public PnlKeyVal( String key, String val ) { guiInit( key, val ); }

	public PnlKeyVal( KeyValPair kvp )
	{
		// A null pair gives an empty key and an empty value.
		if ( kvp == null ) { guiInit( "", "" ); return; }
		guiInit( kvp.getKey(), kvp.getVal() );
	}

	private void doRemove()
	{
		Container container = getParent();
		if ( container == null ) { return; }
		container.remove( this );
		container.invalidate();
		container.validate();
		container.repaint();
	}

	private void doRightClick( MouseEvent e )
	{
		ActionListListener actn = new ActionListListener()
		{
			String[] _actions = { "remove" };

			public Object[] getActions() { return _actions; }

			public void doAction( int index, MouseEvent e )
			{
				// Index 0 is the position of "remove" in _actions.
				if ( index == 0 )
					{ doRemove(); }
			}
		};
		new ActionList( this, e, actn ).setVisible( true );
	}

	public KeyValPair getAsKeyValPair()
		{ return new KeyValPair( _key, _tfldVal.getText() ); }


	/**
	 * Returns "" when the key was null, unlike toString and getAsKeyValPair, which use the stored
	 * key as it is.
	 */
	public String getKey() { return _key == null ? "" : _key; }

	public String getVal() { return _tfldVal.getText(); }

	private void guiInit( String key, String val )
	{
		setOpaque( true );
		_key = key;
		if ( val == null ) { val = ""; }
		_tfldVal = new JTextField( val, 14 );
		_tfldVal.setFont( _font );
		TitledBorder border = new TitledBorder( _key );
		border.setTitleFont( _font );
		setBorder( border );
        add( _tfldVal ); 		
		addMouseListener( new MouseAdapter()
		{
			public void mouseClicked( MouseEvent e )
			{
				int mod = e.getModifiers();
				// Only clicks with the third mouse button open the action list.
				if ( ( mod & MouseEvent.BUTTON3_MASK ) != 0 )
					{ doRightClick( e ); }
			}
		});
	}

	/**
	 * Also enables or disables the text field, since changing the panel alone does not affect its
	 * child components.
	 */
	public void setEnabled( boolean b ) { super.setEnabled(b); _tfldVal.setEnabled(b); }

	public String toString() { return _key + '=' + _tfldVal.getText(); }

}

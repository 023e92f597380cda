/*
 * Builds a read-only two-column grid describing one device, with caption labels on the left and
 * value labels on the right. Every row reuses one GridBagConstraints, set to column 0 with the
 * caption insets before each caption and to column 1 with the value insets before each value.
 * Common rows come first. An address row appears only for SAS addresses, and block devices get
 * capacity, usage and index rows at the end.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.SasDevice;
import com.pelravex.vda.Unallocated;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

class DeviceInfoPanel extends JPanel
{
	/**
	 * Lays out all rows once. No reference to dev is kept, so the panel does not follow later
	 * changes to the device.
	 */
	DeviceInfoPanel( Device dev )
	{
		super( new GridBagLayout() );
		
		// Captions get a small right gap and values a small left gap, so each pair sits close
		// together; the 15-pixel right gap on values sets the grid apart from anything to its
		// right.
		Insets kInsets = new Insets(5, 5, 5, 4);
		Insets vInsets = new Insets(5, 4, 5, 15);
		
		// With gridy left RELATIVE and gridx set explicitly, GridBagLayout puts each component in
		// the next free row of its column, so a caption and the value added after it share a row.
		// Adding a caption without its value would push every later value into the wrong row.
		GridBagConstraints constraints = new GridBagConstraints( 0 /*x*/, GridBagConstraints.RELATIVE /*y*/, 
				1, 1, 0d, 0d, 
				GridBagConstraints.WEST /*anchor*/, GridBagConstraints.NONE /*fill*/, 
				kInsets /*insets*/, 0, 0);
		
		add( new JLabel( "Name:" ), constraints );
		constraints.gridx = 1;
		constraints.insets = vInsets;
		add( new JLabel( dev.getName() ), constraints );
		
		constraints.gridx = 0;
		constraints.insets = kInsets;
		add( new JLabel( "Vendor:" ), constraints );
		constraints.gridx = 1;
		constraints.insets = vInsets;
		add( new JLabel( dev.getVendor() ), constraints );
		
		constraints.gridx = 0;
		constraints.insets = kInsets;
		add( new JLabel( "Revision:" ), constraints );
		constraints.gridx = 1;
		constraints.insets = vInsets;
		String rev = dev.getRevision();
		// An empty revision is shown as N/A, and any other value is passed to the label as is.
		add( new JLabel( ( "".equals( rev ) ? "N/A" : rev ) ), constraints );
		
		constraints.gridx = 0;
		constraints.insets = kInsets;
		add( new JLabel( "Serial Number:" ), constraints );
		constraints.gridx = 1;
		constraints.insets = vInsets;
		add( new JLabel( dev.getSerialNumber() ), constraints );
		
		Device.Address addr = dev.getAddress();
		// Only SAS addresses get a row; for any other address type the row is left out rather than
		// shown blank.
		if( addr instanceof SasDevice.Address )
		{
			constraints.gridx = 0;
			constraints.insets = kInsets;
			add( new JLabel( "Address:" ), constraints );
			constraints.gridx = 1;
			constraints.insets = vInsets;
			add( new JLabel( ( ( SasDevice.Address )addr ).getDevPort().toString() ), constraints );
		}
		
		constraints.gridx = 0;
		constraints.insets = kInsets;
		add( new JLabel( "Device Status:" ), constraints );
		constraints.gridx = 1;
		constraints.insets = vInsets;
		add( new JLabel( dev.getStatus().toString() ), constraints );
		
		if( dev instanceof BlockDevice )
		{
			BlockDevice blkdev = ( BlockDevice )dev;
			
			constraints.gridx = 0;
			constraints.insets = kInsets;
			add( new JLabel( "Capacity:" ), constraints );
			constraints.gridx = 1;
			constraints.insets = vInsets;
			add( new JLabel( CapacityFormat.getInstance().format( blkdev.getCapacity() ) ), 
					constraints );
			
			constraints.gridx = 0;
			constraints.insets = kInsets;
			add( new JLabel( "Usage:" ), constraints );
			BlockDevice.Usage usage = blkdev.getUsage();
			constraints.gridx = 1;
			constraints.insets = vInsets;
			if( usage instanceof Unallocated )
				add( new JLabel( "Unallocated" ), constraints );
			else if( usage instanceof RaidMember )
			{
				RaidMember rm = ( RaidMember )usage;
				// The index is shown one-based, so a member at index 0 of a group named G reads "G
				// member 1".
				String usageText = String.format( "%s member %d", rm.getGroup().getName(), ( rm.getIndex() + 1 ) );
				add( new JLabel( usageText ), constraints );
			}
			else
				add( new JLabel( usage.toString() ), constraints );
			
			constraints.gridx = 0;
			constraints.insets = kInsets;
			add( new JLabel( "Index:" ), constraints );
			constraints.gridx = 1;
			constraints.insets = vInsets;
			add( new JLabel( Integer.toString( blkdev.getBlockDevID() ) ), constraints );
		}
	}
}

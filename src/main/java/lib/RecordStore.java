package lib;

import javax.microedition.rms.RecordStoreException;

/**
 * Opens the host's MIDP record stores.
 */
public class RecordStore
{
	public static javax.microedition.rms.RecordStore apenRecordStore( final String name, final boolean create ) throws RecordStoreException
	{
		return javax.microedition.rms.RecordStore.openRecordStore( name, create );
	}
}

/*
 * Stores settings in the RecordStore "Settings_OpE". Each public call opens the store, fills an
 * empty store with thirteen default records, reads or writes record 13, and closes the store
 * again. All failures are swallowed, so loadValue then returns 0.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public class SettingsStore
{
	private static RecordStore rs = null;

	private static byte[] serialize(ProfileRecord pr)
	{
		// Returned unchanged if writing throws.
		byte[] result =
		{ 0 };
		try
		{
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOut);
			// Write in the data fields to byteOut
			out.writeUTF(pr.name);
			// A record is the name as modified UTF-8 followed by the level as a 4-byte int.
			out.writeInt(pr.level);
			out.close();
			result = byteOut.toByteArray();
		}
		catch (IOException ioe)
		{
		}
		return result;
	}

	private static void ensureRecords()
	{
		try
		{
			if (null == rs)
			{
				rs = RecordStore.openRecordStore("Settings_OpE", true);
			}

			if (0 == rs.getNumRecords())
			{
				//Create all records with default values
				ProfileRecord pr = new ProfileRecord();
				byte[] nullData = serialize(pr);

				// Records 1 to 9 hold default profiles, since a new record store numbers records
				// from 1.
				for (int a = 0; a != 9; a++)
				{
					rs.addRecord(nullData, 0, nullData.length);
				}

				//Char list
				byte[] zeroRecord =
				{ 0 };
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(byteOut);

				// Record 10 holds nine name and zero pairs in one record.
				for (int a = 0; a != 9; a++)
				{
					out.writeUTF(pr.name);
					out.writeInt(0);
				}
				out.close();

				byte[] charlist=byteOut.toByteArray();

				rs.addRecord(charlist, 0, charlist.length);

				byte[] data =
				{ 1 };

				// Records 11 and 12 hold the byte 1, and record 13 holds 0, which loadValue
				// returns until saveValue changes it.
				rs.addRecord(data, 0, data.length);
				rs.addRecord(data, 0, data.length);
				rs.addRecord(zeroRecord, 0, zeroRecord.length);
			}
		}
		catch (Exception e)
		{

		}
	}

	private static void closeStore()
	{
		try
		{
			if (null != rs)
			{
				rs.closeRecordStore();
				// Cleared so the next ensureRecords reopens the store.
				rs = null;
			}
		}
		catch (Exception e)
		{

		}
	}

	public static void saveValue(byte value)
	{
		ensureRecords();
		byte[] data =
		{ value };
		try
		{
			rs.setRecord(13, data, 0, data.length);
		}
		catch (Exception e)
		{

		}
		closeStore();
	}

	public static byte loadValue()
	{
		ensureRecords();
		byte result = 0;
		try
		{
			result = rs.getRecord(13)[0];
		}
		catch (Exception e)
		{

		}
		closeStore();
		return result;
	}
}

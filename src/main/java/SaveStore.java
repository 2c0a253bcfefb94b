/*
 * Persists one byte blob in an RMS record store named at construction. Callers write through out,
 * which fills bytes. save() stores the bytes as record 1 of an existing store or, when that fails,
 * creates the store as needed and adds them as a new record, then closes both output streams.
 * load() opens the store, reads the first enumerated record into input and reports success.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore
{
    public ByteArrayOutputStream bytes;
    public DataOutputStream out;
    public DataInputStream input;
    String storeName;

    public SaveStore(String name)
    {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        input = null;
        storeName = name;
    }

    public final void save()
    {
        try
        {
            try
            {
                byte[] data = bytes.toByteArray();
                RecordStore rs;
                (rs = RecordStore.openRecordStore(storeName, false)).setRecord(1, data, 0, data.length);
                rs.closeRecordStore();
            }
            catch(Exception e)
            {
                try
                {
                    byte[] data = bytes.toByteArray();
                    RecordStore rs;
                    (rs = RecordStore.openRecordStore(storeName, true)).addRecord(data, 0, data.length);
                    rs.closeRecordStore();
                }
                catch(Exception e1) { }
            }
        }
        finally
        {
            try
            {
                out.close();
                bytes.close();
            }
            catch(Exception ex) { }
        }
    }

    public final boolean load()
    {
        // Cleared first so that a false result always leaves input null.
        input = null;
        try
        {
            RecordStore rs;
            RecordEnumeration enumerator;
            byte[] data = (enumerator = (rs = RecordStore.openRecordStore(storeName, false)).enumerateRecords(null, null, false)).nextRecord();
            enumerator.destroy();
            rs.closeRecordStore();
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            input = new DataInputStream(stream);

            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }
}

/*
 * Collects values through a DataOutputStream over an in-memory buffer and reads them back with a
 * DataInputStream, so reads must ask for the same types in the same order as the writes. create
 * starts an empty record for writing; from fills the buffer with stored bytes to read. Write
 * methods never throw to the caller, and every read failure surfaces as EOFException.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Saved data: written in order, then read back in the same order.
 */
public class SaveRecord {
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;
    private DataInputStream in;

    public static SaveRecord create() {
        SaveRecord r = new SaveRecord();
        r.bytes = new ByteArrayOutputStream();
        r.out = new DataOutputStream(r.bytes);
        return r;
    }

    /**
     * A record to read from the stored bytes.
     */
    public static SaveRecord from(byte[] data) {
        SaveRecord r = create();
        // The stored bytes go straight into the buffer, past out, so reads start from them and
        // later writes append after them.
        r.bytes.write(data, 0, data.length);
        return r;
    }

    /**
     * The bytes written so far.
     */
    public byte[] toByteArray() {
        return bytes.toByteArray();
    }

    public void writeByte(int v) {
        try {
            out.writeByte(v);
        } catch (IOException e) {
        }
    }

    public void writeBoolean(boolean v) {
        try {
            out.writeBoolean(v);
        } catch (IOException e) {
        }
    }

    public void writeInt(int v) {
        try {
            out.writeInt(v);
        } catch (IOException e) {
        }
    }

    public void writeString(String v) {
        try {
            // A null string is stored as an empty one and reads back as "".
            out.writeUTF(v != null ? v : "");
        } catch (IOException e) {
        }
    }

    private DataInputStream input() {
        if (in == null)
            in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        return in;
    }

    public int readByte() throws EOFException {
        try {
            // The byte comes back sign-extended, from -128 to 127.
            return input().readByte();
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            throw new EOFException();
        }
    }

    public boolean readBoolean() throws EOFException {
        try {
            return input().readBoolean();
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            throw new EOFException();
        }
    }

    public int readInt() throws EOFException {
        try {
            return input().readInt();
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            throw new EOFException();
        }
    }

    public String readString() throws EOFException {
        try {
            return input().readUTF();
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            throw new EOFException();
        }
    }
}

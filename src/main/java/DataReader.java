/*
 * Wraps a byte array with a read cursor: readByte and readInt move it forward and throw
 * EOFException rather than read past the end, and a null array reads as empty.
 */
import java.io.EOFException;

/**
 * Reads bytes and big-endian ints from a resource held in memory.
 */
public class DataReader {
    private byte[] data;
    private int pos;

    public DataReader(byte[] data) {
        this.data = data != null ? data : new byte[0];
    }

    public int size() {
        return data.length;
    }

    public int readByte() throws EOFException {
        if (pos >= data.length)
            throw new EOFException();
        return data[pos++];
    }

    public int readInt() throws EOFException {
        if (pos + 4 > data.length)
            throw new EOFException();
        int v = 0;
        for (int i = 0; i < 4; i++)
            v = (v << 8) | (data[pos++] & 0xff);
        return v;
    }
}

/*
 * Holds one frame: a type code, a length and the payload bytes. length is stored as given,
 * separately from data.length, and the encoder writes it first.
 */
package unnamed;

public class Msg
{
    // length (4) | type (4) | data (byte[])
    private int type;
    private int length;
    private byte[] data;

    public Msg(int type, int length, byte[] data)
    {
        this.type = type;
        this.length = length;
        this.data = data;
    }
    public int getType()
    {
        return type;
    }
    public int getLength()
    {
        return length;
    }
    public byte[] getData()
    {
        return data;
    }
}

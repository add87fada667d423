package unnamed;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * Splits the byte stream into Msg frames: a 4-byte length, a 4-byte type, then exactly length
 * bytes of data.
 */
public class SelfDefineDecoder extends ByteToMessageDecoder
{
    // byte to msg
    /* msg format in case of decoders
     length (4) | type (4) | data (byte[])
     */

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception
    {
        // Does it contain full int?(4 bytes)
        if (in.readableBytes() < 4)
            return;

        // How much bytes do we need?
        int length = in.readInt();
        // is it ready?
        if (in.readableBytes() - 4 < length)
        {
            // Moves the reader back over the length it just read, so a later call can parse the
            // whole frame once more bytes arrive. For example, length 10 needs 14 readable bytes
            // after the length field, 18 in total.
            in.setIndex(in.readerIndex() - 4, in.writerIndex());
            return;
        }

        // The length counts only the data, not the type field, which is why 4 was subtracted in
        // the check above.
        int type = in.readInt();

        // if ready
        byte[] data = new byte[length];
        in.readBytes(data);
        // generate msg and give it to next handler

        Msg msg = new Msg(type, length, data);
        out.add(msg);

    }
}

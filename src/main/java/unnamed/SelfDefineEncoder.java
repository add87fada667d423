package unnamed;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class SelfDefineEncoder extends MessageToByteEncoder<Msg>
{
    // msg to byte, the format SelfDefineDecoder reads: length (4) | type (4) | data (byte[])
    @Override
    protected void encode(ChannelHandlerContext ctx, Msg msg, ByteBuf out) throws Exception
    {
        // The length is not worked out from the data. The caller must set it to data.length, or
        // the decoder cannot find where the next frame starts.
        out.writeInt(msg.getLength());
        out.writeInt(msg.getType());
        out.writeBytes(msg.getData());
    }
}

/*
 * Opens one Netty TCP connection to the given host on Constants.port and blocks the calling thread
 * while it stays open. Each channel's pipeline is SelfDefineDecoder, SelfDefineEncoder,
 * ClientHandler. Inbound bytes are therefore framed into Msg objects before ClientHandler sees
 * them, and Msg objects it writes pass back through the encoder. The event loop group is released
 * in finally, however run ends.
 */
package unnamed;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

public class Client
{
    public static void run(String IP)
    {
        EventLoopGroup group = new NioEventLoopGroup();
        try
        {
            Bootstrap b = new Bootstrap();
            b.group(group)
                    .channel(NioSocketChannel.class)
                    .handler(new ChannelInitializer<SocketChannel>()
                    {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception
                        {
                            ch.pipeline().addLast(new SelfDefineDecoder(), new SelfDefineEncoder(), new ClientHandler());
                        }
                    });
            // The first sync waits for the connection and the second for its close. An interrupt
            // during either wait is printed and not rethrown.
            b.connect(IP, Constants.port).sync().channel().closeFuture().sync();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            group.shutdownGracefully();
        }
    }
}

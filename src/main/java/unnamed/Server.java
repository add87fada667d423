/*
 * Runs the chat server: a Netty listener on Constants.serverListen and Constants.port, where every
 * accepted connection gets SelfDefineDecoder, SelfDefineEncoder and ServerHandler. A Hibernate
 * SessionFactory in a static field is shared by all callers of getSession. It is built when the
 * class is first loaded, so even a first call to getSession from a test triggers it. run blocks
 * for the life of the listening socket.
 */
package unnamed;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class Server
{
    // built from hibernate.cfg.xml when the server starts, which also makes the tables
    private static SessionFactory sessionFactory = new Configuration().configure().buildSessionFactory();

    /**
     * Opens a new Session on each call, and the caller must close it, as the test does after each
     * query.
     */
    public static Session getSession()
    {
        return sessionFactory.openSession();
    }

    public static void run() throws Exception
    {
        // In Netty's usual split, the boss group accepts connections and the worker group runs
        // each accepted channel's pipeline.
        EventLoopGroup bossGroup = new NioEventLoopGroup();
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        try
        {
            ServerBootstrap b = new ServerBootstrap();
            b.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>()
                    {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception
                        {
                            ch.pipeline().addLast(new SelfDefineDecoder(), new SelfDefineEncoder(), new ServerHandler());
                        }
                    });
            // sync blocks until the bind finishes and rethrows a bind failure, so the message
            // below appears only once the port is open.
            ChannelFuture f = b.bind(Constants.serverListen, Constants.port).sync();
            System.out.println("Server listening on " + Constants.serverListen + ":" + Constants.port);
            // Blocks here until the listening channel closes; the finally block then stops the
            // worker group before the boss group.
            f.channel().closeFuture().sync();
        }
        finally
        {
            workerGroup.shutdownGracefully();
            bossGroup.shutdownGracefully();
        }
    }
}

/*
 * Netty inbound handler for the client end of the chat connection. When the channel opens, it
 * publishes the context to Controller.ctx and releases GUI.countDownLatch, so the window opens
 * only once requests can be sent. Each incoming Msg is handed to ClientService on the Swing
 * thread.
 */
package unnamed;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import javax.swing.SwingUtilities;

public class ClientHandler extends ChannelInboundHandlerAdapter
{
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception
    {
        System.out.println("Connection to server established");
        // Every request method in Controller writes through this static context, so it must be set
        // before the latch is released below.
        Controller.ctx = ctx;
        System.out.println("Channel Handler Context for Controller Set Finished");
        GUI.countDownLatch.countDown();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception
    {
        System.out.println("You are now offline");
    }
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception
    {
        Msg m = (Msg) msg;
        System.out.println(new String(m.getData()));
        // replies update the window, so they are handled on Swing's event dispatch thread
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // Type 2 (serverReturnMessage) marks a reply to this client's own request. Any
                // other type is treated as a message relayed from another user.
                if (m.getType() == Constants.serverReturnMessage)
                {
                    ClientService.submit(m.getData(), GUI.controller);
                }
                else
                {
                    ClientService.receiveMessage(m.getData(), GUI.controller);
                }
            }
        });


    }
}

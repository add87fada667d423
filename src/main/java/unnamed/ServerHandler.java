/*
 * Netty inbound handler that logs connects and disconnects, drops a closing channel's context from
 * the online-user map, and routes each incoming Msg by its type to Service or Redirect, answering
 * any other type directly with result code 3.
 */
package unnamed;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Map;

public class ServerHandler extends ChannelInboundHandlerAdapter {


    /**
     * Map obtained from Online.getInstance(); this handler only removes from it, when a channel
     * closes.
     */
    private Map<String, ChannelHandlerContext> onlineUser = Online.getInstance();

    public ServerHandler() {
        System.out.println("Server Handler Initialization Finished");
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        System.out.println("New user connected, ip: " + ctx.channel().remoteAddress());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        System.out.println("User disconnected, ip: " + ctx.channel().remoteAddress());
        // Removing through the values view deletes one entry whose value equals ctx, so the entry
        // is found by context rather than by email; a context stored under two emails leaves one
        // behind.
        onlineUser.values().remove(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The cast throws ClassCastException unless the pipeline hands this handler Msg objects.
        Msg m = (Msg)msg;
        int type = m.getType();
        byte[] data = m.getData();
        System.out.println("In server service handler: " + new String(data));

        // 0: service request, 1: redirect, anything else is answered with result code 3
        switch (type) {
            case Constants.serverService:
                Service.submit(data,ctx);
                break;
            case Constants.messageBroker:
                Redirect.submit(data, ctx);
                break;
            default:
                String result = "{\"r\":3}";
                Msg returnMsg = new Msg(Constants.serverReturnMessage,result.getBytes().length,result.getBytes());
                ctx.writeAndFlush(returnMsg);
        }
    }
}

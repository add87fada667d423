/*
 * Relays a chat message from one connected user to another on a pool of ten worker threads. The
 * JSON is parsed on the caller's thread, and the task then checks that the sender's email is
 * registered to this same channel. If the target is online, it stores the message through
 * Hibernate and forwards the original bytes to the target. The sender always gets a reply with a
 * result code and job code 6.
 */
package unnamed;

import com.ca.entities.MsgEntity;

import io.netty.channel.ChannelHandlerContext;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.json.JSONObject;

public class Redirect
{
    private static ExecutorService workerPool = Executors.newFixedThreadPool(10);
    public static void submit(byte[] data, ChannelHandlerContext ctx)
    {
        String content = new String(data);
        JSONObject contentJson = new JSONObject(content);
        String targetUser = (String) contentJson.get(Constants.target);
        String message = (String) contentJson.get(Constants.message);
        String source = (String) contentJson.get(Constants.email);
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                ChannelHandlerContext sender = Online.get(source);
                // The sender must be online under the claimed email and on the channel the request
                // came from. Otherwise the reply carries protocolError (3), and nothing is stored
                // or forwarded.
                if (sender == null || sender.channel() != ctx.channel())
                {
                    String result = "{\"r\":" + Constants.protocolError + ",\"c\":6}";
                    Msg msg = new Msg(Constants.serverReturnMessage, result.getBytes().length, result.getBytes());
                    ctx.writeAndFlush(msg);
                    return;
                }
                ChannelHandlerContext c = Online.get(targetUser);
                if (c == null)
                {
                    // Code 0 here means the target is not online, and ClientService shows it as an
                    // error.
                    String result = "{\"r\":0,\"c\":6}";
                    Msg msg = new Msg(Constants.serverReturnMessage, result.getBytes().length, result.getBytes());
                    ctx.writeAndFlush(msg);
                }
                else
                {
                    Session s = Server.getSession();
                    try
                    {
                        Transaction tx = s.beginTransaction();
                        MsgEntity msgEntity = new MsgEntity();
                        msgEntity.setData(message);
                        msgEntity.setDest(targetUser);
                        msgEntity.setSource(source);
                        msgEntity.setSendTime(new Date().toString());
                        // If saving or committing throws, the finally block still closes the
                        // session, and the message is neither forwarded nor acknowledged.
                        s.save(msgEntity);
                        tx.commit();
                    }
                    finally
                    {
                        s.close();
                    }
                    // The target receives the sender's payload unchanged, with the same "e" and
                    // "m" keys, tagged as incomingMessage (3).
                    Msg mToTarget = new Msg(Constants.incomingMessage, data.length, data);
                    c.writeAndFlush(mToTarget);
                    String result = "{\"r\":2,\"c\":6}";
                    Msg returnMsg = new Msg(Constants.serverReturnMessage, result.getBytes().length, result.getBytes());
                    ctx.writeAndFlush(returnMsg);
                }
            }
        };
        workerPool.submit(task);
    }
}

/*
 * Registry of logged-in users that maps each email to the Netty context of its connection.
 * Redirect looks up both the sender and the target here. Writes are synchronized on the class,
 * while reads go straight to the concurrent map.
 */
package unnamed;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Online
{
    // matching user email and their channel handler context
    private static Map<String, ChannelHandlerContext> onlineUsers = new ConcurrentHashMap<>();

    public static Map getInstance()
    {
        return onlineUsers;
    }
    private Online()
    {
    }
    public static synchronized void put(String email, ChannelHandlerContext ctx)
    {
        onlineUsers.put(email, ctx);
    }
    public static synchronized void remove(String email)
    {
        onlineUsers.remove(email);
    }
    public static boolean isIn(String email)
    {
        // A missing email reads as offline. ConcurrentHashMap never holds null values, so a null
        // result always means the key is absent.
        return onlineUsers.get(email) != null;
    }
    public static ChannelHandlerContext get(String email)
    {
        return onlineUsers.get(email);
    }
}

/*
 * Parses JSON requests from the server handler, picks an operation by the integer "j" field, and
 * runs the database or online-map work on a shared pool of worker threads, so the calling thread
 * only parses. Each task opens its own Hibernate session from Server.getSession and replies on the
 * same channel context with a JSON Msg. In that reply "r" is 0 for a failure, 1 for a wrong
 * password or 2 for success. For login, logout, add-friend and sign-up, "c" is 0, 1, 2 or 5
 * respectively. Logins and sign-ups register the email with Online, and logouts remove it.
 */
package unnamed;

import com.ca.entities.FriendsEntity;
import com.ca.entities.UserEntity;

import io.netty.channel.ChannelHandlerContext;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;
import org.json.JSONObject;

public class Service {


    /**
     * Ten threads shared by every operation; newFixedThreadPool queues tasks without bound when
     * all ten are busy, so a slow database delays later requests instead of rejecting them.
     */
    private static ExecutorService workerPool = Executors.newFixedThreadPool(10);

    public Service() {
    }


    public static void submit(byte[] data, ChannelHandlerContext ctx) {
        String content = new String(data);
        JSONObject contentJson = new JSONObject(content);
        // JSONObject.get throws if "j" is missing, and the cast throws unless the value parsed as
        // an Integer; either exception propagates to the caller before any task is queued.
        int jobType = (int)contentJson.get("j");

        switch (jobType) {
            case Constants.Login:
                submitLogin(data,ctx);
                break;
            case Constants.Logout:
                submitLogout(data,ctx);
                break;
            case Constants.addFriend:
                addFriend(data,ctx);
                break;
            case Constants.removeFriend:
                removeFriend(data,ctx);
                break;
            case Constants.getFriendList:
                getFriendList(data, ctx);
                break;
            case Constants.signup:
                signUp(data,ctx);
                break;
            // Unknown job types get no reply at all, unlike unknown message types in the handler,
            // which are answered with code 3.
            default:
                break;
        }


    }

    /**
     * Fields are read on the caller's thread, so a malformed request fails before the task exists;
     * each operation re-parses data because submit passes on only the raw bytes.
     */
    private static void submitLogin(byte[] data, ChannelHandlerContext ctx) {
        String content = new String(data);
        JSONObject contentJson = new JSONObject(content);
        final String email = (String)contentJson.get("e");
        final String password = (String)contentJson.get("p");

        Runnable task = new Runnable() {
            @Override
            public void run() {
                Session s = Server.getSession();
                Transaction tx = s.beginTransaction();

                // Looks the user up by email as the primary key; the transaction only reads and is
                // committed after the reply is written.
                UserEntity user = s.get(UserEntity.class,email);
                if (user == null) {
                    String result = "{\"r\":0,\"c\":0}";
                    Msg msg = new Msg(Constants.serverReturnMessage,result.getBytes().length, result.getBytes());
                    ctx.writeAndFlush(msg);
                } else if(!user.getPassword().equals(password)) {
                    String result = "{\"r\":1,\"c\":0}";
                    Msg msg = new Msg(Constants.serverReturnMessage,result.getBytes().length, result.getBytes());
                    ctx.writeAndFlush(msg);
                } else if (user.getPassword().equals(password)) {
                    String result = "{\"r\":2,\"c\":0}";
                    Msg msg = new Msg(Constants.serverReturnMessage,result.getBytes().length, result.getBytes());
                    // Registering before writing means the email is already online when the client
                    // sees code 2.
                    Online.put(email,ctx);
                    ctx.writeAndFlush(msg);
                }

                tx.commit();
                s.close();
            }
        };

        workerPool.submit(task);
    }

    private static void submitLogout(byte[] data, ChannelHandlerContext ctx) {
        String content = new String(data);
        JSONObject contentJson = new JSONObject(content);
        final String email = (String)contentJson.get("e");

        Runnable task = new Runnable() {
            @Override
            public void run() {
                ChannelHandlerContext owner = Online.get(email);
                // Only the channel that owns the email's online entry can log it out; a request
                // from any other channel, or for an email not online, gets code 0 and the entry
                // stays.
                if (owner != null && owner.channel() == ctx.channel()) {
                    String result = "{\"r\":2,\"c\":1}";
                    Msg msg = new Msg(Constants.serverReturnMessage,result.getBytes().length,result.getBytes());
                    Online.remove(email);
                    ctx.writeAndFlush(msg);
                } else {
                    String result = "{\"r\":0,\"c\":1}";
                    Msg msg = new Msg(Constants.serverReturnMessage,result.getBytes().length,result.getBytes());
                    ctx.writeAndFlush(msg);
                }
            }
        };

        workerPool.submit(task);
    }

    private static void addFriend(byte[] data, ChannelHandlerContext ctx) {
        String content = new String(data);
        JSONObject contentJson = new JSONObject(content);
        final String email1 = (String)contentJson.get("e1");
        final String email2 = (String)contentJson.get("e2");

        Runnable task = new Runnable() {
            @Override
            public void run() {
                Session s = Server.getSession();
                Transaction tx = s.beginTransaction();

                UserEntity user1 = s.get(UserEntity.class,email1);
                UserEntity user2 = s.get(UserEntity.class,email2);

                // Both emails must name stored users, otherwise code 0 is sent and nothing is
                // saved.
                if (user1 == null || user2 == null) {
                    String result = "{\"r\":0,\"c\":2}";
                    Msg msg = new Msg(Constants.serverReturnMessage,result.getBytes().length,result.getBytes());
                    ctx.writeAndFlush(msg);
                } else {
                    // Stores a single directed row with email1 first; getFriendList matches only
                    // email1, so after adding e1=a, e2=b the pair shows in a's list but not in
                    // b's.
                    FriendsEntity friendsEntity = new FriendsEntity();
                    friendsEntity.setEmail1(email1);
                    friendsEntity.setEmail2(email2);
                    s.save(friendsEntity);
                    // Committed only in this branch, after save, so the code 2 reply follows a
                    // successful commit; a failing commit throws before any reply.
                    tx.commit();
                    String result = "{\"r\":2,\"c\":2}";
                    Msg msg = new Msg(Constants.serverReturnMessage,result.getBytes().length,result.getBytes());
                    ctx.writeAndFlush(msg);
                }

                s.close();
            }
        };
        workerPool.submit(task);
    }

    private static void removeFriend(byte[] data, ChannelHandlerContext ctx) {
        String content = new String(data);
        JSONObject contentJson = new JSONObject(content);
        final String email1 = (String)contentJson.get("e1");
        final String email2 = (String)contentJson.get("e2");
        // Named parameters keep the order of the pair, so a row saved as a,b is not found when
        // removing with e1=b, e2=a.
        final String FIND_FRIEND_PAIR = "from FriendsEntity as f " +
                                        "where f.email1=:email1 and f.email2=:email2";
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Session s = Server.getSession();
                Transaction tx = s.beginTransaction();
                try {
                    Query query = s.createQuery(FIND_FRIEND_PAIR)
                            .setString("email1",email1)
                            .setString("email2",email2);

                    List<FriendsEntity> result = query.list();

                    // Only the first matching row is deleted; if several rows hold the same pair,
                    // the others remain.
                    if (!result.isEmpty()) {
                        FriendsEntity entity = result.get(0);
                        s.delete(entity);
                    }

                    tx.commit();

                    // This reply has no "c" field; code 0 means no matching pair was found.
                    String r = result.isEmpty() ? "{\"r\":0}" : "{\"r\":2}";
                    Msg msg = new Msg(Constants.serverReturnMessage,r.getBytes().length,r.getBytes());
                    ctx.writeAndFlush(msg);
                } finally {
                    // The session is closed even when the query or commit throws; in that case the
                    // client gets no reply.
                    s.close();
                }
            }
        };
        workerPool.submit(task);
    }

    private static void getFriendList(byte[] data, ChannelHandlerContext ctx) {
        String content = new String(data);
        JSONObject contentJson = new JSONObject(content);
        final String email = (String)contentJson.get("e");
        // Matches rows whose email1 is this user, that is, the friends this user added.
        final String FIND_FRIENDS = "from FriendsEntity as f " +
                                     "where f.email1=:email";

        Runnable task = new Runnable() {
            @Override
            public void run() {
                Session s = Server.getSession();
                Transaction tx = s.beginTransaction();

                Query query = s.createQuery(FIND_FRIENDS)
                        .setString("email",email);
                List<FriendsEntity> result = query.list();
                tx.commit();
                // The session is closed before serialization, so the JSON is built from the
                // entities the query already returned.
                s.close();

                Map<String, Object> map = new HashMap<>();
                map.put("l",result);
                // JSONObject turns the list into a JSON array and each entity into an object built
                // from its getters; splicing it in gives {"r":2,"c":{"l":[...]}}, and an empty
                // list gives "l":[].
                String serverMessage = new JSONObject(map).toString();
                String r = "{\"r\":2,\"c\":" + serverMessage + '}';
                Msg msg = new Msg(Constants.serverReturnMessage,r.getBytes().length,r.getBytes());
                ctx.writeAndFlush(msg);
            }
        };

        workerPool.submit(task);
    }

    private static void signUp(byte[] data, ChannelHandlerContext ctx) {
        String content = new String(data);
        JSONObject contentJson = new JSONObject(content);
        String email = (String)contentJson.get("e");
        String password = (String)contentJson.get("p");
        // The cast needs "g" to parse as an Integer; all three fields are read before the task is
        // queued.
        int gender = (int)contentJson.get("g");

        Runnable task = new Runnable() {
            @Override
            public void run() {
                Session s = Server.getSession();
                Transaction tx = s.beginTransaction();
                try {
                    System.out.println("Now saving new user");
                    UserEntity userEntity = new UserEntity();
                    userEntity.setEmail(email);
                    userEntity.setPassword(password);
                    userEntity.setGender(gender);
                    // Registration time is stored as Date.toString text, rendered in the server's
                    // default time zone.
                    userEntity.setRegisterTime(new Date().toString());
                    s.save(userEntity);
                    // Any exception from save or commit lands in the catch, which prints it and
                    // sends code 0 without making an online entry.
                    tx.commit();
                    String result = "{\"r\":2,\"c\":5}";
                    Msg msg = new Msg(Constants.serverReturnMessage,result.getBytes().length, result.getBytes());
                    // A successful sign-up also logs the user in on this channel, as a login with
                    // code 2 does.
                    Online.put(email,ctx);
                    ctx.writeAndFlush(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    String result = "{\"r\":0,\"c\":5}";
                    Msg msg = new Msg(Constants.serverReturnMessage,result.getBytes().length, result.getBytes());
                    ctx.writeAndFlush(msg);
                }finally {
                    s.close();
                }
            }
        };

        workerPool.submit(task);
    }
}

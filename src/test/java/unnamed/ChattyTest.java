package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.entities.UserEntity;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.HeadlessException;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.hibernate.Session;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The server as Main starts it, against MariaDB; the client as GUI joins it: Client, ClientHandler and
// GUI.controller with the Swing components GUI gives it. Bob is a raw connection through the program's codec.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChattyTest
{
    // fresh addresses each run, so a second run passes too
    private static final String run = Long.toString(System.currentTimeMillis(), 36);
    private static final String alice = "alice" + run + "@chatty.test";
    private static final String bob = "bob" + run + "@chatty.test";
    private static final String carol = "carol" + run + "@chatty.test";
    /**
     * nobody never signs up; requests naming it exercise the unknown-user and offline paths.
     */
    private static final String nobody = "nobody" + run + "@chatty.test";

    /**
     * CardLayout makes only the current card visible, so tests read isVisible on notYetLogin and
     * loggedIn to see which card the controller chose.
     */
    private static final CardLayout cards = new CardLayout();
    private static final JPanel loginArea = new JPanel(cards);
    private static final JPanel notYetLogin = new JPanel();
    private static final JPanel loggedIn = new JPanel();
    /**
     * Becomes true if any component is added to friendArea off the Swing event thread; addFriend
     * asserts it stayed false.
     */
    private static boolean friendAddedOffSwingThread = false;
    private static final JPanel friendArea = new JPanel()
    {
        @Override
        protected void addImpl(Component comp, Object constraints, int index)
        {
            // The |= keeps the flag set once any off-thread add happens, even if later adds run on
            // the event thread.
            friendAddedOffSwingThread |= !SwingUtilities.isEventDispatchThread();
            super.addImpl(comp, constraints, index);
        }
    };
    private static final JButton target = new JButton();
    private static final JTextArea sendArea = new JTextArea();
    private static final JTextArea receiveArea = new JTextArea();
    /**
     * One event loop serves every Peer connection for the whole run.
     */
    private static final NioEventLoopGroup group = new NioEventLoopGroup();
    private static Peer bobPeer;
    /**
     * Its own connection, so closing it later takes carol offline without touching bob.
     */
    private static Peer carolPeer;

    @BeforeAll
    static void start() throws Exception
    {
        // A daemon thread, so the blocking server does not keep the JVM alive after the tests.
        Thread server = new Thread(() ->
        {
            try
            {
                Main.main(new String[]{"Server"});
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
        server.setDaemon(true);
        server.start();
        // Retries until the server accepts: up to 61 attempts 500 ms apart (about 30 s), and the
        // 61st failure is rethrown.
        for (int i = 0; bobPeer == null; i++)
        {
            try
            {
                bobPeer = new Peer();
            }
            catch (Exception e)
            {
                if (i == 60)
                    throw e;
                Thread.sleep(500);
            }
        }
        // Client.run blocks until its connection closes, so it needs its own thread.
        Thread client = new Thread(() -> Client.run(Constants.serverIP));
        client.setDaemon(true);
        client.start();
        // An assertion failure here fails every test in the class, not just one.
        assertTrue(GUI.countDownLatch.await(10, TimeUnit.SECONDS));
        // The first card added is the one CardLayout shows until the controller switches it.
        loginArea.add(notYetLogin, "beforeLogin");
        loginArea.add(loggedIn, "afterLogin");
        GUI.controller.setLoginArea(loginArea, cards);
        GUI.controller.setFriendArea(friendArea);
        GUI.controller.setSendMessageArea(sendArea);
        GUI.controller.setReceiveMessageArea(receiveArea);
        GUI.controller.setTargetUserForShowing(target);
    }

    @Test
    @Order(1)
    void clientConnects()
    {
        assertTrue(Controller.ctx.channel().isActive());
    }

    @Test
    void unknownArgumentPrintsUsage() throws Exception
    {
        // A child JVM with the same classpath gives an exit status to check, whatever Main does on
        // this path.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "unnamed.Main", "Nonsense").redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from stalling on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(1, p.waitFor());
        assertTrue(out.contains("Usage: "), out);
    }

    @Test
    @Order(2)
    void signUp() throws Exception
    {
        // REGEX_EMAIL is private, so it is read by reflection; the generated addresses must match
        // it and a bare word must not.
        Field regex = GUI.class.getDeclaredField("REGEX_EMAIL");
        regex.setAccessible(true);
        assertTrue(alice.matches((String) regex.get(null)));
        assertFalse("Email".matches((String) regex.get(null)));

        GUI.controller.signup(alice, "secret");
        // The reply comes back asynchronously, so the test polls until Online.isIn(alice) holds.
        waitFor(() -> Online.isIn(alice));
        Session s = Server.getSession();
        assertEquals("secret", s.get(UserEntity.class, alice).getPassword());
        s.close();
        assertEquals("{\"r\":2,\"c\":5}", bobPeer.ask(0, "{\"j\":5,\"e\":\"" + bob + "\",\"p\":\"pw\",\"g\":1}"));
        // The same sign-up sent twice gets r 2 then r 0. The first also binds bob to this
        // connection: later messages naming bob as sender are accepted here but refused to the
        // stranger.
        assertEquals("{\"r\":0,\"c\":5}", bobPeer.ask(0, "{\"j\":5,\"e\":\"" + bob + "\",\"p\":\"pw\",\"g\":1}"));
        carolPeer = new Peer();
        assertEquals("{\"r\":2,\"c\":5}", carolPeer.ask(0, "{\"j\":5,\"e\":\"" + carol + "\",\"p\":\"pw\",\"g\":1}"));
    }

    @Test
    @Order(3)
    void addFriend() throws Exception
    {
        GUI.controller.addFriend(bob);
        waitFor(() -> friendArea.getComponentCount() == 1);
        assertEquals(bob, ((JButton) friendArea.getComponent(0)).getText());
        GUI.controller.addFriend(carol);
        waitFor(() -> friendArea.getComponentCount() == 2);
        ((JButton) friendArea.getComponent(0)).doClick();
        assertEquals("Sending message to " + bob, target.getText());
        assertFalse(friendAddedOffSwingThread);
        // Adding an address that never signed up gets r 0, where bob adding alice in removeFriend
        // gets r 2.
        assertEquals("{\"r\":0,\"c\":2}", bobPeer.ask(0, "{\"j\":2,\"e1\":\"" + bob + "\",\"e2\":\"" + nobody + "\"}"));
    }

    @Test
    @Order(4)
    void logInShowsSignedInCardAndFriendList() throws Exception
    {
        // Cleared first, so the count of 2 shows the list came back from the server and not from
        // the earlier addFriend calls.
        friendArea.removeAll();
        GUI.controller.login(alice, "secret");
        GUI.controller.getFriendList();
        waitFor(() -> loggedIn.isVisible() && friendArea.getComponentCount() == 2);
        assertEquals(bob, ((JButton) friendArea.getComponent(0)).getText());
    }

    @Test
    void failedLoginAndLogoutReachTheirDialogs() throws Exception
    {
        // r 1 here, against r 0 for the unknown address below.
        String wrongPassword = bobPeer.ask(0, "{\"j\":0,\"e\":\"" + bob + "\",\"p\":\"wrong\"}");
        assertEquals("{\"r\":1,\"c\":0}", wrongPassword);
        // AWT throws HeadlessException when a window is needed without a display, so these asserts
        // expect a headless test run.
        assertThrows(HeadlessException.class, () -> ClientService.submit(wrongPassword.getBytes(), GUI.controller));
        assertEquals("{\"r\":0,\"c\":0}", bobPeer.ask(0, "{\"j\":0,\"e\":\"" + nobody + "\",\"p\":\"pw\"}"));
        String notOnline = bobPeer.ask(0, "{\"j\":1,\"e\":\"" + nobody + "\"}");
        assertEquals("{\"r\":0,\"c\":1}", notOnline);
        assertThrows(HeadlessException.class, () -> ClientService.submit(notOnline.getBytes(), GUI.controller));
    }

    @Test
    @Order(5)
    void sendAndReceiveMessage() throws Exception
    {
        ((JButton) friendArea.getComponent(0)).doClick();
        GUI.controller.sendMessage("hi bob");
        // bob receives the message as a pushed frame of type Constants.incomingMessage, not as a
        // reply, so it is read with next.
        Msg incoming = bobPeer.next();
        assertEquals(Constants.incomingMessage, incoming.getType());
        JSONObject json = new JSONObject(new String(incoming.getData()));
        assertEquals("hi bob", json.get(Constants.message));
        assertEquals(alice, json.get(Constants.email));
        waitFor(() -> sendArea.getText().contains("To: " + bob + "\nhi bob"));

        // A type 1 frame carries target t, sender e and text m; its reply is r 2 with c 6.
        assertEquals("{\"r\":2,\"c\":6}", bobPeer.ask(1, "{\"t\":\"" + alice + "\",\"e\":\"" + bob + "\",\"m\":\"hi alice\"}"));
        waitFor(() -> receiveArea.getText().contains("From: " + bob + "\nhi alice"));
        Session s = Server.getSession();
        // HQL count(*) yields a Long, hence 1L.
        assertEquals(1L, s.createQuery("select count(*) from MsgEntity m where m.source = :source")
                .setParameter("source", bob).uniqueResult());
        s.close();
    }

    @Test
    void messageToOfflineFriendOrFromAnotherConnectionIsRefused() throws Exception
    {
        assertEquals("{\"r\":0,\"c\":6}", bobPeer.ask(1, "{\"t\":\"" + nobody + "\",\"e\":\"" + bob + "\",\"m\":\"hi\"}"));
        Peer stranger = new Peer();
        // The same request that bob's connection could send is refused with r 3 when it comes from
        // another connection.
        assertEquals("{\"r\":3,\"c\":6}", stranger.ask(1, "{\"t\":\"" + alice + "\",\"e\":\"" + bob + "\",\"m\":\"hi\"}"));
        stranger.channel.close();
        carolPeer.channel.close();
        waitFor(() -> !Online.isIn(carol));
        // Once carol's connection is gone she counts as offline, and the reply matches the one for
        // nobody.
        assertEquals("{\"r\":0,\"c\":6}", bobPeer.ask(1, "{\"t\":\"" + carol + "\",\"e\":\"" + bob + "\",\"m\":\"hi\"}"));
    }

    @Test
    void removeFriend() throws Exception
    {
        assertEquals("{\"r\":2,\"c\":2}", bobPeer.ask(0, "{\"j\":2,\"e1\":\"" + bob + "\",\"e2\":\"" + alice + "\"}"));
        // Removing the same friend twice gets r 2 then r 0, and these replies carry no c field.
        assertEquals("{\"r\":2}", bobPeer.ask(0, "{\"j\":3,\"e1\":\"" + bob + "\",\"e2\":\"" + alice + "\"}"));
        assertEquals("{\"r\":0}", bobPeer.ask(0, "{\"j\":3,\"e1\":\"" + bob + "\",\"e2\":\"" + alice + "\"}"));
        // After the removal, bob's friend list comes back as an empty l array.
        assertEquals("{\"r\":2,\"c\":{\"l\":[]}}", bobPeer.ask(0, "{\"j\":4,\"e\":\"" + bob + "\"}"));
    }

    @Test
    @Order(6)
    void signOut() throws Exception
    {
        // bob cannot log alice out: the reply is r 0 and alice stays online.
        assertEquals("{\"r\":0,\"c\":1}", bobPeer.ask(0, "{\"j\":1,\"e\":\"" + alice + "\"}"));
        assertTrue(Online.isIn(alice));
        GUI.controller.logout();
        waitFor(() -> notYetLogin.isVisible() && friendArea.getComponentCount() == 0);
        assertFalse(Online.isIn(alice));
    }

    @Test
    void unknownFrameType() throws Exception
    {
        // A frame of type 7 gets r 3 with no c field.
        assertEquals("{\"r\":3}", bobPeer.ask(7, "{}"));
        // a long frame waits for all its data
        assertFalse(new EmbeddedChannel(new SelfDefineDecoder()).writeInbound(Unpooled.buffer().writeInt(Integer.MAX_VALUE).writeInt(0)));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 100 times 100 ms apart (about 10 s). The check is then made once more, so a
        // condition that never holds fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    // a connection that speaks the frames through the program's own decoder and encoder
    private static class Peer extends SimpleChannelInboundHandler<Msg>
    {
        /**
         * Filled on the event loop thread and drained by the test thread, hence a blocking queue.
         */
        private final BlockingQueue<Msg> received = new LinkedBlockingQueue<>();
        private final Channel channel;

        Peer() throws Exception
        {
            // sync rethrows a connection failure, which start's retry loop catches while the
            // server is still starting.
            channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
                    .handler(new ChannelInitializer<SocketChannel>()
                    {
                        @Override
                        protected void initChannel(SocketChannel ch)
                        {
                            ch.pipeline().addLast(new SelfDefineDecoder(), new SelfDefineEncoder(), Peer.this);
                        }
                    })
                    .connect(Constants.serverIP, Constants.port).sync().channel();
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Msg msg)
        {
            received.add(msg);
        }

        Msg next() throws InterruptedException
        {
            // Waits at most 10 s; a missing frame fails with "no reply".
            Msg msg = received.poll(10, TimeUnit.SECONDS);
            assertTrue(msg != null, "no reply");
            return msg;
        }

        String ask(int type, String json) throws InterruptedException
        {
            // The length field is the byte count of the same getBytes call, so it matches the
            // payload.
            channel.writeAndFlush(new Msg(type, json.getBytes().length, json.getBytes()));
            // Takes the next queued frame as the reply. This holds only if nothing else was pushed
            // to this peer first, which is why sendAndReceiveMessage reads alice's push with next
            // before calling ask.
            Msg reply = next();
            assertEquals(Constants.serverReturnMessage, reply.getType());
            return new String(reply.getData());
        }
    }
}

/*
 * Client-side state holder linking the Swing window to the server connection. Each request method
 * builds a small JSON map, wraps its bytes in a Msg and writes it through the static ctx. It also
 * records what the reply handler will need later: the user's email, the friend being added, or the
 * last text sent. ClientService calls the update methods once the server answers, and they change
 * the widgets the GUI registered through the setters, so every setter must run before any reply
 * arrives.
 */
package unnamed;

import io.netty.channel.ChannelHandlerContext;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.json.JSONObject;

public class Controller
{
    /**
     * Set by ClientHandler when the connection becomes active. Every request method dereferences
     * it, so none may run before then.
     */
    public static ChannelHandlerContext ctx = null;
    /**
     * Email of the friend chosen by clicking a friend button. sendMessage refuses to send while it
     * is null.
     */
    private String targetUser;
    private String userEmail = null;
    private CardLayout loginArea;
    private JPanel loginAreaParent;
    private JPanel friendArea;
    private String friendEmailforAdding = null;
    private JTextArea sendMessageArea =  null;
    private JTextArea receiveMessageArea = null;
    private String messageToBeSent = null;
    private JButton targetUserForShowing = null;

    /**
     * The email is stored before the server answers. This lets getFriendList, which the login
     * button calls right after this, send it even though the login may still fail.
     */
    public void login(String email, String password)
    {
        Map<String, Object> m = new HashMap<>();
        m.put(Constants.jobType, Constants.Login);
        m.put(Constants.email, email);
        m.put(Constants.password, password);
        JSONObject json = new JSONObject(m);
        String message = json.toString();
        // Msg takes a type, the payload length and the payload. The length comes from getBytes, so
        // non-ASCII text is counted in bytes, not characters.
        Msg msg = new Msg(Constants.serverService, message.getBytes().length, message.getBytes());
        ctx.writeAndFlush(msg);
        userEmail = email;
    }
    public void signup(String email, String password)
    {
        Map<String, Object> m = new HashMap<>();
        m.put(Constants.jobType, Constants.signup);
        m.put(Constants.email, email);
        m.put(Constants.password, password);
        m.put(Constants.gender, 1);
        JSONObject json = new JSONObject(m);
        String message = json.toString();
        Msg msg = new Msg(Constants.serverService, message.getBytes().length, message.getBytes());
        ctx.writeAndFlush(msg);
        userEmail = email;
    }
    public void logout()
    {
        Map<String, Object> m = new HashMap<>();
        m.put(Constants.jobType, Constants.Logout);
        m.put(Constants.email, userEmail);
        JSONObject json = new JSONObject(m);
        String message = json.toString();
        Msg msg = new Msg(Constants.serverService, message.getBytes().length, message.getBytes());
        ctx.writeAndFlush(msg);
        // Cleared here as well as in updateAfterLogout, so addFriend and sendMessage are blocked
        // even before the server confirms the logout.
        userEmail = null;
    }
    public void getFriendList()
    {
        Map<String, Object> m = new HashMap<>();
        m.put(Constants.jobType, Constants.getFriendList);
        m.put(Constants.email, userEmail);
        JSONObject json = new JSONObject(m);
        String message = json.toString();
        Msg msg = new Msg(Constants.serverService, message.getBytes().length, message.getBytes());
        ctx.writeAndFlush(msg);
    }
    public void addFriend(String email)
    {
        if (userEmail == null)
        {
            JOptionPane.showMessageDialog(null, "Not logged in", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Kept so updateAfterAddFriend can label the new button, because afterAddFriend reads only
        // the result code from the reply.
        friendEmailforAdding = email;
        Map<String, Object> m = new HashMap<>();
        m.put(Constants.jobType, Constants.addFriend);
        m.put(Constants.email1, userEmail);
        m.put(Constants.email2, email);
        JSONObject json = new JSONObject(m);
        String message = json.toString();
        Msg msg = new Msg(Constants.serverService, message.getBytes().length, message.getBytes());
        ctx.writeAndFlush(msg);
    }
    public void sendMessage(String s)
    {
        if(userEmail == null)
        {
            JOptionPane.showMessageDialog(null, "You have not logged in :(", "Error", JOptionPane.ERROR_MESSAGE);
        }
        else if (targetUser == null)
        {
            JOptionPane.showMessageDialog(null, "You have not chosen your chatty friend", "Error", JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            Map<String, Object> m = new HashMap<>();
            m.put(Constants.target, targetUser);
            m.put(Constants.email, userEmail);
            m.put(Constants.message, s);
            JSONObject json = new JSONObject(m);
            String message = json.toString();
            // Chat text uses type 1 (messageBroker) rather than 0. The reply to it carries job
            // code 6, which ClientService routes to updateAfterSendMessage.
            Msg msg = new Msg(Constants.messageBroker, message.getBytes().length, message.getBytes());
            ctx.writeAndFlush(msg);
            // Remembered so the sent-messages area can show the text once the server confirms it.
            messageToBeSent = s;
        }
    }
    ////--------------------------setter----------------------------//////

    public void setLoginArea (JPanel jPanel, CardLayout c)
    {
        loginAreaParent = jPanel;
        loginArea = c;
    }
    public void setFriendArea(JPanel friendArea)
    {
        this.friendArea = friendArea;
    }
    public void setSendMessageArea(JTextArea jTextArea)
    {
        this.sendMessageArea = jTextArea;
    }
    public void setReceiveMessageArea(JTextArea receiveMessageArea)
    {
        this.receiveMessageArea = receiveMessageArea;
    }
    public void setTargetUserForShowing(JButton targetUserForShowing)
    {
        this.targetUserForShowing = targetUserForShowing;
    }


    ////////----------------------GUI Updator------------------//////////////
    public void updateAfterLogin()
    {
        // The login card panel holds exactly two cards, so next toggles between the before-login
        // and after-login views. Logout relies on the same toggle to go back.
        loginArea.next(loginAreaParent);
    }
    public void updateAfterLogout()
    {
        userEmail = null;
        targetUser = null;
        // getComponents returns an array snapshot, so removing each friend button while looping
        // over it is allowed.
        Component[] list = friendArea.getComponents();
        for (Component c: list)
        {
            friendArea.remove(c);
        }
        friendArea.validate();
        friendArea.repaint();
        loginArea.next(loginAreaParent);
    }
    /**
     * Adds one button per friend. Clicking a button makes that friend the chat target and updates
     * the label above the chat areas.
     */
    public void updateAfterGetFriendList(List<Object> friendList)
    {
        for (Object m : friendList)
        {
            Map<String, String> temp = (HashMap<String, String>) m;
            JButton friend = new JButton(temp.get(Constants.friendEmail));
            friend.setPreferredSize(new Dimension(200, 20));
            // Copied into a local on each iteration so every button's listener keeps its own
            // friend's email.
            String friendEmail = temp.get(Constants.friendEmail);
            friend.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    targetUser = friendEmail;
                    targetUserForShowing.setText("Sending message to " + targetUser);

                }
            });
            friendArea.add(friend);
        }
        friendArea.validate();
    }
    public void updateAfterAddFriend()
    {
        JButton friend = new JButton(friendEmailforAdding);
        friend.setPreferredSize(new Dimension(200, 20));
        friend.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The button's text is the added email, so it serves as the target here.
                targetUser = friend.getText();
                targetUserForShowing.setText("Sending message to " + targetUser);
            }
        });
        friendArea.add(friend);
        friendArea.validate();
    }
    public void updateAfterSendMessage()
    {
        // Each sent entry is three lines (time, recipient and text) followed by a blank line.
        // Received entries below use the same layout with "From:".
        sendMessageArea.append(new Date().toString() + "\n");
        sendMessageArea.append("To: " + targetUser + "\n");
        sendMessageArea.append(messageToBeSent + "\n\n");
    }

    public void updateAfterReceiveMessage(String message, String from)
    {
        receiveMessageArea.append(new Date().toString() + "\n");
        receiveMessageArea.append("From: " + from + "\n");
        receiveMessageArea.append(message + "\n\n");
    }


}

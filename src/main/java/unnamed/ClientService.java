/*
 * Interprets JSON replies from the server and turns them into window updates through Controller.
 * submit handles answers to this client's own requests: it reads key "c", and when that holds an
 * integer job code it picks the matching after-handler; any other value means the reply is a
 * friend list. Each handler parses the same bytes again and compares the result code under "r"
 * with Constants.correct (2). It then either calls a Controller update or shows an error dialog.
 * receiveMessage handles chat text forwarded from other users.
 */
package unnamed;

import java.util.List;

import javax.swing.JOptionPane;

import org.json.JSONObject;

public class ClientService
{
    public static void submit(byte[] data, Controller controller)
    {
        String content = new String(data);
        JSONObject contentJson = new JSONObject(content);
        // A friend-list reply carries a nested object under "c" rather than a job code, so a
        // non-integer value falls to the else branch. For example, {"r":2,"c":6} selects case
        // redirect and reaches afterSendingMessage.
        if (contentJson.get(Constants.serverMessageContent) instanceof Integer)
        {
            int returnType = (int) contentJson.get(Constants.serverMessageContent);
            switch(returnType)
            {
                case Constants.Login:
                    afterLogin(data, controller);
                    break;
                case Constants.Logout:
                    afterSignout(data, controller);
                    break;
                case Constants.addFriend:
                    afterAddFriend(data, controller);
                    break;
                case Constants.signup:
                    afterSignup(data, controller);
                    break;
                case Constants.redirect:
                    afterSendingMessage(data, controller);
                    break;
                // Job codes with no case here, such as 3 or 4, are dropped without any window
                // update.
                default:
                    break;
            }
        }
        else
        {
            afterGetFriendList(data, controller);
        }
    }
    /**
     * Handles a message relayed by the server. It reads the text under "m" and the sender under
     * "e", then appends them to the received-messages area.
     */
    public static void receiveMessage(byte[] data, Controller controller)
    {
        String content = new String(data);
        JSONObject contentJson = new JSONObject(content);
        // JSONObject.get throws when a key is absent, so a payload missing "m" or "e" stops here
        // without any window update.
        String message = (String) contentJson.get(Constants.message);
        String from = (String) contentJson.get(Constants.email);
        controller.updateAfterReceiveMessage(message, from);
    }

    private static void afterLogin(byte[] data, Controller controller)
    {
        String content = new String(data);
        JSONObject contentJson = new JSONObject(content);
        int result = (int) contentJson.get(Constants.returnValue);
        if (result == Constants.correct)
        {
            controller.updateAfterLogin();
        }
        else
        {
            JOptionPane.showMessageDialog(null, "Login failed", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    /**
     * A successful sign-up counts as being logged in, so it switches to the logged-in card the
     * same way a login does. No friend list is requested on this path.
     */
    private static void afterSignup(byte[] data, Controller controller)
    {
        String content = new String(data);
        JSONObject contentJson = new JSONObject(content);
        int result = (int) contentJson.get(Constants.returnValue);
        if (result == Constants.correct)
        {
            JOptionPane.showMessageDialog(null, "Sign up successfully, welcome!", "Welcome", JOptionPane.INFORMATION_MESSAGE);
            controller.updateAfterLogin();
        }
        else
        {
            JOptionPane.showMessageDialog(null, "Sign up failed", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    private static void afterSignout(byte[] data, Controller controller)
    {
        String content = new String(data);
        JSONObject contentJson = new JSONObject(content);
        int result = (int) contentJson.get(Constants.returnValue);
        if (result == Constants.correct)
        {
            controller.updateAfterLogout();
        }
        else
        {
            JOptionPane.showMessageDialog(null, "Logout failed", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    /**
     * The list sits under "c" and then "l". toMap converts it to plain Java collections, and
     * Controller expects each element to be a map it reads by key "email2".
     */
    private static void afterGetFriendList(byte[] data, Controller controller)
    {
        String content = new String(data);
        JSONObject contentJson = new JSONObject(content);
        int result = (int) contentJson.get(Constants.returnValue);
        if (result == Constants.correct)
        {
            JSONObject res = (JSONObject) contentJson.get(Constants.serverMessageContent);
            controller.updateAfterGetFriendList((List<Object>)(res.toMap().get(Constants.friendList)));
        }
        else
        {
            JOptionPane.showMessageDialog(null, "Get Friend List failed", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    private static void afterAddFriend(byte[] data, Controller controller)
    {
        String content = new String(data);
        JSONObject contentJson = new JSONObject(content);
        int result = (int) contentJson.get(Constants.returnValue);
        if (result == Constants.correct)
        {
            controller.updateAfterAddFriend();
        }
        else
        {
            JOptionPane.showMessageDialog(null, "Get Friend List failed", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    /**
     * This is the reply to a relayed chat message. Code 2 means the target was online and the text
     * was forwarded, so the sent text is echoed. Any other code, such as 0 for an offline target
     * or 3 when the sender is not registered on this channel, shows the same dialog.
     */
    private static void afterSendingMessage(byte[] data, Controller controller)
    {
        String content = new String(data);
        JSONObject contentJson = new JSONObject(content);
        int result = (int) contentJson.get(Constants.returnValue);
        if (result == Constants.correct)
        {
            controller.updateAfterSendMessage();
        }
        else
        {
            JOptionPane.showMessageDialog(null, "Friend is not online", "Error", JOptionPane.ERROR_MESSAGE);

        }
    }
}

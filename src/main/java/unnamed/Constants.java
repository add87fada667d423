/*
 * Shared constants used by both client and server. They cover connection defaults, the short JSON
 * keys used in every request and reply, and the result codes sent under "r". They also hold the
 * Msg type codes that decide how a frame is routed, and the job codes under "j" or "c" that name
 * the requested operation.
 */
package unnamed;

public class Constants
{
    public static final int port = 9999;
    public static final String serverIP = "127.0.0.1";
    public static final String serverListen = "0.0.0.0";
    ///////// JSON
    public static final String email = "e";
    public static final String password = "p";
    public static final String gender = "g";
    public static final String nickname = "n";
    public static final String returnValue = "r";
    public static final String serverMessageContent = "c";
    public static final String jobType = "j";
    public static final String email1 = "e1";
    public static final String email2 = "e2";
    /**
     * Unlike the other keys, this one is spelled out in full. Controller reads each friend-list
     * entry by it.
     */
    public static final String friendEmail = "email2";
    public static final String target = "t";
    public static final String message = "m";
    public static final String friendList = "l";
    /////// return value
    public static final int userNotExists = 0;
    public static final int passwordWrong = 1;
    public static final int correct = 2;
    public static final int protocolError = 3;
    //// type
    public static final int serverService = 0;
    public static final int messageBroker = 1;
    public static final int serverReturnMessage = 2;
    public static final int incomingMessage = 3;

    ///// content job type
    public static final int Login = 0;
    public static final int Logout = 1;
    public static final int addFriend = 2;
    public static final int removeFriend  = 3;
    public static final int getFriendList = 4;
    public static final int signup = 5;
    public static final int redirect = 6;
}

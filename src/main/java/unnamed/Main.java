/*
 * Entry point that chooses a role from the first argument, ignoring case. "Server" runs the server
 * and "Client" opens the chat window. Anything else, including no argument, prints usage and exits
 * with status 1.
 */
package unnamed;

public class Main
{
    public static void main(String[] args) throws Exception
    {
        if (args.length > 0 && "Server".equalsIgnoreCase(args[0]))
        {
            System.out.println("            ______________________    ");
            System.out.println("            >    Server Starts   <    ");
            System.out.println("            **********************    ");
            Server.run();
        }
        else if (args.length > 0 && "Client".equalsIgnoreCase(args[0]))
        {
            // The GUI constructor blocks until the connection is active and the window is shown,
            // so the banner below prints only after that.
            new GUI();
            System.out.println("            ______________________    ");
            System.out.println("            >    Client Starts   <    ");
            System.out.println("            **********************    ");

        }
        else
        {
            System.out.println("Usage error");
            System.out.println("Usage: ");
            System.out.println("      Start client: java -jar Chatty Client");
            System.out.println("      Start server: java -jar Chatty Server");
            System.exit(1);

        }
    }
}

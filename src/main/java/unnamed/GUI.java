/*
 * Builds the chat window and starts the network client. The constructor reads a server address
 * from standard input, lays out the widgets and starts the client on a separate thread. It then
 * blocks on countDownLatch until ClientHandler reports the channel active, so the frame becomes
 * visible only after Controller.ctx is set. The layout code registers widgets with the shared
 * static controller, and the button listeners call its request methods. Results come back later
 * through ClientService, not as return values.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class GUI extends JFrame
{
    /**
     * A count of one: a single countDown from ClientHandler.channelActive releases the
     * constructor's await.
     */
    public static CountDownLatch countDownLatch = new CountDownLatch(1);
    private static final String REGEX_EMAIL = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
    private static final int width = 600;
    private static final int height = 500;
    /**
     * A single controller shared by the layout code and by ClientHandler, which passes it to
     * ClientService.
     */
    public static Controller controller = new Controller();
    public GUI() throws Exception
    {
        System.out.print("Please enter server IP: ");
        Scanner scanner = new Scanner(System.in);
        String IP = scanner.nextLine();
        // The layout runs before connect, so every widget is registered with the controller before
        // the connection starts.
        init();
        setOverallLayout();
        connect(IP);
        // Blocks the calling thread until the connection is active. If it never becomes active,
        // the window never appears.
        countDownLatch.await();
        setVisible(true);
    }
    private void connect(String IP)
    {
        // Client.run starts on its own thread so the constructor can go on to the latch instead of
        // running the client itself.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Client.run(IP);
            }
        }).start();
        System.out.println("Connected to server");
    }

    private void init()
    {
        this.setTitle("Chatty");
        this.setSize(width, height);
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
    private void setOverallLayout()
    {
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setOneTouchExpandable(false);
        splitPane.setContinuousLayout(false);
        // The divider sits at 400 pixels of the 600-pixel-wide frame, with the chat panel on the
        // left and login and friends on the right.
        splitPane.setDividerLocation(400);
        setOverallLeftLayout(splitPane);
        setOverallRightLayout(splitPane);
        splitPane.setEnabled(false);
        splitPane.setDividerSize(10);
        setContentPane(splitPane);
    }
    private void setOverallLeftLayout(JSplitPane jSplitPane)
    {
        JPanel overallLeft = new JPanel(new BorderLayout());
        setLeftNorthComponent(overallLeft);
        setLeftCenterComponent(overallLeft);
        setLeftSouthComponent(overallLeft);

        jSplitPane.setLeftComponent(overallLeft);
    }
    private void setOverallRightLayout(JSplitPane jSplitPane)
    {
        JSplitPane splitPaneRight = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        setTopRight(splitPaneRight);
        setBottomRight(splitPaneRight);
        splitPaneRight.setDividerSize(10);
        splitPaneRight.setDividerLocation(180);
        splitPaneRight.setEnabled(true);
        jSplitPane.setRightComponent(splitPaneRight);
    }


    private void setTopRight(JSplitPane parent)
    {
        // The card panel and its layout go to the controller so login, sign-up and logout replies
        // can flip between the two cards. The first card added is the one shown at start.
        CardLayout c = new CardLayout();
        JPanel top = new JPanel(c);
        controller.setLoginArea(top, c);
        JPanel notYetLogin = new JPanel(new GridLayout(3, 1, 20,5));
        JPanel loggedIn = new JPanel(new GridLayout(2, 1, 20,30));
        setTopRightComponents(notYetLogin);
        setTopRightComponentsLoggedIn(loggedIn);
        top.add(notYetLogin, "beforeLogin");
        top.add(loggedIn, "afterLogin");
        parent.add(top);
    }

    private void setBottomRight(JSplitPane parent)
    {
        JScrollPane jScrollPane = new JScrollPane();
        JPanel friendArea = new JPanel();
        jScrollPane.add(friendArea);
        controller.setFriendArea(friendArea);
        // The friend panel fills the lower part of the right side, and the controller adds and
        // removes friend buttons in it.
        parent.setBottomComponent(friendArea);
    }
    private void setTopRightComponents(JPanel jPanel)
    {
        JTextField userName = new JTextField("Email");
        JPasswordField password = new JPasswordField("Password");

        jPanel.add(userName);
        jPanel.add(password);
        JPanel buttonContainer = new JPanel(new GridLayout(1,2, 30, 5));
        JButton login = new JButton("Login");
        JButton signup = new JButton("Sign up");
        login.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                String emailEntered = userName.getText();
                // The address is checked locally first. An invalid one shows a dialog and nothing
                // is sent.
                Pattern pattern = Pattern.compile(REGEX_EMAIL);
                Matcher matcher = pattern.matcher(emailEntered);
                if (!matcher.matches())
                {
                    JOptionPane.showMessageDialog(null, "Invalid Email Address", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                controller.login(emailEntered, new String(password.getPassword()));
                // Sent right after the login request without waiting for its reply. It relies on
                // login having already stored the email in the controller.
                controller.getFriendList();

            }
        });
        signup.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                String emailEntered = userName.getText();
                Pattern pattern = Pattern.compile(REGEX_EMAIL);
                Matcher matcher = pattern.matcher(emailEntered);
                if (!matcher.matches())
                {
                    JOptionPane.showMessageDialog(null, "Invalid Email Address", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Unlike login, sign-up does not request the friend list.
                controller.signup(emailEntered, new String(password.getPassword()));
            }
        });
        jPanel.add(buttonContainer);
        buttonContainer.add(login);
        buttonContainer.add(signup);
    }
    private void setTopRightComponentsLoggedIn(JPanel parent)
    {
        JPanel buttonContainer = new JPanel(new GridLayout(1,2, 30, 5));
        JButton addFriend = new JButton("Add friend");
        JButton logout = new JButton("Sign out");
        logout.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.logout();
            }
        });
        addFriend.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // showInputDialog returns null when the dialog is cancelled, and that case is
                // skipped. An empty string is still passed on.
                String email = JOptionPane.showInputDialog(null, "Please enter your friend email", "", JOptionPane.INFORMATION_MESSAGE);
                if (email != null)
                {
                    controller.addFriend(email);
                }

            }
        });
        parent.add(buttonContainer);
        buttonContainer.add(addFriend);
        buttonContainer.add(logout);
    }

    private void setLeftNorthComponent(JPanel jPanel)
    {
        JPanel labelContainer = new JPanel();
        labelContainer.setPreferredSize(new Dimension(400, 50));
        JButton targetUser = new JButton("Sending Message to nobody");
        controller.setTargetUserForShowing(targetUser);
        // Disabled so it acts only as a label. Controller changes its text when a friend is
        // chosen.
        targetUser.setEnabled(false);
        targetUser.setPreferredSize(new Dimension(400, 45));
        labelContainer.add(targetUser);
        jPanel.add(labelContainer, BorderLayout.NORTH);

    }
    private void setLeftCenterComponent(JPanel jPanel)
    {
        JSplitPane split = new JSplitPane();
        split.setEnabled(false);
        split.setDividerLocation(200);
        jPanel.add(split,BorderLayout.CENTER);
        JTextArea left = new JTextArea();
        JTextArea right = new JTextArea();
        left.setLineWrap(true);
        // The right area shows sent messages and the left one shows received messages. Both are
        // disabled so only the controller writes to them.
        controller.setSendMessageArea(right);
        controller.setReceiveMessageArea(left);
        left.setEnabled(false);
        right.setEnabled(false);
        split.setLeftComponent(left);
        split.setRightComponent(right);

    }
    private void setLeftSouthComponent(JPanel jPanel)
    {
        JSplitPane spliter = new JSplitPane();
        spliter.setPreferredSize(new Dimension(400,100));
        spliter.setDividerLocation(300);
        spliter.setEnabled(false);
        JScrollPane messageContainer = new JScrollPane();
        JTextArea message = new JTextArea("Message here");
        messageContainer.add(message);
        spliter.setLeftComponent(message);
        message.setLineWrap(true);
        JButton sendButton = new JButton("Send");
        spliter.setRightComponent(sendButton);
        jPanel.add(spliter, BorderLayout.SOUTH);
        sendButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                String messageEntered = message.getText();
                // Blank or whitespace-only text is refused. Anything else goes to the controller,
                // and the box is cleared even if the controller then refuses to send because there
                // is no login or target.
                if ("".equals(messageEntered.trim()))
                {
                    JOptionPane.showMessageDialog(null, "Cannot send blank message", "Error", JOptionPane.ERROR_MESSAGE);
                }
                else
                {
                    controller.sendMessage(messageEntered);
                    message.setText("");
                }

            }
        });

    }

}

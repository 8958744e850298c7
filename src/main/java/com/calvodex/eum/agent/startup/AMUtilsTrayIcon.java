/*
 * Runs a Windows tray icon for the server in one of two roles, chosen in main by whether the
 * isTrayServer system property is set. In the tray server role the process owns the icon, its
 * popup menu and a splash screen, then loops on a loopback socket reading one text command per
 * connection ("showtrayicon", "serverstarted", "startserver", "shutdown") and updates the icon to
 * match. In the other role, methods such as showTrayIcon, startServer, stopServer and
 * serverStarted send those commands to the tray process instead of touching the icon. Both sides
 * find the port through getPort, which shares it through the eum.tray.port system property and
 * conf/eumPorts.conf. loadConfig must run before anything reads the static resource bundles or
 * menu names, and setFirstImage must run before makePopup and setMenuStatus, because it creates
 * the menu items they use.
 */
package com.calvodex.eum.agent.startup;

import com.jeans.trayicon.TrayBalloonEvent;
import com.jeans.trayicon.TrayBalloonListener;
import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.TrayIconPopup;
import com.jeans.trayicon.TrayIconPopupSeparator;
import com.jeans.trayicon.TrayIconPopupSimpleItem;
import com.jeans.trayicon.WindowsTrayIcon;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.util.LaunchWebConsole;
import com.calvodex.eum.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.PropertyResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

/**
 * Creates the Tray bar. and contains basic operations to be performed on the
 * Tray icon.
 */
public class AMUtilsTrayIcon {
  // Base name of the tray icon properties file
  private String fileName = "TrayIcon";

  // Holds the resource values from the tray icon properties file
  private static PropertyResourceBundle resourceBundle = null;

  // Holds the resource values from eumPorts.conf
  private static PropertyResourceBundle resourceBundle2 = null;

  // Holds the application Name
  private static String application_name = null;

  // Start Enterprise Manager name as shown in the popup menu
  private static String start_eum_menuname = null;

  // Stop Enterprise Manager name as shown in the popup menu.
  private static String stop_eum_menuname = null;

  // About Enterprise Manager name as shown in the popup menu.
  private static String about_eum_menuname = null;

  // Launch Web Console
  private static String webconsole_eum_menuname = null;

  // Spalsh screen instance
  private static SplashScreen splash = null;

  // Startup image
  private static final String START_EUM_LOGO = "icon_startup.gif";

  // Server stopping image
  private static final String STOPPING_AM_LOGO = "icon_svr_stopping.gif";

  // Server stopped image
  private static final String STOPPED_AM_LOGO = "icon_svr_stopped.gif";

  // Server starting image
  private static final String STARTING_AM_LOGO = "icon_svr_starting.gif";

  // Used to check whether EnterpriseManager has started.
  // Instace is false on startup and makes true when EnterpriseManger first
  // starts.
  public static boolean started = false;

  // Creates a Dummy frame
  private static final JFrame DUMMY_FRAME = new JFrame();

  // Used to check whether Server is Running
  protected boolean isServerRunning;

  // EnterpriseManager Tray Icon
  private static WindowsTrayIcon eumTrayIcon;

  // AMUtilsTrayIcon instance
  private static AMUtilsTrayIcon opcTrayIcon      = null;
  /**
   * While this stays false, setFirstImage creates and shows the tray icon.
   */
  private boolean                trayIconStatus   = false;
  /**
   * Set to false by main when the isTrayServer system property is absent; in that role the menu
   * items and icon are never created, and commands travel over the socket instead.
   */
  public static boolean          isTrayServer     = true;
  AboutUs                        aboutUs          = null;
  TrayIconPopupSimpleItem        stopServerItem   = null;
  TrayIconPopupSimpleItem        startServerItem  = null;
  TrayIconPopupSimpleItem        aboutItem        = null;
  TrayIconPopupSimpleItem        startWebConsole  = null;
  /**
   * One listener serves both the icon and all four menu items; it tells items apart by their
   * names.
   */
  TrayIconListner                til              = new TrayIconListner();
  /**
   * Registered on the icon in beforeStartAndRun; its callback does nothing.
   */
  TrayBalloonListener            tbl              = new TrayBalloonListener() {
    public void balloonChanged(final TrayBalloonEvent arg0) {}
  };

  //~--- fields ---------------------------------------------------------------

  String             eumHome = System.getProperty("eum.home");
  Process            process = null;
  /**
   * Replaced by a new connection on every sendMessageToTray call.
   */
  static Socket      clientSocket;
  /**
   * Bound in startTrayServer and closed in its finally block.
   */
  ServerSocket       serverSocket;
  /**
   * Holds the stream of the most recently accepted connection; each new connection replaces it,
   * and the finally block of startTrayServer closes it.
   */
  ObjectInputStream  in;
  boolean            trayIconExit = false;

  //~--- constructors ---------------------------------------------------------

  /**
   * Constructor for AMUtilsTrayIcon
   *
   * @throws Exception
   */
  public AMUtilsTrayIcon() throws Exception {}

  //~--- methods --------------------------------------------------------------

  /**
   * Creates a PropertyResourceBundle to obtain resources from the properties
   * file
   */
  public void loadConfig() {
    // If TrayIcon.properties cannot be read, resourceBundle stays null and the getString calls
    // below throw; this outer catch then prints the error and leaves every menu name null. Both
    // paths are relative to the working directory, not to eum.home.
    try {
      FileInputStream fis = null;
      FileInputStream fis2 = null;

      try {

        // Create a input stream to read the
        // conf/TrayIcon.properties file
        fis  = new FileInputStream("." + File.separator + "conf" + File.separator + fileName +
                                   ".properties");
        // PropertyResourceBundle reads the whole stream in its constructor, which is why the
        // streams can be closed in the finally block right after.
        resourceBundle = new PropertyResourceBundle(fis);
        fis2           = new FileInputStream("." + File.separator + "conf" + File.separator +
                                             "eumPorts.conf");
        // This is reached only if the first file opened and parsed; otherwise resourceBundle2
        // stays null, and the tooltip code in beforeStartAndRun ends up in its catch.
        resourceBundle2 = new PropertyResourceBundle(fis2);
      } catch (FileNotFoundException foe) {
        foe.printStackTrace();
      } catch (IOException ioe) {
        ioe.printStackTrace();
      } finally {
        try {
          if (fis != null) {
            fis.close();
          }

          if (fis2 != null) {
            fis2.close();
          }
        } catch (Exception w) {
          w.printStackTrace();
        }
      }

      // getString throws MissingResourceException for an absent key, so one missing key leaves it
      // and every later menu name unset.
      application_name     = resourceBundle.getString("ProductName");
      start_eum_menuname   = resourceBundle.getString("Start Server");
      stop_eum_menuname    = resourceBundle.getString("Shut Down Server");
      about_eum_menuname   = resourceBundle.getString("AboutUs");
      webconsole_eum_menuname = resourceBundle.getString("Start Client");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Method called initially to create the tray icon
   *
   * @return boolean true/false
   */
  public boolean setFirstImage() {
    // Becomes true when another tray icon is already registered under the product name and a
    // numbered name had to be picked.
    boolean multiple = false;

    // Create the TrayIconPopup MenuItems
    try {
      // Menu labels come from loadConfig; the item names are compared again in
      // TrayIconListner.actionPerformed to decide which action runs.
      startWebConsole        = new TrayIconPopupSimpleItem(webconsole_eum_menuname);
      stopServerItem   = new TrayIconPopupSimpleItem(stop_eum_menuname);
      startServerItem  = new TrayIconPopupSimpleItem(start_eum_menuname);
      aboutItem        = new TrayIconPopupSimpleItem(about_eum_menuname);


      // Set the look and feel appearance
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

      // Pass the image object to the JFrame
      DUMMY_FRAME.setIconImage(loadImage(START_EUM_LOGO));
    } catch (Exception cnf) {
      cnf.printStackTrace();
    }


    // Create the WindowsTrayIcon and make it visible
    if (!trayIconStatus) {
      // Digits are appended to the already changed name: if "P" is taken it becomes "P1", and if
      // "P1" is taken too it becomes "P12", then "P123".
      int temp = 1;

      // Check whether the tray icon is already running.
      while (WindowsTrayIcon.isRunning(application_name)) {
        application_name += temp;
        temp++;
        multiple          = true;
      }

      // Create the WindowsTrayIcon instance
      WindowsTrayIcon.initTrayIcon(application_name);

      // Adds the shutdown hook for exiting the Vm
      Runtime.getRuntime().addShutdownHook(new ShutdownHookTh());

      // Creates a 16 by 16 icon from the starting image; if this fails, eumTrayIcon stays null and
      // later calls on it throw.
      try {

        // Create the trayicon, make visible
        eumTrayIcon = new WindowsTrayIcon(loadImage(STARTING_AM_LOGO), 16, 16);
        eumTrayIcon.setVisible(true);
      } catch (TrayIconException tie) {
        tie.printStackTrace();
      } catch (InterruptedException ie) {
        ie.printStackTrace();
      }
    }


    // beforeStartAndRun ignores this result.
    return multiple;
  }

  /**
   * This method is called to set up the Tray Icon, its listeners, popup menu
   * and tool tip before launching EnterpriseManager.
   */
  public void beforeStartAndRun() {
    // The icon, listeners and popup exist only in the tray server role.
    if (isTrayServer) {
      setFirstImage();

      if (isTrayServer) {

        // Call the keepAlive method
        WindowsTrayIcon.keepAlive();

        // Set the always on top attribute
        WindowsTrayIcon.setAlwaysOnTop(WindowsTrayIcon.getDummyComponent(), true);

        // Add listeners
        eumTrayIcon.addBalloonListener(tbl);
        eumTrayIcon.addActionListener(til);
        eumTrayIcon.addMouseListener(til);

        // Create the popup menu for EnterpriseManager Tray Icon
        eumTrayIcon.setPopup(makePopup(til));

        // The tooltip holds several lines joined with the platform line separator.
        StringBuilder toolTipBuilder = new StringBuilder();
        String        newLineStr     = System.getProperty("line.separator");
        String        InsRoot        = "";
        String        httpport       = "";

        try {
          // When agent.probe is set, the tooltip holds only the product name and no port or path
          // lookups take place.
          String isProbe = System.getProperty("agent.probe");

          if(isProbe==null){
            httpport = resourceBundle2.getString("eum.http.port");
            // The install directory shown is the parent of the working directory: a working
            // directory of C:\app\bin gives C:\app. With no separator in the path, substring gets
            // -1 and throws, and the tooltip keeps only the text appended before that point.
            InsRoot  = new File(".").getCanonicalPath();

            toolTipBuilder.append(resourceBundle.getString("CalvoDex")).append(" ")
                          .append(resourceBundle.getString("eum"));
            toolTipBuilder.append(newLineStr).append(FormatUtil.getString("eum.version.text"))
                          .append(" : ").append(resourceBundle.getString("Version"));
            toolTipBuilder.append(newLineStr).append(FormatUtil.getString("eum.installdir.text"))
                          .append(" : ").append(InsRoot.substring(0, InsRoot.lastIndexOf(File.separator)));
            toolTipBuilder.append(newLineStr).append(FormatUtil.getString("eum.http.text"))
                          .append(" : ").append(httpport);
          }else{
            toolTipBuilder.append(resourceBundle.getString("ProductName"));
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        // Shown again before the tooltip is set, even though setFirstImage already made it
        // visible.
        eumTrayIcon.setVisible(true);
        eumTrayIcon.setToolTipText(toolTipBuilder.toString());

        // Shows balloon message
        try {
          eumTrayIcon.showBalloon("Initializing " + resourceBundle.getString("ProductName") +
                                  " Modules.", resourceBundle.getString("ProductName"), 300, 200);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Creates the popup menu for the EnterpriseManager Tray Icon
   *
   * @param til                     ActionListener
   *
   * @return                        TrayIconPopup
   */
  public TrayIconPopup makePopup(ActionListener til) {
    // Items appear in the order Stop, separator, Web console, separator, About; the start item
    // gets the listener but is not added to this menu.
    final TrayIconPopup popup = new TrayIconPopup();

    // Add actionlistener
    startWebConsole.addActionListener(til);
    stopServerItem.addActionListener(til);
    startServerItem.addActionListener(til);
    aboutItem.addActionListener(til);

    // Add MenuItems
    popup.addMenuItem(stopServerItem);
    popup.addMenuItem(new TrayIconPopupSeparator());
    popup.addMenuItem(startWebConsole);
    popup.addMenuItem(new TrayIconPopupSeparator());
    popup.addMenuItem(aboutItem);

    return popup;
  }


  /**
   * Sets the status of EnterpriseManager Tray menu
   */
  public void setMenuStatus() {
    // Guarded because in the client role setFirstImage never runs and all four items are null.
    if (isTrayServer) {
      startWebConsole.setEnabled(true);
      stopServerItem.setEnabled(true);
      startServerItem.setEnabled(true);
      aboutItem.setEnabled(true);
    }
  }

  /**
   * Cleans the Tray Icon
   */
  private void cleanTray() {
    // May run from the "shutdown" command, the finally block of startTrayServer and the shutdown
    // hook, so it can be reached more than once in one process.
    if (eumTrayIcon != null) {
      eumTrayIcon.freeIcon();
      WindowsTrayIcon.cleanUp();
    }
  }


  /**
   * This Method is called to indicate that EnterpriseManager is running(started)
   * In the Tray Icon
   */
  public void afterStartServer() {
    // Marks the server as running but keeps the starting image; serverStarted is what switches to
    // the started image.
    try {

      // Set the image for server starting
      eumTrayIcon.setImage(loadImage(STARTING_AM_LOGO), 16, 16);
      isServerRunning = true;
      setMenuStatus();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Stops EnterpriseManager Server
   */
  public void stopServer() {
    // In the server role the stop script is only launched, not waited for, so the stopped image is
    // set right after launch. In the client role the tray is told first, then the modules are shut
    // down and the JVM exits; any failure also ends the JVM.
    try {
      if (isTrayServer) {
        eumTrayIcon.setImage(loadImage(STOPPING_AM_LOGO), 16, 16);
        Runtime.getRuntime().exec("StopServer.bat");
        eumTrayIcon.setImage(loadImage(STOPPED_AM_LOGO), 16, 16);
      } else {
        sendMessageToTray("shutdown");
        Starter.getInstance();
        Starter.shutDownAllModule();
        System.exit(0);
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(0);
    }
  }

  /**
   * Starts EnterpriseManager Server
   */
  public void startServer() {
    // In the server role the start item is disabled after the script launches, and it is enabled
    // again by a stop or a "shutdown" command. In the client role the tray process runs this same
    // method when it receives "startserver".
    try {
      if (isTrayServer) {
        eumTrayIcon.setToolTipText(resourceBundle.getString("ProductName") + " Starting.....");
        eumTrayIcon.setImage(loadImage(STARTING_AM_LOGO), 16, 16);
        Runtime.getRuntime().exec("StartServer.bat");
        startServerItem.setEnabled(false);
      } else {
        sendMessageToTray("startserver");
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(0);
    }
  }

  /**
   * This method is to start the EnterpriseManager Client.
   */
  public void startClient() {
    // Only the first element is filled, from the webnms.rootdir property; the second is null when
    // passed to Starter.main, and any exception from it is discarded.
    final String[] args = new String[2];

    args[0] = System.getProperty("webnms.rootdir");

    try {
      Starter.main(args);
    } catch (Exception e) {
    }
  }

  //~--- get methods ----------------------------------------------------------

  /**
   * This method loads the Image object
   *
   * @param fileName
   *
   * @return                                                         Image
   */
  public static java.awt.Image loadImage(String fileName) {
    // The path is relative to the working directory; Toolkit.getImage returns an Image even for a
    // missing file and loads it later, so a bad name shows no picture rather than throwing here.
    return Toolkit.getDefaultToolkit().getImage("./images/" + fileName);
  }

  //~--- methods --------------------------------------------------------------

  /**
   * Places the given window in the center of the screen.
   *
   * @param win                     Window
   */
  public static void centerWindow(Window win) {
    // For a 1920 by 1080 screen and a 400 by 300 window, the location is (760, 390); a window
    // larger than the screen gets negative coordinates.
    final Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
    final int       x       = (scrSize.width - win.getWidth()) / 2;
    final int       y       = (scrSize.height - win.getHeight()) / 2;

    win.setLocation(x, y);
  }

  /**
   * Displays a MessageDialog for EnterpriseManager passing the MessageString as
   * parameter
   *
   * @param msg
   */
  public static void showErrorMessage(String msg) {
    // Needs loadConfig to have filled resourceBundle; otherwise this throws NullPointerException.
    JOptionPane.showMessageDialog(DUMMY_FRAME, msg, resourceBundle.getString("ProductName"),
                                  JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Method for intialize and setting the Tray Icon for EnterpriseManager
   */
  public void initializetrayIcon() {
    // beforeStartAndRun must come first, because it creates the menu items that setMenuStatus
    // enables.
    isServerRunning = false;

    // Create and set up the tray icon
    beforeStartAndRun();

    // Enables the popup menu items
    setMenuStatus();
  }

  /**
   * This method shows the Trayicon Balloon message for EnterpriseManger.
   */
  public void showTrayIcon() {
    // The client role forwards the request; the tray process then comes back into this method in
    // its own role and shows the ready balloon.
    if (!isTrayServer) {
      sendMessageToTray("showtrayicon");
    } else {
      eumTrayIcon.setVisible(true);

      try {
        eumTrayIcon.showBalloon(FormatUtil.getString("eum.agentready.text"),
                                resourceBundle.getString("ProductName"), 300, 200);
      } catch (TrayIconException e) {
        e.printStackTrace();
      }
    }
  }

  //~--- inner classes --------------------------------------------------------

  /**
   * This class implements the ActionListener which listens for the ActionPerformed
   * event on the TrayIcon and also implements the MouseListener which listens
   * for the MouseClicked event on the TrayIcon
   */
  class TrayIconListner implements ActionListener, MouseListener {

    // Handles the selection of a popup menu item
    public void actionPerformed(ActionEvent ae) {
      // Exceptions are discarded here, so a failing action leaves no trace and the menu stays
      // usable.
      try {
        Object obj = ae.getSource();

        if (obj instanceof TrayIconPopupSimpleItem) {
          TrayIconPopupSimpleItem menuItem     = (TrayIconPopupSimpleItem) obj;
          String                  menuItemName = menuItem.getName();

          // Checks whether the selected menu item is Stop EnterpriseManager
          // Server
          if (menuItemName.equals(stop_eum_menuname)) {
            // The "Stopped" tooltip is set as soon as stopServer returns, which in the server role
            // is right after the stop script is launched.
            eumTrayIcon.setToolTipText(resourceBundle.getString("ProductName") + " Stopping.....");
            stopServer();
            eumTrayIcon.setToolTipText(resourceBundle.getString("ProductName") + " Stopped");
            startServerItem.setEnabled(true);
          } else if (menuItemName.equals(start_eum_menuname)) {

            // Checks whether the selected menu item is Start Server
            eumTrayIcon.setToolTipText(resourceBundle.getString("ProductName") + " Starting.....");
            startServer();
            startServerItem.setEnabled(false);
          } else if (menuItemName.equals(about_eum_menuname)) {

            // Checks whether the selected menu item is About Server
            aboutUs = new AboutUs(DUMMY_FRAME,true);
            centerWindow(aboutUs);
            aboutUs.show();
          } else if (menuItemName.equals(webconsole_eum_menuname)) {
            LaunchWebConsole.launchEumWeb();
          }
        }
      } catch (Exception e) {
      }
    }

    // Currently not used
    public void mouseClicked(MouseEvent e) {}

    // Currently not used
    public void mouseEntered(MouseEvent arg0) {}

    // Currently not used
    public void mouseExited(MouseEvent arg0) {}

    // Currently not used
    public void mousePressed(MouseEvent e) {}

    // Currently not used
    public void mouseReleased(MouseEvent arg0) {}
  }

  //~--- get methods ----------------------------------------------------------

  /**
   * Returns a Singleton instace of AMUtilsTray Icon
   *
   * @return                                                         AMUtilsTrayIcon
   */
  public static AMUtilsTrayIcon getInstance() {
    // Created on the first call; if the constructor throws, null is returned and the next call
    // tries again.
    if (opcTrayIcon == null) {
      try {
        opcTrayIcon = new AMUtilsTrayIcon();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return opcTrayIcon;
  }

  //~--- methods --------------------------------------------------------------

  public static void sendMessageToTray(String msg) {
    // Each message uses a new connection to localhost and is written as one serialized String; a
    // failure is only printed, so the caller goes on as if the message had been sent.
    ObjectOutputStream out = null;

    try {
      // Passing false means no free port is searched for; the port already recorded in the
      // property or file is used.
      clientSocket = new Socket("localhost", getPort(false));
      out          = new ObjectOutputStream(clientSocket.getOutputStream());
      out.writeObject(msg);
      out.flush();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException ioException) {
        ioException.printStackTrace();
      }
    }
  }

  //~--- methods --------------------------------------------------------------

  public static int getPort(boolean check) {
    // The eum.tray.port system property wins; otherwise the value comes from eumPorts.conf under
    // eum.home, or 4444 if the key is absent. With check true, the port is raised until
    // Starter.isPortOccupied reports it free (4444 and 4445 taken gives 4446). The chosen port is
    // then written to the property and back to the file, so a later process reading the file finds
    // it. A non-numeric value throws, which is caught, and 4444 is returned without recording
    // anything.
    int port = 4444;

    try {
      String pstr = "4444";
      if(System.getProperty("eum.tray.port") == null) {
        Properties prop = com.calvodex.eum.util.Util.getFileAsProperties(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "eumPorts.conf");
        if(prop.containsKey("eum.tray.port")) {
          pstr = ""+prop.get("eum.tray.port");
        }
        port = Integer.parseInt(pstr);
        if(check) {
          while(Starter.isPortOccupied(port)) {
            port++;
          }
        }
        System.setProperty("eum.tray.port", ""+port);
        prop.setProperty("eum.tray.port", ""+port);
        Util.updatePropertyFile(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"eumPorts.conf", prop);
      } else {
        pstr = System.getProperty("eum.tray.port");
        port = Integer.parseInt(pstr);
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
    return port;
  }

  //~--- methods --------------------------------------------------------------

  public void startTrayServer() {
    // If an icon with this name is already running, nothing is set up and the finally block still
    // ends the JVM.
    try {
      if (!WindowsTrayIcon.isRunning(application_name)) {
        initializetrayIcon();
        // Binding to the loopback address with a backlog of 50 limits connections to processes on
        // this machine; getPort(true) picks a free port and records it for senders.
        serverSocket         = new ServerSocket(getPort(true), 50, InetAddress.getLoopbackAddress());
        String msg = "";
        while (true) {
          Socket con = serverSocket.accept();

          in = new ObjectInputStream(con.getInputStream()) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
              throw new InvalidClassException(desc.getName(), "Only text messages are accepted");
            }
          };

          try {
            msg = (String) in.readObject();

            // Commands are matched ignoring case; any other text is read and ignored.
            if (msg.equalsIgnoreCase("showtrayicon")) {
              getInstance().showTrayIcon();
              eumTrayIcon.setToolTipText(resourceBundle.getString("ProductName") + "");
              startServerItem.setEnabled(false);
            }  else if (msg.equalsIgnoreCase("serverstarted")) {
              // Setting started ends the waiting loop in SplashUpdationThread.
              started = true;
              getInstance().serverStarted();
              startServerItem.setEnabled(false);
              eumTrayIcon.setToolTipText(resourceBundle.getString("ProductName") + " Running");
            } else if (msg.equalsIgnoreCase("startserver")) {
              eumTrayIcon.setToolTipText(resourceBundle.getString("ProductName") + " Starting.....");
              getInstance().startServer();
            } else if (msg.equalsIgnoreCase("shutdown")) {
              startServerItem.setEnabled(true);
              eumTrayIcon.setImage(loadImage(STOPPING_AM_LOGO), 16, 16);
              eumTrayIcon.setToolTipText(resourceBundle.getString("ProductName") + " Stopped");
              eumTrayIcon.showBalloon(resourceBundle.getString("ProductName") + " Stopped",
                                      resourceBundle.getString("ProductName"), 300, 200);
              eumTrayIcon.setImage(loadImage(STOPPED_AM_LOGO), 16, 16);
              cleanTray();

              // Leaving the loop runs the finally block, which cleans the tray, closes the streams
              // and exits the JVM.
              break;
            }
          } catch (ClassNotFoundException classnot) {
            classnot.printStackTrace();
          } catch (InvalidClassException invalidClass) {
            invalidClass.printStackTrace();
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Reached on every exit from the loop, including errors, so the tray process always ends
      // through System.exit here.
      try {
        cleanTray();
        if (in != null) {
          in.close();
        }
        if (serverSocket != null) {
          serverSocket.close();
        }
        System.exit(0);
      } catch (IOException ioException) {
        ioException.printStackTrace();
      }
    }
  }

  //~--- methods --------------------------------------------------------------

  /**
   * Main method for calling and initializing AMUtilsTrayIcon objects
   *
   * @param args                    String[]
   */
  public static void main(String args[]) {
    try {
      // Removes the logging manager and logging config class properties from the system
      // properties, and defaults eum.home to the working directory.
      final Properties prop = System.getProperties();

      if (prop.containsKey("java.util.logging.manager")) {
        prop.remove("java.util.logging.manager");
      }

      if (prop.containsKey("java.util.logging.manager")) {
        prop.remove("java.util.logging.manager");
      }

      if (prop.containsKey("java.util.logging.config.class")) {
        prop.remove("java.util.logging.config.class");
      }

      if (!prop.containsKey("eum.home")) {
        prop.put("eum.home", ".");
      }

      System.setProperties(prop);

      AMUtilsTrayIcon opcTrayIcon = AMUtilsTrayIcon.getInstance();

      opcTrayIcon.loadConfig();

      // The isTrayServer property picks the role: absent means client, which only asks the running
      // tray to show itself; present starts the tray server unless Starter reports the server is
      // already running.
      if (System.getProperty("isTrayServer") == null) {
        isTrayServer = false;
        opcTrayIcon.showTrayIcon();
      } else if (!Starter.checkServerRunning()) {
        startSplash();
        // startTrayServer blocks in its accept loop, so it runs on its own thread while the splash
        // keeps updating.
        Thread startModulesThread = new Thread() {
          public void run() {
            opcTrayIcon.startTrayServer();
          }
        };
        startModulesThread.start();
      } else {
        JOptionPane.showMessageDialog(null, FormatUtil.getString("product.name") + " already running.");
        System.exit(0);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * In the client role this sends "serverstarted", and the tray process calls this method again in
   * its own role to show the started image and balloon.
   */
  public static void serverStarted() {
    try {
      if (isTrayServer) {
        eumTrayIcon.setImage(loadImage(START_EUM_LOGO), 16, 16);
        eumTrayIcon.showBalloon(FormatUtil.getString("eum.agentready.text"), resourceBundle.getString("ProductName"),
                                300, 200);
      } else {
        sendMessageToTray("serverstarted");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  //~--- get methods ----------------------------------------------------------

  /**
   * Returns whether EnterpriseManager Server is started(running) or not
   *
   * @return                                                         boolean
   */
  public static boolean isStarted() {
    return started;
  }

  //~--- inner classes --------------------------------------------------------

  /**
   * This class contains all the actions that needs to be performed when EnterpriseManager
   * is shutdown(closed)
   */
  class ShutdownHookTh extends Thread {

    // Clean up the Tray icon when EnterpriseManager is shutdown
    public void run() {
      // Exceptions are discarded because the JVM is already shutting down.
      try {
        cleanTray();
      } catch (Exception e) {}
    }
  }


  /**
   * Modal About dialog showing an icon, the support and website texts, and a Close button.
   */
  public class AboutUs extends JDialog implements ActionListener {

    /**
     * Creates new form AboutUs
     *
     * @param parent  A Frame
     * @param modal   A Boolean
     */
    public AboutUs(Frame parent, boolean modal) {
      // initInfo runs after initComponents, so its icon, label texts and fixed 400 by 300 size
      // replace what initComponents set, including the size from pack.
      super(parent, modal);
      initComponents();
      initInfo();
    }

    private void initInfo() {
        // Loaded from the images folder relative to the working directory.
        jButton3.setIcon(new ImageIcon("images" + File.separator + "about.gif"));
        jButton1.addActionListener(this);
        jLabel1.setText(FormatUtil.getString("eum.support.text") +" : " + FormatUtil.getOEMString("support.mail"));
        jLabel2.setText(FormatUtil.getString("eum.website.text") +" : " + FormatUtil.getOEMString("website.url"));
        setSize(new Dimension(400, 300));
        setTitle(FormatUtil.getString("eum.aboutus.text"));
    }

    /**
     * Hides the dialog when the Close button is pressed.
     * @param e An ActionEvent
     */

    @Override
    public void actionPerformed(ActionEvent e) {
      // The Close button only hides the dialog; closing the window through its frame goes through
      // closeDialog, which also disposes it.
      if (e.getSource() == jButton1) {
        this.setVisible(false);
      }
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     *
     */

    private void initComponents() {
        // jPanel1 stacks jPanel2, holding the icon button, above jPanel3, which holds the website
        // label, the support label and the Close button at the bottom right.
        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        jButton3 = new JButton();
        jPanel3 = new JPanel();
        jButton1 = new JButton();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();

        setResizable(false);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        jPanel1.setLayout(new GridBagLayout());

        jPanel1.setBackground(new Color(241, 241, 241));
        jPanel1.setBorder(new BevelBorder(BevelBorder.RAISED));
        jPanel1.setToolTipText("");
        jPanel2.setLayout(new GridBagLayout());

        jPanel2.setBackground(new Color(241, 241, 241));
        // initInfo sets this icon again after this method returns.
        jButton3.setIcon(new ImageIcon("C:\\networkutilities\\about.gif"));
        jButton3.setAlignmentY(0.0F);
        jButton3.setBorder(null);
        jButton3.setMargin(new Insets(0, 0, 0, 0));
        jButton3.setRequestFocusEnabled(false);
        jButton3.setRolloverEnabled(false);
        jPanel2.add(jButton3, new GridBagConstraints());

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        jPanel1.add(jPanel2, gridBagConstraints);

        jPanel3.setLayout(new GridBagLayout());

        jPanel3.setBackground(new Color(241, 241, 241));
        jButton1.setBackground(new Color(241, 241, 241));
        jButton1.setMnemonic('c');
        jButton1.setText("Close");
        jButton1.setBorder(new BevelBorder(BevelBorder.RAISED));
        // Minimum, preferred and maximum are all 73 by 26, so the layout cannot resize the Close
        // button.
        jButton1.setMaximumSize(new Dimension(73, 26));
        jButton1.setMinimumSize(new Dimension(73, 26));
        jButton1.setPreferredSize(new Dimension(73, 26));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        jPanel3.add(jButton1, gridBagConstraints);

        jLabel1.setText(FormatUtil.getString("eum.support.text") +" : " + FormatUtil.getOEMString("support.mail"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        // The weight lets the label column take spare width, pushing the Close button to the
        // right.
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(5, 5, 0, 0);
        jPanel3.add(jLabel1, gridBagConstraints);

        jLabel2.setText(FormatUtil.getString("eum.website.text") +" : " + FormatUtil.getOEMString("website.url"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 0, 0);
        jPanel3.add(jLabel2, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
        jPanel1.add(jPanel3, gridBagConstraints);

        getContentPane().add(jPanel1, BorderLayout.CENTER);

        pack();
    }

    /**
     * Closes the dialog
     * @param evt A WindowEvent
     */

    private void closeDialog(WindowEvent evt) {
        // Disposing frees the native window; a new AboutUs is made on the next About click.
        setVisible(false);
        dispose();
    }

    // Variables declaration - do not modify
    private JButton jButton1;
    private JButton jButton3;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    // End of variables declaration

  }

  /**
   * Creates and shows the splash at zero progress; SplashScreen is given a new hidden frame as its
   * owner.
   */
  public static void initSplash() {
    splash = new SplashScreen(new JFrame(), "images\\about.gif", false);
    splash.setVisible(true);
    splash.showString(FormatUtil.getString("eum.splash.msg"));
    splash.showProgress(0);
  }

  /**
   * The null check matters because SplashUpdationThread sets splash to null when it finishes,
   * after which updates are dropped.
   */
  public static void setSplashInfo(String msg, int status) {
    if (splash != null) {
      splash.showString(msg);
      splash.showProgress(status);
    }
  }

  /**
   * Raises progress by 5 every 2 seconds from 20 until the server reports started or progress
   * reaches 80. If the server never reports, the values 20 to 75 are shown, 12 steps or about 24
   * seconds. The message changes to msg3 at 45, msg4 at 55 and msg5 at 65; at 80 the message is
   * set to msg, but the loop breaks before showing it.
   */
  public static class SplashUpdationThread extends Thread {
    public void run() {
      try {
        int    progress = 20;
        String message  = FormatUtil.getString("eum.splash.msg2");

        while (!isStarted()) {
          setSplashInfo(message, progress);
          currentThread().sleep(2000);

          if (progress < 80) {
            progress += 5;
          }

          if ((progress > 40) && (progress < 50)) {
            message = FormatUtil.getString("eum.splash.msg3");
          }

          if ((progress > 50) && (progress < 60)) {
            message = FormatUtil.getString("eum.splash.msg4");
          }

          if ((progress > 60) && (progress < 70)) {
            message = FormatUtil.getString("eum.splash.msg5");
          }

          if ((progress > 70) && (progress < 70)) {
            message = FormatUtil.getString("eum.splash.msg5");
          }

          if (progress > 75) {
            message = FormatUtil.getString("eum.splash.msg");
          }

          if (progress == 80) {
            break;
          }
        }

        // The final stages 90, 96 and 100 are shown with pauses of 0.5, 0.5 and 1 second whether
        // or not the server has started.
        progress = 90;
        setSplashInfo(FormatUtil.getString("eum.splash.msg5"), progress);
        currentThread().sleep(500);
        progress = 96;
        setSplashInfo(FormatUtil.getString("eum.splash.msg"), progress);
        currentThread().sleep(500);
        setSplashInfo(FormatUtil.getString("eum.splash.msg6"), 100);
        currentThread().sleep(1000);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // Hides the splash and clears the shared field, so later setSplashInfo calls do nothing.
        splash.setVisible(false);
        splash = null;
      }
    }
  }
  /**
   * Called from main before the tray server thread starts; shows 8% at once, then hands progress
   * updates to SplashUpdationThread.
   */
  public static void startSplash() {
    initSplash();
    setSplashInfo(FormatUtil.getString("eum.splash.msg1"), 8);
    SplashUpdationThread splashUpdationThread = new SplashUpdationThread();
    splashUpdationThread.start();
  }

}

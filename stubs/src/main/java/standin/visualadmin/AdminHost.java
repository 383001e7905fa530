// Stand-in for the administration tool (Visual Administrator) that hosts the services' runtime
// controls: it starts the server (engine stand-in boot) in this JVM, hands the management
// interface a service registered to its runtime control (VisualRuntimeControl.show) and shows the
// control's component, buttons and menu in a frame, with a status line for the control's messages.
//
//   java -Djava.library.path=... -cp ... standin.visualadmin.AdminHost SERVICE CONTROL_CLASS [settings file]
//   e.g. SERVICE tc~sec~vsi~service, CONTROL_CLASS com.sap.security.core.server.vsi.gui.VSIRuntimeControl
package standin.visualadmin;

import com.sap.engine.boot.Server;
import com.sap.engine.frame.state.ManagementInterface;
import com.sap.engine.interfaces.visual_administration.EditorViewManager;
import com.sap.engine.interfaces.visual_administration.VisualRuntimeControl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class AdminHost implements EditorViewManager {

  /** The name the runtime controls accept as their host (setEnvironment). */
  public static final String ENVIRONMENT = "SAPJ2EEEngineVisualAdministrator";

  private final JLabel statusLine = new JLabel(" ");

  private VisualRuntimeControl control;

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.out.println("Usage: AdminHost SERVICE CONTROL_CLASS [settings file]");
      return;
    }
    final Server server = new Server(new File(args.length > 2 ? args[2] : Server.DEFAULT_SETTINGS));
    server.start();
    Object management = server.getManagementInterface(args[0]);
    if (!(management instanceof ManagementInterface)) {
      System.out.println("Service " + args[0] + " has registered no management interface");
      server.stop();
      return;
    }
    final VisualRuntimeControl control =
        (VisualRuntimeControl) Class.forName(args[1]).getDeclaredConstructor().newInstance();
    final ManagementInterface managementInterface = (ManagementInterface) management;
    final String title = args[0];
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        try {
          new AdminHost().open(title, control, managementInterface, server);
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
    });
  }

  /**
   * Hands the control its environment, host and management interface and shows it in a frame;
   * closing the frame frees the control and stops the server.
   */
  public JFrame open(String title, VisualRuntimeControl control, ManagementInterface management,
      final Server server) throws Exception {
    this.control = control;
    final JFrame frame = new JFrame(title + " - runtime");
    control.setEnvironment(ENVIRONMENT, null);
    control.setFrame(frame);
    control.setTaskManager(this);
    control.show(management);

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    JButton[] runtimeButtons = control.getRuntimeButtons();
    for (int i = 0; runtimeButtons != null && i < runtimeButtons.length; i++) {
      buttons.add(runtimeButtons[i]);
    }
    JMenu menu = control.getRuntimeMenu();
    if (menu != null && menu.getItemCount() > 0) {
      JMenuBar bar = new JMenuBar();
      if (menu.getText() == null || menu.getText().length() == 0) {
        menu.setText("Runtime");
      }
      bar.add(menu);
      frame.setJMenuBar(bar);
    }
    frame.getContentPane().setLayout(new BorderLayout());
    frame.getContentPane().add(buttons, BorderLayout.NORTH);
    frame.getContentPane().add(control.getRuntimeControlComponent(), BorderLayout.CENTER);
    frame.getContentPane().add(statusLine, BorderLayout.SOUTH);
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosed(WindowEvent e) {
        AdminHost.this.control.freeResources();
        if (server != null) {
          server.stop();
        }
      }
    });
    frame.setSize(VisualRuntimeControl.MAX_WIDTH * 2, VisualRuntimeControl.MAX_HEIGHT);
    frame.setLocationByPlatform(true);
    frame.setVisible(true);
    return frame;
  }

  public void registerRuntimeControl(VisualRuntimeControl visualRuntimeControl) {
    this.control = visualRuntimeControl;
  }

  public void setControlCached(boolean isCached) {
  }

  public void displayErrorStatusLineMessage(String message, String details) {
    show(Color.RED, message, details);
  }

  public void displayInfoStatusLineMessage(String message, String details) {
    show(Color.BLACK, message, details);
  }

  private void show(final Color color, final String message, final String details) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        statusLine.setForeground(color);
        statusLine.setText(message == null ? " " : message);
        statusLine.setToolTipText(details);
      }
    });
  }
}

/*
 * Static Swing helpers grouped in one class: a stderr dump of a window's component tree, names for
 * AWT event ids, layout wrappers, window centering, keyboard bindings that run actions or close a
 * dialog or frame, an information alert whose suppression is stored in user Preferences, and caret
 * behavior for LEFT and RIGHT in text components. The only shared state is a pair of background
 * colors read from the UIManager defaults when the class loads, which the enabled-property
 * listener switches between. The key-binding helpers all put entries in a component's InputMap and
 * ActionMap, so a later binding for the same key replaces an earlier one.
 */
package com.lorrerel.ui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unchecked")
public class UiUtils
  {
  /**
   * Don't instantiate this class - only static methods.
   * This is a private constructor to prevent instantiation, even within the class.
   */
  private UiUtils()
    {
    }

  /**
   * Display an arbitrary cmp's frame, and all sub-cmps in a graphical hierarchy on stderr.
   * @param comp a cmp
   */
  public static void trace(JComponent comp)
    {
    // comp must already sit in a window with a root pane, because getRootPane returns null for a
    // detached component.
    JRootPane rootPane = comp.getRootPane();
    // The root pane's parent is the top-level container, such as a JFrame or JDialog, so its class
    // names the frame being dumped.
    System.err.println("Frame of " + rootPane.getParent().getClass());
    // The walk starts at the content pane as level 1, index 0, so the layered, glass and menu-bar
    // parts of the root pane are not printed.
    traceBranch(rootPane.getContentPane(), 1, 0);
    }

  /**
   * Prints one line per component, indented four spaces per level and labeled level.index, then
   * recurses depth first into the container's children. For example, the third child of the
   * content pane prints as eight spaces followed by 2.2. Every Swing JComponent is a Container, so
   * the Comp of branch is reached only by plain AWT components that are not containers.
   */
  private static void traceBranch(Component c, int level, int index)
    {
    for (int i = 0; i < level; ++i)
      {
      System.err.print("    ");
      }
    System.err.print(level + "." + index);
    if (c instanceof Container)
      {
      Container container = (Container) c;
      System.err.print(" Cntr of " + container.getClass());
      // A constraint is printed only when the parent uses BorderLayout; for the content pane
      // itself the parent is the root pane's layered pane.
      LayoutManager parentLayout = c.getParent().getLayout();
      if (parentLayout instanceof BorderLayout)
        {
        Object constraints = ((BorderLayout) parentLayout).getConstraints(container);
        System.err.print(" <" + constraints + ">");
        }
      // A container with a null layout gets null here, and its line ends without a layout note.
      String layoutClass = showClass(container.getLayout());
      if (layoutClass == null)
        {
        System.err.println("");
        }
      else
        {
        System.err.println("   [Layout of " + layoutClass + "]");
        }
      for (int i = 0; i < container.getComponentCount(); ++i)
        {
        traceBranch(container.getComponent(i), level + 1, i);
        }
      }
    else
      {
      System.err.println(" Comp of " + c.getClass());
      }
    }

  /**
   * Returns the class description of the layout, or null when the container has no layout manager.
   */
  @Nullable
  private static String
  showClass(Object pLayout)
    {
    if (pLayout == null)
      {
      return null;
      }
    return pLayout.getClass().toString();
    }

  /**
   * Both colors are read once when the class loads, so a look and feel installed afterwards does
   * not change them; disabled text components get the label background and enabled ones the text
   * field background.
   */
  static final private Color DISABLED_BG_COLOR;
  static private Color ENABLED_BG_COLOR;

  static
    {
    UIDefaults defaults = UIManager.getDefaults();
    DISABLED_BG_COLOR = defaults.getColor("Label.background");
    ENABLED_BG_COLOR = defaults.getColor("TextField.background");
    }

  /**
   * Switches the background color of the text component whenever it is enabled or disabled.
   */
  public static void
  turnOnDisabledBackgroundColor(final JTextComponent cmp)
    {
    // Reacts only to later changes of the enabled property and leaves the current background as it
    // is; each call adds one more listener.
    cmp.addPropertyChangeListener("enabled", new PropertyChangeListener()
    {
    @Override
    public void propertyChange(PropertyChangeEvent evt)
      {
      // Any new value other than Boolean.FALSE is treated as enabled.
      if (evt.getNewValue().equals(Boolean.FALSE))
        {
        cmp.setBackground(DISABLED_BG_COLOR);
        }
      else
        {
        cmp.setBackground(ENABLED_BG_COLOR);
        }
      }
    });
    }

  public static String decodeID(AWTEvent ev)
    {
    return decodeID(ev.getID());
    }

  /**
   * Maps window, key and mouse event ids to their constant names; any other id, such as
   * WINDOW_OPENED or an ActionEvent id, yields Unknown ID: followed by the number.
   */
  public static String decodeID(int id)
    {
    switch (id)
      {
      case WindowEvent.WINDOW_CLOSING:
        return "WINDOW_CLOSING";
      case WindowEvent.WINDOW_CLOSED:
        return "WINDOW_CLOSED";
      case WindowEvent.WINDOW_ICONIFIED:
        return "WINDOW_ICONIFIED";
      case WindowEvent.WINDOW_DEICONIFIED:
        return "WINDOW_DEICONIFIED";
      case WindowEvent.WINDOW_ACTIVATED:
        return "WINDOW_ACTIVATED";
      case WindowEvent.WINDOW_DEACTIVATED:
        return "WINDOW_DEACTIVATED";
      case WindowEvent.WINDOW_GAINED_FOCUS:
        return "WINDOW_GAINED_FOCUS";
      case KeyEvent.KEY_TYPED:
        // KEY_TYPED and KEY_PRESSED are padded with spaces to the twelve characters of
        // KEY_RELEASED, so the three key names line up when printed.
        return "KEY_TYPED   ";
      case KeyEvent.KEY_PRESSED:
        return "KEY_PRESSED ";
      case KeyEvent.KEY_RELEASED:
        return "KEY_RELEASED";
      case MouseEvent.MOUSE_CLICKED:
        return "MOUSE_CLICKED";
      case MouseEvent.MOUSE_PRESSED:
        return "MOUSE_PRESSED";
      case MouseEvent.MOUSE_RELEASED:
        return "MOUSE_RELEASED";
      case MouseEvent.MOUSE_MOVED:
        return "MOUSE_MOVED";
      case MouseEvent.MOUSE_ENTERED:
        return "MOUSE_ENTERED";
      case MouseEvent.MOUSE_EXITED:
        return "MOUSE_EXITED";
      case MouseEvent.MOUSE_DRAGGED:
        return "MOUSE_DRAGGED";
      case MouseEvent.MOUSE_WHEEL:
        return "MOUSE_WHEEL";
      }
    return "Unknown ID: " + id;
    }

  public static void
  packIntoBox(Box box, JComponent cmp)
    {
    packIntoBox(box, cmp, BorderLayout.CENTER);
    }

  /**
   * Wraps cmp in its own BorderLayout panel before adding it to the box; with the default CENTER
   * position the component stretches over the whole slot the box gives that panel.
   */
  public static void
  packIntoBox(Box box, JComponent cmp, String position)
    {
    JPanel p = new JPanel(new BorderLayout());
    p.add(cmp, position);
    box.add(p);
    }

  public static void
  centerWindow(Window window)
    {
    // Uses the default toolkit's screen size without subtracting insets such as a taskbar. For a
    // 1920 by 1080 screen and an 800 by 600 window the location is (560, 240). The window must
    // already be sized, for example by pack, and a window larger than the screen gets negative
    // coordinates.
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    window.setLocation((screenSize.width - window.getWidth()) / 2, (screenSize.height - window.getHeight()) / 2);
    }

  public static void
  importActionsToDialog(final JDialog dlg, final Action[] actions)
    {
    // The cast requires the dialog's content pane to be a JComponent.
    JComponent cp = (JComponent) dlg.getContentPane();
    // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets the accelerators fire while focus is on any
    // component inside the content pane.
    InputMap im = cp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap am = cp.getActionMap();
    for (Action act : actions)
      {
      KeyStroke accelerator = (KeyStroke) act.getValue(Action.ACCELERATOR_KEY);
      // Actions without an accelerator are skipped. The action's NAME is the ActionMap key, so two
      // actions with the same name leave both keystrokes bound to the one added last.
      if (accelerator != null)
        {
        Object name = act.getValue(Action.NAME);
        am.put(name, act);
        im.put(accelerator, name);
        }
      }
    }

  public static void
  addCloseActionsToDialog(final JDialog dlg, KeyStroke optionalCloseKey)
    {
    JComponent cp = (JComponent) dlg.getContentPane();
    // The close operation is read now, so changing the window's default close operation afterwards
    // does not alter what the key does.
    addCloseActionsToWindow(dlg, cp, dlg.getDefaultCloseOperation(), optionalCloseKey);
    }

  public static void
  addCloseActionsToFrame(final JFrame frame, KeyStroke optionalCloseKey)
    {
    JComponent cp = (JComponent) frame.getContentPane();
    addCloseActionsToWindow(frame, cp, frame.getDefaultCloseOperation(), optionalCloseKey);
    }

  /**
   * Binds Escape, and optionalCloseKey when it is non-null, to one action that carries out the
   * window's close operation while focus is anywhere inside compt.
   */
  private static void
  addCloseActionsToWindow(final Window pWindow, JComponent compt, final int pCloseOperation, KeyStroke optionalCloseKey)
    {
    InputMap im = compt.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap am = compt.getActionMap();
    Action closeAction = new AbstractAction()
    {
    @Override
    public void
    actionPerformed(ActionEvent ev)
      {
      switch (pCloseOperation)
        {
        case JFrame.DO_NOTHING_ON_CLOSE:
          // Instead of closing directly, a WINDOW_CLOSING event is dispatched so the window's own
          // listeners decide what happens, as when the user clicks the close box.
          pWindow.dispatchEvent(new WindowEvent(pWindow, WindowEvent.WINDOW_CLOSING));
          break;
        case JDialog.HIDE_ON_CLOSE:
          pWindow.setVisible(false);
          break;
        case JDialog.DISPOSE_ON_CLOSE:
          pWindow.dispose();
        break;
        default:
          // Any other value, such as EXIT_ON_CLOSE, ends here: the assertion fires only when
          // assertions are enabled, and otherwise the key does nothing.
          assert false : "Unknown Default Close Operaion: " + pCloseOperation;
        }
      }
    };
    KeyStroke escKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    // Both keystrokes share this one action key, so a second call on the same window replaces the
    // earlier close action instead of adding another.
    String closeActionKey = "CloseDialog";
    if (optionalCloseKey != null)
      {
      im.put(optionalCloseKey, closeActionKey);
      }
    im.put(escKey, closeActionKey);
    am.put(closeActionKey, closeAction);
    }

  /**
   * Puts content on the given side of a new BorderLayout panel and vertical glue on the opposite
   * side.
   */
  public static JPanel
  wrapInBorderLayout(JComponent content, String position)
    {
    JPanel p = new JPanel(new BorderLayout());
    // Strings are compared by reference, so position must be one of the BorderLayout side
    // constants themselves; any other string, including CENTER, returns the panel with nothing
    // added.
    if (BorderLayout.NORTH == position)
      {
      p.add(content, BorderLayout.NORTH);
      p.add(Box.createVerticalGlue(), BorderLayout.SOUTH);
      }
    else if (BorderLayout.SOUTH == position)
      {
      p.add(content, BorderLayout.SOUTH);
      p.add(Box.createVerticalGlue(), BorderLayout.NORTH);
      }
    else if (BorderLayout.EAST == position)
      {
      p.add(content, BorderLayout.EAST);
      p.add(Box.createVerticalGlue(), BorderLayout.WEST);
      }
    else if (BorderLayout.WEST == position)
      {
      p.add(content, BorderLayout.WEST);
      p.add(Box.createVerticalGlue(), BorderLayout.EAST);
      }
    return p;
    }

  /**
   * Display an alert panel with a checkbox that allows the user to suppress showing the alert in the future.
   */
  public static void
  showAlertWithPreferenceSuppression(Component cmp, String title, String msg, Icon icon, String preferenceKey, Class pkgClass)
    {
    // Each flag lives in the user Preferences node for pkgClass's package under preferenceKey plus
    // .suppressed, so one key suppresses one alert per package.
    Preferences prefs = Preferences.userNodeForPackage(pkgClass);
    String key = preferenceKey + ".suppressed";
    String yesValue = "Yes";
    String defaultValue = "";
    String savedValue = prefs.get(key, defaultValue);
    // Only the exact stored value Yes suppresses the alert; a missing key yields the empty default
    // and the alert is shown.
    if (!savedValue.equals(yesValue))
      {
      JCheckBox cb = new JCheckBox(UIRes.r.get("dontShowThisMessageAgain"));
      // The message array places the text above the checkbox, and the trailing newline and space
      // leave a blank line between them. The dialog is modal, so the checkbox is read only after
      // the user dismisses it.
      JOptionPane.showMessageDialog(cmp, new Object[] {msg + "\n ", cb}, title, JOptionPane.INFORMATION_MESSAGE, icon);
      if (cb.isSelected())
        {
        prefs.put(key, yesValue);
        try
          {
          // sync writes the flag to the backing store; if that fails, the stack trace is printed
          // and the method still returns normally.
          prefs.sync();
          }
        catch (BackingStoreException ex)
          {
          ex.printStackTrace();
          }
        }
      }
    }
  
  /**
   * Allows the LEFT arrow key to move the cursor to the start and the RIGHT arrow to move to the end of the selection
   * if there is a selection. LEFT/RIGHT arrow otherwise behaves in the typical fashion.
   */
  public static void
  leftRightArrowInJTextComponentFix(JTextComponent cmp)
    {
    /* left arrow */
    Object oldLeftKey = cmp.getInputMap().get(KeyStroke.getKeyStroke("LEFT"));
    // InputMap.get and ActionMap.get also search parent maps, so the LEFT binding supplied by the
    // look and feel is found and kept for delegation.
    final Action oldLeftAction = cmp.getActionMap().get(oldLeftKey);
    final String leftActionKey = "caret-to-start";
    // The new binding goes into the component's own maps, overriding the parent's LEFT entry for
    // this component only.
    cmp.getInputMap().put(KeyStroke.getKeyStroke("LEFT"), leftActionKey);
    cmp.getActionMap().put(leftActionKey, new MoveCaretLeft(cmp, oldLeftAction));
    /* right arrow */
    Object oldRightKey = cmp.getInputMap().get(KeyStroke.getKeyStroke("RIGHT"));
    final Action oldRightAction = cmp.getActionMap().get(oldRightKey);
    final String rightActionKey = "caret-to-end";
    cmp.getInputMap().put(KeyStroke.getKeyStroke("RIGHT"), rightActionKey);
    cmp.getActionMap().put(rightActionKey, new MoveCaretRight(cmp, oldRightAction));
    }

  /**
   * Collapses a non-empty selection to its start; with no selection it delegates to the action
   * that LEFT had before.
   */
  private static class MoveCaretLeft extends AbstractAction
    {
    public MoveCaretLeft(JTextComponent _cmp, Action _oldAction)
      {
      super();
      textComponent = _cmp;
      oldAction = _oldAction;
      }

    @Override
    public void actionPerformed(ActionEvent ev)
      {
      int selStart = textComponent.getSelectionStart();
      int selEnd = textComponent.getSelectionEnd();
      if (selStart != selEnd)
        {
        // setCaretPosition also clears the selection: with characters 1 to 4 of hello selected,
        // LEFT leaves the caret at 1 and nothing selected.
        textComponent.setCaretPosition(selStart);
        }
      else
        {
        if (oldAction != null && oldAction.isEnabled())
          {
          oldAction.actionPerformed(ev);
          }
        }
      }

    @Override
    public boolean isEnabled()
      {
      // Enabled while text is selected, or when the earlier LEFT action exists and is enabled.
      return (textComponent.getSelectedText() != null) || ((oldAction != null) && oldAction.isEnabled());
      }

    JTextComponent textComponent;
    Action oldAction;
    }

  /**
   * Counterpart of MoveCaretLeft for RIGHT: collapses a selection to its end or delegates to the
   * earlier RIGHT action.
   */
  private static class MoveCaretRight extends AbstractAction
    {
    public MoveCaretRight(JTextComponent _cmp, Action _oldAction)
      {
      super();
      textComponent = _cmp;
      oldAction = _oldAction;
      }

    @Override
    public void actionPerformed(ActionEvent ev)
      {
      int selStart = textComponent.getSelectionStart();
      int selEnd = textComponent.getSelectionEnd();
      if (selStart != selEnd)
        {
        // With characters 1 to 4 of hello selected, the caret lands at 4 and the selection is
        // cleared.
        textComponent.setCaretPosition(selEnd);
        }
      else
        {
        if (oldAction != null && oldAction.isEnabled())
          {
          oldAction.actionPerformed(ev);
          }
        }
      }

    @Override
    public boolean isEnabled()
      {
      return (textComponent.getSelectedText() != null) || ((oldAction != null) && oldAction.isEnabled());
      }

    JTextComponent textComponent;
    Action oldAction;
    }
  }

/*
 * Scroll pane that attaches a middle-button panner to each view it is given. It paints the active
 * canvas tool's cue on top of its children. Tools register and clear themselves through
 * setCanvasTool.
 */
package com.lorrerel.ui.drag;

import com.lorrerel.graphics.ColorRGB;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The canvas scroll pane. Dragging with the middle button pans the view; the active canvas tool
 * paints its cue over the view, in the pane's coordinates.
 */
public class
PanningScrollPane extends JScrollPane
  {
  /** Translucent light grey for drag cues. */
  public static final ColorRGB sTransparentLtGrayRGB = new ColorRGB(new Color(200, 200, 200, 160));

  /**
   * Null when no drag cue is showing; the cue is painted after the children, so it sits above the
   * view.
   */
  private AbstractCanvasTool mCanvasTool;

  public
  PanningScrollPane(Component view)
    {
    // The JScrollPane constructor calls setViewportView, so the view given here also gets its
    // panner.
    super(view);
    }

  public AbstractCanvasTool
  getCanvasTool()
    {
    return mCanvasTool;
    }

  public void
  setCanvasTool(AbstractCanvasTool tool)
    {
    mCanvasTool = tool;
    }

  @Override
  public void
  setViewportView(Component view)
    {
    super.setViewportView(view);
    if (view != null)
      {
      // Each call adds a new Panner to the view being installed.
      Panner panner = new Panner();
      view.addMouseListener(panner);
      view.addMouseMotionListener(panner);
      }
    }

  /** Repaints of the view start here, so the cues painted over it are redrawn too. */
  @Override
  protected boolean
  isPaintingOrigin()
    {
    // Returning true makes repaints of the view start here, so the cues painted over it are
    // redrawn too.
    return true;
    }

  @Override
  protected void
  paintChildren(Graphics g)
    {
    super.paintChildren(g);
    // Drawing goes to a copy, so the antialiasing hint and anything the tool sets do not leak into
    // later painting.
    Graphics2D g2D = (Graphics2D)g.create();
    g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    if (mCanvasTool != null)
      {
      mCanvasTool.paintArrow(g2D);
      }
    g2D.dispose();
    }

  private class
  Panner extends MouseAdapter
    {
    /**
     * Set only by a middle-button press; when null, drags are ignored.
     */
    private Point mPressOnScreen;
    private Point mViewStart;

    @Override
    public void
    mousePressed(MouseEvent e)
      {
      if (SwingUtilities.isMiddleMouseButton(e))
        {
        mPressOnScreen = e.getLocationOnScreen();
        mViewStart = getViewport().getViewPosition();
        }
      }

    @Override
    public void
    mouseDragged(MouseEvent e)
      {
      if (mPressOnScreen != null)
        {
        Dimension view = getViewport().getViewSize();
        Dimension extent = getViewport().getExtentSize();
        // Screen coordinates are used because the view moves under the pointer; dragging right by
        // 30 moves the view position left by 30, so the content follows the hand.
        int x = mViewStart.x - (e.getXOnScreen() - mPressOnScreen.x);
        int y = mViewStart.y - (e.getYOnScreen() - mPressOnScreen.y);
        // Clamps to 0 through view size minus extent; a view 1000 wide in a 400-wide extent allows
        // 0 to 600, and a view smaller than the extent stays at 0.
        getViewport().setViewPosition(new Point(Math.max(0, Math.min(x, view.width - extent.width)),
            Math.max(0, Math.min(y, view.height - extent.height))));
        }
      }

    @Override
    public void
    mouseReleased(MouseEvent e)
      {
      // Releasing any button ends the pan.
      mPressOnScreen = null;
      }
    }
  }

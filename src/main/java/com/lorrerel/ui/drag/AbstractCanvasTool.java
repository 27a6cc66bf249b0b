package com.lorrerel.ui.drag;

import com.lorrerel.geom.Point2i;
import com.lorrerel.geom.Rect2i;

import java.awt.Graphics2D;

/**
 * Base of the drag tools shown over the canvas of a PanningScrollPane. Points are in the pane's
 * coordinates. While the tool is active the pane paints its cue; each move rebuilds the cue shape
 * and repaints the area the cue left and the area it now covers.
 */
public abstract class
AbstractCanvasTool
  {
  private final PanningScrollPane mScrollPane;
  private Point2i mStartPoint;
  private Point2i mEndPoint;

  protected
  AbstractCanvasTool(PanningScrollPane scrollPane)
    {
    mScrollPane = scrollPane;
    }

  public Point2i
  getStartPoint()
    {
    return mStartPoint;
    }

  /** Null until the first move after begin. */
  public Point2i
  getEndPoint()
    {
    return mEndPoint;
    }

  /** Starts a drag at the point and makes this the pane's active tool. */
  public void
  begin(Point2i start)
    {
    // Clears any earlier drag of this tool first, erasing its cue.
    end();
    mStartPoint = start;
    mScrollPane.setCanvasTool(this);
    }

  public void
  moveTo(Point2i end)
    {
    // The frame depends on the end point, so the old area is repainted before the point changes.
    // The cue is rebuilt before the new frame is asked for.
    if (mEndPoint != null)
      {
      mScrollPane.repaint(getScreenFrame().asRectangle());
      }
    mEndPoint = end;
    instantiateCueShape();
    mScrollPane.repaint(getScreenFrame().asRectangle());
    }

  /** Ends the drag, repainting the area the cue covered. */
  public void
  end()
    {
    // Before the first move no cue was built, so there is nothing to erase.
    if (mEndPoint != null)
      {
      mScrollPane.repaint(getScreenFrame().asRectangle());
      }
    mStartPoint = null;
    mEndPoint = null;
    // Only clear the pane's tool if it is still this one, so ending a replaced tool keeps its
    // successor.
    if (mScrollPane.getCanvasTool() == this)
      {
      mScrollPane.setCanvasTool(null);
      }
    }

  /** Paints the cue; the pane calls it over its view while the tool is active. */
  void
  paintArrow(Graphics2D g2D)
    {
    }

  /**
   * Called after the end point changes and before getScreenFrame.
   */
  protected abstract void
  instantiateCueShape();

  /**
   * Must enclose everything the cue paints, in pane coordinates, or traces stay on screen.
   */
  protected abstract Rect2i
  getScreenFrame();
  }

/*
 * Shows a translucent light gray arrow, six wide with a normal head, from a start point to a
 * current end point on a PanningScrollPane. placeArrow rebuilds or clears the arrow and repaints
 * one rectangle covering both the old and the new arrow; paintIndicator then draws whichever arrow
 * is current, and getMouseReach gives the offset from the start to the last end point.
 */
package com.lorrerel.ui.drag;

import com.lorrerel.geom.Delta2i;
import com.lorrerel.geom.Line2;
import com.lorrerel.geom.Point2i;
import com.lorrerel.geom.Rect2;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.shape.Arrowhead;
import com.lorrerel.shape.LineShape;

import java.awt.Graphics2D;

public class
ArrowDragger
  {
  private final PanningScrollPane mScrollPane;
  private Rect2 mSpanRect;
  private LineShape mArrow;
  private Point2i mArrowStart;
  private Point2i mArrowEnd;
  private Point2i mCursorPos;

  public
  ArrowDragger(PanningScrollPane scrollPane)
    {
    mScrollPane = scrollPane;
    }

  /**
   * Stores both points even when one is null, but updates the cursor position only when both are
   * set; returns the rectangle they span, or null.
   */
  private Rect2
  makeSpanRect(Point2i start, Point2i end)
    {
    mArrowStart = start;
    mArrowEnd = end;

    if (mArrowStart != null && mArrowEnd != null)
      {
      mCursorPos = mArrowEnd;
      return new Rect2(mArrowStart.asPoint2(), mArrowEnd.asPoint2());
      }
    return null;
    }

  public void
  placeArrow(Point2i start, Point2i end)
    {
    Rect2 oldArrowRect = null;
    if (mArrow != null)
      {
      oldArrowRect = mArrow.screenFrame().asRect2();
      }
    mSpanRect = makeSpanRect(start, end);
    Rect2i repaintRect;
    if (mSpanRect != null)
      {
      mArrow = new LineShape<>(null, new Line2(mArrowStart.asPoint2(), mArrowEnd.asPoint2()));
      mArrow.setOutlineColor(PanningScrollPane.sTransparentLtGrayRGB);
      mArrow.setLineWidth(6.0);
      mArrow.setHeadArrowhead(Arrowhead.NORMAL);
      }
    else
      {
      if (oldArrowRect != null)
        {
        // Clearing an arrow leaves a zero-size rectangle at the old arrow's corner, so the repaint
        // below still has a rectangle to start from.
        mSpanRect = new Rect2(oldArrowRect.xMin(), oldArrowRect.yMin(), 0, 0);
        }
      mArrow = null;
      }

    if (oldArrowRect != null)
      {
      // The repaint area is the union of the span, the old arrow and the new arrow, widened by an
      // inset of -2.
      repaintRect = mSpanRect.asRect2i();
      repaintRect = repaintRect.unionNoEmpty(oldArrowRect.asRect2i());
      if (mArrow != null)
        {
        repaintRect = repaintRect.unionNoEmpty(mArrow.screenFrame());
        }
      repaintRect = repaintRect.inset(-2);
      }
    else if (mSpanRect != null)
      {
      repaintRect = mSpanRect.asRect2i().unionNoEmpty(mArrow.screenFrame()).inset(-2);
      }
    else
      {
      // With no old or new arrow there is nothing to repaint, and an empty rectangle is passed on.
      repaintRect = Rect2i.ZERO;
      }
    // The span rectangle only serves this call's repaint computation.
    mSpanRect = null;
    mScrollPane.repaint(repaintRect.asRectangle());
    }

  public void
  paintIndicator(Graphics2D g2D)
    {
    if (mArrow == null)
      {
      return;
      }
    g2D.setColor(PanningScrollPane.sTransparentLtGrayRGB.asColor());
    mArrow.draw(g2D, false);
    }

  /**
   * Requires the last placeArrow call to have had two non-null points, since the start point is
   * overwritten even when the arrow is cleared.
   */
  public Delta2i getMouseReach()
    {
    return mCursorPos.subtract(mArrowStart);
    }

  }

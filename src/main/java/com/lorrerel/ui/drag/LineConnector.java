/*
 * Canvas tool whose cue is a straight connector line from the tool's start point to its end point,
 * with configurable head and tail arrowheads, color and width. instantiateCueShape builds a new
 * LineShape from the current points and settings, getScreenFrame reports its bounds widened by 2,
 * and paintArrow draws it once an end point exists. The setters change only fields, so they affect
 * the cue from the next time it is instantiated.
 */
package com.lorrerel.ui.drag;

import com.lorrerel.geom.Line2;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.Arrowhead;
import com.lorrerel.shape.LineShape;

import java.awt.Graphics2D;

public class LineConnector extends AbstractCanvasTool
  {
  public static final ColorRGB DARK_BLUE = ColorRGB.BLUE.darken(0.5);

  private Arrowhead mHeadArrowhead = Arrowhead.NORMAL;
  /**
   * By default only the head gets an arrowhead; a null tail means a plain end.
   */
  private Arrowhead mTailArrowhead = null;
  private ColorRGB mLineColor = DARK_BLUE;
  private double mLineWidth = 4;

  private LineShape mArrow;

  public LineConnector(PanningScrollPane scrollPane)
    {
    super(scrollPane);
    }

  public LineConnector(PanningScrollPane scrollPane, Arrowhead headArrowhead)
    {
    this(scrollPane);
    mHeadArrowhead = headArrowhead;
    }

  public LineConnector(PanningScrollPane scrollPane, Arrowhead headArrowhead, Arrowhead tailArrowhead)
    {
    this(scrollPane);
    mHeadArrowhead = headArrowhead;
    mTailArrowhead = tailArrowhead;
    }

  public void setHeadArrowhead(Arrowhead arrowhead)
    {
    mHeadArrowhead = arrowhead;
    }

  public Arrowhead getHeadArrowhead()
    {
    return mHeadArrowhead;
    }

  public void setTailArrowhead(Arrowhead arrowhead)
    {
    mTailArrowhead = arrowhead;
    }

  public Arrowhead getTailArrowhead()
    {
    return mTailArrowhead;
    }

  public ColorRGB getLineColor()
    {
    return mLineColor;
    }

  public void setLineColor(ColorRGB value)
    {
    mLineColor = value;
    }

  public double getLineWidth()
    {
    return mLineWidth;
    }

  public void setLineWidth(double value)
    {
    mLineWidth = value;
    }

  void paintArrow(Graphics2D g2D)
    {
    // Drawing waits for an end point; mArrow is the shape from the last instantiateCueShape call.
    if (getEndPoint() == null)
      {
      return;
      }
    mArrow.draw(g2D, false);
    }

  @Override
  protected void instantiateCueShape()
    {
    // Both the start and the end point must be non-null here, since each is converted to a Point2.
    mArrow = new LineShape<>(null, new Line2(getStartPoint().asPoint2(), getEndPoint().asPoint2()));
    mArrow.setHeadArrowhead(mHeadArrowhead);
    mArrow.setTailArrowhead(mTailArrowhead);
    mArrow.setOutlineColor(mLineColor);
    mArrow.setLineWidth(mLineWidth);
    }

  @Override
  protected Rect2i getScreenFrame()
    {
    // The cue's screen frame widened by an inset of -2.
    return mArrow.screenFrame().inset(-2);
    }
  }

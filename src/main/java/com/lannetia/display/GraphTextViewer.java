package com.lannetia.display;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import com.lorrerel.geom.Rect2;

/**
 * The inline title editor laid over an element of the graph view: Enter commits, Escape cancels,
 * Shift-Enter breaks the line, and losing the focus commits. Also holds the watermark colours of
 * exported diagrams.
 */
public class GraphTextViewer extends JTextArea {
	public static final Color REGISTERED_WATERMARK_COLOR = new Color(0, 0, 0, 24);
	public static final Color UNREGISTERED_WATERMARK_COLOR = new Color(255, 0, 0, 64);

	private final Consumer<String> mCommit;
	private final String mOriginal;
	private boolean mDone;

	/** Places the editor over viewFrame (component coordinates) of host and focuses it. */
	public GraphTextViewer(JComponent host, Rect2 viewFrame, String text, Consumer<String> commit) {
		// A null title is edited as an empty one.
		super(text == null ? "" : text);
		// The starting text, which finish compares against to skip unchanged commits.
		mOriginal = getText();
		mCommit = commit;
		setLineWrap(true);
		setWrapStyleWord(true);
		setBorder(BorderFactory.createLineBorder(Color.GRAY));
		// At least 60 x 20 pixels, so a tiny title frame still gives a usable box.
		setBounds((int) viewFrame.xMin(), (int) viewFrame.yMin(), Math.max(60, (int) viewFrame.width()),
				Math.max(20, (int) viewFrame.height()));
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "commit");
		// Shift-Enter goes to the text area's insert-break action, because plain Enter is bound to
		// commit.
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK), "insert-break");
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		getActionMap().put("commit", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				finish(true);
			}
		});
		getActionMap().put("cancel", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				finish(false);
			}
		});
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Clicking elsewhere keeps the typed text.
				finish(true);
			}
		});
		host.add(this);
		selectAll();
		requestFocusInWindow();
		host.repaint();
	}

	public boolean isDone() {
		return mDone;
	}

	/** Removes the editor; when commit is true and the text was changed, hands it on. */
	public void finish(boolean commit) {
		if (mDone)
			return;
		// Set before removing. Removing moves the focus, and the focusLost call that follows then
		// returns here at once.
		mDone = true;
		JComponent host = (JComponent) getParent();
		if (host != null) {
			host.remove(this);
			host.repaint();
			// The host gets the focus back.
			host.requestFocusInWindow();
		}
		// Unchanged text commits nothing, so no empty edit is recorded.
		if (commit && !getText().equals(mOriginal))
			mCommit.accept(getText());
	}
}

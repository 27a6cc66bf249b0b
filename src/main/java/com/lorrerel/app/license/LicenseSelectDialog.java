/*
 * Shows the licence dialog. A choice panel offers subscription login, Continue or Purchase, a
 * "have licence" link and Close or Exit. One hidden form panel is reconfigured in place for e-mail
 * login, browser login, access-code login or key registration. The handlers on the choice panel
 * set mOperationMode, and the Activate button reads it to pick between login and key registration.
 * On success the dialog is disposed; outside startup, a later event-queue task disposes the owner
 * and tells the application that the registration state changed. The static sInstance lets
 * closeDialog close the open dialog from elsewhere.
 */
package com.lorrerel.app.license;

import com.lorrerel.StringUtils;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.AppRes;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.ClickableLabel;
import com.lorrerel.ui.FormPanel;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.RCursor;
import com.lorrerel.ui.UiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class LicenseSelectDialog extends JDialog
{
	/**
	 * Set by the constructor and cleared by shutter, by Continue and by each successful
	 * activation, so closeDialog acts only while a dialog is open. Each new dialog overwrites it,
	 * so only the latest one is reachable.
	 */
	private static LicenseSelectDialog sInstance;

	public static final int OUTSIDE_BORDER = 16;
	public static final int GAP = 8;
	public static final int TEXT_COLUMNS = 20;
	private static ColorRGB INACTIVE_COLOR = new ColorRGB(0.24705882352941178, 0.4588235294117647, 0.8);
	/**
	 * Derived by lightening the inactive link colour by 0.5; both colours go to ClickableLabel for
	 * the register link.
	 */
	private static ColorRGB ACTIVE_COLOR = INACTIVE_COLOR.lighten(0.5);

	private AppRes mRes;
	private RegistrationManager mManager;
	/**
	 * Starts as CHOOSE_ACTION and Back resets it to that value; Activate treats any mode other
	 * than LOGIN as key registration.
	 */
	private OperationMode mOperationMode;

	private JLabel mTitleLabel;
	private JPanel mChooseActionPanel;
	private JPanel mPerformRegisterPanel;
	private JButton mLoginActionBtn;
	private JLabel mRegisterActionLabel;
	private @SuppressWarnings("unused") boolean mRegisterActionActive;
	private JButton mContinueBtn;
	private JButton mPurchaseBtn;
	private JButton mCloseBtn;
	private JButton mBackBtn;
	private JButton mActivateBtn;
	private JLabel mMessageLabel;
	private FormPanel mFormFields;
	private JLabel mFirstEntryLabel;
	private JTextField mFirstEntryText;
	private JLabel mSecondEntryLabel;
	private JPasswordField mSecondEntryText;
	private JLabel mErrorLabel;
	/**
	 * When true, Close exits the process, a Continue button is built, and successful activation
	 * neither disposes the owner nor notifies the application.
	 */
	private boolean mInStartup;
	/**
	 * Keeps removeWidget(1) and addWidget(1, ...) paired, so the second form row is never removed
	 * twice or inserted twice when switching between access-code login and registration.
	 */
	private boolean mSecondFormRemoved;

	static enum OperationMode
	{
		CHOOSE_ACTION, LOGIN, REGISTER
	}

	public LicenseSelectDialog(JDialog owner, boolean modal, RegistrationManager manager, boolean inStartup)
	{
		super(owner, modal);

		sInstance = this;

		mRes = AppRes.r;
		mManager = manager;
		mInStartup = inStartup;

		mOperationMode = OperationMode.CHOOSE_ACTION;

		JComponent contentPane = (JComponent) getContentPane();
		BorderUtils.addEmptyBorder(contentPane, OUTSIDE_BORDER);
		AppRes.addCloseActionToDialog(this);

		setTitle(MessageFormat.format(mRes.getBundle().getString("app.welcome.to.0"), mManager.getAppName()));
		getContentPane().setLayout(new BorderLayout(GAP, GAP));

		// The button listeners refer to fields built by createPerformRegisterContents, but they
		// run only on click, after both builders have finished.
		mChooseActionPanel = createChooseActionContents();
		add(mChooseActionPanel);
		mPerformRegisterPanel = createPerformRegisterContents();
		mPerformRegisterPanel.setVisible(false);
		add(mPerformRegisterPanel);

		// Adding each panel again with a constraint moves it into the north or south slot. The
		// form panel starts hidden, so the first pack sizes the dialog to the choice panel only.
		add(mChooseActionPanel, BorderLayout.NORTH);
		add(mPerformRegisterPanel, BorderLayout.SOUTH);

		// mPurchaseBtn is null when the purchase button was not built, so a default button is set
		// only when one exists.
		if (mPurchaseBtn != null)
		{
			getRootPane().setDefaultButton(mPurchaseBtn);
		}

		pack();
		UiUtils.centerWindow(this);
	}

	/**
	 * Saves isDisplayable before dispose, because disposing changes it. The deferred task uses the
	 * saved value to decide whether to dispose the owner too, so an already-closed dialog leaves
	 * its owner open.
	 */
	protected void shutter(boolean switchState)
	{
		boolean displayable = isDisplayable();
		
		if (displayable)
		{
			dispose();
		}

		if (switchState)
		{
			SwingUtilities.invokeLater(() ->
			{
				if (displayable && getOwner() != null)
				{
					getOwner().dispose();
				}

				AbstractApplication.app().switchedRegistrationState();
			});
		}

		sInstance = null;
	}

	/**
	 * With no open dialog, the state-switch notice is still posted when requested, so callers need
	 * not check whether a dialog exists.
	 */
	public static void closeDialog(boolean switchState)
	{
		if (sInstance != null)
		{
			sInstance.shutter(switchState);
		}
		else if (switchState)
		{
			SwingUtilities.invokeLater(() -> AbstractApplication.app().switchedRegistrationState());
		}
	}

	private JPanel createChooseActionContents()
	{
		LicenseModel licenseModel = mManager.getLicenseModel();

		JPanel panel = new JPanel();

		Box box = new Box(BoxLayout.Y_AXIS);
		panel.add(box);

		// Fixed 250x100 size with 8-pixel padding; the 125-pixel struts on each side centre it in
		// its row.
		mLoginActionBtn = new JButton(mRes.get("app.have.subscription"));
		mLoginActionBtn.setMargin(new Insets(8, 8, 8, 8));
		mLoginActionBtn.setPreferredSize(new Dimension(250, 100));
		mLoginActionBtn.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The platform is asked again on every click; Activate asks again as well, and
				// both must get the same value for the form to match the action.
				int loginMethod = Platform.getPlatform().loginMethod();
				mOperationMode = OperationMode.LOGIN;

				mChooseActionPanel.setVisible(false);

				// 1: e-mail and password, 2: browser login, 3: access code
				if (loginMethod == 1)
				{
					mFirstEntryLabel.setText(mRes.get("app.email") + ":"); //$NON-NLS-1$
					mFirstEntryText.setText(""); //$NON-NLS-1$
					mSecondEntryLabel.setText(mRes.get("app.password") + ":"); //$NON-NLS-1$
					mSecondEntryText.setEchoChar('*');
					mSecondEntryText.setText(""); //$NON-NLS-1$
					// Replaces the field's document, which also drops the registration-key
					// document set earlier (24, true).
					mSecondEntryText.setDocument(new RegistrationDialog.JTextFieldLimit(255, false));
					mMessageLabel.setText(mRes.get("app.enter.license.exactly"));
					mActivateBtn.setText(mRes.get("app.login"));
					getRootPane().setDefaultButton(mActivateBtn);

					mPerformRegisterPanel.setVisible(true);
					pack();
					UiUtils.centerWindow(LicenseSelectDialog.this);
				}
				else if (loginMethod == 2)
				{
					// Hides the form fields. Activate, relabelled "try again", only reopens the
					// login URL in the browser.
					mFormFields.setVisible(false);
					mMessageLabel.setText(mRes.get("app.browser.login.page"));
					mActivateBtn.setText(mRes.get("app.try.again"));
					getRootPane().setDefaultButton(mActivateBtn);
					mErrorLabel.setText(""); //$NON-NLS-1$

					mPerformRegisterPanel.setVisible(true);
					pack();
					UiUtils.centerWindow(LicenseSelectDialog.this);
					Platform.getPlatform().launchURL(mManager.getRegistrationModule().loginURL());
				}
				else if (loginMethod == 3)
				{
					// An access code needs only the first field, so the password row is removed
					// once; the register link puts it back.
					if (mSecondFormRemoved == false)
					{
						mFormFields.removeWidget(1);
						mSecondFormRemoved  = true;
					}
					mFirstEntryLabel.setText(mRes.get("app.access.code") + ":");
					mFirstEntryText.setText(""); //$NON-NLS-1$
					mMessageLabel.setText(mRes.get("app.enter.access.code"));
					mActivateBtn.setText(mRes.get("app.ok"));
					getRootPane().setDefaultButton(mActivateBtn);
					mErrorLabel.setText(""); //$NON-NLS-1$

					mPerformRegisterPanel.setVisible(true);
					pack();
					UiUtils.centerWindow(LicenseSelectDialog.this);
					Platform.getPlatform().launchURL(mManager.getRegistrationModule().loginURL());
				}
			}
		});

		Box loginRow = new Box(BoxLayout.X_AXIS);
		loginRow.add(Box.createHorizontalStrut(125));
		loginRow.add(mLoginActionBtn);
		loginRow.add(Box.createHorizontalStrut(125));
		box.add(loginRow);

		// The continue/purchase row is left out only outside startup, when the app is unregistered
		// and explicitly read-only.
		if (mInStartup || (!mManager.isRegistered() && mManager.isExplicitReadOnly()) == false)
		{
			Box trialRow = new Box(BoxLayout.X_AXIS);
			trialRow.add(Box.createHorizontalGlue());

			if (mInStartup)
			{
				// If we're launching the app, show a "continue" button.
				mContinueBtn = new JButton(mRes.get(licenseModel == LicenseModel.fullFeaturedThenCrippled || licenseModel == LicenseModel.readOnlyUntilRegistered
						? "app.continue.read.only"
						: "app.continue.trial"));
				mContinueBtn.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// Only closes the dialog; the application is not notified, so its
						// registration state stays as it was.
						dispose();
						sInstance = null;
					}
				});
				trialRow.add(mContinueBtn);
			}

			// For example, in startup while unregistered and explicitly read-only, only Continue
			// is shown and mPurchaseBtn stays null.
			if (mManager.isRegistered() || (mManager.isExplicitReadOnly() == false))
			{
				mPurchaseBtn = new JButton(mManager.getPurchaseLabel());
				getRootPane().setDefaultButton(mPurchaseBtn);
				mPurchaseBtn.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						mManager.showPurchasePage(LicenseSelectDialog.this);
					}
				});
				// The extra glue separates Continue from Purchase, and it is added only in
				// startup, when Continue exists.
				if (mInStartup)
				{
					trialRow.add(Box.createHorizontalGlue());
				}
				trialRow.add(mPurchaseBtn);
			}
			else
			{
				mPurchaseBtn = null;
			}

			trialRow.add(Box.createHorizontalGlue());
			box.add(Box.createVerticalStrut(10));
			box.add(trialRow);
		}

		mRegisterActionLabel = new JLabel(mRes.get("app.have.license"));
		ClickableLabel.makeClickableLabel(mRegisterActionLabel, INACTIVE_COLOR, ACTIVE_COLOR, new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				mOperationMode = OperationMode.REGISTER;

				mChooseActionPanel.setVisible(false);
				// The fields may have been hidden by browser login, so they are shown again here.
				mFormFields.setVisible(true);
				if (mSecondFormRemoved)
				{
					mFormFields.addWidget(1, mSecondEntryLabel, mSecondEntryText);
					mSecondFormRemoved = false;
				}
				mFirstEntryLabel.setText(mRes.get("app.owner") + ":"); //$NON-NLS-1$
				mFirstEntryText.setText(""); //$NON-NLS-1$
				
				mSecondEntryLabel.setVisible(true);
				mSecondEntryLabel.setText(mRes.get("app.registration.key") + ":"); //$NON-NLS-1$
				mSecondEntryText.getParent().setVisible(true);
				// Echo char 0 turns masking off, so the key shows as typed.
				mSecondEntryText.setEchoChar((char) 0);
				mSecondEntryText.setText(""); //$NON-NLS-1$
				// Brings back the registration-key document that e-mail login may have replaced.
				mSecondEntryText.setDocument(new RegistrationDialog.JTextFieldLimit(24, true));
				mMessageLabel.setText(mRes.get("app.enter.exactly"));
				mErrorLabel.setText(""); //$NON-NLS-1$
				mActivateBtn.setText(mRes.get("app.register"));
				getRootPane().setDefaultButton(mActivateBtn);

				mPerformRegisterPanel.setVisible(true);
				pack();
				UiUtils.centerWindow(LicenseSelectDialog.this);
			}
		});
		Box registerRow = new Box(BoxLayout.X_AXIS);
		registerRow.add(Box.createHorizontalGlue());
		registerRow.add(mRegisterActionLabel);
		registerRow.add(Box.createHorizontalGlue());
		box.add(Box.createVerticalStrut(10));
		box.add(registerRow);

		// In startup Close ends the process with status 0. Otherwise it only disposes the dialog,
		// without clearing sInstance or notifying the application.
		mCloseBtn = new JButton(mRes.get(mInStartup ? "app.exit" : "app.close"));
		mCloseBtn.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (mInStartup)
				{
					System.exit(0);
				}
				else
				{
					dispose();
				}
			}
		});
		Box closeRow = new Box(BoxLayout.X_AXIS);
		closeRow.add(Box.createHorizontalGlue());
		closeRow.add(mCloseBtn);
		closeRow.add(Box.createHorizontalGlue());
		box.add(Box.createVerticalStrut(10));
		box.add(closeRow);

		return panel;
	}

	private JPanel createPerformRegisterContents()
	{
		JPanel panel = new JPanel(new BorderLayout(GAP, GAP));

		// Row 0 holds the owner, e-mail or access code; row 1 holds the key or password, and that
		// index is the one removed and re-added.
		mFormFields = new FormPanel(true, GAP, GAP);

		mFirstEntryText = new JTextField(LicenseSelectDialog.TEXT_COLUMNS);
		mSecondEntryText = new JPasswordField(LicenseSelectDialog.TEXT_COLUMNS);
		mSecondEntryText.setDocument(new RegistrationDialog.JTextFieldLimit(24, true));

		mFirstEntryLabel = mFormFields.addWidget(mRes.get("app.owner") + ":", mFirstEntryText); //$NON-NLS-1$
		mSecondEntryLabel = mFormFields.addWidget(mRes.get("app.registration.key") + ":", mSecondEntryText);

		panel.add(mFormFields, BorderLayout.CENTER);

		mMessageLabel = new JLabel(StringUtils.wrapWithHTML("app.enter.exactly", 200));
		panel.add(mMessageLabel, BorderLayout.NORTH);

		JPanel bottomPanel = new JPanel(new BorderLayout(GAP, GAP));

		JPanel buttonPanel = new JPanel(new GridLayout(1, 0));
		bottomPanel.add(buttonPanel, BorderLayout.LINE_END);

		mErrorLabel = new JLabel(""); //$NON-NLS-1$
		mErrorLabel.setForeground(Color.RED);

		mBackBtn = new JButton(mRes.get("app.back"));
		// Leaves the field texts and any removed row as they are; the next choice handler sets
		// them up again.
		mBackBtn.addActionListener(e ->
		{
			mOperationMode = OperationMode.CHOOSE_ACTION;

			mPerformRegisterPanel.setVisible(false);
			mChooseActionPanel.setVisible(true);

			if (mPurchaseBtn != null)
			{
				getRootPane().setDefaultButton(mPurchaseBtn);
			}

			pack();
			UiUtils.centerWindow(this);
		});
		mActivateBtn = new JButton(mRes.get("app.login"));
		mActivateBtn.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				RegistrationModule registrationModule = mManager.getRegistrationModule();

				// With no registration module, Activate does nothing.
				if (registrationModule != null)
				{
					if (mOperationMode == OperationMode.LOGIN)
					{
						int loginMethod = Platform.getPlatform().loginMethod();
						if (loginMethod == 1)
						{
							try
							{
								// The wait cursor is cleared in finally, so it is reset even when
								// a RegistrationException puts its message in the red error label.
								RCursor.setWait(LicenseSelectDialog.this);
								mManager.login(mFirstEntryText.getText(), mSecondEntryText.getPassword(), registrationModule.subscriptionPublicKey());
								// The dialog closes once login returns without an exception, but
								// the owner is disposed and the app notified only if the manager
								// now reports registered and this is not startup.
								dispose();

								if (mManager.isRegistered() && !mInStartup)
								{
									SwingUtilities.invokeLater(new Runnable()
									{
										@Override
										public void run()
										{
											if (getOwner() != null)
											{
												getOwner().dispose();
											}
											AbstractApplication.app().switchedRegistrationState();
										}
									});
								}

								sInstance = null;
							}
							catch (RegistrationManager.RegistrationException exc)
							{
								mErrorLabel.setText(exc.getMessage());
							}
							finally
							{
								RCursor.cancelWait(LicenseSelectDialog.this);
							}
						}
						else if (loginMethod == 2)
						{
							Platform.getPlatform().launchURL(mManager.getRegistrationModule().loginURL());
						}
						else if (loginMethod == 3)
						{
							RCursor.setWait(LicenseSelectDialog.this);
							// Result codes: 0 means success, 1 an expired subscription, 2 a wrong
							// code; any other value shows the manager's server error message.
							int result = mManager.validateSession(mFirstEntryText.getText(), registrationModule.subscriptionPublicKey());
							RCursor.cancelWait(LicenseSelectDialog.this);
							
							switch (result)
							{
								case 0:
									dispose();

									// Subscription setup is finished only after a successful
									// validation, and before the application is told the state
									// changed.
									mManager.completeSubscriptionSetup();

									if (!mInStartup)
									{
										SwingUtilities.invokeLater(new Runnable()
										{
											@Override
											public void run()
											{
												if (getOwner() != null)
												{
													getOwner().dispose();
												}
												AbstractApplication.app().switchedRegistrationState();
											}
										});
									}
									sInstance = null;
									break;

								case 1:
									mErrorLabel.setText(mRes.get("app.subscription.expired"));
									break;

								case 2:
									mErrorLabel.setText(mRes.get("app.incorrect.access.code"));
									break;

								default:
									mErrorLabel.setText(mManager.getServerErrorMessage());
									break;
							}
						}
					}
					else
					{
						// The key reaches setRegistration as a String built from the password
						// field's characters. A valid result also clears the session keys, so a
						// subscription session does not remain next to the key registration.
						RegistrationValidity validity = mManager.setRegistration(mFirstEntryText.getText(), new String(mSecondEntryText.getPassword()));
						if (validity == RegistrationValidity.valid)
						{
							dispose();
							mManager.clearSessionKeys();

							if (!mInStartup)
							{
								SwingUtilities.invokeLater(new Runnable()
								{
									@Override
									public void run()
									{
										if (getOwner() != null)
										{
											getOwner().dispose();
										}
										AbstractApplication.app().switchedRegistrationState();
									}
								});
							}
							sInstance = null;
						}
						else
						{
							// An expired result shows the expired message; any other non-valid
							// result shows the invalid message, and the dialog stays open for
							// another try.
							String messageKey = (validity == RegistrationValidity.expired) ? "app.registration.is.expired" : "app.registration.is.invalid";
							mErrorLabel.setText(mRes.get(messageKey));
						}
					}
				}
			}
		});

		bottomPanel.add(mErrorLabel, BorderLayout.LINE_START);

		buttonPanel.add(mBackBtn);
		buttonPanel.add(mActivateBtn);

		panel.add(bottomPanel, BorderLayout.PAGE_END);

		return panel;
	}

}

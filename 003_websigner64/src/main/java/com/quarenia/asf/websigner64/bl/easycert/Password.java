/*
 * A modal password prompt for a named token, with an optional confirmation field. The constructor
 * lays out a message row, one or two password rows and an OK/Cancel row, then packs and centers
 * the dialog. Calling run() shows it, and because the dialog is modal setVisible(true) blocks
 * until OK, Cancel or Enter hides it again. The shared id flag records whether the user accepted.
 * The getters return the typed text only when the user accepted, so callers must read them after
 * the dialog has closed.
 */
package com.quarenia.asf.websigner64.bl.easycert;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JDialog;
import javax.swing.JPanel;

public class Password extends JDialog implements ActionListener, KeyListener, Runnable
{
    private static final long serialVersionUID = 1L;

    public static final String LOGIN_MESSAGE = "Introduzca el password: ";
    /**
     * True only after OK or Enter accepts the dialog. It starts false, so closing the window any
     * other way leaves the dialog counted as cancelled.
     */
    private boolean id = false;

    private Button ok;
    private Button cancelButton;
    private TextField password;
    private TextField passwordRepeat;

    public Password(Frame frame, String tokenName, boolean repeat)
    {
        // The third argument makes the dialog modal, and the token name becomes the window title.
        super(frame, tokenName, true);

        setResizable(false);

        password = new TextField(15);
        password.setEchoChar('*');

        // The confirmation field exists only when repeat is true, so getPasswordRepeat must only
        // be called on dialogs built with repeat.
        if (repeat)
        {
            passwordRepeat = new TextField(15);
            passwordRepeat.setEchoChar('*');

            // Enter in the confirmation field accepts at once; the first password field has no
            // such listener.
            passwordRepeat.addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyPressed(KeyEvent e)
                {
                    if ((e.getKeyCode() == KeyEvent.VK_ENTER))
                        accept();
                }
            });
        }

        getContentPane().setLayout(new GridBagLayout());

        // Row 0 spans both columns and holds the prompt message followed by the token name.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 2;
        c.gridx = 0;
        c.gridy = 0;

        JPanel panelNombreKS = new JPanel();
        panelNombreKS.setLayout(new FlowLayout());
        panelNombreKS.add(new Label(LOGIN_MESSAGE + tokenName));
        getContentPane().add(panelNombreKS, c);

        GridBagConstraints cpass = new GridBagConstraints();
        cpass.insets = new Insets(10, 0, 0, 0);
        cpass.fill = GridBagConstraints.HORIZONTAL;
        cpass.gridx = 0;
        cpass.gridy = 1;
        cpass.anchor = GridBagConstraints.EAST;
        getContentPane().add(new Label("Password :"), cpass);

        GridBagConstraints ctext = new GridBagConstraints();
        ctext.insets = new Insets(10, 0, 0, 10);
        ctext.fill = GridBagConstraints.HORIZONTAL;
        ctext.gridx = 1;
        ctext.gridy = 1;

        getContentPane().add(password, ctext);

        // The label and field constraints are reused for row 2 by changing only gridy.
        // GridBagLayout keeps its own copy of the constraints given to add, so the row 1
        // components are unaffected.
        if (repeat)
        {
            cpass.gridy = 2;
            getContentPane().add(new Label("Repita el password :"), cpass);

            ctext.gridy = 2;
            getContentPane().add(passwordRepeat, ctext);
        }

        JPanel panelBotones = getOKCancelPanel();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 2;
        c.insets = new Insets(10, 0, 0, 0);
        c.gridx = 0;
        // The buttons always go in row 3. When there is no confirmation field, row 2 is empty and
        // takes no space.
        c.gridy = 3;
        getContentPane().add(panelBotones, c);

        createFrame();
    }

    private JPanel getOKCancelPanel()
    {
        final JPanel okCancelPanel = new JPanel();
        okCancelPanel.setLayout(new FlowLayout());
        addButtons(okCancelPanel);
        return okCancelPanel;
    }

    private void addButtons(final JPanel okCancelPanel)
    {
        okCancelPanel.add(ok = new Button("OK"));
        ok.addActionListener(this);
        ok.addKeyListener(this);

        okCancelPanel.add(cancelButton = new Button("Cancel"));
        cancelButton.addActionListener(this);
        cancelButton.addKeyListener(this);

    }

    // Packs the dialog and centers it on the screen
    void createFrame()
    {
        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = this.getSize();
        // The division is done in integers before the widening to double. For example, a
        // 1920-pixel screen and a 301-pixel dialog give (1619)/2 = 809.
        double xPoint = (screenSize.width - size.width) / 2;
        double yPoint = (screenSize.height - size.height) / 2;
        setLocation((int) xPoint, (int) yPoint);
    }

    /**
     * OK marks the dialog as accepted and Cancel marks it as cancelled. Both hide the dialog,
     * which releases the caller blocked in setVisible(true).
     */
    public void actionPerformed(ActionEvent ae)
    {
        if (ae.getSource() == ok)
        {
            id = true;
            setVisible(false);
        }
        else if (ae.getSource() == cancelButton)
        {
            id = false;
            setVisible(false);
        }
    }

    /**
     * Returns null when the dialog was cancelled, so callers can tell a cancel apart from an empty
     * password.
     */
    public String getPassword()
    {
        if (id)
            return password.getText();
        else
            return null;
    }


    public String getPasswordRepeat()
    {
        if (id)
            return passwordRepeat.getText();
        else
            return null;
    }

    /**
     * Lets the dialog be handed to a thread or event queue. With a modal dialog this call does not
     * return until the dialog is hidden.
     */
    public void run()
    {
        setVisible(true);
    }

    public void keyPressed(KeyEvent e)
    {
    }

    public void keyTyped(KeyEvent e)
    {
    }

    /**
     * Pressing Enter on a focused button behaves like clicking it. The check runs on key release,
     * and each switch handles only VK_ENTER.
     */
    public void keyReleased(KeyEvent e)
    {
        Object source = e.getSource();
        if (source.equals(ok))
        {
            switch (e.getKeyCode())
            {
            case KeyEvent.VK_ENTER:
                accept();
            }
        }
        else if (source.equals(cancelButton))
        {
            switch (e.getKeyCode())
            {
            case KeyEvent.VK_ENTER:
                id = false;
                setVisible(false);
            }
        }

    }

    private void accept()
    {
        id = true;
        setVisible(false);
    }

    /**
     * True both after Cancel and when the dialog was closed or never accepted, because id starts
     * as false.
     */
    public boolean isCanceled()
    {
        return !id;
    }
}

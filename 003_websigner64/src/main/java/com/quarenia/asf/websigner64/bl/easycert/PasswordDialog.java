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

/**
 * Dialogo para solicitar un password de la entidad firmante por pantalla.
 * 
 */
public final class PasswordDialog extends JDialog
	implements ActionListener, KeyListener, Runnable {

	private static final long serialVersionUID = 1L;

	/** Texto del diálogo por defecto. */
	private static String PROMPT_TEXT = "Introduzca el password: ";

	/**
	 * Starts false, so closing the window without OK or Enter counts as a cancel.
	 */
	private boolean accepted = false;
	private Button okButton = null;
	private Button cancelButton = null;

	private TextField passwordField = null;
	private TextField repeatPasswordField = null;

	public PasswordDialog(final Frame frame, final String title,
			final boolean repeatPassword) {
		// The dialog is modal, so setVisible(true) blocks until OK, Cancel, Enter or a window
		// close hides it.
		super((Frame) null, title, true);
		// Se impide al iniciar que se pueda modificar el tamaño.
		this.setResizable(false);

		// Inicializamos los campos en que se introduce el password.
		this.passwordField = new TextField(15);
		this.passwordField.setEchoChar('*');
		// Only the repeat field confirms on Enter; the first password field has no key listener.
		if (repeatPassword) {
			this.repeatPasswordField = new TextField(15);
			this.repeatPasswordField.setEchoChar('*');
			this.repeatPasswordField.addKeyListener(new KeyAdapter() {
				@Override
				public final void keyPressed(KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.VK_ENTER) {
						confirm();
					}
				}
			});
		}

		// Layout del dialogo.
		this.getContentPane().setLayout(new GridBagLayout());

		// Etiqueta que dice para qué se quiere obtener un password.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridwidth = 2;
		constraints.gridx = 0;
		constraints.gridy = 0;
		JPanel texto = new JPanel();
		texto.setLayout(new FlowLayout());
		texto.add(new Label(PasswordDialog.PROMPT_TEXT + title));
		this.getContentPane().add(texto, constraints);

		// Restricciones para la primera etiqueta y el primer campo del
		// password.
		GridBagConstraints labelConstraints = new GridBagConstraints();
		labelConstraints.insets = new Insets(10, 0, 0, 0);
		labelConstraints.fill = GridBagConstraints.HORIZONTAL;
		labelConstraints.gridx = 0;
		labelConstraints.gridy = 1;
		labelConstraints.anchor = GridBagConstraints.EAST;

		// Agregamos el primer campo del password.
		this.getContentPane().add(new Label("Password :"), labelConstraints);
		GridBagConstraints fieldConstraints = new GridBagConstraints();
		fieldConstraints.insets = new Insets(10, 0, 0, 10);
		fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		fieldConstraints.gridx = 1;
		fieldConstraints.gridy = 1;
		this.getContentPane().add(this.passwordField, fieldConstraints);

		// The rows are 0 for the prompt, 1 for the password and 2 for the repeat field. The button
		// panel always goes in row 3.
		if (repeatPassword) {
			labelConstraints.gridy = 2;
			this.getContentPane().add(
					new Label("Repita el password :"), labelConstraints);
			fieldConstraints.gridy = 2;
			this.getContentPane().add(
					this.repeatPasswordField, fieldConstraints);
		}

		// Botones OK y Cancelar
		JPanel panelButton = this.buildButtonPanel();

		// This reuses the prompt's constraints object, so every field the button row needs is set
		// again here.
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridwidth = 2;
		constraints.insets = new Insets(10, 0, 0, 0);
		constraints.gridx = 0;
		constraints.gridy = 3;
		this.getContentPane().add(panelButton, constraints);

		//Centramos en pantalla
		centerOnScreen();
	}

	private JPanel buildButtonPanel() {
		JPanel panelButton = new JPanel();
		panelButton.setLayout(new FlowLayout());
		addButtons(panelButton);
		return panelButton;
	}

	private void addButtons(JPanel panelButton) {
		this.okButton = new Button("OK");
		this.okButton.addActionListener(this);
		this.okButton.addKeyListener(this);
		panelButton.add(this.okButton);

		this.cancelButton = new Button("Cancel");
		this.cancelButton.addActionListener(this);
		this.cancelButton.addKeyListener(this);
		panelButton.add(this.cancelButton);
	}

	private void centerOnScreen() {
		// pack() must run before getSize(), or the size is 0x0 and the dialog's corner lands at
		// the screen centre. On a 1920x1080 screen a 300x150 dialog goes to (810, 465).
		this.pack();
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = this.getSize();
		this.setLocation((d.width - frameSize.width) / 2,
				(d.height - frameSize.height) / 2);
	}

	/**
	 * A window close fires no action event, so accepted keeps its previous value.
	 */
	public final void actionPerformed(final ActionEvent event) {
		if(event.getSource() == this.okButton) {
			this.accepted = true;
			this.setVisible(false);
		}
		else if(event.getSource() == this.cancelButton) {
			this.accepted = false;
			this.setVisible(false);
		}
	}

	/**
	 * Obtiene el password introducido por la entidad.
	 * 
	 * @return El password introducido o <code>null</code> si la entidad cancel&oacute;.
	 */
	public final String getPassword() {
 		// TextField.getText() returns "" for an empty field, so null here only means the dialog
 		// was not accepted.
 		if(this.accepted) {
			return this.passwordField.getText();
		}
		return null;
	}

	/**
	 * Obtiene el password repetido introducido por la entidad. S&oacute;lo se llama a este
	 * metodo si da tru en la opci&oacute;n de repetir el password
	 * 
	 * @return El password repetido introducido o <code>null</code> si la entidad cancel&oacute;
	 */
	public final String getRepeatedPassword() {
 		if(this.accepted) {
			return this.repeatPasswordField.getText();
		}
		return null;
	}

	/**
	 * Since the dialog is modal, the thread that runs this blocks until the dialog is hidden.
	 */
	public final void run() {
		this.setVisible(true);
	}

	// Implementacion de KeyListener
	public final void keyPressed(final KeyEvent arg0) {
		//Nothing to do
	}

	public final void keyTyped(final KeyEvent arg0) {
		//Nothing to do
	}

	/**
	 * Enter on a focused button is handled on key release; keyPressed and keyTyped ignore it.
	 */
	public final void keyReleased(final KeyEvent event) {
		Object eventButton = event.getSource();
		if(eventButton.equals(this.okButton)) {
			switch(event.getKeyCode()) {
			case KeyEvent.VK_ENTER:
				confirm();
				break;
			default:
			}
		} else if(eventButton.equals(this.cancelButton)) {
			switch(event.getKeyCode()) {
			case KeyEvent.VK_ENTER:
				this.accepted = false;
				this.setVisible(false);
				break;
			default:
			}
		}

	}

	/**
	 * This is shared by Enter on the OK button and on the repeat field. Neither the passwords nor
	 * their match are checked here.
	 */
	private void confirm() {
		this.accepted = true;
		this.setVisible(false);
	}

	/**
	 * Comprueba si la entidad firmante cancel&oacute; el di&aacute;logo.
	 * @return <code>true</code> si la entidad cancel&oacute; el di&aacute;logo o se cerr&oacute; la ventana,
	 * <code>false</code> en caso contrario.
	 */
	public final boolean isCancelled() {
		// This is also true before the dialog is ever shown.
		if(!this.accepted) {
			return true;
		}
		return false;
	}

}

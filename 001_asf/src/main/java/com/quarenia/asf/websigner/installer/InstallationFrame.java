/*
 * Shows an undecorated installer window and runs one install pass from its constructor, with the
 * OSBind controller doing every check and copy. The constructor asks the controller whether an
 * older minor version, an incomplete copy or no copy is present. For the first two cases it opens
 * a modal yes/no dialog, then either disposes the window or copies the JARs. Offline runs copy
 * synchronously with no progress bar. Online runs start ProgressBarThread, which reads the
 * controller's public acumulado, totalDescarga and operacionActual fields every 100 ms while the
 * download runs on the constructing thread. Either result ends in a modal dialog whose only button
 * exits the JVM.
 */
package com.quarenia.asf.websigner.installer;

import com.quarenia.asf.websigner64.theme.ThemeManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.swing.plaf.synth.SynthLookAndFeel;

/**
 * <ul>
 * <p/>
 * Ventana correspondiente a la instalacion de WebSigner.
 * </ul>
 * 
 * 
 */
public class InstallationFrame extends JFrame {

    /** Constants for the type of message */
    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int NORMAL_TYPE = 3;

    /** Constants to return for options */
    public static final int NO_OPTION = 1;
    public static final int CANCEL_OPTION = 2;
    public static final int OK_OPTION = 0;

    /** Componente principal que muestra etiquetas del Frame */
    private JLabel statusLabel;
    /** Boton que acepta la operacion actual del Frame */
    private JButton aceptar;
    /** Boton que cancela la operacion actual del Frame */
    private JButton cancelar;
    /** Barra de progreso de la instalacion */
    private JProgressBar BarraDeProgreso;
    /** Etiqueta que muestra la operacion actual */
    private JLabel actualOperation;
    /** Dialogo que marcara una aceptacion o cancelacion de la operacion actual */
    private JDialog dialog;
    /** Panel sur del Frame */
    private JPanel south;
    /** Panel central del Frame */
    private JPanel center;
    /** Panel norte del Frame */
    private JPanel north;
    /** Marca que indica si se necesita instalacion */
    private boolean needInstall = false;
    /** Ventana de la aplicacion */
    private JFrame frame;
    /** Clase que realiza la logica de la instalacion */
    private OSBind controlador;
    /** Etiqueta mostrando el progreso de la descarga */
    private JLabel labelProgreso;
    /** Etiqueta mostrando la velocidad de la descarga */
    private JLabel labelVelocidad;
    /** Instalacion offline? */
    private boolean isOffline = false;
    /** Opcion seleccionada */
    public static int option = -1;
    /**
     * Identificador del objeto serializable
     */
    private static final long serialVersionUID = 1L;

    /**
     * Puesta a cierto valor el Look&Feel de la aplicacion.
     */
    private void setLookAndFeel()
    {
        // A failure to load Installation_Theme.xml is only printed; the current look and feel
        // stays in place and construction continues.
        try
        {
            SynthLookAndFeel lookAndFeel = ThemeManager.getInstance().getLookAndFeel("Installation_Theme.xml");
            UIManager.setLookAndFeel(lookAndFeel);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    

    /**
     * Constructor de la clase. Comprueba existencia de una version anterior del WebSigner, una incompleta del WebSigner, o la falta del WebSigner,
     * solicitando instalacion en cada caso. A continuacion se realiza la instalacion con ayuda de la clase de control OSBind.
     * 
     * @param controlador Clase de control para el proceso de instalacion.
     * @param isOffline Es instalacion offline?
     */
    public InstallationFrame(OSBind controlador, boolean isOffline)
    {

        // Titulo
        setTitle(ThemeManager.getInstance().getMessage("WINDOW_TITLE"));

        // frame aliases this so ProgressBarThread can repaint the whole window.
        this.controlador = controlador;
        this.frame = this;
        this.isOffline = isOffline;

        // The look and feel must be installed before creaFrame, because components take their UI
        // delegates when they are created; building them first would leave them with the previous
        // look.
        setLookAndFeel();
        creaFrame();

        // The checks run in priority order and only the first match applies: older minor version,
        // then incomplete install, then missing install.
        if (this.controlador.olderMinorVersionDetected())
        {
            System.out.println("Detectada versi\u00f3n menor m\u00e1s antigua, solicitando confirmaci\u00f3n de actualizaci\u00f3n");
            // The frame is shown before the dialog because the dialog's bounds come from the
            // panels' positions and sizes, which Swing only fills in once the frame is laid out.
            setVisible(true);
            // The dialog is modal, so this call blocks until one of its buttons sets needInstall
            // and disposes it; needInstall is therefore settled before it is read below.
            showOlderVersionDialog();
        }
        else
            if (this.controlador.isIncompleted())
            {
                System.out.println("Detectada versi\u00f3n incompleta, solicitando confirmaci\u00f3n de instalaci\u00f3n");
                setVisible(true);
                showIncompleteVersionDialog();
            }
            else
                if (this.controlador.websignerNotFound())
                {
                    System.out.println("WebSigner no localizado");
                    setVisible(true);
                    // A missing install goes ahead without asking the user.
                    needInstall = true;
                }
                else
                {
                    System.out.println("WebSigner instalado correctamente");
                    // In this case the window was never shown and is disposed below.
                    needInstall = false;
                }

        if (needInstall)
        {
            System.out.println("Comenzando instalaci\u00f3n");

            // Runs before both copy paths, whichever source is used.
            this.controlador.deleteOlderVersionUserHome();

            // Offline mode built no progress bar or counter labels, so no progress thread is
            // started and the copy blocks this thread until it finishes.
            if (this.isOffline)
            {
                try
                {
                    this.controlador.copyJarFiles();
                    System.out.println("Finalizado proceso de instalaci\u00f3n");
                    // showMessageDialogAndExit blocks on a modal dialog whose only button calls
                    // System.exit.
                    showMessageDialogAndExit(false);
                }
                catch (Throwable t)
                {
                    System.out.println("Finalizado proceso de instalaci\u00f3n con error");
                    // Any Throwable, including Errors, ends up here. It is passed on so that a
                    // FileNotFoundException can be reported with the permission-needed text.
                    showMessageDialogAndExit(true, t);
                }
            }
            else
            {
                /* Lanzamos el hilo */
                Thread Hilo = new ProgressBarThread(BarraDeProgreso, actualOperation, frame, labelProgreso, labelVelocidad, controlador);
                // The thread starts before the download so it can read the controller's shared
                // progress fields while copyJarFilesFromURL runs on this thread.
                Hilo.start();

                /* Realizamos la instalacion */
                try
                {
                    this.controlador.copyJarFilesFromURL(this.controlador.codeBase);
                    System.out.println("Finalizado proceso de instalaci\u00f3n");
                    showMessageDialogAndExit(false);
                }
                catch (Throwable t)
                {
                    System.out.println("Finalizado proceso de instalaci\u00f3n con error");
                    showMessageDialogAndExit(true, t);
                }
            }
        }
        else
            dispose();
    }

    /**
     * Construye la ventana del instalador.
     */
    private void creaFrame()
    {

        // The center and south panels read isOffline and the controller's operacionActual,
        // totalDescarga and acumulado, so the constructor must set those before calling creaFrame.
        center = createCenterPanel();
        north = createNorthPanel();
        south = createSouthPanel();

        getContentPane().add(north, BorderLayout.NORTH);
        // Added with no constraint, so BorderLayout puts it in CENTER.
        getContentPane().add(center);
        getContentPane().add(south, BorderLayout.SOUTH);

        // set properties of inst frame
        setUndecorated(true);
        // The setUndecorated call just above is only legal while the frame is not yet displayable,
        // which is why creaFrame runs before any setVisible.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(500, 176);
        // The minimum size is taken from the preferred size of the added panels; if they need more
        // than 500x176, the window grows to fit.
        setMinimumSize(getPreferredSize());
        setLocationRelativeTo(null);
        setResizable(false);
        setAlwaysOnTop(true);

        // center frame
        setLocationRelativeTo(null);
    }

    /**
     * Genera el panel superior de la app.
     * 
     * @return el panel superior de la app.
     */
    private JPanel createNorthPanel()
    {

        JPanel panel = new JPanel();
        ImageIcon imagen = ThemeManager.getInstance().getImageIcon("websigner_logo_installer.gif");
        JLabel img = new JLabel(imagen);
        img.setHorizontalAlignment(JLabel.CENTER);
        img.setBackground(Color.WHITE);

        // pane
        panel.setBackground(Color.WHITE);
        // The matte borders are split across the panels: north draws the top and sides, center
        // only the sides, and south the sides and bottom. Together they outline the undecorated
        // window.
        panel.setBorder(BorderFactory.createMatteBorder(2, 2, 0, 2, Color.BLACK));
        panel.add(img);
        return panel;
    }

    /**
     * Genera el panel central de la app.
     * 
     * @return el panel central de la app.
     */
    private JPanel createCenterPanel()
    {

        JPanel panel = new JPanel();

        // Operacion actual
        actualOperation = new JLabel(controlador.operacionActual);

        // barra de progreso
        if (isOffline == false)
        {
            // Only online mode gets a bar. Its range 0..totalDescarga is read now, so the
            // controller must know the download size before the frame is built. Offline,
            // BarraDeProgreso stays null, and every later use is guarded by isOffline.
            BarraDeProgreso = new JProgressBar(0, controlador.totalDescarga);
            BarraDeProgreso.setStringPainted(true);
            // BasicProgressBarUI paints the percentage text in the selection foreground over the
            // filled part and in the selection background over the empty part, so the text is
            // white on the fill and black elsewhere.
            BarraDeProgreso.setUI(new BasicProgressBarUI()
            {
                protected Color getSelectionBackground()
                {
                    return Color.black;
                }

                protected Color getSelectionForeground()
                {
                    return Color.white;
                }
            });
        }

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 2, Color.BLACK));

        panel.add(Box.createRigidArea(new Dimension(0, 3)));

        // operacion actual
        panel.add(actualOperation);

        panel.add(Box.createHorizontalGlue());

        // barra progreso
        if (isOffline == false)
        {
            panel.add(Box.createRigidArea(new Dimension(2, 3)));
            panel.add(BarraDeProgreso);
            panel.add(Box.createRigidArea(new Dimension(2, 3)));
        }

        return panel;
    }

    /**
     * Genera el panel inferior de la app.
     * 
     * @return el panel inferior de la app.
     */
    private JPanel createSouthPanel()
    {

        JPanel panel = new JPanel();
        // This local shadows the field of the same name. The local holds the fixed caption, while
        // the field holds the changing counter that ProgressBarThread rewrites.
        JLabel labelProgreso = null;

        if (isOffline == false)
        {
            labelProgreso = new JLabel(ThemeManager.getInstance().getMessage("PROGRESS_LABEL_TEXT"));
            // This is only the initial text; the progress thread later replaces it with a count in
            // KB.
            this.labelProgreso = new JLabel(controlador.acumulado + " / " + controlador.totalDescarga);
            labelVelocidad = new JLabel("(0 KBts/s)");
        }

        JButton exit = new JButton(ThemeManager.getInstance().getMessage("EXIT_BUTTON_TEXT"));
        exit.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Ends the process at once, even while a download is running on the constructing
                // thread.
                System.exit(0);
            }
        });

        // A fixed 50 px height; the result dialog later copies this panel's bounds.
        panel.setPreferredSize(new Dimension(500, 50));
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        // Gestion etiquetas progreso
        panel.setBorder(BorderFactory.createMatteBorder(0, 2, 2, 2, Color.BLACK));
        if (isOffline == false)
        {
            panel.add(Box.createRigidArea(new Dimension(5, 0)));
            panel.add(labelProgreso);
            panel.add(Box.createRigidArea(new Dimension(5, 0)));
            panel.add(this.labelProgreso);
            panel.add(Box.createRigidArea(new Dimension(5, 0)));
            panel.add(labelVelocidad);
        }
        // The glue pushes the exit button to the right edge, with a 10 px margin after it.
        panel.add(Box.createHorizontalGlue());
        panel.add(exit);
        panel.add(Box.createRigidArea(new Dimension(10, 0)));

        return panel;
    }

    /**
     * Muestra la ventana de dialogo para cuando se ha finalizado la instalacion.
     * 
     * @param error true, si hay un error en la instalacion, false en otro caso.
     */
    private void showMessageDialogAndExit(boolean error)
    {
        // Success, and errors with no cause, both go through the two-argument form with a null
        // Throwable.
        showMessageDialogAndExit(error, null);
    }

    /**
     * Muestra la ventana de dialogo para cuando se ha finalizado la instalacion.
     * 
     * @param error true, si hay un error en la instalacion, false en otro caso.
     */
    private void showMessageDialogAndExit(boolean error, Throwable t)
    {
        if (error)
        {
            // Only a FileNotFoundException selects the "permission needed" text; any other cause,
            // or none, selects the "may be needed" text.
            if (t != null && t instanceof FileNotFoundException)
                statusLabel =
                    new JLabel("<html><b>" + ThemeManager.getInstance().getMessage("INSTALLATION_COMPLETED_WITH_ERROR_LABEL_TEXT") + " "
                               + ThemeManager.getInstance().getMessage("ADMINISTRATOR_PERMISSION_NEEDED") + "</b></html>");
            else
                statusLabel =
                    new JLabel("<html><b>" + ThemeManager.getInstance().getMessage("INSTALLATION_COMPLETED_WITH_ERROR_LABEL_TEXT") + " "
                               + ThemeManager.getInstance().getMessage("ADMINISTRATOR_PERMISSION_MAY_NEEDED") + "</b></html>");
            // Guarded because offline mode has no bar.
            if (isOffline == false)
                BarraDeProgreso.setForeground(Color.RED);
            // The shared field is written as well as the label, so a still-running
            // ProgressBarThread copies the same end text on its next tick instead of an older
            // message.
            controlador.operacionActual = ThemeManager.getInstance().getMessage("ERROR_END_TEXT");
            actualOperation.setText(controlador.operacionActual);
        }
        else
        {
            statusLabel = new JLabel("<html><b>" + ThemeManager.getInstance().getMessage("INSTALLATION_COMPLETED_LABEL_TEXT") + "</b></html>");
            if (isOffline == false)
                BarraDeProgreso.setForeground(new Color(0, 138, 0));
            controlador.operacionActual = ThemeManager.getInstance().getMessage("SUCCESS_END_TEXT");
            actualOperation.setText(controlador.operacionActual);
        }
        // south has a real size and position here because the frame was made visible on every path
        // that reaches the installation.
        statusLabel.setMinimumSize(new Dimension(350, south.getHeight()));
        statusLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        statusLabel.setForeground(Color.BLACK);

        aceptar = new JButton(ThemeManager.getInstance().getMessage("END_BUTTON_TEXT"));
        aceptar.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                System.exit(0);
            }
        });

        // Modal, so show() blocks the constructor until the button ends the process.
        dialog = new JDialog(this, "", true);
        dialog.setUndecorated(true);
        JPanel dialogPanel = new JPanel(new GridBagLayout());
        dialogPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 2, 2, Color.BLACK));
        dialog.setContentPane(dialogPanel);
        // Adds the frame's screen location to south's position inside the frame, so the dialog
        // lies exactly over the south panel.
        dialog.setBounds(south.getX() + getX(), south.getY() + getY(), south.getWidth(), south.getHeight());
        addElementsToDialog(dialog, GridBagConstraints.HORIZONTAL, statusLabel, aceptar);
        dialog.show();
    }

    /**
     * Muestra la ventana de dialogo para cuando se ha detectado una version incompleta del WebSigner.
     */
    private void showIncompleteVersionDialog()
    {
        statusLabel = new JLabel("<html><b>" + ThemeManager.getInstance().getMessage("INCOMPLETE_LABEL_TEXT") + "</b></html>");
        statusLabel.setMinimumSize(new Dimension(300, south.getHeight()));
        statusLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        statusLabel.setForeground(Color.BLACK);
        // The shared field is set, not just the label, so the text matches what ProgressBarThread
        // would later copy from it.
        controlador.operacionActual = ThemeManager.getInstance().getMessage("WAITING_TEXT");
        actualOperation.setText(controlador.operacionActual);

        aceptar = new JButton(ThemeManager.getInstance().getMessage("NEXT_BUTTON_TEXT"));
        aceptar.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Only these handlers change needInstall while the modal dialog is open; the
                // constructor reads it once show() returns.
                needInstall = true;
                dialog.dispose();
            }
        });

        cancelar = new JButton(ThemeManager.getInstance().getMessage("EXIT_BUTTON_TEXT"));
        cancelar.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // This exit does not end the process. needInstall stays false, the constructor
                // skips installation and disposes the frame.
                needInstall = false;
                dialog.dispose();
            }
        });

        dialog = new JDialog(this, "", true);
        dialog.setUndecorated(true);
        JPanel dialogPanel = new JPanel(new GridBagLayout());
        dialogPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 2, 2, Color.BLACK));
        dialog.setContentPane(dialogPanel);
        // This dialog spans the center and south panels together: its height is the sum of both,
        // so it hides the operation label as well as the buttons.
        dialog.setBounds(center.getX() + getX(), center.getY() + getY(), south.getWidth(), center.getHeight() + south.getHeight());
        addElementsToDialog(dialog, GridBagConstraints.HORIZONTAL, statusLabel, aceptar, cancelar);
        dialog.show();
    }

    /**
     * Muestra la ventana de dialogo para cuando se ha detectado una version anterior de WebSigner.
     */
    private void showOlderVersionDialog()
    {
        statusLabel = new JLabel("<html><b>" + ThemeManager.getInstance().getMessage("OLDER_VERSION_LABEL_TEXT") + "</b></html>");
        statusLabel.setMinimumSize(new Dimension(350, south.getHeight()));
        statusLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        statusLabel.setForeground(Color.BLACK);
        controlador.operacionActual = "En espera de confirmacion de usuario...";
        actualOperation.setText(controlador.operacionActual);

        aceptar = new JButton(ThemeManager.getInstance().getMessage("YES_BUTTON_TEXT"));
        cancelar = new JButton(ThemeManager.getInstance().getMessage("NO_BUTTON_TEXT"));
        aceptar.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                needInstall = true;
                dialog.dispose();
            }
        });

        cancelar.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                needInstall = false;
                dialog.dispose();
            }
        });
        // Same geometry as the incomplete-version dialog, covering the center and south panels.
        dialog = new JDialog(this, "", true);
        dialog.setUndecorated(true);
        JPanel dialogPanel = new JPanel(new GridBagLayout());
        dialogPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 2, 2, Color.BLACK));
        dialog.setContentPane(dialogPanel);
        dialog.setBounds(center.getX() + getX(), center.getY() + getY(), south.getWidth(), center.getHeight() + south.getHeight());
        addElementsToDialog(dialog, GridBagConstraints.HORIZONTAL, statusLabel, aceptar, cancelar);
        dialog.show();
    }

    /**
     * Anyade componentes a la ventana de dialogo del instalador.
     * 
     * @param thisDialog Ventana de dialogo.
     * @param gridBagConstraintsFillValue Forma horizontal o vertical de rellenar los componentes la ventana de dialogo.
     */
    private void addElementsToDialog(JDialog thisDialog, int gridBagConstraintsFillValue, JComponent... components)
    {

        GridBagConstraints cs = new GridBagConstraints();
        // gridx and gridy keep their RELATIVE default, so each add is placed right after the
        // previous one. The fill value picks the spacer shape and how the components stretch.
        cs.fill = gridBagConstraintsFillValue;
        cs.gridwidth = 1;
        cs.gridheight = 1;
        int GridX = 0;
        int GridY = 0;

        // For three components the pane receives component, spacer, component, spacer, component,
        // with no spacer after the last. A fill other than HORIZONTAL or VERTICAL adds nothing at
        // all.
        for (int componentIndex = 0; componentIndex < components.length; componentIndex++)
        {
            if (cs.fill == GridBagConstraints.HORIZONTAL)
            {
                thisDialog.getContentPane().add(components[componentIndex], cs);

                GridX++;

                if (componentIndex < (components.length - 1))
                {
                    thisDialog.getContentPane().add(Box.createRigidArea(new Dimension(5, 0)), cs);
                    GridX++;
                }
            }
            else
                if (cs.fill == GridBagConstraints.VERTICAL)
                {
                    thisDialog.getContentPane().add(components[componentIndex], cs);

                    GridY++;

                    if (componentIndex < (components.length - 1))
                    {
                        thisDialog.getContentPane().add(Box.createRigidArea(new Dimension(0, 5)), cs);
                        GridY++;
                    }
                }
        }
    }

    /**
     * Muestra la direccion indicada en el navegador
     * 
     * @param url Direccion a etiqueta de web
     */

    public static void abrirURL(String url)
    {
        try
        {
            // Only the start of os.name is tested, so values such as "Windows 10" or "Mac OS X"
            // match.
            String nombreSO = System.getProperty("os.name");

            if (nombreSO.startsWith("Mac OS"))
            {
                // The Apple class is loaded by reflection so this class still compiles and loads
                // on other systems; forName is reached only when the name starts with Mac OS.
                Class manager = Class.forName("com.apple.eio.FileManager");
                Method openURL = manager.getDeclaredMethod("openURL", new Class[] {String.class});
                openURL.invoke(null, new Object[] {url});
            }

            if (nombreSO.startsWith("Windows"))
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            else
            // Cualquier otro SO es tratado igual que Linux...
            {
                // Browsers are tried in this order, and the loop stops at the first one for which
                // "which" exits with status 0.
                String[] navegadores = {"firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape"};

                String navegador = null;
                for (int contador = 0; contador < navegadores.length && navegador == null; contador++)
                    if (Runtime.getRuntime().exec(new String[] {"which", navegadores[contador]}).waitFor() == 0)
                        navegador = navegadores[contador];

                // This exception, and any exec or reflection failure, is caught by the empty catch
                // below, so a missing browser ends with no message.
                if (navegador == null)
                    throw new Exception("No se encuentra navegador web");
                else
                    Runtime.getRuntime().exec(new String[] {navegador, url});

            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * <p>
     * Clase para el hilo que actualiza las barras de progreso
     * 
     * </p>
     * 
     */
    static class ProgressBarThread extends Thread
    {

        /**
         * RETARDO is the pause between ticks in ms. PERIODO_CHECKEO must be a multiple of it
         * because the speed check tests for equality.
         */
        private static int RETARDO = 100;

        private JProgressBar Barra;
        private JLabel Operation;
        private JFrame frame;
        private OSBind controlador;
        private JLabel progreso;
        private JLabel velocidad;
        private int tiempoDesdeCheckeo;
        final int PERIODO_CHECKEO = 500;
        /**
         * Byte count at the last speed sample. It starts at 0, so the first reading counts
         * everything downloaded since the start.
         */
        private int acumuladoAnterior;

        public ProgressBarThread(JProgressBar barra, JLabel operacion, JFrame frame, JLabel progreso, JLabel velocidad, OSBind controlador)
        {
            Barra = barra;
            Operation = operacion;
            this.frame = frame;
            this.controlador = controlador;
            this.progreso = progreso;
            this.velocidad = velocidad;
            tiempoDesdeCheckeo = 0;
        }

        public void run()
        {
            // The loop runs maximo - minimo ticks (totalDescarga, as built by InstallationFrame),
            // each at least RETARDO ms long, whatever acumulado does. A total of 50 gives 50
            // ticks, roughly 5 s.
            int minimo = Barra.getMinimum();
            int maximo = Barra.getMaximum();

            Runnable Incrementa = new Runnable()
            {
                public void run()
                {
                    // Runs on the event thread, so Swing components are only touched there, while
                    // the controller's public fields are written by the download thread.
                    Barra.setValue(controlador.acumulado);
                    Operation.setText(controlador.operacionActual);
                    // Counts are shown in thousands: acumulado 1234567 with a total of 5000000
                    // shows "1234 / 5000 KB".
                    progreso.setText((int)(controlador.acumulado / 1000) + " / " + (int)(controlador.totalDescarga / 1000) + " KB");

                    tiempoDesdeCheckeo += RETARDO;
                    // Every fifth tick (5 x 100 = 500 ms) the speed is refreshed. Bytes per
                    // millisecond equal thousands of bytes per second, so 250000 new bytes in 500
                    // ms shows "(500 KBts/s)".
                    if (tiempoDesdeCheckeo == PERIODO_CHECKEO)
                    {
                        velocidad.setText("(" + (int)((controlador.acumulado - acumuladoAnterior)/PERIODO_CHECKEO) + " KBts/s)");
                        tiempoDesdeCheckeo = 0;
                        acumuladoAnterior = controlador.acumulado;
                    }

                    frame.repaint();
                }
            };

            for (int i = minimo; i < maximo; i++)
                try
                {
                    // invokeAndWait holds this thread until the update has run, so ticks never
                    // pile up on the event queue. Interruptions and update exceptions are ignored
                    // and the loop goes on.
                    SwingUtilities.invokeAndWait(Incrementa);
                    Thread.sleep(RETARDO);
                }
                catch (InterruptedException Ex)
                {
                }
                catch (InvocationTargetException InvEx)
                {
                }

        }
    }
}

package com.quarenia.asf.websigner64.services.util;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import selnezo.libs.com.quarenia.tbsconnection.HttpConnection;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Ventana de progreso que WebSigner muestra mientras dura una operacion larga
 * (carga de almacenes, descarga o envio de datos a una URL).
 * <p>
 * Solo se muestra si la ventana grafica de progreso esta habilitada
 * ({@link WebSignerCore#isGraphicProgressFrameEnabled()}, parametro
 * GRAPHIC_INSTALLATION) y hay pantalla; si no, sus metodos solo dejan traza.
 * Todo el trabajo con Swing se hace en el hilo de eventos, sin bloquear al
 * llamante.
 */
public class PublicProgressFrame {

	private static Log log = UtilLogs.getLog(PublicProgressFrame.class);

	/** Ventana; solo se usa desde el hilo de eventos. Null si no se muestra. */
	private JFrame frame;

	/** Barra de progreso de la ventana */
	private JProgressBar progressBar;

	/** Indica si esta ventana se muestra */
	private final boolean graphic;

	private final String title;

	/**
	 * @param title titulo de la ventana
	 * @param msg mensaje mostrado sobre la barra
	 * @param type valor inicial del progreso: 1..100 muestra ese porcentaje;
	 *            cualquier otro valor (0 por defecto) muestra una barra animada
	 *            sin fin, pues el progreso real se desconoce
	 * @param connection conexion cuya transferencia acompana la ventana, o null
	 */
	public PublicProgressFrame(final String title, final String msg, final int type, HttpConnection connection) {
		this.title = title;
		this.graphic = WebSignerCore.isGraphicProgressFrameEnabled() && !GraphicsEnvironment.isHeadless();
		log.writeTrace(20, "Ventana de progreso '" + title + "' (tipo " + type + ", "
				+ (connection != null ? "con" : "sin") + " conexion asociada, "
				+ (graphic ? "grafica" : "sin ventana") + ")");
		if (!graphic) {
			return;
		}
		onEventThread(new Runnable() {
			public void run() {
				progressBar = new JProgressBar(0, 100);
				if (type > 0 && type <= 100) {
					progressBar.setValue(type);
					progressBar.setStringPainted(true);
				} else {
					progressBar.setIndeterminate(true);
				}

				JPanel panel = new JPanel(new BorderLayout(0, 8));
				panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
				panel.add(new JLabel(msg != null ? msg : ""), BorderLayout.CENTER);
				panel.add(progressBar, BorderLayout.SOUTH);

				frame = new JFrame(title != null ? title : "");
				frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				frame.setResizable(false);
				frame.getContentPane().add(panel);
				frame.pack();
				if (frame.getWidth() < 320) {
					frame.setSize(320, frame.getHeight());
				}
				frame.setLocationRelativeTo(null);
			}
		});
	}

	/**
	 * Muestra la ventana con la barra en movimiento.
	 */
	public void startAnimation() {
		log.writeTrace(30, "Inicio de progreso: " + title);
		if (!graphic) {
			return;
		}
		onEventThread(new Runnable() {
			public void run() {
				if (frame != null) {
					frame.setVisible(true);
					frame.toFront();
				}
			}
		});
	}

	/**
	 * Detiene la barra y cierra la ventana.
	 */
	public void stopAnimation() {
		log.writeTrace(30, "Fin de progreso: " + title);
		if (!graphic) {
			return;
		}
		onEventThread(new Runnable() {
			public void run() {
				if (frame != null) {
					progressBar.setIndeterminate(false);
					frame.setVisible(false);
					frame.dispose();
				}
			}
		});
	}

	/**
	 * Mantiene o no la ventana por encima de las demas (se quita, por ejemplo,
	 * mientras se pide un PIN).
	 * @param onTop true para mantenerla encima
	 */
	public void alwaysOnTop(final boolean onTop) {
		if (!graphic) {
			return;
		}
		onEventThread(new Runnable() {
			public void run() {
				if (frame != null) {
					frame.setAlwaysOnTop(onTop);
				}
			}
		});
	}

	/**
	 * Ejecuta en el hilo de eventos: en el acto si ya se esta en el, si no en
	 * orden de llegada y sin esperar.
	 */
	private static void onEventThread(Runnable task) {
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}
}

/*
 * Exercises WebSignerLogGeneratorImpl through files in a temporary folder. It covers level
 * filtering, the line format, a Log obtained from DelegatingLogGenerator before its target exists,
 * the daily file name and the mode that writes nothing. As used here, the constructor takes the
 * line separator, the mode, the highest level written and the file path after a null first
 * argument.
 */
package selnezo.libs.com.quarenia.tbsutil.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebSignerLogGeneratorImplTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileLogWritesOnlyLevelsUpToTheConfiguredOne() throws Exception {
		// The logs subfolder does not exist yet, so the generator must create it.
		File file = new File(tmp.getRoot(), "logs/Log_Websigner_6.4.0.4.txt");
		// Un Log pedido antes de configurar escribe por el generador que se establece despues
		DelegatingLogGenerator holder = new DelegatingLogGenerator(null);
		Log log = holder.getLog(WebSignerLogGeneratorImplTest.class);
		// Written while the target is null; the file ends up with three lines, so this message is
		// not among them.
		log.writeTrace(10, "antes de configurar");
		holder.setTarget(new WebSignerLogGeneratorImpl(null, "\n", WebSignerLogGeneratorImpl.FILE_LOG, 20, file.getPath()));

		log.writeTrace(10, "mensaje de error");
		log.writeTrace(15, "mensaje de aviso");
		log.writeTrace(20, "mensaje de traza");
		log.writeTrace(30, "mensaje de depuracion");

		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		// Levels 10, 15 and 20 pass the limit of 20; level 30 is dropped.
		assertEquals(3, lines.size());
		// Each line carries its level label and ends with the class name, a colon and the message.
		assertTrue(lines.get(0).contains("[ERROR]") && lines.get(0).endsWith(WebSignerLogGeneratorImplTest.class.getName() + ": mensaje de error"));
		assertTrue(lines.get(1).contains("[WARNING]") && lines.get(1).endsWith("mensaje de aviso"));
		assertTrue(lines.get(2).contains("[TRACE]") && lines.get(2).endsWith("mensaje de traza"));
	}

	@Test
	public void dailyLogGoesToADatedFileAndNoLogWritesNothing() throws Exception {
		String path = new File(tmp.getRoot(), "Log_Websigner_6.4.0.4.txt").getPath();
		// NO_LOG writes nothing and does not even create the file.
		new WebSignerLogGeneratorImpl(null, "\n", WebSignerLogGeneratorImpl.NO_LOG, 30, path).write(10, "X", "nada");
		assertFalse(new File(path).exists());

		new WebSignerLogGeneratorImpl(null, "\n", WebSignerLogGeneratorImpl.DAILY_FILE_LOG, 10, path).write(10, "X", "diario");
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The daily file name gets an underscore and today's yyyyMMdd inserted before the
		// extension.
		File daily = new File(tmp.getRoot(), "Log_Websigner_6.4.0.4_" + day + ".txt");
		assertTrue(new String(Files.readAllBytes(daily.toPath()), StandardCharsets.UTF_8).endsWith("X: diario\n"));
	}
}

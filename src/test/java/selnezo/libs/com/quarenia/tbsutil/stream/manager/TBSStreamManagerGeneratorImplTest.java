/*
 * Checks that the stream manager singleton closes streams left open by the project's file and
 * buffered classes. closeAll must pass over one stream that is already closed, make later reads
 * fail, and close a buffered wrapper before its file so the buffered bytes reach disk.
 */
package selnezo.libs.com.quarenia.tbsutil.stream.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import selnezo.libs.com.quarenia.tbsutil.stream.BufferedOutputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileOutputStream;

public class TBSStreamManagerGeneratorImplTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void closeAllClosesTheStreamsLeftOpen() throws Exception {
		StreamManager manager = TBSStreamManagerGeneratorImpl.getStreamManager();
		// The generator and the factory hand out the same instance.
		assertSame(manager, StreamManagerFactory.getInstance());

		File in = tmp.newFile("in.bin");
		Files.write(in.toPath(), new byte[] { 1, 2, 3 });
		File out = new File(tmp.getRoot(), "out.bin");

		FileInputStream fis = new FileInputStream(in);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(out));
		bos.write(new byte[] { 4, 5, 6 }, 0, 3); // queda en el buffer, sin escribir
		FileInputStream closed = new FileInputStream(in);
		// A stream that is already closed must not make closeAll fail.
		closed.close();

		StreamManagerFactory.getInstance().closeAll();

		try {
			// Reading after closeAll must throw.
			fis.read(new byte[3]);
			fail("el stream de entrada sigue abierto");
		} catch (IOException expected) {
		}
		// El envoltorio se cierra antes que el fichero: sus datos llegan al fichero
		assertArrayEquals(new byte[] { 4, 5, 6 }, Files.readAllBytes(out.toPath()));
	}
}

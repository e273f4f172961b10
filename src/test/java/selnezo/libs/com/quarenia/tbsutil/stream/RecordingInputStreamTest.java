/*
 * Traces RecordingInputStream's delayed copy. Each read keeps its block in tempBuf, and the next
 * read writes that pending block to output only if recording is on at that moment, so a handler
 * can still trim tempBuf or swap output first.
 */
package selnezo.libs.com.quarenia.tbsutil.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordingInputStreamTest {

	@Test
	public void copiesEachBlockOnTheNextReadOnlyWhileRecording() throws Exception {
		java.io.ByteArrayOutputStream first = new java.io.ByteArrayOutputStream();
		java.io.ByteArrayOutputStream rest = new java.io.ByteArrayOutputStream();
		RecordingInputStream in = new RecordingInputStream(new ByteArrayInputStream("aaabbbccc".getBytes()), first);
		byte[] buf = new byte[3];

		in.read(buf, 0, 3);
		assertEquals("aaa", new String(in.tempBuf));
		assertEquals(0, first.size()); // el bloque leido queda pendiente
		in.read(buf, 0, 3);
		assertEquals("aaa", first.toString());
		in.setIsRecording(false); // "bbb" no se copia
		// Recording was off during this read, so the pending bbb was dropped; ccc is now pending.
		in.read(buf, 0, 3);
		in.tempBuf = "cc".getBytes(); // el handler recorta el bloque pendiente
		in.output = rest;
		in.setIsRecording(true);
		// End of stream still flushes the trimmed pending block to the new output.
		assertEquals(-1, in.read(buf, 0, 3));

		assertEquals("aaa", first.toString());
		assertArrayEquals("cc".getBytes(), rest.toByteArray());
	}
}

/*
 * Checks that makeContentBodyPart turns a parsed MimeMessage into the part that gets signed: the
 * message-level Message-ID and MIME-Version headers are dropped, while Subject, the content
 * headers and the body are kept.
 */
package com.quarenia.asf.websigner64.bl.util.sign.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class SMIMEGeneratorTest {

	@Test
	public void messageBecomesThePartToSignWithoutItsMessageHeaders() throws Exception {
		String raw = "Message-ID: <1@x>\r\nMIME-Version: 1.0\r\nSubject: s\r\n"
				+ "Content-Type: text/plain; charset=us-ascii\r\nContent-Transfer-Encoding: 7bit\r\n\r\nhola\r\n";
		MimeMessage msg = new MimeMessage(Session.getInstance(System.getProperties()), new ByteArrayInputStream(raw.getBytes()));

		MimeBodyPart part = new SMIMEGenerator().makeContentBodyPart(msg);

		assertNull(part.getHeader("Message-ID"));
		assertNull(part.getHeader("MIME-Version"));
		assertEquals("s", part.getHeader("Subject")[0]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		part.writeTo(out);
		// The written part must equal the raw message minus its first two header lines, byte for
		// byte with CRLF endings, so the order of the kept headers is also checked.
		assertEquals("Subject: s\r\nContent-Type: text/plain; charset=us-ascii\r\nContent-Transfer-Encoding: 7bit\r\n\r\nhola\r\n",
				out.toString("US-ASCII"));
	}
}

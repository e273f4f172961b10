/*
 * Checks that UTF16LEConverter yields the same bytes as the JDK's UTF-16LE charset, which writes
 * no BOM, including for a surrogate pair.
 */
package com.quarenia.asf.websigner64.bl.util;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UTF16LEConverterTest {

	@Test
	public void encodesEachUtf16UnitLowByteFirstWithoutBom() {
		String s = "a\u00f1\u20ac\uD834\uDD1E"; // ASCII, Latin-1, BMP y un par sustituto
		assertArrayEquals(s.getBytes(StandardCharsets.UTF_16LE), new UTF16LEConverter(s).getBytes());
	}
}

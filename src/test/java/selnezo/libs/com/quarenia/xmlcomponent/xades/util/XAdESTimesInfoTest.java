package selnezo.libs.com.quarenia.xmlcomponent.xades.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

/**
 * Orden de las fechas de una firma XAdES: hora de firma, sello de la firma, sellos X y de archivo.
 */
public class XAdESTimesInfoTest {

	private static final long MINUTE = 60000L;

	private static final long T0 = 1700000000000L;

	@Test
	public void timesInTheOrderTheyAreMadeAreValid() {
		XAdESTimesInfo times = new XAdESTimesInfo();
		// With no times set the check passes and there is no date to verify with.
		assertTrue(times.verifyAllTimes());
		assertNull(times.getDateToVerifyWith());

		// Hora de firma un minuto despues del sello: dentro del margen de los relojes
		times.setSigningTime(new Date(T0 + MINUTE));
		times.setSignatureTS(new Date(T0));
		times.getSigAndRefsTS().add(new Date(T0 + 10 * MINUTE));
		times.getArchiveTS().add(new Date(T0 + 20 * MINUTE));
		times.getArchiveTS().add(new Date(T0 + 30 * MINUTE));
		assertTrue(times.verifyAllTimes());
		// With no validation time in the parameters, the signature stamp time T0 is the date used.
		assertEquals(new Date(T0), times.getDateToVerifyWith());

		// A validation time given in the parameters takes precedence over the stamp times.
		times.setValidationTimeInParams(new Date(T0 + 60 * MINUTE));
		assertEquals(new Date(T0 + 60 * MINUTE), times.getDateToVerifyWith());
	}

	@Test
	public void timesOutOfOrderAreNotValid() {
		// Hora de firma posterior al sello de la firma mas alla del margen
		XAdESTimesInfo times = new XAdESTimesInfo();
		// One minute past the margin makes the order check fail.
		times.setSigningTime(new Date(T0 + (XAdESTimesInfo.SIGNING_TIME_MARGIN_MINUTES + 1) * MINUTE));
		times.setSignatureTS(new Date(T0));
		assertFalse(times.verifyAllTimes());

		// Sello X anterior al sello de la firma
		times = new XAdESTimesInfo();
		times.setSignatureTS(new Date(T0));
		times.getRefsOnlyTS().add(new Date(T0 - MINUTE));
		assertFalse(times.verifyAllTimes());

		// Sellos de archivo en desorden, o anteriores al sello X
		times = new XAdESTimesInfo();
		times.getSigAndRefsTS().add(new Date(T0));
		times.getArchiveTS().add(new Date(T0 + 2 * MINUTE));
		// Archive stamps must be in increasing order; here the second is earlier than the first.
		times.getArchiveTS().add(new Date(T0 + MINUTE));
		assertFalse(times.verifyAllTimes());
		times.getArchiveTS().clear();
		times.getArchiveTS().add(new Date(T0 - MINUTE));
		assertFalse(times.verifyAllTimes());
		// A date is still returned even though the order check failed.
		assertEquals(new Date(T0 - MINUTE), times.getDateToVerifyWith());
	}
}

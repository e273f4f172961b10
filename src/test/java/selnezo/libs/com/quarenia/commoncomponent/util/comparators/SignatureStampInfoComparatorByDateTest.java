/*
 * Checks that Util.setOrderInSignatureStampInfoList sorts a list of SignatureStampInfo in place by
 * each stamp's generation date and writes each element's position into it. Stamps are built around
 * a ResultVerifyTimeStampInfo, with or without a TimeStampInfo.
 */
package selnezo.libs.com.quarenia.commoncomponent.util.comparators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

import selnezo.libs.com.quarenia.commoncomponent.sa.signature.SignatureStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultVerifyTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.TimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.util.Util;

public class SignatureStampInfoComparatorByDateTest {

	private static SignatureStampInfo stamp(Date generated) {
		ResultVerifyTimeStampInfo result = new ResultVerifyTimeStampInfo();
		// A null date leaves out the TimeStampInfo entirely, which makes the undated case.
		if (generated != null) {
			TimeStampInfo info = new TimeStampInfo();
			info.setTimeStampGenerationDate(generated);
			result.setTimeStampInfo(info);
		}
		return new SignatureStampInfo(result);
	}

	/** Oldest first, stamps without date after them, null entries last; the order is numbered from 0. */
	@Test
	public void ordersByGenerationDate() {
		SignatureStampInfo newer = stamp(new Date(2000000000000L));
		SignatureStampInfo older = stamp(new Date(1000000000000L));
		SignatureStampInfo undated = stamp(null);
		// Added in reverse of the expected order, so the sort has to move every element.
		ArrayList list = new ArrayList();
		list.add(null);
		list.add(undated);
		list.add(newer);
		list.add(older);

		Util.setOrderInSignatureStampInfoList(list);

		assertSame(older, list.get(0));
		assertSame(newer, list.get(1));
		assertSame(undated, list.get(2));
		assertNull(list.get(3));
		// Positions count from 0 after sorting: older gets 0 and undated gets 2.
		assertEquals(Integer.valueOf(0), older.getOrder());
		assertEquals(Integer.valueOf(2), undated.getOrder());
	}
}

/*
 * An empty marker type, so that value holders such as IntValue, VectorPair and KeyUsageFlags can
 * be handled as one declared type.
 */
package com.quarenia.asf.websigner64.easycert;

public interface CertValue {

}

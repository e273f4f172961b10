/*
 * Holds settings shared through ExtraParamsHandlersManager: whether chain verification is wanted,
 * which defaults to true, and the key store structure most recently selected by the certificate
 * lookups, which the provider engine reads.
 */
package com.quarenia.asf.websigner64.bl.sign.xml.imp;

import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;

import selnezo.libs.com.quarenia.commoncomponent.util.extraparamshandler.ExtraParamsHandlerIface;

public class WSExtraParamsHandler implements ExtraParamsHandlerIface {
  private boolean verifyCertChain;
  private StructureCertificates structureCertificates;

  public WSExtraParamsHandler() {
    super();
    verifyCertChain = true;
  }

  public boolean getVerifyCertChain() {
    return verifyCertChain;
  }

  public void setVerifyCertChain(boolean vvc) {
    verifyCertChain = vvc;
  }

  public void setStructureCertificates(StructureCertificates structureCertificates) {
    this.structureCertificates = structureCertificates;
  }

  public StructureCertificates getStructureCertificates() {
    return structureCertificates;
  }
}

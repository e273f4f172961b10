/*
 * Declares PDF verification, which returns its results in a Vector, and two sign_dataPDF overloads
 * that take a SignatureAppearance and return bytes; the second also receives the document data,
 * the signing certificate and its chain.
 */
package com.quarenia.asf.websigner64.bl.util.iface.sign.pdf;

import com.quarenia.asf.websigner64.bl.util.bean.WSPDFSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPDFVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import com.quarenia.asf.websigner64.bl.util.sign.pdf.SignatureAppearance;

import java.util.ArrayList;
import java.util.Vector;

public interface PDFSignerIface {

    public Vector verifyDataPDF(WSPDFVerifyInfo pdfVerifyingInfo) throws Throwable;

    public byte[] sign_dataPDF(WSPDFSignInfo wsSigningInfo, Object obj, SignatureAppearance signatureAppearance) throws Throwable;

    public byte[] sign_dataPDF(WSPDFSignInfo wsSigningInfo, Object obj, byte[] data, SignatureAppearance signatureAppearance,
            StructureCertificates signatureCertificate, ArrayList certificateChain) throws Throwable;

}

/*
 * Mutable pair that ties a StructureCertificates entry to an Integer position, both set in the
 * constructor and replaceable through setters; nothing here checks either value for null.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.info;

import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;

public class CertificateStructureInfo {

    private StructureCertificates structureCertificate;

    private Integer position;

    public CertificateStructureInfo(StructureCertificates structureCertificate, Integer position) {
	this.structureCertificate = structureCertificate;
	this.position = position;
    }

    public StructureCertificates getStructureCertificate() {
	return this.structureCertificate;
    }

    public void setStructureCertificate(StructureCertificates structureCertificate) {
	this.structureCertificate = structureCertificate;
    }

    public Integer getPosition() {
	return this.position;
    }

    public void setPosition(Integer position) {
	this.position = position;
    }

}

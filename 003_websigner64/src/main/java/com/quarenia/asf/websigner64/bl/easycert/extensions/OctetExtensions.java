/*
 * Builds the DER-encoded value of one X.509 certificate or CRL extension from a caller-supplied
 * parameter object. extensionValue compares the OID against each supported extension in turn. A
 * matching block first checks that the parameter is the matching parameter class, throwing a
 * RuntimeException if not. It then assembles the Bouncy Castle ASN.1 structure and wraps it in a
 * DEROctetString. An OID with no block yields null. The certificate policies block reads
 * PolInformation and PolicyQualifier objects that callers fill in beforehand.
 */
package com.quarenia.asf.websigner64.bl.easycert.extensions;

import com.quarenia.asf.websigner64.bl.easycert.extensions.parameter.AIAParameter;
import com.quarenia.asf.websigner64.bl.easycert.extensions.parameter.AKIParameter;
import com.quarenia.asf.websigner64.bl.easycert.extensions.parameter.BasicConstraintParameter;
import com.quarenia.asf.websigner64.bl.easycert.extensions.parameter.CPParameter;
import com.quarenia.asf.websigner64.bl.easycert.extensions.parameter.CRLDPParameter;
import com.quarenia.asf.websigner64.bl.easycert.extensions.parameter.DistPointParameter;
import com.quarenia.asf.websigner64.bl.easycert.extensions.parameter.EKUParameter;
import com.quarenia.asf.websigner64.bl.easycert.extensions.parameter.ExtensionParameter;
import com.quarenia.asf.websigner64.bl.easycert.extensions.parameter.IAPParameter;
import com.quarenia.asf.websigner64.bl.easycert.extensions.parameter.KUParameter;
import com.quarenia.asf.websigner64.bl.easycert.extensions.parameter.NCParameter;
import com.quarenia.asf.websigner64.bl.easycert.extensions.parameter.PCParameter;
import com.quarenia.asf.websigner64.bl.easycert.extensions.parameter.PKUPParameter;
import com.quarenia.asf.websigner64.bl.easycert.extensions.parameter.PMParameter;
import com.quarenia.asf.websigner64.bl.easycert.extensions.parameter.QCParameter;
import com.quarenia.asf.websigner64.bl.easycert.extensions.parameter.SANParameter;
import com.quarenia.asf.websigner64.bl.easycert.extensions.parameter.SDAParameter;
import com.quarenia.asf.websigner64.bl.easycert.extensions.parameter.SKIParameter;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AuthorityKeyIdentifier;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.Name;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERVisibleString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AttCertValidityPeriod;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.bouncycastle.asn1.x509.NoticeReference;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyMappings;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.qualified.QCStatement;

public class OctetExtensions {

    /**
     * Shared logger; only the authority key identifier block writes to it, at trace level 10.
     */
    static Log log = UtilLogs.getLog(OctetExtensions.class);

    /**
     * Returns null when the OID is not handled, when an authority key identifier has neither key
     * nor issuer, or when encoding that identifier throws IOException. The blocks are separate if
     * statements rather than an else-if chain, so every OID test runs on each call and octet keeps
     * whatever the matching block built.
     */
    public DEROctetString extensionValue(DERObjectIdentifier oid, ExtensionParameter param) {

        DEROctetString octet = null;
        // Subject info access has the same SEQUENCE OF AccessDescription layout, so both OIDs are
        // built through AuthorityInformationAccess.
        if (oid.equals(X509Extensions.AuthorityInfoAccess) || oid.equals(X509Extensions.SubjectInfoAccess)) {
            if (!(param instanceof AIAParameter)) {
                throw new RuntimeException("Parametros incorrectos");
            }

            ASN1EncodableVector ad = new ASN1EncodableVector();
            // OIDs and general names are paired by index: entry i of getOids goes with entry i of
            // getGns. A names vector shorter than the OID vector makes elementAt throw
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < ((AIAParameter)param).getOids().size(); i++) {
                DERObjectIdentifier oidPart = (DERObjectIdentifier) ((AIAParameter)param).getOids().elementAt(i);
                GeneralName gname = (GeneralName) ((AIAParameter)param).getGns().elementAt(i);
                ad.add(new AccessDescription(oidPart, gname));
            }

            DERSequence ds = new DERSequence(ad);
            AuthorityInformationAccess aia = new AuthorityInformationAccess(ds);
            octet = new DEROctetString(aia);

        }

        if (oid.equals(X509Extensions.AuthorityKeyIdentifier)) {
            if (!(param instanceof AKIParameter)) {
                throw new RuntimeException("Parametros incorrectos");
            }
            AuthorityKeyIdentifier auth = null;
            try {
	            // With a key present, this builds a key-identifier AKI and adds issuer name and
	            // serial only when an issuer is also set. With no key but an issuer, it builds
	            // issuer and serial only. With neither, auth stays null and no value is produced.
	            if (((AKIParameter)param).getKey() != null) {
	                auth = new AuthorityKeyIdentifier(((AKIParameter)param).getKey());
	                if (((AKIParameter)param).getIssuer() != null) {
	                    Vector<selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.GeneralName> v = new Vector<selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.GeneralName>();
	                    v.add(new selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.GeneralName(new Name(
	                            ((AKIParameter)param).getIssuer()),
	                            false));
	                    auth.setAuthorityCertIssuer(v);
	                    auth.setAuthorityCertSerialNumber(((AKIParameter)param).getSerial());
	                }
	            } else if (((AKIParameter)param).getIssuer() != null) {
	                auth = new AuthorityKeyIdentifier(((AKIParameter)param).getSerial());
	                Vector<selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.GeneralName> v = new Vector<selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.GeneralName>();
	                v.add(new selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.GeneralName(new Name(
	                        ((AKIParameter)param).getIssuer()),
	                        false));
	                auth.setAuthorityCertIssuer(v);
	            }
	            if(auth!= null){
	            	// fromByteArray parses the encoded bytes back into an ASN.1 object, and the
	            	// cast succeeds only if they decode to an OCTET STRING.
	            	octet = (DEROctetString) DEROctetString.fromByteArray(auth.getEncodedValue());
	            }
	            else{
	            	log.writeTrace(10, "No existe el valor de la extension AuthKeyID");
	            }
            } catch (IOException e) {
            	log.writeTrace(10, " " + e.getMessage());
            	log.writeTrace(10, TBSException.getStackTrace(e));
            }
        }

        if (oid.equals(X509Extensions.SubjectKeyIdentifier)) {
            if (!(param instanceof SKIParameter)) {
                throw new RuntimeException("Parametros incorrectos");
            }
            // The key identifier bytes are wrapped as given; nothing here derives them from a
            // public key.
            octet = new DEROctetString(((SKIParameter)param).getKey());

        }

        if (oid.equals(X509Extensions.KeyUsage)) {
            if (!(param instanceof KUParameter)) {
                throw new RuntimeException("Parametros incorrectos");
            }
            // The int from constructInt is handed to KeyUsage as its usage bit mask.
            int value = ((KUParameter)param).constructInt();
            KeyUsage keyusage = new KeyUsage(value);
            octet = new DEROctetString(keyusage);

        }

        if (oid.equals(X509Extensions.PrivateKeyUsagePeriod)) {
            if (!(param instanceof PKUPParameter)) {
                throw new RuntimeException("Parametros incorrectos");
            }
            // Both dates must be set, since a null from getNotbefore or getNotafter throws
            // NullPointerException on the getTime call.
            DERGeneralizedTime time1 = new DERGeneralizedTime(((PKUPParameter)param).getNotbefore().getTime());
            DERGeneralizedTime time2 = new DERGeneralizedTime(((PKUPParameter)param).getNotafter().getTime());

            AttCertValidityPeriod period = new AttCertValidityPeriod(time1, time2);

            octet = new DEROctetString(period);
        }

        if (oid.equals(X509Extensions.PolicyMappings)) {
            if (!(param instanceof PMParameter)) {
                throw new RuntimeException("Parametros incorrectos");
            }
            // Mappings pass through a Hashtable keyed by the oids1 entry. A repeated oids1 value
            // keeps only its last mapping, a null entry throws NullPointerException, and the
            // encoded order follows the table's iteration rather than the vectors. oids2 must be
            // at least as long as oids1.
            Hashtable<String, String> hash = new Hashtable<String, String>();
            Vector<String> oids1 = ((PMParameter)param).getOids1();
            Vector<String> oids2 = ((PMParameter)param).getOids2();

            for (int i = 0; i < oids1.size(); i++) {
                String value = oids2.elementAt(i);
                String key = oids1.elementAt(i);
                hash.put(key, value);
            }

            PolicyMappings pmap = new PolicyMappings(hash);
            octet = new DEROctetString(pmap);

        }

        // Subject and issuer alternative names share the GeneralNames encoding, so the names are
        // wrapped unchanged.
        if (oid.equals(X509Extensions.SubjectAlternativeName) || oid.equals(X509Extensions.IssuerAlternativeName)) {
            if (!(param instanceof SANParameter)) {
                throw new RuntimeException("Parametros incorrectos");
            }
            octet = new DEROctetString(((SANParameter)param).getGeneralNames());
        }

        if (oid.equals(X509Extensions.SubjectDirectoryAttributes)) {
            if (!(param instanceof SDAParameter)) {
                throw new RuntimeException("Parametros incorrectos");
            }
            Vector<String> attributes = ((SDAParameter)param).getAttributes();
            SubjectDirectoryAttributes sda = new SubjectDirectoryAttributes(attributes);
            octet = new DEROctetString(sda);
        }

        if (oid.equals(X509Extensions.ExtendedKeyUsage)) {
            if (!(param instanceof EKUParameter)) {
                throw new RuntimeException("Parametros incorrectos");
            }
            ExtendedKeyUsage ext = new ExtendedKeyUsage(((EKUParameter)param).getOids());
            octet = new DEROctetString(ext);
        }

        if (oid.equals(X509Extensions.CRLDistributionPoints) ||
		    oid.equals(X509Extensions.FreshestCRL)) {
			if (!(param instanceof CRLDPParameter)) {
			    throw new RuntimeException("Parametros incorrectos");
			}

			CRLDPParameter crlDPParameter = (CRLDPParameter) param;
			// One DistributionPoint is built per entry, and freshest CRL reuses the same
			// CRLDistPoint layout.
			DistributionPoint[] distPoints = new DistributionPoint[crlDPParameter.getNumDistPoints()];
			      
			DistributionPointName name;
			GeneralNames names;
			ReasonFlags reason;
			GeneralNames issuerNames;
			for(int i = 0; i < crlDPParameter.getNumDistPoints(); i++) {
				DistPointParameter distPointParam = crlDPParameter.getDistPoint(i);
				names = distPointParam.getGeneral();
				name = null;
				// A null general names value leaves the distribution point name out; otherwise the
				// names are used as its fullName form.
				if(names != null) {
					name = new DistributionPointName(DistributionPointName.FULL_NAME, names);
				}
				reason = null;
				// A flags value of zero or less leaves the reasons field out.
				if(distPointParam.getReasonFlags() > 0) {
					reason = new ReasonFlags(distPointParam.getReasonFlags());
				}
				
				issuerNames = distPointParam.getGeneralIssuer();
				
				DistributionPoint dist = new DistributionPoint(name, reason, issuerNames);
				distPoints[i] = dist;
			}
			CRLDistPoint crl = new CRLDistPoint(distPoints);
			octet = new DEROctetString(crl);
		}   
		  
		if (oid.equals(X509Extensions.IssuingDistributionPoint)) {
			if (!(param instanceof CRLDPParameter)) {
			    throw new RuntimeException("Parametros incorrectos");
			}
			CRLDPParameter crlDPParameter = (CRLDPParameter) param;
			// Only the first distribution point is read, so the parameter must hold at least one.
			DistPointParameter distPoint = crlDPParameter.getDistPoint(0);
			GeneralNames names = distPoint.getGeneral();
			DistributionPointName name = null;
			if(names != null) {
				name = new DistributionPointName(DistributionPointName.FULL_NAME, names);
			}
			ReasonFlags reason = null;
			if(distPoint.getReasonFlags() > 0) {
				reason = new ReasonFlags(distPoint.getReasonFlags());
			}
			// Fields use implicit tags [0] to [4] and are added in ascending tag order. The
			// distribution point name [0] and onlySomeReasons [3] appear only when present.
			// onlyContainsUserCerts [1], onlyContainsCACerts [2] and indirectCRL [4] are always
			// written as BOOLEAN FALSE.
			DERTaggedObject dto = name != null ? new DERTaggedObject(false, 0, name) : null;
			DERTaggedObject dto1 = new DERTaggedObject(false, 1, new DERBoolean(false));
			
			DERTaggedObject dto2 = new DERTaggedObject(false, 2, new DERBoolean(false));
			
			DERTaggedObject dto3 = reason != null ? new DERTaggedObject(false, 3, reason) : null;
			
			DERTaggedObject dto4 = new DERTaggedObject(false, 4, new DERBoolean(false));
			
			ASN1EncodableVector idp = new ASN1EncodableVector();
			if(dto != null) {
				idp.add(dto);
			}
			idp.add(dto1);
			idp.add(dto2);
			if(dto3 != null) {
				idp.add(dto3);
			}
			idp.add(dto4);
			DERSequence ds = new DERSequence(idp);
			
			octet = new DEROctetString(ds);
		}
		
		if (oid.equals(X509Extensions.InhibitAnyPolicy)) {
			if (!(param instanceof IAPParameter)) {
			    throw new RuntimeException("Parametros incorrectos");
			}
			// The integer is the skip-certs count carried by the inhibit anyPolicy extension.
			DERInteger skip = new DERInteger(((IAPParameter)param).getSkip());
			octet = new DEROctetString(skip);
		}
		
		if (oid.equals(X509Extensions.PolicyConstraints)) {
			if (!(param instanceof PCParameter)) {
			    throw new RuntimeException("Parametros incorrectos");
			}
			
			DERInteger skip = new DERInteger(((PCParameter)param).getRequireExplicitPolicy());
			DERInteger skip2 = new DERInteger(((PCParameter)param).getInhibitPolicyMapping());
			
			// Both constraints are always written, requireExplicitPolicy under implicit [0] and
			// inhibitPolicyMapping under implicit [1], even though each is optional in the
			// structure.
			DERTaggedObject dto = new DERTaggedObject(false, 0, skip);
			DERTaggedObject dto1 = new DERTaggedObject(false, 1, skip2);
			
			DERSequence ds = new DERSequence(new ASN1Encodable[]{
                    dto, dto1
            });
			
			octet = new DEROctetString(ds);
		}    		
		
		if (oid.equals(X509Extensions.NameConstraints)) {
			if (!(param instanceof NCParameter)) {
			    throw new RuntimeException("Parametros incorrectos");
			}
			
			Vector<GeneralSubtree> permitted = ((NCParameter)param).getPermitted();
			Vector<String> excluded = ((NCParameter)param).getExcluded();
			NameConstraints name = new NameConstraints(permitted, excluded);
			octet = new DEROctetString(name);
		}
		
		if (oid.equals(X509Extensions.CertificatePolicies)) {
			if (!(param instanceof CPParameter)) {
			    throw new RuntimeException("Parametros incorrectos");
			}
			
			// Each PolInformation becomes one PolicyInformation. Its qualifiers come only from its
			// policyQualifiers vector, and the separate current qualifier held in PolInformation
			// is not read here.
			Vector<PolInformation> certificatePolicies = ((CPParameter)param).getCertificatePolicies();
			
			ASN1EncodableVector policies = new ASN1EncodableVector();
			
			for(int j=0;j<certificatePolicies.size();j++) {
				PolInformation policyInformation = (PolInformation)certificatePolicies.elementAt(j);
				Vector<PolicyQualifier> policyQualifiers = policyInformation.getPolicyQualifiers();
			
				ASN1EncodableVector qualifiers = new ASN1EncodableVector();
				
				for(int i=0;i<policyQualifiers.size();i++) {
					PolicyQualifier policyQualifier = (PolicyQualifier)policyQualifiers.elementAt(i);
					DERObjectIdentifier polqualid = policyQualifier.getPolicyQualifierId();
					//id-qt-cps is the cps name, id-qt-unotice is a user notice
					PolicyQualifierInfo polqual = null;
					// A CPS qualifier carries just the URI, encoded as an IA5String.
					if(polqualid.equals(new DERObjectIdentifier("1.3.6.1.5.5.7.2.1"))) {
						polqual = new PolicyQualifierInfo(polqualid, new DERIA5String(policyQualifier.getCpsuri()));
					}
					else if(polqualid.equals(new DERObjectIdentifier("1.3.6.1.5.5.7.2.2"))) {
						// The notice numbers are read on every user notice, so getNumbers must be
						// non-null even when no organization is set.
						ASN1EncodableVector numbers = new ASN1EncodableVector();
						for(int h=0;h<policyQualifier.getNumbers().size();h++) {
							numbers.add(new DERInteger((BigInteger)policyQualifier.getNumbers().elementAt(h)));
						}
						DERSequence numbersSequence = new DERSequence(numbers);
						NoticeReference noticeRef = null;
						// A notice reference is built only when an organization is set. Numbers
						// supplied without an organization are therefore left out of the encoding.
						if(policyQualifier.getOrganization() != null) {
							DisplayText organization = new DisplayText(new DERIA5String(policyQualifier.getOrganization()));
							DERSequence noticeSequence = new DERSequence(new ASN1Encodable[]{
		                            organization, numbersSequence
		                    });							
							noticeRef = new NoticeReference(noticeSequence);	
						}
						DisplayText explicitText = null;
						// Explicit text, when set, is encoded as a VisibleString, while the
						// organization above uses IA5String.
						if(policyQualifier.getExplicitText() != null) {
							explicitText = new DisplayText(new DERVisibleString(policyQualifier.getExplicitText()));
						}
						UserNotice usernotice = new UserNotice(noticeRef, explicitText);
						polqual = new PolicyQualifierInfo(polqualid, usernotice);
					}
					qualifiers.add(polqual);
				}
				// Every policy gets a qualifiers SEQUENCE, written empty when it has no
				// qualifiers.
				DERSequence attr = new DERSequence(qualifiers);
				PolicyInformation pol = new PolicyInformation(policyInformation.getCertPolicyId(), attr);
				policies.add(pol);
			}
			
			DERSequence name = new DERSequence(policies);
			octet = new DEROctetString(name);
		}
		
		if (X509Extensions.BasicConstraints.equals(oid)) {
			
			if (!(param instanceof BasicConstraintParameter)) {
			    throw new RuntimeException("Parametros incorrectos");
			}
			BasicConstraints bc = null;
			int lpath = ((BasicConstraintParameter)param).getLpath();
			// An lpath of -1 means no path length: the CA flag comes straight from isSet. Any
			// other lpath is used only for a CA, through the int constructor, which also marks it
			// as a CA. For a non-CA the lpath is ignored. Example: isSet true with lpath 0 gives a
			// CA with path length 0, while isSet false with lpath 3 gives plain
			// BasicConstraints(false).
			if(lpath == -1) {
				bc = new BasicConstraints(((BasicConstraintParameter)param).isSet());
			}
			else {
				if(!((BasicConstraintParameter)param).isSet()) {
					bc = new BasicConstraints(false);
				} else {
					bc = new BasicConstraints(lpath);
				}	
			}
			octet = new DEROctetString(bc);
		}
		
		if(oid.equals(X509Extensions.QCStatements)) {
			if (!(param instanceof QCParameter)) {
			    throw new RuntimeException("Parametros incorrectos");
			}
			QCParameter qcParam = (QCParameter)param;
			ASN1EncodableVector vect = new ASN1EncodableVector();
			// Statements are emitted in a fixed order: compliance, limit value, retention period,
			// then QcSSCD. This holds whatever the order of getOids.
			if(qcParam.getOids().contains(QCStatement.id_etsi_qcs_QcCompliance)) {
				QCStatement qcStatement = new QCStatement(QCStatement.id_etsi_qcs_QcCompliance);
				vect.add(qcStatement);
			}
			
			if(qcParam.getOids().contains(QCStatement.id_etsi_qcs_LimiteValue)) {			
				ASN1EncodableVector vectLimit = new ASN1EncodableVector();
				MonetaryValue monetaryValue = qcParam.getMonetaryValue();
				// The limit value is a SEQUENCE of currency string, amount and exponent, with the
				// amount meant to be multiplied by ten to the exponent.
				DERPrintableString derPrintable = new DERPrintableString(monetaryValue.getCurrency());
				vectLimit.add(derPrintable);
				int valueMon = monetaryValue.getValue() ;
				// Trailing decimal zeros move into the exponent. For example, 150000 gives amount
				// 15 and exponent 4. A value of 0 stays amount 0 with exponent 0, because the zero
				// test ends the loop before it could spin forever.
				int exponentInteger = 0;
				// split the value into amount and power-of-ten exponent
				while(valueMon != 0 && valueMon%10 == 0) {
					exponentInteger++;
					valueMon = valueMon/10;
				}
				DERInteger amount = new DERInteger(valueMon);
				vectLimit.add(amount);
				DERInteger exponent = new DERInteger(exponentInteger);
				vectLimit.add(exponent);				
				DERSequence limitSequence = new DERSequence(vectLimit);
				QCStatement qcStatement = new QCStatement(QCStatement.id_etsi_qcs_LimiteValue, 
					limitSequence);
				vect.add(qcStatement);
			}
			
			if(qcParam.getOids().contains(QCStatement.id_etsi_qcs_RetentionPeriod)) {		
				int valueRet = qcParam.getRetentionPeriod();
				// The retention period is encoded as a plain INTEGER exactly as returned by
				// getRetentionPeriod.
				DERInteger derInt = new DERInteger(valueRet);
				QCStatement qcStatement = new QCStatement(QCStatement.id_etsi_qcs_RetentionPeriod, 
					derInt);
				vect.add(qcStatement);
			}
			
			if(qcParam.getOids().contains(QCStatement.id_etsi_qcs_QcSSCD)) {
				QCStatement qcStatement = new QCStatement(QCStatement.id_etsi_qcs_QcSSCD);
				vect.add(qcStatement);
			}
			
			// When none of the four OIDs is present, this writes an empty SEQUENCE rather than
			// returning null.
			DERSequence derSequence = new DERSequence(vect);
			octet = new DEROctetString(derSequence);
		}
		
        // Still null unless one of the blocks above matched and produced a value.
        return octet;

    }
}

/*
 * Turns an extension OID and its CertValue parameters into the DER OCTET STRING that carries the
 * extension value, using Bouncy Castle ASN.1 types plus the imported AuthorityKeyIdentifier and
 * Name classes. encodeExtension is the single static entry point and runs a chain of independent
 * OID tests. Most branches first check that the value has the holder type they cast to and throw
 * RuntimeException otherwise; they then build the ASN.1 structure and wrap it. The holder classes
 * carry no encoding logic, so every encoding rule lives here. An OID with no branch yields null,
 * as do the authority key identifier cases that produce nothing.
 */
package com.quarenia.asf.websigner64.easycert;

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

/**
 * Clase de encoding de extensiones
 */
public class ExtensionEncoder {
    /**
     * Shared logger; only the authority key identifier branch writes to it, at trace level 10.
     */
    private static Log log = UtilLogs.getLog(ExtensionEncoder.class);

    /**
     * Codifica el valor de la extensión indicada por su OID.
     *
     * @param oid   identificador de la extensión
     * @param value valor de la extensión
     * @return valor codificado, o null si el OID no se reconoce
     */
    public static DEROctetString encodeExtension(DERObjectIdentifier oid, CertValue value) {
        // Stays null unless a branch below matches, so null is the result for unknown OIDs.
        DEROctetString ext = null;

        // The tests are separate ifs rather than else-ifs; since the OIDs differ, at most one
        // branch runs per call.
        if (oid.equals(X509Extensions.AuthorityInfoAccess) || oid.equals(X509Extensions.SubjectInfoAccess)) {

            if (!(value instanceof AccessDescriptionList)) {
                throw new RuntimeException("Parametros incorrectos");
            }

            ASN1EncodableVector vector = new ASN1EncodableVector();
            // Loops over methods and reads locations at the same index, so locations must hold at
            // least as many elements as methods or elementAt throws
            // ArrayIndexOutOfBoundsException; extra locations are ignored. Elements must be
            // DERObjectIdentifier and GeneralName respectively.
            for (int i = 0; i < ((AccessDescriptionList) value).getMethods().size(); i++) {
                DERObjectIdentifier method = (DERObjectIdentifier) ((AccessDescriptionList) value).getMethods().elementAt(i);
                GeneralName location = (GeneralName) ((AccessDescriptionList) value).getLocations().elementAt(i);
                vector.add(new AccessDescription(method, location));
            }

            DERSequence seq = new DERSequence(vector);

            // The subject information access extension has the same SEQUENCE OF AccessDescription
            // syntax, so the authority class is used for both OIDs.
            AuthorityInformationAccess aia = new AuthorityInformationAccess(seq);
            ext = new DEROctetString(aia);
        }

        if (oid.equals(X509Extensions.AuthorityKeyIdentifier)) {

            if (!(value instanceof AuthorityKeyParams)) {
                throw new RuntimeException("Parametros incorrectos");
            }

            AuthorityKeyIdentifier id = null;

            try {

                // When a key identifier is present, the identifier is built from it; issuer name
                // and serial are attached together, and only when the issuer name is set.
                if (((AuthorityKeyParams) value).getKeyIdentifier() != null) {
                    id = new AuthorityKeyIdentifier(((AuthorityKeyParams) value).getKeyIdentifier());
                    if (((AuthorityKeyParams) value).getIssuerName() != null) {
                        Vector<selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.GeneralName> names = new Vector<selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.GeneralName>();
                        names.add(new selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.GeneralName(new Name(((AuthorityKeyParams) value).getIssuerName()), false));
                        id.setAuthorityCertIssuer(names);
                        id.setAuthorityCertSerialNumber(((AuthorityKeyParams) value).getSerialNumber());
                    }
                } else {
                    // Without a key identifier, an issuer name alone yields an identifier built
                    // from the serial number plus that issuer; with neither input, id stays null.
                    if (((AuthorityKeyParams) value).getIssuerName() != null) {
                        id = new AuthorityKeyIdentifier(((AuthorityKeyParams) value).getSerialNumber());
                        Vector<selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.GeneralName> names = new Vector<selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.GeneralName>();
                        names.add(new selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.GeneralName(new Name(((AuthorityKeyParams) value).getIssuerName()), false));
                        id.setAuthorityCertIssuer(names);

                    }
                }

                // A null id means neither input was set; the extension is skipped with a trace
                // message and null is returned.
                if (id != null) {
                    // The bytes from getEncodedValue are parsed back as one ASN.1 object and cast,
                    // so they must hold an OCTET STRING encoding.
                    ext = (DEROctetString) (DEROctetString.fromByteArray(id.getEncodedValue()));
                } else {
                    log.writeTrace(10, "No existe el valor de la extension AuthKeyID");
                }
            } catch (IOException e) {

                // Encoding failures are logged and not rethrown, so the caller sees only a null
                // result.
                log.writeTrace(10, " " + e.getMessage());
                log.writeTrace(10, TBSException.getStackTrace(e));

            }
        }

        // This branch has no type check: a value other than ByteArrayValue makes the cast throw
        // ClassCastException instead of the RuntimeException used elsewhere.
        if (oid.equals(X509Extensions.SubjectKeyIdentifier)) {
            // The inner OCTET STRING is the key identifier itself; the outer one is the extension
            // value wrapper that every branch returns.
            ext = new DEROctetString(new DEROctetString(((ByteArrayValue) value).getData()));
        }

        if (oid.equals(X509Extensions.KeyUsage)) {
            if (!(value instanceof KeyUsageFlags)) {
                throw new RuntimeException("Parametros incorrectos");
            }

            KeyUsageFlags k = (KeyUsageFlags) value;
            // Each set flag ORs in the Bouncy Castle bit constant. For example, digitalSignature
            // (128) plus nonRepudiation (64) gives 192, and no flags give 0.
            int bits = 0;
            if (k.isDecipherOnly()) {
                bits = bits | KeyUsage.decipherOnly;
            }
            if (k.isDigitalSignature()) {
                bits = bits | KeyUsage.digitalSignature;
            }
            if (k.isNonRepudiation()) {
                bits = bits | KeyUsage.nonRepudiation;
            }
            if (k.isKeyEncipherment()) {
                bits = bits | KeyUsage.keyEncipherment;
            }
            if (k.isDataEncipherment()) {
                bits = bits | KeyUsage.dataEncipherment;
            }
            if (k.isKeyAgreement()) {
                bits = bits | KeyUsage.keyAgreement;
            }
            if (k.isKeyCertSign()) {
                bits = bits | KeyUsage.keyCertSign;
            }
            if (k.isCrlSign()) {
                bits = bits | KeyUsage.cRLSign;
            }
            if (k.isEncipherOnly()) {
                bits = bits | KeyUsage.encipherOnly;
            }

            KeyUsage usage = new KeyUsage(bits);
            ext = new DEROctetString(usage);
        }

        if (oid.equals(X509Extensions.PrivateKeyUsagePeriod)) {
            if (!(value instanceof ValidityPeriod)) {
                throw new RuntimeException("Parametros incorrectos");
            }
            // Both bounds are required, because a null notBefore or notAfter fails at getTime.
            // They are written as GeneralizedTime in the two-field period structure.
            DERGeneralizedTime time1 = new DERGeneralizedTime(((ValidityPeriod) value).getNotBefore().getTime());
            DERGeneralizedTime time2 = new DERGeneralizedTime(((ValidityPeriod) value).getNotAfter().getTime());

            AttCertValidityPeriod period = new AttCertValidityPeriod(time1, time2);
            ext = new DEROctetString(period);
        }

        if (oid.equals(X509Extensions.PolicyMappings)) {
            if (!(value instanceof ExtendedVectorPair)) {
                throw new RuntimeException("Parametros incorrectos");
            }
            // Maps each string in first to the string at the same index in second. A repeated key
            // in first keeps only its last pairing, second must be at least as long as first, and
            // Hashtable throws NullPointerException on null keys or values.
            Hashtable table = new Hashtable();
            Vector first = ((ExtendedVectorPair) value).getFirst();
            Vector second = ((ExtendedVectorPair) value).getSecond();

            for (int i = 0; i < first.size(); i++) {
                String value2 = (String) second.elementAt(i);
                table.put((String) first.elementAt(i), (String) value2);
            }

            PolicyMappings mappings = new PolicyMappings(table);

            ext = new DEROctetString(mappings);
        }

        if (oid.equals(X509Extensions.SubjectAlternativeName) || oid.equals(X509Extensions.IssuerAlternativeName)) {
            if (!(value instanceof GeneralNamesValue)) {
                throw new RuntimeException("Parametros incorrectos");
            }

            // The GeneralNames from the value are wrapped as they are; no names are added or
            // checked here.
            ext = new DEROctetString(((GeneralNamesValue) value).getNames());
        }

        if (oid.equals(X509Extensions.SubjectDirectoryAttributes)) {
            if (!(value instanceof EntryList)) {
                throw new RuntimeException("Parametros incorrectos");
            }
            Vector attributes = ((EntryList) value).getEntries();
            SubjectDirectoryAttributes atts = new SubjectDirectoryAttributes(attributes);
            ext = new DEROctetString(atts);
        }

        if (oid.equals(X509Extensions.ExtendedKeyUsage)) {
            if (!(value instanceof ElementVector)) {
                throw new RuntimeException("Parametros incorrectos");
            }

            ExtendedKeyUsage c = new ExtendedKeyUsage(((ElementVector) value).getElements());
            ext = new DEROctetString(c);
        }

        // Both OIDs share the CRL distribution points syntax. Each KeyUsageExtension entry
        // supplies one distribution point: its issuer names become the full name, its key usage
        // value the reason flags and its subject names the CRL issuer.
        if (oid.equals(X509Extensions.CRLDistributionPoints) || oid.equals(X509Extensions.FreshestCRL)) {
            if (!(value instanceof DistributionPointList)) {
                throw new RuntimeException("Parametros incorrectos");
            }

            DistributionPointList list = (DistributionPointList) value;

            // The array is sized from getSize, which is the capacity fixed at construction and not
            // the number of entries added; an unfilled slot returns null and fails at
            // getIssuerNames.
            DistributionPoint[] pts = new DistributionPoint[list.getSize()];

            for (int i = 0; i < list.getSize(); i++) {
                KeyUsageExtension ext1 = list.getEntry(i);
                GeneralNames names = ext1.getIssuerNames();
                DistributionPointName name1 = null;
                if (names != null) {
                    name1 = new DistributionPointName(DistributionPointName.FULL_NAME, names);
                }

                ReasonFlags flags = null;

                // Reasons are included only for a positive value; 0 or a negative number leaves
                // the reasons field absent.
                if (ext1.getKeyUsage() > 0) {
                    flags = new ReasonFlags(ext1.getKeyUsage());
                }

                // Null subject names leave the CRL issuer field absent.
                GeneralNames issuer = ext1.getSubjectNames();
                DistributionPoint p = new DistributionPoint(name1, flags, issuer);
                pts[i] = p;

            }

            CRLDistPoint pt = new CRLDistPoint(pts);
            ext = new DEROctetString(pt);
        }

        if (oid.equals(X509Extensions.IssuingDistributionPoint)) {
            if (!(value instanceof DistributionPointList)) {
                throw new RuntimeException("Parametros incorrectos");
            }

            DistributionPointList list = (DistributionPointList) value;
            // Only the first entry is read; getEntry(0) fails on an empty list or on an unfilled
            // first slot.
            KeyUsageExtension ext1 = list.getEntry(0);
            GeneralNames names = ext1.getIssuerNames();
            DistributionPointName name1 = null;
            if (names != null) {
                name1 = new DistributionPointName(DistributionPointName.FULL_NAME, names);
            }

            ReasonFlags flags = null;
            if (ext1.getKeyUsage() > 0) {
                flags = new ReasonFlags(ext1.getKeyUsage());
            }
            // Fields follow the IssuingDistributionPoint order, each implicitly tagged: [0]
            // distribution point when names exist, [1] onlyContainsUserCerts, [2]
            // onlyContainsCACerts, [3] onlySomeReasons when flags exist, [4] indirectCRL.
            ASN1EncodableVector idpVector = new ASN1EncodableVector();
            if (name1 != null) {
                idpVector.add(new DERTaggedObject(false, 0, name1));
            }
            // The user-certs and CA-certs flags are always written as an explicit false.
            DERTaggedObject tagged2 = new DERTaggedObject(false, 1, new DERBoolean(false));
            DERTaggedObject tagged3 = new DERTaggedObject(false, 2, new DERBoolean(false));
            idpVector.add(tagged2);
            idpVector.add(tagged3);
            if (flags != null) {
                idpVector.add(new DERTaggedObject(false, 3, flags));
            }
            // indirectCRL is likewise always written as false.
            DERTaggedObject tagged5 = new DERTaggedObject(false, 4, new DERBoolean(false));
            idpVector.add(tagged5);
            DERSequence sequence = new DERSequence(idpVector);
            ext = new DEROctetString(sequence);
        }


        if (oid.equals(X509Extensions.InhibitAnyPolicy)) {

            if (!(value instanceof IntValue)) {
                throw new RuntimeException("Parametros incorrectos");
            }

            // The int becomes the SkipCerts INTEGER directly; its range is not checked.
            DERInteger integ = new DERInteger(((IntValue) value).getValue());
            ext = new DEROctetString(integ);
        }

        if (oid.equals(X509Extensions.PolicyConstraints)) {
            if (!(value instanceof IntPair)) {
                throw new RuntimeException("Parametros incorrectos");
            }
            // second goes to tag [0] (requireExplicitPolicy) and first to tag [1]
            // (inhibitPolicyMapping), and both are always present. For example, first 2 and second
            // 0 encode [0] 0 and [1] 2.
            DERInteger integ1 = new DERInteger(((IntPair) value).getSecond());
            DERInteger integ2 = new DERInteger(((IntPair) value).getFirst());

            DERTaggedObject taggedobj = new DERTaggedObject(false, 0, integ1);
            DERTaggedObject taggedobj2 = new DERTaggedObject(false, 1, integ2);
            DERSequence sequence = new DERSequence(new ASN1Encodable[]{taggedobj, taggedobj2});

            ext = new DEROctetString(sequence);

        }

        if (oid.equals(X509Extensions.NameConstraints)) {
            if (!(value instanceof VectorPair)) {
                throw new RuntimeException("Parametros incorrectos");
            }

            // second supplies the permitted subtrees and first the excluded ones.
            Vector permited = ((VectorPair) value).getSecond();
            Vector excluded = ((VectorPair) value).getFirst();

            NameConstraints c = new NameConstraints(permited, excluded);
            ext = new DEROctetString(c);
        }

        if (oid.equals(X509Extensions.CertificatePolicies)) {
            if (!(value instanceof CertificatePoliciesParams)) {
                throw new RuntimeException("Parametros incorrectos");
            }
            // Each PolicyEntry becomes a PolicyInformation with its policyId and a sequence of its
            // qualifiers; an entry with no qualifiers still gets an empty sequence.
            Vector policies = ((CertificatePoliciesParams) value).getPolicies();

            ASN1EncodableVector vector = new ASN1EncodableVector();
            for (int i = 0; i < policies.size(); i++) {
                PolicyEntry entry = (PolicyEntry) policies.elementAt(i);

                Vector qualifiers = entry.qualifiers;
                ASN1EncodableVector vector2 = new ASN1EncodableVector();

                for (int j = 0; j < qualifiers.size(); j++) {
                    PolicyQualifier q = (PolicyQualifier) qualifiers.elementAt(j);
                    DERObjectIdentifier id = q.qualifierId;
                    PolicyQualifierInfo qinfo = null;
                    // 1.3.6.1.5.5.7.2.1 is the CPS pointer qualifier, encoded as an IA5String URI.
                    if (id.equals(new DERObjectIdentifier("1.3.6.1.5.5.7.2.1"))) {
                        qinfo = new PolicyQualifierInfo(id, new DERIA5String(q.cpsUri));
                    } else if (id.equals(new DERObjectIdentifier("1.3.6.1.5.5.7.2.2"))) {
                        ASN1EncodableVector avector = new ASN1EncodableVector();
                        // Notice numbers must be BigInteger elements; they form a SEQUENCE OF
                        // INTEGER.
                        for (int k = 0; k < q.noticeNumbers.size(); k++) {
                            avector.add(new DERInteger((BigInteger) q.noticeNumbers.elementAt(k)));
                        }
                        DERSequence seq = new DERSequence(avector);
                        NoticeReference nref = null;
                        // The notice reference, holding the organization as IA5String followed by
                        // the numbers, is built only when organization is set; without it the
                        // numbers are not encoded.
                        if (q.organization != null) {
                            DisplayText dText = new DisplayText(DisplayText.CONTENT_TYPE_IA5STRING, q.organization);
                            DERSequence noticeEntry = new DERSequence(new ASN1Encodable[]{dText, seq});
                            nref = new NoticeReference(noticeEntry);
                        }
                        DisplayText et = null;
                        if (q.explicitText != null) {
                            et = new DisplayText(DisplayText.CONTENT_TYPE_VISIBLESTRING, q.explicitText);
                        }

                        UserNotice notice = new UserNotice(nref, et);
                        qinfo = new PolicyQualifierInfo(id, notice);
                    }
                    vector2.add(qinfo);
                }

                DERSequence seq2 = new DERSequence(vector2);

                // Takes the entry's policyId field directly; the PolicyEntry.qualifier working
                // object is not read.
                PolicyInformation c = new PolicyInformation(entry.policyId, seq2);

                vector.add(c);
            }
            DERSequence sequence = new DERSequence(vector);

            ext = new DEROctetString(sequence);
        }
        if (X509Extensions.BasicConstraints.equals(oid)) {
            if (!(value instanceof BasicConstraintsParams)) {
                throw new RuntimeException("Parametros incorrectos");
            }
            int pathlength = ((BasicConstraintsParams) value).
                    getPathLength();
            BasicConstraints constraints = null;
            // A length of -1 encodes only the CA flag, with no path length.
            if (pathlength == -1) {
                constraints = new BasicConstraints(((BasicConstraintsParams) value).isCa());
            } else {
                // Any other length is used only for a CA. BasicConstraints(int) marks cA true with
                // that pathLenConstraint, so length 0 gives cA true and pathLen 0; a non-CA value
                // drops the length and encodes cA false.
                if (((BasicConstraintsParams) value).isCa()) {
                    constraints = new BasicConstraints(pathlength);
                } else {
                    constraints = new BasicConstraints(false);
                }

            }
            ext = new DEROctetString(constraints);
        }

        if (oid.equals(X509Extensions.QCStatements)) {
            if (!(value instanceof PolicyInfo)) {
                throw new RuntimeException("Parametros incorrectos");
            }

            PolicyInfo info = (PolicyInfo) value;
            ASN1EncodableVector vector = new ASN1EncodableVector();

            // Statements are added in a fixed order (compliance, limit value, retention period,
            // SSCD), whatever order the identifiers have; identifiers outside these four are
            // ignored.
            if (info.getIdentifiers().contains(QCStatement.id_etsi_qcs_QcCompliance)) {
                QCStatement statement = new QCStatement(QCStatement.id_etsi_qcs_QcCompliance);
                vector.add(statement);
            }

            if (info.getIdentifiers().contains(QCStatement.id_etsi_qcs_LimiteValue)) {
                ASN1EncodableVector vect = new ASN1EncodableVector();

                // The currency is written as a PrintableString, followed by the amount and the
                // exponent.
                MonetaryLimit info2 = info.getQualifier();
                vect.add(new DERPrintableString(
                        info2.currency));
                int amount = info2.amount;

                // El importe se codifica como amount * 10^exponente
                int val = 0;
                // Moves trailing zeros into the exponent: 5000 gives amount 5 and exponent 3, 1250
                // gives 125 and 1, and 0 stays 0 and 0 because of the zero guard.
                while (amount != 0 && amount % 10 == 0) {
                    val++;
                    amount = amount / 10;
                }

                vect.add(new DERInteger(amount));
                vect.add(new DERInteger(val));

                DERSequence sequence2 = new DERSequence(vect);
                QCStatement statement2 = new QCStatement(QCStatement.id_etsi_qcs_LimiteValue, sequence2);
                vector.add(statement2);
            }

            if (info.getIdentifiers().contains(QCStatement.id_etsi_qcs_RetentionPeriod)) {
                // The retention period in years comes from getCritical.
                int years = info.getCritical();
                DERInteger op = new DERInteger(years);
                QCStatement statement3 = new QCStatement(
                        QCStatement.id_etsi_qcs_RetentionPeriod, op);
                vector.add(statement3);
            }

            if (info.getIdentifiers().contains(QCStatement.id_etsi_qcs_QcSSCD)) {
                QCStatement statement5 = new QCStatement(QCStatement.id_etsi_qcs_QcSSCD);
                vector.add(statement5);
            }

            // An identifier set that matches none of the four checks still yields an empty
            // SEQUENCE.
            DERSequence sequence3 = new DERSequence(vector);
            ext = new DEROctetString(sequence3);
        }


        // Null for an unrecognized OID or a skipped authority key identifier; otherwise the DER
        // extension value.
        return ext;
    }
}

/*
 * Wraps a parsed BouncyCastle CertificateList as a JCA X509CRL and answers each query by reading
 * the held structure or DER-encoding part of it on demand. Extension queries share a criticality
 * filter that only answers for version 2, and revocation lookups scan the revoked-entry array by
 * serial number. verify checks that the outer and inner signature algorithm identifiers match,
 * then verifies the signature over the DER form of the TBSCertList and records the outcome for
 * getSignatureVerified. toString and toXMLString render the fields for display.
 */
package ru.daltevan.crypto.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.x509.TBSCertList.CRLEntry;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import ru.daltevan.util.Dump;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.X509CRLEntryObject;

public class X509CRLObject extends X509CRL {
    /**
     * Null until a verify call reaches the signature check, then TRUE or FALSE from the most
     * recent such check.
     */
    private Boolean signatureVerified;
    private CertificateList certificateList;

    public X509CRLObject(CertificateList certificateList) {
        this.certificateList = certificateList;
    }

    // Collects the OIDs of extensions whose criticality matches the given flag (v2 CRLs only).
    private Set filterExtensionOIDs(boolean critical) {
        if (this.getVersion() == 2) {
            HashSet oids = new HashSet();
            X509Extensions extensions = this.certificateList.getTBSCertList().getExtensions();
            // When the extensions block is absent the method falls through to null, not an empty
            // set, so callers must check for null.
            if (extensions != null) {
                Enumeration enumeration = extensions.oids();

                while(enumeration.hasMoreElements()) {
                    DERObjectIdentifier oid = (DERObjectIdentifier)enumeration.nextElement();
                    // For example, with critical=true an extension flagged critical is added by
                    // its dotted OID string and a non-critical one is skipped.
                    if (critical == extensions.getExtension(oid).isCritical()) {
                        oids.add(oid.getId());
                    }
                }

                return oids;
            }
        }

        return null;
    }

    public Set getCriticalExtensionOIDs() {
        return this.filterExtensionOIDs(true);
    }

    public byte[] getEncoded() throws CRLException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DEROutputStream derOut = new DEROutputStream(bytes);

        try {
            derOut.writeObject(this.certificateList);
            return bytes.toByteArray();
        } catch (IOException e) {
            // Only the message text of the IOException is carried into the CRLException.
            throw new CRLException(e.toString());
        }
    }

    public Set getExtensionOIDs() {
        // Same version-2 gating as filterExtensionOIDs, but every OID is kept regardless of
        // criticality.
        if (this.getVersion() == 2) {
            HashSet oids = new HashSet();
            X509Extensions extensions = this.certificateList.getTBSCertList().getExtensions();
            if (extensions != null) {
                Enumeration enumeration = extensions.oids();

                while(enumeration.hasMoreElements()) {
                    oids.add(((DERObjectIdentifier)enumeration.nextElement()).getId());
                }

                return oids;
            }
        }

        return null;
    }

    public byte[] getExtensionValue(String oid) {
        // Unlike the OID set methods, no version check is made here; the result is the DER
        // encoding of the extension's octet-string value, tag and length included, or null when
        // the OID is not present.
        X509Extensions extensions = this.certificateList.getTBSCertList().getExtensions();
        if (extensions != null) {
            X509Extension extension = extensions.getExtension(new DERObjectIdentifier(oid));
            if (extension != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DEROutputStream derOut = new DEROutputStream(bytes);

                try {
                    derOut.writeObject(extension.getValue());
                    return bytes.toByteArray();
                } catch (Exception e) {
                    // Encoding failures surface as an unchecked exception because the method
                    // declares no checked ones.
                    throw new RuntimeException("error encoding " + e.toString());
                }
            }
        }

        return null;
    }

    public Principal getIssuerDN() {
        return new X509Principal(this.certificateList.getIssuer());
    }

    public X500Principal getIssuerX500Principal() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ASN1OutputStream asn1Out = new ASN1OutputStream(bytes);
            // The issuer name is re-encoded to bytes because X500Principal is built from an
            // encoding, unlike the BouncyCastle principal returned by getIssuerDN.
            asn1Out.writeObject(this.certificateList.getIssuer());
            return new X500Principal(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("can't encode issuer DN");
        }
    }

    public Date getNextUpdate() {
        // nextUpdate is optional in the CRL, so its absence gives null.
        return this.certificateList.getNextUpdate() != null ? this.certificateList.getNextUpdate().getDate() : null;
    }

    public Set getNonCriticalExtensionOIDs() {
        return this.filterExtensionOIDs(false);
    }

    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
        CRLEntry[] entries = this.certificateList.getRevokedCertificates();
        if (entries != null) {
            for(int i = 0; i < entries.length; ++i) {
                // The first entry whose serial equals the argument is wrapped and returned; a null
                // argument never matches, so the result is null.
                if (entries[i].getUserCertificate().getValue().equals(serialNumber)) {
                    return new X509CRLEntryObject(entries[i]);
                }
            }
        }

        return null;
    }

    public Set getRevokedCertificates() {
        CRLEntry[] entries = this.certificateList.getRevokedCertificates();
        if (entries != null) {
            // LinkedHashSet keeps the CRL's entry order, which the numbering in toString follows.
            LinkedHashSet revoked = new LinkedHashSet();

            for(int i = 0; i < entries.length; ++i) {
                revoked.add(new X509CRLEntryObject(entries[i]));
            }

            return revoked;
        } else {
            return null;
        }
    }

    // Resolves the signature algorithm name via the "SC" provider first, then any installed provider.
    public String getSigAlgName() {
        Provider provider = Security.getProvider("SC");
        // The provider property "Alg.Alias.Signature.<oid>" maps the dotted OID to an algorithm
        // name.
        String alias = provider == null ? null : provider.getProperty("Alg.Alias.Signature." + this.getSigAlgOID());
        if (alias != null) {
            return alias;
        } else {
            Provider[] providers = Security.getProviders();

            for(int i = 0; i != providers.length; ++i) {
                provider = providers[i];
                String providerAlias = provider.getProperty("Alg.Alias.Signature." + this.getSigAlgOID());
                if (providerAlias != null) {
                    return providerAlias;
                }
            }

            // No provider maps the OID, so the raw dotted OID is returned as the name.
            return this.getSigAlgOID();
        }
    }

    public String getSigAlgOID() {
        return this.certificateList.getSignatureAlgorithm().getObjectId().getId();
    }

    public byte[] getSigAlgParams() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Absent parameters give null rather than an empty array.
        if (this.certificateList.getSignatureAlgorithm().getParameters() != null) {
            try {
                DEROutputStream derOut = new DEROutputStream(bytes);
                derOut.writeObject(this.certificateList.getSignatureAlgorithm().getParameters());
            } catch (Exception e) {
                throw new RuntimeException("exception getting signature parameters " + e);
            }

            return bytes.toByteArray();
        } else {
            return null;
        }
    }

    public byte[] getSignature() {
        return this.certificateList.getSignature().getBytes();
    }

    public Boolean getSignatureVerified() {
        return this.signatureVerified;
    }

    public byte[] getTBSCertList() throws CRLException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DEROutputStream derOut = new DEROutputStream(bytes);

        try {
            derOut.writeObject(this.certificateList.getTBSCertList());
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new CRLException(e.toString());
        }
    }

    public Date getThisUpdate() {
        return this.certificateList.getThisUpdate().getDate();
    }

    public int getVersion() {
        return this.certificateList.getVersion();
    }

    public boolean hasUnsupportedCriticalExtension() {
        Set criticalOIDs = this.getCriticalExtensionOIDs();
        // Any critical extension at all counts as unsupported; a CRL with none, or a version 1 CRL
        // whose set is null, reports false.
        return criticalOIDs != null && !criticalOIDs.isEmpty();
    }

    public boolean isRevoked(Certificate certificate) {
        // Only the type string is checked before the cast; serials are then compared as in
        // getRevokedCertificate.
        if (!certificate.getType().equals("X.509")) {
            throw new RuntimeException("X.509 CRL used with non X.509 certificate");
        } else {
            CRLEntry[] entries = this.certificateList.getRevokedCertificates();
            if (entries != null) {
                BigInteger serialNumber = ((X509Certificate)certificate).getSerialNumber();

                for(int i = 0; i < entries.length; ++i) {
                    if (entries[i].getUserCertificate().getValue().equals(serialNumber)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        String lineSeparator = System.getProperty("line.separator");
        builder.append("X509 CRL: [");
        builder.append(lineSeparator);
        builder.append("Version: ");
        builder.append(this.getVersion());
        builder.append(lineSeparator);
        builder.append("Issuer: ");
        builder.append(this.getIssuerDN());
        builder.append(lineSeparator);
        builder.append("ThisUpdate: ");
        builder.append(this.getThisUpdate());
        builder.append(lineSeparator);
        if (this.getNextUpdate() != null) {
            builder.append("NextUpdate: ");
            builder.append(this.getNextUpdate());
            builder.append(lineSeparator);
        }

        Set revoked = this.getRevokedCertificates();
        builder.append("RevokedCertificates: [");
        builder.append(lineSeparator);
        if (revoked != null && !revoked.isEmpty()) {
            // A system property can switch off listing every revoked entry.
            String printRevoked = (String)AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return System.getProperty("ru.daltevan.crypto.provider.X509CRLObject.printRevokedCertificates", "true");
                }
            });
            // Only the value "false", in any letter case, replaces the listing with a count such
            // as "3 revoked certificates"; any other value lists each entry.
            if (printRevoked.equalsIgnoreCase("false")) {
                builder.append(revoked.size());
                builder.append(" revoked certificates");
                builder.append(lineSeparator);
            } else {
                int index = 0;

                X509CRLEntryObject entry;
                // The update clause appends the entry after each body runs, so each item reads as
                // its number, ": ", then the entry's own text, with no separator added here.
                for(Iterator iterator = revoked.iterator(); iterator.hasNext(); builder.append(entry)) {
                    ++index;
                    builder.append(index);
                    builder.append(": ");
                    entry = (X509CRLEntryObject)iterator.next();
                }
            }
        } else {
            builder.append("No revoked certificates");
            builder.append(lineSeparator);
        }

        builder.append("]");
        builder.append(lineSeparator);
        if (this.certificateList.getTBSCertList().getExtensions() != null) {
            builder.append(this.certificateList.getTBSCertList().getExtensions());
        }

        // The signature bytes are formatted by Dump.dump under the resolved algorithm name, then
        // the outer bracket closes.
        builder.append("Signature: ").append(this.getSigAlgName()).append(lineSeparator).append(Dump.dump("", this.getSignature(), 10, 16, ':')).append(lineSeparator).append("]").append(lineSeparator);
        return builder.toString();
    }

    public String toXMLString() {
        // BC's CertificateList has no XML form: the CRL's fields are written here.
        StringBuilder buf = new StringBuilder("<CertificateList>");
        buf.append("<version>").append(this.getVersion()).append("</version>");
        // Ampersands are replaced before less-than signs so the ampersand in "&lt;" is not escaped
        // a second time.
        buf.append("<issuer>").append(this.getIssuerDN().toString().replace("&", "&amp;").replace("<", "&lt;")).append("</issuer>");
        buf.append("<thisUpdate>").append(this.getThisUpdate()).append("</thisUpdate>");
        if (this.getNextUpdate() != null) {
            buf.append("<nextUpdate>").append(this.getNextUpdate()).append("</nextUpdate>");
        }
        buf.append("<signatureAlgorithm>").append(this.getSigAlgOID()).append("</signatureAlgorithm>");
        return buf.append("</CertificateList>").toString();
    }

    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        // Uses the "SC" provider by default; verify(key, provider) falls back to the default
        // lookup if that provider cannot supply the algorithm.
        this.verify(key, "SC");
    }

    public void verify(PublicKey key, String provider) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        // The outer signatureAlgorithm and the signature field inside TBSCertList must be equal
        // before any signature work starts.
        if (!this.certificateList.getSignatureAlgorithm().equals(this.certificateList.getTBSCertList().getSignature())) {
            throw new CRLException("Signature algorithm on CertifcateList does not match TBSCertList.");
        } else {
            Signature signature = null;
            // Try the requested provider first, falling back to the default lookup.
            if (provider != null) {
                try {
                    signature = Signature.getInstance(this.getSigAlgName(), provider);
                } catch (Exception e) {
                    // Any failure from the named provider, such as a missing provider or
                    // algorithm, is swallowed; only the default lookup's NoSuchAlgorithmException
                    // reaches the caller.
                    signature = null;
                }
            }
            if (signature == null) {
                signature = Signature.getInstance(this.getSigAlgName());
            }

            signature.initVerify(key);
            // The signature is checked over a fresh DER encoding of TBSCertList produced by
            // getTBSCertList.
            signature.update(this.getTBSCertList());
            if (!signature.verify(this.getSignature())) {
                // The flag is set before throwing, so getSignatureVerified reports FALSE after a
                // failed check; exceptions thrown earlier leave the flag unchanged.
                this.signatureVerified = Boolean.FALSE;
                throw new SignatureException("CRL could not be verified with supplied public key: " + this.getIssuerX500Principal());
            } else {
                this.signatureVerified = Boolean.TRUE;
            }
        }
    }
}

/*
 * Recovers the content-encryption key for a CMS recipient reached through key agreement, then
 * hands that key to the inherited content decryption. The constructor reads the first recipient
 * encrypted key, turns its issuer and serial number into a KeyIdCertSelector held in rid, and
 * keeps the wrapped key bytes. getContentStream rebuilds the originator's public key from
 * keyAgreeInfo and runs a KeyAgreement against the caller's private key. It then unwraps the
 * session key with a scheme chosen from the key-encryption and content-encryption identifiers and
 * passes that key to getContentFromSessionKey. getContentStream reads keyAgreeInfo and
 * encryptedKey, which only the constructor sets.
 */
package ru.daltevan.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ru.daltevan.asn1.cryptopro.EncryptedKey;
import ru.daltevan.asn1.cryptopro.Gost28147_89_KeyWrapParameters;
import ru.daltevan.asn1.cryptopro.Gost3410_TransportParameters;
import ru.daltevan.asn1.gost.GOST28147NamedParameters;
import ru.daltevan.asn1.gost.DalteVanObjectIdentifiers;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ru.daltevan.crypto.provider.ECGOST3410ParameterSpec;
import ru.daltevan.crypto.provider.GOST28147ParameterSpec;
import ru.daltevan.crypto.provider.GOST3410ParameterSpec;
import ru.daltevan.crypto.provider.JDKECGOST3410PublicKey;
import ru.daltevan.crypto.provider.JDKHSMPrivateKey;
import ru.daltevan.crypto.provider.JDKPKCS11PrivateKey;
import ru.daltevan.crypto.provider.interfaces.ECGOST3410Key;
import ru.daltevan.crypto.provider.interfaces.ECGOST3410PrivateKey;
import ru.daltevan.crypto.provider.interfaces.GOST3410Key;
import ru.daltevan.crypto.provider.interfaces.GOST3410PrivateKey;
import ru.daltevan.sccsp_obfuscated.KeyAgreeRecipientInfo;
import ru.daltevan.sccsp_obfuscated.NamedBufferedStream;
import org.bouncycastle.asn1.cms.OriginatorPublicKey;
import ru.daltevan.sccsp_obfuscated.RecipientEncryptedKey;
import ru.daltevan.sccsp_obfuscated.KeyIdCertSelector;

/**
* the RecipientInfo class for a recipient who has been sent a message
* encrypted using key agreement.
*/
public class KeyAgreeRecipientInformation
    extends RecipientInformation
{
    /**
     * Kept whole because getContentStream reads the originator key, the UKM and the key-encryption
     * parameters from it again.
     */
    private KeyAgreeRecipientInfo         keyAgreeInfo;
    /**
     * Wrapped session key from the first RecipientEncryptedKey; the TC26 and DESede/AES paths
     * unwrap these bytes as they are, while the path for wrap OIDs under 1.2.643.2.2 parses them
     * as a DER EncryptedKey.
     */
    private ASN1OctetString               encryptedKey;

    public KeyAgreeRecipientInformation(
        KeyAgreeRecipientInfo info,
        AlgorithmIdentifier     encAlg,
        InputStream             data)
    {
        // The key-encryption identifier is taken from info itself, so the branch getContentStream
        // takes depends on what the sender wrote there.
        super(encAlg, AlgorithmIdentifier.getInstance(info.getKeyEncryptionAlgorithm()), data);

        this.keyAgreeInfo = info;
        this.encAlg = encAlg;

        try
        {
        	// Only element 0 of the recipient encrypted keys is read; any further entries are
        	// ignored by this class.
        	RecipientEncryptedKey recipientEncryptedKey = RecipientEncryptedKey.getInstance(info.getRecipientEncryptedKeys().getObjectAt(0));
        	
            IssuerAndSerialNumber iAnds = recipientEncryptedKey.getIdentifier().getIssuerAndSerialNumber();

            // The issuer name is encoded to bytes because setIssuer below takes the encoded form;
            // rid then matches a certificate by that encoding plus the serial number.
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            ASN1OutputStream aOut = new ASN1OutputStream(bOut);

            aOut.writeObject(iAnds.getName());
            
            rid = new KeyIdCertSelector();
            rid.setIssuer(bOut.toByteArray());
            rid.setSerialNumber(iAnds.getSerialNumber().getValue());

            this.encryptedKey = recipientEncryptedKey.getEncryptedKey();
        }
        catch (IOException e)
        {
            // An encoding failure surfaces at construction as an unchecked exception, without the
            // IOException as cause.
            throw new IllegalArgumentException("invalid rid in KeyAgreeRecipientInformation");
        }
    }

    /**
     * Two paths by key-encryption OID: the TC26 KExp15 wraps derive raw secret bytes and unwrap
     * through CipherFactory, while every other OID goes through a KeyAgreement whose derived key
     * drives a JCE unwrap cipher. Errors raised inside the try, including the CMSInternalException
     * thrown there, pass through the catches at the end; those not matched by a specific type come
     * out as "originator key invalid." with the first error as cause.
     */
    @Override
    public NamedBufferedStream getContentStream(
            Key key,        
            SecureRandom random)
        throws CMSInternalException
    {
        try
        {
            String         alg = keyEncAlg.getObjectId().getId();
            // Null when the originator is identified some other way than by its public key, which
            // this code can't use.
            OriginatorPublicKey       originator = keyAgreeInfo.getOriginator().getOriginatorKey();

            if (originator == null)
            {
                throw new CMSInternalException("originator's public key required");
            }

            AlgorithmIdentifier          algId = originator.getAlgorithm();
            byte[]                       originatorEnc = originator.getPublicKey().getBytes();
            // The algorithm and key bits are re-wrapped as a SubjectPublicKeyInfo so their X.509
            // encoding can be fed to a KeyFactory.
            SubjectPublicKeyInfo ks = new SubjectPublicKeyInfo(algId, originatorEnc);

            X509EncodedKeySpec xspec = new X509EncodedKeySpec(ks.getEncoded());

    		PublicKey pk = null;

			if(alg.equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_wrap_kexp15.getId())
					|| alg.equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_magma_wrap_kexp15.getId())){
				// Here the factory is named by the originator key's own algorithm OID from
				// provider "SC"; the other branch names it by the key-encryption OID.
				KeyFactory keyFactory = KeyFactory.getInstance(ks.getAlgorithmId().getObjectId().getId(), "SC");
                pk = keyFactory.generatePublic(xspec);
	       		// The UKM goes both into the agreement parameters and into unwrapKey below.
	       		byte[] ukm = keyAgreeInfo.getUkm().getOctets();
	       		
                ECGOST3410ParameterSpec agreementParams = null;

                // The parameter set name comes from the private key itself or, for a
                // JDKPKCS11PrivateKey, from the EC GOST public key it carries; every other key
                // type is rejected.
                if (key instanceof ECGOST3410PrivateKey) {
                	ECGOST3410Key key1 = (ECGOST3410PrivateKey) key;
                	agreementParams = new ECGOST3410ParameterSpec(key1.getParameters().getName(), ukm);
				} else {
					if (key instanceof JDKPKCS11PrivateKey) {
						PublicKey jdkPublicKey = ((JDKPKCS11PrivateKey) key).getPublicKey();

						if (!(jdkPublicKey instanceof JDKECGOST3410PublicKey)) {
							throw new CMSInternalException("unknown or unsupported key type in key transport: " + jdkPublicKey.getClass().getName());
						}

                        JDKECGOST3410PublicKey ecGostPublicKey = (JDKECGOST3410PublicKey) jdkPublicKey;

                        agreementParams = new ECGOST3410ParameterSpec(ecGostPublicKey.getParameters().getName(), ukm);
					} else {
						throw new CMSInternalException("unknown or unsupported key type in key transport: " + key.getClass().getName());
					}
				}

                // One agreement algorithm name serves both the Kuznyechik and Magma OIDs.
                KeyAgreement agreement = KeyAgreement.getInstance("KEGGOSTR3410-2012", "SC");

                agreement.init(key, agreementParams, random);
                agreement.doPhase(pk, true);

                // Raw bytes rather than a Key, since CipherFactory.unwrapKey takes the secret as
                // bytes together with the UKM.
                byte[] sharedSecret = agreement.generateSecret();
        		byte[] wrappedKey = encryptedKey.getOctets();
        		String ns = null;

        		// The exact Kuznyechik OID gives "Kuznyechik"; the only other OID reaching here is
        		// the Magma one, giving "Magma". The same string names the unwrap, the
        		// SecretKeyFactory and the SecretKeySpec algorithm.
        		if (alg.equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_wrap_kexp15.getId())) {
        			ns = "Kuznyechik";
        		}else {
        			ns = "Magma";
        		}
        	
                byte[] keyData = CipherFactory.unwrapKey(ns, wrappedKey, sharedSecret, ukm);
                SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(ns, "SC");
                Key key1 = secretKeyFactory.generateSecret(new SecretKeySpec(keyData, ns));
                
        		return getContentFromSessionKey(key1, null);
			} else {
	       		// ukm and sBox stay null unless alg starts with one of the two prefixes tested
	       		// next.
	       		byte[] ukm = null;
	       		DERObjectIdentifier sBox = null;

	       		if (alg.startsWith("1.2.643.2.2") || alg.startsWith("1.2.643.7.1"))
	       		{
	                       KeyFactory keyFactory = KeyFactory.getInstance(keyEncAlg.getObjectId().getId());
	                       pk = keyFactory.generatePublic(xspec);
	       			// With a ukm field, the key-encryption parameters are an AlgorithmIdentifier
	       			// whose own parameters are Gost28147_89_KeyWrapParameters supplying the S-box;
	       			// without one, UKM and S-box both come from Gost3410_TransportParameters.
	       			if ((this.keyAgreeInfo.getUkm() != null)) {
	       				ukm = this.keyAgreeInfo.getUkm().getOctets();
	       				AlgorithmIdentifier keyEncryptionAlgorithm = keyAgreeInfo.getKeyEncryptionAlgorithm();
	       				ASN1Sequence keyEncryptionParam = (ASN1Sequence)keyEncryptionAlgorithm.getParameters();
	       				AlgorithmIdentifier algId1 = new AlgorithmIdentifier(keyEncryptionParam);
	       				Gost28147_89_KeyWrapParameters sessParams = new Gost28147_89_KeyWrapParameters((ASN1Sequence)algId1.getParameters());
	               			sBox = sessParams.getEncryptionParamSet();
	       			} else {
	           				DERObject _gostParams = (DERObject)keyAgreeInfo.getKeyEncryptionAlgorithm().getParameters();
	           				Gost3410_TransportParameters sessParams = new Gost3410_TransportParameters((ASN1Sequence)_gostParams);
	           				ukm = sessParams.getUkm().getOctets();
	           				sBox = sessParams.getEncryptionParamSet();
	       			}
	       		}

	       		KeyAgreement agreement = KeyAgreement.getInstance(alg, "SC");

	       		// The first element of the key-encryption parameters is the wrap algorithm OID; it
	       		// picks the GOST unwrap branches below and is set on the GOST parameter specs.
	       		String wrapAlg = DERObjectIdentifier.getInstance(ASN1Sequence.getInstance(keyEncAlg.getParameters()).getObjectAt(0)).getId();

	       		AlgorithmParameterSpec agreementParams = null;

	       		// ECGOST and GOST private keys supply their own parameter name and receive
	       		// setWrapOID; PKCS#11 and HSM keys take the name from their EC GOST public key and
	       		// get no wrap OID; any other key type throws.
	       		if (key instanceof ECGOST3410PrivateKey) {
	       			ECGOST3410Key key1 = (ECGOST3410PrivateKey)key;
	       			ECGOST3410ParameterSpec gostSpec = new ECGOST3410ParameterSpec(key1.getParameters().getName(), ukm);
	                    agreementParams = gostSpec;
	                    gostSpec.setWrapOID(wrapAlg);
	       		} else if (key instanceof GOST3410PrivateKey) {
	       			GOST3410Key key1 = (GOST3410PrivateKey)key;
	       			GOST3410ParameterSpec gostSpec = new GOST3410ParameterSpec(key1.getParameters().getName(), ukm);
	                    agreementParams = gostSpec;
	                    gostSpec.setWrapOID(wrapAlg);
	       		} else {
					if (key instanceof JDKPKCS11PrivateKey) {
						PublicKey jdkPublicKey = ((JDKPKCS11PrivateKey) key).getPublicKey();

						if (jdkPublicKey instanceof JDKECGOST3410PublicKey) {
							JDKECGOST3410PublicKey ecGostPublicKey = (JDKECGOST3410PublicKey) jdkPublicKey;

							agreementParams = new ECGOST3410ParameterSpec(ecGostPublicKey.getParameters().getName(), ukm);
						} else {
							throw new CMSInternalException("unknown or unsupported key type in key agreement: " + jdkPublicKey.getClass().getName());
						}
					} else if (key instanceof JDKHSMPrivateKey) {
						PublicKey jdkPublicKey = ((JDKHSMPrivateKey) key).getPublicKey();

						if (jdkPublicKey instanceof JDKECGOST3410PublicKey) {
							JDKECGOST3410PublicKey ecGostPublicKey = (JDKECGOST3410PublicKey) jdkPublicKey;

							agreementParams = new ECGOST3410ParameterSpec(ecGostPublicKey.getParameters().getName(), ukm);
						} else {
							throw new CMSInternalException("unknown or unsupported key type in key agreement: " + jdkPublicKey.getClass().getName());
						}
					} else {
						throw new CMSInternalException("unknown or unsupported key type in key agreement: " + key.getClass().getName());
					}
				}

	       		agreement.init(key, agreementParams, random);
	       		agreement.doPhase(pk, true);

	       		Key sKey = null;

	       		// The content-encryption OID selects the DESede and AES branches and, in the GOST
	       		// branches, names the algorithm of the unwrapped key.
	       		String idOid = encAlg.getObjectId().getId();

	       		if (idOid.equals(PKCSObjectIdentifiers.des_EDE3_CBC.getId()))
	       		{
	       			// The shared key is derived under the wrap OID and unwraps with DESEDEWRAP
	       			// into a DESEDE secret key.
	       			Key sharedKey = agreement.generateSecret(wrapAlg);
	       			byte[] keyBytes = encryptedKey.getOctets();

	       			Cipher keyCipher = Cipher.getInstance("DESEDEWRAP");
	       			
	       			keyCipher.init(Cipher.UNWRAP_MODE, sharedKey);
	       			
	       			sKey = keyCipher.unwrap(keyBytes, "DESEDE", Cipher.SECRET_KEY);
	       		} else if (idOid.equals(NISTObjectIdentifiers.id_aes256_CBC.getId())
	       				|| idOid.equals(NISTObjectIdentifiers.id_aes192_CBC.getId())
	       				|| idOid.equals(NISTObjectIdentifiers.id_aes128_CBC.getId())) {
	       			// All three AES sizes share this branch; the size follows from the unwrapped
	       			// bytes, not from the OID.
	       			Key sharedKey = agreement.generateSecret(wrapAlg);
	       			byte[] keyBytes = encryptedKey.getOctets();

	       			Cipher keyCipher = Cipher.getInstance("AESWRAP");
	       			
	       			keyCipher.init(Cipher.UNWRAP_MODE, sharedKey);
	       			
	       			sKey = keyCipher.unwrap(keyBytes, "AES", Cipher.SECRET_KEY);
	        	} else if (wrapAlg.startsWith("1.3.6.1.4.1.5849"))
	        	{
	        		// Only cmsGost28147Wrap switches to "E-A"; cmsGostWrap and any other OID under
	        		// this prefix keep "E-DEFAULT".
	        		String algorithm = "E-DEFAULT";

	        		if(wrapAlg.equals(DalteVanObjectIdentifiers.cmsGost28147Wrap.getId())) {
	        			algorithm = "E-A";
	        		} else if (wrapAlg.equals(DalteVanObjectIdentifiers.cmsGostWrap.getId())) {
	        			algorithm = "E-DEFAULT";
	        		}

	        		Key sharedKey = agreement.generateSecret(wrapAlg);

	        		Cipher keyCipher = Cipher.getInstance(wrapAlg);
	        		
	        		keyCipher.init(Cipher.UNWRAP_MODE, sharedKey, new GOST28147ParameterSpec(algorithm));
	        		
	        		// The wrapped bytes go to the cipher as stored, unlike the next branch, which
	        		// repacks them.
	        		sKey = keyCipher.unwrap(encryptedKey.getOctets(), idOid, Cipher.SECRET_KEY);			        		
	       		} else if (wrapAlg.startsWith("1.2.643.2.2")) {
	       			// Here the shared key is derived under "GOST28147" rather than under the wrap
	       			// OID.
	       			Key sharedKey = agreement.generateSecret("GOST28147");
	       			
	           			Cipher keyCipher = Cipher.getInstance(wrapAlg);
	           			
	           			// The S-box OID is mapped to a named parameter set and combined with the
	           			// UKM.
	           			keyCipher.init(Cipher.UNWRAP_MODE, sharedKey, new GOST28147ParameterSpec(GOST28147NamedParameters.getByOID(sBox), ukm));

	           			// layout: UKM (8 bytes), encrypted key (32 bytes), MAC (4 bytes)
	           			byte[] wrappedKey = new byte[44];
	           			
	           			System.arraycopy(ukm, 0, wrappedKey, 0, ukm.length);
	           			
	           			// For this branch the stored bytes are a DER EncryptedKey, parsed to split
	           			// the encrypted key from its MAC; the local array below shadows the field.
	           			EncryptedKey encryptedKey1 = EncryptedKey.getInstance(ASN1Object.fromByteArray(encryptedKey.getOctets()));
	           			byte[] encryptedKey = encryptedKey1.getEncryptedKey().getOctets();
	           			byte[] macKey = encryptedKey1.getMacKey().getOctets();
	           			
	           			// With an 8-byte UKM, 32-byte key and 4-byte MAC the buffer fills exactly:
	           			// UKM at 0–7, key at 8–39, MAC at 40–43, 8 + 32 + 4 = 44.
	           			System.arraycopy(encryptedKey, 0, wrappedKey, 8, encryptedKey.length);
	           			System.arraycopy(macKey, 0, wrappedKey, 40, macKey.length);
	           			
	           			sKey = keyCipher.unwrap(wrappedKey, idOid, Cipher.SECRET_KEY);
	       		} else {
	       			// A wrap OID outside every case above ends as "can't find algorithm." through
	       			// the catch below.
	       			throw new NoSuchAlgorithmException("unknown wrap algorithm: " + wrapAlg);
	       		}

	       		return getContentFromSessionKey(sKey, null);
			}
		}catch (NoSuchAlgorithmException e){
			// Each checked failure is rethrown as CMSInternalException with a message naming its
			// kind and the original kept as cause.
			throw new CMSInternalException("can't find algorithm.", e);
		}catch (InvalidKeyException e){
			throw new CMSInternalException("key invalid in message.", e);
		}catch(InvalidKeySpecException e){
			throw new CMSInternalException("originator key spec invalid.", e);
		}catch (NoSuchPaddingException e) {
			throw new CMSInternalException("required padding not supported.", e);
		}catch (Exception e){
			throw new CMSInternalException("originator key invalid.", e);
		}
	}
}

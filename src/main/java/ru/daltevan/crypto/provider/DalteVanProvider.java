/*
 * Registers a JCA provider named "SC" whose services cover GOST 28147, Magma, Kuznyechik, GOST R
 * 34.10 and 34.11 keys, ciphers, MACs, digests and signatures, plus key stores and PKIX
 * certificate handling. A static initializer reads the product name, trial flag and version from a
 * resource bundle before any instance exists. The constructor passes these values to Provider and
 * then, inside a privileged block, runs a bootstrap and an evaluation check before filling the
 * property table. Each entry maps "Type.Name" to a class name, "Alg.Alias.Type.Alias" to a
 * registered name, or "Type.Name Attribute" to an attribute value. Classes are given only as
 * strings, so the JCA loads them when getInstance asks for them.
 */
package ru.daltevan.crypto.provider;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.util.ResourceBundle;

import ru.daltevan.asn1.gost.CryptoProObjectIdentifiers;
import ru.daltevan.asn1.gost.DalteVanObjectIdentifiers;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import ru.daltevan.crypto.utils.EvaluationChecking;
import ru.daltevan.sccsp_obfuscated.ProviderBootstrap;

/**
 *
 * DalteVanProvider creates a new provider for the SC implementation
 * 
 */
public class DalteVanProvider extends Provider {
	/**
	 * Loaded while the class initializes; if the bundle or any key read below is missing,
	 * getString throws and class initialization fails, so no provider can be built.
	 */
	private static final ResourceBundle versionBundle = ResourceBundle.getBundle("ru.daltevan.crypto.provider.version"); 
	
	/**
	 * Vendor and product name joined by one space; it is reused in fullName and passed to the
	 * evaluation check.
	 */
	public static final String productName = versionBundle.getString("product.vendor")+" "+versionBundle.getString("product.name");
	/**
	 * Boolean.valueOf is true only for the text "true" in any letter case, so any other value,
	 * including a misspelling, means a non-trial build.
	 */
	private static final boolean trial = Boolean.valueOf(versionBundle.getString("product.trial"));
	/**
	 * Assigned once in the static block below; the static block must stay after the bundle,
	 * productName and trial declarations, because static initializers run in textual order.
	 */
	public static final double version;
	public static final String fullName;
	
	static
	{
		// The version text must contain at least one dot: the split uses an escaped dot, because a
		// bare "." in a regular expression matches any character.
		String verString = versionBundle.getString("product.version");
		String arr[] = verString.split("\\.");
		// Only the first two parts form the numeric version, so "2.5.13" becomes "2.5" and then
		// 2.5. A string with no dot throws ArrayIndexOutOfBoundsException, and a non-numeric part
		// throws NumberFormatException; either one fails class initialization.
		version = new Double(arr[0]+"."+arr[1]);
		// Keeps the full version text, for example productName + " 2.5.13", with "-trial" appended
		// when the trial flag is set.
		fullName = productName+" "+verString+(trial?"-trial":"");
	}
	
	/**
	 * Each new instance refills the same table, so adding several instances to Security gives
	 * identical service maps under the same name.
	 */
	public DalteVanProvider() {
		// "SC" is the name callers pass to getInstance(algorithm, "SC") and Security.getProvider;
		// version and fullName are already set because static initialization finishes before any
		// constructor runs.
		super("SC", version, fullName);
		
		// Provider.put can require a security permission for this provider name when a security
		// manager is active; doPrivileged lets the registration run with this code's permissions
		// instead of the caller's.
		AccessController.doPrivileged(
				new PrivilegedAction()
				{
					// Any runtime exception thrown here leaves doPrivileged and the constructor,
					// so the provider is not created.
					public Object run()
					{
						// Both calls run before the first put, so if either one throws, no service
						// entries are registered.
						ProviderBootstrap.init();
						EvaluationChecking.check(trial, productName);
						
						//
						// Secure random
						//
						put("SecureRandom.GOST28147PRNG", "ru.daltevan.crypto.provider.JDKSecureRandom");
						// Each alias resolves to the canonical name "GOST28147PRNG", so
						// getInstance("GOST") and getInstance("KUZNYECHIK-PRNG") return the same
						// implementation class as the full name.
						put("Alg.Alias.SecureRandom.GOST", "GOST28147PRNG");
						put("Alg.Alias.SecureRandom.GOST-GAMMA", "GOST28147PRNG");
						put("Alg.Alias.SecureRandom.KUZNYECHIK-PRNG", "GOST28147PRNG");
						
						// No alias points here, so this generator is reached only by its exact
						// name.
						put("SecureRandom.TRNGwithGOST28147PRNG", "ru.daltevan.crypto.provider.JDKTRNGwithGost28147SecureRandom");
						//
						// KeyStore
						//
						put("KeyStore.PKCS12", "ru.daltevan.crypto.provider.JDKPKCS12KeyStore$SCPKCS12KeyStore");
						// An alias must name a key already registered under the same type;
						// "PKCS#12" finds "KeyStore.PKCS12", while a target with no matching key
						// would make the lookup fail.
						put("Alg.Alias.KeyStore.PKCS#12", "PKCS12");

						put("KeyStore.JKS", "ru.daltevan.crypto.provider.JDKSimpleKeyStore$JKS");
						put("KeyStore.JCEKS", "ru.daltevan.crypto.provider.JDKSimpleKeyStore$JCEKS");
						// "PFX" maps to a different class from "KeyStore.PKCS12" above, so the two
						// names give different key store implementations.
						put("KeyStore.PFX", "ru.daltevan.crypto.provider.JDKSimpleKeyStore$PKCS12");
						
						put("KeyStore.PKCS11", "ru.daltevan.crypto.provider.JDKPKCS11KeyStore$SCPKCS11KeyStore");
						put("Alg.Alias.KeyStore.PKCS#11", "PKCS11");
						
						put("KeyStore.MESPRO", "ru.daltevan.crypto.provider.JDKMessageProKeyStore$SCMessageProKeyStore");
						put("Alg.Alias.KeyStore.MESPRO", "MESPRO");
						//
						// Certificate Factory
						//
						put("CertificateFactory.X.509", "ru.daltevan.crypto.provider.JDKX509CertificateFactory");
						// X.509 is the canonical name; "X509" is only an alias for it.
						put("Alg.Alias.CertificateFactory.X509", "X.509");
						
						//
						// AlgorithmParameters
						//
						put("AlgorithmParameters.ECGOST3410", "ru.daltevan.crypto.provider.JDKAlgorithmParameters$ECGOST3410");
						// Both spellings resolve to the ECGOST3410 parameters class.
						put("Alg.Alias.AlgorithmParameters.ECGOST-3410", "ECGOST3410");
						put("Alg.Alias.AlgorithmParameters.GOST-3410-2001", "ECGOST3410");
						
						put("AlgorithmParameters.GOST28147", "ru.daltevan.crypto.provider.JDKAlgorithmParameters$GOST28147");
						put("AlgorithmParameters.PKCS12PBE", "ru.daltevan.crypto.provider.JDKAlgorithmParameters$PKCS12PBE");
						// Kuznyechik and Magma parameters share one class, so that class handles
						// both ciphers.
						put("AlgorithmParameters.Kuznyechik","ru.daltevan.crypto.provider.JDKAlgorithmParameters$GOSTR3412_2015");
						put("AlgorithmParameters.Magma","ru.daltevan.crypto.provider.JDKAlgorithmParameters$GOSTR3412_2015");
						
						//
						// AlgorithmParameterGenerator
						//
						put("AlgorithmParameterGenerator.GOST28147", "ru.daltevan.crypto.provider.JDKAlgorithmParameterGenerator$GOST28147");
						
						//
						// KeyAgreement
						//
						put("KeyAgreement.DiffieHellman", "ru.daltevan.crypto.provider.JCEDHKeyAgreement");
						// Object identifiers are turned into text by string concatenation, so
						// these aliases are keyed by the identifier's string form.
						put("KeyAgreement."+"VKOGOSTR3410-2012-256", "ru.daltevan.crypto.provider.JCEECDHKeyAgreement$VKOGOST34102012_256");
						// The signature-key identifiers for 256 and 512 bits and the 256-bit
						// agreement identifier all resolve to the 256-bit VKO class.
						put("Alg.Alias.KeyAgreement."+ TC26ObjectIdentifiers.tc26_gost3410_2012_256, "VKOGOSTR3410-2012-256");
						put("Alg.Alias.KeyAgreement."+ TC26ObjectIdentifiers.tc26_gost3410_2012_512, "VKOGOSTR3410-2012-256");
						put("Alg.Alias.KeyAgreement."+ TC26ObjectIdentifiers.tc26_agreement_gost3410_12_256, "VKOGOSTR3410-2012-256");
						
						put("KeyAgreement."+"VKOGOSTR3410-2012-512", "ru.daltevan.crypto.provider.JCEECDHKeyAgreement$VKOGOST34102012_512");
						// Only the 512-bit agreement identifier points to the 512-bit VKO class.
						put("Alg.Alias.KeyAgreement."+ TC26ObjectIdentifiers.tc26_agreement_gost3410_12_512, "VKOGOSTR3410-2012-512");
						
						// No alias is registered for this agreement, so callers must use the exact
						// name.
						put("KeyAgreement."+"KEGGOSTR3410-2012", "ru.daltevan.crypto.provider.JCEECDHKeyAgreement$KEGGOSTR3410");
						//
						// Ciphers
						//
						put("Cipher.GOST28147/ECB", "ru.daltevan.crypto.provider.JCEBlockCipher$GOST28147_ECB_ISO");
						// Cipher.getInstance looks up the full "alg/mode/padding" transformation
						// first and then "alg/mode", so names containing a slash such as
						// "GOST28147/ECB" act as algorithm-and-mode entries.
						put("Alg.Alias.Cipher.GOST28147/ECB-ISO", "GOST28147/ECB");
						put("Cipher.GOST28147/CNT", "ru.daltevan.crypto.provider.JCEBlockCipher$GOST28147_CNT_ISO");
						put("Alg.Alias.Cipher.GOST28147/CNT-ISO", "GOST28147/CNT");
						put("Cipher.GOST28147/CFB", "ru.daltevan.crypto.provider.JCEBlockCipher$GOST28147_CFB_ISO");
						put("Alg.Alias.Cipher.GOST28147/CFB-ISO", "GOST28147/CFB");
						// A bare "GOST28147" request gets the CFB block class.
						put("Alg.Alias.Cipher.GOST28147", "GOST28147/CFB");
						put("Cipher.GOST28147/CBC", "ru.daltevan.crypto.provider.JCEBlockCipher$GOST28147_CBC_ISO");
						put("Alg.Alias.Cipher.GOST28147/CBC-ISO", "GOST28147/CBC");
						
						// SC and CP CFB variants are separate classes; the identifiers below route
						// lookups by object identifier to one of them.
						put("Cipher.GOST28147/CFB-SC", "ru.daltevan.crypto.provider.JCEBlockCipher$GOST28147_CFB_SC");
						put("Alg.Alias.Cipher."+DalteVanObjectIdentifiers.gost28147_gfb, "GOST28147/CFB-SC");
						put("Alg.Alias.Cipher."+DalteVanObjectIdentifiers.pbeWithGost3411AndGost28147, "GOST28147/CFB-SC");

						put("Cipher.GOST28147/CFB-CP", "ru.daltevan.crypto.provider.JCEBlockCipher$GOST28147_CFB_CP");
						put("Alg.Alias.Cipher.GOST28147-CP", "GOST28147/CFB-CP");
						put("Alg.Alias.Cipher."+DalteVanObjectIdentifiers.pbeWithGost3411AndGost28147CFB, "GOST28147/CFB-CP");

						//
						// Stream ciphers
						//
						put("Cipher.GOST28147/CNT/Stream", "ru.daltevan.crypto.provider.JCEStreamCipher$GOST28147_CNT_ISO");
						put("Alg.Alias.Cipher.GOST28147/CNT-ISO/Stream", "GOST28147/CNT/Stream");
						put("Cipher.GOST28147/CFB/Stream", "ru.daltevan.crypto.provider.JCEStreamCipher$GOST28147_CFB_ISO");
						put("Alg.Alias.Cipher.GOST28147/CFB-ISO/Stream", "GOST28147/CFB/Stream");
						
						put("Cipher.GOST28147/CNT-CP/Stream", "ru.daltevan.crypto.provider.JCEStreamCipher$GOST28147_CNT_CP");
						put("Cipher.GOST28147/CFB-CP/Stream", "ru.daltevan.crypto.provider.JCEStreamCipher$GOST28147_CFB_CP");
						// This alias captures the full transformation "GOST28147/CFB-CP/NoPadding"
						// before the JCA would try the shorter "GOST28147/CFB-CP" block entry.
						put("Alg.Alias.Cipher.GOST28147/CFB-CP/NoPadding", "GOST28147/CFB-CP/Stream");
						// The CryptoPro CFB identifier points to the block CFB-CP cipher, not to
						// the stream variant registered above.
						put("Alg.Alias.Cipher."+CryptoProObjectIdentifiers.gost28147_cfb, "GOST28147/CFB-CP");
						
						//
						// WRAPs
						//
						put("Cipher.GOST28147WRAP2", "ru.daltevan.crypto.provider.WrapCipherSpi$GOST28147_WRAP2");
						// Each key-wrap cipher is reachable by name or by its identifier.
						put("Alg.Alias.Cipher." + DalteVanObjectIdentifiers.cmsGost28147Wrap, "GOST28147WRAP2");
						put("Cipher.GOST28147WRAP-CP", "ru.daltevan.crypto.provider.WrapCipherSpi$GOST28147CP");
						put("Alg.Alias.Cipher." + CryptoProObjectIdentifiers.gost28147_key_wrap, "GOST28147WRAP-CP");
						put("Cipher.GOST28147WRAP-CP-NONE", "ru.daltevan.crypto.provider.WrapCipherSpi$GOST28147CP_NONE");
						put("Alg.Alias.Cipher." + CryptoProObjectIdentifiers.gost28147_key_wrap_none, "GOST28147WRAP-CP-NONE");
						
						// Each CTR-ACPKM stream cipher has three routes: its full name, a short
						// hyphenated alias, and its identifier.
						put("Cipher.Magma/CTR-ACPKM/Stream", "ru.daltevan.crypto.provider.JCEStreamCipher$Magma_CTR");
						put("Alg.Alias.Cipher.Magma-CTR-ACPKM", "Magma/CTR-ACPKM/Stream");
						put("Alg.Alias.Cipher."+ TC26ObjectIdentifiers.tc26_gostr3412_2015_magma_ctracpkm, "Magma/CTR-ACPKM/Stream");
						put("Cipher.Kuznyechik/CTR-ACPKM/Stream", "ru.daltevan.crypto.provider.JCEStreamCipher$Kuznyechik_CTR");
						put("Alg.Alias.Cipher.Kuznyechik-CTR-ACPKM", "Kuznyechik/CTR-ACPKM/Stream");
						put("Alg.Alias.Cipher."+ TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm, "Kuznyechik/CTR-ACPKM/Stream");
						
						put("Cipher.MagmaWRAP-KExp15", "ru.daltevan.crypto.provider.WrapCipherSpi$Magma");
						put("Alg.Alias.Cipher."+ TC26ObjectIdentifiers.tc26_gostr3412_2015_magma_wrap_kexp15, "MagmaWRAP-KExp15");
						put("Alg.Alias.Cipher.MagmaWRAP", "MagmaWRAP-KExp15");
						// The KImp15 name resolves to the KExp15 entry, so one class serves both
						// the export and import names.
						put("Alg.Alias.Cipher.MagmaWRAP-KImp15", "MagmaWRAP-KExp15");
						
						put("Cipher.KuznyechikWRAP-KExp15", "ru.daltevan.crypto.provider.WrapCipherSpi$Kuznyechik");
						put("Alg.Alias.Cipher."+ TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_wrap_kexp15, "KuznyechikWRAP-KExp15");
						put("Alg.Alias.Cipher.KuznyechikWRAP", "KuznyechikWRAP-KExp15");
						put("Alg.Alias.Cipher.KuznyechikWRAP-KImp15", "KuznyechikWRAP-KExp15");

						
						//
						// Key generators
						//
						put("KeyGenerator.GOST28147", "ru.daltevan.crypto.provider.JCEKeyGenerator$GOST28147");
						put("Alg.Alias.KeyGenerator.GOST", "GOST28147");
						put("Alg.Alias.KeyGenerator.GOST-28147", "GOST28147");
						put("Alg.Alias.KeyGenerator."+DalteVanObjectIdentifiers.gost28147_gfb, "GOST28147");
						// Keys for both the DalteVan and the CryptoPro CFB identifiers come from
						// the single GOST28147 key generator.
						put("Alg.Alias.KeyGenerator."+CryptoProObjectIdentifiers.gost28147_cfb, "GOST28147");
						put("KeyGenerator.HMACGOST3411", "ru.daltevan.crypto.provider.JCEKeyGenerator$HMACGOST3411");
						put("KeyGenerator.MACGOST28147", "ru.daltevan.crypto.provider.JCEKeyGenerator$MACGOST28147");
						put("KeyGenerator.Kuznyechik", "ru.daltevan.crypto.provider.JCEKeyGenerator$Kuznyechik");
						put("KeyGenerator.Magma", "ru.daltevan.crypto.provider.JCEKeyGenerator$Magma");

						//
						// Key pair generators
						//
						// DIFFIE-HELLMAN
						put("KeyPairGenerator.DiffieHellman", "ru.daltevan.crypto.provider.JDKKeyPairGenerator$DH");
						// Registered next to the software 2012 generators; only the two software
						// generators carry the KeySize and ImplementedIn attributes set at the
						// end.
						put("KeyPairGenerator.PKCS#11-GOSTR3410-2012", "ru.daltevan.crypto.provider.JDKKeyPairGenerator$PKCS11_GOSTR3410_2012");
						put("KeyPairGenerator.GOSTR3410-2012-256", "ru.daltevan.crypto.provider.JDKKeyPairGenerator$GOSTR3410_2012_256");
						put("KeyPairGenerator.GOSTR3410-2012-512", "ru.daltevan.crypto.provider.JDKKeyPairGenerator$GOSTR3410_2012_512");
						
						//
						// Key factories
						//
						put("KeyFactory.DiffieHellman", "ru.daltevan.crypto.provider.JDKKeyFactory$DH");
						
						// The GOST3410 key factory gathers plain-name aliases and four identifier
						// aliases, including the two ESDH/KDF identifiers.
						put("KeyFactory.GOST3410", "ru.daltevan.crypto.provider.JDKKeyFactory$GOST3410");
						put("Alg.Alias.KeyFactory.GOST-3410", "GOST3410");
						put("Alg.Alias.KeyFactory.GOST-3410-94", "GOST3410");
						put("Alg.Alias.KeyFactory."+CryptoProObjectIdentifiers.gostR3410_94, "GOST3410");
						put("Alg.Alias.KeyFactory."+CryptoProObjectIdentifiers.gostR3410_94_CryptoPro_ESDH, "GOST3410");
						put("Alg.Alias.KeyFactory."+DalteVanObjectIdentifiers.gostR3410_94, "GOST3410");
						put("Alg.Alias.KeyFactory."+DalteVanObjectIdentifiers.r3410_ESDH_r3411kdf, "GOST3410");

						put("KeyFactory.ECGOST3410", "ru.daltevan.crypto.provider.JDKKeyFactory$ECGOST3410");
						put("Alg.Alias.KeyFactory.ECGOST-3410", "ECGOST3410");
						put("Alg.Alias.KeyFactory.GOST-3410-2001", "ECGOST3410");
						put("Alg.Alias.KeyFactory.GOSTR3410-2001", "ECGOST3410");
						put("Alg.Alias.KeyFactory."+CryptoProObjectIdentifiers.gostR3410_2001, "ECGOST3410");
						put("Alg.Alias.KeyFactory."+CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_ESDH, "ECGOST3410");
						put("Alg.Alias.KeyFactory."+DalteVanObjectIdentifiers.gostR3410_2001, "ECGOST3410");
						put("Alg.Alias.KeyFactory."+DalteVanObjectIdentifiers.ecdh_singlePass_cofactor_r3411kdf, "ECGOST3410");

						
						put("KeyFactory.GOSTR3410-2012-256", "ru.daltevan.crypto.provider.JDKKeyFactory$ECGOST3410");
						put("Alg.Alias.KeyFactory."+TC26ObjectIdentifiers.tc26_gost3410_2012_256, "GOSTR3410-2012-256");
						put("Alg.Alias.KeyFactory."+TC26ObjectIdentifiers.tc26_agreement_gost3410_12_256, "GOSTR3410-2012-256");
						// The "OID." prefix supports lookups written as "OID." followed by the
						// dotted identifier, next to the bare-identifier alias.
						put("Alg.Alias.KeyFactory.OID."+TC26ObjectIdentifiers.tc26_gost3410_2012_256, "GOSTR3410-2012-256");
						
						put("KeyFactory.GOSTR3410-2012-512", "ru.daltevan.crypto.provider.JDKKeyFactory$ECGOST3410");
						put("Alg.Alias.KeyFactory."+TC26ObjectIdentifiers.tc26_gost3410_2012_512, "GOSTR3410-2012-512");
						put("Alg.Alias.KeyFactory."+TC26ObjectIdentifiers.tc26_agreement_gost3410_12_512, "GOSTR3410-2012-512");
						put("Alg.Alias.KeyFactory.OID."+TC26ObjectIdentifiers.tc26_agreement_gost3410_12_512, "GOSTR3410-2012-512");
						
						// PKCS#8, PKCS#11 and HSM key factories use separate classes, and only
						// PKCS#8 is given an ImplementedIn attribute below.
						put("KeyFactory.PKCS#8", "ru.daltevan.crypto.provider.JDKKeyFactory$PKCS8");
						put("Alg.Alias.KeyFactory.PKCS8", "PKCS#8");

						put("KeyFactory.PKCS#11", "ru.daltevan.crypto.provider.JDKKeyFactory$PKCS11");
						put("Alg.Alias.KeyFactory.PKCS11", "PKCS#11");

						put("KeyFactory.HSM", "ru.daltevan.crypto.provider.JDKKeyFactory$HSM");

						//
						// Additional AlgorithmParameters
						//
						put("AlgorithmParameters."+DalteVanObjectIdentifiers.gost28147_gfb, "ru.daltevan.crypto.provider.JDKAlgorithmParameters$IVAlgorithmParameters");
				
						//
						// Secret key factories
						//
						put("SecretKeyFactory.GOST28147", "ru.daltevan.crypto.provider.JCESecretKeyFactory$GOST28147");
						put("Alg.Alias.SecretKeyFactory."+DalteVanObjectIdentifiers.gost28147_gfb, "GOST28147");

						// PBE and PBES2 use separate classes, but all three aliases below point to
						// the PBE entry.
						put("SecretKeyFactory.PBEWITHGOST3411ANDGOST28147", "ru.daltevan.crypto.provider.JCESecretKeyFactory$PBEWithGOST3411AndGOST28147");
						put("SecretKeyFactory.PBES2WITHGOST3411ANDGOST28147", "ru.daltevan.crypto.provider.JCESecretKeyFactory$PBES2WITHGOST3411ANDGOST28147");
						put("Alg.Alias.SecretKeyFactory."+DalteVanObjectIdentifiers.pbeWithGost3411AndGost28147, "PBEWITHGOST3411ANDGOST28147");						
						put("Alg.Alias.SecretKeyFactory."+DalteVanObjectIdentifiers.pbeWithGost3411AndGost28147CFB, "PBEWITHGOST3411ANDGOST28147");
						// The digest identifier is also used as an alias in the Mac and
						// MessageDigest sections; aliases are kept per service type, so the same
						// identifier can lead to different services.
						put("Alg.Alias.SecretKeyFactory."+DalteVanObjectIdentifiers.gostR3411, "PBEWITHGOST3411ANDGOST28147");
						
						put("SecretKeyFactory.PBKDF2WithHmacGOSTR3411-2012-512", "ru.daltevan.crypto.provider.JCESecretKeyFactory$PBKDF2WithHmacGOSTR3411_2012_512");
						put("SecretKeyFactory.Kuznyechik", "ru.daltevan.crypto.provider.JCESecretKeyFactory$Kuznyechik");
						put("SecretKeyFactory.Magma", "ru.daltevan.crypto.provider.JCESecretKeyFactory$Magma");
						
						put("SecretKeyFactory.KuznyechikWRAP", "ru.daltevan.crypto.provider.JCESecretKeyFactory$KuznyechikWRAP");
						put("SecretKeyFactory.MagmaWRAP", "ru.daltevan.crypto.provider.JCESecretKeyFactory$MagmaWRAP");

						// This tree KDF is reachable only by its exact name.
						put("SecretKeyFactory.KDF_TREE_GOSTR3411_2012_256", "ru.daltevan.crypto.provider.JCESecretKeyFactory$KDF_TREE_GOSTR3411_2012_256");
						
						//
						// Macs
						//
						put("Mac.GOST28147", "ru.daltevan.crypto.provider.JCEMac$GOST28147_ISO");
						// The ISO GOST28147 MAC is the default for the bare name, and the CP and
						// SC variants must be asked for by suffix.
						put("Alg.Alias.Mac.GOST28147-ISO", "GOST28147");
						put("Mac.GOST28147-CP", "ru.daltevan.crypto.provider.JCEMac$GOST28147_CP");
						put("Mac.GOST28147-SC", "ru.daltevan.crypto.provider.JCEMac$GOST28147_SC");
						
						put("Mac.HmacGOST3411", "ru.daltevan.crypto.provider.JCEMac$Gost3411Default");
						put("Alg.Alias.Mac."+DalteVanObjectIdentifiers.gostR3411, "HmacGOST3411");
						put("Mac.HmacGOST3411-CP", "ru.daltevan.crypto.provider.JCEMac$Gost3411CP");
						// The HMAC and digest TEST variants have no aliases and need exact names.
						put("Mac.HmacGOST3411-TEST", "ru.daltevan.crypto.provider.JCEMac$Gost3411Test");

						put("Mac.HmacGOSTR3411-2012-256", "ru.daltevan.crypto.provider.JCEMac$GOSTR3411_2012_256");
						put("Alg.Alias.Mac."+TC26ObjectIdentifiers.tc26_hmac_gost3411_2012_256, "HmacGOSTR3411-2012-256");
						put("Alg.Alias.Mac.OID."+TC26ObjectIdentifiers.tc26_hmac_gost3411_2012_256, "HmacGOSTR3411-2012-256");
						put("Mac.HmacGOSTR3411-2012-512", "ru.daltevan.crypto.provider.JCEMac$GOSTR3411_2012_512");
						put("Alg.Alias.Mac."+TC26ObjectIdentifiers.tc26_hmac_gost3411_2012_512, "HmacGOSTR3411-2012-512");
						put("Alg.Alias.Mac.OID."+TC26ObjectIdentifiers.tc26_hmac_gost3411_2012_512, "HmacGOSTR3411-2012-512");
						
						// The OMAC entries have no aliases, so each mode is reached only by its
						// slash-separated name.
						put("Mac.Magma/OMAC", "ru.daltevan.crypto.provider.JCEMac$Magma");
						put("Mac.Magma/OMAC-ACPKM", "ru.daltevan.crypto.provider.JCEMac$Magma_ACPKM");
						put("Mac.Kuznyechik/OMAC", "ru.daltevan.crypto.provider.JCEMac$Kuznyechik");
						put("Mac.Kuznyechik/OMAC-ACPKM", "ru.daltevan.crypto.provider.JCEMac$Kuznyechik_ACPKM");
						
						//
						// Digests
						//
						put("MessageDigest.GOST3411", "ru.daltevan.crypto.provider.JDKMessageDigest$Gost3411Default");
						put("Alg.Alias.MessageDigest.GOST", "GOST3411");
						put("Alg.Alias.MessageDigest.GOST-3411", "GOST3411");
						put("Alg.Alias.MessageDigest.GOST-3411-94", "GOST3411");
						put("Alg.Alias.MessageDigest.GOST3411-DEFAULT", "GOST3411");
						// The DalteVan digest identifier selects the default variant.
						put("Alg.Alias.MessageDigest."+DalteVanObjectIdentifiers.gostR3411, "GOST3411");					
						
						put("MessageDigest.GOST3411-CP", "ru.daltevan.crypto.provider.JDKMessageDigest$Gost3411CP");
						// The CryptoPro digest identifier selects the CP variant, while the
						// DalteVan identifier above selects the default variant.
						put("Alg.Alias.MessageDigest."+CryptoProObjectIdentifiers.gostR3411, "GOST3411-CP");
						put("Alg.Alias.MessageDigest.GOSTR3411-94", "GOST3411-CP");
						put("MessageDigest.GOST3411-TEST", "ru.daltevan.crypto.provider.JDKMessageDigest$Gost3411Test");
						
						put("MessageDigest.GOSTR3411-2012-256", "ru.daltevan.crypto.provider.JDKMessageDigest$GOSTR3411_2012_256");
						put("Alg.Alias.MessageDigest."+TC26ObjectIdentifiers.tc26_gost3411_2012_256, "GOSTR3411-2012-256");
						put("Alg.Alias.MessageDigest.OID."+TC26ObjectIdentifiers.tc26_gost3411_2012_256, "GOSTR3411-2012-256");
						put("MessageDigest.GOSTR3411-2012-512", "ru.daltevan.crypto.provider.JDKMessageDigest$GOSTR3411_2012_512");
						put("Alg.Alias.MessageDigest."+TC26ObjectIdentifiers.tc26_gost3411_2012_512, "GOSTR3411-2012-512");
						put("Alg.Alias.MessageDigest.OID."+TC26ObjectIdentifiers.tc26_gost3411_2012_512, "GOSTR3411-2012-512");
						
						
						// "NULL" is registered with no aliases, so it is reached only by that
						// exact name.
						put("MessageDigest.NULL", "ru.daltevan.crypto.provider.JDKMessageDigest$NULL");
						
						//
						// Signatures
						//
						put("Signature.GOST3411withECGOST3410", "ru.daltevan.crypto.provider.JDKSignature$ECGOST3410");
						put("Alg.Alias.Signature.GOST3411-CPwithECGOST3410", "GOST3411withECGOST3410");
						put("Alg.Alias.Signature.GOST3411-CPwithECGOST3410-CP", "GOST3411withECGOST3410");
						put("Alg.Alias.Signature.GOST3411/ECGOST3410",  "GOST3411withECGOST3410");
						put("Alg.Alias.Signature.ECGOST3410",  "GOST3411withECGOST3410");
						put("Alg.Alias.Signature."+DalteVanObjectIdentifiers.gostR3411_94_with_gostR3410_2001, "GOST3411withECGOST3410");
						put("Alg.Alias.Signature."+CryptoProObjectIdentifiers.gostR3411_94_with_gostR3410_2001, "GOST3411withECGOST3410");
						
						// The NONE variants have no aliases and no KeySize attribute.
						put("Signature.NONEwithECGOST3410", "ru.daltevan.crypto.provider.JDKSignature$NONEwithECGOST3410");
						
						put("Signature.GOSTR3411-2012-256withGOSTR3410-2012-256", "ru.daltevan.crypto.provider.JDKSignature$GOSTR3411_2012_256withGOSTR3410_2012_256");
						put("Alg.Alias.Signature.GOSTR3410-2012-256", "GOSTR3411-2012-256withGOSTR3410-2012-256");
						put("Alg.Alias.Signature."+TC26ObjectIdentifiers.tc26_signwithdigest_gost3410_2012_256, "GOSTR3411-2012-256withGOSTR3410-2012-256");
						put("Alg.Alias.Signature.OID."+TC26ObjectIdentifiers.tc26_signwithdigest_gost3410_2012_256, "GOSTR3411-2012-256withGOSTR3410-2012-256");
						
						put("Signature.GOSTR3411-2012-512withGOSTR3410-2012-512", "ru.daltevan.crypto.provider.JDKSignature$GOSTR3411_2012_512withGOSTR3410_2012_512");
						put("Alg.Alias.Signature.GOSTR3410-2012-512", "GOSTR3411-2012-512withGOSTR3410-2012-512");
						put("Alg.Alias.Signature."+TC26ObjectIdentifiers.tc26_signwithdigest_gost3410_2012_512, "GOSTR3411-2012-512withGOSTR3410-2012-512");
						put("Alg.Alias.Signature.OID."+TC26ObjectIdentifiers.tc26_signwithdigest_gost3410_2012_512, "GOSTR3411-2012-512withGOSTR3410-2012-512");
						
						put("Signature.NONEwithGOSTR3410-2012-256", "ru.daltevan.crypto.provider.JDKSignature$NONEwithGOSTR3410_2012_256");
						put("Signature.NONEwithGOSTR3410-2012-512", "ru.daltevan.crypto.provider.JDKSignature$NONEwithGOSTR3410_2012_512");
						
						//
						// Certificate Stores
						//
						put("CertStore.Collection", "ru.daltevan.crypto.provider.CertStoreCollectionSpi");
						// "X509Store" is not one of the standard JCA engine types; these entries
						// are found only by code that looks up that type string in the provider.
						put("CertStore.LDAP", "ru.daltevan.crypto.provider.LDAPCertStoreSpi");
						put("X509Store.HTTP/CRL", "ru.daltevan.crypto.provider.X509StoreHttpCRLs");
						put("X509Store.HTTP/OCSP", "ru.daltevan.crypto.provider.X509StoreHttpOCSP");
						put("X509Store.HTTP/X509", "ru.daltevan.crypto.provider.X509StoreHttpX509");
						
						//
						// PKIX
						//
						put("CertPathBuilder.PKIX", "ru.daltevan.crypto.provider.PKIXCertPathBuilderSpi");
						// An attribute entry: the value "RFC3280" is returned as text when the
						// attribute is queried and is never loaded as a class.
						put("CertPathBuilder.PKIX ValidationAlgorithm", "RFC3280");
						put("CertPathValidator.PKIX", "ru.daltevan.crypto.provider.PKIXCertPathValidatorSpi");		
						put("CertPathValidator.PKIX ValidationAlgorithm", "RFC3280");
						
						//
						// Parameters
						//
						put("KeyPairGenerator.GOSTR3410-2012-256 KeySize", "256");
						put("KeyPairGenerator.GOSTR3410-2012-512 KeySize", "512");
						
						// The 2001 signature declares a 256 key size, the same as the 2012 256-bit
						// signature.
						put("Signature.GOST3411withECGOST3410 KeySize", "256");
						put("Signature.GOSTR3411-2012-256withGOSTR3410-2012-256 KeySize", "256");
						put("Signature.GOSTR3411-2012-512withGOSTR3410-2012-512 KeySize", "512");
						
						// Each attribute key names a service, then a space, then the attribute;
						// writing the same key twice would replace the earlier value, because
						// Provider.put overwrites.
						put("SecureRandom.GOST28147PRNG ImplementedIn", "Software");
						put("AlgorithmParameters.ECGOST3410 ImplementedIn", "Software");
						put("KeyPairGenerator.GOSTR3410-2012-256 ImplementedIn", "Software");
						put("KeyPairGenerator.GOSTR3410-2012-512 ImplementedIn", "Software");
						put("Signature.GOSTR3411-2012-256withGOSTR3410-2012-256 ImplementedIn", "Software");
						put("Signature.GOSTR3411-2012-512withGOSTR3410-2012-512 ImplementedIn", "Software");
						put("MessageDigest.GOST3411 ImplementedIn", "Software");
						put("MessageDigest.GOST3411-CP ImplementedIn", "Software");
						put("MessageDigest.GOSTR3411-2012-256 ImplementedIn", "Software");
						// ImplementedIn "Software" is set only on the services listed here; every
						// other service has no such attribute.
						put("MessageDigest.GOSTR3411-2012-512 ImplementedIn", "Software");
						put("KeyFactory.ECGOST3410 ImplementedIn", "Software");
						put("KeyFactory.GOSTR3410-2012-256 ImplementedIn", "Software");
						put("KeyFactory.GOSTR3410-2012-512 ImplementedIn", "Software");
						put("KeyFactory.PKCS#8 ImplementedIn", "Software");
						put("CertificateFactory.X509 ImplementedIn", "Software");
						
						// The PrivilegedAction's result is not used by the constructor, so
						// returning null has no effect.
						return null;
					}
				}
		);
	}
}

/*
 * Adapts GOST R 34.10-2012 elliptic-curve and Diffie-Hellman key generation engines to the JCA
 * KeyPairGenerator contract, with one static nested subclass per registered algorithm name. Each
 * working subclass follows the same order: an initialize call checks the parameter spec and random
 * source, builds engine parameters, initialises the engine and sets the shared initialized flag.
 * generateKeyPair refuses to run until that flag is set, then takes the engine's parameter pair
 * (public first, private second) and wraps each half in a JDK key object. The PKCS#11 variant
 * places the key pair on a token described by module, slot, key name and PIN, and hands back a
 * private key that refers to the token entry by user, slot and alias.
 */
package ru.daltevan.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.spec.DHParameterSpec;

import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import ru.daltevan.crypto.params.ECGOST3410PrivateKeyParameters;
import ru.daltevan.crypto.params.ECGOST3410PublicKeyParameters;
import ru.daltevan.crypto.params.TokenKeyParameters;
import ru.daltevan.sccsp_obfuscated.CipherParametersPair;
import ru.daltevan.sccsp_obfuscated.DomainParameters;
import ru.daltevan.sccsp_obfuscated.EcKeyGenerationParameters;
import ru.daltevan.sccsp_obfuscated.Gost3410KeyGenParams;
import ru.daltevan.sccsp_obfuscated.Gost3410PrivateParams;
import ru.daltevan.sccsp_obfuscated.Gost3410PublicParams;
import ru.daltevan.sccsp_obfuscated.GostKeyGenParameters;
import ru.daltevan.sccsp_obfuscated.GostKeyPairGenerator;
import ru.daltevan.sccsp_obfuscated.EcGost3410KeyPairGenerator;
import ru.daltevan.sccsp_obfuscated.KeyPairSource;
import ru.daltevan.sccsp_obfuscated.Pkcs11EcKeyGenerator;

public abstract class JDKKeyPairGenerator extends KeyPairGenerator
{
    /**
     * Assigned only by DH (constructor and initialize(int, SecureRandom)); the GOST subclasses
     * pass their random source straight into engine parameters instead.
     */
    SecureRandom random;
    /**
     * Set to true only after an engine has been initialised; every working generateKeyPair checks
     * it first and throws IllegalStateException while it is false.
     */
    boolean initialized = false;

    public JDKKeyPairGenerator(String algorithm) {
        super(algorithm);
    }

    public static class PKCS11_GOSTR3410_2012 extends JDKKeyPairGenerator
    {
        /**
         * Created and initialised in configure; before that it is null, which the initialized
         * check keeps generateKeyPair from reaching.
         */
        KeyPairSource generator;
        AlgorithmParameterSpec spec;
        /**
         * Replaced in configure by either the 512-bit or the 256-bit algorithm name, so
         * getAlgorithm reports the curve size once initialised and the PKCS#11 name before.
         */
        private String algorithmName = "PKCS#11-GOSTR3410-2012";

        public PKCS11_GOSTR3410_2012()
        {
            super("PKCS#11-GOSTR3410-2012");
        }

        public KeyPair generateKeyPair()
        {
            if(!initialized) {
                throw new IllegalStateException("PKCS#11 KeyPairGenerator not initialized");
            }

            if(spec instanceof ECGOST3410ParameterSpec) {
                ECGOST3410ParameterSpec prspec = ((ECGOST3410ParameterSpec) spec);

                // The pair's first element is the public point parameters and its second holds
                // token references rather than private key material; both casts depend on the
                // token-backed engine producing those types.
                CipherParametersPair pair = generator.generateKeyPair();
                ECGOST3410PublicKeyParameters pubKey = (ECGOST3410PublicKeyParameters) pair.getFirst();
                TokenKeyParameters priKey = (TokenKeyParameters) pair.getSecond();
                JDKECGOST3410PublicKey pub = new JDKECGOST3410PublicKey(algorithmName, pubKey, prspec);
                // The private key is built from the token entry's user, slot and alias, then
                // linked to the public key so both halves describe the same token key.
                JDKPKCS11PrivateKey pri = new JDKPKCS11PrivateKey(priKey.getUser(), priKey.getSlot(), priKey.getAlias());
                pri.setPublicKey(pub);

                return new KeyPair(pub, pri);
            }

            return null;
        }

        public String getAlgorithm()
        {
            return algorithmName;
        }

        public void initialize(int i, SecureRandom random) {
            throw new UnsupportedOperationException("not implemented");
        }

        /**
         * Accepts only a PKCS11ParameterSpec wrapper; its inner spec must in turn be an
         * ECGOST3410ParameterSpec, or configure throws IllegalArgumentException rather than
         * InvalidAlgorithmParameterException.
         */
        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            if(spec instanceof PKCS11ParameterSpec)
            {
                configure((PKCS11ParameterSpec)spec, random);
                return;
            }

            throw new InvalidAlgorithmParameterException("parameter object not a PKCS11ParameterSpec");
        }

        private void configure(PKCS11ParameterSpec spec, SecureRandom random)
        {
            if(null == spec)
                throw new IllegalArgumentException("null AlgorithmParameterSpec parameter passed");

            AlgorithmParameterSpec innerSpec = spec.getAlgorithmParameterSpec();
            if(!(innerSpec instanceof ECGOST3410ParameterSpec)) {
                throw new IllegalArgumentException("unknown AlgorithmParameterSpec type: " + spec.getClass().getName());
            }
            this.spec = innerSpec;

            generator = new Pkcs11EcKeyGenerator();

            ECGOST3410ParameterSpec prspec = ((ECGOST3410ParameterSpec)this.spec);
            // The curve size is chosen from the parameter set name: for example
            // "GOSTR3410-2012-512-A" contains "2012-512" and gives the 512-bit name, while "CP-XA"
            // falls to the 256-bit branch.
            if(prspec.getName().contains("2012-512"))
            {
                algorithmName = "GOSTR3410-2012-512";
                if(!prspec.getName().contains("2012"))
                    prspec.setDigestParamSetOID(TC26ObjectIdentifiers.tc26_gost3411_2012_512.getId());
            }
            else
            {
                algorithmName = "GOSTR3410-2012-256";
                if(!prspec.getName().contains("2012"))
                    prspec.setDigestParamSetOID(TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId());
            }

            // The token location and credentials from the outer spec travel with the domain
            // parameters so the engine can open the right module and slot when it generates the
            // pair.
            Gost3410KeyGenParams params = new Gost3410KeyGenParams(algorithmName, prspec.getECDomainParameters(), random);
            params.setModuleName(spec.getModuleName());
            params.setSlotNumber(spec.getSlotNumber());
            params.setKeyName(spec.getKeyName());
            params.setPin(spec.getPIN());

            // The engine must be initialised before the flag is set, so a failure in init leaves
            // the generator unusable instead of half-configured.
            generator.init(params);
            initialized = true;
        }
    }

    public static class PKCS11 extends JDKKeyPairGenerator
    {
        public PKCS11() {
            super("PKCS#11");
        }

        private final String algorithm = "PKCS#11";

        public KeyPair generateKeyPair()
        {
            throw new UnsupportedOperationException("not implemented");
        }

        public String getAlgorithm()
        {
            return algorithm;
        }

        public void initialize(int i, SecureRandom random) {
            throw new UnsupportedOperationException("not implemented");
        }

        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            throw new UnsupportedOperationException("not implemented");
        }
    }

    /**
     * Software generator for 512-bit curves; the parameter set name must be one of the six names
     * in allowedNames.
     */
    public static class GOSTR3410_2012_512 extends JDKKeyPairGenerator
    {
        // parameter set names accepted by this generator
        private static final Set allowedNames = new HashSet();
        // parameter set names that get the 512-bit digest parameter OID
        private static final Set digestOidNames = new HashSet();
        ECGOST3410ParameterSpec spec;
        EcKeyGenerationParameters generator;
        /**
         * One engine per generator instance; every successful initialize call reinitialises it
         * with fresh domain parameters and random source.
         */
        EcGost3410KeyPairGenerator engine = new EcGost3410KeyPairGenerator();

        static {
            // Both sets are filled once when the class loads; only the three names without the
            // TC26 prefix also get the digest OID set.
            allowedNames.add("GOSTR3410-2012-512-A");
            allowedNames.add("GOSTR3410-2012-512-B");
            allowedNames.add("GOSTR3410-2012-512-C");
            allowedNames.add("TC26-GOSTR3410-2012-512-A");
            allowedNames.add("TC26-GOSTR3410-2012-512-B");
            allowedNames.add("TC26-GOSTR3410-2012-512-C");

            digestOidNames.add("GOSTR3410-2012-512-A");
            digestOidNames.add("GOSTR3410-2012-512-B");
            digestOidNames.add("GOSTR3410-2012-512-C");
        }

        public GOSTR3410_2012_512()
        {
            super("GOSTR3410-2012-512");
        }

        public KeyPair generateKeyPair()
        {
            if(!initialized) {
                throw new IllegalStateException("GOSTR3410-2012-512 KeyPairGenerator not initialized");
            }

            CipherParametersPair pair = engine.generateKeyPair();
            ECGOST3410PublicKeyParameters pubKey = (ECGOST3410PublicKeyParameters) pair.getFirst();
            ECGOST3410PrivateKeyParameters priKey = (ECGOST3410PrivateKeyParameters) pair.getSecond();

            // Both keys are given the same spec object, which configure may already have altered
            // by setting its digest parameter OID.
            return new KeyPair(
                    new JDKECGOST3410PublicKey("GOSTR3410-2012-512", pubKey, spec),
                    new JDKECGOST3410PrivateKey("GOSTR3410-2012-512", priKey, spec)
            );
        }

        /**
         * Only a key size of exactly 512 is accepted; it selects the "GOSTR3410-2012-512-A"
         * parameter set.
         */
        public void initialize(int keySize, SecureRandom random)
        {
            if(keySize != 512)
                throw new IllegalArgumentException("GOSTR3410-2012-512 keysize must be 512");

            configure(new ECGOST3410ParameterSpec("GOSTR3410-2012-512-A"), random);
        }

        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException
        {
            if(spec instanceof ECGOST3410ParameterSpec)
            {
                configure((ECGOST3410ParameterSpec)spec, random);
                return;
            }

            throw new InvalidAlgorithmParameterException("parameter object not a ECGOST3410ParameterSpec");
        }

        private void configure(ECGOST3410ParameterSpec spec, SecureRandom random)
        {
            // Random selection: a null argument is replaced by the default source, and if there is
            // none the call fails; a non-null argument that fails isGost28147SecureRandom is also
            // replaced whenever a default exists, so the caller's source is kept only if it passes
            // that check or no default is available.
            if(null == random) {
                random = JDKUtils.getDefaultSecureRandom();
                if(random == null)
                    throw new IllegalArgumentException("secure random required");
            } else {
                if(!JDKUtils.isGost28147SecureRandom(random) && JDKUtils.getDefaultSecureRandom() != null) {
                    random = JDKUtils.getDefaultSecureRandom();
                }
            }

            // The name check runs after random selection, so an unknown name still throws even
            // when a usable random source was found.
            if(!allowedNames.contains(spec.getName())) {
                throw new IllegalArgumentException("unknown or unsupported parameters: " + spec.getName());
            }

            // This mutates the caller's spec object; for example "GOSTR3410-2012-512-B" gets the
            // 512-bit GOST R 34.11-2012 digest OID, while "TC26-GOSTR3410-2012-512-B" is accepted
            // but left unchanged.
            if(digestOidNames.contains(spec.getName())) {
                spec.setDigestParamSetOID(TC26ObjectIdentifiers.tc26_gost3411_2012_512.getId());
            }

            // The spec is stored before the engine is initialised so generateKeyPair can attach
            // the same spec to both keys it returns.
            this.spec = spec;
            generator = new EcKeyGenerationParameters(spec.getECDomainParameters(), random);
            engine.init(generator);
            initialized = true;
        }
    }

    /**
     * Software generator for 256-bit curves, laid out like the 512-bit one but with fourteen
     * accepted names and the 256-bit digest OID.
     */
    public static class GOSTR3410_2012_256 extends JDKKeyPairGenerator
    {
        // parameter set names accepted by this generator
        private static final Set allowedNames = new HashSet();
        // parameter set names that get the 256-bit digest parameter OID
        private static final Set digestOidNames = new HashSet();
        ECGOST3410ParameterSpec spec;
        EcKeyGenerationParameters generator;
        EcGost3410KeyPairGenerator engine = new EcGost3410KeyPairGenerator();

        static {
            allowedNames.add("CP-A");
            allowedNames.add("CP-B");
            allowedNames.add("CP-C");
            allowedNames.add("CP-XA");
            allowedNames.add("CP-XB");
            allowedNames.add("GOSTR3410-2012-256-A");
            allowedNames.add("GOSTR3410-2012-256-B");
            allowedNames.add("GOSTR3410-2012-256-C");
            allowedNames.add("GOSTR3410-2012-256-XA");
            allowedNames.add("GOSTR3410-2012-256-XB");
            allowedNames.add("TC26-GOSTR3410-2012-256-A");
            allowedNames.add("TC26-GOSTR3410-2012-256-B");
            allowedNames.add("TC26-GOSTR3410-2012-256-C");
            allowedNames.add("TC26-GOSTR3410-2012-256-D");

            // Ten of the fourteen accepted names get the digest OID; the four TC26-prefixed names,
            // including "TC26-GOSTR3410-2012-256-D", are accepted without it.
            digestOidNames.add("CP-A");
            digestOidNames.add("CP-B");
            digestOidNames.add("CP-C");
            digestOidNames.add("CP-XA");
            digestOidNames.add("CP-XB");
            digestOidNames.add("GOSTR3410-2012-256-A");
            digestOidNames.add("GOSTR3410-2012-256-B");
            digestOidNames.add("GOSTR3410-2012-256-C");
            digestOidNames.add("GOSTR3410-2012-256-XA");
            digestOidNames.add("GOSTR3410-2012-256-XB");
        }

        public GOSTR3410_2012_256()
        {
            super("GOSTR3410-2012-256");
        }

        public KeyPair generateKeyPair()
        {
            if(!initialized) {
                throw new IllegalStateException("GOSTR3410-2012-256 KeyPairGenerator not initialized");
            }

            CipherParametersPair pair = engine.generateKeyPair();
            ECGOST3410PublicKeyParameters pubKey = (ECGOST3410PublicKeyParameters) pair.getFirst();
            ECGOST3410PrivateKeyParameters priKey = (ECGOST3410PrivateKeyParameters) pair.getSecond();

            return new KeyPair(
                    new JDKECGOST3410PublicKey("GOSTR3410-2012-256", pubKey, spec),
                    new JDKECGOST3410PrivateKey("GOSTR3410-2012-256", priKey, spec)
            );
        }

        public void initialize(int keySize, SecureRandom random)
        {
            // Only a key size of exactly 256 is accepted; it selects the "CP-XA" parameter set,
            // which is also in digestOidNames and so receives the 256-bit digest OID in configure.
            if(keySize != 256)
                throw new IllegalArgumentException("GOSTR3410-2012-256 keysize must be 256");

            configure(new ECGOST3410ParameterSpec("CP-XA"), random);
        }

        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException
        {
            if(spec instanceof ECGOST3410ParameterSpec)
            {
                configure((ECGOST3410ParameterSpec)spec, random);
                return;
            }

            throw new InvalidAlgorithmParameterException("parameter object not a ECGOST3410ParameterSpec");
        }

        private void configure(ECGOST3410ParameterSpec spec, SecureRandom random)
        {
            // Same random selection as the 512-bit generator: null falls back to the default
            // source or fails, and a source that fails isGost28147SecureRandom is swapped for the
            // default when one exists.
            if(null == random) {
                random = JDKUtils.getDefaultSecureRandom();
                if(random == null)
                    throw new IllegalArgumentException("secure random required");
            } else {
                if(!JDKUtils.isGost28147SecureRandom(random) && JDKUtils.getDefaultSecureRandom() != null) {
                    random = JDKUtils.getDefaultSecureRandom();
                }
            }

            if(!allowedNames.contains(spec.getName())) {
                throw new IllegalArgumentException("unknown or unsupported parameters: " + spec.getName());
            }

            if(digestOidNames.contains(spec.getName())) {
                spec.setDigestParamSetOID(TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId());
            }

            this.spec = spec;
            generator = new EcKeyGenerationParameters(spec.getECDomainParameters(), random);
            engine.init(generator);
            initialized = true;
        }
    }

    /**
     * Registered under the old algorithm name only to reject it: every initialize and
     * generateKeyPair call throws.
     */
    public static class ECGOST3410 extends JDKKeyPairGenerator
    {
        public ECGOST3410() {
            super("ECGOST3410");
        }

        public KeyPair generateKeyPair() {
            throw new UnsupportedOperationException("obsolete algorithm: ECGOST3410");
        }

        public void initialize(int i, SecureRandom random) {
            throw new IllegalArgumentException("obsolete algorithm: ECGOST3410");
        }

        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            throw new IllegalArgumentException("obsolete algorithm: ECGOST3410");
        }
    }

    /**
     * Only the spec-based initialize sets initialized.
     */
    public static class DH extends JDKKeyPairGenerator {
        /**
         * Engine parameters are built only by the spec-based initialize; keySize is recorded by
         * initialize(int, SecureRandom) but never read in the shown methods.
         */
        GostKeyGenParameters generatorParams;
        GostKeyPairGenerator engine = new GostKeyPairGenerator();
        int keySize;

        public DH() {
            super("DH");
            // The constructor gives the random field a default, but
            // initialize(AlgorithmParameterSpec, SecureRandom) passes its own argument to the
            // engine instead of this field.
            random = new SecureRandom();
        }

        public KeyPair generateKeyPair()
        {
            if(!initialized) {
                throw new IllegalStateException("DH not initialized");
            }

            // The pair's first element must be the GOST 34.10 public parameters and its second the
            // private parameters; the engine initialised from DH domain parameters supplies them
            // in that order.
            CipherParametersPair pair = engine.generateKeyPair();
            Gost3410PublicParams pubKey = (Gost3410PublicParams)pair.getFirst();
            Gost3410PrivateParams priKey = (Gost3410PrivateParams)pair.getSecond();

            return new KeyPair(
                    new JDKDHPublicKey(pubKey),
                    new JDKDHPrivateKey(priKey)
            );
        }

        /**
         * Records size and random only. initialized stays false, so generateKeyPair still throws
         * after this call alone.
         */
        public void initialize(int i, SecureRandom random) {
            this.keySize = i;
            this.random = random;
        }

        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            if(!(spec instanceof DHParameterSpec))
                throw new InvalidAlgorithmParameterException("DHParameterSpec required");

            DHParameterSpec spec1 = (DHParameterSpec)spec;
            // The DHParameterSpec's prime p, generator g and private value length l are copied
            // into the domain parameters used by the engine.
            generatorParams = new GostKeyGenParameters(random, new DomainParameters(spec1.getP(), spec1.getG(), spec1.getL()));

            engine.init(generatorParams);
            initialized = true;
        }
    }
}

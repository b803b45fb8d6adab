/*
 * Generates GOST 34.10 elliptic-curve key pairs on a hardware security module through the JCA
 * KeyPairGenerator interface. The caller must first call initialize with an HSMParameterSpec that
 * wraps an ECGOST3410ParameterSpec. configure checks the curve name against the subclass's allowed
 * set, puts the device URL, alias and PIN into HSMKeyGenerationParameters, and initializes a new
 * helper KeyPairSource with them. generateKeyPair then asks that helper for a pair, wrapping the
 * public part as a JDKECGOST3410PublicKey and the private part as a JDKHSMPrivateKey that names
 * the key by user and alias.
 */
package ru.daltevan.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashSet;
import java.util.Set;

import ru.daltevan.crypto.params.ECGOST3410PublicKeyParameters;
import ru.daltevan.crypto.params.PasswordKeyParameters;
import ru.daltevan.sccsp_obfuscated.CipherParametersPair;
import ru.daltevan.sccsp_obfuscated.HSMKeyGenerationParameters;
import ru.daltevan.sccsp_obfuscated.KeyPairSource;

/**
 * <p>
 * Implements the HSM KeyPairGenerator JCA algorithms.
 * </p>
 *
 */
public abstract class HSMKeyPairGenerator extends KeyPairGenerator
{
    /**
     * Becomes true only when configure completes; generateKeyPair throws IllegalStateException
     * while it is false.
     */
    boolean initialized = false;

    public HSMKeyPairGenerator(String algorithm)
    {
        super(algorithm);
    }
    
    /**
     * Shared base for the three algorithm variants. Each variant passes its JCA algorithm name and
     * the set of curve names it accepts.
     */
    private static abstract class ECGOST3410 extends HSMKeyPairGenerator
    {
        private AlgorithmParameterSpec parameterSpec;
        private final Set<String> names;
        private KeyPairSource helper;
        
        private ECGOST3410(String algorithm,  Set<String> names)
        {
            super(algorithm);
            this.names = names;
        }
        
        private void configure(HSMParameterSpec parameterSpec, SecureRandom random)
        {
            if (parameterSpec == null)
            {
                throw new IllegalArgumentException("null AlgorithmParameterSpec parameter passed");
            }
            
            // Cleared before any check, so a rejected reconfiguration also leaves the generator
            // unusable instead of still tied to the previous helper.
            this.initialized = false;
            
            this.parameterSpec = parameterSpec.getAlgorithmParameterSpec();
            
            if (!(this.parameterSpec instanceof ECGOST3410ParameterSpec))
            {
                throw new IllegalArgumentException("unknown AlgorithmParameterSpec type: " + parameterSpec.getClass().getName());
            }
            
            this.helper = new ru.daltevan.sccsp_obfuscated.HSMKeyPairGenerator();
            
            ECGOST3410ParameterSpec spec = (ECGOST3410ParameterSpec)this.parameterSpec;
    
            // Example: GOSTR3410_2012_512 rejects "CP-A", because that name is only in the 2001
            // and 2012-256 sets.
            if (!names.contains(spec.getName()))
            {
                throw new IllegalArgumentException("unknown or unsupported parameters: " + spec.getName());
            }
            
            // The key generation parameters take this generator's algorithm name and the curve's
            // domain parameters. The URL, alias and PIN come from the outer HSM spec.
            HSMKeyGenerationParameters p = new HSMKeyGenerationParameters(this.getAlgorithm(), spec.getECDomainParameters());
            
            p.setUrl(parameterSpec.getUrl());
            p.setAlias(parameterSpec.getAlias());
            p.setPIN(parameterSpec.getPIN());
            
            
            // initialized is set only after helper.init returns, so a failing init leaves the
            // generator unusable.
            this.helper.init(p);
    
            this.initialized = true;
        }
        
        @Override
        public KeyPair generateKeyPair()
        {
            if (!initialized)
            {
                throw new IllegalStateException("HSM KeyPairGenerator not initialized");
            }
            
            if (this.parameterSpec instanceof ECGOST3410ParameterSpec)
            {
                ECGOST3410ParameterSpec parameterSpec = (ECGOST3410ParameterSpec)this.parameterSpec;
                
                CipherParametersPair p = this.helper.generateKeyPair();
    
                // The helper's pair must hold the public parameters first and a
                // PasswordKeyParameters second; any other types raise ClassCastException.
                ECGOST3410PublicKeyParameters pub = (ECGOST3410PublicKeyParameters)p.getFirst();
                PasswordKeyParameters priv = (PasswordKeyParameters)p.getSecond();
    
                JDKECGOST3410PublicKey pk = new JDKECGOST3410PublicKey(this.getAlgorithm(), pub, parameterSpec);
                
                // The private key holds only the user and alias of the key on the device and keeps
                // a reference to the matching public key.
                JDKHSMPrivateKey sk = new JDKHSMPrivateKey(priv.getUser(), priv.getAlias());
                sk.setPublicKey(pk);
                
                return new KeyPair(pk, sk);
            }
            
            return null;
        }
        
        @Override
        public void initialize(int keySize, SecureRandom random)
        {
            // Key-size initialization is rejected; a named curve must arrive through an
            // HSMParameterSpec.
            throw new UnsupportedOperationException("not implemented");
        }
        
        @Override
        public void initialize(AlgorithmParameterSpec parameterSpec, SecureRandom random) throws InvalidAlgorithmParameterException
        {
            // Any other spec type, including a bare ECGOST3410ParameterSpec, fails here with the
            // checked exception. Problems found inside configure surface as
            // IllegalArgumentException instead.
            if (!(parameterSpec instanceof HSMParameterSpec))
            {
                throw new InvalidAlgorithmParameterException("parameter object not a HSMParameterSpec");
            }
            
            configure((HSMParameterSpec)parameterSpec, random);
        }
    }
    
    // ECGOST
    public static class GOSTR3410_2001 extends ECGOST3410
    {
        /**
         * Five curve names, all of which the 2012-256 generator also accepts.
         */
        private static final Set<String> names = new HashSet<String>();
        
        static
        {
            names.add("CP-A");
            names.add("CP-B");
            names.add("CP-C");
            names.add("CP-XA");
            names.add("CP-XB");
        }

        public GOSTR3410_2001()
        {
            super("ECGOST3410", names);
        }
    }
    
    public static class GOSTR3410_2012_256 extends ECGOST3410
    {
        /**
         * Fourteen names: the five 2001 names plus the 2012 256-bit names, with and without the
         * TC26 prefix.
         */
        private static final Set<String> names = new HashSet<String>();
    
        static
        {
            names.add("CP-A");
            names.add("CP-B");
            names.add("CP-C");
            names.add("CP-XA");
            names.add("CP-XB");
            names.add("GOSTR3410-2012-256-A");
            names.add("GOSTR3410-2012-256-B");
            names.add("GOSTR3410-2012-256-C");
            names.add("GOSTR3410-2012-256-XA");
            names.add("GOSTR3410-2012-256-XB");
            names.add("TC26-GOSTR3410-2012-256-A");
            names.add("TC26-GOSTR3410-2012-256-B");
            names.add("TC26-GOSTR3410-2012-256-C");
            names.add("TC26-GOSTR3410-2012-256-D");
        }
    
        public GOSTR3410_2012_256()
        {
            super("GOSTR3410-2012-256", names);
        }
    }
    
    public static class GOSTR3410_2012_512 extends ECGOST3410
    {
        /**
         * Only 512-bit names appear, so this set shares no name with the other two.
         */
        private static final Set<String> names = new HashSet<String>();
    
        static
        {
            names.add("GOSTR3410-2012-512-A");
            names.add("GOSTR3410-2012-512-B");
            names.add("GOSTR3410-2012-512-C");
            names.add("TC26-GOSTR3410-2012-512-A");
            names.add("TC26-GOSTR3410-2012-512-B");
            names.add("TC26-GOSTR3410-2012-512-C");
        }
    
        public GOSTR3410_2012_512()
        {
            super("GOSTR3410-2012-512", names);
        }
    }
    
}

/*
 * Provides JCA AlgorithmParameters for Kuznyechik and Magma CTR-ACPKM. The abstract base checks
 * the format name and the requested spec class before handing off to the subclass. GOSTR3412_2015
 * keeps a single GOST3413ParameterSpec, set either directly from a spec or by decoding DER, and
 * encodes only its IV back. A spec must be set before it is encoded or requested.
 */
package ru.daltevan.crypto.provider;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import ru.daltevan.sccsp_obfuscated.Gost341215EncryptionParameters;

public abstract class JDKAlgorithmParameters extends AlgorithmParametersSpi
{
    protected boolean isASN1FormatString(String format)
    {
        // A null format counts as ASN.1; the name match is case-sensitive, so asn.1 is refused.
        return format == null || format.equals("ASN.1");
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
        throws InvalidParameterSpecException
    {
        if (paramSpec == null)
        {
            // A null class is refused here so subclasses can call methods on paramSpec freely.
            throw new NullPointerException("argument to getParameterSpec must not be null");
        }

        return localEngineGetParameterSpec(paramSpec);
    }

    protected abstract AlgorithmParameterSpec localEngineGetParameterSpec(Class paramSpec)
        throws InvalidParameterSpecException;

    /**
     * Kuznyechik and Magma CTR-ACPKM parameters. The encoding is GOST R 34.12-2015
     * Gost3412-15-Encryption-Parameters: SEQUENCE { ukm OCTET STRING }, the ukm being the spec's IV.
     */
    public static class GOSTR3412_2015 extends JDKAlgorithmParameters
    {
        private GOST3413ParameterSpec spec;

        protected byte[] engineGetEncoded()
            throws IOException
        {
            // Only the IV is written; s and the section size are not carried, so decoding must
            // recover them from the ukm length.
            return new DERSequence(new DEROctetString(spec.getIv())).getEncoded();
        }

        protected byte[] engineGetEncoded(String format)
            throws IOException
        {
            if (isASN1FormatString(format))
            {
                return engineGetEncoded();
            }

            // Any format other than ASN.1 yields null rather than an exception.
            return null;
        }

        protected AlgorithmParameterSpec localEngineGetParameterSpec(Class paramSpec)
            throws InvalidParameterSpecException
        {
            // isInstance accepts any class the stored spec belongs to, e.g. GOST3413ParameterSpec
            // or AlgorithmParameterSpec; before init the spec is null and every request fails.
            if (paramSpec.isInstance(spec))
            {
                return spec;
            }

            throw new InvalidParameterSpecException("unknown parameter spec passed to GOST R 34.12-2015 parameters object.");
        }

        protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException
        {
            if (!(paramSpec instanceof GOST3413ParameterSpec))
            {
                throw new InvalidParameterSpecException("GOST3413ParameterSpec required to initialise a GOST R 34.12-2015 parameters algorithm parameters object");
            }

            // The spec is kept as given, without copying.
            this.spec = (GOST3413ParameterSpec)paramSpec;
        }

        /**
         * The encoding holds the ukm only: a 12-byte ukm is read as Magma (s 64, section 2^16),
         * any other as Kuznyechik (s 128, section 2^21), the values the CMS code uses.
         */
        protected void engineInit(byte[] params)
            throws IOException
        {
            try
            {
                // The whole ukm becomes the spec's IV; JCEStreamCipher later uses only its first 4
                // or 8 bytes.
                byte[] ukm = Gost341215EncryptionParameters.getInstance(ASN1Object.fromByteArray(params)).getUkm().getOctets();

                this.spec = ukm.length == 12
                    ? new GOST3413ParameterSpec.CTR_ACPKM(ukm, 64, 65536)
                    : new GOST3413ParameterSpec.CTR_ACPKM(ukm, 128, 2097152);
            }
            catch (ClassCastException e)
            {
                // A wrongly shaped structure that fails a cast, or is rejected with
                // IllegalArgumentException, becomes the IOException this method declares.
                throw new IOException("Not a valid GOST R 34.12-2015 Parameter encoding.");
            }
            catch (IllegalArgumentException e)
            {
                throw new IOException("Not a valid GOST R 34.12-2015 Parameter encoding.");
            }
        }

        protected void engineInit(byte[] params, String format)
            throws IOException
        {
            if (isASN1FormatString(format))
            {
                engineInit(params);
                return;
            }

            // Non-ASN.1 formats fail here with an exception, unlike engineGetEncoded, which
            // returns null.
            throw new IOException("Unknown parameter format " + format);
        }

        protected String engineToString()
        {
            return "GOST R 34.12-2015 Parameters";
        }
    }
}

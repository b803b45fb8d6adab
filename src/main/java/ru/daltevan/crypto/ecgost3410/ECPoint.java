/*
 * Serves as the base for curve points: subclasses supply addition, doubling, subtraction, infinity
 * handling and coordinates, while this class supplies encoding and scalar multiplication. mul goes
 * to a native routine when the provider reports its library as loaded; that routine gets the curve
 * identified by its b coefficient and the point in uncompressed encoding. Otherwise mul uses a
 * fixed-base windowed method when the point owns a PrecomputedTable, and signed double-and-add
 * when it does not. fbwInit creates that table, and getInstance makes new points of the same
 * representation.
 */
package ru.daltevan.crypto.ecgost3410;

import java.math.BigInteger;

import ru.daltevan.crypto.provider.JCEAndroidProvider;

public abstract class ECPoint
{
	ECurve curve;
	ECFieldElement x, y, z;
	/**
	 * Set by fbwInit; mulWithJava takes the windowed path only when this is non-null.
	 */
	PrecomputedTable precomputed; 
    /**
     * Read once when the class loads; when true, no tables are built and every mul call goes
     * through native code.
     */
    private static boolean	nativeEnabled = JCEAndroidProvider.nativeLoaded;
	
	/**
	 * Identifies the curve by its b coefficient alone and returns the name passed to the native
	 * routine; any other b throws RuntimeException.
	 */
	private String getCurveName(ECurve curve) {
		if (curve.getB().x.equals(GostCurves.CRYPTOPRO_A.getCurveB())) {
			return "CP-A";
		}
		if (curve.getB().x.equals(GostCurves.CRYPTOPRO_B.getCurveB())) {
			return "CP-B";
		}
		if (curve.getB().x.equals(GostCurves.CRYPTOPRO_C.getCurveB())) {
			return "CP-C";
		}
		if (curve.getB().x.equals(GostCurves.SECP256R1.getCurveB())) {
			return "SECP256R1";
		}
		if (curve.getB().x.equals(GostCurves.GOST2001_TEST.getCurveB())) {
			return "TEST";
		}
		if (curve.getB().x.equals(GostCurves.TC26_256_A.getCurveB())) {
			return "TC26-GOSTR3410-2012-256-A";
		}
		if (curve.getB().x.equals(GostCurves.TC26_512_A.getCurveB())) {
			return "TC26-GOSTR3410-2012-512-A";
		}
		if (curve.getB().x.equals(GostCurves.TC26_512_B.getCurveB())) {
			return "TC26-GOSTR3410-2012-512-B";
		}
		if (curve.getB().x.equals(GostCurves.TC26_512_C.getCurveB())) {
			return "TC26-GOSTR3410-2012-512-C";
		}
		if (curve.getB().x.equals(GostCurves.GOST2012_512_TEST.getCurveB())) {
			return "TC26-GOSTR3410-2012-512-TEST";
		}
    	throw new RuntimeException("unknown curve");
	}
	
    public abstract ECPoint add(ECPoint b);

    public byte[] encode(boolean compressed)
    {
        int qlen = (getCurve().getQ().bitLength() + 7) / 8;

        // The compressed form starts with 0x03 when y is odd and 0x02 when it is even, followed by
        // x; the uncompressed form is 0x04, then x, then y.
        if (compressed)
        {
        	int mul;
            BigInteger y = getY().toBigInteger();
            if (y.testBit(0)) {
            	mul = 3;
            }
            else {
            	mul = 2;
            }
            byte[] encX = getX().toBigInteger().toByteArray();
            byte[] buf = new byte[qlen + 1];
            buf[0] = (byte)mul;
            // Each coordinate is left-padded to the byte length of q, and the sign byte that
            // toByteArray may add is dropped. With q of 32 bytes, a 33-byte x that starts with
            // zero is copied from its second byte into buf[1]; a 31-byte x lands at buf[2],
            // leaving buf[1] zero.
            if (encX.length == qlen + 1 && encX[0] == 0)
            {
                System.arraycopy(encX, 1, buf, qlen - encX.length + 2, encX.length - 1);
            }
            else
            {
                System.arraycopy(encX, 0, buf, qlen - encX.length + 1, encX.length);
            }
            return buf;
        }
        else
        {
            byte[] encX = getX().toBigInteger().toByteArray();
            byte[] encY = getY().toBigInteger().toByteArray();
            byte[] buf = new byte[2 * qlen + 1];
            buf[0] = 0x04;
            if (encX.length == qlen + 1 && encX[0] == 0)
            {
                System.arraycopy(encX, 1, buf, qlen - encX.length + 2, encX.length - 1);
            }
            else
            {
                System.arraycopy(encX, 0, buf, qlen - encX.length + 1, encX.length);
            }
            if (encY.length == qlen + 1 && encY[0] == 0)
            {
                System.arraycopy(encY, 1, buf, 2 * qlen - encY.length + 2, encY.length - 1);
            }
            else
            {
                System.arraycopy(encY, 0, buf, 2 * qlen - encY.length + 1, encY.length);
            }
            return buf;
        }
    }

    public abstract ECPoint doubling();
    
    /**
     * Builds this point's table only once; it does nothing in native mode or when a table already
     * exists.
     */
    void fbwInit() {
    	if (!nativeEnabled) {
        	if (precomputed == null)
        		precomputed = new PrecomputedTable();
    	}
    }

	public native byte[] nativeMul(String curveName, byte[] P, byte[] k);
	
	private ECPoint mulWithNative(BigInteger k) {
    	// The scalar is passed as its two's-complement bytes. A one-byte zero reply is mapped to a
    	// curve-only instance, the same result mulWithJava gives for a zero scalar.
    	byte[] C = nativeMul(getCurveName(getCurve()),
    			encode(false), k.toByteArray());
    	if (C == null)
    		throw new RuntimeException("EC point multiplication failure");
    	if (C.length == 1 && C[0] == 0)
    		return this.getInstance();
    	else
    		return this.getCurve().decodePoint(C);    	
	}

	private static byte[] hexToByte(String data) {
		BigInteger b = new BigInteger(data, 16);
		return  b.toByteArray();
	}

	private ECPoint mulWithJava(BigInteger k) {
        if (k.equals(BigInteger.ZERO)) {
        	return this.getInstance();
        }
        // s = 3k drives the signed double-and-add below: a bit where s and k differ marks an
        // addition or a subtraction.
        BigInteger s = k.multiply(BigInteger.valueOf(3));
        
        if (precomputed != null) {
        	int w = precomputed.getWindowWidth();
        	int ws = precomputed.getTableSize();
    	    byte[] naf = new byte[ws];
    	    int naf_cnt = 0;
            int bitLength = k.bitLength();
            int digit = 0;

            // split k into w-bit digits, least significant first
            for (int i = 0; i < bitLength; i++)
            {
                int w_mod_2 = i % w;
                if (k.testBit(i)) {
                    digit |= (1 << w_mod_2);
                }

                // A digit is stored after every w bits, and the final partial digit when the bits
                // run out; with w = 4, k = 0x1234 gives digits 4, 3, 2, 1.
                if (i != 0 && w_mod_2 == w - 1) {
                    naf[naf_cnt++] = (byte)digit;
                    digit = 0;
                }
                else if (i == bitLength - 1) {
                    naf[naf_cnt] = (byte)digit;
                    break;
                }
            }
            
            // Counting i down from 2^w − 1, r collects every table point whose digit is at least
            // i, and result adds r once per step. Each table[j] therefore enters the result
            // digit_j times, and zero digits never match. For k = 0x1234 this gives 4·P + 3·16P +
            // 2·256P + 1·4096P.
            ECPoint result = this.getInstance();
            ECPoint r = this.getInstance();;
            int i = (1 << w) - 1;
            
            while (i > 0) {
            	int j = 0;
            	for (; j < ws; j++) {
            		if (i == naf[j])
            			r = r.add(precomputed.getPoint(j));
            	}
            	result = result.add(r);
            	i--;
            }
            
            return result;
        }

		// Starts at the second-highest bit of 3k, doubling each step and then adding or
		// subtracting P. For k = 5, s = 15: r = P doubles to 2P, then to 4P, and P is added at bit
		// 1, giving 5P.
		ECPoint r = this;
		int i = s.bitLength() - 2;

		while (i > 0)
		{
			r = r.doubling();

			if (s.testBit(i) && !k.testBit(i))
			{
				r = r.add(this);
			}
			else if (!s.testBit(i) && k.testBit(i))
			{
				r = r.sub(this);
			}

			i--;
		}
		return r; 
	}

    public ECPoint mul(BigInteger b) {
    	if (nativeEnabled)
    		return mulWithNative(b);
    	else
    		return mulWithJava(b);
    }
	
    public abstract ECPoint sub(ECPoint b);
    
	public abstract boolean isInfinity();
	
    public abstract void setInfinity();
	
	public ECurve getCurve() {
		return curve;
	}
	
	/**
	 * Returns a point holding only the curve, in the same representation; mulWithJava uses it as
	 * the starting sum and as the result for k = 0.
	 */
	public ECPoint getInstance() {
		if (this instanceof ECPointProjective)
            return new ECPointProjective(curve);
		else
			return new ECPointAffine(curve);
	}
	
	public ECPoint getInstance(ECFieldElement x, ECFieldElement y) {
		if (this instanceof ECPointProjective)
            return new ECPointProjective(curve, x, y);
		else
			return new ECPointAffine(curve, x, y);
	}
	
	public abstract ECFieldElement getX();

    public abstract ECFieldElement getY();

	public int hashCode() {
		return x.hashCode() + y.hashCode();
	}
	
	/**
	 * Holds the fixed-base table P, 2^w·P, 2^(2w)·P and so on, read by the windowed branch of
	 * mulWithJava.
	 */
	class PrecomputedTable
	{
		private int windowWidth;
		private ECPoint[] table;
		private int tableSize;
		
		/**
		 * Decodes each hex string into a table point through the curve; the table size is the
		 * number of strings.
		 */
		PrecomputedTable(int windowWidth, String [] values) {
			if (nativeEnabled)
				return;
			this.windowWidth = windowWidth;
			this.tableSize = values.length;
			table = new ECPoint[values.length];
			for (int i = 0; i < values.length; i++) {
				byte[] b = hexToByte(values[i]);
				table[i] = ECPoint.this.curve.decodePoint(b);
			}
		}
		
		/**
		 * Picks w = 4 for q up to 256 bits and w = 5 above that, with ceil(bitLength / w) entries:
		 * 64 for 256 bits, 103 for 512 bits.
		 */
		PrecomputedTable() {
			if (nativeEnabled)
				return;
			BigInteger k;
			int bitLength = curve.getQ().bitLength();
			int w;
			if (bitLength <= 256)
				w = 4;
			else
				w = 5;
			
			this.windowWidth = w;
	        this.tableSize = (bitLength + w - 1) / w;
	        this.table = new ECPoint[tableSize];
			k = BigInteger.valueOf(1 << w);
			// While this constructor runs, none of these points has a table yet, so each mul call
			// takes the double-and-add path; entry i is entry i−1 times 2^w.
			table[0] = ECPoint.this;
			for (int i = 1; i < tableSize; i++) {
				table[i] = table[i - 1].mul(k);
			}
		}
		
		int getTableSize() {
			return tableSize;
		}
		
		ECPoint getPoint(int i) {
			return table[i];
		}
		
		int getWindowWidth() {
			return windowWidth;
		}
	}
}

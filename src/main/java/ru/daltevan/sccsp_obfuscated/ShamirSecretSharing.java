package ru.daltevan.sccsp_obfuscated;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import ru.daltevan.asn1.gost.DalteVanObjectIdentifiers;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ru.daltevan.util.Util;

/**
 * A class that implements Shamir secret sharing scheme
 */
public class ShamirSecretSharing {
	/**
	 * Map which binds digest OID with standard name
	 */
	private final static Map<String, String> digestNames = new HashMap<>();

	/**
	 * Map which binds MAC OID with standard name
	 */
	private final static Map<String, String> macNames = new HashMap<>();

	private byte[] secret; // secret value (only for split)
	private BigInteger[] coefficients; // calculated coefficients of a polynomial
	private BigInteger[] xs; // x-coordinates
	private BigInteger[] ys; // y-coordinates
	private BigInteger prime; // modulus of arithmetic
	private int secretLength; // secret length in bytes
	private int threshold; // minimum number of points to recover secret
	private boolean initialized; // true, if initialization computations has been performed
	private String hashOid = TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId(); // hash OID GOST R 34.11-2012 (Streebog) with 256 bit size

	/**
	 * List of points that will be used for recovering
	 */
	private List<ProtectedDataInfo> points;

	/**
	 * Scheme parameters
	 */
	private GostKeyInfo params;
	
	static {
		digestNames.put(TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId(), "GOSTR3411-2012-256");
		macNames.put(DalteVanObjectIdentifiers.hmacWithGostR3411.getId(), "HMACGOST3411");
	}

	/**
	 * Creates a new object for recovery of secret
	 */
	public ShamirSecretSharing() {
		points = new ArrayList<>();
	}

	/**
	 * Creates a new object with specified parameters.
	 * @param params scheme parameters
	 */
	public ShamirSecretSharing(GostKeyInfo params) {
		Objects.requireNonNull(params, "null parameter passed");
		this.params = params;
		points = new ArrayList<>();
	}

	/**
	 * Evaluates a polynomial at specified x-coordinate
	 * @param x coordinate to evaluate polynomial in
	 * @return value of y
	 * @throws Exception if any error has occurred
	 */
	private BigInteger evaluatePolynomial(BigInteger x) throws Exception {
		// Horner's scheme from the highest coefficient down, reducing mod prime at each step.
		// Example with prime 11 and coefficients {5, 3, 2} at x = 2: 2, then 2*2+3 = 7, then 7*2+5
		// = 19, which is 8 mod 11.
		BigInteger result = new BigInteger(coefficients[threshold - 1].toByteArray());
		for (int i = (threshold - 2); i >= 0; i--) {
			result = result.multiply(x).mod(prime).add(coefficients[i]).mod(prime);
		}
		if (result.signum() < 0) {
			result = result.add(prime);
		}
		return result;
	}

	/**
	 * Wipes all internal data
	 */
	private void clear() {
		initialized = false;
		params = null;
		threshold = 0;
		secretLength = 0;
		if (secret != null) {
			Arrays.fill(secret, (byte)0);
			secret = null;
		}
		if (coefficients != null) {
			for (int i = 0; i < coefficients.length; i++) {
				if (coefficients[i] != null) {
					Util.destroy(coefficients[i]);
				}
			}
			coefficients = null;
		}
		if (xs != null) {
			for (int i = 0; i < xs.length; i++) {
				if (xs[i] != null) {
					Util.destroy(xs[i]);
				}
			}
			xs = null;
		}
		if (ys != null) {
			for (int i = 0; i < ys.length; i++) {
				if (ys[i] != null) {
					Util.destroy(ys[i]);
				}
			}
			ys = null;
		}
		if (points != null) {
			points.clear();
			points = null;
		}
	}

	/**
	 * Calculates a solution of system of linear equations represented by {@code matrix}.
	 * Results will be stored internally in {@link #coefficients}.
	 * @param matrix describes a system of linear equations
	 * @throws Exception if any error has occurred
	 */
	private void solveLinearSystem(BigInteger[][] matrix) throws Exception {
		BigInteger[] vector = new BigInteger[threshold];
		BigInteger[] inverses = new BigInteger[threshold];
		for (int i = 0; i < threshold; i++) {
			vector[i] = new BigInteger(ys[i].toByteArray());
		}
		BigInteger t;
		// forward elimination
		for (int i = 0; i < threshold; i++) {
			boolean resolved = false;
			int jj;
			// Finds the first row at or below i with a non-zero entry in column i. The loop
			// increments jj once past the match, so jj is decremented below.
			for (jj = i; !resolved && jj < threshold; jj++) {
				resolved = !matrix[jj][i].equals(BigInteger.ZERO);
			}
			if (!resolved) {
				throw new IllegalArgumentException("non-invertible matrix");
			}
			if ((--jj) > i) {
				// Only columns from i onward are swapped, because columns left of i are never read
				// again.
				for (int j = i; j < threshold; j++) {
					t = matrix[jj][j];
					matrix[jj][j] = matrix[i][j];
					matrix[i][j] = t;
				}
				t = vector[jj];
				vector[jj] = vector[i];
				vector[i] = t;
			}
			inverses[i] = matrix[i][i].modInverse(prime);
			if (inverses[i].equals(BigInteger.ZERO)) {
				throw new IllegalArgumentException("non-invertible element");
			}
			for (int ii = (i + 1); ii < threshold; ii++) {
				// t is the row multiplier m[ii][i] / m[i][i]. Column i itself is never zeroed,
				// since later steps do not read it.
				t = inverses[i].multiply(matrix[ii][i]).mod(prime);
				for (int j = (i + 1); j < threshold; j++) {
					BigInteger u = t.multiply(matrix[i][j]).mod(prime);
					matrix[ii][j] = matrix[ii][j].subtract(u).mod(prime);
					if (matrix[ii][j].signum() < 0) {
						matrix[ii][j] = matrix[ii][j].add(prime);
					}
				}
				BigInteger u = t.multiply(vector[i]).mod(prime);
				vector[ii] = vector[ii].subtract(u).mod(prime);
				if (vector[ii].signum() < 0) {
					vector[ii] = vector[ii].add(prime);
				}
			}
		}
		// Back substitution: c[i] = (v[i] - sum over j > i of m[i][j]*c[j]) / m[i][i]. It reuses
		// the pivot inverses from the forward pass, because pivot rows are not changed after their
		// step.
		coefficients = new BigInteger[threshold];
		for (int i = (threshold - 1); i >= 0; i--) {
			BigInteger u = BigInteger.valueOf(0);
			for (int j = (i + 1); j < threshold; j++) {
				u = u.add(matrix[i][j].multiply(coefficients[j]).mod(prime)).mod(prime);
			}
			if (u.signum() < 0) {
				u = u.add(prime);
			}
			t = vector[i].subtract(u);
			coefficients[i] = inverses[i].multiply(t).mod(prime);
			if (coefficients[i].signum() < 0) {
				coefficients[i] = coefficients[i].add(prime);
			}
		}
	}
	
	/**
	 * Recovers the secret stored in the object by suggested points.
	 * @throws Exception if any error has occurred
	 */
	private void recoverSecret() throws Exception {
		// The modulus and threshold come from the stored parameters. A recovery object takes them
		// from its first point.
		if (params == null) {
			params = points.get(0).getExtensions();
		}
		threshold = params.getSecond().getValue().intValue();
		prime = params.getFirst().getPositiveValue();
		// check number of points
		if (points.size() < threshold) {
			throw new IllegalStateException("insufficient number of points: " + points.size() + "/" + threshold);
		}
		// we need to determine the constant term of the polynomial that is our secret
		// Using Lagrange interpolation for x = 0:
		// L(0) = f(x1) * PROD[j=2,n]((0 - xj)/(x1 - xj)) + f(x2) * PROD[j=1,n](0 - xj)/(x2 - xj) + ... + f(xn) * PROD[j=1,n-1](0 - xj)/(xn - xj)
		// simplify it a little by skipping j if it is equal to the current i from external cycle
		BigInteger recovered = BigInteger.valueOf(0);
		coefficients = new BigInteger[threshold];
		coefficients[0] = recovered;
		xs = new BigInteger[threshold];
		ys = new BigInteger[threshold];	
		// Only the first threshold points are used, and any extra added points are ignored.
		for (int i = 0; i < threshold; i++) {
			xs[i] = points.get(i).getPrimaryParam().getPositiveValue();
			ys[i] = points.get(i).getSecondaryParam().getPositiveValue();
		}
		for (int i = 0; i < threshold; i++) {
			BigInteger t = BigInteger.valueOf(1); // initialize t every time
			for (int j = 0; j < threshold; j++) {
				if (i != j) {
					// The Lagrange basis at 0 is the product of xj/(xj - xi). Two points with
					// equal x make v zero, and modInverse then throws ArithmeticException. Example
					// with prime 11 and points (1,8), (2,0): 8*2/1 + 0 = 16, which is 5 mod 11.
					BigInteger v = xs[j].subtract(xs[i]);
					if (v.signum() < 0) {
						v = v.add(prime);
					}
					v = v.modInverse(prime);
					t = t.multiply(xs[j]).mod(prime).multiply(v).mod(prime);
				}
			}
			t = t.multiply(ys[i]).mod(prime);
			recovered = recovered.add(t).mod(prime);
		}
		if (recovered.signum() < 0) {
			recovered = recovered.add(prime);
		}
		// toByteArray is big-endian two's complement. It may carry an extra leading zero sign
		// byte, or be shorter than the secret when leading bytes are zero, in which case it is
		// left-padded.
		byte[] buf = recovered.toByteArray();
		// A stored length of 256 bits gives 32 octets.
		secretLength = params.getThird().getValue().intValue() / 8; // size of secret in octets (params store length in bits)
		secret = new byte[secretLength];
		if (buf.length > secretLength) {
			// skip sign byte
			System.arraycopy(buf, 1, secret, 0, secretLength);
		} else {
			System.arraycopy(buf, 0, secret, secretLength - buf.length, buf.length);
		}
		Arrays.fill(buf, (byte)0);
		// The stored check value is compared with one recomputed from the recovered secret. Too
		// few valid points or altered data give a mismatch.
		buf = params.getData().getOctets();
		String algorithm = params.getAlgorithm().getObjectId().getId();
		if (digestNames.containsKey(algorithm)) {
			MessageDigest md = MessageDigest.getInstance(digestNames.get(algorithm));
			byte[] digest = md.digest(secret);
			if (!Arrays.equals(buf, digest)) {
				throw new IllegalArgumentException("integrity checking failed");
			}
		} else if (macNames.containsKey(algorithm)) {
			if (secretLength * 8 == 256) {
				SecretKeyFactory skf = SecretKeyFactory.getInstance("GOST28147", "SC");
				SecretKeySpec keySpec = new SecretKeySpec(secret, "GOST28147");
				SecretKey key = skf.generateSecret(keySpec);
				Mac mac = Mac.getInstance(macNames.get(algorithm));
				mac.init(key);
				mac.update(secret);
				byte[] digest = mac.doFinal();
				if (!Arrays.equals(buf, digest)) {
					throw new IllegalArgumentException("integrity checking failed");
				}
			} else {
				throw new IllegalStateException("insufficient secret length: " + secretLength);
			}
		} else {
			// Only the OIDs registered in digestNames or macNames can be checked, and any other
			// OID fails recovery.
			throw new IllegalStateException("could not check integrity");
		}
	}
	
	/**
	 * Makes simplification of linear equations system for further fast interpolation
	 * @throws Exception if any error has occurred
	 */
	private void prepareInterpolation() throws Exception {
		// A recovery object has params only after recoverSecret has run.
		if (params == null) {
			throw new IllegalStateException("scheme not initialized");
		}
		// Each row is the Vandermonde row [1, x, x^2, ...] for one known point. Solving it yields
		// the coefficients of the polynomial through those points.
		BigInteger[][] matrix = new BigInteger[threshold][threshold];
		for (int i = 0; i < threshold; i++) {
			BigInteger x = new BigInteger(xs[i].toByteArray());
			for (int j = 0; j < threshold; j++) {
				BigInteger r = BigInteger.valueOf(1L);
				for (int k = 1; k <= j; k++) {
					r = r.multiply(x).mod(prime);
				}
				matrix[i][j] = r;
			}
		}
		solveLinearSystem(matrix);
		initialized = true;
	}
	
	/**
	 * Generates a new point for a given set of coefficients.
	 * If object is not initialized with interpolation coefficients will be called
	 * {@link #prepareInterpolation()}.
	 * @param random random generator (or {@code null} if a default generator should be used
	 * @return new point
	 * @throws Exception if any error has occurred
	 */
	public ProtectedDataInfo generatePoint(SecureRandom random) throws Exception {
		if (!initialized) {
			prepareInterpolation();
		}
		// One byte more than the secret, so the random value spans past the prime's bit length
		// before reduction.
		byte[] buf = new byte[secretLength + 1];
		if (random == null) {
			random = new SecureRandom();
		}
		BigInteger x;
		// x = 0 would give f(0), which is the secret itself, so zero is drawn again.
		do {
			random.nextBytes(buf);
			x = new BigInteger(1, buf).mod(prime);
		} while (x.equals(BigInteger.ZERO));
		BigInteger y = evaluatePolynomial(x);
		Arrays.fill(buf, (byte)0);
		return new ProtectedDataInfo(new DERInteger(x), new DERInteger(y), params);
	}
	
	/**
	 * Adds a point to the list of points used for recovery
	 * @param point new point
	 */
	public void addPoint(ProtectedDataInfo point) {
		Objects.requireNonNull(point, "null point passed");
		if (points.contains(point)) {
			throw new IllegalArgumentException("point was already added");
		}
		points.add(point);
	}
	
	/**
	 * Splits the specified secret into pieces
	 * @param secret secret of arbitrary length
	 * @param threshold the least possible number of points required for recovering the secret
	 * @param random random number generator (or null for default one)
	 * @throws Exception if any error has occurred
	 */
	public void split(byte[] secret, int threshold, SecureRandom random) throws Exception {
		// Any previous split or recovery state is wiped first, including params and collected
		// points.
		clear();
		points = new ArrayList<>();
		Objects.requireNonNull(secret, "null secret parameter passed");
		if (threshold < 2) {
			throw new IllegalArgumentException("invalid threshold parameter: " + threshold);
		}
		if (random == null) {
			random = new SecureRandom();
		}
		// The secret is copied, so later changes to the caller's array do not affect the shares.
		this.secret = secret.clone();
		this.threshold = threshold;
		secretLength = secret.length;
		// A prime of 8n+1 bits is greater than every n-byte secret value, so the secret fits as a
		// field element. The prime is drawn with a fresh SecureRandom, not with random.
		do {
			prime = BigInteger.probablePrime(secretLength * 8 + 1, new SecureRandom());
		} while (prime.bitLength() <= (secretLength * 8));
		byte[] buf = new byte[secretLength + 1];
		coefficients = new BigInteger[threshold];
		// Coefficient 0 is the secret read as unsigned. The other coefficients are non-zero random
		// values below prime.
		for (int i = 0; i < threshold; i++) {
			if (i == 0) {
				coefficients[i] = new BigInteger(1, this.secret);
			} else {
				do {
					random.nextBytes(buf);
					coefficients[i] = new BigInteger(1, buf).mod(prime);
				} while (coefficients[i].equals(BigInteger.ZERO));
			}
		}
		Arrays.fill(buf, (byte)0);
		// This lets generatePoint evaluate these coefficients directly, without interpolation.
		initialized = true;
		// split always records the hash named by hashOid. recoverSecret checks the recovered
		// secret against this digest.
		MessageDigest md = MessageDigest.getInstance(digestNames.get(hashOid));
		byte[] digest = md.digest(secret);
		params = new GostKeyInfo(new DERInteger(prime), new DERInteger(threshold), new DERInteger(secretLength * 8),
				new AlgorithmIdentifier(hashOid), new DEROctetString(digest));
	}
	
	/**
	 * Returns scheme parameters.
	 * @return scheme parameters
	 */
	public GostKeyInfo getParams() {
		return params;
	}

	/**
	 * Generates a new random point
	 * @return a new point
	 * @throws Exception if any error has occurred
	 */
	public ProtectedDataInfo generateRandomPoint() throws Exception {
		return generatePoint(null);
	}
	
	/**
	 * Recovers the secret stored in the object by suggested points and returns obtained result.
	 * @return secret binary data
	 * @throws Exception if any error has occurred
	 */
	public byte[] getSecret() throws Exception {
		// Returns the internal array, so changes made by the caller alter the held secret.
		if (secret == null) {
			recoverSecret();
		}
		return secret;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Wipes the secret and coefficients when the object is collected.
		clear();
		super.finalize();
	}
}

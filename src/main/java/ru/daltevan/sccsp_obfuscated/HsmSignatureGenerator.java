/*
 * Produces a signature pair by sending the digest to an HSM through HSMWrapper, authenticated with
 * the user and PIN from the inherited keyParams, which must be PasswordKeyParameters. The returned
 * bytes are split into two equal halves, each read as an unsigned integer: a 64-byte result puts
 * bytes 0 to 31 in element 1 and bytes 32 to 63 in element 0.
 */
package ru.daltevan.sccsp_obfuscated;

import java.math.BigInteger;

import ru.daltevan.crypto.hsm.HSMWrapper;
import ru.daltevan.crypto.params.PasswordKeyParameters;

public class HsmSignatureGenerator extends HSMSigner {

	@Override
	public BigInteger[] generateSignature(byte[] digest){
		BigInteger[] o_res = null;
		
		PasswordKeyParameters keypar =  (PasswordKeyParameters)keyParams;
		String user = keypar.getUser();
		char[] pwd = keypar.getPassword();
		String alias = keypar.getAlias();

		HSMWrapper wrap = new HSMWrapper(user);
		wrap.setPIN(pwd);
		byte[] sgn = wrap.sign(digest, alias);
		
		// With an odd length, the final byte falls in neither half.
		int len = sgn.length/2;
		o_res = new BigInteger[2];
		byte[] hsm_s =  new byte[len];
		System.arraycopy(sgn, 0, hsm_s, 0, len);
		o_res[1] = (new BigInteger(1,hsm_s));
		hsm_s =  new byte[len];
		System.arraycopy(sgn, len, hsm_s, 0, len);
		o_res[0] = (new BigInteger(1,hsm_s));		

		return o_res;
	}

}

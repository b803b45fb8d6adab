/*
 * Carries a store name as parameters for both X509 store and JCA CertStore lookups; clone builds a
 * new instance with the same name.
 */
package ru.daltevan.sccsp_obfuscated;

import java.security.cert.CertStoreParameters;

import org.bouncycastle.x509.X509StoreParameters;

public class CertStoreParams
        implements X509StoreParameters, CertStoreParameters
{
    private String	name;

    public CertStoreParams(final String name){
        this.name = name;
    }

    public Object clone(){
        return new CertStoreParams(name);
    }

}

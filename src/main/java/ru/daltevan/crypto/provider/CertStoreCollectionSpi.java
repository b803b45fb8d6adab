/*
 * Serves certificates and CRLs from the collection given in CollectionCertStoreParameters, as the
 * engine behind a Collection CertStore. Each lookup walks the whole collection and keeps entries
 * of the wanted type that the selector matches. Results come back in a new HashSet, so equal
 * entries appear once and order is not kept.
 */
package ru.daltevan.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CertStoreCollectionSpi extends CertStoreSpi {
	private CollectionCertStoreParameters collectionParameters;

	public CertStoreCollectionSpi(CertStoreParameters parameters)
			throws InvalidAlgorithmParameterException {
		super(parameters);

		// Any other parameter type is rejected here, so both lookups can rely on the cast.
		if (!(parameters instanceof CollectionCertStoreParameters)) {
			throw new InvalidAlgorithmParameterException(
					"parameter must be a CollectionCertStoreParameters object");
		}

		this.collectionParameters = ((CollectionCertStoreParameters) parameters);
	}

	public Collection engineGetCRLs(CRLSelector selector)
			throws CertStoreException {
		Set coll = new HashSet();

		// The collection is read again on every call, so entries added after construction are
		// seen.
		Iterator it = this.collectionParameters.getCollection().iterator();

		// A null selector returns every CRL; entries of other types, such as certificates, are
		// skipped either way.
		if (selector == null) {
			while (it.hasNext()) {
				Object next = it.next();

				if ((next instanceof CRL)) {
					coll.add(next);
				}

			}

		} else {
			while (it.hasNext()) {
				Object next = it.next();

				if (((next instanceof CRL))
						&& (selector.match((CRL) next))) {
					coll.add(next);
				}
			}

		}

		return coll;
	}

	public Collection engineGetCertificates(CertSelector selector)
			throws CertStoreException {
		Set coll = new HashSet();

		Iterator it = this.collectionParameters.getCollection().iterator();

		// Mirrors engineGetCRLs: a null selector takes all Certificate entries, otherwise only
		// those the selector matches.
		if (selector == null) {
			while (it.hasNext()) {
				Object next = it.next();

				if ((next instanceof Certificate)) {
					coll.add(next);
				}

			}

		} else {
			while (it.hasNext()) {
				Object next = it.next();

				if (((next instanceof Certificate))
						&& (selector.match((Certificate) next))) {
					coll.add(next);
				}
			}

		}

		return coll;
	}
}

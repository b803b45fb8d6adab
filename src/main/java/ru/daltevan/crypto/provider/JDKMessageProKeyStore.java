package ru.daltevan.crypto.provider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

import ru.daltevan.crypto.pkcs11.PKCS11Wrapper;
import ru.daltevan.crypto.pse.PSEFactory;
import ru.daltevan.io.FileFactory;
import ru.daltevan.io.FileInputStreamFactory;
import ru.daltevan.util.Util;

public class JDKMessageProKeyStore extends KeyStoreSpi {

	private static int parseFileIndex(String dir, String name) {
		String separator = File.separator;
		name = name.replace('/', separator.charAt(0));
		name = name.replace('\\', separator.charAt(0));

		if (name.endsWith(separator))
			name = name.substring(0, name.length() - 1);

		int separatorIndex = name.lastIndexOf(separator);
		if (separatorIndex > 0)
			name = name.substring(separatorIndex + 1);

		try {
			if (FileFactory.isToken(dir)) {
				if (name.length() == 4) {
					return Integer.parseInt(name);
				}
			} else {
				if (name.length() == 12 && name.endsWith(".key")) {
					return Integer.parseInt(name.substring(0, 8), 16);
				}
			}
		} catch (Exception ex) {
			// do nothing
		}

		return 0;
	}

	private Collection<KeyStoreEntry> entries;

	JDKMessageProKeyStore() {
		this.entries = new ArrayList<>();
	}

	private static String buildPkcs11AliasPath(String tokenId, int slot, String alias) {
		if (slot < 0) {
			return buildPkcs11Path(tokenId, alias);
		}

		String strSlot = Integer.toString(slot);
		String separator = File.separator;
		return "pkcs11" + strSlot + ":" + separator + tokenId + separator + alias;
	}

	private void loadEntries(InputStream stream, char[] password) throws KeyStoreException {
		synchronized(this) {
			try {
				this.entries.clear();

				JAXBContext ctx = JAXBContext.newInstance(JDKMessageProKeyStore.MessageProKeyStore.class, JDKMessageProKeyStore.TrustedCA.class, JDKMessageProKeyStore.PrivateKeyEntry.class, JDKMessageProKeyStore.TrustedCertificateEntry.class);
				Unmarshaller ums = ctx.createUnmarshaller();

				// parse through a reader that does not resolve external entities
				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				parserFactory.setNamespaceAware(true);
				parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				SAXSource source = new SAXSource(parserFactory.newSAXParser().getXMLReader(), new InputSource(stream));
				JDKMessageProKeyStore.MessageProKeyStore entryStore = (JDKMessageProKeyStore.MessageProKeyStore)ums.unmarshal(source);

				JDKMessageProKeyStore.PrivateKeyEntry entry;
				JDKMessageProKeyStore.KeyStoreEntry keyStoreEntry;
				for(Iterator it = entryStore.getPrivateKeyEntry().iterator(); it.hasNext(); this.entries.add(keyStoreEntry)) {
					entry = (JDKMessageProKeyStore.PrivateKeyEntry)it.next();
					keyStoreEntry = new JDKMessageProKeyStore.KeyStoreEntry(entry, password);
				}

				JDKMessageProKeyStore.TrustedCertificateEntry trustedCertEntry;
				for(Iterator it = entryStore.getTrustedCertificateEntry().iterator(); it.hasNext(); this.entries.add(keyStoreEntry)) {
					trustedCertEntry = (JDKMessageProKeyStore.TrustedCertificateEntry)it.next();
					keyStoreEntry = new JDKMessageProKeyStore.KeyStoreEntry(trustedCertEntry);
				}

			} catch (Exception e) {
				throw new KeyStoreException("certOpenStore exception: ", e);
			}
		}
	}

	private static boolean isSelfSigned(X509Certificate cert) {
		if (!Arrays.equals(cert.getIssuerX500Principal().getEncoded(), cert.getSubjectX500Principal().getEncoded())) {
			return false;
		} else {
			try {
				cert.verify(cert.getPublicKey());
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	private static String resolvePath(String path) throws IOException {
		path = expandSystemProperties(path);
		if (new File(path).isAbsolute()) {
			return path;
		}

		if (!PSEFactory.isPKCS11Token(path) && !FileFactory.isToken(path)) {
			return new File(path).getAbsoluteFile().getCanonicalPath();
		}

		return path;
	}

	private static PrivateKey loadPrivateKey(String keyPath, SecureRandom random, char[] password) throws Exception {
		if (PSEFactory.isPKCS11Token(keyPath)) {
			int slot = getPkcs11SlotId(keyPath);
			String tokenId = getPkcs11Token(keyPath);
			String alias = getPkcs11Label(keyPath);
			if (tokenId == null || alias == null) {
				throw new Exception("Invalid PKCS#11 keyPath: " + keyPath);
			}

			PKCS11KeySpec keySpec = new PKCS11KeySpec(tokenId, slot, alias);
			if (password != null) {
				keySpec.setPIN(password);
			}

			return KeyFactory.getInstance("PKCS11", "SC").generatePrivate(keySpec);
		}
		String path = resolvePath(keyPath);
		byte[] encoded = Util.fromFile(path);
        PKCS8EncryptedPrivateKeySpec keySpec = new PKCS8EncryptedPrivateKeySpec(encoded);
        keySpec.setAlias(path);
        if (password != null) {
            keySpec.setPassword(password);
        }

        KeyFactory keyFactory = KeyFactory.getInstance("PKCS#8", "SC");
        keySpec.setSecureRandom(random);
        return keyFactory.generatePrivate(keySpec);
	}

	private static PrivateKey findPrivateKey(String psePath, SecureRandom certRnd, char[] certPassword, X509Certificate certificate) throws Exception {
		psePath = resolvePath(psePath);
		String[] arr = listKeyPaths(psePath);
		Throwable error = null;
		for (int i = 0; i < arr.length; ++i) {
			try {
				PrivateKey key = loadPrivateKey(arr[i], certRnd, certPassword);
				if (keyMatchesCertificate(key, certRnd, certificate)) {
					return key;
				}
			} catch (Exception e) {
				error = e;
			}
		}

		if (error != null) {
			throw new Exception("Private key not found: " + ((Exception) error).getMessage());
		}

		throw new Exception("Private key not found");
	}

	private static SecureRandom createRandom(String alg, String query, String path, char[] password) throws Exception {
		SecureRandom rnd;
		if (query == null) {
			rnd = SecureRandom.getInstance(alg);
		} else {
			rnd = SecureRandom.getInstance(alg, query);
		}

		if (rnd.getAlgorithm().equals("GOST28147PRNG")) {
			path = resolvePath(path);
			path = path + ";NonInteractive";
			if (password != null) {
				path = path + ";Password=" + new String(password);
			}

			rnd.setSeed(path.getBytes());
		}

		return rnd;
	}

	private static boolean isParentDirectory(String childPath, String parentPath) {
		String separator = File.separator;
		childPath = childPath.replace('/', separator.charAt(0));
		childPath = childPath.replace('\\', separator.charAt(0));
		if (childPath.endsWith(separator))
			childPath = childPath.substring(0, childPath.length() - 1);

		parentPath = parentPath.replace('/', separator.charAt(0));
		parentPath = parentPath.replace('\\', separator.charAt(0));
		if (parentPath.endsWith(separator))
			parentPath = parentPath.substring(0, parentPath.length() - 1);

		int separatorIndex = childPath.lastIndexOf(separator);
		if (separatorIndex <= 0)
			return false;

		return childPath.substring(0, separatorIndex).equals(parentPath);
	}

	private static boolean keyMatchesCertificate(PrivateKey key, SecureRandom rnd, Certificate certificate) throws Exception {
		Key pubKey;
		if (key instanceof JDKECGOST3410PrivateKey) {
			pubKey = ((JDKECGOST3410PrivateKey)key).getPublicKey(rnd);
		}  else if (key instanceof JDKPKCS11PrivateKey) {
            pubKey = ((JDKPKCS11PrivateKey) key).getPublicKey();
        } else if (key instanceof JDKHSMPrivateKey) {
            pubKey = ((JDKHSMPrivateKey) key).getPublicKey();
		} else {
			PKCS8EncryptedPrivateKeySpec keySpec = new PKCS8EncryptedPrivateKeySpec(key.getEncoded());
			KeyFactory keyFactory = KeyFactory.getInstance("PKCS#8", "SC");
			keySpec.setSecureRandom(rnd);
			pubKey = keyFactory.generatePublic(keySpec);
		}

		return Arrays.equals(certificate.getPublicKey().getEncoded(), pubKey.getEncoded());
	}

	private static X509Certificate[] buildCertChain(X509Certificate certificate, Set<TrustAnchor> trustedCAs, List<CertStore> crlStores) throws Exception {
		X509CertSelector certSelector = new X509CertSelector();
		certSelector.setCertificate(certificate);
		int trustAnchorsCAsCount = trustedCAs.size();
		if (trustAnchorsCAsCount == 0) {
			throw new Exception("Trusted certificate not found");
		} else {
			PKIXParameters certParams = new PKIXBuilderParameters(trustedCAs, certSelector);
			certParams.setRevocationEnabled(false);
			if (crlStores != null) {
				certParams.setCertStores(crlStores);
			}

			List<Certificate> internalCerts = new ArrayList<Certificate>();
			internalCerts.add(certificate);

			certParams.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(internalCerts), "SC"));
			CertPathBuilder pathBuilder = CertPathBuilder.getInstance("PKIX", "SC");
			PKIXCertPathBuilderResult pathBuilderResult = (PKIXCertPathBuilderResult)pathBuilder.build(certParams);
			List<? extends Certificate> certList = pathBuilderResult.getCertPath().getCertificates();

            X509Certificate[] chain = new X509Certificate[certList.size() + 1];

            for(int i = 0; i < certList.size(); ++i) {
                 chain[i] = (X509Certificate)certList.get(i);
            }

            chain[certList.size()] = pathBuilderResult.getTrustAnchor().getTrustedCert();
            return chain;
		}
	}

	private static String getKeyDirectory(String psePath) throws Exception {
		String separator = File.separator;
		psePath = psePath.replace('/', separator.charAt(0));
		psePath = psePath.replace('\\', separator.charAt(0));
		if (psePath.endsWith(separator))
			psePath = psePath.substring(0, psePath.length() - 1);

		return FileFactory.isToken(psePath) ? psePath + separator + "aaaa" : psePath + separator + "keys";
	}

	private static String buildPkcs11Path(String tokenId, String keyAlias) {
		String separator = File.separator;
		return "pkcs11" + ":" + separator + tokenId + separator + keyAlias;
	}

	private static String[] listCertFiles(String certPath, char[] certPassword) throws Exception {
		List<String> list = new ArrayList<>();
		if (PSEFactory.isPKCS11Token(certPath)) {
			int slot = getPkcs11SlotId(certPath);
			String tokenId = getPkcs11Token(certPath);
			if (tokenId == null) {
				throw new Exception("Invalid PKCS#11 certPath: " + certPath);
			}

			InputStream stream = new PKCS11InputStream(tokenId, slot);
			try {
				KeyStore store = KeyStore.getInstance("PKCS11", "SC");
				store.load(stream, certPassword);

				for (Enumeration<String> e = store.aliases(); e.hasMoreElements(); ) {
					String name = buildPkcs11AliasPath(tokenId, slot, e.nextElement());
					if (isParentDirectory(name, certPath)) {
						list.add(name);
					}
				}
			} finally {
				stream.close();
			}
            return list.toArray(new String[list.size()]);
		} else {
			File dir = FileFactory.getInstance(certPath);
			if (!dir.exists())
				throw new Exception("Certificate directory not found");

			String[] files = dir.list();
			for (int i = 0; i < files.length; i++) {
				File file = FileFactory.getInstance(dir.getPath() + File.separator + files[i]);
				if (file.isFile()) {
					list.add(file.getPath());
				}
			}

			return list.toArray(new String[list.size()]);
		}
	}

	// everything after "pkcs11[slot]:/token/" joined back with the file separator
	private static String getPkcs11Label(String keyPath) {
		String[] parts = splitPath(keyPath);
		if (parts.length < 3)
			return null;

		String keyAlias = parts[2];
		for (int j = 3; j < parts.length; j++) {
			keyAlias = keyAlias + File.separator + parts[j];
		}

		return keyAlias;
	}

	private static List<X509Certificate> loadSelfSignedCerts(String certPath, char[] certPassword) throws Exception {
		Collection<X509Certificate> certs = loadCertificates(certPath, certPassword);
		List<X509Certificate> list = new ArrayList<>();
		Iterator<X509Certificate> it = certs.iterator();
		while (true) {
			X509Certificate cert;
			do {
				if (!it.hasNext()) {
					return list;
				}

				cert = it.next();
			} while (!isSelfSigned(cert));

			list.add(cert);
		}
	}

	private static String getPkcs11Token(String keyPath) {
		String[] parts = splitPath(keyPath);
		if (parts.length < 2)
			return null;
		else
			return parts[1];
	}

	private static List<X509Certificate> loadNonSelfSignedCerts(String certPath, char[] certPassword) throws Exception {
		Collection<X509Certificate> certs = loadCertificates(certPath, certPassword);
		List<X509Certificate> list = new ArrayList<>();
		Iterator<X509Certificate> it = certs.iterator();
		while (true) {
			X509Certificate cert;
			do {
				if (!it.hasNext()) {
					return list;
				}

				cert = it.next();
			} while (isSelfSigned(cert));

			list.add(cert);
		}
	}

	// the slot number sits between "pkcs11" and the trailing ':' of the first path part
	private static int getPkcs11SlotId(String keyPath) {
		String[] parts = splitPath(keyPath);
		if (parts.length < 2)
			return PKCS11Wrapper.ANY_SLOT;

		int slot = PKCS11Wrapper.ANY_SLOT;
		if (parts[0].length() > "pkcs11".length() + 1) {
			String strSlot = parts[0].substring("pkcs11".length(), parts[0].length() - 1);
			try {
				slot = Integer.parseInt(strSlot);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return slot;
	}

	private static List<X509Certificate> loadCertificates(String certPath, char[] certPassword) throws Exception {
		List<X509Certificate> list = new ArrayList<>();
		String[] certFiles = listCertFiles(resolvePath(certPath), certPassword);
		for (int i = 0; i < certFiles.length; ++i) {
			try {
				X509Certificate cert = loadCertificate(certFiles[i]);
				list.add(cert);
			} catch (Exception e) {
				// skip entries that are not readable certificates
			}
		}

		return list;
	}

	private static String[] listKeyPaths(String psePath) throws Exception {
		List<String> list = new ArrayList<>();
		String path;
		if (PSEFactory.isPKCS11Token(psePath)) {
			int tokenSlot = getPkcs11SlotId(psePath);
			String tokenId = getPkcs11Token(psePath);
			if (tokenId == null) {
				throw new Exception("Invalid PKCS#11 psePath: " + psePath);
			}

			InputStream stream = new PKCS11InputStream(tokenId, tokenSlot);
			try {
				KeyStore keyStore = KeyStore.getInstance("PKCS11", "SC");
				keyStore.load(stream, null);

				String path1;
				for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements(); list.add(path1)) {
					path1 = buildPkcs11AliasPath(tokenId, tokenSlot, e.nextElement());
				}
			} finally {
				stream.close();
			}
			return list.toArray(new String[list.size()]);
		} else {
			File file;
			path = getKeyDirectory(psePath);
			file = FileFactory.getInstance(path);
			if (!file.exists()) {
				throw new Exception("Keys directory not found");
			} else {
				String[] files = file.list();

				for(int i = 0; i < files.length; ++i) {
					File f = FileFactory.getInstance(file.getPath() + File.separator + files[i]);
					if (f.isFile() && parseFileIndex(psePath, files[i]) > 0) {
						list.add(f.getPath());
					}
				}

				return list.toArray(new String[list.size()]);
			}
		}
	}

	private static X509Certificate loadCertificate(String certPath) throws Exception {
		if (PSEFactory.isPKCS11Token(certPath)) {
			int slot = getPkcs11SlotId(certPath);
			String tokenId = getPkcs11Token(certPath);
			String label = getPkcs11Label(certPath);
			if (tokenId != null && label != null) {
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "SC");
				PKCS11InputStream stream = new PKCS11InputStream(tokenId, slot);
				try {
					stream.setCertificateAlias(label);
					return (X509Certificate)certFactory.generateCertificate(stream);
				} finally {
					stream.close();
				}
			} else {
				throw new Exception("Invalid PKCS#11 certPath: " + certPath);
			}
		} else {
			String path = resolvePath(certPath);
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "SC");
            InputStream stream = FileInputStreamFactory.getInstance(FileFactory.getInstance(path));
            try {
                return (X509Certificate)certFactory.generateCertificate(stream);
            } finally {
                stream.close();
            }
		}
	}

	private static String expandSystemProperties(String path) {
		if (path.contains("${sys:") && path.contains("}")) {
			int i = path.indexOf("${sys:");
			int j = path.indexOf("}", i);
			String sysKey = path.substring(i + "${sys:".length(), j);
			String sysValue = System.getProperty(sysKey);
			if (sysValue != null) {
				path = path.replace("${sys:" + sysKey + "}", sysValue);
			}
		}

		return path;
	}

	private static String[] splitPath(String path) {
		path = path.replace('\\', '/');
		return path.split("/");
	}

	public Enumeration<String> engineAliases() {
		Iterator<KeyStoreEntry> it = this.entries.iterator();
		List<String> list = new ArrayList<String>();

		while (it.hasNext()) {
			JDKMessageProKeyStore.KeyStoreEntry ent = it.next();
			list.add(ent.getAlias());
		}

		return Collections.enumeration(list);
	}

	public boolean engineContainsAlias(String alias) {
		Enumeration<String> en = this.engineAliases();

		while (en.hasMoreElements()) {
			if (en.nextElement().equals(alias)) {
				return true;
			}
		}

		return false;
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException {
		throw new UnsupportedOperationException("this operation is not supported");
	}

	public Certificate engineGetCertificate(String alias) {
		if (alias == null) {
			return null;
		} else {
			Iterator<JDKMessageProKeyStore.KeyStoreEntry> it = this.entries.iterator();
			while (it.hasNext()) {
				JDKMessageProKeyStore.KeyStoreEntry ent = it.next();
				if (alias.equals(ent.getAlias())) {
					return ent.getCertChain()[0];
				}
			}
			return null;
		}
	}

	public String engineGetCertificateAlias(Certificate cert) {
		Iterator<JDKMessageProKeyStore.KeyStoreEntry> it = this.entries.iterator();

		while (it.hasNext()) {
			JDKMessageProKeyStore.KeyStoreEntry ent = it.next();
			if (ent.certChain != null && ent.certChain[0].equals(cert)) {
				return ent.getAlias();
			}
		}

		return null;
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		if (alias == null) {
			return null;
		}

		Iterator<JDKMessageProKeyStore.KeyStoreEntry> it = this.entries.iterator();
		while (it.hasNext()) {
			JDKMessageProKeyStore.KeyStoreEntry ent = it.next();
			if (alias.equals(ent.getAlias())) {
				return (Certificate[])ent.getCertChain().clone();
			}
		}
		return null;
	}

	public Date engineGetCreationDate(String alias) {
		if (alias == null) {
			return null;
		}
		return new Date();
	}

	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		if (alias == null) {
			return null;
		} else if (!this.engineIsKeyEntry(alias)) {
			return null;
		}

		Iterator<JDKMessageProKeyStore.KeyStoreEntry> it = this.entries.iterator();

		while (it.hasNext()) {
			JDKMessageProKeyStore.KeyStoreEntry ent = it.next();
			if (alias.equals(ent.getAlias())) {
				return ent.getKey(password);
			}
		}

		return null;
	}

	public boolean engineIsCertificateEntry(String alias) {
		Iterator<JDKMessageProKeyStore.KeyStoreEntry> it = this.entries.iterator();

		JDKMessageProKeyStore.KeyStoreEntry ent;

		do {
			if (!it.hasNext()) {
				return false;
			}

			ent = it.next();
		} while(!alias.equals(ent.getAlias()));

		return !ent.isKeyEntry();
	}

	public boolean engineIsKeyEntry(String alias) {
		if (alias == null) {
			return false;
		}
		Iterator<JDKMessageProKeyStore.KeyStoreEntry> it = this.entries.iterator();

		JDKMessageProKeyStore.KeyStoreEntry ent;
		do {
			if (!it.hasNext()) {
				return false;
			}

			ent = it.next();
		} while (!alias.equals(ent.getAlias()));

		return ent.isKeyEntry();
	}

	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		try {
			this.loadEntries(stream, password);
		} catch (KeyStoreException e) {
			throw new IOException(e);
		}
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		throw new UnsupportedOperationException("this operation is not supported");
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		throw new UnsupportedOperationException("this operation is not supported");
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new UnsupportedOperationException("Cannot assign the encoded key to the given alias.");
	}

	public int engineSize() {
		return this.entries.size();
	}

	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
	}

	public static class SCMessageProKeyStore extends JDKMessageProKeyStore {
	}

	class KeyStoreEntry {
		private Key key;
		private char[] password;
		JDKMessageProKeyStore.PrivateKeyEntry privateEntry;
		private X509Certificate[] certChain;
		private String alias;
		JDKMessageProKeyStore.TrustedCertificateEntry trustedEntry;

		public KeyStoreEntry(JDKMessageProKeyStore.PrivateKeyEntry entry, char[] password) throws Exception {
			this.privateEntry = entry;
			this.setPassword(password);
			X509Certificate cert = JDKMessageProKeyStore.loadCertificate(entry.getCertPath());
			if (entry.getCaPath() == null && entry.getTrustedCA().isEmpty()) {
				this.certChain = new X509Certificate[]{cert};
			} else {
				Set<TrustAnchor> trustedCAs = new HashSet();

                if (!entry.getTrustedCA().isEmpty()) {
					for (JDKMessageProKeyStore.TrustedCA ca : entry.getTrustedCA()) {
						trustedCAs.add(new TrustAnchor(JDKMessageProKeyStore.loadCertificate(ca.getCaPath()), null));
					}
				} else {
					Iterator<X509Certificate> it = JDKMessageProKeyStore.loadSelfSignedCerts(entry.getCaPath(), this.resolvePassword()).iterator();

					while (it.hasNext()) {
						X509Certificate selfSignedCert = it.next();
						TrustAnchor anchor = new TrustAnchor(selfSignedCert, null);
						trustedCAs.add(anchor);
					}
				}

				List<CertStore> crlStores = new ArrayList();
				if ( entry.getCaPath() != null) {
					crlStores.add(CertStore.getInstance("Collection", new CollectionCertStoreParameters(JDKMessageProKeyStore.loadNonSelfSignedCerts(entry.getCaPath(), this.resolvePassword())), "SC"));
				}

				this.certChain = JDKMessageProKeyStore.buildCertChain(cert, trustedCAs, crlStores);
			}

			this.alias = entry.getAlias() != null ? entry.getAlias() : Integer.toHexString(this.certChain[0].hashCode());
		}

		public KeyStoreEntry(JDKMessageProKeyStore.TrustedCertificateEntry entry) throws Exception {
			this.trustedEntry = entry;
			this.certChain = new X509Certificate[]{JDKMessageProKeyStore.loadCertificate(entry.getCaPath())};
			this.alias = entry.getAlias() != null ? entry.getAlias() : Integer.toHexString(this.certChain[0].hashCode());
		}

		private void setPassword(char[] passwd) {
			if (this.password != null) {
				Util.destroy(this.password);
				this.password = null;
			}

			if (passwd != null) {
				this.password = passwd.clone();
			}

		}

		private char[] resolvePassword() {
			if (this.privateEntry == null) {
				return null;
			}

			return this.privateEntry.getPassword() != null ? this.privateEntry.getPassword().toCharArray() : this.password;
		}

		String getAlias() {
			return this.alias;
		}

		Key getKey(char[] certPassword) throws UnrecoverableKeyException {
			synchronized(this) {
				if (this.key == null) {
					try {
						if (this.privateEntry != null) {
							if (certPassword == null) {
								certPassword = this.resolvePassword();
							}

							SecureRandom certRnd = null;
							if (this.privateEntry.getPsePath() != null) {
								certRnd = JDKMessageProKeyStore.createRandom("GOST28147PRNG", "SC", this.privateEntry.getPsePath(), certPassword);
							}

							PrivateKey privateKey;
							if (this.privateEntry.getKeyPath() != null) {
								privateKey = JDKMessageProKeyStore.loadPrivateKey(this.privateEntry.getKeyPath(), certRnd, certPassword);
                                if (certRnd == null || JDKMessageProKeyStore.keyMatchesCertificate(privateKey, certRnd, this.certChain[0])) {
                                    this.key = privateKey;
								}
							} else {
								if (this.privateEntry.getPsePath() == null) {
									throw new Exception("Private key or PSE not specified");
								}

								privateKey = JDKMessageProKeyStore.findPrivateKey(this.privateEntry.getPsePath(), certRnd, certPassword, this.certChain[0]);
								this.key = privateKey;
							}
						}
					} catch (Exception e) {
						throw new UnrecoverableKeyException(e.getMessage());
					}
				}

				return this.key;
			}
		}

		X509Certificate[] getCertChain() {
			return this.certChain;
		}

		boolean isKeyEntry() {
			return this.privateEntry != null;
		}

		protected void finalize() throws Throwable {
			if (this.password != null) {
				Arrays.fill(this.password, '\u0000');
			}

			super.finalize();
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlRootElement(name = "MessageProKeyStore", namespace = "http://keystore.mespro.daltevan.ru/")
	@XmlType(
			name = "",
			propOrder = {
					"privateKeyEntry",
					"trustedCertificateEntry"
			}
	)
	public static class MessageProKeyStore {
		@XmlElement(
				name = "PrivateKeyEntry",
				namespace = "http://keystore.mespro.daltevan.ru/"
		)
		protected List<JDKMessageProKeyStore.PrivateKeyEntry> privateKeyEntry;
		@XmlElement(
				name = "TrustedCertificateEntry",
				namespace = "http://keystore.mespro.daltevan.ru/"
		)
		protected List<JDKMessageProKeyStore.TrustedCertificateEntry> trustedCertificateEntry;

		public MessageProKeyStore() {
		}

		public List<JDKMessageProKeyStore.PrivateKeyEntry> getPrivateKeyEntry() {
			if (this.privateKeyEntry == null) {
				this.privateKeyEntry = new ArrayList();
			}

			return this.privateKeyEntry;
		}

		public List<JDKMessageProKeyStore.TrustedCertificateEntry> getTrustedCertificateEntry() {
			if (this.trustedCertificateEntry == null) {
				this.trustedCertificateEntry = new ArrayList();
			}

			return this.trustedCertificateEntry;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlRootElement(name = "PrivateKeyEntry", namespace = "http://keystore.mespro.daltevan.ru/")
	@XmlType(name = "", propOrder = {"trustedCA"})
	public static class PrivateKeyEntry {
		@XmlAttribute(name = "certPath", required = true)
		protected String certPath;
		@XmlAttribute(name = "caPath")
		protected String caPath;
		@XmlAttribute(name = "password")
		protected String password;
		@XmlAttribute(name = "alias")
		protected String alias;
		@XmlAttribute(name = "keyPath")
		protected String keyPath;
		@XmlAttribute(name = "psePath")
		protected String psePath;
		@XmlElement(name = "TrustedCA", namespace = "http://keystore.mespro.daltevan.ru/")
		protected List<JDKMessageProKeyStore.TrustedCA> trustedCA;

		public PrivateKeyEntry() {
		}

		public String getCertPath() {
			return this.certPath;
		}

		public String getCaPath() {
			return this.caPath;
		}

		public String getPassword() {
			return this.password;
		}

		public String getAlias() {
			return this.alias;
		}

		public String getKeyPath() {
			return this.keyPath;
		}

		public String getPsePath() {
			return this.psePath;
		}

		public List<JDKMessageProKeyStore.TrustedCA> getTrustedCA() {
			if (this.trustedCA == null) {
				this.trustedCA = new ArrayList();
			}

			return this.trustedCA;
		}

		public void setCertPath(String certPath) {
			this.certPath = certPath;
		}

		public void setCaPath(String caPath) {
			this.caPath = caPath;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public void setAlias(String alias) {
			this.alias = alias;
		}

		public void setKeyPath(String keyPath) {
			this.keyPath = keyPath;
		}

		public void setPsePath(String psePath) {
			this.psePath = psePath;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlRootElement(name = "TrustedCertificateEntry", namespace = "http://keystore.mespro.daltevan.ru/")
	@XmlType(name = "")
	public static class TrustedCertificateEntry {
		@XmlAttribute(name = "caPath", required = true)
		protected String caPath;
		@XmlAttribute(name = "alias")
		protected String alias;

		public TrustedCertificateEntry() {
		}

		public String getCaPath() {
			return this.caPath;
		}

		public String getAlias() {
			return this.alias;
		}

		public void setCaPath(String caPath) {
			this.caPath = caPath;
		}

		public void setAlias(String alias) {
			this.alias = alias;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlRootElement(name = "TrustedCA", namespace = "http://keystore.mespro.daltevan.ru/")
	@XmlType(name = "")
	public static class TrustedCA {
		@XmlAttribute(name = "caPath", required = true)
		protected String caPath;

		public TrustedCA() {
		}

		public String getCaPath() {
			return this.caPath;
		}

		public void setCaPath(String caPath) {
			this.caPath = caPath;
		}
	}
}

package ru.daltevan.crypto.provider;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bouncycastle.util.encoders.Base64;

/**
 * Класс для проверки jar-файла.
 * Проверяет, что все файлы jar-файла подписаны сертификатом, заданным самим сертификатом
 * или подстрокой имени его субъекта, а при проверке ГОСТ - также дайджесты GOSTR3411-2012-256.
 */
public class JarVerifier {
	private URL jarUrl;
	private JarFile jarFile = null;
	private static final HashSet verifiedJars = new HashSet();

	
	public JarVerifier(URL jarurl) {
		jarUrl = jarurl;
	}
	
	/**
	 * Открывает jar-файл по URL. 
	 * Если протокол не равен jar, то преобразует URL к этому протоколу
	 * и сохраняет преобразованный URL.
	 * 
	 * @param url URL jar-файла
	 * @return JarFile объект jar-файла
	 * @throws PrivilegedActionException
	 * @throws MalformedURLException
	 */
	private JarFile openJarFile(URL url) throws PrivilegedActionException, MalformedURLException {
		if (!url.getProtocol().equalsIgnoreCase("jar")) {
			url = new URL("jar:" + url.toString() + "!/");
		}
		jarUrl = url;
		
		return (JarFile) AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						JarURLConnection juc = (JarURLConnection) jarUrl.openConnection();
						juc.setUseCaches(false);
						return juc.getJarFile();
					}
				});
	}

	/**
	 * Проверяет jar-файл на подписанность сертификатом.
	 * 
	 * Без принудительной проверки jar-файл, уже проверенный для того же подписанта, повторно не проверяется.
	 * 
	 * @param obj String или X509Certificate для проверки на подпись
	 * @param verifyGost если true, то проверяет дайджесты GOSTR3411-2012-256 элементов архива
	 * @param force если true, то принудительно выполняет проверку подписи
	 * 
	 * @throws SecurityException если класс не подписан или подписан не доверенным сертификатом или не удалось выполнить проверку сертификата
	 */
	private void verifySigner(Object obj, boolean verifyGost, boolean force) throws IOException {
		if (obj == null) {
			throw new IllegalArgumentException("parameter is null");
		}
		
		boolean is_X509 = obj instanceof X509Certificate;
		if (!(is_X509 || obj instanceof String)) {
			throw new IllegalArgumentException("invalid parameter type: " + obj.getClass().getName());
		}

		try {
			if (jarFile == null) {
				jarFile = openJarFile(jarUrl);
			}
		}
		catch (Exception e) {
			throw new SecurityException(e.getMessage(), e);
		}		
		
		try {
		if (!force && verifiedJars.contains(Arrays.asList(jarUrl.toString(), obj))) {
			return;
		}
		
		// берутся все элементы в jar архиве 
		Vector diffjars = new Vector();
		
		if (jarFile.getManifest() == null) {
			throw new SecurityException("jar is not signed");
		}

		byte[] buffer = new byte[8192];

		Enumeration e = jarFile.entries();
		MessageDigest md = null;
		if (verifyGost) {
			try {
				md = MessageDigest.getInstance("GOSTR3411-2012-256", "SC");
			}
			catch (NoSuchAlgorithmException nsae) {
				throw new SecurityException("No such GOSTR3411-2012-256 algorithm");
			}
			catch (NoSuchProviderException nspe) {
				throw new SecurityException("No such SC provider");
			}
		}
		
		while (e.hasMoreElements()) {
			JarEntry je = (JarEntry) e.nextElement();
			if (je.isDirectory()) continue;
			
			if (verifyGost && isSigningRelated(je.getName())) {
				continue;
			}
			
			diffjars.addElement(je);

			InputStream is = jarFile.getInputStream(je);
			
			byte[] digest = null;
			
			// Проверка атрибута GOSTR3411-2012-256-Digest, если он присутствует, она является обязательной
			if (verifyGost && je.getAttributes() != null) {
				for (Iterator val = je.getAttributes().entrySet().iterator(); val.hasNext(); ) {
					Map.Entry attr = (Map.Entry)val.next();
					if (attr.getKey().toString().equals("GOSTR3411-2012-256-Digest")) {
						digest = Base64.decode(attr.getValue().toString().getBytes());
						break;
					}
				}
			}	
			
			int numBytes;
			
			// обработка элементов архива 
			for (;;) {
				numBytes = is.read(buffer, 0, buffer.length);
				if (numBytes == -1) {
					break;
				}

				if (verifyGost && digest != null && md != null) {
					md.update(buffer, 0, numBytes);
				}
			}
			is.close();
			
			if (verifyGost && digest != null && md != null) {
				byte[] newDigest = md.digest();
				md.reset();
				if (!Arrays.equals(newDigest, digest)) {
					throw new SecurityException("Incorrect GOSTR3411-2012-256 digest");
				}				
			}
		}
		
		// поиск в архиве подписи
		for (Enumeration e1 = diffjars.elements(); e1.hasMoreElements(); ) {
			JarEntry je = (JarEntry) e1.nextElement();

			Certificate[] certi = je.getCertificates();
			if (certi == null || certi.length == 0) {
				if (!je.getName().startsWith("META-INF")) {
					throw new SecurityException("jar has unsigned class files");
				}
			} 
			else {
				int i = 0;
				boolean trusted = false;

				// Проверка всех сертификатов и их цепочек сертификатов
				for (;;) {
					// в массиве могут присутствовать несколько цепочек сертификатов - проверка каждой цепочки по очереди
					X509Certificate[] certArray = getCertPath(certi, i);
					if (certArray == null) {
						break;
					}

					if (is_X509) {
						// Проверка равенства сертификата в цепочке и проверяемого сертификата
						if (certArray[0].equals((X509Certificate) obj)) {
							trusted = true;
							break;
						}
					} else if (obj instanceof String) {
						// Проверка на вхождение строки в DN сертификата в цепочке
						if (certArray[0].getSubjectDN().getName().contains((String) obj)) {
							trusted = true;
							break;
						}
					} 

					i += certArray.length;
				}

				if (!trusted) {
					// Если сертификат подписи не найден, то jar-файл считается не подлинным 
					throw new SecurityException("jar is not signed by a trusted signer");
				} 
			}
		}
		
		// jar файл был подписан доверенным пользователем, фиксируем этот факт в списке проверенных jar-файлов
		verifiedJars.add(Arrays.asList(jarUrl.toString(), obj));
		return;
		}
		finally {
			JarFile jf = jarFile;
			jarFile = null;
			jf.close();
		}
	}

	/* 
	   Извлекает цепочку сертификатов X.509 из массива сертификатов

	   @param certi массив сертификатов
	   @param idx индекс начала цепочки
	   
	   @return цепочка сертификатов X.509, хранящихся в certi[], 
	   начиная с certi[idx]
	*/
	private static X509Certificate[] getCertPath(Certificate[] certi, int idx) {
		if (idx > certi.length - 1) {
			return null;
		}

		int j = idx;

		while (j < (certi.length - 1)) {
			// сравнение каждого эмитента цепочки сертификатов с последующим её владельцем 
			if (((X509Certificate) certi[j + 1]).getSubjectDN().equals(
					((X509Certificate) certi[j]).getIssuerDN())) {

				j++;
			} else {
				break;
			}
		}

		// взятие подцепочки сертификатов для проверки - в массиве сертификатов certi[idx] и до первого не сошедшегося сертификата
		int cpsz = j - idx + 1;
		X509Certificate[] cs = new X509Certificate[cpsz];

		for (int i = 0; i < cpsz; i++) {
			cs[i] = (X509Certificate) certi[idx + i];
		}
		return cs;
	}

	/*
	 * Checks if passed file is a signing block or a signature file
	 * 
	 * @param fname File to check
	 * @return True if this file is a signing block or a signature file,
	 * false otherwise
	 */
	public static boolean isBlockOrSF(String fname) {
		return fname.endsWith(".SF")
				|| fname.endsWith(".DSA")
				|| fname.endsWith(".RSA")
				|| fname.endsWith(".EC");
	}

	/*
	 * Checks if passed file is a signature-related file
	 * 
	 * @param fname File to check
	 * @return True if this file is a signature-related file,
	 * false otherwise
	 */
	public static boolean isSigningRelated(String fname) {
		fname = fname.toUpperCase(Locale.ENGLISH);
		if (!fname.startsWith("META-INF/")) {
			return false;
		}
		fname = fname.substring(9);
		if (fname.indexOf('/') != -1) {
			return false;
		}
		if (isBlockOrSF(fname)
				|| fname.equals("MANIFEST.MF")) {
			return true;
		}
		if (fname.startsWith("SIG-")) {
			int dot = fname.lastIndexOf('.');
			if (dot != -1) {
				String extension = fname.substring(dot+1);
				if (extension.length() > 3 || extension.length() < 1) {
					return false;
				}
				for (int i=0; i<extension.length(); i++) {
					char c = extension.charAt(i);
					if ((c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
						return false;
					}
				}
				return true;
			}
			return true;
		}
		
		return false;
	}

	/*
	 * Overrides finalize() to close jar file
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			if (jarFile != null) jarFile.close();
		} 
		finally {
			super.finalize();
		}
	}	
	
	/**
	 * Контролирует JAR файл по имени сертификата
	 * @param strSubjectName имя субъекта сертификата
	 * @throws IOException при ошибке ввода-вывода
	 */
	public void verify(String strSubjectName) throws IOException {
		verifySigner(strSubjectName, false, false);
	}
	
	/**
	 * Контролирует JAR файл по сертификату
	 * @param certificate сертификат подписи
	 * @throws IOException при ошибке ввода-вывода
	 */
	public void verify(X509Certificate certificate) throws IOException {
		verifySigner(certificate, false, false);
	}

	/**
	 * Принудительно контролирует JAR файл по имени сертификата и проверяет дайджесты
	 * @param strSubjectName имя субъекта сертификата
	 * @throws IOException при ошибке ввода-вывода
	 */
	public void verifyGost(String strSubjectName) throws IOException {
		verifySigner(strSubjectName, true, true);
	}
	
	/**
	 * Принудительно контролирует JAR файл по сертификату и проверяет дайджесты
	 * @param certificate сертификат подписи
	 * @throws IOException при ошибке ввода-вывода
	 */
	public void verifyGost(X509Certificate certificate) throws IOException {
		verifySigner(certificate, true, true);
	}
}

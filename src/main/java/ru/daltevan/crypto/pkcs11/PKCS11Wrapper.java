package ru.daltevan.crypto.pkcs11;

import java.io.File;
import java.security.AccessController;
import java.security.InvalidParameterException;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.util.Arrays;

import ru.daltevan.crypto.PasswordRequiredException;
import ru.daltevan.crypto.pkcs11.exception.TokenFailedLoginException;
import ru.daltevan.crypto.pkcs11.exception.TokenFailedOtpException;
import ru.daltevan.crypto.pkcs11.exception.TokenGeneralException;
import ru.daltevan.crypto.pkcs11.exception.TokenNotPresentException;
import ru.daltevan.crypto.pkcs11.exception.TokenPINLockedException;
import ru.daltevan.crypto.pkcs11.exception.TokenSecurityException;
import ru.daltevan.crypto.pkcs11.exception.TokenUsupportedMechanismException;
import ru.daltevan.io.TokenFile;
import ru.daltevan.io.TokenPIN;
import ru.daltevan.util.Util;

/**
 * Wraps the native "tokio" PKCS#11 calls. After each native call, the wrapper turns a recorded
 * error code into an exception.
 */
public class PKCS11Wrapper {
	public static final int ANY_SLOT = -1;
	public static final String PKCS11_PREFIX = "pkcs11";
	
	private static boolean libraryLoaded;
	
	private String keyName, moduleName;
	private char[] pin;
	private byte[] publicKey;
	private int slotNumber = ANY_SLOT;
	private int errorCode = 0;
	
	// load native library
	static {
		// If the library fails to load, the error is printed and libraryLoaded stays false. Every
		// constructor then throws UnsatisfiedLinkError, so no instance exists without the library.
		try {
			AccessController.doPrivileged(new PrivilegedAction() {
				@Override
				public Object run() {
					System.loadLibrary("tokio");
					return null;
				}
			});
			libraryLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			System.err.println(e);
		}
	}
	
	/**
	 * @param moduleName имя модуля
	 */
	public PKCS11Wrapper(String moduleName) {
		this(moduleName, ANY_SLOT);
	}
		
	/**
	 * @param moduleName имя модуля
	 * @param slotNumber номер слота или {@link #ANY_SLOT}
	 */
	public PKCS11Wrapper(String moduleName, int slotNumber) {
		ensureLibraryLoaded();
		
		this.moduleName = moduleName;
		// Any negative slot number is treated as ANY_SLOT.
		this.slotNumber = (slotNumber >= 0) ? slotNumber : ANY_SLOT;
	}
	
	/**
	 * @param objectName имя извлекаемого объекта
	 */
	private String getObjectPath(String objectName) {
		// The slot digits follow the prefix directly. With slot 2, module "m" and object "o" on a
		// '/' separator this gives "pkcs112:/m/o". ANY_SLOT gives "pkcs11:/m/o".
		return PKCS11_PREFIX + printSlotNumber(slotNumber) + ":" + File.separator + moduleName + File.separator + objectName;
	}
	
	/**
	 * 	Если после вызова нативного метода произошла ошибка и код ошибки сохранен в переменной errorCode,
	 *	выбрасывает соответствующее исключение.
	 */
	private void throwPendingError() {
		// errorCode is changed only through setError and throwError, so a nonzero value means the
		// last native call recorded a failure.
		if (errorCode != 0)
			throwError();
	}
	
	/**
	 *	Возвращает путь модуля PKCS#11.
	 */
	private String getTokenPath() {
		return PKCS11_PREFIX + printSlotNumber(slotNumber) + ":" + File.separator + moduleName;
	}
	
	/**
	 *	Проверяет состояние флага готовности нативной библиотеки.
	 */
	private boolean ensureLibraryLoaded() {
		final boolean result = libraryLoaded;
		if (!result)
			throw new UnsatisfiedLinkError("tokio: native library not found");
		
		return result;
	}
	
	/**
	 * Возбуждает исключение, соответствующее коду ошибки.
	 */
	private void throwError() {
		final int code = errorCode;
		
		// The code is cleared before throwing, so the next call does not raise the same error
		// again.
		errorCode = 0;
		
		// Codes not listed below, as well as the listed ones, leave through an exception, so this
		// method never returns normally.
		switch (code) {
			// NotPresent
			case 0x000000e0:
				throw new TokenNotPresentException("token not present in its slot");
			// FailedLogin
			case 0x80110001:
				throw new TokenFailedLoginException(
						"the specified username or password is incorrect");
			// FailedOtp
			case 0x80110002:
				throw new TokenFailedOtpException("the specified OTP is incorrect");
			// PINIncorrect
			case 0x000000a0:
				throw new TokenSecurityException("the specified PIN is incorrect");
			// PINInvalid
			case 0x000000a1:
				throw new TokenSecurityException(
						"the specified PIN has invalid characters in it");
			// PINLenRange
			case 0x000000a2:
				throw new TokenSecurityException(
						"the specified PIN is too long or too short");
			// PINLocked
			case 0x000000a4:
				throw new TokenPINLockedException(
						"the specified PIN is locked and cannot be used");
			// ArgumentsBad
			case 0x00000071:
				throw new IllegalArgumentException(
						"invalid parameters were supplied");
			// MechanismInvalid
			case 0x00000070:
				throw new TokenUsupportedMechanismException(
						"unsupported mechanism was invoked");
		}
		// Any other code becomes a TokenGeneralException carrying the code in hex.
		throw new TokenGeneralException("general token error: 0x" + Integer.toHexString(code));
	}
	
	/**
	 * Возвращает номер слота в виде строки.
	 *
	 * @param slotNumber номер слота
	 */
	public static String printSlotNumber(int slotNumber) {
		return (slotNumber >= 0) ? String.valueOf(slotNumber) : "";
	}
	
	/**
	 * Добавить сертификат на токене.
	 *
	 * @param objectName
	 * @param certificate
	 * @param attributes
	 * @return {@link true}, если успешно, иначе {@link false}
	 */
	public boolean addCertificate(String objectName, byte[] certificate, CertificateAttributes attributes) {
		final boolean result = nativeAddCertificateWithAttributes(getObjectPath(objectName), certificate, attributes);
		throwPendingError();
		return result;
	}

	/**
	 * Добавить сертификат на токене.
	 * 
	 * @param objectName
	 * @param certificate
	 * @param trusted доверенность
	 * @return {@link true}, если успешно, иначе {@link false}
	 */
	public boolean addCertificate(String objectName, byte[] certificate, boolean trusted) {
		final boolean result = nativeAddCertificate(getObjectPath(objectName), certificate, trusted);
		throwPendingError();
		return result;
	}
	
	/**
	 * Возвращает PIN. Если PIN не задан и установлено свойство
	 * "ru.daltevan.crypto.pkcs11.PKCS11Wrapper.NonInteractive", выбрасывает
	 * {@link PasswordRequiredException}, иначе отображает PIN-диалог.
	 */
	public char[] callback() {
		// The stored array itself is returned, not a copy. The system property is consulted only
		// when no PIN has been set.
		if (pin != null) {
			return pin;
		} else if (Boolean.getBoolean(
				"ru.daltevan.crypto.pkcs11.PKCS11Wrapper.NonInteractive")) {
			throw new PasswordRequiredException("PIN is required to access the token: " + getKeyPath());
		} else {
			return new TokenPIN().getPassword(getKeyPath());
		}
	}
	
	/**
	 * Возвращает массив меток сертификатов на токене.
	 */
	public String[] certificateAliases() {
		final String[] result = nativeCertificateAliases(getTokenPath());
		throwPendingError();
		return result;
	}

	/**
	 * Возвращает общий сеансовый ключ.
	 * @param publicKey открытый ключ.
	 */
	public byte[] derive(PublicKey publicKey, byte[] certificateValues, boolean trusted) {
		// The key path includes keyName when it is set, so derivation uses the current key
		// container. publicKey must not be null.
		final byte[] result = nativeDerive(getKeyPath(), publicKey.getEncoded(), certificateValues, trusted);
		throwPendingError();
		return result;
	}
	
	/**
	 * Удаляет PKCS#11 объект.
	 * 
	 * @param objectName объект
	 * @return {@link true}, если успешно, иначе {@link false}
	 */
	public boolean destroyEntry(String objectName)
	{
		final boolean result = nativeDestroyEntry(getObjectPath(objectName));
		throwPendingError();
		return result;
	}
	
	/**
	 * 	Очистить секцию PSE на выбранном в данный момент токене.
	 * @return {@link true}, если успешно, иначе {@link false}
	 */
	public boolean erasePSE() {
		final boolean result = nativeErasePSE(getTokenPath());
		throwPendingError();
		return result;
	}
	
	/**
	 * Затирает PIN-код нулями.
	 */
	@Override
	protected void finalize() throws Throwable {
		// Wipes this instance's private copy of the PIN. That copy is made by setPIN.
		if (pin != null)
			Arrays.fill(pin, (char)0);
		
		super.finalize();
	}
	
	/**
	 * Генерирует пару открытый / закрытый ключ.
	 * 
	 * @param keyType тип ключа
	 * @param keySetParam параметры генерации ключа
	 */
	public void generateKeyPair(String keyType, String keySetParam) {
		// Without a key name the path would point at the module itself, so generation is refused.
		if (keyName == null)
			throw new InvalidParameterException("key name must not be empty");
		
		// The returned public key replaces the cached one that getPublicKey returns.
		this.publicKey = nativeGenerateKeyPair(getKeyPath(), keyType, keySetParam);
		throwPendingError();
	}
	
	/**
	 * Извлечь сертификат с токена.
	 * 
	 * @param objectName имя сертификата
	 * @return сертификат в формате DER
	 */
	public byte[] getCertificate(String objectName) {
		final byte[] result = nativeGetCertificate(getObjectPath(objectName));
		throwPendingError();
		return result;
	}
	
	/**
	 * Извлечь сертификат с токена вместе с атрибутами.
	 * 
	 * @param objectName
	 * @param attributes
	 * @return сертификат в формате DER
	 */
	public byte[] getCertificate(String objectName, CertificateAttributes attributes) {
		final byte[] result = nativeGetCertificateWithAttributes(getObjectPath(objectName), attributes);
		throwPendingError();
		return result;
	}
	
	/**
	 * Возвращает имя контейнера ключей.
	 * 
	 * @return {@code null}, если ранее не был задан вызовом setKeyName
	 */
	public String getKeyName() {
		return keyName;
	}
	
	/**
	 * Возвращает путь контейнера ключей.
	 */
	public String getKeyPath() {
		// Same as getTokenPath when keyName is null, otherwise keyName is appended as one more
		// path segment.
		String keyPath = PKCS11_PREFIX + printSlotNumber(slotNumber) + ":" + File.separator + moduleName;
		
		if (keyName != null)
			keyPath = keyPath + File.separator + keyName;
		
		return keyPath;
	}
	
	/**
	 * Возвращает имя модуля PKCS#11.
	 */
	public String getModuleName() {
		return moduleName;
	}
	
	/**
	 * Возвращает PIN-код доступа к токену.
	 * 
	 * @return {@code null}, если ранее не был задан вызовом setPIN
	 */
	public char[] getPIN() {
		return pin;
	}
	
	/**
	 * Возвращает байтовое представление открытой части ключа.
	 */
	public byte[] getPublicKey() {
		return getPublicKey(getKeyName());
	}

	/**
	 * Возвращает байтовое представление открытой части ключа.
	 *
	 * @param objectName
	 */
	public byte[] getPublicKey(String objectName) {
		// The cached value belongs to the current key container, so any other objectName is read
		// directly. Only setKeyName clears the cache.
		if (objectName == null ? keyName != null : !objectName.equals(keyName)) {
			final byte[] result = nativeGetPublicKey(getObjectPath(objectName));
			throwPendingError();
			return result;
		}
		if (publicKey == null) {
			publicKey = nativeGetPublicKey(getObjectPath(objectName));
			throwPendingError();
		}
		return publicKey;
	}

	
	/**
	 * Возвращает номер слота PKCS#11.
	 * 
	 * @return {@link #ANY_SLOT}, если любой
	 */
	public int getSlotNumber() {
		return slotNumber;
	}
	
	/**
	 * Состояние наличия или отсутствия токена в его слоте.
	 */
	public boolean inserted() {
		// This goes through TokenFile and not the native methods, so errorCode is neither read nor
		// changed here.
		return (new TokenFile(getTokenPath())).inserted();
	}
	
	/**
	 * "Выход" контекста.
	 */
	public boolean logout() {
		return (new TokenFile(getTokenPath())).logout();
	}
	
	/**
	 * Добавить сертификат на токене.
	 * 
	 * @param objectName имя сертификата
	 * @param certificate объект сертификата, раскодированный и преобразованный в массив байт.
	 * @param trusted доверенность
	 * @return {@link true}, если успешно, иначе {@link false}
	 */
	public native boolean nativeAddCertificate(String objectName, byte[] certificate, boolean trusted);

	/**
	 * Добавить сертификат на токене
	 * 
	 * @param objectName имя сертификата
	 * @param certificate объект сертификата, раскодированный и преобразованный в массив байт
	 * @param attributes атрибуты сертификата
	 * @return {@link true}, если успешно, иначе {@link false}
	 */
	public native boolean nativeAddCertificateWithAttributes(String objectName, byte[] certificate, CertificateAttributes attributes);
	
	/**
	 * 	Возвращает массив меток сертификатов на токене.
	 */
	public native String[] nativeCertificateAliases(String tokenPath);
	
	/**
	 * 	Возвращает общий секретный ключ.
	 * @param tokenFilePath
	 * @param publicKey
	 * @param certificateValues
	 * @param trusted
	 */
	public native byte[] nativeDerive(String tokenFilePath, byte[] publicKey, byte[] certificateValues, boolean trusted);
	
	/**
	 * Удаляет PKCS#11 объект.
	 * 
	 * @param objectName объект
	 * @return {@link true}, если успешно, иначе {@link false}
	 */
	public native boolean nativeDestroyEntry(String objectName);
	
	/**
	 * 	Очистить секцию PSE на выбранном в данный момент токене.
	 * @param tokenFilePath
	 * @return {@link true}, если успешно, иначе {@link false}
	 */
	public native boolean nativeErasePSE(String tokenFilePath);
	
	/**
	 * Генерирует пару открытый / закрытый ключ.
	 * 
	 * @param objectName имя контейнера ключей
	 * @param keyType тип ключа
	 * @param keySetParam параметры генерации ключа
	 * @return байтовое представление открытой части ключа
	 */
	public native byte[] nativeGenerateKeyPair(String objectName, String keyType, String keySetParam);
	
	/**
	 * Извлечь сертификат с токена.
	 * 
	 * @param objectName имя сертификата
	 * @return сертификат в формате DER
	 */
	public native byte[] nativeGetCertificate(String objectName);
	
	/**
	 * Извлечь сертификат с токена вместе с атрибутами.
	 *
	 * @param objectName имя сертификата
	 * @param attributes атрибуты сертификата
	 * @return сертификат в формате DER
	 */
	public native byte[] nativeGetCertificateWithAttributes(String objectName, CertificateAttributes attributes);

	/**
	 * Возвращает байтовое представление открытой части ключа.
	 *
	 * @param objectName имя контейнера
	 */
	public native byte[] nativeGetPublicKey(String objectName);
	
	/**
	 * Возвращает массив меток секретных ключей на токене.
	 */
	public native String[] nativePrivateKeyAliases(String tokenPath);

	/**
	 * Возвращает содержимое секции PSE на токене.
	 */
	public native byte[] nativeReadPSE(String tokenPath);

	/**
	 * Возвращает содержимое RAW-файла на токене.
	 */
	public native byte[] nativeReadRawPSE(String tokenPath);
	
	/**
	 * Переименовывает секретный ключ на токене
	 */
	public native boolean nativeRenamePrivateKey(String oldObjectName, String objectName);

	/**
	 * Выработка подписи под данными.
	 * 
	 * @param objectName имя контейнера ключей
	 * @param dataValues данные
	 * @return подпись
	 */
	public native byte[] nativeSign(String objectName, byte[] dataValues);

	/**
	 * Записать данные в PSE-файл на токене.
	 */
	public native boolean nativeWritePSE(String tokenPath, byte[] bytes00,
			byte[] bytes01, byte[] bytes10, byte[] bytes11);
	
	/**
	 * Записать данные в RAW-файл на токене.
	 */
	public native boolean nativeWriteRawPSE(String tokenPath, byte[] bytes00,
			byte[] bytes01, byte[] bytes10, byte[] bytes11);
	
	/**
	 * 	Возвращает массив меток контейнеров ключей на токене.
	 */
	public String[] privateKeyAliases() {
		final String[] result = nativePrivateKeyAliases(getTokenPath());
		throwPendingError();
		return result;
	}

	/**
	 * 	Читает секцию PSE выбранного в данный момент токена.
	 * 
	 * @return содержимое PSE или {@code null} при общей ошибке токена.
	 */
	public byte[] readPSE() {
		byte[] result = nativeReadPSE(getTokenPath());
		
		// An exception caught as TokenGeneralException turns the result into null. Any other
		// exception raised for the error code still propagates.
		try {
			throwPendingError();
		} catch (TokenGeneralException e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Читает RAW-файл выбранного в данный момент токена
	 * 
	 * @return содержимое RAW-файла или {@code null} при общей ошибке токена.
	 */
	public byte[] readRawPSE() {
		byte[] result = nativeReadRawPSE(getTokenPath());
		
		// Same handling as readPSE. An exception caught as TokenGeneralException gives null, and
		// others propagate.
		try {
			throwPendingError();
		} catch (TokenGeneralException e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Переименовывает секретный ключ
	 * 
	 * @param oldName
	 * @param newName
	 * @return {@link true}, если успешно, иначе {@link false}
	 */
	public boolean renamePrivateKey(String oldName, String newName) {
		final boolean result = nativeRenamePrivateKey(getObjectPath(oldName), getObjectPath(newName));
		throwPendingError();
		return result;
	}
	
	/**
	 * Устанавливает код ошибки.
	 */
	public void setError(int code) {
		// Records the error that the next throwPendingError call turns into an exception. Calling
		// setError(0) clears it.
		this.errorCode = code;
	}
		
	/**
	 * Задает/перезадает идентификатор контейнера ключей.
	 * 
	 * @param keyName идентификатор контейнера ключей
	 */
	public void setKeyName(String keyName) {
		this.keyName = keyName;
		// Drops the cached public key so the next getPublicKey reads it for the new container.
		publicKey = null;
	}
	
	/**
	 * Задает PIN-код для доступа к токену.
	 * 
	 * @param pin PIN-код или {@code null}, чтобы сбросить
	 */
	public void setPIN(char[] pin) {
		// The old copy is wiped before it is replaced or cleared.
		if (this.pin != null) {
			Util.destroy(this.pin);
			this.pin = null;
		}
		if (pin != null)
			this.pin = pin.clone();
	}
	
	/**
	 * Выработка подписи под данными.
	 * 
	 * @param dataValues данные
	 * @return подпись
	 */
	public byte[] sign(byte[] dataValues) {
		final byte[] result = nativeSign(getKeyPath(), dataValues);
		throwPendingError();
		return result;
	}
	
	/**
	 *	Записывает данные в секцию PSE выбранного в данный момент токена.
	 * 
	 * @return {@link true}, если успешно, иначе {@link false}
	 */
	public boolean writePSE(byte[] bytes00, byte[] bytes01, byte[] bytes10, byte[] bytes11) {
		final boolean result = nativeWritePSE(getTokenPath(), bytes00, bytes01,
				bytes10, bytes11);
		throwPendingError();
		return result;
	}
	
	/**
	 *	Записывает данные в RAW-файл выбранного в данный момент токена.
	 * 
	 * @return {@link true}, если успешно, иначе {@link false}
	 */
	public boolean writeRawPSE(byte[] bytes00, byte[] bytes01, byte[] bytes10, byte[] bytes11) {
		final boolean result = nativeWriteRawPSE(getTokenPath(), bytes00, bytes01,
				bytes10, bytes11);
		throwPendingError();
		return result;
	}
}

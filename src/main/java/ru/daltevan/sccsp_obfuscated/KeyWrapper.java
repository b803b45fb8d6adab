package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.CipherParameters;

/**
 * Интерфейс симметричного шифрования
 */
public interface KeyWrapper
{
	/**
	 * Метод устанавливает параметры шифрования/расшифрования
	 *
	 * @param forEncryption признак шифрования
	 * @param params параметры
	 */
	public void init(boolean forEncryption, CipherParameters params);

	/**
	 * Метод осуществляет шифрование данных
	 *
	 * @param data данные
	 * @param offset смещение
	 * @param len длина
	 * @return зашифрованные данные
	 */
	public byte[] encrypt(byte[] data, int offset, int len);


	/**
	 * Метод осуществляет расшифрование данных
	 *
	 * @param data зашифрованные данные
	 * @param offset смещение
	 * @param len длина
	 * @return расшифрованные данные
	 * @throws CipherOperationException ошибка расшифрования
	 */
	public byte[] decrypt(byte[] data, int offset, int len) throws CipherOperationException;

	/**
	 * Метод возвращает имя алгоритма шифрования 
	 *
	 * @return имя алгоритма шифрования
	 */
	public String getAlgorithmName();
}

package ru.daltevan.sccsp_obfuscated;

import java.io.UnsupportedEncodingException;

import ru.daltevan.crypto.CipherParameters;

/**
 * <p>Генератор ключей для шифров с использованием механизма на паролях (PBE)</p>
 */
public abstract class PbeParametersGenerator
{
	protected byte[]  password;
	protected byte[]  salt;
	protected int iterationCount;

	protected PbeParametersGenerator()
	{

	}

	/**
	 * Преобразует пароль в формат BMP (два байта на символ, с завершающим нулём)
	 *
	 * @param password пароль в виде массива char
	 * @return пароль в формате BMP
	 */
	public static byte[] toBmpBytes(char[] password)
	{
		// Each char takes two big-endian bytes plus two trailing zero bytes: "ab" gives 6 bytes.
		// An empty password gives an empty array with no terminator.
		int length = password.length;

		if (length > 0)
		{
			byte[] bytes = new byte[(password.length + 1) * 2];

			for (int i = 0; i != password.length; i++)
			{
				bytes[i * 2]     = (byte)(password[i] >>> 8);
				bytes[i * 2 + 1] = (byte)password[i];
			}
			return bytes;
		}

		return new byte[0];
	}

	/**
	 * Преобразует пароль в формат UTF-8
	 *
	 * @param password пароль
	 * @return пароль в формате UTF-8
	 */
	public static byte[] toUtf8Bytes(char[] password)
	{
		byte[] bytes;
		String pwd = new String(password);
		try
		{
			bytes = pwd.getBytes("UTF8");
		}
		catch (UnsupportedEncodingException e)
		{
			// The fallback keeps only the low 8 bits of each char, so non-Latin-1 characters lose
			// information.
			bytes = new byte[password.length];
			for (int i = 0; i != bytes.length; i++)
			{
				bytes[i] = (byte)password[i];
			}
		}
		return bytes;
	}

	/**
	 * The arrays are stored by reference, so later changes by the caller affect derivation.
	 */
	public void init(byte[] pwd, byte[]  salt, int iterationCount)
	{
		this.password = pwd;
		this.salt = salt;
		this.iterationCount = iterationCount;
	}

	/**
	 * Генерация ключа шифра в зависимости от размера в битах
	 *
	 * @param keySize размер ключа шифра в битах
	 * @return ключ шифра
	 */
	public abstract CipherParameters generateDerivedKey(int keySize);

	/**
	 * Генерация ключа шифра и вектора инициализации
	 *
	 * @param keySize размер ключа шифра в битах
	 * @param ivSize размер вектора инициализации в битах
	 * @return ключ шифра
	 */
	public abstract CipherParameters generateDerivedParameters(int keySize,
			int ivSize);


	/**
	 * keySize is in bits, as for the other generate methods.
	 */
	public abstract CipherParameters generateDerivedMacParameters(int keySize);
}

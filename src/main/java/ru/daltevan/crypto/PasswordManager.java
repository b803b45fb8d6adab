package ru.daltevan.crypto;

import java.util.Hashtable;

/**
 * Process-wide registry of named password providers, shared by all callers through static methods.
 */
public abstract class PasswordManager {
    /** Контейнер для хранения экземпляров */
    private static Hashtable registry = new Hashtable();

    /**
     * Получить зарегистрированный экземпляр
     * 
     * @param cryptoServiceClassName
     *            - Имя, под которым экземпляр зарегистрирован
     * @return Экземпляр или null
     */
    public static PasswordManager get(String cryptoServiceClassName) {
        // Returns null when nothing is registered under the name; a null name makes the Hashtable
        // throw NullPointerException.
        return (PasswordManager) registry.get(cryptoServiceClassName);
    }

    /**
     * Зарегистрировать экземпляр под заданным именем
     * 
     * @param cryptoServiceClassName
     *            - Имя, под которым регистрируется экземпляр
     * @param service
     *            - сам экземпляр
     */
    public static void put(String cryptoServiceClassName, PasswordManager service) {
        // Nulls are rejected up front with a clear message rather than the Hashtable's
        // NullPointerException.
        if (cryptoServiceClassName == null || service == null) {
            throw new IllegalArgumentException("null parameter passed");
        }
        // A second registration under the same name replaces the first.
        registry.put(cryptoServiceClassName, service);
    }

    /**
     * Получить пароль
     */
    public abstract char[] getPassword(String storage);

}

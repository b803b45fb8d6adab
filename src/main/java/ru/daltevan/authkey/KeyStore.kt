package ru.daltevan.authkey

import ru.daltevan.authkey.logger.LogLevel
import ru.daltevan.authkey_obfuscated.AuthKeyLogger
import ru.daltevan.authkey_obfuscated.AuthKeyKoin
import ru.daltevan.authkey_obfuscated.ClientKeyRepository
import ru.daltevan.authkey_obfuscated.PasswordCheckResult

/**
 * Достаёт зависимость из корневой области Koin; без инициализации бросает AuthKeyNotInitialized.
 */
private inline fun <reified T : Any> resolve(): T =
    synchronized(AuthKeyKoin) {
        // Locking on AuthKeyKoin gives a consistent read of koinApplication. A null at any step of
        // the chain throws AuthKeyNotInitialized.
        AuthKeyKoin.koinApplication?.koin?.scopeRegistry?.rootScope?.get<T>()
            ?: throw AuthKeyException.AuthKeyNotInitialized(null)
    }

/**
 * Класс для управления хранилищем PSK(Pre-Shared Key).
 */
class KeyStore private constructor() {
    /**
     * A non-null value means the store is open. It is held in memory and passed to the repository
     * on each key read and save.
     */
    private var keyStorePassword: String? = null

    private fun isOpenKS(): Boolean {
        return keyStorePassword != null
    }

    /**
     * Закрывает открытое хранилище ключей(KeyStore).
     * @return KeyStore Возвращает текущий экземпляр для цепочки вызовов.
     * @throws AuthKeyException.KeyStoreIsNotCreated Если хранилище ключей еще не создано.
     */
    fun close(): KeyStore {
        // Every instance method locks on Companion, the same monitor as getInstance, so the state
        // checks and password changes in one call are atomic across threads.
        synchronized(Companion) {
            val logger = resolve<AuthKeyLogger>()
            val clientKeyRepository = resolve<ClientKeyRepository>()
            logger.log(LogLevel.DEBUG, "KeyStore.close")
            // Close needs only a created store, not an open one, so closing an already closed
            // store succeeds.
            if (clientKeyRepository.hasKeyStoreState()) {
                keyStorePassword = null
                // Clearing the key cache means keys read while the store was open are not served
                // after it closes.
                clientKeyRepository.keyCache.clear()
            } else {
                throw AuthKeyException.KeyStoreIsNotCreated(null)
            }
            return this
        }
    }

    /**
     * Создает новое хранилище ключей(KeyStore), используя предоставленный пароль.
     * @param password Пароль для защиты хранилища ключей(не менее 6 символов).
     * @return  KeyStore Возвращает текущий экземпляр для цепочки вызовов.
     * @throws AuthKeyException.KeyStoreAlreadyCreated Если хранилище уже создано.
     * @throws AuthKeyException.KeyStorePasswordSizeInsufficient Если пароль слишком короткий.
     */
    fun create(password: String): KeyStore {
        synchronized(Companion) {
            val logger = resolve<AuthKeyLogger>()
            val clientKeyRepository = resolve<ClientKeyRepository>()
            logger.log(LogLevel.DEBUG, "KeyStore.create")
            // The creation check comes first, so an existing store reports KeyStoreAlreadyCreated
            // even for a short password.
            if (clientKeyRepository.hasKeyStoreState()) {
                throw AuthKeyException.KeyStoreAlreadyCreated(null)
            }
            // Length counts UTF-16 chars: "12345" is rejected and "123456" is accepted.
            if (password.length < 6) {
                throw AuthKeyException.KeyStorePasswordSizeInsufficient(null)
            }
            // The password is kept only after initKeyStore returns. If it throws, the store stays
            // closed. On success, create leaves the store open.
            clientKeyRepository.initKeyStore(password)
            keyStorePassword = password
            return this
        }
    }

    /**
     * Удаляет клиентский ключ по идентификатору.
     * @param clientKeyId Идентификатор клиентского ключа.
     * @throws AuthKeyException.KeyStoreIsNotCreated Если хранилище ключей еще не создано.
     * @throws AuthKeyException.KeyStoreIsClosed Если хранилище ключей закрыто.
     */
    @Throws(
        AuthKeyException.AuthKeyNotInitialized::class,
        AuthKeyException.KeyNotExists::class,
        AuthKeyException.KeyStoreIsClosed::class,
        AuthKeyException.KeyStoreIsNotCreated::class,
        AuthKeyException.StorageError::class
    )
    fun deleteClientKey(clientKeyId: String) {
        synchronized(Companion) {
            val clientKeyRepository = resolve<ClientKeyRepository>()
            resolve<AuthKeyLogger>().log(LogLevel.DEBUG, "KeyStore.deleteClientKey")
            // "Not created" is checked before "closed", so a missing store always reports
            // KeyStoreIsNotCreated.
            if (!clientKeyRepository.hasKeyStoreState()) {
                throw AuthKeyException.KeyStoreIsNotCreated(null)
            }
            if (!isOpenKS()) {
                throw AuthKeyException.KeyStoreIsClosed(null)
            }
            clientKeyRepository.deleteClientKey(clientKeyId)
        }
    }

    /**
     * Удаляет все данные из хранилища, включая хранилище и все клиентские ключи.
     * @return KeyStore Возвращает текущий экземпляр для цепочки вызовов.
     * @throws AuthKeyException.KeyStoreAlreadyOpen Если хранилище ключей открыто.
     */
    fun erase(): KeyStore {
        synchronized(Companion) {
            val logger = resolve<AuthKeyLogger>()
            val clientKeyRepository = resolve<ClientKeyRepository>()
            logger.log(LogLevel.DEBUG, "KeyStore.erase")
            // Erase refuses only an open store. It runs on a closed store and also when none was
            // created.
            if (isOpenKS()) {
                throw AuthKeyException.KeyStoreAlreadyOpen("Erase can not be performed on opened KeyStore")
            }
            clientKeyRepository.clearKeys()
            keyStorePassword = null
            return this
        }
    }

    /**
     * Возвращает объект ClientKey по идентификатору.
     * @param clientKeyId Идентификатор клиентского ключа.
     * @return ClientKey Представление клиентского ключа.
     * @throws AuthKeyException.KeyStoreIsNotCreated Если хранилище ключей еще не создано.
     * @throws AuthKeyException.KeyStoreIsClosed Если хранилище ключей закрыто.
     */
    fun getClientKey(clientKeyId: String): ClientKey {
        synchronized(Companion) {
            val clientKeyRepository = resolve<ClientKeyRepository>()
            resolve<AuthKeyLogger>().log(LogLevel.DEBUG, "KeyStore.getClientKey")
            if (!clientKeyRepository.hasKeyStoreState()) {
                throw AuthKeyException.KeyStoreIsNotCreated(null)
            }
            if (!isOpenKS()) {
                throw AuthKeyException.KeyStoreIsClosed(null)
            }
            // The elvis never fires here: keyStorePassword is written only under the Companion
            // lock, and it was just checked as non-null. It only narrows the type.
            return clientKeyRepository.getClientKey(clientKeyId, keyStorePassword ?: throw AuthKeyException.KeyStoreIsClosed(null))
        }
    }

    /**
     * Возвращает список идентификаторов клиентских ключей, хранящихся в хранилище.
     * @return List<String> Список идентификаторов клиентских ключей.
     * @throws AuthKeyException.KeyStoreIsNotCreated Если хранилище ключей еще не создано.
     * @throws AuthKeyException.KeyStoreIsClosed Если хранилище ключей закрыто.
     */
    @Throws(
        AuthKeyException.AuthKeyNotInitialized::class,
        AuthKeyException.KeyStoreIsClosed::class,
        AuthKeyException.KeyStoreIsNotCreated::class,
        AuthKeyException.StorageError::class
    )
    fun getClientKeyIdList(): List<String> {
        // The ids are copied into a new list under the lock, and an empty store gives an empty
        // list.
        val arrayList = ArrayList<String>()
        synchronized(Companion) {
            val logger = resolve<AuthKeyLogger>()
            val clientKeyRepository = resolve<ClientKeyRepository>()
            logger.log(LogLevel.DEBUG, "KeyStore.getClientKeyIdList")
            if (!clientKeyRepository.hasKeyStoreState()) {
                throw AuthKeyException.KeyStoreIsNotCreated(null)
            }
            if (!isOpenKS()) {
                throw AuthKeyException.KeyStoreIsClosed(null)
            }
            for (encryptedClientKey in clientKeyRepository.getAllEncryptedClientKeys()) {
                arrayList.add(encryptedClientKey.clientKeyId)
            }
            return arrayList
        }
    }

    /**
     * Проверяет, создано ли хранилище ключей.
     * @return Boolean Возвращает true, если хранилище создано, иначе false.
     */
    fun isCreated(): Boolean {
        synchronized(Companion) {
            val logger = resolve<AuthKeyLogger>()
            val clientKeyRepository = resolve<ClientKeyRepository>()
            logger.log(LogLevel.DEBUG, "KeyStore.isCreated")
            return clientKeyRepository.hasKeyStoreState()
        }
    }

    /**
     * Проверяет, пусто ли хранилище ключей.
     * @return Boolean Возвращает true, если хранилище пусто, иначе false.
     * @throws AuthKeyException.KeyStoreIsNotCreated Если хранилище ключей еще не создано.
     */
    @Throws(
        AuthKeyException.AuthKeyNotInitialized::class,
        AuthKeyException.KeyStoreIsNotCreated::class,
        AuthKeyException.StorageError::class
    )
    fun isEmpty(): Boolean {
        synchronized(Companion) {
            val logger = resolve<AuthKeyLogger>()
            val clientKeyRepository = resolve<ClientKeyRepository>()
            logger.log(LogLevel.DEBUG, "KeyStore.isEmpty")
            if (clientKeyRepository.hasKeyStoreState()) {
                // Unlike the key operations, this needs only a created store, not an open one, and
                // counts the stored encrypted entries.
                return clientKeyRepository.getAllEncryptedClientKeys().isEmpty()
            }
            throw AuthKeyException.KeyStoreIsNotCreated(null)
        }
    }

    /**
     * Проверяет, открыто ли хранилище ключей.
     * @return Boolean Возвращает true, если хранилище открыто, иначе false.
     * @throws AuthKeyException.KeyStoreIsNotCreated Если хранилище ключей еще не создано.
     */
    fun isOpen(): Boolean {
        synchronized(Companion) {
            val logger = resolve<AuthKeyLogger>()
            val clientKeyRepository = resolve<ClientKeyRepository>()
            logger.log(LogLevel.DEBUG, "KeyStore.isOpen")
            if (clientKeyRepository.hasKeyStoreState()) {
                return isOpenKS()
            }
            throw AuthKeyException.KeyStoreIsNotCreated(null)
        }
    }

    /**
     * Открывает хранилище ключей с использованием предоставленного пароля.
     * @param password Пароль для открытия хранилища.
     * @return KeyStore Возвращает текущий экземпляр для цепочки вызовов.
     * @throws AuthKeyException.KeyStoreAlreadyOpen Если хранилище уже открыто.
     * @throws AuthKeyException.KeyStoreIsNotCreated Если хранилище ключей еще не создано.
     * @throws AuthKeyException.PasswordIncorrect Если предоставленный пароль неверный.
     */
    fun open(password: String): KeyStore {
        synchronized(Companion) {
            val logger = resolve<AuthKeyLogger>()
            val clientKeyRepository = resolve<ClientKeyRepository>()
            logger.log(LogLevel.DEBUG, "KeyStore.open")
            // The open check comes first, so a second open throws KeyStoreAlreadyOpen without
            // checking the given password.
            if (isOpenKS()) {
                throw AuthKeyException.KeyStoreAlreadyOpen(null)
            } else if (!clientKeyRepository.hasKeyStoreState()) {
                throw AuthKeyException.KeyStoreIsNotCreated(null)
            } else if (clientKeyRepository.checkPassword(password) == PasswordCheckResult.INCORRECT) {
                keyStorePassword = null
                throw AuthKeyException.PasswordIncorrect(null)
            } else {
                keyStorePassword = password
                return this
            }
        }
    }

    /**
     * Сохраняет новый клиентский ключ в хранилище.
     * @param transportPsk Ключ для сохранения.
     * @param pskPassword Пароль для защиты ключа (опционально).
     * @return String Идентификатор сохраненного клиентского ключа.
     * @throws AuthKeyException.KeyStoreIsNotCreated Если хранилище ключей еще не создано.
     * @throws AuthKeyException.KeyStoreIsClosed Если хранилище ключей закрыто.
     */
    @JvmOverloads
    fun saveClientKey(transportPsk: ByteArray, pskPassword: String? = null): String {
        synchronized(Companion) {
            val logger = resolve<AuthKeyLogger>()
            val clientKeyRepository = resolve<ClientKeyRepository>()
            logger.log(LogLevel.DEBUG, "KeyStore.saveClientKey")
            if (!clientKeyRepository.hasKeyStoreState()) {
                throw AuthKeyException.KeyStoreIsNotCreated(null)
            }
            if (!isOpenKS()) {
                throw AuthKeyException.KeyStoreIsClosed(null)
            }
            // The repository returns the id of the saved key. A null pskPassword is passed through
            // as is.
            return clientKeyRepository.saveKey(
                transportPsk,
                pskPassword,
                keyStorePassword ?: throw AuthKeyException.KeyStoreIsClosed(null)
            )
        }
    }

    companion object {
        /**
         * The instance is written only inside getInstance under the lock.
         */
        @Volatile
        private var instance: KeyStore? = null

        /**
         * Возвращает единственный экземпляр KeyStore.
         * @return KeyStore Единственный экземпляр.
         */
        @JvmStatic
        fun getInstance(): KeyStore {
            // Locks the same monitor as the instance methods. resolve runs first, so nothing is
            // created while AuthKey is not initialized. After that, every call returns the same
            // instance.
            synchronized(this) {
                resolve<AuthKeyLogger>().log(LogLevel.DEBUG, "KeyStore.getInstance")
                var localInstance = instance
                if (localInstance == null) {
                    localInstance = KeyStore()
                    instance = localInstance
                }
                return localInstance
            }
        }
    }
}

package ru.daltevan.authkey

/**
 * Класс для описания constructor / metainformation на ключи MAC, используемые в качестве выделенных
 * устройству ключей подписания.
 *
 * @property clientId client identifier as string
 * @property clientKeyId the key identifier
 * @property notBeforeTime key term left limit time point
 * @property notAfterTime key term right limit time point
 * @constructor create instance to manipulate with keys specific info
 */
public open class ClientKey(
    public val clientId: String,
    public val clientKeyId: String,
    public val notBeforeTime: Long,
    public val notAfterTime: Long
    ) {
    //============================================================================================
    /**
     * Производит формирование управляемой строкового представление для [ClientKey]
     *
     * @return string representation of [ClientKey]
     */
    override fun toString(): String =
        """ClientKey(
   clientId=$clientId, 
   clientKeyId=$clientKeyId, 
   notBeforeTime=$notBeforeTime, 
   notAfterTime=$notAfterTime)"""

    //============================================================================================
    /**
     * Производит сравнение на равенство двух объектов, приведение к типу [ClientKey]
     *
     * @param other an object reference for comparison with this instance
     * @return result of comparison
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // javaClass comparison means a subclass instance, such as ClientKeyWithValue, never equals
        // a plain ClientKey with the same four fields.
        if (other == null || javaClass != other.javaClass) return false

        other as ClientKey

        if (clientId != other.clientId) return false
        if (clientKeyId != other.clientKeyId) return false
        if (notBeforeTime != other.notBeforeTime) return false
        if (notAfterTime != other.notAfterTime) return false

        return true
    }

    //============================================================================================
    /**
     * Расчет хешкода объекта [ClientKey]
     *
     * @return hashcode of [ClientKey]
     */
    override fun hashCode(): Int {
        // Covers exactly the fields compared in equals, so equal keys always hash equally.
        var result = clientId.hashCode()
        result = 31 * result + clientKeyId.hashCode()
        result = 31 * result + notBeforeTime.hashCode()
        result = 31 * result + notAfterTime.hashCode()
        return result
    }


}
